/*
 * Fades the sidebar scroll view with alpha animations that last DURATION_MS milliseconds. fadeOut
 * goes from opaque to transparent and, once the animation ends, passes isShown back to the item's
 * ViewHolder through onFadeOutEnd. fadeIn runs the reverse with no callback. Both animate the
 * SidebarScrollView argument.
 */
package app.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.sidebar.ItemViewHolder;
import app.sidebar.views.SidebarScrollView;

public class AlphaFadeTransition implements FadeTransition {
    /**
     * Both directions use this value, and because it is a non-final static, changing it affects
     * every instance.
     */
    private static int DURATION_MS = 200;

    @Override
    public void fadeOut(final ItemViewHolder itemViewHolder, final SidebarScrollView mSidebarViews, View view, final boolean isShown) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(DURATION_MS);
        // Holds the view at alpha 0 after the animation ends; without it the view would jump back
        // to full opacity.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                itemViewHolder.onFadeOutEnd(isShown);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mSidebarViews.startAnimation(animation);
    }

    @Override
    public void fadeIn(SidebarScrollView mSidebarViews, View view) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(DURATION_MS);
        // Holds the final alpha of 1 once the animation ends.
        animation.setFillAfter(true);
        mSidebarViews.startAnimation(animation);
    }
}
