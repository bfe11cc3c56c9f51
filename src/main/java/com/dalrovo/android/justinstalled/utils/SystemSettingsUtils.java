package com.dalrovo.android.justinstalled.utils;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Intents that open system settings screens.
 */
public abstract class SystemSettingsUtils {

    /**
     * The battery optimisation list, where the app can be excluded so the system stops its
     * overlays and services less often. Available from Android M.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Intent getPerformanceSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
