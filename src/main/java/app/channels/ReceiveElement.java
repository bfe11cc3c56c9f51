/*
 * Abstract list node for a waiting receive. onCancelled does nothing unless a subclass overrides
 * it, and subclasses supply the resume and value steps.
 */
package app.channels;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class ReceiveElement extends LockFreeLinkedListNode {
    public void onCancelled() {
    }

    public abstract void resumeReceive();

    public abstract Object getReceivedValue();

    public abstract Symbol tryResumeReceive(LockFreeLinkedListNode.PrepareOp idempotent);

}
