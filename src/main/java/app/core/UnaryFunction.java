/*
 * Declares a function of one untyped argument that extends BaseFunction.
 */
package app.core;

import function.BaseFunction;

public interface UnaryFunction extends BaseFunction {

    Object apply(Object param1);
}
