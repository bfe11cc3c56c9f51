/*
 * Holds the display settings of one folder popup and keeps them in key-value preferences, under
 * keys built as prefix + folder id + suffix, with "##DEFAULT##" in place of the id for global
 * defaults. loadDefaults reads those global entries and falls back to theme, resource and
 * PrefsManager values. loadFolderSettings puts per-folder entries over the defaults, or copies the
 * defaults whole, and then works out colours, sort, view mode and drawer zoom. Static helpers
 * write, reset or remove keys for one folder or for all folders in batches. The static prefixes
 * switched by setLandscape are state shared by every caller, so it must be called before any load
 * or save that uses orientation-dependent keys.
 */
package com.dalrovo.android.justinstalled.dto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable settings holder for one folder. Fields start at the values declared here and are
 * overwritten by loadDefaults or loadFolderSettings.
 */
public class FolderSettings {
    /**
     * Prefix for orientation-dependent keys such as zoom, list zoom, width and height.
     * setLandscape swaps it between "NF2_" and "LAND_NF2_", so after setLandscape(true) folder 7's
     * icon zoom key is "LAND_NF2_7_ZOOM".
     */
    public static String globalPrefix = "NF2_";
    /**
     * Second orientation-dependent prefix, used for label zoom, autosize and view mode, switching
     * between "NF2_PR_" and "LAND_NF2_PR_". getFolderPrefix() always returns the portrait value,
     * so keys built with it are shared by both orientations.
     */
    public static String folderPrefix = "NF2_PR_";

    /**
     * Set only by loadFolderSettings, from stored _DOMINANT_BKG and _DOMINANT_TEXT entries,
     * falling back to the background colour and its contrast colour.
     */
    public int dominantBkg;
    public int dominantText;
    /**
     * Is -1 for the defaults object built by loadDefaults.
     */
    public int folderId;

    public boolean autosizeFolder = false;
    public boolean centerOnScreen = false;
    public int width = 0;
    public int height = 0;
    public int alpha = 255;
    public int backgroundColor = Color.WHITE;
    public int titleBarColor = Color.DKGRAY;
    public int frameColor = 0x50000000 + Color.WHITE;
    public int frameThickness = 0;
    public int cornersSize = 15;
    public boolean frameRounded = true;
    public int zoom = 105;
    /**
     * Copied from PrefsManager's static value when each instance is created, so later changes to
     * that value reach only instances created afterwards.
     */
    public int zoomLabels = PrefsManager.foldersZoomLabel;
    public int zoomList = 105;
    public int zoomLabelsList = PrefsManager.foldersZoomLabel;

    /**
     * Always replaced by loadFolderSettings, either from the drawer preferences or from per-folder
     * drawer zoom keys.
     */
    public int zoomDrawer = 105;
    public int zoomLabelDrawer = PrefsManager.foldersZoomLabel;

    public boolean showToolbar = true;
    public boolean useCustomTextColor = false;
    public int customTextColor = Color.DKGRAY;

    public int alphaImage = 255;

    public boolean useBkg = false;
    public String bkgImageUri = "";

    public boolean flattenContent = false;

    /**
     * Read only in the per-folder branch of loadFolderSettings, where it falls back to the default
     * frameThickness.
     */
    public int frameThicknessUser = 0;
    /**
     * Null until loadFolderSettings assigns whatever PrefsManager returns for the stored sort and
     * view keys.
     */
    public SearchFilters.SortOrder sortBy = null;
    public PrefsManager.ViewMode viewAs = null;

    public boolean manualSortedOnce = false;

    public boolean showLabels = true;
    public boolean useDrawerTheme = false;

    /**
     * When the stored flag is true, loadFolderSettings copies appearance, zoom and size from
     * loadDefaults instead of reading per-folder keys.
     */
    public boolean usePersonalDefaults = false;

    public boolean startInSearchMode = false;

    public boolean fullscreen = false;

    /**
     * Removes stored settings for each folder returned by DatabaseHelper.getAllFolders, batching
     * every removal in one editor that is applied once at the end. With onlyPersonalPresets true,
     * only folders whose _USE_PERSONAL_DEFAULTS flag is set are touched. The keep flags go
     * straight to removeFolderPrefs, where a true flag removes that group.
     */
    public static void clearFolderPrefs(Context context, boolean onlyPersonalPresets, boolean keepAppearance, boolean keepPosition, boolean keepZoom, boolean keepSize) {
        List<Folders> folderList = DatabaseHelper.getAllFolders(context, false);
        SharedPreferences sm = context.getSharedPreferences("internal_saved_prefs", 0);
        SharedPreferences.Editor ed = sm.edit();
        for (Folders f: folderList) {
            // Removals queued in earlier iterations stay pending until apply, so a folder's flag
            // is always read from the values stored before this call.
            boolean doClear = (!onlyPersonalPresets ||
                    (Boolean)PrefsManager.getInternalPref(context, FolderSettings.getFolderPrefix()+f.getId()+"_USE_PERSONAL_DEFAULTS", false));
            if (doClear) {
                removeFolderPrefs(context, f.getId(), keepAppearance, keepPosition, keepZoom, keepSize, ed);
            }
        }
        // A single asynchronous apply writes the whole batch.
        ed.apply();
    }

