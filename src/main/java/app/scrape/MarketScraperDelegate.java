/*
 * Looks up market categories for installed apps and writes the results to the local database,
 * either for every app in one pass or for one or a list of package names. handleIntent is the
 * entry point: each action string selects scrapeOne, startScrapeAll or a notification change, and
 * the receiver registered by registerStopReceiver feeds the same method. Each lookup result can
 * create automatic category tags and updates the stored app record. Results go out as broadcasts
 * restricted to the app's package, and progress shows in a notification with id 106. The static
 * forceStop flag connects the stop receiver with a running full pass, which checks it around every
 * lookup. create must run before any method that uses notifier, and registerStopReceiver before
 * destroy.
 */
package app.scrape;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.MapDefaults;
import com.dalrovo.android.justinstalled.utils.NotificationMessages;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.UsageCounter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.folders.NotificationHelper;

import app.scraper.AppType;
import app.scraper.MarketScraper;
import app.scraper.ScrapeResult;
import logging.LogTags;

/**
 * Holds no per-app state between calls except the notification builder; the two static flags are
 * shared by every instance, so a stop request reaches whichever instance is running a full pass.
 */
public class MarketScraperDelegate {
    /**
     * Chooses the notification title and text in buildNotification; SCRAPE_RESET and SCRAPE_ONE
     * get the analysis title, the other modes the database-management title.
     */
    public enum ScrapeMode {FIRST_SCRAPE, SCRAPE_RESUMED, SCRAPE_RESET, SCRAPE_ONE};

    /**
     * Assigned only in create, so every method that posts or cancels notification 106 through it
     * needs create to have run first.
     */
    public NotificationManagerCompat notifier;
    /**
     * Built lazily by buildNotification or showStopConfirmation and then reused, so the title
     * chosen by the first caller stays on later notifications.
     */
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Set by the STOP_SCRAPE action and by destroy; runScrapeAll reads it before and after each
     * lookup and clears it when it finishes.
     */
    public static boolean forceStop = false;

    public static boolean scraping = false;

    /**
     * Must be called before handleIntent or any send method, since those dereference notifier.
     */
    public void create() {
        Log.v(LogTags.TAG, String.format("MarketScraperDelegate.create: "));

        notifier = NotificationManagerCompat.from(getContext());
    }

    /**
     * Sets forceStop so an in-progress full pass exits at its next check, then removes the
     * progress notification. unregisterReceiver needs the receiver to be registered, so
     * registerStopReceiver must have run earlier.
     */
    public void destroy() {
        Log.d(LogTags.TAG, String.format("MarketScraperDelegate destroy: "));

        forceStop = true;
        scraping = false;
        notifier.cancel(106);

        getContext().unregisterReceiver(mStopScraperReceiver);
    }

    public Context getContext() {
        return JustInstalledApplication.getInstance();
    }

    /**
     * Marks the scrape as running before any work; sendScrapeFinished clears the mark on each
     * return path of runScrapeAll. A full scrape first runs assignPreloaded.
     */
    public void startScrapeAll(boolean fullScrape) {
        PrefsManager.scrapeRunning = true;
        if (fullScrape) {
            assignPreloaded();
        }
        runScrapeAll(fullScrape);
    }

    /**
     * Walks every installed (or only launchable) app, does up to two market lookups per app, turns
     * found categories into automatic tags, saves the app record and broadcasts progress. After a
     * lookup, once the remote lookup count reaches the limit, appScraped turns false and is passed
     * to every later lookup. Network or quota failures end the whole pass early with a failure
     * broadcast.
     */
    public void runScrapeAll(boolean fullScrape) {
        boolean appScraped = true;
        ScrapeResult scrapeResult = new ScrapeResult();
        // Filled batch by batch below and then passed to every lookup, so lookups can use
        // prefetched data rather than fetching each package alone.
        HashMap memoryCache = new HashMap<>();
        // This is a static counter, reset at the start of each full run. MarketScraper raises it
        // for each remote lookup.
        AppSettings.pendingCount = 0;
        // The preference holds a string, so a non-numeric value falls back to the default. The
        // default of 25 caps how many apps may be pending remote lookup off wifi.
        int maxScrapingApps;
        // For example, a stored value of "40" gives 40, and "abc" fails parsing and gives 25.
        try {
            maxScrapingApps = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("remote_scraping_limit", "25"));
        } catch (NumberFormatException e) {
            maxScrapingApps = 25;
        }

