/*
 * Drawer settings screen that reacts to each changed preference by restarting the drawer service,
 * refreshing or recreating the main activity, toggling notifications, or offering an app restart.
 * It listens for changes from onActivityCreated until onDestroy, and onSharedPreferenceChanged
 * dispatches on the key name. Most branches read PrefsManager static fields for the new value, so
 * those fields must already hold it when the handler runs. Choosing a custom drawer icon starts a
 * picker activity, and its result comes back through onActivityResult with request code 301.
 */
package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.DrawerEverywhereService;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.SearchUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.sql.SQLException;

import app.folders.NotificationHelper;
import app.folders.PermissionHelper;
import logging.LogTags;

public class DrawerPreferenceFragment extends BaseSettingsFragment {

    /**
     * Keeps the application context for later branches and starts listening; the listener is
     * removed in onDestroy.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        context = getActivity().getApplicationContext();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 301 is the request code passed to startActivityForResult when the custom icon option is
        // turned on.
        if (requestCode == 301) {
            Log.d(LogTags.TAG, "onActivityResult: ");
            // With no result data, for example when the picker is cancelled, the custom icon flag
            // is switched back off in storage and in memory, and the running service is left as it
            // is.
            if (data == null || data.getExtras() == null) {
                PrefsManager.savePref(getContext(), "drawer_everywhere_custom_icon", Boolean.valueOf(false));
                PrefsManager.drawerEverywhereCustomIcon = false;
                return;
            }
            // The picked bitmap from the "icon" extra is saved as a custom icon named "drw_every",
            // and the returned path is stored in both the preferences and PrefsManager.
            String str = AppDbUtils.saveIconBitmap(getContext(), (Bitmap) data.getExtras().getParcelable("icon"), AppDbUtils.IconCategory.CUSTOM, "drw_every");
            PrefsManager.savePref(getContext(), "drawer_everywhere_custom_icon_path", str);
            PrefsManager.drawerEverywhereCustomIconPath = str;
            // The service is stopped and started again so that it picks up the new icon path.
            DrawerEverywhereService.stopDrawerService();
            JustInstalledApplication.getInstance().startDrawerService();
        }
    }

    public void onCreate(Bundle bundle) {
        // The default layout is used only when nothing was set earlier, and it is assigned before
        // super.onCreate so it is in place for the base setup.
        if (preferencesResId == 0) {
            preferencesResId = R.xml.pref_drawer;
        }
        super.onCreate(bundle);
        setRetainInstance(true);
        hideAutoBackupPreference();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A failure to unregister is logged instead of crashing teardown.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onDestroy", e);
        }
    }

    public void onResume() {
        super.onResume();
        updateExportPathSummary();
        // Recomputed on every resume so the option follows the current screen: disabled on short
        // screens, enabled otherwise.
        Preference findPreference = findPreference("letterbar_to_right");
        if (findPreference != null) {
            if (AppSettings.isShortScreen(getContext())) {
                findPreference.setEnabled(false);
            } else {
                findPreference.setEnabled(true);
            }
        }
        updateUsageStatsPreference();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        super.onSharedPreferenceChanged(sharedPreferences, str);
        // The two long-press options exclude each other. Turning one on unchecks the other, which
        // fires another change with a false value, so neither branch matches again and there is no
        // loop.
        if ("custom_long_press".equals(str) && sharedPreferences.getBoolean("custom_long_press", false) && findPreference("custom_long_press_more") != null) {
            ((CheckBoxPreference) findPreference("custom_long_press_more")).setChecked(false);
        } else if ("custom_long_press_more".equals(str) && sharedPreferences.getBoolean("custom_long_press_more", false) && findPreference("custom_long_press") != null) {
            ((CheckBoxPreference) findPreference("custom_long_press")).setChecked(false);
        }
        // Below Android O this setting directly hides or shows the service notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && "hide_persistent_notification".equals(str)) {
            if (PrefsManager.hidePersistentNotification) {
                NotificationHelper.cancelSettingsWarning(getContext());
            } else {
                NotificationHelper.showServiceNotification(getContext(), getString(R.string.apps_finder), R.drawable.icon_sidebar_notification);
            }
        }
        // Turning this on requests notification permission, then may start the drawer. Turning it
        // off stops the drawer service.
        if ("drawer_overlay_service_status".equals(str)) {
            if (PrefsManager.drawerOverlayServiceStatus) {
                Context context2 = this.context;
                if (context2 instanceof Activity) {
                    PermissionHelper.requestNotificationPermissionWithDialog((Activity) context2, 103, true, true);
                } else {
                    try {
                        PermissionHelper.hasNotificationPermission(context2);
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e);
                    }
                }
                // The drawer service is started only when it is not running, the fragment is
                // still attached, the main activity exists, and the overlay permission is granted;
                // without it the main activity asks for it and starts the drawer on its result (54445).
                if (!PrefsManager.isDrawerRunning(this.context) && getActivity() != null
                        && JinaMainActivity.getInstance() != null
                        && JinaMainActivity.getInstance().checkOverlayPermission(54445)) {
                    JustInstalledApplication.getInstance().startDrawerService();
                }
            } else {
                DrawerEverywhereService.stopDrawerService();
            }
        }
        // Any change of drawer icon needs the service restarted to take effect.
        if ("drawer_everywhere_icon".equals(str)) {
            DrawerEverywhereService.stopDrawerService();
            JustInstalledApplication.getInstance().startDrawerService();
        }
        if ("drawer_everywhere_custom_icon".equals(str)) {
            // Turning the custom icon on opens the picker, with the current theme attributes, and
            // the restart happens later in onActivityResult. Turning it off restarts the service
            // at once so the default icon returns.
            if (PrefsManager.drawerEverywhereCustomIcon) {
                Intent intent = new Intent(getContext(), IconPickerActivity.class);
                intent.putExtra("THEME_ATTRS", themeAttributes);
                startActivityForResult(intent, 301);
            } else {
                DrawerEverywhereService.stopDrawerService();
                JustInstalledApplication.getInstance().startDrawerService();
            }
        }
        // These settings apply only after a restart, so the host activity is asked to show a
        // restart dialog aimed at the main activity. If the host is not a BaseThemedActivity, no
        // dialog appears.
        if ("immediate_exit_on_back".equals(str)) {
            Intent intent2 = new Intent(this.context, JinaMainActivity.class);
            if (getActivity() instanceof BaseThemedActivity) {
                ((BaseThemedActivity) getActivity()).showRestartDialog(intent2);
            }
        }
        if ("force_english".equals(str) || "custom_long_press".equals(str) || "custom_long_press_more".equals(str)) {
            Intent intent3 = new Intent(this.context, JinaMainActivity.class);
            if (getActivity() instanceof BaseThemedActivity) {
                ((BaseThemedActivity) getActivity()).showRestartDialog(intent3);
            }
        }
        // A value of "00" means no explicit language was chosen, and the default language is then
        // looked up before the restart prompt.
        if ("user_lang".equals(str)) {
            updateUserLangSummary();
            String string = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_lang", "00");
            if (StringUtils2.equals(string, "00")) {
                LocaleHelper.getDefaultLanguage(getContext());
            }
            Intent intent4 = new Intent(this.context, JinaMainActivity.class);
            if (getActivity() instanceof BaseThemedActivity) {
                ((BaseThemedActivity) getActivity()).showRestartDialog(intent4);
            }
        }
        // Overlays are restarted only when a sidebar overlay service instance exists, so the new
        // theme reaches them.
        if ("app_theme".equals(str)) {
            ThemeUtils.onThemeChanged(getActivity(), PrefsManager.appTheme);
            if (SidebarOverlayService.getInstance() != null) {
                JustInstalledApplication.getInstance().restartOverlays();
            }
        }
        if ("include_puntuaction_T9".equals(str)) {
            // Clearing the shared SearchUtils instance drops cached search state. The T9 names are
            // rebuilt on a background AsyncTask so the database work stays off the main thread,
            // and an SQLException is only logged.
            SearchUtils.instance = null;
            new AsyncTask() {
                public Object doInBackground(Object... objArr) {
                    try {
                        DatabaseHelper.resetT9Names(DrawerPreferenceFragment.this.context);
                        return null;
                    } catch (SQLException e) {
                        Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e);
                        return null;
                    }
                }
            }.execute();
        }
        if ("export_path".equals(str)) {
            Preference findPreference = findPreference(str);
            if (findPreference != null) {
                // The summary shows a readable form of the stored export path.
                findPreference.setSummary(StringUtils2.buildReadableExportPath(getContext(), PrefsManager.exportPath));
            }
        }
        // Each of these keys changes the drawer layout, so the drawer is refreshed, but only while
        // the main activity exists.
        if (("favorites_on_top".equals(str) || "favorites_topbar_pinned".equals(str) || "letterbar_to_right".equals(str) || "use_favorites_topbar".equals(str) || "show_app_icon".equals(str) || "favorites_topbar_pinned".equals(str) || "letterbar_on".equals(str) || "drawer_use_speed_dial".equals(str) || "favorites_topbar_labels".equals(str) || "favorites_topbar_small_icons".equals(str) || "drawer_stack_from_bottom".equals(str)) && JinaMainActivity.getInstance() != null) {
            JinaMainActivity.getInstance().refreshDrawer();
        }
        // The tags view and the folders view as default exclude each other. For example, turning
        // tags on while folders is on saves folders as false, clears its in-memory flag and
        // unchecks its box.
        if ("tags_view_as_default".equals(str) && PrefsManager.tagsViewAsDefault) {
            PrefsManager.savePref(getContext(), "folders_view_as_default", Boolean.valueOf(false));
            PrefsManager.foldersViewAsDefault = false;
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("folders_view_as_default");
            if (checkBoxPreference != null) {
                checkBoxPreference.setChecked(false);
            }
        }
        // Mirror of the branch above: turning folders on clears the tags default in storage, in
        // memory and in the checkbox.
        if ("folders_view_as_default".equals(str) && PrefsManager.foldersViewAsDefault) {
            PrefsManager.savePref(getContext(), "tags_view_as_default", Boolean.valueOf(false));
            PrefsManager.tagsViewAsDefault = false;
            CheckBoxPreference checkBoxPreference2 = (CheckBoxPreference) findPreference("tags_view_as_default");
            if (checkBoxPreference2 != null) {
                checkBoxPreference2.setChecked(false);
            }
        }
        // The main activity is recreated so the new default view is used. If getInstance returns
        // null, the resulting exception is caught and logged.
        if ("folders_view_as_default".equals(str) || "tags_view_as_default".equals(str)) {
            try {
                JinaMainActivity.getInstance().recreate();
            } catch (Exception e2) {
                Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e2);
            }
        }
        // The folder speed-dial setting is copied from the drawer one. The write fires its own
        // change for folder_use_speed_dial, which no branch here matches.
        if ("drawer_use_speed_dial".equals(str)) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("folder_use_speed_dial", sharedPreferences.getBoolean("drawer_use_speed_dial", false));
            edit.apply();
        }
        if ("disable_base_service".equals(str)) {
            // Nothing is changed here. The user is only told that the setting takes effect after a
            // manual force close.
            Toast.makeText(this.context, "Please force close the app manually to activate the change", Toast.LENGTH_LONG).show();
        }
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The background is painted only when both the view and the theme attributes exist.
        if (getView() != null && this.themeAttributes != null) {
            getView().setBackgroundColor(this.themeAttributes.defaultBackgroundSolid);
        }
    }
}
