/*
 * Lets a CoordinatorLayout child swallow touches. While the public blocking flag is true, the
 * behavior intercepts and consumes every touch routed through it and blocks interaction with views
 * beneath the child. While the flag is false, all of these touches pass on. Each callback logs the
 * current flag value.
 */
package com.dalrovo.android.justinstalled.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import logging.LogTags;

public class SidebarDefaultBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * The flag is read on every callback, so changing it takes effect from the next touch event
     * without any other reset.
     */
    public boolean blocking = false;

    public SidebarDefaultBehavior() {
    }

    public SidebarDefaultBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(final CoordinatorLayout parent, final V child,
                                final MotionEvent event) {
        Log.d(LogTags.TAG, String.format("SidebarDefaultBehavior.onTouchEvent: %s",blocking));
        return blocking;
    }

    @Override
    public boolean blocksInteractionBelow(final CoordinatorLayout parent, final V child) {
        Log.d(LogTags.TAG, String.format("SidebarDefaultBehavior.blocksInteractionBelow: %s",blocking));
        return blocking;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        Log.d(LogTags.TAG, String.format("SidebarDefaultBehavior.onInterceptTouchEvent: %s",blocking));
        return blocking;
    }
}
