/*
 * Thin static wrappers over ChangelogScraper that pass the application instance as the context.
 * checkChangelog and checkInstalledChangelog either add an app to changelog monitoring or remove
 * it, keyed by appID or by package name. The has methods only fix the add flag, true for
 * hasChangelog and false for the cached variants, and ignore their Context argument. Whether the
 * feature is enabled depends only on whether the package that ProCheck resolves for the CHANGELOG
 * feature is installed.
 */
package app.folders;

import android.content.Context;

import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.databridge.GenericAppInfoDto;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.scraping.ChangelogScraper;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.ProCheck;

public abstract class ChangelogHelper {
    /**
     * With add true the app is registered for monitoring and ignoreIsUpdated is forwarded; with
     * add false it is removed by appID alone and ignoreIsUpdated has no effect.
     */
    public static boolean checkChangelog(GenericAppInfoDto genericAppInfoDto, boolean add, boolean ignoreIsUpdated) {
        if (add) {
            return ChangelogScraper.addMonitoredApp(JustInstalledApplication.getInstance(), genericAppInfoDto, ignoreIsUpdated);
        }
        return ChangelogScraper.removeMonitoredApp(JustInstalledApplication.getInstance(), genericAppInfoDto.appID);
    }

    public static boolean checkInstalledChangelog(InstalledAppInfo installedAppInfo, boolean add, boolean ignoreIsUpdated) {
        if (add) {
            // Adding needs the installed app wrapped in a GenericAppInfoDto, but removal needs
            // only its package name.
            return ChangelogScraper.addMonitoredApp(JustInstalledApplication.getInstance(), new GenericAppInfoDto(installedAppInfo), ignoreIsUpdated);
        }
        return ChangelogScraper.removeMonitoredApp(JustInstalledApplication.getInstance(), installedAppInfo.getPackageName());
    }

    public static boolean fetchChangelog(String packageName, boolean activate) {
        return ChangelogScraper.isMonitoredAndActive(JustInstalledApplication.getInstance(), packageName, activate);
    }

    public static boolean fetchChangelogForApp(GenericAppInfoDto aii, boolean exists) {
        return ChangelogScraper.resetAndScheduleCheck(JustInstalledApplication.getInstance(), aii, exists);
    }

    public static boolean hasChangelog(Context context, GenericAppInfoDto aii, boolean isUpdate) {
        // Adds the app to monitoring despite the method name; context is unused and isUpdate is
        // passed on as ignoreIsUpdated.
        return checkChangelog(aii, true, isUpdate);
    }

    public static boolean hasCachedChangelog(Context context, GenericAppInfoDto aii) {
        // Removes the app from monitoring; context is unused.
        return checkChangelog(aii, false, false);
    }

    public static boolean hasChangelogForInstalledApp(Context context, InstalledAppInfo installedAppInfo, boolean isUpdate) {
        return checkInstalledChangelog(installedAppInfo, true, isUpdate);
    }

    public static boolean hasCachedChangelogForInstalledApp(Context context, InstalledAppInfo installedAppInfo) {
        return checkInstalledChangelog(installedAppInfo, false, false);
    }

    public static boolean isChangelogEnabled() {
        // Enabled is tied to installation alone, with no separate setting.
        return isChangelogAppInstalled();
    }

    public static boolean isChangelogAppInstalled() {
        // Without an application instance the lookup cannot run, so the feature is reported as not
        // installed.
        if (JustInstalledApplication.getInstance() != null) {
            return AppListManager.isPackageInstalled(JustInstalledApplication.getInstance(), ProCheck.getProCheckActivity(JustInstalledApplication.getInstance(), JustInstalledApplication.Feature.CHANGELOG));
        }
        return false;
    }

    public static void openChangelog(Context context, GenericAppInfoDto aii, boolean pause) {
        // Unlike the other wrappers, this one uses the caller's context rather than the
        // application instance and only sets the app's paused flag.
        ChangelogScraper.setAppPaused(context, aii.appID, pause);
    }
}
