package gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that turns a fling into one of four swipe directions and hands it to onSwipe.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 can be null when the down event was consumed elsewhere; there is no start point then.
        if (e1 == null || e2 == null) return false;
        float x1 = e1.getX();
        float y1 = e1.getY();
        float x2 = e2.getX();
        float y2 = e2.getY();
        Direction direction = getDirection(x1, y1, x2, y2);
        return onSwipe(direction);
    }

    /**
     * Override to handle a swipe; returning true consumes the fling.
     */
    public boolean onSwipe(Direction direction) {
        return false;
    }

    public Direction getDirection(float x1, float y1, float x2, float y2) {
        double angle = getAngle(x1, y1, x2, y2);
        return Direction.fromAngle(angle);
    }

    /**
     * Angle in degrees of the move from (x1,y1) to (x2,y2), counter-clockwise from the positive x
     * axis, in the range [0, 360). Screen y grows downwards, so it is flipped first.
     */
    public double getAngle(float x1, float y1, float x2, float y2) {
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }

    public enum Direction {
        up,
        down,
        left,
        right;

        /**
         * up is 45-135 degrees, left 135-225, down 225-315 and right the rest.
         */
        public static Direction fromAngle(double angle) {
            if (inRange(angle, 45, 135)) {
                return Direction.up;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return Direction.right;
            } else if (inRange(angle, 225, 315)) {
                return Direction.down;
            } else {
                return Direction.left;
            }
        }

        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }
}
