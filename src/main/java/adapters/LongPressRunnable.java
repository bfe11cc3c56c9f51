/*
 * Fires one custom long press: it clears the listener's pending flag first, so the following
 * ACTION_UP is not treated as a tap, then calls the holder's onLongClick.
 */
package adapters;

import android.view.View;

class LongPressRunnable implements Runnable {
    final View view;
    final TouchListener touchListener;

    LongPressRunnable(TouchListener touchListener, View view) {
        this.touchListener = touchListener;
        this.view = view;
    }

    @Override
    public void run() {
        touchListener.longPressPending = false;
        touchListener.holder.onLongClick(view);
    }
}
