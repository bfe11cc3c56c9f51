package app.swipe;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;

import java.util.List;

/**
 * Decides whether an app is accepted for the given list.
 */
public interface AppSelectionListener {

    boolean accept(List list, InstalledAppInfo app);
}
