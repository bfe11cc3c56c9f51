/*
 * Runs FolderSettings.clearFolderPrefs on a worker thread. It passes a leading false, then the
 * four switch states it reads from the confirm listener at run time, and returns nothing.
 */
package com.dalrovo.android.justinstalled;

import android.os.AsyncTask;

import com.dalrovo.android.justinstalled.dto.FolderSettings;

class ApplyDefaultsTask extends AsyncTask {
    final ConfirmApplyListener listener;

    ApplyDefaultsTask(ConfirmApplyListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        FolderSettings.clearFolderPrefs(listener.dialog.activity, false, listener.colorsSwitch.isChecked(), listener.centerSwitch.isChecked(), listener.zoomSwitch.isChecked(), listener.sizeSwitch.isChecked());
        return null;
    }
}
