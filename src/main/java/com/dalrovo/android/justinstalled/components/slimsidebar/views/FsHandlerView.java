/*
 * Drives the full-screen sidebar's side-edge handle in an overlay window. A horizontal swipe from
 * the press point sends a HANDLER_FS click, while a long press or an enlarged handle starts a drag
 * that moves the window. onTouchDown stores the press point and finger offset and resets the
 * gesture flags. onTouchMove then either repositions the window or tests the swipe thresholds, and
 * onTouchUp reports the drag outcome or forwards the release to revealListener. The flags pending,
 * moved, dragging, resizing and disabled link these calls, and the handle always lives on a side
 * edge.
 */
package com.dalrovo.android.justinstalled.components.slimsidebar.views;

import android.graphics.Point;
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
import overlay.BaseOverlayService;

/**
 *
 *  View of the sidebar slider button
 *
 */
public class FsHandlerView extends SidebarHandleView {

    /**
     * Screen coordinates and event time of the press that swipe distance and duration are measured
     * from; after a swipe fires they move to the current point.
     */
    private float pressRawX = 0;
    private float pressRawY = 0;
    private final int handleIndex;
    private long pressTime;
    private MotionEvent lastPressEvent;
    /**
     * offsetY and offsetX hold the finger's distance from the handle's reference corner at touch
     * down, added to later raw positions so the handle follows the finger without jumping.
     */
    private float offsetY;
    private int touchCount;
    private float offsetX;

    public FsHandlerView(BaseOverlayService context, int r, int index, int hHeight) {
        super(context, R.layout.sb_fs_view_handler, r, index);
        viewType = SidebarOverlayService.OverlayTarget.HANDLER_FS;
        Log.d(LogTags.TAG, String.format("FSHandlerView.FSHandlerView: %d, %d", r, index));
        handleIndex = hHeight;
        // The bottom-placement flag is always off for this handle.
        init(context, false);
    }

    @Override
    public int getGravity() {
        // The side comes from the RIGHT_SIDE preference, not from handlerSide. The flags are
        // combined with |.
        int gravity = (PrefsManager.sidebarToRight) ? Gravity.END : Gravity.LEFT;
        return gravity | Gravity.CENTER;
    }

    @Override
    protected int getTopOnScreen() {
        return super.getTopOnScreen();
    }

    @Override
    public boolean onLongPress2() {
        // A touch that began outside the handle (pending) or already fired a swipe (moved) never
        // becomes a drag.
        if (moved || pending) return false;

        // A locked handle does not drag unless the overlay is locked; depending on the
        // lock-notification preference, it sends a HANDLER_FS click instead.
        if (PrefsManager.sidebarHandlerLocked && !isOverlayLocked()) {
            if (PrefsManager.sidebarHandlerLockedNotification) {
                revealListener.onServiceItemClick(SidebarOverlayService.OverlayTarget.HANDLER_FS);
            }
            return false;
        }
        Log.d(LogTags.TAG, String.format("FSHandlerView.onTouchEvent_LongPress: "));
        if (!dragging) {
            onDragStart();
        }
        // Returns false in every case.
        return false;
    }

