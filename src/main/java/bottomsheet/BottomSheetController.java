package bottomsheet;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Slides a view up from the bottom edge of its parent: expanded it shows whole, collapsed only
 * its top peek height, hidden not at all. Each move reports the view's offset to the slide
 * callback and the new state to the state callback. An optional swipe view opens the sheet on an
 * upward swipe and closes it on a downward one.
 */
public class BottomSheetController {

    public enum State {
        EXPANDED(0),
        COLLAPSED(1),
        HIDDEN(2);

        public final int code;

        State(int code) {
            this.code = code;
        }
    }

    public interface Callbacks {
        interface SlideCallback extends Callbacks {
            void onSlide(float offset);
        }

        interface StateCallback extends Callbacks {
            void onStateChanged(int state);
        }
    }

    private static final long DURATION = 200;

    private final View sheet;
    private final int peekHeight;
    private final boolean collapsible;
    private final Callbacks callback;
    private State state;

    BottomSheetController(View sheet, State state, int peekHeight, View swipeView, boolean collapsible, float elevation, Callbacks callback) {
        this.sheet = sheet;
        this.state = state;
        this.peekHeight = peekHeight;
        this.collapsible = collapsible;
        this.callback = callback;
        sheet.setElevation(elevation);
        // Until the sheet has a height the offsets are unknown, so the state is applied again
        // whenever its height changes.
        sheet.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop) {
                    moveTo(BottomSheetController.this.state, false);
                }
            }
        });
        moveTo(state, false);
        if (swipeView != null) {
            attachSwipeView(swipeView);
        }
    }

    public boolean isOpen() {
        return state == State.EXPANDED;
    }

    public State getState() {
        return state;
    }

    public void expand() {
        moveTo(State.EXPANDED, true);
    }

    /**
     * Collapses to the peek height, or hides the sheet when it is not collapsible.
     */
    public void collapse() {
        moveTo(collapsible ? State.COLLAPSED : State.HIDDEN, true);
    }

    public void hide() {
        moveTo(State.HIDDEN, true);
    }

    public void toggle() {
        if (isOpen()) {
            collapse();
        } else {
            expand();
        }
    }

    private float offsetFor(State target) {
        int height = sheet.getHeight();
        switch (target) {
            case EXPANDED:
                return 0f;
            case COLLAPSED:
                return Math.max(0, height - peekHeight);
            default:
                return height;
        }
    }

    private void moveTo(State target, boolean animate) {
        boolean changed = target != state;
        state = target;
        float offset = offsetFor(target);
        sheet.animate().cancel();
        if (animate && sheet.isLaidOut()) {
            sheet.animate().translationY(offset).setDuration(DURATION)
                    .setUpdateListener(animation -> reportSlide(sheet.getTranslationY()))
                    .start();
        } else {
            sheet.setTranslationY(offset);
            reportSlide(offset);
        }
        if (changed && callback instanceof Callbacks.StateCallback) {
            ((Callbacks.StateCallback) callback).onStateChanged(target.code);
        }
    }

    private void reportSlide(float offset) {
        if (callback instanceof Callbacks.SlideCallback) {
            ((Callbacks.SlideCallback) callback).onSlide(offset);
        }
    }

    private void attachSwipeView(View swipeView) {
        final int slop = ViewConfiguration.get(swipeView.getContext()).getScaledTouchSlop();
        swipeView.setOnTouchListener(new View.OnTouchListener() {
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        float dy = event.getRawY() - downY;
                        if (dy < -slop) {
                            expand();
                        } else if (dy > slop) {
                            collapse();
                        } else {
                            v.performClick();
                        }
                        return true;
                    default:
                        return true;
                }
            }
        });
    }
}
