/*
 * Handles OK on the share prompt by starting the share intent with the same URIs, item count check
 * and request code 400 that ExportShareRunnable uses for direct sharing.
 */
package com.dalrovo.android.justinstalled;

import android.content.DialogInterface;

import androidx.activity.ComponentActivity;

import app.folders.ShareIntents;

class StartShareClickListener
        implements DialogInterface.OnClickListener
{
    final ExportShareRunnable runnable;

    StartShareClickListener(ExportShareRunnable exportShareRunnable) {
        this.runnable = exportShareRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ComponentActivity componentActivity = this.runnable.activity;
        // This runs on click, after run has returned, so the catch blocks in ExportShareRunnable
        // do not cover a failure here.
        componentActivity.startActivityForResult(ShareIntents.createShareIntent(componentActivity, this.runnable.uris, this.runnable.items.size() > 1), 400);
    }
}
