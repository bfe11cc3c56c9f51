package com.dalrovo.android.justinstalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.providers.SearchAppstoreProvider;
import com.dalrovo.android.justinstalled.receivers.IntentReceiver;
import com.dalrovo.android.justinstalled.services.MarketScraperIntentService;
import com.dalrovo.android.storestub.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Store data against the stand-in store (StoreServer, catalog src/test/resources/store-catalog.txt):
 * the scrape of every app after the start, its progress notification with stop and resume, the
 * off-wifi limit, the store tab of the detail screen, the search suggestions and the update
 * monitor behind the companion gate.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDataTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long NOW = System.currentTimeMillis();

    private Context context;
    private StoreServer store;
    private final List<Intent> finished = new ArrayList<>();

    /**
     * Each test is a new device: no database helper or WorkManager left from an earlier test, an
     * online network, and the stand-in store's address in the store setting.
     */
    @Before
    public void newDeviceWithTheStore() throws Exception {
        Start.newDevice();
        context = RuntimeEnvironment.getApplication();
        // the device is online: its network is validated, as WorkManager's network constraint asks
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        store = new StoreServer(getClass().getResourceAsStream("/store-catalog.txt"));
        System.setProperty("jina.store.url", store.start());
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!intent.getBooleanExtra("com.dalrovo.android.justinstalled.extra.PAR_APP_SCRAPED_ONE", true)) {
                    finished.add(intent);
                }
            }
        }, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"));
    }

    @After
    public void stopTheStore() {
        store.stop();
        System.clearProperty("jina.store.url");
    }

    @Test
    public void afterTheStartEveryAppGetsItsCategoryPriceAuthorAndCategoryTag() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 300 * DAY, NOW - 4 * DAY, "4.2.1");
        Start.installApp(context, "org.example.puzzle", "Block Puzzle", NOW - 30 * DAY, NOW - 3 * DAY, "2.0");
        Start.installApp(context, "org.example.secret", "Secret", NOW - 9 * DAY, NOW - 9 * DAY, "1.0");
        Start.startApp(context, false);
        waitFor(() -> !finished.isEmpty());

        InstalledAppInfo mail = app("org.example.mail");
        assertEquals("Communication", mail.getMarketCategory());
        assertEquals("Example Mail Team", mail.getAuthor());
        assertFalse(mail.isGame());
        InstalledAppInfo puzzle = app("org.example.puzzle");
        assertEquals("Puzzle", puzzle.getMarketCategory());
        assertTrue(puzzle.isGame());
        assertEquals(1.99f, puzzle.getPrice(), 0.001f);
        assertEquals("EUR", puzzle.getCurrency());
        assertNull("an app the store doesn't have keeps no category", app("org.example.secret").getMarketCategory());

        PersonalTags tag = tag("Communication");
        assertNotNull("the automatic category tag", tag);
        assertTrue(tag.isAutomatic());
        assertTrue(DatabaseHelper.isAppTagged(context, "org.example.mail", true, false));
        assertTrue(finished.get(0).getBooleanExtra("EXIT_CODE", false));

        // a newly installed app is looked up in a batch of its own
        Start.installApp(context, "org.example.maps", "Maps", NOW, NOW, "7.9");
        new IntentReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps")));
        waitFor(() -> app("org.example.maps") != null && "Travel & Local".equals(app("org.example.maps").getMarketCategory()));
    }

    @Test
    public void theProgressNotificationStopsAndResumesTheRun() throws Exception {
        for (int i = 0; i < 8; i++) {
            Start.installApp(context, "org.example.mail" + i, "Mail " + i, NOW - 300 * DAY, NOW - i * DAY, "1." + i);
            store.catalog.put("org.example.mail" + i, store.catalog.get("org.example.mail"));
        }
        String up = store.url();
        System.setProperty("jina.store.url", deadUrl());
        Start.startApp(context, false);
        waitFor(() -> !finished.isEmpty());
        assertEquals("with the store down no app gets a category", 0, mailsScraped());
        assertTrue(finished.get(0).getBooleanExtra("EXIT_CODE", false));

        finished.clear();
        System.setProperty("jina.store.url", up);
        store.delayMillis = 1500;
        MarketScraperIntentService.startActionScrapeAll(context, "axjkf");
        Notification progress = waitForNotification(106, 1);
        assertEquals(context.getString(R.string.click_to_stop_analysis), progress.actions[0].title.toString());

        progress.contentIntent.send();
        Notification confirm = waitForNotification(106, 2);
        assertEquals(context.getString(R.string.yes_stop), confirm.actions[0].title.toString());
        confirm.actions[1].actionIntent.send();
        Notification resumed = waitForNotification(106, 1);
        waitFor(() -> mailsScraped() >= 1);

        resumed.contentIntent.send();
        waitForNotification(106, 2).actions[0].actionIntent.send();
        waitFor(() -> !finished.isEmpty());
        assertEquals(context.getString(R.string.app_analysis_incomplete1), ShadowToast.getTextOfLatestToast());
        assertFalse("a stopped run is not finished", PrefsManager.getTempFlag(context, "scrape_all_finished", true));
        assertTrue("the run stopped before the last app", mailsScraped() < 8);
    }

    private int mailsScraped() {
        int n = 0;
        for (int i = 0; i < 8; i++) {
            if (app("org.example.mail" + i).getMarketCategory() != null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void offWifiTheRunLooksUpNoMoreThanTheLimit() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 300 * DAY, NOW - 4 * DAY, "4.2.1");
        Start.installApp(context, "org.example.puzzle", "Block Puzzle", NOW - 30 * DAY, NOW - 3 * DAY, "2.0");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 90 * DAY, NOW - 8 * DAY, "7.9");
        Start.installApp(context, "org.example.calculator", "Calculator", NOW - 900 * DAY, NOW - 800 * DAY, "2.0");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("remote_scraping_limit", "1").commit();
        Start.startApp(context, false);
        waitFor(() -> !finished.isEmpty());
        assertTrue(finished.get(0).getBooleanExtra("com.dalrovo.android.justinstalled.extra.INTERNAL_LIMIT_EXCEEDED", false));
        assertTrue("at most one app looked up off wifi", categorised() <= 1);

        finished.clear();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MarketScraperIntentService.startActionScrapeAll(context, "axjkf");
        waitFor(() -> !finished.isEmpty());
        assertFalse(finished.get(0).hasExtra("com.dalrovo.android.justinstalled.extra.INTERNAL_LIMIT_EXCEEDED"));
        assertEquals("on wifi there is no limit", 4, categorised());
    }

    @Test
    public void theDetailScreenLooksUpItsAppAgainAndShowsTheStoreDetails() throws Exception {
        Start.installApp(context, "org.example.secret", "Secret", NOW - 9 * DAY, NOW - 9 * DAY, "1.0");
        Start.startApp(context, false);
        waitFor(() -> !finished.isEmpty());
        assertNull(app("org.example.secret").getMarketCategory());

        store.catalog.put("org.example.secret", store.catalog.get("org.example.calculator"));
        View detail = detailView(app("org.example.secret"));
        detail.findViewById(R.id.imgRefreshCategory).performClick();
        waitFor(() -> "Tools".equals(app("org.example.secret").getMarketCategory()));
        assertEquals("Example Tools", app("org.example.secret").getAuthor());

        // the Info tab, shown the first time, gives the store's abstract
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> detail.findViewById(R.id.layGooglePlayAbstract).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.rating_s_stars, "4.00"), ((TextView) detail.findViewById(R.id.appRating)).getText().toString());
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(2);
        View tab = detail.findViewById(R.id.gridTab_PLAYSTORE);
        waitFor(() -> texts(tab).contains("First release."));
        assertTrue(texts(tab), texts(tab).contains("2.0"));
    }

    @Test
    public void searchSuggestionsComeFromTheStore() throws Exception {
        SearchAppstoreProvider provider = Robolectric.setupContentProvider(SearchAppstoreProvider.class,
                "com.dalrovo.android.jinaFS.appstore_content_provider");
        Uri uri = Uri.parse("content://com.dalrovo.android.jinaFS.appstore_content_provider/search_suggest_query");
        Cursor c = provider.query(uri, null, null, new String[]{"puzzle"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Block Puzzle", c.getString(c.getColumnIndex("suggest_text_1")));
        assertEquals("Tiny Games", c.getString(c.getColumnIndex("suggest_text_2")));
        assertTrue(c.getString(c.getColumnIndex("suggest_text_2_url")).endsWith("id=org.example.puzzle"));

        assertEquals(0, provider.query(uri, null, null, new String[]{"nothing like it"}, null).getCount());
        store.stop();
        assertEquals("with the store down there are no suggestions", 0,
                provider.query(uri, null, null, new String[]{"mail"}, null).getCount());
    }

    @Test
    public void theUpdateMonitorOpensWithTheCompanionAndReportsANewVersion() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 300 * DAY, NOW - 4 * DAY, "4.2.1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 300 * DAY, NOW - 4 * DAY, "8.0");
        Activity main = Start.startApp(context, false);
        waitFor(() -> !finished.isEmpty());
        assertFalse(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_changelog_monitor).isVisible());
        assertEquals(View.GONE, detailView(app("org.example.mail")).findViewById(R.id.switchMonitorUpdate).getVisibility());

        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.dalrovo.android.JChangelog";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(context.getPackageManager()).installPackage(companion);

        View monitor = detailView(app("org.example.mail")).findViewById(R.id.switchMonitorUpdate);
        assertEquals(View.VISIBLE, monitor.getVisibility());
        monitor.performClick();
        Notification found = waitForNotification(401, 0);
        assertEquals(context.getString(R.string.updates_found), found.extras.getString(Notification.EXTRA_TITLE));

        Intent open = shadowOf(found.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("SHOW_CHANGELOG", false));
        Activity list = Start.launch(open);
        waitFor(() -> texts(list.getWindow().getDecorView()).contains("4.3.0"));
        String texts = texts(list.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Mail"));
        assertTrue(texts, texts.contains("Faster sync and a new inbox layout."));

        // with the periodic check off, the check made for an app at the store's version finds
        // nothing new
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("apk_notification", false).commit();
        PrefsManager.reloadPreferences(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(401);
        detailView(app("org.example.maps")).findViewById(R.id.switchMonitorUpdate).performClick();
        waitFor(() -> "8.0".equals(lastVersion("org.example.maps")));
        Start.settle();
        assertNull(shadowOf(nm).getNotification(401));
    }

    // --- helpers ---

    /** The store version that the update monitor's last check of the app read. */
    private String lastVersion(String pkg) {
        com.dalrovo.android.justinstalled.scraping.ChangelogScraper.MonitoredApp monitored =
                com.dalrovo.android.justinstalled.scraping.ChangelogScraper.MonitoredApp.readFromPreference(context, pkg);
        return monitored == null ? null : monitored.last_ver;
    }

    private InstalledAppInfo app(String pkg) {
        return DatabaseHelper.getInstalledAppInfoByPackage(context, pkg);
    }

    private PersonalTags tag(String name) {
        for (PersonalTags t : DatabaseHelper.getAllTags(context)) {
            if (name.equals(t.getTagName())) {
                return t;
            }
        }
        return null;
    }

    private int categorised() {
        int n = 0;
        for (String pkg : new String[]{"org.example.mail", "org.example.puzzle", "org.example.maps", "org.example.calculator"}) {
            if (app(pkg).getMarketCategory() != null) {
                n++;
            }
        }
        return n;
    }

    /** The detail screen of an app, as the intent extra SHOW_DETAILS opens it. */
    private View detailView(InstalledAppInfo info) throws Exception {
        Intent intent = new Intent(context, JinaMainActivity.class).putExtra("SHOW_DETAILS", info.getId().intValue());
        AppCompatActivity activity = (AppCompatActivity) Start.launch(intent);
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("app_detail_dialog");
        assertNotNull("the detail screen is shown", detail);
        return detail.getView();
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    private Notification waitForNotification(int id, int actions) throws Exception {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(id);
            return n != null && (actions == 0 || (n.actions != null && n.actions.length == actions));
        });
        return shadowOf(nm).getNotification(id);
    }

    /** Runs the main thread until the condition holds, for at most 30 seconds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    private static String deadUrl() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }
}
