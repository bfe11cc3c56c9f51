/*
 * Runs a MarketScraperDelegate from WorkManager on an intent rebuilt from the URI stored under
 * INTENT. Any package-name list in the input data is copied into that intent first.
 */
package com.dalrovo.android.justinstalled.services.workers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import logging.LogTags;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import app.scrape.MarketScraperDelegate;

public class MarketScraperServiceWorker extends Worker {
    private String action;
    private Intent intent;

    public MarketScraperServiceWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        action = workerParams.getInputData().getString("ACTION");
        try {
            intent = Intent.parseUri(workerParams.getInputData().getString("INTENT"), 0);
            // a batch's package names come beside the intent, as its URI cannot hold a list
            String[] pnames = workerParams.getInputData().getStringArray("com.dalrovo.android.justinstalled.extra.PAR_PNAMES_LIST");
            // The list extra is added only when the input holds it; if parseUri throws, this step
            // is skipped and intent stays null.
            if (pnames != null) {
                intent.putStringArrayListExtra("com.dalrovo.android.justinstalled.extra.PAR_PNAMES_LIST", new ArrayList<>(Arrays.asList(pnames)));
            }
        } catch (URISyntaxException ex) {
            Log.e(LogTags.TAG, "Error in MarketScraperServiceWorker", ex);
        }
    }


    @Override
    public Result doWork() {

        Log.v(LogTags.TAG, String.format("MarketScraperServiceWorker.doWork: "));
        // A fresh delegate is made on each run, with both start numbers passed as 0; no failure
        // result is ever returned, and success follows once handleIntent returns.
        final MarketScraperDelegate delegate = new MarketScraperDelegate();
        delegate.create();
        delegate.registerStopReceiver(intent, 0, 0);
        delegate.handleIntent(intent);

        return Result.success();
    }
}
