package com.dalrovo.android.justinstalled.scraping.jobs;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalrovo.android.justinstalled.scraping.ChangelogScraper;

import app.folders.ChangelogNotificationHelper;
import app.scraper.AppDetails;
import logging.LogTags;

import java.util.ArrayList;

/**
 * Checks every monitored, not paused app against its store page. Each record gets the values
 * found; when input "notify" is set and at least one app has an update not reported before, the
 * "updates found" notification is posted.
 */
public class UpdatesCheckerJob extends Worker {

    public UpdatesCheckerJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean notify = getInputData().getBoolean("notify", false);
        Log.v(LogTags.TAG, String.format("UpdatesCheckerJob.doWork: notify %b", notify));

        int newUpdates = 0;
        // The keys are copied first, since the records are rewritten while looping.
        ArrayList<String> pnames = new ArrayList<>(context.getSharedPreferences("upd_monitor_pref", 0).getAll().keySet());
        for (String pname : pnames) {
            if (isStopped()) {
                break;
            }
            ChangelogScraper.MonitoredApp monitoredApp = ChangelogScraper.MonitoredApp.readFromPreference(context, pname);
            if (monitoredApp == null || monitoredApp.isPaused) {
                continue;
            }
            AppDetails details = ChangelogScraper.queryGoogleDetails(pname);
            if (details == null) {
                continue;
            }
            ChangelogScraper.UpdateStatus status = monitoredApp.checkUpdates(details);
            Log.d(LogTags.TAG, String.format("UpdatesCheckerJob.doWork: %s %s", pname, status));
            if (status == ChangelogScraper.UpdateStatus.NEW_UPDATE) {
                newUpdates++;
            }
            ChangelogScraper.MonitoredApp.updatePreferences(context, pname, details);
        }

        if (notify && newUpdates > 0) {
            ChangelogNotificationHelper.showUpdateNotification(context);
        }
        return Result.success();
    }
}
