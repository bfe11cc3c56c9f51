package com.dalrovo.android.justinstalled.components.slimsidebar.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;

import edge.EdgeParams;
import logging.LogTags;
import overlay.BaseOverlayService;

/**
 * Base of the edge handles (slim sidebar, full sidebar, drawer). A handle is its own overlay
 * window placed by top-left coordinates; inside it a bar drawn with EdgeParams faces the screen.
 * Its size, shape and saved position come from PrefsManager.readHandlerLayout for its viewType.
 * A long press starts a drag; the subclass reports the end of the drag to the reveal listener,
 * which docks the handle and saves the position.
 */
public abstract class SidebarHandleView extends OverlayView {

    // How long a blink keeps the handle shown (and armed for the second step)
    private static final long BLINK_DURATION_MS = 2500;

    protected SidebarOverlayService.OverlayTarget viewType;
    protected EdgeParams.EdgeOrientation handlerSide;
    protected View handlerBar;
    protected SidebarOverlayService.HandleLayout handleLayout;

    protected boolean dragging = false;
    protected boolean resizing = false;
    protected boolean moved = false;
    protected boolean pending = false;
    protected boolean disabled = false;
    protected boolean blinkScheduled = false;

    /**
     * Screen position of the handle when the current touch started: x of the left edge (right
     * edge for END gravity) and y of the top.
     */
    protected int defaultX;
    protected int baseY;

