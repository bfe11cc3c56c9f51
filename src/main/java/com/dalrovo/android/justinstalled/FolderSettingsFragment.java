/*
 * Folder settings page that loads pref_folder unless preferencesResId is already set, and listens
 * to stored-preference changes from onActivityCreated until onDestroy. After the base handling, it
 * offers a restart into FolderActivity on the current folder when the language settings change. It
 * also mirrors the speed-dial flag to the drawer and closes open folders, clears nested close when
 * inner navigation is on, and reapplies toolbar colours. On resume it refreshes the usage-stats
 * and export-path items.
 */
package com.dalrovo.android.justinstalled;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import logging.LogTags;

/**
 * Settings fragment for folders.
 */
public class FolderSettingsFragment extends BaseSettingsFragment {

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept because the instance is retained across activity
        // recreation.
        context = getActivity().getApplicationContext();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A preset id is kept; the default is assigned before super.onCreate runs.
        if (preferencesResId == 0){
            preferencesResId = R.xml.pref_folder;
        }
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        hideAutoBackupPreference();
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering is wrapped because the preference manager may be unavailable at this
            // point; failures are only logged.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onDestroy", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUsageStatsPreference();
        updateExportPathSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefName) {
        // The base call runs first so PrefsManager values, such as foldersInnerNavigation, are
        // current for the checks below.
        super.onSharedPreferenceChanged(sharedPreferences, prefName);
        Log.d(LogTags.TAG, String.format("FragSettingsFolders.onSharedPreferenceChanged: %s", prefName));

        if ("force_english".equals(prefName)) {
            Intent restartIntent = new Intent(context, FolderActivity.class);
            // The restart intent carries the current folder id so FolderActivity reopens the same
            // folder.
            restartIntent.putExtra("FOLDER_ID", FolderActivity.currentFolderId);
            if (getActivity() instanceof BaseThemedActivity) {
                ((BaseThemedActivity) getActivity()).showRestartDialog(restartIntent);
            }
        }

        if ("user_lang".equals(prefName)) {
            updateUserLangSummary();
            String userLang = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_lang", "00");
            // "00" means no explicit language, so the default locale is looked up before the
            // restart dialog is offered.
            if (AppUtils.equals(userLang,"00")) {
                LocaleHelper.getDefaultLanguage(getContext());
            }

            Intent restartIntent = new Intent(context, FolderActivity.class);
            restartIntent.putExtra("FOLDER_ID", FolderActivity.currentFolderId);
            if (getActivity() instanceof BaseThemedActivity) {
                ((BaseThemedActivity) getActivity()).showRestartDialog(restartIntent);
            }
        }

        if ("export_path".equals(prefName)) {
            Preference prefExportPath = findPreference(prefName);
            // The summary is set directly; this handler assumes the "export_path" preference
            // exists on this page.
            prefExportPath.setSummary(AppUtils.buildReadableExportPath(getContext(), PrefsManager.exportPath));
        }

        //Se si attiva/disattiva la modalità speed dial per la drawer, forziamo la chiusura
        if ("folder_use_speed_dial".equals(prefName)) {
            // The drawer speed-dial key copies the folder value, then a broadcast closes all open
            // folders.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("drawer_use_speed_dial", sharedPreferences.getBoolean("folder_use_speed_dial", false));
            editor.apply();
            Intent intent = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        //Se si usa la navigazione interna e' preferibile usare MenuClose
        if ("folders_inner_navigation".equals(prefName)) {
            // Turning inner navigation on forces "nestedFoldersClose" to false; turning it off
            // leaves that key as it is.
            if (PrefsManager.foldersInnerNavigation) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("nestedFoldersClose", false);
                editor.apply();
            }
        }

        if ("folders_bottombar_high_visible".equals(prefName)) {
            if (FolderActivity.getInstance() != null) {
                FolderActivity.getInstance().applyToolbarColorPrefs(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The theme background is applied only when theme attributes were restored and the view
        // exists.
        if (getView() != null && this.themeAttributes != null) {
            getView().setBackgroundColor(themeAttributes != null ?
                    themeAttributes.defaultBackgroundSolid : ThemeUtils.defaultBackgroundSolid);
        }
    }
}
