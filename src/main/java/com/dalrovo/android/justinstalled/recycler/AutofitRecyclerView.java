/*
 * A RecyclerView that holds an EnanchedLayoutManager and, in a vertical grid, fits as many columns
 * as its measured width allows. Zoom factors scale the column width from a base width, which is
 * taken from the columnWidth XML attribute when that is set. The factors are also passed on to a
 * RecyclerFolderGridAdapter when one is attached. Each measure pass recomputes the span count from
 * the current column width, so width changes take effect on the next layout.
 */
package com.dalrovo.android.justinstalled.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.RecyclerFolderGridAdapter;
import com.dalrovo.android.justinstalled.dto.PrefsManager.ViewMode;

import static logging.LogTags.TAG;

public class AutofitRecyclerView extends RecyclerView {

    private ViewMode viewMode = ViewMode.ICONS;

    /**
     * Column width in pixels; zero or less turns off the span-count fit in onMeasure.
     */
    private int columnWidth = -1;
    private int zoomFactor = 100;
    private int zoomFactorY = 100;
    /**
     * Column width at zoom 100; replaced by the XML columnWidth when that value is positive.
     */
    private int baseColumnWidth = 100;

    private EnanchedLayoutManager layoutManager;

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        if (attrs!=null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            if (columnWidth >0) {
                baseColumnWidth = columnWidth;
            }
            array.recycle();
        }

        // Starts as a one-span grid, and onMeasure sets the real span count. It is installed
        // through super, bypassing this class's override.
        layoutManager = new EnanchedGridLayoutManager(getContext(), 1);
        super.setLayoutManager((LayoutManager) layoutManager);
    }

    public void setZoom(int zoomX, int zoomY, boolean adjustLayout) {
        // Clamps each factor to 30..250, so 20 becomes 30 and 300 becomes 250.
        this.zoomFactor = zoomX<=30 ? 30 : (zoomX>=250 ? 250 : zoomX);
        this.zoomFactorY = zoomY<=30 ? 30 : (zoomY>=250 ? 250 : zoomY);
        Log.v(TAG, String.format("AutofitRecyclerView.setZoom: %d %d", zoomFactor, zoomFactorY));
        if (viewMode == ViewMode.ICONS) {
            // Integer arithmetic: base 100 at zoom 115 gives 115 pixels, and base 150 at zoom 115
            // gives 17250/100 = 172 pixels.
            setColumnWidth(Math.round(baseColumnWidth * zoomFactor / 100));
        }
        Adapter adapter = getAdapter();
        if (adapter instanceof RecyclerFolderGridAdapter) {
            ((RecyclerFolderGridAdapter)adapter).setZoom(zoomFactor, zoomFactorY, adjustLayout);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Measuring errors are printed and ignored so that the span-count step below still runs.
        try {
            super.onMeasure(widthSpec, heightSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (columnWidth > 0 && (layoutManager.getOrientation() == 1) && layoutManager instanceof GridLayoutManager) {
            // Example: a measured width of 1080 with a column width of 150 gives 7 spans; a view
            // narrower than one column still gets 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            try {
                ((GridLayoutManager) layoutManager).setSpanCount(spanCount);
            } catch (Exception e) {
                Log.e(TAG, "Error in onMeasure", e);
            }
        }
    }

    public void setScrollCallback(EnanchedLayoutManager.ScrollCallback call) {
        layoutManager.setScrollCallback(call);
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        invalidate();
    }

    public void setColumnZoom(int apply) {
        // Unlike setZoom, this applies the value without clamping, leaves zoomFactorY alone and
        // does not notify the adapter.
        zoomFactor = apply;
        setColumnWidth(Math.round(baseColumnWidth * apply / 100));
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        // The manager is installed before the type check, so a rejected manager is already set
        // when the exception is thrown.
        super.setLayoutManager(layout);
        if (layout instanceof EnanchedLayoutManager) {
            layoutManager = (EnanchedLayoutManager) layout;
        } else {
            throw new IllegalStateException("Must be an enanched layout manager");
        }
    }

    public void setStackFromBottom(boolean stackFromBottom) {
        // A grid can't stack from the end: it is laid out from the bottom instead.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setReverseLayout(stackFromBottom);
        } else {
            layoutManager.setStackFromEnd(stackFromBottom);
        }
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public ViewMode getVIEWAs() {
        return viewMode;
    }
    public void setVIEWAs(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public int getZoomFactor() {
        return zoomFactor;
    }

}
