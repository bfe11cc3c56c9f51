/*
 * Job service whose start shows the overlay notification with id 221 on the calling thread and
 * returns false, which tells the scheduler no work is still running. onStopJob returns false too,
 * so an interrupted job is not rescheduled.
 */
package com.dalrovo.android.justinstalled.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import app.folders.NotificationHelper;

import logging.LogTags;

public class OverlayNotificationUpdaterService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.v(LogTags.TAG, String.format("OverlayNotificationUpdaterService.onStartJob"));
        NotificationHelper.showOverlayNotificationWithId(this, 221);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.v(LogTags.TAG, String.format("OverlayNotificationUpdaterService.onStopJob: "));
        return false;
    }
}
