/*
 * Decides, for each startup feature, whether its check is on and which activity class name the
 * feature opens. A stored preference can override the built-in activity name.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.Context;

import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.dto.PrefsManager;

import app.folders.ApkManagerUtils;
import app.folders.ChangelogHelper;

public abstract class ProCheck {

    public static boolean isCheckEnabled (JustInstalledApplication.Feature startupFeature) {
        return isCheckEnabledIn(JustInstalledApplication.getInstance(), startupFeature);
    }

    /**
     * Only CHANGELOG and AUTO_BACKUP consult a helper. APK_MANAGER and any other feature give
     * false, and a null feature throws from the switch.
     */
    public static boolean isCheckEnabledIn(JustInstalledApplication obtainedInstance, JustInstalledApplication.Feature startupFeature) {
        switch (startupFeature) {
            case CHANGELOG:
                return ChangelogHelper.isChangelogEnabled();
            case AUTO_BACKUP:
                return ApkManagerUtils.isApkManagerAvailable();
        }
        return false;
    }

    /**
     * The preference key is "PROCHECK_" plus the feature's name. Features without a case pass an
     * empty string as the fallback name.
     */
    public static String getProCheckActivity(Context context, JustInstalledApplication.Feature startupFeature) {
        String activityCanonicalName = "";
        switch (startupFeature) {
            case CHANGELOG:
                activityCanonicalName = "com.dalrovo.android.JChangelog";
                break;
            case AUTO_BACKUP:
            case APK_MANAGER:
                activityCanonicalName = "com.dalrovo.android.JApkManager";
                break;
        }
        return PrefsManager.getDefaultPref(context, "PROCHECK_" + startupFeature.toString(), activityCanonicalName).toString();
    }
}
