/*
 * Receives the confirmation choices for saving an apk, shows a blocking progress dialog when
 * asked, and starts a SaveApkTask that does the work off the main thread.
 */
package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;

import callbacks.ConfirmCallback;

class SaveApkCallback
        implements ConfirmCallback
{
    final JinaBaseActivity outer;
    final boolean silent;
    final InstalledAppInfo app;
    final boolean rootMode;
    final Activity activity;

    SaveApkCallback(JinaBaseActivity jinaBaseActivity, boolean silent, InstalledAppInfo installedAppInfo, boolean rootMode, Activity activity)
    {
        this.outer = jinaBaseActivity;
        this.silent = silent;
        this.app = installedAppInfo;
        this.rootMode = rootMode;
        this.activity = activity;
    }

    @Override
    public boolean onConfirm(boolean uninstallAfter, boolean uninstallAfter2, boolean isToUSB)
    {
        if ((uninstallAfter) && (!this.silent))
        {
            // Stored on the outer activity so SaveApkTask can dismiss it when the task ends; never
            // shown when silent.
            this.outer.progressDialog = new ProgressDialog(this.outer);
            this.outer.progressDialog.setTitle("Saving apk...");
            this.outer.progressDialog.setMessage("Please wait.");
            this.outer.progressDialog.setCancelable(false);
            this.outer.progressDialog.setIndeterminate(true);
            this.outer.progressDialog.show();
        }
        // The arguments are reordered: uninstallAfter2 becomes backup, uninstallAfter showProgress
        // and isToUSB keepApk.
        new SaveApkTask(this, uninstallAfter2, uninstallAfter, isToUSB).execute(new Void[0]);
        // Returns false whichever choices were made.
        return false;
    }
}
