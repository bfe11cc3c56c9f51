/*
 * Contract for adapters that handle drag moves, swipe dismissal and long-press drag.
 */
package adapters;

public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
    boolean isLongPressDragEnabled();
}
