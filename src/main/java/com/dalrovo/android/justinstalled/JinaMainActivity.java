/*
 * Runs the main drawer screen: one activity that swaps full-screen fragments in content_frame and
 * finds them again by tag ("101" app list, "103" folders, "105" tags management or sort helper,
 * "101T" tag-filtered list, numeric tags for the tool pages). Launch intents become a set of
 * boolean launch flags in parseIntentExtras, and applyLaunchIntent then picks the first screen
 * from those flags. onCreate and onNewIntent both follow this path. Broadcast receivers and the
 * app listener are registered in onResume and removed in onPause; they refresh the list and show
 * scrape progress. A static instance, set in onCreate and cleared in onDestroy, lets static
 * helpers and other screens reach the live activity. Back presses go through handleBackPress,
 * which decides between closing overlays, popping fragments, finishing, or hiding the task.
 */
package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.os.ResultReceiver;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.widget.HelperDialog;

import com.google.android.material.navigation.NavigationView;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.services.DrawerEverywhereService;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.dalrovo.android.justinstalled.views.BorderedRectDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import diagnostics.DebugUtils;
import app.swipe.EventDispatcher;
import app.folders.ApkManagerUtils;
import app.folders.ChangelogHelper;
import app.folders.PermissionHelper;
import app.picker.ApkListFragment;
import app.picker.ApkSettingsFragment;
import app.picker.AppStatsFragment;
import app.picker.ChangelogFragment;
import fragments.SupportDevelopmentFragment;
import app.picker.TagsManagementFragment;
import logging.LogTags;
import listeners.AppDetailListener;
import navigation.FragmentHost;
import app.sidebar.prefs.AppEvent2;
import app.sidebar.prefs.AppInfoLibrary;
import listeners.AppDbListener;
import app.scraper.AppType;
import app.scraper.ScrapeResult;
import settings.SettingsLauncher;

/**
 * Acts as the navigation-menu handler and as a listener on the application object
 * (registerReceivers calls app.addListener(this)), so database load and analysis callbacks such as
 * onCursorLoaded, onRefresh and notifyAnalysisDone arrive here. It also serves as the fragment
 * host that hands out the toolbar.
 */
