package com.dalrovo.android.justinstalled.scraping.jobs;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalrovo.android.justinstalled.scraping.ChangelogScraper;

import app.scraper.AppDetails;
import logging.LogTags;

/**
 * Reads the store page of one monitored app (input "pname") and stores the version, date and
 * changelog found there in its monitoring record. No notification is posted.
 */
public class SingleUpdateCheckerJob extends Worker {

    public SingleUpdateCheckerJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        String pname = getInputData().getString("pname");
        Log.v(LogTags.TAG, String.format("SingleUpdateCheckerJob.doWork: %s", pname));
        if (pname == null) {
            return Result.failure();
        }

        AppDetails details = ChangelogScraper.queryGoogleDetails(pname);
        // No page (network error or no store entry): the check is tried again later.
        if (details == null) {
            return Result.retry();
        }
        ChangelogScraper.MonitoredApp.updatePreferences(getApplicationContext(), pname, details);
        return Result.success();
    }
}
