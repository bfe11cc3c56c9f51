// Stand-in for the SlidingLayer library (not served): a layer that opens and closes, with the members this app calls.
package com.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that slides in from the edge of its parent it sits nearest to and slides back out.
 * Closed, it is moved out of its parent by a horizontal translation; open, it sits where the
 * layout put it. The listener hears the start and the end of each move.
 */
public class SlidingLayer extends FrameLayout {

    private static final int ANIMATION_DURATION = 300;

    private boolean opened = false;
    private boolean moving = false;
    private OnInteractListener onInteractListener;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.onInteractListener = listener;
    }

    public void openLayer(boolean smoothAnim) {
        if (opened) {
            return;
        }
        opened = true;
        if (onInteractListener != null) {
            onInteractListener.onOpen();
        }
        moveTo(0f, smoothAnim, true);
    }

    public void closeLayer(boolean smoothAnim) {
        if (!opened) {
            return;
        }
        opened = false;
        if (onInteractListener != null) {
            onInteractListener.onClose();
        }
        moveTo(closedOffset(), smoothAnim, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A closed layer stays out of sight whatever size the layout gives it.
        if (!opened && !moving) {
            setTranslationX(closedOffset());
        }
    }

    /**
     * The distance that takes the layer just past the parent's nearer side edge: to the left when
     * it sits in the left half, to the right otherwise.
     */
    private float closedOffset() {
        int parentWidth = getParent() instanceof View ? ((View) getParent()).getWidth() : getRight();
        int spaceLeft = getLeft();
        int spaceRight = parentWidth - getRight();
        if (spaceLeft < spaceRight) {
            return -getRight();
        }
        return parentWidth - getLeft();
    }

    private void moveTo(float translationX, boolean smoothAnim, final boolean opening) {
        animate().cancel();
        if (smoothAnim && isAttachedToWindow() && isLaidOut()) {
            moving = true;
            animate().translationX(translationX)
                    .setDuration(ANIMATION_DURATION)
                    .withEndAction(() -> onMoveEnded(opening));
        } else {
            setTranslationX(translationX);
            onMoveEnded(opening);
        }
    }

    private void onMoveEnded(boolean opening) {
        moving = false;
        // A move that was reversed before it ended reports nothing.
        if (opening != opened || onInteractListener == null) {
            return;
        }
        if (opening) {
            onInteractListener.onOpened();
        } else {
            onInteractListener.onClosed();
        }
    }

    /**
     * Told when the layer starts to open or close and when it has finished.
     */
    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }
}
