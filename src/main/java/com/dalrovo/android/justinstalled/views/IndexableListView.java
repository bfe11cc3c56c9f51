/*
 * A ListView that can swap the platform fast scroller for an index scroller, or letter bar. It
 * uses the index scroller when the list is sorted by name or when a preference flag asks for it
 * and this view has not been told to ignore that flag. setFastScrollEnabled makes that choice and
 * builds the scroller, and setAdapter runs the choice again for each new adapter. After that,
 * draw, onSizeChanged and onTouchEvent pass their work on to whichever scroller is active. An
 * optional ScrollCallback can suppress move events, and nested scrolling is switched on at
 * construction, with the nested-scroll overrides passing straight through.
 */
package com.dalrovo.android.justinstalled.views;

import app.adapters.SortOrderProvider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.NestedScrollingChild;

import app.folders.ViewHolder;
import app.picker.StyleableIds;

import app.widget.AlternateIndexScroller;
import app.widget.IndexScroller;

import com.dalrovo.android.justinstalled.components.HorizontalIndexScroller;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager.ScrollCallback;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import interfaces.ThemeAwareView;

public class IndexableListView extends ListView implements ThemeAwareView, NestedScrollingChild {

    /**
     * Holds the requested fast-scroll state that isFastScrollEnabled returns, which can differ
     * from the platform's own flag because the platform scroller is turned off whenever the index
     * scroller is used.
     */
    private boolean fastScrollEnabled = false;
    private IndexScroller scroller = null;
    private GestureDetectorCompat gestureDetector = null;

    public boolean ignoreLetterbarFlag = false;
    private boolean useCustomScroller = false;
    private boolean ignoreLetterbarExp = false;
    /**
     * A value of -1 means no layout-supplied scroller view, so a new HorizontalIndexScroller is
     * created instead.
     */
    private int scrollerViewId = -1;

    private ThemeUtils.ThemeAttributes themeAttributes;

    public IndexableListView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    private ScrollCallback scrollCallback;

    private ViewHolder viewHelper = new ViewHolder(this);

    private void readStyleAttributes(AttributeSet attrs, int defStyle) {
        // Index 0 of the styleable array gives the custom-scroller flag and index 1 the id of a
        // scroller view elsewhere in the layout. The array is recycled once both are read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.indexableListViewAttrs, defStyle, 0);
        useCustomScroller = a.getBoolean(0, false);
        scrollerViewId = a.getResourceId(1, -1);
        a.recycle();
    }

    public boolean isScrollerShown() {
        return scroller!=null && scroller.isDragging();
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
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the callback disallows scrolling, ACTION_MOVE events are consumed here and never
        // reach the list or its children. Down and up events still pass through.
        if (scrollCallback!=null && ev.getAction()==MotionEvent.ACTION_MOVE && !scrollCallback.isScrollAllowed()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (scroller != null) {
            // Same condition as in setFastScrollEnabled, reading the adapter's sort field when it
            // supplies one.
            if ((PrefsManager.letterbarOnExp && !ignoreLetterbarExp) || getCurrentSortBy() == SearchFilters.SortOrder.NAME) {
                scroller.drawOverlay(canvas);
            }
        }
    }

    protected SearchFilters.SortOrder getCurrentSortBy() {
        SearchFilters.SortOrder currentSortBy = SearchFilters.currentSortOrder;
        // An adapter that implements SortOrderProvider overrides the global
        // SearchFilters.currentSortOrder. For example, if the global order is NAME but the adapter
        // reports another field, no overlay is drawn unless the preference flag applies.
        if (this.getAdapter()!=null && this.getAdapter() instanceof SortOrderProvider) {
            currentSortBy = ((SortOrderProvider) this.getAdapter()).getSortField();
        }
        return currentSortBy;
    }

    @Override
    public IndexScroller getScroller() {
        return scroller;
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return super.isNestedScrollingEnabled();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scroller != null) {
            // The scroller gets both the new and the old sizes so it can lay itself out again.
            scroller.setBounds(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detector is created lazily on the first touch. Its only added behavior is to
        // show the scroller on a fling.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetectorCompat(this.getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    return super.onDown(e);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    if (scroller != null) {
                        scroller.show();
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }


                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

            });
        }
        // When no scroller is dragging, the gesture detector sees the event first, and if it
        // reports the event as handled, the list still scrolls normally. The event is consumed
        // without list scrolling only when the detector is skipped or returns false and the
        // scroller's onTouchDown claims it.
        if ((scroller == null || (scroller != null && !scroller.isDragging())) && gestureDetector.onTouchEvent(ev)) {
            // handled by the gesture detector, fall through to the list's own handling
        } else if(scroller!=null && scroller.onTouchDown(ev)) {

            return true;
        }
        return super.onTouchEvent(ev);

    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;
        // The platform fast scroller is switched off first and is switched back on only in the
        // fallback branch below, so the two scrollers never run together.
        super.setFastScrollEnabled(false);
        if (fastScrollEnabled) {
            if ((PrefsManager.letterbarOnExp && !ignoreLetterbarExp) || getCurrentSortBy() == SearchFilters.SortOrder.NAME) {
                if (scroller == null) {
                    // A right-side letter bar or the styled custom flag selects
                    // AlternateIndexScroller. Otherwise a HorizontalIndexScroller is reused from
                    // the root view when the styled id resolves there, or created when it does
                    // not.
                    if (PrefsManager.letterbarToRight || useCustomScroller) {
                        scroller = new AlternateIndexScroller(this.getContext(), this, PrefsManager.letterbarOn, themeAttributes);
                    } else {
                        if (scrollerViewId!=-1 && getRootView().findViewById(scrollerViewId)!=null) {
                            scroller = (IndexScroller) getRootView().findViewById(scrollerViewId);
                            ((HorizontalIndexScroller) scroller).init(this.getContext(), this, true, themeAttributes);
                        } else {
                            scroller = new HorizontalIndexScroller(this.getContext(), this, true, themeAttributes);
                        }
                    }
                }
                // Hiding and then showing resets the scroller's visibility, which also applies
                // when an existing scroller is kept.
                scroller.hide();
                scroller.show();
            } else {
                super.setFastScrollEnabled(true);
                if (scroller != null) {
                    scroller.hide();
                }
                // Clearing the reference makes draw, onSizeChanged and onTouchEvent skip the index
                // scroller entirely.
                scroller = null;
            }
        } else {
            if (scroller != null) {
                scroller.hide();
                scroller = null;
            }
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);
    }

    /**
     * The attributes are stored so that scrollers created later use them, and they are also
     * forwarded to any current scroller.
     */
    public void setThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
        if (scroller!=null) {
            scroller.setThemeAttributes(themeAttributes);
        }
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
     * Style attributes are read before anything else, and the default theme attributes are set
     * here in case setThemeAttributes is never called.
     */
    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyleAttributes(attrs, defStyle);
        this.setNestedScrollingEnabled(true);

        themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The scroller choice is re-evaluated against the new adapter's sort field before the
        // surviving scroller receives the adapter.
        setFastScrollEnabled(isFastScrollEnabled());
        if (scroller != null) {
            scroller.setAdapter(adapter);
        }
    }

    @Override
    public boolean isFastScrollEnabled() {
        return fastScrollEnabled;
    }

    public void setIgnoreLetterbarExp(boolean ignore) {
        ignoreLetterbarExp = ignore;
    }

    public void setScrollCallback(ScrollCallback callback) {
        this.scrollCallback = callback;
    }
}