    /**
     * Queues removal of one folder's keys by group. A true keepAppearance removes the colour,
     * frame, background image, custom text colour and drawer-theme keys; keepPosition removes
     * centring and autosize; keepZoom removes grid and list icon and label zoom; keepSize removes
     * width and height. _USE_PERSONAL_DEFAULTS is always removed. Pass null for ed to have the
     * method create and apply its own editor.
     */
    public static void removeFolderPrefs(Context context, int id, boolean keepAppearance, boolean keepPosition, boolean keepZoom, boolean keepSize, SharedPreferences.Editor ed) {
        boolean ownEditor = false;
        if (ed==null) {
            SharedPreferences sm = context.getSharedPreferences("internal_saved_prefs", 0);
            ed = sm.edit();
            ownEditor = true;
        }
        ed.remove(getFolderPrefix()+id+ "_USE_PERSONAL_DEFAULTS");
        if (keepAppearance) {
            ed.remove(getFolderPrefix()+id+ "_ALPHA");
            ed.remove(getFolderPrefix()+id+ "_BACKGROUND_COLOR");
            ed.remove(getFolderPrefix()+id+ "_TITLE_BAR_COLOR");
            ed.remove(getFolderPrefix()+id+ "_FRAME_COLOR");
            ed.remove(getFolderPrefix()+id+ "_FRAME_THICKNESS");
            ed.remove(getFolderPrefix()+id+ "_FRAME_ROUNDED");
            ed.remove(getFolderPrefix()+id+ "_USE_BKG");
            ed.remove(getFolderPrefix()+id+ "_BKG_IMAGE_URI");
            ed.remove(getFolderPrefix()+id+"_USE_CUSTOM_TEXT_COLOR");
            ed.remove(getFolderPrefix()+id+"_CUSTOM_TEXT_COLOR");
            ed.remove(getFolderPrefix()+id+"_USE_DRAWER_THEME");
        }
        if (keepPosition) {
            ed.remove(getFolderPrefix()+id+"_CENTER_ON_SCREEN");
            // Autosize, zoom and size keys here use the orientation-dependent prefixes, so only
            // the current orientation's entries are removed. The other keys use the fixed portrait
            // prefix.
            ed.remove(folderPrefix+id+"_AUTOSIZE_FOLDER");
        }
        if (keepZoom) {
            ed.remove(globalPrefix+id+"_ZOOM");
            ed.remove(folderPrefix+id+"_ZOOM_LABELS");
            ed.remove(globalPrefix+id+"_ZOOM_LIST");
            ed.remove(folderPrefix+id+"_ZOOM_LABELS_LIST");
        }
        if (keepSize) {
            ed.remove(globalPrefix+id+"_WIDTH");
            ed.remove(globalPrefix+id+"_HEIGHT");
        }

        // a caller-supplied editor is applied by the caller
        if (ownEditor) {
            ed.apply();
        }
    }

