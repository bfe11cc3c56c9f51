/*
 * Static helpers that decide whether the APK manager feature can be offered and that build its
 * sidebar entry. The feature counts as available when a backup app is installed or when the
 * package that ProCheck resolves for the APK_MANAGER feature is installed. The entry's label is
 * read from the application's string resources.
 */
package app.folders;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.ProCheck;
import app.sidebar.prefs.AppInfoLibrary;

public abstract class ApkManagerUtils {
    public static String packageName = "com.dalrovo.android.JApkManager";

    public static AppInfoLibrary.AppInfoEntry createApkManagerEntry() {
        return new AppInfoLibrary.AppInfoEntry(getResourceString(R.string.lbl_apk_repository), packageName, "https://www.launcher-icons.example/icons/ic_japkman.png", false);
    }

    public static String getResourceString(int resId) {
        // Returns null while the application instance is not set, so an entry built at that point
        // gets a null label.
        if (JustInstalledApplication.getInstance() != null) {
            return JustInstalledApplication.getInstance().getString(resId);
        }
        return null;
    }

    public static boolean isApkManagerAvailable() {
        return ApkBackupUtils.isBackupAppInstalled(JustInstalledApplication.getInstance()) || isApkManagerInstalled();
    }

    public static boolean isApkManagerEnabled() {
        // Builds a fresh entry on every call just to read its enabled field.
        return createApkManagerEntry().enabled;
    }

    public static boolean isApkManagerInstalled() {
        // With no application instance there is no context for the package lookup, so the manager
        // is reported as not installed.
        if (JustInstalledApplication.getInstance() != null) {
            return AppListManager.isPackageInstalled(JustInstalledApplication.getInstance(), ProCheck.getProCheckActivity(JustInstalledApplication.getInstance(), JustInstalledApplication.Feature.APK_MANAGER));
        }
        return false;
    }
}
