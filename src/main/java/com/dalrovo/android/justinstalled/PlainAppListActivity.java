package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.widgets.AppsWidget;

import app.adapters.AppListCursorAdapter;
import app.folders.NotificationHelper;
import logging.LogTags;

/**
 * Plain list of the installed apps, used as a picker in three modes.
 * With SLIM_SIDEBAR_QUICK = 1..4 a tap stores the app for that quick-access slot of the overlay
 * notification (internal pref SLIM_SIDEBAR_QUICK<n>), reports to the caller's receiver and
 * closes. As the one-app widget's configure step (an app widget id given) a tap binds the widget
 * to the app and closes with RESULT_OK. Otherwise (BLACKLIST_CHOOSER) each tap checks or unchecks
 * the app in the sidebar blacklist, where the overlays hide themselves.
 */
public class PlainAppListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    protected ListView appsList;
    protected AppListCursorAdapter adapter;
    protected int quickSlot = 0;
    protected int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    protected ResultReceiver resultReceiver;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapWithSystemLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        quickSlot = intent.getIntExtra("SLIM_SIDEBAR_QUICK", 0);
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        resultReceiver = intent.getParcelableExtra(JinaResultReceiver.RECEIVER_TAG);

        ThemeUtils.ThemeAttributes themeAttributes = intent.getParcelableExtra("THEME_ATTRS");
        if (themeAttributes == null) themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();

        setTitle(isQuickMode() ? R.string.quick_access_apps : R.string.app_name);

        appsList = new ListView(this);
        appsList.setBackgroundColor(themeAttributes.defaultBackgroundSolid);
        appsList.setFastScrollEnabled(true);
        setContentView(appsList);

        Cursor cursor;
        try {
            cursor = DatabaseHelper.prepareCachedAppsListCursor(this);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in PlainAppListActivity.onCreate", e);
            Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (isQuickMode()) {
            // The app currently in the slot is the checked row
            int currentId = (Integer) PrefsManager.getInternalPref(this, "SLIM_SIDEBAR_QUICK" + quickSlot, -1);
            adapter = new AppListCursorAdapter(this, cursor, true, false, currentId);
        } else {
            adapter = new AppListCursorAdapter(this, cursor, true, false);
        }
        adapter.setParentList(appsList);
        appsList.setAdapter(adapter);
        appsList.setOnItemClickListener(this);
    }

    protected boolean isQuickMode() {
        return quickSlot > 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) adapter.getItem(position);
        if (c == null) return;
        Integer appId = InstalledAppInfo.getId(c);
        String packageName = InstalledAppInfo.getPackageName(c);
        // The empty-result placeholder row has no package
        if (appId == null || packageName == null) return;

        if (isQuickMode()) {
            onQuickAppPicked(appId);
        } else if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            PrefsManager.saveWidgetAppId(this, widgetId, appId);
            AppsWidget.updateWidget(this, AppWidgetManager.getInstance(JustInstalledApplication.getInstance()), widgetId);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            finish();
        } else {
            adapter.toggleRowById(appId, view);
            SharedPreferences prefs = getSharedPreferences("sidebar_blacklist", MODE_PRIVATE);
            prefs.edit().putBoolean(packageName, adapter.isChecked(appId)).commit();
            PrefsManager.loadSidebarBlacklist(this);
        }
    }

    protected void onQuickAppPicked(int appId) {
        Log.d(LogTags.TAG, String.format("PlainAppListActivity.onQuickAppPicked: slot %d = %d", quickSlot, appId));
        PrefsManager.saveInternalPref(this, "SLIM_SIDEBAR_QUICK" + quickSlot, appId);
        // The notification views are cached in the service; they are rebuilt with the new app
        if (SidebarOverlayService.getInstance() != null) {
            SidebarOverlayService.getInstance().clearRemoteViews();
            NotificationHelper.showOverlayNotificationWithId(this, 221);
        }
        if (resultReceiver != null) {
            Bundle data = new Bundle();
            data.putInt("SLIM_SIDEBAR_QUICK", quickSlot);
            data.putInt("APPID", appId);
            resultReceiver.send(Activity.RESULT_OK, data);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (adapter != null && adapter.getCursor() != null) {
            try {
                adapter.getCursor().close();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }
}
