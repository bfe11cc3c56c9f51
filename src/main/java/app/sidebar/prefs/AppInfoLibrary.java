/*
 * Holds process-wide settings as static fields: ad and interstitial thresholds, rate and share
 * delays, help links, analytics and ad-unit ids, and the plugin list. The static block sets
 * built-in defaults. initFromLastValidCfg then overlays the values last saved in the
 * remote_defaults preferences. saveDefaults rebuilds the plugin list from the remote config's
 * plugins JSON, writes the current fields back to those preferences and pushes remote selectors
 * into ScraperSelectors. isPluginEnabled reads the list that saveDefaults fills. The fields are
 * public, so any code may change them between these calls.
 */
package app.sidebar.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import logging.LogTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppInfoLibrary {
    /**
     * showInterstitials and showAds have no initializer, so they stay false until a stored true is
     * loaded.
     */
    public static boolean showInterstitials;
    public static int launchCntBeforeAds;
    public static int daysBeforeAds;
    public static int launchCntBeforeInterstitials;
    public static int daysBeforeInterstitials;
    public static int interstitialsFreq;
    public static int daysBeforeRate;
    public static int daysBeforeShare;
    public static int daysBeforeShareAgain;
    public static String mongoUrl;
    public static String helpUrl;
    public static String howtoUrl;
    public static String translateUrl;
    public static String gaPropertyId;
    public static String gaPropertyIdWidget;
    public static boolean showAds;
    public static String adUnitInterstitials;
    public static String adUnitBanner1;
    public static String adUnitBanner;
    public static String adUnitBanner2;
    /**
     * Filled with AppInfoEntry items by saveDefaults and scanned by isPluginEnabled.
     */
    public static ArrayList pluginList;
    /**
     * Set to true only at the end of a saveDefaults call that throws nothing.
     */
    public static boolean defaultsSaved;
    public static HashMap pluginMap;


    static {
        AppInfoLibrary.launchCntBeforeAds = 10;
        AppInfoLibrary.daysBeforeAds = 5;
        AppInfoLibrary.launchCntBeforeInterstitials = 20;
        AppInfoLibrary.daysBeforeInterstitials = 8;
        AppInfoLibrary.interstitialsFreq = 10;
        AppInfoLibrary.daysBeforeRate = 999;
        AppInfoLibrary.daysBeforeShare = 15;
        AppInfoLibrary.daysBeforeShareAgain = 30;
        AppInfoLibrary.defaultsSaved = false;
        AppInfoLibrary.mongoUrl = "https://data-api.example/api/1/databases/appdb/collections/apps";
        AppInfoLibrary.adUnitBanner = LogTags.AD_UNIT_BANNER;
        AppInfoLibrary.gaPropertyId = LogTags.GA_PROPERTY_ID;
        AppInfoLibrary.gaPropertyIdWidget = LogTags.GA_PROPERTY_ID_WIDGET;
        AppInfoLibrary.adUnitInterstitials = LogTags.AD_UNIT_INTERSTITIALS;
        AppInfoLibrary.adUnitBanner1 = LogTags.AD_UNIT_BANNER1;
        AppInfoLibrary.adUnitBanner2 = LogTags.AD_UNIT_BANNER2;
        AppInfoLibrary.helpUrl = LogTags.HELP_URL;
        AppInfoLibrary.howtoUrl = LogTags.HOWTO_URL;
        AppInfoLibrary.translateUrl = LogTags.TRANSLATE_URL;
        AppInfoLibrary.pluginList = new ArrayList();
        AppInfoLibrary.pluginMap = new HashMap();
    }

    public static void initFromLastValidCfg(Context context) {
        try {
            // Mode 0 is Context.MODE_PRIVATE. Each read passes the current field as its fallback,
            // so a key that was never saved keeps the static-block default or an earlier value.
            SharedPreferences prefs = context.getSharedPreferences("remote_defaults", 0);
            AppInfoLibrary.showAds = prefs.getBoolean("showAds", AppInfoLibrary.showAds);
            AppInfoLibrary.showInterstitials = prefs.getBoolean("showInterstitials", AppInfoLibrary.showInterstitials);
            AppInfoLibrary.launchCntBeforeAds = prefs.getInt("launchCntBeforeAds", AppInfoLibrary.launchCntBeforeAds);
            AppInfoLibrary.daysBeforeAds = prefs.getInt("daysBeforeAds", AppInfoLibrary.daysBeforeAds);
            AppInfoLibrary.daysBeforeInterstitials = prefs.getInt("daysBeforeInterstitials", AppInfoLibrary.daysBeforeInterstitials);
            AppInfoLibrary.launchCntBeforeInterstitials = prefs.getInt("launchCntBeforeInterstitials", AppInfoLibrary.launchCntBeforeInterstitials);
            AppInfoLibrary.interstitialsFreq = prefs.getInt("interstitialsFreq", AppInfoLibrary.interstitialsFreq);
            AppInfoLibrary.daysBeforeInterstitials = prefs.getInt("daysBeforeInterstitials", AppInfoLibrary.daysBeforeInterstitials);
            AppInfoLibrary.daysBeforeRate = prefs.getInt("daysBeforeRate", AppInfoLibrary.daysBeforeRate);
            AppInfoLibrary.daysBeforeShare = prefs.getInt("daysBeforeShare", AppInfoLibrary.daysBeforeShare);
            AppInfoLibrary.daysBeforeShareAgain = prefs.getInt("daysBeforeShareAgain", AppInfoLibrary.daysBeforeShareAgain);
            AppInfoLibrary.helpUrl = prefs.getString("help_url", AppInfoLibrary.helpUrl);
            AppInfoLibrary.howtoUrl = prefs.getString("howto_url", AppInfoLibrary.howtoUrl);
            AppInfoLibrary.translateUrl = prefs.getString("translate_url", AppInfoLibrary.translateUrl);
            AppInfoLibrary.gaPropertyId = prefs.getString("GA_PROPERTY_ID", AppInfoLibrary.gaPropertyId);
            AppInfoLibrary.gaPropertyIdWidget = prefs.getString("GA_PROPERTY_ID_WIDGET", AppInfoLibrary.gaPropertyIdWidget);
            AppInfoLibrary.adUnitInterstitials = prefs.getString("AD_UNIT_INTERSTITIALS", AppInfoLibrary.adUnitInterstitials);
            AppInfoLibrary.adUnitBanner1 = prefs.getString("AD_UNIT_BANNER1", AppInfoLibrary.adUnitBanner1);
            // Unlike the other reads, this one falls back to the built-in literal rather than the
            // current mongoUrl.
            AppInfoLibrary.mongoUrl = prefs.getString("MONGODB_URL",
                    "https://data-api.example/api/1/databases/appdb/collections/apps");
        } catch (Exception e) {
            // The reads run in order, so after an exception the fields assigned before it keep
            // their stored values and the rest keep their previous ones.
            Log.e(LogTags.TAG, "Error initFromLastValidCfg", e);
        }
    }

    /**
     * Scans the whole list and returns true if any entry with a matching appId is enabled, so a
     * duplicate appId counts as enabled when any copy is. A null or empty list gives false. A null
     * str throws NullPointerException once the scan reaches an entry with a non-null appId.
     */
    public static boolean isPluginEnabled(String str) {
        boolean result = false;
        ArrayList list = AppInfoLibrary.pluginList;
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                AppInfoEntry next = (AppInfoEntry) it.next();
                String appId = next.appId;
                if (appId != null && str.equals(appId) && next.enabled) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static void saveDefaults(Context context) {
        try {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            SharedPreferences.Editor editor = context.getSharedPreferences("remote_defaults", 0).edit();
            try {
                // The JSON is parsed before the clear calls, so invalid JSON or a missing plugins
                // array leaves the previous list in place. Each element needs label, appId,
                // iconUrl and enabled; a bad element stops the loop but keeps the entries added
                // before it.
                JSONArray pluginsArray = new JSONObject(firebaseRemoteConfig.getString("plugins")).getJSONArray("plugins");
                AppInfoLibrary.pluginMap.clear();
                AppInfoLibrary.pluginList.clear();
                for (int i = 0; i < pluginsArray.length(); i++) {
                    AppInfoLibrary.pluginList.add(new AppInfoEntry(pluginsArray.getJSONObject(i).getString("label"),
                            pluginsArray.getJSONObject(i).getString("appId"),
                            pluginsArray.getJSONObject(i).getString("iconUrl"),
                            pluginsArray.getJSONObject(i).getBoolean("enabled")));
                }
            } catch (JSONException e) {
                // The JSON error is logged, and the preferences below are still written.
                Log.e(LogTags.TAG, "Error in saveFetchedDefaults", e);
            }
            // These writes store the current static values, not values taken from remote config.
            // The keys match the ones initFromLastValidCfg reads back.
            editor.putBoolean("showAds", AppInfoLibrary.showAds);
            editor.putBoolean("showInterstitials", AppInfoLibrary.showInterstitials);
            editor.putInt("launchCntBeforeAds", AppInfoLibrary.launchCntBeforeAds);
            editor.putInt("daysBeforeAds", AppInfoLibrary.daysBeforeAds);
            editor.putInt("daysBeforeInterstitials", AppInfoLibrary.daysBeforeInterstitials);
            editor.putInt("launchCntBeforeInterstitials", AppInfoLibrary.launchCntBeforeInterstitials);
            editor.putInt("interstitialsFreq", AppInfoLibrary.interstitialsFreq);
            editor.putInt("daysBeforeInterstitials", AppInfoLibrary.daysBeforeInterstitials);
            editor.putInt("daysBeforeRate", AppInfoLibrary.daysBeforeRate);
            editor.putInt("daysBeforeShare", AppInfoLibrary.daysBeforeShare);
            editor.putInt("daysBeforeShareAgain", AppInfoLibrary.daysBeforeShareAgain);
            editor.putString("help_url", AppInfoLibrary.helpUrl);
            editor.putString("howto_url", AppInfoLibrary.howtoUrl);
            editor.putString("translate_url", AppInfoLibrary.translateUrl);
            editor.putString("GA_PROPERTY_ID", AppInfoLibrary.gaPropertyId);
            editor.putString("GA_PROPERTY_ID_WIDGET", AppInfoLibrary.gaPropertyIdWidget);
            editor.putString("AD_UNIT_INTERSTITIALS", AppInfoLibrary.adUnitInterstitials);
            editor.putString("AD_UNIT_BANNER1", AppInfoLibrary.adUnitBanner1);
            editor.putString("MONGODB_URL", AppInfoLibrary.mongoUrl);
            // The raw plugins JSON is stored whether or not it parsed above.
            editor.putString("plugins", firebaseRemoteConfig.getString("plugins"));
            // apply queues the write to disk asynchronously and does not report failure.
            editor.apply();
            // Selectors are refreshed only after the preference write is queued. An exception here
            // skips setting defaultsSaved.
            ScraperSelectors.applyRemoteSelectors(firebaseRemoteConfig);
            AppInfoLibrary.defaultsSaved = true;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error saveDefaults", e);
        }
    }

    /**
     * One plugin entry from the remote plugins JSON: a label, an appId, an icon URL and whether it
     * is enabled.
     */
    public static class AppInfoEntry  {
        public boolean enabled;
        public String label;
        public String appId;
        public String iconUrl;

        public AppInfoEntry(String label, String appId, String iconUrl, boolean enabled) {
            this.label = label;
            this.appId = appId;
            this.iconUrl = iconUrl;
            this.enabled = enabled;
        }
    }
}
