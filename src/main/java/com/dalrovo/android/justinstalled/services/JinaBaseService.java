/*
 * Runs a long-lived background service whose work is done by a BaseServiceDelegate, and keeps a
 * static reference to the live instance so other code can ask whether it is running. Callers start
 * it through startJinaBaseService. On Android O and later that method enqueues a one-time
 * BaseServiceWorker instead of starting the service directly. onCreate sets up the delegate before
 * publishing the instance, and onStartCommand starts the delegate. onDestroy unregisters the
 * delegate's screen receiver, clears the instance and quits the delegate's looper.
 */
package com.dalrovo.android.justinstalled.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dalrovo.android.justinstalled.services.workers.BaseServiceWorker;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import logging.LogTags;

public class JinaBaseService extends Service {

    /**
     * Set in onCreate, and cleared in onDestroy only while it still points at the object being
     * destroyed, so an older instance's teardown cannot erase a newer one.
     */
    private static JinaBaseService instance = null;
    protected final BaseServiceDelegate controller = new BaseServiceDelegate();

    public static boolean isRunning() {
        // Running means a live instance exists and its delegate also reports isCurrentPackage.
        return (instance != null) && instance.controller.isCurrentPackage();
    }

    public static void startJinaBaseService(Context context) {
        Log.v(LogTags.TAG, String.format("JinaBaseService.startService: "));
        Intent serviceIntent = new Intent(context, JinaBaseService.class);
        serviceIntent.setAction("START");

        // On O and later the START intent is built but never sent; only the tagged worker request
        // is enqueued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BaseServiceWorker.class)
                    .addTag("BASE_SERVICE_WORKER_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);

        } else {
            context.startService(serviceIntent);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LogTags.TAG, String.format("JinaBaseService.onBind: "));
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change makes the delegate re-evaluate the package its monitor reports as
        // in the foreground, passing true.
        controller.evaluatePackage(controller.monitor.getForegroundPackage(this), true);
    }

    @Override
    public void onCreate() {
        Log.d(LogTags.TAG, String.format("JinaBaseService.onCreate: "));
        controller.create(this);
        // Published only after controller.create(this) has returned, so isRunning on this thread
        // never reaches a delegate that has not been created.
        instance = this;
    }

    @Override
    public void onDestroy() {
        Log.d(LogTags.TAG, String.format("JinaBaseService.onDestroy: "));

        // unregisterReceiver throws if the receiver was never registered; the exception is
        // swallowed so the instance is still cleared and the looper still quit.
        try {
            unregisterReceiver(controller.screenReceiver);
        } catch (Exception ignored) {
        }
        if (instance == this) {
            instance = null;
        }
        controller.looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LogTags.TAG, String.format("JinaBaseService.onStartCommand: "));

        controller.start();

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again.
        return START_STICKY;
    }


}
