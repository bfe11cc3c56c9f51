/*
 * Static toolkit shared across the launcher: it starts apps from their stored InstalledAppInfo
 * records, builds launch, assist, store and uninstall intents, and posts in-process broadcasts
 * that tell screens and widgets to refresh. Many of the notify methods also call
 * notifyBackupTransport so the system backup manager learns that app data changed. Global state
 * lives in public static fields, such as the category tables filled by loadCategories and the
 * currency fields set at class load or by setDefaultLocale. The currency symbol and rate tables
 * are per-instance and only filled through getInstance, so convertCurrency and the symbol lookups
 * need that singleton. Root-only actions queue shell commands through RootAccess and react in
 * their output and completion callbacks.
 */
package com.dalrovo.android.justinstalled.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.FolderActivity;
import com.dalrovo.android.justinstalled.JinaDummyActivity;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.SideBarActivity;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.widgets.FoldersWidget;
import com.stericson.RootShell.exceptions.RootDeniedException;

import assist.AssistSettings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.LogTags;
import app.folders.NotificationHelper;
import root.RootAccess;
import shell.ShellCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * Apart from the currency tables owned by the lazily built singleton, every member used here is
 * static, so callers never need an instance for launching or broadcasting.
 */
public class AppSettings {
    
    /**
     * Null until the first getInstance call, which creates it and fills its currency tables in one
     * synchronized step.
     */
    private static AppSettings instance;

    public static int selectedIndex = -1;
    public static boolean launchInProgress = false;
    public static long lastUpdateTime;
    public static boolean hideIcons = false;
    public static boolean useRootMode = false;
    public static boolean ignoreSystemApps = false;
    public static boolean showSystemApps;
    public static int iconSize = 0;
    public static int columnCount = 0;
    public static boolean sortByName;
    public static boolean darkTheme = false;
    /**
     * Set from the default locale in the static block below; setDefaultLocale later replaces only
     * currencySymbol and currencyCode and leaves this field unchanged.
     */
    public static Locale defaultLocale;
    public static String currencySymbol;
    public static String currencyCode;
    /**
     * Display name by category code, rebuilt by loadCategories; categoryCodes holds the inverse,
     * code by display name.
     */
    public static Properties categoryNames = new Properties();
    public static Properties categoryCodes = new Properties();
    public static int pendingCount =0;
    public static boolean reloadPending = false;
    public static boolean updatePending = false;

    public static String deviceType = "phone";
    /**
     * Target package for the fallback ASSIST intent that buildAssistIntent builds when no voice
     * command handler resolves.
     */
    public static String googleSearchPackage = "com.google.android.googlequicksearchbox";
    public static boolean dualAppSupported = false;
    public static boolean DEBUG = false;
    public static boolean appInBackground = false;
    public static boolean cookiesNotRequired = false;
    public static boolean cursorReady = false;
    public static boolean firstRun = true;
    public static boolean privacyConsentRequired = false;
    public static long launchCount = 0;
    public static int previousVersion = 0;

    /**
     * Reads a boolean resource, so the answer follows the resource qualifiers of the current
     * configuration rather than any field here.
     */
    public static boolean isShortScreen(Context context) {
        return context.getResources().getBoolean(R.bool.short_screen);
    }

    static {
        // Runs once at class load, after the static fields above are initialised, so the currency
        // fields are ready before any method reads them.
        defaultLocale = Locale.getDefault();
        currencySymbol = AppSettings.getDefCurrencySymbol(defaultLocale);
        currencyCode = AppSettings.getDefCurrencyCode(defaultLocale);
    }

    public static boolean showHints = false;

