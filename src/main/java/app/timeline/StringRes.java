/*
 * String resource IDs for the word that joins two time units and for the label shown for a zero
 * timestamp.
 */
package app.timeline;

public abstract class StringRes {
    public static final int  andSeparator= 2131886080;
    public static final int neverLabel= 2131887002;
}
