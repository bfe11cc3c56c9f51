/*
 * Provides a base RelativeLayout that shows itself as a separate window through the WindowManager,
 * with a BaseOverlayService as its context. The constructor records position and gravity, sends
 * long clicks to onLongPress2 and calls initView. initView inflates layoutResId into the view,
 * builds window parameters and attaches the window through addOverlayView, then lets
 * updateVisibility choose GONE or VISIBLE from shouldBeVisible. Subclasses customise it through
 * empty hooks and by overriding initLayoutParams or getLayoutGravity. Because initView runs inside
 * the base constructor, those hooks run before a subclass's own fields are assigned, and every
 * setVisibility call is reported to the service.
 */
package com.dalrovo.android.justinstalled.components.slimsidebar.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;

import overlay.BaseOverlayService;
import logging.LogTags;

public abstract class OverlayView  extends RelativeLayout {
    /**
     * Window parameters for this view; null until initLayoutParams runs from addOverlayView, then
     * reused by every later addView and updateViewLayout call.
     */
    protected WindowManager.LayoutParams layoutParams;
    /**
     * posX and posY of -1 mean no position, and setupLayoutParams2 then leaves the window's x or y
     * at its default.
     */
    protected int posX = -1;
    protected int posY = -1;
    protected int gravityOrientation = Gravity.START;
    protected WindowManager windowManager;
    /**
     * Zero-size helper windows created by enableAnchorView and removed by removeAnchorViews, which
     * release also calls.
     */
    protected View anchorTop;
    protected View anchorBottom;
    private int layoutResId;
    /**
     * inflateLayout reads this through getContextWrapper during the constructor, before
     * setContextWrapper can have been called on this instance.
     */
    protected ContextWrapper contextWrapper;
    /**
     * Receives reveal and item callbacks; cleared by release.
     */
    protected RevealListener revealListener;


    /**
     * Shorter constructors chain down to the five-argument one, filling position with -1, -1
     * (unset) and gravity with Gravity.START.
     */
    public OverlayView(BaseOverlayService service, int layoutResId) {
        this(service, layoutResId, -1, -1);
    }

    public OverlayView(BaseOverlayService service, int layoutResId, int gravityOrientation) {
        this(service, layoutResId, -1, -1, gravityOrientation);
    }

    public OverlayView(BaseOverlayService service, int layoutResId, int posX, int posY) {
        this(service, layoutResId, posX, posY, Gravity.START);
    }

