package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import app.folders.NotificationHelper;
import app.folders.PermissionHelper;
import listeners.AppDbListener;
import app.sidebar.prefs.AppInfoLibrary;
import app.sidebar.prefs.AppStatistics;
import app.sidebar.prefs.SidebarSettings;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.SidebarHandleView;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.DbVersion;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.receivers.IntentReceiver;
import com.dalrovo.android.justinstalled.services.CalcAppSizeService;
import com.dalrovo.android.justinstalled.services.DrawerEverywhereService;
import com.dalrovo.android.justinstalled.services.JinaBaseService;
import com.dalrovo.android.justinstalled.services.LoadDbService;
import com.dalrovo.android.justinstalled.services.MarketScraperIntentService;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AsyncCursorTask;
import com.dalrovo.android.justinstalled.utils.ExportStorage;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ContextSingleton;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.NotificationMessages;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.dalrovo.android.justinstalled.widgets.AppsWidget;
import com.dalrovo.android.justinstalled.widgets.AppsvalueWidget;
import com.dalrovo.android.justinstalled.widgets.FoldersWidget;
import com.squareup.picasso.Picasso;

import logging.LogTags;
import multidex.MultiDexSupport;
import overlay.IOverlayService;
import remote.IRemoteService;
import tips.TipsManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * getInstance returns the object stored near the start of onCreate, before the package check, so
 * it is non-null even when that check disables the app; it returns null only before onCreate runs.
 */
public class JustInstalledApplication extends Application {

    private static JustInstalledApplication instance;
    /**
     * True when the previous start was more than 2 and less than 30 minutes ago; initApp then
     * switches off icon prefetch, and onCreate may post the performance tips notification.
     */
    protected boolean reopenedQuickly;

    /**
     * Raw set of AppDbListener, created as a HashSet in onCreate; the loader callbacks iterate it
     * on the main thread, so a listener that adds or removes itself from inside a callback would
     * break that iteration.
     */
    protected Set listeners;
    /**
     * -1 means the icon cache version is unknown; invalidateIconCache puts it back to -1.
     */
    private int cachedVersion = -1;

    /**
     * Height in pixels from AppDbUtils, recomputed on every configuration change; initApp falls
     * back to 38 when the lookup throws.
     */
    public static int statusBarHeight;
    private long lastUpdateTime = -1;
    protected static Stack activityStack = new Stack();

    /**
     * Refetched from the system service by hideNotification and showNotificationDetailed before
     * each use.
     */
    private NotificationManager notificationManager;
    public static boolean launcherActive;

    /**
     * Filters passed to the last readAppList call; while null, getSearchFilters hands out a fresh
     * snapshot instead.
     */
    private SearchFilters.SearchFiltersInstance searchFilters = null;

    /**
     * Set when a full load ends before consent was given; refreshState clears it and starts the
     * scrape once.
     */
    public static boolean restartNeeded = false;
    /**
     * Set by overlayConnection when the overlay service binds and cleared on disconnect, so
     * callers must check for null.
     */
    protected IOverlayService overlayService;
    /**
     * overlayConnection pushes the launcher intent only while this is false; initApp sets it false
     * on the fresh-install path.
     */
    private boolean serviceBound = true;

    /**
     * Loaded from the "coockiesPreferences" file in initApp and persisted by acceptCookies; every
     * LoadDbService start in this class requires it.
     */
    public static boolean cookiesAccepted = false;
    public static boolean restartPending = false;
    public static boolean analysisRunning = false;
    /**
     * Set in onCreate on API 23 and up by comparing the build's security patch date with a fixed
     * threshold; it stays false when the date cannot be parsed.
     */
    public static boolean securityPatchRecent;
    protected static Stack pendingActivities = new Stack();
    /**
     * Milliseconds since the previous recorded start; on the very first start the stored value is
     * 0, so this is the whole epoch time and reopenedQuickly stays false.
     */
    protected long timeSinceLastStart;

    /**
     * The most recently created loader; each readAppList call replaces it without cancelling the
     * one before.
     */
    public AsyncCursorTask appListLoader;

    // Set once onCreate has passed the package check and run initApp; activities started before
    // that, or in a disabled copy, finish straight away.
    public static boolean initialized = false;
    // The theme chooser opens once on the first start, before the drawer is shown.
    public boolean showThemeChooserOnStart = false;
    public boolean themeChooserDone = false;
    public static boolean privacyAccepted = false;
    // The cloud classification and sync services are offered only when they are reachable.
    public static boolean cloudServiceAvailable = false;
    public static boolean syncEnabled = false;
    public static boolean syncConnected = false;

