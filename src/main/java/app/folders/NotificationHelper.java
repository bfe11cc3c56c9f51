/*
 * Builds the notifications for warnings, tips, messages and background services, posts them
 * through NotificationManager, and creates the notification channels they go to. Each short show
 * method fills a NotificationCompat.Builder and attaches PendingIntents that open app activities,
 * with extras telling those activities what to do. It then notifies under a fixed id, so a repost
 * replaces the earlier copy and the cancel helpers remove it by that same id. The persistent
 * overlay notification goes through createOverlayNotification, then either a legacy builder or a
 * RemoteViews builder, with fillSidebarRemoteViews binding four quick-launch slots from stored
 * preferences. Overlay state is read from SidebarOverlayService and PrefsManager only while
 * building, so the notification must be rebuilt after that state changes.
 */
package app.folders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.BaseHelperActivity;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.PlainAppListActivity;
import com.dalrovo.android.justinstalled.SettingsManagementActivity;
import com.dalrovo.android.justinstalled.SideBarActivity;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.providers.AppIconsProvider;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.SystemSettingsUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import logging.LogTags;

import java.io.File;
import java.util.List;

/**
 * Holds only static members, and most show methods post under a fixed id. Ids in use: 108 untagged
 * apps, 221 service, 223 usage access, 225 debug, 231 settings warning, 233 Android Q, 235
 * lightbulb, 237 warning. Two ids are each shared by two notifications, so whichever is posted
 * last replaces the other: 227 for empty app list and performance tips, 229 for rotation fix and
 * overlay settings.
 */
public abstract class NotificationHelper {

    /**
     * A tap opens overlay settings. The notification is posted under id 229, the same id
     * showOverlaysSettingsNotification uses and cancelOverlayNotification removes, so these two
     * notifications replace one another.
     */
    public static Notification showRotationFixNotification(Context context) {
        Intent intent = new Intent(context, SettingsManagementActivity.class);
        intent.setAction("SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("SHOW_OVERLAY_SETTINGS", true);
        // Uses request code 0 with FLAG_IMMUTABLE alone. If a matching PendingIntent already
        // exists, the system hands back that one with its original extras instead of the extras
        // set here.
        PendingIntent actIntent = PendingIntent.getActivity(context, 0, 
                intent,
                PendingIntent.FLAG_IMMUTABLE);
        
        // On API 26 and later, the "jina_default" channel decides how intrusive this is;
        // createNotificationChannels gives it IMPORTANCE_LOW. PRIORITY_MAX below only takes effect
        // on older versions.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context.getApplicationContext(), "jina_default");
        
        b.setColor(Color.parseColor("#594488"));
        
        b.setContentTitle(context.getString(R.string.hotspots_rotation_fix));
        b.setContentText(context.getString(R.string.hotspots_rotation_fix_msg));
        // The big-text style repeats the message so that, when expanded, it is not cut to a single
        // line.
        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.bigText(context.getString(R.string.hotspots_rotation_fix_msg));
        b.setStyle(notificationStyle);

        b.setSmallIcon(R.drawable.ic_lightbulb_outline_white_18dp);
        b.setOngoing(false);
        // Auto-cancel removes the notification once tapped. Only-alert-once keeps a repost under
        // the same id from sounding again.
        b.setAutoCancel(true);
        b.setOnlyAlertOnce(true);       
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setContentIntent(actIntent);
        
        Notification notification = b.build();
        int notificationId = 229;
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);
        return notification;
    }

