package com.dalrovo.android.justinstalled;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.DbVersion;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.dto.SearchFilters.SortOrder;
import com.dalrovo.android.justinstalled.receivers.IntentReceiver;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DatabaseHelperTest extends DeviceTest {

    @Test
    public void theAppListFollowsItsSortOrderAndNameSearch() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 300 * DAY, NOW - 4 * DAY, "1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 900 * DAY, NOW - 80 * DAY, "1");
        Start.installApp(context, "org.example.notes", "Notes", NOW - 10 * DAY, NOW - 10 * DAY, "1");
        Start.installApp(context, "org.example.cafe", "Café Menu", NOW - 50 * DAY, NOW - DAY, "1");
        Start.installApp(context, "org.example.photo", "Photo Editor", NOW - 500 * DAY, NOW - 200 * DAY, "1");
        Start.startApp(context, false);

        assertEquals(asList("Café Menu", "Mail", "Maps", "Notes", "Photo Editor"), list());
        assertEquals(asList("Notes", "Café Menu", "Mail", "Photo Editor", "Maps"), sorted(SortOrder.INSTALLED));
        assertEquals(asList("Maps", "Photo Editor", "Mail", "Café Menu", "Notes"), sorted(SortOrder.FIRSTINSTALLED));
        assertEquals(asList("Café Menu", "Mail", "Notes", "Maps", "Photo Editor"), sorted(SortOrder.UPDATED));
        SearchFilters.currentSortOrder = SortOrder.NAME;

        // accent-free without spaces, with spaces, with accents, and T9 keys
        SearchFilters.currentNameQuery = "cafemenu";
        assertEquals(asList("Café Menu"), list());
        SearchFilters.currentNameQuery = "photo edit";
        assertEquals(asList("Photo Editor"), list());
        SearchFilters.currentNameQuery = "Café";
        assertEquals(asList("Café Menu"), list());
        SearchFilters.currentTextQuery = "6277";
        assertEquals(asList("Maps"), list());
    }

    @Test
    public void theFiltersShowFavouritesHiddenUninstalledAndSystemApps() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 30 * DAY, NOW, "1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 20 * DAY, NOW, "1");
        Start.installApp(context, "org.example.notes", "Notes", NOW - 10 * DAY, NOW, "1");
        Start.installApp(context, "org.example.settings", "Settings", NOW - 40 * DAY, NOW, "1");
        ApplicationInfo system = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("org.example.settings").applicationInfo;
        system.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.settings", "org.example.settings.MainActivity")).applicationInfo = system;
        JinaBaseActivity screen = (JinaBaseActivity) Start.startApp(context, false);
        List<String> all = asList("Mail", "Maps", "Notes", "Settings");
        assertEquals(all, list());

        // a toggle flips each app on its own: Mail is set and then cleared, Maps stays set
        screen.toggleFavorites(asList(app("org.example.mail"), app("org.example.maps")), false, null, null);
        screen.toggleFavorites(asList(app("org.example.mail")), false, null, null);
        SearchFilters.currentFavoritesOnly = true;
        assertEquals(asList("Maps"), list());

        screen.toggleHidden(asList(app("org.example.notes")), false, null, null);
        assertEquals(asList("Mail", "Maps", "Settings"), list());
        SearchFilters.currentHiddenAppsOnly = true;
        assertEquals(asList("Notes"), list());
        SearchFilters.currentIncludeHidden = true;
        assertEquals(all, list());
        SearchFilters.currentIncludeHidden = false;
        SearchFilters.currentNameQuery = "notes";
        assertEquals(asList(), list());
        PrefsManager.includeHiddenInSearch = true;
        SearchFilters.currentNameQuery = "notes";
        assertEquals(asList("Notes"), list());
        PrefsManager.includeHiddenInSearch = false;

        shadowOf(context.getPackageManager()).removePackage("org.example.maps");
        new IntentReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.maps")));
        Start.settle();
        assertEquals(asList("Mail", "Settings"), list());
        SearchFilters.currentUninstalledOnly = true;
        assertEquals(asList("Maps"), list());

        SearchFilters.currentIncludeSystemApps = false;
        assertEquals(asList("Mail"), list());
        SearchFilters.currentIncludeSystemApps = true;
    }

    @Test
    public void tagsAndFoldersHoldTheirApps() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW, NOW, "1");
        Start.installApp(context, "org.example.maps", "Maps", NOW, NOW, "1");
        Start.installApp(context, "org.example.notes", "Notes", NOW, NOW, "1");
        JinaBaseActivity screen = (JinaBaseActivity) Start.startApp(context, false);

        PersonalTags travel = DatabaseHelper.createPersonalTag(context, new PersonalTags("Travel"));
        assertEquals("a tag name is kept once", travel.getId(), DatabaseHelper.createPersonalTag(context, new PersonalTags("Travel")).getId());
        PersonalTags automatic = new PersonalTags("Travel");
        automatic.setAutomatic(true);
        assertNull("an automatic tag doesn't take over a user's tag", DatabaseHelper.createPersonalTag(context, automatic));
        screen.assignAppsToTags(asList(travel), asList(app("org.example.mail"), app("org.example.maps")), false, null, null, null);
        assertEquals(2, tagCount("Travel"));
        SearchFilters.currentTagFilter = "Travel";
        assertEquals(asList("Mail", "Maps"), list());
        SearchFilters.currentPackageFilter = "Travel";
        assertEquals(asList("Notes"), list());

        // a disabled assignment no longer counts, and assigning again enables it
        DatabaseHelper.deletePersonalTagFromApp(context, DatabaseHelper.findPersonalTag(context, "Travel"), app("org.example.mail"), true);
        assertEquals(1, tagCount("Travel"));
        SearchFilters.currentDisabledTagsOnly = true;
        assertEquals(asList("Mail"), list());
        SearchFilters.currentNoCategoryOnly = true;
        assertEquals(asList("Mail", "Notes"), list());
        screen.assignAppsToTags(asList(travel), asList(app("org.example.mail")), false, null, null, null);
        assertEquals(2, tagCount("Travel"));
        DatabaseHelper.deletePersonalTagFromApp(context, DatabaseHelper.findPersonalTag(context, "Travel"), app("org.example.maps"));
        assertEquals(1, tagCount("Travel"));
        assertTrue(DatabaseHelper.getPersonalTags(context, app("org.example.maps").getId(), true, false).isEmpty());

        Folders trips = new Folders();
        trips.setFolderLabel("Trips");
        trips = DatabaseHelper.createFolder(context, trips);
        FolderItems inRoot = DatabaseHelper.createFolderItem(context, new FolderItems(Folders.getRoot(context), trips));
        screen.addAppsToFolder(trips, asList(app("org.example.notes"), app("org.example.maps")), false, null, null);
        screen.addAppsToFolder(trips, asList(app("org.example.maps")), false, null, null);
        List<FolderItems> items = DatabaseHelper.getFolderItems(context, trips, false, SortOrder.NAME);
        assertEquals(asList("Maps", "Notes"), labels(items));
        SearchFilters.currentNotInFolderOnly = true;
        assertEquals(asList("Mail"), list());

        DatabaseHelper.removeFromFolder(context, trips, items.get(1));
        assertEquals(asList("Maps"), labels(DatabaseHelper.getFolderItems(context, trips, false, SortOrder.NAME)));
        // taking its last link out of the root deletes the folder with its items
        DatabaseHelper.removeFromFolder(context, Folders.getRoot(context), inRoot);
        assertNull(DatabaseHelper.getFolder(context, trips.getId()));
        assertTrue(DatabaseHelper.getHelper(context).getDaoFolderItems().queryForEq("folderId", trips.getId()).isEmpty());
        assertFalse(Folders.getRoot(context).contains(context, inRoot));
    }

    @Test
    public void aResetRebuildsTheAppDatabaseFromTheInstalledApps() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW, NOW, "1");
        Start.installApp(context, "org.example.maps", "Maps", NOW, NOW, "1");
        JinaBaseActivity screen = (JinaBaseActivity) Start.startApp(context, false);
        screen.toggleFavorites(asList(app("org.example.mail")), false, null, null);
        screen.assignAppsToTags(asList(DatabaseHelper.createPersonalTag(context, new PersonalTags("Travel"))), asList(app("org.example.mail")), false, null, null, null);
        shadowOf(context.getPackageManager()).deletePackage("org.example.maps");
        Start.installApp(context, "org.example.notes", "Notes", NOW, NOW, "1");

        ((JustInstalledApplication) context).totallyResetAppDb();
        Start.settle();
        Start.settle();
        assertFalse(PrefsManager.resetInProgress);
        assertEquals(asList("Mail", "Notes"), list());
        assertFalse(app("org.example.mail").isFavorite());
        assertEquals(-1, tagCount("Travel"));
    }

    @Test
    public void aVersion82DatabaseIsUpgradedKeepingItsData() throws Exception {
        // Today's tables without what versions 82 to 91 added, with rows as version 82 wrote them.
        SQLiteDatabase old = new DatabaseHelper(context).getWritableDatabase();
        for (String index : new String[] {"installedappinfo_idx_sort2", "installedappinfo_idx_favorite2", "folder_items_idx2"}) {
            old.execSQL("drop index " + index);
        }
        for (String column : new String[] {"folders.folderColor", "folders.folderBackgroundPath", "folders.type", "folders.auxKey",
                "shortcut_intents.shouldTintIcon", "installedappinfo.sortIdx2", "installedappinfo.isFavorite", "folder_items.hidden",
                "folder_items.separator", "installedappinfo.separator", "installedapps_tags.separator", "installedappinfo.auxName",
                "installedappinfo.auxNameT9", "installedappinfo.auxNameNoSp", "installedappinfo.hasBackup"}) {
            old.execSQL("alter table " + column.replace(".", " drop column "));
        }
        old.execSQL("update dbversion set version = 82, oldappversion = 1");
        String insert = "insert into installedappinfo (appName, packageName, activityName, installDate, updateDate, isLaunchable, rating) values (?, ?, ?, ?, ?, 1, ?)";
        old.execSQL(insert, new Object[] {"Maps", "org.example.maps", "org.example.maps.MainActivity", NOW - 9 * DAY, NOW - 2 * DAY, 4.5});
        old.execSQL(insert, new Object[] {"Mail", "org.example.mail", "org.example.mail.MainActivity", NOW - 8 * DAY, NOW - DAY, 0});
        old.execSQL("insert into personal_tags (id, tagName, originalName) values (7, 'Travel', 'Travel')");
        old.execSQL("insert into folders (id, folderLabel, creationUri) values (5, 'Travel', ?)",
                new Object[] {new Intent().putExtra("type", 0).putExtra("tag_id", 7).toUri(0)});
        old.setVersion(82);

        // the app's start reads the version row first, which opens and upgrades the database
        assertEquals(92, DatabaseHelper.getHelper(context).getDaoDbVersion().queryForId(1).getVersion());
        InstalledAppInfo maps = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.maps");
        assertEquals(NOW - 9 * DAY, maps.getInstallDate());
        assertEquals(NOW - 2 * DAY, maps.getUpdateDate());
        assertTrue("a rated app becomes a favourite", maps.isFavorite());
        assertFalse(DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail").isFavorite());
        assertEquals("T9 names are rebuilt", "6277", maps.getAppNameT9());

        Folders travel = DatabaseHelper.getFolder(context, 5);
        assertEquals(Folders.FOLDER_TYPE.TAG, travel.getTypeAsEnum());
        assertEquals(7, travel.getAuxKey());
        assertNull(travel.getCreationUri());
        assertTrue("a converted folder goes into the root", Folders.getRoot(context, true).contains(context, new FolderItems(Folders.getRoot(context), travel)));

        SearchFilters.currentNameQuery = "ma";
        assertEquals(asList("Mail", "Maps"), list());

        // a version 52 database takes every step from version 53 on
        List<String> from52 = new ArrayList<>(DbVersion.getAlters(52, null));
        assertEquals(DbVersion.getAlters(53, null), from52);
    }

    private InstalledAppInfo app(String pkg) {
        return DatabaseHelper.getInstalledAppInfoByPackage(context, pkg);
    }

    /** The example apps that the app list shows with the current filters, in its order; then clears the filters. */
    private List<String> list() throws Exception {
        List<String> names = new ArrayList<>();
        try (Cursor c = DatabaseHelper.prepareCachedAppsListCursor(context)) {
            for (int i = 0; c.moveToPosition(i); i++) {
                if (c.getString(c.getColumnIndexOrThrow("packageName")).startsWith("org.example.")) {
                    names.add(c.getString(c.getColumnIndexOrThrow("appName")));
                }
            }
        }
        SearchFilters.resetAll();
        return names;
    }

    private List<String> sorted(SortOrder order) throws Exception {
        SearchFilters.currentSortOrder = order;
        return list();
    }

    private int tagCount(String name) {
        return DatabaseHelper.getAllTagsAndCount(context, false, false, false, SearchFilters.currentSnapshot()).stream()
                .filter(t -> name.equals(t.getTagName())).findFirst().map(PersonalTags::getCount).orElse(-1);
    }

    private static List<String> labels(List<FolderItems> items) {
        return items.stream().map(FolderItems::getLabel).collect(Collectors.toList());
    }
}