    /**
     * The toast appears once for the life of the install: the counter is tested below 1 and then
     * incremented, so later calls find 1 and skip.
     */
    public static void showAnalysisWarning() {
        try {
            if ( JustInstalledApplication.getInstance() !=null ) {
                if (UsageCounter.countUsage(JustInstalledApplication.getInstance(), "ANALYSIS_WARNING", false) < 1) {
                    UsageCounter.incrementUsage(JustInstalledApplication.getInstance(), "ANALYSIS_WARNING");
                    // A missing string resource throws Resources.NotFoundException, which the
                    // catch below only logs.
                    Toast.makeText(JustInstalledApplication.getInstance(), R.string.app_analysis_incomplete3, Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Resources.NotFoundException ex) {
            Log.e(LogTags.LOGTAG, "Error in showAppAnalysisWarning", ex);
        }
    }

    /**
     * Refreshes the folders and apps widgets; AppsvalueWidget is refreshed separately by
     * updateAppsValueWidget.
     */
    public static void updateAllWidgets(Context currContext) {
        JustInstalledApplication.sendWidgetUpdate(currContext, FoldersWidget.class, false);
        sendWidgetUpdate(currContext, AppsWidget.class, false);
    }

    /**
     * Ends the process outright; restartApp calls it after arming the alarm that relaunches the
     * app.
     */
    private static void exitProcess() {
        System.exit(0);
    }

    public static void updateWidget(Context currContext, Class aClass) {
        sendWidgetUpdate(currContext, aClass, false);
    }

    /**
     * Compares the installed version code, held in AppSettings.columnCount by manageUpdates, with
     * two remote-config thresholds; a code of 0 or less skips both. Example: installed 1400 and
     * force_update "1410" opens the blocking dialog; force_update "0" with notify_new_version
     * "1410" goes to the reminder branch instead. Both thresholds go through Integer.parseInt, so
     * a non-numeric remote value throws NumberFormatException to the caller.
     */
    protected static void checkForUpdates(Activity activity) {
        if (activity != null && AppSettings.isNetworkAvailable(activity)) {
            // Forced update: every exit from this dialog, positive, negative or dismiss, finishes
            // the activity, so an outdated version cannot be used past it.
            if (AppSettings.columnCount > 0 && AppSettings.columnCount < Integer.parseInt(PrefsManager.remoteConfigProps.getProperty("force_update", "0"))) {
                Dialog dlg = new AlertDialog.Builder(activity).setTitle(R.string.update_needed)
                        .setMessage(R.string.update_needed_msg).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens the store entry for the package name from remote config,
                        // defaulting to this app's own id.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PrefsManager.remoteConfigProps.getProperty("package_name", "com.dalrovo.android.jinaFS"))));
                        activity.finish();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).create();
                // Also runs on back press or outside tap, so the activity finishes even when no
                // button was chosen.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        activity.finish();
                    }
                });
                DialogUtils.showThemed(dlg, ThemeUtils.colorAccent, true, false, true, true);
            }
            else if ( AppSettings.columnCount > 0 && AppSettings.columnCount < Integer.parseInt(PrefsManager.remoteConfigProps.getProperty("notify_new_version","0")) ) {
                // The dialog appears only when the counter read here is a multiple of 20, and the
                // counter is then reset; e.g. readings of 7 or 19 show nothing, a reading of 20
                // shows the dialog.
                if (UsageCounter.countUsage(activity, "launch_cnt_check_update", true) % 20 == 0) {
                    UsageCounter.resetUsage(activity, "launch_cnt_check_update");
                    Dialog dlg = new AlertDialog.Builder(activity).setTitle(R.string.new_version_title)
                            .setMessage(R.string.new_version_msg).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // When no app handles the market scheme, startActivity
                                        // throws and the catch opens the store's web page for this
                                        // package instead, with an empty language parameter.
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PrefsManager.remoteConfigProps.getProperty("package_name", "com.dalrovo.android.jinaFS"))));
                                        activity.finish();
                                    } catch (Exception ex) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                                                "https://play.google.com/store/apps/details?id=%s&hl=%s",
                                                activity.getPackageName(),
                                                ""
                                        ))));
                                        Log.e(LogTags.LOGTAG, "Error in onClick", ex);
                                    }
                                }
                            }).setNegativeButton(R.string.maybe_later,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).create();
                    // Runs after either button or a cancel, so a reminder snackbar follows every
                    // way of closing the dialog.
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            JustInstalledApplication.showMessage(activity, activity.getString(R.string.new_version_remember));
                        }
                    });
                    DialogUtils.showThemed(dlg, ThemeUtils.colorAccent, true, false, true, true);
                }
            }
        }
    }

    public static boolean hasHardwareKeyboard(Context ctx) {
        // Only a QWERTY hardware keyboard counts; 12-key and other keyboard types are treated as
        // no hardware keyboard.
        return ctx.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }

    /**
     * Looks up a folder item's icon keyed by its icon file path. With justCheck true, a miss
     * decodes the file and stores it, but the value returned is still the null from the lookup
     * made before decoding, so the bitmap is returned only from the next call; with justCheck
     * false a miss is logged and null returned. Returns null while no instance exists.
     */
    public static Bitmap getCachedFolderIcon(FolderItems folderItem, boolean justCheck) {
        if ( getInstance() != null ) {
            Bitmap bitmap = (Bitmap) getInstance().bitmapCache.get(folderItem.getIconPath());
            if (bitmap == null && justCheck) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 keeps a quarter of each side and ARGB_4444 uses 2 bytes per
                // pixel; e.g. a 192x192 icon becomes 48x48 and takes 4,608 bytes instead of
                // 147,456.
                options.inSampleSize = 4;
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                try {
                    Bitmap decoded = BitmapFactory.decodeFile(folderItem.getIconPath(), options);
                    if (decoded != null) {
                        getInstance().bitmapCache.put(folderItem.getIconPath(), decoded);
                    }
                } catch (Exception ex) {
                    Log.e(LogTags.LOGTAG, "Error in getCachedAppIcon:  " + folderItem.getLabel(), ex);
                }
            } else if (bitmap == null) {
                Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.getCachedAppIcon: MISSED CACHE %d", folderItem.getOrigId()));
            }
            return bitmap;
        }

        return null;
    }

    /**
     * Same lookup-then-decode flow as getCachedFolderIcon, keyed by the app's database id as a
     * string, the same key warmupIconCache fills; a miss with justCheck true still returns null on
     * this call.
     */
    public static Bitmap getCachedAppIcon(InstalledAppInfo appInfo, boolean justCheck) {
        if ( getInstance() != null ) {
            Bitmap bitmap = (Bitmap) getInstance().bitmapCache.get(appInfo.getId().toString());
            if (bitmap == null && justCheck) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                try {
                    Bitmap decoded = BitmapFactory.decodeFile(appInfo.getAppIconPath(), options);
                    if (decoded != null) {
                        getInstance().bitmapCache.put(appInfo.getId().toString(), decoded);
                    }
                } catch (Exception ex) {
                    Log.e(LogTags.LOGTAG, "Error in getCachedAppIcon:  " + appInfo.getAppName(), ex);
                }
            } else if (bitmap == null) {
                Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.getCachedAppIcon: MISSED CACHE %d", appInfo.getId()));
            }
            return bitmap;
        }

        return null;
    }

    /**
     * Only writes a verbose log line; the forced flag has no effect here.
     */
    public static void trackPageView(String pageId, Boolean... forced) {
        Log.v(LogTags.LOGTAG, String.format("JustInstalledApplication.trackPageView: %s", pageId));
        return;
    }
    /**
     * Static accessor for the application object; null until onCreate has stored it.
     */
    public static JustInstalledApplication getInstance() {
        return instance;
    }

    /**
     * Sets the in-memory flag only; nothing is written to preferences, so it resets on the next
     * process start.
     */
    public static void acceptPrivacy() {
        privacyAccepted = true;
    }

    /**
     * A full load that finished before consent did not start the store scrape; it is started the
     * first time a screen resumes with consent given.
     */
    public static void refreshState() {
        // The flag is cleared before the scrape starts, so repeated resumes start it only once per
        // load that set it.
        if (restartNeeded && cookiesAccepted && instance != null) {
            restartNeeded = false;
            MarketScraperIntentService.startActionScrapeAll(instance, "axjkf");
        }
    }

    public static void onActivityResumed(Activity activity) {
        // Runs on every resume: the forced-update dialog can reappear each time, while the
        // reminder stays limited by its counter.
        checkForUpdates(activity);
    }

    // An app change refreshes the widgets that show apps.
    public static void handleAppChanged() {
        if (instance != null) {
            updateAllWidgets(instance);
        }
    }

    /**
     * The overlay window could not be added even after a retry, so the sidebar overlay is stopped
     * instead of failing again on every update.
     */
    public void handleOverlayError() {
        Log.w(LogTags.LOGTAG, String.format("JustInstalledApplication.handleOverlayError: stopping sidebar overlay"));
        try {
            stopSidebarOverlay();
            Toast.makeText(this, R.string.permission_overlay_denied_msg, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in handleOverlayError", ex);
        }
    }
    public static SearchFilters.SearchFiltersInstance getSearchFilters() {
        // Falls back to a fresh SearchFilters snapshot when there is no instance yet or no load
        // has stored filters.
        if (instance == null || (instance != null && instance.searchFilters == null)) {
            return SearchFilters.resetAndSnapshot();
        }
        else {
            return instance.searchFilters;
        }
    }

    public static void invalidateIconCache() {
        // Only marks the version as unknown; the bitmaps already in bitmapCache stay until
        // warmupIconCache clears it.
        Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.invalidateCache: "));
        if (instance != null) {
            instance.cachedVersion = -1;
        }
    }

    public static void toggleKeyboard(Context context) {
        // Runs on emulators regardless, and on devices without a QWERTY hardware keyboard;
        // SHOW_IMPLICIT with HIDE_IMPLICIT_ONLY shows the soft keyboard if hidden and hides it
        // only if it was shown implicitly.
        if ( AppSettings.isEmulator() || hasHardwareKeyboard(context) == false ) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE explicitly to the provider class with the ids of every placed
     * widget of that class; with none placed the array is empty and the broadcast still goes out.
     * withMarker only adds FLAG_ACTIVITY_NEW_TASK to the broadcast intent.
     */
    public static void sendWidgetUpdate(Context currContext, Class aClass, boolean withMarker) {
        Intent intent = new Intent(currContext, aClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        ComponentName cn = new ComponentName(currContext, aClass);
        int[] appWidgetIds = AppWidgetManager.getInstance(currContext).getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        if ( withMarker )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currContext.sendBroadcast(intent);
    }

    /**
     * Targets one widget id; the provider receives the same update action with a one-element id
     * array.
     */
    public static void sendWidgetUpdateForId(Context currContext, int widgetId, Class aClass) {
        Intent intent = new Intent(currContext, aClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager.getInstance(currContext);
        int[] appWidgetIds = new int[1];
        appWidgetIds[0] = widgetId;
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        currContext.sendBroadcast(intent);
    }

    public boolean isSupportedDevice(Context context) {
        // Returns false for every context.
        return false;
    }

    /**
     * Each block runs when the previous version code is below its threshold, so an upgrade across
     * several thresholds applies every matching block in the order written. Example: oldV 1100
     * skips the 1003, 1010, 1070 and 1078 blocks and runs 1105, 1123, 1142, 1220, 1245 (API 28 and
     * up only), 1363 and 1367. manageUpdates calls it only on the upgrade path.
     */
    public static void migratePrefs(Context ctx, int oldV) {
        if (oldV < 1003) {
            try {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor e = p.edit();

                // Writes back the value it reads, so the key becomes stored explicitly, as false
                // when it was missing.
                e.putBoolean("favorites_topbar_pinned", p.getBoolean("favorites_topbar_pinned", false));

                // On screens that AppSettings does not count as large, the viewport flag is
                // switched off for folders in the slim sidebar.
                if (!AppSettings.isLargeScreen(ctx)) {
                    e.putBoolean("slim_sidebar_folder_ignore_viewport", false);
                }

                e.apply();
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in managePrefsOverride", ex);
            }
        }
        if (oldV < 1010) {
            try {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor e = p.edit();

                // Stores the current hotspot corrections explicitly, using "100" for either one
                // that was missing.
                e.putString("sidebar_hotspot_correction_w", p.getString("sidebar_hotspot_correction_w", "100"));
                e.putString("sidebar_hotspot_correction_h", p.getString("sidebar_hotspot_correction_h", "100"));

                e.apply();
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in managePrefsOverride", ex);
            }
        }
        // Uses <= here, so version 1070 itself still receives the small-icon, no-label favorites
        // bar.
        if (oldV <= 1070) {
            try {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor e = p.edit();

                e.putBoolean("favorites_topbar_labels", false);
                e.putBoolean("favorites_topbar_small_icons", true);


                e.apply();
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in managePrefsOverride", ex);
            }
        }
        if ( oldV < 1078 ) {
            try {
                // Drops the stored handle preferences for the drawer overlay target.
                PrefsManager.removeHandlerPrefs(ctx, SidebarOverlayService.OverlayTarget.HANDLER_DRAWER);
            }
            catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in managePrefsOverride", ex);
            }
        }
        if ( oldV < 1105 ) {
            try {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor e = p.edit();

                e.putBoolean("folders_same_zoom", false);

                e.apply();
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in managePrefsOverride", ex);
            }
        }
        if ( oldV < 1123 ) {
            try {
                // Moves folder preferences to the landscape-aware form through FolderSettings.
                FolderSettings.migrateLandscapePrefs(ctx);
            }
            catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in managePrefsOverride", ex);
            }
        }

        if ( oldV < 1142 ) {
            try {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor e = p.edit();

                e.putBoolean("favorites_topbar_to_bottom", false);

                e.apply();
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in managePrefsOverride", ex);
            }
        }
        if ( oldV < 1220 ) {
            try {
                // Carries an enabled legacy scroll preference over to the internal pref; when it
                // was false nothing is written, so the internal default stays.
                boolean old = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("disable_restore_list_position", false);
                if ( old ) {
                    PrefsManager.saveInternalPref(ctx, "SIDEBAR_ALWAYS_SCROLL_TO_TOP", old);
                }
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in managePrefsOverride", ex);
            }
        }

        // Only for API 28 and up, where the refresh-on-start and uninstall-flag settings are
        // switched on; manageUpdates repeats the same step for versions below 1245.
        if (oldV < 1245 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor e = p.edit();
                e.putBoolean("refresh_appdb_on_start", true);
                e.putBoolean("refresh_appdb_on_start_flag_uninstall", true);
                e.apply();
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
            }
        }
        // This and the next block have no local catch, so an exception here propagates out of
        // migratePrefs to manageUpdates' outer catch.
        if ( oldV < 1363 ) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor e = p.edit();
            e.putBoolean("use_favorites_topbar", p.getBoolean("use_favorites_topbar", true));
            e.apply();
        }

        if ( oldV < 1367 ) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor e = p.edit();
            // Raises the level by one up to 3: 0 becomes 1, 2 becomes 3, 3 stays 3.
            int userLevel = p.getInt("USER_LEVEL", 0);
            if ( userLevel < 3 )
                e.putInt("USER_LEVEL", ++userLevel);
            e.apply();
        }
    }

    /**
     * Call only after onCreate, since getInstance is dereferenced without a null check. The flag
     * is saved with commit, so it is on disk before analytics is enabled and a full database load
     * is started through initAppDb(true).
     */
    public static void acceptCookies() {
        JustInstalledApplication.cookiesAccepted = true;
        JustInstalledApplication.getInstance().getSharedPreferences("coockiesPreferences", Activity.MODE_PRIVATE).edit().putBoolean("cookiesAccepted", true).commit();
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(JustInstalledApplication.getInstance());
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            JustInstalledApplication.getInstance().initAppDb(true);
        }
        catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in postCookiesAccepted", ex);
        }
    }

    /**
     * Picks a random game and offers to launch it. Returns false with a toast when no game is
     * found, otherwise true once the dialog is shown. With launchAndFinish the dialog uses the
     * default theme, is shown directly, and every way out of it, launch, refusal or cancel,
     * finishes the host activity with no transition animation when ctx is an Activity.
     */
    public boolean showRandomPickDialog(ContextWrapper ctx, boolean launchAndFinish, ThemeUtils.ThemeAttributes themeAttributes) {
        trackPageView("/RandomPick");
        AlertDialog dlgRandomPick;
        if ( launchAndFinish ) {
            dlgRandomPick = (new AlertDialog.Builder(ctx)).create();
        }
        else {
            dlgRandomPick = (new AlertDialog.Builder(ctx, themeAttributes != null ? themeAttributes.dialogThemeRes : ThemeUtils.dialogThemeRes)).create();
        }
        dlgRandomPick.setCanceledOnTouchOutside(false);

        LayoutInflater factory = LayoutInflater.from(ctx);
        // The pick comes first so the method can return before any view is inflated or dialog
        // shown.
        final InstalledAppInfo game = AppSettings.pickUpRandomGame(ctx);
        if ( game == null ) {
            Toast.makeText(ctx, "No games found", Toast.LENGTH_SHORT).show();
            return false;
        }
        View viewRandomPick = factory.inflate(R.layout.dialog_random_pick, null);
        ((TextView) viewRandomPick.findViewById(R.id.txtGamePicked)).setText(getString(R.string.game_picked_msg, game.getAppName()));
        ((TextView) viewRandomPick.findViewById(R.id.txtGamePickedLastLaunched)).setText(getString(R.string.game_picked_last_launched, AppSettings.formatDateTime(new Date(game.getLastUsed()))));
        ((TextView) viewRandomPick.findViewById(R.id.txtGamePickedLaunchedCnt)).setText(getString(R.string.game_picked_launched_cnt, game.getLaunchCnt()));
        // Loads the stored icon file through Picasso, showing a placeholder until it arrives or
        // when it fails.
        Picasso.with(ctx).load("file:///" + game.getAppIconPath()).placeholder(R.drawable.android_logo_placeholder).into((ImageView) viewRandomPick.findViewById(R.id.imgGamePickedIcon));

        final AlertDialog finalDlgRandomPick = dlgRandomPick;
        // Tapping the icon acts like the positive button; getButton returns a button here because
        // the tap can only happen after the dialog is shown.
        viewRandomPick.findViewById(R.id.imgGamePickedIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalDlgRandomPick.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
            }
        });

        dlgRandomPick.setTitle(R.string.game_picked_label);
        dlgRandomPick.setView(viewRandomPick);

        dlgRandomPick.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismissed before launching, so the dialog is gone even when launchApp
                        // throws into the catch below.
                        dialog.dismiss();
                        try {
                            AppSettings.launchApp(ctx, game);
                            if ( launchAndFinish && ctx instanceof Activity ) {
                                ((Activity)ctx).finish();
                                ((Activity)ctx).overridePendingTransition(0, 0);
                            }
                        } catch (Exception ex) {
                            Log.e(LogTags.LOGTAG, "Error in launchApp", ex);
                        }
                    }
                });

        dlgRandomPick.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_thanks),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        if ( launchAndFinish && ctx instanceof Activity ) {
                            ((Activity)ctx).finish();
                            ((Activity)ctx).overridePendingTransition(0, 0);
                        }
                    }
                });

        // Dismisses this dialog and builds a new one with a new pick and the same options, so the
        // chain continues until the user launches or declines.
        dlgRandomPick.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.give_another),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        showRandomPickDialog(ctx, launchAndFinish, themeAttributes);
                    }
                });

        // Back press or cancel also finishes the host activity in launchAndFinish mode, so it
        // never stays open behind a vanished dialog.
        dlgRandomPick.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if ( launchAndFinish && ctx instanceof Activity ) {
                    ((Activity)ctx).finish();
                    ((Activity)ctx).overridePendingTransition(0, 0);
                }
            }
        });
        // Shown before the window background is set, so the solid background below is applied
        // last.
        if ( launchAndFinish )
            dlgRandomPick.show();
        else
            DialogUtils.showThemed(dlgRandomPick, themeAttributes != null ? themeAttributes.colorPrimary : ThemeUtils.colorPrimary, false, false, true, false);

        try {
            dlgRandomPick.getWindow().setBackgroundDrawable(new ColorDrawable(themeAttributes != null ? themeAttributes.defaultBackgroundSolid : ThemeUtils.defaultBackgroundSolid));
        }
        catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in showRandomPickDialog", ex);
        }

        return true;
    }

    /**
     * Recomputes app statistics, then posts a summary with notification id 106 and message
     * priority 2. Nothing is posted when the total is 0; the message without a total is used only
     * when the total is negative. The second line says completed or stopped depending on whether
     * the scrape finished.
     */
    public void onAnalysisFinished() {
        String messageText;
        try {
            if (false) {
                throw (SQLException) null;
            }
            DatabaseHelper.calculateAppStats(this);
        }
        catch (SQLException ex) {
            Log.e(LogTags.LOGTAG, "Error calcstats", ex);
        }

        if (AppStatistics.totalAppsCount == 0)
            return;

        if ( AppStatistics.totalAppsCount > 0 )
            messageText = getString(R.string.finished_retrieving_categories_with_num, AppStatistics.taggedAppsCount, AppStatistics.totalAppsCount);
        else
            messageText = getString(R.string.finished_retrieving_categories, AppStatistics.taggedAppsCount);
        NotificationMessages.clearMessages();
        if ( AppSettings.isScrapeFinished(this) )
            showNotificationDetailed(messageText, getString(R.string.app_analysis_completed), 106, 2, true);
        else
            showNotificationDetailed(messageText, getString(R.string.app_analysis_stopped), 106, 2, true);
    }

    public void hideNotification(int notifId) {
        // Cancels a notification by id, e.g. 106 for the database messages or 109 for the alert.
        Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.hideNotification: %d", notifId));
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifId);
    }

    /**
     * String-keyed map created with room for 70 entries before resizing.
     */
    public Map cacheMap = new HashMap(70);
    public long lastShareTime = 0;

    /**
     * Preferences are reloaded first because every later step reads PrefsManager fields. The
     * system locale is followed only when the user kept the default language; folders switch to
     * landscape layout only when foldersPrefOrientation is on. Each open activity is notified in
     * its own try, so a failure in the sidebar does not skip the main activity.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        PrefsManager.reloadPreferences(this);

        if ( PrefsManager.isDefaultLanguage() ) {
            Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onConfigurationChanged: locale %s", config.locale.getLanguage()));
            try {
                AppSettings.setDefaultLocale(config.locale);
                LocaleHelper.setLocale(getBaseContext(), config.locale.getLanguage(), false);
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in onConfigurationChanged", ex);
            }
        }

        statusBarHeight = AppDbUtils.getStatusBarHeight(this);

        boolean ladscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onConfigurationChanged: ladscape = %s", ladscape));
        if ( PrefsManager.foldersPrefOrientation )
            FolderSettings.setLandscape(ladscape);
        else
            FolderSettings.setLandscape(false);

        try {
            if (SideBarActivity.getInstance() != null) {
                SideBarActivity.getInstance().onConfigurationUpdated();
            }
        } catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in onConfigurationChanged", ex);
        }

        try {
            if (JinaMainActivity.getInstance() != null) {
                JinaMainActivity.getInstance().onAppConfigurationChanged();
            }
        }
        catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in onConfigurationChanged", ex);
        }
    }

    /**
     * Does nothing while there is no instance. Opting out logs the page before collection is
     * turned off; opting in turns collection on before logging.
     */
    public static void toggleAnalytics(boolean firebaseEnabledByUser) {
        if (JustInstalledApplication.getInstance() != null) {
            try {
                if (!firebaseEnabledByUser) {
                    JustInstalledApplication.trackPageView("/OptOut", true);
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(JustInstalledApplication.getInstance());

                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
                } else {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(JustInstalledApplication.getInstance());
                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

                    JustInstalledApplication.trackPageView("/OptIn", true);
                }
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in toggleAnalytics", ex);
            }
        }
    }

    /**
     * Icon cache keyed by app id strings and folder icon paths; concurrent because warmupIconCache
     * fills it on a background thread while the UI reads it, and it is cleared at the start of
     * each warmup.
     */
    public ConcurrentHashMap bitmapCache = new ConcurrentHashMap(50);

    public static void showSnackbarWithColors(Activity activity, int text, int duration, Integer textColor, Integer backColor) {
        // Resolves the string resource with the activity's resources before building the snackbar.
        buildSnackbar(activity, activity.getString(text), duration, textColor, backColor);
    }

    public static void showFormattedMessage(Activity activity, int formattedText, Object... args) {
        // Formats the resource with args, e.g. a pattern with one %d and args 5, then shows it as
        // a short snackbar.
        showMessage(activity, activity.getString(formattedText, args));
    }

    public static void showMessage(Activity activity, String text) {
        buildSnackbar(activity, text, Snackbar.LENGTH_SHORT, null, null);
    }

    /**
     * Anchors the snackbar on the activity's content view and adds an OK action with no listener,
     * which only dismisses it. Text and action default to white when textColor is null, text wraps
     * up to 3 lines, and the background is changed only when backColor is given. Styling errors
     * are caught, so the snackbar is still shown unstyled.
     */
    public static void buildSnackbar(Activity activity, String text, int duration, Integer textColor, Integer backColor) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, duration);
        snackbar.setAction(R.string.ok, null);
        try {
            View sbView = snackbar.getView();
            // change snackbar text color
            TextView tv = (TextView) sbView.findViewById(R.id.snackbar_text);
            tv.setTextColor(textColor != null ? textColor : Color.WHITE);
            tv.setMaxLines(3);
            // change snackbar background color
            if (backColor != null)
                sbView.setBackgroundColor(backColor);
            snackbar.setActionTextColor(textColor != null ? textColor : Color.WHITE);

        }
        catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in buildSnackbar", ex);
        }
        snackbar.show();
    }

    /**
     * Two independent try blocks: the first pushes the launcher intent once per binding while
     * serviceBound is false, the second asks which activity is on top. A null answer sets
     * launcherActive false, a component from this package sets it true, and any other package
     * leaves it unchanged.
     */
    private ServiceConnection overlayConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            try {
                if (!serviceBound) {
                    overlayService = IOverlayService.Stub.asInterface(iBinder);
                    overlayService.setLauncherIntent(JinaMainActivity.createLaunchIntent().toUri(0));
                    serviceBound = true;
                }
            }
            catch (Throwable ex) {
                Log.e(LogTags.LOGTAG, "Error in onServiceConnected 1/2", ex);
            }

            try {
                // Needed when the first block was skipped because serviceBound was already true.
                if (overlayService == null)
                    overlayService = IOverlayService.Stub.asInterface(iBinder);

                Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onServiceConnected: "));
                String strTopActivity = overlayService.getTopActivity();
                if ( strTopActivity == null ) {
                    launcherActive = false;
                    return;
                }
                // The top activity is sent as an intent URI string and parsed back to get its
                // component.
                ComponentName rootComponentName = Intent.parseUri(strTopActivity, 0).getComponent();
                if (rootComponentName.getPackageName().equals(getPackageName())) {
                    launcherActive = true;
                }
            } catch (Throwable ex) {
                Log.e(LogTags.LOGTAG, "Error in onServiceConnected 2/2", ex);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            overlayService = null;
        }
    };

    /**
     * Cleared in onCreate when the package check fails; the app then stops before initApp runs.
     */
    public static boolean appEnabled = true;
    public static boolean updateChecked = false;
    public boolean drawerChecked = false;
    public boolean sidebarChecked = false;
    public boolean firstRunDone = false;
    /**
     * Wall-clock time when onCreate passed the package check; used to log how long startup took.
     */
    public long startTimeMillis;

    /**
     * Overlays and the missed-apps refresh run first on the main looper; Firebase follows one
     * second later on a separate thread.
     */
    private void scheduleDelayedStartup(Handler handler) {
        startOverlays();
        refreshMissedApps();
        handler.postDelayed(this::runFirebaseStepAsync, 1000);
    }

    public static void noOp(){

    }

    /**
     * On API 26 and up the work is posted to the main looper: overlays and refresh at about 100
     * ms, Firebase on a new thread at about 1,100 ms. Below API 26 everything runs at once on the
     * calling thread: refresh, overlays, then Firebase.
     */
    public void startServices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> scheduleDelayedStartup(handler), 100);
        }
        else {
            refreshMissedApps();
            startOverlays();
            runFirebaseServiceStep();
        }
    }

    /**
     * Uses a plain thread so Firebase setup and topic subscription do not hold the main looper.
     */
    private void runFirebaseStepAsync() {
        new Thread(this::runFirebaseStep).start();
    }

    public IRemoteService firebaseService = null;

    /**
     * Holds the remote interface while bound and null after disconnect.
     */
    private ServiceConnection firebaseConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            firebaseService = IRemoteService.Stub.asInterface(iBinder);
        }

        public void onServiceDisconnected(ComponentName className) {
            firebaseService = null;
        }
    };

    public void runFirebaseServiceStep() {
        Log.v(LogTags.LOGTAG, String.format("JustInstalledApplication.onPostBase.serviceStepFA: FA"));
        initFirebase();
    }

    private void runFirebaseStep() {
        runFirebaseServiceStep();
    }

    /**
     * Each overlay service starts only when its status preference is on; the two are independent.
     */
    public void startOverlays() {
        Log.v(LogTags.LOGTAG, String.format("JustInstalledApplication.onPostBaseServiceStepOverlays: "));
        if (PrefsManager.overlayServiceStatus) {
            SidebarOverlayService.startService(this);
        }

        if ( PrefsManager.drawerOverlayServiceStatus )
            DrawerEverywhereService.startDrawerService(this);
    }

    /**
     * Skipped while a full refresh is pending or on a version upgrade. Otherwise the legacy
     * refresh runs when refresh-on-start is on and the device is below API 26 or the uninstall
     * flag is set; on API 26 and up the Oreo refresh runs instead. Example: API 29 with
     * refresh-on-start on and the flag off takes the Oreo path; API 25 with refresh-on-start off
     * does nothing. Both paths also require consent.
     */
    public void refreshMissedApps() {
        Log.v(LogTags.LOGTAG, String.format("JustInstalledApplication.onPostBaseServiceStepRefreshDB: "));
        if (!AppSettings.refreshPending && !AppSettings.ignoreSystemApps) {
            Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.init: refreshing missed apps"));
            try {
                if ( PrefsManager.refreshAppdbOnStart && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || PrefsManager.refreshAppdbOnStartFlagUninstall))
                    refreshAppDbLegacy();
                else
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                    refreshAppDbOreo();
            }
            catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in onCreate", ex);
            }
        }
    }

    /**
     * Starts the base service and registers AppListManager callbacks; scheduleBaseService posts
     * this 50 ms after the request.
     */
    private void initServices() {
        JinaBaseService.startJinaBaseService(this);
        AppListManager.registerCallbacks(this);
    }

    /**
     * On API 26 and up, unless disabled in preferences, registers a new IntentReceiver for package
     * added, removed and changed; the "package" data scheme is needed because these broadcasts
     * carry a package: URI. Each call registers another receiver instance. The base service is
     * then scheduled unless the disable preference is set, and the widgets are refreshed.
     */
    protected void registerPackageReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!PrefsManager.packageReceiverDisabled) {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                intentFilter.addDataScheme("package");

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                    registerReceiver(new IntentReceiver(), intentFilter, Context.RECEIVER_EXPORTED);
                else
                    registerReceiver(new IntentReceiver(), intentFilter);
            }
        }

        // Missing preference reads as false, so the base service is scheduled by default.
        Boolean disableBaseService = (Boolean)PrefsManager.getDefaultPrefValue(this, "disable_base_service", Boolean.FALSE);
        if ( disableBaseService == false ) {
            scheduleBaseService();
        }
        else
            Log.v(LogTags.LOGTAG, String.format("JinaBaseService SKIPPED"));

        updateAllWidgets(this);
    }

    /**
     * Warns about incomplete analysis only when a primary filter is active and the scrape has not
     * finished; showAnalysisWarning limits that to once per install.
     */
    public void loadAppList(String classId, SearchFilters.SearchFiltersInstance filters, boolean force) {

        if ( SearchFilters.hasPrimaryFilter() && ! AppSettings.isScrapeFinished(this) )
            showAnalysisWarning();

        readAppList(classId, filters, force);
    }

    /**
     * Starts the drawer service only when its status preference is on.
     */
    public void startDrawerService() {
        if ( PrefsManager.drawerOverlayServiceStatus )
            startService(new Intent(this, DrawerEverywhereService.class));
    }

    /**
     * Stores filters as the current ones, then builds and runs a loader task. Background work
     * queries the database; the callbacks run on the main thread and reach only listeners whose
     * getClass().toString() equals classId, so classId must have the "class <full name>" form that
     * Class.toString produces. force travels as the task parameter and is handed to
     * onCursorLoaded.
     */
    private void readAppList(final String classId, final SearchFilters.SearchFiltersInstance filters, final boolean force) {
        // Logs resource qualifier strings so the active resource configuration appears next to the
        // load.
        Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.readAppDbInternal: dimens=%s, refs=%s, bools=%s, cust_int=%s, width=%s",
                getString(R.string.dimen_folder),
                getString(R.string.refs_folder),
                getString(R.string.refs_bools),
                getString(R.string.refs_integer),
                getString(R.string.dimen_width)
        ));
        searchFilters = filters;
        appListLoader = new AsyncCursorTask() {
            protected Void loadCursor(Boolean... forced) {
                Log.d(LogTags.LOGTAG, "initReadingAppList");
                long startTime = System.currentTimeMillis();
                try {

                    // Usage-based sort orders need current usage statistics, so they are refreshed
                    // before the cursor query.
                    if ( filters.sortOrder == SearchFilters.SortOrder.LASTUSED ||
                            filters.sortOrder == SearchFilters.SortOrder.MOSTUSED ||
                            filters.sortOrder == SearchFilters.SortOrder.LESSUSED ||
                            filters.sortOrder == SearchFilters.SortOrder.LASTEVENT ) {
                        AppListManager.updateAppStats(JustInstalledApplication.this, null);
                        Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.doInBackground: stats elapsed %d", System.currentTimeMillis() - startTime));
                    }

                    // Any exception leaves cursor null; onCursorLoaded then returns early, so no
                    // listener is notified and the loading flag is left set.
                    this.cursor = DatabaseHelper.prepareCachedAppsListCursor(getApplicationContext(), filters, false);
                    Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.doInBackground: total elapsed %d", System.currentTimeMillis() - startTime));

                } catch (Exception ex) {
                    Log.e(LogTags.LOGTAG, "Error in doInBackground", ex);
                }
                return null;
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // The cast succeeds because executeOnExecutor below passes a Boolean[] as the
                // parameter array.
                return loadCursor((Boolean[])objects);
            }

            protected void onCursorLoaded(Void result) {
                Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onPostExecute: "));
                if ( cursor == null ) {
                    Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onPostExecute: CURSOR NULL!!!"));
                    return;
                }
                // If progress was published while loading, the cursor is requeried once so
                // listeners see rows added meanwhile, and the flag is cleared.
                if ( progressPublished ) {
                    Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onPostExecute: requery"));
                    progressPublished = false;
                    cursor.requery();
                }
                // Records the number of rows delivered for the current view.
                SearchFilters.currentViewIndex = cursor.getCount();
                PrefsManager.appListLoading = false;
                for(AppDbListener l : (Set<AppDbListener>)listeners) {
                    if ( l.getClass().toString().compareTo(classId) == 0 ) {
                        Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onPostExecute: notified %s %d",
                                l.getClass().toString(), System.identityHashCode(l)));
                        l.onCursorLoaded(cursor, force);
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                onCursorLoaded((Void)result);
            }

            protected void onMessages(String... values) {
                if ( progressPublished ) {
                    Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onProgressUpdate: requery"));
                    progressPublished = false;
                    cursor.requery();
                }
                for(AppDbListener l : (Set<AppDbListener>)listeners)  {
                    if ( l.getClass().toString().compareTo(classId) == 0 )
                        l.onQueryResult(cursor, values);
                }
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                onMessages((String[])values);
            }

            // Called from the loading code on the background thread; publishTaskProgress routes
            // the messages through onProgressUpdate to onMessages on the main thread.
            @Override
            public void notifyUpdates(String... message) {
                super.publishTaskProgress(message);
            }

            @Override
            protected void onCancelled() {
                Log.d(LogTags.LOGTAG, "AsyncTask cancelled");
                super.onCancelled();
                // Cancellation is reported only to listeners matching classId, and no cursor is
                // delivered.
                for(AppDbListener l : (Set<AppDbListener>)listeners) {
                    if ( l.getClass().toString().compareTo(classId) == 0 )
                        l.onReadCancelled();
                }
            }

            @Override
            protected void onPreExecute() {
                // Set on the main thread before the background work begins, and cleared in
                // onCursorLoaded when a cursor arrives.
                PrefsManager.appListLoading = true;
                for(AppDbListener l : (Set<AppDbListener>)listeners) {
                    if ( l.getClass().toString().compareTo(classId) == 0 )
                        l.onRefresh();
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this load run beside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        appListLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{force});

    }

    public void loadAppDb() {
        // Starts a full database refresh without the consent check that the two refresh methods
        // below apply.
        LoadDbService.startServiceRefreshDb(this, "axjkf");
    }

    public void refreshAppDbLegacy() {
        // Refreshes only apps missing from the database, and only after consent.
        if ( cookiesAccepted )
            LoadDbService.startServiceRefreshMissedApps(this,"axjkf");
    }


    public void refreshAppDbOreo() {
        // Variant of the missed-apps refresh for API 26 and up, also gated by consent.
        if ( cookiesAccepted )
            LoadDbService.startServiceRefreshMissedAppsO(this, "axjkf");
    }

    public void addListener(AppDbListener listener) {
        // Duplicates are decided by the listener's equals and hashCode, so one object is
        // registered at most once.
        if ( ! listeners.contains(listener) )
            listeners.add(listener);
    }

    public void removeListener(AppDbListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onCreate() {
        // Startup order matters: ContextSingleton and instance are set first, the package check
        // may end onCreate early, then start statistics, notification channels, initApp, locale,
        // notifications and the package receiver.
        super.onCreate();

        ContextSingleton.getInstance(getApplicationContext());
        launcherActive = false;
        listeners = new HashSet();
        instance = this;

        AppSettings.sortByName = AppSettings.isEmulator();

        // Any other package name must hash to one fixed value; otherwise the app is disabled, the
        // auth activity is launched, and onCreate returns before initApp, so initialized stays
        // false.
        if ( ! getPackageName().equals("com.dalrovo.android.jinaFS")) {
            if (AppUtils.hashString(getPackageName()) != 1119326166) {
                appEnabled = false;
                JinaAuthHelperActivity.launch(this, 1030);
                return;
            }
        }

        startTimeMillis = System.currentTimeMillis();

        // track app starts and detect quick restarts
        do {
            // The first start time is saved once and reused for the average below.
            long firstStart = (Long) PrefsManager.getInternalPref(JustInstalledApplication.this, "FIRST_TIME_ABSOLUTE_STARTED", 0L);
            if (firstStart == 0) {
                firstStart = System.currentTimeMillis();
                PrefsManager.saveInternalPref(JustInstalledApplication.this, "FIRST_TIME_ABSOLUTE_STARTED", firstStart);
            }

            long startCount = (Long) PrefsManager.getInternalPref(JustInstalledApplication.this, "START_COUNT", 0L);
            startCount++;
            PrefsManager.saveInternalPref(JustInstalledApplication.this, "START_COUNT", startCount);

            // Average time between starts = (now − first start) / start count; the count is
            // incremented first, so the divisor is at least 1. Example: first start 10 days ago
            // (864,000,000 ms) on the 5th start gives 172,800,000 ms.
            PrefsManager.saveInternalPref(JustInstalledApplication.this, "AVG_RESTART_WINDOW", (System.currentTimeMillis() - firstStart) / startCount);

            long lastStart = (Long) PrefsManager.getInternalPref(JustInstalledApplication.this, "LAST_TIME_STARTED", 0L);
            PrefsManager.saveInternalPref(JustInstalledApplication.this, "LAST_TIME_STARTED", System.currentTimeMillis());
            timeSinceLastStart = System.currentTimeMillis() - lastStart;
            // Window is exclusive on both ends: 10 minutes (600,000 ms) counts as a quick reopen,
            // 90 seconds or 45 minutes do not.
            if ( timeSinceLastStart > 2*60*1000 && timeSinceLastStart < 30*60*1000 )
                reopenedQuickly = true;
            else
                reopenedQuickly = false;
        } while (false);

        // Channels must exist before any notification is posted on API 26 and up, and initApp may
        // post one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationHelper.createNotificationChannels(this);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // SECURITY_PATCH is available from API 23; an empty or unparsable value throws,
                // the catch logs it, and securityPatchRecent keeps its default.
                Date patchDate  = format.parse(Build.VERSION.SECURITY_PATCH);
                Date threshold  = format.parse("2019-08-04");
                securityPatchRecent = patchDate.after(threshold);
            }
            catch (Throwable ex) {
                Log.e(LogTags.LOGTAG, "Error in onCreate ecurity", ex);
            }
        }

        initApp();
        // Set only after initApp completes, so a throw inside initApp leaves it false.
        initialized = true;
        Log.i(LogTags.LOGTAG, String.format("JustInstalledApplication.onCreate: init elapsed ms. %d", System.currentTimeMillis() - startTimeMillis));

        // Runs after initApp because PrefsManager.userLang is loaded there by reloadPreferences.
        if ( PrefsManager.isDefaultLanguage() == false ) {
            try {
                LocaleHelper.setLocale(this,
                        PrefsManager.userLang
                        , false);
            }
            catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in onCreate", ex);
            }
        }

        try {
            // The usage-access notification has precedence; the restart tip is considered only
            // when it was not shown.
            if (   ( ! AppSettings.hideIcons ) && PrefsManager.isSidebarOverlayActive() && PermissionHelper.hasUsageStatsPermission(this) == false ) {
                NotificationHelper.showUsageAccessNotification(this);
            }
            else
            if (   ( ! AppSettings.hideIcons )
                    && reopenedQuickly && (Boolean)PrefsManager.getInternalPref(this, "NO_SHOW_RESTARTS", Boolean.FALSE) == false ) {
                long lastNotification = (Long) PrefsManager.getInternalPref(this, "LAST_RESTART_NOTIFIED", 0L);
                // The restart tip needs at least 6 hours (21,600,000 ms) since the last one and is
                // marked used after showing, so it appears at most once.
                if  ( System.currentTimeMillis() - lastNotification > 6*60*60*1000 &&
                        ! UsageCounter.isUsed(this,"FREQUENT_RESTARTS_NOTIFICATION") ) {
                    NotificationHelper.showPerformanceTipsNotification(this);
                    PrefsManager.saveInternalPref(this, "LAST_RESTART_NOTIFIED", System.currentTimeMillis());
                    UsageCounter.markUsed(this,"FREQUENT_RESTARTS_NOTIFICATION");
                }
            }
            else
            if ((Boolean)PrefsManager.getInternalPref(this, "NO_SHOW_RESTARTS", Boolean.FALSE) == true)
                Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onCreate: NOTIFICATION RESTARTS IGNORED BY USER"));
        }
        catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in onCreate", ex);
        }

        // When a full refresh is pending, the receiver is registered by initAppDb once consent is
        // given and the load starts.
        if (!AppSettings.refreshPending) {
            registerPackageReceiver();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void hideApp(InstalledAppInfo app) {
        // Mutates the passed object, then persists it; the caller's instance reflects the new
        // hidden state.
        app.setHidden(true);
        DatabaseHelper.updateInstalledAppInfo(this, app, false);
    }

    public void unhideApp(InstalledAppInfo app) {
        app.setHidden(false);
        DatabaseHelper.updateInstalledAppInfo(this, app, false);
    }

    /**
     * getWritableDatabase opens the database, creating or upgrading it, before the migrations read
     * DbVersion. Preferences are reloaded only after the migrations so PrefsManager sees the
     * migrated values. The current version is stored near the end so the next start compares
     * against it.
     */
    public void initApp() {
        DatabaseHelper helper = DatabaseHelper.getHelper(this);
        helper.getWritableDatabase();
        // darkTheme depends only on whether the package name contains "widget".
        AppSettings.darkTheme = getPackageName().contains("widget");
        AppSettings.refreshDateFormats(this);
        AppSettings.getInstance();
        // Captures the date-format locale computed by refreshDateFormats as the default locale.
        AppSettings.defaultLocale = AppSettings.formatLocale;

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        try {
            statusBarHeight = AppDbUtils.getStatusBarHeight(this);
        }
        catch (Exception ex) {
            statusBarHeight = 38;
            Log.e(LogTags.LOGTAG, "Error in init, forced status bar height", ex);
        }
        AppInfoLibrary.initFromLastValidCfg(this);
        try {
            AppSettings.setDefaultLocale(getResources().getConfiguration().locale);
        }
        catch (Exception ex) {

        }
        AppSettings.loadCategories(this);

        // Only the JINA flavor runs the full migration list; other flavors detect the version and
        // update their own app entry.
        if ( LogTags.FLAVOR == LogTags.Flavor.JINA ) {
            Log.v(LogTags.LOGTAG, String.format("JustInstalledApplication.init: before updates"));
            manageUpdates();
            Log.v(LogTags.LOGTAG, String.format("JustInstalledApplication.init: after updates"));
        }
        else {
            manageUpdatesLight();
        }
        AppSettings.getInstance();
        // When AppSettings.showSystemApps is set, the whole default preference file is cleared
        // with commit, so the reload below starts from empty.
        if ( AppSettings.showSystemApps ) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = p.edit();
            e.clear();
            e.commit();
        }

        // Invalid keyboard sizes are corrected before preferences are loaded into memory.
        FloatingKeyboard.fixInvalidSizes(this);
        PrefsManager.reloadPreferences(this);
        SidebarSettings.loadSettings(this);

        do {
            try {
                // The export path is reset to the default folder when it is empty, or when it is
                // not a content URI and is either the literal "export" or not writable. Content
                // URI strings are kept as they are without a writability check.
                if ( ( AppUtils.isNullOrEmpty(PrefsManager.exportPath) || (! AppFileUtils.isContentUriString(PrefsManager.exportPath) && (
                        AppUtils.equals("export", PrefsManager.exportPath) || !AppFileUtils.isPathWritable(PrefsManager.exportPath)))
                )
                ) {
                    PrefsManager.savePref(this, "export_path", PrefsManager.exportPath = ExportStorage.getDefaultApkExportFolder().getAbsolutePath());
                }
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in onCreate", ex);
            }

        }  while (false);

        // Consent lives in its own preference file and is read here so the branches below can
        // override it.
        JustInstalledApplication.cookiesAccepted = getSharedPreferences("coockiesPreferences", MODE_PRIVATE).getBoolean("cookiesAccepted", false);
        // hideIcons is set by manageUpdates when no previous version was stored. This path marks
        // first-run state, forces consent back to false until the user accepts, flags a full
        // refresh and reload, and clears serviceBound so overlayConnection will push the launcher
        // intent.
        if ( AppSettings.hideIcons ) {
            try {
                TipsManager.initTips(1391, this);
            }
            catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in init", ex);
            }
            firstRunDone = true;
            showThemeChooserOnStart = true;
            cookiesAccepted = false;
            trackPageView("/FirstLaunch");

            AppSettings.refreshPending = true;
            AppSettings.reloadPending = true;
            serviceBound = false;
        }
        else
        if ( AppSettings.useRootMode ) {
            DatabaseHelper.deleteAllPersonalCategories(this);
            DatabaseHelper.deleteAllTranscods(this, false);
            initAppDbDefault();
        }

        DatabaseHelper.updateAppVersion(this, AppSettings.columnCount);
        // Cleared right after use, so the fresh-install flag only affects work done before this
        // line in this run.
        AppSettings.hideIcons = false;
        // Prefetch is switched off on a quick reopen when no refresh is pending and this is not an
        // upgrade, and back on whenever the start was not a quick reopen; a quick reopen during an
        // upgrade leaves the stored setting as it was.
        if ( AppSettings.refreshPending == false && AppSettings.ignoreSystemApps == false && reopenedQuickly == true ) { // quick restart: skip icon prefetch
            PrefsManager.disablePrefetchIcons = true;
            Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.onCreate: DISABLED PREFETCH ICONS, %d", timeSinceLastStart));
        }
        else
        if ( reopenedQuickly == false )
            PrefsManager.disablePrefetchIcons = false;

        if ( AppSettings.refreshPending == false && PrefsManager.prefetchIcons && ! PrefsManager.disablePrefetchIcons ) {
            AsyncTask prefetchIconsTask;
            // Runs on the default serial AsyncTask executor, so the icon warmup does not block
            // startup.
            prefetchIconsTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    warmupIconCache();
                    return null;
                }
            };
            prefetchIconsTask.execute();
        }

        // SHOW NOTIFICATION IF "DON'T KEEP ACTIVITIES" IS SET
        if (!AppSettings.refreshPending && AppSettings.isAlwaysFinishActivities() == true) {
            String title = getString(R.string.dont_keep_activities);
            String text = getString(R.string.dont_keep_activities_msg_short);
            String bigText = getString(R.string.dont_keep_activities_msg);
            showAlertNotification(title, text, bigText);
        }

        // create the drawer shortcut once on pre-Oreo devices
        try {
            if (false) {
                throw (PackageManager.NameNotFoundException) null;
            }
            // Happens only below API 26 on the refresh-pending path; the temp flag keeps it to a
            // single creation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (AppSettings.refreshPending) {
                    if (PrefsManager.getTempFlag(this, "DRAWER_SHORTCUT_CREATED", false) == false) {
                        ShortcutUtils.withNewTaskFlag(this, new Intent(this, JinaMainActivity.class), getString(R.string.jina_drawer), BitmapFactory.decodeResource(getResources(), R.drawable.icon_home_drawer_dark_circle), true);
                        PrefsManager.saveTempFlag(this, "DRAWER_SHORTCUT_CREATED", true);
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(LogTags.LOGTAG, "Error in onCreate", e);
        }
    }

    // one-off migrations applied when the app is installed or updated
    protected void manageUpdates() {
        try {
            String packageName = getPackageName();
            AppSettings.columnCount = getPackageManager().getPackageInfo(packageName, 0).versionCode;
            DbVersion dbVersion = (DbVersion) DatabaseHelper.getHelper(this).getDaoDbVersion().queryForId(1);
            if (dbVersion.getOldappversion() == -1) {
                AppSettings.hideIcons = true;
                AppSettings.ignoreSystemApps = false;
                AppSettings.previousVersion = 0;
            } else if (dbVersion.getOldappversion() != AppSettings.columnCount) {
                AppSettings.hideIcons = false;
                AppSettings.ignoreSystemApps = true;
                AppSettings.previousVersion = dbVersion.getOldappversion();
            }
            // On API 26 and up the persistent service notification is posted on every start except
            // a fresh install; below that only when both the hide-notification and overlay-status
            // preferences read false.
            if (!AppSettings.hideIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.showServiceNotification(this, getString(R.string.apps_finder), R.drawable.icon_sidebar_notification);
            } else if (!AppSettings.hideIcons) {
                if (!(Boolean) PrefsManager.getDefaultPrefValue(this, "hide_persistent_notification", Boolean.TRUE)
                        && !(Boolean) PrefsManager.getDefaultPrefValue(this, "overlay_service_status", Boolean.TRUE)) {
                    NotificationHelper.showServiceNotification(this, getString(R.string.apps_finder), R.drawable.icon_sidebar_notification);
                }
            }
            Log.d(LogTags.LOGTAG, "OLD VERSION = " + AppSettings.previousVersion + " new version = " + AppSettings.columnCount);

            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putInt("APP_VERSION", AppSettings.columnCount);
            // Fresh-install defaults: system language, hotspot corrections 190 and 130, locked
            // handle, the Android version at install, and icon view.
            if (AppSettings.hideIcons) {
                e.putString("user_lang", "00");
                e.putString("sidebar_hotspot_correction_h", "190");
                e.putString("sidebar_hotspot_correction_w", "130");
                e.putBoolean("sidebar_handler_locked", true);
                e.putInt("initial_android_version", Build.VERSION.SDK_INT);
                e.putString("view_as", PrefsManager.ViewMode.ICONS.toString());
            }
            e.apply();

            SharedPreferences raterPrefs = getSharedPreferences("apprater", MODE_PRIVATE);
            // Guarded by !hideIcons, so a fresh install never clears the rater and tweet
            // preferences.
            if (!AppSettings.hideIcons && AppSettings.previousVersion < 67) {
                SharedPreferences.Editor raterEditor = raterPrefs.edit();
                raterEditor.clear();
                raterEditor.apply();
                SharedPreferences.Editor tweetEditor = getSharedPreferences("apptweet", MODE_PRIVATE).edit();
                tweetEditor.clear();
                tweetEditor.apply();
            }
            if (!AppSettings.hideIcons && AppSettings.previousVersion < 86) {
                SharedPreferences.Editor shareEditor = getSharedPreferences("appshare", MODE_PRIVATE).edit();
                shareEditor.clear();
                shareEditor.putLong("lastshared", new Date().getTime());
                shareEditor.apply();
            }
            // Read after the clears above; apply updates the in-memory values at once, so a
            // just-cleared count reads 0.
            AppSettings.launchCount = raterPrefs.getLong("launch_count", 0L);

            try {
                // Upgrades from below 875 on one manufacturer's devices running API 24 and up
                // switch on async sidebar notifications.
                if (AppSettings.previousVersion < 875 && AppUtils.stringEquals("Samsung", Build.MANUFACTURER, true)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putBoolean("async_sidebar_notification", true);
                    editor.commit();
                }
                Log.i(LogTags.LOGTAG, String.format("JustInstalledApplication.manageJustInstalledUpdates: DEVICE BRAND: %s", Build.MANUFACTURER));
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
            }

            // Fresh-install look: theme 4 for app and sidebar, hide-on-touch, orientation-aware
            // folders and single-line labels; on API 28 and up the refresh-on-start flags too.
            // commit writes them synchronously before startup continues.
            if (AppSettings.hideIcons) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString("app_theme", String.valueOf(4));
                editor.putString("sidebar_theme", String.valueOf(4));
                editor.putBoolean("slim_sidebar_hide_on_touch", true);
                editor.putBoolean("folders_pref_orientation", true);
                editor.putBoolean("singleLineLabels", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    editor.putBoolean("refresh_appdb_on_start", true);
                    editor.putBoolean("refresh_appdb_on_start_flag_uninstall", true);
                    editor.apply();
                }
                editor.commit();
                Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.manageJustInstalledUpdates: UPDATE, ENFORCED THEME PURPLE"));
            }

            // Upgrade-only block: first this app's own rows get the current date and version from
            // PackageManager.
            if (AppSettings.ignoreSystemApps) {
                try {
                    RuntimeExceptionDao<InstalledAppInfo, Integer> dao = DatabaseHelper.getHelper(this).getDaoInstalledAppInfoRuntime();
                    List<InstalledAppInfo> apps = dao.queryForEq("packageName", getPackageName());
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    for (InstalledAppInfo app : apps) {
                        app.setUpdateDate(new Date().getTime());
                        app.setAppVersion(packageInfo.versionName, packageInfo.versionCode);
                        Dao.CreateOrUpdateStatus status = dao.createOrUpdate(app);
                        Log.d(LogTags.LOGTAG, "Updated Forced : rows pname = " + getPackageName() + "\t" + status);
                    }
                } catch (RuntimeException ex) {
                    Log.e(LogTags.LOGTAG, "Error updating date ", ex);
                }
                try {
                    int oldVersion = AppSettings.previousVersion;
                    // Currencies are converted only for upgrades from 61 through 74 to 75 or
                    // later.
                    if (oldVersion > 60 && oldVersion < 75 && AppSettings.columnCount >= 75) {
                        DatabaseHelper.updateCurrencies(this);
                    }
                } catch (RuntimeException ex) {
                    Log.e(LogTags.LOGTAG, "Error updating date ", ex);
                }
                // Each threshold is tested on its own and the blocks are not in version order; an
                // upgrade from 500 runs every block from 526 upward, including
                // migrateHandlerPositions three times (528, 658, 999).
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 67) {
                    AppSettings.resetUsageCounts(this);
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 216) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.remove("night_mode_enabled");
                    editor.remove("night_time_start");
                    editor.remove("night_time_end");
                    editor.apply();
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 218) {
                    AppSettings.useRootMode = true;
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 654) {
                    AppListManager.refreshSinglePackage(this, getPackageName(), null);
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 528) {
                    PrefsManager.migrateHandlerPositions(this);
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 526) {
                    // Upgrades from below 526 exclude this app's own entries from stats-based
                    // sorting.
                    for (InstalledAppInfo app : DatabaseHelper.getHelper(this).getDaoInstalledAppInfoRuntime()
                            .queryForEq("packageName", getPackageName())) {
                        app.setExcludeFromStatsSort(true);
                        DatabaseHelper.updateInstalledAppInfoLightSync(this, app);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 545) {
                    try {
                        PrefsManager.saveTempFlag(this, "scrape_all_finished", true);
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 549) {
                    try {
                        // App sizes are calculated only below API 26 or when usage-stats access is
                        // granted.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || PermissionHelper.hasUsageStatsPermission(this)) {
                            CalcAppSizeService.startCalcAll(this, "axjkf");
                        }
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 609) {
                    try {
                        applySidebarDefaults();
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 631) {
                    try {
                        DatabaseHelper.updateOldFolderItemsType(this);
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 636) {
                    try {
                        PrefsManager.removeHandlerPrefs(this, SidebarOverlayService.OverlayTarget.HANDLER_FS);
                        PrefsManager.savePref(this, "sidebar_to_right", Boolean.FALSE);
                        PrefsManager.removeHandlerPrefs(this, SidebarOverlayService.OverlayTarget.HANDLER);
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 651) {
                    UsageCounter.incrementUsage(this, "sidebar_settings_shown");
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 652) {
                    // Sets a translucent near-black sidebar background given as an ARGB string.
                    PrefsManager.savePref(this, "slim_sidebar_bkg_color", Color.parseColor("#99080808"));
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 658) {
                    PrefsManager.migrateHandlerPositions(this);
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 747) {
                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = p.edit();
                    // Converts the old huge and tall flags to a size index: huge gives "3", tall
                    // "2", neither "1".
                    if (p.getBoolean("sidebar_handler_huge", false)) {
                        editor.putString("sidebar_handler_size", "3");
                        editor.commit();
                    } else if (p.getBoolean("sidebar_handler_tall", false)) {
                        editor.putString("sidebar_handler_size", "2");
                        editor.commit();
                    } else {
                        editor.putString("sidebar_handler_size", "1");
                        editor.commit();
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 772
                        && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("slim_sidebar_jina_shortcuts", false)) {
                    PrefsManager.savePref(this, "slim_sidebar_jina_shortcut_drawer", Boolean.TRUE);
                    PrefsManager.savePref(this, "slim_sidebar_jina_shortcut_sidebar", Boolean.TRUE);
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 807) {
                    try {
                        Folders root = Folders.getRoot(this, true);
                        root.setFolderLabel(getString(R.string.root_folder));
                        DatabaseHelper.updateFolder(this, root);
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 907) {
                    try {
                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = p.edit();
                        if (p.getBoolean("force_english", false)) {
                            editor.putString("user_lang", "en");
                        } else {
                            editor.putString("user_lang", "00");
                        }
                        editor.commit();
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 927) {
                    try {
                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = p.edit();
                        if (p.getBoolean("sidebar_handler_oldstyle", false)) {
                            PrefsManager.sidebarHotspotShape = PrefsManager.HotspotShape.RECTANGULAR;
                            // Converts the old handle size to a percentage of screen height and
                            // stores the closest entry of newHotspotsHeight. Example: a 240 px
                            // handle on a 1920 px screen gives 24,000 / 1,920 = 12 with integer
                            // division, and the entry closest to 12 is saved; newHeight is only
                            // logged.
                            int handlerSize = Integer.parseInt(getResources().getStringArray(R.array.handlersSizeArray)[Integer.parseInt(p.getString("sidebar_handler_size", "2"))]);
                            int screenHeight = SidebarHandleView.getScreenHeight(this);
                            String[] heights = getResources().getStringArray(R.array.newHotspotsHeight);
                            int idx = AppUtils.findClosestIndex(heights, handlerSize * 100 / screenHeight);
                            int newHeight = Integer.valueOf(heights[idx]) * screenHeight / 100;
                            editor.putString("sidebar_hotspot_correction_h",
                                    String.valueOf(PrefsManager.sidebarHotspotCorrectionH = Integer.valueOf(heights[idx])));
                            Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.manageJustInstalledUpdates: %d/%d idx=%d",
                                    handlerSize, newHeight, idx));
                        } else {
                            PrefsManager.sidebarHotspotShape = PrefsManager.HotspotShape.CIRCULAR;
                        }
                        editor.putString("sidebar_hotspot_shape", String.valueOf(PrefsManager.sidebarHotspotShape.code));
                        if (p.getBoolean("slim_sidebar_thin_hotspot", false)) {
                            // A thin hotspot maps to a width correction of 50, otherwise 100.
                            PrefsManager.sidebarHotspotCorrectionW = 50;
                        } else {
                            PrefsManager.sidebarHotspotCorrectionW = 100;
                        }
                        editor.putString("sidebar_hotspot_correction_w", String.valueOf(PrefsManager.sidebarHotspotCorrectionW));
                        editor.commit();
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                // The two slower database migrations run on a background task so the steps below
                // continue without waiting for them.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        if (!AppSettings.hideIcons && AppSettings.previousVersion < 944) {
                            try {
                                DatabaseHelper.resetT9Names(JustInstalledApplication.this);
                            } catch (Exception ex) {
                                Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                            }
                        }
                        if (!AppSettings.hideIcons && AppSettings.previousVersion < 947) {
                            try {
                                DatabaseHelper.updateAppsWithBackup(JustInstalledApplication.this);
                            } catch (Exception ex) {
                                Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                            }
                        }
                        return null;
                    }
                }.execute();
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 955) {
                    try {
                        // With the taller T9 keyboard, both orientations get height 130 and width
                        // 110.
                        if (PrefsManager.fkTallerT9) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                            editor.putInt(FloatingKeyboard.heightKey("land", true), 130);
                            editor.putInt(FloatingKeyboard.heightKey("port", true), 130);
                            editor.putInt(FloatingKeyboard.widthKey("land", true), 110);
                            editor.putInt(FloatingKeyboard.widthKey("port", true), 110);
                            editor.apply();
                        }
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons) {
                    int oldVersion = AppSettings.previousVersion;
                    // Only upgrades from 956 through 959 copy the old T9 zoom values, defaulting
                    // to 100, into the orientation keys.
                    if (oldVersion > 955 && oldVersion < 960) {
                        try {
                            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                            SharedPreferences.Editor editor = p.edit();
                            editor.putInt(FloatingKeyboard.heightKey("land", true), p.getInt("fk_zoom_h_t9", 100));
                            editor.putInt(FloatingKeyboard.heightKey("port", true), p.getInt("fk_zoom_h_t9", 100));
                            editor.putInt(FloatingKeyboard.widthKey("land", true), p.getInt("fk_zoom_w_t9", 100));
                            editor.putInt(FloatingKeyboard.widthKey("port", true), p.getInt("fk_zoom_w_t9", 100));
                            editor.apply();
                        } catch (Exception ex) {
                            Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                        }
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 976) {
                    try {
                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = p.edit();
                        // Speed dial preferences are stored explicitly, true when they were
                        // missing; the sidebar view mode is re-saved through saveViewAs.
                        editor.putBoolean("drawer_use_speed_dial", p.getBoolean("drawer_use_speed_dial", true));
                        editor.putBoolean("folder_use_speed_dial", p.getBoolean("folder_use_speed_dial", true));
                        editor.apply();
                        PrefsManager.saveInternalPref(this, "SIDEBAR_USE_SPEED_DIAL",
                                PrefsManager.getInternalPref(this, "SIDEBAR_USE_SPEED_DIAL", Boolean.TRUE));
                        PrefsManager.saveViewAs(this, PrefsManager.getViewAs(this, "SIDEBAR", 0), "SIDEBAR");
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 999) {
                    try {
                        PrefsManager.migrateHandlerPositions(this);
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 1129) {
                    try {
                        if (false) {
                            throw (SQLException) null;
                        }
                        InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(this, getPackageName(),
                                JinaMainActivity.class.getName(), false);
                        // The launcher's own icon is reset unless the user chose a custom one.
                        if (appInfo != null && !appInfo.isCustomIcon()) {
                            appInfo.resetAppIcon(this);
                            DatabaseHelper.updateInstalledAppInfoLight(this, appInfo);
                        }
                    } catch (SQLException ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                if (!AppSettings.hideIcons && AppSettings.previousVersion < 1159 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        NotificationHelper.deleteAllNotificationChannels(this);
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                // Preference migrations keyed on higher version numbers run after the steps above.
                if (!AppSettings.hideIcons) {
                    migratePrefs(this, AppSettings.previousVersion);
                }
                // Upgrading users have seen the older screens, so these welcome and hint counters
                // are marked used.
                if (!AppSettings.hideIcons) {
                    UsageCounter.markUsed(this, "DRAWER_NEW_WELCOME");
                    UsageCounter.markUsed(this, "SIDEBAR_NEW_WELCOME");
                    UsageCounter.markUsed(this, "FOLDERS_FIRST_HINT");
                    UsageCounter.markUsed(this, "FOLDERS_FAB_HINT");
                    UsageCounter.markUsed(this, "FOLDERS_TOOLBAR_HINT");
                    UsageCounter.markUsed(this, "FOLDERS_FLATTEN_HINT");
                }
                if (AppSettings.previousVersion < 1245 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putBoolean("refresh_appdb_on_start", true);
                        editor.putBoolean("refresh_appdb_on_start_flag_uninstall", true);
                        editor.apply();
                    } catch (Exception ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                }
                try {
                    // From API 32 upward, upgrades from below 1381 turn off legacy shortcuts.
                    if (AppSettings.previousVersion < 1381 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putBoolean("legacy_shortcuts", false);
                        editor.apply();
                    }
                } catch (Exception ex) {
                    Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                }
                try {
                    AppSettings.saveAppshareRequestTime(this);
                } catch (Exception ex) {
                    Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                }
                fixLegacyTheme();
            }
            // Outside the upgrade block, so the system folders are created if absent on every
            // start of this flavor.
            try {
                Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.manageJustInstalledUpdates: creating system folders"));
                Folders.getRoot(this, true);
                Folders.getFavorites(this, true);
                Folders.getUntagged(this, true);
                Folders.getWork(this, true);
            } catch (Throwable ex) {
                Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
            }
            try {
                Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.manageJustInstalledUpdates: TARGET SDK %d", AppUtils.getTargetSdk(this)));
                // copy legacy backup and apk folders to the scoped storage location once
                if (!UsageCounter.isUsed(this, "FUNC_COPY_LEGACY_BACKUP") && AppUtils.getTargetSdk(this) >= 30) {
                    AppUtils.copyDirectory(ExportStorage.getLegacyBaseFolder(), ExportStorage.getBaseFolder());
                    Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.manageJustInstalledUpdates: COPIED BACKUP FOLDER %s to %s",
                            ExportStorage.getLegacyBaseFolder(), ExportStorage.getBaseFolder().getAbsolutePath()));
                    try {
                        // Re-reads the stored export path so the copy uses the user's folder, not
                        // the in-memory value.
                        if (!AppUtils.isNullOrEmpty(PrefsManager.exportPath = PrefsManager.getDefaultPrefValue(this, "export_path", PrefsManager.exportPath).toString())
                                && new File(PrefsManager.exportPath).exists()) {
                            AppUtils.copyDirectory(new File(PrefsManager.exportPath), ExportStorage.getDefaultApkExportFolder());
                            Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.manageJustInstalledUpdates: COPIED APK FOLDER %s to %s",
                                    PrefsManager.exportPath, ExportStorage.getDefaultApkExportFolder().getAbsolutePath()));
                        }
                    } catch (IOException ex) {
                        Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates", ex);
                    }
                    // Afterwards the export path points at the new default folder whether or not
                    // the APK copy succeeded.
                    PrefsManager.savePref(this, "export_path", PrefsManager.exportPath = ExportStorage.getDefaultApkExportFolder().getAbsolutePath());
                    UsageCounter.markUsed(this, "FUNC_COPY_LEGACY_BACKUP");
                }
            } catch (IOException ex) {
                Log.e(LogTags.LOGTAG, "Error in manageJustInstalledUpdates COPY STORAGE", ex);
            }
        } catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in managing updates", ex);
        }
    }

    /**
     * Version detection only, for the other flavor: marks a fresh install or an upgrade, stores
     * APP_VERSION and the launch count, and refreshes this app's own rows on an upgrade. A
     * previousVersion still at -1 after detection is also treated as a fresh install.
     */
    protected void manageUpdatesLight() {
        try {
            String packageName = getPackageName();
            AppSettings.columnCount = getPackageManager().getPackageInfo(packageName, 0).versionCode;
            DbVersion dbVersion = (DbVersion) DatabaseHelper.getHelper(this).getDaoDbVersion().queryForId(1);
            if (dbVersion.getOldappversion() == -1) {
                AppSettings.hideIcons = true;
            } else if (dbVersion.getOldappversion() != AppSettings.columnCount) {
                AppSettings.ignoreSystemApps = true;
                AppSettings.previousVersion = dbVersion.getOldappversion();
            }
            Log.d(LogTags.LOGTAG, "OLD VERSION = " + AppSettings.previousVersion + " new version = " + AppSettings.columnCount);
            if (AppSettings.previousVersion == -1) {
                AppSettings.hideIcons = true;
            }
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putInt("APP_VERSION", AppSettings.columnCount);
            e.apply();
            AppSettings.launchCount = getSharedPreferences("apprater", MODE_PRIVATE).getLong("launch_count", 0L);
            if (AppSettings.ignoreSystemApps) {
                try {
                    RuntimeExceptionDao<InstalledAppInfo, Integer> dao = DatabaseHelper.getHelper(this).getDaoInstalledAppInfoRuntime();
                    List<InstalledAppInfo> apps = dao.queryForEq("packageName", getPackageName());
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    for (InstalledAppInfo app : apps) {
                        app.setUpdateDate(new Date().getTime());
                        app.setAppVersion(packageInfo.versionName, packageInfo.versionCode);
                        Dao.CreateOrUpdateStatus status = dao.createOrUpdate(app);
                        Log.d(LogTags.LOGTAG, "Updated Forced : rows pname = " + getPackageName() + "\t" + status);
                    }
                } catch (RuntimeException ex) {
                    Log.e(LogTags.LOGTAG, "Error updating date ", ex);
                }
            }
        } catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in managing updates", ex);
        }
    }

    /**
     * Returns early when app_theme is stored as a string that parses to a value other than -1.
     * Otherwise, for upgrades from 569 through 595, an integer theme is rewritten as a string;
     * e.g. Integer 2 becomes "2", and a missing value becomes "1".
     */
    protected void fixLegacyTheme() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        if (!(p.getAll().get("app_theme") instanceof Integer) && Integer.parseInt(p.getString("app_theme", "-1")) != -1) {
            return;
        }
        int oldVersion = AppSettings.previousVersion;
        if (oldVersion >= 569 && oldVersion < 596) {
            SharedPreferences.Editor e = p.edit();
            e.putString("app_theme", String.valueOf(p.getInt("app_theme", 1)));
            e.commit();
            Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.manageJustInstalledUpdates: UPDATE, ENFORCED THEME DARK"));
        }
    }

    /**
     * Writes the sidebar defaults with commit, so they are on disk before the later migration
     * steps.
     */
    protected void applySidebarDefaults() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean("overlay_fake_sidebar", false);
        e.putBoolean("disable_sidebar_animation", true);
        e.putBoolean("overlay_service_status_boot", true);
        e.commit();
    }

    public void updateAppsValueWidget(){
        // Custom action sent explicitly to AppsvalueWidget; updateAllWidgets does not cover this
        // widget.
        Intent intent = new Intent("UPDATE_WIDGET_APPSVALUE");
        intent.setClass(getApplicationContext(), AppsvalueWidget.class);
        sendBroadcast(intent);
    }

    public void initAppDbDefault() {
        initAppDb(false);
    }

    protected void scheduleBaseService() {
        // Posting to the main looper 50 ms later lets the current startup work finish before the
        // base service starts.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(this::initServices, 50);
    }

    public void initAppDb(boolean force) {
        Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.initAppDb: %s optin=%s", JustInstalledApplication.cookiesAccepted, PrefsManager.analyticsOptIn));

        // Does nothing without consent. When a full refresh is pending, the package receiver is
        // registered here because onCreate skipped it.
        if ( JustInstalledApplication.cookiesAccepted ) {
            LoadDbService.startServiceLoadDb(this, "axjkf");
            if (AppSettings.refreshPending) {
                registerPackageReceiver();
            }
        }
    }

    /**
     * The Firebase app is initialised before messaging is used; emulators also get the emu_
     * topics. Analytics is enabled only with both consent and opt-in, and disabled when opt-in is
     * off; with opt-in but no consent the current setting is left alone.
     */
    protected void initFirebase() {
        Log.v(LogTags.LOGTAG, String.format("JustInstalledApplication.init: before fb"));

        com.google.firebase.FirebaseApp.initializeApp(this);

        FirebaseMessaging.getInstance().subscribeToTopic("news");
        FirebaseMessaging.getInstance().subscribeToTopic("beta");
        FirebaseMessaging.getInstance().subscribeToTopic("actions");
        if ( AppSettings.isEmulator() ) {
            FirebaseMessaging.getInstance().subscribeToTopic("emu_news");
            FirebaseMessaging.getInstance().subscribeToTopic("emu_beta");
            FirebaseMessaging.getInstance().subscribeToTopic("emu_actions");
        }

        if ( cookiesAccepted && PrefsManager.analyticsOptIn ) {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

            try {
                FirebaseAnalytics.getInstance(this).setUserProperty("device_lang", Locale.getDefault().getDisplayLanguage());
                FirebaseAnalytics.getInstance(this).setUserProperty("jina_lang", (String) PrefsManager.getDefaultPrefValue(this, "user_lang", "00"));
            } catch (Exception ex) {
                Log.e(LogTags.LOGTAG, "Error in initFirebase", ex);
            }
        }
        else
        if ( ! PrefsManager.analyticsOptIn ) {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
        }

        Log.v(LogTags.LOGTAG, String.format("JustInstalledApplication.init: after fb"));
    }

    public boolean startSidebarOverlay() {
        // Returns true once the start request is made, without checking that the service is
        // running.
        SidebarOverlayService.startService(this) ;
        return true;
    }

    public void stopSidebarOverlay() {
        SidebarOverlayService.stopSidebarService();
    }

    /**
     * Installs a Picasso singleton that logs load failures; setSingletonInstance throws if a
     * singleton already exists, which the catch logs. The cache is then cleared and every
     * launchable app's icon decoded at a quarter of each side in ARGB_4444 under its id, skipping
     * any file that fails. Called from the background prefetch task in initApp.
     */
    public void warmupIconCache() {
        Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.warmupIconCache: "));
        long startTime = System.currentTimeMillis();
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                Log.e(LogTags.LOGTAG, "Error in onImageLoadFailed : " + uri, exception);
            }
        });
        Picasso pic = builder.build();
        try {
            Picasso.setSingletonInstance(pic);
        } catch (IllegalStateException ex) {
            Log.e(LogTags.LOGTAG, "Error in warmupIconCache", ex);
        }

        bitmapCache.clear();

        try {
            DatabaseHelper.getHelper(this);
            List<InstalledAppInfo> appsList = DatabaseHelper.getAllLaunchableAppsInfo(this);
            for (InstalledAppInfo app : appsList) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(app.getAppIconPath(), options);
                    if (bitmap != null) {
                        bitmapCache.put(app.getId().toString(), bitmap);
                    }
                } catch (Exception ex) {
                    Log.e(LogTags.LOGTAG, "Error in warmupIconCache, skipping " + app.getAppName(), ex);
                }
            }

            long stopTime = System.currentTimeMillis();
            Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.warmupIconCache: elapsed ms. %d", stopTime - startTime));


        }
        catch (Exception ex) {
            Log.e(LogTags.LOGTAG, "Error in warmupIconCache", ex);
        }
    }

    public boolean isSidebarRunning() {
        return SidebarOverlayService.isServiceAvailable();
    }

    public boolean isDrawerRunning() {
        return DrawerEverywhereService.isRunning();
    }

    /**
     * Applies and saves the chosen language, or resolves the system one, then closes the open
     * activities. With an intent, an alarm relaunches it 300 ms later, and the process exits 50 ms
     * after this call, before the alarm fires. new Handler() uses the calling thread's looper, so
     * call it from a thread that has one.
     */
    public void restartApp(Intent newInstance) {

        if ( ! PrefsManager.isDefaultLanguage() )
            LocaleHelper.setLocaleAndPersist(this, PrefsManager.userLang);
        else
            LocaleHelper.getDefaultLanguage(this);

        if ( JinaMainActivity.getInstance() != null )
            JinaMainActivity.getInstance().closeForRestart();
        if ( SideBarActivity.getInstance() != null )
            SideBarActivity.getInstance().closeForRestart();
        if ( FolderActivity.getInstance() != null )
            FolderActivity.getInstance().closeForRestart();

        if ( newInstance != null ) {
            // The same flags go to PendingIntent.getActivity, and the clear and new-task flags
            // make the relaunch start a fresh task.
            newInstance.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pending = PendingIntent.getActivity(this, 0, newInstance, newInstance.getFlags());
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, pending);
        }

        Handler h = new Handler();
        h.postDelayed(JustInstalledApplication::exitProcess, 50);
    }

    public void restartOverlays() {
        SidebarOverlayService.restartService(this);
    }

    /**
     * On API 24 and up a chooser is shown that excludes this app's own folder picker. Below that,
     * targetedShareIntents is empty here, so the plain ACTION_SEND intent is started when some app
     * can handle text. NEW_TASK is needed because the activity starts from the application
     * context.
     */
    public void shareAppList(String text, String subject) {
        final List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            share.putExtra(Intent.EXTRA_TEXT, text);
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.look_at_this_app, subject));
            Intent shareIntent = Intent.createChooser(share, getString(R.string.share_chooser, subject));
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ArrayList<ComponentName> excluded = new ArrayList<>();
            ComponentName excludedComponent = new ComponentName(getPackageName(), JinaFolderPickerActivity.class.getName());
            excluded.add(excludedComponent);

            shareIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toArray(new Parcelable[0]));
            startActivity(shareIntent);
        }
        else {
            if (!getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {

                    try {
                        if (!targetedShareIntents.isEmpty()) {
                            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_chooser, subject));
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));

                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(chooserIntent);
                        } else {
                            Log.d(LogTags.LOGTAG, "Do not have custom intents, using defaults");
                            Intent shareIntent = new Intent();
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.look_at_this_app, subject));
                            startActivity(shareIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "Sorry, no apps available to share the app list", Toast.LENGTH_SHORT).show();
                        Log.e(LogTags.LOGTAG, "Error in onClick", e);
                    }
            }
        }
    }

    public void shareApp() {
        trackPageView("/ShareJustinstalled");
        // Sets launchInProgress before the share chooser opens.
        AppSettings.launchInProgress = true;
        shareAppList("https://play.google.com/store/apps/details?id=com.dalrovo.android.jinaFS", getString(R.string.app_name));
    }

    public void showChangelog() {
        // Opens the changelog page in a browser; a missing browser only shows a toast with the
        // address.
        String url = "https://www.drawer-app.example/changelog";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, String.format("Unable to open internet browser: %s", url), Toast.LENGTH_SHORT).show();
            Log.e(LogTags.LOGTAG, "Error in showChangelogUrl", ex);
        }
    }

    public void openTranslateUrl() {
        // The translation page address comes from AppInfoLibrary, loaded in initApp from the last
        // valid config.
        Uri uri = Uri.parse(AppInfoLibrary.translateUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "Unable to open internet browser", Toast.LENGTH_SHORT).show();
            Log.e(LogTags.LOGTAG, "Error in showHelpTranslateUrl", ex);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the system default language before anything uses resources;
        // multidex is installed right after, before other classes load.
        String newLang = Locale.getDefault().getLanguage();
        super.attachBaseContext(LocaleHelper.wrapWithLocale(base, newLang));

        MultiDexSupport.install(this);
    }

    public void openHelpUrl() {
        // Help address from AppInfoLibrary; on failure the toast shows that address.
        Uri uri = Uri.parse(AppInfoLibrary.helpUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, String.format("Unable to open internet browser: %s", AppInfoLibrary.helpUrl), Toast.LENGTH_SHORT).show();
            Log.e(LogTags.LOGTAG, "Error in showHelpTranslateUrl", ex);
        }
    }

    public void openPrivacyPolicy() {
        // Logs the current process name before opening the privacy page.
        Log.i(LogTags.LOGTAG, String.format("JustInstalledApplication.PROCESS_NAME: %s", AppSettings.getCurrentProcessName(this)));
        String url = "https://www.drawer-app.example/privacy";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "Unable to open internet browser", Toast.LENGTH_SHORT).show();
            Log.e(LogTags.LOGTAG, "Error in showPrivacyUrl", ex);
        }
    }

    public void openFaqUrl() {
        // FAQ address from AppInfoLibrary; on failure only a generic toast is shown.
        Uri uri = Uri.parse(AppInfoLibrary.howtoUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "Unable to open internet browser", Toast.LENGTH_SHORT).show();
            Log.e(LogTags.LOGTAG, "Error in showHelpTranslateUrl", ex);
        }
    }

    public void showKeyboard() {
        // Same toggle as the static helper, using the application context.
        com.dalrovo.android.justinstalled.JustInstalledApplication.toggleKeyboard(this);
    }

    public void showRandomPick(ContextWrapper ctw, ThemeUtils.ThemeAttributes themeAttributes) {
        showRandomPickDialog(ctw, false, themeAttributes);
    }

    public void showNotification(String notifLabel, String notifExtra) {
        // Uses the shared database notification id 106 with priority -1 and without logging the
        // message.
        showNotificationDetailed(notifLabel, notifExtra, 106, -1, false);
    }

    /**
     * The text is merged into NotificationMessages on every API level, but posted under notifId
     * only below API 26; the title falls back to the database-management string when
     * labelExtraHtml is null.
     */
    public void showNotificationDetailed(String labelHtml, String labelExtraHtml, int notifId, int msgPriority, boolean log) {
        Log.d(LogTags.LOGTAG, String.format("JustInstalledApplication.showNotification: %s", labelHtml));

        String stringNotificationLabel = NotificationMessages.addOrUpdateMessage(labelHtml, msgPriority, log);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "jina_default")
                    .setSmallIcon(R.drawable.icon_generic_notification)
                    .setContentTitle(labelExtraHtml == null ? getString(R.string.jina_db_management) : labelExtraHtml)
                    .setContentText(stringNotificationLabel)
                    .setAutoCancel(false)
                    .setStyle(new NotificationCompat.BigTextStyle().
                            bigText(stringNotificationLabel));
            notificationManager.notify(notifId, notificationBuilder
                    .build());
        }
    }

    public void showAlertNotification(String notificationTitle, String msgShort, String msgBig) {
        // High-priority alert with id 109 that cancels itself when tapped; it replaces any earlier
        // alert with the same id.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "jina_default")
                .setSmallIcon(R.drawable.icon_sidebar_notification)
                .setColor(Color.parseColor("#594488"))
                .setContentTitle(notificationTitle)
                .setContentText(msgShort)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msgBig))
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationManager.notify(109, notificationBuilder.build());
    }

    /**
     * Marks a reset as in progress, drops Picasso's cached images for the icon files about to be
     * deleted, and resets the usage counter for new folders. The background task resets the
     * database, deletes the icon, cache and notes folders, clears stats and widget preferences,
     * restarts the scrape and flags a refresh. On the main thread onPostExecute then clears the
     * flag and starts a new load, which runs only with consent.
     */
    public void totallyResetAppDb() {
        Log.i(LogTags.LOGTAG, String.format("JustInstalledApplication.totallyResetAppDb: "));
        PrefsManager.resetInProgress = true;
        try {
            // The icon files are deleted below: the images cached for them are dropped.
            for (InstalledAppInfo app : DatabaseHelper.getAllInstalledAppsInfo(this, false)) {
                Picasso.with(getApplicationContext()).invalidate("file:///" + app.getAppIconPath());
            }
        } catch (SQLException ex) {
            Log.e(LogTags.LOGTAG, "Error in totallyResetAppDb", ex);
        }

        UsageCounter.resetUsage(this,"JINA_NEW_FOLDERS");

        AsyncTask purge = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                DatabaseHelper.resetDB(JustInstalledApplication.this);
                try {
                    if (false) {
                        throw (InterruptedException) null;
                    }
                    AppFileUtils.deleteDirSafely(AppFileUtils.getAppIconsDir(JustInstalledApplication.this));
                    AppFileUtils.deleteDirSafely(AppFileUtils.getAppIconsCacheDir(JustInstalledApplication.this));
                    AppFileUtils.deleteDirSafely(AppFileUtils.getTmpCacheDir(JustInstalledApplication.this));
                    AppFileUtils.deleteDirSafely(AppFileUtils.getFilesSubDir(JustInstalledApplication.this, "appnotes"));
                    AppFileUtils.deleteDirSafely(AppFileUtils.getExternalAppIconsDir(JustInstalledApplication.this));

                    PrefsManager.resetSysStats(JustInstalledApplication.this);
                    PrefsManager.clearWidgetPrefs(JustInstalledApplication.this);

                    MarketScraperIntentService.startActionScrapeAll(JustInstalledApplication.this, "axjkf");
                }
                catch (InterruptedException ex) {
                    Log.e(LogTags.LOGTAG, "Error in doInBackground", ex);
                }
                AppSettings.notifyNeedRefresh(JustInstalledApplication.this);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                PrefsManager.resetInProgress = false;
                initAppDbDefault();
            }
        }.execute();
    }

    public Set getListeners() {
        // Returns the live set, not a copy; changes made through it affect which listeners the
        // loader notifies.
        return listeners;
    }

    /**
     * Named optional features used by other code as keys.
     */
    public enum Feature {
        AUTO_BACKUP,
        FOLDERS_MULTI,
        CHANGELOG,
        APK_MANAGER
    }
}
