package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.documentfile.provider.DocumentFile;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.NotificationMessages;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.folders.ChangelogHelper;
import app.folders.PermissionHelper;
import app.picker.AboutDialog;
import app.sidebar.prefs.AppInfoLibrary;
import app.widget.HelperDialog;
import app.widget.ResultCallback;
import callbacks.ConfirmCallback;
import callbacks.ToolbarProvider;
import logging.LogTags;
import root.RootShell;

/**
 * Base of the drawer and folder screens. It holds the theme attributes, the progress dialog and
 * the settings helper, and runs the actions started on a selection of apps (hide, favourite,
 * tags, folders, uninstall, APK export, shortcuts, ...). Each action takes the callback that ends
 * the caller's action mode and an optional ProgressListener told when the action is done.
 */
public abstract class JinaBaseActivity extends AppCompatActivity implements ToolbarProvider {

    /**
     * Follows an action started on a selection. onFinished reports whether the action mode should
     * close and whether the confirmed action was carried out.
     */
    public interface ProgressListener {
        void onStarted();
        void onProgress(int current, int total);
        void onFinished(boolean finishActionMode, boolean performConfirmedAction);
    }

    // The storage permission request shared with the export folder chooser; a pending export
    // runs once it is granted.
    protected static final int REQUEST_STORAGE_PERMISSION = 80;

    protected JustInstalledApplication app;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected final SettingsActions themeHelper = new SettingsActions(this);
    protected ProgressDialog progressDialog;
    protected HelperDialog helper;
    protected boolean restoreDone = false;
    protected Runnable pendingPermissionAction;
    // Apps of a batch uninstall that is still being prepared.
    protected boolean uninstallInProgress = false;

