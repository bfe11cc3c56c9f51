/*
 * Drives the drawer's edge handle in an overlay window. Touches become either a swipe that opens
 * the drawer or a drag that moves the handle. onTouchDown records the press point and the finger's
 * offset from the handle edge, and resets the gesture flags. onTouchMove then either repositions
 * the window while dragging or tests the swipe thresholds, and onTouchUp reports the outcome to
 * revealListener. A drag starts from onLongPress2, or at once for an enlarged handle, and the
 * flags pending, moved, dragging, resizing and disabled carry state between these calls. With the
 * drawerHandlerToBottom preference set, the handle sits on the bottom edge, so swipes are measured
 * vertically and drags only move it sideways.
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
public class DrawerHandlerView extends SidebarHandleView {

    /**
     * Screen coordinates and event time of the press that swipe distance and duration are measured
     * from; when a swipe fires they move to the current point, so any further swipe in the same
     * gesture is measured from there.
     */
    private float pressRawX = 0;
    private float pressRawY = 0;
    private final int handleIndex;
    private long pressTime;
    private MotionEvent lastPressEvent;
    /**
     * offsetX and offsetY hold the distance from the finger to the handle's reference corner at
     * touch down; adding them to later raw positions keeps the handle under the finger at the same
     * relative spot while dragging.
     */
    private float offsetY;
    private int touchCount;
    private float offsetX;

    public DrawerHandlerView(BaseOverlayService context, int r, int index, int hHeight) {
        super(context, R.layout.sb_fs_view_handler, r, index);
        viewType = SidebarOverlayService.OverlayTarget.HANDLER_DRAWER;
        Log.d(LogTags.TAG, String.format("DrawerHandlerView.DrawerHandlerView: %d, %d", r, index));
        handleIndex = hHeight;
        // The second argument passes the bottom-edge preference on to the shared setup.
        init(context, PrefsManager.drawerHandlerToBottom);
    }

    @Override
    public int getGravity() {
        // A handle on the LEFT edge gets END gravity, and any other side gets START; CENTER is
        // OR-ed in for centering.
        int gravity = (handlerSide == EdgeParams.EdgeOrientation.LEFT) ? Gravity.END : Gravity.START;
        return gravity | Gravity.CENTER;
    }

    @Override
    protected void resetX() {
        // In bottom mode x is the handle's place along the bottom edge, so it is kept rather than
        // snapped back to defaultX.
        if (!PrefsManager.drawerHandlerToBottom) {
            layoutParams.x = defaultX;
        }
    }

    @Override
    protected int getTopOnScreen() {
        return super.getTopOnScreen();
    }

    @Override
    public boolean onLongPress2() {
        // A touch that began outside the handle (pending) or that has already fired a swipe
        // (moved) never turns into a drag.
        if (moved || pending) return false;

        // A locked handle does not drag unless the overlay itself is locked; depending on the
        // lock-notification preference, it forwards a HANDLER_DRAWER click instead.
        if (PrefsManager.sidebarHandlerLocked && !isOverlayLocked()) {
            if (PrefsManager.sidebarHandlerLockedNotification) {
                revealListener.onServiceItemClick(SidebarOverlayService.OverlayTarget.HANDLER_DRAWER);
            }
            return false;
        }
        Log.d(LogTags.TAG, String.format("DrawerHandlerView.onTouchEvent_LongPress: "));
        if (!dragging) {
            onDragStart();
        }
        // Returns false in every case, including after starting a drag.
        return false;
    }

    @Override
    protected void onTouchMove(MotionEvent event) {
        if (dragging) {
            resizing = true;

            // Positions are read relative to the on-screen location of anchorTop, and in bottom
            // mode anchorBottom, so layoutParams end up as offsets from those anchors rather than
            // raw screen points.
            int[] viewPosition = new int[2];
            anchorTop.getLocationOnScreen(viewPosition);

            int[] bottomPos = new int[2];
            anchorBottom.getLocationOnScreen(bottomPos);

            float rawX = event.getRawX();
            float rawY = event.getRawY();

            layoutParams = (WindowManager.LayoutParams) getLayoutParams();
            // Example: with defaultX 1040 and a press at raw x 1020, offsetX is 20; moving the
            // finger to 900 gives newX 920, so the handle edge stays 20 px right of the finger.
            int newX = (int) (rawX + offsetX);
            int newY = (int) (rawY + offsetY);

            if (Math.abs(newX - defaultX) < 1 && Math.abs(newY - baseY) < 1 && !dragging) {
                return;
            } else {
                int oldX = layoutParams.x;
                layoutParams.x = newX - viewPosition[0];
                // In bottom mode y is pinned to anchorBottom's top, so the drag only slides the
                // handle horizontally.
                if (PrefsManager.drawerHandlerToBottom) {
                    layoutParams.y = bottomPos[1];
                } else {
                    layoutParams.y = newY - viewPosition[1];
                }
                // In bottom mode the side is always TOP. Otherwise it changes only when x crosses
                // half the screen width: with a width of 1080, going from oldX 500 to 600 makes it
                // LEFT, and from 600 to 500 makes it RIGHT. Moves that stay on one side leave it
                // alone. Rectangular handles get a new EdgeParams background drawn for the new
                // side.
                if (PrefsManager.drawerHandlerToBottom) {
                    handlerSide = EdgeParams.EdgeOrientation.TOP;
                    if (isRectangular()) {
                        ViewCompat.setBackground(handlerBar, new EdgeParams(PrefsManager.drawerHandlerColor, handlerSide, getActualW()));
                    }
                    handlerBar.invalidate();
                } else if (layoutParams.x > getService().getScreenWidth() / 2 && oldX <= getService().getScreenWidth() / 2) {
                    handlerSide = EdgeParams.EdgeOrientation.LEFT;
                    if (isRectangular()) {
                        ViewCompat.setBackground(handlerBar, new EdgeParams(PrefsManager.drawerHandlerColor, handlerSide, getActualW()));
                    }
                    handlerBar.invalidate();
                } else if (layoutParams.x <= getService().getScreenWidth() / 2 && oldX > getService().getScreenWidth() / 2) {
                    handlerSide = EdgeParams.EdgeOrientation.RIGHT;
                    if (isRectangular()) {
                        ViewCompat.setBackground(handlerBar, new EdgeParams(PrefsManager.drawerHandlerColor, handlerSide, getActualW()));
                    }
                    handlerBar.invalidate();
                }
                safeUpdateViewLayout();
            }
        } else {
            // Without a drag, each move checks whether the finger has travelled far and fast
            // enough from the press point to count as an opening swipe.
            boolean shouldOpen = false;
            float dx = Math.abs(event.getRawX() - pressRawX);
            float dy = Math.abs(event.getRawY() - pressRawY);
            long dt = event.getEventTime() - pressTime;

            // Bottom mode measures along y against getActualHBottom(), otherwise along x against
            // getActualW(). Normal sensitivity needs half the handle size, cross-axis drift under
            // twice the main distance, and under 800 ms; high sensitivity needs a quarter, under
            // three times, and under 1200 ms. Example: with getActualW() 40, dx 30, dy 50 and dt
            // 300, the swipe opens, since 30 >= 20, 50 < 60 and 300 < 800.
            if (PrefsManager.drawerHandlerToBottom) {
                if (PrefsManager.sidebarHandlerHighSensible)
                    shouldOpen = dy >= getActualHBottom() / 4f && dx < dy * 3 && dt < 1200;
                else
                    shouldOpen = dy >= getActualHBottom() / 2f && dx < dy * 2 && dt < 800;
            } else {
                if (PrefsManager.sidebarHandlerHighSensible)
                    shouldOpen = dx >= getActualW() / 4f && dy < dx * 3 && dt < 1200;
                else
                    shouldOpen = dx >= getActualW() / 2f && dy < dx * 2 && dt < 800;
            }

            // Haptic feedback is gated only by the lock state, the threshold test and the
            // vibration preference, not by moved.
            if (!isOverlayLocked() && shouldOpen && PrefsManager.sidebarVibrationFeedback) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Fires the drawer click at most once until moved is cleared in onTouchUp. With the
            // double-step preference on, it fires only when disabled is set, that is, when the
            // touch began while a blink was scheduled.
            if (!isOverlayLocked() && shouldOpen && revealListener != null && !moved && (disabled || !PrefsManager.sidebarHotspotDoubleStep)) {
                moved = true;
                revealListener.onServiceItemClick(SidebarOverlayService.OverlayTarget.HANDLER_DRAWER);
                pressRawX = event.getRawX();
                pressRawY = event.getRawY();
                pressTime = event.getEventTime();
           }
            Log.d(LogTags.TAG, String.format("DrawerHanlderView.onTouchEvent_Move: %d %f %f %s", dt, dx, dy, shouldOpen));
        }
    }

    @Override
    protected void onTouchDown(MotionEvent event) {

        // Touches outside the handle are ignored unless a blink is pending; setting pending makes
        // onLongPress2 refuse to start a drag for this gesture.
        if (!isInsideHandler(event) && !blinkScheduled) {
            Log.v(LogTags.TAG, String.format("DrawerHandlerView.onTouchEvent_Press: SKIPPED"));
            pending = true;
            return;
        }
        pending = false;

        // Single-click mode opens the drawer right on touch down and sets pending so the rest of
        // the gesture cannot start a drag.
        if (PrefsManager.sidebarHotspotSingleClick && !isOverlayLocked()) {
            if (revealListener != null) {
                pressTime = event.getEventTime();
                revealListener.onServiceItemClick(SidebarOverlayService.OverlayTarget.HANDLER_DRAWER);
            }
            pending = true;
            return;
        }

        // A touch that lands while a blink is scheduled counts as the second step of a double-step
        // reveal.
        if (blinkScheduled) disabled = true; else disabled = false;

        float rawX = event.getRawX();
        float rawY = event.getRawY();

        // Reset per gesture so that drag and swipe state from the previous touch does not carry
        // over.
        dragging = false;
        resizing = false;
        moved = false;

        touchCount = 0;

        int[] viewPosition = new int[2];
        getLocationOnScreen(viewPosition);
        // defaultX is the handle's leading edge in screen coordinates: its right edge when gravity
        // is END, its left edge otherwise. For example, a 40 px wide handle at x 1000 with END
        // gives 1040.
        defaultX = viewPosition[0] + (gravityOrientation == Gravity.END ? getMeasuredWidth() : 0);
        baseY = viewPosition[1];
        offsetX = defaultX - rawX;
        offsetY = baseY - rawY;

        Log.v(LogTags.TAG, String.format("DrawerHandlerView.onTouchEvent_Press: orig = %d, corrected = %d, offset = %f", viewPosition[0], defaultX, offsetX));

        // Resizable handles return here without blinking, without starting a drag and without
        // updating pressRawX, pressRawY or pressTime.
        if (isResizable()) {
            Log.d(LogTags.TAG, String.format("DrawerHandlerView.blinkHandler: blackListed"));
            return;
        } else {
            pressRawX = event.getRawX();
            pressRawY = event.getRawY();
            pressTime = event.getEventTime();
            lastPressEvent = event;

            // An enlarged handle begins dragging at once instead of waiting for the long press.
            if (isRectangular()) blink(false);
            if (isEnlarged()) {
                onDragStart();
            }
        }
    }

    @Override
    protected void onTouchUp(MotionEvent event) {
        // Ending a drag reports the new position through onRevealMove if the window actually moved
        // (resizing), or calls onRevealStart for a long press with no movement, then removes the
        // anchor views used for positioning.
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
                    // On release of a tap or swipe, the handle blinks if needed and moved is
                    // cleared for the next gesture. The release is then passed on with its swipe
                    // direction from the press point, under the same double-step rule as
                    // onTouchMove.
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
        // True only while the view has a service and is currently VISIBLE.
        return ((getService() != null) && (getVisibility()==VISIBLE));
    }

    @Override
    public void setVisibility(int visibility) {
        // The handle bar is re-shown only on a real change to VISIBLE; repeated VISIBLE calls and
        // hides go straight to the view.
        if ((getVisibility() != visibility) && (visibility == VISIBLE)) {
            if (handlerBar != null) {
                handlerBar.setVisibility(VISIBLE);
            }
        }
        super.setVisibility(visibility);
    }

    @Override
    public void updateAfterResize() {
        // In bottom mode a width change is split evenly on both sides so the handle keeps its
        // center: growing from 100 to 140 gives a diff of 40, moves x left by 20, and the new
        // position is saved. A width of -1 (MATCH_PARENT) puts x at 0 instead. Other modes use the
        // base behaviour.
        if (PrefsManager.drawerHandlerToBottom) {
            int oldW = handlerBar.getLayoutParams().width;
            updateSize();
            int newW = handlerBar.getLayoutParams().width;
            int diff = newW - oldW;

            if (oldW > 0 && handlerBar.getLayoutParams().width > 0) {
                layoutParams.x -= diff/2;
                PrefsManager.saveHandlerPositionNullable(getContext(), viewType, layoutParams.x, layoutParams.y);
            } else if (handlerBar.getLayoutParams().width == -1) {
                layoutParams.x = 0;
            }
            handlerBar.requestLayout();
            safeUpdateViewLayout();
        } else {
            super.updateAfterResize();
        }
    }

    @Override
    protected void onLayoutInflated() {
    }
}
