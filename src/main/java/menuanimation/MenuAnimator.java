package menuanimation;

import android.view.View;

/**
 * Show and hide animation of a popup menu's content: it grows from the top edge and fades in,
 * and shrinks back while fading out.
 */
public class MenuAnimator {

    private static final long DURATION = 150;

    public void animateIn(View content) {
        content.setPivotY(0f);
        content.setScaleY(0.6f);
        content.setAlpha(0f);
        content.animate().scaleY(1f).alpha(1f).setDuration(DURATION).start();
    }

    public void animateOut(View content, final Runnable endAction) {
        content.setPivotY(0f);
        content.animate().scaleY(0.6f).alpha(0f).setDuration(DURATION).withEndAction(endAction).start();
    }
}
