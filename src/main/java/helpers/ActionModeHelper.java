package helpers;

import android.app.Activity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.appcompat.widget.Toolbar;

import com.dalrovo.android.justinstalled.utils.AppDbUtils;

import logging.LogTags;

/**
 * The app's own contextual bar: a toolbar laid over the screen's toolbar while a mode (sorting,
 * multi-select) is running. The first start replaces the placeholder view (usually a ViewStub)
 * with the bar; later starts reuse it. Closing the bar, through its navigation icon or finish,
 * asks the callback first and then hides the bar.
 */
public class ActionModeHelper {

    public interface Callback {
        boolean onCreated(ActionModeHelper cab, Menu menu);

        boolean onItemClicked(MenuItem item);

        boolean onFinished(ActionModeHelper cab);
    }

    private final Activity activity;
    private final int placeholderId;
    private Toolbar toolbar;
    private Callback callback;
    private String title;
    private int menuRes = 0;
    private int closeDrawableRes = 0;
    private Integer backgroundColor = null;
    private boolean active = false;

    public ActionModeHelper(Activity activity, int placeholderId) {
        this.activity = activity;
        this.placeholderId = placeholderId;
    }

    public ActionModeHelper setBackgroundColor(int color) {
        backgroundColor = color;
        if (toolbar != null) applyColors();
        return this;
    }

    public ActionModeHelper setMenu(int menuRes) {
        this.menuRes = menuRes;
        if (toolbar != null) inflateMenu();
        return this;
    }

    public ActionModeHelper setCloseDrawableRes(int drawableRes) {
        closeDrawableRes = drawableRes;
        if (toolbar != null && closeDrawableRes != 0) toolbar.setNavigationIcon(closeDrawableRes);
        return this;
    }

    public ActionModeHelper setTitle(String title) {
        this.title = title;
        if (toolbar != null) toolbar.setTitle(title);
        return this;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Shows the bar and reports its menu to the callback. A callback that returns false from
     * onCreated keeps the bar hidden.
     */
    public ActionModeHelper start(Callback callback) {
        this.callback = callback;
        if (!attachToolbar()) {
            Log.e(LogTags.TAG, "ActionModeHelper.start: no placeholder view");
            return this;
        }
        inflateMenu();
        applyColors();
        toolbar.setTitle(title);
        if (closeDrawableRes != 0) toolbar.setNavigationIcon(closeDrawableRes);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return ActionModeHelper.this.callback != null && ActionModeHelper.this.callback.onItemClicked(item);
            }
        });
        if (callback != null && !callback.onCreated(this, toolbar.getMenu())) {
            toolbar.setVisibility(View.GONE);
            active = false;
            return this;
        }
        toolbar.setVisibility(View.VISIBLE);
        toolbar.bringToFront();
        active = true;
        return this;
    }

    /**
     * Hides the bar when the callback agrees (or there is none).
     */
    public void finish() {
        if (!active) return;
        if (callback == null || callback.onFinished(this)) {
            active = false;
            if (toolbar != null) toolbar.setVisibility(View.GONE);
        }
    }

    private boolean attachToolbar() {
        if (toolbar != null) return true;
        View placeholder = activity.findViewById(placeholderId);
        if (placeholder instanceof Toolbar) {
            toolbar = (Toolbar) placeholder;
            return true;
        }
        if (placeholder == null || !(placeholder.getParent() instanceof ViewGroup)) return false;
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        int index = parent.indexOfChild(placeholder);
        ViewGroup.LayoutParams lp = placeholder.getLayoutParams();
        toolbar = new Toolbar(activity);
        toolbar.setId(placeholderId);
        parent.removeViewAt(index);
        if (placeholder instanceof ViewStub || lp != null) {
            parent.addView(toolbar, index, lp);
        } else {
            parent.addView(toolbar, index);
        }
        return true;
    }

    private void inflateMenu() {
        toolbar.getMenu().clear();
        if (menuRes != 0) toolbar.inflateMenu(menuRes);
    }

    private void applyColors() {
        if (backgroundColor == null) return;
        toolbar.setBackgroundColor(backgroundColor);
        int textColor = AppDbUtils.getContrastTextColor(backgroundColor);
        toolbar.setTitleTextColor(textColor);
        if (toolbar.getNavigationIcon() != null) toolbar.getNavigationIcon().mutate().setTint(textColor);
    }
}
