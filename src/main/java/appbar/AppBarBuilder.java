package appbar;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints the areas behind the status bar and the navigation bar of an activity: a plain view is
 * laid over each bar's area in the window's decor view and painted with the tint colour. Used by
 * the folder popup, whose window is see-through, to dim what is under the system bars.
 */
public class AppBarBuilder {

    private final Activity activity;
    private View statusTintView;
    private View navigationTintView;
    private int tintColor = 0x99000000;
    private float tintAlpha = 255f;

    public AppBarBuilder(Activity activity) {
        this.activity = activity;
    }

    public void setStatusTintEnabled(boolean enabled) {
        if (enabled && statusTintView == null) {
            statusTintView = addTintView(barHeight("status_bar_height"), Gravity.TOP);
        }
        if (statusTintView != null) statusTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setNavigationTintEnabled(boolean enabled) {
        if (enabled && navigationTintView == null) {
            navigationTintView = addTintView(barHeight("navigation_bar_height"), Gravity.BOTTOM);
        }
        if (navigationTintView != null) navigationTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTintColor(int color) {
        tintColor = color;
        applyTint(statusTintView);
        applyTint(navigationTintView);
    }

    /**
     * Alpha of the tint views on the 0-255 scale.
     */
    public void setTintAlpha(float alpha) {
        tintAlpha = alpha;
        applyTint(statusTintView);
        applyTint(navigationTintView);
    }

    private View addTintView(int height, int gravity) {
        if (height <= 0 || !(activity.getWindow().getDecorView() instanceof ViewGroup)) return null;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View view = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.gravity = gravity;
        view.setLayoutParams(params);
        decor.addView(view);
        applyTint(view);
        return view;
    }

    private void applyTint(View view) {
        if (view == null) return;
        view.setBackgroundColor(tintColor);
        view.setAlpha(Math.max(0f, Math.min(1f, tintAlpha / 255f)));
    }

    private int barHeight(String dimenName) {
        Resources res = activity.getResources();
        int id = res.getIdentifier(dimenName, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
