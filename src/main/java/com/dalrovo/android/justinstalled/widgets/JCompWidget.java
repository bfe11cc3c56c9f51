package com.dalrovo.android.justinstalled.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import logging.LogTags;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.PluginsHelperActivity;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;

public class JCompWidget extends AppWidgetProvider {

    /**
     * Defaults to 0 when the widget has no stored assignment.
     */
    public static int getWidgetAppId(Context context, int appWidgetId) {
        return (Integer) PrefsManager.getInternalPref(context, "WIDGET_APPID_" + appWidgetId, 0);
    }

    public static RemoteViews createRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.jcomp_widget);
    }

    /**
     * Widget value > 0 is an app id, < 0 is a negated folder id, and 0 means unassigned; for 0, an
     * unknown app id, or a failed set-up, the widget still gets a fresh layout.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // positive values are app ids, negative values are folder ids
        int packageId = getWidgetAppId(context, appWidgetId);
        RemoteViews views = createRemoteViews(context);
        if (packageId > 0) {
            InstalledAppInfo appinfo = DatabaseHelper.getInstalledAppInfo(context, packageId);
            if (appinfo != null) {
                try {
                    views.setTextViewText(R.id.appName, appinfo.getAppName());
                    // The cached icon is scaled to 68 before it is put into the RemoteViews.
                    views.setImageViewBitmap(R.id.appIcon, AppDbUtils.scaleBitmapDip(context, appinfo.getCachedAppIcon(), 68));
                    if (PrefsManager.dualAppsEnabled && appinfo.isDualApp()) {
                        // Using the widget id as the request code keeps each widget's
                        // PendingIntent separate; FLAG_CANCEL_CURRENT replaces any earlier intent
                        // for that widget.
                        views.setOnClickPendingIntent(R.id.layIcon, PendingIntent.getActivity(context, appWidgetId, AppSettings.buildLaunchIntent(context, appinfo), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    } else {
                        if (!appinfo.isUninstalled()) {
                            views.setViewVisibility(R.id.imgUninstalled, View.GONE);
                            views.setOnClickPendingIntent(R.id.layIcon, PendingIntent.getActivity(context, appWidgetId, AppSettings.getLaunchIntent(context, appinfo), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        } else {
                            views.setViewVisibility(R.id.imgUninstalled, View.VISIBLE);
                            Intent intent = new Intent("PLG_SHOW_DETAILS_ACT");
                            intent.putExtra("PLG_SHOW_DETAILS_PAR", appinfo.getId());
                            intent.setComponent(new ComponentName(context, PluginsHelperActivity.class));
                            views.setOnClickPendingIntent(R.id.layIcon, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        }
                    }
                } catch (Exception e) {
                    // After a partial failure the layout may be half set; the uninstalled marker
                    // is still shown so the state is visible.
                    if (appinfo.isUninstalled()) {
                        views.setViewVisibility(R.id.imgUninstalled, View.VISIBLE);
                    }
                    Log.e(LogTags.TAG, "Error in updateAppWidget", e);
                }
            }
        } else if (packageId < 0) {
            // Negates the stored value back to the positive folder id written by
            // PinnedWidgetReceiver.
            Folders f = DatabaseHelper.getFolder(context, -packageId);
            if (f != null) {
                views.setTextViewText(R.id.appName, f.getFolderLabel());
                views.setImageViewBitmap(R.id.appIcon, AppDbUtils.scaleBitmapDip(context, f.getBitmap(context), 68));
                views.setViewVisibility(R.id.imgUninstalled, View.GONE);

                views.setOnClickPendingIntent(R.id.layIcon, PendingIntent.getActivity(context, appWidgetId, ShortcutUtils.folderIntent(context, f), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                // The folder no longer exists, so the uninstalled marker flags the widget as
                // broken.
                views.setViewVisibility(R.id.imgUninstalled, View.VISIBLE);
            }
        }


        // Always pushes a new layout, replacing whatever the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(LogTags.TAG, String.format("JCompWidget.onEnabled: "));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is redrawn on its own from its stored preference.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        Log.d(LogTags.TAG, String.format("JCompWidget.onUpdate: "));
    }

    @Override
    public void onDisabled(Context context) {
    }




}
