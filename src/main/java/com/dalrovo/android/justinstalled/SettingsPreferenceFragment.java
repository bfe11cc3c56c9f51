/*
 * Shared base for the app's settings screens. It fills the language list preference from two
 * parallel arrays and keeps its summary up to date. It also wires click handlers for the export
 * path and background image preferences. When any shared preference changes, it reloads
 * PrefsManager and then refreshes whichever list screens are open. The title and theme attributes
 * given through the setters are saved with the instance state. They are read back in
 * onViewStateRestored, which also shows the title on the action bar.
 */
package com.dalrovo.android.justinstalled;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import logging.LogTags;

import app.folders.PermissionHelper;
import preferences.BasePreferenceFragment;

public abstract class SettingsPreferenceFragment extends BasePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read by onSharedPreferenceChanged and by the wait toast in the language click listener; this
     * class does not assign it.
     */
    protected Context context;
    /**
     * Saved under "mThemeAttributes" and read back by restoreState.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;
    /**
     * Saved as a String under "mTitle"; once state is restored, it is shown on the action bar.
     */
    protected CharSequence title ;

    /**
     * Assigned in onViewCreated only when the screen has a "user_lang" preference;
     * updateLanguageSummary dereferences it, so it must run after that lookup.
     */
    protected ListPreference languagePreference;

    protected boolean pending = false;

    /**
     * The stored code defaults to "00" when unset. For "00" the summary is the bare name
     * ("Default"); any other code gets the name plus the code, e.g. "de" gives "Deutsch - de". A
     * code missing from languageCodes yields "null - xx", because findLanguageName returns null
     * and concatenation prints it.
     */
    protected void updateLanguageSummary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String userLang = prefs.getString("user_lang", "00");
        if (AppUtils.equals(userLang, "00"))
            languagePreference .setSummary(findLanguageName(userLang));
        else
            languagePreference .setSummary(findLanguageName(userLang) + " - "+userLang);
    }
    /**
     * Indexed in parallel with languageCodes, so entry i labels code i; both arrays must keep the
     * same length (17) and order.
     */
    protected CharSequence languageNames[] = {"Default", "English", "Deutsch", "Français", "Magyar", "Italiano", "Dutch", "Portuguese", "\u0639\u064e\u0631\u064e\u0628\u064a\u0652", "中文 (简体)", "漢語", "Español", "Pусский", "греческий", "زبان فارسی", "Polski", "Türk"};
    /**
     * These are the values stored for "user_lang"; "00" maps to the "Default" entry.
     */
    protected CharSequence languageCodes[] = {"00", "en", "de", "fr", "hu", "it", "nl", "pt", "ar", "zh", "zh_rTW", "es","ru", "el", "fa", "pl", "tr"};

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so the summary follows the current PrefsManager.exportPath
        // value.
        Preference exportPath = findPreference("export_path");
        if (exportPath!=null) {
            exportPath.setSummary(PrefsManager.exportPath);
        }

        Preference bkgImagePref = findPreference("bkg_image_uri");
        if (bkgImagePref != null) {
            // Returning true marks the click as handled in every case; the drawer refresh happens
            // only when requestPermission returns true and the host is a JinaBaseActivity.
            bkgImagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (PermissionHelper.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 96, true)) {
                        if (getActivity() != null && (getActivity() instanceof JinaBaseActivity)) {
                            ((JinaBaseActivity)getActivity()).refreshDrawer();
                        }
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The title is stored as a String so that restoreState can cast it back without loss.
        if (title != null) {
            outState.putSerializable("mTitle", title.toString());
        }
        if (themeAttributes != null) {
            outState.putParcelable("mThemeAttributes", themeAttributes);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloading first means every branch below reads fresh PrefsManager values, e.g.
        // analyticsOptIn for the analytics toggle.
        PrefsManager.reloadPreferences(context);
        if ("analytics_opt_in".equals(key)) {
            JustInstalledApplication.toggleAnalytics(PrefsManager.analyticsOptIn);
        }
        // Any of these five keys changes the default app filters. Listeners are notified, then
        // each open list screen reloads its search filters and refreshes.
        if ("include_hidden".equals(key) || "includeSystemApps".equals(key) ||
                "launchable_only".equals(key) || "favorites_on_top".equals(key) ||
                "include_uninstalled".equals(key)) {
            AppSettings.notifyDefFiltersChanged(getContext());

            // Each screen is refreshed in its own try block, so a failure in the sidebar refresh
            // is logged and does not stop the folder screen refresh.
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

        if ("use_bkg_image".equals(key)) {
            if (JinaMainActivity.getInstance() != null) {
                JinaMainActivity.getInstance().restoreBackground();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Not every settings screen has the language preference; without it, languagePreference
        // stays null and no summary is set.
        if (findPreference("user_lang") != null) {
            languagePreference = (ListPreference) findPreference("user_lang");
            languagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // While app analysis or list loading is running, the click is consumed and a
                    // toast is shown, so the list dialog stays closed. Returning false lets the
                    // ListPreference open its dialog as usual.
                    if (PrefsManager.scrapeRunning || PrefsManager.appListLoading) {
                        Toast.makeText(context, R.string.please_wait_app_analysis, Toast.LENGTH_LONG).show();
                    } else {
                        return false;
                    }
                    return true;
                }
            });
            setLanguageEntries(languagePreference);

            updateLanguageSummary();
        }

        Preference exportPath = findPreference("export_path");
        if (exportPath!=null) {
            exportPath.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (getActivity() != null && (getActivity() instanceof JinaBaseActivity)) {
                        ((JinaBaseActivity)getActivity()).showChooser(null);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // State is restored before the title is applied, so a title saved before recreation is the
        // one shown.
        restoreState(savedInstanceState);

        // isAdded guards getActivity(); the cast expects the host to be an AppCompatActivity with
        // a support action bar.
        if (title != null && isAdded()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    protected void restoreState(Bundle savedInstanceState) {
        // Both fields are restored only when a title was saved; if no theme attributes were
        // stored, themeAttributes becomes null.
        if (savedInstanceState != null && savedInstanceState.getSerializable("mTitle") != null) {
            title = (String) savedInstanceState.getSerializable("mTitle");
            themeAttributes = (ThemeUtils.ThemeAttributes) savedInstanceState.getParcelable("mThemeAttributes");
        }
    }

    /**
     * Linear search of languageCodes that returns the name at the same index, or null if the code
     * is not listed.
     */
    protected String findLanguageName(String langCode) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (AppUtils.equals(languageCodes[i].toString(), langCode)) {
                return languageNames[i].toString();
            }
        }
        return null;
    }

    protected void setLanguageEntries(ListPreference lp) {
        lp.setEntryValues(languageCodes);
        lp.setEntries(languageNames);
    }

    /**
     * The values set here are kept across recreation through onSaveInstanceState.
     */
    public void setThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }
}
