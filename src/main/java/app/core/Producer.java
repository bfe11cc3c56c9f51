/*
 * Declares an argument-free supplier of an untyped value, extending BaseFunction.
 */
package app.core;

import function.BaseFunction;

public interface Producer extends BaseFunction {

    Object get();
}
