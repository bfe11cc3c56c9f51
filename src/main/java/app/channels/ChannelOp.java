/*
 * Pending channel operation that can be tried with a value, resumed with an item, and asked for
 * its result.
 */
package app.channels;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public interface ChannelOp {
    public void resumeWith(Object item);

    public Object getResult();

    public Symbol tryResume(Object value, LockFreeLinkedListNode.PrepareOp idempotent);
}
