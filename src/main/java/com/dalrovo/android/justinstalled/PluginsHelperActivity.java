package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;

import logging.LogTags;

/**
 * Trampoline for launches from outside the app (home-screen widgets and launcher shortcuts). The
 * intent action tells what to open: PLG_SHOW_DETAILS_ACT opens the drawer on the detail screen of
 * the app whose id is in PLG_SHOW_DETAILS_PAR; PLG_SHOW_FAVORITES_SIDEBAR shows the favourites
 * sidebar. It finishes at once, showing nothing of its own.
 */
public class PluginsHelperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent() != null ? getIntent().getAction() : null;
        Log.d(LogTags.TAG, String.format("PluginsHelperActivity.onCreate: %s", action));
        try {
            if ("PLG_SHOW_DETAILS_ACT".equals(action)) {
                int appId = getIntent().getIntExtra("PLG_SHOW_DETAILS_PAR", -1);
                Intent intent = new Intent(this, JinaMainActivity.class);
                intent.putExtra("SHOW_DETAILS", appId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("PLG_SHOW_FAVORITES_SIDEBAR".equals(action)) {
                // The sidebar lives in the overlay service: it is started when needed and its
                // slim sidebar is made visible.
                if (!SidebarOverlayService.isServiceRunning(this)) {
                    SidebarOverlayService.startService(this);
                }
                SidebarOverlayService.toggleSlimSidebar(true);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in PluginsHelperActivity.onCreate", e);
        }
        finish();
    }
}
