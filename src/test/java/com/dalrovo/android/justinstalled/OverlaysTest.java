package com.dalrovo.android.justinstalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService.OverlayTarget;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.SlimSidebarView;
import com.dalrovo.android.justinstalled.services.DrawerEverywhereService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The overlays: the sidebar service with its handles, the slim sidebar, auto-hide and the notification. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<android.app.Service> services = new ArrayList<>();

    /**
     * The end of the app's process: its services go and the database helper with them, as they
     * never outlive the process on a device.
     */
    @After
    public void endProcess() throws Exception {
        for (android.app.Service service : services) service.onDestroy();
        Start.newDevice();
    }

    @Test
    public void withThePermissionTheServiceRunsInTheForegroundWithItsHandles() throws Exception {
        SidebarOverlayService service = startOverlays();

        // the notification of a foreground service stays up as long as the service runs
        assertEquals(221, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("jina_overlays", shadowOf(service).getLastForegroundNotification().getChannelId());
        for (OverlayTarget handle : new OverlayTarget[] {OverlayTarget.HANDLER, OverlayTarget.HANDLER_FS, OverlayTarget.HANDLER_DRAWER}) {
            View view = SidebarOverlayService.getHandlerView(handle);
            assertTrue(handle + " is in the window manager", overlayViews().contains(view));
            assertEquals(handle.toString(), View.VISIBLE, view.getVisibility());
        }
    }

    @Test
    public void withoutThePermissionTheAppAsksForItAndAddsNoView() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", 1000L, 2000L, "1.0");
        Start.startApp(context, false);
        ShadowSettings.setCanDrawOverlays(false);
        Activity settings = openOverlaySettings();
        drain();
        tap(settings, "slim_sidebar_enabled");
        Start.settle();

        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the app explains why it needs the permission", explanation);
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertNotNull(ask);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + context.getPackageName(), ask.getDataString());

        // a service started all the same adds nothing over other apps
        SidebarOverlayService service = create(SidebarOverlayService.class, new Intent(context, SidebarOverlayService.class));
        Start.settle();
        assertNull(SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER));
        for (View v : overlayViews()) {
            assertFalse(v.getClass().getName().contains("slimsidebar"));
        }

        // once granted, the handle shows and the notification's toggle pauses it
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
        Start.settle();
        View handle = SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER);
        assertEquals(View.VISIBLE, handle.getVisibility());
        drain();
        shadowOf(service).getLastForegroundNotification().contentView.apply(context, new FrameLayout(context)).findViewById(id("layToggle")).performClick();
        Start.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("paused", View.GONE, handle.getVisibility());
    }

    @Test
    public void theSlimHandleOpensTheSidebarAndAnAppLaunchesFromIt() throws Exception {
        startOverlays();
        swipe(SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER), -60, 0);

        SlimSidebarView sidebar = find(overlayViews(), SlimSidebarView.class);
        assertEquals(View.VISIBLE, sidebar.getVisibility());
        assertNotNull("the favourite apps folder", text(sidebar, "Favourite apps"));
        View maps = text(sidebar, "Maps");
        assertNotNull("the recent apps", maps);
        drain();
        ((View) maps.getParent().getParent()).performClick();
        Start.settle();
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(launched);
        assertEquals("org.example.maps", launched.getComponent() != null ? launched.getComponent().getPackageName() : launched.getPackage());
    }

    @Test
    public void theFullSidebarHandleOpensTheSidebarActivity() throws Exception {
        startOverlays();
        swipe(SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER_FS), -60, 0);

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SideBarActivity.class.getName(), opened.getComponent().getClassName());
        Activity sidebar = Start.launch(opened);
        assertNotNull(text(sidebar.getWindow().getDecorView(), "Mail"));
    }

    @Test
    public void theDrawerHandleAndTheDrawerEverywhereButtonOpenTheDrawer() throws Exception {
        startOverlays();
        swipe(SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER_DRAWER), 0, -40);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JinaMainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("EVERYWHERE", false));

        // switched on in the drawer settings
        SettingsTest.navigate(JinaMainActivity.getInstance(), com.dalrovo.android.jinaFS.R.id.nav_settings);
        Activity settings = Start.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((android.preference.TwoStatePreference) SettingsTest.preferenceFragment(settings).findPreference("drawer_overlay_service_status")).setChecked(true);
        Start.settle();
        Intent start = nextService(DrawerEverywhereService.class);
        create(DrawerEverywhereService.class, start);
        Start.settle();
        View button = null;
        for (View v : overlayViews()) {
            if (v.getClass().getName().contains("DrawerIconView")) button = v;
        }
        assertNotNull(button);
        drain();
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JinaMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("DRAWER_EVERYWHERE", opened.getStringExtra("FROM"));
    }

    @Test
    public void aHandleDraggedToTheOtherSideKeepsItsPosition() throws Exception {
        PreferenceManagerEdit.put(context, "sidebar_handler_locked", false);
        startOverlays();
        // a long press, then across the screen
        swipe(SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER_FS), 250, 100, 800);
        Start.settle();

        // docked on the right edge now, and built there again from the saved position
        assertEquals(android.view.Gravity.END, context.getSharedPreferences("internal_saved_prefs", 0).getInt("SB_HANDLER_G_" + OverlayTarget.HANDLER_FS.code, 0));
        View moved = SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER_FS);
        assertTrue(overlayViews().contains(moved));
        assertTrue(((WindowManager.LayoutParams) moved.getLayoutParams()).x > context.getResources().getDisplayMetrics().widthPixels / 2);

        // the overlay settings reset the saved positions; the restarted service shows the handles at the left edge again
        Activity settings = openOverlaySettings();
        tap(settings, "reset_full_sidebar_handler");
        assertFalse(context.getSharedPreferences("internal_saved_prefs", 0).contains("SB_HANDLER_G_" + OverlayTarget.HANDLER_FS.code));
        restarted();
        View reset = SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER_FS);
        assertTrue(overlayViews().contains(reset));
        assertTrue(((WindowManager.LayoutParams) reset.getLayoutParams()).x < context.getResources().getDisplayMetrics().widthPixels / 2);
        context.getSharedPreferences("internal_saved_prefs", 0).edit().putInt("SB_HANDLER_G_" + OverlayTarget.HANDLER.code, android.view.Gravity.START).commit();
        tap(settings, "reset_slim_sidebar_handler");
        assertFalse(context.getSharedPreferences("internal_saved_prefs", 0).contains("SB_HANDLER_G_" + OverlayTarget.HANDLER.code));
        restarted();
        assertTrue(overlayViews().contains(SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER)));
    }

    @Test
    public void overlaysHideForABlacklistedAppAndComeBack() throws Exception {
        // shown on the home screen only, and hidden over a blacklisted app
        PreferenceManagerEdit.put(context, "sidebar_home_only", true);
        Start.installApp(context, "org.example.home", "Home", 1000L, 1000L, "1.0");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.home", "org.example.home.MainActivity"), home);
        startOverlays();
        Activity settings = openOverlaySettings();
        tap(settings, "sidebar_blacklist");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertTrue(chooser.getBooleanExtra("BLACKLIST_CHOOSER", false));
        Activity picker = Start.launch(chooser);
        View maps = text(picker.getWindow().getDecorView(), "Maps");
        clickRow(maps);
        Start.settle();

        View handle = SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER);
        foreground("org.example.home");
        assertEquals(View.VISIBLE, handle.getVisibility());
        foreground("org.example.maps");
        assertEquals(View.GONE, handle.getVisibility());
        foreground("org.example.home");
        assertEquals(View.VISIBLE, handle.getVisibility());
        foreground("org.example.mail");
        assertEquals(View.GONE, handle.getVisibility());
    }

    @Test
    public void theNotificationTogglesTheOverlaysAndLaunchesItsQuickApps() throws Exception {
        Notification notification = shadowOf(startOverlays()).getLastForegroundNotification();
        View handle = SidebarOverlayService.getHandlerView(OverlayTarget.HANDLER);
        FrameLayout shade = new FrameLayout(context);
        drain();
        notification.contentView.apply(context, shade).findViewById(id("layToggle")).performClick();
        Start.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("paused", View.GONE, handle.getVisibility());
        notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(221);
        notification.contentView.apply(context, shade).findViewById(id("layToggle")).performClick();
        Start.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("resumed", View.VISIBLE, handle.getVisibility());

        // an empty slot opens the app picker for it
        notification.contentView.apply(context, shade).findViewById(id("imgCommand1")).performClick();
        Activity picker = Start.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(PlainAppListActivity.class, picker.getClass());
        View mail = text(picker.getWindow().getDecorView(), "Mail");
        clickRow(mail);
        Start.settle();
        int mailId = com.dalrovo.android.justinstalled.db.DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail").getId();
        assertEquals(mailId, com.dalrovo.android.justinstalled.dto.PrefsManager.getInternalPref(context, "SLIM_SIDEBAR_QUICK1", -1));

        // the filled slot: the intent its notification button carries
        drain();
        Start.launch(new Intent(context, BaseHelperActivity.class).setAction("APP_LAUNCH1")
                .putExtra("LAUNCH_REQUEST_APPID", true).putExtra("APPID", mailId));
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(launched);
        assertEquals("org.example.mail", launched.getComponent() != null ? launched.getComponent().getPackageName() : launched.getPackage());
    }

    /**
     * Two apps installed, the app started, the overlay permission granted and the three handles
     * switched on in the overlay settings; the system then creates the service the app starts.
     */
    private SidebarOverlayService startOverlays() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", 1000L, 2000L, "1.0");
        Start.installApp(context, "org.example.maps", "Maps", 1000L, 3000L, "1.0");
        Start.startApp(context, false);
        ShadowSettings.setCanDrawOverlays(true);
        Activity settings = openOverlaySettings();
        tap(settings, "slim_sidebar_enabled");
        SidebarOverlayService service = create(SidebarOverlayService.class, nextService(SidebarOverlayService.class));
        Start.settle();
        tap(settings, "full_sidebar_enabled");
        Start.settle();
        tap(settings, "drawer_handler_enabled");
        Start.settle();
        drain();
        return service;
    }

    /** The system creates and starts a service that the app asked for. */
    private <T extends android.app.Service> T create(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        services.add(service);
        return service;
    }

    /** The system destroys the service that stopped itself, then creates the one the app starts again. */
    private void restarted() throws Exception {
        android.app.Service stopped = SidebarOverlayService.getInstance();
        services.remove(stopped);
        stopped.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        create(SidebarOverlayService.class, nextService(SidebarOverlayService.class));
        Start.settle();
    }

    private Activity openOverlaySettings() throws Exception {
        drain();
        Start.launch(new Intent(context, SettingsManagementActivity.class).setAction("SETTINGS"));
        return Start.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Taps the row of the preference with this key, as a finger on the settings list does. */
    private static void tap(Activity settings, String key) throws Exception {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private Intent nextService(Class<?> service) {
        Intent started;
        Intent last = null;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(service.getName())) {
                last = started;
            }
        }
        assertNotNull(service.getSimpleName() + " started", last);
        return last;
    }

    /** The device reports that this app came to the foreground. */
    private void foreground(String pkg) throws Exception {
        UsageStatsManager usm = context.getSystemService(UsageStatsManager.class);
        shadowOf(usm).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Taps the row of a list that holds this view. */
    /** Taps the list row that holds this view, as a finger on it would. */
    static void clickRow(View inRow) {
        ListView list = (ListView) findAncestor(inRow, ListView.class);
        View row = inRow;
        while (row.getParent() != list) row = (View) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
    }

    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private List<View> overlayViews() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static <T> T find(List<View> views, Class<T> type) {
        for (View v : views) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    private static View findAncestor(View v, Class<?> type) {
        while (v != null && !type.isInstance(v)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    private static View text(View v, String text) {
        return Start.find(v, w -> w instanceof TextView && text.contentEquals(((TextView) w).getText()));
    }

    private static void swipe(View handle, int dx, int dy) {
        swipe(handle, dx, dy, 0);
    }

    /** A finger put on the handle's bar, held there for a while, and drawn across it. */
    private static void swipe(View handle, int dx, int dy, long holdMs) {
        View bar = ((ViewGroup) ((ViewGroup) handle).getChildAt(0)).getChildAt(0);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        float x = at[0] + bar.getWidth() / 2f, y = at[1] + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
            t = SystemClock.uptimeMillis();
        }
        for (int i = 1; i <= 4; i++) {
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4f, y + dy * i / 4f, 0));
        }
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class PreferenceManagerEdit {
        static void put(Context context, String key, boolean value) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
        }
    }
}
