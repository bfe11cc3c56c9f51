/*
 * Tracks installed apps for newer store releases. Each monitored app is kept as a JSON record in
 * the "upd_monitor_pref" preferences, keyed by package name, holding an acknowledged baseline
 * (chk_*) and the latest scraped values (last_*). The scheduling methods enqueue WorkManager jobs
 * that all require a network connection: a one-shot check per app, and a batch check that is
 * periodic or one-shot depending on a preference. queryGoogleDetails fetches a package's store
 * details page and parseDetailsPage turns its HTML into AppDetails. updatePreferences records
 * those values, checkUpdates classifies a fetched page against the record, and acknowledgeUpdate
 * copies the latest values into the baseline so hasUpdates turns false.
 */
package com.dalrovo.android.justinstalled.scraping;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrovo.android.justinstalled.databridge.GenericAppInfoDto;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.scraping.jobs.SingleUpdateCheckerJob;
import com.dalrovo.android.justinstalled.scraping.jobs.UpdatesCheckerJob;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppUtils;

import app.scraper.AppDetails;
import logging.LogTags;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class ChangelogScraper {

    /**
     * NEW_UPDATE means the store differs from the acknowledged baseline and also from the last
     * recorded store value; OLD_UPDATE means it differs from the baseline but matches what was
     * already recorded; NOT_UPDATED means it matches the baseline or nothing could be compared.
     */
    public enum UpdateStatus {
        NOT_UPDATED,
        NEW_UPDATE,
        OLD_UPDATE,
        FIRST_READ
    }

    private static String buildPlayStoreUrl(String appId) {
        // The two %s slots take the package id and then the default locale's language code, for
        // example "en".
        final String PLAY_STORE_URI = app.scraper.MarketScraper.storeUrl() + "/store/apps/details?id=%s&hl=%s";
        return String.format(PLAY_STORE_URI, appId, AppSettings.defaultLocale.getLanguage());
    }

    /**
     * The record is written before any work is enqueued, so a job that starts at once can already
     * read it. With resetUpdateDate, a fresh record built from the same app overwrites it and a
     * per-app check is queued as well.
     */
    public static boolean addMonitoredApp(Context ctx, GenericAppInfoDto app, boolean resetUpdateDate) {
        MonitoredApp monitoredApp = new MonitoredApp(app);
        MonitoredApp.saveToPreferences(ctx, app.appID, monitoredApp);
        scheduleUpdateChecks(ctx, true);
        if (resetUpdateDate) resetAndScheduleCheck(ctx, app, false);
        return true;
    }

    /**
     * Only the two batch works are cancelled; per-app works named "check-updates" plus the package
     * name stay queued.
     */
    public static void cancelUpdateChecks(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("check-updates-batch");
        WorkManager.getInstance(context).cancelUniqueWork("check-updates-batch-one-shot");
    }

    public static void scheduleSingleUpdateCheck(Context context, String pname) {
        Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SingleUpdateCheckerJob.class)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putString("pname", pname).build())
                .build();

        // The unique name carries the package name, so checks for different apps run
        // independently. KEEP leaves an already pending check for the same package in place, and
        // the new request is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork("check-updates"+pname, ExistingWorkPolicy.KEEP, work);
    }

    /**
     * When PrefsManager.apkNotification is set, the periodic batch is used; otherwise a single
     * batch run is queued.
     */
    public static void scheduleUpdateChecks(Context context, boolean notify) {
        if (PrefsManager.apkNotification) {
            schedulePeriodicBatchCheck(context, notify);
        } else {
            scheduleOneShotBatchCheck(context, notify);
        }
    }

    public static void scheduleOneShotBatchCheck(Context context, boolean notify) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(UpdatesCheckerJob.class)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putBoolean("notify", notify).build())
                .build();

        // KEEP makes repeated calls while a run is pending collapse into that one run, with the
        // notify flag of the first request.
        WorkManager.getInstance(context).enqueueUniqueWork("check-updates-batch-one-shot", ExistingWorkPolicy.KEEP, work);
    }

    public static void schedulePeriodicBatchCheck(Context context, boolean notify) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The interval is read in seconds from PrefsManager.apkNotificationInterval, and
        // WorkManager raises periods below its fifteen-minute minimum.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(UpdatesCheckerJob.class,
                PrefsManager.apkNotificationInterval, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putBoolean("notify", notify).build())
                .build();

        // Under KEEP an existing periodic work keeps its original interval and notify flag, so a
        // changed interval takes effect only after cancelUpdateChecks.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("check-updates-batch", ExistingPeriodicWorkPolicy.KEEP, work);
    }

    @Keep
    public static class MonitoredApp implements Serializable {
        @Keep public String appName;
        /**
         * The last_* fields hold the most recent store values written by updatePreferences, while
         * the chk_* fields hold the acknowledged baseline; a difference between the two is what
         * hasUpdates reports.
         */
        @Keep public String last_ver;
        @Keep public String chk_ver;
        @Keep public String last_date;
        @Keep public String chk_date;
        @Keep public String changeLog;
        @Keep public String appIconURI;
        @Keep public boolean isPaused = false;
        /**
         * Gson skips transient fields, so pname is not stored in the JSON; readFromPreference
         * restores it from the preference key.
         */
        public transient String pname;
        /**
         * Epoch milliseconds from the installed app. acknowledgeUpdate later replaces it with the
         * parsed acknowledged publish date.
         */
        @Keep public long install_date;

        public MonitoredApp(GenericAppInfoDto app) {
            this.pname = app.appID;
            this.appName = app.appName;
            this.appIconURI = app.appIconURI;
            // The installed version reads "name (code)"; only its name compares with the store's.
            this.chk_ver = app.appVersion == null ? null : app.appVersion.replaceFirst(" ?\\(\\d+\\)$", "");
            this.last_ver = null;
            this.chk_date = null;
            this.install_date = app.installDate;
        }

        public static MonitoredApp fromJson(String jsonString) {
            return new Gson().fromJson(jsonString, new TypeToken<MonitoredApp>() {}.getType());
        }

        /**
         * Returns null when no entry exists or when parsing fails. Any exception, including a JSON
         * body that parses to null, is logged and yields null.
         */
        public static MonitoredApp readFromPreference(Context context, String pname) {
            MonitoredApp response = null;
            try {
                String json = readJsonFromPreference(context, pname);
                if (AppUtils.isNullOrEmpty(json)) return null;

                response = fromJson(json);
                response.pname = pname;
            } catch (Exception e1) {
                Log.e(LogTags.TAG, "Error in readFromPreference", e1);
            }
            return response;
        }

        public static String readJsonFromPreference(Context context, String pname) {
            SharedPreferences prefs = context.getSharedPreferences("upd_monitor_pref", 0);
            // A missing key yields "", which the caller treats as not monitored.
            return prefs.getString(pname, "");
        }

        /**
         * Only apps that are already monitored are touched, and the chk_* baseline is left
         * unchanged, so the new store values show up as pending until acknowledged. Returns null
         * for an unmonitored package.
         */
        public static MonitoredApp updatePreferences(Context context, String pname, AppDetails appDetails) {
            MonitoredApp monitoredApp = readFromPreference(context, pname);
            if (monitoredApp != null) {
                monitoredApp.last_ver = appDetails.softwareVersion;
                monitoredApp.last_date = appDetails.datePublished;
                monitoredApp.changeLog = appDetails.changeLog;
                saveToPreferences(context, pname, monitoredApp);
            }
            return monitoredApp;
        }

        /**
         * The checks run in priority order: version strings, then publish time against install
         * time, then raw publish-date strings. For example, with chk_ver "1.2" and a page version
         * of "1.3", the result is NEW_UPDATE when last_ver is null and OLD_UPDATE when last_ver is
         * already "1.3".
         */
        public UpdateStatus checkUpdates(AppDetails page) {
            if (AppUtils.isNotEmpty(chk_ver) && page.softwareVersion != null && !AppUtils.equals(page.softwareVersion, chk_ver)) {
                if (!AppUtils.equals(page.softwareVersion, last_ver)) return UpdateStatus.NEW_UPDATE;
                else return UpdateStatus.OLD_UPDATE;
            }

            // Reached only when at least one of the two versions is missing; a blank baseline or a
            // null store version moves on to the date checks.
            if (AppUtils.isNotEmpty(chk_ver) && page.softwareVersion != null && AppUtils.equals(page.softwareVersion, chk_ver)) {
                return UpdateStatus.NOT_UPDATED;
            }

            // Needs both times to be positive. A page published after the install time counts as
            // new, and any other positive pair counts as old, even though a newer version may not
            // exist.
            if (install_date > 0 && page.getDatePublishedMillis() > 0) {
                if (page.getDatePublishedMillis() > install_date) return UpdateStatus.NEW_UPDATE;
                else return UpdateStatus.OLD_UPDATE;
            }

            // Last resort that compares the date text exactly as scraped; any textual difference
            // from chk_date counts as a change.
            if (AppUtils.isNotEmpty(chk_date) && !AppUtils.equals(page.datePublished, chk_date)) {
                if (!AppUtils.equals(page.datePublished, last_date)) return UpdateStatus.NEW_UPDATE;
                else return UpdateStatus.OLD_UPDATE;
            }

            return UpdateStatus.NOT_UPDATED;
        }

        /**
         * Works only on stored values, not on a fresh page. For example, last_ver "2.0" against
         * chk_ver "1.9" reports an update, and so does a last_date that parses to a time after
         * install_date.
         */
        public boolean hasUpdates() {
            boolean hasNewVersion = false;

            // Version check
            if (last_ver != null && !AppUtils.equals(last_ver, chk_ver)) hasNewVersion = true;

            // Update date check
            if (!hasNewVersion && install_date != 0 && AppUtils.parseDateString(last_date) > install_date) hasNewVersion = true;

            // Publish date string check
            if (!hasNewVersion && last_date != null && !AppUtils.equals(last_date, chk_date)) hasNewVersion = true;

            return hasNewVersion;
        }

        public void saveToPreferences(Context context, String pname) {
            saveToPreferences(context, pname, this);
        }

        public String toJson() {
            return new Gson().toJson(this, new TypeToken<MonitoredApp>() {}.getType());
        }

        /**
         * commit writes synchronously, so a read straight after this call sees the new JSON. Any
         * existing entry for the key is replaced whole, including its isPaused flag.
         */
        public static void saveToPreferences(Context context, String pname, MonitoredApp monitoredApp) {
            SharedPreferences settings = context.getSharedPreferences("upd_monitor_pref", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(pname, monitoredApp.toJson());
            editor.commit();
        }
    }

    /**
     * With justReset, the baseline and latest values are cleared, so the next checkUpdates cannot
     * use version strings and falls back to the date checks.
     */
    public static boolean resetAndScheduleCheck(Context ctx, GenericAppInfoDto app, boolean justReset) {
        MonitoredApp monitoredApp = new MonitoredApp(app);
        if (justReset) {
            monitoredApp.last_ver = null;
            monitoredApp.chk_ver = null;
            monitoredApp.last_date = null;
            monitoredApp.chk_date = null;
        }
        MonitoredApp.saveToPreferences(ctx, app.appID, monitoredApp);
        scheduleSingleUpdateCheck(ctx, app.appID);
        return true;
    }

    public static boolean removeMonitoredApp(Context ctx, String appId) {
        SharedPreferences settings = ctx.getSharedPreferences("upd_monitor_pref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(appId);
        editor.commit();
        // The batch works are cancelled once the preferences file holds no keys at all.
        if (!hasMonitoredApps(ctx)) cancelUpdateChecks(ctx);
        return true;
    }

    public static boolean hasMonitoredApps(Context ctx) {
        // Counts every key in the file, so any stored entry makes this true.
        return !(ctx.getSharedPreferences("upd_monitor_pref", 0).getAll().isEmpty());
    }

    /**
     * When ignorePaused is false, any stored record gives true; when it is true, a paused app
     * gives false.
     */
    public static boolean isMonitoredAndActive(Context ctx, String pname, boolean ignorePaused) {
        MonitoredApp info = MonitoredApp.readFromPreference(ctx, pname);
        return info != null && (!ignorePaused || !info.isPaused);
    }

    public static void setAppPaused(Context ctx, String appId, boolean isPaused) {
        MonitoredApp appInfo = MonitoredApp.readFromPreference(ctx, appId);
        if (appInfo != null) {
            appInfo.isPaused = isPaused;
            MonitoredApp.saveToPreferences(ctx, appId, appInfo);
        }
    }

    public static void acknowledgeUpdate(Context ctx, String pname) {
        MonitoredApp appInfo = MonitoredApp.readFromPreference(ctx, pname);
        if (appInfo != null) {
            // Copying the latest values into the baseline makes the version and date-string checks
            // in hasUpdates compare equal. Setting install_date to the parsed date also means that
            // date is no longer later than install_date.
            appInfo.chk_date = appInfo.last_date;
            appInfo.chk_ver = appInfo.last_ver;
            appInfo.install_date = AppUtils.parseDateString(appInfo.chk_date);
            MonitoredApp.saveToPreferences(ctx, pname, appInfo);
        }
    }

    public static boolean hasPendingUpdates(Context ctx, String pname) {
        MonitoredApp appInfo = MonitoredApp.readFromPreference(ctx, pname);
        return (appInfo != null && appInfo.hasUpdates());
    }

    private static AppDetails parseDetailsPage(Document doc) {
        AppDetails ret = new AppDetails();

        try {
            ret.iconUrl = doc.select(".cover-image").attr("src");
            if (ret.iconUrl != null && !ret.iconUrl.startsWith("https:")) ret.iconUrl  = "https:" + ret.iconUrl;
        } catch (Exception e) {
        }
        ret.description = doc.select(".show-more-content.text-body>div").html().replaceAll("\\n", "<br/>");
        try {
            // The rating comes from the star bar's CSS width, so "width:85.5%;" parses to 85.5.
            // Any other format throws and leaves the rating unset.
            ret.rating = Float.parseFloat(doc.select(".current-rating").attr("style").replace("width:", "").replace("%;", ""));
        } catch (Exception e) {
        }
        ret.changeLog = doc.select(".recent-change").html().replaceAll("\\n", "<br/>");

        Elements metaInfo = doc.select(".meta-info .content");
        // Each content item is matched by its itemprop. Its first child node's text is taken with
        // the first run of line breaks removed, and later duplicates overwrite earlier ones.
        for (Element item : metaInfo) {
            if (AppUtils.equals("datePublished", item.attr("itemprop"))) {
                ret.datePublished = item.childNode(0).toString().replaceFirst("[\\n\\r]+", "");
            }
            if (AppUtils.equals("fileSize", item.attr("itemprop"))) {
                ret.fileSize = item.childNode(0).toString().replaceFirst("[\\n\\r]+", "");
            }
            if (AppUtils.equals("numDownloads", item.attr("itemprop"))) {
                ret.numDownloads = item.childNode(0).toString().replaceFirst("[\\n\\r]+", "");
            }
            if (AppUtils.equals("softwareVersion", item.attr("itemprop"))) {
                ret.softwareVersion = item.childNode(0).toString().replaceFirst("[\\n\\r]+", "");
            }
            if (AppUtils.equals("operatingSystems", item.attr("itemprop"))) {
                ret.operatingSystems = item.childNode(0).toString().replaceFirst("[\\n\\r]+", "");
            }
            if (AppUtils.equals("contentRating", item.attr("itemprop"))) {
                ret.contentRating = item.childNode(0).toString().replaceFirst("[\\n\\r]+", "");
            }
        }
        if (ret.datePublished != null) ret.datePublished = ret.datePublished.trim();
        if (ret.softwareVersion != null) ret.softwareVersion = ret.softwareVersion.trim();
        // Clearing a version that fails hasNumericVersion forces checkUpdates onto its date
        // checks, since those version checks need a non-null store version.
        if (!ret.hasNumericVersion()) ret.softwareVersion = null;

        Elements meta = metaInfo.select(".dev-link");
        // With two or more dev links, the first is taken as the developer site and the second as
        // the privacy policy; a single link is treated as the privacy policy only.
        if (meta.size() > 1) {
            try {
                // Strip the Google redirect wrapper and its trailing parameters
                String website = meta.get(0).attr("href").replace("https://www.google.com/url?q=", "");
                // Cutting one character before "sa=" also drops the '&' that joins it, so "X&sa=D"
                // becomes "X". If "sa=" is absent, indexOf gives -1, substring throws, and the
                // site is left null.
                ret.siteDev = Uri.parse(website.substring(0, website.indexOf("sa=") - 1));
            } catch (Exception e) {
                ret.siteDev = null;
                Log.e(LogTags.TAG, "Error in decodeDetailsInfo", e);
            }
            try {
                ret.privacyUri = Uri.parse(meta.get(1).attr("href"));
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in decodeDetailsInfo", e);
                ret.privacyUri = null;
            }
        } else if (meta.size() > 0) {
            try {
                ret.privacyUri = Uri.parse(meta.get(0).attr("href"));
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in decodeDetailsInfo", e);
                ret.privacyUri = null;
            }
            ret.siteDev = null;
        }

        return ret;
    }

    /**
     * Returns null on a 404 or on any failure while connecting, reading or parsing; otherwise it
     * returns the parsed details.
     */
    public static AppDetails queryGoogleDetails(String appId) {
        long startTime = System.currentTimeMillis();

        String detailsUri = buildPlayStoreUrl(appId);
        Log.v(LogTags.TAG, String.format("ChangelogScraper.queryGoogleDetails: %s", detailsUri));
        InputStream connection = null;

        try {
            URL url = new URL(detailsUri);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            int oldTimeout = httpConnection.getConnectTimeout();
            // Only the connect phase is limited to two seconds; the read timeout keeps its
            // default.
            httpConnection.setConnectTimeout(2000);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16");

            httpConnection.setRequestProperty("Content-Encoding", "gzip");

            // getResponseCode sends the request, so the timeout and headers must be set before
            // this line.
            if (httpConnection.getResponseCode() == 404) {
                httpConnection.setConnectTimeout(oldTimeout);
                httpConnection.disconnect();
                return null;
            }
            connection = httpConnection.getInputStream();

            // The page is decoded as UTF-8 and parsed with the details URL as its base for
            // relative links.
            Document doc = Jsoup.parse(connection, "UTF-8", detailsUri);
            doc.outputSettings().charset("UTF-8");

            long elapsed = System.currentTimeMillis()-startTime;
            Log.d(LogTags.TAG, String.format("ChangelogScraper.queryGoogleDetails: HTTP elapsed ms. %d", elapsed));
            return parseDetailsPage(doc);
        } catch (Exception e) {
            if (null != connection) {
                // The stream is closed only when it was opened before the failure, and a failure
                // during the close is ignored.
                try { connection.close(); } catch (IOException ignored) {}
            }
            Log.e(LogTags.TAG, "Error in queryGoogleDetails", e);
            return null;
        }
    }

}
