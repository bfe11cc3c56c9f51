package com.dalrovo.android.justinstalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.ExportStorage;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import app.picker.TagsManagementFragment;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long NOW = System.currentTimeMillis();

    /** Each test starts as a new process of the app: no open database, no filters in memory. */
    @Before
    public void newProcess() throws Exception {
        Start.newDevice();
    }

    /** Job: create a tag with the add button, assign apps to it, rename it and delete it. */
    @Test
    public void aTagIsCreatedGivenAppsRenamedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity screen = openTagsManagement(context);

        AlertDialog editor = newTagEditor(screen);
        Button save = editor.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText name = editor.findViewById(R.id.dialog_new_tag);
        assertFalse("an empty name can't be saved", save.isEnabled());
        name.setText("Work");
        assertTrue(save.isEnabled());
        name.setText("");
        assertFalse(save.isEnabled());
        name.setText("Work");
        save.performClick();
        Start.settle();
        PersonalTags work = DatabaseHelper.findPersonalTag(context, "Work");
        assertNotNull(work);
        assertFalse(work.isAutomatic());

        // a new tag opens the app picker at once
        Fragment picker = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(picker);
        AdapterView<?> grid = picker.getView().findViewById(R.id.appListViewIconFS);
        clickRow(grid, "org.example.mail");
        clickRow(grid, "org.example.maps");
        picker.getView().findViewById(R.id.btnOk).performClick();
        Start.settle();
        assertEquals(2, work.getActualApps(context).size());
        assertEquals(List.of("Work"), tagNames(tagGrid(screen)));

        // long press: the action bar edits the tag
        tagAction(screen, "Work", R.id.toolbar_act_edit);
        editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Work", ((EditText) editor.findViewById(R.id.dialog_new_tag)).getText().toString());
        ((EditText) editor.findViewById(R.id.dialog_new_tag)).setText("Office");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertNull(DatabaseHelper.findPersonalTag(context, "Work"));
        assertEquals(work.getId(), DatabaseHelper.findPersonalTag(context, "Office").getId());
        assertEquals(List.of("Office"), tagNames(tagGrid(screen)));

        // long press: delete, confirmed
        tagAction(screen, "Office", R.id.toolbar_act_delete);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertNull(DatabaseHelper.findPersonalTag(context, "Office"));
        assertTrue(DatabaseHelper.getPersonalTags(context, app(context, "org.example.mail").getId(), true, false).isEmpty());
        assertEquals(List.of(), tagNames(tagGrid(screen)));
    }

    /**
     * Job: a new tag takes its colour from the colour picker (and, still unnamed, the colour's
     * name) and its icon from the icon picker; a second tag with a taken name is refused.
     */
    @Test
    public void aNewTagTakesItsColourAndIconAndATakenNameIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity screen = openTagsManagement(context);
        AlertDialog editor = newTagEditor(screen);

        editor.findViewById(R.id.imgNewTagColor).performClick();
        Start.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = (EditText) Start.find(picker.getWindow().getDecorView(), EditText.class::isInstance);
        hex.setText("#FF0000");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.find(picker.getWindow().getDecorView(), Button.class::isInstance).performClick();
        Start.settle();
        assertEquals("Red", ((EditText) editor.findViewById(R.id.dialog_new_tag)).getText().toString());

        editor.findViewById(R.id.imgNewTagIcon).performClick();
        Intent iconPicker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IconPickerActivity.class.getName(), iconPicker.getComponent().getClassName());
        Bundle icon = new Bundle();
        icon.putParcelable("icon", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        ((JinaResultReceiver) iconPicker.getParcelableExtra("receiverTag")).send(Activity.RESULT_OK, icon);
        Start.settle();
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        PersonalTags red = DatabaseHelper.findPersonalTag(context, "Red");
        assertEquals(0xFFFF0000, red.getTagColor());
        assertTrue(new File(red.getTagIconPath()).exists());

        Fragment apps = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("dialog");
        apps.getView().findViewById(R.id.btnCancel).performClick();
        Start.settle();
        editor = newTagEditor(screen);
        ((EditText) editor.findViewById(R.id.dialog_new_tag)).setText("Red");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(ShadowToast.showedToast(context.getString(R.string.category_already_exists)));
        assertEquals(List.of("Red"), tagNames(tagGrid(screen)));
    }

    /** Job: sort the tags by hand and by name, with undo, and save the order. */
    @Test
    @Config(qualifiers = "w640dp-h900dp")
    public void tagsAreSortedByNameWithUndoAndTheOrderIsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        tag(context, "Zeta");
        tag(context, "Alpha");
        tag(context, "Mid");
        Activity screen = openTagsManagement(context);
        assertEquals(List.of("Zeta", "Alpha", "Mid"), tagNames(tagGrid(screen)));

        shadowOf(screen).clickMenuItem(R.id.FS_up_toolbar_action_start_manualsort);
        Start.settle();
        clickAction(screen, R.id.FS_up_toolbar_action_sort_alpha);
        assertEquals(List.of("Alpha", "Mid", "Zeta"), tagNames(tagGrid(screen)));
        clickAction(screen, R.id.FS_up_toolbar_action_sort_undo);
        assertEquals(List.of("Zeta", "Alpha", "Mid"), tagNames(tagGrid(screen)));
        clickAction(screen, R.id.FS_up_toolbar_action_sort_alpha);
        clickAction(screen, R.id.FS_up_toolbar_action_sort_apply);
        Start.settle();
        List<String> saved = new ArrayList<>();
        for (PersonalTags t : DatabaseHelper.getAllTagsAndCount(context, false, false, false)) {
            saved.add(t.getTagName());
        }
        assertEquals(List.of("Alpha", "Mid", "Zeta"), saved);
    }

    /**
     * Jobs: a tag becomes a live folder (once), the tags are exported to a file that is shared,
     * and launcher shortcuts open the all apps, all games, favourites, last used and most used
     * folders.
     */
    @Test
    public void aTagBecomesALiveFolderTagsAreExportedAndShortcutsPinned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity screen = openTagsManagement(context);
        PersonalTags work = tag(context, "Work");
        DatabaseHelper.createInstalledAppTag(context, app(context, "org.example.mail"), work);
        ((TagsManagementFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("105")).refreshTagList();
        Start.settle();

        for (int i = 0; i < 2; i++) {
            tagAction(screen, "Work", R.id.toolbar_act_create_folder);
        }
        Folders folder = DatabaseHelper.findLiveFolder(context, Folders.FOLDER_TYPE.TAG, work.getId());
        assertNotNull(folder);
        assertEquals("Work", folder.getFolderLabel());
        assertTrue("the second time the folder exists", ShadowToast.showedToast(context.getString(R.string.folder_already_exists)));
        shadowOf(screen).clickMenuItem(R.id.FS_up_toolbar_action_not_converted);
        Start.settle();
        assertEquals("only the tags not made folders", List.of(), tagNames(tagGrid(screen)));
        shadowOf(screen).clickMenuItem(R.id.FS_up_toolbar_action_not_converted);
        Start.settle();
        assertEquals(List.of("Work"), tagNames(tagGrid(screen)));

        shadowOf(screen).clickMenuItem(R.id.FS_up_toolbar_action_export_tags);
        Start.settle();
        File export = new File(ExportStorage.getBaseFolder(), "jina3_tags.datj2");
        assertTrue(export.exists());
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(export)) {
            zip.stream().forEach(e -> entries.add(new File(e.getName()).getName()));
        }
        assertTrue(entries.toString(), entries.contains("tags.csv") && entries.contains("tgapps_Work.csv"));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        int[] menus = {R.id.FS_up_toolbar_action_create_all_apps_shortcut, R.id.FS_up_toolbar_action_create_all_games_shortcut,
                R.id.FS_up_toolbar_action_create_favourites_shortcut, R.id.FS_up_toolbar_action_create_lastused_shortcut,
                R.id.FS_up_toolbar_action_create_mostused_shortcut};
        for (int menu : menus) {
            shadowOf(screen).clickMenuItem(menu);
            Start.settle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Start.settle();
        }
        List<Integer> types = new ArrayList<>();
        Intent mostUsed = null;
        for (ShortcutInfo pinned : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            assertEquals(FolderActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
            types.add(pinned.getIntent().getIntExtra("type", -1));
            if (pinned.getIntent().getIntExtra("type", -1) == ShortcutUtils.FolderType.MOST_USED.code) {
                mostUsed = pinned.getIntent();
            }
        }
        java.util.Collections.sort(types);
        assertEquals(List.of(ShortcutUtils.FolderType.ALL_GAMES.code, ShortcutUtils.FolderType.ALL_APPS.code,
                ShortcutUtils.FolderType.FAVOURITES.code, ShortcutUtils.FolderType.LAST_USED.code,
                ShortcutUtils.FolderType.MOST_USED.code), types);
        // a shortcut opens its live folder, made the first time
        assertNull(DatabaseHelper.findLiveFolder(context, Folders.FOLDER_TYPE.MOST_USED, null));
        assertFalse(Start.launch(mostUsed).isFinishing());
        assertEquals(Folders.FOLDER_TYPE.MOST_USED, DatabaseHelper.getFolder(context, FolderActivity.currentFolderId).getTypeAsEnum());

        // a tap on a tag lists its apps
        tagView(screen, "Work").performClick();
        Start.settle();
        Fragment tagged = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("101T");
        assertNotNull(tagged);
        assertEquals(List.of("org.example.mail"), listed(tagged));
    }

    /**
     * Job: the tag filter panel of the drawer filters the main list: a tap shows the tag's apps,
     * a second tap ends the filter, a long press leaves the tag's apps out.
     */
    @Test
    public void theTagFilterPanelFiltersTheMainList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        startWithWorkAndBoardTags(context);
        Activity screen = Start.launch(new Intent(context, JinaMainActivity.class));
        Fragment list = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("101");
        assertEquals(List.of("org.example.chess", "org.example.mail", "org.example.maps"), listed(list));

        AdapterView<?> panel = openTagsPanel(list);
        assertEquals(List.of("Work", "Board"), panelTags(panel));
        clickTag(panel, "Work", false);
        assertEquals(List.of("org.example.mail"), listed(list));
        clickTag(panel, "Work", false);
        assertEquals(List.of("org.example.chess", "org.example.mail", "org.example.maps"), listed(list));
        clickTag(panel, "Work", true);
        assertEquals(List.of("org.example.chess", "org.example.maps"), listed(list));
    }

    /**
     * Job: automatic category tags on and off. With them off the filter panel leaves them out and
     * the tags screen warns; its answer turns them on again. The tags screen's menu hides and
     * shows them, and its editor unlinks a tag from its category.
     */
    @Test
    public void automaticCategoryTagsAreTurnedOffAndOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        startWithWorkAndBoardTags(context);
        PrefsManager.savePref(context, "disable_auto_tags", Boolean.TRUE);

        Activity main = Start.launch(new Intent(context, JinaMainActivity.class));
        AdapterView<?> panel = openTagsPanel(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("101"));
        assertEquals(List.of("Work"), panelTags(panel));

        Activity screen = Start.launch(new Intent(context, JinaMainActivity.class).putExtra("SHOW_TAGS_MGMT", true));
        android.app.AlertDialog warning = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertFalse(PrefsManager.disableAutoTags);
        assertEquals(List.of("Work", "Board"), tagNames(tagGrid(screen)));

        shadowOf(screen).clickMenuItem(R.id.FS_up_toolbar_action_toggle_automatic);
        Start.settle();
        assertEquals(List.of("Work"), tagNames(tagGrid(screen)));
        shadowOf(screen).clickMenuItem(R.id.FS_up_toolbar_action_toggle_automatic);
        Start.settle();
        assertEquals(List.of("Work", "Board"), tagNames(tagGrid(screen)));

        // the tag editor unlinks one category tag: it stays as a personal tag
        tagAction(screen, "Board", R.id.toolbar_act_edit);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(editor.findViewById(R.id.imgUnlinkCategory).isShown());
        editor.findViewById(R.id.imgUnlinkCategory).performClick();
        Start.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertFalse(editor.findViewById(R.id.imgUnlinkCategory).isShown());
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertFalse(DatabaseHelper.findPersonalTag(context, "Board").isAutomatic());
        shadowOf(screen).clickMenuItem(R.id.FS_up_toolbar_action_toggle_automatic);
        Start.settle();
        assertEquals(List.of("Work", "Board"), tagNames(tagGrid(screen)));
    }

    // ---------------------------------------------------------------------------------------

    private static void installThreeApps(Context context) {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 300 * DAY, NOW - 4 * DAY, "4.2.1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 900 * DAY, NOW - 80 * DAY, "7.9");
        Start.installApp(context, "org.example.chess", "Chess", NOW - 20 * DAY, NOW - 2 * DAY, "1.3");
    }

    /** The app started, then Mail tagged Work and Chess in the store category Board. */
    private static void startWithWorkAndBoardTags(Context context) throws Exception {
        installThreeApps(context);
        Start.startApp(context, false);
        DatabaseHelper.createInstalledAppTag(context, app(context, "org.example.mail"), tag(context, "Work"));
        categoryTag(context, "Board", "org.example.chess");
    }

    private static Activity openTagsManagement(Context context) throws Exception {
        installThreeApps(context);
        Start.startApp(context, false);
        Activity screen = Start.launch(new Intent(context, JinaMainActivity.class).putExtra("SHOW_TAGS_MGMT", true));
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("105") instanceof TagsManagementFragment);
        return screen;
    }

    private static AlertDialog newTagEditor(Activity screen) throws Exception {
        screen.findViewById(R.id.fab_add_tag).performClick();
        Start.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A long press on a tag, then a button of the action bar that it opens. */
    private static void tagAction(Activity screen, String tag, int button) throws Exception {
        tagView(screen, tag).performLongClick();
        Start.settle();
        screen.getWindow().getDecorView().findViewById(button).performClick();
        Start.settle();
    }

    private static PersonalTags tag(Context context, String name) throws Exception {
        return DatabaseHelper.createPersonalTag(context, new PersonalTags(name), true);
    }

    /** A category tag as the store data leaves it: automatic, on an app with that category. */
    private static void categoryTag(Context context, String category, String pkg) throws Exception {
        PersonalTags tag = new PersonalTags(category);
        tag.setAutomatic(true);
        tag = DatabaseHelper.createPersonalTag(context, tag, true);
        InstalledAppInfo info = app(context, pkg);
        info.setMarketCategory(category);
        DatabaseHelper.updateInstalledAppInfoLight(context, info);
        DatabaseHelper.createInstalledAppTag(context, info, tag, true);
    }

    private static AdapterView<?> openTagsPanel(Fragment list) throws Exception {
        Toolbar bottom = list.getView().findViewById(R.id.appListBottomToolbarFS);
        bottom.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).getActionView().performClick();
        Start.settle();
        Fragment panel = list.getChildFragmentManager().findFragmentByTag("TAGS_FILTER");
        assertNotNull(panel);
        return panel.getView().findViewById(R.id.lstTags);
    }

    private static List<String> panelTags(AdapterView<?> panel) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < panel.getAdapter().getCount(); i++) {
            names.add(((PersonalTags) panel.getAdapter().getItem(i)).getTagName());
        }
        return names;
    }

    private static void clickTag(AdapterView<?> panel, String name, boolean longPress) throws Exception {
        int pos = panelTags(panel).indexOf(name);
        View row = panel.getAdapter().getView(pos, null, (ViewGroup) panel);
        if (longPress) {
            panel.getOnItemLongClickListener().onItemLongClick(panel, row, pos, panel.getAdapter().getItemId(pos));
        } else {
            panel.performItemClick(row, pos, panel.getAdapter().getItemId(pos));
        }
        Start.settle();
    }

    /** The packages that the drawer's list shows, by name. */
    private static List<String> listed(Fragment list) {
        AbsListView view = list.getView().findViewById(R.id.appListViewIconFS);
        if (view == null || !view.isShown()) {
            view = list.getView().findViewById(R.id.appListViewFS);
        }
        List<String> pkgs = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof Cursor) {
                String pkg = new InstalledAppInfo((Cursor) item).getPackageName();
                if (pkg.startsWith("org.example.")) {
                    pkgs.add(pkg);
                }
            }
        }
        java.util.Collections.sort(pkgs);
        return pkgs;
    }

    private static InstalledAppInfo app(Context context, String pkg) {
        return DatabaseHelper.getInstalledAppInfoByPackage(context, pkg);
    }

    private static RecyclerView tagGrid(Activity screen) {
        RecyclerView grid = screen.findViewById(R.id.tagsRecyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    private static List<String> tagNames(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((android.widget.TextView) grid.getChildAt(i).findViewById(R.id.txtRecycleLabel)).getText().toString());
        }
        return names;
    }

    private static View tagView(Activity screen, String name) {
        RecyclerView grid = tagGrid(screen);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (name.equals(((android.widget.TextView) v.findViewById(R.id.txtRecycleLabel)).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no tag " + name + " in " + tagNames(grid));
    }

    /** Taps the row of a package in an app list or grid. */
    private static void clickRow(AdapterView<?> list, String pkg) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (pkg.equals(new InstalledAppInfo((Cursor) adapter.getItem(i)).getPackageName())) {
                list.performItemClick(adapter.getView(i, null, (ViewGroup) list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for " + pkg);
    }

    /** Taps an item of the action bar that an action mode shows. */
    private static void clickAction(Activity screen, int id) throws Exception {
        View item = Start.find(screen.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView && v.isShown()
                && ((ActionMenuItemView) v).getItemData().getItemId() == id);
        assertNotNull("no action " + id, item);
        item.performClick();
        Start.settle();
    }
}
