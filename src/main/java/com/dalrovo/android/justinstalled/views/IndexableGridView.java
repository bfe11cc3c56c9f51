/*
 * A grid view that replaces the platform fast scroller with an index scroller (letter bar) chosen
 * from user preferences and the current sort order. setFastScrollEnabled picks or drops the
 * scroller, setAdapter and onSizeChanged keep it up to date, onTouchEvent routes touches to it,
 * and draw paints its overlay above the grid. A scroll callback can veto move gestures, and during
 * drag and drop the grid auto-scrolls near its edges.
 */
package com.dalrovo.android.justinstalled.views;

import app.adapters.SortOrderProvider;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.core.view.GestureDetectorCompat;

import app.widget.IndexScroller;
import app.widget.AlternateIndexScroller;

import com.dalrovo.android.justinstalled.components.HorizontalIndexScroller;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import app.folders.ViewHolder;

import interfaces.ThemeAwareView;

import app.picker.StyleableIds;

import logging.LogTags;

public class IndexableGridView extends GridView implements ThemeAwareView {
	/**
	 * When set, this callback decides for each move event whether the grid may scroll.
	 */
	private EnanchedLayoutManager.ScrollCallback scrollCallback;
	/**
	 * Tracked apart from the platform fast scroller, which setFastScrollEnabled switches on only
	 * when no index scroller is used.
	 */
	private boolean fastScrollEnabled = false;
	private IndexScroller scroller = null;
    private GestureDetectorCompat gestureDetector = null;
    public boolean flag = false;

    /**
     * Id of a scroller view in the layout to reuse; -1 means none is configured.
     */
    private int scrollerResId = -1;
    private View dragTarget  = null;
    private boolean scrollerSuppressed = false;

    private boolean ignoreLetterbarExp = false;
    private ViewHolder scrollHelper;
    private ThemeUtils.ThemeAttributes themeAttributes;

    public IndexableGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads the scroller view id from the view's styled attributes, defaulting to -1.
        scrollerResId = getContext().obtainStyledAttributes(attrs, StyleableIds.INDEXABLE_GRID_VIEW, defStyle, 0).getResourceId(0x1, -1);
        themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
        scrollHelper = new ViewHolder(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
    	super.setAdapter(adapter);
        // Running the setup again after the adapter changes lets an adapter-supplied sort order
        // pick a different scroller.
        setFastScrollEnabled(isFastScrollEnabled());

        if (scroller != null) {
        	scroller.setAdapter(adapter);
        }
    }

	@Override
    public boolean isFastScrollEnabled() {
    	return fastScrollEnabled;
    }

