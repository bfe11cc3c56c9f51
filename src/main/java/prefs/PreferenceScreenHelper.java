/*
 * Lets preference code look up or test preferences by key, and add, remove, show or hide
 * CustomPreferenceCategory sections on the hosting screen.
 */
package prefs;

import android.preference.Preference;

import com.sa90.onepreference.widgets.CustomPreferenceCategory;

/**
 * Helper interface per gestione preference screen
 */
public interface PreferenceScreenHelper {
    Preference findPreference(String key);
    boolean hasPreference(String key);
    void addCategory(CustomPreferenceCategory category);
    void removeCategory(CustomPreferenceCategory category);
    void showCategory(CustomPreferenceCategory category);
    void hideCategory(CustomPreferenceCategory category);
}
