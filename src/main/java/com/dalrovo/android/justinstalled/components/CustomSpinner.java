/*
 * Tracks whether the spinner's dropdown is open. performClick marks it open and tells the listener
 * before the normal dropdown opens. When the window gets focus back while the spinner is marked
 * open, dismiss clears the flag and reports the close. One registered listener receives both
 * events, and with no listener the flag still changes.
 */
package com.dalrovo.android.justinstalled.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {
    private boolean isOpen = false;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getOpened() {
        return isOpen;
    }

    /**
     * This does not close any popup itself; it only resets the flag and tells the listener.
     */
    public void dismiss() {
        isOpen = false;
        if (listener != null) listener.onDismiss(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus coming back to this window while the spinner is marked open is taken as the
        // dropdown having closed.
        if (getOpened() && hasFocus) dismiss();
    }

    @Override
    public boolean performClick() {
        isOpen = true;
        if (listener != null) listener.onOpen(this);
        return super.performClick();
    }

    public interface SpinnerEventsListener {
        /**
         * Callback triggered when spinner is opened.
         */
        void onOpen(Spinner spinner);

        /**
         * Callback triggered when spinner is closed.
         */
        void onDismiss(Spinner spinner);
    }

    private SpinnerEventsListener listener;

    /**
     * Register the listener which will listen for events.
     */
    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        this.listener = listener;
    }
}
