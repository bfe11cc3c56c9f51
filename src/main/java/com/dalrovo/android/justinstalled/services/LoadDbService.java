/*
 * Starts database load and refresh work and hosts a service whose lifecycle is forwarded to one
 * static DbLoader. Each of the four static starters compares referInfo with a fixed string and
 * throws UnsupportedOperationException on a mismatch. Each then carries a single action string,
 * INIT_DB, REFRESH_DB, REFRESH_DB_LIGHT or REFRESH_DB_LIGHT_O. On O and later the string goes to a
 * LoadDBServiceWorker as the "ACTION" input, and on older versions it is sent as the action of a
 * startService intent. onCreate, onStartCommand and onDestroy all delegate to the same DbLoader.
 */
package com.dalrovo.android.justinstalled.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.work.Data;

import com.dalrovo.android.justinstalled.services.workers.LoadDBServiceWorker;

import app.scrape.DbLoader;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import logging.LogTags;

public class LoadDbService extends Service {
    /**
     * Static and created when the class loads, so every service instance and releaseDb share this
     * one loader.
     */
    protected static DbLoader dbManager = new DbLoader();

    public static void releaseDb() {
        // The null check is on the field, but setFinished is called on the DbLoader class rather
        // than on this instance.
        if (dbManager != null)
            DbLoader.setFinished();
    }

    public static void startServiceLoadDb(Context context, String referInfo) {
        Log.v(LogTags.TAG, String.format("LoadDbService.startServiceLoadDb: "));

        // equals is called on the literal, so a null referInfo fails the check and throws instead
        // of causing a NullPointerException; nothing is queued on failure.
        if (!"axjkf".equals(referInfo))
            throw new UnsupportedOperationException("Refer invalid");

        Intent serviceIntent = new Intent(context, LoadDbService.class);
        serviceIntent.setAction("INIT_DB");

        // On O and later the intent built above is not sent; the same action string reaches the
        // worker through its input data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Data.Builder data = new Data.Builder();
            data.putString("ACTION", "INIT_DB");
            // All four starters use this one tag, so their requests can be looked up or cancelled
            // together through WorkManager.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LoadDBServiceWorker.class)
                    .setInputData(data.build())
                    .addTag("LOAD_DB_SERVICE_WORKER_INIT_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);

        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Same steps as startServiceLoadDb, carrying REFRESH_DB as the action.
     */
    public static void startServiceRefreshDb(Context context, String referInfo) {
        Log.v(LogTags.TAG, String.format("LoadDbService.startServiceRefreshDb: "));


        if (!"axjkf".equals(referInfo))
            throw new UnsupportedOperationException("Refer invalid");

        Intent serviceIntent = new Intent(context, LoadDbService.class);
        serviceIntent.setAction("REFRESH_DB");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Data.Builder data = new Data.Builder();
            data.putString("ACTION", "REFRESH_DB");
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LoadDBServiceWorker.class)
                    .setInputData(data.build())
                    .addTag("LOAD_DB_SERVICE_WORKER_INIT_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);

        } else {
            context.startService(serviceIntent);
        }
    }


    /**
     * Same steps as startServiceLoadDb, carrying REFRESH_DB_LIGHT as the action.
     */
    public static void startServiceRefreshMissedApps(Context context, String referInfo) {
        Log.v(LogTags.TAG, String.format("LoadDbService.startServiceRefreshMissedApps: "));

        if (!"axjkf".equals(referInfo))
            throw new UnsupportedOperationException("Refer invalid");

        Intent serviceIntent = new Intent(context, LoadDbService.class);
        serviceIntent.setAction("REFRESH_DB_LIGHT");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Data.Builder data = new Data.Builder();
            data.putString("ACTION", "REFRESH_DB_LIGHT");
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LoadDBServiceWorker.class)
                    .setInputData(data.build())
                    .addTag("LOAD_DB_SERVICE_WORKER_INIT_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);

        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Same steps as startServiceRefreshMissedApps, with the same log text; only the action
     * differs: REFRESH_DB_LIGHT_O.
     */
    public static void startServiceRefreshMissedAppsO(Context context, String referInfo) {
        Log.v(LogTags.TAG, String.format("LoadDbService.startServiceRefreshMissedApps: "));

        if (!"axjkf".equals(referInfo))
            throw new UnsupportedOperationException("Refer invalid");

        Intent serviceIntent = new Intent(context, LoadDbService.class);
        serviceIntent.setAction("REFRESH_DB_LIGHT_O");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Data.Builder data = new Data.Builder();
            data.putString("ACTION", "REFRESH_DB_LIGHT_O");
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LoadDBServiceWorker.class)
                    .setInputData(data.build())
                    .addTag("LOAD_DB_SERVICE_WORKER_INIT_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);

        } else {
            context.startService(serviceIntent);
        }
    }


    @Override
    public void onCreate() {
        Log.v(LogTags.TAG, String.format("LoadDbService.onCreate: "));

        // The loader is static, so this passes the current service instance to state that outlives
        // it.
        dbManager.onCreate(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The loader's return value decides the restart mode the system applies to this service.
        return dbManager.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(LogTags.TAG, String.format("LoadDbService.onDestroy: "));

        // Ends the shared loader's work for this service instance; the static field itself is
        // kept.
        dbManager.destroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
