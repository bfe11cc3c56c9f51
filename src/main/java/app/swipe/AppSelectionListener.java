package app.swipe;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;

import java.util.List;

/**
 * Hears the tags chosen in the tags panel, for the given app or, with none, for the selected apps.
 * Returns whether they were applied.
 */
public interface AppSelectionListener {

    boolean onTagsSelected(List tags, InstalledAppInfo app);
}
