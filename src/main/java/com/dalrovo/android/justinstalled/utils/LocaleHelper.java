/*
 * Applies a language to a Context and can store it in the default SharedPreferences under
 * SELECTED_LANGUAGE. The wrap methods read the stored language, falling back to a supplied or
 * system language, and return a Context whose resources use it. On Android O and later a new
 * configuration context is returned; on older versions the existing resources are updated in place
 * and the same context comes back. Both paths also change the process-wide default Locale, keeping
 * its country.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

import logging.LogTags;

public abstract class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";
    private static final String DEFAULT_LANGUAGE = "Locale.Helper.Default.Language";

    /**
     * Returns the stored language, or defaultLanguage when none was saved.
     */
    private static String getPersistedLanguage(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String language = preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
        return language;
    }

    /**
     * Errors are logged and the unchanged context is returned, so callers always get a usable
     * context.
     */
    public static Context wrapWithSystemLocale(Context context) {
        try {
            String defaultLang = Locale.getDefault().getLanguage();
            String language = getPersistedLanguage(context, defaultLang);

            context = setLocale(context, language, false);

        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onAttach", e);
        }
        return context;
    }

    public static Context wrapWithLocale(Context context, String defaultLang) {
        try {
            String language = getPersistedLanguage(context, defaultLang);

            context = setLocale(context, language, false);

        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onAttach", e);
        }
        return context;
    }

    private static void persistLanguage(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SELECTED_LANGUAGE, language);
        editor.commit();
    }

    /**
     * Clears both keys with a synchronous commit, so the read below finds no DEFAULT_LANGUAGE and
     * returns the default Locale's language. Because setLocale changes that default, this is the
     * most recently applied language in the process, not necessarily the device's. Later wrap
     * calls fall back to their default argument.
     */
    public static String getDefaultLanguage(Context context) {
        SharedPreferences  defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.remove(DEFAULT_LANGUAGE);
        editor.remove(SELECTED_LANGUAGE);
        editor.commit();
        return defaultPrefs.getString(DEFAULT_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static Context setLocaleAndPersist(Context context, String language) {
        return setLocale(context, language, true);
    }

    /**
     * Persists before applying, so the choice is stored even if applying then fails.
     */
    public static Context setLocale(final Context context, final String language, final boolean persist) {
        try {
            if (persist) {
                persistLanguage(context, language);
            }

            Context referenceContext;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                referenceContext = updateConfigurationContext(context, language);
            } else {
                referenceContext = updateLegacyLocale(context, language);
            }
            return referenceContext;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in setLocale", e);
        }
        return context;
    }

    private static Context updateConfigurationContext(final Context context, final String language) {
        // Keeps the current default country: language "fr" with a US default gives fr_US.
        Locale locale = new Locale(language, Locale.getDefault().getCountry());
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // Taking the layout direction from the locale mirrors layouts for right-to-left languages.
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }

    private static Context updateLegacyLocale(final Context context, final String language) {
        Locale locale = new Locale(language, Locale.getDefault().getCountry());
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        // Changes these resources in place, so the same context is returned.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
