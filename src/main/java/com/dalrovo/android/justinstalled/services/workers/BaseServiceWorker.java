/*
 * WorkManager worker that builds a BaseServiceDelegate with the application context and starts
 * foreground monitoring.
 */
package com.dalrovo.android.justinstalled.services.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import com.dalrovo.android.justinstalled.services.BaseServiceDelegate;
import logging.LogTags;

public class BaseServiceWorker extends Worker {
    public BaseServiceWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @Override
    public Result doWork() {
        Log.v(LogTags.TAG, String.format("BaseServiceWorker.doWork: "));
        // Success is reported straight after start; the monitor and the HandlerThread made by
        // create keep running after doWork returns, as nothing here stops them.
        final BaseServiceDelegate delegate = new BaseServiceDelegate();
        delegate.create(getApplicationContext());
        delegate.start();

        return Result.success();
    }
}
