/*
 * Runs app-database jobs for an Android Service on a background HandlerThread. The owning service
 * calls onCreate to build the thread and handler, then forwards each start through onStartCommand
 * and handleStart, which queue a message carrying the intent action and start ID. ServiceHandler
 * turns the action into a full reload, an update-only refresh or one of two light refreshes, then
 * stops the service for that start ID. readAppDbInternal clears or updates the app table, raises
 * the PrefsManager loading flags around the work and calls registered listeners. It then starts
 * scraping, size calculation, notifications and vendor folders, while the static finished flag is
 * reported to scans as cancellation.
 */
package app.scrape;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.CalcAppSizeService;
import com.dalrovo.android.justinstalled.services.MarketScraperIntentService;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.NotificationMessages;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.dalrovo.android.justinstalled.utils.VendorFolderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.folders.NotificationHelper;
import app.folders.PermissionHelper;
import listeners.AppDbListener;
import app.scanning.AppScanListener;

import static logging.LogTags.TAG;

/**
 * Passed as this to AppListManager calls, so it serves as their scan listener.
 */
public class DbLoader implements AppScanListener {
    private Looper looper;
    /**
     * Set only by onCreate; handleStart and the delayed size job use it, so onCreate must run
     * first.
     */
    private ServiceHandler handler;
    /**
     * Stays null until onCreate gets a non-null service and is cleared by destroy; handleMessage
     * skips stopSelf while it is null.
     */
    private Service service = null;
    /**
     * Static, so every instance shares this flag. onCreate and handleStart clear it, setFinished
     * sets it, and isTaskCancelled reports it to the scanner.
     */
    protected static boolean finished;
    /**
     * Set by notifyUpdates; nothing in this class resets it.
     */
    protected boolean notified = false;

    /**
     * Uses the application singleton as the Context everywhere, not the service.
     */
    private static Context appContext() {
        return JustInstalledApplication.getInstance();
    }

    private final class ServiceHandler extends Handler {
        public String action;
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Records the action of the message being handled.
            action = msg.getData().getString("ACTION");

