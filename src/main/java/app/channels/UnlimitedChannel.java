/*
 * Channel that adds nothing to its superclass except reporting its buffer as both full and empty.
 */
package app.channels;

import app.core.UnaryFunction;

public class UnlimitedChannel extends AbstractChannel {

    public UnlimitedChannel(UnaryFunction onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    protected final boolean isBufferFull() {
        return true;
    }

    @Override
    protected final boolean isBufferEmpty() {
        return true;
    }
}
