/*
 * Declares a function of three untyped arguments that extends BaseFunction.
 */
package app.core;

import function.BaseFunction;

public interface TernaryFunction extends BaseFunction {
    Object apply(Object param, Object param2, Object param3);
}
