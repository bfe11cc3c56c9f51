/*
 * Runs the save step of an uninstall in the background, then uninstalls on the main thread through
 * the root path or the system uninstall intent. Its settings come from SaveApkCallback, whose
 * progress dialog it dismisses when done.
 */
package com.dalrovo.android.justinstalled;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;

import app.folders.ChangelogHelper;
import logging.LogTags;
import root.RootShell;

class SaveApkTask
        extends AsyncTask
{
    final SaveApkCallback callback;
    final boolean backup;
    final boolean showProgress;
    final boolean keepApk ;

    SaveApkTask(SaveApkCallback saveApkCallback, boolean z, boolean z2, boolean z3) {
        this.callback = saveApkCallback;
        this.backup = z;
        this.showProgress = z2;
        this.keepApk = z3;
    }

    /**
     * Returns false only when backupApk returns null or throws; with showProgress off the result
     * is always true.
     */
    protected Boolean uninstallInBackground(Void... voidArr) {
        if (this.backup) {
            ChangelogHelper.checkInstalledChangelog(this.callback.app, true, false);
        }

        if (this.showProgress) {
            try {
                return ApkBackupUtils.backupApk(this.callback.outer, this.callback.app) != null ? true : false;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in uninstallApp", e);
                return false;
            }
        }
        return true;
    }

    protected void handleResult(Boolean bool) {
        try {
            if (!this.callback.silent) {
                Dialog progressDialog = this.callback.outer.progressDialog;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            if (bool.booleanValue()) {
                // root uninstall when requested, or for system apps when root is available
                if (this.keepApk || this.callback.app.isSystem() && RootShell.isRootAvailable() && this.callback.rootMode) {
                    AppSettings.uninstallAppAsRoot(this.callback.activity, this.callback.app);
                } else if (!this.callback.app.isSystem()) {
                    this.callback.outer.startUninstallIntent(this.callback.app, this.callback.activity);
                }
            } else if (!this.callback.silent) {

                Toast.makeText(this.callback.outer, R.string.unable_backup_apk, 1).show();
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in run", e);
            if (!this.callback.silent) {
                Toast.makeText(this.callback.outer, R.string.unable_uninstall, 1).show();
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        // The raw AsyncTask signatures forward to the typed methods through casts.
        return uninstallInBackground((Void[])((Object[])objArr));
    }

    @Override
    protected void onPostExecute(Object object) {
        handleResult((Boolean)object);
    }
}
