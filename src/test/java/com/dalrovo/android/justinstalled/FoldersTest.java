package com.dalrovo.android.justinstalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.github.rubensousa.floatingtoolbar.FloatingToolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class FoldersTest extends DeviceTest {

    private JinaMainActivity startInFolders() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW, NOW, "1");
        Start.installApp(context, "org.example.maps", "Maps", NOW, NOW, "1");
        Start.startApp(context, false);
        return (JinaMainActivity) Start.launch(new Intent(context, JinaMainActivity.class).putExtra("SHOW_FOLDERS", true));
    }

    private static FoldersFragment folders(JinaMainActivity main) {
        return (FoldersFragment) main.getSupportFragmentManager().findFragmentByTag("103");
    }

    @Test
    public void theDrawerBrowsesTheFolderTreeAndOpensAFolderFromItsGrid() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW, NOW, "1");
        Start.startApp(context, false);
        PersonalTags travel = DatabaseHelper.createPersonalTag(context, new PersonalTags("Travel"));
        DatabaseHelper.createInstalledAppTag(context, DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail"), travel);
        JinaMainActivity main = (JinaMainActivity) Start.launch(new Intent(context, JinaMainActivity.class).putExtra("SHOW_FOLDERS", true));

        // the first visit offers to turn the tags into live folders
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CompoundButton) welcome.findViewById(R.id.chkConvertTags)).setChecked(true);
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        Folders live = DatabaseHelper.findFolder(context, travel.getId(), Folders.FOLDER_TYPE.TAG, false);
        assertNotNull("tag converted to a live folder", live);
        assertTrue(itemsOf(0).contains(live.getId()));

        assertEquals(0, folders(main).getCurrentFolderId());
        List<String> shown = labels(main.findViewById(R.id.folderItemsRecyclerView));
        assertTrue(shown.toString(), shown.contains("Favourite apps"));

        // search in the folder, then open a found folder
        FolderDelegate root = folders(main).presenter;
        main.findViewById(R.id.fab_search).performClick();
        Start.settle();
        // the floating keyboard hands its text to the folder
        root.onTextCommitted("favou");
        Start.settle();
        shown = labels(main.findViewById(R.id.folderItemsRecyclerView));
        assertTrue(shown.toString(), shown.contains("Favourite apps"));
        assertFalse(shown.toString(), shown.contains("Google"));
        Folders favourites = started("Favourite apps");
        clickItem(main.findViewById(R.id.folderItemsRecyclerView), "Favourite apps");
        Start.settle();
        assertEquals(favourites.getId().intValue(), folders(main).getCurrentFolderId());
    }

    @Test
    public void folderItemsAreMovedCopiedAndRemovedFromTheItemMenu() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW, NOW, "1");
        JinaMainActivity main = (JinaMainActivity) Start.startApp(context, false);
        Folders trips = userFolder("Trips");
        Folders archive = userFolder("Archive");
        Folders later = userFolder("Later");
        Folders google = started("Google");
        SettingsTest.navigate(main, R.id.nav_folders);
        FolderDelegate root = folders(main).presenter;
        RecyclerView grid = main.findViewById(R.id.folderItemsRecyclerView);

        // the long press opens the drawer's item menu
        fromItemMenu(main, archive, R.string.add_to_a_folder);
        pickInChooser("Trips", false);
        assertFalse(itemsOf(0).contains(archive.getId()));
        assertTrue(itemsOf(trips.getId()).contains(archive.getId()));

        longPress(grid, "Google");
        root.onItemMenuAction(R.id.cab_move, itemOf(0, google));
        pickInChooser("Trips", true);
        assertTrue("a copy keeps the original", itemsOf(0).contains(google.getId()));
        assertTrue(itemsOf(trips.getId()).contains(google.getId()));

        root.onItemMenuAction(R.id.cab_delete, itemOf(0, google));
        Start.settle();
        confirm();
        assertFalse(itemsOf(0).contains(google.getId()));
        assertTrue(itemsOf(trips.getId()).contains(google.getId()));

        // inside a folder and back at the root, the menu is on screen and its buttons work
        clickItem(grid, "Trips");
        Start.settle();
        fromItemMenu(main, google, R.string.remove_from_list);
        confirm();
        assertFalse(itemsOf(trips.getId()).contains(google.getId()));
        main.onBackPressed(); // closes the menu
        main.onBackPressed();
        Start.settle();
        assertEquals(0, folders(main).getCurrentFolderId());
        fromItemMenu(main, later, R.string.add_to_a_folder);
        pickInChooser("Trips", false);
        assertTrue(itemsOf(trips.getId()).contains(later.getId()));

        // the same in the folder popup, and in the popup of a folder opened from it
        FolderActivity popup = (FolderActivity) Start.launch(new Intent(context, FolderActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("FOLDER_ID", trips.getId()));
        fromItemMenu(popup, later, R.string.add_to_a_folder);
        pickInChooser("Archive", false);
        assertTrue(itemsOf(archive.getId()).contains(later.getId()));
        clickItem((RecyclerView) popup.findViewById(R.id.folderItemsRecyclerView), "Archive");
        Start.settle();
        FolderActivity inner = (FolderActivity) Start.launch(shadowOf(popup).getNextStartedActivity());
        fromItemMenu(inner, later, R.string.remove_from_list);
        confirm();
        assertFalse(itemsOf(archive.getId()).contains(later.getId()));
    }

    @Test
    public void aFolderTakesAnotherAppsShortcutANestedFolderAndALiveFolder() throws Exception {
        JinaMainActivity main = startInFolders();
        ComponentName maker = new ComponentName("org.example.maps", "org.example.maps.RouteShortcut");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        PersonalTags travel = DatabaseHelper.createPersonalTag(context, new PersonalTags("Travel"));
        DatabaseHelper.createInstalledAppTag(context, DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.maps"), travel);
        Folders google = started("Google");
        clickItem(main.findViewById(R.id.folderItemsRecyclerView), "Favourite apps");
        Start.settle();
        FoldersFragment favourites = folders(main);
        int folderId = favourites.getCurrentFolderId();

        // the other app's create-shortcut screen runs through the helper activity and returns its shortcut
        favourites.presenter.onToolbarItemClicked(R.id.tagsfolder_add_shortcut);
        Start.settle();
        ListView created = ShadowDialog.getLatestDialog().findViewById(R.id.lstChooseShortcut);
        int row = -1;
        for (int i = 0; i < created.getAdapter().getCount(); i++) {
            if (created.getAdapter().getItem(i) instanceof com.dalrovo.android.justinstalled.db.ResolveInfoWrapper) {
                row = i;
            }
        }
        assertTrue("the other app's shortcut screen is offered", row >= 0);
        created.performItemClick(null, row, row);
        Intent helperStart = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseHelperActivity.class.getName(), helperStart.getComponent().getClassName());
        Activity helper = org.robolectric.Robolectric.buildActivity(BaseHelperActivity.class, helperStart).setup().get();
        Intent request = shadowOf(helper).getNextStartedActivityForResult().intent;
        assertEquals(maker, request.getComponent());
        Intent route = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=station"));
        shadowOf(helper).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, route).putExtra(Intent.EXTRA_SHORTCUT_NAME, "To the station"));
        Start.settle();
        List<ShortcutIntent> shortcuts = DatabaseHelper.getAllShortcutIntents(context);
        assertEquals(1, shortcuts.size());
        assertEquals("To the station", shortcuts.get(0).getShortcutName());
        assertEquals("geo:0,0?q=station", shortcuts.get(0).buildIntent().getData().toString());
        assertTrue(itemsOf(folderId).contains(shortcuts.get(0).getId()));

        favourites.presenter.onToolbarItemClicked(R.id.tagsfolder_add_nested_folder);
        pickInChooser("Google", null);
        assertTrue(itemsOf(folderId).contains(google.getId()));

        favourites.presenter.onToolbarItemClicked(R.id.tagsfolder_add_live_folder);
        Start.settle();
        ListView tags = ShadowDialog.getLatestDialog().findViewById(R.id.lstChooseTag);
        boolean picked = false;
        for (int i = 0; i < tags.getAdapter().getCount() && !picked; i++) {
            Object item = tags.getAdapter().getItem(i);
            if (item instanceof PersonalTags && "Travel".equals(((PersonalTags) item).getTagName())) {
                tags.performItemClick(null, i, i);
                picked = true;
            }
        }
        assertTrue("the tag is offered as a live folder", picked);
        Start.settle();
        Folders live = DatabaseHelper.findFolder(context, travel.getId(), Folders.FOLDER_TYPE.TAG, false);
        assertNotNull(live);
        assertTrue(itemsOf(folderId).contains(live.getId()));
    }

    @Test
    public void aNewFolderNeedsANameAndTakesUrlAndSettingsShortcuts() throws Exception {
        JinaMainActivity main = startInFolders();
        main.findViewById(R.id.imgBottomToolbarAddItem).performClick();
        Start.settle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.new_folder));
        Start.settle();

        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse("no folder without a name", editor.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) editor.findViewById(R.id.dialog_new_tag)).setText("Work tools");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        Folders work = folderNamed("Work tools");
        assertNotNull(work);
        assertTrue(itemsOf(0).contains(work.getId()));

        // into the new folder, then two web links typed at once and a system settings entry
        clickItem(main.findViewById(R.id.folderItemsRecyclerView), "Work tools");
        Start.settle();
        FoldersFragment inWork = folders(main);
        assertEquals(work.getId().intValue(), inWork.getCurrentFolderId());
        inWork.presenter.onToolbarItemClicked(R.id.tagsfolder_add_shortcut);
        Start.settle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView created = chooser.findViewById(R.id.lstChooseShortcut);
        created.performItemClick(created.getChildAt(0), 0, 0);
        Start.settle();
        AlertDialog url = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) url.findViewById(R.id.editText)).setText("news.example  https://docs.example/start");
        url.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        List<ShortcutIntent> links = DatabaseHelper.getAllShortcutIntents(context);
        assertEquals(2, links.size());
        assertEquals("https://news.example", links.get(0).buildIntent().getData().toString());
        assertEquals(Intent.ACTION_VIEW, links.get(1).buildIntent().getAction());

        inWork.presenter.onToolbarItemClicked(R.id.tagsfolder_add_shortcut);
        Start.settle();
        ListView settings = ShadowDialog.getLatestDialog().findViewById(R.id.lstChooseSettingsShortcut);
        settings.performItemClick(null, 0, 0);
        Start.settle();
        assertEquals(3, DatabaseHelper.getAllShortcutIntents(context).size());
        assertEquals(3, itemsOf(work.getId()).size());
    }

    @Test
    public void theFolderPopupOpensFromItsIntentsAndItsSettingsChangeItsLook() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW, NOW, "1");
        // the drawer stacks from the bottom, and so does the folder's grid
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("drawer_stack_from_bottom", true).commit();
        Start.startApp(context, false);
        Folders favourites = started("Favourite apps");

        FolderActivity popup = (FolderActivity) Start.launch(new Intent(context, FolderActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("FOLDER_ID", favourites.getId()));
        assertFalse(popup.isFinishing());
        assertEquals(favourites.getId().intValue(), FolderActivity.currentFolderId);

        // the settings panel: centring the folder is kept for this folder
        shadowOf(popup).clickMenuItem(R.id.tagsfolder_settings);
        Start.settle();
        View centred = popup.findViewById(R.id.switchCentered);
        assertNotNull("settings panel shown", centred);
        centred.performClick();
        Start.settle();
        assertTrue(FolderSettings.loadFolderSettings(popup, null, favourites.getId()).centerOnScreen);

        // "make default" with centring, applied to all folders: another folder opens centred too
        Folders google = started("Google");
        assertFalse(FolderSettings.loadFolderSettings(popup, null, google.getId()).centerOnScreen);
        popup.findViewById(R.id.layChkMakeDefault).performClick();
        Start.settle();
        AlertDialog makeDefault = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CompoundButton) makeDefault.findViewById(R.id.switchDefCenter)).setChecked(true);
        ((android.widget.CompoundButton) makeDefault.findViewById(R.id.chkApplyToAllFolders)).setChecked(true);
        makeDefault.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(FolderSettings.loadFolderSettings(popup, null, google.getId()).centerOnScreen);

        // a new icon size, applied to all folders: another folder takes it
        shadowOf(popup).clickMenuItem(R.id.tagsfolder_settings);
        Start.settle();
        popup.findViewById(R.id.layIconsSize).performClick();
        Start.settle();
        Dialog sizes = ShadowDialog.getLatestDialog();
        android.widget.SeekBar icon = sizes.findViewById(R.id.seekIcon);
        icon.setProgress(icon.getProgress() == 0 ? 1 : 0);
        shadowOf(icon).getOnSeekBarChangeListener().onProgressChanged(icon, icon.getProgress(), true);
        sizes.findViewById(R.id.btnClose).performClick();
        Start.settle();
        int zoom = FolderSettings.loadFolderSettings(popup, null, favourites.getId()).zoom;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertEquals(zoom, FolderSettings.loadFolderSettings(popup, null, google.getId()).zoom);

        // a legacy home shortcut names the folder by its type; opening it closes the other popup
        FolderActivity legacy = (FolderActivity) Start.launch(new Intent(context, FolderActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("type", 3));
        assertFalse(legacy.isFinishing());
        assertEquals(favourites.getId().intValue(), FolderActivity.currentFolderId);
        FolderActivity other = (FolderActivity) Start.launch(new Intent(context, FolderActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("FOLDER_ID", google.getId()));
        assertTrue(legacy.isFinishing());
        assertFalse(other.isFinishing());
        shadowOf(other).clickMenuItem(R.id.tagsfolder_launch_jina);
        assertEquals(JinaMainActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        // the folder settings screen
        shadowOf(other).clickMenuItem(R.id.nav_settings);
        Intent settings = shadowOf(other).getNextStartedActivity();
        assertEquals(SettingsCommonActivity.class.getName(), settings.getComponent().getClassName());
        Activity screen = Start.launch(settings);
        assertFalse(screen.isFinishing());

        // an intent that names no folder closes with a warning
        FolderActivity none = (FolderActivity) Start.launch(new Intent(context, FolderActivity.class).setAction(Intent.ACTION_VIEW));
        assertTrue(none.isFinishing());
        assertEquals(context.getString(R.string.corrupted_folder), ShadowToast.getTextOfLatestToast());

        // a tag opens as its live folder, which joins the root folder
        PersonalTags travel = DatabaseHelper.createPersonalTag(context, new PersonalTags("Travel"));
        FolderActivity tag = (FolderActivity) Start.launch(new Intent(context, FolderActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("tag_id", travel.getId()));
        Folders live = DatabaseHelper.getFolder(context, FolderActivity.currentFolderId);
        assertEquals(Folders.FOLDER_TYPE.TAG, live.getTypeAsEnum());
        assertEquals(travel.getId().intValue(), live.getAuxKey());
        assertTrue(itemsOf(0).contains(live.getId()));

        // a deleted folder's id falls back to the root folder with a warning
        Folders gone = DatabaseHelper.createFolder(context, new Folders());
        DatabaseHelper.deleteFolder(context, gone.getId());
        FolderActivity stale = (FolderActivity) Start.launch(new Intent(context, FolderActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("FOLDER_ID", gone.getId()));
        assertEquals(context.getString(R.string.corrupted_folder), ShadowToast.getTextOfLatestToast());
        assertTrue(labels(stale.findViewById(R.id.folderItemsRecyclerView)).contains("Favourite apps"));
    }

    @Test
    public void aFolderGoesToTheHomeScreenAsAPinnedWidgetOrAShortcut() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW, NOW, "1");
        Start.startApp(context, false);
        Folders favourites = started("Favourite apps");
        Intent open = new Intent(context, FolderActivity.class).setAction(Intent.ACTION_VIEW).putExtra("FOLDER_ID", favourites.getId());

        // the launcher pins the folder widget and calls back with the new widget's id
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true);
        FolderActivity popup = (FolderActivity) Start.launch(open);
        shadowOf(popup).clickMenuItem(R.id.tagsfolder_create_home_shortcut);
        Start.settle();
        int widgetId = PrefsManager.findWidgetFolderId(context, favourites.getId());
        assertTrue("widget bound to the folder", widgetId > 0);
        assertEquals(favourites.getId().intValue(), PrefsManager.getWidgetFolderKey(context, widgetId));
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        assertEquals("Favourite apps", ((TextView) widget.findViewById(R.id.widgetLabel)).getText().toString().trim());

        // without widget pinning: the shortcut dialog pins a shortcut that opens the folder
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(false);
        shadowOf(context.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        popup = (FolderActivity) Start.launch(open);
        shadowOf(popup).clickMenuItem(R.id.tagsfolder_create_home_shortcut);
        Start.settle();
        confirm();
        Intent target = pinnedTarget();
        assertEquals(FolderActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(favourites.getId().intValue(), target.getIntExtra("FOLDER_ID", -1));
    }

    @Test
    public void theFolderPickerConfiguresAWidgetReturnsAShortcutAndSavesASharedLink() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW, NOW, "1");
        Start.startApp(context, false);
        Folders favourites = started("Favourite apps");

        // the launcher's create-shortcut flow gets a shortcut to the chosen folder
        JinaFolderPickerActivity picker = (JinaFolderPickerActivity) Start.launch(
                new Intent(context, JinaFolderPickerActivity.class).setAction(Intent.ACTION_CREATE_SHORTCUT));
        pick(picker, "Favourite apps");
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent shortcut = shadowOf(picker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(favourites.getId().intValue(), shortcut.getIntExtra("FOLDER_ID", -1));

        // widget configuration binds the widget to the folder
        picker = (JinaFolderPickerActivity) Start.launch(new Intent(context, JinaFolderPickerActivity.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        pick(picker, "Favourite apps");
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(favourites.getId().intValue(), PrefsManager.getWidgetFolderKey(context, 7));

        // a shared link is saved in the chosen folder
        picker = (JinaFolderPickerActivity) Start.launch(new Intent(context, JinaFolderPickerActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://1drv.ms/f/s!travel").putExtra(Intent.EXTRA_SUBJECT, "Travel plans"));
        pick(picker, "Favourite apps");
        List<ShortcutIntent> saved = DatabaseHelper.getAllShortcutIntents(context);
        assertEquals(1, saved.size());
        assertEquals("Travel plans", saved.get(0).getShortcutName());
        assertEquals("https://1drv.ms/f/s!travel", saved.get(0).buildIntent().getData().toString());

        // a shared text that is no link is refused
        picker = (JinaFolderPickerActivity) Start.launch(new Intent(context, JinaFolderPickerActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at noon"));
        assertEquals(1, DatabaseHelper.getAllShortcutIntents(context).size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theShortcutsScreenPinsADrawerShortcut() throws Exception {
        JinaMainActivity main = startInFolders();
        shadowOf(context.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, ShortcutsManagementFragment.newInstance(false, true), "shortcuts").commitNow();
        Start.settle();
        main.findViewById(R.id.layDrawerIconSearch).performClick();
        Start.settle();
        confirm();
        Intent target = pinnedTarget();
        assertEquals(JinaMainActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(target.getBooleanExtra("START_SEARCH", false));
    }

    /** Presses OK on the dialog in front. */
    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    /** The intent of the one shortcut the launcher pinned. */
    private Intent pinnedTarget() {
        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        return pinned.get(0).getIntent();
    }

    private void pick(JinaFolderPickerActivity picker, String label) throws Exception {
        ListView list = picker.findViewById(R.id.lstFolders);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Folders && label.equals(((Folders) item).getFolderLabel().trim())) {
                list.performItemClick(null, i, i);
                Start.settle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private Folders userFolder(String label) {
        Folders f = new Folders();
        f.setFolderLabel(label);
        f.setType(Folders.FOLDER_TYPE.USER_FOLDER.value);
        f = DatabaseHelper.createFolder(context, f);
        DatabaseHelper.createFolderItem(context, new FolderItems(Folders.getRoot(context), f));
        return f;
    }

    private FolderItems itemOf(int folderId, Folders child) {
        for (FolderItems fi : DatabaseHelper.getAllFolderItems(context)) {
            if (fi.getFolderId() == folderId && fi.getOrigId().equals(child.getId()) && fi.isFolder()) {
                return fi;
            }
        }
        throw new AssertionError("no item " + child.getFolderLabel() + " in " + folderId);
    }

    private static void longPress(RecyclerView grid, String label) {
        cell(grid, label).performLongClick();
    }

    /** Long-presses the folder in the screen's folder grid and taps this button of the item menu it shows for it. */
    private void fromItemMenu(Activity screen, Folders folder, int button) throws Exception {
        longPress(screen.findViewById(R.id.folderItemsRecyclerView), folder.getFolderLabel());
        FloatingToolbar itemMenu = (FloatingToolbar) Start.find(screen.getWindow().getDecorView(), v -> v instanceof FloatingToolbar && v.isShown());
        assertEquals("the item menu on screen is the folder's", folder.getId(), ((FolderItems) itemMenu.getPayLoad()).getOrigId());
        Start.find(itemMenu, v -> context.getString(button).equals(v.getContentDescription())).performClick();
        Start.settle();
    }

    /** Chooses the folder in the folder chooser, ticking "keep a copy" when asked. */
    private void pickInChooser(String label, Boolean keepCopy) throws Exception {
        Start.settle();
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (Boolean.TRUE.equals(keepCopy)) {
            find(content, context.getString(R.string.keep_a_copy)).performClick();
        }
        ListView list = (ListView) Start.find(content, v -> v instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((Folders) list.getAdapter().getItem(i)).getFolderLabel())) {
                list.performItemClick(null, i, i);
                Start.settle();
                return;
            }
        }
        throw new AssertionError("no folder " + label + " to choose");
    }

    /** A folder that the start creates, once the start's background work has made it. */
    private Folders started(String label) throws Exception {
        for (int i = 0; i < 20 && folderNamed(label) == null; i++) {
            Start.settle();
        }
        assertNotNull("the start creates " + label, folderNamed(label));
        return folderNamed(label);
    }

    private Folders folderNamed(String label) {
        for (Folders f : DatabaseHelper.getAllFolders(context, false)) {
            if (label.equals(f.getFolderLabel())) {
                return f;
            }
        }
        return null;
    }

    private List<Integer> itemsOf(int folderId) {
        List<Integer> ids = new ArrayList<>();
        for (FolderItems fi : DatabaseHelper.getAllFolderItems(context)) {
            if (fi.getFolderId() == folderId) {
                ids.add(fi.getOrigId());
            }
        }
        return ids;
    }

    private static List<String> labels(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(labels(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Taps the grid cell that shows the label. */
    private static void clickItem(RecyclerView grid, String label) {
        cell(grid, label).performClick();
    }

    private static View cell(RecyclerView grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (labels(grid.getChildAt(i)).contains(label)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + label + " in " + labels(grid));
    }

    /** Taps the nearest clickable view around the text. */
    private static void clickText(View root, String text) {
        View hit = find(root, text);
        if (hit == null) {
            throw new AssertionError("no " + text + " in " + labels(root));
        }
        while (!hit.isClickable() && hit.getParent() instanceof View) {
            hit = (View) hit.getParent();
        }
        hit.performClick();
    }

    private static View find(View v, String text) {
        return Start.find(v, w -> w instanceof TextView && text.equals(((TextView) w).getText().toString().trim()));
    }
}
