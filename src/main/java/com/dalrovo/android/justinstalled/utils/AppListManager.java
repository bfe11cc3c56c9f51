/*
 * Keeps the app database in step with the package manager, and reads usage and size statistics
 * into it. A scan asks for launcher activities and installed packages. It builds one entry per
 * launcher activity, plus one per package that has none. It merges saved user data from matching
 * rows and writes the entries in batches through flushAppsQueue. Single-package refreshes and the
 * missed-app check reuse that scan with a package filter, while processPackagesChanges only
 * dispatches events. The progress counter and timing totals are static fields shared by every
 * call, and size figures reach listeners on separate threads.
 */
package com.dalrovo.android.justinstalled.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.LoadDbService;
import com.squareup.picasso.Picasso;

import app.sidebar.prefs.AppInfoBuilder;
import listeners.AppDbListener;
import callbacks.PackageStatsListener;
import app.swipe.EventDispatcher;
import logging.LogTags;
import app.folders.NotificationHelper;
import app.scanning.AppScanListener;
import app.scraper.AppType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Static helpers that scan installed packages into the app database, merge saved user data into
 * fresh entries, and read usage and size stats. Several entry points hand off by reflection to
 * AppListManagerV when the SDK is above Lollipop and PrefsManager.manageWorkProfile is set, and
 * fall back to the code here if that call throws.
 */
public abstract class AppListManager {

    /**
     * Keys under which internal prefs keep the last getChangedPackages sequence number and the
     * boot count it belongs to.
     */
    private static final String GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY = "LAST_CHANGE_SEQUENCE";
    private static final String GET_CHANGED_PACKAGES_SEQUENCE_BOOT_COUNT_KEY = "LAST_CHANGE_SEQUENCE_BOOT_COUNT";


    /**
     * Wraps the action in a bare Intent and defers to the Intent overload.
     */
    public static List<ResolveInfo> getIntents(Context context, String action) {
        return getIntents(context, new Intent(action));
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities whose filters include CATEGORY_DEFAULT, the ones a
     * plain startActivity could reach.
     */
    public static List<ResolveInfo> getIntents(Context context, Intent intent) {
        List<ResolveInfo> list;

        PackageManager packageManager = context.getPackageManager();
        list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return list;
    }

    /**
     * Gets the launcher package name.
     */
    public static String getCurrentLauncherPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.activityInfo.packageName;
    }

    /**
     * True when at least one activity answers the action or intent, as counted by getIntents with
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean isAvailable(Context context, String action) {
        return AppListManager.getIntents(context, action).size() > 0;
    }

    public static boolean isAvailable(Context context, Intent intent) {
        return AppListManager.getIntents(context, intent).size() > 0;
    }

    /**
     * True when the database has no row for the package or any of its rows is flagged uninstalled;
     * a package with only live rows gives false.
     */
    protected static boolean shouldRefresh(Context context, String packageName) {

        List<InstalledAppInfo> entries = (List<InstalledAppInfo>) DatabaseHelper.getInstalledAppInfo(context, packageName);
        if (entries.size()>0) {
            return entries.stream().anyMatch(e -> e.isUninstalled());
        } else {
            return true;
        }
    }

    /**
     * Outside refresh mode nothing is skipped. In refresh mode the result is true when the package
     * has no rows or none is uninstalled, and false when at least one row is uninstalled. The
     * caller therefore counts for display only packages that have an uninstalled row.
     */
    protected static  boolean shouldSkip(Context context, boolean isRefresh, String packageName) {
        boolean bRetVal = false;

        if (isRefresh==true) {
            List<InstalledAppInfo> entries = (List<InstalledAppInfo>) DatabaseHelper.getInstalledAppInfo(context, packageName);
            if (entries.size()>0) {
                return entries.stream().noneMatch(e -> e.isUninstalled());
            } else {
                return true;
            }
        } else {
            bRetVal = false;
        }

        return bRetVal;
    }

