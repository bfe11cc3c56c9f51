/*
 * Shows the value returned by DatabaseHelper.getAppsValue, formatted with the currency symbol, and
 * opens JinaMainActivity on tap with a flag marking the widget as the source. Besides the normal
 * update broadcasts, a broadcast with action UPDATE_WIDGET_APPSVALUE redraws every placed instance
 * of this provider.
 */
package com.dalrovo.android.justinstalled.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.utils.AppSettings;

public class AppsvalueWidget extends AppWidgetProvider {

    /** {@inheritDoc} */
    @Override
    public void onEnabled(Context context) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // getAction can return null, so it is checked before comparing; the custom action triggers
        // onUpdate directly with all placed ids.
        if (action != null && action.equals("UPDATE_WIDGET_APPSVALUE")) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // getAppWidgetIds returns the ids of all widgets of this provider currently placed, so
            // the whole set is refreshed at once.
            final ComponentName cn = new ComponentName(context, AppsvalueWidget.class);
            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        } else {
            super.onReceive(context, intent);
        }
        super.onReceive(context, intent);
    }



    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update each of the widgets
        for (int i = 0; i < appWidgetIds.length; ++i) {
            int appWidgetId = appWidgetIds[i];

            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }


    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {

        Intent intent = new Intent(context, JinaMainActivity.class);
        intent.putExtra("FROM_WIDGET_VALUE", true);
        // All instances share request code 0 and an identical intent, so they reuse one
        // PendingIntent, with FLAG_UPDATE_CURRENT refreshing its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );

        float appsValue = DatabaseHelper.getAppsValue(context);

        // The resource format string receives the value as a Float plus the currency symbol;
        // decimals and layout of the text come from the resource.
        String appsValueStr = context.getString(R.string.widget_value, Float.valueOf(appsValue), AppSettings.currencySymbol);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_appsvalue);
        views.setTextViewText(R.id.appvaluewidget_text, appsValueStr);
        views.setOnClickPendingIntent(R.id.appsavluewidget_layout, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

}
