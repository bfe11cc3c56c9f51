/*
 * A LinearLayout that hands touch events to a SwipeTouchListener, both as its touch listener and
 * from onInterceptTouchEvent, so that a swipe can be claimed before child views see it. After each
 * layout, it gives the listener the layout's visible rectangle in global coordinates.
 */
package com.dalrovo.android.justinstalled.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.swipe.SwipeTouchListener;

public class SwipeableLinearLayout extends LinearLayout {

    protected SwipeTouchListener swipeListener;

    public SwipeableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeTouchListener getOnSwipeTouchListener() {
        return swipeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When the listener returns true, the gesture is taken from the children and later events
        // go to this layout's own touch listener.
        if (swipeListener!=null) {
            return swipeListener.onTouch(this, event);
        } else {
            return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (swipeListener!=null) {
            // The bounds are recomputed after every layout pass so that they keep up with moves
            // and resizes.
            Rect rect = new Rect();
            getGlobalVisibleRect( rect );
            swipeListener.setBounds( rect );
        }
    }

    public void setOnSwipeTouchListener(SwipeTouchListener swipeListener) {
        this.swipeListener = swipeListener;
        setOnTouchListener(swipeListener);
    }

}
