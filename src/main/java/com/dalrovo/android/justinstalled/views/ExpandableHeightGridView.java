/*
 * A grid that, while expanded (the default), measures itself tall enough for all its rows instead
 * of taking the height its parent offers. This lets it sit inside another scrolling container.
 */
package com.dalrovo.android.justinstalled.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView
{
 
    boolean expanded = true;
    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public boolean isExpanded()
    {
        return expanded;
    }
 
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            // View.MEASURED_SIZE_MASK represents the largest height possible.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            // The measured height is written into the layout params, which must already exist. It
            // stays there after setExpanded(false), so the parent's spec keeps that fixed height
            // until the params change.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
 
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
}
