/*
 * Channel that keeps at most one element. An offer goes to a waiting receiver or pending operation
 * if there is one; otherwise it overwrites the stored value. One lock guards the stored value and
 * the queue work in offerInternal, enqueueSend and pollInternal, so these never interleave. A
 * replaced value is passed to the undelivered-element handler when one is set.
 */
package app.channels;

import java.util.concurrent.locks.ReentrantLock;

import app.core.UnaryFunction;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;
import kotlinx.coroutines.internal.UndeliveredElementException;

public class ConflatedChannel extends AbstractChannel {
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * EMPTY marks that no element is stored; the field is read and written only while the lock is
     * held.
     */
    private Object value = ChannelSymbols.EMPTY;

    public ConflatedChannel(UnaryFunction onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    protected final boolean isBufferEmpty() {
        lock.lock();
        try {
            return value == ChannelSymbols.EMPTY;
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected final boolean isBufferFull() {
        // Offers never wait for space, because a new element replaces the stored one.
        return false;
    }

    @Override
    protected String describeState() {
        lock.lock();
        try {
            return "(value=" + value + ")";
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected Object offerInternal(Object element) {
        ChannelOp correspondingSend = null;

        lock.lock();
        try {
            ItemPicker receive = takeReceiver();

            if (receive != null)
                return receive;

            // The pending-operation queue is scanned only when nothing is stored; if a value is
            // stored, the new element simply replaces it.
            if (this.value == ChannelSymbols.EMPTY) {
                // Hand the element straight to the first waiting operation that accepts it
                do {
                    correspondingSend = takeFirstSendOp();

                    if (correspondingSend == null)
                        break;

                    if (correspondingSend instanceof ItemPicker)
                        return correspondingSend;
                } while (correspondingSend.tryResume(element, null) == null);
            }

            // Null here means no operation accepted the element, so it is stored. For example,
            // with 'a' stored, offering 'b' leaves 'b' stored and sends 'a' to the handler.
            if (correspondingSend == null) {
                UndeliveredElementException undeliveredElement = replaceValue(element);
                if (undeliveredElement != null)
                    throw undeliveredElement;
            }
        } finally {
            lock.unlock();
        }

        // Resuming happens after unlock, so any code run by resumeWith does not hold the channel
        // lock.
        if (correspondingSend != null) {
            correspondingSend.resumeWith(element);
            return correspondingSend.getResult();
        }

        return ChannelSymbols.OFFER_SUCCESS;
    }

    @Override
    protected boolean enqueueSend(SendElement send) {
        lock.lock();
        try {
            return super.enqueueSend(send);
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected Object pollInternal() {
        Object result;

        lock.lock();
        try {
            result = this.value;

            if (result == ChannelSymbols.EMPTY) {
                result = takeReceiver();

                if (result == null)
                    result = ChannelSymbols.NULL_VALUE;

                return result;
            }

            // Taking the value empties the slot, so each stored element is returned by a poll only
            // once.
            this.value = ChannelSymbols.EMPTY;
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Stores newValue. Returns what the handler call gives for a displaced non-EMPTY value, or
     * null when nothing was stored or no handler is set. The caller must hold the lock.
     */
    private final UndeliveredElementException replaceValue(Object newValue) {
        UndeliveredElementException undeliveredElementException = null;
        Object oldValue = this.value;

        if (oldValue != ChannelSymbols.EMPTY) {
            UnaryFunction handler = this.onUndeliveredElement;
            if (handler != null)
                undeliveredElementException = OnUndeliveredElementKt.d(handler, oldValue, null, 2, null);
        }

        this.value = newValue;
        return undeliveredElementException;
    }
}