        // Any failure while reading connectivity is only logged, which leaves the preference limit
        // in place.
        try {
            ConnectivityManager connManager =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // no limit on remote lookups while on wifi
            if (mWifi.isConnected()) {
                maxScrapingApps = Integer.MAX_VALUE;
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Unable to check wifi connection", e);
        }

        List<InstalledAppInfo> installedApps = null;
        try {
            // The flag widens the pass from launchable apps to all installed apps.
            if (PrefsManager.scrapeNotLaunchable) {
                installedApps = DatabaseHelper.getAllInstalledAppsInfo(getContext(), true);
            } else {
                installedApps = DatabaseHelper.getAllLaunchableAppsInfo(getContext(), null, true);
            }
            List<String> currAppPackages = new ArrayList<>();
            for (InstalledAppInfo info : installedApps) {
                currAppPackages.add(info.getPackageName());
            }
            // prefetch market data in batches of 50 packages
            for (int i = 0; i < currAppPackages.size(); i += 50) {
                List<String> batch = currAppPackages.subList(i, Math.min(i + 50, currAppPackages.size() - 1));
                memoryCache = MapDefaults.getMapOrDefault(batch, memoryCache);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error during scrapeALL ", e);
            sendScrapeFinished(false, scrapeResult.status);
            return;
        }
        int totalApps = installedApps.size();
        // Reset here and set again below whenever a result is invalid, so after the pass it shows
        // whether any app in this run gave an invalid result.
        JustInstalledApplication.updateChecked = false;
        int currApp = 0;

        for (InstalledAppInfo appInfo : installedApps) {
            // Checked before the lookup so a stop request skips the next network call, and again
            // after it so a result that arrives after the stop is not written.
            if (forceStop) {
                Log.d(LogTags.TAG, "MarketScraperDelegate force stop!");
                break;
            }
            currApp++;
            // The first lookup always uses store code 1.
            scrapeResult = MarketScraper.lookupAppInfo(getContext(), 1, appInfo.getPackageName(), appScraped, memoryCache);
            if (forceStop) {
                break;
            }
            // The second lookup uses the app's own store origin code. It happens when the first
            // lookup found nothing, or when it found the app without a category and the origin
            // code is not 1, 0 or -1. For example, an app with origin code 0 is looked up again
            // only if the first lookup found nothing.
            if (!scrapeResult.isFound() || (scrapeResult.category == null && appInfo.getStoreOriginCode() != 1 && appInfo.getStoreOriginCode()!=0 && appInfo.getStoreOriginCode()!=-1) ) {
                scrapeResult = MarketScraper.lookupAppInfo(getContext(), appInfo.getStoreOriginCode(), appInfo.getPackageName(), appScraped,memoryCache);
            }
            PersonalTags categoryTag = null;
            // A tag is made only when auto tags are enabled and the result is found, has a
            // category and is not flagged NOT_FOUND. Games get a red tag and everything else a
            // blue one.
            if ((!PrefsManager.disableAutoTags && scrapeResult.isFound() && !AppUtils.isNullOrEmpty(scrapeResult.category)) && scrapeResult.status != ScrapeResult.ScrapeStatus.NOT_FOUND) {
                try {
                    categoryTag = new PersonalTags(scrapeResult.category);
                    categoryTag.setTagColor(scrapeResult.getAppType() == AppType.GAME ? Color.RED : Color.BLUE);
                    categoryTag.setTagIcon(AppUtils.getDefaultCatIconBytes(getContext(), scrapeResult.category));
                    categoryTag.setAutomatic(true);
                    // createPersonalTag returns the instance to link apps to, which replaces the
                    // local object so the later createInstalledAppTag call gets the stored tag.
                    categoryTag = DatabaseHelper.createPersonalTag(getContext(), categoryTag, true);
                } catch (SQLException e) {
                    Log.e(LogTags.TAG, "Error in handleActionScrapeAll_Local", e);
                }
            }

            PersonalTags categoryTwoTag = null;
            // Gated on categoryEngTwo being present, while the tag name and icon come from
            // categoryTwo.
            if ((!PrefsManager.disableAutoTags && scrapeResult.isFound() && !AppUtils.isNullOrEmpty(scrapeResult.categoryEngTwo)) && scrapeResult.status != ScrapeResult.ScrapeStatus.NOT_FOUND) {
                try {
                    categoryTwoTag = new PersonalTags(scrapeResult.categoryTwo);
                    categoryTwoTag.setTagColor(scrapeResult.getAppType() == AppType.GAME ? Color.RED : Color.BLUE);
                    categoryTwoTag.setTagIcon(AppUtils.getDefaultCatIconBytes(getContext(), scrapeResult.categoryTwo));
                    categoryTwoTag.setAutomatic(true);
                    categoryTwoTag = DatabaseHelper.createPersonalTag(getContext(), categoryTwoTag);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in handleActionScrapeOne", e);
                }
            }

            // Marks that at least one result was invalid, unless the result was NOT_FOUND or the
            // user turned the warning off.
            if (!scrapeResult.isValid() && scrapeResult.status != ScrapeResult.ScrapeStatus.NOT_FOUND && ! PrefsManager.disableNoScrapeWarning) {
                JustInstalledApplication.updateChecked = true;
            }

            // isFound and status are checked separately: a found result can still carry NOT_FOUND,
            // which marks the app as not to be scraped again instead of applying data.
            if (scrapeResult.isFound()) {
                if (scrapeResult.status == ScrapeResult.ScrapeStatus.NOT_FOUND) {
                    appInfo.setDontScrape(true);
                } else {
                    if (!PrefsManager.disableAutoTags) {
                        // Market category is written only when auto tags are on, so with them off
                        // an existing category is kept.
                        appInfo.setMarketCategory(scrapeResult.category);
                    }
                    // Author is kept unless the result's author is empty or the "#n/a#" marker.
                    if (!AppUtils.isNullOrEmpty(scrapeResult.author) && !AppUtils.equals(scrapeResult.author,"#n/a#")) {
                        appInfo.setAuthor(scrapeResult.author);
                    }
                    // The result's score goes into the price field and its url into the currency
                    // field.
                    appInfo.setPrice(scrapeResult.score);
                    appInfo.setCurrency(scrapeResult.url);
                    appInfo.setIsGame(scrapeResult.getAppType() == AppType.GAME);

                    if (categoryTag!=null) {
                        DatabaseHelper.createInstalledAppTag(getContext(), appInfo, categoryTag, true);
                    }
                    if (categoryTwoTag!=null) {
                        DatabaseHelper.createInstalledAppTag(getContext(), appInfo, categoryTwoTag, true);
                    }
                    // Progress uses the 1-based position, so the 30th of 120 apps shows 30 of 120.
                    sendAppScrapedNotification(appInfo.getAppName(), appInfo.getMarketCategory(), scrapeResult.appType, appInfo.getPrice(), totalApps, currApp);
                }
                // Runs for both found branches, so a NOT_FOUND app keeps its don't-scrape mark
                // across runs.
                DatabaseHelper.getHelper(getContext()).getDaoInstalledAppInfoRuntime().update(appInfo);
            } else {
                // These two statuses stop the whole pass with a failure broadcast;
                // scrape_all_finished is not saved on this path. Any other not-found result skips
                // only this app.
                if (scrapeResult.status == ScrapeResult.ScrapeStatus.LIMIT_EXCEEDED || scrapeResult.status == ScrapeResult.ScrapeStatus.NETWORK_ERROR) {
                    sendScrapeFinished(false, scrapeResult.status);
                    scraping = false;
                    return;
                }
                Log.d(LogTags.TAG, "Skipped category for " + appInfo.getAppName());
            }
            // For example, with a limit of 25, once pendingCount reaches 25 every later lookup in
            // this pass gets appScraped false; on wifi the limit is Integer.MAX_VALUE, so this
            // does not happen.
            if (AppSettings.pendingCount >= maxScrapingApps) {
                appScraped = false;
            }
        }
        // The finished flag is saved only for a pass that no stop request cut short.
        if (!forceStop) {
            PrefsManager.saveTempFlag(getContext(), "scrape_all_finished", true);
        }

        // Success with no status needs both the count under the limit and appScraped still true.
        // Once the limit was reached, the broadcast carries INTERNAL_LIMIT_EXCEEDED instead.
        if (AppSettings.pendingCount < maxScrapingApps && appScraped) {
            sendScrapeFinished(true, null);
        } else {
            sendScrapeFinished(true, ScrapeResult.ScrapeStatus.INTERNAL_LIMIT_EXCEEDED);
        }
        scraping = false;
        // Cleared so the next pass does not stop at its first check.
        forceStop = false;
    }

    /**
     * Scrapes one package and applies the result to every stored record with that package name,
     * then returns the result to the caller. Lookups here get no shared cache. If the database
     * holds no record for the package, nothing is broadcast, though tags may already have been
     * created.
     */
    public ScrapeResult scrapeOne(String packageName, int store, boolean isAuthorOnly, boolean isForceScrape) {
        boolean appScraped = true;
        ScrapeResult scrapeResult;
        JustInstalledApplication.updateChecked = false;
        try {
            // Store code 1 comes first, as in the full pass; the given store is tried only when
            // that finds nothing or no category, and only if the store is neither 1 nor -1.
            scrapeResult = MarketScraper.lookupAppInfoFull(getContext(), 1, packageName, appScraped, false, isForceScrape, null);
            if (!scrapeResult.isFound() || scrapeResult.category == null) {
                if(store != 1 && store!=-1) {
                    scrapeResult = MarketScraper.lookupAppInfoFull(getContext(), store, packageName, appScraped, false, isForceScrape, null);
                }
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in handleActionScrapeOne", e);
            scrapeResult = new ScrapeResult();
            scrapeResult.found = false;
            scrapeResult.status = ScrapeResult.ScrapeStatus.NETWORK_ERROR;
            scraping = false;
            return scrapeResult;
        }

        if (!scrapeResult.isValid() && scrapeResult.status != ScrapeResult.ScrapeStatus.NOT_FOUND && ! PrefsManager.disableNoScrapeWarning) {
            JustInstalledApplication.updateChecked = true;
        }

        PersonalTags categoryTag = null;
        // isAuthorOnly suppresses every category change: no tags here, and below only the author
        // is written.
        if ((!isAuthorOnly && !PrefsManager.disableAutoTags && scrapeResult.isFound() && !AppUtils.isNullOrEmpty(scrapeResult.category)) && scrapeResult.status != ScrapeResult.ScrapeStatus.NOT_FOUND) {
            try {
                categoryTag = new PersonalTags(scrapeResult.category);
                categoryTag.setTagColor(scrapeResult.getAppType() == AppType.GAME ? Color.RED : Color.BLUE);
                categoryTag.setTagIcon(AppUtils.getDefaultCatIconBytes(getContext(), scrapeResult.category));
                categoryTag.setAutomatic(true);
                categoryTag = DatabaseHelper.createPersonalTag(getContext(), categoryTag);

                // Nested so that a live-folder failure leaves the created tag in place. A folder
                // is made only when none exists yet for this tag's id, so repeated scrapes of the
                // same category do not make duplicates.
                try {
                    if (PrefsManager.alwaysCreateLiveFolders) {
                        Folders folder = DatabaseHelper.findLiveFolder(getContext(), Folders.FOLDER_TYPE.TAG, categoryTag.getId());
                        if (folder==null) {DatabaseHelper.convertTagToLiveFolder(getContext(), categoryTag, null);}
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in handleActionScrapeOne", e);
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in handleActionScrapeOne", e);
            }
        }

        PersonalTags categoryTwoTag = null;
        if ((!isAuthorOnly && !PrefsManager.disableAutoTags && scrapeResult.isFound() && !AppUtils.isNullOrEmpty(scrapeResult.categoryEngTwo)) && scrapeResult.status != ScrapeResult.ScrapeStatus.NOT_FOUND) {
            try {
                categoryTwoTag = new PersonalTags(scrapeResult.categoryTwo);
                categoryTwoTag.setTagColor(scrapeResult.getAppType() == AppType.GAME ? Color.RED : Color.BLUE);
                categoryTwoTag.setTagIcon(AppUtils.getDefaultCatIconBytes(getContext(), scrapeResult.categoryTwo));
                categoryTwoTag.setAutomatic(true);
                categoryTwoTag = DatabaseHelper.createPersonalTag(getContext(), categoryTwoTag);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in handleActionScrapeOne", e);
            }
        }

        List<InstalledAppInfo> matchedApps = DatabaseHelper.getInstalledAppInfo(getContext(), packageName);
        for (InstalledAppInfo appInfo : matchedApps) {
            if (scrapeResult.isFound()) {
                // Applies the result when its status is not NOT_FOUND and, for a WAS_PRELOADED
                // result, only if the app has no market category yet, so preloaded data never
                // overwrites an existing category.
                if ((scrapeResult.status != ScrapeResult.ScrapeStatus.NOT_FOUND) && (scrapeResult.status != ScrapeResult.ScrapeStatus.WAS_PRELOADED || AppUtils.isNullOrEmpty(appInfo.getMarketCategory()))) {
                    if (appInfo != null) {
                        if (!isAuthorOnly && !PrefsManager.disableAutoTags) {
                            appInfo.setMarketCategory(scrapeResult.category);
                        }
                        if (!AppUtils.isNullOrEmpty(scrapeResult.author) && !AppUtils.equals(scrapeResult.author,"#n/a#")) {
                            appInfo.setAuthor(scrapeResult.author);
                        }
                        if (!isAuthorOnly) {
                            appInfo.setPrice(scrapeResult.score);
                            appInfo.setCurrency(scrapeResult.url);
                            appInfo.setIsGame(scrapeResult.getAppType() == AppType.GAME);

                            if (categoryTag!=null) {
                                DatabaseHelper.createInstalledAppTag(getContext(), appInfo, categoryTag, true);
                            }
                            if (categoryTwoTag!=null) {
                                DatabaseHelper.createInstalledAppTag(getContext(), appInfo, categoryTwoTag, true);
                            }
                        }
                    }
                    // Reports the result's own category and score, not the values stored on the
                    // record.
                    sendAppScrapedNotification(appInfo != null ? appInfo.getAppName() : packageName, scrapeResult.category, scrapeResult.appType, scrapeResult.score, 1, 1);
                    sendScrapeOneResult(true, scrapeResult.category, scrapeResult.appType, scrapeResult.score);
                } else {

                    if (appInfo != null) {
                        appInfo.setDontScrape(true);
                        if (AppUtils.isNullOrEmpty(scrapeResult.author)) {
                            appInfo.setAuthorNotAvailabel();
                        } else {
                            appInfo.setAuthor(scrapeResult.author);
                        }
                    }

                    sendScrapeOneError(false, scrapeResult.status);
                }
                if (appInfo != null) {
                    // Saved in both branches so the don't-scrape mark or the new data persists;
                    // continue then skips the not-found reporting below.
                    DatabaseHelper.updateInstalledAppInfo(getContext(), appInfo, true);
                }
                continue;
            }
            // Only for results that were not found at all: reports no category, an APP type and a
            // zero score, then an error with the result's status.
            sendAppScrapedNotification(appInfo != null ? appInfo.getAppName() : packageName, null, AppType.APP, 0.0f, 1, 1);
            sendScrapeOneError(false, scrapeResult.status);
        }
        scraping = false;
        return scrapeResult;
    }

    /**
     * Dispatches on the intent action. The scrape actions run only when the PAR_REFER extra equals
     * the value compared here; any other value throws UnsupportedOperationException. A null intent
     * or an unknown action does nothing.
     */
    public void handleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalrovo.android.justinstalled.action.SCRAPE_ONE".equals(action)) {
                final String pName = intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_PNAME");
                // -1 is the default store code, which in scrapeOne also skips the second-store
                // lookup.
                final int storeCode = intent.getIntExtra("com.dalrovo.android.justinstalled.extra.PAR_MARKET_CODE", -1);
                final String refer = intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_REFER");
                final boolean isAuthorOnly = intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_AUTHOR_ONLY", false);
                final boolean isForceScrape = intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_FORCE", false);

                if ("axjkf".equals(refer)) {
                    // Cleared before the scrape so a stop left over from an earlier run does not
                    // apply.
                    forceStop = false;
                    scrapeOne(pName, storeCode, isAuthorOnly, isForceScrape);
                    if (!PrefsManager.disableAutoTags) {
                        // After the scrape, an app that is still untagged triggers the
                        // untagged-apps notification; with auto tags disabled no check is made.
                        if (!DatabaseHelper.isAppTagged(null, pName, false, !PrefsManager.scrapeNotLaunchable)) {
                            showUntaggedAppsNotification();
                        }
                    }
                } else {
                    throw new UnsupportedOperationException("Refer invalid");
                }
            } else if ("com.dalrovo.android.justinstalled.action.SCRAPE_BATCH".equals(action)) {
                final ArrayList<String> pNames = intent.getStringArrayListExtra("com.dalrovo.android.justinstalled.extra.PAR_PNAMES_LIST");
                final int storeCode = intent.getIntExtra("com.dalrovo.android.justinstalled.extra.PAR_MARKET_CODE", -1);
                final String refer = intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_REFER");
                final boolean isAuthorOnly = intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_AUTHOR_ONLY", false);
                final boolean isForceScrape = intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_FORCE", false);

                if ("axjkf".equals(refer)) {
                    forceStop = false;
                    // Collects whether any package stayed untagged so the notification appears
                    // once after the loop, not once per app.
                    boolean scrapeUntaggedApps = false;
                    for (String pName : pNames) {
                        scrapeOne(pName, storeCode, isAuthorOnly, isForceScrape);
                        if (!PrefsManager.disableAutoTags) {
                            if (PrefsManager.disableAutoTags || !DatabaseHelper.isAppTagged(null, pName, false, !PrefsManager.scrapeNotLaunchable)) {
                                scrapeUntaggedApps = true;
                            }
                        }
                    }
                    if (scrapeUntaggedApps) {
                        showUntaggedAppsNotification();
                    }
                } else {
                    throw new UnsupportedOperationException("Refer invalid");
                }
            } else if ("com.dalrovo.android.justinstalled.action.SCRAPE_ALL".equals(action)) {
                final String refer = intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_REFER");
                if ("axjkf".equals(refer)) {
                    // The notification is posted before the pass starts so progress updates from
                    // sendAppScrapedNotification find an existing builder.
                    showNotification(ScrapeMode.FIRST_SCRAPE);
                    forceStop = false;
                    // SCRAPE_ALL passes false and SCRAPE_ALL_RESET passes true, so only the reset
                    // action also runs assignPreloaded first.
                    startScrapeAll(false);
                    UsageCounter.countUsage(getContext(), "category_service", true);
                } else {
                    throw new UnsupportedOperationException("Refer invalid");
                }
            } else if ("com.dalrovo.android.justinstalled.action.SCRAPE_ALL_RESET".equals(action)) {
                final String refer = intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_REFER");
                if ("axjkf".equals(refer)) {
                    showNotification(ScrapeMode.SCRAPE_RESET);
                    forceStop = false;
                    startScrapeAll(true);
                    UsageCounter.countUsage(getContext(), "category_service", true);
                } else {
                    throw new UnsupportedOperationException("Refer invalid");
                }
            } else if ("com.dalrovo.android.justinstalled.action.CONFIRM_STOP_SCRAPE".equals(action)) {
                // Replaces the progress notification with the stop prompt; the pass keeps running
                // until the user confirms.
                showStopConfirmation();
                forceStop = false;
            } else if ("com.dalrovo.android.justinstalled.action.RESUME_SCRAPE".equals(action)) {
                // The user declined to stop, so the progress notification returns, built in
                // resumed mode.
                showNotification(ScrapeMode.SCRAPE_RESUMED);
                forceStop = false;
            } else if ("com.dalrovo.android.justinstalled.action.STOP_SCRAPE".equals(action)) {
                Log.d(LogTags.TAG, "MarketScraperDelegate: received intent STOP");
                // A running pass sees this at its next check and breaks out, then sends its
                // finished broadcast.
                forceStop = true;
                Toast.makeText(getContext(), R.string.app_analysis_incomplete1, Toast.LENGTH_LONG).show();
                JustInstalledApplication.trackPageView("/ScrapeManuallyStopped");
            } else if ("com.dalrovo.android.justinstalled.extra.TEST_NOTIFICATION".equals(action)) {
                showNotification(ScrapeMode.SCRAPE_RESET);
                try {
                    // Keeps the calling thread busy for five seconds after posting the test
                    // notification; an interrupt is ignored.
                    Thread.sleep(5000);
                } catch (InterruptedException e) { }
            }
        }
    }

    /**
     * Loads every installed app record and visits each one; any failure is only logged, so
     * startScrapeAll goes on to the main pass.
     */
    public void assignPreloaded() {
        try {
            List<InstalledAppInfo> installedApps = DatabaseHelper.getAllInstalledAppsInfo(getContext(), false);
            int totalApps = installedApps.size();
            for (InstalledAppInfo info : installedApps) {
            }

        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error assigning preloaded");
        }
    }

    /**
     * Ends a full pass: broadcasts the result to the app's own package, clears scrapeRunning,
     * removes the progress notification and tells the application that analysis finished. With
     * exitCode false the status name goes out as the reason, so a status is needed then.
     */
    public void sendScrapeFinished(boolean exitCode, ScrapeResult.ScrapeStatus status) {
        Intent msgIntent = new Intent("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED");
        msgIntent.setPackage("com.dalrovo.android.jinaFS");
        msgIntent.putExtra("EXIT_CODE", exitCode);
        msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_SCRAPED_ONE", false);
        // Receivers can read the internal-limit case from this extra apart from the exit code,
        // since runScrapeAll sends it with exitCode true.
        if (status == ScrapeResult.ScrapeStatus.INTERNAL_LIMIT_EXCEEDED) {
            msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.INTERNAL_LIMIT_EXCEEDED", true);
        }
        if (! exitCode) {
            msgIntent.putExtra("EXIT_CODE_REASON", status.name());
        }

        PrefsManager.scrapeRunning = false;
        getContext().sendBroadcast(msgIntent);
        notifier.cancel(106);
        ((JustInstalledApplication) getContext()).onAnalysisFinished();
    }

    /**
     * Uses the same finished action as sendScrapeFinished but marks PAR_APP_SCRAPED_ONE true, so
     * receivers can tell a single-app result from the end of a full pass.
     */
    public void sendScrapeOneResult(boolean exitCode, String category, AppType appType, float score) {
        Intent msgIntent = new Intent("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED");
        msgIntent.setPackage("com.dalrovo.android.jinaFS");
        msgIntent.putExtra("EXIT_CODE", exitCode);
        msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_SCRAPED_ONE", true);
        if (category != null) {
            msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_CATEGORY", category);
            msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_GENDER", AppType.GAME == appType);
            msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_PRICE", score);
        } else {
            msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_CATEGORY", "");
        }

        getContext().sendBroadcast(msgIntent);

        notifier.cancel(106);
        Log.d(LogTags.TAG,"Scrape finished");
    }

    /**
     * Carries the failure status name only when exitCode is false; scrapeOne always passes false,
     * so a status is needed.
     */
    public void sendScrapeOneError(boolean exitCode, ScrapeResult.ScrapeStatus status) {
        Intent msgIntent = new Intent("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED");
        msgIntent.setPackage("com.dalrovo.android.jinaFS");
        msgIntent.putExtra("EXIT_CODE", exitCode);
        msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_SCRAPED_ONE", true);
        if (! exitCode) {
            msgIntent.putExtra("EXIT_CODE_REASON", status.name());
        }

        getContext().sendBroadcast(msgIntent);
        notifier.cancel(106);
    }

    /**
     * Sends one progress broadcast per applied result. The shared progress notification is updated
     * only when a builder exists, meaning a notification was shown earlier in this instance.
     */
    public void sendAppScrapedNotification(String appName, String categoryName, AppType appType, float score, int totApps, int currIdx) {
        Intent msgIntent = new Intent("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED");
        msgIntent.setPackage("com.dalrovo.android.jinaFS");
        msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_NAME", appName);
        msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_CATEGORY", categoryName);
        msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_GENDER", AppType.GAME == appType);
        msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_PRICE", score);
        msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_TOT_APPS", totApps);
        msgIntent.putExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_CURR_IDX", currIdx);

        getContext().sendBroadcast(msgIntent);

        if (notificationBuilder != null) {
            // The progress bar max is the total app count and its value is the 1-based index, not
            // a percentage.
            notificationBuilder.setProgress(totApps, currIdx, false);
            notifier.notify(106, notificationBuilder.build());
        }
    }

    /**
     * Builds the ongoing scrape notification. Tapping it or its single action sends
     * CONFIRM_STOP_SCRAPE, which opens the stop prompt rather than stopping at once.
     */
    public Notification buildNotification(ScrapeMode scrapeMode) {
        String title;
        switch (scrapeMode) {
            case SCRAPE_RESET:
            case SCRAPE_ONE:
                title = getContext().getString(R.string.app_analysis);
                break;
            default:
                title = getContext().getString(R.string.jina_db_management);
        }

        if (notificationBuilder == null) {
            // On Android O and later a notification must belong to a channel, so the service
            // channel is prepared before the builder uses "jina_service".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.getServiceChannel(getContext());
            }
            notificationBuilder = new NotificationCompat.Builder(getContext(), "jina_service")
                    .setSmallIcon(R.drawable.icon_just_search_white_small)
                    .setContentTitle(title)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Intent stopIntent = new Intent("com.dalrovo.android.justinstalled.action.CONFIRM_STOP_SCRAPE");
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so the
        // notification always holds a fresh one.
        PendingIntent confirmStop = PendingIntent.getBroadcast(getContext(), 217, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notText;
        NotificationMessages.clearMessages();
        // Resumed mode takes its text from joinMessages; every other mode adds the
        // looking-for-categories message and uses the returned text.
        if (scrapeMode == ScrapeMode.SCRAPE_RESUMED) {
            notText = NotificationMessages.joinMessages();
        } else {
            notText = NotificationMessages.addOrUpdateMessage( getContext().getString(R.string.looking_for_categories), 2, true);
        }

        // The builder is reused, so old actions, such as the stop prompt's buttons, are cleared to
        // avoid stacking buttons on each rebuild.
        notificationBuilder.mActions.clear();
        notificationBuilder.setContentIntent(confirmStop);
        notificationBuilder.setContentText(notText);
        notificationBuilder.addAction(android.R.drawable.ic_notification_clear_all, getContext().getString(R.string.click_to_stop_analysis), confirmStop);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notText));

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        return notificationBuilder.build();
    }

