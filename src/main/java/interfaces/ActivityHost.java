package interfaces;

import com.dalrovo.android.justinstalled.SettingsActions;

/**
 * Activity that hosts the settings pages: it gives the pages its settings actions and keeps the
 * user level chosen with the toolbar seek bar.
 */
public interface ActivityHost {
    SettingsActions getThemeHelper();
    void setUserLevel(int level);
    int getUserLevel();
}
