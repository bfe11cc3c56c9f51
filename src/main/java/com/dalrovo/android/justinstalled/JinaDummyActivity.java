/*
 * Invisible one-shot activity that performs a single action chosen by its intent and then
 * finishes. The INSTALL_SPLIT_APK action forwards the intent's data URI to SplitAPKInstallService
 * and shows a short notification. A non-zero LAUNCH_APP extra launches that app through
 * AppSettings.launchById. Otherwise, an ORIGINAL_INTENT extra is re-sent if its target resolves
 * and passes isLaunchableTarget. openAppSettings builds such a wrapped intent for an app's system
 * details screen.
 */
package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.services.SplitAPKInstallService;
import com.dalrovo.android.justinstalled.utils.AppSettings;

import app.folders.NotificationHelper;
import logging.LogTags;

public class JinaDummyActivity extends Activity {
    protected int state = 0;
    protected Intent originalIntent;

    /**
     * Wraps the app-details settings intent, with data "package:" plus packageName, inside an
     * intent for this activity. NEW_TASK is set because the given context need not be an Activity.
     */
    public static void openAppSettings(Context context, String packageName) {
        Intent marketIntent = new Intent(context, JinaDummyActivity.class);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + packageName));
        marketIntent.putExtra("ORIGINAL_INTENT", intent);
        context.startActivity(marketIntent);
    }

    /**
     * Resolves only activities that match CATEGORY_DEFAULT. Unresolvable intents are refused. A
     * resolved target passes when it is exported or belongs to another package, so only
     * non-exported activities of this app are turned away.
     */
    private boolean isLaunchableTarget(Intent intent) {
        ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            return false;
        }
        return info.exported || !getPackageName().equals(info.packageName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("INSTALL_SPLIT_APK".equals(getIntent().getAction())) {

            startService(new Intent(this, SplitAPKInstallService.class).setAction("INSTALL_SPLIT_APK")
                            .setData(getIntent().getData())
            );
            // Only a missing resource is caught here. The install service has already been started
            // at this point either way.
            try {
                NotificationHelper.showLightbulbMessage(this, R.string.install_apk,R.string.please_wait, 2000L);
            } catch (Resources.NotFoundException e) {
                Log.e(LogTags.TAG, "Error in onCreate", e);
            }
        } else {
            if (getIntent().hasExtra("LAUNCH_APP")) {
                // An id of 0 is treated as no app, and nothing is launched.
                if (getIntent().getIntExtra("LAUNCH_APP",0) != 0 ) {

                    try {
                        AppSettings.launchById(this, getIntent().getIntExtra("LAUNCH_APP", 0),
                                false);
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onCreate", e);
                        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (getIntent().hasExtra("ORIGINAL_INTENT")) {
                    originalIntent = (Intent) getIntent().getParcelableExtra("ORIGINAL_INTENT");
                    // setFlags replaces any flags carried by the wrapped intent, so the target
                    // always opens in a fresh, cleared task.
                    if (originalIntent != null && isLaunchableTarget(originalIntent)) try {
                        originalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The intent is sent once through an immutable PendingIntent. If that
                        // PendingIntent is cancelled, it falls back to a direct startActivity of
                        // the same intent.
                        PendingIntent.getActivity(this,0, originalIntent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE).send();
                    } catch (PendingIntent.CanceledException e) {
                        startActivity(originalIntent);
                    }
                }
            }
        }

        // Runs on every path, including when nothing was launched, so this activity never stays on
        // screen.
        finish();
    }
}
