/*
 * Scans launcher activities in every user profile that LauncherApps reports, plus all installed
 * packages, and turns them into InstalledAppInfo records. Those records are merged with stored
 * database rows and written in batches through flushAppsQueue. An activity from a profile other
 * than the running one is tagged with that profile's serial number (appendUserID,
 * getModdedComponentName), so the same component in two profiles stays distinct.
 * refreshMissedAppsAuto compares live activities with stored components to find new and vanished
 * apps, and the dual-app helpers build, badge and launch copies from other profiles.
 * registerCallbacks forwards LauncherApps package events to EventDispatcher as package broadcast
 * actions.
 */
package com.dalrovo.android.justinstalled.utils;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.squareup.picasso.Picasso;

import app.sidebar.prefs.AppInfoBuilder;
import app.swipe.EventDispatcher;
import listeners.AppDbListener;
import app.folders.NotificationHelper;
import app.scanning.AppScanListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static logging.LogTags.TAG;

@TargetApi(21)
public class AppListManagerV extends AppListManager {
    /**
     * Intent extra key under which addExtraUser stores the raw profile serial number, next to the
     * UserHandle in Intent.EXTRA_USER.
     */
    public static final String EXTRA_PROFILE = "profile";

    /**
     * Collects activities profile by profile. A non-null selfSerialId drops the profile with that
     * serial, and a non-null packageName keeps only that package's activities. Passing the running
     * user's serial, as getBadgedIcon and manageDualApps do, leaves only activities from other
     * profiles; two nulls return everything.
     */
    @TargetApi(21)
    public static List<LauncherActivityInfo> getLauncherAppsActivities(Context ctx, String packageName, Long selfSerialId) {
        List<LauncherActivityInfo> result = new ArrayList<>();
        LauncherApps launcherApps = (LauncherApps) ctx.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
        List<UserHandle> profiles = launcherApps.getProfiles();
        for (UserHandle profile : profiles) {
            final long userSerialId = um.getSerialNumberForUser(profile);
            // selfSerialId is unboxed here, so the serials are compared by value, not by
            // reference.
            if (selfSerialId != null && selfSerialId == userSerialId) continue;
            // A null package argument asks LauncherApps for every launchable activity in this
            // profile.
            List<LauncherActivityInfo> activities = launcherApps.getActivityList(null, profile);
            for (LauncherActivityInfo activity : activities) {
                if ((packageName != null && !StringUtils2.equals(packageName, activity.getApplicationInfo().packageName))) continue;
                result.add(activity);
            }
        }
        return result;
    }

    @TargetApi(21)
    public static List<LauncherActivityInfo> getLauncherAppsActivities(Context ctx) {
        return getLauncherAppsActivities(ctx, null, null);
    }

    /**
     * Builds one record from a launcher activity. The store origin code is derived from the
     * installer name and the system flag, isLaunchable is always true, and the install date is the
     * activity's first install time. When withAppIcon is false, resetAppIcon is applied before
     * returning.
     */
    @TargetApi(21)
    private static InstalledAppInfo buildAppInfo(Context ctx, LauncherActivityInfo lai, boolean withAppIcon, UserManager um) {
        System.currentTimeMillis();
        PackageManager packageManager = ctx.getPackageManager();
        AppInfoBuilder builder = new AppInfoBuilder();
        builder.packageName = lai.getComponentName().getPackageName();
        builder.activityName = lai.getComponentName().getClassName();
        builder.appName = lai.getLabel().toString();
        builder.installerPackageName = packageManager.getInstallerPackageName(builder.packageName);
        builder.isSystemApp = AppSettings.isSystemApp(lai.getApplicationInfo());
        builder.storeOriginCode = InstalledAppInfo.calcStoreOriginCode(builder.installerPackageName, builder.isSystemApp);
        builder.isLaunchable = true;
        builder.installDate = new Date(lai.getFirstInstallTime());
        // A package the PackageManager cannot resolve falls back to the install date, so
        // updateDate is never null when it is read by the constructor below.
        try {
            if (!isMe(um, lai.getUser())) {
                builder.updateDate = new Date(packageManager.getPackageInfo(builder.packageName, 0).lastUpdateTime);
            } else {
                builder.updateDate = builder.installDate;
            }
        } catch (PackageManager.NameNotFoundException e) {
            builder.updateDate = builder.installDate;
        }
        InstalledAppInfo installedAppInfo = new InstalledAppInfo(builder.appName, builder.packageName, builder.activityName,
                builder.versionName, builder.installerPackageName, builder.marketInfo, builder.installDate.getTime(),
                builder.updateDate.getTime(), builder.isSystemApp, builder.isLaunchable, builder.iconBytes, null);
        // A record from another profile gets that profile's serial appended, so it does not
        // collide with the running profile's record for the same activity.
        if (!isMe(um, lai.getUser())) {
            installedAppInfo.appendUserID(um.getSerialNumberForUser(lai.getUser()));
        }
        if (!withAppIcon) {
            installedAppInfo.resetAppIcon(ctx);
        }
        return installedAppInfo;
    }

