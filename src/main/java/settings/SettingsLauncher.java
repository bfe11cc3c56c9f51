package settings;

import android.app.Activity;
import android.content.Intent;

import com.dalrovo.android.justinstalled.utils.ThemeUtils;

/**
 * Opens a header settings screen for a preference XML.
 */
public abstract class SettingsLauncher {

    /**
     * @param headerRes       preference XML whose categories become the headers
     * @param title           toolbar title
     * @param showBack        whether the toolbar shows the back arrow
     * @param activity        the calling activity
     * @param activityClass   the settings activity to start
     * @param fragmentClass   fragment that shows the preferences, in place of each header's own
     * @param automatic       headers built from the categories of headerRes
     * @param from            source of the call (DRAWER, FOLDER, APKMANAGER): it decides the theme
     *                        and which close broadcast closes the screen
     * @param themeAttributes theme of the caller
     */
    public static void launch(int headerRes, String title, boolean showBack, Activity activity, Class activityClass,
                              Class fragmentClass, boolean automatic, String from, ThemeUtils.ThemeAttributes themeAttributes) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("extra_header_res", headerRes);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_show_back", showBack);
        if (fragmentClass != null) {
            intent.putExtra("extra_fragment_to_use", fragmentClass.getName());
        }
        intent.putExtra("extra_automatic_heders", automatic);
        intent.putExtra("FROM", from);
        if (themeAttributes != null) {
            intent.putExtra("extra_theme_attributes", themeAttributes);
        }
        activity.startActivity(intent);
    }
}
