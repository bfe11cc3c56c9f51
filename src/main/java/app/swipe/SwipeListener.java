/*
 * Turns a fling into one of four directions, using the angle between its start and end points, and
 * passes that direction to the subclass's onSwipe.
 */
package app.swipe;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SwipeListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Screen y grows downward, so the y difference is flipped. The shifts by pi and by 180 degrees
     * map atan2 into [0, 360). Example: (0,10) to (0,0) gives atan2(10,0), which is 90 degrees, so
     * up.
     */
    public double angleBetween(float fromX, float fromY, float toX, float toY){
        double ret = ((Math.atan2(fromY-toY, toX-fromX) + Math.PI) * 180 / Math.PI + 180) % 360;
        return ret;
    }

    public Direction directionBetween(float fromX, float fromY, float toX, float toY){
        final double angle = angleBetween(fromX, fromY, toX, toY);
        return Direction.fromAngle(angle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        final Direction direction = directionBetween(e1.getX(), e1.getY(), e2.getX(), e2.getY());
        return onSwipe(direction);
    }

    public abstract boolean onSwipe(Direction direction);

    public enum Direction{
        up,
        down,
        left,
        right;

        /**
         * Returns a direction given an angle.
         * Directions are defined as follows:
         * <p/>
         * Up: [45, 135]
         * Right: [0,45] and [315, 360]
         * Down: [225, 315]
         * Left: [135, 225]
         *
         * @param angle an angle from 0 to 360 - e
         * @return the direction of an angle
         */
        public static Direction fromAngle(double angle){
            // Each range includes its start and excludes its end, so 135 is left, 225 is down and
            // 315 is right. Anything not matched above, such as 135 up to 225, is left.
            if(isInRange(angle, 45, 135)){
                return Direction.up;
            }
            else if(isInRange(angle, 0,45) || isInRange(angle, 315, 360)){
                return Direction.right;
            }
            else if(isInRange(angle, 225, 315)){
                return Direction.down;
            }
            else{
                return Direction.left;
            }

        }

        private static boolean isInRange(double angle, float init, float end){
            return angle >= init && angle < end;
        }
    }
}
