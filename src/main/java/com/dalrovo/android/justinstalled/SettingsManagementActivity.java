package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.databridge.DataBridge;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.ExportStorage;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.io.File;
import java.io.InputStream;

import app.folders.NotificationHelper;
import logging.LogTags;
import settings.SettingsLauncher;

/**
 * Invisible entry point for the overlay notification and the slim sidebar. The action decides
 * what happens, then the activity finishes at once:
 * SETTINGS opens the overlay settings, OVERLAY with TOGGLE_OVERLAY pauses or resumes the overlays
 * (TOGGLE_MODE true shows them), DONT_SHOW_FREQUENT_RESTARTS silences the restart tips.
 * BACKUP and EXPORT write the full backup or the JSON export of tags, favourites and folders and
 * share it; RESTORE and IMPORT read them back (from the intent's data, else from the base folder).
 * These four keep the activity open until their work ends.
 */
public class SettingsManagementActivity extends Activity {

    protected boolean keepOpen = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapWithSystemLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        if (!keepOpen) finish();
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
        } else if ("BACKUP".equals(action) || "EXPORT".equals(action)) {
            keepOpen = true;
            backupData("EXPORT".equals(action));
        } else if ("RESTORE".equals(action) || "IMPORT".equals(action)) {
            keepOpen = true;
            restoreData("IMPORT".equals(action), intent.getData());
        }
    }

    /**
     * Writes the full backup (jina3_bck.dat) or the zipped JSON export into the base folder, then
     * offers to share it.
     */
    protected void backupData(final boolean json) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                try {
                    return json ? DataBridge.exportJSON(SettingsManagementActivity.this, true, ExportStorage.JINA_TMP_FOLDER)
                            : ExportStorage.backupData(SettingsManagementActivity.this, null, null);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in backupData", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File backupFile) {
                if (backupFile != null && backupFile.exists()) {
                    Toast.makeText(SettingsManagementActivity.this, R.string.exported_succesfully, Toast.LENGTH_SHORT).show();
                    ExportStorage.shareFile(SettingsManagementActivity.this, backupFile.getAbsolutePath());
                } else {
                    Toast.makeText(SettingsManagementActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }.execute();
    }

    /**
     * Restores the full backup, or imports the JSON export with its ids remapped. On success the
     * restart dialog stays up; its button reopens the drawer.
     */
    protected void restoreData(boolean json, Uri data) {
        ExportStorage.RestoreCallback callback = new ExportStorage.RestoreCallback() {
            @Override
            public void onFinished(boolean executed) {
                if (!executed) finish();
            }
        };
        try {
            InputStream inputStream = data != null ? getContentResolver().openInputStream(data) : null;
            if (json) {
                if (inputStream == null) {
                    inputStream = new java.io.FileInputStream(new File(ExportStorage.getBaseFolder(), ExportStorage.JINA_TMP_FOLDER + ".zip"));
                }
                if (!DataBridge.performImportJSON(this, new ProgressDialog(this), callback, inputStream, ExportStorage.JINA_TMP_FOLDER, false)) finish();
            } else {
                ExportStorage.performRestore(this, new ProgressDialog(this), callback, inputStream, null, false);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in restoreData", e);
            Toast.makeText(this, R.string.unable_to_import, Toast.LENGTH_SHORT).show();
            finish();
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
