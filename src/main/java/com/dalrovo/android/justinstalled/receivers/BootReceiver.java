/*
 * Stamps the application's lastShareTime with the current time when the system reports that this
 * package was unsuspended; every other broadcast is ignored.
 */
package com.dalrovo.android.justinstalled.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalrovo.android.justinstalled.JustInstalledApplication;

import static logging.LogTags.TAG;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if ("android.intent.action.MY_PACKAGE_UNSUSPENDED".equals(intent.getAction())) {
            Log.v(TAG, String.format("BootReceiver.onReceive: ACTION_MY_PACKAGE_UNSUSPENDED"));
            // The write is skipped when getInstance returns null.
            if (JustInstalledApplication.getInstance() != null) {
                JustInstalledApplication.getInstance().lastShareTime = System.currentTimeMillis();
            }
        }
    }
}
