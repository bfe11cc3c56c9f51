/*
 * Handles the No button of the share prompt: asks AppSettings to force a refresh for the exporting
 * activity, then closes the dialog.
 */
package com.dalrovo.android.justinstalled;

import android.content.DialogInterface;

import com.dalrovo.android.justinstalled.utils.AppSettings;

class DismissClickListener
        implements DialogInterface.OnClickListener
{
    final ExportShareRunnable runnable;

    DismissClickListener(ExportShareRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppSettings.notifyForceRefresh(this.runnable.activity);
        dialogInterface.dismiss();
    }
}
