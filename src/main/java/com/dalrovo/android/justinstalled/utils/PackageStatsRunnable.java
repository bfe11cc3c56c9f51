/*
 * Calls the observer's listener with the stats and the observer's entry on whichever thread runs
 * it; the observer starts it on a new one.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.pm.PackageStats;

class PackageStatsRunnable implements Runnable {

    final PackageStatsObserver owner;
    final PackageStats stats;

    PackageStatsRunnable(PackageStatsObserver owner, PackageStats stats) {
        this.owner = owner;
        this.stats = stats;
    }

    @Override
    public void run() {
        owner.listener.onPackageStatsRead(stats, owner.info);
    }
}