    /**
     * Posts under id 106, the same id that progress updates and the finish methods update or
     * cancel.
     */
    public void showNotification(ScrapeMode scrapeMode) {
        Notification notification = buildNotification(scrapeMode);
        notifier.notify(106, notification);
    }

    /**
     * Turns notification 106 into a prompt with a confirm button that sends STOP_SCRAPE and a
     * cancel button that sends RESUME_SCRAPE; both reach mStopScraperReceiver and then
     * handleIntent.
     */
    public void showStopConfirmation() {
        String title = getContext().getString(R.string.jina_db_management);

        if (notificationBuilder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.getServiceChannel(getContext());
            }
            notificationBuilder = new NotificationCompat.Builder(getContext(), "jina_service")
                    .setSmallIcon(R.drawable.icon_just_search_white_small)
                    .setContentTitle(title)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Intent stopIntent = new Intent("com.dalrovo.android.justinstalled.action.STOP_SCRAPE");
        // The package restriction keeps these broadcasts inside the app, where the receiver
        // registered by registerStopReceiver picks them up.
        stopIntent.setPackage("com.dalrovo.android.jinaFS");
        Intent resumeIntent = new Intent("com.dalrovo.android.justinstalled.action.RESUME_SCRAPE");
        resumeIntent.setPackage("com.dalrovo.android.jinaFS");
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
        // The stop and resume PendingIntents use their own request codes, so each button keeps its
        // own intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 218, stopIntent, flags);
        PendingIntent pendingResumeIntent = PendingIntent.getBroadcast(getContext(), 219, resumeIntent, flags);

        // Only the JINA flavor rewrites the actions and text; other flavors repost the builder as
        // it stands.
        if (LogTags.flavor == LogTags.Flavor.JINA) {
            notificationBuilder.mActions.clear();
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.addAction(0, getContext().getString(R.string.yes_stop), pendingIntent);
            notificationBuilder.addAction(0, getContext().getString(R.string.cancel), pendingResumeIntent);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getContext().getString(R.string.confirm_stop_scrape_msg))
                            .setBigContentTitle(getContext().getString(R.string.are_you_really_sure))
            );
        }

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(106, notificationBuilder.build());
    }

    public void showUntaggedAppsNotification() {
        NotificationHelper.showUntaggedAppsNotification(getContext(), null);
    }

    /**
     * Clears forceStop and registers mStopScraperReceiver for the stop-confirm, resume and stop
     * actions. The intent must not be null, since its action is read for the log; destroy later
     * unregisters the receiver.
     */
    public void registerStopReceiver(Intent intent, int flags, int startId) {
        Log.d(LogTags.TAG, "MarketScraperDelegate onStartCommand " + intent.getAction());
        forceStop = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalrovo.android.justinstalled.action.CONFIRM_STOP_SCRAPE");
        filter.addAction("com.dalrovo.android.justinstalled.action.RESUME_SCRAPE");
        filter.addAction("com.dalrovo.android.justinstalled.action.STOP_SCRAPE");
        // On Android O and later the receiver is registered with RECEIVER_NOT_EXPORTED, which
        // limits it to broadcasts from this app.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().registerReceiver(mStopScraperReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(mStopScraperReceiver, filter);
        }
    }

    /**
     * Sends every broadcast it gets to handleIntent, so stop and resume buttons follow the same
     * action rules as intents delivered directly.
     */
    public BroadcastReceiver mStopScraperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "MarketScraperDelegate Got message: mStopScraperReceiver");
            handleIntent(intent);
        }
    };
}
