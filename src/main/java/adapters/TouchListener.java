/*
 * Handles touches on one bound cell. When custom long press is on, each ACTION_DOWN posts a
 * LongPressRunnable after the system long-press timeout times longPressFactor. Moving past half
 * the touch slop, cancelling, or lifting early removes it. A DoubleTapListener may consume any
 * event first. Otherwise a down near the drag handle asks touchStateListener to start a drag, an
 * up in reorder mode clears that state, and remaining events reach the GestureDetector unless
 * sorting is locked or selection mode is on.
 */
package adapters;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;

import adapters.RecyclerFolderGridAdapter.ItemViewHolder;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;

import static logging.LogTags.TAG;

class TouchListener implements View.OnTouchListener {
    float downX;
    float downY;
    final GestureDetector detector;
    final ItemViewHolder holder;
    final RecyclerFolderGridAdapter adapter;
    int touchSlop;
    Runnable longPressRunnable;
    /**
     * True from ACTION_DOWN until the timer fires or movement or cancel stops it;
     * LongPressRunnable also clears it.
     */
    boolean longPressPending;
    ViewConfiguration viewConfig;

    TouchListener(RecyclerFolderGridAdapter adapter, ItemViewHolder holder, GestureDetector detector) {
        this.adapter = adapter;
        this.holder = holder;
        this.detector = detector;
        longPressPending = true;
        viewConfig = ViewConfiguration.get(adapter.context);
        touchSlop = viewConfig.getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.v(TAG, String.format("RecyclerFolderGridAdapter.onItemTouched: %d", event.getActionMasked()));
        // The timer is not posted in reorder or selection mode, but longPressPending is still set,
        // so a quick up there counts as a click below. With a 500 ms timeout and a factor of 1.5,
        // the delay is 750 ms.
        if (this.adapter.itemListener != null && PrefsManager.customLongPressEnabled) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                this.longPressPending = true;
                longPressRunnable = new LongPressRunnable(this, v);
                downX = event.getRawX();
                downY = event.getRawY();
                if (!(adapter.isReorderMode() || adapter.isSelectionMode())) {
                    v.postDelayed(longPressRunnable, (long) (ViewConfiguration.getLongPressTimeout() * PrefsManager.longPressFactor));
                }
            }
        }
        if (PrefsManager.customLongPressEnabled) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // touchSlop / 2 is integer division, so a slop of 15 allows 7 pixels of raw
                // movement before the timer is cancelled.
                if (Math.abs(dx) > (touchSlop / 2) || Math.abs(dy) > (touchSlop / 2)) {
                    Log.v(TAG, String.format("SwipeDismissListViewTouchListener.onTouch: "));
                    longPressPending = false;
                    v.removeCallbacks(longPressRunnable);
                }
            }
        }

        // When a DoubleTapListener consumes the event, everything below is skipped for that event.
        if (adapter.itemListener != null && adapter.itemListener instanceof RecyclerFolderGridAdapter.DoubleTapListener) {
            if (((RecyclerFolderGridAdapter.DoubleTapListener) adapter.itemListener).onItemTouch(holder.item, event)) {
                Log.v(TAG, String.format("RecyclerFolderGridAdapter.onItemTouched consumed: %d", event.getActionMasked()));
                return true;
            }
        }

        Log.v(TAG, String.format("RecyclerFolderGridAdapter.onItemTouched skipped: %d", event.getActionMasked()));

        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
            // A drag starts when sort is unlocked, or when it is locked but selection mode is off
            // and the cell holds a real item. The handle's hit area is widened by 20 in icon mode
            // and by 10 otherwise.
            if (!adapter.isSortLocked() || (!adapter.isSelectionMode() && holder.item != null && !holder.item.isDummy)) {
                // Start a drag if the handle is pressed
                if (AppDbUtils.isTouchInsideWithOffset(event, holder.dragHandle, holder.isIconMode() ? 20 : 10, holder.isIconMode() ? 20 : 10)) {
                    adapter.touchStateListener.onItemSelected(holder);
                }
            }

            // Recorded on every down, whether or not a drag started.
            adapter.lastTouchX = event.getRawX();
            adapter.lastTouchY = event.getRawY();
        }

        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_CANCEL) {
            v.removeCallbacks(longPressRunnable);
            longPressPending = false;
        }

        // When touch ends, reset any item view that was touched for an item move request
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP && adapter.isReorderMode()) {
            adapter.touchStateListener.onItemClear(holder);
        } else if (adapter.itemListener != null && PrefsManager.customLongPressEnabled) {
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                // An up while the long press is still pending cancels the timer. In locked or
                // selection mode it acts as the click here, since the detector is not fed in those
                // modes.
                if (longPressPending) {
                    v.removeCallbacks(longPressRunnable);
                    if (adapter.isSortLocked() || adapter.isSelectionMode()) {
                        holder.onClick(v);
                    }
                }
            }
        }

        // In locked or selection mode this returns false, leaving the event to the view.
        if (!adapter.isSortLocked() && !adapter.isSelectionMode()) {
            return detector.onTouchEvent(event);
        }
        return false;
    }
}