    /**
     * Returns the enabled flag of the installed package; an unknown package counts as disabled
     * instead of throwing.
     */
    public static boolean isPackageEnabled(Context context,String pname) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pname, 0);
            return ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the system flag is set or the APK lives under /system; e.g. a sourceDir of
     * /system/app/X/X.apk counts even without the flag, and so does any path that merely starts
     * with /system, such as /system_ext.
     */
    public static boolean isSystemApp(ApplicationInfo app) {
        return ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
                app.sourceDir.startsWith("/system");
    }

    /**
     * Compares deviceType with the localized tablet string; deviceType starts as phone, so this
     * stays false until some caller assigns the field.
     */
    public static boolean isTablet(Context c) {
        return AppUtils.equals(deviceType,c.getString(R.string.tablet));
    }

    /**
     * Loads the record by database id and launches it without result handling or task clearing,
     * passing direct through so it can choose the PendingIntent path.
     */
    public static String launchById(Context context,int id, boolean direct) {
        InstalledAppInfo iai = DatabaseHelper.getInstalledAppInfo(context, id);
        return AppSettings.launchAppInternal(context, iai,false, false, -1, direct);
    }

    public static String launchApp(Context context,InstalledAppInfo iai) {
        return AppSettings.launchAppInternal(context, iai, false, false, -1, false );
    }

    /**
     * Same path as launchApp, but lets the caller request TASK_ON_HOME through clearTask and the
     * PendingIntent route through direct.
     */
    public static String launchAppWithOptions(Context context,InstalledAppInfo iai, boolean clearTask, boolean direct) {
        return AppSettings.launchAppInternal(context, iai, false, clearTask, -1, direct);
    }

    /**
     * Central launch path for the wrappers above. Returns the launched package name, or null when
     * the record is uninstalled, has no launch intent, or is started for a result; for dual apps
     * it returns whatever the reflective launcher yields as a string.
     */
    protected static String launchAppInternal(Context context, InstalledAppInfo iai, boolean useForResult, boolean clearTask, int requestCode, boolean direct) {

        JustInstalledApplication.trackPageView("/Launch");

        // Set before any check, so it is true even when the method returns early; nothing in this
        // method clears it.
        launchInProgress = true;

        // Records marked uninstalled, as uninstallAppAsRoot does when tracking uninstalls, are
        // skipped silently with no toast.
        if (iai.isUninstalled())
            return null;

        String packageName = null;
        // getLaunchIntent gives null when the package has no launch entry or when the calling
        // Activity is itself the stored target activity.
        Intent launchIntent = getLaunchIntent(context, iai);
        // Dual apps may lack a regular launch intent and continue to the reflective path; any
        // other app without one stops here with a toast and a null result.
        if (launchIntent == null && !iai.isDualApp()) {
            // A null intent for this app's own package can come from the self check in
            // getLaunchIntent, so it gets the already-running message instead of the generic one.
            if (iai.getPackageName() != null &&
                    context.getPackageName().equals(iai.getPackageName()))
                Toast.makeText(context, R.string.already_runnig, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, R.string.cannot_launch, Toast.LENGTH_SHORT).show();
            JustInstalledApplication.trackPageView("/NotLaunchableLaunched");
            return packageName;
        }
        // Stamps the last-use time and saves it before starting; a failed save is only logged and
        // does not stop the launch.
        iai.setLastUsed(new Date().getTime());
        try {
            DatabaseHelper.updateInstalledAppInfoLightSync(context,iai);
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in launchAppInternal",ex);
        }
        if (iai.isDualApp()) {
            // dual apps are launched through AppListManagerV, looked up by reflection
            try {
                String extras = AppListManagerV.EXTRA_PROFILE;
                // The method is looked up by name at run time; if it is absent or throws, the
                // exception is logged and packageName stays null.
                Method method = AppListManagerV.class.getMethod("launchDualApp",Context.class,InstalledAppInfo.class,ComponentName.class );
                // Static invocation, so the receiver is null; the returned object is turned into a
                // string to serve as the package name.
                packageName = method.invoke(null, context, iai,iai.getComponentName()).toString();
            } catch (Exception ex) {
                try {
                    Log.e(LogTags.TAG,"Error in retrieveInstalledPackages_internal",ex);
                } catch (Exception ex2) {
                    Log.e(LogTags.TAG,"Error in launchAppInternal",ex2);
                    Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
        } else if (useForResult && (context instanceof Activity) && (launchIntent != null) && !iai.isDualApp()) {
            ((Activity)context).startActivityForResult(launchIntent,requestCode);
        } else {
            // launchIntent is non-null here, because a non-dual record with a null intent already
            // returned above.
            ComponentName cn = launchIntent.getComponent();
            packageName = cn.getPackageName();
            Log.d(LogTags.TAG,
                String.format("AppUtils.launchAppInternal: %s",launchIntent.getComponent().getPackageName()));
            // setFlags replaces any flags from getLaunchIntent; a non-Activity context must carry
            // NEW_TASK or startActivity fails outside an activity.
            if (PrefsManager.launchInNewTask || !(context instanceof Activity))
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The app's own three launcher screens are reopened as VIEW with CLEAR_TOP, so an
            // existing instance comes forward without animation; this setFlags drops the flags set
            // just above.
            if (AppUtils.equals(SideBarActivity.class.getName(), iai.getActivityName()) ||
                    AppUtils.equals(FolderActivity.class.getName(), iai.getActivityName()) ||
                    AppUtils.equals(JinaMainActivity.class.getName(), iai.getActivityName()) ) {
                launchIntent.setAction("android.intent.action.VIEW");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            // Added after the branch above so it survives either setFlags call.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // TASK_ON_HOME makes pressing back from the launched task return to the home screen.
            if (clearTask)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            if (PrefsManager.enableDebugMessages) {
                NotificationHelper.showDebugMessageNotification(context,"App start",launchIntent.toString());
            }

            // With usePending and direct both on, the intent goes out through a one-shot
            // PendingIntent; if creating or sending it throws, a plain startActivity is used
            // instead.
            if (PrefsManager.usePending && direct)
                try {
                    PendingIntent pi = PendingIntent.getActivity(context,0,launchIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE );
                    pi.send();
                } catch (Exception ex) {
                    Log.e(LogTags.TAG,"Error in launchAppInternal",ex);
                    context.startActivity(launchIntent);
                }
            else {
                context.startActivity(launchIntent);
            }
        }
        return packageName;
    }

   /**
    * Returns true only when an assist intent was built and started; a null intent or a start
    * failure both give false.
    */
   public static boolean startDefaultAssist(Context context, boolean force) {
        Intent intent = buildDefaultAssistIntent(context, force);
        if (intent == null)
            return false;
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in onNewIntent",ex);
        }
        return false;
    }

    /**
     * Returns null when not forced and assist is disabled, when the last assist package equals the
     * current home launcher, or when no activity handles the intent. E.g. with force false, assist
     * on, last package X and launcher Y an intent is built; with both equal to Y the result stays
     * null.
     */
    public static Intent buildDefaultAssistIntent(Context context, boolean force) {
        String lastAssistPackage = AssistSettings.getLastPackage();
        String homePackage = getHomeLauncherPackage(context);
        Log.d(LogTags.TAG,String.format("AppUtils.launchDefaultAssist: lastPackage=%s, launcher=%s",
            lastAssistPackage, homePackage));
        Intent result = null;
        if (force ||
                (AssistSettings.isEnabled() &&
                        !AppUtils.equals(lastAssistPackage, homePackage))) {
            Intent launchIntent = AppSettings.buildAssistIntent();
            if (!AppListManager.isAvailable(context, launchIntent)) {
                Log.d(LogTags.TAG,String.format("AppUtils.launchDefaultAssist: not available %s",launchIntent.toString()));
                return null;
            }
            // Non-Activity callers need NEW_TASK for the intent to start.
            if (!(context instanceof Activity))
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result = launchIntent;
        }
        return result;
    }

    /**
     * Rebuilds both category tables from assets and stored preferences; the language file is
     * picked from Locale.getDefault at call time, so later calls follow locale changes.
     */
    public static void loadCategories(Context ctx) {
        // Clearing first keeps entries from a previously loaded language from lingering.
        categoryNames.clear();
        categoryCodes.clear();
        try  {
            // English is loaded as a base and the language file then overwrites matching keys, so
            // untranslated keys keep their English text; e.g. language de reads cats_en.txt, then
            // cats_de.txt.
            loadProperties(ctx, categoryNames, "cats_en.txt");
            String currentLang = Locale.getDefault().getLanguage();
            loadProperties(ctx,categoryNames, "cats_"+currentLang+".txt");
            // loadProperties swallows read errors, so an empty table means neither file loaded and
            // English is tried once more.
            if (categoryNames.size() ==0)
                loadProperties(ctx,categoryNames, "cats_en.txt");
            // GALAXY maps to itself in both tables; it is put after the files and before the
            // preference merge, so neither can change it.
            categoryNames.put("GALAXY","GALAXY");
            // Stored categories fill only keys the asset files lack, because putIfAbsent keeps
            // translated names ahead of stored ones.
            Map<String, ?> loadedProps = PrefsManager.getCategoriesMap(ctx);
            for (String key : loadedProps.keySet()) {
                categoryNames.putIfAbsent(key,loadedProps.get(key));
            }
            // Inverts names to codes; if two codes share one display name, whichever entry the
            // iteration visits last wins, and Properties gives no fixed order.
            for (Map.Entry<Object,Object> entry : categoryNames.entrySet()) {
                categoryCodes.put(entry.getValue(),entry.getKey());
            }
            categoryCodes.put("GALAXY","GALAXY");
        } catch (Exception ex) {
            try {
                categoryNames.clear();
                categoryCodes.clear();
                categoryNames.load(ctx.getAssets().open("cats_en.txt"));
                categoryNames.put("GALAXY","GALAXY");
                Map<String, ?> loadedProps = PrefsManager.getCategoriesMap(ctx);
                for (String key : loadedProps.keySet()) {
                    categoryNames.putIfAbsent(key,loadedProps.get(key));
                }
                for (Map.Entry<Object,Object> entry : categoryNames.entrySet()) {
                    categoryCodes.put(entry.getValue(),entry.getKey());
                }
                categoryCodes.put("GALAXY","GALAXY");
            } catch (Exception t) {}
            Log.e(LogTags.TAG,"Cannot read translation properties", ex);
        }
    }

    /**
     * The temp flag defaults to true, so with no stored value the scrape counts as finished;
     * skipped or globally disabled scraping counts as finished too.
     */
    public static boolean isScrapeFinished(Context context){
        return PrefsManager.getTempFlag(context,"scrape_all_finished",true) ||
                PrefsManager.scrapeSkipped || PrefsManager.globalScrapeDisabled;
    }

    /**
     * Merges the asset file into prop, decoded as UTF-8 through a reader; a missing file leaves
     * prop untouched, and a read error is swallowed, keeping whatever was loaded before it.
     */
    public static void loadProperties(Context ctx, Properties prop, String filename) {
        BufferedReader br = null;
        try {
            InputStream is = ctx.getAssets().open(filename);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            prop.load (br);
        } catch(IOException e) {
                        /* ok */
        } finally {
            // Closed in finally so the asset stream is released even after a failed load; close
            // errors are ignored.
            if (br!=null)
                try { br.close(); } catch(IOException e){/* ok*/}
        }
    }

    /**
     * The notify methods send in-process broadcasts through LocalBroadcastManager to receivers
     * registered with it, with setPackage naming this app; the action string tells receivers
     * apart, and pname is only added when a package name is given.
     */
    public static void notifyApkUpdated(Context context, String pn) {
        Intent intent = new Intent("MOBEE_APK_UPDATED");
        intent.setPackage("com.dalrovo.android.jinaFS");
        if (pn!=null)
            intent.putExtra("pname", pn);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Null records send nothing; otherwise the work is delegated by package name.
     */
    public static void notifyAppChanged(Context context, InstalledAppInfo iai) {
        if (iai != null)
            notifyAppChangedByPackage(context, iai.getPackageName());
    }

    /**
     * After the broadcast, JustInstalledApplication.handleAppChanged runs only when the
     * handleAppChanges preference is on.
     */
    public static void notifyAppChangedByPackage(Context context, String appName) {
        Intent intent = new Intent("MOBEE_APP_CHANGED");
        intent.setPackage("com.dalrovo.android.jinaFS");
        intent.putExtra("APPNAME",appName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (PrefsManager.handleAppChanges)
            JustInstalledApplication.handleAppChanged();
    }

    /**
     * Null records send nothing; otherwise the broadcast is followed by a backup notification.
     */
    public static void notifyAppUninstalled(Context context, InstalledAppInfo iai) {
        if (iai != null) {
            Intent intent = new Intent("MOBEE_APP_UNINSTALLED");
            intent.setPackage("com.dalrovo.android.jinaFS");
            intent.putExtra("APPNAME", iai.getPackageName());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            notifyBackupTransport(context);
        }
    }

    /**
     * Tells the Android backup manager that app data changed so it schedules a backup; only on API
     * 23 and up, and any Throwable is caught so callers never fail because of it.
     */
    public static void notifyBackupTransport(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                BackupManager man = new BackupManager(context);
                man.dataChanged();
            }
        } catch (Throwable ex) {
            Log.v(LogTags.TAG,
                    String.format("AppUtils.notifyBackupTransport: "));
        }
    }

    /**
     * FROM carries the caller-supplied origin string alongside the close request.
     */
    public static void notifyCloseSettings(Context context,String origin) {
        Intent intent = new Intent("MOBEE_CLOSE_SETTINGS");
        intent.setPackage("com.dalrovo.android.jinaFS");
        intent.putExtra("FROM",origin);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void notifyDefFiltersChanged(Context context) {
        Intent intent = new Intent("MOBEE_DEF_FILTERS_CHANGED");
        intent.setPackage("com.dalrovo.android.jinaFS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void notifyDrawerExpanded(Context context) {
        Intent intent = new Intent("MOBEE_DRAWER_EXPANDED");
        intent.setPackage("com.dalrovo.android.jinaFS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void notifyForceRefresh(Context context) {
        Intent intent = new Intent("MOBEE_FORCE_REFRESH");
        intent.setPackage("com.dalrovo.android.jinaFS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        notifyBackupTransport(context);
    }

    public static void notifyInitDbFinished(Context context) {
        Intent intent = new Intent("MOBEE_INITDB_FINISHED");
        intent.setPackage("com.dalrovo.android.jinaFS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        notifyBackupTransport(context);
    }

    public static void notifyManualSortChanged(Context context, String caller) {
        Intent intent = new Intent("MOBEE_MANUAL_SORT_CHANGED");
        intent.setPackage("com.dalrovo.android.jinaFS");
        intent.putExtra("CALLER",caller);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Plain refresh, sent without the FORCE_RELOAD extra.
     */
    public static void notifyNeedRefresh(Context context) {
        notifyNeedRefreshForced(context, false);
    }
    
    /**
     * FORCE_RELOAD is only added when force is true, so otherwise receivers find it absent rather
     * than false.
     */
    public static void notifyNeedRefreshForced(Context context,boolean force) {
        Intent intent = new Intent("MOBEE_NEED_REFRESH");
        intent.setPackage("com.dalrovo.android.jinaFS");
        if (force)
            intent.putExtra("FORCE_RELOAD",true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        notifyBackupTransport(context);
    }
    
    /**
     * Two independent try blocks: a failure while rebuilding the folder icon is logged, yet the
     * refresh broadcast and widget update still go out.
     */
    public static void notifyShouldRefreshFolder(Context context, int folderID, int slotId) {
        try {
            Folders folder = DatabaseHelper.getFolder(context, folderID);
            // Only folders with automatic icons are rebuilt and saved, and this happens before the
            // broadcast so receivers read the new icon.
            if (folder != null && folder.isAutomaticIcon(context)) {
                folder.buildAutomaticIcon(context, true, true);
                DatabaseHelper.updateFolder(context, folder);
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in notifyShouldRefreshFolder",ex);
        }
        try {
            Intent intent = new Intent("MOBEE_NEED_REFRESH_FOLDERID");
            intent.setPackage("com.dalrovo.android.jinaFS");
            intent.putExtra("ID",folderID);
            intent.putExtra("SID",slotId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Log.v(LogTags.TAG,String.format("AppUtils.notifyShouldRefreshFolder: %d",folderID));
            notifyBackupTransport(context);
            // A negative id means no folder widget shows this folder, so no widget update is sent.
            int widgetId = PrefsManager.findWidgetFolderId(context, folderID);
            if (widgetId >= 0)
                JustInstalledApplication.sendWidgetUpdateForId(context, widgetId, FoldersWidget.class);
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in notifyShouldRefreshFolders",ex);
        }
    }

    /**
     * Returns true once the pm command is queued on the root shell, not when it finishes; its
     * output is only logged, so whether the package state actually changed is not checked here.
     * E.g. disable true for package p queues pm disable p.
     */
    public static boolean disableApp(final Context context, boolean disable, final InstalledAppInfo iai) {

        // Without granted root it shows the no-root toast and returns false before building any
        // command.
        if (!RootAccess.isAccessGiven()) {
            Toast.makeText(context, R.string.no_root, Toast.LENGTH_SHORT).show();
            return false;
        }

        String cmd = "pm " + (disable ? "disable" : "enable") + " " + iai.getPackageName();
        ShellCommand disableCmd = new ShellCommand(0,new String[]{cmd}) {

            @Override
            public void commandOutput(int id, String line) {
                Log.d(LogTags.TAG,
                    String.format("AppUtils.disableApp.commandOutput2: %d - %s",id,line));
                super.commandOutput(id,line);
            }
        };
        try {
            RootAccess.getShell(true).add(disableCmd);
            return true;
        } catch (Exception ex) {
            // A failure to get the shell or queue the command is reported with the same no-root
            // toast and a false result.
            Toast.makeText(context, R.string.no_root, Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG,"Error in disableApp",ex);
        }
        return false;
    }

    /**
     * Besides the broadcast and backup notice, it asks for an update of the FoldersWidget class as
     * a whole, unlike the single-folder variant above, which targets one widget id.
     */
    public static void notifyShouldRefreshFolders(Context context) {
        try {
            Intent intent = new Intent("MOBEE_NEED_REFRESH_FOLDERS");
            intent.setPackage("com.dalrovo.android.jinaFS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            notifyBackupTransport(context);
            JustInstalledApplication.updateWidget(context, FoldersWidget.class);
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in notifyShouldRefreshFolders",ex);
        }
    }

    public static void notifyShouldRefreshTags(Context context) {
        try {
            Intent intent = new Intent("MOBEE_NEED_REFRESH_TAGS");
            intent.setPackage("com.dalrovo.android.jinaFS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            notifyBackupTransport(context);
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in notifyShouldRefreshTags",ex);
        }
    }

    public static boolean refreshPending = false;

    /**
     * The locale and formats below start from the default locale at class load; refreshDateFormats
     * replaces them from the current configuration.
     */
    public static Locale formatLocale = Locale.getDefault();
    static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, formatLocale);
    static DateFormat timeFormat = DateFormat.getDateInstance(DateFormat.SHORT, formatLocale);
    /**
     * Fixed US-style pattern until refreshDateFormats applies a locale-specific pattern to this
     * same instance.
     */
    static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/dd/yy");

    /**
     * Per-instance tables filled only by initCurrencyTables through getInstance; an AppSettings
     * made with new has them empty.
     */
    private HashMap eurRates = new HashMap();
    private HashMap usdRates = new HashMap();
    private HashMap symbolByCode = new HashMap();
    private HashMap codeBySymbol = new HashMap();

    /**
     * symbolByCode maps ISO codes to display symbols. codeBySymbol is a reverse map in which
     * several codes share a symbol; each later put replaces the earlier one, so $ ends on NZD, kr
     * on SEK, C on SVC, and the symbol shared by CNY and JPY ends on JPY. Codes present in one
     * table but not another, such as PKR with a rate but no symbol, are left as they are.
     */
    private void initCurrencyTables() {
        symbolByCode.put("AED", "\u062f.\u0625.\u200f");
        symbolByCode.put("ALL", "Lek");
        symbolByCode.put("ARS", "$");
        symbolByCode.put("AUD", "$");
        symbolByCode.put("BAM", "\u041a\u041c.");
        symbolByCode.put("BGN", "\u043b\u0432.");
        symbolByCode.put("BHD", "\u062f.\u0628.\u200f");
        symbolByCode.put("BOB", "B$");
        symbolByCode.put("BRL", "R$");
        symbolByCode.put("BYR", "\u0420\u0443\u0431");
        symbolByCode.put("CAD", "$");
        symbolByCode.put("CHF", "SFr.");
        symbolByCode.put("CLP", "Ch$");
        symbolByCode.put("CNY", "\uffe5");
        symbolByCode.put("COP", "$");
        symbolByCode.put("CRC", "C");
        symbolByCode.put("CUP", "CU$");
        symbolByCode.put("CZK", "K\u010d");
        symbolByCode.put("DKK", "kr");
        symbolByCode.put("DOP", "RD$");
        symbolByCode.put("DZD", "\u062f.\u062c.\u200f");
        symbolByCode.put("EGP", "\u062c.\u0645.\u200f");
        symbolByCode.put("EUR", "\u20ac");
        symbolByCode.put("GBP", "\u00a3");
        symbolByCode.put("GTQ", "Q");
        symbolByCode.put("HKD", "HK$");
        symbolByCode.put("HNL", "L");
        symbolByCode.put("HRK", "Kn");
        symbolByCode.put("HUF", "Ft");
        symbolByCode.put("IDR", "Rp");
        symbolByCode.put("ILS", "\u05e9\"\u05d7");
        symbolByCode.put("INR", "Rs.");
        symbolByCode.put("IQD", "\u062f.\u0639.\u200f");
        symbolByCode.put("ISK", "kr.");
        symbolByCode.put("JOD", "\u062f.\u0623.\u200f");
        symbolByCode.put("JPY", "\uffe5");
        symbolByCode.put("KRW", "\uffe6");
        symbolByCode.put("KWD", "\u062f.\u0643.\u200f");
        symbolByCode.put("LBP", "\u0644.\u0644.\u200f");
        symbolByCode.put("LTL", "Lt");
        symbolByCode.put("LYD", "\u062f.\u0644.\u200f");
        symbolByCode.put("MAD", "\u062f.\u0645.\u200f");
        symbolByCode.put("MKD", "Den");
        symbolByCode.put("MXN", "$");
        symbolByCode.put("MYR", "RM");
        symbolByCode.put("NIO", "$C");
        symbolByCode.put("NOK", "kr");
        symbolByCode.put("NZD", "$");
        symbolByCode.put("OMR", "\u0631.\u0639.\u200f");
        symbolByCode.put("PAB", "B");
        symbolByCode.put("PEN", "S/.");
        symbolByCode.put("PHP", "Php");
        symbolByCode.put("PLN", "z\u0142");
        symbolByCode.put("PYG", "G");
        symbolByCode.put("QAR", "\u0631.\u0642.\u200f");
        symbolByCode.put("RON", "LEI");
        symbolByCode.put("RSD", "din.");
        symbolByCode.put("RUB", "\u0440\u0443\u0431.");
        symbolByCode.put("SAR", "\u0631.\u0633.\u200f");
        symbolByCode.put("SDG", "\u062c.\u0633.\u200f");
        symbolByCode.put("SEK", "kr");
        symbolByCode.put("SGD", "S$");
        symbolByCode.put("SVC", "C");
        symbolByCode.put("SYP", "\u0644.\u0633.\u200f");
        symbolByCode.put("THB", "\u0e3f");
        symbolByCode.put("TND", "\u062f.\u062a.\u200f");
        symbolByCode.put("TRY", "TL");
        symbolByCode.put("TWD", "NT$");
        symbolByCode.put("UAH", "\u0433\u0440\u043d.");
        symbolByCode.put("USD", "$");
        symbolByCode.put("UYU", "NU$");
        symbolByCode.put("VEF", "Bs.F.");
        symbolByCode.put("VND", "\u0111");
        symbolByCode.put("YER", "\u0631.\u064a.\u200f");
        symbolByCode.put("ZAR", "R");
        codeBySymbol.put("Kn", "HRK");
        codeBySymbol.put("SFr.", "CHF");
        codeBySymbol.put("Lek", "ALL");
        codeBySymbol.put("$", "MXN");
        codeBySymbol.put("Q", "GTQ");
        codeBySymbol.put("Ch$", "CLP");
        codeBySymbol.put("L", "HNL");
        codeBySymbol.put("R", "ZAR");
        codeBySymbol.put("\u062f.\u062a.\u200f", "TND");
        codeBySymbol.put("\u0111", "VND");
        codeBySymbol.put("$", "AUD");
        codeBySymbol.put("\u05e9\"\u05d7", "ILS");
        codeBySymbol.put("B$", "BOB");
        codeBySymbol.put("Rp", "IDR");
        codeBySymbol.put("\u062c.\u0633.\u200f", "SDG");
        codeBySymbol.put("TL", "TRY");
        codeBySymbol.put("\u0644.\u0644.\u200f", "LBP");
        codeBySymbol.put("\u062f.\u0639.\u200f", "IQD");
        codeBySymbol.put("\u062f.\u0623.\u200f", "JOD");
        codeBySymbol.put("CU$", "CUP");
        codeBySymbol.put("\u062f.\u0625.\u200f", "AED");
        codeBySymbol.put("NT$", "TWD");
        codeBySymbol.put("HK$", "HKD");
        codeBySymbol.put("din.", "RSD");
        codeBySymbol.put("\u20ac", "EUR");
        codeBySymbol.put("RD$", "DOP");
        codeBySymbol.put("kr", "DKK");
        codeBySymbol.put("RM", "MYR");
        codeBySymbol.put("$", "CAD");
        codeBySymbol.put("\u043b\u0432.", "BGN");
        codeBySymbol.put("\u0644.\u0633.\u200f", "SYP");
        codeBySymbol.put("kr", "NOK");
        codeBySymbol.put("LEI", "RON");
        codeBySymbol.put("NU$", "UYU");
        codeBySymbol.put("\u062f.\u0645.\u200f", "MAD");
        codeBySymbol.put("K\u010d", "CZK");
        codeBySymbol.put("\u0631.\u0639.\u200f", "OMR");
        codeBySymbol.put("C", "CRC");
        codeBySymbol.put("kr", "SEK");
        codeBySymbol.put("\u0433\u0440\u043d.", "UAH");
        codeBySymbol.put("\u062f.\u0628.\u200f", "BHD");
        codeBySymbol.put("C", "SVC");
        codeBySymbol.put("$", "ARS");
        codeBySymbol.put("\u0631.\u0642.\u200f", "QAR");
        codeBySymbol.put("\u0631.\u0633.\u200f", "SAR");
        codeBySymbol.put("Lt", "LTL");
        codeBySymbol.put("\u0631.\u064a.\u200f", "YER");
        codeBySymbol.put("Rs.", "INR");
        codeBySymbol.put("\u0e3f", "THB");
        codeBySymbol.put("\uffe5", "CNY");
        codeBySymbol.put("\uffe6", "KRW");
        codeBySymbol.put("\uffe5", "JPY");
        codeBySymbol.put("z\u0142", "PLN");
        codeBySymbol.put("\u00a3", "GBP");
        codeBySymbol.put("\u062f.\u0644.\u200f", "LYD");
        codeBySymbol.put("Ft", "HUF");
        codeBySymbol.put("Php", "PHP");
        codeBySymbol.put("\u062f.\u0643.\u200f", "KWD");
        codeBySymbol.put("\u0420\u0443\u0431", "BYR");
        codeBySymbol.put("\u0440\u0443\u0431.", "RUB");
        codeBySymbol.put("G", "PYG");
        codeBySymbol.put("kr.", "ISK");
        codeBySymbol.put("$", "COP");
        codeBySymbol.put("US$", "USD");
        codeBySymbol.put("Den", "MKD");
        codeBySymbol.put("\u041a\u041c.", "BAM");
        codeBySymbol.put("\u062c.\u0645.\u200f", "EGP");
        codeBySymbol.put("\u062f.\u062c.\u200f", "DZD");
        codeBySymbol.put("B", "PAB");
        codeBySymbol.put("S$", "SGD");
        codeBySymbol.put("$C", "NIO");
        codeBySymbol.put("Bs.F.", "VEF");
        codeBySymbol.put("S/.", "PEN");
        codeBySymbol.put("$", "NZD");
        codeBySymbol.put("R$", "BRL");

        // Units of each target currency per one euro; convertCurrency multiplies a euro amount by
        // the entry for the current currencyCode.
        eurRates.put("AED",4.5873f);
        eurRates.put("AUD",1.4539f);
        eurRates.put("BGN",1.9634f);
        eurRates.put("BOB",8.6293f);
        eurRates.put("BRL",3.1340f);
        eurRates.put("CAD",1.4215f);
        eurRates.put("CHF",1.2041f);
        eurRates.put("CLP",736.3043f);
        eurRates.put("COP",2597.1710f);
        eurRates.put("CRC",675.3618f);
        eurRates.put("CZK",27.8075f);
        eurRates.put("DKK",7.4402f);
        eurRates.put("EGP",8.9309f);
        eurRates.put("EUR",1.0000f);
        eurRates.put("GBP",0.7814f);
        eurRates.put("HKD",9.6813f);
        eurRates.put("HUF",310.8001f);
        eurRates.put("IDR",15166.9190f);
        eurRates.put("ILS",4.7445f);
        eurRates.put("INR",76.7400f);
        eurRates.put("JPY",143.1460f);
        eurRates.put("KRW",1361.5135f);
        eurRates.put("LBP",1889.4646f);
        eurRates.put("LTL",3.4527f);
        eurRates.put("MAD",11.0552f);
        eurRates.put("MXN",16.9823f);
        eurRates.put("MYR",4.1779f);
        eurRates.put("NOK",8.5307f);
        eurRates.put("NZD",1.6158f);
        eurRates.put("PEN",3.6590f);
        eurRates.put("PHP",56.2593f);
        eurRates.put("PKR",128.0665f);
        eurRates.put("PLN",4.2283f);
        eurRates.put("RON",4.4200f);
        eurRates.put("RUB",56.0339f);
        eurRates.put("SAR",4.6855f);
        eurRates.put("SEK",9.2089f);
        eurRates.put("SGD",1.6160f);
        eurRates.put("THB",41.0362f);
        eurRates.put("TRY",2.8029f);
        eurRates.put("TWD",38.2108f);
        eurRates.put("UAH",16.8591f);
        eurRates.put("USD",1.2488f);
        eurRates.put("VND",26516.1950f);
        eurRates.put("ZAR",13.9168f);

        // Units per one US dollar, used for every fromCurrency other than EUR.
        usdRates.put("AED",3.6730f);
        usdRates.put("AUD",1.1642f);
        usdRates.put("BGN",1.5722f);
        usdRates.put("BOB",6.9100f);
        usdRates.put("BRL",2.5096f);
        usdRates.put("CAD",1.1377f);
        usdRates.put("CHF",0.9639f);
        usdRates.put("CLP",590.0000f);
        usdRates.put("COP",2080.0000f);
        usdRates.put("CRC",540.8000f);
        usdRates.put("CZK",22.2615f);
        usdRates.put("DKK",5.9567f);
        usdRates.put("EGP",7.1515f);
        usdRates.put("EUR",0.8005f);
        usdRates.put("GBP",0.6256f);
        usdRates.put("HKD",7.7523f);
        usdRates.put("HUF",248.5200f);
        usdRates.put("IDR",12191.0000f);
        usdRates.put("ILS",3.7991f);
        usdRates.put("INR",61.4250f);
        usdRates.put("JPY",114.6050f);
        usdRates.put("KRW",1089.9100f);
        usdRates.put("LBP",1513.0000f);
        usdRates.put("LTL",2.7647f);
        usdRates.put("MAD",8.8350f);
        usdRates.put("MXN",13.5940f);
        usdRates.put("MYR",3.3409f);
        usdRates.put("NOK",6.8274f);
        usdRates.put("NZD",1.2942f);
        usdRates.put("PEN",2.9300f);
        usdRates.put("PHP",45.0000f);
        usdRates.put("PKR",102.7700f);
        usdRates.put("PLN",3.3851f);
        usdRates.put("RON",3.5385f);
        usdRates.put("RUB",44.8615f);
        usdRates.put("SAR",3.7519f);
        usdRates.put("SEK",7.3730f);
        usdRates.put("SGD",1.2937f);
        usdRates.put("THB",32.8500f);
        usdRates.put("TRY",2.2432f);
        usdRates.put("TWD",30.5920f);
        usdRates.put("UAH",13.5000f);
        usdRates.put("USD",1.0000f);
        usdRates.put("VND",21239.0000f);
        usdRates.put("ZAR",11.1413f);
    }

    public static void notifySidebarCollapsed(Context context) {
        Intent intent = new Intent("MOBEE_SIDEBAR_COLLAPSED");
        intent.setPackage("com.dalrovo.android.jinaFS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    /**
     * Formats with the shared shortDateFormat, whose pattern refreshDateFormats may have replaced
     * for the current locale.
     */
    public static String formatDate(Date date) {
        return shortDateFormat.format(date);
    }

    public static void notifySidebarExpanded(Context context) {
        Intent intent = new Intent("MOBEE_SIDEBAR_EXPANDED");
        intent.setPackage("com.dalrovo.android.jinaFS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Date part from formatDate, then a space, then timeFormat, which refreshDateFormats replaces
     * with the system time format.
     */
    public static String formatDateTime(Date date) {
        return formatDate(date) + ' ' + timeFormat.format(date);
    }

    /**
     * Null for codes not in symbolByCode, or when the instance was not built by getInstance.
     */
    public String getCurrencySymbol(String currencyCode) {
        return (String)symbolByCode.get(currencyCode);
    }
    
    public static void notifyStatsCalculated(Context context) {
        Intent intent = new Intent("MOBEE_STATS_CALCULATED");
        intent.setPackage("com.dalrovo.android.jinaFS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        notifyBackupTransport(context);
    }

    /**
     * The target is always the static currencyCode; fromCurrency only picks the table, euros for
     * EUR and the dollar table for any other value. E.g. with currencyCode GBP, converting 10 from
     * EUR gives 10 x 0.7814 = 7.814; a code missing from the table, such as ALL, uses rate 1 and
     * returns the amount unchanged.
     */
    public float convertCurrency(String fromCurrency, float amount) {
        Float rate = ("EUR".equals(fromCurrency)? (Float)eurRates.get(currencyCode) : (Float)usdRates.get(currencyCode));
        return amount * ((rate==null)? 1 : rate);
    }

    /**
     * Matches the default input method setting, a flattened component name, against up to 500
     * running services and returns the first equal one; null when nothing matches, and any error,
     * such as a missing setting, is caught and also gives null.
     */
    public static ActivityManager.RunningServiceInfo detectCurrentKeyboard(Context context) {
        ActivityManager.RunningServiceInfo result = null;
        try {
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(500);
            String currentInputMethodId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (ComponentName.unflattenFromString(currentInputMethodId).compareTo(runningServiceInfo.service) == 0) {
                    result = runningServiceInfo;
                    break;
                }
            }
        } catch (Throwable ex) {
            Log.e(LogTags.TAG,"Error in detectCurrentKeyboard",ex);
        }
        return result;
    }

    /**
     * Because later entries overwrite earlier ones, a shared symbol resolves to one code only;
     * e.g. kr gives SEK.
     */
    public String getCurrencyCodeBySymbol(String currencySymbol) {
        return (String) codeBySymbol.get(currencySymbol);
    }

    /**
     * Picks one game, records when it was proposed and bumps its proposal count before returning
     * it; null when there are no games or the update throws SQLException.
     */
    public static InstalledAppInfo pickUpRandomGame(Context context) {
        InstalledAppInfo result = null;
        try {
            List<InstalledAppInfo> retrieved = DatabaseHelper.getAllGames(context, true);
            if (retrieved != null && retrieved.size() != 0) {
                int gameCount = retrieved.size();
                // Rounding maps the random value onto 0..n-1; with 3 games Math.random() is scaled
                // by 2, so values under 0.25 give index 0, 0.25 to 0.75 give 1 and 0.75 or more
                // give 2. With a single game the index is always 0.
                long idx = Math.round(Math.random() * (gameCount - 1));
                result = retrieved.get((int) idx);
                result.setLastProposed(new Date().getTime());
                result.setProposedCnt(result.getProposedCnt()+1);
                DatabaseHelper.updateInstalledAppInfoLight(context, result);
            }
        } catch (SQLException ex) {
            Log.e(LogTags.TAG,"Error in pickUpRandomGame", ex);
        }
        return result;
    }

    /**
     * Resolves the HOME intent to the activity the system would pick by default and returns its
     * package name.
     */
    public static String getHomeLauncherPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = pm.resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.activityInfo.packageName;
    }

    /**
     * Zeroes only the listed counters in the usage_count preferences; other keys keep their
     * values. apply writes in the background, so the file may not be updated when this returns.
     */
    public static void resetUsageCounts(Context context) {
        SharedPreferences settings = context.getSharedPreferences("usage_count",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("MAIN_FIRST_LAUNCH",0);
        editor.putLong("SIDEBAR_FIRST_HINT",0);
        editor.putLong("SIDEBAR_FIRST_LAUNCH",0);
        editor.putLong("JINA_ICON_VIEW",0);
        editor.putLong("JINA_FOLDER_VIEW",0);
        editor.putLong("app_details",0);
        editor.putLong("app_launch",0);
        editor.putLong("category_list",0);
        editor.putLong("category_management",0);
        editor.putLong("category_mapping",0);
        editor.putLong("category_list_slide",0);
        editor.putLong("control_panel",0);
        editor.putLong("menu",0);
        editor.putLong("manual_category",0);
        editor.putLong("personal_categories",0);
        editor.putLong("ctrl_panel_inside",0);
        editor.putLong("app_details_inside",0);
        editor.apply();
    }

    /**
     * Currency.getInstance throws for a locale without a supported country, e.g. English with no
     * region; that is caught and USD is returned.
     */
    private static String getDefCurrencyCode(Locale defaultLocale) {
        try {
            return ((Currency.getInstance(defaultLocale).getCurrencyCode() != null) ?
                    Currency.getInstance(defaultLocale).getCurrencyCode() : "USD");
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in getDefCurrencyISO", ex);
        }
        return "USD";
    }

    /**
     * Stores the current time in epoch milliseconds under lastrequest.
     */
    public static void saveAppshareRequestTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences("appshare_or_rate",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastrequest",new Date().getTime());
        editor.apply();
    }

    /**
     * The getISO3Country result is discarded; the call only matters for its exception on a country
     * with no three-letter code, which falls through to the $ default like any other failure.
     */
    private static String getDefCurrencySymbol(Locale defaultLocale) {
        try {
            defaultLocale.getISO3Country();
            return ((Currency.getInstance(defaultLocale).getSymbol() != null) ?
                    Currency.getInstance(defaultLocale).getSymbol() : "$");
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in getDefCurrencySym",ex);
        }
        return "$";
    }

    /**
     * Looks up the record by id and passes its package name to JinaDummyActivity.openAppSettings;
     * a missing record does nothing.
     */
    public static void launchInDummyActivity(Context context,int id ) {
        InstalledAppInfo iai = DatabaseHelper.getInstalledAppInfo(context,id);
        if (iai != null)
            JinaDummyActivity.openAppSettings(context,iai.getPackageName());
    }

    /**
     * Recomputes only the two currency fields from the given locale; the defaultLocale field keeps
     * its class-load value.
     */
    public static void setDefaultLocale(Locale defaultLocale) {
        AppSettings.currencySymbol = AppSettings.getDefCurrencySymbol(defaultLocale);
        AppSettings.currencyCode = AppSettings.getDefCurrencyCode(defaultLocale);
    }

    /**
     * Finds this process's pid among the running processes; null when the list is null or has no
     * match.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = manager.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : procs) {
                if (procInfo.pid == pid) {
                    processName = procInfo.processName;
                    break;
                }
            }
        }
        return processName;
    }

    /**
     * Rebuilds the shared formats from the configuration locale; getBestDateTimePattern adapts the
     * MM/dd/yy skeleton to that locale, and the time format follows the device 12 or 24 hour
     * setting. A failure is logged and leaves any formats not yet replaced as they were.
     */
    public static void refreshDateFormats(Context context) {
        try {
            Configuration config = context.getResources().getConfiguration();
            formatLocale = config.locale;
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, formatLocale);
            shortDateFormat.applyPattern(android.text.format.DateFormat.getBestDateTimePattern(formatLocale, "MM/dd/yy"));
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in updateDefLocale",ex);
        }
    }

    /**
     * Reads the developer option that destroys activities once they are left; a missing value
     * counts as 0, which means off.
     */
    public static boolean isAlwaysFinishActivities() {
        int achtung = Settings.System.getInt(JustInstalledApplication.getInstance().getContentResolver(),
                Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        return (achtung>0);
    }

    /**
     * Any exception, not only NameNotFoundException, is treated as not installed.
     */
    public static boolean isPackageInstalled(Context context,String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName,0);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Also accepts a ContextWrapper whose direct base is an Activity; only one wrapping level is
     * checked, so deeper chains return false.
     */
    public static boolean isActivityContext(Context context) {
        if (context instanceof Activity)
            return true;
        else if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() instanceof Activity)
            return true;
        else
            return false;
    }

    /**
     * True for component names of this app's three launcher screens, the same classes
     * launchAppInternal reopens as VIEW.
     */
    public static boolean isLauncherActivity(ComponentName cn) {
        return (cn != null &&
                cn.getClassName() != null &&
                (AppUtils.equals(SideBarActivity.class.getName(), cn.getClassName()) ||
                        AppUtils.equals(FolderActivity.class.getName(), cn.getClassName())||
                        AppUtils.equals(JinaMainActivity.class.getName(), cn.getClassName())));
    }

    /**
     * With rsi null the current keyboard is looked up first. True only when more than one client
     * is bound, so clientCount 2 gives true and 1 gives false.
     */
    public static boolean isInputMethodBound(Context context,ActivityManager.RunningServiceInfo rsi) {
        if (rsi==null)
            rsi = AppSettings.detectCurrentKeyboard(context);
        return rsi != null && rsi.clientCount > 1;
    }

    public static boolean isLandscape(Context context) {
        Configuration mConfiguration = context.getResources().getConfiguration();
        // 2 is the value of Configuration.ORIENTATION_LANDSCAPE.
        return (mConfiguration.orientation == 2);
    }

    public static boolean isLargeScreen(Context context) {
        return context.getResources().getBoolean(R.bool.large_screen);
    }

    public static boolean isSystemDarkMode(Context context) {
        Configuration mConfiguration = context.getResources().getConfiguration();
        // Masking to the night bits keeps other uiMode bits, such as the UI type, from affecting
        // the result.
        return (mConfiguration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A null active network, a network that is not connected, or a thrown error all count as
     * offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return (activeNetwork != null && activeNetwork.isConnected());
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in isNetworkAvailable", ex);
        }
        return false;
    }

    /**
     * Heuristic over build properties where any single match counts, so e.g. a device whose
     * fingerprint starts with generic is treated as an emulator.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("sdk_gphone_")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * synchronized so concurrent first calls build and fill a single instance; every caller then
     * shares the same currency tables.
     */
    public static synchronized AppSettings getInstance() {
        if (AppSettings.instance == null) {
            AppSettings.instance = new AppSettings();
            AppSettings.instance.initCurrencyTables();
        }
        return AppSettings.instance;
    }

    /**
     * Opens the system uninstall screen for the package; null does nothing. NEW_TASK is always
     * added, so any Context works, and the tracked page differs when the package is this app
     * itself.
     */
    public static void uninstallApp(Context c, String packageName) {
        if (packageName == null)
            return;

        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        if (c.getPackageName().equals(packageName)) {
            JustInstalledApplication.trackPageView("/SelfUninstall");
        }
        else {
            JustInstalledApplication.trackPageView("/Uninstall");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    /**
     * getApkPath's first element is used as the APK path and the second as a directory; with no
     * APK path nothing is queued. Root and shell errors from getShell propagate to the caller.
     */
    public static void uninstallAppAsRoot(final Context context, final InstalledAppInfo iai) throws RootDeniedException, IOException, TimeoutException {
        String [] apkPaths = AppListManager.getApkPath(context,iai.getPackageName());
        String appPath = apkPaths[0];
        String dirPath = apkPaths[1];
        Log.d(LogTags.TAG,String.format("AppUtils.uninstallAppAsRoot: %s %s", appPath,dirPath));
        if (appPath != null) {
            ShellCommand uninstall = new ShellCommand(0,new String[]{"pm uninstall "+iai.getPackageName()}) {

                @Override
                public void commandCompleted(int id, int exitcode) {
                    Log.d(LogTags.TAG,String.format("AppUtils.commandCompleted: %d - %s",id,exitcode));
                    super.commandCompleted(id, exitcode);
                    // Only exit code 0 updates the database: the record is deleted when uninstalls
                    // are not tracked, otherwise it is marked uninstalled with the current time so
                    // launchAppInternal skips it later. The change broadcast follows either way.
                    if (exitcode==0) {
                        if (PrefsManager.dontTrackUninstall)
                            DatabaseHelper.deleteInstalledAppInfo(context,iai,true);
                        else {
                            iai.setUninstallDate(new Date().getTime());
                            iai.setUninstalled(true);
                            DatabaseHelper.updateInstalledAppInfoLight(context, iai);
                        }
                        AppSettings.notifyAppChangedByPackage( context, iai.getPackageName() );
                    }
                }

                @Override
                public void commandOutput(int id, String line) {
                    Log.d(LogTags.TAG,String.format("AppUtils.commandOutput: %d - %s",id,line));
                    super.commandOutput(id, line);
                }
            };
            RootAccess.getShell(true).add(uninstall);
        }
    }

    /**
     * Opens the store listing through a market URI, with AppListManager.addExtraUser adding
     * profile data for dual apps; false when starting fails, e.g. when no activity handles market
     * links.
     */
    public static boolean showPlaystorePageForApp(Context context, InstalledAppInfo iai) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + iai.getPackageName()));
        if (iai.isDualApp())
            AppListManager.addExtraUser(context,intent,iai);
        try {
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in showPlaystorePage",ex);
        }
        return false;
    }

    /**
     * With launchDualAppsViaDummy set, dual apps get an intent for JinaDummyActivity carrying the
     * record id as LAUNCH_APP; everything else goes to getLaunchIntent, which may return null.
     */
    public static Intent buildLaunchIntent(Context context, InstalledAppInfo iai) {
        if (iai !=null && PrefsManager.launchDualAppsViaDummy && iai.isDualApp()) {
            Intent intent = new Intent(context, JinaDummyActivity.class);
            intent.setComponent(new ComponentName(context,JinaDummyActivity.class));
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("LAUNCH_APP",iai.getId());
            return intent;
        } else {
            return getLaunchIntent(context, iai);
        }
    }

    /**
     * Same flow as showPlaystorePageForApp, but by package name and without the dual-app extra.
     */
    public static boolean showPlaystorePage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            Log.e(LogTags.TAG,"Error in showPlaystorePage",ex);
        }
        return false;
    }

    /**
     * Looks the record up by package and activity name, then builds the intent exactly as
     * buildLaunchIntent does.
     */
    public static Intent buildLaunchIntentByName(Context context,String packageName,String activityName) {
        InstalledAppInfo currentApp = DatabaseHelper.getInstalledAppInfoRT(context, packageName, activityName);
        return AppSettings.buildLaunchIntent(context, currentApp);
    }

    /**
     * Prefers a voice command intent when any activity resolves it; otherwise falls back to an
     * ASSIST intent limited to googleSearchPackage. No NEW_TASK flag is set here;
     * buildDefaultAssistIntent adds it for non-Activity callers.
     */
    public static Intent buildAssistIntent() {
        Intent result = null;
        Intent base = new Intent(Intent.ACTION_ASSIST);
        base.addCategory(Intent.CATEGORY_DEFAULT);
        base.setPackage(AppSettings.googleSearchPackage);

        Intent googleAssistIntent = new Intent(Intent.ACTION_VOICE_COMMAND);
        PackageManager pm = JustInstalledApplication.getInstance().getPackageManager();
        ResolveInfo info = pm.resolveActivity(googleAssistIntent, 0);
        if (info != null)
            result = new Intent(Intent.ACTION_VOICE_COMMAND);
        else
            result = base;

        return result;
    }

    /**
     * Starts from the package's default launch intent and narrows it to the stored activity when
     * that activity resolves; a null default intent is returned as null without checking the
     * activity.
     */
    public static Intent getLaunchIntent(Context context, InstalledAppInfo iai) {
        Intent result;
        PackageManager packageMgr = context.getPackageManager();
        result = packageMgr.getLaunchIntentForPackage(iai.getPackageName());
        if (AppUtils.isNotEmpty(iai.getActivityName()) && result != null) {
            ComponentName cn = new ComponentName(iai.getPackageName(), iai.getActivityName());
            // An Activity caller whose local class name equals the stored activity gets null, so
            // it does not relaunch itself; launchAppInternal then shows the already-running toast
            // for its own package.
            if (context instanceof Activity &&
                    iai.getActivityName().compareTo(((Activity)context).getLocalClassName())==0) {
                return null;
            }
            Intent resolveIntent = new Intent(result);
            resolveIntent.setComponent(cn);
            ResolveInfo ri = context.getPackageManager().resolveActivity(resolveIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // The component is pinned only when it resolves with MATCH_DEFAULT_ONLY; otherwise the
            // package's default entry point is kept, and clearing the package leaves the explicit
            // component as the only target.
            if (ri != null) {
                result.setComponent(cn);
                result.setPackage(null);
            }
        }
        return result;
    }

}
