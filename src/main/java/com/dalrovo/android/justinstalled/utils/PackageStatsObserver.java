/*
 * Receives package size results from the older reflective PackageManager call. It holds the
 * listener and the entry the request was for, and logs the sizes. It then hands the stats to the
 * listener on a new thread through PackageStatsRunnable, whatever the succeeded flag says.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.util.Log;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;

import callbacks.PackageStatsListener;
import logging.LogTags;

class PackageStatsObserver extends IPackageStatsObserver.Stub {
    final PackageStatsListener listener;
    final InstalledAppInfo info;

    PackageStatsObserver(final PackageStatsListener listener, final InstalledAppInfo appInfo) {
        this.listener = listener;
        this.info = appInfo;
    }


    @Override
    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
        long cacheSize = pStats.cacheSize;
        // Data, code, external and OBB sizes summed for the log only.
        long totalSize = pStats.dataSize + pStats.externalDataSize + pStats.codeSize + pStats.externalCodeSize + pStats.externalObbSize + pStats.externalMediaSize;
        Log.v(LogTags.TAG, "Stats" + pStats.toString());
        Log.v(LogTags.TAG, "Total Size:" + totalSize);
        if (listener != null) {
            new Thread(new PackageStatsRunnable(this, pStats)).start();
        }
    }

}
