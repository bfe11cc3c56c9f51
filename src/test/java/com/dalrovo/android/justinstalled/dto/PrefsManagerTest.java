package com.dalrovo.android.justinstalled.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;

import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.dto.PrefsManager.ViewMode;
import com.dalrovo.android.justinstalled.dto.SearchFilters.SortOrder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.sidebar.prefs.SidebarSettings;

/** Settings as the app saves and loads them, started by the manifest's application on an empty store. */
@RunWith(RobolectricTestRunner.class)
public class PrefsManagerTest {

    private final JustInstalledApplication app = (JustInstalledApplication) RuntimeEnvironment.getApplication();

    /**
     * Each test is a new start of the app on an empty store. Static state outlives a test here,
     * as it never outlives the app's process on a device: the database helper (whose DbVersion
     * tells a first install), the folder default sort and the folder orientation are dropped.
     */
    @BeforeClass
    public static void endEarlierProcess() throws Exception {
        endProcess();
    }

    @After
    public void endThisProcess() throws Exception {
        endProcess();
    }

    private static void endProcess() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        PrefsManager.foldersDefaultSortBy = SortOrder.NAME.ordinal();
        FolderSettings.setLandscape(false);
    }

    @Test
    public void aFirstRunStartsFromTheDefaults() {
        assertTrue(PrefsManager.isFirstRun);
        // written by the first install, not the defaults of the reload (DETAIL, 120 and 130, unlocked)
        assertEquals(ViewMode.ICONS, PrefsManager.viewAs);
        assertEquals(130, PrefsManager.sidebarHotspotCorrectionW);
        assertEquals(190, PrefsManager.sidebarHotspotCorrectionH);
        assertTrue(PrefsManager.sidebarHandlerLocked);

        assertEquals(SortOrder.NAME, SearchFilters.currentSortOrder);
        assertTrue("system apps", SearchFilters.currentIncludeSystemApps);
        assertFalse("hidden apps", SearchFilters.currentIncludeHidden);
        assertTrue("launchable only", SearchFilters.currentLaunchableOnlyPref);
        assertFalse("uninstalled apps", SearchFilters.currentIncludeUninstalled);

        assertFalse(SidebarSettings.tallerT9);
        assertTrue(SidebarSettings.showFab);

        FolderSettings folder = FolderSettings.loadFolderSettingsDefaultTheme(app, 42);
        assertEquals(SortOrder.NAME, folder.sortBy);
        assertEquals(ViewMode.ICONS, folder.viewAs);
    }

    @Test
    public void drawerAndSidebarSettingsComeBackFromTheirStore() {
        for (SortOrder order : SortOrder.values()) {
            PrefsManager.saveSortOrder(app, order);
            PrefsManager.reloadPreferences(app);
            assertEquals(order, SearchFilters.currentSortOrder);
        }

        PrefsManager.savePref(app, "view_as", ViewMode.DETAIL.toString());
        PrefsManager.savePref(app, "include_hidden", true);
        PrefsManager.savePref(app, "launchable_only", false);
        assertEquals(ViewMode.DETAIL, PrefsManager.viewAs);
        assertTrue(SearchFilters.currentIncludeHidden);
        assertFalse(SearchFilters.currentLaunchableOnlyPref);

        // folders with no order of their own follow the folder default; the drawer keeps its own
        PrefsManager.saveSortOrder(app, SortOrder.SIZE);
        PrefsManager.savePref(app, "folders_default_sortby", "-1");
        assertEquals(SortOrder.MANUAL_SORT, FolderSettings.loadSortOrder(app, 42));
        assertEquals(SortOrder.SIZE, SearchFilters.currentSortOrder);
        PrefsManager.savePref(app, "folders_default_sortby", "not a number");
        assertEquals("the last good folder default stays", SortOrder.MANUAL_SORT, FolderSettings.loadSortOrder(app, 42));

        PrefsManager.saveInternalPref(app, "SIDEBAR_CLOSE_AFTER_LAUNCH", true);
        PrefsManager.saveInternalPref(app, "SIDEBAR_ALPHA", 128);
        SidebarSettings.loadSettings(app);
        assertTrue(SidebarSettings.closeAfterLaunch);
        assertEquals(128, SidebarSettings.alpha);
    }

    @Test
    public void aFolderKeepsItsOwnSettingsAndAViewModePerOrientation() {
        int id = 42;
        FolderSettings.saveSortOrder(app, SortOrder.SIZE, id);
        FolderSettings.saveViewAs(app, ViewMode.DETAIL, id);
        PrefsManager.saveInternalPref(app, "NF2_PR_" + id + "_BACKGROUND_COLOR", Color.BLUE);
        PrefsManager.saveInternalPref(app, FolderSettings.globalPrefix + id + "_ZOOM_LIST", 80);
        FolderSettings folder = FolderSettings.loadFolderSettingsDefaultTheme(app, id);
        assertEquals(SortOrder.SIZE, folder.sortBy);
        assertEquals(ViewMode.DETAIL, folder.viewAs);
        assertEquals(Color.BLUE, folder.backgroundColor);
        assertEquals("the list view takes the list zoom", 80, folder.zoom);

        rotate(Configuration.ORIENTATION_LANDSCAPE);
        FolderSettings landscape = FolderSettings.loadFolderSettingsDefaultTheme(app, id);
        assertEquals(ViewMode.ICONS, landscape.viewAs);
        assertEquals(SortOrder.SIZE, landscape.sortBy);
        assertEquals(Color.BLUE, landscape.backgroundColor);

        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(ViewMode.DETAIL, FolderSettings.loadFolderSettingsDefaultTheme(app, id).viewAs);
    }

    @Test
    public void anOldFolderKeepsItsSettingsThroughTheDatabaseUpgrade() throws Exception {
        int oldTagId = 7;
        Folders old = new Folders();
        old.setCreationUri(new Intent().putExtra("type", Folders.FOLDER_TYPE.TAG.value)
                .putExtra("tag_id", oldTagId).toUri(0));
        DatabaseHelper.createFolder(app, old);
        PrefsManager.saveInternalPref(app, "NF_" + oldTagId + "_WIDTH", 500);
        PrefsManager.saveInternalPref(app, "NF_PR_" + oldTagId + "_BACKGROUND_COLOR", Color.BLUE);
        PrefsManager.saveInternalPref(app, "NF_PR_" + oldTagId + "_CENTER_ON_SCREEN", true);
        PrefsManager.saveInternalPref(app, "NF_" + oldTagId + "_ZOOM", 120);
        PrefsManager.saveInternalPref(app, "NF_" + oldTagId + "_MANUAL_SORTED_ONCE", true);

        DatabaseHelper.convertOldFolders(app);
        // a setting the old folder never had follows the folder defaults, even when they change later
        PrefsManager.saveInternalPref(app, "NF2_PR_##DEFAULT##_TITLE_BAR_COLOR", Color.RED);

        int id = DatabaseHelper.findLiveFolder(app, Folders.FOLDER_TYPE.TAG, oldTagId).getId();
        FolderSettings folder = FolderSettings.loadFolderSettingsDefaultTheme(app, id);
        assertEquals(500, folder.width);
        assertEquals(Color.BLUE, folder.backgroundColor);
        assertTrue(folder.centerOnScreen);
        assertEquals(120, folder.zoom);
        assertTrue(folder.manualSortedOnce);
        assertEquals(Color.RED, folder.titleBarColor);
    }

    private void rotate(int orientation) {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = orientation;
        app.onConfigurationChanged(config);
    }
}
