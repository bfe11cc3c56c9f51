/*
 * Builds and posts the notification that reports found updates. showUpdateNotification builds it
 * through buildChangelogNotification, whose tap intent opens JinaMainActivity with a
 * SHOW_CHANGELOG extra. It posts the notification under the fixed id 401, so a repeated call
 * replaces the earlier notification instead of adding a second one.
 */
package app.folders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import logging.LogTags;

public abstract class ChangelogNotificationHelper {
    public static Notification buildChangelogNotification(Context ctx) {
        Intent openApp = new Intent(ctx, JinaMainActivity.class);
        openApp.putExtra("SHOW_CHANGELOG", true);
        return buildNotification(ctx, PendingIntent.getActivity(ctx, 1, openApp, 167772160));
    }

    protected static Notification buildNotification(Context ctx, PendingIntent pendingIntent) {
        // Posts on the jina_default channel. Auto-cancel removes the notification once tapped, and
        // the message text goes into content info rather than content text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx.getApplicationContext(), "jina_default");
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(false);
        builder.setPriority(0);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(ctx.getString(R.string.updates_found));
        builder.setContentInfo(ctx.getString(R.string.updates_found_msg));
        builder.setSmallIcon(R.drawable.ic_track_changes_white_36dp);
        return builder.build();
    }

    /**
     * Returns the posted notification so callers can reuse it, for example as a foreground
     * notification.
     */
    public static Notification showUpdateNotification(Context ctx) {
        Log.d(LogTags.TAG, String.format("ChangelogNotificationHelper.updateNotification: ", new Object[0]));
        Notification n = buildChangelogNotification(ctx);
        ((NotificationManager) ctx.getSystemService("notification")).notify(401, n);
        return n;
    }
}
