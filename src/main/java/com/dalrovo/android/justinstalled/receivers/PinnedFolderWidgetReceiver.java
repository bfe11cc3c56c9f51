/*
 * Completes a pinned folder widget request: it stores which folder the new widget shows and then
 * redraws that widget.
 */
package com.dalrovo.android.justinstalled.receivers;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.widgets.FoldersWidget;

public class PinnedFolderWidgetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final BaseBundle extras = intent.getExtras();
        // Missing extras fall back to -1, which fails the check below; widget ids must be
        // positive, while folder ids may be zero.
        int pinnedWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        int pinnedFolderId = extras.getInt("PINNED_REQUEST_FOLDERID", -1);

        if (pinnedWidgetId>0 && pinnedFolderId>=0) {
            // The widget-to-folder mapping is stored first, then the widget is redrawn through
            // FoldersWidget.
            PrefsManager.saveWidgetFolderKey(context, pinnedWidgetId, pinnedFolderId);
            AppWidgetManager widgetManager = context.getSystemService(AppWidgetManager.class);

            FoldersWidget.updateFolderWidget(context, widgetManager, pinnedWidgetId);
        }
    }
}
