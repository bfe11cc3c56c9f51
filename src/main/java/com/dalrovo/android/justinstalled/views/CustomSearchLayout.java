/*
 * Catches the Back key before the input method sees it and routes it to a listener, so the
 * listener can react even while the soft keyboard is open.
 */
package com.dalrovo.android.justinstalled.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import logging.LogTags;

import listeners.AppDetailListener;

public class CustomSearchLayout extends RelativeLayout {
    /**
     * This field is static, so one listener is shared by every instance and the last
     * setBackListener call wins.
     */
    private static AppDetailListener backListener;

    public CustomSearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        Log.d(LogTags.TAG, "dispatchKeyEventPreIme(" + event + ")");
        if (backListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KeyEvent.DispatcherState dispatcherState = getKeyDispatcherState();
            if (dispatcherState != null) {
                // Tracking starts only on the first down, ignoring auto-repeats. The listener
                // fires on the matching, uncancelled up, and both events are consumed so nothing
                // else sees them.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    dispatcherState.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && dispatcherState.isTracking(event)) {
                    backListener.handleBackPressed();
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void setBackListener(AppDetailListener listener) {
        CustomSearchLayout.backListener = listener;
    }
}
