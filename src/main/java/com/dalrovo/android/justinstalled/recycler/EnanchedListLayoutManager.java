/*
 * The list counterpart of EnanchedGridLayoutManager: a LinearLayoutManager whose vertical
 * scrolling a ScrollCallback can veto and which turns off predictive item animations. It does not
 * catch errors in onLayoutChildren the way the grid manager does.
 */
package com.dalrovo.android.justinstalled.recycler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class EnanchedListLayoutManager extends LinearLayoutManager implements EnanchedLayoutManager {

    private ScrollCallback scrollCallback;

    public EnanchedListLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Turns off predictive pre-layout, matching the grid manager.
        return false;
    }

    @Override
    public void setScrollCallback(ScrollCallback call) {
        this.scrollCallback = call;
    }

    // The scroll callback, when set, can veto scrolling
    @Override
    public boolean canScrollVertically() {
        if (scrollCallback==null || scrollCallback.isScrollAllowed()) {
            return super.canScrollVertically();
        } else
            return false;
    }
}
