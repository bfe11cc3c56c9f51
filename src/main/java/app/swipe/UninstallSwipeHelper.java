/*
 * Lets rows of a ListView be swiped sideways; a mostly horizontal drag past the touch slop slides
 * and fades the row. On release, a rightward swipe past half the width, or a fast rightward fling,
 * slides the row out and collapses it before onDismiss reports it. A decisive leftward swipe snaps
 * back and calls onSwipeCancelled. Taps become onClick, and when enabled a delayed runnable
 * reports long presses. The fields downX through downView describe the gesture in progress and are
 * reset on ACTION_UP and ACTION_CANCEL. pendingDismisses and pendingAnimations carry dismissals
 * across gestures.
 */
package app.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.dalrovo.android.justinstalled.dto.PrefsManager;
import logging.LogTags;

public class UninstallSwipeHelper implements View.OnTouchListener {

    // Cached ViewConfiguration and system-wide constant values
    private int touchSlop;
    /**
     * Lower bound, in pixels per second, for a fling that can dismiss a row.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationDuration;

    // Fixed properties
    private ListView listView;
    private SwipeCallbacks callbacks;
    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
    private TouchForwarder swipeListener;

    /**
     * Rows whose collapse has started. They are reported and cleared together once
     * pendingAnimations falls to zero.
     */
    private List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * Counts rows from the start of their slide-out to the end of their collapse. Example: two
     * rows swiped quickly raise it to 2. The first collapse ending leaves 1 and reports nothing;
     * the second reports both.
     */
    private int pendingAnimations = 0;

    // Transient properties
    private float downX;
    private float downY;
    /**
     * Plus or minus touchSlop. It is subtracted from the drag so the row starts moving from zero
     * rather than jumping by the slop.
     */
    private int dismissOffset;

    private boolean swiping;
    private boolean paused;
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;

    /**
     * True from ACTION_DOWN until the finger moves more than half the slop, the gesture is
     * cancelled, or the long press fires.
     */
    private boolean clickPending;
    private boolean longPressEnabled = false;
    private boolean leaveSpace = false;

    /**
     * Posted on each ACTION_DOWN when long presses are enabled. It is removed on UP, CANCEL or
     * movement.
     */
    private Runnable pendingLongPress;

    /**
     * The callback interface used by UninstallSwipeHelper to inform its client
     * about a successful dismissal of one or more list item positions.
     */
    public interface SwipeCallbacks {

        /**
         * Called from a posted runnable with a copy of the down event.
         */
        void onLongPress(ListView listView, MotionEvent event);
        void onClick(ListView listView, MotionEvent event);
        void onSwipeCancelled(ListView listView, int position);

        /**
         * Positions arrive in descending order, for example 7 then 3, so removing them one by one
         * never shifts a position still to remove.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        boolean canSwipe(int position);
    }

    public interface TouchForwarder {
        void forwardTouch(MotionEvent event);
    }

    /**
     * Collapses a row that has already slid out, animating its height from its current value to 1
     * pixel unless leaveSpace is set. The row then joins pendingDismisses, so the batch can be
     * reported when the last collapse ends.
     */
    private void animateDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --pendingAnimations;
                if (pendingAnimations == 0) {
                    // No active animations, process all pending dismisses.
                    // Sort by descending position
                    Collections.sort(pendingDismisses);

                    // The loop runs backwards, but it fills each index from the same index, so the
                    // array keeps the descending order from the sort.
                    int[] dismissPositions = new int[pendingDismisses.size()];
                    for (int i = pendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    callbacks.onDismiss(listView, dismissPositions);

                    downPosition = ListView.INVALID_POSITION;

                    // ListView reuses row views, so each dismissed row is returned to full opacity
                    // and no offset before it is rebound. Unless leaveSpace is set, its height is
                    // also set back to originalHeight.
                    for (PendingDismiss pendingDismiss : pendingDismisses) {
                        // Reset view presentation
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();

                        if (!leaveSpace) {
                            lp.height = originalHeight;
                        }
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    // Send a cancel event
                    long time = SystemClock.uptimeMillis();
                    // A cancel at (0,0) ends any touch the list is still tracking.
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    listView.dispatchTouchEvent(cancelEvent);

                    pendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (!leaveSpace) {
                    // Shrinking the layout height frame by frame makes the rows below slide up.
                    lp.height = (Integer) valueAnimator.getAnimatedValue();
                    dismissView.setLayoutParams(lp);
                }
            }
        });

        // Added before start so the entry exists when the end listener runs.
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }

    private void notifySwipeCancelled(final View cancelledView, final int cancelledPosition) {
        callbacks.onSwipeCancelled(listView, cancelledPosition);
    }

    /**
     * @param listView           The list view whose items should be dismissable.
     * @param callbacks          The callback to trigger when the user has indicated that she would like to
     *                           dismiss one or more list items.
     * @param swipeListener      Receives every ACTION_UP event; may be null.
     * @param longPressEnabled   Whether long presses on items are reported.
     */
    public UninstallSwipeHelper(ListView listView,
                                SwipeCallbacks callbacks,
                                TouchForwarder swipeListener,
                                boolean longPressEnabled) {
        // The slop and fling limits come scaled to the device's density.
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // A dismissing fling must reach sixteen times the system minimum; for example, 800 px/s if
        // the minimum were 50.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
        this.longPressEnabled = longPressEnabled;
        this.swipeListener = swipeListener;
    }

    public void cancelAnimation() {
        if (downView!=null) {
            downView.clearAnimation();
        }
    }

