/*
 * Queues scrape requests for market data and runs them in an IntentService that delegates the work
 * to a MarketScraperDelegate. Each static starter checks referInfo, sets the static
 * MarketScraperDelegate.scraping flag and builds an intent holding the action and extras. On O and
 * later that intent is stored as a URI string under "INTENT" for a MarketScraperServiceWorker;
 * otherwise it goes to startService. Inside the service, onStartCommand registers the delegate's
 * stop receiver before IntentService queues the intent. onHandleIntent then passes each non-null
 * intent to the delegate on the worker thread.
 */
package com.dalrovo.android.justinstalled.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;

import com.dalrovo.android.justinstalled.services.workers.MarketScraperServiceWorker;
import com.dalrovo.android.justinstalled.dto.PrefsManager;

import app.scrape.MarketScraperDelegate;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import logging.LogTags;

import java.util.ArrayList;

public class MarketScraperIntentService extends IntentService {
    /**
     * One delegate per service instance; onCreate creates it and onDestroy destroys it.
     */
    public final MarketScraperDelegate scraper = new MarketScraperDelegate();

    public MarketScraperIntentService() {
        super("MarketScraperIntentService");
    }

    /**
     * Queues a scrape of all apps, unless scraping is disabled by the global preference.
     *
     * @param context
     */
    public static void startActionScrapeAll(Context context, String referInfo) {
        // The refer check comes before the disabled check, so a wrong referInfo throws even while
        // scraping is globally disabled.
        if (!"axjkf".equals(referInfo))
            throw new UnsupportedOperationException("Refer invalid");
        // When disabled, the method returns before the finished flag or the scraping state is
        // changed.
        if (PrefsManager.globalScrapeDisabled) {
            Log.d(LogTags.TAG, String.format("MarketScraperIntentService.startActionScrapeOne: DISABLED by global pref"));
            return;
        }
        // Clears the "scrape_all_finished" temp flag before the scrape is queued.
        PrefsManager.saveTempFlag(context, "scrape_all_finished", false);
        // Marked as scraping when the request is queued, before any work has run.
        MarketScraperDelegate.scraping = true;
        Intent serviceIntent = new Intent(context, MarketScraperIntentService.class);
        serviceIntent.setAction("com.dalrovo.android.justinstalled.action.SCRAPE_ALL");
        serviceIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_REFER", referInfo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Data.Builder data = new Data.Builder();
            // Data holds only primitive and string values, so the whole intent travels as its URI
            // form.
            data.putString("INTENT", serviceIntent.toUri(0));
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MarketScraperServiceWorker.class)
                    .setInputData(data.build())
                    .addTag("MARKET_SCRAPER_SERVICE_WORKER_INIT_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);

        } else {
            context.startService(serviceIntent);
        }

    }

    /**
     * Queues a scrape of the given package names.
     *
     * @param context
     */
    public static void startActionScrapeBatch(Context context,
                                              ArrayList<String> pnamesList,
                                              String referInfo,
                                              boolean justAuthor,
                                              boolean force) {
        if (!"axjkf".equals(referInfo))
            throw new UnsupportedOperationException("Refer invalid");
        // Unlike startActionScrapeAll, this path has no global-disable check and does not touch
        // the finished flag.
        MarketScraperDelegate.scraping = true;
        Intent serviceIntent = new Intent(context, MarketScraperIntentService.class);
        serviceIntent.setAction("com.dalrovo.android.justinstalled.action.SCRAPE_BATCH");
        serviceIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_FORCE", force);
        serviceIntent.putStringArrayListExtra("com.dalrovo.android.justinstalled.extra.PAR_PNAMES_LIST", pnamesList);
        serviceIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_REFER", referInfo);

        // The author-only extra is added only when true; otherwise it is absent.
        if (justAuthor) {
            serviceIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_AUTHOR_ONLY", true);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Data.Builder data = new Data.Builder();
            data.putString("INTENT", serviceIntent.toUri(0));
            // toUri drops list extras, so the package names travel beside the intent
            data.putStringArray("com.dalrovo.android.justinstalled.extra.PAR_PNAMES_LIST", pnamesList.toArray(new String[0]));
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MarketScraperServiceWorker.class)
                    .setInputData(data.build())
                    .addTag("MARKET_SCRAPER_SERVICE_WORKER_INIT_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);

        } else {
            context.startService(serviceIntent);

        }

        // pnamesList must not be null: its size is read here, and on O and later it is also
        // converted to an array.
        Log.d(LogTags.TAG, String.format("MarketScraperIntentService.startActionScrapeBatch: size=%d, authorOnly = %s", pnamesList.size(), justAuthor));

    }

    /**
     * Queues a scrape of a single package.
     *
     * @param context
     */
    public static void startScrapeOne(Context context, String pname, int marketCode, String referInfo) {
        // Both justAuthor and force default to false.
        startScrapeOneWithFlags(context, pname, marketCode, referInfo, false, false);
    }

    /**
     * Queues a scrape of a single package with the author-only and force flags.
     *
     * @param context
     */
    public static void startScrapeOneWithFlags(Context context,
                                               String pname,
                                               int marketCode,
                                               String referInfo,
                                               boolean justAuthor,
                                               boolean force) {
        if (!"axjkf".equals(referInfo))
            throw new UnsupportedOperationException("Refer invalid");
        MarketScraperDelegate.scraping = true;
        Intent serviceIntent = new Intent(context, MarketScraperIntentService.class);
        serviceIntent.setAction("com.dalrovo.android.justinstalled.action.SCRAPE_ONE");
        serviceIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_FORCE", force);
        serviceIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_PNAME", pname);
        serviceIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_MARKET_CODE", marketCode);
        serviceIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_REFER", referInfo);

        if (justAuthor) {
            serviceIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_AUTHOR_ONLY", true);

        }

        // All extras here are strings, ints or booleans, which toUri(0) keeps, so unlike the batch
        // path nothing is sent beside the URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Data.Builder data = new Data.Builder();
            data.putString("INTENT", serviceIntent.toUri(0));
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MarketScraperServiceWorker.class)
                    .setInputData(data.build())
                    .addTag("MARKET_SCRAPER_SERVICE_WORKER_INIT_TAG")
                    .build();
            WorkManager.getInstance(context).enqueue(request);

        } else {
            context.startService(serviceIntent);

        }

        Log.d(LogTags.TAG, String.format("MarketScraperIntentService.startActionScrapeOne: %s, authorOnly = %s", pname, justAuthor));

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate runs first, so the IntentService worker thread exists before the delegate
        // is created.
        scraper.create();
    }

    @Override
    public void onDestroy() {
        // The delegate is destroyed before super.onDestroy stops the IntentService worker looper.
        scraper.destroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true/* removeNotification */);
        super.onDestroy();
    }

    /**
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped, not handed to the delegate.
        if (intent != null)
            scraper.handleIntent(intent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop receiver is registered for every start command before super queues the intent
        // for onHandleIntent.
        scraper.registerStopReceiver(intent, flags, startId);
        return super.onStartCommand(intent, flags, startId);
    }

}
