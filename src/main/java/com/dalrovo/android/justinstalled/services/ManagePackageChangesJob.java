/*
 * Background worker that reads a package name, an action string and a replacing flag from its
 * input data, then passes them to the EventDispatcher singleton with the application context. It
 * reports success whatever the dispatcher does.
 */
package com.dalrovo.android.justinstalled.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import logging.LogTags;

import app.swipe.EventDispatcher;

@TargetApi(21)
public class ManagePackageChangesJob extends Worker {

    protected String action;
    protected String packageName;
    protected boolean replacing;

    public ManagePackageChangesJob(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.v(LogTags.TAG, String.format("ManagePackageChangesJob.doWork: "));

        // Missing keys give a null package name or action; replacing defaults to false.
        packageName = getInputData().getString("data");
        action = getInputData().getString("action");
        replacing = getInputData().getBoolean("replacing", false);

        EventDispatcher.getInstance().dispatchPackageChange(getApplicationContext(), packageName, action, replacing);

        // Success is returned after any dispatch that does not throw, so WorkManager does not
        // retry this work.
        return ListenableWorker.Result.success();
    }

}