            // INIT_DB maps to (true,false), a full rebuild, and REFRESH_DB to (true,true), an
            // update only; an unknown action runs no job but still reaches stopSelf.
            if ("INIT_DB".compareTo(msg.getData().getString("ACTION"))==0){
                readAppDbInternal(true,false);
            } else if ("REFRESH_DB".compareTo(msg.getData().getString("ACTION"))==0){
                readAppDbInternal(true,true);
            } else if ("REFRESH_DB_LIGHT".compareTo(msg.getData().getString("ACTION"))==0){
                refreshMissedApps();
                // Notification 106 is the same one the full reload posts when it finishes.
                NotificationHelper.cancelNotification(appContext(), 106);
            } else if ("REFRESH_DB_LIGHT_O".compareTo(msg.getData().getString("ACTION"))==0){
                refreshMissedAppsOreo();
                NotificationHelper.cancelNotification(appContext(), 106);
            }

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            if (service!=null) {
                // stopSelf(startId) stops the service only if no later start has arrived since.
                service.stopSelf(msg.arg1);
            }
        }
    }

    /**
     * With forceRefresh and not updateOnly the table is rebuilt from scratch, with updateOnly it
     * is refreshed in place, and with both false neither branch runs and only the follow-up steps
     * happen.
     */
    private void readAppDbInternal(boolean forceRefresh, boolean updateOnly) {
        int installed = 0;

        // Same condition as the first branch below, kept so the vendor folders are made only on a
        // full rebuild.
        boolean reallyForceRefresh = forceRefresh && !updateOnly;

        // The flags are raised before listeners get onRefresh so they can see the loading state;
        // the errors below are caught, so the reset further down always runs.
        PrefsManager.dbLoading = true;
        PrefsManager.appListLoading = true;
        PrefsManager.dbRefreshing = updateOnly;

        // Each listener's failure is logged on its own, so one bad listener does not stop the
        // others or the reload.
        for (AppDbListener l : (Set<AppDbListener>) ((JustInstalledApplication) appContext()).getListeners()) {
            try {
                l.onRefresh();
            } catch (Exception e) {
                Log.e(TAG, "Error in readAppDbInternal", e);
            }
        }

        Log.d(TAG, "initReadingAppList");
        long startTime = System.currentTimeMillis();
        try {
            if (forceRefresh && !updateOnly) {
                // Clears the stored app rows and the cache directory before reading the packages
                // again, so a full reload starts empty.
                DatabaseHelper.deleteAppInfos(appContext());
                AppDbUtils.deleteCacheDir(appContext());
                installed = AppListManager.retrieveInstalledPackages(this, appContext());
            } else if (updateOnly) {
                installed = AppListManager.refreshInstalledPackages(this, appContext());
                DatabaseHelper.cleanupAppTags(appContext());
            }
            Log.d(TAG, String.format("JustInstalledApplication.doInBackground: total elapsed %d", (System.currentTimeMillis() - startTime)));
        } catch (Exception e) {
            Log.e(TAG, "Error in doInBackground", e);
        }

        //forza modifica auto di se stesso
        try {
            // Runs after either branch: the rows for this app's own package are marked as excluded
            // from stats sorting and saved one at a time.
            List<InstalledAppInfo> ais = DatabaseHelper.getHelper(appContext()).getDaoInstalledAppInfoRuntime().queryForEq("packageName", appContext().getPackageName());
            for (InstalledAppInfo ai : ais) {
                ai.setExcludeFromStatsSort(true);
                DatabaseHelper.updateInstalledAppInfoLightSync(appContext(), ai);
                Log.d(TAG, String.format("JustInstalledApplication.onPostExecute: updating self info db %s", ai.getActivityName()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onPostExecute", e);
        }

        PrefsManager.dbLoading = false;
        PrefsManager.appListLoading = false;
        PrefsManager.dbRefreshing = false;

        AppSettings.reloadPending = false;

        // Scraping all apps starts only after a full reload; if cookies are not accepted,
        // restartNeeded is set instead.
        if (!updateOnly) {
            if(JustInstalledApplication.cookiesAccepted) {
                MarketScraperIntentService.startActionScrapeAll(appContext(), "axjkf");
            } else {
                JustInstalledApplication.restartNeeded = true;
            }
        }

        AppSettings.notifyInitDbFinished(appContext());

        // An update always posts a notification with the count; a full reload posts one only with
        // notification permission, plus the overlay-settings prompt while the
        // "sidebar_notification_shown" count is below 1.
        if (updateOnly) {
            NotificationMessages.clearMessages();
            ((JustInstalledApplication) appContext()).showNotification(appContext().getString(R.string.db_refresh_finished_description_short, installed), appContext().getString(R.string.refresh_app_db));
        } else {
            if (PermissionHelper.hasNotificationPermission(appContext())) {
                //show db load finished
                NotificationMessages.clearMessages();
                ((JustInstalledApplication) appContext()).showNotificationDetailed(appContext().getString(R.string.db_reload_finished_description_short, installed), appContext().getString(R.string.jina_db_management), 106, 1, true);
                long overlaysCount = UsageCounter.countUsage(appContext(), "sidebar_notification_shown", false);
                if (overlaysCount < 1) {
                    NotificationHelper.showOverlaysSettingsNotification(appContext());
                }
            }
        }
        // Size calculation always starts below Android O, and on O and later only with usage-stats
        // permission; it is posted to the worker thread 5000 ms later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || PermissionHelper.hasUsageStatsPermission(appContext())) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CalcAppSizeService.startCalcAll(appContext(), "axjkf");
                }
            }, 5000);
        }

        if (reallyForceRefresh) {
            try {
                boolean doNotCommit = false;

                // The first vendor folder passes doNotCommit false and the second passes true;
                // each call has its own catch, so a failure in one does not skip the other.
                VendorFolderUtils.createVendorFolder(appContext(), appContext().getString(R.string.samsung), AppDbUtils.getDrawableBitmap(appContext(), R.drawable.samsung_icon), "com.samsung", doNotCommit);
            } catch (Exception e) {
                Log.e(TAG, "Error in readAppDbInternal", e);
            }

            try {
                boolean doNotCommit = true;
                VendorFolderUtils.createVendorFolder(appContext(), appContext().getString(R.string.google), AppDbUtils.getDrawableBitmap(appContext(), R.drawable.google_icon), "com.google", doNotCommit);
            } catch (Exception e) {
                Log.e(TAG, "Error in readAppDbInternal", e);
            }
        }
        // If an update found nothing, a missed-app pass runs and its count replaces installed:
        // refresh finds 0, the missed pass finds 3, and the toast reports 3.
        if (updateOnly && installed==0) {
            installed = refreshMissedApps();
        }
        if (updateOnly && installed>0) {
            Toast.makeText(appContext(), "Finished app db refresh. Total apps found: " + installed, Toast.LENGTH_LONG).show();
        } else if (updateOnly && installed==0) {
            Toast.makeText(appContext(), R.string.no_new_apps_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collects package names from the missed-app refresh, starts a batch scrape only when there
     * are any, and returns how many apps were found, or 0 if anything throws.
     */
    private int refreshMissedApps() {
        int refreshed=0;
        Log.d(TAG, String.format("LoadDbServiceDelegate.refreshMissedApps: "));
        try {
            List<InstalledAppInfo> list = AppListManager.refreshMissedAppsAuto(this, appContext());
            ArrayList<String> pkgs = new ArrayList<>();
            for(InstalledAppInfo inf : list) {
                pkgs.add(inf.getPackageName());
            }
            if (pkgs.size()>0) {
                MarketScraperIntentService.startActionScrapeBatch(appContext(), pkgs, "axjkf", false, false);
            }
            refreshed = list.size();
        } catch (Exception e) {
            Log.e(TAG, "Error in refreshMissedApps", e);
        }
        return refreshed;
    }

    /**
     * Gets changed package names from processPackagesChanges, scrapes them when the list is
     * non-empty, and returns their count, or 0 if anything throws.
     */
    private int refreshMissedAppsOreo() {
        int refreshed=0;
        Log.d(TAG, String.format("LoadDbServiceDelegate.refreshMissedAppsOreo: "));
        try {
            ArrayList<String> pkgs = AppListManager.processPackagesChanges(appContext());
            if (pkgs!=null && pkgs.size()>0) {
                MarketScraperIntentService.startActionScrapeBatch(appContext(), pkgs, "axjkf", false, false);
            }
            refreshed = pkgs.size();
        } catch (Exception e) {
            Log.e(TAG, "Error in refreshMissedAppsOreo", e);
        }
        return refreshed;
    }

    public static void setFinished(){
        // The field is static, so every instance reports cancelled until the next onCreate or
        // handleStart clears it.
        finished = true;
    }

    @Override
    public void notifyUpdates(String... items) {
        Log.v(TAG, String.format("LoadDbServiceDelegate.notifyUpdates: "));
        notified = true;
        // Each update reported by a scan asks the settings layer to refresh.
        AppSettings.notifyNeedRefresh(appContext());
    }

    @Override
    public boolean isTaskCancelled() {
        return finished;
    }

    /**
     * Must run before handleStart, which posts to the handler built here.
     */
    public void onCreate(Service service) {
        Log.v(TAG, String.format("LoadDbServiceDelegate.onCreate: "));
        if (service!=null) {
            this.service = service;
        }
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper can return its looper.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        finished = false;
    }

    public void destroy(){
        Log.d(TAG, String.format("LoadDbServiceDelegate.destroy: "));
        NotificationHelper.cancelDbServiceNotification(appContext());
        // Jobs that finish after this skip stopSelf because service is null.
        service = null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed on as a null action.
        return handleStart(intent == null ? null : intent.getAction(), flags, startId);
    }

    public int handleStart(String intentAction, int flags, int startId){
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        if (intentAction==null) {
            // A null action queues no message.
            Log.d(TAG, String.format("service not started, intent null"));
            Toast.makeText(appContext(), "service not started, intent null", Toast.LENGTH_SHORT).show();
            return startId;
        }
        Log.d(TAG, String.format("LoadDb service %s starting %d", intentAction, startId));
        // Clearing the flag before queuing lets a new job run even after setFinished.
        finished = false;
        Message msg = handler.obtainMessage();
        // arg1 carries the start ID through to stopSelf in handleMessage.
        msg.arg1 = startId;

        Bundle mBundle = new Bundle();
        mBundle.putString("ACTION", intentAction);
        msg.setData(mBundle);

        handler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }
}
