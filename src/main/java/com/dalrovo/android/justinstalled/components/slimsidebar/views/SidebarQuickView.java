/*
 * Shows a quick panel as its own overlay window beside a SidebarView's sidebarContainer. Showing
 * the view moves it next to the container through repositionToAnchor and safeUpdateViewLayout, and
 * hiding it removes its window, both as side effects of canSetVisibility. Every intercepted touch
 * also goes to a SwipeTouchListener: vertical swipes toggle the owner's quickMoreLayout, and a
 * sideways swipe calls notifySidebarManager when the owner is a SlimSidebarView. A down touch
 * outside quickMiddleContainer asks the owner to collapse.
 */
package com.dalrovo.android.justinstalled.components.slimsidebar.views;

import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import overlay.BaseOverlayService;
import app.swipe.SwipeTouchListener;

public class SidebarQuickView extends OverlayView {

    /**
     * Assigned only after the base constructor has already run initView, so it is null during that
     * first setup.
     */
    SidebarView sidebarOwner;
    SwipeTouchListener touchHandler;

    public SidebarQuickView(BaseOverlayService service, SidebarView sidebarView, int layoutResId) {
        super(service, layoutResId);
        this.sidebarOwner = sidebarView;

        touchHandler = new SwipeTouchListener(this.getContext(), true) {
            @Override
            public boolean onSwipeDown() {
                // Toggles quickMoreLayout only when it is expanded and returns whether it did so.
                if (sidebarOwner.quickMoreLayout.isExpanded()) {
                    sidebarOwner.quickMoreLayout.toggle(false);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onSwipeRight() {
                // Acts only when gravityOrientation is END and the owner is a SlimSidebarView.
                if (gravityOrientation==Gravity.END && sidebarOwner!=null && (sidebarOwner instanceof SlimSidebarView)) {
                    ((SlimSidebarView) sidebarOwner).notifySidebarManager();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onSwipeLeft() {
                // Compares against Gravity.LEFT exactly; Gravity.START is a different value, so
                // the START orientation this class's constructor sets does not match here.
                if (gravityOrientation==Gravity.LEFT && sidebarOwner!=null && (sidebarOwner instanceof SlimSidebarView)) {
                    ((SlimSidebarView) sidebarOwner).notifySidebarManager();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onSwipeUp() {
                // The mirror of onSwipeDown: toggles quickMoreLayout only when it is not expanded.
                if (!sidebarOwner.quickMoreLayout.isExpanded()) {
                    sidebarOwner.quickMoreLayout.toggle(false);
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    @Override
    protected boolean canSetVisibility(int visibility) {
        // Runs only when the visibility actually changes. Showing a view that is not yet shown
        // moves it beside the container, and because sidebarOwner is null during construction the
        // first show skips this. Hiding an attached view removes its window, which
        // safeUpdateViewLayout adds back on the next show.
        if (!this.isShown() && visibility==VISIBLE && sidebarOwner!=null) {
            repositionToAnchor();
        } else if (visibility==GONE && this.getParent() != null) {
            windowManager.removeView(this);
        }
        return super.canSetVisibility(visibility);
    }

    @Override
    protected void initLayoutParams() {
        // Builds the same window as the base setup, but without FLAG_WATCH_OUTSIDE_TOUCH, so no
        // ACTION_OUTSIDE events arrive, and without the log line.
        this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        this.layoutParams.gravity = getLayoutGravity();
        this.layoutParams.windowAnimations = 0;

        if (posX != -1) {
            this.layoutParams.x = posX;
        }

        if (posY != -1) {
            this.layoutParams.y = posY;
        }

        onLayoutParamsUpdated();
    }

    /**
     * The background goes on quickMiddleContainer only, not on the whole window.
     */
    protected void setQuickBackground(Drawable bgDrawable) {
        View quickMiddleContainer = findViewById(R.id.quickMiddleContainer);
        quickMiddleContainer.setBackgroundDrawable(bgDrawable);
    }

    /**
     * Only x and gravity change, and y keeps its value. Under END gravity the panel's right edge
     * meets the container's left edge: with the container at x 1000 and the panel 300 wide, x
     * becomes 700. Otherwise the panel starts at the container's right edge, so a container at 0
     * that is 80 wide gives x 80.
     */
    protected void repositionToAnchor() {
        int[] pos = new int[2];
        sidebarOwner.sidebarContainer.getLocationOnScreen(pos);
        if (sidebarOwner.sidebarGravity==Gravity.END) {
            // With END gravity the panel sits to the left of the container. layoutParams.width is
            // WRAP_CONTENT (-2), so the panel is measured for its own width.
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            layoutParams.x = (int)(pos[0] - getMeasuredWidth());
            layoutParams.gravity = getLayoutGravity();
        } else {
            layoutParams.x = (int)(pos[0] + sidebarOwner.sidebarContainer.getMeasuredWidth());
            layoutParams.gravity = getLayoutGravity();
        }
        safeUpdateViewLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Nothing is intercepted while the view is hidden or while a SlimSidebarView owner is in
        // search mode, and the swipe listener is not fed then either.
        if (getVisibility()!=VISIBLE || ((sidebarOwner instanceof SlimSidebarView) && ((SlimSidebarView)sidebarOwner).isSearchMode())) {
            return false;
        }
        // Outside here means inside this window but outside quickMiddleContainer, since the window
        // does not watch outside touches.
        if (sidebarOwner!=null && ev.getActionMasked() == MotionEvent.ACTION_DOWN &&
                !AppDbUtils.isTouchInsideView(ev, findViewById(R.id.quickMiddleContainer)) ) {
            ((SlimSidebarView)sidebarOwner).collapseOnTouchOutside();
        }
        // The swipe result is ignored and super decides interception, so children still receive
        // the touches.
        touchHandler.onTouch(this, ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public int getLayoutGravity() {
        // Gravity BOTTOM|LEFT makes x an offset from the left screen edge and y an offset from the
        // bottom, which matches the screen x that repositionToAnchor computes.
        return Gravity.BOTTOM | Gravity.LEFT;
    }
}
