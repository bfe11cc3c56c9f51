/*
 * Lets code hold either the grid or the list layout manager through one type. Every listed method
 * is one that LinearLayoutManager already provides, so both managers fulfil the interface through
 * inheritance.
 */
package com.dalrovo.android.justinstalled.recycler;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public interface EnanchedLayoutManager extends RecyclerView.SmoothScroller.ScrollVectorProvider, ItemTouchHelper.ViewDropHandler {

    void setScrollCallback(ScrollCallback call);

    int getOrientation();

    void setOrientation(int i);

    int getItemCount();

    void setStackFromEnd(boolean value);

    void setMeasuredDimension(int w, int h);

    interface ScrollCallback {
        public boolean isScrollAllowed();
    }
}