    @Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        findChildAt(event);
        return super.dispatchDragEvent(event);
    }

    /**
     * Returns the first child whose bounds contain the drag point, edges included, or null if none
     * does.
     */
    private View findChildAt(DragEvent event) {
        View target = null;

        int x = (int) event.getX();
        int y = (int) event.getY();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getLeft() <= x && v.getRight() >= x && v.getTop() <= y && v.getBottom() >= y) {
                target = v;
                break;
            }
        }
        return target;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Move events are swallowed while the callback disallows scrolling; down and up events
        // still reach the grid, so taps keep working.
        if (scrollCallback != null) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE && !scrollCallback.isScrollAllowed()) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isScrollerActive() {
        return (scroller != null) && (scroller.isDragging());
    }


	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return super.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return super.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
			int[] offsetInWindow) {
		return super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

    @Override
	public boolean onDragEvent(DragEvent event) {
		boolean handled = false;
        // ev_rel_y is the distance from the bottom edge. With h = 1000, a drag at y = 900 gives
        // 100, which is under 200, so the list moves 10 positions forward; at y = 50 it gives 950,
        // which is over 800, so it moves 10 back. Only location events are reported as handled.
        int h = getMeasuredHeight();
		switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_LOCATION:
	            float ev_rel_y = h - event.getY();
	            if (ev_rel_y < 200) {
	                smoothScrollByOffset(10);
	            } else {
	                if (ev_rel_y > h-200) {
	                    smoothScrollByOffset(-10);
	                }
	            }
	            handled = true;
	            break;
		}
		return handled;
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The scroller lays itself out from the grid's size, so it must hear about each change.
        super.onSizeChanged(w, h, oldw, oldh);
        if (scroller != null) {
            scroller.setBounds(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector is built on the first touch, and a fling shows the scroller. Touches go to
        // the scroller while it is dragging or when the detector did not consume them; if the
        // scroller claims the event it is consumed, otherwise the grid handles it.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
                public boolean onDown(MotionEvent e) {
                    return super.onDown(e);
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (scroller != null) {
                        scroller.show();
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

            });
        }
        // a visible scroller skips the gesture detector and gets the event directly
        return ((scroller != null && scroller.isDragging() || !gestureDetector.onTouchEvent(e)) && scroller != null && scroller.onTouchDown(e)) || super.onTouchEvent(e);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
    	fastScrollEnabled = enabled;
    	// The platform fast scroller is switched off here and turned on only in the fallback
    	// below, so the two scrollers never show at the same time.
    	super.setFastScrollEnabled(false);

        if (fastScrollEnabled) {
            // This reads as (not sorted by name and letterbar-on-expansion off or ignored) or the
            // kids flavor. In that case the platform fast scroller is used and any index scroller
            // is dropped.
            if ((getCurrentSortBy() != SearchFilters.SortOrder.NAME) && (!PrefsManager.letterbarOnExp || ignoreLetterbarExp) || (LogTags.currentFlavor == LogTags.Flavor.KIDS)) {
                super.setFastScrollEnabled(true);
                if (scroller != null) {
                    scroller.hide();
                }
                scroller = null;
                return;
            }
            // Otherwise the scroller is chosen in this order: a right-side AlternateIndexScroller
            // when that preference is set, a HorizontalIndexScroller view already in the layout
            // under scrollerResId, or a new HorizontalIndexScroller.
            if (PrefsManager.letterbarToRight) {
                scroller = new AlternateIndexScroller(getContext(), this, PrefsManager.letterbarOn, themeAttributes);
            } else if ((scrollerResId != -1) && (getRootView().findViewById(scrollerResId) != null)) {
                scroller = (HorizontalIndexScroller) getRootView().findViewById(scrollerResId);
                ((HorizontalIndexScroller) scroller).init(getContext(), this, true, themeAttributes);
            } else {
                scroller = new HorizontalIndexScroller(getContext(), this, true, themeAttributes);
            }
            scroller.hide();
            scroller.show();
        } else if (scroller != null) {
            // Disabling fast scroll hides the scroller and drops it.
            scroller.hide();
            scroller = null;
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return super.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        super.stopNestedScroll();
    }

    /**
     * An adapter that implements SortOrderProvider overrides the global sort order.
     */
    protected SearchFilters.SortOrder getCurrentSortBy() {
        SearchFilters.SortOrder sortBy = SearchFilters.currentSortOrder;
        
        if ((getAdapter() != null) && (getAdapter() instanceof SortOrderProvider))
        	sortBy = ((SortOrderProvider)getAdapter()).getSortField();
        return sortBy;
    }
    
    @Override
    public void draw(Canvas c) {
        super.draw(c);
     	// The overlay is drawn after super.draw so it sits above the grid. It is shown when
     	// letterbar-on-expansion applies or the grid is sorted by name, and a failure while
     	// drawing it is logged rather than breaking the grid's own drawing.
     	if (scroller != null &&
     	    ((PrefsManager.letterbarOnExp && !ignoreLetterbarExp) || (getCurrentSortBy() == SearchFilters.SortOrder.NAME)) &&
     	    !scrollerSuppressed) {
     		try {
     			scroller.drawOverlay(c);
            } catch (Throwable e) {
                Log.e(LogTags.TAG, "Error in draw", e);
            }
        }
    }

	@Override
	public boolean isNestedScrollingEnabled() {
		return super.isNestedScrollingEnabled();
	}

	@Override
	public IndexScroller getScroller() { return scroller; }

    /**
     * Takes effect at the next setFastScrollEnabled call and on the next draw.
     */
    public void setIgnoreLetterbarExp(boolean ignoreLetterbarExp) {
		this.ignoreLetterbarExp = ignoreLetterbarExp;
	}

    public void setScrollCallback(EnanchedLayoutManager.ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    /**
     * Stored for scrollers created later and also passed to the current one.
     */
    public void setThemeAttributes(ThemeUtils.ThemeAttributes act) {
        themeAttributes = act;
        if (scroller != null)
            scroller.setThemeAttributes(act);
    }
}
