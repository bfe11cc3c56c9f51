/*
 * Service with two roles. An intent whose action is INSTALL_SPLIT_APK has its data URI opened and
 * the stream passed to ApkBackupUtils.installApkStream. Any other intent is read as a
 * PackageInstaller status callback through EXTRA_STATUS. The static helpers build an intent with
 * that action and URI aimed at JinaDummyActivity and launch it in a new task. Every command ends
 * with stopSelf and START_NOT_STICKY.
 */
package com.dalrovo.android.justinstalled.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaDummyActivity;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;

import app.folders.NotificationHelper;

import logging.LogTags;

import java.io.InputStream;

public class SplitAPKInstallService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static Intent createInstallIntent(Context context, Uri uri) {
        return new Intent(context, JinaDummyActivity.class)
                .setAction("INSTALL_SPLIT_APK")
                .setData(uri);
    }

    public static void startSplitApkInstall(Context context, Uri uri) {
        Intent intent = createInstallIntent(context, uri);
        // NEW_TASK is needed because the caller's context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Anything other than the install action is treated as an installer status result.
        if (intent == null || intent.getAction() == null || !"INSTALL_SPLIT_APK".equals(intent.getAction())) {
            // An intent without a status extra gets -888, which reaches the default branch and is
            // logged as a failure.
            final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -888);

            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install.
                    Log.d(LogTags.TAG,"Confirm installation");
                    // For a pending user action the installer puts its confirmation intent under
                    // EXTRA_INTENT.
                    Intent confirmIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    // The URI grant flags are stripped so launching the confirmation does not pass
                    // on URI permissions.
                    confirmIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The confirmation starts only if it resolves to an activity in another
                    // package, and the component is pinned to that activity; any exception, such
                    // as a missing EXTRA_INTENT, is swallowed.
                    try {
                        ComponentName target = confirmIntent.resolveActivity(getPackageManager());
                        if (target != null && !getPackageName().equals(target.getPackageName())) {
                            confirmIntent.setComponent(target);
                            startActivity(confirmIntent);
                        } else {
                            Log.d(LogTags.TAG, "Confirm installation: no external activity resolved");
                        }
                    } catch (Exception ignored){};

                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    Log.d(LogTags.TAG,"Installation success");
                    break;
                default:
                    Log.d(LogTags.TAG,"Installation failure");
                    break;
            }
        } else {
            try {
                // A failure to open the URI or to install is caught, logged and shown to the user
                // as a generic error warning.
                InputStream fileInputStream = getContentResolver().openInputStream(intent.getData());
                ApkBackupUtils.installApkStream(this, fileInputStream);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onStartCommand", e);
                NotificationHelper.showSettingsWarning(this, getString(R.string.generic_error), Toast.LENGTH_LONG);
            }
        }

        // The service stops after every command, whichever branch ran; START_NOT_STICKY keeps the
        // system from recreating it after it is killed.
        stopSelf();
        return START_NOT_STICKY;
    }
}
