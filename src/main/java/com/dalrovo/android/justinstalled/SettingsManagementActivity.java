package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import app.folders.NotificationHelper;
import logging.LogTags;
import settings.SettingsLauncher;

/**
 * Invisible entry point for the overlay notification and the slim sidebar. The action decides
 * what happens, then the activity finishes at once:
 * SETTINGS opens the overlay settings, OVERLAY with TOGGLE_OVERLAY pauses or resumes the overlays
 * (TOGGLE_MODE true shows them), DONT_SHOW_FREQUENT_RESTARTS silences the restart tips.
 */
public class SettingsManagementActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapWithSystemLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        finish();
    }

    protected void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        Log.d(LogTags.TAG, String.format("SettingsManagementActivity.handleIntent: %s", action));
        if ("OVERLAY".equals(action) && intent.hasExtra("TOGGLE_OVERLAY")) {
            toggleOverlay(intent.getBooleanExtra("TOGGLE_MODE", true));
        } else if ("DONT_SHOW_FREQUENT_RESTARTS".equals(action)) {
            if (intent.getBooleanExtra("DONT_SHOW_FREQUENT_RESTARTS", false)) {
                PrefsManager.saveInternalPref(this, "NO_SHOW_RESTARTS", Boolean.TRUE);
            }
            NotificationHelper.cancelNotification(this, 227);
        } else if ("SETTINGS".equals(action)) {
            openOverlaySettings();
        }
    }

    /**
     * The notification is posted again afterwards, since its toggle carries the state it was
     * built with.
     */
    protected void toggleOverlay(boolean show) {
        if (SidebarOverlayService.getInstance() != null) {
            SidebarOverlayService.getInstance().toggleViewsManually(!show);
            SidebarOverlayService.getInstance().clearRemoteViews();
        } else if (show) {
            SidebarOverlayService.startService(this);
        }
        NotificationHelper.showOverlayNotificationWithId(this, 221);
    }

    protected void openOverlaySettings() {
        SettingsLauncher.launch(R.xml.pref_overlays, getString(R.string.overlays_settings), true, this, SettingsCommonActivity.class, SidebarSettingsFragment.class, true, "DRAWER", ThemeUtils.ThemeAttributes.fromThemeUtils());
    }
}