public class JinaMainActivity extends JinaBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, AppDbListener, EventDispatcher,
        FragmentManager.OnBackStackChangedListener, FragmentHost {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the activity being
     * destroyed. A newer activity that has already replaced it is therefore not wiped by the late
     * destroy of an older one.
     */
    private static JinaMainActivity instance;
    /**
     * Turns true in onSaveInstanceState and false again in onCreate. Here it only feeds a log line
     * in onSelected.
     */
    private boolean stateSaved = false;

    protected Toolbar toolbar;
    protected ProgressBar scrapeProgressBar;
    public ActionBarDrawerToggle drawerToggle;
    protected NavigationView navigationView;
    protected View warnHomeView;
    /**
     * Raised by applyLaunchIntent before it picks a screen, and lowered again on the app-list
     * paths. The one-shot layout listener set up in onCreate hides the floating keyboard if the
     * flag is still up at the first layout.
     */
    protected boolean pendingKeyboardLayout;

    /**
     * Opens the two-second window of the back-twice-to-exit rule in handleExit. A delayed runnable
     * lowers it again.
     */
    private boolean exitPending = false;

    /**
     * A snapshot of the search filters, taken in onPause and handed back to SearchFilters.restore
     * in onResume. The screen-off receiver and the notification extras also clear or set flags on
     * it, so the restore after the next resume carries those changes.
     */
    private SearchFilters.SearchFiltersInstance savedFilters;
    /**
     * Launch-mode flags. parseIntentExtras sets or clears each one from the current intent. When a
     * flag that was true is now absent, that method reports a mode switch by returning true.
     */
    private boolean settingsLaunch = false;
    private boolean unusedFlag = false;
    private boolean tagsLaunch = false;
    private boolean foldersLaunch = false;
    private boolean sortHelperLaunch = false;
    private boolean appDbLaunch = false;
    private boolean detailsLaunch = false;
    private boolean dontClose = false;
    private boolean pickItems = false;
    private boolean folderLaunch = false;
    private boolean startSearch = false;
    private boolean changelogLaunch = false;
    private boolean apkRepoLaunch = false;

    /**
     * Restored from the saved bundle in onCreate and written back in onSaveInstanceState. When it
     * is false, showTagsManagement records the tags view as the last view.
     */
    private boolean returnToSidebar = false;
    /**
     * Origin flags taken from the FROM extra. fromSidebar picks the slide direction in animateShow
     * and animateAndHide, and it lets tryMoveTaskToBack and openSidebar hand control back to the
     * sidebar instead of opening it again.
     */
    private boolean fromSidebar = false;
    private boolean fromOverlay = false;
    private boolean fromFolder = false;
    public boolean pendingFlag = false;

    /**
     * True when the screen was opened for one task (settings, folders, sort helper, tags, app DB
     * tools, details or picking). Then the toolbar shows a back arrow instead of the menu icon,
     * and its navigation click closes the activity.
     */
    private boolean backNavigation = false;
    /**
     * True from onResume until onStop; onPause does not lower it. isActive and the date-format
     * refreshes read it.
     */
    private boolean resumed = false;
    /**
     * Set from the FORCE_CLEANUP extra. onResume consumes it once and reloads the app list.
     */
    private boolean forceCleanup = false;
    /**
     * Marks a launch from a background notification. applyLaunchIntent consumes it on the default
     * app-list path to choose between opening the sidebar state and invalidating the filters.
     */
    private boolean fromBkgNotification = false;

    /**
     * Database id of the app whose detail popup a SHOW_DETAILS launch opens; -1 when the extra
     * carries no value.
     */
    protected int detailsId = -1;
	/**
	 * Folder id from a SHOW_FOLDER launch, passed to showFolderListFragment by applyLaunchIntent.
	 */
	protected int folderId = -1;
    private boolean spareFlag = false;
    /**
     * Consumed once by showAppListFragment, which then asks the list to show its accessibility
     * hint.
     */
    private boolean pendingSearchFocus = false;
    /**
     * Raised while the drawer settings dialog is open (showDrawerSettings). While it is up, the
     * next back press dismisses the dialog through resetDrawerSuppressedAndRestart instead of
     * navigating.
     */
    private boolean drawerSuppressed = false;
    /**
     * Recreated empty in each onCreate and set to null in onDestroy together with instance, so it
     * is null whenever no activity is registered.
     */
    public static Stack historyStack;
    /**
     * Looked up from the layout in onCreate. Every method that uses it checks for null first,
     * because the layout may not contain the view.
     */
    protected FloatingKeyboard floatingKeyboard = null;

    /**
     * Reloads the app list when the database build finishes (local broadcast
     * MOBEE_INITDB_FINISHED). It skips the reload while app is still null, which is the case
     * before onCreate assigns it.
     */
    public BroadcastReceiver dbInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (app != null) {
                refreshAppList();
            }
            Log.d(LogTags.TAG, "JinaMainActivity Got message: InitDbFinishedReceiver ");
        }
    };

    /**
     * Handles MOBEE_MANUAL_SORT_CHANGED. It refreshes the list only when the sender set CALLER to
     * "DRAWER" and a fragment with tag "101" exists. Any exception, including a cast failure if
     * that tag held another type, is swallowed.
     */
    public BroadcastReceiver drawerRefreshReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, String.format("JinaMainActivity.onReceive: %s", intent.getAction()));
            try {
                if (intent.hasExtra("CALLER") && "DRAWER".equals(intent.getStringExtra("CALLER"))) {
                    if (getSupportFragmentManager().findFragmentByTag("101") != null) {
                        AppListFragment fragment = (AppListFragment) getSupportFragmentManager().findFragmentByTag("101");
                        fragment.requestRefresh();
                    }
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * On MOBEE_APP_CHANGED it looks at each stored row for the package named in APPNAME. Rows
     * whose store-origin code is still -1 get another lookup of the installer package. When the
     * installer is known, the origin string and its recomputed code are saved. When the lookup
     * returns null, the row keeps -1, so the next change broadcast tries again.
     */
    public BroadcastReceiver appChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String p = intent.getStringExtra("APPNAME");
            List<InstalledAppInfo> infos = DatabaseHelper.getInstalledAppInfo(context, p);
            for (InstalledAppInfo i : infos) {
                if (i.getStoreOriginCode() == -1) {
                    try {
                        String installSource = context.getPackageManager().getInstallerPackageName(p);
                        if (installSource != null) {
                            Log.d(LogTags.TAG,"Retry origin...");
                            i.setStoreOrigin(installSource);
                            i.setStoreOriginCode(InstalledAppInfo.calcStoreOriginCode(installSource, i.isSystem()));
                            DatabaseHelper.updateInstalledAppInfo(context, i, false);
                            Log.d(LogTags.TAG,"Retry origin: found " + i.getStoreOrigin());
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            Log.d(LogTags.TAG, "JinaMainActivity : Got message: mMessageReceiver " + p);
        }
    };

    /**
     * A request from elsewhere in the app to reload the list from the database with the current
     * filters.
     */
    public BroadcastReceiver needRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (app != null) {
                refreshAppList();
                Log.d(LogTags.TAG, "JinaMainActivity : Got message: mMessageNeedRefreshReceiver ");
            }
        }
    };

    /**
     * Hides the drawer through closeActivity(false). That moves the task to the back with the exit
     * animation and does not finish the activity.
     */
    public BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeActivity(false);
            Log.d(LogTags.TAG, "JinaMainActivity : Got message: mMessageShouldHideReceiver ");
        }
    };

    /**
     * Per-app progress of a bulk scrape, registered in registerReceivers. The bar is updated only
     * while it is visible. If the extras are missing, the maximum falls back to 100 and the index
     * to 0. For example, a total of 40 with index 10 draws the bar a quarter full. The app-value
     * widget is refreshed on every message.
     */
    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_NAME");
            String categoryId = intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_CATEGORY");
            boolean gender = intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_GENDER", false);
            AppType type = AppType.APP;
            float price = intent.getFloatExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_PRICE", 0f);

            Log.d(LogTags.TAG, "Got message: " +
                    "mAppScrapedReceiver " + packageName + "[" + categoryId + "]");

            if ((scrapeProgressBar != null && scrapeProgressBar.isShown())) {
                int totApps = intent.getIntExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_TOT_APPS", 100);
                int idx = intent.getIntExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_CURR_IDX", 0);
                scrapeProgressBar.setMax(totApps);
                scrapeProgressBar.setProgress(idx);
            }
            ((JustInstalledApplication) getApplication()).updateAppsValueWidget();
        }
    };

    /**
     * Ends a scrape run. A run whose category extra is present but empty is handled first and
     * returns early, without the widget update. A bulk run (SCRAPED_ONE false) that succeeded goes
     * to onScrapeComplete. A successful single-app run shows the "choose a category" toast unless
     * it was an author-only scrape. For all other runs, a failed bulk run opens the error dialog
     * with EXIT_CODE_REASON, and a single-app run with a category only refreshes the widget.
     */
    public BroadcastReceiver scrapeFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "Got message Act: " +
                    "mScrapeFinishedReceiver Scrape " + "finished");

            refreshScrapingState();

            if (intent.getBooleanExtra("EXIT_CODE", false) && intent.hasExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_CATEGORY")
                    && "".equals(intent.getStringExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_CATEGORY"))) {
                // Category extra is empty and the exit code is true: a bulk run counts as
                // complete, possibly with the internal-limit toast; a single-app run means the app
                // got no category.
                if (!intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_SCRAPED_ONE", false)) {
                    onScrapeComplete();
                    if (intent.hasExtra("com.dalrovo.android.justinstalled.extra.INTERNAL_LIMIT_EXCEEDED")) {
                        android.widget.Toast.makeText(context, getString(R.string.internal_limit_exceeded), Toast.LENGTH_LONG).show();
                    }
                } else if (!intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_AUTHOR_ONLY", false))
                    android.widget.Toast.makeText(context, getString(R.string.scraping_no_category_choose_one), Toast.LENGTH_SHORT).show();
                return;
            }
            // Example: EXIT_CODE true, SCRAPED_ONE absent, then onScrapeComplete. EXIT_CODE false,
            // SCRAPED_ONE absent, then onScrapeError with the reason extra.
            if (!intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_SCRAPED_ONE", false) && (intent.getBooleanExtra("EXIT_CODE", false))) {
                onScrapeComplete();
                if (intent.hasExtra("com.dalrovo.android.justinstalled.extra.INTERNAL_LIMIT_EXCEEDED")) {
                    Toast.makeText(context, getString(R.string.internal_limit_exceeded), Toast.LENGTH_LONG).show();
                }
            } else if (!intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_SCRAPED_ONE", false) && !(intent.getBooleanExtra("EXIT_CODE", false))) {
                onScrapeError(intent.getStringExtra("EXIT_CODE_REASON"));
            }
            ((JustInstalledApplication) getApplication()).updateAppsValueWidget();
        }
    };

    /**
     * Registered in onResume for ACTION_SCREEN_OFF only. When the screen turns off while a
     * temporary filter is active, either globally or in the paused snapshot, and the app list
     * exists, it clears the filter in both places and empties the list. The temporary result is
     * then gone when the drawer comes back.
     */
    public BroadcastReceiver screenOffReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                    && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if ((SearchFilters.temporaryFilterActive || (savedFilters != null && savedFilters.temporaryFilter)) && getSupportFragmentManager().findFragmentByTag("101") != null) {
                    SearchFilters.clearTemporaryFilters();
                    if (savedFilters != null) {
                        savedFilters.temporaryFilter = false;
                    }
                    AppListFragment fragment = ((AppListFragment) getSupportFragmentManager().findFragmentByTag("101"));
                    fragment.clearAppList();
                }
                Log.v(LogTags.TAG, "Screen OFF");
            }
        }
    };


    /**
     * Long-press handler for the navigation header. When the app list is the current content, it
     * shows the list's bottom bar and closes the navigation drawer. It returns true in every case,
     * so the long press is always consumed.
     */
    private boolean onNavHeaderLongClick(View view) {
        try {
            Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (mainFragment != null
                    && mainFragment instanceof AppListFragment) {
                ((AppListFragment) mainFragment).setBottomBarVisible(true);
                ((DrawerLayout) findViewById(R.id.fs_drawer_layout)).closeDrawer(GravityCompat.START);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onCreate", e);
        }

        return true;
    }

    /**
     * Starts the drawer straight into one folder. parseIntentExtras turns SHOW_FOLDER into
     * folderLaunch and folderId, and applyLaunchIntent then calls showFolderListFragment with that
     * id.
     */
    public static void launchWithFolder(Context context, int folderId) {
        Intent i = createLaunchIntent();
        i.putExtra("SHOW_FOLDER", folderId);
        context.startActivity(i);
    }


    /**
     * Only the first task returned by ActivityManager.getAppTasks is changed, and no list or an
     * empty list leaves recents untouched. Any failure is logged and ignored.
     */
    private void setExcludeFromRecents(boolean excludeFromRecents) {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.AppTask> appTasks = am.getAppTasks();
                if (appTasks != null && appTasks.size() > 0) {
                    appTasks.get(0).setExcludeFromRecents(excludeFromRecents);
                }
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in removeFromRecents", e);
        }
    }

    /**
     * Lets other screens hide the drawer instead of stacking a new activity. It does so only when
     * the sidebar is visible, this activity is resumed, and it was opened from the sidebar. The
     * return value tells the caller whether the task was actually moved.
     */
    public static boolean tryMoveTaskToBack() {
        if (getInstance() == null) return false;
        if (SideBarActivity.isSidebarVisible()
                && isActive()
                && JinaMainActivity.getInstance().fromSidebar) {
            JinaMainActivity.getInstance().moveTaskToBack(true);
            return true;
        }
        return false;
    }

    /**
     * Persists four colours and alpha values under the drw_def_* keys. The values come from the
     * themeAttributes field, so callers assign the field before calling, as onCreate does.
     */
    private void saveDrawerThemeAttrs(ThemeUtils.ThemeAttributes themeAttributes) {
        try {
            com.dalrovo.android.justinstalled.dto.PrefsManager.savePref(this, "drw_def_alpha", this.themeAttributes.defaultAlpha);
            com.dalrovo.android.justinstalled.dto.PrefsManager.savePref(this, "drw_def_back", this.themeAttributes.defaultBackground);
            com.dalrovo.android.justinstalled.dto.PrefsManager.savePref(this, "drw_def_back_solid", this.themeAttributes.defaultBackgroundSolid);
            com.dalrovo.android.justinstalled.dto.PrefsManager.savePref(this, "drw_def_title", this.themeAttributes.defaultToolbarBackground);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in saveDrawerThemeAttrs", e);
        }
    }

    private void openApkRepository() {
        // Tag 177 lets showFragment find an existing APK list instead of creating another one.
        showFragment(ApkListFragment.class, R.string.apk_repository, String.valueOf(177));
    }

    private void openAppDbTools() {
        showFragment(ApkSettingsFragment.class, R.string.menu_appdb_tools, String.valueOf(314));
    }

    /**
     * Rebuilds the plugin submenu from scratch each time the navigation menu is refreshed. At most
     * the first five entries of pluginList get the five fixed ids; with seven plugins, the last
     * two get no item. Disabled entries are still added, but hidden. pluginMap links each item id
     * to its entry, so a selection that falls through to the superclass handler can find the
     * plugin.
     */
    private void populatePluginsMenu() {
        Menu pluginMenu = navigationView.getMenu().findItem(R.id.nav_plugins_container).getSubMenu();
        pluginMenu.clear();
        AppInfoLibrary.pluginMap.clear();
        int[] viewIds = {R.id.cust_prg_id0, R.id.cust_prg_id1, R.id.cust_prg_id2, R.id.cust_prg_id3, R.id.cust_prg_id4};

        for (int i = 0 ; i < Math.min(5, AppInfoLibrary.pluginList.size()); i++) {
            AppInfoLibrary.AppInfoEntry f = (AppInfoLibrary.AppInfoEntry) AppInfoLibrary.pluginList.get(i);
            MenuItem mi = pluginMenu.add(0, viewIds[i], 0, f.label);
            if (f.enabled)
                mi.setIcon(R.drawable.ic_lightbulb_outline_white_36dp);
            else
                mi.setVisible(false);
            AppInfoLibrary.pluginMap.put(mi.getItemId(), f);

        }
    }

    /**
     * Pops once for each entry counted at the start. popBackStackImmediate runs each pop
     * synchronously, so the count stays accurate. A pop that throws is logged, and the loop goes
     * on with the rest.
     */
    private void clearBackStack() {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.clearbackStack: "));
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            try {
                fragmentManager.popBackStackImmediate();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in clearbackStack", e);
            }
        }
    }

    private void openAppStats() {
        showFragment(AppStatsFragment.class, R.string.apps_stats_menu, String.valueOf(150));
    }

    private void openChangelogMonitor() {
        showFragment(ChangelogFragment.class, R.string.changelog_monitor, String.valueOf(175));
    }

    /**
     * Reuses the fragment found under the tag, or else builds one through its no-argument
     * constructor. If a fragment of the same class is already in content_frame, nothing changes.
     * Otherwise the title and theme are passed to the fragment types that accept them, and the
     * fragment replaces the content with a back-stack entry, so back returns to the previous
     * screen. commitAllowingStateLoss lets this run even after the state has been saved. The
     * result is true on every path.
     */
    private boolean showFragment(Class fragmentClass, int titleId, String tag) {
        Fragment fragment = findFragment(tag);
        Fragment mContent = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (fragment == null && fragmentClass != null) {
            try {
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in findFragment", e);
            }
        }

        // The check compares classes, not instances. Asking for the same page twice while it is
        // showing is therefore a no-op, even if the tag lookup found nothing.
        if (mContent != null
                && fragment != null
                && fragment.getClass() == mContent.getClass()) {
            Log.d(LogTags.TAG, String.format("JinaMainActivity.createOrReplaceFragment: already shown, skipped"));
            return true;
        }

        if (fragment instanceof SettingsPreferenceFragment) {
            ((SettingsPreferenceFragment)fragment).setTitle(getString(titleId));
            ((SettingsPreferenceFragment)fragment).setThemeAttributes(themeAttributes);
        }
        if (fragment instanceof ChangelogFragment) {
            ((ChangelogFragment)fragment).setThemeAttributes(themeAttributes);
        }
        if (fragment instanceof ApkListFragment) {
            ((ApkListFragment)fragment).setThemeAttributes(themeAttributes);
        }
        getSupportActionBar().setTitle(titleId);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragment, tag).commitAllowingStateLoss();
        return true;
    }

    /**
     * Static entry point that asks the live activity for storage permission with request code 103.
     * It runs when a filtered cursor is ready (see onCursorLoaded).
     */
    public static void onCursorReady(Context context, int items) {
        AppSettings.cursorReady = true;
        AppSettings.cursorReady = false;
        PermissionHelper.requestStoragePermission(getInstance(), 103, true);
    }

    private Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Builds the launcher-integration help dialog from its layout. The expanded section is shown
     * and the "show more" row is hidden. The general hint changes for Android 8.0 and later, two
     * link rows are made clickable, and the title icon follows the dark theme flag. The OK button
     * has an empty handler; AlertDialog dismisses the dialog on that press by itself.
     */
    private void showLauncherIntegrationDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_drawer_replacement, null);
        v.findViewById(R.id.layMoreIntegration).setVisibility(View.VISIBLE);
        v.findViewById(R.id.layShowMore).setVisibility(View.GONE);
        v.invalidate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((TextView)v.findViewById(R.id.msgGeneral)).setText(R.string.drawer_button_general_hint_8);
        } else {
            ((TextView)v.findViewById(R.id.msgGeneral)).setText(R.string.drawer_button_general_hint);
        }

        String NOVA_URL = "https://goo.gl/ct31bJ";
        SpannableString msg  = new SpannableString(NOVA_URL);
        // Linkify adds URL spans to the text. The LinkMovementMethod set below is what lets a tap
        // on the span open the link; without it the text would only be coloured.
        Linkify.addLinks(msg, Linkify.WEB_URLS);

        ((TextView)v.findViewById(R.id.msgNova)).setText(R.string.home_button_replacement);
        ((TextView)v.findViewById(R.id.msgNovaLink)).setText(msg);
        ((TextView)v.findViewById(R.id.msgNovaLink)).setLinkTextColor(Color.BLUE);
        ((TextView)v.findViewById(R.id.msgNovaLink)).setMovementMethod(LinkMovementMethod.getInstance());

        String DRAWER_EVERYWHERE_URL = "https://youtu.be/DU1gGXtIBtc";
        SpannableString msg2  = new SpannableString(DRAWER_EVERYWHERE_URL);
        Linkify.addLinks(msg2, Linkify.WEB_URLS);

        ((TextView)v.findViewById(R.id.msgDrawerEverywhere)).setText(R.string.drawer_everywhere);
        ((TextView)v.findViewById(R.id.msgDrawerEverywhereLink)).setText(msg2);
        ((TextView)v.findViewById(R.id.msgDrawerEverywhereLink)).setLinkTextColor(Color.BLUE);
        ((TextView)v.findViewById(R.id.msgDrawerEverywhereLink)).setMovementMethod(LinkMovementMethod.getInstance());

        if (ThemeUtils.darkTheme) {
            ((ImageView)v.findViewById(R.id.imgTitleIcon)).setImageResource(R.drawable.ic_drawer_empty_white);
        } else {
            ((ImageView)v.findViewById(R.id.imgTitleIcon)).setImageResource(R.drawable.ic_drawer_empty);
        }
        builder.setCancelable(true);

        builder.setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        // The custom bordered background goes on the window before show. The button colour is set
        // in onShow, because AlertDialog creates its buttons only when the dialog is shown, and
        // getButton returns null before that.
        dialog.getWindow().setBackgroundDrawable(new BorderedRectDrawable(Color.WHITE, Color.GRAY, 1.0F));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.DKGRAY);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onShow", e);
                }
            }
        });
        dialog.show();

    }

    /**
     * Explicit component intent used to open the drawer from any context. FLAG_ACTIVITY_NEW_TASK
     * is needed when the caller is not an activity. The JINA_VERSION extra is attached to every
     * launch built here.
     */
    public static Intent createLaunchIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.dalrovo.android.jinaFS", "com.dalrovo.android.justinstalled.JinaMainActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("JINA_VERSION", 1391);
        return intent;
    }

    public static JinaMainActivity getInstance() {
        // May return an activity that is already finishing, or null when none has been created or
        // the last one was destroyed. Callers needing a usable activity use getRunningInstance.
        return instance;
    }

    /**
     * The instance, unless it is already finishing.
     */
    public static JinaMainActivity getRunningInstance() {
        if (instance != null && !instance.isFinishing()) {
            return instance;
        }
        return null;
    }

    /**
     * Search popups are anchored to the toolbar.
     */
    public View getSearchAnchor() {
        return toolbar;
    }

    /**
     * The T9 floating keyboard searches the labels, the others the names.
     */
    public boolean isLabelSearch() {
        return floatingKeyboard != null && floatingKeyboard.usesT9();
    }

    private void openSupportDevelopment() {
        showFragment(SupportDevelopmentFragment.class, R.string.support_development, String.valueOf(500));
    }

    public static boolean isActive() {
        // False when no instance exists, and also between onStop and the next onResume.
        return instance != null && instance.resumed;
    }

    /**
     * Only logs the entry count and the classes of the attached fragments. Nothing in it changes
     * state.
     */
    @Override
    public void onBackStackChanged() {
        int cnt = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(LogTags.TAG, "JinaMainActivity.onBackStackChanged: " + cnt);
        if (getSupportFragmentManager().getFragments() == null) return;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            Log.d(LogTags.TAG, "JinaMainActivity.onBackStackChanged: " + ((f != null) ? f.getClass() : "null"));
        }
    }

    /**
     * Returns true only when a visible floating keyboard reported that it closed. This lets the
     * caller treat the back press as used up.
     */
    public boolean handleKeyboardBack() {
        if (floatingKeyboard != null && floatingKeyboard.canDisplay()) {
            return floatingKeyboard.closeKeyboard();
        }
        return false;
    }

    /**
     * Records mode 1 as the last mode. If the drawer was opened from a sidebar that still exists,
     * moving this task back is enough to reveal it. Otherwise a new SideBarActivity is started,
     * tagged FROM=DRAWER.
     */
    protected void openSidebar() {
        com.dalrovo.android.justinstalled.dto.PrefsManager.saveLastMode(this, 1);
        if (fromSidebar
                && SideBarActivity.getInstance() != null) {
            moveTaskToBack(true);
        } else {
            Intent intent = new Intent(this, SideBarActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("FROM", "DRAWER");
            startActivity(intent);
        }
    }

    /**
     * With a background image chosen, it is loaded into the main content view at full alpha (255).
     * Without one, the view's background is cleared so the theme colour shows through.
     */
    public void restoreBackground() {
        if (PrefsManager.useBkgImage && PrefsManager.bkgImageUri != null) {
            try {
                loadImageIntoView(findViewById(R.id.layMainContent), Uri.parse(PrefsManager.bkgImageUri), 255);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onResume", e);
            }
        } else {
            findViewById(R.id.layMainContent).setBackgroundDrawable(null);
            findViewById(R.id.layMainContent).invalidate();
        }
    }

    /**
     * The home button is always enabled; only its icon switches between back arrow and menu,
     * depending on backNavigation.
     */
    protected void updateActionBarIcon() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(backNavigation ? R.drawable.icon_toolbar_back : R.drawable.icon_nav_menu);
        }
    }

    /**
     * Runs on every settle of the navigation drawer and at each launch. The plugin submenu is
     * rebuilt first. Pick mode hides every top-level item except the app drawer and folders, while
     * the normal mode shows them all. The three feature-dependent items are set afterwards, so in
     * normal mode their own checks decide their visibility instead of the blanket "show all" loop.
     */
    protected void updateNavigationMenu() {
        updateActionBarIcon();
        populatePluginsMenu();

        if (pickItems) {
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                navigationView.getMenu().getItem(i).setVisible(false);
            }
            navigationView.getMenu().findItem(R.id.nav_appdrawer).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_folders).setVisible(true);
        } else {
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                navigationView.getMenu().getItem(i).setVisible(true);
            }
        }

        if (ChangelogHelper.isChangelogEnabled()) {
            navigationView.getMenu().findItem(R.id.nav_changelog_monitor).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_changelog_monitor).setVisible(false);
        }
        if (ApkManagerUtils.isApkManagerInstalled()) {
            navigationView.getMenu().findItem(R.id.nav_apk_repository).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_apk_repository).setVisible(false);
        }
        if (PrefsManager.showTagManagement) {
            navigationView.getMenu().findItem(R.id.nav_tags_management).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_tags_management).setVisible(false);
        }
    }

    public void resetDrawerSuppressed() {
        drawerSuppressed = false;
    }

    public void onAppConfigurationChanged() {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.onAppConfigurationChanged: "));
    }

    /**
     * Back-press order: an open helper menu is dismissed, then the drawer settings dialog, then
     * any open navigation drawer (skipped for settings launches). Next, the content fragment may
     * take the press itself, unless this call came from the detail popup. A single-screen launch
     * finishes the activity. The default root view triggers the exit rule. Otherwise one fragment
     * is popped, and as a last resort the framework back runs.
     */
    public void handleBackPress(boolean fromDetail) {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.onBackPressed: "));

        if (helper != null && helper.isMenuShowing()) {
            HelperDialog.dismissCurrent();
            return;
        }

        if (drawerSuppressed) {
            resetDrawerSuppressedAndRestart();
        } else {
            final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.fs_drawer_layout);
            if (!settingsLaunch && (drawer.isDrawerVisible(Gravity.LEFT) || drawer.isDrawerVisible(Gravity.RIGHT))) {
                drawer.closeDrawers();
            } else {
                Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (!fromDetail && mainFragment instanceof AppDetailListener && ((AppDetailListener)mainFragment).handleBackPressed())
                    return;

                // Launches opened for one tool: with at most one back-stack entry left, back
                // finishes the activity instead of showing the default drawer. A finished sort
                // helper also asks the sidebar to refresh after sorting.
                if ((getSupportFragmentManager().getBackStackEntryCount() <= 1)
                    && (foldersLaunch || sortHelperLaunch || tagsLaunch || settingsLaunch || changelogLaunch || apkRepoLaunch)) {
                    try {
                        if (sortHelperLaunch && SideBarActivity.getInstance() != null)
                            SideBarActivity.getInstance().refreshAfterSort();
                    } catch (Exception e) {

                    }
                    finish();
                } else if ((getSupportFragmentManager().getBackStackEntryCount() <= 1)
                    && (!PrefsManager.tagsViewAsDefault
                    && !PrefsManager.foldersViewAsDefault
                    && mainFragment instanceof AppListFragment
                    || PrefsManager.tagsViewAsDefault
                    && mainFragment instanceof TagsManagementFragment
                    || PrefsManager.foldersViewAsDefault
                    && mainFragment instanceof FoldersFragment)) {
                    handleExit();
                    return;
                }
                try {
                    // A successful pop that still leaves fragments attached ends the handling. A
                    // pop that leaves none, or finds nothing to pop, falls through to the
                    // framework back behaviour.
                    if (getSupportFragmentManager().popBackStackImmediate()) {
                        if (getSupportFragmentManager().getFragments().size() > 0) {
                            Log.d(LogTags.TAG, String.format("JinaMainActivity.onBackPressed: popped back"));
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onBackPressed", e);
                }
                Log.d(LogTags.TAG, String.format("JinaMainActivity.onBackPressed DEF: "));
                try {
                    super.onBackPressed();
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onBackPressed", e);
                }
            }
        }
    }

    /**
     * Dismisses the drawer settings dialog if present and lowers drawerSuppressed. When the dialog
     * reports dirty settings, the activity is finished and started again with the same intent, so
     * the new look is built from the start.
     */
    protected void resetDrawerSuppressedAndRestart() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("drawer_settings_dialog");
        boolean dirty = false;
        if (fragment != null) {
            dirty = fragment instanceof DrawerSettingsDialog && ((DrawerSettingsDialog)fragment).dirty;
            try {
                if (fragment instanceof DrawerSettingsDialog) {
                    ((DrawerSettingsDialog)fragment).dismiss();
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in hideDrawerSettingsDialog", e);
            }
        }
        drawerSuppressed = false;

        if (dirty) {
            Intent i = getIntent();
            finish();
            startActivity(i);
        }
    }

    public void onAnalysisDone() {
        refreshScrapingState();
    }

    protected void applyBaseTheme() {
    }

    /**
     * Takes a copy of the current filters, marks it as a forced refresh whatever the sort mode,
     * and asks the application to reload. The class name is passed as the caller key.
     */
    protected void refreshAppList() {
        SearchFilters.SearchFiltersInstance filters = SearchFilters.currentSnapshot();
        if (PrefsManager.manualSort) {
            filters.forceRefresh = true;
        } else {
            filters.forceRefresh = true;
        }

        app.loadAppList(getClass().toString(), filters, false);
    }

    /**
     * Points the keyboard at the main content area and reloads it for the current theme.
     * restorePosition is posted, so it runs after the content view's pending layout and places the
     * keyboard against the final sizes.
     */
    public void layoutFloatingKeyboard() {
        if (floatingKeyboard != null) {
            floatingKeyboard.setParentWorkspace(findViewById(R.id.layMainContent));
            floatingKeyboard.reloadKeyboard(this, themeAttributes.darkTheme);
            findViewById(R.id.layMainContent).post(new Runnable() {
                @Override
                public void run() {
                    floatingKeyboard.restorePosition();
                }
            });
        }
    }

    /**
     * Switches the bars of whichever main view is present. The app list under tag "101" takes
     * priority, but only while it is added. With condition true, the list's bottom bar is set
     * invisible, or the folders view's toolbars are shown. With false, the list hides its bottom
     * toolbars, or the folders view hides its toolbars.
     */
    public void updateFragmentDrawer(boolean condition) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("101");
        if (fragment != null && fragment instanceof AppListFragment && fragment.isAdded()) {
            if (condition) {
                ((AppListFragment) fragment).setBottomBarVisible(false);
            } else {
                ((AppListFragment) fragment).hideBottomToolbars(false);
            }
        } else {
            Fragment fragment2 = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment2 != null && fragment2.isAdded() && fragment2 instanceof FoldersFragment) {
                if (condition) {
                    ((FoldersFragment) fragment2).showToolbars(false);
                } else {
                    ((FoldersFragment) fragment2).hideToolbars(false);
                }
            }
        }
    }

    @Override
    public void notifyAnalysisDone() {
        // The listener callback may arrive on any thread. The work is moved to the main thread
        // because onAnalysisDone changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAnalysisDone();
            }
        });
    }

    /**
     * Both banners start hidden, then each is shown again from the shared flags. The database
     * banner appears only during a first load: dbLoading true and dbRefreshing false. For example,
     * loading while also refreshing leaves it hidden. The scraping banner follows scrapeRunning.
     * Every lookup is null-checked, so layouts without these views are tolerated.
     */
    @Override
    protected void refreshScrapingState() {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.manageLoadingMessageVisibility: %s", PrefsManager.scrapeRunning));
        if (findViewById(R.id.layScrapingAllInProgress) != null)
            findViewById(R.id.layScrapingAllInProgress).setVisibility(View.GONE);
        if (findViewById(R.id.layBuildDbInProgress) != null)
            findViewById(R.id.layBuildDbInProgress).setVisibility(View.GONE);
        if (!PrefsManager.dbRefreshing && PrefsManager.dbLoading && findViewById(R.id.layBuildDbInProgress) != null) {
            findViewById(R.id.layBuildDbInProgress).setVisibility(View.VISIBLE);
        } else if (!PrefsManager.dbLoading && findViewById(R.id.layBuildDbInProgress) != null) {
            findViewById(R.id.layBuildDbInProgress).setVisibility(View.GONE);
        }
        if (PrefsManager.scrapeRunning && findViewById(R.id.layScrapingAllInProgress) != null)
            findViewById(R.id.layScrapingAllInProgress).setVisibility(View.VISIBLE);
        else if (!PrefsManager.scrapeRunning && findViewById(R.id.layScrapingAllInProgress) != null)
            findViewById(R.id.layScrapingAllInProgress).setVisibility(View.GONE);
    }

    public void refreshDrawer() {
        refreshOrRestoreDrawer(true);
    }

    /**
     * Called with fromSettings false when no added app list exists: a folders or tags view in
     * content_frame is detached and re-attached so it rebuilds its views, and nothing else
     * happens. In all other cases, an app list under tag "101" makes the default list show and
     * reapplies zoom, sidebar state, the floating button and the bottom toolbar mode.
     */
    public void refreshOrRestoreDrawer(boolean fromSettings) {
        Fragment f = getSupportFragmentManager().findFragmentByTag("101");
        if (!fromSettings
                && (f == null || !(f instanceof AppListFragment) || !f.isAdded())) {
            Fragment f2 = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (f2 != null && f2.isAdded()
                    && (f2 instanceof FoldersFragment || f2 instanceof TagsManagementFragment)) {
                reattachFragment(f2);
            }
            return;
        }
        if (f != null && f instanceof AppListFragment) {
            showDefaultAppList();
            ((AppListFragment) f).applyZoom(true);
            ((AppListFragment) f).setSidebarOpen(true);
            ((AppListFragment) f).setFabVisible(true);
            ((AppListFragment) f).applyBottomToolbarMode();
        }
    }

    /**
     * Four receivers listen on in-process local broadcasts. The two scrape receivers are
     * registered on the context as non-exported on Android 8.0 and later, so only this app's
     * broadcasts reach them. The activity also registers itself as the application's data
     * listener. onResume calls this, and unregisterAppReceivers in onPause undoes every step.
     */
    protected void registerReceivers() {
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(appChangedReceiver,
                new IntentFilter("MOBEE_APP_CHANGED"));

        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(dbInitReceiver,
                new IntentFilter("MOBEE_INITDB_FINISHED"));

        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(needRefreshReceiver,
                new IntentFilter("MOBEE_NEED_REFRESH"));

        LocalBroadcastManager.getInstance(app).registerReceiver(drawerRefreshReceiver,
                new IntentFilter("MOBEE_MANUAL_SORT_CHANGED"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(appScrapedReceiver,
                    new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(scrapeFinishedReceiver,
                    new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(appScrapedReceiver,
                    new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"));
            registerReceiver(scrapeFinishedReceiver,
                    new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"));
        }

        app.addListener(this);
    }

    protected void setupKeyboardListener(FloatingKeyboard.Listener listener) {
        if (floatingKeyboard != null) {
            floatingKeyboard.setListener(listener);
        } else {
            Log.e(LogTags.TAG, "Error in registerFloatingKeyboardListener: FK is NULL");
        }
    }

    /**
     * Updates the list's sidebar, floating-button and folder state, then detaches and re-attaches
     * it in one transaction so its view is created again. The view rebuild is skipped when the
     * fragment is not added. Any failure is only logged.
     */
    public void reloadDrawer() {
        try {
            Fragment f = getSupportFragmentManager().findFragmentByTag("101");
            if (f != null && f instanceof AppListFragment) {
                ((AppListFragment) f).setSidebarOpen(true);
                ((AppListFragment) f).setFabVisible(true);
                ((AppListFragment) f).updateFolderVisibility();
                if (f.isAdded()) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.detach(f);
                    ft.attach(f);
                    ft.commit();
                }
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in reloadDrawer", e);
        }
    }

    /**
     * The detach is committed immediately, so the attach in the next transaction sees a fragment
     * without a view and builds a new one. Both commits tolerate a saved state.
     */
    protected void reattachFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().detach(fragment).commitNowAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().attach(fragment).commitAllowingStateLoss();
    }

    /**
     * Resets the zoom of the folder currently open in the folders fragment (tag "103") and makes
     * it reload its settings and list. The "done" toast is shown even when no folders fragment is
     * attached.
     */
    public void resetFolderZoom(boolean startingFolder) {
        Fragment f = getSupportFragmentManager().findFragmentByTag("103");
        if (f != null && f instanceof FoldersFragment && f.isAdded()) {
            FolderSettings.resetDrawerZoom(this, ((FoldersFragment) f).getCurrentFolderId(), startingFolder);
            ((FoldersFragment) f).presenter.reloadFolderSettings();
            ((FoldersFragment) f).presenter.refreshAppList(true);
        }
        Toast.makeText(this, R.string.action_done, Toast.LENGTH_SHORT).show();
    }

    protected void showToolbarView() {
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * The preference is written with commit(), which is synchronous, and the in-memory flag is
     * updated too. The drawer service starts only if it is not already running.
     */
    protected void onOverlayPermissionGranted() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("drawer_overlay_service_status", true).commit();
        PrefsManager.drawerOverlayServiceStatus = true;
        if (!PrefsManager.isDrawerRunning(this)) {
            app.startDrawerService();
        }
    }

    /**
     * Wraps animateAndHide so that failures in the transition or the task move are only logged;
     * closeActivity(false) relies on this.
     */
    public void animateAndHideSafe() {
        try {
            animateAndHide();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in animateAndHide", e);
        }
    }

    /**
     * Hides the drawer by moving the whole task back, without finishing, so it comes back with its
     * state. The exit animation is none when disabled, a slide toward the sidebar's side when
     * opened from the sidebar, or a slide down.
     */
    public void animateAndHide() {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.animateAndHide: "));
        if (PrefsManager.disableDrawerAnimation) {
            overridePendingTransition(0, 0);
            moveTaskToBack(true);
        } else if (fromSidebar) {
            if (PrefsManager.sidebarToRight)
                overridePendingTransition(R.anim.slide_out_right, 0);
            else
                overridePendingTransition(R.anim.slide_out_left, 0);
            moveTaskToBack(true);
        } else {
            overridePendingTransition(R.anim.slide_out_down, 0);
            moveTaskToBack(true);
        }
    }

    /**
     * Entry animation matching animateAndHide: none when disabled, a slide in from the sidebar's
     * side when opened from the sidebar, or a slide up.
     */
    public void animateShow() {
        if (PrefsManager.disableDrawerAnimation) {
            overridePendingTransition(0, 0);
        } else if (fromSidebar) {
            if (PrefsManager.sidebarToRight)
                overridePendingTransition(R.anim.slide_in_right, 0);
            else
                overridePendingTransition(R.anim.slide_in_left, 0);
        } else {
            overridePendingTransition(R.anim.slide_in_up, 0);
        }
    }

    /**
     * A null row shows a generic error toast and returns null. Any detail popup already open is
     * removed in the same transaction that adds the new one, so two never stack. The back-stack
     * entry lets back dismiss the popup. showAllItems becomes the popup's finish-on-close setting;
     * a SHOW_DETAILS launch passes !dontClose here.
     */
    public AppDetailFragment showAppDetail(InstalledAppInfo appInfo, boolean showAllItems) {
        if (appInfo == null) {
            Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
            return null;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("app_detail_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AppDetailFragment detailFragment = AppDetailFragment.newPopupInstance(appInfo, true, themeAttributes);
        detailFragment.setShowsDialog(true);
        detailFragment.setFinishOnClose(showAllItems);
        detailFragment.show(ft, "app_detail_dialog");
        return detailFragment;
    }

    /**
     * Tells the app list that the detail popup closed. Errors are only logged, because the list
     * may be gone.
     */
    public void onAppDetailClosed() {
        try {
            Fragment f = getSupportFragmentManager().findFragmentByTag("101");
            if (f != null && f instanceof AppListFragment) {
                ((AppListFragment) f).onDetailClosed();
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in appDetailClosed", e);
        }
    }

    /**
     * Looks up the package in the database. An unknown package returns null without the toast that
     * showAppDetail shows for a null row.
     */
    public AppDetailFragment showAppDetailByPackage(String packageName, boolean showAll) {
        InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfoByPackage(this, packageName);
        if (appInfo != null) {
            return showAppDetail(appInfo, showAll);
        } else {
            return null;
        }
    }

    public AppListFragment showDefaultAppList() {
        return showAppListFragment(false, false);
    }

    /**
     * Handles three kinds of fragment events. Code 123 from the app list is a finished pick. Code
     * 125 from tags management selects a tag. Code 110 with no type closes one stacked screen.
     */
    @Override
    public void onSelected(AppEvent2 event) {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.onFragmentInteraction: %s", event.type));

        if (event.type == AppListFragment.class
            && event.code == 123) {
            // Pick result for a caller that passed a ResultReceiver. A non-empty id list, for
            // example [4, 9], is sent with RESULT_OK under APP_IDS. A null or empty selection is
            // sent as RESULT_CANCELED with no data. After the event, the activity finishes whether
            // or not a receiver was present.
            if (getIntent().hasExtra(JinaResultReceiver.RECEIVER_TAG)) {
                if (event.value != null && event.value instanceof ArrayList && ((ArrayList) event.value).size() > 0) {
                    Bundle resultData = new Bundle();
                    resultData.putIntegerArrayList("APP_IDS", (ArrayList<Integer>) event.value);
                    Log.d(LogTags.TAG, String.format("JinaMainActivity.onFragmentInteraction: %s", event.value));
                    ((ResultReceiver) getIntent().getParcelableExtra(JinaResultReceiver.RECEIVER_TAG)).send(Activity.RESULT_OK, resultData);
                } else
                    ((ResultReceiver) getIntent().getParcelableExtra(JinaResultReceiver.RECEIVER_TAG)).send(Activity.RESULT_CANCELED, null);
            }
            closeActivity(true);
            return;
        }

        // Stores the chosen tag name, or null for none, as the global tag filter. It then shows
        // the tag-filtered list under its own tag "101T", reusing it when it exists, with a
        // back-stack entry so back returns to tags management.
        if (event.type == TagsManagementFragment.class && event.code == 125) {
            if (event.value != null) {
                SearchFilters.currentTagFilter = ((PersonalTags) event.value).getTagName();
            } else {
                SearchFilters.currentTagFilter = null;
            }
            Fragment newFragment = getSupportFragmentManager().findFragmentByTag("101T");
            if (newFragment == null) {
                newFragment = AppListFragment.newInstance("TAGS", "", SearchFilters.currentTagFilter, themeAttributes);
            }

            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, newFragment, "101T").commit();
        }

        // Closes the top screen. It pops one entry when any exist, then updates the list's
        // toolbars and clears its selected app. With an empty back stack it only logs.
        if (event.type == null && 110 == event.code) {
            try {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    try {
                        getSupportFragmentManager().popBackStackImmediate();
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onFragmentInteraction: pop", e);
                    }
                    try {
                        Fragment f = getSupportFragmentManager().findFragmentByTag("101");
                        if (f != null && f instanceof AppListFragment) {
                            ((AppListFragment) f).updateToolbarVisibility();
                            ((AppListFragment) f).clearSelectedApp();
                        }
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onFragmentInteraction", e);
                    }
                    Log.d(LogTags.TAG, "JinaMainActivity.onFragmentInteraction: poppedStack");
                } else {
                    Log.d(LogTags.TAG, "JinaMainActivity.onFragmentInteraction SKIPPED: " + stateSaved);
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onFragmentInteraction", e);
            }
        }
    }

    /**
     * On Android versions before 6.0 the permission always counts as granted. Without it, the
     * sidebar overlay is paused and the system overlay-permission screen opens for a result with
     * the given request code, and onActivityResult resumes the work. If no such screen exists, the
     * overlay is restored and a toast explains this. The result is false whenever the permission
     * is not held yet.
     */
    public boolean checkOverlayPermission(int requestCode) {
        // Check if we have draw over other apps permission
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDraw = Settings.canDrawOverlays(this);

            // If we do not have permission
            if(!canDraw) {
                SidebarOverlayService.disableForPermissions(false);
                final Intent callingIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                try {
                    startActivityForResult(callingIntent, requestCode);
                } catch (Exception e) {
                    SidebarOverlayService.restoreAfterPermissions(false);
                    Log.e(LogTags.TAG, "Error in checkDrawOverlayPermission", e);
                    android.widget.Toast.makeText(app, R.string.draw_overlay_missing_device, Toast.LENGTH_SHORT).show();
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Records view 101 as the last view, then reuses or creates the app list. startSearch is
     * consumed here by putting the list in search mode. If a list is already the content, only the
     * hints may be forced and it is returned.
     */
    public AppListFragment showAppListFragment(boolean requestHints, boolean clearFilters) {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.showAppListFragment: "));
        com.dalrovo.android.justinstalled.dto.PrefsManager.saveLastView(this, Integer.parseInt("101"));
        Fragment newFragment = getSupportFragmentManager().findFragmentByTag("101");
        Fragment mContent = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (newFragment == null || !(newFragment instanceof AppListFragment)) {
            newFragment = AppListFragment.newInstance("", requestHints ? "FORCE_HINTS" : "", null, themeAttributes);
        }

        if (startSearch) {
            startSearch = false;
            ((AppListFragment) newFragment).setDrawerModeSuppressed(true);
        }

        if (clearFilters) {
            ((AppListFragment) newFragment).clearFilters();
        }

        if (newFragment != null && newFragment instanceof AppListFragment
                && mContent != null && newFragment.getClass() == mContent.getClass()) {
            Log.d(LogTags.TAG, String.format("JinaMainActivity.showAppListFragment: already shown SKIPPED"));
            if (requestHints) {
                ((AppListFragment) newFragment).forceShowHints();
            }
            return ((AppListFragment) newFragment);
        }

        // When the app list is the default view, it becomes the root: the back stack is cleared
        // and the list is added without an entry, so handleBackPress later sees a count of zero or
        // one and applies the exit rule. With tags or folders as the default, the list is stacked
        // on top of them instead.
        if (!PrefsManager.tagsViewAsDefault && !PrefsManager.foldersViewAsDefault) {
            clearBackStack();
        }
        if (!newFragment.isAdded() && (PrefsManager.tagsViewAsDefault || PrefsManager.foldersViewAsDefault)) {
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.content_frame, newFragment, "101")
                    .commit();
        } else if (!newFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, newFragment, "101")
                    .commit();
        }

        if (requestHints) {
            ((AppListFragment) newFragment).forceShowHints();
        }

        if (pendingSearchFocus) {
            pendingSearchFocus = false;
            ((AppListFragment) newFragment).showAccessibilityHint();
        }

        return (AppListFragment) newFragment;
    }

    @Override
    public void onCursorLoaded(Cursor cursor, boolean filterIntent) {
        // The first-load progress dialog closes once a cursor arrives, unless a restore is under
        // way or the database is still loading.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!restoreDone && !PrefsManager.dbLoading) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshScrapingState();
            }
        });

        // The list reloaded by refreshAppList is handed to the drawer's list, which binds it.
        Fragment list = getSupportFragmentManager().findFragmentByTag("101");
        if (list instanceof AppListFragment) {
            ((AppListFragment) list).onCursorLoaded(cursor, false);
        }

        // A cursor that came from a filter intent marks the cursor as ready, runs the
        // storage-permission request through onCursorReady, and closes any progress indicator
        // after 200 ms.
        if (filterIntent) {
            AppSettings.cursorReady = true;
            onCursorReady(this, cursor.getCount());
            new Handler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    }, 200L);
        }
    }

    protected void closeDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.fs_drawer_layout);
        if (drawer != null) {

            drawer.closeDrawers();
        }
    }

    @Override
    public void onReadCancelled() {
        dismissProgress();
    }

    /**
     * A database load or refresh started: the build-in-progress banner follows its state.
     */
    @Override
    public void onRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshScrapingState();
            }
        });
    }

    /**
     * Unlike closeDrawer, this does not check for a missing layout. toggleDrawer checks before
     * calling it.
     */
    protected void openDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.fs_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
    }

    /**
     * Sets every launch flag from the current intent and returns whether the drawer must be reset
     * to a fresh screen. That is the case when a launch mode is requested (details, folders, sort
     * helper, tags, changelog, APK repository, notification), or when a mode that was active on
     * the previous intent is now absent. Example: the previous intent had SHOW_FOLDERS and the new
     * one is plain. foldersLaunch was true, so the result is true and the flag is cleared, and
     * onNewIntent then empties the back stack before showing the default view.
     */
    protected boolean parseIntentExtras() {
        boolean forceShowDrawer = false;
        fromBkgNotification = false;

        if (getIntent().hasExtra("START_SEARCH")) {
            startSearch = true;
        } else {
            startSearch = false;
        }
        // SHOW_FOLDER also resets the result to false. Because this is the first check that
        // touches it, no earlier result is lost.
        if (getIntent().hasExtra("SHOW_FOLDER")) {
            folderId = getIntent().getIntExtra("SHOW_FOLDER", -1);
            folderLaunch = true;
            forceShowDrawer = false;
        } else {
            forceShowDrawer = folderLaunch;
            folderLaunch = false;
        }
        if (getIntent().hasExtra("PICK_ITEMS")) {
            pickItems = true;
        } else {
            forceShowDrawer = forceShowDrawer || pickItems;
            pickItems = false;
        }
        if (getIntent().hasExtra("SHOW_DETAILS")) {
            detailsId = getIntent().getIntExtra("SHOW_DETAILS", -1);
            detailsLaunch = true;
            dontClose = getIntent().getBooleanExtra("DONT_CLOSE", false);
            forceShowDrawer = true;
        } else {
            if (detailsLaunch) forceShowDrawer |= true;
            detailsLaunch = false;
        }
        if (getIntent().hasExtra("FROM")
                && "SIDEBAR".equals(getIntent().getStringExtra("FROM"))) {
            fromSidebar = true;
        } else {
            fromSidebar = false;
        }
        if (getIntent().hasExtra("FROM")
                && "DRAWER_EVERYWHERE".equals(getIntent().getStringExtra("FROM"))) {
            getIntent().getLongExtra("TIMESTAMP", System.currentTimeMillis());
        } else {
            // Every launch that does not come from the overlay entry point hides the home-press
            // warning view.
            if (warnHomeView != null) warnHomeView.setVisibility(View.GONE);
        }
        if (getIntent().hasExtra("FROM")
                && "OVERLAY".equals(getIntent().getStringExtra("FROM"))) {
            fromOverlay = true;
        } else {
            fromOverlay = false;
        }
        if (getIntent().hasExtra("FROM")
                && "FOLDER".equals(getIntent().getStringExtra("FROM"))) {
            fromFolder = true;
        } else {
            fromFolder = false;
        }
        if (getIntent().hasExtra("SHOW_SETTINGS")
                && getIntent().getBooleanExtra("SHOW_SETTINGS", false)) {
            settingsLaunch = true;
        } else {
            if (settingsLaunch) forceShowDrawer |= true;
            settingsLaunch = false;
        }
        if (getIntent().hasExtra("SHOW_FOLDERS")
                && getIntent().getBooleanExtra("SHOW_FOLDERS", false)) {
            foldersLaunch = true;
            forceShowDrawer |= true;
        } else {
            if (foldersLaunch) forceShowDrawer |= true;
            foldersLaunch = false;
        }
        if (getIntent().hasExtra("SHOW_SORT_HELPER")
                && getIntent().getBooleanExtra("SHOW_SORT_HELPER", false)) {
            sortHelperLaunch = true;
            forceShowDrawer |= true;
        } else {
            if (sortHelperLaunch) forceShowDrawer |= true;
            sortHelperLaunch = false;
        }
        if (getIntent().hasExtra("SHOW_TAGS_MGMT")
                && getIntent().getBooleanExtra("SHOW_TAGS_MGMT", false)) {
            tagsLaunch = true;
            forceShowDrawer |= true;
        } else {
            if (tagsLaunch) forceShowDrawer |= true;
            tagsLaunch = false;
        }
        // App DB tools count as a settings launch too, so applyLaunchIntent goes into its settings
        // branch and then picks the tools page because appDbLaunch is set.
        if (getIntent().hasExtra("SHOW_APPDB_MGMT")
                && getIntent().getBooleanExtra("SHOW_APPDB_MGMT", false)) {
            settingsLaunch = true;
            appDbLaunch = true;

        } else {
            if (appDbLaunch) forceShowDrawer |= true;
            appDbLaunch = false;
        }
        if (getIntent().hasExtra("SHOW_CHANGELOG")
                && getIntent().getBooleanExtra("SHOW_CHANGELOG", false)) {
            changelogLaunch = true;
            forceShowDrawer |= true;
        } else {
            if (changelogLaunch) forceShowDrawer |= true;
            changelogLaunch = false;
        }
        if (getIntent().hasExtra("SHOW_APK_REPOSITORY")
                && getIntent().getBooleanExtra("SHOW_APK_REPOSITORY", false)) {
            apkRepoLaunch = true;
            forceShowDrawer |= true;
        } else {
            if (apkRepoLaunch) forceShowDrawer |= true;
            apkRepoLaunch = false;
        }

        // Only sets the flag. A later intent without the extra does not lower it; onResume lowers
        // it after it has used it.
        if (getIntent().getBooleanExtra("FORCE_CLEANUP", false)) {
            forceCleanup = true;
        }

        // The task is kept out of recents unless the user asked to see the drawer there; the value
        // is applied below through setExcludeFromRecents.
        boolean newValue;
        if (PrefsManager.drawerShowInRecents) {
            newValue = false;
        } else {
            newValue = true;
        }
        if (settingsLaunch || foldersLaunch || sortHelperLaunch || tagsLaunch || appDbLaunch || detailsLaunch || pickItems) {
            backNavigation = true;
        } else {
            backNavigation = false;
        }
        setExcludeFromRecents(newValue);

        // Both notification extras force a reset. FROM_BKG_NOTIFICATION marks the filters as
        // coming from a notification and the FULL variant clears that mark. When both are present,
        // the FULL variant wins because it runs second.
        if (getIntent().getBooleanExtra("FROM_BKG_NOTIFICATION", false)) {
            SearchFilters.fromNotification = true;
            if (savedFilters != null) savedFilters.fromNotification = true;
            fromBkgNotification = true;
            forceShowDrawer |= true;
        }

        if (getIntent().getBooleanExtra("FROM_BKG_NOTIFICATION_FULL", false)) {
            SearchFilters.fromNotification = false;
            if (savedFilters != null) savedFilters.fromNotification = false;
            fromBkgNotification = true;
            forceShowDrawer |= true;
        }


        return forceShowDrawer;
    }

    /**
     * Shows the default list first unless the dialog was opened from within a category. Any
     * previous dialog is dismissed and removed in the same transaction. When the current content
     * is a folders view and the dialog was opened in a category, the dialog is bound to that view.
     * drawerSuppressed then sends the next back press to resetDrawerSuppressedAndRestart.
     */
    protected void showDrawerSettings(boolean openedInCategory) {
        JustInstalledApplication.trackPageView("/DrawerShowSettings");
        if (!openedInCategory)
            showDefaultAppList();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        try {
            Fragment prev = getSupportFragmentManager().findFragmentByTag("drawer_settings_dialog");
            if (prev != null) {
                ((DrawerSettingsDialog) prev).dismiss();
                ft.remove(prev);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showDrawerSettingsDialog", e);
        }

        DrawerSettingsDialog dialogFragment = DrawerSettingsDialog.newInstance(this, themeAttributes);
        dialogFragment.setShowsDialog(true);
        dialogFragment.setCancelable(true);

        Fragment curr = getVisibleFragment();
        if (curr != null && curr instanceof FoldersFragment && openedInCategory) {
            dialogFragment.showForFolder(ft, "drawer_settings_dialog", (FoldersFragment)curr);
        } else {
            dialogFragment.show(ft, "drawer_settings_dialog");
        }
        drawerSuppressed = true;
    }


    /**
     * Replaces the hamburger with the navigation icon and makes a tap on it hide the drawer rather
     * than open the menu.
     */
    public void setupDrawerToggleBack() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity(false);
            }
        });
    }

    /**
     * Every menu id is dispatched here. Ids not listed go to the superclass, which covers the
     * plugin items. Page-type entries make the toolbar visible first. The navigation drawer closes
     * after each item, and the selection is always reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_about:
                showAbout();
                break;
            case R.id.nav_apk_repository:
                showToolbarView();
                openApkRepository();
                break;
            case R.id.nav_app_stats:
                showToolbarView();
                openAppStats();
                break;
            case R.id.nav_appdb:
                showToolbarView();
                openAppDbTools();
                break;
            case R.id.nav_appdrawer:
                showAppListFragment(false, true);
                break;
            case R.id.nav_changelog:
                app.showChangelog();
                break;
            case R.id.nav_changelog_monitor:
                showToolbarView();
                openChangelogMonitor();
                break;
            case R.id.nav_data_protection:
                ThemeChooserActivity.startForStatement(this, null);
                break;
            case R.id.nav_drawer_everywhere:
                showToolbarView();
                openOverlaysSettings();
                break;
            case R.id.nav_email_dev:
                contactDeveloper();
                break;
            case R.id.nav_folders:
                showFolderListFragment(0, true);
                break;
            case R.id.nav_help_translate:
                app.openTranslateUrl();
                break;
            case R.id.nav_how_to:
                app.openHelpUrl();
                break;
            case R.id.nav_launcher_integration:
                showLauncherIntegrationDialog();
                break;
            case R.id.nav_look_and_feel:
                showDrawerSettings(false);
                break;
            case R.id.nav_permissions:
                showToolbarView();
                openAppDetailsSettings();
                break;
            case R.id.nav_privacy:
                // When consent is required, choosing privacy withdraws consent: both cookie flags
                // are cleared, the remote database is turned off, onboarding restarts in a new
                // task, and this task finishes. The break inside the branch stops the policy page
                // from opening as well.
                if (AppSettings.privacyConsentRequired) {
                    JustInstalledApplication.cookiesAccepted = false;
                    SharedPreferences cookiesPreferences = getSharedPreferences("coockiesPreferences", Context.MODE_PRIVATE);
                    cookiesPreferences.edit().putBoolean("cookiesAccepted", false).commit();
                    cookiesPreferences.edit().putBoolean("introFinished", false).commit();
                    PrefsManager.savePref(this, "use_remote_db", Boolean.FALSE);
                    Intent welcomeActivity = new Intent(this, ThemeChooserActivity.class);
                    welcomeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(welcomeActivity);
                    finishTask();
                    break;
                }
                app.openPrivacyPolicy();
                break;
            case R.id.nav_rate:
                try {
                    openMarketPage();
                } catch (Exception e) {
                    android.widget.Toast.makeText(app, "Play Store app not found...", Toast.LENGTH_SHORT).show();
                    Log.e(LogTags.TAG, "Error in onNavItemSelected", e);
                }
                break;
            case R.id.nav_settings:
                showToolbarView();
                openDrawerSettings();
                break;
            case R.id.nav_share_jina:
                app.shareApp();
                break;
            case R.id.nav_showintro:
                Intent welcomeActivity = new Intent(this, ThemeChooserActivity.class);
                welcomeActivity.putExtra("SECOND_TIME", true);
                startActivity(welcomeActivity);
                // Showing the intro again also resets the welcome counters of the drawer and the
                // sidebar, so their first-use hints come back.
                UsageCounter.resetUsage(this, "DRAWER_NEW_WELCOME");
                UsageCounter.resetUsage(this, "SIDEBAR_NEW_WELCOME");
                break;
            case R.id.nav_sidebar:
                openSidebar();
                break;
            case R.id.nav_support_development:
                showToolbarView();
                openSupportDevelopment();
                break;
            case R.id.nav_support_forum:
                app.openFaqUrl();
                break;
            case R.id.nav_tags_management:
                showToolbarView();
                showTagsManagement();
                break;
            default:
                super.onNavigationItemSelected(item);
                break;
        }

        ((DrawerLayout) findViewById(R.id.fs_drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The double-press rule applies only when enabled and the drawer was not opened for a single
     * tool or for picking. Example: the first back at 0 ms shows the toast and sets exitPending; a
     * second back before 2000 ms closes the drawer; after 2000 ms the flag drops and the next back
     * starts over. In all other cases the drawer closes at once.
     */
    protected void handleExit() {
        if (PrefsManager.backTwiceToExit
                && !settingsLaunch
                && !foldersLaunch
                && !sortHelperLaunch
                && !tagsLaunch
                && !pickItems) {
            if (exitPending) {
                setTitle("Goodbye....");
                closeActivity(false);
            } else {
                exitPending = true;
                android.widget.Toast.makeText(JinaMainActivity.this,
                        JinaMainActivity.this.getString(R.string.exit_back_confirm)
                                + "\n"
                                + JinaMainActivity.this.getString(R.string.disable_exit_confirm_msg), Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000L);
            }
        } else {
            setTitle("Goodbye....");
            closeActivity(false);
        }
    }

    /**
     * Opens the folder list from the folder the folders fragment is showing now, or from the root
     * (0) when there is none.
     */
    public FoldersFragment showFoldersFromCurrent() {
        Fragment mContent = getSupportFragmentManager().findFragmentByTag("103");

        if (mContent != null) {
            return showFolderListFragment(((FoldersFragment) mContent).getCurrentFolderId(), false);
        } else {
            return showFolderListFragment(0, false);
        }
    }

    /**
     * The folders fragment under tag "103" is reused only when it is showing the requested folder;
     * any other id builds a new one. Opening the root while folders are the default view clears
     * the back stack first, so the root sits directly above the empty stack. Every path that adds
     * the fragment also adds a back-stack entry, and a fragment that is already added is not added
     * again.
     */
    public FoldersFragment showFolderListFragment(Integer previousFolderId, boolean fromMenu) {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.showFolderListFragment: %d", previousFolderId));

        getSupportActionBar().setTitle(R.string.jina_folders);

        Fragment newFragment = getSupportFragmentManager().findFragmentByTag("103");
        if (newFragment == null
                || !(newFragment instanceof FoldersFragment)
                || ((FoldersFragment) newFragment).getCurrentFolderId() != previousFolderId.intValue()) {
            newFragment = FoldersFragment.newInstance(foldersLaunch, previousFolderId, themeAttributes);
        }

        if (PrefsManager.foldersViewAsDefault
                && previousFolderId.intValue() == 0) {
            clearBackStack();
            if (!newFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, newFragment, "103").commit();
            }
        } else {
            if (!newFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, newFragment, "103").commitAllowingStateLoss();
            }
        }

        return (FoldersFragment)newFragment;
    }

    public void dismissFloatingKeyboard() {
        if (floatingKeyboard != null) {
            floatingKeyboard.setVisibility(View.GONE);
        }
        // Besides hiding the keyboard view, it tells an app list in content_frame that the
        // keyboard is gone, so the two stay in sync.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null && fragment instanceof AppListFragment) {
            ((AppListFragment) fragment).setKeyboardVisible(false);
        }
    }

    public void openFoldersSettings() {
        SettingsLauncher.launch(R.xml.pref_folders_drawer, getString(R.string.settings), true, this, SettingsCommonActivity.class, DrawerPreferenceFragment.class, true, "DRAWER", themeAttributes);
    }

    /**
     * Returns the content fragment only while it is attached; a fragment that is being replaced or
     * removed counts as none.
     */
    protected Fragment getVisibleFragment(){
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (mainFragment != null && mainFragment.isAdded())
            return mainFragment;
        else
            return null;
    }

    /**
     * Request codes 54444 and 54445 come back from the overlay-permission screen. The first always
     * restores the sidebar overlay paused by checkOverlayPermission and starts it if drawing over
     * other apps is now allowed. The second turns the drawer overlay service on under the same
     * condition.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 200:
                Log.d(LogTags.TAG, "onActivityResult: ");
                break;
            case 250:
                Log.d(LogTags.TAG, "onActivityResult: " + intent.getStringExtra("CHOSEN_PATH"));
                break;
            case 54444:
                SidebarOverlayService.restoreAfterPermissions(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                        JustInstalledApplication.getInstance().startSidebarOverlay();
                    }
                }
                break;
            case 54445:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                        onOverlayPermissionGranted();
                    }
                }
                break;
            default:
                break;
        }
    }



    @Override
    public void onBackPressed() {
        handleBackPress(false);
    }

    /**
     * Three paths. If the application is not initialised, the activity finishes immediately. If
     * the theme chooser is still pending, it is shown once (its flag is cleared first) and this
     * activity finishes. Only the normal path builds the drawer. Each path applies the theme
     * before super.onCreate, because the window is set up with the theme active at that point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!JustInstalledApplication.initialized) {
            ThemeUtils.applyMainTheme(this);
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        if (((JustInstalledApplication) getApplication()).showThemeChooserOnStart
                && !((JustInstalledApplication) getApplication()).themeChooserDone) {
            ((JustInstalledApplication)getApplication()).showThemeChooserOnStart = false;
            Intent intent = new Intent(getApplicationContext(), ThemeChooserActivity.class);
            intent.putExtra("FROM", "DRAWER");
            ThemeUtils.applyMainTheme(this);
            themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
            saveDrawerThemeAttrs(themeAttributes);
            applyBaseTheme();
            super.onCreate(savedInstanceState);
            setExcludeFromRecents(true);
            startActivity(intent);
            finish();
            return;
        }
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The static instance is published early so that static helpers such as getInstance,
        // isActive and tryMoveTaskToBack see this activity during the rest of setup. onDestroy
        // clears it.
        instance = this;
        // A new empty history stack comes with each new activity; onDestroy drops it together with
        // instance.
        historyStack = new Stack<>();

        returnToSidebar = false;
        restoreDone = false;
        forceCleanup = false;
        PrefsManager.pendingRestart = false;

        // The filters are reset before parseIntentExtras runs. The notification flags that parsing
        // writes into SearchFilters therefore stay as set and are not followed by a reset.
        SearchFilters.resetAll();
        parseIntentExtras();
        ThemeUtils.applyMainTheme(this);
        themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
        saveDrawerThemeAttrs(themeAttributes);
        applyBaseTheme();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fs_activity_main);
        warnHomeView = (View)findViewById(R.id.layWarnHomePress);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        scrapeProgressBar = (ProgressBar)findViewById(R.id.progressScrapeAll);

        setSupportActionBar(toolbar);
        updateActionBarIcon();

        // The device type comes from the screen_type string resource, which the resource system
        // picks per screen configuration.
        if ("phone".equals(getString(R.string.screen_type))) {
            AppSettings.deviceType = getString(R.string.phone);
        } else {
            AppSettings.deviceType = getString(R.string.tablet);
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("savedTitle") != null) {
                setTitle((String) savedInstanceState.getSerializable("savedTitle"));
            }
        }
        Log.d(LogTags.TAG, String.format("JinaMainActivity.onCreate: %s, %s, %d", AppSettings.deviceType, this.getTitle(), System.identityHashCode(this)));
        stateSaved = false;

        app = (JustInstalledApplication) getApplication();

        // Restores the return-to-sidebar state after the activity was recreated. The saved title
        // was applied just above.
        if (savedInstanceState != null
                && savedInstanceState.getSerializable("returnToSidebar") != null) {
            returnToSidebar = (Boolean) savedInstanceState.getSerializable("returnToSidebar");
        }
        if (AppSettings.firstRun) {
            AppSettings.firstRun = false;
        }

        UsageCounter.incrementUsage(this, "launch_cnt");
        UsageCounter.incrementUsage(this, "launch_cnt_dum");

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.fs_drawer_layout);
        if (drawer != null) {
            drawer.getBackground().setAlpha(255);
        }
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(drawerToggle);
        // When the navigation drawer closes, its menu list scrolls back to the top, so it reopens
        // at the first item. The code treats the NavigationView's first child as a RecyclerView
        // with a linear layout manager.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                ((LinearLayoutManager) ((RecyclerView) navigationView.getChildAt(0)).getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }
        });
        drawerToggle.syncState();
        // For single-tool launches, the toolbar button hides the drawer, and it reopens the
        // sidebar when the drawer came from there.
        if (backNavigation) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeActivity(false);
                    if (fromSidebar) {
                        startActivity(new Intent(JinaMainActivity.this.getApplicationContext(), SideBarActivity.class));
                    }
                }
            });
        }

        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                // Dragging the navigation drawer open is cancelled while a list or tags action
                // mode is active. When the drawer starts settling, the menu is rebuilt, so plugin
                // and feature items are current when it appears.
                switch (state) {
                    case DrawerLayout.STATE_DRAGGING:
                        try {
                            if (isAnyActionModeActive()) {
                                drawer.closeDrawers();
                            }
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in onDrawerStateChanged", e);
                        }
                        break;
                    case DrawerLayout.STATE_SETTLING:
                        if (drawer.isShown()) {
                            updateNavigationMenu();
                        }
                    default:
                        break;
                }
            }
        });

        final ViewGroup mainLayout = (ViewGroup) findViewById(R.id.layMainContent);
        // One-shot listener: it removes itself on the first layout. By then applyLaunchIntent has
        // run, so the keyboard is hidden only if the launch did not clear pendingKeyboardLayout.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (pendingKeyboardLayout) {
                    if (floatingKeyboard != null) {
                        floatingKeyboard.hide();
                    }
                }
                pendingKeyboardLayout = false;
            }
        });

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setBackground(new ColorDrawable(themeAttributes.defaultBackgroundSolid));
        }
        try {
            if (navigationView.getHeaderView(0) != null) {
                final JinaMainActivity activity = this;
                navigationView.getHeaderView(0).setOnLongClickListener((View.OnLongClickListener) view -> activity.onNavHeaderLongClick(view));
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onCreate", e);
        }
        navigationView.setNavigationItemSelectedListener(this);
        restoreBackground();

        floatingKeyboard = ((FloatingKeyboard)findViewById(R.id.floatingKeyboard));
        animateShow();

        // Request code 103 is the same one onCursorReady uses for this permission.
        PermissionHelper.requestStoragePermission(JinaMainActivity.this, 103, true);

        // Runs last because the launch screen needs the toolbar, the navigation menu and the
        // floating keyboard that are set up above.
        applyLaunchIntent();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // A progress dialog still open while the activity is destroyed is dismissed, so its window
        // is not left attached to a dead activity. A failed dismiss is only logged.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onDestroy", e);
            }
            progressDialog = null;
        }

        if (instance == this) {
            instance = null;
            historyStack = null;
        }

        Log.d(LogTags.TAG, "JinaMainActivity.onDestroy: ");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens or closes the navigation drawer, except while an action mode
        // is active. The key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!isAnyActionModeActive()) {
                toggleDrawer();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * setIntent makes getIntent, and so parseIntentExtras, see the new intent. If
     * checkNightModeChange reports a change, the theme values here are left alone. When the parsed
     * flags call for a reset, or the clear-stack option is set, the back stack is popped until
     * empty and applyLaunchIntent picks a screen again. Otherwise the current screen stays.
     * Pending filters are re-applied to an app list when requested.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        boolean themeChanged;
        Log.d(LogTags.TAG, String.format("JinaMainActivity.onNewIntent: %s", DebugUtils.getCallerInfo()));

        ThemeUtils.applyPreferredTheme(this, false);
        super.onNewIntent(intent);
        setIntent(intent);

        themeChanged = checkNightModeChange(themeAttributes);

        if (!themeChanged) {
            themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
            applyBaseTheme();
            if (!com.dalrovo.android.justinstalled.dto.PrefsManager.useBkgImage)
                getWindow().setBackgroundDrawable(new ColorDrawable(themeAttributes.defaultBackground));
            if (navigationView != null) navigationView.setBackground(new ColorDrawable(themeAttributes.defaultBackgroundSolid));
        }
        if (findViewById(R.id.fs_drawer_layout) != null
                && findViewById(R.id.fs_drawer_layout).getBackground() != null)
            findViewById(R.id.fs_drawer_layout).getBackground().setAlpha(255);
        boolean shouldShowDrawer = parseIntentExtras();

        animateShow();

        if (shouldShowDrawer
              || com.dalrovo.android.justinstalled.dto.PrefsManager.clearStackOnNewIntent
              || detailsLaunch
              || folderLaunch
              || changelogLaunch
              || apkRepoLaunch
              || startSearch
              || shouldShowDrawer) {
            Log.d(LogTags.TAG, String.format("JinaMainActivity.onNewIntent: cleaning up backstack"));
            try {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                for (int i=0; i<=count; i++){
                    fm.popBackStackImmediate();
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onNewIntent", e);
            }

            applyLaunchIntent();
        }

        if (com.dalrovo.android.justinstalled.dto.PrefsManager.reapplyFilters) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (f != null && f instanceof AppListFragment) {
                ((AppListFragment)f).applyPendingFilters();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d(LogTags.TAG, String.format("JinaMainActivity.onOptionsItemSelected: HOME"));
        }
        // The content fragment gets the first chance at every toolbar item, home included. An
        // exception there is logged, and the item then goes to the default handling.
        final Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (content != null) {
            try {
                if (content.onOptionsItemSelected(item)) return true;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onOptionsItemSelected", e);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the filters before unregistering, so onResume can restore them. The screen-off
     * receiver was registered separately and is removed in its own guarded call. The sidebar
     * overlay and the everywhere overlays are hidden unless the user chose to keep them or the
     * overlay is forced.
     */
    @Override
    public void onPause() {
        super.onPause();
        savedFilters = SearchFilters.currentSnapshot();
        unregisterAppReceivers();
        try {
            unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {

        }

        if (!SidebarOverlayService.isForced() && !com.dalrovo.android.justinstalled.dto.PrefsManager.keepSidebarOverlay)
            SidebarOverlayService.setSidebarVisibility(false, false);
        if (!com.dalrovo.android.justinstalled.dto.PrefsManager.keepDrawerEverywhere) {
            DrawerEverywhereService.hideAll();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        // Without cookie consent, the consent flow starts with the current intent and this task
        // finishes, and nothing else in onResume runs.
        if (!AppSettings.cookiesNotRequired && !JustInstalledApplication.cookiesAccepted) {
            ThemeChooserActivity.startForCookies(this, getIntent());
            finishTask();
        } else {
            JustInstalledApplication.refreshState();
            if (savedFilters != null) {
                SearchFilters.restore(savedFilters);
            } else {
                SearchFilters.restored = false;
            }
            registerReceivers();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }

            if (forceCleanup) {
                forceCleanup = false;
                refreshAppList();
            }

            // A night-mode change stops the resume early; the steps below are skipped, and the
            // receivers registered above stay in place.
            boolean themeChanged = checkNightModeChange(themeAttributes);
            if (themeChanged) {
                return;
            }

            JustInstalledApplication.onActivityResumed(this);
            if (foldersLaunch
                    || tagsLaunch) {
                updateActionBarIcon();
            }

            if (PrefsManager.colorNavigationBar) {
                setupNavigationBar();
            }

            refreshScrapingState();

            showPendingMessages(null);

            if (PrefsManager.drawerMenuTint != null && !sortHelperLaunch) {
                applyBaseTheme();
            }

            if (resumed)
                AppSettings.refreshDateFormats(this);

            Log.d(LogTags.TAG, "JinaMainActivity.onResume: ");
        }
    }

    /**
     * Only returnToSidebar and savedTitle are read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(LogTags.TAG, "JinaMainActivity.onSaveInstanceState: ");
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putSerializable("returnToSidebar", returnToSidebar);
            outState.putSerializable("tagsManagementLaunch", tagsLaunch);
            outState.putSerializable("foldersLaunch", foldersLaunch);
            outState.putSerializable("sortHelperLaunch", sortHelperLaunch);
            outState.putSerializable("savedTitle", getTitle().toString());
        }
        stateSaved = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.v(LogTags.TAG, String.format("JinaMainActivity.onStart: "));
        AppSettings.appInBackground = false;
        // With automatic dark mode on, if the system is dark while the drawer still has a light
        // theme, the activity restarts as a fresh instance of the same class, which builds with
        // the dark theme.
        if (com.dalrovo.android.justinstalled.dto.PrefsManager.autoDarkMode
                && AppSettings.isSystemDarkMode(this)
                && !themeAttributes.darkTheme) {
            Activity activity = JinaMainActivity.this;
            activity.finish();
            activity.startActivity(new Intent(activity, activity.getClass()));
        }
    }

    @Override
    protected void onStop() {
        // Marks the activity as no longer active. isActive and tryMoveTaskToBack therefore stop
        // treating it as visible.
        super.onStop();
        resumed = false;
        if (app != null) app.isSupportedDevice(this);
        dismissProgress();
        Log.d(LogTags.TAG, "JinaMainActivity.onStop: ");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.onWindowFocusChanged: "));
        // On regaining focus with the unfiltered list on screen and no query running, a refresh is
        // scheduled 200 ms later. The same conditions are checked again before running, since a
        // query may have started or the view may have changed during the delay. The sort helper
        // never gets this refresh.
        if (hasFocus && !sortHelperLaunch) {
            if (!SearchFilters.isQueryRunning() && (SearchFilters.currentViewIndex == 0) && getSupportFragmentManager().findFragmentByTag("101") != null) {
                Log.d(LogTags.TAG, String.format("JinaMainActivity.onWindowFocusChanged: scheduling safety refresh"));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!SearchFilters.isQueryRunning() && (SearchFilters.currentViewIndex == 0) && getSupportFragmentManager().findFragmentByTag("101") != null) {
                            Log.d(LogTags.TAG, String.format("JinaMainActivity.onWindowFocusChanged: scheduled refresh start"));
                            refreshAppList();
                        }
                    }
                }, 200L);
            }
        }
        if (hasFocus
                && resumed) {
            AppSettings.refreshDateFormats(this);
        }
    }

    public void openOverlaysSettings() {
        SettingsLauncher.launch(R.xml.pref_overlays, getString(R.string.overlays_settings), true, this, SettingsCommonActivity.class, SidebarSettingsFragment.class, true, "DRAWER", themeAttributes);
    }

    /**
     * Re-lays out the keyboard on every call, so callers always get one that matches the current
     * theme and container.
     */
    public FloatingKeyboard getFloatingKeyboard() {
        layoutFloatingKeyboard();
        return floatingKeyboard;
    }

    /**
     * Starts with the connection-error text under the error title. Enum.valueOf throws for a null
     * or unknown reason; that is caught and keeps the defaults. Example: "LIMIT_EXCEEDED" keeps
     * the error title with the limit text, while "NOT_FOUND" and "UNKNOWN" use the warning title
     * with the unknown-error text.
     */
    protected void onScrapeError(String exitCodeReason) {
        String msg = getString(R.string.scraping_connection_error);
        String title = getString(R.string.scraping_error_title);
        try {
            switch (ScrapeResult.ScrapeStatus.valueOf(exitCodeReason)) {
                case UNKNOWN:
                    title = getString(R.string.warning);
                    msg = getString(R.string.scraping_unknown_error);
                    break;
                case NETWORK_ERROR:
                    msg = getString(R.string.scraping_connection_error);
                    break;
                case LIMIT_EXCEEDED:
                    msg = getString(R.string.scraping_limit_exceeded_error);
                    break;
                case NOT_FOUND:
                    title = getString(R.string.warning);
                    msg = getString(R.string.scraping_unknown_error);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showScrapeErrorDialog", e);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Offers the cloud classification of the apps. Accepting starts it; declining is remembered,
     * so the offer is not made again.
     */
    protected void showClassificationDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_analysis);
        builder.setMessage(message != null ? message : getString(R.string.cloud_classification_msg));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marking the cloud service as used makes onScrapeComplete skip the offer later,
                // so accepting once also ends the prompts.
                UsageCounter.markUsed(JinaMainActivity.this, "use_cloud_service");
                com.dalrovo.android.justinstalled.services.MarketScraperIntentService.startActionScrapeAll(JinaMainActivity.this, "axjkf");
            }
        });
        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsManager.cloudDialogDismissed = true;
                PrefsManager.savePref(JinaMainActivity.this, "cloud_dialog_dismissed", Boolean.TRUE);
            }
        });
        builder.show();
    }

    @Override
    public void onQueryResult(Cursor cursor, String... columns) {

    }

    /**
     * The cloud-classification offer appears only when cookies are accepted, the service is
     * available, the offer was not declined, and the service was never used. The cursor-ready flag
     * is cleared in every case.
     */
    public void onScrapeComplete() {
        if (JustInstalledApplication.cookiesAccepted
                && JustInstalledApplication.cloudServiceAvailable
                && !PrefsManager.cloudDialogDismissed
                && !UsageCounter.isUsed(this, "use_cloud_service")) {
            showClassificationDialog(null);
        }
        AppSettings.cursorReady = false;
    }

    /**
     * Clears the drawer keyboard's saved positions, moves a visible keyboard back to its default
     * place, then runs the normal back handling before confirming with a toast.
     */
    @Override
    public void resetFloatingKeyboard(View view) {
        FloatingKeyboard.clearSavedPositions(this, FloatingKeyboard.KeyTag.DRAWER);
        getSupportFragmentManager().findFragmentByTag("101");
        if (floatingKeyboard != null && floatingKeyboard.isShown()) {
            floatingKeyboard.restorePosition();
        }
        onBackPressed();
        
        android.widget.Toast.makeText(app, R.string.action_done, Toast.LENGTH_SHORT).show();

    }

    public void resetTooltipsCnt(View view) {
        AppSettings.resetUsageCounts(getApplicationContext());
    }

    public void openDrawerSettings() {
        SettingsLauncher.launch(R.xml.pref_drawer, getString(R.string.settings), true, this, SettingsCommonActivity.class, DrawerPreferenceFragment.class, true, "DRAWER", themeAttributes);
    }

    /**
     * Removes every stored list zoom value, internal and user-facing, then reloads the preferences
     * so the in-memory values match. The added app list, or failing that the added folders view,
     * is re-attached to redraw at default zoom.
     */
    public void startResetZoom(View view) {
        com.dalrovo.android.justinstalled.dto.PrefsManager.removeInternalPref(this, "JINA_LISTVIEW_ZOOM");
        com.dalrovo.android.justinstalled.dto.PrefsManager.removeInternalPref(this, "JINA_LISTVIEW_ZOOM_DETAILS");
        com.dalrovo.android.justinstalled.dto.PrefsManager.removePref(this, "drawer_zoom_labels");
        com.dalrovo.android.justinstalled.dto.PrefsManager.removePref(this, "drawerNewZoomIcons");
        com.dalrovo.android.justinstalled.dto.PrefsManager.removePref(this, "drawerNewZoomDetails");
        com.dalrovo.android.justinstalled.dto.PrefsManager.removePref(this, "drawerNewZoomLabels");
        com.dalrovo.android.justinstalled.dto.PrefsManager.removePref(this, "drawerNewZoomLabelsDetails");
        com.dalrovo.android.justinstalled.dto.PrefsManager.reloadPreferences(this);

        Fragment f = getSupportFragmentManager().findFragmentByTag("101");
        if (f != null && f instanceof AppListFragment && f.isAdded()) {
            ((AppListFragment) f).setSidebarOpen(true);
            ((AppListFragment) f).setFabVisible(true);
            reattachFragment(f);
        } else {
            Fragment f2 = getSupportFragmentManager().findFragmentByTag("103");
            if (f2 != null && f2.isAdded())
                reattachFragment(f2);
        }

        Toast.makeText(this, R.string.action_done, Toast.LENGTH_SHORT).show();
    }

    public void hideFloatingButtonsIfAny() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("101");
        if (f != null && f instanceof AppListFragment) {
            ((AppListFragment) f).hideFloatingButtons();
        }
    }

    public void hideFloatingKeyboard() {
        if (floatingKeyboard != null) {
            floatingKeyboard.setVisibility(View.GONE);
        }
    }

    /**
     * Records the tags view as the last view unless the drawer must return to the sidebar. With
     * tags as the default view, it becomes the root with no back-stack entry, so back from it
     * exits. Otherwise it is stacked over the current screen. Only a fragment under tag "105" that
     * is really a TagsManagementFragment is reused, since the sort helper uses the same tag.
     */
    protected void showTagsManagement() {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.showTagsManagementFragment: "));
        if (!returnToSidebar) {
            com.dalrovo.android.justinstalled.dto.PrefsManager.saveLastView(this, 105);
        }
        Fragment newFragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(105));

        if (newFragment != null && newFragment instanceof TagsManagementFragment) {
            Log.d(LogTags.TAG, String.format("JinaMainActivity.showTagsManagementFragment: found old fragment tags management"));
        } else {
            newFragment = TagsManagementFragment.newInstance(tagsLaunch, "", themeAttributes);
            Log.d(LogTags.TAG, String.format("JinaMainActivity.showTagsManagementFragment: create new"));
        }

        if (PrefsManager.tagsViewAsDefault) {
            clearBackStack();
            if (!newFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, newFragment, String.valueOf(105)).commit();
            }
        } else if (!newFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, newFragment, String.valueOf(105)).commitAllowingStateLoss();
        }
    }

    /**
     * true finishes the activity, as a completed pick does. false only hides the task with the
     * exit animation, keeping the activity alive.
     */
    public void closeActivity(boolean finishAll) {
        if (finishAll) {
            finish();
        } else {
            animateAndHideSafe();
        }
    }

    public void showSortHelper() {
        Log.d(LogTags.TAG, String.format("JinaMainActivity.showFragSortHelper"));
        getSupportActionBar().setTitle(R.string.sort_items);

        // The tag is shared with tags management, so a found fragment is reused only if it is a
        // SortHelperFragment.
        Fragment newFragment = getSupportFragmentManager().findFragmentByTag("105");
        if (newFragment == null || !(newFragment instanceof SortHelperFragment)) {
            newFragment = SortHelperFragment.newInstance(themeAttributes, fromSidebar);
        }

        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, newFragment, "105")
                .commit();
    }

    @Override
    public Toolbar getToolbar() {
        return this.toolbar;
    }

    /**
     * Picks exactly one first screen, by fixed priority: settings (or app DB tools), tags, sort
     * helper, all folders, one app's details, one folder, changelog, APK repository, search, then
     * the default view. The default view is shown only when the back stack is empty, so an
     * existing stack is not replaced. The search path returns early and skips the loading-progress
     * check. Every other path shows that progress while the database is still loading.
     */
    protected void applyLaunchIntent() {
        pendingKeyboardLayout = true;
        updateNavigationMenu();

        if (settingsLaunch) {
            if (appDbLaunch) {
                openAppDbTools();
            } else {
                openDrawerSettings();
            }
        } else if (tagsLaunch) {
            showTagsManagement();
        } else if (sortHelperLaunch) {
            showSortHelper();
        } else if (foldersLaunch) {
            showFolderListFragment(0, true);
        } else if (detailsLaunch) {
            // dontClose false makes the detail popup finish the activity when it closes;
            // DONT_CLOSE true keeps the drawer open behind it.
            showAppDetail(DatabaseHelper.getInstalledAppInfo(this, Integer.valueOf(detailsId)), !dontClose);
        } else if (folderLaunch) {
            showFolderListFragment(folderId, true);
        } else if (changelogLaunch) {
            openChangelogMonitor();
        } else if (apkRepoLaunch) {
            openApkRepository();
        } else if (startSearch) {
            showAppListFragment(false, false);
            pendingKeyboardLayout = false;
            return;
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                return;
            if (PrefsManager.tagsViewAsDefault) {
                showTagsManagement();
            } else if (PrefsManager.foldersViewAsDefault) {
                showFolderListFragment(0, true);
            } else {
                AppListFragment fragment = showAppListFragment(false, false);
                // A notification launch without the notification filter opens the list's sidebar.
                // With the filter, either global or in the paused snapshot, the list's filters are
                // invalidated instead. The flag is consumed in both cases.
                if (fromBkgNotification && fragment != null) {
                    if (!SearchFilters.fromNotification && (savedFilters == null || !savedFilters.fromNotification)) {
                        fragment.setSidebarOpen(true);

                    } else {
                        fragment.invalidateFilters();
                    }
                    fromBkgNotification = false;
                }
                pendingKeyboardLayout = false;
            }
        }

        if (PrefsManager.dbLoading) {
            showInitialLoadingProgress();
        }
    }

    /**
     * Closes the navigation drawer if it is visible, otherwise opens it; with no drawer layout in
     * the view nothing happens.
     */
    protected void toggleDrawer() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.fs_drawer_layout);
        if (drawer != null && drawer.isDrawerVisible(GravityCompat.START)) {
            closeDrawer();
        } else {
            if (drawer != null) {
                openDrawer();
            }
        }
    }

    /**
     * Each receiver is removed in its own try, so one that was never registered
     * (Context.unregisterReceiver throws for those) does not stop the rest from being removed. The
     * data listener is removed last.
     */
    protected void unregisterAppReceivers() {
        try {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(drawerRefreshReceiver);
        } catch (Exception e) {
            Log.w(LogTags.TAG, String.format("JinaMainActivity.unregisterAppReceivers: %s was not registered", drawerRefreshReceiver));
        }
        try {
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(appChangedReceiver);
        } catch (Exception e) {
            Log.w(LogTags.TAG, String.format("JinaMainActivity.unregisterAppReceivers: %s was not registered", appChangedReceiver));
        }
        try {
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(needRefreshReceiver);
        } catch (Exception e) {
            Log.w(LogTags.TAG, String.format("JinaMainActivity.unregisterAppReceivers: %s was not registered", needRefreshReceiver));
        }
        try {
            unregisterReceiver(appScrapedReceiver);
        } catch (Exception e) {
            Log.w(LogTags.TAG, String.format("JinaMainActivity.unregisterAppReceivers: %s was not registered", appScrapedReceiver));
        }
        try {
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(dbInitReceiver);
        } catch (Exception e) {
            Log.w(LogTags.TAG, String.format("JinaMainActivity.unregisterAppReceivers: %s was not registered", dbInitReceiver));
        }
        try {
            unregisterReceiver(scrapeFinishedReceiver);
        } catch (Exception e) {
            Log.w(LogTags.TAG, String.format("JinaMainActivity.unregisterAppReceivers: %s was not registered", scrapeFinishedReceiver));
        }
        try {
            app.removeListener(this);
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in unregisterAppReceivers", ex);
        }
    }

    /**
     * Only the app list and tags management can hold an action mode. Any other content, or an
     * error while asking, counts as none.
     */
    protected boolean isAnyActionModeActive() {
        try {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (f != null && f instanceof AppListFragment
                    && ((AppListFragment) f).isAnyActionModeActive()) {
                return true;
            }
            if (f != null && f instanceof TagsManagementFragment
                    && ((TagsManagementFragment) f).isAnyActionModeActive()) {
                return true;
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in isAnyActionModeActive", e);
        }
        return false;
    }

    /**
     * True while the drawer was opened to pick apps (PICK_ITEMS) for a caller.
     */
    public boolean isPickMode() {
        return pickItems;
    }
}
