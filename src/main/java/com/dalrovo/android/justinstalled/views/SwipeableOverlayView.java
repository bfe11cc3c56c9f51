/*
 * A plain view whose touches go to a SwipeTouchListener installed as its touch listener. Events
 * the listener does not consume reach onTouchEvent, which declines them.
 */
package com.dalrovo.android.justinstalled.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.swipe.SwipeTouchListener;

public class SwipeableOverlayView extends View {

    protected SwipeTouchListener swipeListener;

    public SwipeableOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeTouchListener getOnSwipeTouchListener() {
        return swipeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Default handling still runs, but returning false lets unconsumed events fall through to
        // the views below this overlay.
        super.onTouchEvent(event);
        return false;
    }


    public void setOnSwipeTouchListener(SwipeTouchListener swipeListener) {
        this.swipeListener = swipeListener;
        setOnTouchListener(swipeListener);
    }

}
