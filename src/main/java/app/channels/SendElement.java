/*
 * Abstract list node for a pending send. Its result is always OFFER_SUCCESS, and tryResumeWith
 * returns null unless a subclass overrides it.
 */
package app.channels;

import app.core.UnaryFunction;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class SendElement extends LockFreeLinkedListNode implements ChannelOp {
    public abstract void completeResume(ItemPicker itemPicker);

    @Override
    public Symbol getResult() {
        return ChannelSymbols.OFFER_SUCCESS;
    }

    public UnaryFunction tryResumeWith(Object token) {
        return null;
    }

}
