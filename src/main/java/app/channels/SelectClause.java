/*
 * Select clause contract: register against a frame, then take the result.
 */
package app.channels;

public interface SelectClause {
    public Object takeResult();

    public Object registerSelect(u7.d_2 frame);

}
