/*
 * Channel whose offer keeps retrying the superclass offer until one of three things happens: the
 * offer succeeds, a waiting receiver is found, or the element is queued as a pending offer. Both
 * buffer checks report true.
 */
package app.channels;

import app.core.UnaryFunction;

public class BufferedChannel extends AbstractChannel {

    public BufferedChannel(UnaryFunction onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    protected Object offerInternal(Object element) {
        ChannelOp receive;

        // Loops because enqueueOffer may return something other than null or an ItemPicker, and
        // the superclass offer is then attempted again.
        while (true) {
            Object result = super.offerInternal(element);

            if (result == ChannelSymbols.OFFER_SUCCESS)
                return ChannelSymbols.OFFER_SUCCESS;
            else if (result == ChannelSymbols.RETRY) {
                receive = enqueueOffer(element);

                if (receive == null)
                    return ChannelSymbols.OFFER_SUCCESS;
                else if (receive instanceof ItemPicker)
                    break;
            } else if (result instanceof ItemPicker)
                return result;
            else
                throw new IllegalStateException(("Invalid offerInternal result " + result).toString());
        }

        // Reached only after enqueueOffer returned an ItemPicker, which is handed back to the
        // caller instead of a success symbol.
        return receive;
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
