/*
 * Runs a DbLoader from WorkManager with the ACTION string taken from the worker's input data.
 */
package com.dalrovo.android.justinstalled.services.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import app.scrape.DbLoader;
import logging.LogTags;

public class LoadDBServiceWorker extends Worker {
    private String action;

    public LoadDBServiceWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // getString yields null when the input has no ACTION key, and the value is passed on
        // unchanged.
        action = workerParams.getInputData().getString("ACTION");
    }


    @Override
    public Result doWork() {

        Log.v(LogTags.TAG, String.format("LoadDBServiceWorker.doWork: "));
        DbLoader loader = new DbLoader();
        loader.onCreate(null);
        loader.handleStart(action, 0, 0);

        return Result.success();
    }
}
