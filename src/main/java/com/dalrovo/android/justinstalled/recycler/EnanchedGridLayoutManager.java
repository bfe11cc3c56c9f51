/*
 * A GridLayoutManager that lets a ScrollCallback block vertical scrolling and turns off predictive
 * item animations. When a layout pass fails, it logs the error instead of throwing.
 */
package com.dalrovo.android.justinstalled.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import static logging.LogTags.TAG;

public class EnanchedGridLayoutManager extends GridLayoutManager implements EnanchedLayoutManager {

    private ScrollCallback scrollCallback;

    public EnanchedGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false means RecyclerView runs no predictive pre-layout for item changes.
        return false;
    }

    @Override
    public void setScrollCallback(ScrollCallback call) {
        this.scrollCallback = call;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // An exception here is logged with its message, and the layout pass ends without
            // rethrowing.
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            Log.w(TAG, "Error in onLayoutChildren: catched "+ e.getMessage());
        }
    }

    // The scroll callback, when set, can veto scrolling
    @Override
    public boolean canScrollVertically() {
        if (scrollCallback==null || scrollCallback.isScrollAllowed()) {
            return super.canScrollVertically();
        } else
            return false;
    }

    /**
     * The second argument is the span count; AutofitRecyclerView passes 1.
     */
    public EnanchedGridLayoutManager(Context context, int i) {
        super(context, i);
    }
}
