package com.dalrovo.android.justinstalled;

import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dalrovo.android.jinaFS.R;
import com.sa90.onepreference.model.Header;

import java.util.List;

/**
 * Host of the preference screens opened through SettingsLauncher: the drawer, folders, overlays
 * and APK manager settings.
 */
public class SettingsCommonActivity extends BaseThemedActivity {

    /**
     * Each header shows the category at its place in the XML.
     */
    @Override
    public void onHeadersBuilt(List<Header> cache) {
        for (int i = 0; i < cache.size(); i++) {
            cache.get(i).position = i;
        }
    }

    /**
     * Reads the installed apps again, after a change that alters which apps are listed.
     */
    public void refreshDatabase() {
        JustInstalledApplication.getInstance().loadAppDb();
        Toast.makeText(this, R.string.refresh_db_started, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The export folder and background image pickers are started by the settings actions.
        if (!themeHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!themeHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
