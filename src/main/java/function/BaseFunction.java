package function;

/**
 * Common type of the function interfaces in app.core.
 */
public interface BaseFunction {
}