    /**
     * Sets the flag to leave an empty space on the area where the swiped item had been.
     * This is useful when using the dismiss callback as a trigger for removing the swiped view
     * from a non-adapter backed list view.
     *
     * @param leaveSpace If true, the swiped view will be visually modified to have an empty space on
     *                   where it had been after the swipe animation has been completed.  If false, the swiped
     *                   view will be removed.
     */
    public void setLeaveSpace(boolean leaveSpace) {
        this.leaveSpace = leaveSpace;
    }

    /**
     * Enables or disables (pauses) swipe detection; while paused, new gestures are ignored.
     *
     * @param active Whether or not swipes are detected.
     */
    public void setActive(boolean active) {
        // Only DOWN and MOVE check paused, so a gesture already under way can still finish on UP.
        paused = !active;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (longPressEnabled && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            listView.removeCallbacks(pendingLongPress);
        }
        if (longPressEnabled && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A copy is taken because the runnable reads the event after this call returns. The
            // delay is the system long-press timeout scaled by longPressFactor. It is posted
            // before the paused check below, so it runs even while paused.
            final MotionEvent longPressEvent = MotionEvent.obtain(motionEvent);
            pendingLongPress = new Runnable() {
                @Override
                public void run() {
                    clickPending = false;
                    callbacks.onLongPress(listView, longPressEvent);
                }
            };
            listView.postDelayed(pendingLongPress,
                (long)(ViewConfiguration.getLongPressTimeout() * PrefsManager.longPressFactor));
        }

        // read the list width lazily, once it has been laid out
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL: {

                // A cancelled gesture reports neither a click nor a long press.
                clickPending = false;
                listView.removeCallbacks(pendingLongPress);

                if (velocityTracker == null) {
                    break;
                }

                if (downView != null && swiping) {
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;

                break;
            }

            case MotionEvent.ACTION_DOWN: {
                // Returning false lets the list handle the press, and no row is chosen while
                // paused.
                if (paused) {
                    return false;
                }

                clickPending = true;
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();

                final Rect r = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                // Subtracting the list's screen position from the raw screen coordinates gives
                // list-local ones, which is what each child's hit rect uses.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;
                for (int i = 0; i < childCount; i++) {
                    child = listView.getChildAt(i);
                    child.getHitRect(r);
                    if (r.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }

                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    // A row that cannot be swiped gets no tracker, so MOVE only ends click
                    // detection and UP can only report a click.
                    if (callbacks.canSwipe(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;

                // Half the slop is enough to end click and long-press detection. With a slop of
                // 16, a 9-pixel move ends them even though it starts no swipe.
                if (Math.abs(deltaX)>touchSlop/2 || Math.abs(deltaY)>touchSlop/2) {
                    Log.v(LogTags.TAG, String.format("SwipeDismissListViewTouchListener.onTouch: "));
                    clickPending = false;
                    listView.removeCallbacks(pendingLongPress);
                }

                if (velocityTracker == null || paused) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);

                // A swipe starts when the horizontal move exceeds the slop and the vertical move
                // is under half of the horizontal one. 20 px across with 9 px down qualifies; with
                // 11 px down it does not.
                if (Math.abs(deltaX) > touchSlop && (Math.abs(deltaY) < Math.abs(deltaX)/2)) {
                    swiping = true;
                    dismissOffset = (deltaX > 0 ? touchSlop : -touchSlop);
                    // Keeps the list's parents from intercepting the rest of the gesture.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    // Alpha falls to 0 at half the width: with a 1000-pixel list, a 250-pixel drag
                    // gives 0.5. Returning true consumes the move so the list does not scroll.
                    downView.setTranslationX(deltaX - dismissOffset);
                    downView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {

                if (swipeListener!=null) {
                    swipeListener.forwardTouch(motionEvent);
                }

                if (velocityTracker == null) {
                    if (clickPending) {
                        callbacks.onClick(listView, motionEvent);
                    }
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the width dismisses in the direction of its sign, whatever its
                // speed. With a 1000-pixel list, +600 dismisses right and -600 goes to the cancel
                // branch. Otherwise a fling between the limits that is more horizontal than
                // vertical decides, and its direction comes from the velocity.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }

                // Only rightward dismissals remove the row. The slide-out counts toward
                // pendingAnimations at once, so a batch waits until this row's collapse has also
                // finished.
                if (dismiss && downPosition != ListView.INVALID_POSITION && dismissRight){
                    // dismiss
                    final View downView = this.downView; // downView gets null'd before animation ends
                    final int downPosition = this.downPosition;
                    ++pendingAnimations;
                    this.downView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animateDismiss(downView, downPosition);
                                }
                            });
                } else if (dismiss && downPosition != ListView.INVALID_POSITION && !dismissRight){
                    // cancel
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                    // A decisive leftward swipe snaps the row back and is reported as cancelled,
                    // with no click.
                    notifySwipeCancelled(downView, downPosition);
                } else {
                    // cancel
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);

                    // Not a dismissal: the row snaps back, and a tap that never moved past half
                    // the slop counts as a click.
                    if (clickPending) {
                        callbacks.onClick(listView, motionEvent);
                    }
                }

                // Releases the tracker and resets the gesture fields so the next ACTION_DOWN
                // starts afresh.
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
            }

            default:
                break;
        }

        // Apart from an active swipe move, events are never consumed here, so the list still
        // handles presses, scrolls and clicks itself.
        return false;
    }

    class PendingDismiss implements Comparable<PendingDismiss> {
        public int position;
        public View view;

        public PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }

        /**
         * Subtracting this position from the other sorts larger positions first: 7 against 3 gives
         * -4, so 7 comes before 3.
         */
        @Override
        public int compareTo(PendingDismiss other) {
            // Sort by descending position
            return other.position - position;
        }
    }
}
