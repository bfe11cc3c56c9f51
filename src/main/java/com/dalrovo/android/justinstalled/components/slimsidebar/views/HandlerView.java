/*
 * Drives the slim sidebar's edge handle in an overlay window. Once a swipe passes the thresholds,
 * each later move is streamed to revealListener.onRevealTouch, and the listener's return value
 * becomes moved, so the stream continues only while it returns true. A long press or an enlarged
 * handle starts a drag instead, which moves the window and flips its side at mid-screen.
 * isResizable is fixed to false, so each accepted touch down records its press point. A drag that
 * ends on the LEFT side on Android O or later, with the rotation-fix preference off, shows a
 * rotation-fix notification.
 */
package com.dalrovo.android.justinstalled.components.slimsidebar.views;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;

import edge.EdgeParams;
import logging.LogTags;
import app.folders.NotificationHelper;
import overlay.BaseOverlayService;

/**
 *
 *  View of the sidebar slider button
 *
 */
public class HandlerView extends SidebarHandleView {

    /**
     * Screen coordinates and event time of the accepted press, which swipe distance, direction and
     * duration are measured from.
     */
    private float pressRawX = 0;
    private float pressRawY = 0;
    private final int handleIndex;
    private long pressTime;
    private MotionEvent lastPressEvent;
    /**
     * offsetY and offsetX hold the finger's distance from the handle's reference corner at touch
     * down, keeping the handle under the finger while dragging.
     */
    private float offsetY;
    private int touchCount;
    private float offsetX;

    public HandlerView(BaseOverlayService context, int r, int index, int hHeight) {
        super(context, R.layout.sb_view_handler, r, index);
        viewType = SidebarOverlayService.OverlayTarget.HANDLER;
        Log.d(LogTags.TAG, String.format("HandlerView.HandlerView: %d, %d", r, index));
        handleIndex = hHeight;
        init(context, false);
    }

    @Override
    public int getGravity() {
        int gravity = (handlerSide == EdgeParams.EdgeOrientation.LEFT) ? Gravity.END : Gravity.START;
        // Unlike horizontal CENTER, CENTER_VERTICAL leaves the horizontal side to END or START
        // alone.
        return gravity | Gravity.CENTER_VERTICAL;
    }

    @Override
    public boolean isResizable() {
        // Always false, so onTouchDown never takes its early-return branch.
        return false;
    }

    @Override
    protected int getTopOnScreen() {
        return super.getTopOnScreen();
    }

    public EdgeParams.EdgeOrientation getViewOrientation() {
        return handlerSide;
    }

    @Override
    public boolean onLongPress2() {
        // A touch that started outside the handle or already drives a reveal never turns into a
        // drag.
        if (moved || pending) return false;

        if (PrefsManager.sidebarHandlerLocked && !isOverlayLocked()) {
            // A locked handle refreshes the overlay views when the lock-notification preference is
            // set, fades if rectangular, and does not drag.
            if (PrefsManager.sidebarHandlerLockedNotification) SidebarOverlayService.refreshViews();
            if (isRectangular()) fadeOut();
            return false;
        }
        Log.d(LogTags.TAG, String.format("HandlerView.onTouchEvent_LongPress: "));
        if (!dragging) {
            onDragStart();
        }
        // Returns true once dragging has been started or was already running.
        return true;
    }

    @Override
    protected void onTouchMove(MotionEvent event) {
        if (dragging) {
            resizing = true;

            int[] viewPosition = new int[2];
            // layoutParams are computed relative to anchorTop's on-screen position.
            anchorTop.getLocationOnScreen(viewPosition);
            float rawX = event.getRawX();
            float rawY = event.getRawY();

            layoutParams = (WindowManager.LayoutParams) getLayoutParams();
            int newX = (int) (rawX + offsetX);
            int newY = (int) (rawY + offsetY);

            if (Math.abs(newX - defaultX) < 1 && Math.abs(newY - baseY) < 1 && !dragging) {
                return;
            } else {
                int oldX = layoutParams.x;
                layoutParams.x = newX - viewPosition[0];
                layoutParams.y = newY - viewPosition[1];

                // The side changes only when x crosses half the screen width in either direction;
                // circular handles are redrawn in slimSidebarEverywhereColor for the new side.
                if (layoutParams.x > getService().getScreenWidth() / 2 && oldX <= getService().getScreenWidth() / 2) {
                    handlerSide = EdgeParams.EdgeOrientation.LEFT;
                    if (isCircular()) {
                        ViewCompat.setBackground(handlerBar, new EdgeParams(PrefsManager.slimSidebarEverywhereColor, handlerSide, getActualW()));
                    }
                    handlerBar.invalidate();
                } else if (layoutParams.x <= getService().getScreenWidth() / 2 && oldX > getService().getScreenWidth() / 2) {
                    handlerSide = EdgeParams.EdgeOrientation.RIGHT;
                    if (isCircular()) {
                        ViewCompat.setBackground(handlerBar, new EdgeParams(PrefsManager.slimSidebarEverywhereColor, handlerSide, getActualW()));
                    }
                    handlerBar.invalidate();
                }
                safeUpdateViewLayout();
            }
        } else {
            boolean shouldOpen = false;
            float dx = Math.abs(event.getRawX() - pressRawX);
            // dy keeps its sign: moving up makes it negative, so upward drift always passes the dy
            // bound and only downward drift is limited.
            float dy = event.getRawY() - pressRawY;
            long dt = event.getEventTime() - pressTime;
            AppDbUtils.SwipeDirection swipeDirection = AppDbUtils.getSwipeDirection(event, pressRawX, pressRawY);
            Log.v(LogTags.TAG, String.format("HandlerView.onTouchEvent_Move: %s", swipeDirection));
            // Example at normal sensitivity with getActualW() 40: dx 25, dy 20 and dt 500 opens,
            // since 25 >= 20, 20 < 27.5 and 500 < 700; a dy of 30 fails.
            if (PrefsManager.sidebarHandlerHighSensible)
                shouldOpen = dx >= getActualW() / 4f && dy < dx * 2 && dt < 1200;
            else
                shouldOpen = dx >= getActualW() / 2f && dy < dx * 1.1 && dt < 700;
            if (!isOverlayLocked() && shouldOpen && PrefsManager.sidebarVibrationFeedback)
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Once moved is true, each move keeps calling onRevealTouch even if this move missed
            // the thresholds; pending and the double-step rule still block it.
            if (!isOverlayLocked() && !pending && revealListener != null && (moved || shouldOpen) && (disabled || !PrefsManager.sidebarHotspotDoubleStep)) {
                Log.v(LogTags.TAG, String.format("HandlerView.onTouchEvent_Move: %f/%f/%f %f %d %d", dx, pressRawX, event.getRawX(), dy, getWidth(), getService().getScreenWidth()));
                moved = revealListener.onRevealTouch(this, event, swipeDirection);
            }
        }
    }

