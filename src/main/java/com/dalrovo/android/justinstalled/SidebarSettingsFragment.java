/*
 * Settings screen for the overlay sidebars. It reacts to each preference change by starting,
 * stopping, restarting or rebuilding the sidebar overlay service, and it keeps the switch rows
 * matched to what the service and the draw-over-apps permission allow. Turning on a full sidebar,
 * slim sidebar or drawer handle goes through checkOverlayPermission. On Android M+ that shows an
 * intro dialog and then the system permission screen, and the result comes back in
 * onActivityResult as 6343 or 6353. Many steps are posted with a delay so the service can start or
 * stop before its views or the rows are read. The overlayChanged flag is set by steps that touch
 * the overlay and is read in onStop.
 */
package com.dalrovo.android.justinstalled;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.preferences.CustomSwPref;
import com.dalrovo.android.justinstalled.components.preferences.JCheckBoxPref;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.DrawerEverywhereService;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;

import app.folders.NotificationHelper;
import app.folders.PermissionHelper;
import logging.LogTags;

public class SidebarSettingsFragment extends BaseSettingsFragment {
    /**
     * Only onResume reads this, and nothing in this class assigns it, so every resume resets the
     * sidebar.
     */
    private boolean refreshOnResume = true;
    /**
     * Records that the overlay was touched during this visit. onStart seeds it from the service,
     * several paths set it to true, and onStop restores the disabled handlers only while it is
     * false.
     */
    private boolean overlayChanged = false;

