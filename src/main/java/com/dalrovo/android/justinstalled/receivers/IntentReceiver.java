/*
 * Routes package broadcasts. Changes in external-storage availability start a refresh of missed
 * apps through LoadDbService. Any other action goes to EventDispatcher with the package name, the
 * action and the replacing flag. Broadcasts with no data, or about this app's own package, are
 * dropped.
 */
package com.dalrovo.android.justinstalled.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dalrovo.android.justinstalled.services.LoadDbService;
import com.dalrovo.android.justinstalled.utils.StringUtils2;

import app.swipe.EventDispatcher;

import static logging.LogTags.TAG;

public class IntentReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Intent receiver: received intent");

        if (intent.getData() == null) { return; }
        // Strips the scheme from the data URI, so "package:com.example.app" becomes
        // "com.example.app".
        String data = intent.getData().toString().replace("package:", "");
        if (context.getPackageName().equals(data)) { return; }
        String action = intent.getAction();
        // Defaults to false when the extra is absent.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        Log.d(TAG, "Action: "+action);
        Log.d(TAG, "Data: "+data);
        Log.d(TAG, "Replacing: "+replacing);

        if (StringUtils2.equals("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE", action) ||
            StringUtils2.equals("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE", action)) {

            Log.d(TAG, String.format("IntentReceiver.onReceive: ACTION_EXTERNAL_APPLICATIONS"));
            // Devices below Android O use one service entry point and O or newer use the other;
            // both receive the same argument.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                LoadDbService.startServiceRefreshMissedApps(context, "axjkf");
            } else {
                LoadDbService.startServiceRefreshMissedAppsO(context, "axjkf");
            }
        } else {
            EventDispatcher.getInstance().dispatch(context, data, action, replacing);
        }
    }


}
