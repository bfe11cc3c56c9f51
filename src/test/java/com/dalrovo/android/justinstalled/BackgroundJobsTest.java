package com.dalrovo.android.justinstalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.TextView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.providers.AppListProvider;
import com.dalrovo.android.justinstalled.receivers.LocaleChangedReceiver;
import com.dalrovo.android.justinstalled.receivers.PinnedWidgetReceiver;
import com.dalrovo.android.justinstalled.services.JFirebaseMessagingService;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.widgets.AppsWidget;
import com.dalrovo.android.justinstalled.widgets.AppsvalueWidget;
import com.dalrovo.android.justinstalled.widgets.JCompWidget;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class BackgroundJobsTest extends DeviceTest {

    @Test
    public void aLocaleChangeRefreshesTheDateFormats() {
        Date date = new Date(NOW);
        RuntimeEnvironment.setQualifiers("de-rDE");
        new LocaleChangedReceiver().onReceive(context, new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals("de", AppSettings.formatLocale.getLanguage());
        assertEquals(android.text.format.DateFormat.format(
                android.text.format.DateFormat.getBestDateTimePattern(Locale.GERMANY, "MM/dd/yy"), date).toString(),
                AppSettings.formatDate(date));
    }

    @Test
    public void withUsageAccessTheStartComputesTheAppSizesIntoTheDb() throws Exception {
        storageStatsOfOneApp();
        usageAccess(AppOpsManager.MODE_ALLOWED);

        Start.startApp(context, false);
        Start.settle();
        Start.settle();

        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        assertEquals(3000, mail.getTotalCodeSize());
        assertEquals(2000, mail.getTotalDataSize());
        assertEquals(500, mail.getTotalCacheSize());
    }

    @Test
    public void withoutUsageAccessTheSizesAreNotRead() throws Exception {
        storageStatsOfOneApp();
        usageAccess(AppOpsManager.MODE_IGNORED);

        Start.startApp(context, false);
        Start.settle();
        Start.settle();

        assertEquals(0, DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail").getTotalCodeSize());
    }

    @Test
    public void usageStatsFillTheCountersAndTheUsageSortsFollowThem() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 30 * DAY, NOW - DAY, "1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 30 * DAY, NOW - DAY, "1");
        Start.installApp(context, "org.example.notes", "Notes", NOW - 30 * DAY, NOW - DAY, "1");
        Start.startApp(context, false);
        ShadowUsageStatsManager usage = shadowOf(context.getSystemService(UsageStatsManager.class));
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, used("org.example.maps", 9, 600_000, NOW - 3 * DAY));
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, used("org.example.notes", 2, 60_000, NOW - 3600_000));

        SearchFilters.SearchFiltersInstance mostUsed = SearchFilters.currentSnapshot();
        mostUsed.sortOrder = SearchFilters.SortOrder.MOSTUSED;
        JustInstalledApplication.getInstance().loadAppList("drawer", mostUsed, true);
        Start.settle();
        InstalledAppInfo maps = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.maps");
        assertEquals(9, maps.getLaunchCnt());
        assertEquals(NOW - 3 * DAY, maps.getLastUsed());
        assertEquals(600_000, maps.getTotalFgTime());
        // a later read with a lower count and an older time keeps the stored ones
        DatabaseHelper.updateInstalledAppInfoStats(context, 5, NOW - 5 * DAY, 600_000, "org.example.maps");
        assertEquals(9, DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.maps").getLaunchCnt());
        assertEquals(NOW - 3 * DAY, DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.maps").getLastUsed());
        assertEquals("Maps", DatabaseHelper.getAllLaunchableAppsInfo(context, SearchFilters.SortOrder.MOSTUSED).get(0).getAppName());
        assertEquals("Notes", DatabaseHelper.getAllLaunchableAppsInfo(context, SearchFilters.SortOrder.LASTUSED).get(0).getAppName());
    }

    @Test
    public void theStatisticsScreenShowsTheCountsAndTheAppsValue() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 30 * DAY, NOW - DAY, "1");
        Start.installApp(context, "org.example.chess", "Chess", NOW - 30 * DAY, NOW - DAY, "1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 30 * DAY, NOW - DAY, "1");
        JinaMainActivity main = (JinaMainActivity) Start.startApp(context, false);
        InstalledAppInfo chess = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.chess");
        chess.setIsGame(true);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, chess);
        for (String pkg : new String[]{"org.example.mail", "org.example.maps"}) {
            InstalledAppInfo paid = DatabaseHelper.getInstalledAppInfoByPackage(context, pkg);
            paid.setPrice(1.75f);
            DatabaseHelper.updateInstalledAppInfoLightSync(context, paid);
        }

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_app_stats, 0);
        Start.settle();

        long apps = DatabaseHelper.countApps(context);
        assertEquals(String.valueOf(apps), text(main, R.id.txtStatsNumApps));
        assertEquals("1", text(main, R.id.txtStatsNumGames));
        assertEquals("2", text(main, R.id.txtStatsNumPaid));
        assertEquals("free apps are those without a price", String.valueOf(apps - 2), text(main, R.id.txtStatsNumGratis));
        assertTrue(text(main, R.id.txtStatsAppsValue).startsWith("3"));
    }

    @Test
    public void eachWidgetShowsItsAppOrFolderOrValueAndOpensIt() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 30 * DAY, NOW - DAY, "1");
        Start.startApp(context, false);
        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

        int appWidget = widgets.createWidget(AppsWidget.class, R.layout.apps_widget);
        PrefsManager.saveWidgetAppId(context, appWidget, mail.getId());
        new AppsWidget().onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidget});
        assertEquals("Mail", ((TextView) widgets.getViewFor(appWidget).findViewById(R.id.appName)).getText().toString());
        Intent tap = tap(widgets, appWidget, R.id.layIcon);
        assertEquals("org.example.mail", tap.getComponent().getPackageName());

        Folders folder = new Folders();
        folder.setFolderLabel("Work");
        folder = DatabaseHelper.createFolder(context, folder);
        int folderWidget = widgets.createWidget(JCompWidget.class, R.layout.jcomp_widget);
        new PinnedWidgetReceiver().onReceive(context, new Intent()
                .putExtra("appWidgetId", folderWidget).putExtra("FOLDER_ID", folder.getId()));
        assertEquals("Work", ((TextView) widgets.getViewFor(folderWidget).findViewById(R.id.appName)).getText().toString());
        assertEquals(folder.getId().intValue(), tap(widgets, folderWidget, R.id.layIcon).getIntExtra("FOLDER_ID", 0));

        int valueWidget = widgets.createWidget(AppsvalueWidget.class, R.layout.widget_appsvalue);
        new AppsvalueWidget().onReceive(context, new Intent("UPDATE_WIDGET_APPSVALUE"));
        assertTrue(tap(widgets, valueWidget, R.id.appsavluewidget_layout).getBooleanExtra("FROM_WIDGET_VALUE", false));
    }

    @Test
    public void aWidgetWithNoOrAnUnknownIdGetsTheBareLayout() throws Exception {
        Start.startApp(context, false);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int unbound = widgets.createWidget(AppsWidget.class, R.layout.apps_widget);
        int unknown = widgets.createWidget(JCompWidget.class, R.layout.jcomp_widget);
        PrefsManager.saveInternalPref(context, "WIDGET_APPID_" + unknown, 9999);
        new AppsWidget().onUpdate(context, AppWidgetManager.getInstance(context), new int[]{unbound});
        new JCompWidget().onUpdate(context, AppWidgetManager.getInstance(context), new int[]{unknown});
        assertEquals("", ((TextView) widgets.getViewFor(unbound).findViewById(R.id.appName)).getText().toString());
        assertEquals("", ((TextView) widgets.getViewFor(unknown).findViewById(R.id.appName)).getText().toString());
        assertNull("no tap intent", tap(widgets, unknown, R.id.layIcon));
    }

    @Test
    public void theProviderGivesTheAppListAndTheStatsAndRefusesOtherPaths() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 30 * DAY, NOW - DAY, "1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 30 * DAY, NOW - DAY, "1");
        Start.startApp(context, false);
        Robolectric.setupContentProvider(AppListProvider.class, "com.dalrovo.android.jinaFS.dbprovider");

        Cursor list = context.getContentResolver().query(Uri.parse("content://com.dalrovo.android.jinaFS.dbprovider/jina"), null, null, null, null);
        assertEquals(DatabaseHelper.countApps(context), list.getCount());
        Cursor stats = context.getContentResolver().query(Uri.parse("content://com.dalrovo.android.jinaFS.dbprovider/jina/stats"), null, null, null, null);
        assertEquals(DatabaseHelper.countApps(context), stats.getCount());
        stats.moveToFirst();
        assertTrue(stats.getString(stats.getColumnIndex("iconuri")).startsWith("content://com.dalrovo.android.jinaFS.fileprovider/"));

        try {
            context.getContentResolver().query(Uri.parse("content://com.dalrovo.android.jinaFS.dbprovider/other"), null, null, null, null);
            fail("an unknown path is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aPushMessagePostsItsNotificationThatOpensTheDrawer() throws Exception {
        Start.startApp(context, false);
        Bundle message = new Bundle();
        message.putString("from", "/topics/news");
        message.putString("gcm.n.title", "News");
        message.putString("gcm.n.body", "A new version");
        Robolectric.setupService(JFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        assertNotNull(n);
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("jina_default", n.getChannelId());
        assertEquals(JinaMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theAuthHelperShowsItsDialogAndClosesTheApp() throws Exception {
        for (int pht : new int[]{1020, 1030}) {
            JinaAuthHelperActivity helper = Robolectric.buildActivity(JinaAuthHelperActivity.class,
                    new Intent(context, JinaAuthHelperActivity.class).putExtra("PHT", pht)).setup().get();
            android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(context.getString(pht == 1020 ? R.string.emulator_detected : R.string.broken_signature),
                    shadowOf(dialog).getTitle().toString());
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            Start.settle();
            assertTrue(helper.isFinishing());
        }
        JinaAuthHelperActivity other = Robolectric.buildActivity(JinaAuthHelperActivity.class,
                new Intent(context, JinaAuthHelperActivity.class)).setup().get();
        assertTrue("an unknown request closes at once", other.isFinishing());
    }

    private void storageStatsOfOneApp() {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 30 * DAY, NOW - DAY, "1");
        StorageVolume volume = new StorageVolumeBuilder("primary", new File("/storage/emulated/0"), "Internal",
                Process.myUserHandle(), "mounted").setIsPrimary(true).build();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(volume);
        StorageStats stats = new StorageStats();
        stats.codeBytes = 3000;
        stats.dataBytes = 2000;
        stats.cacheBytes = 500;
        shadowOf(context.getSystemService(StorageStatsManager.class)).addStorageStats(
                UUID.fromString(volume.getUuid()), "org.example.mail", Process.myUserHandle(), stats);
    }

    private void usageAccess(int mode) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), mode);
    }

    private static UsageStats used(String pkg, int launches, long foreground, long lastUsed) {
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(NOW - 10 * DAY).setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed)
                .setTotalTimeInForeground(foreground).build();
        stats.mLaunchCount = launches;
        return stats;
    }

    private static String text(JinaMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private Intent tap(ShadowAppWidgetManager widgets, int widgetId, int viewId) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
