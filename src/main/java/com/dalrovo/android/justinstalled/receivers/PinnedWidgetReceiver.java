package com.dalrovo.android.justinstalled.receivers;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import logging.LogTags;

import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.widgets.JCompWidget;

public class PinnedWidgetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stores the folder id negated under the widget's key, so a positive FOLDER_ID becomes a
        // negative value that updateWidget reads as a folder; a missing FOLDER_ID stores 0, which
        // leaves the widget without content.
        PrefsManager.saveInternalPref(context, "WIDGET_APPID_"+intent.getIntExtra("appWidgetId", -1), -intent.getIntExtra("FOLDER_ID", 0));

        // Failures while drawing are only logged, so the stored preference stays even if the
        // widget cannot be updated.
        try {
            //Now update the widget
            JCompWidget.updateWidget(context,
                    context.getSystemService(AppWidgetManager.class),
                    intent.getIntExtra("appWidgetId", -1));
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onReceive", e);
        }

    }

}
