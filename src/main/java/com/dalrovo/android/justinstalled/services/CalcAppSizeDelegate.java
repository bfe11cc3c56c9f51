/*
 * Works out the storage size of each installed app listed in the database and writes the results
 * back, on its own background thread. onStartCommand packs the intent's action and optional NOTIFY
 * flag into a message for CalcAppSizeHandler. For CALC_ALL the handler fills pendingIds with every
 * app id and requests size info for each app, with this object as the callback. onPackageStatsRead
 * stores each result and removes its id, and once the set is empty it clears calculating, signals
 * a refresh and handles notification 106. onCreate must run before onStartCommand, because the
 * handler is made there.
 */
package com.dalrovo.android.justinstalled.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageStats;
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
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import callbacks.PackageStatsListener;
import logging.LogTags;

import java.util.HashSet;
import java.util.List;

public class CalcAppSizeDelegate implements PackageStatsListener {
    Looper looper;
    CalcAppSizeHandler handler;
    /**
     * True from the start of a pass until pendingIds empties or calcSize fails; while it is set,
     * new requests start no pass.
     */
    boolean calculating = false;
    boolean notifyResult = false;

    private final class CalcAppSizeHandler extends Handler {

        public String action;

        public CalcAppSizeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // NOTIFY is read before the busy check, so a request arriving during a pass still
            // decides whether the finish notification appears; that request then returns without a
            // new pass and without calling stopSelf.
            notifyResult = message.getData().getBoolean("NOTIFY", false);
            if (calculating)
                return;

            // The set is replaced at the start of every pass.
            pendingIds = new HashSet();
            calculating = true;
            action = message.getData().getString("ACTION");
            notifyResult = message.getData().getBoolean("NOTIFY", false);
            // Only CALC_ALL starts the calculation; the action is never null here because
            // onStartCommand rejects intents without one.
            if ("CALC_ALL".compareTo(message.getData().getString("ACTION")) == 0) {
                calcSize();
            }
            // service is null when onCreate was given null, as the worker does, and then nothing
            // is stopped.
            if (CalcAppSizeDelegate.this.service != null)
                CalcAppSizeDelegate.this.service.stopSelf(message.arg1);
        }
    }

    @Override
    public void onPackageStatsRead(PackageStats stats, InstalledAppInfo appInfo) {
        if (AppSettings.isEmulator()) Log.v(LogTags.TAG, String.format("CalcAppSizeService.onPackageStatsRead: \n%d - %s", appInfo.getId(), stats.toString()));
        DatabaseHelper.updateInstalledAppInfoSize(getAppContext(), appInfo, stats);
        // The last id leaving the set ends the pass. Example: three apps give ids {a, b, c}; the
        // third result empties the set and runs the finish steps once.
        pendingIds.remove(appInfo.getId());
        if (pendingIds.size() == 0) {
            calculating = false;
            AppSettings.notifyNeedRefresh(null);
            AppSettings.notifyStatsCalculated(null);
            // Notification 106 is hidden, then reused for the result message when notifyResult is
            // set.
            JustInstalledApplication.getInstance().hideNotification(106);
            if (notifyResult) {
                JustInstalledApplication.getInstance().showNotificationDetailed(getAppContext().getString(R.string.apps_size_calculated), getAppContext().getString(R.string.jina_db_management), 106, 3, true);
            }
            Log.d(LogTags.TAG, String.format("CalcAppSizeService.onPackageStatsRead: FINISHED!!!!!!!!"));
        }
    }

    HashSet pendingIds = new HashSet();
    private static Context getAppContext() {
        return JustInstalledApplication.getInstance();
    }
    protected void calcSize() {
        try {

            List<InstalledAppInfo> appList =
                    DatabaseHelper.getAllInstalledAppsInfoForSize(getAppContext(), false);

            // Every id is added before any request, so an early callback cannot empty the set
            // while requests are still to be made.
            for (InstalledAppInfo ai : appList) {
                pendingIds.add(ai.getId());
            }
            // With no apps no callback will arrive, so calculating is cleared here instead.
            if (pendingIds.isEmpty())
                calculating = false;

            for (InstalledAppInfo ai : appList) {
                AppListManager.getPackageSizeInfo(getAppContext(), ai, this);
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in calcSize", ex);
            // On failure calculating is cleared so the next request can start a pass.
            calculating = false;
        }
    }

    private Service service = null;
    public void onCreate(Service service) {
        Log.v(LogTags.TAG, String.format("CalcAppSizeService.onCreate: "));
        this.service = service;
        // Requests are handled one at a time on this background thread, never on the caller's
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        this.looper = thread.getLooper();
        handler = new CalcAppSizeHandler(this.looper);
    }

    protected void onDestroy() {
        service = null;
        // Quitting the looper drops any messages still queued.
        if (looper != null)
            looper.quit();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or an action nothing is queued, and startId is returned as it is.
        if (intent == null || intent.getAction() == null ) {
            Log.d(LogTags.TAG, String.format("service not started, intent null"));
            Toast.makeText(getAppContext(), "service not started, intent null",
                    Toast.LENGTH_SHORT).show();
            return startId;
        }

        Log.d(LogTags.TAG, String.format("CalcAppSize service starting %d", startId));
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        Bundle bundle = new Bundle();
        bundle.putString("ACTION",intent.getAction());
        if (intent.hasExtra("NOTIFY")) {
            bundle.putBoolean("NOTIFY", intent.getBooleanExtra("NOTIFY", false));
        }
        msg.setData(bundle);
        handler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

}