    @Override
    protected void onTouchMove(MotionEvent event) {
        if (dragging) {
            resizing = true;

            int[] viewPosition = new int[2];
            // layoutParams are computed relative to anchorTop's on-screen position rather than as
            // raw screen points.
            anchorTop.getLocationOnScreen(viewPosition);
            float rawX = event.getRawX();
            float rawY = event.getRawY();

            layoutParams = (WindowManager.LayoutParams) getLayoutParams();
            // Example: with defaultX 40 and a press at raw x 25, offsetX is 15; moving the finger
            // to 300 gives newX 315.
            int newX = (int) (rawX + offsetX);
            int newY = (int) (rawY + offsetY);

            if (Math.abs(newX - defaultX) < 1 && Math.abs(newY - baseY) < 1 && !dragging) {
                return;
            } else {
                int oldX = layoutParams.x;
                layoutParams.x = newX - viewPosition[0];
                layoutParams.y = newY - viewPosition[1];

                // The side changes only when x crosses half the screen width: with a width of
                // 1080, going from 500 to 600 makes it LEFT and going back makes it RIGHT.
                // Rectangular handles are redrawn in sidebarEverywhereColor for the new side.
                if (layoutParams.x > getService().getScreenWidth() / 2 && oldX <= getService().getScreenWidth() / 2) {
                    handlerSide = EdgeParams.EdgeOrientation.LEFT;
                    if (isRectangular()) {
                        ViewCompat.setBackground(handlerBar, new EdgeParams(PrefsManager.sidebarEverywhereColor, handlerSide, getActualW()));
                    }
                    handlerBar.invalidate();
                } else if (layoutParams.x <= getService().getScreenWidth() / 2 && oldX > getService().getScreenWidth() / 2) {
                    handlerSide = EdgeParams.EdgeOrientation.RIGHT;
                    if (isRectangular()) {
                        ViewCompat.setBackground(handlerBar, new EdgeParams(PrefsManager.sidebarEverywhereColor, handlerSide, getActualW()));
                    }
                    handlerBar.invalidate();
                }
                safeUpdateViewLayout();
            }
        } else {
            // Without a drag, each move tests the horizontal distance and elapsed time from the
            // press point against the handle width.
            boolean shouldOpen = false;
            float dx = Math.abs(event.getRawX() - pressRawX);
            float dy = Math.abs(event.getRawY() - pressRawY);
            long dt = event.getEventTime() - pressTime;

            // Example at normal sensitivity with getActualW() 60: dx 30, dy 50 and dt 400 opens,
            // but dy 70 fails because 70 is not under 2 * 30.
            if (PrefsManager.sidebarHandlerHighSensible)
                shouldOpen = dx >= getActualW() / 4f && dy < dx * 3 && dt < 1200;
            else
                shouldOpen = dx >= getActualW() / 2f && dy < dx * 2 && dt < 800;
            // Haptic feedback depends only on the lock state, the threshold test and the vibration
            // preference, not on moved.
            if (!isOverlayLocked() && shouldOpen && PrefsManager.sidebarVibrationFeedback)
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // The click fires at most once until onTouchUp clears moved. With double-step on, it
            // fires only when the touch began while a blink was scheduled (disabled).
            if (!isOverlayLocked() && shouldOpen && revealListener != null && !moved && (disabled || !PrefsManager.sidebarHotspotDoubleStep)) {
                moved = true;
                revealListener.onServiceItemClick(SidebarOverlayService.OverlayTarget.HANDLER_FS);
                pressRawX = event.getRawX();
                pressRawY = event.getRawY();
                pressTime = event.getEventTime();
            }
            Log.d(LogTags.TAG, String.format("FSHandlerView.onTouchEvent_Move: %d %f %f %s", dt, dx, dy, shouldOpen));
        }
    }

    @Override
    protected void onTouchDown(MotionEvent event) {

        // Outside touches are dropped unless a blink is pending; pending then stops onLongPress2
        // from starting a drag.
        if (!isInsideHandler(event) && !blinkScheduled) {
            Log.v(LogTags.TAG, String.format("FSHandlerView.onTouchEvent_Press: SKIPPED"));
            pending = true;
            return;
        }
        pending = false;

        // Single-click mode sends the click on touch down and marks the gesture pending so it
        // cannot become a drag.
        if (PrefsManager.sidebarHotspotSingleClick && !isOverlayLocked()) {
            if (revealListener != null) {
                pressTime = event.getEventTime();
                revealListener.onServiceItemClick(SidebarOverlayService.OverlayTarget.HANDLER_FS);
            }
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

        Log.v(LogTags.TAG, String.format("FSHandlerView.onTouchEvent_Press: orig = %d, corrected = %d, offset = %f", viewPosition[0], defaultX, offsetX));

        // Resizable handles record the press position and time but skip the blink and the
        // drag start.
        if (isResizable()) {
            pressRawX = event.getRawX();
            pressRawY = event.getRawY();
            pressTime = event.getEventTime();
            Log.d(LogTags.TAG, String.format("FSHandlerView.blinkHandler: blackListed"));
            return;
        } else {
            pressRawX = event.getRawX();
            pressRawY = event.getRawY();
            pressTime = event.getEventTime();
            lastPressEvent = event;

            // Rectangular handles blink on press, and an enlarged handle starts dragging without a
            // long press.
            if (isRectangular()) blink(false);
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
        } else {
            if (revealListener != null && !isOverlayLocked()) {

                // Releasing a tap or swipe blinks if needed, clears moved and forwards the release
                // with its swipe direction, under the same double-step rule as the move path.
                blinkIfNeeded();
                moved = false;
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

    public void setOrientation(EdgeParams.EdgeOrientation ori) {
        handlerSide = ori;
    }

    public EdgeParams.EdgeOrientation getOrientation() {
        return handlerSide;
    }

    @Override
    public boolean shouldBeVisible() {
        // True only while the view has a service and is VISIBLE.
        return ((getService() != null) && (getVisibility()==VISIBLE));
    }

    @Override
    public void setVisibility(int visibility) {
        // The handle bar is re-shown only on an actual change to VISIBLE.
        if ((getVisibility() != visibility) && (visibility == VISIBLE)) {
            if (handlerBar != null) {
                handlerBar.setVisibility(VISIBLE);
            }
        }
        super.setVisibility(visibility);
    }
    @Override
    protected void onLayoutInflated() {
    }
}