    /**
     * b may be a builder the caller prepared. When it is null, a default builder with the "new app
     * without category" title and high priority is made here. The content intent and the tap hint
     * are only added in the JINA flavor, so other flavors post without a tap target.
     */
    public static void showUntaggedAppsNotification(Context context, NotificationCompat.Builder b) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String msg = context.getString(R.string.new_app_no_category);
        if (b == null) {
            b = new NotificationCompat.Builder(context.getApplicationContext(), "jina_default")
                .setSmallIcon(R.drawable.ic_new_releases_white_24dp)
                .setColor(Color.parseColor("#594488"))
                .setContentTitle(msg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Folders untaggedFolder = Folders.getUntagged(context);

        Intent intent = JinaMainActivity.createLaunchIntent();
        // Falls back to folder id 0 when Folders.getUntagged returns null.
        intent.putExtra("SHOW_FOLDER", untaggedFolder != null ? untaggedFolder.getId() : 0);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing request-code-108 PendingIntent for
        // this intent. A later call therefore points every posted copy at the current untagged
        // folder id.
        PendingIntent actIntent = PendingIntent.getActivity(context, 108, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        if (LogTags.flavor == LogTags.Flavor.JINA ) {
            AppUtils.checkFlavor();
            b.setContentIntent(actIntent);
            b.setContentText( context.getString(R.string.tap_to_assign_tag));
        }
        // Always posts under id 108, whichever builder was used, so a newer untagged-apps
        // notification replaces the old one.
        notificationManager.notify(108, b.build());
    }

    /**
     * A null resTitle lets showMessageNotification substitute its generic warning title. timeout
     * is in milliseconds, and 0 or less disables auto-dismissal. Posts under id 235, apart from
     * showWarningMessage's 237, so both can be shown at once.
     */
    public static void showLightbulbMessage(Context context, Integer resTitle, int resMsg, long timeout) {
        String title = null;
        if (resTitle != null) {
            title = context.getString(resTitle);
        }
        String message = context.getString(resMsg);
        showMessageNotification(context, title, message, R.drawable.ic_lightbulb_outline_white_18dp, 235, timeout);
    }

    /**
     * A tap opens a web page through ACTION_VIEW. Posted under id 227, shared with
     * showPerformanceTipsNotification, so the one posted last wins.
     */
    public static Notification showEmptyAppListBugNotification(Context context){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://goo.gl/A3qLKH"));
        PendingIntent actIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "jina_default");
        builder.setColor(Color.parseColor("#594488"));
        builder.setContentTitle(context.getString(R.string.empty_applist_bug));
        builder.setContentText(context.getString(R.string.empty_applist_bug_msg));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.empty_applist_bug_msg)));
        builder.setSmallIcon(R.drawable.ic_warning_white_18dp);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        Notification notification = builder.build();
        int notificationId = 227;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);
        return notification;
    }

    /**
     * Resolves the string resource and passes it, with the same dismissMode, to
     * showSettingsWarning.
     */
    public static void showWarningResource(Context context, int resId, int dismissMode) {
        showSettingsWarning(context, context.getString(resId), dismissMode);
    }

    /**
     * dismissMode 0 attaches a tap that opens overlay settings. Any other value posts the warning
     * with no content intent, so it can only be swiped away. Posted under id 231, which
     * cancelSettingsWarning removes; no title is set, so only the message line shows.
     */
    public static void showSettingsWarning(Context context, String message, int dismissMode) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "jina_default");
        builder.setColor(Color.parseColor("#594488"));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_warning_white_18dp);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (dismissMode == 0) {
            Intent amIntent = new Intent(context, SettingsManagementActivity.class);
            amIntent.setAction("SETTINGS");
            amIntent.putExtra("SHOW_OVERLAY_SETTINGS", true);
            // Request code 221 with this same intent (SettingsManagementActivity, action SETTINGS)
            // is also used in createServiceNotification. Matching intents resolve to one
            // PendingIntent, and FLAG_UPDATE_CURRENT rewrites its extras with identical values.
            PendingIntent amActivity = PendingIntent.getActivity(context, 221, amIntent,
                    PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(amActivity);
        }
        Notification notification = builder.build();
        int notificationId = 231;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);

    }

    /**
     * Prompts for usage access and posts under id 223. The notification is returned as well, so a
     * caller can keep it.
     */
    public static Notification showUsageAccessNotification(Context context) {
        Intent amIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Shares request code 221 with other helpers, but its different action and lack of a
        // component make it a separate PendingIntent.
        PendingIntent amActivity = PendingIntent.getActivity(context, 221, amIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context.getApplicationContext(), "jina_default");

        b.setColor(Color.parseColor("#594488"));

        b.setContentTitle(context.getString(R.string.usage_stats_not_granted));
        b.setContentText(context.getString(R.string.accessibility_off_notification));
        b.setSmallIcon(R.drawable.ic_warning_white_18dp);
        b.setOngoing(false);
        b.setAutoCancel(true);
        b.setOnlyAlertOnce(true);
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        try {
            // The tap target is attached only if some activity handles the usage-access settings
            // action. If none does, or the lookup throws, the notification still posts without a
            // tap target.
            if (amIntent.resolveActivity(context.getPackageManager()) != null) {
                b.setContentIntent(amActivity);
            }
        } catch (Exception e) {
            Log.e("MPChart", "Error in showUsageStatsNotification", e);
        }

        Notification notification = b.build();
        int notificationId = 223;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);

        return notification;
    }

    public static void showWarningMessage(Context context, Integer resTitle, int resMsg) {
        String title = null;
        if (resTitle != null) {
            title = context.getString(resTitle);
        }
        String message = context.getString(resMsg);
        showMessageNotification(context, title, message, R.drawable.ic_warning_white_18dp, 237, 0);
    }

    /**
     * Posts on the "jina__critical" channel, which is created with IMPORTANCE_HIGH. The message
     * depends on overlayTarget: HANDLER_FS picks the sidebar text, and any other target picks the
     * drawer text.
     */
    public static void showAndroidQRestrictionNotification(Context context,  SidebarOverlayService.OverlayTarget overlayTarget) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "jina__critical");
        builder.setColor(Color.parseColor("#594488"));
        builder.setContentTitle(context.getString(R.string.android_Q_restriction));
        String msg = context.getString(
                (overlayTarget == SidebarOverlayService.OverlayTarget.HANDLER_FS)?
                R.string.sidebar_delay_warning:R.string.drawer_delay_warning);
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.ic_warning_white_18dp);
        builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(context.getString(R.string.android_Q_restriction)).bigText(msg));
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        // 6 is DEFAULT_VIBRATE (2) plus DEFAULT_LIGHTS (4). Sound is left out of the defaults
        // because it is set explicitly on the next line.
        builder.setDefaults(6);
        try {
            // Any exception from setting the custom sound is only logged, so the notification is
            // still built and posted.
            builder.setSound(Uri.parse("android.resource://com.dalrovo.android.jinaFS/2131820548"));
        } catch (Exception e) {
            Log.e("MPChart", "Error in initNotificationChannels", e);
        }

        // The returned count decides whether buttons are added. With a count of 1 the notification
        // shows with no actions; from 2 on it gains OK and don't-show-again.
        long notifyCounter = UsageCounter.countUsage(context, "notify_home_delay", true);

            if (notifyCounter > 1) {
                // Both buttons target BaseHelperActivity with no action set, so they differ only
                // in extras. The separate request codes 2222 and 2223 keep them as two
                // PendingIntents; with one code, FLAG_UPDATE_CURRENT would give both the last
                // extras. DISMISS_NOTIFICATION carries 233, the id this notification is posted
                // under.
                Intent ognIntent = new Intent(context, BaseHelperActivity.class);
                ognIntent.putExtra("DISMISS_NOTIFICATION", 233);
                ognIntent.putExtra("FOREVER", SidebarOverlayService.OverlayTarget.BOTH.code);
                PendingIntent ognActivity = PendingIntent.getActivity(context, 2222, ognIntent,
                        PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.ok), ognActivity));

                Intent hdnIntent = new Intent(context, BaseHelperActivity.class);
                hdnIntent.putExtra("DISMISS_NOTIFICATION", 233);
                // OK passes the BOTH target code, while don't-show-again passes only the code of
                // this call's overlayTarget.
                hdnIntent.putExtra("FOREVER", overlayTarget.code);
                PendingIntent hdnActivity = PendingIntent.getActivity(context, 2223, hdnIntent,
                        PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.dont_show_again), hdnActivity));
            }
        Notification notification = builder.build();
        int notificationId = 233;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);

    }

    // ---------------    notification utils ----------------------

    public static NotificationChannel getOrCreateNotificationChannel(Context context, String channelId, String channelName, int importance) {

        // Looks the channel up first, so an existing channel is returned as is, keeping any
        // settings the user changed. Only a missing id is created. Requires API 26 or later, where
        // NotificationChannel exists.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel == null) {
            notificationChannel = createNotificationChannel(context, channelId, channelName, importance);
        }
        return notificationChannel;
    }


    /**
     * Builds and registers a channel with a blue light, hidden on the lock screen and with no
     * launcher badge. The platform applies these settings only when an id is first created;
     * re-creating an existing id updates only its name and description. Changing these values
     * therefore needs a new id or deleting the old channel first.
     */
    public static NotificationChannel createNotificationChannel(
            Context context,
            String channelId,
            String channelName,
            int importance) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);

        notificationChannel.setShowBadge(false);
        // Only IMPORTANCE_HIGH and above get the custom sound, for example the messages and
        // "jina__critical" channels. The MIN and LOW channels skip this call.
        if (importance >= NotificationManager.IMPORTANCE_HIGH) {
            try {
                notificationChannel.setSound(Uri.parse("android.resource://com.dalrovo.android.jinaFS/2131820548"), null);
            } catch (Exception e) {
                Log.e("MPChart", "Error in initNotificationChannels", e);
            }
        }
        notificationManager.createNotificationChannel(notificationChannel);
        return notificationChannel;
    }

    /**
     * IMPORTANCE_MIN keeps this channel silent and out of the status bar.
     */
    public static NotificationChannel getDbServiceChannel(Context context) {
        return getOrCreateNotificationChannel(context, "jina_db_service", "JINA DB service", NotificationManager.IMPORTANCE_MIN);
    }

    /**
     * HIGH importance, so createNotificationChannel gives this channel the custom sound, and its
     * messages can pop up as heads-up notifications.
     */
    public static NotificationChannel getMessagesChannel(Context context) {
        return getOrCreateNotificationChannel(context, "jina__messages", "JINA messages", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * LOW importance lets the persistent overlay notification stay in the shade without making a
     * sound.
     */
    public static NotificationChannel getOverlaysChannel(Context context) {
        return getOrCreateNotificationChannel(context, "jina_overlays", "JINA overlays", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Same MIN importance as the database service channel; createServiceNotification posts to it.
     */
    public static NotificationChannel getServiceChannel(Context context) {
        return getOrCreateNotificationChannel(context, "jina_service", "JINA service", NotificationManager.IMPORTANCE_MIN);
    }

    /**
     * Builds the ongoing overlay notification with Settings and show/hide actions plus custom
     * collapsed and expanded RemoteViews. createOverlayNotification uses it from API 23 on.
     */
    protected static Notification createOverlayNotificationWithViews(Context context, PendingIntent settingsIntent, PendingIntent toggleServiceIntent) {
        // The returned channel is not needed here. The call only makes sure "jina_overlays" exists
        // before the builder posts to it on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = getOverlaysChannel(context);
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(context.getApplicationContext(), "jina_overlays");


        b.setColor(Color.parseColor("#594488"));

            b.setContentTitle( "Jina Drawer & Sidebar");


        // Usage access is checked only while building, so this text changes only when the
        // notification is rebuilt.
        if ( ! PermissionHelper.hasUsageStatsPermission(context)) {
            b.setContentText( "Overlay Service (usage access is OFF)");
        } else {
            b.setContentText("Overlay Service");
        }


        b.setSmallIcon(R.drawable.icon_sidebar_notification);


        b.setAutoCancel(false);
        // VISIBILITY_SECRET keeps the notification off the lock screen entirely.
        b.setVisibility(Notification.VISIBILITY_SECRET);

        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        b.setPriority(NotificationCompat.PRIORITY_MAX);

        // In compact mode the actions are built with icon 0, leaving only text.
        b.addAction(new NotificationCompat.Action.Builder(PrefsManager.compactMode? 0: R.drawable.ic_settings_notification, "Settings", settingsIntent).build());

        // The action label follows the current overlay state. The PendingIntent it fires carries
        // the opposite mode, chosen in createOverlayNotification.
        if ( SidebarOverlayService.isDisplayingViews() ) {
            b.addAction(new NotificationCompat.Action.Builder(PrefsManager.compactMode? 0: R.drawable.ic_visibility_off_notification, context.getString(R.string.hide_overlay), toggleServiceIntent).build());

        } else {
            b.addAction(new NotificationCompat.Action.Builder(PrefsManager.compactMode? 0: R.drawable.ic_visibility_on_notification, context.getString(R.string.show_overlay), toggleServiceIntent).build());

        }

        RemoteViews collapsedViews = null;
        RemoteViews expandedViews = null;

        // The running service caches both views. If either one is missing, or no service instance
        // exists, both are rebuilt. When an instance exists they are stored back, so later
        // rebuilds reuse them. Reused views keep their old quick-slot bindings until they are
        // rebuilt here.
        if (SidebarOverlayService.getInstance() != null) {
            expandedViews = SidebarOverlayService.getInstance().getExpandedRemoteViews();
        }

        if (SidebarOverlayService.getInstance() != null) {
            collapsedViews = SidebarOverlayService.getInstance().getRemoteViews();
        }

        if (collapsedViews != null && expandedViews != null) {

        } else {
            expandedViews = createSlimSidebarRemoteViews(context,
                    settingsIntent, toggleServiceIntent);
            collapsedViews = createSlimSidebarSmallRemoteViews(context,
                    settingsIntent, toggleServiceIntent);
            if (SidebarOverlayService.getInstance() != null) {
                SidebarOverlayService.getInstance().setExpandedRemoteViews(expandedViews);
                SidebarOverlayService.getInstance().setRemoteViews(collapsedViews);
            }
        }
        // Runs on fresh and cached views alike, so the toggle icon and text match the current
        // state. Both arguments must be non-null, which the branch above guarantees.
        updateToggleViews(context, expandedViews, collapsedViews);

        // The collapsed view is the normal shade row, and the expanded view shows when the user
        // pulls the notification open.
        b.setCustomContentView(collapsedViews);
        b.setCustomBigContentView(expandedViews);
        return  b.build();
    }

    /**
     * Sets the toggle image and label in both layouts. While views are displayed it shows pause
     * with the visibility-off icon; otherwise it shows resume with the visibility-on icon.
     */
    protected static void updateToggleViews(Context context, RemoteViews expandedViews, RemoteViews collapsedViews) {
        if (SidebarOverlayService.isDisplayingViews() ) {
            expandedViews.setImageViewResource(R.id.imgToggle, R.drawable.ic_visibility_off_notification);
            expandedViews.setTextViewText(R.id.txtToggle, context.getString(R.string.pause_overlay));

            collapsedViews.setImageViewResource(R.id.imgToggle, R.drawable.ic_visibility_off_notification);
            collapsedViews.setTextViewText(R.id.txtToggle, context.getString(R.string.pause_overlay));

        } else {
            expandedViews.setImageViewResource(R.id.imgToggle, R.drawable.ic_visibility_on_notification);
            expandedViews.setTextViewText(R.id.txtToggle, context.getString(R.string.resume_overlay));

            collapsedViews.setImageViewResource(R.id.imgToggle, R.drawable.ic_visibility_on_notification);
            collapsedViews.setTextViewText(R.id.txtToggle, context.getString(R.string.resume_overlay));
        }
    }

    /**
     * Used below API 23. It has the same title, text, flags and actions as the RemoteViews
     * version, but no custom views and no lock-screen visibility setting.
     */
    protected static Notification createLegacyOverlayNotification(Context context, PendingIntent settingsIntent, PendingIntent toggleServiceIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = getOverlaysChannel(context);
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(context.getApplicationContext(), "jina_overlays");


        b.setColor(Color.parseColor("#594488"));

        b.setContentTitle( "Jina Drawer & Sidebar");


        if ( ! PermissionHelper.hasUsageStatsPermission(context)) {
            b.setContentText( "Overlay Service (usage access is OFF)");
        } else {
            b.setContentText("Overlay Service");
        }


        b.setSmallIcon(R.drawable.icon_sidebar_notification);


        b.setAutoCancel(false);

        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        b.setPriority(NotificationCompat.PRIORITY_MAX);

        b.addAction(new NotificationCompat.Action.Builder(PrefsManager.compactMode? 0: R.drawable.ic_settings_notification, "Settings", settingsIntent).build());

        if ( SidebarOverlayService.isDisplayingViews() ) {
            b.addAction(new NotificationCompat.Action.Builder(PrefsManager.compactMode? 0: R.drawable.ic_visibility_off_notification, context.getString(R.string.hide_overlay), toggleServiceIntent).build());

        } else {
            b.addAction(new NotificationCompat.Action.Builder(PrefsManager.compactMode? 0: R.drawable.ic_visibility_on_notification, context.getString(R.string.show_overlay), toggleServiceIntent).build());

        }

        return b.build();
    }

    /**
     * The non-forced variant, so it returns null when PrefsManager.overlayServiceStatus is false.
     */
    public static Notification createDefaultOverlayNotification(Context context) {
        return createOverlayNotification(context, false);
    }

    /**
     * Shared by showLightbulbMessage and showWarningMessage. It posts on the HIGH-importance
     * "jina__messages" channel under notId. A null title becomes the generic warning string, used
     * for both the collapsed title and the big-text title.
     */
    public static void showMessageNotification(Context context, String title, String msg, int resIcon, int notId, long timeout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = getMessagesChannel(context);
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(context.getApplicationContext(), "jina__messages");
        b.setColor(Color.parseColor("#594488"));
        title = (title == null)?context.getString(R.string.warning):title;
        b.setContentTitle(title);
        b.setContentText(msg);

        b.setSmallIcon(resIcon);
        b.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(msg));
        b.setOngoing(false);
        // setTimeoutAfter takes milliseconds. For example, 5000 cancels the notification after
        // five seconds, while 0 skips this call and leaves it until the user dismisses it.
        if (timeout > 0) {
            b.setTimeoutAfter(timeout);
        }
        b.setAutoCancel(true);
        b.setOnlyAlertOnce(true);
        // The defaults value 6 combines vibration (2) and lights (4). Sound is supplied separately
        // just below.
        b.setDefaults(6);
        try {
            b.setSound(Uri.parse("android.resource://com.dalrovo.android.jinaFS/2131820548"));
        } catch (Exception e) {
            Log.e("MPChart", "Error in initNotificationChannels", e);
        }

        Notification notification = b.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notId, notification);

    }


    /**
     * force bypasses the overlayServiceStatus preference. Without it, null is returned while the
     * service is off, and callers must handle that.
     */
    public static Notification createOverlayNotification(Context context, boolean force) {
        if (!PrefsManager.overlayServiceStatus && !force) {
            return null;
        }

        Intent amIntent = new Intent(context, SettingsManagementActivity.class);
        amIntent.setAction("SETTINGS");
        amIntent.putExtra("SHOW_OVERLAY_SETTINGS", true);
        // Request codes 19 and 17 keep the settings and toggle PendingIntents apart.
        // FLAG_UPDATE_CURRENT lets a rebuild refresh the extras of an existing one.
        PendingIntent settingsIntent = PendingIntent.getActivity(context, 19, amIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Intent serviceIntent = new Intent(context, SettingsManagementActivity.class);
        serviceIntent.putExtra("TOGGLE_OVERLAY", "TOGGLE");
        // TOGGLE_MODE is fixed when the notification is built. With views displayed it is false
        // (hide); with none displayed it is true (show). After a toggle, the notification must be
        // rebuilt or the button keeps requesting the old change.
        serviceIntent.putExtra("TOGGLE_MODE", !SidebarOverlayService.isDisplayingViews());
        serviceIntent.setAction("OVERLAY");
        PendingIntent toggleServiceIntent = PendingIntent.getActivity(context, 17, serviceIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // RemoteViews layouts are used only from API 23 (M). Older versions get the plain
        // notification with actions only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return createLegacyOverlayNotification(context, settingsIntent, toggleServiceIntent);
        } else {
            return createOverlayNotificationWithViews(context, settingsIntent, toggleServiceIntent);
        }
    }

    /**
     * Inflates the expanded sidebar layout and binds it exactly like the collapsed one.
     */
    protected static RemoteViews createSlimSidebarRemoteViews(Context context, PendingIntent settingsIntent, PendingIntent toggleIntent) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.lay_slim_sidebar_notification);
        return fillSidebarRemoteViews(context, settingsIntent, toggleIntent, rv);
    }

    /**
     * Inflates the collapsed sidebar layout, filled by the same binder as the expanded one.
     */
    protected static RemoteViews createSlimSidebarSmallRemoteViews(Context context, PendingIntent settingsIntent, PendingIntent toggleIntent) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.lay_slim_sidebar_notification_small);
        return fillSidebarRemoteViews(context, settingsIntent, toggleIntent, rv);
    }


    /**
     * Binds the logo, toggle, settings area and four quick-launch slots of either sidebar layout.
     * It modifies rv and returns that same instance.
     */
    protected static RemoteViews fillSidebarRemoteViews(Context context, PendingIntent settingsIntent, PendingIntent toggleIntent, RemoteViews rv) {
        // Request code 21 keeps this open-sidebar PendingIntent apart from the other requests made
        // here.
        PendingIntent openIntent = PendingIntent.getActivity(context, 21, SideBarActivity.createLaunchIntent(context),
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.imgLogo, openIntent);
        rv.setOnClickPendingIntent(R.id.layToggle, toggleIntent);
        // Compact mode hides the settings and toggle icons and sets their labels to 14sp. Both
        // branches set visibility explicitly, so the result never depends on the layout's
        // defaults.
        if (PrefsManager.compactMode) {
            rv.setViewVisibility(R.id.imgSettings, View.GONE);
            rv.setTextViewTextSize(R.id.txtSettings, TypedValue.COMPLEX_UNIT_SP, 14);
            rv.setViewVisibility(R.id.imgToggle, View.GONE);
            rv.setTextViewTextSize(R.id.txtToggle, TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            rv.setViewVisibility(R.id.imgSettings, View.VISIBLE);
            rv.setViewVisibility(R.id.imgToggle, View.VISIBLE);
        }
        // When the settings entry is shown, slot 4 is hidden to make room for it. Otherwise slots
        // 3 and 4 are both visible.
        if (PrefsManager.sidebarNotificationShowSettings) {
            rv.setViewVisibility(R.id.laySettings, View.VISIBLE);
            rv.setViewVisibility(R.id.imgCommand3, View.VISIBLE);
            rv.setViewVisibility(R.id.imgCommand4, View.GONE);
        } else {
            rv.setViewVisibility(R.id.laySettings, View.GONE);
            rv.setViewVisibility(R.id.imgCommand3, View.VISIBLE);
            rv.setViewVisibility(R.id.imgCommand4, View.VISIBLE);
        }

        Intent amIntent1 = new Intent(context, PlainAppListActivity.class);
        amIntent1.setAction("SLIM_SIDEBAR_QUICK");
        amIntent1.putExtra("SHOW_OVERLAY_SETTINGS", true);
        Intent amIntent2 = new Intent(context, PlainAppListActivity.class);
        amIntent2.setAction("PLAIN_APPLIST1");
        amIntent2.putExtra("SLIM_SIDEBAR_QUICK", 1);
        // All four quick-add PendingIntents share request code 221. Their distinct actions,
        // PLAIN_APPLIST1 to PLAIN_APPLIST4, keep them separate, because extras do not count when
        // PendingIntents are matched. Without those actions, all four would open with
        // SLIM_SIDEBAR_QUICK 4.
        PendingIntent qqIntent1 = PendingIntent.getActivity(context, 221, amIntent2, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Intent amIntent3 = new Intent(context, PlainAppListActivity.class);
        amIntent3.setAction("PLAIN_APPLIST2");
        amIntent3.putExtra("SLIM_SIDEBAR_QUICK", 2);
        PendingIntent qqIntent2 = PendingIntent.getActivity(context, 221, amIntent3, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Intent amIntent4 = new Intent(context, PlainAppListActivity.class);
        amIntent4.setAction("PLAIN_APPLIST3");
        amIntent4.putExtra("SLIM_SIDEBAR_QUICK", 3);
        PendingIntent qqIntent3 = PendingIntent.getActivity(context, 221, amIntent4, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Intent amIntent5= new Intent(context, PlainAppListActivity.class);
        amIntent5.setAction("PLAIN_APPLIST4");
        amIntent5.putExtra("SLIM_SIDEBAR_QUICK", 4);
        PendingIntent qqIntent4 = PendingIntent.getActivity(context, 221, amIntent5, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        // The preference holds an installed-app id for slot 1; -1, the default, or any value of 0
        // or less means the slot is empty. The cast needs an Integer, and it sits outside the try,
        // so any other stored type throws here.
        int slimQuickAppId1 = (Integer) PrefsManager.getInternalPref(context, "SLIM_SIDEBAR_QUICK1", -1);
        if (slimQuickAppId1 > 0) {
            try {
                // If the id no longer resolves to an app, nothing is set and the slot keeps what
                // the layout defines. A thrown exception is only logged, with the same result.
                InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(context, slimQuickAppId1);
                if (app != null) {
                    Intent appIntent = new Intent(context, BaseHelperActivity.class);
                    // The per-slot action, APP_LAUNCH1 to APP_LAUNCH4, keeps the four launch
                    // PendingIntents distinct despite their shared request code 221.
                    appIntent.setAction("APP_LAUNCH1");
                    appIntent.putExtra("LAUNCH_REQUEST_APPID", true);
                    appIntent.putExtra("APPID", slimQuickAppId1);
                    rv.setOnClickPendingIntent(R.id.imgCommand1, PendingIntent.getActivity(context, 221, appIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
                    String authority = "com.dalrovo.android.jinaFS.appiconsprovider";
                    // The icon is passed as a content URI from AppIconsProvider rather than a file
                    // path, because RemoteViews are drawn outside this app's process.
                    rv.setImageViewUri(R.id.imgCommand1, AppIconsProvider.getUriForFile(context, authority, new File(app.getAppIconPath())));
                }
            } catch (Exception e) {
                Log.e("MPChart", "Error in getOverlaysBuilderMM", e);
            }
        } else {
            // Empty slot: shows an add icon and opens PlainAppListActivity with slot number 1 so
            // the user can choose an app.
            rv.setImageViewResource(R.id.imgCommand1, R.drawable.fab_add_notification_48dp);
            rv.setOnClickPendingIntent(R.id.imgCommand1, qqIntent1);
        }
        // Slots 2 to 4 repeat slot 1's logic, each with its own preference key, action suffix,
        // view id and quick-add intent.
        int slimQuickAppId2 = (Integer) PrefsManager.getInternalPref(context, "SLIM_SIDEBAR_QUICK2", -1);
        if (slimQuickAppId2 > 0) {
            try {
                InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(context, slimQuickAppId2);
                if (app != null) {
                    Intent appIntent = new Intent(context, BaseHelperActivity.class);
                    appIntent.setAction("APP_LAUNCH2");
                    appIntent.putExtra("LAUNCH_REQUEST_APPID", true);
                    appIntent.putExtra("APPID", slimQuickAppId2);
                    rv.setOnClickPendingIntent(R.id.imgCommand2, PendingIntent.getActivity(context, 221, appIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
                    String authority = "com.dalrovo.android.jinaFS.appiconsprovider";
                    rv.setImageViewUri(R.id.imgCommand2, AppIconsProvider.getUriForFile(context, authority, new File(app.getAppIconPath())));
                }
            } catch (Exception e) {
                Log.e("MPChart", "Error in getOverlaysBuilderMM", e);
            }
        } else {
            rv.setImageViewResource(R.id.imgCommand2, R.drawable.fab_add_notification_48dp);
            rv.setOnClickPendingIntent(R.id.imgCommand2, qqIntent2);
        }
        int slimQuickAppId3 = (Integer) PrefsManager.getInternalPref(context, "SLIM_SIDEBAR_QUICK3", -1);
        if (slimQuickAppId3 > 0) {
            try {
                InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(context, slimQuickAppId3);
                if (app != null) {
                    Intent appIntent = new Intent(context, BaseHelperActivity.class);
                    appIntent.setAction("APP_LAUNCH3");
                    appIntent.putExtra("LAUNCH_REQUEST_APPID", true);
                    appIntent.putExtra("APPID", slimQuickAppId3);
                    rv.setOnClickPendingIntent(R.id.imgCommand3, PendingIntent.getActivity(context, 221, appIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
                    String authority = "com.dalrovo.android.jinaFS.appiconsprovider";
                    rv.setImageViewUri(R.id.imgCommand3, AppIconsProvider.getUriForFile(context, authority, new File(app.getAppIconPath())));
                }
            } catch (Exception e) {
                Log.e("MPChart", "Error in getOverlaysBuilderMM", e);
            }
        } else {
            rv.setImageViewResource(R.id.imgCommand3, R.drawable.fab_add_notification_48dp);
            rv.setOnClickPendingIntent(R.id.imgCommand3, qqIntent3);
        }
        int slimQuickAppId4 = (Integer) PrefsManager.getInternalPref(context, "SLIM_SIDEBAR_QUICK4", -1);
        if (slimQuickAppId4 > 0) {
            try {
                InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(context, slimQuickAppId4);
                if (app != null) {
                    Intent appIntent = new Intent(context, BaseHelperActivity.class);
                    appIntent.setAction("APP_LAUNCH4");
                    appIntent.putExtra("LAUNCH_REQUEST_APPID", true);
                    appIntent.putExtra("APPID", slimQuickAppId4);
                    rv.setOnClickPendingIntent(R.id.imgCommand4, PendingIntent.getActivity(context, 221, appIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
                    String authority = "com.dalrovo.android.jinaFS.appiconsprovider";
                    rv.setImageViewUri(R.id.imgCommand4, AppIconsProvider.getUriForFile(context, authority, new File(app.getAppIconPath())));
                }
            } catch (Exception e) {
                Log.e("MPChart", "Error in getOverlaysBuilderMM", e);
            }
        } else {
            rv.setImageViewResource(R.id.imgCommand4, R.drawable.fab_add_notification_48dp);
            rv.setOnClickPendingIntent(R.id.imgCommand4, qqIntent4);
        }
        // The settings area is bound in every case, even when sidebarNotificationShowSettings has
        // hidden it.
        rv.setOnClickPendingIntent(R.id.laySettings, settingsIntent);
        return rv;
    }

    /**
     * A null context is ignored. Otherwise the notification with notId is removed, if it is
     * posted.
     */
    public static void cancelNotification(Context context, int notId) {
        if (context == null) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notId);
    }

    /**
     * Builds the non-forced overlay notification and posts it under notId. When the service
     * preference is off, nothing is posted and null is returned. Exceptions from notify are
     * printed rather than thrown, so the caller still gets the notification.
     */
    public static Notification showOverlayNotificationWithId(Context context, int notId) {
        Notification notification = createDefaultOverlayNotification(context);
        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationManager.notify(notId, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notification;

    }

    /**
     * Below API 23, actIntent stays null and no content intent is set, leaving only the don't-show
     * action. Posted under id 227, so it replaces an empty-app-list notification if one is shown.
     */
    public static Notification showPerformanceTipsNotification(Context context) {
        PendingIntent actIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = SystemSettingsUtils.getPerformanceSettingsIntent();
            // Request code 227 here and 223 for the dismiss action keep these two PendingIntents
            // apart.
            actIntent = PendingIntent.getActivity(context, 227, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "jina_default");
        builder.setColor(Color.parseColor("#594488"));
        builder.setContentTitle(context.getString(R.string.performances_tips));
        String msg = context.getString(R.string.performances_tips_content);
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.ic_lightbulb_outline_white_36dp);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setContentIntent(actIntent);
        }
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getResources().getString(R.string.performances_tips_content)));
        Intent acIntent = new Intent(context, SettingsManagementActivity.class);
        acIntent.setAction("DONT_SHOW_FREQUENT_RESTARTS");
        acIntent.putExtra("DONT_SHOW_FREQUENT_RESTARTS", true);
        PendingIntent actIntent2 = PendingIntent.getActivity(context, 223, acIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(new NotificationCompat.Action.Builder(0, context.getString(R.string.dont_show_again), actIntent2).build());


        Notification notification = builder.build();
        int notificationId = 227;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);

        return notification;
    }

    /**
     * Both branches build the same notification, except that API 23 and later also put it in the
     * "Config" group. Posted under id 229, shared with showRotationFixNotification and removed by
     * cancelOverlayNotification. Auto-cancel is off, so a tap opens settings but leaves the
     * notification in place.
     */
    public static Notification showOverlaysSettingsNotification(Context context) {
        Intent amIntent = new Intent(context, SettingsManagementActivity.class);
        amIntent.setAction("SETTINGS");
        amIntent.putExtra("SHOW_OVERLAY_SETTINGS", true);
        PendingIntent actIntent = PendingIntent.getActivity(context, 229, amIntent,
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        Notification notification;
        int notificationId = 229;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            builder = new NotificationCompat.Builder(context.getApplicationContext(), "jina_default");
            builder.setColor(Color.parseColor("#594488"));
            builder.setContentTitle(context.getString(R.string.overlays_settings));
            builder.setContentText(context.getString(R.string.tap_to_config_sidebar));
            builder.setSmallIcon(R.drawable.icon_sidebar_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_sidebar_nav));
            builder.setOngoing(false);
            builder.setAutoCancel(false);
            builder.setOnlyAlertOnce(true);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setContentIntent(actIntent);

            notification = builder.build();

        } else {
            builder = new NotificationCompat.Builder(context.getApplicationContext(), "jina_default");
            builder.setColor(Color.parseColor("#594488"));
            builder.setContentTitle(context.getString(R.string.overlays_settings));
            builder.setContentText(context.getString(R.string.tap_to_config_sidebar));
            builder.setSmallIcon(R.drawable.icon_sidebar_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_sidebar_nav));
            builder.setOngoing(false);
            builder.setAutoCancel(false);
            builder.setOnlyAlertOnce(true);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            builder.setContentIntent(actIntent);
            builder.setGroup("Config");
            notification = builder.build();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
        return notification;

    }

    /**
     * A tap sends the title and message, joined by a newline, to BaseHelperActivity with
     * CLIPBOARD_COPY set. For example, "Sync" and "failed" give "Sync\nfailed". Only the message
     * appears in the notification body. Posted under id 225, so a newer debug message replaces the
     * old one.
     */
    public static Notification showDebugMessageNotification(Context context, String title, String message) {
        Intent intent = new Intent(context, BaseHelperActivity.class);
        intent.putExtra("CLIPBOARD_COPY", true);
        intent.putExtra("MSG", title +"\n"+message);
        PendingIntent actIntent = PendingIntent.getActivity(context, 225, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context.getApplicationContext(), "jina_default");

        b.setColor(Color.parseColor("#594488"));

        b.setContentTitle(context.getString(R.string.debug_message));
        b.setSmallIcon(R.drawable.ic_warning_white_18dp);
        b.setContentText(message);

        b.setStyle(new NotificationCompat.BigTextStyle().bigText(message+"\nTap to copy to clipboard"));
        b.setOngoing(false);
        b.setAutoCancel(true);
        b.setOnlyAlertOnce(true);
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setContentIntent(actIntent);

        Notification notification = b.build();
        int notificationId = 225;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);
        return notification;
    }

    /**
     * Deletes every channel the app owns; requires API 26 or later. The channels must be created
     * again, for example with createNotificationChannels, before builders post to their ids.
     */
    public static void deleteAllNotificationChannels(Context mContext) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> listNotificationChannels = notificationManager.getNotificationChannels();
        for (NotificationChannel nc: listNotificationChannels){
            notificationManager.deleteNotificationChannel(nc.getId());
        }
    }

    /**
     * Creates six channels, among them every channel id the builders here post to. Ids that
     * already exist are skipped and keep their current settings. Requires API 26 or later.
     */
    public static void createNotificationChannels(Context mContext) {
        getOrCreateNotificationChannel(mContext, "jina_default", "JINA", NotificationManager.IMPORTANCE_LOW);
        getServiceChannel(mContext);
        getDbServiceChannel(mContext);
        getOverlaysChannel(mContext);
        getMessagesChannel(mContext);
        getOrCreateNotificationChannel(mContext, "jina__critical", "JINA critical messages", NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Removes the showSettingsWarning notification, id 231. Any exception is swallowed.
     */
    public static void cancelSettingsWarning(Context mContext) {
        try {
            int notificationId = 231;
            cancelNotification(mContext, notificationId);
        } catch (Exception e) {

        }
    }

    /**
     * Cancels id 229, shared by the overlay settings and rotation fix notifications. Does nothing
     * for a null context and swallows any exception.
     */
    public static void cancelOverlayNotification(Context context) {
        if (context == null) return;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(229);
        } catch (Exception e) {

        }
    }

    /**
     * Cancels id 219 and swallows any exception.
     */
    public static void cancelDbServiceNotification(Context context) {
        try {
            int notificationId = 219;
            cancelNotification(context, notificationId);
        } catch (Exception e) {

        }
    }

    /**
     * Cancels id 221, the id showServiceNotification posts under.
     */
    public static void cancelServiceNotification(Context context) {
        int NOTIFICATION_ID = 221;
        cancelNotification(context, NOTIFICATION_ID);
    }

    /**
     * Builds the service notification without posting it. A null message falls back to the
     * tap-to-open-drawer text, and a row of four shortcuts replaces the standard content in both
     * sizes.
     */
    public static Notification createServiceNotification(Context context, String message, int icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = getServiceChannel(context);
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(context.getApplicationContext(), "jina_service");


        b.setColor(Color.parseColor("#594488"));
        if (message == null) {
            b.setContentText( context.getString(R.string.tap_to_open_drawer));
        } else {
            b.setContentText(message);
        }
        b.setContentTitle( "JINA");


        b.setSmallIcon(icon);


        b.setOngoing(false);
        b.setAutoCancel(true);
        b.setOnlyAlertOnce(true);
        // DecoratedCustomViewStyle keeps the system header and app icon around the custom
        // RemoteViews.
        b.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        b.setVisibility(Notification.VISIBILITY_SECRET);

        // Request codes 0, 1 and 2 keep the three launch PendingIntents apart. The two intents
        // from JinaMainActivity.createLaunchIntent can match in everything but extras, so with one
        // shared code FLAG_UPDATE_CURRENT would give both the last extras.
        Intent amIntent = JinaMainActivity.createLaunchIntent();
        amIntent.putExtra("FROM_BKG_NOTIFICATION", false);
        amIntent.putExtra("FROM_BKG_NOTIFICATION_FULL", true);
        PendingIntent actIntent = PendingIntent.getActivity(context, 0, amIntent,
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(actIntent);


        Intent homeIntent = JinaMainActivity.createLaunchIntent();
        homeIntent.putExtra("FROM_BKG_NOTIFICATION", true);
        amIntent.putExtra("FROM_BKG_NOTIFICATION_FULL", false);
        PendingIntent hacIntent = PendingIntent.getActivity(context, 1, homeIntent,
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        Intent fsIntent = SideBarActivity.createLaunchIntent(context);
        fsIntent.putExtra("IGNORE_SETTINGS", true);
        PendingIntent fsActivity = PendingIntent.getActivity(context, 2, fsIntent,
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        Intent amIntent4 = new Intent(context, SettingsManagementActivity.class);
        amIntent4.setAction("SETTINGS");
        amIntent4.putExtra("SHOW_OVERLAY_SETTINGS", true);
        // Code 221 with the same settings intent as showSettingsWarning resolves to that same
        // PendingIntent.
        PendingIntent amActivity4 = PendingIntent.getActivity(context, 221, amIntent4,
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);


        // Slot 1 repeats the content tap, slot 2 opens the main activity with
        // FROM_BKG_NOTIFICATION, slot 3 opens the sidebar with IGNORE_SETTINGS, and slot 4 opens
        // overlay settings. One RemoteViews serves both the collapsed and the big view.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.lay_base_notification_shortcuts);
        rv.setOnClickPendingIntent(R.id.imgCommand1, actIntent);
        rv.setOnClickPendingIntent(R.id.imgCommand2, hacIntent);
        rv.setOnClickPendingIntent(R.id.imgCommand3, fsActivity);
        rv.setOnClickPendingIntent(R.id.imgCommand4, amActivity4);

        b.setCustomContentView(rv);
        b.setCustomBigContentView(rv);


        return b.build();
    }

    /**
     * Posts the result of createServiceNotification under id 221, which cancelServiceNotification
     * removes, and returns the same Notification object.
     */
    public static Notification showServiceNotification(Context context, String message, int icon) {

        Notification notification = createServiceNotification(context, message, icon);
        int notificationId = 221;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);
        return  notification;
    }


}