    @Override
    protected void onTouchDown(MotionEvent event) {

        // Outside touches are dropped unless a blink is pending; pending then blocks the long
        // press and the move forwarding.
        if (!isInsideHandler(event)) {
            if (!blinkScheduled) {
                Log.v(LogTags.TAG, String.format("HandlerView.onTouchEvent_Press: SKIPPED %s", blinkScheduled));
                pending = true;
                return;
            }
        }
        pending = false;
        // Single-click mode only refreshes the overlay views and marks the gesture pending.
        if (PrefsManager.sidebarHotspotSingleClick && !isOverlayLocked()) {
            SidebarOverlayService.refreshViews();
            pending = true;
            return;
        }
        // A touch during a scheduled blink counts as the second step of a double-step reveal.
        if (blinkScheduled) disabled = true; else disabled = false;

        float rawX = event.getRawX();
        float rawY = event.getRawY();

        dragging = false;
        resizing = false;
        moved = false;

        touchCount = 0;

        int[] viewPosition = new int[2];
        getLocationOnScreen(viewPosition);
        // Leading edge in screen coordinates: the right edge when gravity is END, the left edge
        // otherwise.
        defaultX = viewPosition[0] + (gravityOrientation == Gravity.END ? getMeasuredWidth() : 0);
        baseY = viewPosition[1];
        offsetX = defaultX - rawX;
        offsetY = baseY - rawY;

        Log.v(LogTags.TAG, String.format("HandlerView.onTouchEvent_Press: orig = %d, corrected = %d, offset = %f", viewPosition[0], defaultX, offsetX));

        if (isResizable()) {
            Log.d(LogTags.TAG, String.format("HandlerView.blinkHandler: blackListed"));
            return;
        } else {
            pressRawX = event.getRawX();
            pressRawY = event.getRawY();
            pressTime = event.getEventTime();
            lastPressEvent = event;

            if (isRectangular()) blink(false);
            // An enlarged handle starts dragging immediately instead of waiting for the long
            // press.
            if (isEnlarged()) {
                onDragStart();
            }
        }
    }

    @Override
    protected void onTouchUp(MotionEvent event) {
        // A finished drag reports the new position through onRevealMove if the window moved,
        // otherwise onRevealStart, and then removes the positioning anchors.
        if (dragging) {

            layoutParams = (WindowManager.LayoutParams) getLayoutParams();
            if (revealListener != null && resizing) {
                revealListener.onRevealMove(this, new Point(layoutParams.x, layoutParams.y));
            } else if (revealListener != null){
                revealListener.onRevealStart(this);
            }
            removeAnchorViews();
            if ((handlerSide == EdgeParams.EdgeOrientation.LEFT) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !PrefsManager.sidebarHotspotRotationFix) {
                NotificationHelper.showRotationFixNotification(getContext());
            }

        } else {
            if (revealListener != null && !isOverlayLocked()) {

                // moved is left as is here; onTouchDown clears it on the next accepted touch.
                blinkIfNeeded();
                if (disabled || !PrefsManager.sidebarHotspotDoubleStep)
                    revealListener.onRevealTouch(this, event, AppDbUtils.getSwipeDirection(event, pressRawX, pressRawY));
                if (isRectangular()) fadeOut();
            }
        }
        resizing = false;
    }

    @Override
    protected void onShown() {
    }

    public void setViewOrientation(EdgeParams.EdgeOrientation o) {
        handlerSide = o;
    }

    @Override
    public boolean shouldBeVisible() {
        // True only while the view has a service and is VISIBLE.
        return ((getService() != null) && (getVisibility()==VISIBLE));
    }

    @Override
    protected void onLayoutInflated() {
    }
}
