/*
 * Connects ItemTouchHelper gestures to an ItemTouchAdapter and its ItemTouchHolder view holders.
 * The adapter decides whether drag and swipe gestures may start. getMovementFlags picks the
 * allowed directions from the layout manager. Finished moves and swipes are passed to the
 * adapter's onItemMove and onItemDismiss by adapter position. A holder is highlighted through
 * onItemSelected while a gesture is active, and restored through onItemClear when the helper
 * releases its view.
 */
package adapters;

import android.graphics.Canvas;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import logging.LogTags;

public class ItemTouchCallback
        extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        Log.d(LogTags.TAG, String.format("SimpleItemTouchHelperCallback.onSelectedChanged: %d", actionState));
        // Only an active drag or swipe highlights the holder; the idle state that ends a gesture
        // is handled in clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHolder) {
                ItemTouchHolder itemViewHolder = (ItemTouchHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipe uses the same adapter flag as long-press drag, so both gestures are on or off
        // together.
        return this.adapter.isLongPressDragEnabled();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Log.d(LogTags.TAG, String.format("SimpleItemTouchHelperCallback.onSwiped: "));
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity because onChildDraw fades the view during a swipe, and the
        // recycled view would otherwise keep that alpha.
        viewHolder.itemView.setAlpha(1);
        if (viewHolder instanceof ItemTouchHolder) {
            ItemTouchHolder itemViewHolder = (ItemTouchHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags;
        final int swipeFlags;
        // Grid layouts get drag in all four directions and no swipe; other layouts drag only
        // vertically and swipe only horizontally.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            swipeFlags = 0;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return adapter.isLongPressDragEnabled();
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            // With a 400 px wide item swiped 100 px either way, alpha is 1 - 100/400 = 0.75; the
            // view is translated here rather than by super.
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Moves between different view types are refused, so an item only trades places with items
        // of the same kind.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        try {
            // Notify the adapter of the move
            adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onMove", e);
            return false;
        }
    }
}
