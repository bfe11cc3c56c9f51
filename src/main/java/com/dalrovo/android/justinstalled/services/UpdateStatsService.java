package com.dalrovo.android.justinstalled.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import logging.LogTags;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.notifications.NotificationFactory;
import com.dalrovo.android.justinstalled.updates.Updatable;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppListManager;

/**
 * Service that refreshes app stats on a single background thread, one queued job per start request
 * whose action is START.
 */
public class UpdateStatsService extends Service implements Updatable {

    protected static boolean running = false;

    private Looper looper;

    private UpdateStatsService.StatsHandler handler;

    @Override
    public boolean isRunning() {
        return running;
    }

    protected void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a started service must call startForeground soon after starting, so this
            // runs in both onCreate and onStartCommand.
            startForeground( 106,
                    NotificationFactory.createForegroundNotification(
                            getApplicationContext(),
                            getString(R.string.jina_db_management),
                            R.drawable.icon_just_search_white_small
                    ));
        }

    }

    /**
     * Handler of the start requests queued by onStartCommand.
     */
    private final class StatsHandler extends Handler{

        public String action;

        public StatsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            action = msg.getData().getString("ACTION");
            // Comparing against the constant calls compareTo on the data value, so a null ACTION
            // throws here; onStartCommand only queues messages with a non-null action.
            if ("START".compareTo(msg.getData().getString("ACTION")) == 0) {
                Log.d(LogTags.TAG, String.format("UpdateStatsService.updateAppsStats: "));
                // Runs on the background HandlerThread, so the stats update does not block the
                // main thread.
                AppListManager.updateAppStats(getApplicationContext(), null);
                AppSettings.notifyStatsCalculated(getApplicationContext());
                // Stops only if no newer start request has arrived, so later queued requests still
                // run before the service ends.
                stopSelf(msg.arg1);
            }
        }




    }

    @Override
    public void onCreate() {
        showForegroundNotification();
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new StatsHandler(looper);

        // The flag is set false here and on every start and never set true, so isRunning always
        // reports false.
        running = false;
    }

    @Override
    public void onDestroy() {
        Log.d(LogTags.TAG, String.format("LoadDbService.onDestroy: "));
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();

        if (intent != null && intent.getAction() != null) {
            Log.d(LogTags.TAG, String.format("Update Stats service starting %d", startId));

            running = false;

            // For each start request, send a message to start a job and deliver the
            // start ID so we know which request we're stopping when we finish the job
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            Bundle bundle = new Bundle();
            bundle.putString("ACTION", intent.getAction());
            msg.setData(bundle);

            handler.sendMessage(msg);

            // If we get killed, after returning from here, restart
            return START_STICKY;
        } else {
            Log.d(LogTags.TAG, String.format("service not started, intent null"));
            Toast.makeText(this, "service not started, intent null", Toast.LENGTH_SHORT).show();
            // This returns the start id as the restart mode rather than a START_* constant.
            return startId;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void runUpdate(String... params) {
    }
}
