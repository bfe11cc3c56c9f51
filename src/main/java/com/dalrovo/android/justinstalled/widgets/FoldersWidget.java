/*
 * Draws a home-screen widget for one folder: each widget id maps to a folder key stored in
 * PrefsManager. updateFolderWidget loads that folder from DatabaseHelper, builds its icon and
 * label in bindFolder, and sets a tap to open the intent from ShortcutUtils.folderIntent. Icon
 * zoom, positions, font and label color come from app-wide widget preferences and are applied by
 * IconWidgetProvider.applyIconParams. Deleting a widget drops its folder key, and a restore copies
 * per-widget settings from the old ids to the new ones.
 */
package com.dalrovo.android.justinstalled.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import logging.LogTags;

import widgetbase.IconParamsX;
import widgetbase.IconWidgetProvider;

/**
 * Implementation of App Widget functionality.
 */
public class FoldersWidget extends IconWidgetProvider {

    /**
     * Picks the icon in three steps: the folder's automatic icon if the per-widget flag is set
     * (false when unset), else a custom bitmap when the folder has an icon path, else the stock
     * folder drawable tinted with the folder color.
     */
    protected static void bindFolder(Context context, int appWidgetId, RemoteViews views, Folders f) {
        Bitmap icon;
        boolean isAutoIcon = PrefsManager.getWidgetFolderAutomatic(context,appWidgetId, false);
        if (isAutoIcon) {
            icon = f.buildAutomaticIcon();
        } else {
            if (!StringUtils2.isNullOrEmpty(f.getFolderIconPath())) {
                icon = f.getWidgetBitmap(context, appWidgetId);
            } else {
                Bitmap base = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.icon_folder);
                int folderColor = f.getFolderColor();
                // A folder color of 0 counts as unset and is replaced by light gray for the tint.
                icon = AppDbUtils.tintBitmap(base,
                        folderColor != 0 ? folderColor : Color.LTGRAY );
            }
        }
        String label = f.getFolderWidgetLabel(appWidgetId);
        // These preference getters take only the context, so every folder widget shares the same
        // sizing and label color; only the icon and label vary per widget.
        IconParamsX iconParams = new IconParamsX(
                                               label,
                                               icon,
                                               PrefsManager.getWidgetIconZoom(context),
                                               PrefsManager.getWidgetIconPos(context),
                                                PrefsManager.getWidgetFontZoom(context),
                                               PrefsManager.getWidgetLabelPos(context),
                                                PrefsManager.getWidgetFontZoom(context),
                                               PrefsManager.getWidgetLabelColor(context));

        IconWidgetProvider.applyIconParams(context, views, iconParams );
        Log.d(LogTags.TAG, String.format("FoldersWidget.updateAppWidget: IconZoom %f, IconMargin %f, FontSize %s, LabelMargin %f" , iconParams.iconZoom, iconParams.iconMargin, iconParams.fontSize, iconParams.labelMargin));
    }

    public static void updateFolderWidget(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId) {
        try {
            // The provider info is used only for the size log below; it is null when the id is no
            // longer bound, hence the check.
            final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo( appWidgetId );
            int folderId = PrefsManager.getWidgetFolderKey(context, appWidgetId);
            if (appWidgetInfo != null) {
                Log.d(LogTags.TAG, String.format("FoldersWidget.updateAppWidget static: id=%d %d-%d", appWidgetId, appWidgetInfo.minWidth, appWidgetInfo.minHeight));
            }
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.folder_widget);
            // Folder keys of 0 or below, or a folder missing from the database, leave the empty
            // layout, which is still pushed below.
            if (folderId > 0) {
                Folders f = DatabaseHelper.getFolder(context, folderId);
                if (f != null) {
                    bindFolder(context, appWidgetId, views, f);

                    Intent intent = ShortcutUtils.folderIntent(context, f);
                    // The widget id as request code gives each widget its own PendingIntent, so
                    // FLAG_CANCEL_CURRENT on one leaves the others intact.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                    views.setOnClickPendingIntent(R.id.layWidget, pendingIntent);
                }
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            // Failures are only logged; if one happens before updateAppWidget, the widget keeps
            // its previous look.
            Log.e(LogTags.TAG, "Error in updateAppWidget", e);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        try {
            newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

            newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onAppWidgetOptionsChanged", e);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removes the stored folder key of each deleted widget, so the preferences no longer hold
        // entries for ids that are gone.
        for (int appWidgetId : appWidgetIds) {
            PrefsManager.removeWidgetFolder(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
    @Override
    public void onEnabled(Context context) {
        Log.d(LogTags.TAG, String.format("FolderWidget.onEnabled: "));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        // The framework passes parallel arrays: entry i of oldWidgetIds became entry i of
        // newWidgetIds, so the same index pairs the two ids.
        for (int i = 0; i < oldWidgetIds.length; i++) {
            int oldId = oldWidgetIds[i];
            int folderId = PrefsManager.getWidgetFolderKey(context, oldId);
            // Settings are copied to the new id and the old key removed only when the folder still
            // exists; otherwise the old entries stay as they are.
            if (folderId >= 0) {
                Folders f = DatabaseHelper.getFolder(context, folderId);
                if (f != null) {
                    f.cloneWidgetInfosPrefs(context, oldId, newWidgetIds[i]);
                    PrefsManager.removeWidgetFolder(context,oldId);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update each of the widgets
        for (int i = 0; i < appWidgetIds.length; ++i) {
            int appWidgetId = appWidgetIds[i];

            updateFolderWidget(context, appWidgetManager, appWidgetId);
        }
        Log.d(LogTags.TAG, String.format("FolderWidget.onUpdate: "));
    }
}
