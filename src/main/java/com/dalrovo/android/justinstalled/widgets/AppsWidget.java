/*
 * Renders a home-screen widget for one installed app, whose id is kept per widget in PrefsManager.
 * onUpdate passes each widget id to updateWidget. updateWidget loads the app record from
 * DatabaseHelper, fills in the name and scaled cached icon, and picks what a tap does: a
 * work-profile launch, a normal launch, or a details screen in PluginsHelperActivity when the app
 * is uninstalled. Because updateWidget is public and static, it can also be called outside the
 * update broadcast.
 */
package com.dalrovo.android.justinstalled.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.PluginsHelperActivity;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import logging.LogTags;

public class AppsWidget extends AppWidgetProvider {

    public AppsWidget() {
    }

    public static int getWidgetAppId(Context context, int widgetId) {
        return PrefsManager.getWidgetAppId(context, widgetId);
    }


    public static RemoteViews createViews(Context context) {

        return new RemoteViews(context.getPackageName(), R.layout.apps_widget);

    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // A value of 0 or below means no app is bound to this widget, so the bare layout is pushed
        // unchanged; a missing database record has the same result.
        int appId = getWidgetAppId(context, appWidgetId);
        RemoteViews views = createViews(context);
        if (appId > 0) {
            InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, appId);
            if (appInfo != null) {
                try {
                    views.setTextViewText(R.id.appName, appInfo.getAppName());
                    Bitmap b2 = appInfo.getCachedAppIcon();
                    Bitmap b1 = AppDbUtils.scaleBitmapDip(context,b2,68);
                    views.setImageViewBitmap(R.id.appIcon, b1);

                    // Dual apps take the buildLaunchIntent path only while work-profile handling
                    // is on; every other case goes to the installed/uninstalled branch below.
                    if (PrefsManager.manageWorkProfile && appInfo.isDualApp()) {
                        Intent intent = AppSettings.buildLaunchIntent(context, appInfo);
                        // Using the widget id as the request code keeps each widget's
                        // PendingIntent distinct, so FLAG_CANCEL_CURRENT on one widget does not
                        // cancel the tap target of another.
                        PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                        views.setOnClickPendingIntent(R.id.layIcon, pi);
                    } else {
                        if (!appInfo.isUninstalled()) {
                            views.setViewVisibility(R.id.imgUninstalled, View.GONE);
                            Intent intent = AppSettings.getLaunchIntent(context, appInfo);
                            PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                            views.setOnClickPendingIntent(R.id.layIcon, pi);
                        } else {
                            views.setViewVisibility(R.id.imgUninstalled, View.VISIBLE);
                            // Instead of launching the app, the tap opens PluginsHelperActivity
                            // with this action and the app's database id as extra, so its details
                            // can be shown.
                            Intent intent = new Intent("PLG_SHOW_DETAILS_ACT");
                            intent.putExtra("PLG_SHOW_DETAILS_PAR", appInfo.getId());
                            intent.setComponent(new ComponentName(context, PluginsHelperActivity.class));
                            PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                            views.setOnClickPendingIntent(R.id.layIcon, pi);
                        }
                    }
                } catch (Exception e) {
                    // Views set before the exception are kept, and the uninstalled badge is still
                    // made visible when the record says so.
                    if (appInfo.isUninstalled()) {
                        views.setViewVisibility(R.id.imgUninstalled, View.VISIBLE);
                    }
                    Log.e(LogTags.TAG, "Error in updateAppWidget", e);
                }
            }
        }
        // Runs in every case, so unbound widgets, missing records and failed bindings still get a
        // layout pushed.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(LogTags.TAG, String.format("AppsWidget.onEnabled: "));
    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update each of the widgets
        for (int i = 0; i < appWidgetIds.length; ++i) {
            int appWidgetId = appWidgetIds[i];

            updateWidget(context, appWidgetManager, appWidgetId);
        }
        Log.d(LogTags.TAG, String.format("AppsWidget.onUpdate: "));
    }
}
