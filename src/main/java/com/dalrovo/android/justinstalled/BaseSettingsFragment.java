/*
 * Abstract base for preference pages that attaches click handlers to preferences looked up by key
 * and reacts to stored-preference changes. Each change first reloads every PrefsManager value,
 * then pushes the effect of that key to other screens or opens a confirmation dialog.
 * bindPreferenceListeners runs on category attach, view creation and resume; absent keys are
 * skipped, so repeated runs only replace the handlers. The title and theme attributes survive
 * recreation through the saved-state bundle. The context field is only read here, so a subclass
 * must assign it before change callbacks, toasts or dialogs use it.
 */
package com.dalrovo.android.justinstalled;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.scraping.ChangelogScraper;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ExportStorage;
import com.dalrovo.android.justinstalled.utils.ProCheck;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.sa90.onepreference.widgets.CustomPreferenceCategory;

import interfaces.ActivityHost;
import logging.LogTags;
import app.folders.PermissionHelper;
import fragments.HeaderPageFragment;

public abstract class BaseSettingsFragment extends HeaderPageFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used for toasts and local broadcasts; never assigned in this class.
     */
    protected Context context;
    protected boolean initialized = false;
    /**
     * Set by bindPreferenceListeners only when a "user_lang" preference exists;
     * updateUserLangSummary relies on it and catches the failure if it is still null.
     */
    protected ListPreference userLangPreference;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected CharSequence title;
    /**
     * Display names, matched to langValues by index: "Default" at index 0 pairs with "00",
     * "Deutsch" at index 2 with "de", and so on. Both arrays must keep the same length and order.
     */
    protected CharSequence[] langEntries = new CharSequence[]{"Default", "English", "Deutsch", "Français", "Magyar",
            "Italiano", "Dutch", "Portuguese", "عَرَبيْ", "中文 (简体)", "漢語", "Español", "Pусский", "греческий", "زبان فارسی", "Polski", "Türk"};
    /**
     * Stored codes for "user_lang"; "00" is the value that means the default language.
     */
    protected CharSequence[] langValues = new CharSequence[]{"00", "en", "de", "fr", "hu", "it", "nl", "pt", "ar", "zh", "zh_rTW", "es", "ru", "el", "fa", "pl", "tr"};

    /**
     * Binds again here because preferences looked up by key may only exist once the category is
     * attached.
     */
    @Override
    public void onCategoryAttached(@NonNull CustomPreferenceCategory category) {
        super.onCategoryAttached(category);
        bindPreferenceListeners();
    }

    @Override
    public Context getContext() {
        // From API 23 the framework supplies a context; below that the hosting activity is
        // returned instead, which may be null when detached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return super.getContext();
        } else {
            return this.getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bindPreferenceListeners();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The title is stored as a plain String under "mTitle"; restoreTitleState casts it back.
        super.onSaveInstanceState(outState);
        if (this.title != null) {
            outState.putSerializable("mTitle", title.toString());
        }
        if ( themeAttributes != null) {
            outState.putParcelable("mThemeAttributes", themeAttributes);
        }
    }

    /**
     * Every change reloads all PrefsManager statics first, so later checks read the new values
     * (analyticsOptIn, foldersDefaultSortBy, showTagManagement).
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefName) {
        PrefsManager.reloadPreferences(context);
        if ("analytics_opt_in".equals(prefName)){
            JustInstalledApplication.toggleAnalytics(PrefsManager.analyticsOptIn);
        }
        // Any default-filter key notifies listeners, then refreshes the side bar and folder
        // screens if they exist. Each refresh reloads search filters in its own try block, so a
        // failure in one still lets the other run.
        if ("include_hidden".equals(prefName) || "includeSystemApps".equals(prefName)
                || "launchable_only".equals(prefName) || "favorites_on_top".equals(prefName)
                || "include_uninstalled".equals(prefName) || "include_backedup".equals(prefName)) {
            AppSettings.notifyDefFiltersChanged(getContext());
            try {
                if (SideBarActivity.instance != null) {
                    PrefsManager.loadSearchFilters(getContext());
                    SideBarActivity.instance.refreshAppList();
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e);
            }
            try {
                if (FolderActivity.getInstance() != null) {
                    PrefsManager.loadSearchFilters(getContext());
                    FolderActivity.getInstance().notifyFragmentResume();
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e);
            }
        }

        if ("use_bkg_image".equals(prefName)) {
            if (JinaMainActivity.getInstance() != null) {
                JinaMainActivity.getInstance().restoreBackground();
            }
        }

        if ("apk_notification_interval".equals(prefName)) {
            // Reschedules update checks so a new interval takes effect.
            ChangelogScraper.scheduleUpdateChecks(getContext(), false);
        }

        if ("folders_default_sortby".equals(prefName)) {
            try {
                // Asks whether the new default sort should also be applied to folders that already
                // exist.
                showApplyFolderSortDialog(PrefsManager.foldersDefaultSortBy);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e);
            }
        }

        if ("disable_auto_tags".equals(prefName)){
            AppSettings.notifyShouldRefreshTags(getContext());
        }

        if ("show_tag_management".equals(prefName)) {
            // Hiding tag management also clears "tags_view_as_default", both in storage and in the
            // static field, so the tags view does not stay the default while its management is
            // hidden.
            if (!PrefsManager.showTagManagement &&
                    PrefsManager.tagsViewAsDefault) {
                PrefsManager.savePref(getContext(), "tags_view_as_default", Boolean.FALSE);
                PrefsManager.tagsViewAsDefault = false;
            }
        }

        if ("manage_work_profile".equals(prefName)){
            // Limited to SettingsCommonActivity because the dialog's OK handler casts the activity
            // to that type.
            if (getActivity() instanceof SettingsCommonActivity) {
                showRefreshDatabaseDialog();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPreferenceListeners();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The restored title is pushed to the action bar only while the fragment is attached.
        restoreTitleState(savedInstanceState);
        if (title != null && this.isAdded()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    protected void restoreTitleState(Bundle savedInstanceState) {
        // Theme attributes are read only when a saved title exists.
        if (savedInstanceState != null && savedInstanceState.getSerializable("mTitle") != null) {
            title = (String) savedInstanceState.getSerializable("mTitle");
            themeAttributes = (ThemeUtils.ThemeAttributes) savedInstanceState.getParcelable("mThemeAttributes");
        }
    }

    /**
     * Linear search of langValues. Example: "de" matches index 2 and returns "Deutsch"; a code not
     * in the array returns null.
     */
    protected String getLanguageName(String language) {
        int i = 0;
        while (true) {
            if (i >= langValues.length) {
                return null;
            }
            if (AppUtils.equals(langValues[i].toString(), language)) {
                return langEntries[i].toString();
            }
            i++;
        }
    }

    protected void setupLanguageEntries(ListPreference listPreference) {
        listPreference.setEntryValues(langValues);
        listPreference.setEntries(langEntries);
    }

    /**
     * The path summary shows the readable export path only with storage permission; otherwise it
     * prompts the user to grant it. Reset is disabled when the current path already equals the
     * default export folder.
     */
    protected void updateExportPathSummary() {
        Preference exportPathPreference = findPreference("export_path");
        if (exportPathPreference != null) {
            if (PermissionHelper.hasStoragePermission(getContext())) {
                exportPathPreference.setSummary(AppUtils.buildReadableExportPath(getContext(), PrefsManager.exportPath));
            } else {
                exportPathPreference.setSummary(getString(R.string.press_to_grant_write_permission));
            }
        }

        Preference resetPathPreference = findPreference("reset_export_path");
        if (resetPathPreference != null) {
            if (AppUtils.equals(PrefsManager.exportPath, ExportStorage.getDefaultApkExportFolder().getAbsolutePath())) {
                resetPathPreference.setEnabled(false);
            } else {
                resetPathPreference.setEnabled(true);
            }
        }
    }

    protected void hideAutoBackupPreference() {
        // When the auto-backup feature check is off, "pro_auto_backup" is removed from its
        // category; nothing happens if either preference is absent.
        if (!ProCheck.isCheckEnabled(JustInstalledApplication.Feature.AUTO_BACKUP)) {
            PreferenceGroup prefGroup = (PreferenceGroup) findPreference("default_settings_category");
            if (prefGroup != null && findPreference("pro_auto_backup") != null) {
                prefGroup.removePreference(findPreference("pro_auto_backup"));
            }
        }
    }

    protected void updateUsageStatsPreference() {
        Preference usageStatsPreference = findPreference("usage_stats_permission");
        if (usageStatsPreference != null) {
            // The summary is always the "off" text. While permission is missing, a click opens the
            // system Usage Access screen; once it is granted, the item is disabled and its handler
            // cleared.
            usageStatsPreference.setSummary(R.string.usage_stats_summary_off);
            if (PermissionHelper.hasUsageStatsPermission(getContext())) {
                usageStatsPreference.setEnabled(false);
                usageStatsPreference.setOnPreferenceClickListener(null);
            } else {
                usageStatsPreference.setEnabled(true);
                usageStatsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent requestIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                        try {
                            // Request code 0. If no activity can handle the intent, the exception
                            // is logged and a toast says the stats are unavailable; the click is
                            // consumed either way.
                            startActivityForResult(requestIntent, 0);
                            return true;
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in onPreferenceClick", e);
                            Toast.makeText(context, (int) R.string.system_stats_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                });
            }
        }
    }

    /**
     * Each preference is wired only if present. The user_lang list also gets its entries and
     * summary refreshed, and the usage-stats item is updated at the end.
     */
    protected void bindPreferenceListeners() {
        if (findPreference("user_lang") != null) {
            userLangPreference = (ListPreference) findPreference("user_lang");
            userLangPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    // Returning false lets the list open its picker normally. While the app list
                    // is loading or scraping is running, the click is consumed and a wait toast
                    // shown instead.
                    if (!PrefsManager.appListLoading && !PrefsManager.scrapeRunning) {
                        return false;
                    }
                    Toast.makeText(context, (int) R.string.please_wait_app_analysis, Toast.LENGTH_LONG).show();
                    return true;
                }
            });
            setupLanguageEntries(userLangPreference);
            updateUserLangSummary();
        }

        Preference resetExportPathPreference = findPreference("reset_export_path");
        if (resetExportPathPreference != null) {
            resetExportPathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    // Resets the static field and the stored pref to the default folder, which
                    // makes updateExportPathSummary disable this item on its next run.
                    PrefsManager.exportPath = ExportStorage.getDefaultApkExportFolder().getAbsolutePath();
                    PrefsManager.savePref(getContext(), "export_path", PrefsManager.exportPath);
                    return true;
                }
            });
        }

        Preference exportPathPreference = findPreference("export_path");
        if (exportPathPreference != null) {
            exportPathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    // Folder picking is delegated to the host's theme helper; the click is
                    // consumed even when the host is not an ActivityHost.
                    if (BaseSettingsFragment.this.getActivity() != null && (BaseSettingsFragment.this.getActivity() instanceof ActivityHost)) {
                        ((ActivityHost) getActivity()).getThemeHelper().onChooseExportFolderClick(null);
                        return true;
                    }
                    return true;
                }
            });
        }

        Preference bkgImageUri = findPreference("bkg_image_uri");
        if (bkgImageUri != null) {
            bkgImageUri.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    // Request code 96. The drawer is refreshed only when requestPermission returns
                    // true and the host is a JinaBaseActivity.
                    if (PermissionHelper.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 96, true)
                            && getActivity() != null && (getActivity() instanceof JinaBaseActivity)) {
                        ((JinaBaseActivity) getActivity()).refreshDrawer();
                    }
                    return true;
                }
            });
        }

        updateUsageStatsPreference();
    }

    @SuppressLint("WrongConstant")
    protected void showApplyFolderSortDialog(final int sortBy) {
        // Touches outside the dialog do not dismiss it. Buttons -1 and -2 are the positive and
        // negative dialog buttons.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.apply_to_existing_folders).setMessage(R.string.apply_to_existing_folders_msg).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(-1, getString(R.string.ok), new DialogInterface.OnClickListener() {

            @SuppressLint({"WrongConstant"})
            public void onClick(DialogInterface dialog, int which) {
                // Applies the order to every folder in the background, then on the main thread
                // shows a toast and broadcasts "MOBEE_CLOSE_ALL_FOLDERS" so open folders close.
                new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // sortBy is the stored list index; sortOrderFromIndex turns it into the
                        // order value.
                        FolderSettings.applySortOrderToAll(getContext(), PrefsManager.sortOrderFromIndex(sortBy));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        Toast.makeText(context, R.string.action_done, Toast.LENGTH_SHORT).show();
                        Intent broadcast = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                    }
                }.execute();
                dialog.dismiss();
            }
        });
        alertDialog.setButton(-2, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void showRefreshDatabaseDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.refresh_db_title).create();
        alertDialog.setCanceledOnTouchOutside(false);
        // OK triggers the host activity's database refresh; the caller has already checked that
        // the host is a SettingsCommonActivity.
        alertDialog.setButton(-1, getString(R.string.ok), new DialogInterface.OnClickListener() {

            @SuppressLint({"WrongConstant"})
            public void onClick(DialogInterface dialog, int which) {
                ((SettingsCommonActivity) getActivity()).refreshDatabase();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    protected void updateUserLangSummary() {
        String currentLang;
        try {
            // "00" shows just its name ("Default"); other codes show the name and the code, e.g.
            // "Deutsch - de". Any exception, such as a missing list preference, is only logged.
            currentLang = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_lang", "00");
            if (AppUtils.equals(currentLang, "00")) {
                userLangPreference.setSummary(getLanguageName(currentLang));
            } else {
                userLangPreference.setSummary(getLanguageName(currentLang) + " - " + currentLang);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in updateUserLangSummary", e);
        }
    }
}
