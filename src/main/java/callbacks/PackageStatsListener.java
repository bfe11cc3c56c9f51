package callbacks;

import android.content.pm.PackageStats;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;

/**
 * Receives the sizes read for one app.
 */
public interface PackageStatsListener {

    void onPackageStatsRead(PackageStats packageStats, InstalledAppInfo appInfo);
}