    public OverlayView(BaseOverlayService service, int layoutResId, int posX, int posY, int gravityOrientation) {
        super(service);

        this.windowManager = (WindowManager) this.getContext()
                                                 .getSystemService(Context.WINDOW_SERVICE);

        this.layoutResId = layoutResId;
        this.gravityOrientation = gravityOrientation;

        this.posX = posX;
        this.posY = posY;

        // Long clicks go to onLongPress2, whose result decides whether the click is consumed; the
        // base version returns false.
        this.setLongClickable(true);
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return OverlayView.this.onLongPress2();
            }
        });

        // The whole setup (inflate, attach the window, set visibility) happens here, so overrides
        // of initView and of its hooks see subclass fields still at their default values.
        initView();
    }

    protected void initView() {
        inflateLayout();
        addOverlayView();

        // addOverlayView leaves the view GONE, so this step is what makes it visible when
        // shouldBeVisible returns true.
        updateVisibility();
    }

    private void inflateLayout() {
        // getContextWrapper is used when non-null, otherwise the view's own context, which is the
        // service.
        LayoutInflater inflater = LayoutInflater.from((getContextWrapper()!=null) ? getContextWrapper() : getContext());
        // Inflates with this view as root and attaches the children to it, so onLayoutInflated can
        // find them with findViewById.
        inflater.inflate(layoutResId, this);

        onLayoutInflated();
    }

    protected void onLayoutInflated() {
        // implements me
    }

    protected void onLayoutParamsUpdated() {
        // implements me
    }

    public boolean onLongPress2() {
        return false;
    }

    protected void onTouchMove(MotionEvent event) {
        // implements me
    }

    protected void onTouchDown(MotionEvent event) {
        // implements me
    }

    protected void onTouchUp(MotionEvent event) {
        // implements me
    }

    protected boolean canSetVisibility(int visibility) {
        return true;
    }

    /**
     * onShown runs on every call that takes the visible branch, even when the view was already
     * visible or canSetVisibility refused the change.
     */
    public void updateVisibility()
    {
        if (!shouldBeVisible()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            onShown();
        }
    }

    protected void onShown() {
        // implements me
    }

    public boolean shouldBeVisible()
    {
        return true;
    }

    /**
     * Pushes layoutParams to the window: updates it when the view has a parent, that is, when it
     * is attached, and adds it otherwise.
     */
    public void safeUpdateViewLayout()
    {
        try {
            if (getParent() != null) {
                windowManager.updateViewLayout(OverlayView.this, layoutParams);
            } else {
                try {
                    windowManager.addView(OverlayView.this, layoutParams);
                } catch (WindowManager.BadTokenException e) {
                    // After a rejected token, any half-added view is removed first so the retry is
                    // not refused for adding the same view twice; if the retry also fails, the
                    // failure goes to the application's handleOverlayError.
                    Log.d(LogTags.TAG, String.format("OverlayView.safeUpdateViewLayout: %s", e.getMessage()));
                    try {
                        windowManager.removeViewImmediate(OverlayView.this);
                    } catch (IllegalArgumentException ignored) {
                    }
                    // retry without the stale window token
                    layoutParams.token = null;
                    try {
                        windowManager.addView(OverlayView.this, layoutParams);
                    } catch (Exception ex) {
                        Log.e(LogTags.TAG, "Error in safeUpdateViewLayout", e);
                        JustInstalledApplication.getInstance().handleOverlayError();
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // updateViewLayout raises IllegalArgumentException for a view the window manager does
            // not hold, so this is treated as detachment and the view is added again; an exception
            // from this add is not caught here.
            Log.d(LogTags.TAG, String.format("%s was detached", this.getClass()));
            windowManager.addView(OverlayView.this, layoutParams);
        }
    }

    /**
     * Default parameter setup from the stored posX and posY; SidebarQuickView replaces it.
     */
    protected void initLayoutParams() {
        setupLayoutParams2(posX, posY);
    }

    /**
     * The window is TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE before it.
     * FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for touches elsewhere, FLAG_NOT_TOUCH_MODAL
     * lets those touches reach the windows behind, and FLAG_NOT_FOCUSABLE keeps key input away
     * from it.
     */
    protected void setupLayoutParams2(int posX, int posY) {

        this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                ,
                PixelFormat.TRANSLUCENT
        );
        this.layoutParams.gravity = getLayoutGravity();
        // A windowAnimations value of 0 names no animation style, so adding or moving the window
        // is not animated.
        this.layoutParams.windowAnimations = 0;
        // With posX -1 and posY 120 the window keeps x at 0 and gets y 120, an offset from the
        // vertical centre under the default CENTER_VERTICAL|START gravity.
        if (posX != -1) {
            this.layoutParams.x = posX;
        }
        if (posY != -1) {
            this.layoutParams.y = posY;
        }
        Log.d(LogTags.TAG, String.format("OverlayView.setupLayoutParams: %d, %d", posX, posY));

        // The hook runs after every field is set, so a subclass can still adjust layoutParams
        // before addView uses them.
        onLayoutParamsUpdated();
    }

    /**
     * Screen x of the view's left edge, from getLocationOnScreen; getTopOnScreen returns the y in
     * the same way.
     */
    protected int getLeftOnScreen() {
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        return pos[0];
    }

    public BaseOverlayService getService() {
        return (BaseOverlayService) this.getContext();
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels; getIdentifier returns 0 for an
     * unknown name, and the method then returns 0.
     */
    protected int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    protected int getTopOnScreen() {
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        return pos[1];
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While not VISIBLE this returns false and skips the superclass interception logic.
        if (getVisibility() != VISIBLE) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // DOWN, UP and MOVE reach their hooks before the default handling, which still runs so
        // clicks and long clicks keep working; CANCEL and pointer actions reach no hook, and a
        // hidden view returns false without consuming the event.
        Log.v(LogTags.TAG, String.format("%s.onTouchEvent: %d", this.getClass().getSimpleName(), motionEvent.getActionMasked()));
        if (getVisibility() != VISIBLE) {
            return false;
        }
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            onTouchDown(motionEvent);
        }
        else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
        {
            onTouchUp(motionEvent);
        }
        else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            onTouchMove(motionEvent);
        }

        return super.onTouchEvent(motionEvent);
    }

    protected void addOverlayView() {
        initLayoutParams();
        // each fallback tries a more drastic way of attaching the view
        try {
            windowManager.addView(this, layoutParams);
        } catch (Exception ex) {
            // The failed add is retried after removeView, then after removeViewImmediate, then
            // with a null token, and last through updateViewLayout for a view that is already
            // attached; an exception from that final call propagates.
            try {
                windowManager.removeView(this);
                windowManager.addView(this, layoutParams);
            } catch (Exception ex2) {
                try {
                    windowManager.removeViewImmediate(this);
                } catch (Exception ex1) {
                    Log.e(LogTags.TAG, "Error in addView", ex);
                }
                try {
                    windowManager.addView(this, layoutParams);
                } catch (Exception ex3) {
                    try {
                        if (layoutParams != null) {
                            layoutParams.token = null;
                            windowManager.addView(this, layoutParams);
                        }
                    } catch (Exception ex4) {
                        windowManager.updateViewLayout(this, layoutParams);
                    }
                }
            }
        }
        // Calls the superclass directly, skipping the override's canSetVisibility check and the
        // service notification; initView then calls updateVisibility to choose the real state.
        super.setVisibility(GONE);
    }

    /**
     * Drops what the view still holds once its window has been removed: the anchor windows of a
     * drag and the reveal listener.
     */
    public void release() {
        // This view's own window stays in place; removeOverlayView detaches that.
        removeAnchorViews();
        revealListener = null;
    }

    /**
     * Detaches this view's window; any exception, such as the one for a view that is not attached,
     * is swallowed.
     */
    public void removeOverlayView() {
        try {
            windowManager.removeView(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // canSetVisibility is consulted only when the value changes, and its side effects in
        // subclasses run only then; the service's onViewVisibilityChanged hears of every request,
        // whether it was applied or not.
        if (getVisibility() != visibility && canSetVisibility(visibility))
        {
            super.setVisibility(visibility);
        }
        getService().onViewVisibilityChanged(this, visibility);
    }

    /**
     * Gravity that setupLayoutParams2 gives the window; posX and posY are offsets from the edges
     * it names.
     */
    public int getLayoutGravity() {
        return Gravity.CENTER_VERTICAL | Gravity.START;
    }

    /**
     * Hides each anchor and removes its window, ignoring failures such as a view that is not
     * attached; the fields keep their views, so a second call only repeats the swallowed failures.
     */
    protected void removeAnchorViews() {
        if (windowManager != null) {
            if (anchorTop != null) {
                try {
                    anchorTop.setVisibility(GONE);
                    windowManager.removeView(anchorTop);
                } catch (Exception ignored) {
                }
            }
            if (anchorBottom != null) {
                try {
                    anchorBottom.setVisibility(GONE);
                    windowManager.removeView(anchorBottom);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Adds two zero-width, zero-height translucent overlay windows pinned at offset 0,0 to the
     * top-start and bottom-start corners. Each call replaces anchorTop and anchorBottom, so
     * removeAnchorViews reaches only the latest pair. A failed add is retried once after
     * removeViewImmediate, and an exception from that retry propagates.
     */
    protected void enableAnchorView() {
        anchorTop = new View(getContext());
        WindowManager.LayoutParams anchorTopParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        anchorTopParams.gravity = Gravity.TOP | Gravity.START;

        anchorTopParams.x = 0;
        anchorTopParams.y = 0;
        anchorTopParams.width = 0;
        anchorTopParams.height = 0;
        try {
            windowManager.addView(anchorTop, anchorTopParams);
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in enableAnchorView", ex);
            windowManager.removeViewImmediate(anchorTop);
            windowManager.addView(anchorTop, anchorTopParams);
        }

        WindowManager.LayoutParams anchorBottomParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        anchorBottomParams.gravity = Gravity.BOTTOM | Gravity.START;

        anchorBottomParams.x = 0;
        anchorBottomParams.y = 0;
        anchorBottomParams.width = 0;
        anchorBottomParams.height = 0;
        anchorBottom = new View(getContext());
        try {
            windowManager.addView(anchorBottom, anchorBottomParams);
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in enableAnchorView", ex);
            windowManager.removeViewImmediate(anchorBottom);
            windowManager.addView(anchorBottom, anchorBottomParams);
        }
    }

    /**
     * Inclusive test of screen coordinates against the view's on-screen rectangle: for a view at
     * (100, 200) of size 50 x 40, the point (150, 240) is inside and (151, 240) is not. x and y
     * must be raw screen values, such as those from MotionEvent.getRawX.
     */
    protected boolean isPointInView(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0], top = location[1];
        return x>=left && x<=(left + view.getWidth()) && y>=top && y<=(top + view.getHeight());
    }

    /**
     * Callbacks for a reveal gesture on a SidebarHandleView and for item click and removal;
     * onServiceItemClick and onRevealTouch return a boolean to the caller.
     */
    public interface RevealListener {
        void onRevealStart(SidebarHandleView handleView);
        void onRevealMove(SidebarHandleView handleView, Point screenPos);
        boolean onServiceItemClick(SidebarOverlayService.OverlayTarget item);
        void onServiceItemRemoved(SidebarOverlayService.OverlayTarget item);
        boolean onRevealTouch(SidebarHandleView handleView, MotionEvent motionEvent, AppDbUtils.SwipeDirection swipeDirection);
        void onRevealEnd(SidebarHandleView handleView, Point screenPos);
    }

    public ContextWrapper getContextWrapper() {
        return contextWrapper;
    }

    public int getGravityOrientation() {
        return gravityOrientation;
    }

    public RevealListener getRevealListener() {
        return revealListener;
    }

    public void setContextWrapper(ContextWrapper contextWrapper) {
        this.contextWrapper = contextWrapper;
    }

    public void setGravityOrientation(int gravityOrientation) {
        this.gravityOrientation = gravityOrientation;
    }

    public void setRevealListener(RevealListener revealListener) {
        this.revealListener = revealListener;
    }
}
