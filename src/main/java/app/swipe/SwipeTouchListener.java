/*
 * Detects four-way swipes on the view it is attached to through a GestureDetector. It calls the
 * overridable onSwipeRight/Left/Up/Down hooks when a fling passes distance and velocity
 * thresholds, optionally only for flings that start inside a screen rectangle. onTouch also
 * remembers the touched view, which forwardTouch uses to pass copies of events on to another view.
 */
package app.swipe;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import logging.LogTags;

public abstract class SwipeTouchListener implements View.OnTouchListener {

    private Rect bounds;
    private View view;

    private GestureDetector gestureDetector;
    private boolean compactThresholds = false;

    public SwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    public SwipeTouchListener(Context ctx, boolean compactThresholds){
        // Assigned before the detector's listener is created, because that listener reads the flag
        // once in its field initializers.
        this.compactThresholds = compactThresholds;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    public void forward(MotionEvent touchEvent, View receiver) {
        forwardTouch(touchEvent, receiver, false);
    }

    /**
     * view is the one last passed to onTouch, and the matrix offsets the copy by the difference
     * between the two views' left and top edges. Measured sizes are ints, so a receiver with zero
     * width or height, or a call before any onTouch, throws here. In that case the copy is
     * dispatched untransformed.
     */
    public void forwardTouch(MotionEvent touchEvent, View receiver, boolean cancelEvent) {
        MotionEvent copyEvent = MotionEvent.obtain(touchEvent);
        try {
            Matrix matrix = new Matrix(receiver.getMatrix());
            matrix.setScale(
                    view.getMeasuredWidth() / receiver.getMeasuredWidth(),
                    view.getMeasuredHeight() / receiver.getMeasuredHeight());
            matrix.setTranslate(
                    view.getLeft() - receiver.getLeft(),
                    view.getTop() - receiver.getTop());
            copyEvent.transform(matrix);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in forwardTo", e);
        }
        // A cancel lets the receiver drop whatever gesture it was tracking.
        if (cancelEvent) {
            copyEvent.setAction(MotionEvent.ACTION_CANCEL);
        }
        receiver.dispatchTouchEvent(copyEvent);
    }

    /**
     * The default hooks only log. onFling counts a swipe as handled whatever they return.
     */
    public boolean onSwipeRight() {
        Log.v(LogTags.TAG, String.format("OnSwipeTouchListener.onSwipeRight: "));
        return false;
    }

    public boolean onSwipeLeft() {
        Log.v(LogTags.TAG, String.format("OnSwipeTouchListener.onSwipeLeft: "));
        return false;
    }

    public boolean onSwipeUp() {
        Log.v(LogTags.TAG, String.format("OnSwipeTouchListener.onSwipeUp: "));
        return false;
    }

    public boolean onSwipeDown() {
        Log.v(LogTags.TAG, String.format("OnSwipeTouchListener.onSwipeDown: "));
        return false;
    }

    /**
     * Uses screen coordinates: onFling compares it with the raw position of the down event. Null
     * removes the limit.
     */
    public void setBounds(Rect rect) {
        this.bounds = rect;
    }

    public boolean onTouch(View v, MotionEvent event) {
        view = v;
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance is in pixels and velocity in pixels per second, as GestureDetector reports
         * them.
         */
        private int distanceThreshold = compactThresholds ? 50 : 100;
        private int velocityThreshold = compactThresholds ? 50 : 100;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d(LogTags.TAG, String.format("GestureListener.onScroll: "));
            return false;
        }

        @Override
        // Determines the fling velocity and then fires the appropriate swipe event accordingly
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            final Rect rectBounds = bounds;
            if (rectBounds != null && !rectBounds.contains((int)e1.getRawX(), (int)e1.getRawY())) {
                Log.d(LogTags.TAG, String.format("GestureListener.onFling: out of bounds %s, %f %f", rectBounds.toString(),
                        e1.getX(), e1.getY()));
                return false;
            }

            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                Log.d(LogTags.TAG, String.format("GestureListener.onFling: %f/%d/%d %f/%d",
                        diffY, distanceThreshold,
                        bounds != null ? bounds.height()/2 : -1,
                        Math.abs(velocityY), velocityThreshold));
                // The larger axis decides. Horizontally, a move beyond distanceThreshold fires on
                // its own, while the half-width test also needs velocity above velocityThreshold.
                // With full thresholds, diffX 120 at 30 px/s fires.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > distanceThreshold
                            || (bounds != null && Math.abs(diffX) > (bounds != null ? bounds.width()/2 : 0)) && Math.abs(velocityX) > velocityThreshold) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else if ((Math.abs(diffY) > distanceThreshold
                        || (bounds != null && Math.abs(diffY) > (bounds != null ? bounds.height()/2 : 0))) && Math.abs(velocityY) > velocityThreshold) {
                    // Vertically, one of the two distance tests must be met and velocityY must
                    // exceed velocityThreshold. A positive diffY means the finger moved down the
                    // screen.
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    result = true;
                }
            } catch (Exception exception) {
                Log.e(LogTags.TAG, "Error in onFling", exception);
            }
            return result;
        }
    }

}
