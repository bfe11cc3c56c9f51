package com.dalrovo.android.justinstalled;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.skydoves.powermenu.AbstractPowerMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The main screen (JinaMainActivity with the app list), used as a user does from the start. */
public class MainScreenTest extends DeviceTest {

    /** Four apps: Camera updated last, then Notes (new), Mail, Maps (oldest update). */
    private Activity startWithApps() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 300 * DAY, NOW - 4 * DAY, "4.2.1");
        Start.installApp(context, "org.example.camera", "Camera", NOW - 500 * DAY, NOW - DAY, "11.0");
        Start.installApp(context, "org.example.notes", "Notes", NOW - 2 * DAY, NOW - 2 * DAY, "1.0.3");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 900 * DAY, NOW - 80 * DAY, "7.9");
        Activity screen = Start.startApp(context, false);
        assertEquals(JinaMainActivity.class, screen.getClass());
        while (shadowOf(screen).getNextStartedActivity() != null
                || shadowOf(screen.getApplication()).getNextStartedActivity() != null) {
            // the screens the start itself asked for
        }
        return screen;
    }

    @Test
    public void theListFollowsTheChosenSortOrderWithDatesAndFavouritesOnTop() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("favorites_on_top", true).commit();
        Activity screen = startWithApps();
        assertEquals("by name at first", asList("Camera", "Mail", "Maps", "Notes"), names(screen));

        sortBy(screen, SearchFilters.SortOrder.UPDATED);
        assertEquals(asList("Camera", "Notes", "Mail", "Maps"), names(screen));
        assertEquals("the choice is kept", SearchFilters.SortOrder.UPDATED, PrefsManager.readSortOrder(context, null));
        shadowOf(screen).clickMenuItem(R.id.FS_up_toolbar_action_view);
        Start.settle();
        assertEquals("the detail view", R.id.appListViewFS, listView(screen).getId());
        TextView date = listView(screen).getChildAt(0).findViewById(R.id.installDate);
        String updated = app("org.example.camera").getDisplayDate(context.getResources(),
                SearchFilters.SortOrder.UPDATED, PrefsManager.useDynamicDates, true);
        assertEquals("the row shows when the app was updated", updated.trim(), date.getText().toString().trim());
        assertTrue(date.isShown());

        sortBy(screen, SearchFilters.SortOrder.INSTALLED);
        assertEquals(asList("Notes", "Mail", "Camera", "Maps"), names(screen));
        sortBy(screen, SearchFilters.SortOrder.FIRSTINSTALLED);
        assertEquals(asList("Maps", "Camera", "Mail", "Notes"), names(screen));

        // by size, the code, data and media sizes added up (the cache left out)
        long[][] sizes = {{30, 0, 0, 0}, {10, 15, 0, 0}, {5, 0, 40, 0}, {1, 0, 0, 500}};
        String[] packages = {"org.example.mail", "org.example.camera", "org.example.notes", "org.example.maps"};
        for (int i = 0; i < packages.length; i++) {
            android.content.pm.PackageStats stats = new android.content.pm.PackageStats(packages[i]);
            stats.codeSize = sizes[i][0];
            stats.dataSize = sizes[i][1];
            stats.externalMediaSize = sizes[i][2];
            stats.cacheSize = sizes[i][3];
            DatabaseHelper.updateInstalledAppInfoSize(context, app(packages[i]), stats);
        }
        sortBy(screen, SearchFilters.SortOrder.SIZE);
        assertEquals(asList("Notes", "Mail", "Camera", "Maps"), names(screen));

        // favourites on top (the setting) put Maps first in a date order, not in the name order
        InstalledAppInfo maps = app("org.example.maps");
        maps.setFavorite(true);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, maps);
        sortBy(screen, SearchFilters.SortOrder.UPDATED);
        assertEquals(asList("Maps", "Camera", "Notes", "Mail"), names(screen));
        sortBy(screen, SearchFilters.SortOrder.NAME);
        assertEquals(asList("Camera", "Mail", "Maps", "Notes"), names(screen));
    }

    @Test
    public void aUsageSortWithoutUsageAccessAsksForIt() throws Exception {
        Activity screen = startWithApps();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        sortBy(screen, SearchFilters.SortOrder.LASTUSED);
        assertEquals(SearchFilters.SortOrder.LASTUSED, PrefsManager.readSortOrder(context, null));
        // the app explains first, in a dialog whose positive button opens the system screen
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("usage access is asked for", dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(android.R.id.button1).performClick();
        Start.settle();
        Intent asked = nextStarted(screen);
        assertNotNull(asked);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, asked.getAction());
        assertEquals("the list still shows every app", 4, names(screen).size());
    }

    @Test
    public void searchByNameFiltersTheListAndEnterLaunchesTheFirstMatch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("search_on_empty", true).commit();
        Activity screen = startWithApps();
        screen.findViewById(R.id.fab_search).performClick();
        Start.settle();
        EditText box = screen.findViewById(R.id.txtSearchFS);

        box.setText("ma");
        Start.settle();
        assertEquals(asList("Mail", "Maps"), names(screen));

        box.setText("zzz");
        Start.settle();
        assertEquals("no match, no rows", asList(), names(screen));
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.settle();
        assertNull("Enter with no match launches nothing", nextStarted(screen));

        box.setText("cam");
        Start.settle();
        assertEquals(asList("Camera"), names(screen));
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.settle();
        Intent launched = nextStarted(screen);
        assertNotNull("Enter launches the first match", launched);
        assertEquals("org.example.camera", launched.getComponent() != null
                ? launched.getComponent().getPackageName() : launched.getPackage());
    }

    @Test
    public void theSearchOpensTheDrawersFloatingKeypadInItsChosenLayout() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fk_layout_drawer", "T9").commit();
        Activity screen = startWithApps();
        screen.findViewById(R.id.fab_search).performClick();
        Start.settle();
        FloatingKeyboard keyboard = ((JinaMainActivity) screen).getFloatingKeyboard();
        assertTrue("the drawer's keypad, T9 as set", keyboard.usesT9());
        assertTrue("shown", keyboard.canDisplay());
    }

    @Test
    public void t9KeysOnTheFloatingKeypadFilterTheListAndEnterLaunchesTheFirstMatch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fk_layout_drawer", "T9")
                .putBoolean("search_on_empty", true).commit();
        // the drawer's welcome hints, which cover the screen on the first start, were seen before
        UsageCounter.markUsed(context, "DRAWER_NEW_WELCOME");
        Activity screen = startWithApps();
        screen.findViewById(R.id.fab_search).performClick();
        Start.settle();
        View keypad = ((JinaMainActivity) screen).getFloatingKeyboard().findViewById(R.id.floating_kbd);

        // "6" (MNO) then "2" (ABC): Mail and Maps
        tapKey(keypad, 1, 2);
        tapKey(keypad, 0, 1);
        assertEquals(asList("Mail", "Maps"), names(screen));
        // "5" (JKL) after them: no app
        tapKey(keypad, 1, 1);
        assertEquals("no match, no rows", asList(), names(screen));
        tapKey(keypad, 0, 3);
        assertEquals("delete widens it again", asList("Mail", "Maps"), names(screen));

        // "4" (GHI): Mail alone, so the drawer itself ("JinaFS", 546237) is no longer the first row
        tapKey(keypad, 1, 0);
        assertEquals(asList("Mail"), names(screen));
        // the keypad has no Enter key: Enter reaches the search box, which keeps the focus under it
        ((EditText) screen.findViewById(R.id.txtSearchFS)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.settle();
        Intent launched = nextStarted(screen);
        assertNotNull("Enter launches the first match", launched);
        assertEquals("org.example.mail", launched.getComponent() != null
                ? launched.getComponent().getPackageName() : launched.getPackage());
    }

    /** A tap on the screen in the middle of the key in the given row and column of the T9 keypad. */
    private static void tapKey(View keypad, int row, int column) throws Exception {
        int[] at = new int[2];
        keypad.getLocationInWindow(at);
        float x = at[0] + keypad.getWidth() * (column + 0.5f) / 4;
        float y = at[1] + keypad.getHeight() * (row + 0.5f) / 3;
        View window = keypad.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Start.settle();
    }

    @Test
    public void tappingAnAppLaunchesItAndRecordsTheLaunch() throws Exception {
        Activity screen = startWithApps();
        assertEquals(0, app("org.example.mail").getLastUsed());
        AbsListView list = listView(screen);
        int pos = position(screen, "Mail");
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        Start.settle();

        Intent launched = nextStarted(screen);
        assertNotNull("the tap launches the app, it doesn't start a selection", launched);
        assertEquals("org.example.mail", launched.getComponent() != null
                ? launched.getComponent().getPackageName() : launched.getPackage());
        assertTrue(app("org.example.mail").getLastUsed() >= NOW);
    }

    @Test
    public void theFiltersShowFavouritesHiddenAppsAndGames() throws Exception {
        Activity screen = startWithApps();
        InstalledAppInfo maps = app("org.example.maps");
        maps.setFavorite(true);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, maps);
        InstalledAppInfo notes = app("org.example.notes");
        notes.setHidden(true);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, notes);
        InstalledAppInfo camera = app("org.example.camera");
        camera.setIsGame(true);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, camera);
        Toolbar bottom = screen.findViewById(R.id.appListBottomToolbarFS);

        bottom.getMenu().performIdentifierAction(R.id.FS_bottom_nav_action_filter_none, 0);
        Start.settle();
        assertEquals("hidden apps stay out", asList("Camera", "Mail", "Maps"), names(screen));

        bottom.getMenu().performIdentifierAction(R.id.FS_bottom_nav_action_filter_favorites, 0);
        Start.settle();
        assertEquals(asList("Maps"), names(screen));

        bottom.getMenu().performIdentifierAction(R.id.FS_bottom_nav_action_filter_hidden, 0);
        Start.settle();
        assertEquals(asList("Notes"), names(screen));

        bottom.getMenu().performIdentifierAction(R.id.FS_bottom_nav_action_filter_none, 0);
        Start.settle();
        bottom.getMenu().performIdentifierAction(R.id.FS_bottom_nav_action_toggle_apps_games, 0);
        Start.settle();
        assertEquals("games only", asList("Camera"), names(screen));
        bottom.getMenu().performIdentifierAction(R.id.FS_bottom_nav_action_toggle_apps_games, 0);
        Start.settle();
        assertEquals("apps only", asList("Mail", "Maps"), names(screen));
    }

    @Test
    public void theFiltersShowUninstalledOrNotLaunchableAppsAndTheChosenStoreOrigins() throws Exception {
        Activity screen = startWithApps();
        InstalledAppInfo mail = app("org.example.mail");
        mail.setUninstalled(true);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, mail);
        InstalledAppInfo notes = app("org.example.notes");
        notes.setIsLaunchable(false);
        notes.setStoreOriginCode(2);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, notes);
        InstalledAppInfo camera = app("org.example.camera");
        camera.setStoreOriginCode(1);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, camera);
        InstalledAppInfo maps = app("org.example.maps");
        maps.setStoreOriginCode(0);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, maps);
        android.view.Menu menu = ((Toolbar) screen.findViewById(R.id.appListBottomToolbarFS)).getMenu();

        menu.performIdentifierAction(R.id.FS_bottom_nav_action_filter_uninstalled, 0);
        Start.settle();
        assertEquals(asList("Mail"), names(screen));
        menu.performIdentifierAction(R.id.FS_bottom_nav_action_filter_not_launchable, 0);
        Start.settle();
        assertEquals(asList("Notes"), names(screen));
        menu.performIdentifierAction(R.id.FS_bottom_nav_action_filter_launchable, 0);
        Start.settle();
        assertEquals(asList("Camera", "Maps"), names(screen));

        // one store, then two at once
        menu.performIdentifierAction(R.id.FS_bottom_nav_action_filter_none, 0);
        Start.settle();
        menu.performIdentifierAction(R.id.FS_bottom_nav_action_mkt_google, 0);
        Start.settle();
        assertEquals(asList("Camera"), names(screen));
        menu.performIdentifierAction(R.id.FS_bottom_nav_action_mkt_system, 0);
        Start.settle();
        assertEquals(asList("Camera", "Maps"), names(screen));
    }

    @Test
    public void theLongPressMenuTogglesAFavourite() throws Exception {
        Activity screen = startWithApps();
        // turned on in the drawer settings
        SettingsTest.navigate(screen, R.id.nav_settings);
        Activity settings = Start.launch(shadowOf(screen).getNextStartedActivity());
        ((android.preference.TwoStatePreference) SettingsTest.preferenceFragment(settings).findPreference("power_menu_enabled")).setChecked(true);
        Start.settle();
        AbsListView list = listView(screen);
        longPress(list, position(screen, "Mail"));

        AbstractPowerMenu<?, ?> menu = (AbstractPowerMenu<?, ?>) field(fragment(screen), "powerMenu");
        assertNotNull("the app menu opens", menu);
        assertTrue(menu.isShowing());
        ListView items = menu.getMenuListView();
        // details, app info, favourite, ...
        items.performItemClick(null, items.getHeaderViewsCount() + 2, 0);
        Start.settle();
        assertFalse(menu.isShowing());
        assertTrue(app("org.example.mail").isFavorite());
        assertFalse(app("org.example.maps").isFavorite());
    }

    @Test
    public void multiSelectFavouritesHidesAndSharesTheChosenApps() throws Exception {
        Activity screen = startWithApps();
        more(select(screen, "Mail", "Maps"), R.id.FS_top_nav_action_favourite);
        assertTrue(app("org.example.mail").isFavorite());
        assertTrue(app("org.example.maps").isFavorite());
        assertFalse(app("org.example.camera").isFavorite());

        select(screen, "Mail", "Maps").getMenu().findItem(R.id.FS_top_nav_action_multisel).getActionView()
                .findViewById(R.id.toolbar_act_share).performClick();
        Start.settle();
        Intent share = nextStarted(screen);
        assertNotNull("the list is shared", share);
        String text = share.hasExtra(Intent.EXTRA_INTENT)
                ? ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                : share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("org.example.mail") && text.contains("org.example.maps"));

        more(select(screen, "Mail", "Maps"), R.id.FS_top_nav_action_more_hide);
        assertTrue(app("org.example.mail").isHidden());
        assertTrue(app("org.example.maps").isHidden());
        assertEquals("hidden apps leave the list", asList("Camera", "Notes"), names(screen));
    }

    @Test
    public void multiSelectUninstallsTheChosenAppsAndAddsThemToAFolder() throws Exception {
        Activity screen = startWithApps();
        select(screen, "Camera", "Notes").getMenu().findItem(R.id.FS_top_nav_action_multisel).getActionView()
                .findViewById(R.id.toolbar_act_uninstall).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        List<String> asked = new ArrayList<>();
        for (Intent next = nextStarted(screen); next != null; next = nextStarted(screen)) {
            assertEquals(Intent.ACTION_DELETE, next.getAction());
            asked.add(next.getDataString());
        }
        assertEquals(new HashSet<>(asList("package:org.example.camera", "package:org.example.notes")), new HashSet<>(asked));

        com.dalrovo.android.justinstalled.db.Folders folder = new com.dalrovo.android.justinstalled.db.Folders();
        folder.setFolderLabel("Travel");
        folder.setType(com.dalrovo.android.justinstalled.db.Folders.FOLDER_TYPE.USER_FOLDER.value);
        folder = DatabaseHelper.createFolder(context, folder);
        more(select(screen, "Mail", "Maps"), R.id.FS_top_nav_action_more_add_to_folder);
        ListView folders = (ListView) Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Travel".equals(((com.dalrovo.android.justinstalled.db.Folders) folders.getAdapter().getItem(i)).getFolderLabel())) {
                folders.performItemClick(null, i, i);
            }
        }
        Start.settle();
        List<Integer> items = new ArrayList<>();
        for (com.dalrovo.android.justinstalled.db.FolderItems item : DatabaseHelper.getAllFolderItems(context)) {
            if (item.getFolderId() == folder.getId()) items.add(item.getOrigId());
        }
        assertEquals(new HashSet<>(asList(app("org.example.mail").getId(), app("org.example.maps").getId())), new HashSet<>(items));
    }

    @Test
    public void multiSelectTagsTheChosenAppsAndTheTagPanelTakesATagOffOne() throws Exception {
        Activity screen = startWithApps();
        DatabaseHelper.createInstalledAppTag(context, app("org.example.notes"),
                DatabaseHelper.createPersonalTag(context, new PersonalTags("Work"), true));
        tagPanel(screen, select(screen, "Mail", "Maps"), "Work");
        assertEquals(asList("Work"), tags("org.example.mail"));
        assertEquals(asList("Work"), tags("org.example.maps"));

        // one app: the panel shows its tags ticked, and what is left unticked is taken off
        tagPanel(screen, select(screen, "Mail"), "Work");
        assertEquals(asList(), tags("org.example.mail"));
        assertEquals(asList("Work"), tags("org.example.maps"));
    }

    /** Opens the tag panel from the selection toolbar, taps a tag and applies. */
    private static void tagPanel(Activity screen, ActionMode mode, String tag) throws Exception {
        mode.getMenu().findItem(R.id.FS_top_nav_action_multisel).getActionView()
                .findViewById(R.id.toolbar_act_assign_tag).performClick();
        Start.settle();
        View panel = ((androidx.fragment.app.Fragment) fragment(screen)).getChildFragmentManager()
                .findFragmentByTag("TAGS_FILTER").getView();
        ListView tags = panel.findViewById(R.id.lstTags);
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            if (tag.equals(((PersonalTags) tags.getAdapter().getItem(i)).getTagName())) {
                tags.performItemClick(tags.getAdapter().getView(i, null, tags), i, tags.getAdapter().getItemId(i));
            }
        }
        panel.findViewById(R.id.imgApplySlider).performClick();
        Start.settle();
    }

    private List<String> tags(String pkg) {
        List<String> names = new ArrayList<>();
        for (PersonalTags t : app(pkg).getTags(context, false)) {
            names.add(t.getTagName());
        }
        return names;
    }

    /** Picks an action from the selection toolbar's overflow menu. */
    private static void more(ActionMode mode, int action) throws Exception {
        mode.getMenu().findItem(R.id.FS_top_nav_action_multisel).getActionView()
                .findViewById(R.id.toolbar_act_overflow).performClick();
        Start.settle();
        android.widget.PopupMenu overflow = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("the overflow menu opens", overflow);
        overflow.getMenu().performIdentifierAction(action, 0);
        Start.settle();
    }

    /** Starts a selection with a long press (no app menu set) and taps the apps. */
    private ActionMode select(Activity screen, String... apps) throws Exception {
        AbsListView list = listView(screen);
        if (!(Boolean) field(fragment(screen), "actionModeActive")) {
            longPress(list, position(screen, apps[0]));
        }
        for (String name : apps) {
            tap(list, position(screen, name));
        }
        ActionMode mode = (ActionMode) field(fragment(screen), "actionMode");
        assertNotNull("the selection toolbar is shown", mode);
        return mode;
    }

    @Test
    public void theDrawersListEntryClosesTheScreensOpenedOverTheList() throws Exception {
        JinaMainActivity screen = (JinaMainActivity) startWithApps();
        SettingsTest.navigate(screen, R.id.nav_tags_management);
        SettingsTest.navigate(screen, R.id.nav_folders);
        assertEquals(2, screen.getSupportFragmentManager().getBackStackEntryCount());
        SettingsTest.navigate(screen, R.id.nav_appdrawer);
        assertEquals(0, screen.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(asList("Camera", "Mail", "Maps", "Notes"), names(screen));
    }

    @Test
    public void pickModeReturnsTheChosenAppIdsToTheCaller() throws Exception {
        startWithApps();
        final int[] result = {0};
        final List<Integer> ids = new ArrayList<>();
        // the caller's receiver, of the class the app reads
        android.support.v4.os.ResultReceiver receiver = new android.support.v4.os.ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                result[0] = code;
                ids.addAll(data.getIntegerArrayList("APP_IDS"));
            }
        };
        Intent pick = new Intent(context, JinaMainActivity.class).putExtra("PICK_ITEMS", true)
                .putExtra(JinaResultReceiver.RECEIVER_TAG, receiver);
        Activity picker = Start.launch(pick);
        while (shadowOf(picker).getNextStartedActivity() != null) {
            // the screens the start itself asked for
        }
        AbsListView list = listView(picker);
        tap(list, position(picker, "Notes"));
        tap(list, position(picker, "Camera"));
        assertNull("picking launches nothing", nextStarted(picker));

        ActionMode mode = (ActionMode) field(fragment(picker), "actionMode");
        mode.getMenu().performIdentifierAction(R.id.FS_top_nav_action_multisel_apply, 0);
        Start.settle();
        assertEquals(Activity.RESULT_OK, result[0]);
        assertEquals(new HashSet<>(asList(app("org.example.notes").getId(), app("org.example.camera").getId())),
                new HashSet<>(ids));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theOneAppWidgetIsBoundToTheAppPickedInItsConfigureStep() throws Exception {
        startWithApps();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        int widgetId = shadowOf(widgets).createWidget(com.dalrovo.android.justinstalled.widgets.AppsWidget.class, R.layout.apps_widget);
        // the launcher starts the configure activity that the widget's info names
        android.content.res.XmlResourceParser info = context.getResources().getXml(R.xml.apps_widget_info);
        while (info.next() != android.content.res.XmlResourceParser.START_TAG) {
        }
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(context, info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));

        Activity picker = Start.launch(new Intent(configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        OverlaysTest.clickRow(Start.find(picker.getWindow().getDecorView(), v -> v instanceof TextView && "Mail".contentEquals(((TextView) v).getText())));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(widgetId, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Mail", ((TextView) widget.findViewById(R.id.appName)).getText().toString());
        widget.findViewById(R.id.layIcon).performClick();
        assertEquals("org.example.mail", nextStarted(picker).getComponent().getPackageName());

        // backing out binds nothing
        int other = shadowOf(widgets).createWidget(com.dalrovo.android.justinstalled.widgets.AppsWidget.class, R.layout.apps_widget);
        picker = Start.launch(new Intent(configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, other));
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals(-1, PrefsManager.getWidgetAppId(context, other));
    }

    // --- the screen's parts

    private static AbsListView listView(Activity screen) {
        View v = screen.findViewById(R.id.appListViewFS);
        return (AbsListView) (v != null && v.isShown() ? v : screen.findViewById(R.id.appListViewIconFS));
    }

    /** The listed apps by name, in their order; the app itself is left out. */
    private static List<String> names(Activity screen) {
        AbsListView list = listView(screen);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            InstalledAppInfo row = new InstalledAppInfo((Cursor) list.getAdapter().getItem(i));
            if (!row.getPackageName().equals(screen.getPackageName())) {
                names.add(row.getAppName());
            }
        }
        return names;
    }

    private static int position(Activity screen, String name) {
        AbsListView list = listView(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(new InstalledAppInfo((Cursor) list.getAdapter().getItem(i)).getAppName())) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static Object fragment(Activity screen) {
        return ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("101");
    }

    private void sortBy(Activity screen, SearchFilters.SortOrder order) throws Exception {
        Spinner spinner = screen.findViewById(R.id.spinnerSortByFS);
        assertNotNull("the sort spinner", spinner);
        for (int pos = 0; pos < spinner.getCount(); pos++) {
            if (PrefsManager.sortOrderFromPosition(context, pos) == order) {
                spinner.setSelection(pos);
                Start.settle();
                return;
            }
        }
        throw new AssertionError("no spinner entry for " + order);
    }

    private static void tap(AbsListView list, int pos) throws Exception {
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        Start.settle();
    }

    private static void longPress(AbsListView list, int pos) throws Exception {
        // on the app's name: the icon's right half is the row's "more" button, which takes the press
        View label = list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.appName);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        int[] on = new int[2];
        label.getLocationOnScreen(on);
        float x = on[0] - at[0] + label.getWidth() / 2f;
        float y = on[1] - at[1] + label.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // screen coordinates for the raw values, the list's own for the rest, as the system gives
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
        press.offsetLocation(-at[0], -at[1]);
        list.dispatchTouchEvent(press);
        Start.settle();
        MotionEvent cancel = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, at[0] + x, at[1] + y, 0);
        cancel.offsetLocation(-at[0], -at[1]);
        list.dispatchTouchEvent(cancel);
        Start.settle();
    }

    private static Intent nextStarted(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(screen.getApplication()).getNextStartedActivity();
        }
        while (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(screen.getPackageName())) {
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    private InstalledAppInfo app(String pkg) {
        return DatabaseHelper.getInstalledAppInfoByPackage(context, pkg);
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
