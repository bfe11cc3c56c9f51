/*
 * Draws an intro pager's page dots as ImageViews in an inflated LinearLayout and recolors them
 * when the page or colors change. Calls must run in order: newInstance stores the context and
 * layout, initialize adds one dot per page, and selectPosition, also run by both color setters,
 * swaps each dot's drawable and tint. A color field holding 1 means no tint for that group of
 * dots.
 */
package com.dalrovo.android.justinstalled;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.github.paolorotolo.appintro.IndicatorController;
import com.dalrovo.android.jinaFS.R;

import java.util.ArrayList;
import java.util.List;

class DotIndicatorController
        implements IndicatorController
{
    private Context context;
    private LinearLayout layout;
    /**
     * Holds the ImageViews in page order; null until initialize.
     */
    private List indicators;
    private View.OnClickListener clickListener;
    /**
     * Stays 0 until initialize, so selectPosition called before it runs no iterations and never
     * reads the null list.
     */
    private int count;
    int selectedColor = 1;
    int selectedPosition;
    int unselectedColor = 1;

    /**
     * Only takes effect if set before newInstance, which is where the listener is attached to the
     * layout.
     */
    public void setClickListener(View.OnClickListener paramOnClickListener)
    {
        this.clickListener = paramOnClickListener;
    }

    public void setLayoutVisibility(int paramInt)
    {
        // Needs newInstance to have run, since layout is null before that.
        this.layout.setVisibility(paramInt);
    }

    @Override
    public void initialize(int pageCount)
    {
        this.indicators = new ArrayList();
        this.count = pageCount;
        // Both colors become -1, which differs from the sentinel 1, so the dots are tinted with -1
        // until the color setters replace it.
        selectedColor = -1;
        unselectedColor = -1;
        for (int i = 0; i < pageCount; i++)
        {
            ImageView localImageView = new ImageView(this.context);
            localImageView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.indicator_dot_grey));
            LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.layout.addView(localImageView, localLayoutParams);
            this.indicators.add(localImageView);
        }
        // Example: with 3 pages, dot 0 gets the white drawable and dots 1 and 2 the grey one.
        selectPosition(0);
    }

    @Override
    public View newInstance(Context paramContext)
    {
        this.context = paramContext;
        this.layout = ((LinearLayout)View.inflate(paramContext, R.layout.default_indicator, null));
        if ((this.layout != null) && (this.clickListener != null)) {
            this.layout.setOnClickListener(this.clickListener);
        }
        return this.layout;
    }

    @Override
    public void selectPosition(int paramInt)
    {
        this.selectedPosition = paramInt;
        for (int i = 0; i < this.count; i++)
        {
            int j = i == paramInt ? R.drawable.indicator_dot_white : R.drawable.indicator_dot_grey;
            Drawable localDrawable = ContextCompat.getDrawable(this.context, j);
            if ((this.selectedColor != 1) && (i == paramInt)) {
                // mutate gives this drawable its own state, so the filter does not change other
                // drawables loaded from the same resource.
                localDrawable.mutate().setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
            }
            if ((this.unselectedColor != 1) && (i != paramInt)) {
                localDrawable.mutate().setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
            }
            ((ImageView)this.indicators.get(i)).setImageDrawable(localDrawable);
        }
    }

    @Override
    public void setSelectedIndicatorColor(int paramInt)
    {
        this.selectedColor = paramInt;
        // Re-runs selection on the current page so the new color shows at once.
        selectPosition(this.selectedPosition);
    }

    @Override
    public void setUnselectedIndicatorColor(int paramInt)
    {
        this.unselectedColor = paramInt;
        selectPosition(this.selectedPosition);
    }
}
