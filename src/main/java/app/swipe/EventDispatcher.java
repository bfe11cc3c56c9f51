package app.swipe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.ManagePackageChangesJob;
import com.dalrovo.android.justinstalled.services.MarketScraperIntentService;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.sidebar.prefs.AppEvent2;
import logging.LogTags;

/**
 * Notified with the chosen AppEvent2 when a selection is made.
 */
public interface EventDispatcher {

    void onSelected(AppEvent2 appEvent);

    /**
     * The router of package events from IntentReceiver, the LauncherApps callbacks and the
     * changed-packages scan.
     */
    static PackageEvents getInstance() {
        return PackageEvents.INSTANCE;
    }

    /**
     * Keeps the app database in step with installs, updates, removals and enable changes. Events
     * are queued as ManagePackageChangesJob work, which hands them back to dispatchPackageChange
     * off the caller's thread.
     */
    final class PackageEvents {

        static final PackageEvents INSTANCE = new PackageEvents();

        private PackageEvents() {
        }

        /**
         * Queues one event. The job's input keys are "data" (package name), "action" and
         * "replacing".
         */
        public void dispatch(Context context, String packageName, String action, boolean replacing) {
            Log.d(LogTags.TAG, String.format("EventDispatcher.dispatch: %s %s %s", action, packageName, replacing));
            Data inputData = new Data.Builder()
                    .putString("data", packageName)
                    .putString("action", action)
                    .putBoolean("replacing", replacing)
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ManagePackageChangesJob.class)
                    .setInputData(inputData)
                    .addTag("MANAGE_PACKAGE_CHANGES_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);
        }

        /**
         * Applies one event to the database. An added package is loaded as a new entry, or
         * refreshed when it is already known (also as uninstalled); a removal that is not part of
         * an update keeps the entries as uninstalled history, or deletes them when
         * deleteUninstalledApps is set; a changed package gets its launchable state refreshed.
         */
        public void dispatchPackageChange(Context context, String packageName, String action, boolean replacing) {
            Log.d(LogTags.TAG, String.format("EventDispatcher.dispatchPackageChange: %s %s %s", action, packageName, replacing));
            try {
                if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    InstalledAppInfo[] singleApp = new InstalledAppInfo[1];
                    List<InstalledAppInfo> entries = DatabaseHelper.getInstalledAppInfo(context, packageName);
                    if (entries == null || entries.size() == 0) {
                        AppListManager.loadSinglePackage(context, packageName, singleApp);
                        // Only new packages are looked up in the store; updates keep their data.
                        ArrayList<String> pkgs = new ArrayList<>();
                        pkgs.add(packageName);
                        MarketScraperIntentService.startActionScrapeBatch(context, pkgs, "axjkf", false, false);
                    } else {
                        AppListManager.refreshSinglePackage(context, packageName, singleApp);
                    }
                    AppSettings.notifyAppChangedByPackage(context, packageName);
                    AppSettings.notifyNeedRefresh(context);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                    // During an update the package is removed and added again; the added event
                    // refreshes it, so the removal is ignored.
                    if (replacing) {
                        return;
                    }
                    List<InstalledAppInfo> entries = DatabaseHelper.getInstalledAppInfo(context, packageName);
                    if (entries != null) {
                        for (InstalledAppInfo iai : entries) {
                            if (PrefsManager.dontTrackUninstall) {
                                DatabaseHelper.deleteInstalledAppInfo(context, iai, true);
                            } else if (!iai.isUninstalled()) {
                                iai.setUninstalled(true);
                                iai.setUninstallDate(new Date().getTime());
                                DatabaseHelper.updateInstalledAppInfoLight(context, iai);
                            }
                            AppSettings.notifyAppUninstalled(context, iai);
                        }
                    }
                    AppSettings.notifyAppChangedByPackage(context, packageName);
                    AppSettings.notifyNeedRefresh(context);
                } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    PackageManager pm = context.getPackageManager();
                    boolean launchable = pm.getLaunchIntentForPackage(packageName) != null
                            && AppSettings.isPackageEnabled(context, packageName);
                    AppListManager.updateAppState(context, packageName, launchable);
                }
                JustInstalledApplication.updateAllWidgets(context);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in dispatchPackageChange", e);
            }
        }
    }

}