    /**
     * Returns a copy of the attributes whose list menu, and optionally action mode menu, use the
     * given tint. The original attributes are not changed.
     */
    public static ThemeUtils.ThemeAttributes applyThemeColor(ThemeUtils.ThemeAttributes attributes, int tintColor, boolean tintActionMode) {
        ThemeUtils.ThemeAttributes tinted = attributes != null ? attributes.copyViaParcel() : ThemeUtils.ThemeAttributes.fromThemeUtils();
        tinted.listMenuColorOverlay = AppDbUtils.withAlpha(tintColor, 0.8d);
        if (tintActionMode) {
            tinted.cabMenuColorOverlay = tintColor;
        }
        return tinted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (JustInstalledApplication) getApplication();
        super.onCreate(savedInstanceState);
        // Subclasses pick their theme attributes before calling this.
        if (themeAttributes != null) {
            themeHelper.setThemeAttributes(themeAttributes);
        }
        applyActivityStyle();
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            themeHelper.handleActivityResult(requestCode, resultCode, intent);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onActivityResult", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (themeHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
            return;
        }
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            Runnable action = pendingPermissionAction;
            pendingPermissionAction = null;
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (action != null) {
                    action.run();
                }
            } else {
                Toast.makeText(this, R.string.permission_storage_denied_msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Plugin entries of the navigation menu: an installed plugin is launched, a missing one is
     * offered for install. Other items are not handled here.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        if (AppInfoLibrary.pluginMap.containsKey(item.getItemId())) {
            AppInfoLibrary.AppInfoEntry entry = (AppInfoLibrary.AppInfoEntry) AppInfoLibrary.pluginMap.get(item.getItemId());
            if (AppListManager.isPackageInstalled(this, entry.appId)) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(entry.appId);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            } else {
                installPlugin(entry);
            }
            return true;
        }
        return false;
    }

    public ThemeUtils.ThemeAttributes getThemeAttributes() {
        return themeAttributes;
    }

    // ---------------------------------------------------------------------------------------
    // window style
    // ---------------------------------------------------------------------------------------

    /**
     * Colours the system bars from the theme. Screens that style their own window override it.
     */
    protected void applyActivityStyle() {
        if (PrefsManager.colorNavigationBar) {
            setupNavigationBar();
        } else {
            applyNavigationBarColor();
        }
    }

    /**
     * The colour the navigation bar takes when it follows the screen.
     */
    protected int getTextColor() {
        return themeAttributes != null ? themeAttributes.defaultBackgroundSolid : Color.BLACK;
    }

    /**
     * The navigation bar takes the screen colour, and the status bar is hidden when the drawer
     * asks for it.
     */
    public void setupNavigationBar() {
        try {
            getWindow().setNavigationBarColor(getTextColor());
            if (PrefsManager.drawerHideStatus) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in setupNavigationBar", e);
        }
    }

    /**
     * Gives the navigation bar the theme's dark primary colour, as used while the keyboard is up.
     */
    public void applyNavigationBarColor() {
        try {
            getWindow().setNavigationBarColor(themeAttributes != null ? themeAttributes.colorPrimaryDark : Color.BLACK);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in applyNavigationBarColor", e);
        }
    }

    protected void refreshNavigationBar() {
        if (PrefsManager.colorNavigationBar) {
            setupNavigationBar();
        } else {
            applyNavigationBarColor();
        }
    }

    /**
     * Returns true when the theme follows the system and the night mode no longer matches the
     * attributes, in which case the screen is being reloaded.
     */
    protected boolean checkNightModeChange(ThemeUtils.ThemeAttributes attributes) {
        if (attributes == null || !PrefsManager.autoDarkMode) {
            return false;
        }
        boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (nightMode != attributes.darkTheme) {
            Log.d(LogTags.TAG, String.format("JinaBaseActivity.checkNightModeChange: night mode %s", nightMode));
            reloadTheme(null);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the screen so the current theme is applied; a given intent replaces the current one
     * first.
     */
    public void reloadTheme(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);
        }
        recreate();
    }

    /**
     * Shows an image as the background of the view, with the given alpha (0 to 255).
     */
    protected void loadImageIntoView(View view, Uri imageUri, int alpha) throws IOException {
        InputStream in = getContentResolver().openInputStream(imageUri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return;
            }
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setAlpha(alpha);
            view.setBackground(drawable);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Only screens that show the scrape and DB-build banners override this.
     */
    protected void refreshScrapingState() {
        Log.v(LogTags.TAG, String.format("JinaBaseActivity.refreshScrapingState: %s", getClass().getSimpleName()));
    }

    /**
     * Asks the screen to show the app list again; the drawer overrides it to refresh its own list.
     */
    public void refreshDrawer() {
        AppSettings.notifyNeedRefresh(this);
    }

    /**
     * Called before the app restarts, so no screen stays open with the old settings.
     */
    public void closeForRestart() {
        finish();
    }

    /**
     * Screens bring their own toolbar, so the window keeps no title bar of its own. Called after
     * onCreate and before the content view is set.
     */
    protected void setupAppBar() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void finishTask() {
        finishAndRemoveTask();
    }

    // ---------------------------------------------------------------------------------------
    // messages and progress
    // ---------------------------------------------------------------------------------------

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showGenericError() {
        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
    }

    protected void showProgress(int messageRes) {
        dismissProgress();
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(messageRes));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showProgress", e);
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in dismissProgress", e);
            }
            progressDialog = null;
        }
    }

    /**
     * Shown while the app database is built on the first start; the first loaded list closes it.
     */
    protected void showInitialLoadingProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        showProgress(R.string.looking_for_categories);
    }

    /**
     * Shows the given message, or else the messages collected for the database notification,
     * which is not posted from Android O on.
     */
    protected void showPendingMessages(String message) {
        String text = message != null ? message : NotificationMessages.joinMessages();
        if (text != null && !text.isEmpty()) {
            NotificationMessages.clearMessages();
            JustInstalledApplication.showMessage(this, Html.fromHtml(text).toString());
        }
    }

    /**
     * Opens the changelog page once after an update, never on a first install.
     */
    protected void showChangelog() {
        String key = "CHANGELOG_SHOWN_" + AppSettings.columnCount;
        if (AppSettings.previousVersion > 0 && AppSettings.previousVersion < AppSettings.columnCount
                && !UsageCounter.isUsed(this, key)) {
            UsageCounter.markUsed(this, key);
            app.showChangelog();
        }
    }

    /**
     * Asks once for help with the translation when the device language is not English. Returns
     * true when the notice is shown; onDismissed then runs when it closes.
     */
    protected boolean showTranslationNoticeIfNeeded(final Runnable onDismissed) {
        if (Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())
                || UsageCounter.isUsed(this, "TRANSLATION_NOTICE")) {
            return false;
        }
        UsageCounter.markUsed(this, "TRANSLATION_NOTICE");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.translation_notice_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        app.openTranslateUrl();
                    }
                })
                .setNegativeButton(R.string.no_thanks, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onDismissed != null) {
                    onDismissed.run();
                }
            }
        });
        dialog.show();
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // menu commands
    // ---------------------------------------------------------------------------------------

    public void showAbout() {
        new AboutDialog(this).show();
    }

    public void contactDeveloper() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@drawer-app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + AppSettings.columnCount);
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.intent_chooser_title)));
        } catch (ActivityNotFoundException e) {
            Log.e(LogTags.TAG, "Error in contactDeveloper", e);
            showGenericError();
        }
    }

    public void openMarketPage() {
        openMarketPage(getPackageName());
    }

    /**
     * Opens the store page of the package; without a store app the web page is opened instead.
     */
    public void openMarketPage(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void openAppDetailsSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LogTags.TAG, "Error in openAppDetailsSettings", e);
            showGenericError();
        }
    }

    /**
     * A plugin that is not installed is offered through its store page.
     */
    public void installPlugin(AppInfoLibrary.AppInfoEntry entry) {
        if (entry == null) {
            return;
        }
        JustInstalledApplication.trackPageView("/InstallPlugin/" + entry.appId);
        try {
            openMarketPage(entry.appId);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in installPlugin", e);
            showGenericError();
        }
    }

    /**
     * Lets the user pick an icon pack and apply it to every app.
     */
    public void applyIconPack() {
        AppDbUtils.showIconPackChooser(this, themeAttributes, null, false);
    }

    public void chooseBackgroundImage() {
        themeHelper.pickBackgroundImage();
    }

    /**
     * Opens the chooser of the export folder.
     */
    public void showChooser(View view) {
        themeHelper.onChooseExportFolderClick(view);
    }

    /**
     * Shows the system settings shortcuts.
     */
    public void openSystemSettings() {
        helper = new HelperDialog(this, null);
        helper.showAsDialog(this, themeAttributes != null ? themeAttributes : ThemeUtils.ThemeAttributes.fromThemeUtils(), 1.0d);
    }

    /**
     * Explains why usage access is needed and opens its settings screen.
     */
    public void requestUsageAccess() {
        SettingsActions.showUsageAccessDialog(this, R.string.ensure_usage_stats_permission, 10).show();
    }

    /**
     * Called when a usage-based order lacks its permission; the folder screen hides its sidebar
     * first.
     */
    public void resetSidebar() {
        requestUsageAccess();
    }

    /**
     * The app sizes and the usage sorts read the usage stats, so their prompt is the usage
     * access one, with the size message.
     */
    public void showUsageStatsPermissionDialog() {
        SettingsActions.showUsageAccessDialog(this, R.string.usage_stats_not_granted, 10).show();
    }

    /**
     * Moves the cached icons to or from the external icon folder, in the background.
     */
    public void startMoveIcons(final boolean toExternalStorage) {
        showProgress(R.string.please_wait);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    return AppFileUtils.moveAppIcons(JinaBaseActivity.this, toExternalStorage);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in startMoveIcons", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean moved) {
                dismissProgress();
                if (moved) {
                    JustInstalledApplication.invalidateIconCache();
                    AppSettings.notifyForceRefresh(JinaBaseActivity.this);
                    Toast.makeText(JinaBaseActivity.this, R.string.action_done, Toast.LENGTH_SHORT).show();
                } else {
                    showGenericError();
                }
            }
        }.execute();
    }

    /**
     * Reloads the stored entry of the package and tells the screens it changed.
     */
    public void syncAppInfo(String packageName) {
        InstalledAppInfo info = DatabaseHelper.getInstalledAppInfoByPackage(this, packageName);
        if (info != null) {
            AppSettings.notifyAppChanged(this, info);
        }
    }

    // ---------------------------------------------------------------------------------------
    // selection helpers
    // ---------------------------------------------------------------------------------------

    /**
     * The callers pass app ids (Integer) or the apps themselves.
     */
    protected List<InstalledAppInfo> resolveApps(List items) {
        List<InstalledAppInfo> apps = new ArrayList<>();
        if (items == null) {
            return apps;
        }
        for (Object item : items) {
            if (item instanceof InstalledAppInfo) {
                apps.add((InstalledAppInfo) item);
            } else if (item instanceof Number) {
                InstalledAppInfo info = DatabaseHelper.getInstalledAppInfo(this, Integer.valueOf(((Number) item).intValue()));
                if (info != null) {
                    apps.add(info);
                }
            }
        }
        return apps;
    }

    protected List<Integer> resolveIds(List items) {
        List<Integer> ids = new ArrayList<>();
        for (InstalledAppInfo info : resolveApps(items)) {
            ids.add(info.getId());
        }
        return ids;
    }

    /**
     * Ends the caller's action mode when asked and tells the listener the outcome.
     */
    protected void completeAction(boolean finishActionMode, ResultCallback callback, ProgressListener listener, boolean performed) {
        if (finishActionMode && callback != null) {
            try {
                callback.finish();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in completeAction", e);
            }
        }
        if (listener != null) {
            listener.onFinished(finishActionMode, performed);
        }
    }

    /**
     * Asks for confirmation; cancelling tells the listener that nothing was done.
     */
    protected void confirmAction(String message, final Runnable action, final ProgressListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        action.run();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null) {
                            listener.onFinished(false, false);
                        }
                    }
                })
                .show();
    }

    protected boolean checkSelection(List<InstalledAppInfo> apps, ProgressListener listener) {
        if (apps.isEmpty()) {
            Toast.makeText(this, R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onFinished(false, false);
            }
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // actions on a selection
    // ---------------------------------------------------------------------------------------

    public void toggleHidden(List items, boolean finishActionMode, ResultCallback callback, ProgressListener listener) {
        List<Integer> ids = resolveIds(items);
        DatabaseHelper.toggleBatchActionHide(this, ids);
        AppSettings.notifyNeedRefresh(this);
        Toast.makeText(this, R.string.action_done, Toast.LENGTH_SHORT).show();
        completeAction(finishActionMode, callback, listener, true);
    }

    public boolean toggleFavorites(List items, boolean finishActionMode, ResultCallback callback, ProgressListener listener) {
        List<Integer> ids = resolveIds(items);
        if (ids.isEmpty()) {
            completeAction(finishActionMode, callback, listener, false);
            return false;
        }
        DatabaseHelper.toggleBatchActionFavourite(this, ids);
        AppSettings.notifyNeedRefresh(this);
        AppSettings.notifyShouldRefreshFolders(this);
        completeAction(finishActionMode, callback, listener, true);
        return true;
    }

    public boolean toggleGames(List items, boolean finishActionMode, ResultCallback callback, ProgressListener listener) {
        List<InstalledAppInfo> apps = resolveApps(items);
        if (apps.isEmpty()) {
            completeAction(finishActionMode, callback, listener, false);
            return false;
        }
        for (InstalledAppInfo info : apps) {
            info.setIsGame(!info.isGame());
            DatabaseHelper.updateInstalledAppInfoLight(this, info);
        }
        AppSettings.notifyNeedRefresh(this);
        completeAction(finishActionMode, callback, listener, true);
        return true;
    }

    /**
     * Apps on the blacklist are left out of the usage-based sorting; each one is switched in or
     * out after a confirmation.
     */
    public void confirmBlacklist(List items, final boolean finishActionMode, final ResultCallback callback, final ProgressListener listener) {
        final List<InstalledAppInfo> apps = resolveApps(items);
        if (!checkSelection(apps, listener)) {
            return;
        }
        confirmAction(getString(R.string.confirm_ignore_usage_msg), new Runnable() {
            @Override
            public void run() {
                for (InstalledAppInfo info : apps) {
                    info.setExcludeFromStatsSort(!info.isExcludeFromStatsSort());
                    DatabaseHelper.updateInstalledAppInfoLight(JinaBaseActivity.this, info);
                    Toast.makeText(JinaBaseActivity.this, getString(info.isExcludeFromStatsSort()
                            ? R.string.ignored_sortby_usage : R.string.included_sortby_usage, info.getAppName()), Toast.LENGTH_SHORT).show();
                }
                AppSettings.notifyNeedRefresh(JinaBaseActivity.this);
                completeAction(finishActionMode, callback, listener, true);
            }
        }, listener);
    }

    /**
     * Removes the named tag from the selected apps after a confirmation.
     */
    public void confirmRemoveTag(final String tagName, List items, final boolean finishActionMode, final ResultCallback callback, final ProgressListener listener) {
        final List<InstalledAppInfo> apps = resolveApps(items);
        final PersonalTags tag = tagName != null ? DatabaseHelper.findPersonalTag(this, tagName) : null;
        if (tag == null || !checkSelection(apps, listener)) {
            if (tag == null) {
                completeAction(false, callback, listener, false);
            }
            return;
        }
        confirmAction(getString(R.string.confirm_remove_tag_msg), new Runnable() {
            @Override
            public void run() {
                for (InstalledAppInfo info : apps) {
                    DatabaseHelper.deletePersonalTagFromApp(JinaBaseActivity.this, tag, info);
                }
                AppSettings.notifyShouldRefreshTags(JinaBaseActivity.this);
                AppSettings.notifyNeedRefresh(JinaBaseActivity.this);
                completeAction(finishActionMode, callback, listener, true);
            }
        }, listener);
    }

    /**
     * Enables or disables each selected app, with root, after a confirmation.
     */
    public void setSystemAppsEnabled(List items, final boolean finishActionMode, final ResultCallback callback, final ProgressListener listener) {
        final List<InstalledAppInfo> apps = resolveApps(items);
        if (!checkSelection(apps, listener)) {
            return;
        }
        confirmAction(getString(R.string.are_you_really_sure), new Runnable() {
            @Override
            public void run() {
                boolean done = true;
                for (InstalledAppInfo info : apps) {
                    done &= AppSettings.disableApp(JinaBaseActivity.this, info.isSystemEnabled(JinaBaseActivity.this), info);
                }
                AppSettings.notifyNeedRefresh(JinaBaseActivity.this);
                completeAction(finishActionMode, callback, listener, done);
            }
        }, listener);
    }

    /**
     * Sets the store the apps are said to come from; -1 is unknown.
     */
    public void setOriginCodeForApps(int originCode, List items, boolean finishActionMode, ResultCallback callback, ProgressListener listener) {
        for (InstalledAppInfo info : resolveApps(items)) {
            info.setStoreOriginCode(originCode);
            DatabaseHelper.updateInstalledAppInfoLight(this, info);
        }
        AppSettings.notifyNeedRefresh(this);
        completeAction(finishActionMode, callback, listener, true);
    }

    /**
     * Resets the icons of the selected apps to their own ones, after a confirmation.
     */
    public void resetIcons(List items, final boolean finishActionMode, final ResultCallback callback, final ProgressListener listener) {
        final List<InstalledAppInfo> apps = resolveApps(items);
        if (!checkSelection(apps, listener)) {
            return;
        }
        confirmAction(getString(R.string.confirm_reset_icons), new Runnable() {
            @Override
            public void run() {
                AppDbUtils.resetIconsAsync(JinaBaseActivity.this, new ArrayList<>(apps));
                completeAction(finishActionMode, callback, listener, true);
            }
        }, listener);
    }

    /**
     * Rebuilds the automatic icon of the selected subfolders.
     */
    public void rebuildFolderIcons(List items, boolean finishActionMode, ResultCallback callback, ProgressListener listener) {
        if (items != null) {
            for (Object item : items) {
                if (item instanceof FolderItems && ((FolderItems) item).isFolder()) {
                    Folders folder = ((FolderItems) item).getOrigFolderSafe(this);
                    if (folder != null) {
                        folder.buildAndUpdateAutomaticIcon(this, true);
                    }
                }
            }
        }
        AppSettings.notifyShouldRefreshFolders(this);
        completeAction(finishActionMode, callback, listener, true);
    }

    /**
     * Shares the store links of the selected apps as text.
     */
    public void exportMarketLinks(List items, boolean finishActionMode, ResultCallback callback, ProgressListener listener) {
        List<InstalledAppInfo> apps = resolveApps(items);
        if (!checkSelection(apps, listener)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (InstalledAppInfo info : apps) {
            text.append(info.getAppName()).append("\n").append(info.buildMarketUri()).append("\n\n");
        }
        app.shareAppList(text.toString().trim(), apps.size() == 1 ? apps.get(0).getAppName() : getString(R.string.apps));
        completeAction(finishActionMode, callback, listener, true);
    }

    /**
     * Pins a launcher shortcut for the selected app. Launchers ask to confirm each pin, so only
     * one app can be pinned at a time.
     */
    public void createShortcuts(List items, boolean finishActionMode, ResultCallback callback, ProgressListener listener) {
        List<InstalledAppInfo> apps = resolveApps(items);
        if (!checkSelection(apps, listener)) {
            return;
        }
        if (apps.size() > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Toast.makeText(this, R.string.cannot_create_batch_shortcut, Toast.LENGTH_LONG).show();
            completeAction(false, callback, listener, false);
            return;
        }
        boolean done = false;
        for (InstalledAppInfo info : apps) {
            done |= pinShortcut(info);
        }
        Toast.makeText(this, done ? R.string.shortcut_created_or_replaced : R.string.cannot_create_shortcut, Toast.LENGTH_SHORT).show();
        completeAction(finishActionMode, callback, listener, done);
    }

    protected boolean pinShortcut(InstalledAppInfo info) {
        try {
            if (!ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
                return false;
            }
            Intent launchIntent = AppSettings.buildLaunchIntent(this, info);
            if (launchIntent == null) {
                return false;
            }
            if (launchIntent.getAction() == null) {
                launchIntent.setAction(Intent.ACTION_MAIN);
            }
            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(this, "app_" + info.getId())
                    .setShortLabel(info.getAppName())
                    .setIntent(launchIntent);
            Bitmap icon = info.getAppIconPath() != null ? BitmapFactory.decodeFile(info.getAppIconPath()) : null;
            if (icon != null) {
                builder.setIcon(IconCompat.createWithBitmap(icon));
            } else {
                builder.setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher));
            }
            return ShortcutManagerCompat.requestPinShortcut(this, builder.build(), null);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in createShortcuts", e);
            return false;
        }
    }

    /**
     * Adds the selected apps to the folder, skipping the ones already in it.
     */
    public boolean addAppsToFolder(Folders folder, List items, boolean finishActionMode, ResultCallback callback, ProgressListener listener) {
        List<InstalledAppInfo> apps = resolveApps(items);
        if (folder == null || apps.isEmpty()) {
            completeAction(false, callback, listener, false);
            return false;
        }
        for (InstalledAppInfo info : apps) {
            FolderItems item = new FolderItems(folder, info);
            if (!folder.contains(this, item)) {
                DatabaseHelper.createFolderItem(this, item);
            }
        }
        folder.refreshIconIfNeeded(this);
        AppSettings.notifyShouldRefreshFolder(this, folder.getId(), -1);
        AppSettings.notifyShouldRefreshFolders(this);
        Toast.makeText(this, R.string.action_done, Toast.LENGTH_SHORT).show();
        completeAction(finishActionMode, callback, listener, true);
        return true;
    }

    /**
     * Assigns every tag of the first list to the apps of the second one. For a given app the list
     * is its whole set of tags: the tags left unticked are taken off it.
     */
    public boolean assignAppsToTags(List tagIds, List items, boolean finishActionMode, ResultCallback callback, ProgressListener listener, InstalledAppInfo appInfo) {
        List<Integer> appIds = appInfo != null ? Collections.singletonList(appInfo.getId()) : resolveIds(items);
        if (tagIds == null || (tagIds.isEmpty() && appInfo == null) || appIds.isEmpty()) {
            completeAction(false, callback, listener, false);
            return false;
        }
        List<Integer> kept = new ArrayList<>();
        for (Object tagId : tagIds) {
            PersonalTags tag = tagId instanceof PersonalTags ? (PersonalTags) tagId
                    : DatabaseHelper.getPersonalTag(this, Integer.valueOf(((Number) tagId).intValue()));
            if (tag != null) {
                DatabaseHelper.applyTag(this, appIds, tag);
                kept.add(tag.getId());
            }
        }
        if (appInfo != null) {
            for (PersonalTags tag : appInfo.getTags(this, false)) {
                if (!kept.contains(tag.getId())) {
                    DatabaseHelper.deletePersonalTagFromApp(this, tag.getId(), appInfo.getId());
                }
            }
        }
        AppSettings.notifyShouldRefreshTags(this);
        AppSettings.notifyNeedRefresh(this);
        Toast.makeText(this, R.string.tag_assigned, Toast.LENGTH_SHORT).show();
        completeAction(finishActionMode, callback, listener, true);
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // APK export
    // ---------------------------------------------------------------------------------------

    /**
     * Saves the APKs of the selected apps to the export folder, asking for the storage permission
     * first when it is missing; the export then starts once it is granted.
     */
    public void runActionWithPermission(List items, final boolean finishActionMode, final ResultCallback callback, final ProgressListener listener) {
        final List<InstalledAppInfo> apps = resolveApps(items);
        if (!checkSelection(apps, listener)) {
            return;
        }
        Runnable export = new Runnable() {
            @Override
            public void run() {
                exportApks(apps, finishActionMode, callback, listener);
            }
        };
        if (PermissionHelper.requestStoragePermission(this, REQUEST_STORAGE_PERMISSION, true)) {
            export.run();
        } else {
            pendingPermissionAction = export;
        }
    }

    public void runSingleAction(Integer appId, ProgressListener listener) {
        runActionWithPermission(Collections.singletonList(appId), false, null, listener);
    }

    protected void exportApks(final List<InstalledAppInfo> apps, final boolean finishActionMode, final ResultCallback callback, final ProgressListener listener) {
        if (listener != null) {
            listener.onStarted();
        }
        showProgress(R.string.building_apk_list);
        new AsyncTask<Void, Integer, ArrayList<Uri>>() {
            @Override
            protected ArrayList<Uri> doInBackground(Void... voids) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < apps.size(); i++) {
                    try {
                        String fileName = ApkBackupUtils.backupApk(JinaBaseActivity.this, apps.get(i));
                        Uri uri = fileName != null ? buildExportUri(fileName) : null;
                        if (uri != null) {
                            uris.add(uri);
                        }
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in exportApks, skipping " + apps.get(i).getPackageName(), e);
                    }
                    publishProgress(i + 1, apps.size());
                }
                return uris;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (listener != null) {
                    listener.onProgress(values[0], values[1]);
                }
            }

            @Override
            protected void onPostExecute(ArrayList<Uri> uris) {
                dismissProgress();
                completeAction(finishActionMode, callback, listener, !uris.isEmpty());
                if (uris.isEmpty()) {
                    Toast.makeText(JinaBaseActivity.this, R.string.unable_backup_apk, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(JinaBaseActivity.this, R.string.exported_succesfully, Toast.LENGTH_SHORT).show();
                AppSettings.notifyNeedRefresh(JinaBaseActivity.this);
                new ExportShareRunnable(JinaBaseActivity.this, true, uris, apps).run();
            }
        }.execute();
    }

    /**
     * The shareable uri of a file saved in the export folder.
     */
    protected Uri buildExportUri(String fileName) {
        if (AppFileUtils.isContentUriString(PrefsManager.exportPath)) {
            DocumentFile exported = DocumentFile.fromTreeUri(this, Uri.parse(PrefsManager.exportPath)).findFile(fileName);
            return exported != null ? exported.getUri() : null;
        }
        File file = new File(PrefsManager.exportPath, fileName);
        try {
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            return Uri.fromFile(file);
        }
    }

    // ---------------------------------------------------------------------------------------
    // uninstall
    // ---------------------------------------------------------------------------------------

    /**
     * False while an earlier batch uninstall is still being prepared.
     */
    public boolean canUninstallApps() {
        return !uninstallInProgress;
    }

    /**
     * Asks how to uninstall: the callback gets whether to save the APK first, whether to keep
     * monitoring the app's updates, and whether to uninstall with root. The last two are offered
     * only when available. appInfo, when given, names the single app.
     */
    public void showUninstallOptions(Activity activity, final ConfirmCallback callback, InstalledAppInfo appInfo) {
        LinearLayout options = new LinearLayout(activity);
        options.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        options.setPadding(padding, padding / 2, padding, 0);

        final CheckBox saveApk = new CheckBox(activity);
        saveApk.setText(R.string.uninstall_save_apk);
        options.addView(saveApk);

        final CheckBox keepMonitoring = new CheckBox(activity);
        keepMonitoring.setText(R.string.uninstall_keep_monitoring);
        if (ChangelogHelper.isChangelogEnabled()) {
            options.addView(keepMonitoring);
        }

        final CheckBox useRoot = new CheckBox(activity);
        useRoot.setText(R.string.uninstall_with_root);
        if (RootShell.isRootAvailable()) {
            options.addView(useRoot);
        }

        new AlertDialog.Builder(activity)
                .setTitle(appInfo != null ? getString(R.string.uninstall_app) + " " + appInfo.getAppName() : getString(R.string.uninstall_app))
                .setView(options)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onConfirm(saveApk.isChecked(), keepMonitoring.isChecked(), useRoot.isChecked());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks for the options, then saves the APK when requested and uninstalls the app.
     */
    public void uninstallAppWithConfirm(InstalledAppInfo appInfo, Activity activity) {
        if (appInfo == null) {
            showGenericError();
            return;
        }
        showUninstallOptions(activity, new SaveApkCallback(this, false, appInfo, true, activity), appInfo);
    }

    /**
     * Starts the system uninstall of the app (ACTION_DELETE), which asks the user to confirm.
     */
    public void startUninstallIntent(InstalledAppInfo appInfo, Activity activity) {
        AppSettings.uninstallApp(activity != null ? activity : this, appInfo.getPackageName());
    }

    /**
     * Uninstalls the selected apps. The APKs are saved first when saveApk is set, and the apps
     * stay monitored for updates when keepMonitoring is set. With useRoot and root available the
     * apps are removed silently, otherwise the system asks for each one. onDone runs once all the
     * requests are made.
     */
    public void uninstallApps(List items, final boolean saveApk, final boolean keepMonitoring, final boolean useRoot, final Runnable onDone) {
        final List<InstalledAppInfo> apps = resolveApps(items);
        if (apps.isEmpty()) {
            return;
        }
        uninstallInProgress = true;
        if (saveApk) {
            showProgress(R.string.please_wait);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (InstalledAppInfo info : apps) {
                    if (keepMonitoring) {
                        ChangelogHelper.checkInstalledChangelog(info, true, false);
                    }
                    if (saveApk) {
                        try {
                            ApkBackupUtils.backupApk(JinaBaseActivity.this, info);
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in uninstallApps, backup of " + info.getPackageName(), e);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissProgress();
                boolean rootMode = useRoot && RootShell.isRootAvailable();
                for (InstalledAppInfo info : apps) {
                    try {
                        if (rootMode) {
                            AppSettings.uninstallAppAsRoot(JinaBaseActivity.this, info);
                        } else {
                            startUninstallIntent(info, JinaBaseActivity.this);
                        }
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in uninstallApps", e);
                        Toast.makeText(JinaBaseActivity.this, R.string.unable_uninstall, Toast.LENGTH_SHORT).show();
                    }
                }
                uninstallInProgress = false;
                if (onDone != null) {
                    onDone.run();
                }
            }
        }.execute();
    }
}
