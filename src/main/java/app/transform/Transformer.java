/*
 * Declares a transformer that exposes a Source and combines an input with an output into one
 * object.
 */
package app.transform;

import app.core.BinaryFunction;

public interface Transformer extends TransformerBase, BinaryFunction {

  Source getSource();

  Object combine(Object input, Object output);

  interface Source extends SourceBase, BinaryFunction {}
}