    /**
     * Copies the current global defaults from loadDefaults into one folder's own keys, one
     * saveInternalPref call per value. The personal-defaults and drawer-theme flags are then
     * removed. loadFolderSettings therefore takes its per-folder branch and reads these copied
     * values even if the global defaults change later.
     */
    public static void saveDefaultsForFolder(Context context, ThemeUtils.ThemeAttributes themeAttrs, int folderId) {
        FolderSettings fs = loadDefaults(context, themeAttrs);

        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_ALPHA", fs.alpha);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_BACKGROUND_COLOR", fs.backgroundColor);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_TITLE_BAR_COLOR", fs.titleBarColor);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_CENTER_ON_SCREEN", fs.centerOnScreen);
        PrefsManager.saveInternalPref(context, folderPrefix + folderId + "_AUTOSIZE_FOLDER", fs.autosizeFolder);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_FRAME_COLOR", fs.frameColor);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_FRAME_THICKNESS", fs.frameThickness);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_FRAME_THICKNESS_USER", fs.frameThicknessUser);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_FRAME_ROUNDED", fs.frameRounded);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_CORNERS_SIZE", fs.cornersSize);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_USE_BKG", fs.useBkg);
        PrefsManager.saveInternalPref(context, getFolderPrefix() + folderId + "_BKG_IMAGE_URI", fs.bkgImageUri);

        // Zoom keys use the current orientation prefixes, so only the active orientation's zoom is
        // written.
        PrefsManager.saveInternalPref(context, globalPrefix + folderId + "_ZOOM", fs.zoom);
        PrefsManager.saveInternalPref(context, folderPrefix + folderId + "_ZOOM_LABELS", fs.zoomLabels);
        PrefsManager.saveInternalPref(context, globalPrefix + folderId + "_ZOOM_LIST", fs.zoomList);
        PrefsManager.saveInternalPref(context, folderPrefix + folderId + "_ZOOM_LABELS_LIST", fs.zoomLabelsList);

        PrefsManager.saveInternalPref(context, getFolderPrefix()+folderId+"_USE_CUSTOM_TEXT_COLOR", fs.useCustomTextColor);
        PrefsManager.saveInternalPref(context, getFolderPrefix()+folderId+"_CUSTOM_TEXT_COLOR", fs.customTextColor);

        PrefsManager.removeInternalPref(context, getFolderPrefix()+folderId+"_USE_PERSONAL_DEFAULTS");
        PrefsManager.removeInternalPref(context, getFolderPrefix()+folderId+"_USE_DRAWER_THEME");
    }

    /**
     * Sets only the id; every other field keeps its declared initial value until a loader
     * overwrites it.
     */
    public FolderSettings(int id) {
        this.folderId = id;
    }

    /**
     * Writes the same sort order through saveSortOrder for each folder returned by getAllFolders,
     * skipping folders of FAVOURITES type.
     */
    public static void applySortOrderToAll(Context context, SearchFilters.SortOrder sortBy) {
        List<Folders> folderList = DatabaseHelper.getAllFolders(context, false);
        SharedPreferences sm = context.getSharedPreferences("internal_saved_prefs", 0);
        SharedPreferences.Editor ed = sm.edit();
        for (Folders f: folderList) {
            if (f.getTypeAsEnum() != Folders.FOLDER_TYPE.FAVOURITES) {
                saveSortOrder(context, sortBy, f.getId());
                ed.apply();
            }
        }
    }

    /**
     * Copies zoom and zoomLabels from one settings object to the root folder and every folder.
     * They go into the _ZOOM and _ZOOM_LABELS keys when saveToLabels is true, otherwise into
     * _ZOOM_LIST and _ZOOM_LABELS_LIST, under the current orientation prefixes. The ##DEFAULT##
     * entries then receive all four zoom fields as they stand in foldersSettings, so the list
     * defaults come from zoomList and zoomLabelsList, not from zoom.
     */
    public static void saveZoomForAllFolders(Context context, boolean saveToLabels, FolderSettings foldersSettings) {
        List<Integer> folderIdList = new ArrayList<>();
        List<Folders> folderList = DatabaseHelper.getAllFolders(context, false);
        // The root id is added first. If getAllFolders also returns the root, its keys are simply
        // written twice with the same values.
        folderIdList.add(Folders.getRoot(context).getId());
        for (Folders f: folderList) {
            folderIdList.add(f.getId());
        }
        SharedPreferences sm = context.getSharedPreferences("internal_saved_prefs", 0);
        SharedPreferences.Editor ed = sm.edit();
        for (int folderId: folderIdList) {
            if (saveToLabels) {
                ed.putInt(globalPrefix + folderId + "_ZOOM", foldersSettings.zoom);
                ed.putInt(folderPrefix + folderId + "_ZOOM_LABELS", foldersSettings.zoomLabels);
            } else {
                ed.putInt(globalPrefix + folderId + "_ZOOM_LIST", foldersSettings.zoom);
                ed.putInt(folderPrefix + folderId + "_ZOOM_LABELS_LIST", foldersSettings.zoomLabels);
            }
        }
        PrefsManager.saveInternalPref(context, globalPrefix + "##DEFAULT##_ZOOM", foldersSettings.zoom);
        PrefsManager.saveInternalPref(context, folderPrefix + "##DEFAULT##_ZOOM_LABELS", foldersSettings.zoomLabels);
        PrefsManager.saveInternalPref(context, globalPrefix + "##DEFAULT##_ZOOM_LIST", foldersSettings.zoomList);
        PrefsManager.saveInternalPref(context, folderPrefix + "##DEFAULT##_ZOOM_LABELS_LIST", foldersSettings.zoomLabelsList);
        ed.apply();
    }

    /**
     * Seeds landscape label-zoom keys from the portrait ones and overwrites any landscape values
     * already stored. The ##DEFAULT## label zooms are read under "NF2_PR_", falling back to
     * PrefsManager values, and written under "LAND_NF2_PR_". Each folder's portrait label zoom is
     * then copied, falling back to those defaults. For example, with a default of 90 and no
     * NF2_PR_7_ZOOM_LABELS, LAND_NF2_PR_7_ZOOM_LABELS becomes 90.
     */
    public static void migrateLandscapePrefs(Context context) {
        SharedPreferences sm = context.getSharedPreferences("internal_saved_prefs", 0);
        SharedPreferences.Editor ed = sm.edit();

        int zoomLabels = sm.getInt( getFolderPrefix() + "##DEFAULT##_ZOOM_LABELS",
                PrefsManager.foldersZoomLabel);
        int zoomLabelsList = sm.getInt( getFolderPrefix() + "##DEFAULT##_ZOOM_LABELS_LIST",
                PrefsManager.foldersZoomLabelList);
        ed.putInt(getLandscapePrefix() + "##DEFAULT##_ZOOM_LABELS", zoomLabels);
        ed.putInt(getLandscapePrefix() + "##DEFAULT##_ZOOM_LABELS_LIST", zoomLabelsList);

        List<Integer> folderIdList = new ArrayList<>();
        folderIdList.add(Folders.getRoot(context).getId());
        List<Folders> folderList = DatabaseHelper.getAllFolders(context, false);
        for (Folders f: folderList) {
            folderIdList.add(f.getId());
        }

        for (int folderId: folderIdList) {
            // Reads go to sm directly, so they see the stored values, not the puts still pending
            // in ed.
            ed.putInt(getLandscapePrefix() + folderId + "_ZOOM_LABELS", sm.getInt( getFolderPrefix()+folderId+"_ZOOM_LABELS", zoomLabels));
            ed.putInt(getLandscapePrefix() + folderId + "_ZOOM_LABELS_LIST", sm.getInt( getFolderPrefix()+folderId+"_ZOOM_LABELS_LIST", zoomLabelsList));
        }

        ed.apply();
    }

    /**
     * Builds the global default settings (folderId -1) from the ##DEFAULT## keys. Alpha,
     * background and title bar fall back to theme attributes, width and height to dimension
     * resources, and zoom and background image to PrefsManager values. A null themeAttrs is
     * replaced by ThemeAttributes.fromThemeUtils(). Fields with no ##DEFAULT## key, such as
     * alphaImage, showToolbar and startInSearchMode, keep their initial values.
     */
    public static FolderSettings loadDefaults(Context context, ThemeUtils.ThemeAttributes themeAttrs) {
        FolderSettings fs = new FolderSettings(-1);

        // Pixel sizes from the resources, used only when no default width or height is stored.
        int popupDefWidth = context.getResources().getDimensionPixelSize(R.dimen.popup_container_ext_width);
        int popupDefHeight = context.getResources().getDimensionPixelSize(R.dimen.popup_container_ext_height);

        ThemeUtils.ThemeAttributes currentAttrs = (themeAttrs == null) ?
                ThemeUtils.ThemeAttributes.fromThemeUtils() : themeAttrs;

        boolean centerScreen = (boolean)PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_CENTER_ON_SCREEN", false);
        boolean autosizeFolder = (boolean)PrefsManager.getInternalPref(context, folderPrefix+"##DEFAULT##_AUTOSIZE_FOLDER", false);

        int alpha = (int)PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_ALPHA", currentAttrs.defaultAlpha);
        int background = (int)PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_BACKGROUND_COLOR", currentAttrs.defaultBackground);
        int titlebarBkg = (int)PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_TITLE_BAR_COLOR", currentAttrs.defaultToolbarBackground);

        int frameColor = (int)PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_FRAME_COLOR", 0x50000000 + Color.WHITE);
        int frameThickness = (int)PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_FRAME_THICKNESS", 0);
        boolean frameRounded = (boolean)PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_FRAME_ROUNDED", true);
        int cornersSize = (int)PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_CORNERS_SIZE", 15);

        boolean bkg = (boolean)PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_USE_BKG", false);
        String bkgImageUri = PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_BKG_IMAGE_URI", PrefsManager.bkgImageUri).toString();

        // Width and height use globalPrefix, so portrait and landscape keep separate default
        // sizes.
        int width = (int)PrefsManager.getInternalPref(context, globalPrefix+"##DEFAULT##_WIDTH", popupDefWidth);
        int height = (int)PrefsManager.getInternalPref(context, globalPrefix+"##DEFAULT##_HEIGHT", popupDefHeight);

        fs.zoom = (int)PrefsManager.getInternalPref(context, globalPrefix+"##DEFAULT##_ZOOM", PrefsManager.foldersZoomIcons);
        fs.zoomLabels = (int)PrefsManager.getInternalPref(context, folderPrefix+"##DEFAULT##_ZOOM_LABELS", PrefsManager.foldersZoomLabel);
        fs.zoomList = (int)PrefsManager.getInternalPref(context, globalPrefix+"##DEFAULT##_ZOOM_LIST", PrefsManager.foldersZoomIcons);
        fs.zoomLabelsList = (int)PrefsManager.getInternalPref(context, folderPrefix+"##DEFAULT##_ZOOM_LABELS_LIST", PrefsManager.foldersZoomLabel);

        fs.useCustomTextColor = (boolean) PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_USE_CUSTOM_TEXT_COLOR", false);
        // The fallback text colour is the contrast colour of the background resolved above, so
        // background must be read first.
        fs.customTextColor = (int) PrefsManager.getInternalPref(context, getFolderPrefix()+"##DEFAULT##_CUSTOM_TEXT_COLOR", AppDbUtils.getContrastTextColor(background));

        fs.alpha = alpha;
        fs.backgroundColor = background;
        fs.titleBarColor = titlebarBkg;
        fs.centerOnScreen = centerScreen;
        fs.autosizeFolder = autosizeFolder;
        fs.frameColor = frameColor;
        fs.frameThickness = frameThickness;
        fs.frameRounded = frameRounded;
        fs.cornersSize = cornersSize;
        fs.useBkg = bkg;
        fs.bkgImageUri = bkgImageUri;

        fs.width = width;
        fs.height = height;

        return fs;
    }

    public static String getLandscapePrefix() {
        return "LAND_NF2_PR_";
    }

    /**
     * getPrefix(true) is the value setLandscape puts into globalPrefix. resetDrawerZoom calls both
     * variants to clear keys for both orientations.
     */
    public static String getPrefix(boolean landscape) {
        return landscape ? "LAND_NF2_" : "NF2_";
    }

    /**
     * Fixed portrait prefix, unaffected by setLandscape; it equals folderPrefix only in portrait.
     */
    public static String getFolderPrefix() {
        return "NF2_PR_";
    }

    /**
     * Resolves one folder's effective settings in stages. It loads the global defaults and reads
     * the personal-defaults and drawer-theme flags, then either copies appearance, zoom and size
     * from the defaults or reads each per-folder key with the default as fallback. After that it
     * works out dominant colours, sort order, view mode and drawer zoom, and swaps in list zoom
     * for DETAIL view. Toolbar, fullscreen, flatten, label, text colour and search-mode values are
     * read last in both branches.
     */
    public static FolderSettings loadFolderSettings(Context context, ThemeUtils.ThemeAttributes themeAttrs, Integer folderId) {
        FolderSettings defPrefs = loadDefaults(context, themeAttrs);
        FolderSettings fs = new FolderSettings(folderId);

        // Both flags are read before branching because they decide where the appearance values
        // come from.
        fs.usePersonalDefaults = (boolean)PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_USE_PERSONAL_DEFAULTS",
                fs.usePersonalDefaults);
        fs.useDrawerTheme = (boolean)PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_USE_DRAWER_THEME",
                fs.useDrawerTheme);

        // alphaImage copied here is the defaults object's initial 255, because loadDefaults never
        // reads it.
        if (fs.usePersonalDefaults) {
            fs.alpha = defPrefs.alpha;
            fs.alphaImage = defPrefs.alphaImage;
            fs.backgroundColor = defPrefs.backgroundColor;
            fs.titleBarColor = defPrefs.titleBarColor;
            fs.centerOnScreen = defPrefs.centerOnScreen;
            fs.autosizeFolder = defPrefs.autosizeFolder;
            fs.frameColor = defPrefs.frameColor;
            fs.frameThickness = defPrefs.frameThickness;
            fs.frameRounded = defPrefs.frameRounded;
            fs.cornersSize = defPrefs.cornersSize;
            fs.useBkg = defPrefs.useBkg;
            fs.bkgImageUri = defPrefs.bkgImageUri;

            fs.zoom = defPrefs.zoom;
            fs.zoomLabels = defPrefs.zoomLabels;
            fs.zoomList = defPrefs.zoomList;
            fs.zoomLabelsList = defPrefs.zoomLabelsList;

            fs.useCustomTextColor = defPrefs.useCustomTextColor;
            fs.customTextColor = defPrefs.customTextColor;

            fs.width = defPrefs.width;
            fs.height = defPrefs.height;
        } else {
            // With the drawer theme on, alpha, image alpha, background and title bar come from
            // themeAttrs and the stored per-folder colours are ignored. The remaining fields still
            // use per-folder keys.
            fs.alpha = fs.useDrawerTheme ? themeAttrs.defaultAlpha : (int)PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_ALPHA", defPrefs.alpha);
            fs.alphaImage = fs.useDrawerTheme ? themeAttrs.defaultAlpha : (int)PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_ALPHA_IMAGE", 255);
            fs.backgroundColor = fs.useDrawerTheme ? themeAttrs.defaultBackground : (int)PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_BACKGROUND_COLOR", defPrefs.backgroundColor);
            fs.titleBarColor = fs.useDrawerTheme ? themeAttrs.defaultToolbarBackground : (int)PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_TITLE_BAR_COLOR", defPrefs.titleBarColor);
            fs.centerOnScreen = (boolean) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_CENTER_ON_SCREEN", defPrefs.centerOnScreen);
            fs.autosizeFolder = (boolean) PrefsManager.getInternalPref(context, folderPrefix+folderId+"_AUTOSIZE_FOLDER", defPrefs.autosizeFolder);
            fs.frameColor = (int) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_FRAME_COLOR", defPrefs.frameColor);
            fs.frameThickness = (int) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_FRAME_THICKNESS", defPrefs.frameThickness);
            // Falls back to the default frameThickness, because the defaults hold no separate user
            // thickness.
            fs.frameThicknessUser = (int) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_FRAME_THICKNESS_USER", defPrefs.frameThickness);
            fs.frameRounded = (boolean) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_FRAME_ROUNDED", defPrefs.frameRounded);
            fs.cornersSize = (int) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_CORNERS_SIZE", defPrefs.cornersSize);
            fs.useBkg = (boolean) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_USE_BKG", defPrefs.useBkg);
            fs.bkgImageUri = PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_BKG_IMAGE_URI", defPrefs.bkgImageUri).toString();
            fs.zoom = (int)PrefsManager.getInternalPref(context, globalPrefix+folderId+"_ZOOM", defPrefs.zoom);
            fs.zoomLabels = (int)PrefsManager.getInternalPref(context, folderPrefix+folderId+"_ZOOM_LABELS",defPrefs.zoomLabels);
            fs.zoomList = (int)PrefsManager.getInternalPref(context, globalPrefix+folderId+"_ZOOM_LIST", defPrefs.zoomList);
            fs.zoomLabelsList = (int)PrefsManager.getInternalPref(context, folderPrefix+folderId+"_ZOOM_LABELS_LIST",defPrefs.zoomLabelsList);
            fs.width = (int)PrefsManager.getInternalPref(context, globalPrefix+folderId+"_WIDTH",defPrefs.width);
            fs.height = (int)PrefsManager.getInternalPref(context, globalPrefix+folderId+"_HEIGHT",defPrefs.height);
        }

        // The dominant background defaults to the resolved background colour. When a background
        // image is enabled and its URI is non-empty, the background becomes this dominant colour,
        // which then also feeds the dominant-text fallback. With no stored dominant colour, the
        // background stays unchanged.
        fs.dominantBkg = (int)PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_DOMINANT_BKG", fs.backgroundColor);
        if (fs.useBkg && !StringUtils2.isNullOrEmpty(fs.bkgImageUri)) {
            fs.backgroundColor = fs.dominantBkg;
        }
        fs.dominantText = (int)PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_DOMINANT_TEXT",
                AppDbUtils.getContrastTextColor(fs.backgroundColor));
        fs.sortBy = PrefsManager.readSortOrder(context, getFolderPrefix()+folderId+"_SORTBY");
        fs.viewAs = PrefsManager.getViewAs(context, folderPrefix+folderId+"_VIEW_AS");

        // in ogni caso carica le impostazioni zoom per il drawer

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Drawer zoom preferences are stored as strings in the default shared preferences, so they
        // are parsed, and a non-numeric value makes parseInt throw NumberFormatException. The icon
        // fallback is drawerNewZoomIcons plus 5, for example 100 gives "105".
        int drawerOverlayZoomIcon = Integer.parseInt(preferences.getString("folders_drawer_zoom_icons", String.valueOf(PrefsManager.drawerNewZoomIcons+5)));
        int drawerOverlayZoomLabel = Integer.parseInt(preferences.getString("folders_drawer_zoom_label", String.valueOf(PrefsManager.drawerNewZoomLabels)));

        // When PrefsManager.foldersSameZoom is set, every folder uses the shared drawer values.
        // Otherwise per-folder _ZOOM_DRW and _ZOOM_LBL_DRW keys can override them.
        if (PrefsManager.foldersSameZoom)
        {
            fs.zoomDrawer = drawerOverlayZoomIcon;
            fs.zoomLabelDrawer = drawerOverlayZoomLabel;
        } else {
            fs.zoomDrawer = (int) PrefsManager.getInternalPref(context, globalPrefix+folderId+"_ZOOM_DRW", drawerOverlayZoomIcon);
            fs.zoomLabelDrawer = (int) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_ZOOM_LBL_DRW", drawerOverlayZoomLabel);
        }

        // In DETAIL view, the list zoom keys are read again into zoom and zoomLabels, falling back
        // to the list values already resolved, so these fields hold list sizes in this mode.
        // Drawer zoom is replaced the same way by the list variants.
        if (fs.viewAs==PrefsManager.ViewMode.DETAIL) {
            fs.zoom = (int)PrefsManager.getInternalPref(context, globalPrefix+folderId+"_ZOOM_LIST", fs.zoomList);
            fs.zoomLabels = (int) PrefsManager.getInternalPref(context, getFolderPrefix() + folderId + "_ZOOM_LABELS_LIST", fs.zoomLabelsList);

            int drawerOverlayZoomDetails = Integer.parseInt(preferences.getString("folders_drawer_zoom_list", String.valueOf(PrefsManager.drawerNewZoomDetails+5)));
            int drawerOverlayZoomLabelDetails = Integer.parseInt(preferences.getString("folders_drawer_zoom_label_list", String.valueOf(PrefsManager.drawerNewZoomLabelsDetails)));

            if (PrefsManager.foldersSameZoom) {
                fs.zoomDrawer = drawerOverlayZoomDetails;
                fs.zoomLabelDrawer = drawerOverlayZoomLabelDetails;
            } else {
                fs.zoomDrawer = (int)PrefsManager.getInternalPref(context, globalPrefix+folderId+"_ZOOM_LIST_DRW", drawerOverlayZoomDetails);
                fs.zoomLabelDrawer = (int)PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_ZOOM_LBL_DRW_LIST", drawerOverlayZoomLabelDetails);
            }
        }

        // These keys use the literal "NF2_" instead of globalPrefix, so they are shared by both
        // orientations.
        fs.manualSortedOnce = (boolean)PrefsManager.getInternalPref(context, "NF2_"+folderId+"_MANUAL_SORTED_ONCE", false);
        fs.showToolbar = (boolean)PrefsManager.getInternalPref(context, "NF2_"+folderId+"_SHOW_TOOLBAR", true);
        fs.fullscreen = (boolean)PrefsManager.getInternalPref(context, "NF2_"+folderId+"_FULLSCREEN", false);
        fs.flattenContent = (boolean)PrefsManager.getInternalPref(context, "NF2_"+folderId+"_FLATTEN_CONTENT", false);
        fs.showLabels = (boolean)PrefsManager.getInternalPref(context, "NF2_"+folderId+"_SHOW_LABELS", true);
        // Custom text colour is read again here, replacing whatever the branch above set, with the
        // defaults as fallback even for personal-defaults folders.
        fs.useCustomTextColor = (boolean) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_USE_CUSTOM_TEXT_COLOR", defPrefs.useCustomTextColor);
        fs.customTextColor = (int) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_CUSTOM_TEXT_COLOR", defPrefs.customTextColor);
        fs.startInSearchMode = (boolean) PrefsManager.getInternalPref(context, getFolderPrefix()+folderId+"_START_IN_SEARCH_MODE", defPrefs.startInSearchMode);

        return fs;
    }

    public static FolderSettings loadFolderSettingsDefaultTheme(Context context, Integer folderId) {
        return loadFolderSettings(context, ThemeUtils.ThemeAttributes.fromThemeUtils(), folderId);
    }

    /**
     * Reads the same _SORTBY key as loadFolderSettings without loading anything else.
     */
    static public SearchFilters.SortOrder loadSortOrder(Context context, Integer folderId) {
        return PrefsManager.readSortOrder(context, getFolderPrefix()+folderId+"_SORTBY");
    }

    /**
     * Clears drawer zoom settings. The four global drawer preferences are removed first. Then
     * per-folder drawer zoom keys are removed for the root and every folder when forAllFolders is
     * true, or for folderId alone otherwise. With forAllFolders false and a null folderId, only
     * the global preferences are cleared.
     */
    public static void resetDrawerZoom(Context context, Integer folderId, boolean forAllFolders) {
        PrefsManager.removePref(context, "folders_drawer_zoom_icons");
        PrefsManager.removePref(context, "folders_drawer_zoom_list");
        PrefsManager.removePref(context, "folders_drawer_zoom_label");
        PrefsManager.removePref(context, "folders_drawer_zoom_label_list");
        // Runs after the removals, so the reload sees the cleared preferences.
        PrefsManager.reloadPreferences(context);

        List<Integer> folderIdList = new ArrayList<>();
        if (forAllFolders) {
            List<Folders> folderList = DatabaseHelper.getAllFolders(context, false);
            folderIdList.add(Folders.getRoot(context).getId());
            for (Folders f: folderList) {
                folderIdList.add(f.getId());
            }
        } else if (folderId!=null) {
            folderIdList.add(folderId);
        }

        SharedPreferences sm = context.getSharedPreferences("internal_saved_prefs", 0);
        SharedPreferences.Editor ed = sm.edit();
        for (int id: folderIdList) {
            ed.remove(getFolderPrefix()+id+"_ZOOM_LBL_DRW");
            ed.remove(getFolderPrefix()+id+"_ZOOM_LBL_DRW_LIST");
            // Icon drawer keys are removed under both the portrait and landscape prefixes. Label
            // drawer keys use the fixed portrait prefix.
            ed.remove(getPrefix(false)+id+"_ZOOM_DRW");
            ed.remove(getPrefix(false)+id+"_ZOOM_LIST_DRW");
            ed.remove(getPrefix(true)+id+"_ZOOM_DRW");
            ed.remove(getPrefix(true)+id+"_ZOOM_LIST_DRW");
        }

        ed.apply();
    }

    /**
     * Resets zoom to built-in values instead of saving current ones. Each targeted folder gets
     * foldersZoomIconsDefault for icon zoom, foldersZoomIconsListDefault for list zoom and 100 for
     * both label zooms, under the current orientation prefixes. With forAllFolders, the global
     * folders_zoom_icons and folders_zoom_label preferences are also rewritten. With false and a
     * null folderId, no per-folder key changes.
     */
    public static void saveZoomSettings(Context context, Integer folderId, boolean forAllFolders) {
        List<Integer> folderIdList = new ArrayList<>();
        if (forAllFolders) {
            List<Folders> folderList = DatabaseHelper.getAllFolders(context, false);
            folderIdList.add(Folders.getRoot(context).getId());
            for (Folders f: folderList) {
                folderIdList.add(f.getId());
            }
            PrefsManager.savePref(context, "folders_zoom_icons", String.valueOf(PrefsManager.foldersZoomIconsDefault));
            PrefsManager.savePref(context, "folders_zoom_label", String.valueOf(100));
        } else if (folderId!=null) {
            folderIdList.add(folderId);
        }

        SharedPreferences sm = context.getSharedPreferences("internal_saved_prefs", 0);
        SharedPreferences.Editor ed = sm.edit();
        for (int id: folderIdList) {
            ed.putInt(globalPrefix+id+"_ZOOM", PrefsManager.foldersZoomIconsDefault);
            ed.putInt(globalPrefix+id+"_ZOOM_LIST", PrefsManager.foldersZoomIconsListDefault);
            ed.putInt(folderPrefix+id+"_ZOOM_LABELS", 100);
            ed.putInt(folderPrefix+id+"_ZOOM_LABELS_LIST", 100);
        }

        // These ##DEFAULT## writes go through saveInternalPref right away, while the per-folder
        // puts wait for the final apply.
        if (forAllFolders) {
            PrefsManager.saveInternalPref(context, globalPrefix + "##DEFAULT##_ZOOM", PrefsManager.foldersZoomIconsDefault);
            PrefsManager.saveInternalPref(context, folderPrefix + "##DEFAULT##_ZOOM_LABELS", PrefsManager.foldersZoomIconsListDefault);
            PrefsManager.saveInternalPref(context, globalPrefix + "##DEFAULT##_ZOOM_LIST", PrefsManager.foldersZoomIconsListDefault);
            PrefsManager.saveInternalPref(context, folderPrefix + "##DEFAULT##_ZOOM_LABELS_LIST", 100);
        }

        ed.apply();
    }

    /**
     * The literal "NF2_" prefix makes the flag shared by both orientations; a missing entry reads
     * as false.
     */
    public static boolean isAutomaticIcon(Context context, Integer folderId) {
        return (boolean)PrefsManager.getInternalPref(context, "NF2_"+folderId+"_AUTOMATIC_ICON", false);
    }

    public static void setAutomaticIcon(Context context, boolean status, Integer folderId) {
        PrefsManager.saveInternalPref(context, "NF2_"+folderId+"_AUTOMATIC_ICON", status);
    }

    /**
     * Switches both static prefixes for every later key built with globalPrefix or folderPrefix.
     * For example, true gives "LAND_NF2_" and "LAND_NF2_PR_". Keys built with getFolderPrefix() or
     * a literal "NF2_" are unaffected.
     */
    public static void setLandscape(boolean landscape) {
        globalPrefix = getPrefix(landscape);
        if (landscape) {
            folderPrefix = getLandscapePrefix();
        } else {
            folderPrefix = getFolderPrefix();
        }
    }

    /**
     * Sort order uses the fixed portrait prefix, so both orientations share it. saveViewAs uses
     * folderPrefix, so view mode is stored per orientation.
     */
    public static void saveSortOrder(Context context, SearchFilters.SortOrder sortBy, Integer folderId) {
        PrefsManager.saveSortOrderWithSuffix(context, sortBy, getFolderPrefix()+folderId+"_SORTBY");
    }

    public static void saveViewAs(Context context, PrefsManager.ViewMode viewAs, Integer folderId) {
        PrefsManager.saveViewAs(context, viewAs, folderPrefix+folderId+"_VIEW_AS");
    }

    /**
     * A fully transparent background (alpha 0) is returned unchanged. Otherwise the colour goes
     * through AppDbUtils.stripAlpha. If isLightColor judges it light, it then also goes to
     * darkenColorHsv with factor 0.2.
     */
    public int getEffectiveBackground() {
        if (Color.alpha(backgroundColor) != 0) {
            if (AppDbUtils.isLightColor(backgroundColor)) {
                return AppDbUtils.darkenColorHsv(
                        AppDbUtils.stripAlpha(backgroundColor),
                        0.2f);
            } else {
                return AppDbUtils.stripAlpha(backgroundColor);
            }
        } else {
            return backgroundColor;
        }
    }

    public boolean isDarkBackground() {
        return AppDbUtils.isLightColor(backgroundColor);
    }

    /**
     * Persists under the same literal "NF2_" key that loadFolderSettings reads, then updates this
     * object so it matches without a reload.
     */
    public void setFlattenContent(Context context, boolean status, Integer folderId) {
        PrefsManager.saveInternalPref(context, "NF2_"+folderId+"_FLATTEN_CONTENT", status);
        flattenContent = status;
    }

    /**
     * Same pattern as setFlattenContent: the stored value and this object's field are changed
     * together.
     */
    public void setShowToolbar(Context context, boolean status, Integer folderId) {
        PrefsManager.saveInternalPref(context, "NF2_"+folderId+"_SHOW_TOOLBAR", status);
        showToolbar = status;
    }

}
