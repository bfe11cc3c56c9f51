package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;

import logging.LogTags;

/**
 * Invisible trampoline for notification actions and for requests that need an activity to get a
 * result: it dismisses notifications, launches quick apps, copies debug text, and runs a
 * create-shortcut or usage-access request whose result goes back through a ResultReceiver. It
 * finishes as soon as its job is done.
 */
public class BaseHelperActivity extends Activity {

    protected static final int REQUEST_LAUNCH = 1;
    protected static final int REQUEST_USAGE_STATS = 2;

    protected ResultReceiver resultReceiver;

    /**
     * Starts the given request (for example an ACTION_CREATE_SHORTCUT activity) for a result. The
     * result code and the returned intent, under Intent.EXTRA_INTENT, are sent to the receiver.
     */
    public static void startLaunchRequest(Context context, Intent request, JinaResultReceiver receiver) {
        Intent intent = new Intent(context, BaseHelperActivity.class);
        intent.putExtra("LAUNCH_REQUEST", request);
        if (receiver != null) {
            intent.putExtra(JinaResultReceiver.RECEIVER_TAG, receiver);
        }
        startHelper(context, intent);
    }

    /**
     * Opens the usage access settings. The receiver, when given, is told once the user comes
     * back, so the caller can check the permission again.
     */
    public static void startUsageStatsRequest(Context context, JinaResultReceiver receiver) {
        Intent intent = new Intent(context, BaseHelperActivity.class);
        intent.putExtra("USAGE_STATS_REQUEST", true);
        if (receiver != null) {
            intent.putExtra(JinaResultReceiver.RECEIVER_TAG, receiver);
        }
        startHelper(context, intent);
    }

    private static void startHelper(Context context, Intent intent) {
        // Services and the application context need a new task to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapWithSystemLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated helper is already waiting for its result.
        if (savedInstanceState != null) {
            resultReceiver = getIntent().getParcelableExtra(JinaResultReceiver.RECEIVER_TAG);
            return;
        }

        Intent intent = getIntent();
        resultReceiver = intent.getParcelableExtra(JinaResultReceiver.RECEIVER_TAG);

        if (intent.hasExtra("LAUNCH_REQUEST")) {
            Intent request = intent.getParcelableExtra("LAUNCH_REQUEST");
            try {
                startActivityForResult(request, REQUEST_LAUNCH);
                return;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in startLaunchRequest", e);
                Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                sendResult(RESULT_CANCELED, null);
            }
        } else if (intent.getBooleanExtra("USAGE_STATS_REQUEST", false)) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_USAGE_STATS);
                return;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in startUsageStatsRequest", e);
                Toast.makeText(this, R.string.system_stats_not_available, Toast.LENGTH_SHORT).show();
                sendResult(RESULT_CANCELED, null);
            }
        } else if (intent.hasExtra("DISMISS_NOTIFICATION")) {
            dismissNotification(intent.getIntExtra("DISMISS_NOTIFICATION", -1), intent.getIntExtra("FOREVER", -1));
        } else if (intent.getBooleanExtra("LAUNCH_REQUEST_APPID", false)) {
            int appId = intent.getIntExtra("APPID", -1);
            if (appId > 0) {
                try {
                    AppSettings.launchById(this, appId, false);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onCreate", e);
                    Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (intent.getBooleanExtra("CLIPBOARD_COPY", false)) {
            copyToClipboard(intent.getStringExtra("MSG"));
        }

        finish();
    }

    /**
     * Cancels the notification. The FOREVER code names the overlay whose home-press warning is
     * silenced for good; BOTH, sent by the plain OK action, only dismisses.
     */
    protected void dismissNotification(int notificationId, int foreverCode) {
        if (notificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }
        if (foreverCode == SidebarOverlayService.OverlayTarget.HANDLER_DRAWER.code) {
            PrefsManager.saveInternalPref(this, "DRAWER_IGNORE_HOME_PRESS_WARNING_NEW", true);
        } else if (foreverCode == SidebarOverlayService.OverlayTarget.HANDLER_FS.code) {
            PrefsManager.saveInternalPref(this, "SIDEBAR_IGNORE_HOME_PRESS_WARNING_NEW", true);
        }
    }

    protected void copyToClipboard(String message) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("JINA", message));
            Toast.makeText(this, R.string.action_done, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in copyToClipboard", e);
        }
    }

    protected void sendResult(int resultCode, Intent data) {
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            if (data != null) {
                resultData.putParcelable(Intent.EXTRA_INTENT, data);
            }
            resultReceiver.send(resultCode, resultData);
            resultReceiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LogTags.TAG, String.format("BaseHelperActivity.onActivityResult: %d %d", requestCode, resultCode));
        if (requestCode == REQUEST_LAUNCH || requestCode == REQUEST_USAGE_STATS) {
            sendResult(resultCode, data);
        }
        finish();
    }
}