    /**
     * Without the SDK and work-profile conditions nothing runs here, and a failed reflective call
     * is only logged; there is no local fallback.
     */
    public static void registerCallbacks(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && PrefsManager.manageWorkProfile) {
            try {
                Method method = AppListManagerV.class.getMethod("registerCallbacks", Context.class);
                method.invoke(null, context);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in registerCallbacks", e);
            }
        }
    }

    /**
     * Same gate as registerCallbacks: the extra-user handling lives only in AppListManagerV, so a
     * closed gate or failed call leaves the entry as it is.
     */
    public static void addExtraUser(Context context, Intent launchIntent, InstalledAppInfo appInfo) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && PrefsManager.manageWorkProfile) {
            try {
                Method method = AppListManagerV.class.getMethod("addExtraUser", Context.class, Intent.class, InstalledAppInfo.class);
                method.invoke(null, context, launchIntent, appInfo);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in addExtraUser", e);
            }
        }
    }

    /**
     * Writes the queued entries in one DAO batch, empties the caller's list and returns how many
     * rows were written. With isRefresh the count comes from updateOrCreateInstalledAppInfo.
     * Otherwise each entry is created and counts 1, and a non-empty market category also becomes
     * an automatic personal tag linked to that entry. Progress goes to the listener per entry
     * unless background mode is forced or a database refresh is running.
     */
    protected static int flushAppsQueue(final List<InstalledAppInfo> appList, final Context context, final AppScanListener davListener, int appsToDisplay, final int totalAppsToScan, boolean isRefresh, boolean isForceBackgroundMode) {

        // One-element array so the anonymous Callable can add to the count; a plain local would
        // have to be effectively final.
        int cntRetVal[] = new int[1];
        if ( appList.size()>0) {
            Log.v(LogTags.TAG, "flushQueue " + appList.size());

            // The batch walks a copy, so the caller's list can be cleared once the batch returns.
            final List<InstalledAppInfo> snapshot = new ArrayList<>();
            snapshot.addAll(appList);
            // callBatchTasks runs the whole loop as one grouped batch on the runtime DAO instead
            // of committing each row separately.
            DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() {
                    for ( final InstalledAppInfo appInfo: snapshot) {
                        int val = 0;

                        if (isRefresh) {
                            val = DatabaseHelper.updateOrCreateInstalledAppInfo(context, appInfo);
                        } else {
                            DatabaseHelper.createInstalledAppInfo(context, appInfo);
                            val = 1;

                            if (!AppUtils.isNullOrEmpty(appInfo.getMarketCategory())) {
                                PersonalTags tag = new PersonalTags(appInfo.getMarketCategory());
                                try {
                                    // Red when the entry's gender is AppType.GAME, blue otherwise.
                                    // A SQLException during tagging is logged and the entry
                                    // already created stays written.
                                    tag.setTagColor((appInfo.getGender() == AppType.GAME) ? Color.RED : Color.BLUE);
                                    tag.setTagIcon(AppUtils.getDefaultCatIconBytes(context, appInfo.getMarketCategory()));
                                    tag.setAutomatic(true);
                                    // The tag is linked only when createPersonalTag hands back a
                                    // tag.
                                    PersonalTags tgg = DatabaseHelper.createPersonalTag(context, tag);
                                    if (tgg != null) {
                                        DatabaseHelper.createInstalledAppTag(context, appInfo, tgg, true);
                                    }
                                } catch (SQLException e) {
                                    Log.e(LogTags.TAG, "Error in flushAppsQueue", e);
                                }
                            }
                        }
                        cntRetVal[0] += val;
                        if (davListener != null && !isForceBackgroundMode && !PrefsManager.dbRefreshing) {
                            davListener.notifyUpdates(appInfo.getAppName() + ((appInfo.getMarketCategory() != null) ? " : " + appInfo.getMarketCategory() : ""), "" + appsAnalized, "" + totalAppsToScan);
                        }
                    }
                    // While a database refresh runs, per-entry updates are suppressed, and only a
                    // LoadDbService listener gets one argument-less update per batch.
                    if (PrefsManager.dbRefreshing) {
                        if (davListener != null && davListener instanceof LoadDbService) {
                            davListener.notifyUpdates();
                        }
                    }
                    return null;
                }
            });
            // Clearing the caller's list lets the caller's size % 50 test count toward the next
            // batch from zero.
            appList.clear();
        }

        return  cntRetVal[0];
    }

    /**
     * Checks the usage-stats app op for this app's own uid. Only MODE_ALLOWED counts as granted,
     * so MODE_DEFAULT or a NameNotFoundException both give false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean checkAccessStatsAllowed(Context context) {
        boolean granted = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return granted;
    }

    /**
     * Marks up to 50 recent tasks as used now, offsetting each by its index in milliseconds to
     * keep the list order. The first task gets now, the second now minus 1 and the tenth now minus
     * 9.
     */
    public static void updateAppStatsLegacy(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RecentTaskInfo> recentTasks = activityManager
                .getRecentTasks(50, 0);

        Date now = new Date();
        long currentTime = now.getTime();
        for (int i = 0; i < recentTasks.size(); i++) {
            ComponentName compName = recentTasks.get(i).baseIntent.getComponent();
            String actName = compName.getPackageName();
            Log.d(LogTags.TAG, String.format("AppListManager.updatedStats: %s", actName));
            DatabaseHelper.updateInstalledAppInfoLastUsedDate(context, currentTime-i, actName);
        }
    }

    /**
     * Opens the APK as a jar and looks for one marker entry. The file is closed on both branches,
     * and an IOException goes to the caller, which logs it and keeps the computed origin.
     */
    private static boolean isAmazonApp(ApplicationInfo applicationInfo) throws IOException {
        JarFile jarFile = new JarFile(applicationInfo.sourceDir);

        ZipEntry amazonVersionFile = jarFile.getEntry("com.amazon.kiwi.version");
        if (amazonVersionFile!=null) {
            jarFile.close();
            return true;
        } else {
            jarFile.close();
            return false;
        }
    }

    //region buildAppInfo
    protected static InstalledAppInfo buildAppInfo(Context context, PackageInfo pkgInfo, boolean includeInstallDates) {

        // Builds an entry for a package with no launcher activity, so the activity name is null
        // and isLaunchable is false. Install and update dates come from the PackageInfo. The icon
        // is saved to the cache only when the third argument is false; callers pass
        // includeUninstalledInRefresh there. Time spent adds to cumulativeElapsed2.
        long time_i = System.currentTimeMillis(), dt = 0;

        PackageManager pm = context.getPackageManager();
        AppInfoBuilder parser = new AppInfoBuilder();
        parser.packageName = pkgInfo.packageName;
        parser.activityName = null;
        // A label that throws falls back to the package name.
        try {
            parser.appName = pkgInfo.applicationInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            parser.appName = pkgInfo.applicationInfo.packageName;
            Log.e(LogTags.TAG, "Error in buildAppInfo", e);
        }

        parser.versionName = pkgInfo.versionName;
        parser.installerPackageName = pm.getInstallerPackageName(pkgInfo.packageName);
        parser.isSystemApp = AppSettings.isSystemApp(pkgInfo.applicationInfo);
        parser.storeOriginCode = InstalledAppInfo.calcStoreOriginCode(parser.installerPackageName, parser.isSystemApp);
        parser.isLaunchable =false;
        // Only non-system apps whose installer yields origin code -1 are opened and checked for
        // the marker entry.
        if (parser.storeOriginCode == -1 && !parser.isSystemApp) {
            try {
                boolean isAmazon = isAmazonApp(pkgInfo.applicationInfo);
                if (isAmazon) {
                    // force the Amazon store origin
                    parser.storeOriginCode = 2;
                    parser.installerPackageName = "amazon-forced";
                }
            } catch (IOException e) {
                Log.e(LogTags.TAG, "Error retrieving old Amazon : ", e);
            }
        }

        parser.installDate = new Date(pkgInfo.firstInstallTime);
        parser.updateDate = new Date(pkgInfo.lastUpdateTime);
        String imgSrc = null;
        if (!includeInstallDates) {
            imgSrc = AppDbUtils.saveAppIconToCache(context, parser.packageName, parser.activityName);
        }



        InstalledAppInfo info = new InstalledAppInfo(
                parser.appName,
                parser.packageName,
                parser.activityName,
                parser.versionName,
                parser.installerPackageName,
                parser.marketInfo,
                parser.installDate.getTime(),
                parser.updateDate.getTime(),
                parser.isSystemApp,
                parser.isLaunchable,
                parser.iconBytes,
                imgSrc
        );

        dt = System.currentTimeMillis() - time_i;
        cumulativeElapsed2 += dt;
        return info;
    }

    /**
     * Builds an entry for one launcher activity, so the activity name and label come from the
     * ActivityInfo and isLaunchable is true. Version and dates are not taken from the package
     * here; the scan sets them from PackageInfo afterwards. Time spent adds to cumulativeElapsed1.
     */
    protected static InstalledAppInfo buildAppInfo(Context context, ResolveInfo pkgInfo, boolean includeInstallDates) {
        long startTime = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        AppInfoBuilder appInfoBuilder = new AppInfoBuilder();
        appInfoBuilder.packageName = pkgInfo.activityInfo.packageName;
        appInfoBuilder.activityName = pkgInfo.activityInfo.name;
        appInfoBuilder.appName = pkgInfo.activityInfo.loadLabel(pm).toString();


        String imgSrc = null;
        // Same cache rule as the PackageInfo overload: skipped when includeUninstalledInRefresh is
        // passed as true.
        if (!includeInstallDates) {
            imgSrc = AppDbUtils.saveAppIconToCache(context, appInfoBuilder.packageName, appInfoBuilder.activityName);
        }

        appInfoBuilder.installerPackageName = pm.getInstallerPackageName(pkgInfo.activityInfo.packageName);
        appInfoBuilder.isSystemApp = AppSettings.isSystemApp(pkgInfo.activityInfo.applicationInfo);
        appInfoBuilder.storeOriginCode = InstalledAppInfo.calcStoreOriginCode(appInfoBuilder.installerPackageName, appInfoBuilder.isSystemApp);
        appInfoBuilder.isLaunchable = true;
        if (appInfoBuilder.storeOriginCode == -1 && !appInfoBuilder.isSystemApp) {
            try {
                boolean isAmazon = isAmazonApp(pkgInfo.activityInfo.applicationInfo);
                if (isAmazon) {
                    // force the Amazon store origin
                    appInfoBuilder.storeOriginCode = 2;
                    appInfoBuilder.installerPackageName = "amazon-forced";
                }
            } catch (IOException e) {
                Log.e(LogTags.TAG, "Error retrieving old Amazon : ", e);
            }
        }

        InstalledAppInfo info = new InstalledAppInfo(
                appInfoBuilder.appName,
                appInfoBuilder.packageName,
                appInfoBuilder.activityName,
                appInfoBuilder.versionName,
                appInfoBuilder.installerPackageName,
                appInfoBuilder.marketInfo,
                appInfoBuilder.installDate.getTime(),
                appInfoBuilder.updateDate.getTime(),
                appInfoBuilder.isSystemApp,
                appInfoBuilder.isLaunchable,
                appInfoBuilder.iconBytes,
                imgSrc
        );

        cumulativeElapsed1 += (System.currentTimeMillis() - startTime);

        return info;

    }
    //endregion

    //region retrieveInstalledPackages_internal
    public static int retrieveInstalledPackages(AppScanListener davListener, Context context) throws android.content.pm.PackageManager.NameNotFoundException {

        // First-time full scan: no merge with existing rows, no package filter, and entries go
        // through the create path.
        return retrieveInstalledPackages_internal(davListener, context, false, null, null);
    }

    /**
     * Full refresh. It first deletes rows for packages the package manager no longer knows, then
     * rescans in merge mode with includeUninstalledInRefresh true, which also keeps buildAppInfo
     * from caching icons. A change is announced when cleanup removed rows or the scan added any.
     * cleanupDB returns -1 on error, which counts as no removal.
     */
    public static int refreshInstalledPackages(AppScanListener davListener, Context context) throws android.content.pm.PackageManager.NameNotFoundException {

        int cntCleaned = cleanupDB(context);

        // Reset so the log below reports totals for this refresh only. cumulativeElapsed3 is only
        // reset and logged in this class.
        cumulativeElapsed1 = 0L;
        cumulativeElapsed2 = 0L;
        cumulativeElapsed3 = 0L;

        int count = retrieveInstalledPackages_internal(davListener, context, true, true, null, null);
        Log.d(LogTags.TAG, String.format("AppListManager.refreshInstalledPackages: buildAppInfo total ms. %d, %d, %d", cumulativeElapsed1, cumulativeElapsed2, cumulativeElapsed3));

        if (cntCleaned > 0 || count > 0) {
            AppSettings.notifyNeedRefresh(context);
        }


        return count;
    }

    /**
     * Cheap check between full scans: it compares launcher activities with database keys and
     * repairs only the differences. The context is cast to JustInstalledApplication for
     * notifications and listeners, so it must be that instance. Returns the entries rebuilt for
     * newly found activities.
     */
    public static List<InstalledAppInfo> refreshMissedAppsAuto(AppScanListener davListener, Context context) throws android.content.pm.PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && PrefsManager.manageWorkProfile) {
            try {
                Method method = AppListManagerV.class.getMethod("refreshMissedAppsAuto", AppScanListener.class, Application.class);
                return (List<InstalledAppInfo>) method.invoke(null, davListener, context);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in refreshMissedAppsAuto V: fallback to normal", e);
            }
        }
        Log.d(LogTags.TAG, String.format("AppListManager.refreshMissedAppsAuto: "));
        long startTime = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        // dbEntries is keyed by package###activity. After the next loop it holds only rows that no
        // launcher activity matched, and missingApps holds activities that have no row. Example:
        // rows a###Main and b###Main against launcher activities a###Main and c###Main leave
        // b###Main in dbEntries and c###Main in missingApps.
        Map<String, String[]> dbEntries = new HashMap<>();
        List<ResolveInfo> missingApps = new ArrayList<>();
        List<InstalledAppInfo> refreshedApps = new ArrayList<>();
        Intent appFilter = new Intent(Intent.ACTION_MAIN);
        appFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appsAdResolved = pm.queryIntentActivities(appFilter, 0);
        for (String[] names : DatabaseHelper.getInstalledPackageNames(context)) {
            String activityName = names[1];
            // entries whose activity name starts with "{{" are not matched against launcher activities
            if (activityName != null && activityName.startsWith("{{")) {
                continue;
            }
            dbEntries.put(names[0] + "###" + names[1], new String[]{names[0], names[1]});
        }
        for (ResolveInfo resolveInfo : appsAdResolved) {
            if (!dbEntries.containsKey(resolveInfo.activityInfo.packageName + "###" + resolveInfo.activityInfo.name)) {
                missingApps.add(resolveInfo);
                continue;
            }
            dbEntries.remove(resolveInfo.activityInfo.packageName + "###" + resolveInfo.activityInfo.name);
        }
        // With both lists empty, nothing else happens, not even a notification.
        if (missingApps.size() > 0 || dbEntries.size() > 0) {
            Log.v(LogTags.TAG, String.format("AppListManager.refreshMissedAppsAuto: found apps,  notify"));
            JustInstalledApplication.invalidateIconCache();
            JustInstalledApplication application = (JustInstalledApplication) context;
            application.showNotification(context.getString(R.string.db_self_refresh_inprogress_description_short),
                    "Refreshing app db");
            // Listeners are told before the repairs start; a failing listener is logged and the
            // rest still run.
            for (AppDbListener listener : (Set<AppDbListener>) application.getListeners()) {
                try {
                    listener.onRefresh();
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in readAppDbInternal", e);
                }
            }
            // Each missing activity is rebuilt by a single-package merge scan, and only non-null
            // results are returned.
            for (ResolveInfo resolveInfo : missingApps) {
                Log.v(LogTags.TAG, String.format("AppListManager.refreshMissedAppsAuto: missing = %s", resolveInfo.activityInfo.packageName));
                InstalledAppInfo[] singleApp = new InstalledAppInfo[1];
                refreshSinglePackage(context, resolveInfo.activityInfo.packageName, singleApp);
                InstalledAppInfo refreshed = singleApp[0];
                if (refreshed != null) {
                    refreshedApps.add(refreshed);
                }
            }
            boolean uninstalledFound;
            // A leftover row is marked uninstalled only when its package is gone or disabled. An
            // installed, enabled package whose launcher activity vanished keeps its row. With
            // dontTrackUninstall set, leftovers are ignored.
            if (!PrefsManager.dontTrackUninstall) {
                uninstalledFound = false;
                for (String[] names : dbEntries.values()) {
                    Log.v(LogTags.TAG, String.format("AppListManager.refreshMissedAppsAuto: orphaned = %s ### %s", names[0], names[1]));
                    if (AppSettings.isPackageInstalled(context, names[0]) && AppSettings.isPackageEnabled(context, names[0])) {
                        continue;
                    }
                    DatabaseHelper.setAppInfoUninstalled(context, names[0]);
                    uninstalledFound = true;
                }
            } else {
                uninstalledFound = false;
            }
            JustInstalledApplication.invalidateIconCache();
            // New apps force a refresh, passing whether uninstalls were found, and post a finished
            // notification with their count. Uninstalls alone force a refresh. Otherwise
            // hideNotification(106) is called.
            if (missingApps.size() > 0) {
                AppSettings.notifyNeedRefreshForced(context, uninstalledFound);
                application.showNotification(context.getString(R.string.db_self_refresh_finished_description_short,
                        missingApps.size()), context.getString(R.string.app_db_refreshed));
            } else if (uninstalledFound) {
                AppSettings.notifyNeedRefreshForced(context, true);
            } else {
                application.hideNotification(106);
            }
        }
        long endTime = System.currentTimeMillis();
        Log.d(LogTags.TAG, String.format("AppListManager.refreshMissedAppsAuto: elapsed ms. %d", (endTime - startTime)));
        return refreshedApps;
    }

    /**
     * Shorthand with includeUninstalledInRefresh false.
     */
    public static int retrieveInstalledPackages_internal(AppScanListener davListener, Context context, boolean includeInstallDates, String pkgName, InstalledAppInfo[] singleAppInfo) throws PackageManager.NameNotFoundException {
        return retrieveInstalledPackages_internal(davListener, context, includeInstallDates, false, pkgName, singleAppInfo);
    }

        /**
         * Core scan. With pkgName set, only that package is queried, and getPackageInfo throws
         * NameNotFoundException if it is gone. includeInstallDates selects merge mode, where
         * entries take their id and user data from matching rows and the result is the growth in
         * row count. Otherwise the result is the sum reported by flushAppsQueue. singleAppInfo,
         * when given, receives the last entry built.
         */
        public static int retrieveInstalledPackages_internal(AppScanListener davListener, Context context, boolean includeInstallDates, boolean includeUninstalledInRefresh, String pkgName, InstalledAppInfo[] singleAppInfo) throws android.content.pm.PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && PrefsManager.manageWorkProfile) {
            try {
                Method method = AppListManagerV.class.getMethod("retrieveInstalledPackages_internal",
                        AppScanListener.class, Context.class,
                        boolean.class, boolean.class, String.class, InstalledAppInfo[].class);
                int retVal = (int) method.invoke(null,davListener, context, includeInstallDates, includeUninstalledInRefresh, pkgName, singleAppInfo);
                return retVal;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in retrieveInstalledPackages_internal V: fallback to normal", e);
            }
        }
        // Rows keyed by id whose package###activity no longer matches a launcher activity; they
        // are deleted inside the launcher loop.
        Map<Integer, InstalledAppInfo> orphaned = new HashMap<>();
        // Shared static progress counter that flushAppsQueue reads; here it counts the entries
        // this call builds.
        appsAnalized = 0;
        long time_i = 0;

        time_i = System.currentTimeMillis();
        Log.d(LogTags.TAG, "AppListManager.retrieveInstalledPackages_internal: start");

        int remainingPkgs = 0;
        // Baseline row count for merge mode, so the result is the number of rows the scan added.
        // Example: 120 rows before and 123 after gives 3.
        if (includeInstallDates) {
            remainingPkgs = (int) DatabaseHelper.countApps(context);
        }

        PackageManager pm = context.getPackageManager();
        Map<String, PackageInfo> pkgInfoList = new HashMap<>();
        Intent appFilter = new Intent(Intent.ACTION_MAIN);
        appFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        // setPackage narrows the launcher query to the one package.
        if (pkgName!=null) {
            appFilter.setPackage(pkgName);
        }
        List<ResolveInfo> appsAdResolved = pm.queryIntentActivities(appFilter, 0);


        // pkgInfoList first gets each launcher package with a null value, and appsAdKeys holds
        // every package###activity. keysToCountMap counts launcher activities per package; a
        // package with Main and Settings launcher activities maps to 2.
        Set<String> appsAdKeys = new HashSet<>();
        Map<String, Integer> keysToCountMap = new HashMap<>();
        for (ResolveInfo resolveInfo :appsAdResolved) {
            pkgInfoList.put(resolveInfo.activityInfo.packageName, null);
            appsAdKeys.add(resolveInfo.activityInfo.packageName + "###" + resolveInfo.activityInfo.name);
            Integer cnt = keysToCountMap.get(resolveInfo.activityInfo.packageName);
            keysToCountMap.put(resolveInfo.activityInfo.packageName, cnt == null ? 1 : cnt+1);
        }

        ArrayList<PackageInfo> appsNotAdResolved = new ArrayList<>();
        // A filtered scan looks up just its one package instead of listing all installed packages.
        List<PackageInfo> pkgs =  (pkgName!=null) ? new ArrayList<>(): pm.getInstalledPackages(0);
        if (pkgName!=null) {
            pkgs.add(pm.getPackageInfo(pkgName, 0));
        } else if (pkgs.size() == 0 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationHelper.showEmptyAppListBugNotification(context);
        }

        // Packages missing from the launcher query go to appsNotAdResolved. Each installed
        // package's PackageInfo then replaces its null placeholder.
        for (PackageInfo pkgInfo : pkgs) {
            if (!pkgInfoList.containsKey(pkgInfo.packageName)) {
                appsNotAdResolved.add(pkgInfo);
            }

            pkgInfoList.put(pkgInfo.packageName, pkgInfo);
        }

        // Progress total: one per launcher activity plus one per package without any.
        int cntTotalPackages =  appsAdResolved.size() + appsNotAdResolved.size();

        Log.d(LogTags.TAG, "finished building packages list ms." + (System.currentTimeMillis()-time_i) + " -> " + cntTotalPackages);
        int appsToDisplay = 0;

        List<InstalledAppInfo> appList = new ArrayList<>();
        InstalledAppInfo appInfo = null;
        boolean update = false;
        int updateCount = 0;
        for (ResolveInfo resolveInfo : appsAdResolved) {
            if (davListener!=null && davListener.isTaskCancelled()) {
                davListener.notifyUpdates("Stopped","0");
                break;
            }
            // appsToDisplay feeds the early-flush rule below.
            if (!shouldSkip(context, includeInstallDates, resolveInfo.activityInfo.packageName)) {
                appsToDisplay++;
            }

            // In a filtered scan, a launchable row with a custom icon switches
            // includeUninstalledInRefresh on, so buildAppInfo does not cache the system icon. The
            // flag then stays on for the rest of this call.
            if (includeUninstalledInRefresh==false && pkgName!=null) {
                InstalledAppInfo appInfoFake = DatabaseHelper.getInstalledAppInfoLaunchable(context, pkgName);
                if (appInfoFake!=null && appInfoFake.isCustomIcon()) {
                    includeUninstalledInRefresh = true;
                }
            }

            appInfo = buildAppInfo(context, resolveInfo, includeUninstalledInRefresh);
            update = false;
            // Rows are merged in merge mode and in every filtered scan.
            if (includeInstallDates || pkgName!=null) {
                List<InstalledAppInfo> entries = (List<InstalledAppInfo>) DatabaseHelper.getInstalledAppInfo(context, appInfo.getPackageName());
                String customIconPath = null;
                long maxLaunchCount = 0, maxUsageTime = 0;
                boolean isCustomIcon = false;
                InstalledAppInfo dbInstalledAppInfoFound = null;
                // Walks every row of the package, keeping the highest launch count and foreground
                // time, and a custom icon path only if that file still exists. Rows whose
                // package###activity is no longer a launcher activity become orphans. The
                // exception is a filtered scan where the package has exactly one row and exactly
                // one launcher activity; that row becomes the match. Example: a row for Main, when
                // the only launcher activity is now Home, gives its id to the Home entry instead
                // of being deleted.
                for (InstalledAppInfo dbInfo: entries) {
                    maxLaunchCount = Math.max(maxLaunchCount, dbInfo.getLaunchCnt());
                    maxUsageTime = Math.max(maxUsageTime, dbInfo.getTotalFgTime());
                    if (dbInfo.isCustomIcon() && dbInfo.getAppIconPath() != null) {
                        try {
                            if (new File(dbInfo.getAppIconPath()).exists()) {
                                customIconPath = dbInfo.getAppIconPath();
                                isCustomIcon = true;
                            }
                        } catch (Exception e) {
                            customIconPath = null;
                            Log.e(LogTags.TAG, "Error in retrieveInstalledPackages_internal", e);
                        }
                    }
                    if (!appsAdKeys.contains(dbInfo.getPackageName()+"###"+dbInfo.getActivityName())) {
                        Integer cnt = keysToCountMap.get(dbInfo.getPackageName());
                        if (pkgName==null || !(entries.size()==1 && cnt != null && cnt.equals(1))) {
                            orphaned.put(dbInfo.getId(), dbInfo);
                        } else {
                            dbInstalledAppInfoFound = dbInfo;
                        }
                    }
                }

                // Otherwise the row with the exact package and activity pair is used.
                if (dbInstalledAppInfoFound == null) {
                    dbInstalledAppInfoFound = DatabaseHelper.getInstalledAppInfo(context, appInfo.getPackageName(), appInfo.getActivityName());
                }
                // Matched row: the entry takes the row's id and user data and is marked installed
                // again. A custom icon path is kept as it is; otherwise the system icon is
                // extracted. Store origin comes from the row unless the row's origin is forced, in
                // which case the freshly computed one stays.
                if (dbInstalledAppInfoFound != null) {
                    appInfo.setId(dbInstalledAppInfoFound.getId());
                    appInfo.setUninstalled(false);
                    appInfo.setUninstallDate(0);
                    if (dbInstalledAppInfoFound.isCustomIcon()) {
                        appInfo.setCustomIcon(dbInstalledAppInfoFound.isCustomIcon());
                        appInfo.setAppIconPath(dbInstalledAppInfoFound.getAppIconPath());
                    } else {
                        try {
                            appInfo.extractAndSaveIcon(context);
                            // Picasso caches by URI, so the file URI is invalidated after the icon
                            // file is rewritten.
                            Picasso.with(context).invalidate("file:///" + appInfo.getAppIconPath());
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in retrieveInstalledPackages_internal", e);
                        }
                    }

                    appInfo.setHidden(dbInstalledAppInfoFound.isHidden());
                    appInfo.setRating(dbInstalledAppInfoFound.getRating());
                    appInfo.setFavorite(dbInstalledAppInfoFound.isFavorite());
                    appInfo.setSeparator(dbInstalledAppInfoFound.isSeparator());
                    appInfo.setSortIdx(dbInstalledAppInfoFound.getSortIdx());
                    appInfo.setSortIdx2(dbInstalledAppInfoFound.getSortIdx2());
                    appInfo.setLastUsed(dbInstalledAppInfoFound.getLastUsed());
                    appInfo.setIsGame(dbInstalledAppInfoFound.isGame());
                    appInfo.setPrice(dbInstalledAppInfoFound.getPrice());
                    appInfo.setInstallDate(dbInstalledAppInfoFound.getInstallDate());
                    appInfo.setUpdateDate(dbInstalledAppInfoFound.getUpdateDate());
                    appInfo.setLaunchCnt(dbInstalledAppInfoFound.getLaunchCnt());
                    appInfo.setMarketCategory(dbInstalledAppInfoFound.getMarketCategory());
                    appInfo.setPersonalCategory(dbInstalledAppInfoFound.getPersonalCategory());
                    if (!dbInstalledAppInfoFound.isStoreOriginForced()) {
                        appInfo.setStoreOrigin(dbInstalledAppInfoFound.getStoreOrigin());
                        appInfo.setStoreOriginCode(dbInstalledAppInfoFound.getStoreOriginCode());
                    }
                    appInfo.setHidden(dbInstalledAppInfoFound.isHidden());
                    appInfo.setLaunchCntSysPrev(dbInstalledAppInfoFound.getLaunchCntSysPrev());
                    appInfo.setTotalFgTime(dbInstalledAppInfoFound.getTotalFgTime());
                    appInfo.setExcludeFromStatsSort(dbInstalledAppInfoFound.isExcludeFromStatsSort());
                    appInfo.setTotalCodeSize(dbInstalledAppInfoFound.getTotalCodeSize());
                    appInfo.setTotalCacheSize(dbInstalledAppInfoFound.getTotalCacheSize());
                    appInfo.setTotalDataSize(dbInstalledAppInfoFound.getTotalDataSize());
                    appInfo.setTotalMediaSize(dbInstalledAppInfoFound.getTotalMediaSize());

                    // Applies only in a filtered scan outside merge mode, when the label changed
                    // and the row has a name. The row's name stays and the new label goes into the
                    // aux name. It is appended when the aux name is non-empty, lacks the new label
                    // and contains the row's name; otherwise the aux name becomes just the new
                    // label. Example: name Mail, aux Mail and new label Email give name Mail and
                    // aux Mail,Email.
                    if (pkgName!=null && !includeInstallDates && !AppUtils.isNullOrEmpty(dbInstalledAppInfoFound.getAppName()) &&
                            !AppUtils.equals(appInfo.getAppName(),dbInstalledAppInfoFound.getAppName())) {
                        if (!AppUtils.isNullOrEmpty(dbInstalledAppInfoFound.getAuxName()) &&
                                !dbInstalledAppInfoFound.getAuxName().contains(appInfo.getAppName()) &&
                                dbInstalledAppInfoFound.getAuxName().contains(dbInstalledAppInfoFound.getAppName())) {
                                appInfo.setAuxName(dbInstalledAppInfoFound.getAuxName() + "," + appInfo.getAppName());
                        } else {
                            appInfo.setAuxName(appInfo.getAppName());
                        }
                        appInfo.setAppName(dbInstalledAppInfoFound.getAppName());
                    } else {
                        // Otherwise the row's aux name carries over, and a manually picked name
                        // overrides the new label.
                        appInfo.setAuxName(dbInstalledAppInfoFound.getAuxName());
                        if (dbInstalledAppInfoFound.isManualPicked()) {
                            appInfo.setManualPicked(true);
                            appInfo.setAppName(dbInstalledAppInfoFound.getAppName());
                        }
                    }
                    update = true;
                } else {
                    appInfo.setLaunchCnt(maxLaunchCount);
                    appInfo.setTotalFgTime(maxUsageTime);
                    if (isCustomIcon && customIconPath != null) {
                        appInfo.setCustomIcon(true);
                        appInfo.setAppIconPath(customIconPath);
                    } else {
                        try {
                            appInfo.extractAndSaveIcon(context);
                            Picasso.with(context).invalidate("file:///" + appInfo.getAppIconPath());
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in retrieveInstalledPackages_internal", e);
                        }
                    }

                }
            }
            // The package supplies the version and update date. It also supplies the install date,
            // unless a matched row gave a non-zero one, so a stored date outlives a fresh
            // firstInstallTime.
            PackageInfo packageInfo = pkgInfoList.get(appInfo.getPackageName());
            if (packageInfo != null) {
                appInfo.setAppVersion(packageInfo.versionName,packageInfo.versionCode);
                if (!update || appInfo.getInstallDate() == 0) {
                    appInfo.setInstallDate(packageInfo.firstInstallTime);
                }
                appInfo.setUpdateDate(packageInfo.lastUpdateTime);
            }
            appsAnalized++;
            appList.add(appInfo);
            // Flushes every entry while fewer than 15 are counted for display, so the first apps
            // show up quickly, and then every 50 entries. In merge mode every batch takes the
            // update-or-create path.
            if ((!includeInstallDates && appsToDisplay < 15) || appList.size() % 50 == 0) {
                updateCount += flushAppsQueue(appList, context, davListener, appsToDisplay, cntTotalPackages, update || includeInstallDates, includeInstallDates);
            }

            // Orphans collected so far are deleted after each entry.
            for (InstalledAppInfo orphan: orphaned.values()) {
                DatabaseHelper.deleteInstalledAppInfo(context, orphan);
            }

            //dual instances
            if (!PrefsManager.manageWorkProfile && isDualManaged(appInfo.getPackageName())) {
                try {
                    Method method = AppListManagerV.class.getMethod("manageDualApps", Context.class, String.class, InstalledAppInfo.class, List.class);
                    List<InstalledAppInfo> retInfos = (List<InstalledAppInfo>) method.invoke(null, context, appInfo.getPackageName(), appInfo, appList);
                    updateCount += flushAppsQueue(appList, context, davListener, appsToDisplay, cntTotalPackages, update || includeInstallDates, includeInstallDates);
                    List<PersonalTags> personalTags = appInfo.getTags(context, true);
                    for (PersonalTags pt: personalTags) {
                        for (InstalledAppInfo additionalInfo: retInfos) {
                            DatabaseHelper.createInstalledAppTag(context, additionalInfo, pt, pt.isAutomatic());
                        }
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in retrieveInstalledPackages_internal", e);
                }
            }
        } // APP RESOLVED
        Log.d(LogTags.TAG, "created InstalledApps end loop Resolve ms." + (System.currentTimeMillis()-time_i) + "  (" + cntTotalPackages + ")");

        // Second pass, over packages without a launcher activity, with a lighter merge. It matches
        // on package and activity only, copies fewer user fields, copies price only when above 0
        // and collects no orphans. Batches are written every 50 entries.
        for (PackageInfo pkgInfo : appsNotAdResolved) {
            if (davListener!=null && davListener.isTaskCancelled()) {
                davListener.notifyUpdates("Stopped","0");
                break;
            }
            if (!shouldSkip(context, includeInstallDates, pkgInfo.packageName)) {
                appsToDisplay++;
            }

            appInfo = buildAppInfo(context, pkgInfo, includeUninstalledInRefresh);
            if (includeInstallDates || pkgName!=null) {
                // Entries from this pass carry a null activity name, so the lookup pairs the
                // package with null.
                InstalledAppInfo dbInfo = DatabaseHelper.getInstalledAppInfo(context, appInfo.getPackageName(), appInfo.getActivityName());
                if (dbInfo!=null) {
                    appInfo.setId(dbInfo.getId());
                    appInfo.setUninstalled(false);
                    appInfo.setUninstallDate(0);
                    if (dbInfo.isCustomIcon()) {
                        appInfo.setCustomIcon(dbInfo.isCustomIcon());
                        appInfo.setAppIconPath(dbInfo.getAppIconPath());
                    } else {
                        try {
                            appInfo.extractAndSaveIcon(context);
                            Picasso.with(context).invalidate("file:///" + appInfo.getAppIconPath());
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in retrieveInstalledPackages_internal", e);
                        }
                    }
                    appInfo.setHidden(dbInfo.isHidden());
                    appInfo.setRating(dbInfo.getRating());
                    appInfo.setFavorite(dbInfo.isFavorite());
                    appInfo.setSeparator(dbInfo.isSeparator());
                    appInfo.setLastUsed(dbInfo.getLastUsed());
                    if (dbInfo.getPrice()>0f) {
                        appInfo.setPrice(dbInfo.getPrice());
                    }
                    appInfo.setAuxName(dbInfo.getAuxName());
                } else {
                    try {
                        appInfo.extractAndSaveIcon(context);
                        Picasso.with(context).invalidate("file:///" + appInfo.getAppIconPath());
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in retrieveInstalledPackages_internal", e);
                    }
                }
            }
            appsAnalized++;
            appList.add(appInfo);
            if ( appList.size() % 50 == 0) {
                updateCount += flushAppsQueue(appList, context, davListener, appsToDisplay, cntTotalPackages, includeInstallDates, includeInstallDates);
            }
        }

        Log.d(LogTags.TAG, "created InstalledApps end loop Packages ms." + (System.currentTimeMillis() - time_i) + "  (" + cntTotalPackages + ")");

        // The final flush writes the remainder, and isForceBackgroundMode false lets per-entry
        // progress through even in merge mode.
        updateCount += flushAppsQueue(appList, context, davListener, appsToDisplay, cntTotalPackages, includeInstallDates, false);

        Log.d(LogTags.TAG, "created InstalledApps ms." + (System.currentTimeMillis() - time_i));


        // In a filtered scan this is the last entry built for the package, such as its last
        // launcher activity.
        if (singleAppInfo!=null) {
            singleAppInfo[0] = appInfo;
        }

        if (includeInstallDates) {
            return (int) DatabaseHelper.countApps(context) - remainingPkgs;
        } else {

           System.gc();
           return updateCount;
        }
    }
    //endregion

    public static void updatePackageSizeInfo(final Context context, final InstalledAppInfo appInfo) {

        // The listener stores the sizes and announces the change on the thread getPackageSizeInfo
        // uses, which on both of its paths is a new thread. Errors inside the listener are only
        // logged.
        getPackageSizeInfo(context, appInfo, new PackageStatsListener() {
            @Override
            public void onPackageStatsRead(PackageStats packageStats, final InstalledAppInfo info) {
                try {
                    DatabaseHelper.updateInstalledAppInfoSize(context, info, packageStats);
                    AppSettings.notifyAppChanged(context, info);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onPackageStatsRead", e);
                }
            }
        });
    }


    /**
     * Updates only the launchable flag of the row found for the package, then announces it; an
     * unknown package is ignored.
     */
    public static void updateAppState(Context context, String pkgName, boolean isLaunchable) {
        InstalledAppInfo dbInfo = DatabaseHelper.getInstalledAppInfoByPackage(context, pkgName);
        if (dbInfo != null) {
            dbInfo.setIsLaunchable(isLaunchable);
            DatabaseHelper.updateInstalledAppInfoLightSync(context, dbInfo);
            AppSettings.notifyAppChanged(context, dbInfo);
        }
    }

    /**
     * cacheMap must be cleared first, because updateAppStatsLollipop skips any package whose
     * cached stats are not older, and stale entries would block the re-read.
     */
    public static void resetStats(Context context) {
        JustInstalledApplication.getInstance().cacheMap.clear();
        DatabaseHelper.resetInstalledAppInfoStats(context);

        PrefsManager.resetSysStats(context);

        if (!PrefsManager.statsDisabled) {
            updateAppStats(context, null);
        }
        AppSettings.notifyNeedRefresh(context);
    }

    /**
     * Stats are read only when they are not disabled, and always through the Lollipop reader.
     */
    public static void updateAppStats(Context context, InstalledAppInfo filterApp) {

        if (PrefsManager.statsDisabled) {
            return;
        }

        Log.d(LogTags.TAG, String.format("AppListManager.updateAppStats: "));
        updateAppStatsLollipop(context, filterApp);
    }

    /**
     * Reads aggregated usage stats from the last saved read time to a day past now. It writes
     * launch count, last use and foreground time for each package with foreground time. cacheMap
     * keeps the last UsageStats per key, and a package is processed only when it is new to the
     * cache or its last time stamp moved forward. With filterApp set, only that package is
     * processed and its fields are reloaded from its row.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static InstalledAppInfo updateAppStatsLollipop(Context context, InstalledAppInfo filterApp, boolean showToastForErrors) {
        final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long endTime = System.currentTimeMillis();
        long startTime = PrefsManager.getLastSysStats(context, 0);
        Log.v(LogTags.TAG, String.format("AppListManager.updateAppStatsLollipop: %s %s",
                new Date(startTime).toString(), new Date(endTime).toString()));
        // The end is padded by 24 * 3600 * 1000 = 86,400,000 ms, one day.
        Map<String, UsageStats> map = usageStatsManager.queryAndAggregateUsageStats(startTime, endTime + 24 * 3600 * 1000L);
        long launchCnt = 0;
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            // mLaunchCount is read by reflection. If it is missing, control jumps to the catch,
            // nothing more is written and the saved read time does not advance.
            Field mLaunchCount = UsageStats.class.getField("mLaunchCount");
            int cnt = 0;
            for (String key : map.keySet()) {
                UsageStats stats = map.get(key);
                // cacheMap is the application-wide map that resetStats clears.
                Map cache = JustInstalledApplication.getInstance().cacheMap;
                boolean bAdd = true;
                if (cache.containsKey(key)) {
                    UsageStats cached = (UsageStats) cache.get(key);
                    bAdd = stats.getLastTimeStamp()>cached.getLastTimeStamp();
                }
                // With a filter, other packages are neither cached nor written in this pass.
                if (bAdd && (filterApp == null || AppUtils.equals(filterApp.getPackageName(), stats.getPackageName()))) {
                    cache.put(key,stats);
                } else {
                    continue;
                }

                if (filterApp !=null) {
                    if (!AppUtils.equals(filterApp.getPackageName(), stats.getPackageName())) {
                        continue;
                    }
                }
                launchCnt = mLaunchCount.getLong(stats);
                // Foreground time with a zero launch count is stored as -1, apart from an app with
                // no use at all.
                if (stats.getTotalTimeInForeground() > 0 && launchCnt == 0) {
                    launchCnt = -1L;
                }
                if (stats.getTotalTimeInForeground() > 0) {
                    cnt++;
                    DatabaseHelper.updateInstalledAppInfoStats(context, launchCnt, stats.getLastTimeUsed(), stats.getTotalTimeInForeground(), stats.getPackageName());
                    Log.v(LogTags.TAG, String.format("AppListManager.updateAppStatsLollipop: %s: %3d %10d %s %s %s",
                            stats.getPackageName(), UsageStats.class.getField("mLaunchCount").getLong(stats), stats.getTotalTimeInForeground(),
                            df.format(new Date(stats.getFirstTimeStamp())), df.format(new Date(stats.getLastTimeStamp())), df.format(new Date(stats.getLastTimeUsed()))));
                }
                // The caller's entry is refreshed from its row, by id, after the write.
                if (filterApp !=null && AppUtils.equals(filterApp.getPackageName(), stats.getPackageName())) {
                    InstalledAppInfo dbInfo = DatabaseHelper.getInstalledAppInfo(context, filterApp.getId());
                    filterApp.setLastUsed(dbInfo.getLastUsed());
                    filterApp.setLaunchCnt(dbInfo.getLaunchCnt());
                    filterApp.setTotalFgTime(dbInfo.getTotalFgTime());
                }
            }
            // Only a pass that finishes saves endTime, which becomes the next call's start.
            PrefsManager.saveLastSysStats(context, endTime);
            Log.d(LogTags.TAG, String.format("AppListManager.updateAppStatsLollipop: stats count=%d, updates=%d. Read elapsed=%d", map.size(), cnt, System.currentTimeMillis() - endTime));
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in getAppUsageCntLollipop", e);
        }

        // statsNotFound is cleared only when the reloaded foreground time is above 0.
        if (filterApp!=null && filterApp.getTotalFgTime()>0) {
            filterApp.statsNotFound = false;
        }
        return filterApp;
    }

    /**
     * Turns a thrown error into a log line and, for an Activity context, a toast posted on the UI
     * thread; the input entry is then returned unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static InstalledAppInfo updateAppStatsLollipop(Context context, InstalledAppInfo filterApp) {
        try {
            return updateAppStatsLollipop(context, filterApp, false);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in updateAppStatsLollipop", e);
            if (context instanceof Activity) {
                try {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.usage_stats_missing_device, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in updateAppStatsLollipop", e);
                }
            }
            return filterApp;
        }
    }

    /**
     * Shorthand with includeUninstalledInRefresh false.
     */
    public static int refreshSinglePackage(Context context, String packageName, InstalledAppInfo[] singleApp) throws android.content.pm.PackageManager.NameNotFoundException {
        return refreshSinglePackage(context, packageName, false, singleApp);
    }

    /**
     * Merge-mode scan of one package with no progress listener, then a size update for the built
     * entry. The result is the growth in rows, and NameNotFoundException propagates when the
     * package is gone.
     */
    public static int refreshSinglePackage(Context context, String packageName, boolean includeUninstalledInRefresh, InstalledAppInfo[] singleApp) throws android.content.pm.PackageManager.NameNotFoundException {
        int count = retrieveInstalledPackages_internal(null, context, true, includeUninstalledInRefresh, packageName, singleApp);
        if (singleApp != null) {
            try {
                if (singleApp.length > 0) {
                    updatePackageSizeInfo(context, singleApp[0]);
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in refreshSinglePackage", e);
            }
        }
        return count;
    }

    /**
     * Filtered scan with includeInstallDates false, so the result is the summed flush count,
     * though matched rows are still merged because the scan is filtered. When the first pass
     * reports 0, the same pass runs once more. The built entry then gets the current icon pack and
     * a size update.
     */
    public static int loadSinglePackage(Context context, String packageName, InstalledAppInfo[] singleApp) throws android.content.pm.PackageManager.NameNotFoundException {
        int count = retrieveInstalledPackages_internal(null, context, false, false, packageName, singleApp);
        if (count==0) {
            count = retrieveInstalledPackages_internal(null, context, false, false, packageName, singleApp);
        }
        try {
            if (singleApp != null && singleApp.length>0) {
                AppDbUtils.applyCurrentIconPack(context, singleApp[0]);
                updatePackageSizeInfo(context, singleApp[0]);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in loadSinglePackage", e);
        }
        return count;
    }

    /**
     * Uses the API 26 changed-packages feed. It asks for packages changed since the stored
     * sequence number, dispatches one event per package and stores the new number. Returns the
     * packages treated as newly added. Any error is logged, and the list built so far is returned
     * without saving a new number.
     */
    @TargetApi(26)
    public static ArrayList<String> processPackagesChanges(Context context) {
        ArrayList<String> addedPackages = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            // Both stored values default to 0 when absent.
            int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT);
            int lastBootCount = (Integer) PrefsManager.getInternalPref(context, GET_CHANGED_PACKAGES_SEQUENCE_BOOT_COUNT_KEY, 0);
            int sequenceNumber = (Integer) PrefsManager.getInternalPref(context, GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY, 0);
            // sequence numbers restart after a reboot
            if (lastBootCount != bootCount) {
                PrefsManager.saveInternalPref(context, GET_CHANGED_PACKAGES_SEQUENCE_BOOT_COUNT_KEY, bootCount);
                sequenceNumber = 0;
            }
            // getChangedPackages returns null when nothing changed since that sequence number.
            ChangedPackages changedPackages = pm.getChangedPackages(sequenceNumber);
            Log.d(LogTags.TAG, String.format("Retrieve recently apps installs/updates using sequence number %d returns %s",
                    sequenceNumber, changedPackages == null ? "null" : "a not null object"));
            if (changedPackages != null) {
                List<String> packageNames = changedPackages.getPackageNames();
                Log.d(LogTags.TAG, String.format("%d recently installed/updated apps",
                        packageNames == null ? 0 : packageNames.size()));
                if (packageNames != null) {
                    for (String packageName : packageNames) {
                        // ADDED when the package is installed and has no row or an uninstalled
                        // first row, FULLY_REMOVED when it is not installed, and REPLACED
                        // otherwise. Example: an installed package whose first row is flagged
                        // uninstalled counts as added.
                        String action = Intent.ACTION_PACKAGE_REPLACED;
                        boolean installed = isPackageInstalledLight(context, packageName);
                        List<InstalledAppInfo> entries = (List<InstalledAppInfo>) DatabaseHelper.getInstalledAppInfo(context, packageName);
                        if (installed && (entries.size() == 0 || entries.get(0).isUninstalled())) {
                            action = Intent.ACTION_PACKAGE_ADDED;
                            addedPackages.add(packageName);
                        } else if (!installed) {
                            action = Intent.ACTION_PACKAGE_FULLY_REMOVED;
                        }
                        EventDispatcher.getInstance().dispatch(context, packageName, action, false);
                    }
                }
                Log.d(LogTags.TAG, String.format("Storing %s is the sequence number for next iteration",
                        changedPackages.getSequenceNumber()));
                PrefsManager.saveInternalPref(context, GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY, changedPackages.getSequenceNumber());
            } else {
                // When nothing has changed, the stored number is kept. For example,
                // 7 stays 7.
                int nextSequenceNumber = sequenceNumber;
                Log.d(LogTags.TAG, String.format("Storing %s is the sequence number for next iteration", nextSequenceNumber));
                PrefsManager.saveInternalPref(context, GET_CHANGED_PACKAGES_SEQUENCE_NUMBER_KEY, nextSequenceNumber);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in _doProcess", e);
        }
        return addedPackages;
    }

    /**
     * Returns the public APK path and its directory, or null for an unknown package. Example:
     * /data/app/pkg/base.apk gives /data/app/pkg.
     */
    public static String[] getApkPath(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {

            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            String fullPath = appInfo.publicSourceDir;

            String dataPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
            return new String[]{fullPath, dataPath};
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LogTags.TAG, "Error in getApkPath", e);
            return null;
        }
    }

    /**
     * API 26 and later sum StorageStatsManager figures. Older releases call PackageManager's
     * getPackageSizeInfo by reflection with an observer and skip entries marked uninstalled. On
     * both paths the listener runs later on a new thread, and errors are only logged.
     */
    public static void getPackageSizeInfo(final Context context, final InstalledAppInfo appInfo, final PackageStatsListener listener) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            try {
                queryStorageStats(context, appInfo, listener);
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in getPackageSizeInfo", ex);
            }
        } else {

            if (appInfo == null || !appInfo.isUninstalled()) {
                try {

                    final PackageManager pm = context.getPackageManager();
                    // The method is looked up on the runtime PackageManager class, and a lookup
                    // failure lands in the catch and is logged.
                    Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    getPackageSizeInfo.invoke(pm, appInfo.getPackageName(), new PackageStatsObserver(listener, appInfo));
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in getPackageSizeInfo: " + appInfo.getPackageName(), e);
                }
            }
        }
    }

    /**
     * Queries every storage volume for every user profile and sums cache, data and app bytes. A
     * volume without a UUID uses the default storage UUID, and a failing volume and user pair is
     * logged and skipped. Example: 10 MB of app bytes on internal storage for each of two profiles
     * gives codeSize 20 MB.
     */
    private static void queryStorageStats(Context context, InstalledAppInfo appInfo, final PackageStatsListener listener) {
        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
        StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        StorageStatsManager ssm = (StorageStatsManager)context.getSystemService(Context.STORAGE_STATS_SERVICE);
        long totalSize = 0;
        long cacheSize = 0;
        long dataSize = 0;
        long appSize = 0;
        List<UserHandle> usersList = um.getUserProfiles();
        for(StorageVolume storageVolume: sm.getStorageVolumes()) {
            for (UserHandle user : usersList) {
                try {
                    UUID storageUuid = StorageManager.UUID_DEFAULT;
                    if (storageVolume.getUuid() != null) {
                        storageUuid = UUID.fromString(storageVolume.getUuid());
                    }
                    StorageStats stats = ssm.queryStatsForPackage(storageUuid, appInfo.getPackageName(), user);
                    cacheSize = cacheSize + stats.getCacheBytes();
                    dataSize = dataSize + stats.getDataBytes();
                    appSize = appSize + stats.getAppBytes();
                    Log.v(LogTags.TAG, "Stats" + stats.toString());
                } catch (Exception ex) {
                    Log.w(LogTags.TAG, "Error in getPackageSizeInfo_O: skipped fs " + storageVolume.getUuid());
                }
            }

        }
        // totalSize is only logged; the listener gets the three parts in a new PackageStats.
        totalSize = cacheSize + dataSize + appSize;
        Log.v(LogTags.TAG, "Total Size:" + totalSize);
        if (listener != null) {
            final PackageStats packageStats = new PackageStats(appInfo.getPackageName());
            packageStats.cacheSize = cacheSize;
            packageStats.dataSize = dataSize;
            packageStats.codeSize = appSize;
            // Delivery happens on a new thread, as on the pre-26 observer path.
            new Thread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPackageStatsRead(packageStats, appInfo);
                            }
                        }
            ).start();
        }
    }

    /**
     * True when getPackageInfo succeeds; any exception, not only NameNotFoundException, gives
     * false. This variant also requests activity info, which the Light variant skips by passing 0.
     */
    public static boolean isPackageInstalled(final Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        boolean ret = true;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    public static boolean isPackageInstalledLight(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        boolean ret = true;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    /**
     * Resets the icon and saves the row; any failure is logged and gives false.
     */
    public static boolean resetIcon(Context context, InstalledAppInfo appInfo) {
        try {
            appInfo.resetAppIcon(context);
            DatabaseHelper.updateInstalledAppInfoLight(context, appInfo);
            return true;
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error resetting icon : " + appInfo.getAppName() + " -> " + appInfo.getPackageName());
        }
        return false;
    }


    /**
     * Deletes each row not flagged uninstalled whose package the package manager no longer knows,
     * together with its cached icon; rows already flagged uninstalled are kept. Returns the number
     * deleted, or -1 on SQLException.
     */
    public static int cleanupDB(Context context) {
        int cntRemoved = -1;

        long startTime = System.currentTimeMillis();
        try {
            final PackageManager pm = context.getPackageManager();
            List<InstalledAppInfo> allAppsInfo = DatabaseHelper.getAllInstalledAppsInfo(context, false);
            cntRemoved = 0;

            for (InstalledAppInfo appInfo: allAppsInfo) {
                if (!appInfo.isUninstalled()) {
                    try {
                        // Only this lookup's NameNotFoundException marks a row for deletion.
                        PackageInfo info = pm.getPackageInfo(appInfo.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        DatabaseHelper.deleteInstalledAppInfo(context, appInfo);

                        AppDbUtils.deleteAppIconFromCache(context, appInfo.getPackageName(), appInfo.getActivityName());

                        cntRemoved++;
                        Log.d(LogTags.TAG, String.format("AppListManager.cleanUpDB: removed %s", appInfo.getPackageName()));
                    }
                }
            }
            long endTime = System.currentTimeMillis();
            Log.d(LogTags.TAG, String.format("AppListManager.cleanupDB: elapsed ms. %d", (endTime - startTime)));
        } catch (SQLException e) {
            Log.e(LogTags.TAG, "Error in cleanUpDB", e);
            cntRemoved = -1;
        }

        return cntRemoved;
    }


    /**
     * Logs an elapsed time and returns 0, or -1 on an exception.
     */
    public static int cleanupUnusedIcons(Context context) {
        long startTime = System.currentTimeMillis();
        try {
            long endTime = System.currentTimeMillis();
            Log.d(LogTags.TAG, String.format("AppListManager.cleanupDB: elapsed ms. %d", (endTime - startTime)));
            return 0;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in cleanUpDB", e);
            return -1;
        }
    }

    /**
     * Matches a fixed set of five package names; matches get the dual-instance pass in the scan.
     */
    public static boolean isDualManaged(String packageName) {
        return AppUtils.matchesAny(packageName,
                "com.facebook.orca",
                "com.facebook.katana",
                "com.whatsapp",
                "org.telegram.messenger",
                "com.skype.raider");
    }

    /**
     * Reset when retrieveInstalledPackages_internal scans here, and read by flushAppsQueue for its
     * progress text.
     */
    protected static int appsAnalized = 0;
    /**
     * Milliseconds spent in buildAppInfo for launcher activities (1) and for plain packages (2);
     * refreshInstalledPackages resets and logs them along with cumulativeElapsed3.
     */
    protected static long cumulativeElapsed1;
    protected static long cumulativeElapsed2;
    protected static long cumulativeElapsed3;


    /**
     * Counts all installed applications, or -1 on error.
     */
    public static int getInstalledAppsCount(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            return packages.size();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in getInstalledAppsCount", e);
            return -1;
        }
    }

    public static ArrayList<InstalledAppInfo> getRecentApps(Context context, int nLimit) {

        return (ArrayList<InstalledAppInfo>) DatabaseHelper.getInstalledAppInfoLastLaunched(context, nLimit);
    }

    /**
     * False unless sidebarBlacklist has the package, in which case its stored Boolean is returned.
     */
    public static boolean isBlacklisted(String packageName) {
        boolean bExcluded = false;

        if (PrefsManager.sidebarBlacklist != null && PrefsManager.sidebarBlacklist.containsKey(packageName))  {
            bExcluded = (Boolean) PrefsManager.sidebarBlacklist.get(packageName);
        }
        return bExcluded;

    }

}
