package app.sidebar.prefs;

import com.dalrovo.android.justinstalled.utils.AppSettings;

/**
 * Counters shared by the whole process through static fields. Every field starts at zero or false.
 */
public abstract class AppStatistics {
    public static String dataDir = AppSettings.currencySymbol;
    public static long sessionStart = 0;
    public static long sessionEnd = 0;
    public static long firstLaunchTime = 0;
    public static long totalTime = 0;
    public static long launchCount = 0;

    public static long installTime = 0;
    public static long cacheTime = 0;
    public static long checkTime = 0;
    public static long lastLaunchTime = 0;
    public static float ratio = 0.0f;
    public static boolean hasRun = false;
}