    private boolean enlarged = false;
    private boolean horizontal = false;
    private Handler blinkHandler;
    private final Runnable endBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            blinkScheduled = false;
            enlarged = false;
            fadeOut();
        }
    };

    public SidebarHandleView(BaseOverlayService service, int layoutResId, int posX, int posY) {
        super(service, layoutResId, posX, posY);
    }

    /**
     * Called by the subclass once viewType is set. A horizontal handle lies along the bottom edge
     * and faces TOP; a vertical one faces away from the nearer side edge.
     */
    protected void init(BaseOverlayService service, boolean horizontal) {
        this.horizontal = horizontal;
        this.blinkHandler = new Handler(Looper.getMainLooper());
        handleLayout = PrefsManager.readHandlerLayout(service, viewType, posX, posY);

        if (horizontal) {
            handlerSide = EdgeParams.EdgeOrientation.TOP;
        } else {
            // Past the middle of the screen the handle sits on the right edge and faces left
            handlerSide = (posX > service.getScreenWidth() / 2) ? EdgeParams.EdgeOrientation.LEFT : EdgeParams.EdgeOrientation.RIGHT;
        }

        ViewGroup root = (ViewGroup) getChildAt(0);
        handlerBar = new View(getContext());
        root.addView(handlerBar, 0, new FrameLayout.LayoutParams(getActualW(), getActualH(), getGravity()));
        updateSize();
        applyBarBackground();

        // A rectangular hotspot is invisible unless it is always on; it only shows while blinking.
        if (isRectangular() && !handleLayout.usesFixedSize) {
            handlerBar.setAlpha(0f);
        }
        Log.d(LogTags.TAG, String.format("SidebarHandleView.init: %s %s x=%d y=%d", viewType, handlerSide, posX, posY));
        safeUpdateViewLayout();
    }

    /**
     * Gravity of the bar inside the handle window.
     */
    public abstract int getGravity();

    @Override
    public int getLayoutGravity() {
        return Gravity.TOP | Gravity.LEFT;
    }

    public SidebarOverlayService.OverlayTarget getViewType() {
        return viewType;
    }

    /**
     * Thickness of the handle in pixels: the scaled hotspot width.
     */
    public int getActualW() {
        if (handleLayout == null) return 0;
        return handleLayout.getScaledWidth(getContext());
    }

    /**
     * Length of the handle in pixels: the scaled hotspot height.
     */
    public int getActualH() {
        if (handleLayout == null) return 0;
        return handleLayout.getScaledHeight(getContext());
    }

    /**
     * Vertical extent of a handle docked on the bottom edge, which is its thickness.
     */
    protected int getActualHBottom() {
        return horizontal ? getActualW() : getActualH();
    }

    public boolean isCircular() {
        return handleLayout != null && handleLayout.shape == PrefsManager.HotspotShape.CIRCULAR;
    }

    public boolean isRectangular() {
        return handleLayout != null && handleLayout.shape == PrefsManager.HotspotShape.RECTANGULAR;
    }

    /**
     * Set by a blink that asked for a restart (the settings are being edited): a touch then starts
     * a drag at once.
     */
    public boolean isEnlarged() {
        return enlarged;
    }

    /**
     * A handle that is being dragged is in resize mode; presses then are not recorded as swipes.
     */
    public boolean isResizable() {
        return resizing;
    }

    protected boolean isOverlayLocked() {
        return getService() != null && getService().isOverlayLocked();
    }

    protected boolean isInsideHandler(MotionEvent event) {
        if (handlerBar == null) return true;
        return isPointInView(handlerBar, (int) event.getRawX(), (int) event.getRawY());
    }

    protected int getHandleColor() {
        if (viewType == SidebarOverlayService.OverlayTarget.HANDLER_DRAWER) return PrefsManager.drawerHandlerColor;
        if (viewType == SidebarOverlayService.OverlayTarget.HANDLER_FS) return PrefsManager.sidebarEverywhereColor;
        return PrefsManager.slimSidebarEverywhereColor;
    }

    protected void applyBarBackground() {
        if (handlerBar != null) {
            ViewCompat.setBackground(handlerBar, new EdgeParams(getHandleColor(), handlerSide, getActualW()));
        }
    }

    /**
     * Re-reads the stored size of this handle and resizes the bar. A horizontal bar at least as
     * long as the screen fills the whole width.
     */
    protected void updateSize() {
        handleLayout = PrefsManager.readHandlerLayout(getContext(), viewType, posX, posY);
        if (handlerBar == null) return;
        ViewGroup.LayoutParams params = handlerBar.getLayoutParams();
        if (horizontal) {
            params.width = getActualH() >= getService().getScreenWidth() ? ViewGroup.LayoutParams.MATCH_PARENT : getActualH();
            params.height = getActualW();
        } else {
            params.width = getActualW();
            params.height = getActualH();
        }
        handlerBar.setLayoutParams(params);
        View root = getChildAt(0);
        if (root != null && root.getLayoutParams() != null) {
            root.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public void updateAfterResize() {
        updateSize();
        applyBarBackground();
        handlerBar.requestLayout();
        safeUpdateViewLayout();
    }

    /**
     * Shows the bar for a moment; a rectangular hotspot fades out again afterwards. While the blink
     * lasts blinkScheduled is set, which arms the second step of a double-step opening. With
     * restart the size, shape and colour are read again first.
     */
    public void blink(boolean restart) {
        if (handlerBar == null) return;
        if (restart) {
            updateAfterResize();
            if (isRectangular()) enlarged = true;
        }
        blinkHandler.removeCallbacks(endBlinkRunnable);
        handlerBar.animate().cancel();
        handlerBar.setAlpha(1f);
        blinkScheduled = true;
        blinkHandler.postDelayed(endBlinkRunnable, BLINK_DURATION_MS);
    }

    /**
     * In double-step mode the first touch only arms the handle.
     */
    protected void blinkIfNeeded() {
        if (PrefsManager.sidebarHotspotDoubleStep && !blinkScheduled) {
            blink(false);
        }
    }

    protected void fadeOut() {
        if (handlerBar == null || dragging) return;
        if (isRectangular() && !handleLayout.usesFixedSize) {
            handlerBar.animate().alpha(0f).setDuration(300).start();
        }
    }

    protected void onDragStart() {
        Log.d(LogTags.TAG, String.format("SidebarHandleView.onDragStart: %s", viewType));
        dragging = true;
        resizing = false;
        // The anchors give the screen origin the new window coordinates are measured from
        enableAnchorView();
        if (handlerBar != null) {
            handlerBar.animate().cancel();
            handlerBar.setAlpha(1f);
        }
        if (PrefsManager.sidebarVibrationFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    protected void resetX() {
        layoutParams.x = defaultX;
    }

    /**
     * Ends a drag that is still going on, putting the handle back where the touch started.
     */
    public void collapse() {
        if (dragging) {
            dragging = false;
            resizing = false;
            removeAnchorViews();
            if (layoutParams != null) {
                resetX();
                safeUpdateViewLayout();
            }
        }
        fadeOut();
    }

    @Override
    public void release() {
        if (blinkHandler != null) blinkHandler.removeCallbacks(endBlinkRunnable);
        if (handlerBar != null) handlerBar.animate().cancel();
        super.release();
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
