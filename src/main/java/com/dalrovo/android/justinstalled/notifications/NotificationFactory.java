package com.dalrovo.android.justinstalled.notifications;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.folders.NotificationHelper;

/**
 * Notifications for the background services that must run in the foreground from API 26 on.
 */
public abstract class NotificationFactory {

    /**
     * An ongoing, silent notification on the "jina_service" channel with the given title; the
     * channel is created first on API 26+.
     */
    public static Notification createForegroundNotification(Context context, String title, int icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.getServiceChannel(context);
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "jina_service")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN);
        return b.build();
    }
}
