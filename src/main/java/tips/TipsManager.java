package tips;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the app version from which the tips count. A fresh install starts them at the installed
 * version, so tips about changes made before it are not offered.
 */
public class TipsManager {

    public static final String KEY_TIPS_VERSION = "TIPS_VERSION";

    public static void initTips(int versionCode, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(KEY_TIPS_VERSION, versionCode)
                .apply();
    }
}
