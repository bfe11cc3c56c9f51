package base;

import android.view.View;
import android.view.ViewGroup;

import app.settings.header.ToolbarHeaderActivity;
import interfaces.ActivityHost;

/**
 * Header settings activity whose toolbar seek bar chooses the user level. It also names the views
 * that the themed subclasses colour.
 */
public abstract class BaseActivity extends ToolbarHeaderActivity implements ActivityHost {

    /**
     * Last user level read or chosen, shared by every settings screen.
     */
    public static int userLevel = 0;

    @Override
    public void applyProgress(int progress) {
        setUserLevel(progress);
    }

    @Override
    public int getInitialProgress() {
        return getUserLevel();
    }

    /**
     * The root of the content view, or null before setContentView.
     */
    protected View getRootLayout() {
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return null;
        }
        return content.getChildAt(0);
    }

    /**
     * The pane that holds the settings pages: the right pane in two-pane mode, else the single
     * container.
     */
    protected View getContentLayout() {
        if (getFrameLayout() != null) {
            return getFrameLayout();
        }
        return getContainer();
    }

    protected View getListLayout() {
        return getListView();
    }

    protected View getToolbarView() {
        return getToolbar();
    }
}