    /**
     * Handlers are disabled silently before leaving for the system screen, and the result arrives
     * in onActivityResult under requestCode. If no activity can take the intent, the handlers are
     * restored at once and a toast says the device lacks that screen.
     */
    private void requestOverlayPermission(int requestCode) {
        SidebarOverlayService.disableHandlersSilently();
        // The action string is the value of Settings.ACTION_MANAGE_OVERLAY_PERMISSION, and the
        // package URI opens the screen on this app's own entry.
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + context.getPackageName()));
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            SidebarOverlayService.restoreAfterPermissionsWithToast();
            Log.e(LogTags.TAG, "Error in checkDrawOverlayPermission", e);
            Toast.makeText(context, R.string.draw_overlay_missing_device, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flashes the handler and sets the master switch from PrefsManager.isSidebarRunning. The row
     * is null when the inflated XML has no such key.
     */
    private void syncOverlayPreference(SwitchPreference overlayPref) {
        SidebarOverlayService.blinkHandler(true);
        if (overlayPref != null) {
            overlayPref.setChecked(PrefsManager.isSidebarRunning(context));
        }
    }

    /**
     * Second look at the permission, posted 2500 ms after a denied result on Android O+. If it is
     * now granted the service starts; otherwise the dependent switches are unchecked and the user
     * is asked to retry.
     */
    private void onOverlayPermissionRetry() {
        if (Settings.canDrawOverlays(context.getApplicationContext())) {
            startSidebarService();
            SidebarOverlayService.restoreAfterPermissionsWithToast();
        } else {
            SidebarOverlayService.restoreAfterPermissionsWithToast();
            refreshSidebarPreferences();
            Toast.makeText(context, R.string.permission_overlay_retry, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Brings the boot checkbox in line with the value already saved false. The cast requires a
     * CheckBoxPreference, and any failure is only logged.
     */
    private void uncheckBootPreference() {
        try {
            TwoStatePreference bootPref = (CheckBoxPreference) findPreference("overlay_service_status_boot");
            if (bootPref != null) {
                bootPref.setChecked(false);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e);
        }
    }

    /**
     * Mirror of uncheckBootPreference: it checks the keep-alive icon row after that value has been
     * saved true.
     */
    private void checkNotificationIconPreference() {
        try {
            TwoStatePreference notifPref = (CheckBoxPreference) findPreference("sidebar_notification_icon");
            if (notifPref != null) {
                notifPref.setChecked(true);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e);
        }
    }

    /**
     * Static targets for the two delayed posts in restartSidebarService.
     */
    private static void startSidebarOverlayNow() {
        JustInstalledApplication.getInstance().startSidebarOverlay();
    }

    private static void refreshSidebarOverlay() {
        SidebarOverlayService.blinkHandler(true);
    }

    private static void runOnDialogConfirm(Runnable action, DialogInterface dialogInterface, int i) {
        action.run();
    }

    /**
     * Runs when the intro dialog is dismissed without OK. If the permission is still missing on
     * M+, switches that need it are unchecked and a denied toast shows.
     */
    private void onOverlayDialogCancelled(DialogInterface dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context.getApplicationContext())) {
            refreshSidebarPreferences();
            Toast.makeText(context, R.string.permission_overlay_denied_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the OK button runs onConfirm. Back or an outside tap cancels, which setCancelable
     * allows, and that leads to onOverlayDialogCancelled.
     */
    private void showOverlayPermissionDialog(Runnable onConfirm) {
        SidebarSettingsFragment fragment = this;
        AlertDialog dialog = new AlertDialog.Builder(getContext(), ThemeUtils.dialogThemeRes)
                .setCancelable(true)
                .setTitle(R.string.hotspots_configuration)
                .setIcon(R.drawable.ic_lightbulb_outline_white_36dp)
                .setMessage(R.string.sidebar_everywhere_intro_msg)
                .setPositiveButton(R.string.ok, (d, w) -> runOnDialogConfirm(onConfirm, d, w))
                .show();
        // Attaching the listener after show() still catches every cancel, because a cancel can
        // only happen on a later user action.
        dialog.setOnCancelListener(d -> fragment.onOverlayDialogCancelled(d));
    }

    /**
     * Returns true when overlays can already be drawn, and always below M. Otherwise it shows the
     * intro dialog, whose OK opens the permission screen with requestCode, and returns false so
     * the caller treats the permission as pending.
     */
    public boolean checkOverlayPermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            SidebarSettingsFragment fragment = this;
            showOverlayPermissionDialog(() -> fragment.requestOverlayPermission(requestCode));
            return false;
        }
        return true;
    }

    /**
     * With no service instance, it starts the overlay; 300 ms later it posts a switch sync for 100
     * ms after that and enables the views if the instance exists by then. With a live instance the
     * views are enabled at once. Either way onStop will see the overlay as changed.
     */
    protected void startSidebarService() {
        if (SidebarOverlayService.getInstance() == null) {
            JustInstalledApplication.getInstance().startSidebarOverlay();
            // give the service time to start before touching its views
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SidebarSettingsFragment.this.delayedPreferenceSync(100);
                    if (SidebarOverlayService.getInstance() != null) {
                        SidebarOverlayService.getInstance().enableViews();
                    }
                }
            }, 300);
        } else if (SidebarOverlayService.getInstance() != null) {
            SidebarOverlayService.getInstance().enableViews();
        }
        overlayChanged = true;
    }

    /**
     * Only cancels the overlay notification; an exception is logged and swallowed.
     */
    protected void refreshOverlayNotification() {
        try {
            NotificationHelper.cancelOverlayNotification(getContext());
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e);
        }
    }

    /**
     * Enables close-folder-on-launch only while inner folders is on. Both rows must exist, and a
     * non-CustomSwPref row makes the cast throw, which is logged.
     */
    protected void manageCloseFolders() {
        try {
            if (findPreference("slim_sidebar_inner_folders") != null && findPreference("slim_sidebar_close_folder_on_launch") != null) {
                findPreference("slim_sidebar_close_folder_on_launch").setEnabled(((CustomSwPref) findPreference("slim_sidebar_inner_folders")).isChecked());
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in manageCloseFolders", e);
        }
    }

    /**
     * Only ever unchecks the drawer handle switch, never checks it. On M+ it unchecks when the
     * service has no drawer handle, overlays can't be drawn or the master switch is off. Below M
     * the permission is granted at install, so only the handle test applies. setChecked persists,
     * so a real change fires onSharedPreferenceChanged for this key.
     */
    protected void updateDrawerHandlerPreference() {
        TwoStatePreference drawerHandlerPref = (SwitchPreference) findPreference("drawer_handler_enabled");
        if (drawerHandlerPref != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (drawerHandlerPref.isChecked() && (!SidebarOverlayService.hasDrawerHandle() || !Settings.canDrawOverlays(context) || !PrefsManager.overlayServiceStatus)) {
                    drawerHandlerPref.setChecked(false);
                }
            } else if (drawerHandlerPref.isChecked() && !SidebarOverlayService.hasDrawerHandle()) {
                drawerHandlerPref.setChecked(false);
            }
        }
    }

    /**
     * Same rule as updateDrawerHandlerPreference, applied to the full sidebar switch and
     * hasFullSidebar.
     */
    protected void updateFullSidebarPreference() {
        TwoStatePreference fullSidebarPref = (SwitchPreference) findPreference("full_sidebar_enabled");
        if (fullSidebarPref != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fullSidebarPref.isChecked() && (!SidebarOverlayService.hasFullSidebar() || !Settings.canDrawOverlays(context) || !PrefsManager.overlayServiceStatus)) {
                    fullSidebarPref.setChecked(false);
                }
            } else if (fullSidebarPref.isChecked() && !SidebarOverlayService.hasFullSidebar()) {
                fullSidebarPref.setChecked(false);
            }
        }
    }

    /**
     * The row is looked up now, but it is updated only after delay ms, which gives the service
     * time to report whether it runs.
     */
    protected void delayedPreferenceSync(int delay) {
        SwitchPreference overlayPref = (SwitchPreference) findPreference("overlay_service_status");
        CheckBoxPreference bootPref = (CheckBoxPreference) findPreference("overlay_service_status_boot");
        CheckBoxPreference notifPref = (CheckBoxPreference) findPreference("sidebar_notification_icon");
        SidebarSettingsFragment fragment = this;
        new Handler().postDelayed(() -> fragment.syncOverlayPreference(overlayPref), delay);
    }

    /**
     * Applies the three uncheck rules in order, full, slim, then drawer handle, and then flashes
     * the handler. Each uncheck may fire onSharedPreferenceChanged for its key, which routes to
     * disableSidebarService.
     */
    protected void refreshSidebarPreferences() {
        updateFullSidebarPreference();
        updateSlimSidebarPreference();
        updateDrawerHandlerPreference();
        SidebarOverlayService.blinkHandler(true);
    }

    /**
     * Same rule as updateDrawerHandlerPreference, applied to the slim sidebar switch and
     * hasSlimSidebar.
     */
    protected void updateSlimSidebarPreference() {
        TwoStatePreference slimSidebarPref = (SwitchPreference) findPreference("slim_sidebar_enabled");
        if (slimSidebarPref != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (slimSidebarPref.isChecked() && (!SidebarOverlayService.hasSlimSidebar() || !Settings.canDrawOverlays(context) || !PrefsManager.overlayServiceStatus)) {
                    slimSidebarPref.setChecked(false);
                }
            } else if (slimSidebarPref.isChecked() && !SidebarOverlayService.hasSlimSidebar()) {
                slimSidebarPref.setChecked(false);
            }
        }
    }

    /**
     * Starts the service when no instance exists. After 300 ms it schedules a switch sync and
     * hides the foreground notification; with a live instance it only hides the notification.
     */
    protected void disableSidebarService() {
        if (SidebarOverlayService.getInstance() == null) {
            JustInstalledApplication.getInstance().startSidebarOverlay();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SidebarSettingsFragment.this.delayedPreferenceSync(100);
                    if (SidebarOverlayService.getInstance() != null) {
                        SidebarOverlayService.getInstance().hideForegroundNotification();
                    }
                }
            }, 300);
        } else if (SidebarOverlayService.getInstance() != null) {
            SidebarOverlayService.getInstance().hideForegroundNotification();
        }
    }

    /**
     * Stop, restart at 500 ms and blink at 600 ms. Both posts go on one main-thread Handler, so
     * the blink always follows the restart.
     */
    protected void restartSidebarService() {
        JustInstalledApplication.getInstance().stopSidebarOverlay();
        Handler handler = new Handler();
        handler.postDelayed(() -> startSidebarOverlayNow(), 500);
        handler.postDelayed(() -> refreshSidebarOverlay(), 600);
    }

    /**
     * The value is saved and the row is then set from PrefsManager.overlayServiceStatus rather
     * than from status.
     */
    protected void setOverlayServiceStatus(boolean status) {
        TwoStatePreference overlayPref = (SwitchPreference) findPreference("overlay_service_status");
        PrefsManager.savePref(getContext(), "overlay_service_status", status);
        if (overlayPref != null) {
            overlayPref.setChecked(PrefsManager.overlayServiceStatus);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the inherited context field with the application context, which is used by toasts,
        // permission checks and service calls.
        context = getActivity().getApplicationContext();
        // Paired with the unregister in onDestroy. Changes are therefore still handled while the
        // fragment is stopped, for example while the permission screen is in front.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 6343 and 6353 come back from the overlay permission screen
        if (requestCode == 6343 || requestCode == 6353) {
            overlayChanged = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.v(LogTags.TAG, String.format("FragSettingsSidebarEverywhere.onActivityResult: candraw = %s", new Object[]{Boolean.valueOf(Settings.canDrawOverlays(context))}));
                // Granted: start the service and bring back the handlers that
                // requestOverlayPermission disabled.
                if (Settings.canDrawOverlays(context)) {
                    startSidebarService();
                    SidebarOverlayService.restoreAfterPermissionsWithToast();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Handler handler = (getView() == null || getView().getHandler() == null) ? new Handler() : getView().getHandler();
                    SidebarSettingsFragment fragment = this;
                    handler.postDelayed(() -> fragment.onOverlayPermissionRetry(), 2500);
                } else {
                    SidebarOverlayService.restoreAfterPermissionsWithToast();
                    refreshSidebarPreferences();
                    Toast.makeText(context, R.string.permission_overlay_denied_msg, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 6363) {
            overlayChanged = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A subclass may choose its own XML before this runs; otherwise pref_overlays is used. The
        // choice must come before super.onCreate, because findPreference below expects the rows to
        // exist.
        if (preferencesResId == 0) {
            preferencesResId = R.xml.pref_overlays;
        }
        super.onCreate(savedInstanceState);
        // Below M, three rows are dropped from the overlay category, each only if it is present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PreferenceGroup overlayGroup = (PreferenceGroup) findPreference("overlay_service_category");
            if (overlayGroup != null) {
                if (findPreference("sidebar_notification_show_settings") != null) {
                    overlayGroup.removePreference(findPreference("sidebar_notification_show_settings"));
                }
                if (findPreference("sidebar_commands_labels") != null) {
                    overlayGroup.removePreference(findPreference("sidebar_commands_labels"));
                }
                if (findPreference("slim_sidebar_quick_access") != null) {
                    overlayGroup.removePreference(findPreference("slim_sidebar_quick_access"));
                }
            }
        }
        // Keeps this instance across configuration changes, so fields such as overlayChanged
        // survive rotation.
        setRetainInstance(true);
        hideAutoBackupPreference();
        // Rows that the hosting screen's settings actions handle.
        onRowClick("sidebar_blacklist", actions -> actions.showSidebarBlackList(null));
        // Below M slim_sidebar_quick_access has already been removed, so onRowClick finds no row
        // and attaches nothing.
        onRowClick("slim_sidebar_quick_access", actions -> actions.startManageQuickAccess(null));
        onRowClick("reset_full_sidebar_handler", actions -> actions.resetFullSidebarHandler(null));
        onRowClick("reset_slim_sidebar_handler", actions -> actions.resetSlimSidebarHandler(null));
    }

    /**
     * Missing keys are skipped. On click, the host activity's settings actions go to action and
     * the click counts as consumed. The host must implement ActivityHost or the cast fails at
     * click time.
     */
    private void onRowClick(String key, java.util.function.Consumer<SettingsActions> action) {
        Preference row = findPreference(key);
        if (row != null) {
            row.setOnPreferenceClickListener(preference -> {
                action.accept(((interfaces.ActivityHost) getActivity()).getThemeHelper());
                return true;
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Undoes the registration from onActivityCreated; any error is only logged.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onDestroy", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the master switch 200 ms after resume to pick up a service state that changed
        // while the screen was away.
        delayedPreferenceSync(200);
        if (refreshOnResume) {
            SidebarOverlayService.resetSidebar();
        }
        updateUsageStatsPreference();
        updateExportPathSummary();
        manageCloseFolders();
        // Counted on every resume, not only the first.
        UsageCounter.incrementUsage(context, "sidebar_settings_shown");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        TwoStatePreference preference;
        // super runs first; the checks below read cached PrefsManager fields, not
        // sharedPreferences.
        super.onSharedPreferenceChanged(sharedPreferences, s);
        // Home-only and hide-on-home are kept exclusive. When the changed one is on and the other
        // is on too, the other row is unchecked.
        if ("sidebar_hide_home".equals(s) && PrefsManager.sidebarHideHome && PrefsManager.sidebarHomeOnly && (preference = (JCheckBoxPref) findPreference("sidebar_home_only")) != null) {
            preference.setChecked(false);
        }
        if ("sidebar_home_only".equals(s) && PrefsManager.sidebarHomeOnly && PrefsManager.sidebarHideHome && (preference = (JCheckBoxPref) findPreference("sidebar_hide_home")) != null) {
            preference.setChecked(false);
        }
        // On O+ this only explains that the option is ignored; the choice is still saved.
        if ("sidebar_notification_icon".equals(s) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Toast toast = Toast.makeText(context, "This option is ignored on Android 8+\nYou can hide the notification in the system settings...", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        if ("sidebar_notification_icon".equals(s)) {
            // Turning the icon off on O+ while boot start is on also turns boot start off, in
            // storage and in the cached field. The row itself is unchecked 500 ms later, after
            // this callback returns.
            if (!PrefsManager.sidebarNotificationIcon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PrefsManager.overlayServiceStatusBoot) {
                Toast toast2 = Toast.makeText(context, "Start at boot will be disabled on Android 8+", Toast.LENGTH_LONG);
                toast2.setGravity(Gravity.CENTER, 0, 0);
                toast2.show();
                PrefsManager.savePref(context, "overlay_service_status_boot", false);
                PrefsManager.overlayServiceStatusBoot = false;
                SidebarSettingsFragment fragment = this;
                new Handler().postDelayed(() -> fragment.uncheckBootPreference(), 500);
            }
            // The overlay restarts only when one of its views is visible.
            if (SidebarOverlayService.isAnyViewVisible()) {
                restartSidebarService();
            }
        }
        // Reverse rule, on every version: enabling boot start while the icon is off forces the
        // icon on, saved and cached at once, and the checkbox follows 500 ms later.
        if ("overlay_service_status_boot".equals(s) && PrefsManager.overlayServiceStatusBoot && !PrefsManager.sidebarNotificationIcon) {
            Toast toast3 = Toast.makeText(context, "The Keep service alive option is required to start at boot on Android 8+", Toast.LENGTH_LONG);
            toast3.setGravity(Gravity.CENTER, 0, 0);
            toast3.show();
            PrefsManager.savePref(context, "sidebar_notification_icon", true);
            PrefsManager.sidebarNotificationIcon = true;
            SidebarSettingsFragment fragment2 = this;
            new Handler().postDelayed(() -> fragment2.checkNotificationIconPreference(), 500);
        }
        // Appearance and content keys. When overlays can be drawn, and always below M, the service
        // rebuilds its views in place. If that throws, the whole overlay restarts instead.
        // manageCloseFolders runs first because slim_sidebar_inner_folders is in this list.
        if ("slim_sidebar_labels".equals(s) || "sidebar_everywhere_color".equals(s) || "drawer_handler_color".equals(s) || "slim_sidebar_jina_shortcuts".equals(s) || "slim_sidebar_recents".equals(s) || "slim_sidebar_recents_taller".equals(s) ||
                "slim_sidebar_jina_shortcut_drawer".equals(s) || "slim_sidebar_jina_shortcut_sidebar".equals(s) || "slim_sidebar_inner_folders".equals(s) || "slim_sidebar_everywhere_color".equals(s) ||
                "slim_sidebar_howto".equals(s) || "slim_sidebar_settings".equals(s) || "slim_sidebar_system_tools".equals(s) || "sidebar_handler_size".equals(s) ||
                "sidebar_handlers_offset".equals(s) || "slim_sidebar_thin_hotspot".equals(s) || "slim_sidebar_inner_add".equals(s) || "sidebar_handler_oldstyle".equals(s) ||
                "sidebar_handler_oldstyle_always_on".equals(s) || "slim_sidebar_stack_from_bottom".equals(s) || "slim_sidebar_favorites_as_root".equals(s) || "slim_sidebar_gradient".equals(s)) {
            manageCloseFolders();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
                try {
                    if (SidebarOverlayService.getInstance() != null) {
                        SidebarOverlayService.getInstance().rebuildViews();
                    }
                    SidebarOverlayService.blinkHandler(true);
                } catch (Exception e) {
                    restartSidebarService();
                }
            }
        }
        if ("sidebar_handler_small".equals(s) || "sidebar_handler_wide".equals(s)) {
            // The blink on the next line runs before the restart posted at 500 ms, and the restart
            // adds its own blink at 600 ms.
            restartSidebarService();
            SidebarOverlayService.blinkHandler(true);
        }
        if ("sidebar_home_only".equals(s) || "sidebar_hide_home".equals(s)) {
            restartSidebarService();
        }
        // Cached remote views are cleared before the restart.
        if ("sidebar_commands_labels".equals(s) || "sidebar_notification_show_settings".equals(s)) {
            if (SidebarOverlayService.getInstance() != null) {
                SidebarOverlayService.getInstance().clearRemoteViews();
            }
            restartSidebarService();
        }
        // On: ask for notification permission with code 103, start the overlay and resync the row
        // after 800 ms. Off: stop the overlay, then cancel and post the plain service notification
        // on O+, or below O while hide_persistent_notification is false.
        if ("overlay_service_status".equals(s)) {
            if (PrefsManager.overlayServiceStatus) {
                PermissionHelper.requestNotificationPermissionWithDialog(getActivity(), 103, true, true);
                JustInstalledApplication.getInstance().startSidebarOverlay();
                delayedPreferenceSync(800);
            } else {
                JustInstalledApplication.getInstance().stopSidebarOverlay();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || !((Boolean) PrefsManager.getDefaultPref(context, "hide_persistent_notification", false)).booleanValue()) {
                    NotificationHelper.cancelServiceNotification(context);
                    NotificationHelper.showServiceNotification(context, getString(R.string.apps_finder), R.drawable.icon_sidebar_notification);
                }
            }
        }
        // Any of these four switches cancels the overlay notification and marks the overlay
        // changed for onStop.
        if ("full_sidebar_enabled".equals(s) || "slim_sidebar_enabled".equals(s) || "drawer_handler_enabled".equals(s) || "overlay_service_status".equals(s)) {
            PermissionHelper.requestNotificationPermissionWithDialog(getActivity(), 103, true, true);
            refreshOverlayNotification();
            overlayChanged = true;
        }
        // Enabled with permission: start the service if the master switch is on, else turn the
        // master switch on and resync after 200 ms. Enabled without permission: the master switch
        // still goes on while the dialog runs, and a later grant starts the service in
        // onActivityResult.
        if ("full_sidebar_enabled".equals(s)) {
            PermissionHelper.requestNotificationPermissionWithDialog(getActivity(), 103, true, true);
            if (!PrefsManager.fullSidebarEnabled) {
                disableSidebarService();
            } else if (checkOverlayPermission(6343)) {
                if (PrefsManager.overlayServiceStatus) {
                    startSidebarService();
                } else {
                    setOverlayServiceStatus(true);
                    delayedPreferenceSync(200);
                }
            } else {
                setOverlayServiceStatus(true);
            }
            SidebarOverlayService.blinkHandler(true);
        }
        // Same flow as the full sidebar, but the permission result returns under 6353.
        if ("slim_sidebar_enabled".equals(s)) {
            PermissionHelper.requestNotificationPermissionWithDialog(getActivity(), 103, true, true);
            if (!PrefsManager.slimSidebarEnabled) {
                disableSidebarService();
            } else if (checkOverlayPermission(6353)) {
                if (PrefsManager.overlayServiceStatus) {
                    startSidebarService();
                } else {
                    setOverlayServiceStatus(true);
                    delayedPreferenceSync(200);
                }
            } else {
                setOverlayServiceStatus(true);
            }
            SidebarOverlayService.blinkHandler(true);
        }
        // Same flow again. When enabled with permission, it also saves
        // drawer_overlay_service_status false, stops DrawerEverywhereService and shows a toast if
        // that service was on.
        if ("drawer_handler_enabled".equals(s)) {
            PermissionHelper.requestNotificationPermissionWithDialog(getActivity(), 103, true, true);
            if (!PrefsManager.drawerHandlerEnabled) {
                disableSidebarService();
            } else if (checkOverlayPermission(6353)) {
                if (PrefsManager.drawerOverlayServiceStatus) {
                    PrefsManager.savePref(context, "drawer_overlay_service_status", false);
                    DrawerEverywhereService.stopDrawerService();
                    Toast.makeText(context, R.string.drawer_everywhere_button_disabled, Toast.LENGTH_SHORT).show();
                }
                if (PrefsManager.overlayServiceStatus) {
                    startSidebarService();
                } else {
                    setOverlayServiceStatus(true);
                    delayedPreferenceSync(200);
                }
            } else {
                setOverlayServiceStatus(true);
            }
            SidebarOverlayService.blinkHandler(true);
        }
        if ("sidebar_hotspot_rotation_fix".equals(s) || "sidebar_handler_snap".equals(s)) {
            restartSidebarService();
        }
        if ("drawer_handler_to_bottom".equals(s)) {
            // removeHandlerPrefs runs for the drawer handle target before the restart.
            PrefsManager.removeHandlerPrefs(getContext(), SidebarOverlayService.OverlayTarget.HANDLER_DRAWER);
            restartSidebarService();
        }
        if ("slim_sidebar_width".equals(s) || "slim_sidebar_zoom".equals(s) || "slim_sidebar_zoom_labels".equals(s)) {
            restartSidebarService();
        }
        if ("slim_sidebar_bkg_color".equals(s)) {
            restartSidebarService();
        }
        // A side change restarts the overlay only while it runs and the main activity instance
        // exists.
        if ("sidebar_to_right".equals(s) && PrefsManager.isSidebarRunning(context) && JinaMainActivity.getInstance() != null) {
            restartSidebarService();
        }
        // An open SideBarActivity is marked to reload and then recreated.
        if (("sidebar_letterbar_to_left".equals(s) || "sidebar_to_right".equals(s)) && SideBarActivity.getInstance() != null) {
            SideBarActivity.getInstance().setReloadPending(true);
            SideBarActivity.getInstance().recreate();
        }
        if ("sidebar_hide_status".equals(s) && SideBarActivity.getInstance() != null) {
            SideBarActivity.getInstance().recreate();
        }
        // letterbar_on only marks a reload; the activity is not recreated here.
        if ("letterbar_on".equals(s) && SideBarActivity.getInstance() != null) {
            SideBarActivity.getInstance().setReloadPending(true);
        }
        if ("full_sidebar_zoom_labels".equals(s) && SideBarActivity.getInstance() != null) {
            try {
                SideBarActivity.getInstance().refreshLayout(true);
            } catch (Exception e2) {
                Log.e(LogTags.TAG, "Error in onSharedPreferenceChanged", e2);
            }
        }
        if ("export_path".equals(s)) {
            Preference fp = findPreference(s);
            if (fp != null) {
                // The summary shows the readable form of the cached export path.
                fp.setSummary(AppUtils.buildReadableExportPath(getContext(), PrefsManager.exportPath));
            }
        }
        if ("force_english".equals(s)) {
            Intent fldIntent = new Intent(context, SideBarActivity.class);
            // The restart dialog appears only in a BaseThemedActivity host; other hosts get
            // nothing.
            if (getActivity() instanceof BaseThemedActivity) {
                BaseThemedActivity myActivity = (BaseThemedActivity) getActivity();
                myActivity.showRestartDialog(fldIntent);
            }
        }
        if ("user_lang".equals(s)) {
            updateUserLangSummary();
            // "00" is the value read when the key is unset, and only that value leads to the
            // LocaleHelper call.
            String lang = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_lang", "00");
            if (AppUtils.equals(lang, "00")) {
                LocaleHelper.getDefaultLanguage(getContext());
            }
            Intent restartIntent = new Intent(context, SideBarActivity.class);
            if (getActivity() instanceof BaseThemedActivity) {
                BaseThemedActivity myActivity = (BaseThemedActivity) getActivity();
                myActivity.showRestartDialog(restartIntent);
            }
        }
        // Tint changes route through disableSidebarService, which starts the service if needed and
        // hides its foreground notification.
        if ("favSidebarMenuTint".equals(s) || "favSidebarMenuTintEnabled".equals(s)) {
            disableSidebarService();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Seeds the flag true if the service raised its global flag or has any sidebar enabled.
        // The global flag is then cleared so it is consumed once.
        overlayChanged = SidebarOverlayService.globalFlag || (SidebarOverlayService.getInstance() != null && SidebarOverlayService.getInstance().isAnySidebarEnabled());
        SidebarOverlayService.globalFlag = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (SidebarOverlayService.getInstance() != null) {
                // If nothing touched the overlay, handlers go back to disabled on leaving. The
                // foreground notification is hidden either way.
                if (!overlayChanged) {
                    Log.v(LogTags.TAG, String.format("FragSettingsNewSidebar.onStop: restore disabled status", new Object[0]));
                    SidebarOverlayService.getInstance().disableHandlers(false);
                }
                SidebarOverlayService.getInstance().hideForegroundNotification();
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onDestroy", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints the root with the theme's solid background when theme attributes exist; otherwise
        // the view keeps its default background.
        if (getView() != null && this.themeAttributes != null) {
            getView().setBackgroundColor(this.themeAttributes != null ? this.themeAttributes.defaultBackgroundSolid : ThemeUtils.defaultBackgroundSolid);
        }
    }
}
