/*
 * Contract for fading sidebar views out and back in, implemented here by AlphaFadeTransition.
 */
package app.animation;

import android.view.View;

import app.sidebar.ItemViewHolder;
import app.sidebar.views.SidebarScrollView;

public interface FadeTransition {
    void fadeOut(ItemViewHolder itemViewHolder, SidebarScrollView mSidebarViews, View view, boolean isShown);

    void fadeIn(SidebarScrollView mSidebarViews, View view);
}