    /**
     * Runs two passes: first launcher activities, then installed packages that have no launcher
     * activity. Each record is queued in one list and flushed through flushAppsQueue as it grows,
     * with a final flush at the end. With onlyNull, the result is the growth in stored rows;
     * otherwise it is the sum of the flush results. newAppInfo[0], if given, receives the last
     * record built.
     */
    @TargetApi(21)
    public static int retrieveInstalledPackages_internal(AppScanListener listener, Context ctx, boolean onlyNull, boolean withAppIcon, String singlePackageName, InstalledAppInfo[] newAppInfo) {
        long t1 = System.currentTimeMillis();
        Map<Integer,InstalledAppInfo> applisttochange = new HashMap<>();
        // Shared static counter, reset here and incremented once per processed activity or package
        // in both passes.
        AppListManager.appsAnalized=0;
        Map<String, PackageInfo> packageInfos;
        InstalledAppInfo installedAppInfo = null;
        List<InstalledAppInfo> apps = new ArrayList<>();
        Log.d(TAG, "AppListManagerV.retrieveInstalledPackages_internal: start");
        // The baseline row count is only needed for the onlyNull return value, so other modes skip
        // the query.
        long appsBefore = onlyNull? DatabaseHelper.countApps(ctx):0;
        PackageManager packageManager = ctx.getPackageManager();
        UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
        packageInfos = new HashMap<>();
        List<LauncherActivityInfo> launcherAppsActivities = getLauncherAppsActivities(ctx, singlePackageName, null);
        Set<String> originalApps = new HashSet<>();
        Map<String, Integer> origAppsCount = new HashMap<>();
        for (LauncherActivityInfo activity : launcherAppsActivities) {
            packageInfos.put(activity.getComponentName().getPackageName(), null);
            // Live keys are package###class for the running profile and package###{{serial}}class
            // for others. For example, class .Main of com.x in the profile with serial 10 becomes
            // com.x###{{10}}.Main.
            if (isMe(um, activity.getUser()))
                originalApps.add(activity.getComponentName().getPackageName()+"###"+activity.getComponentName().getClassName());
            else
                originalApps.add(activity.getComponentName().getPackageName()+"###{{"+um.getSerialNumberForUser(activity.getUser())+"}}"+activity.getComponentName().getClassName());
            Integer cnt = origAppsCount.get(activity.getComponentName().getPackageName());
            origAppsCount.put(activity.getComponentName().getPackageName(),cnt==null?1:cnt+1);
        }
        List<PackageInfo> packagesToScan = new ArrayList<>();
        if (singlePackageName !=null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(singlePackageName, 0);
                packagesToScan.add(packageInfo);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG,"Error in retrieveInstalledPackages_internalV not found "+singlePackageName);
            }
        } else {
            packagesToScan = packageManager.getInstalledPackages(0);
        }
        // An empty result from a full scan on Android O or later raises a notification instead of
        // failing silently.
        if (singlePackageName == null && packagesToScan.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.showEmptyAppListBugNotification(ctx);
        }
        // Only packages without a launcher activity enter the second pass. The put runs after the
        // check, so every scanned package ends up with its PackageInfo in the map.
        final List<PackageInfo> finalPackagesToScan = new ArrayList<>();
        for (PackageInfo pi : packagesToScan) {
            if (!packageInfos.containsKey(pi.packageName)) {
                finalPackagesToScan.add(pi);
            }
            packageInfos.put(pi.packageName,pi);
        }
        // Activities plus activity-less packages; passed unchanged to every flushAppsQueue call.
        int totalCnt = launcherAppsActivities.size() + finalPackagesToScan.size();
        Log.d(TAG, "finished building packages list V ms." + (System.currentTimeMillis() - t1)+" -> "+totalCnt);
        final List<InstalledAppInfo> installedAppInfoToUpdate = apps;
        int notSkippedCnt = 0;

        int txResult = 0;
        for (LauncherActivityInfo info : launcherAppsActivities) {

            if (listener != null) {
                if (listener.isTaskCancelled()) {
                    listener.notifyUpdates("Stopped", "0");
                    break;
                }
            }

            if (!shouldSkip(ctx, onlyNull, info.getComponentName().getPackageName())) {
                notSkippedCnt += 1;
            }

            installedAppInfo = buildAppInfo(ctx, info, withAppIcon, um);
            boolean isUpdate = false;


            // Stored rows are merged only in onlyNull or single-package scans. A plain full rescan
            // writes freshly built records.
            if (onlyNull || singlePackageName != null) {
                long lastLaunchCnt = 0;
                long lastTotalFgTime = 0;
                // All stored rows for this package, whatever their activity or profile.
                List<InstalledAppInfo> lastLaunchCntRec = DatabaseHelper.getInstalledAppInfo(ctx, installedAppInfo.getPackageName());
                String lastAppIconChecked = null;
                boolean lastAppIconFound = false;
                InstalledAppInfo lastLaunchCntRecBEST = null;
                // Keeps the largest launch count and foreground time across the rows, plus the
                // path of a custom icon whose file still exists; the last such row wins.
                for (InstalledAppInfo lastInfo : lastLaunchCntRec) {
                    lastLaunchCnt = Math.max(lastLaunchCnt, lastInfo.getLaunchCnt());
                    lastTotalFgTime = Math.max(lastTotalFgTime, lastInfo.getTotalFgTime());
                    if (lastInfo.isCustomIcon() && lastInfo.getAppIconPath()!=null) {
                        try {
                            if ( (new File(lastInfo.getAppIconPath())).exists() ) {
                                lastAppIconChecked = lastInfo.getAppIconPath();
                                lastAppIconFound = true;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error in retrieveInstalledPackages_internal",e);
                            lastAppIconChecked = null;
                        }
                    }
                    // A stored row whose package###activity key is not among the live keys is
                    // stale. In a single-package scan it is adopted as the match only when it is
                    // the sole stored row and the package has exactly one live activity. Otherwise
                    // it is queued for deletion by row id.
                    if (!originalApps.contains(lastInfo.getPackageName() + "###" + lastInfo.getActivityName()) ) {
                        Integer origCnt = origAppsCount.get(lastInfo.getPackageName());
                        if (singlePackageName != null && (lastLaunchCntRec.size()==1 && origCnt != null && origCnt.equals(1)) ){
                            lastLaunchCntRecBEST = lastInfo;
                        } else {
                            applisttochange.put(lastInfo.getId(), lastInfo);
                        }
                    }
                }
                // Without an adopted stale row, the match is the stored row with the same package
                // and activity name.
                if (lastLaunchCntRecBEST == null) {
                    lastLaunchCntRecBEST = DatabaseHelper.getInstalledAppInfo(ctx, installedAppInfo.getPackageName(), installedAppInfo.getActivityName());
                }
                // A match keeps its row id, clears the uninstall state and copies user-set and
                // accumulated fields over the fresh values.
                if (lastLaunchCntRecBEST!=null) {
                    isUpdate = true;
                    installedAppInfo.setId(lastLaunchCntRecBEST.getId());
                    installedAppInfo.setUninstalled(false);
                    installedAppInfo.setUninstallDate(0);
                    if (lastLaunchCntRecBEST.isCustomIcon()) {
                        installedAppInfo.setCustomIcon(lastLaunchCntRecBEST.isCustomIcon());
                        installedAppInfo.setAppIconPath(lastLaunchCntRecBEST.getAppIconPath());
                    }
                    installedAppInfo.setHidden(lastLaunchCntRecBEST.isHidden());
                    installedAppInfo.setRating(lastLaunchCntRecBEST.getRating());
                    installedAppInfo.setFavorite(lastLaunchCntRecBEST.isFavorite());
                    installedAppInfo.setSeparator(lastLaunchCntRecBEST.isSeparator());
                    installedAppInfo.setSortIdx(lastLaunchCntRecBEST.getSortIdx());
                    installedAppInfo.setSortIdx2(lastLaunchCntRecBEST.getSortIdx2());
                    installedAppInfo.setLastUsed(lastLaunchCntRecBEST.getLastUsed());
                    installedAppInfo.setIsGame(lastLaunchCntRecBEST.isGame());
                    installedAppInfo.setPrice(lastLaunchCntRecBEST.getPrice());
                    installedAppInfo.setInstallDate(lastLaunchCntRecBEST.getInstallDate());
                    installedAppInfo.setUpdateDate(lastLaunchCntRecBEST.getUpdateDate());
                    installedAppInfo.setLaunchCnt(lastLaunchCntRecBEST.getLaunchCnt());
                    installedAppInfo.setMarketCategory(lastLaunchCntRecBEST.getMarketCategory());
                    installedAppInfo.setPersonalCategory(lastLaunchCntRecBEST.getPersonalCategory());

                    // Store origin is copied only when the stored row does not mark it as forced;
                    // otherwise the code computed by buildAppInfo stays.
                    if (!lastLaunchCntRecBEST.isStoreOriginForced() ) {
                        installedAppInfo.setStoreOrigin(lastLaunchCntRecBEST.getStoreOrigin());
                        installedAppInfo.setStoreOriginCode(lastLaunchCntRecBEST.getStoreOriginCode());
                    }

                    installedAppInfo.setHidden(lastLaunchCntRecBEST.isHidden());
                    installedAppInfo.setLaunchCntSysPrev(lastLaunchCntRecBEST.getLaunchCntSysPrev());

                    installedAppInfo.setTotalFgTime(lastLaunchCntRecBEST.getTotalFgTime());
                    installedAppInfo.setExcludeFromStatsSort(lastLaunchCntRecBEST.isExcludeFromStatsSort());
                    installedAppInfo.setTotalCodeSize(lastLaunchCntRecBEST.getTotalCodeSize());
                    installedAppInfo.setTotalCacheSize(lastLaunchCntRecBEST.getTotalCacheSize());
                    installedAppInfo.setTotalDataSize(lastLaunchCntRecBEST.getTotalDataSize());
                    installedAppInfo.setTotalMediaSize(lastLaunchCntRecBEST.getTotalMediaSize());
                    // In a single-package scan without onlyNull, a changed label keeps the stored
                    // name as app name and records the live label as aux name. Example: stored
                    // name Mail with aux Mail and live label Mail Pro gives aux Mail,Mail Pro; if
                    // the aux name lacks the stored name, it becomes just Mail Pro.
                    if (singlePackageName != null && !onlyNull && !StringUtils2.isNullOrEmpty(lastLaunchCntRecBEST.getAppName()) && !StringUtils2.equals(installedAppInfo.getAppName(), lastLaunchCntRecBEST.getAppName())) {
                        if (!StringUtils2.isNullOrEmpty(lastLaunchCntRecBEST.getAuxName()) && !lastLaunchCntRecBEST.getAuxName().contains(installedAppInfo.getAppName()) && lastLaunchCntRecBEST.getAuxName().contains(lastLaunchCntRecBEST.getAppName())) {
                            installedAppInfo.setAuxName(lastLaunchCntRecBEST.getAuxName() +","+ installedAppInfo.getAppName());
                        } else {
                            installedAppInfo.setAuxName(installedAppInfo.getAppName());
                        }
                        installedAppInfo.setAppName(lastLaunchCntRecBEST.getAppName());
                    } else {
                        installedAppInfo.setAuxName(lastLaunchCntRecBEST.getAuxName());
                        // A manually picked stored name overrides the live label.
                        if (lastLaunchCntRecBEST.isManualPicked()) {
                            installedAppInfo.setManualPicked(true);
                            installedAppInfo.setAppName(lastLaunchCntRecBEST.getAppName());
                        }

                    }
                } else {
                    // With no matching row, the maximum counters and a still-existing custom icon
                    // are carried over from the package's other stored rows.
                    installedAppInfo.setLaunchCnt(lastLaunchCnt);
                    installedAppInfo.setTotalFgTime(lastTotalFgTime);
                    if (lastAppIconFound && null != lastAppIconChecked) {
                        installedAppInfo.setCustomIcon(true);
                        installedAppInfo.setAppIconPath(lastAppIconChecked);
                    }
                }
                if (!installedAppInfo.isCustomIcon() && installedAppInfo.getAppIconPath()==null) {
                    installedAppInfo.resetAppIcon(ctx);
                }
            }

            // The value is null for a package that has a launcher activity but was not returned by
            // the package scan; such records keep their dates and get no version.
            PackageInfo packageInfo = packageInfos.get(installedAppInfo.getPackageName());
            if (null != packageInfo) {
                installedAppInfo.setAppVersion(packageInfo.versionName, packageInfo.versionCode);
                // The stored install date wins for a matched row unless it is zero; the update
                // date is always taken from the package.
                if (!isUpdate || installedAppInfo.getInstallDate() == 0) {
                    installedAppInfo.setInstallDate(packageInfo.firstInstallTime);
                }

                installedAppInfo.setUpdateDate(packageInfo.lastUpdateTime);
            }

            appsAnalized++;

            installedAppInfoToUpdate.add(installedAppInfo);

            // Without onlyNull, each item is flushed at once while fewer than 15 have passed
            // shouldSkip; otherwise a flush happens whenever the queue size is a multiple of 50.
            if ((!onlyNull && notSkippedCnt < 15) || installedAppInfoToUpdate.size() % 50 == 0) {
                txResult += AppListManager.flushAppsQueue(installedAppInfoToUpdate, ctx, listener, notSkippedCnt, totalCnt, isUpdate || onlyNull, onlyNull);
            }
            // The map is keyed by row id, so a stale row seen for several activities is queued
            // once; the map is never cleared inside the loop.
            if (!applisttochange.isEmpty()) {
                Collection<InstalledAppInfo> iaiList = applisttochange.values();
                for (InstalledAppInfo iai : iaiList) {
                    DatabaseHelper.deleteInstalledAppInfo(ctx, iai);
                }
            }
        }
        Log.d(TAG, "created InstalledApps end loop Resolve V ms." + (System.currentTimeMillis() - t1)+"  ("+totalCnt+")");

        // Second pass over packages with no launcher activity, built with the PackageInfo overload
        // of buildAppInfo.
        for (PackageInfo packageInfo : finalPackagesToScan) {
            if (listener != null) {
                if (listener.isTaskCancelled()) {
                    listener.notifyUpdates("Stopped", "0");
                    break;
                }
            }
            if (!shouldSkip(ctx, onlyNull, packageInfo.packageName)) {
                notSkippedCnt += 1;
            }

            // A single-package scan loads the full icon when the stored launchable row for that
            // package has a custom icon.
            boolean fulliconloadpackage = withAppIcon;
            if (!fulliconloadpackage && singlePackageName!=null) {
                InstalledAppInfo iaitemp = DatabaseHelper.getInstalledAppInfoLaunchable(ctx, singlePackageName);
                if (iaitemp != null && iaitemp.isCustomIcon()) fulliconloadpackage = true;
            }
            installedAppInfo = buildAppInfo(ctx, packageInfo, fulliconloadpackage);

            // A matching stored row keeps its id and user fields. Without a custom icon, the icon
            // is extracted and saved again, and Picasso's cache for that file URI is invalidated
            // so the new bitmap is loaded.
            if (onlyNull || singlePackageName != null ) {
                //check db
                InstalledAppInfo iaitemp2 = DatabaseHelper.getInstalledAppInfo(ctx, installedAppInfo.getPackageName(), installedAppInfo.getActivityName());
                if (iaitemp2 != null) {
                    installedAppInfo.setId(iaitemp2.getId());
                    installedAppInfo.setUninstalled(false);
                    installedAppInfo.setUninstallDate(0);
                    if (iaitemp2.isCustomIcon()) {
                        installedAppInfo.setCustomIcon(iaitemp2.isCustomIcon());
                        installedAppInfo.setAppIconPath(iaitemp2.getAppIconPath());
                    } else {
                        try {
                            installedAppInfo.extractAndSaveIcon(ctx);
                            final Picasso picasso = Picasso.with(ctx);
                            picasso.invalidate("file:///"+installedAppInfo.getAppIconPath());
                        } catch (Exception e) {
                            Log.e(TAG, "Error in retrieveInstalledPackages_internalV",e);
                        }
                    }
                    installedAppInfo.setHidden(iaitemp2.isHidden());
                    installedAppInfo.setRating(iaitemp2.getRating());
                    installedAppInfo.setFavorite(iaitemp2.isFavorite());
                    installedAppInfo.setSeparator(iaitemp2.isSeparator());
                    installedAppInfo.setLastUsed(iaitemp2.getLastUsed());
                    // A stored price replaces the fresh one only when it is positive.
                    if (iaitemp2.getPrice()>0) installedAppInfo.setPrice(iaitemp2.getPrice());
                    installedAppInfo.setAuxName(iaitemp2.getAuxName());
                } else {
                    try {
                        installedAppInfo.extractAndSaveIcon(ctx);
                        final Picasso picasso = Picasso.with(ctx);
                        picasso.invalidate("file:///"+installedAppInfo.getAppIconPath());
                    } catch (Exception e) {
                        Log.e(TAG, "Error in retrieveInstalledPackages_internal",e);
                    }
                }
                //check db end
            }

            appsAnalized++;
            installedAppInfoToUpdate.add(installedAppInfo);
            // Only the every-50 flush applies here; this pass has no early flush.
            if (installedAppInfoToUpdate.size() % 50 == 0) {
                txResult += AppListManager.flushAppsQueue(installedAppInfoToUpdate, ctx, listener, notSkippedCnt, totalCnt, onlyNull, onlyNull);
            }
      }
        Log.d(TAG, "created InstalledApps end loop Packages V ms." + (System.currentTimeMillis() - t1)+"  ("+totalCnt+")");

        // The final flush writes whatever is still queued from both passes, including anything
        // left after a cancellation.
        txResult += AppListManager.flushAppsQueue(installedAppInfoToUpdate, ctx, listener, notSkippedCnt, totalCnt, onlyNull, false);

        Log.d(TAG, "created InstalledApps V ms." + (System.currentTimeMillis() - t1));
        // The last record built, which for a single-package scan is that package's record; it
        // stays null when both passes are empty.
        if (newAppInfo!=null) newAppInfo[0] = installedAppInfo;
        if (onlyNull) {
            // Net row growth: for example, 120 rows before and 127 after returns 7.
            long appsSuccess = DatabaseHelper.countApps(ctx);
            return (int) (appsSuccess-appsBefore);
        } else {
            System.gc();
            return txResult;
        }
    }

    /**
     * Returns the badged icon of the launcher activity matching the app's user profile, or null.
     */
    @TargetApi(21)
    public static Drawable getBadgedIcon(Context context, InstalledAppInfo app_info) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Only activities of this package in profiles other than the running one are listed.
        List<LauncherActivityInfo> appList = getLauncherAppsActivities(context, app_info.getPackageName(), um.getSerialNumberForUser(android.os.Process.myUserHandle()));
        for (LauncherActivityInfo lai : appList) {
            InstalledAppInfo iai = new InstalledAppInfo(app_info);
            final long serialNumberForUser = um.getSerialNumberForUser(lai.getUser());
            final long serialNumberForUser1 = um.getSerialNumberForUser(android.os.Process.myUserHandle());
            // For a dual-app record, the match is the activity whose profile serial equals the
            // record's stored serial.
            if  ((!app_info.isDualApp() && serialNumberForUser == serialNumberForUser1 ) ||
                 ( app_info.isDualApp() && serialNumberForUser == app_info.getUserSerialID())) {
                return lai.getBadgedIcon(0);
            }
        }
        return null;
    }

    /**
     * Applies only to dual-app records. It does nothing when the intent or context is null, and
     * specifyAppInfo must be non-null because it is read after those checks.
     */
    @TargetApi(21)
    public static void addExtraUser(Context ctx, Intent appIntent, InstalledAppInfo specifyAppInfo) {
        if (appIntent==null || ctx==null || !specifyAppInfo.isDualApp()) return;
        final UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
        // The stored serial is turned back into a UserHandle for EXTRA_USER, and the raw serial
        // goes under EXTRA_PROFILE.
        appIntent.putExtra(Intent.EXTRA_USER, um.getUserForSerialNumber(specifyAppInfo.getUserSerialID()));
        appIntent.putExtra(EXTRA_PROFILE, specifyAppInfo.getUserSerialID());
    }

    /**
     * Compares live activities, tagged by profile, with the stored component set. A new component
     * reuses its stored row with the uninstalled flag cleared, or else gets a fresh record. A
     * vanished component has its stored row marked uninstalled at the current time. Listeners are
     * told and rows written only when something changed; the new records are returned.
     */
    @TargetApi(21)
    public static List<InstalledAppInfo> refreshMissedAppsAuto(AppScanListener listener, Application application) {
        Log.d(TAG, String.format("AppListManagerV.refreshMissedAppsAuto: "));
        List<InstalledAppInfo> newApps = new ArrayList<>();
        List<InstalledAppInfo> deletedApps = new ArrayList<>();
        long t1 = System.currentTimeMillis();
        PackageManager packageManager = application.getPackageManager();
        UserManager um = (UserManager) application.getSystemService(Context.USER_SERVICE);

        List<LauncherActivityInfo> launcherAppsActivities = getLauncherAppsActivities(application);
        Set<String> originalApps = DatabaseHelper.getInstalledComponents(application);
        for (LauncherActivityInfo info : launcherAppsActivities) {
            // Matching uses flattened component names, so stored components of other profiles must
            // carry the same serial-tagged class name that getModdedComponentName builds.
            if (!originalApps.contains(getModdedComponentName(application, um, info).flattenToString())) {
                InstalledAppInfo installedAppInfo = buildAppInfo(application, info, false, um);
                InstalledAppInfo existingAppInfo = DatabaseHelper.getInstalledAppInfo(application, installedAppInfo.getPackageName(), installedAppInfo.getActivityName());
                if (existingAppInfo!=null) {
                    existingAppInfo.setUninstalled(false);
                    newApps.add(existingAppInfo);
                } else {
                    newApps.add(installedAppInfo);
                }
            }
        }
        // The labeled continue skips a stored component as soon as any live activity matches it;
        // only components with no match reach the uninstall marking.
        outer:
        for (String componentName : originalApps) {
            for (LauncherActivityInfo info : launcherAppsActivities) {
                if (componentName.equals(getModdedComponentName(application, um, info).flattenToString())) continue outer;
            }
            //not found not moded and moded
            ComponentName cn = ComponentName.unflattenFromString(componentName);
            InstalledAppInfo iaiTemp = DatabaseHelper.getInstalledAppInfo(application, cn.getPackageName(), cn.getClassName());
            if (iaiTemp != null) {
                iaiTemp.setUninstalled(true);
                iaiTemp.setUninstallDate((new Date()).getTime());
                deletedApps.add(iaiTemp);
            }
        }
        if (deletedApps.size() > 0 || newApps.size() > 0){
            Log.v(TAG, String.format("AppListManagerV.refreshMissedAppsAuto: found apps,  notify"));
            NotificationMessages.clearMessages();
            JustInstalledApplication justInstalledApplication = (JustInstalledApplication) application;
            justInstalledApplication.showNotification(application.getString(R.string.db_self_refresh_inprogress_description_short),
                    "Refreshing app db");

            Set<AppDbListener> listeners = justInstalledApplication.getListeners();
            // Each listener's exception is logged, so one failing listener does not keep the
            // others or the database writes from running.
            for (AppDbListener listener2 : listeners) {
                try {
                    listener2.onRefresh();
                } catch (Exception e) {
                    Log.e(TAG, "Error in refreshMissedAppsAutoV", e);
                }
            }

            for (InstalledAppInfo iai : newApps) {
                DatabaseHelper.updateInstalledAppInfoLight(application, iai);
            }
            for (InstalledAppInfo iai : deletedApps) {
                DatabaseHelper.updateInstalledAppInfoLight(application, iai);
            }
        }
        NotificationMessages.clearMessages();
        // New apps force a refresh and show a finish notification with their count; deletions
        // alone only force the refresh; with no change the notification is hidden.
        if (newApps.size() > 0) {
            AppSettings.notifyNeedRefreshForced(application, true);
            String msg = application
                    .getString(R.string.db_self_refresh_finished_description_short,
                            newApps.size());
            String title = application.getString(R.string.app_db_refreshed);
            ((JustInstalledApplication) application).showNotification( msg, title);
        } else if (deletedApps.size() > 0) {
            AppSettings.notifyNeedRefreshForced(application, true);
        } else {
            ((JustInstalledApplication) application).hideNotification(106);
        }
        long t2 = System.currentTimeMillis();
        Log.d(TAG, String.format("AppListManagerV.refreshMissedAppsAuto: elapsed ms. %d", (t2-t1)));
        return newApps;
    }

    @TargetApi(21)
    public static ComponentName getModdedComponentName(Context ctx, UserManager um, LauncherActivityInfo lai) {
        if (isMe(um, lai.getUser())) {
            return lai.getComponentName();
        } else {
            return new ComponentName(lai.getComponentName().getPackageName(),
                    InstalledAppInfo.appendUserID(lai.getComponentName().getClassName(), um.getSerialNumberForUser(lai.getUser()))
            );
        }
    }

    /**
     * Compares serial numbers rather than UserHandle objects.
     */
    public static boolean isMe(UserManager um, UserHandle user) {
        return um.getSerialNumberForUser(user) == um.getSerialNumberForUser(android.os.Process.myUserHandle());
    }

    /**
     * Seeds the caller's map with stored package and activity pairs, skipping pairs whose second
     * value starts with {{. Each live activity is then removed from the map if known, or added to
     * dualAppsToAdd if not. Afterwards the map holds only stored pairs with no live activity.
     */
    public static void processDualAppsAuto(Context ctx, HashMap<String, String[]> detectedDualAppsMap, List<ComponentName> dualAppsToAdd) {
        List<String[]> dualAppsFromDb = DatabaseHelper.getDualAppsPackageNames(ctx);
        for (String[] prevApp : dualAppsFromDb) {
            if (prevApp[1]!=null && prevApp[1].startsWith("{{")) continue;
            detectedDualAppsMap.put(prevApp[0]+"###"+prevApp[1], new String[]{prevApp[0], prevApp[1]});
        }
        List<LauncherActivityInfo> launcherAppsActivities = getLauncherAppsActivities(ctx);
        for (LauncherActivityInfo config : launcherAppsActivities) {
            if (!detectedDualAppsMap.containsKey(config.getComponentName().getPackageName()+"###"+config.getComponentName().getClassName())) {
                //new app found
                dualAppsToAdd.add(config.getComponentName());
            } else {
                detectedDualAppsMap.remove(config.getComponentName().getPackageName()+"###"+config.getComponentName().getClassName());
            }
        }
    }

    /**
     * Registers a new callback on each call. Removed and unavailable events become
     * ACTION_PACKAGE_REMOVED, added and available become ACTION_PACKAGE_ADDED, and changed becomes
     * ACTION_PACKAGE_CHANGED. The replacing flag is passed through only for the batch events, and
     * the user handle is not forwarded.
     */
    @TargetApi(21)
    public static void registerCallbacks(final Context context) {
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        List<UserHandle> profiles = launcherApps.getProfiles();
        launcherApps.registerCallback(new LauncherApps.Callback() {
            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
                Log.d(TAG, String.format("AppListManagerV.onPackageRemoved: %s", packageName));
                EventDispatcher.getInstance().dispatch(context, packageName, Intent.ACTION_PACKAGE_REMOVED, false);
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
                Log.d(TAG, String.format("AppListManagerV.onPackagesAvailable: %s %s", packageNames, replacing));
                // Batch events are split into one dispatch per package.
                for (String packageName : packageNames) {
                    EventDispatcher.getInstance().dispatch(context, packageName, Intent.ACTION_PACKAGE_ADDED, replacing);
                }
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
                Log.d(TAG, String.format("AppListManagerV.onPackagesUnAvailable: %s %s", packageNames, replacing));
                for (String packageName : packageNames) {
                    EventDispatcher.getInstance().dispatch(context, packageName, Intent.ACTION_PACKAGE_REMOVED, replacing);
                }
            }

            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
                Log.d(TAG, String.format("AppListManagerV.onPackageAdded: %s", packageName));
                EventDispatcher.getInstance().dispatch(context, packageName, Intent.ACTION_PACKAGE_ADDED, false);
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                Log.d(TAG, String.format("AppListManagerV.onPackageChanged: %s", packageName));
                EventDispatcher.getInstance().dispatch(context, packageName, Intent.ACTION_PACKAGE_CHANGED, false);
            }
        });
    }

    /**
     * Starts the component's main activity in the profile for the record's serial and returns its
     * short flattened name. A serial of zero or below starts nothing and returns an empty string.
     */
    @TargetApi(21)
    public static String launchDualApp(Context ctx, InstalledAppInfo appInfo, ComponentName cn) {
        long userSerialID = appInfo.getUserSerialID();
        String intentUri = "";
        if (userSerialID>0) {
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            LauncherApps launcherApps = (LauncherApps) ctx.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            launcherApps.startMainActivity ( cn, um.getUserForSerialNumber(userSerialID), null, null);
            intentUri = cn.flattenToShortString();
        }
        return intentUri;
    }

    /**
     * For each activity of globalSearch (all packages when null) in profiles other than the
     * running one, builds a record: a copy of the parent if one is given, else a fresh one. The
     * record is tagged with the profile serial and given the badged icon. Any stored row with the
     * same tagged name is deleted, and each record is also appended to globalListSearch when that
     * list is given.
     */
    @TargetApi(21)
    public static List<InstalledAppInfo> manageDualApps(Context ctx, String globalSearch, InstalledAppInfo parentInstalledAppInfoDef, List<InstalledAppInfo> globalListSearch) {
        List<InstalledAppInfo> result = new ArrayList<>();
        UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
        List<LauncherActivityInfo> launcherAppsActivities = getLauncherAppsActivities(ctx, globalSearch, um.getSerialNumberForUser(android.os.Process.myUserHandle()));
        for (LauncherActivityInfo lai : launcherAppsActivities) {
            InstalledAppInfo iai;
            if (parentInstalledAppInfoDef != null) {
                iai = new InstalledAppInfo(parentInstalledAppInfoDef);
            } else {
                iai = buildAppInfo(ctx, lai, false, um);
            }
            final long serialNumberForUser = um.getSerialNumberForUser(lai.getUser());
            // The id is cleared so the copied record no longer refers to the parent's row.
            iai.setId(null);
            iai.appendUserID(serialNumberForUser);
            try {
                InstalledAppInfo dbiai = DatabaseHelper.getInstalledAppInfo(ctx, iai.getPackageName(), iai.getActivityName());
                // A lookup or delete failure is only logged, so one profile's record cannot stop
                // the others.
                if (dbiai != null) DatabaseHelper.deleteInstalledAppInfo(ctx, dbiai);
            } catch (Exception e) {
                Log.e(TAG, "Error in manageDualApps", e);
            }
            // The file icon path is cleared, and the badged icon bitmap is set directly on the
            // record instead.
            iai.setAppIconPath(null);
            iai.setDualAppIcon(AppDbUtils.getBitmapFromDrawable(ctx, lai.getBadgedIcon(0)), ctx);
            if (globalListSearch != null) globalListSearch.add(iai);
            result.add(iai);
        }
        return result;
    }
}
