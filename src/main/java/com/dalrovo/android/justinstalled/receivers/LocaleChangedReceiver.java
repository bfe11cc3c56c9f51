/*
 * Refreshes the shared date formats in AppSettings when the locale changes, then logs the old
 * format locale next to the new default language.
 */
package com.dalrovo.android.justinstalled.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalrovo.android.justinstalled.utils.AppSettings;

import java.util.Locale;

import static logging.LogTags.TAG;

public class LocaleChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Read before refreshDateFormats runs so that the log shows the value from before the
            // change.
            Locale oldLocale = AppSettings.formatLocale;

            AppSettings.refreshDateFormats(context);
            Log.d(TAG, String.format("LocaleReceiver.onReceive: old = %s -> %s",
                    oldLocale.getDisplayName(), Locale.getDefault().getLanguage()));

        } catch (Exception e) {

        }
    }
}
