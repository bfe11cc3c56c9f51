/*
 * Declares a function of four untyped arguments that extends BaseFunction.
 */
package app.core;

import function.BaseFunction;

public interface QuaternaryFunction extends BaseFunction {
    Object apply(Object param, Object param2, Object param3, Object param4);
}
