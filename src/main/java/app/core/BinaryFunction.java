/*
 * Declares a function of two untyped arguments that extends BaseFunction.
 */
package app.core;

import function.BaseFunction;

public interface BinaryFunction extends BaseFunction {

    Object apply(Object param, Object param2);
}
