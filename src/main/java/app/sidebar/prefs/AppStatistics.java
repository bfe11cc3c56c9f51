/*
 * Static counters and totals for app statistics, all starting at zero or false. currencySymbol is
 * copied from AppSettings once, when the class initializes, so later reassignments of
 * AppSettings.currencySymbol do not reach it.
 */
package app.sidebar.prefs;

import com.dalrovo.android.justinstalled.utils.AppSettings;

public abstract class AppStatistics {
    public static String currencySymbol = AppSettings.currencySymbol;
    public static long tagsCount = 0;
    public static long taggedAppsCount = 0;
    public static long paidAppsCount = 0;
    public static long gamesCount = 0;
    public static long totalAppsCount = 0;

    public static long uninstalledCount = 0;
    public static long totalLaunches = 0;
    public static long mostUsedAppId = 0;
    public static long leastUsedAppId = 0;
    public static float totalPrice = 0.0f;
    public static boolean calculated = false;
}
