/*
 * Keeps the app's settings in static fields that the rest of the code reads directly, and moves
 * values between those fields and several SharedPreferences files. readPreferences is the main
 * loader. It pulls each key from the default preferences, applies platform and screen overrides,
 * and derives zoom values from older internal keys. At its end it may start a Firebase Remote
 * Config fetch, and it always reloads the sidebar blacklist. savePref and removePref write the
 * default file and then rerun that loader, so the fields follow every change made through them.
 * The named files hold per-session view and sort choices, overlay handle geometry, per-widget
 * settings, category values and temporary flags, while sort orders pass between the enum, a stored
 * integer code and list positions taken from resource arrays.
 */
package com.dalrovo.android.justinstalled.dto;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import app.sidebar.prefs.AppInfoLibrary;
import logging.LogTags;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

public abstract class PrefsManager {

    /**
     * Names of the private preference files the app uses; the save and read helpers below open
     * internal_saved_prefs, widgets_prefs, categories_prefs and temp_flags by literal string, so
     * renaming one of these has to be done in both places.
     */
    public static final String [] prefFileNames = { "apprater", "appshare", "appshare_or_rate",
            "apptweet", "cookiesPreferences", "internal_saved_prefs" , "temp_flags", "usage_count" ,
            "upd_monitor_pref" , "categories_prefs" , "widgets_prefs" };

    /**
     * Dominant colors for the main screen and the sidebar. readPreferences refills them from
     * DOMINANT_BKG and DOMINANT_TEXT and their SIDEBAR_ variants, falling back to the ThemeUtils
     * defaults, so the 0 here only holds until the first load.
     */
    public static int dominantBackground = 0;
    public static int dominantText = 0;
    public static int sidebarDominantBackground = 0;
    public static int sidebarDominantText = 0;

    /**
     * readPreferences compares this with the current time and attempts a remote config fetch once
     * more than a day has passed; while it stays 0, that one-day check passes on every load.
     */
    public static long lastRemoteConfigLoad;
    /**
     * Snapshot of every entry in the sidebar_blacklist file, replaced on each readPreferences call
     * through loadSidebarBlacklist; it is null until the first load.
     */
    public static Map sidebarBlacklist;
    /**
     * Key that readPreferences uses to look up showCategoryCount, kept as a field so other code
     * can reuse the exact same string.
     */
    public static String showCategoryCountKey = "show_category_count";
    /**
     * Time in milliseconds at which fetchRemoteConfig last started a fetch. It is set before the
     * request is sent, so a fetch that fails still opens a new waiting window.
     */
    private static long lastConfigFetch = 0L;
    public static boolean showMarketOrigin = true;
    public static boolean showCategoryCount = true;
    public static boolean spareCategoryFlag = false;
    public static boolean scrapeForUnknownSources = true;
    public static boolean startWidgetWithCategories = false;
    public static boolean hideCategoryListOnAll = false;
    public static boolean finishOnExtClick = false;
    public static boolean spareLaunchFlag = true;
    public static boolean searchModeMostUsed = false;
    public static boolean startInSearchMode = false;
    public static boolean clearSearchAfterRun = true;
    public static boolean clearSearchOnStart = false;
    public static boolean popAppState = true;
    public static boolean nightModeEnabled = false;
    /**
     * Fallbacks for the night mode window. readPreferences reads night_time_start and
     * night_time_end with the current field values as defaults, so these constants only apply
     * while the keys have never been stored.
     */
    public static long nightTimeStart = 18000000L;
    public static long nightTimeEnd = 82800000L;
    public static boolean fabToBottom = false;
    public static boolean spareListFlag = true;
    public static boolean showCategories = true;
    public static boolean showTags = true;
    public static boolean letterbarOn = true;
    public static boolean sidebarModeAsDefault = false;
    public static boolean includePuntuactionT9 = false;
    public static int appTheme = 0;
    public static int sidebarTheme = 0;
    public static boolean isFirstRun = false;
    public static boolean spareStartupFlag = false;
    public static boolean spareOverlayFlag = false;
    public static boolean spareSidebarFlag = false;
    public static boolean spareDrawerFlag = false;
    public static boolean spareHandlerFlag = false;
    public static boolean spareServiceFlag = false;
    public static boolean sidebarToRight = false;
    public static boolean sidebarLetterbarToLeft = true;
    public static boolean overlayServiceStatus = false;
    public static boolean backTwiceToExit = false;
    public static boolean overlayServiceStatusBoot = true;
    public static boolean sidebarHomeOnly = false;
    public static boolean sidebarHideHome = false;
    public static boolean spareEverywhereFlag = true;
    public static boolean drawerOverlayServiceStatus = false;
    public static boolean drawerEverywhereHomeOnly = true;
    public static String exportPath = "export";
    public static boolean autosizeFolders = false;
    public static boolean disableForcedAlignment = false;
    /**
     * Replaced on each load by parsing the string preference sidebar_handler_position, with "1" as
     * the fallback.
     */
    public static int sidebarHandlerPosition = 1;
    public static boolean sidebarNotificationIcon = true;
    public static boolean sidebarNotificationShowSettings = true;
    public static boolean sidebarCommandsLabels = false;
    public static boolean showAppGender = true;
    public static boolean sidebarHandlerHighSensible = false;
    public static boolean sidebarHotspotSingleClick = false;
    public static boolean disableRestoreListPosition = false;
    public static boolean closeFolderAfterRun = false;
    public static boolean disableAutoTags = false;
    public static boolean closeDrawerAfterRun = false;
    public static boolean folderShortcutsArrow = false;
    public static boolean systemStatsWarning = true;
    public static boolean showGooglePlayAbstract = true;
    public static boolean disableNoScrapeWarning = false;
    public static boolean sidebarHandlerSmall = true;
    public static boolean sidebarHandlerWide = false;
    public static boolean prefetchIcons = false;
    public static boolean spareSpeedDialFlag = false;
    public static boolean drawerUseSpeedDial = false;
    public static boolean folderUseSpeedDial = false;
    public static boolean tagsViewAsDefault = false;
    public static boolean foldersViewAsDefault = false;
    public static boolean disableSidebarAnimation = false;
    public static boolean disableDrawerAnimation = false;
    public static boolean letterbarToRight = true;
    public static boolean spareLetterbarFlag = false;
    public static boolean overlayFakeSidebar = false;
    public static boolean asyncUsageStats = true;
    public static boolean sidebarVibrationFeedback = true;
    public static boolean sidebarHotspotRotationFix = true;
    /**
     * Packed ARGB color ints used as fallbacks when readPreferences reads
     * sidebar_everywhere_color, drawer_handler_color and slim_sidebar_everywhere_color; anything
     * assigned here must keep that int color format.
     */
    public static int sidebarEverywhereColor = 1418431371;
    public static int drawerHandlerColor = 1418431371;
    public static int slimSidebarEverywhereColor = 2121417424;
    public static boolean forceEnglish = false;
    /**
     * "00" marks that no language was chosen: isDefaultLanguage tests for exactly this value, and
     * readPreferences uses it as the fallback for user_lang.
     */
    public static String userLang = "00";
    public static boolean slimSidebarEnabled = false;
    public static boolean fullSidebarEnabled = false;
    public static boolean drawerHandlerEnabled = false;
    public static boolean drawerHandlerToBottom = true;
    /**
     * Parsed once at class load from a hex string that includes an alpha byte; after that,
     * readPreferences uses it as the fallback for slim_sidebar_bkg_color.
     */
    public static int slimSidebarBkgColor = Color.parseColor("#99080808");
    public static boolean slimSidebarLabels = true;
    public static boolean slimSidebarRecents = true;
    public static boolean slimSidebarRecentsTaller = false;
    public static boolean slimSidebarJinaShortcuts = false;
    public static boolean slimSidebarJinaShortcutSidebar = false;
    public static boolean slimSidebarJinaShortcutDrawer = false;
    public static boolean slimSidebarSettings = true;
    public static boolean slimSidebarSystemTools = true;
    public static boolean slimSidebarInnerFolders = true;
    public static boolean slimSidebarStackFromBottom = false;
    public static boolean slimSidebarHideOnTouch = false;
    public static boolean foldersDisableAnimations = false;
    public static boolean drawerStackFromBottom = false;
    public static boolean spareRefreshFlag = false;
    public static boolean refreshAppdbOnStart = true;
    /**
     * Starts true on API 28 (Android P) and above and false below; readPreferences keeps the
     * starting value as the fallback for refresh_appdb_on_start_flag_uninstall.
     */
    public static boolean refreshAppdbOnStartFlagUninstall = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static boolean tagsOnlyByColor = false;
    public static boolean foldersPrefOrientation = true;
    public static boolean spareFolderFlag = true;
    /**
     * Replaced on each load by parsing the string preferences slim_sidebar_width,
     * slim_sidebar_zoom and slim_sidebar_zoom_labels, each with "100" as the fallback.
     */
    public static int slimSidebarWidth = 100;
    public static int slimSidebarZoom = 100;
    public static int slimSidebarZoomLabels = 100;
    public static boolean sidebarHandlerLocked = false;
    public static boolean showOrphansFolders = true;
    public static boolean sidebarHandlerSnap = true;
    public static boolean favoritesOnTop = false;
    public static boolean foldersPrefFullscreen = false;
    public static boolean foldersAllExcludeGames = false;
    /**
     * Global hotspot shape and size. readHandlerLayout uses them as defaults for any overlay
     * target that has no shape or size of its own stored.
     */
    public static HotspotShape sidebarHotspotShape = HotspotShape.CIRCULAR;
    public static int sidebarHotspotCorrectionW = 120;
    public static int sidebarHotspotCorrectionH = 130;
    public static boolean sidebarHotspotDoubleStep = false;
    public static int sidebarHandlersOffset = 0;
    public static boolean useFavoritesTopbar = false;
    public static boolean favoritesTopbarPinned = true;
    public static boolean favoritesTopbarLabels = true;
    public static boolean favoritesTopbarSmallIcons = true;
    public static boolean launchCntAsUsage = false;
    public static boolean lazyIcons = true;
    public static boolean hideFavoritesFolder = false;
    public static boolean foldersInnerNavigation = false;
    public static boolean enableDrawerFling = false;
    public static boolean blacklistKeyboards = false;
    public static boolean blacklistGames = false;
    public static boolean sidebarHandlerOldstyleAlwaysOn = false;
    /**
     * Starts as ICONS, but readPreferences replaces it with ViewMode.valueOf of view_as and falls
     * back to DETAIL. A stored string that is not a constant name makes valueOf throw, and because
     * that call sits outside any try block, readPreferences stops there.
     */
    public static ViewMode viewAs = ViewMode.ICONS;
    /**
     * readPreferences treats a null or empty Properties object as a reason to attempt a remote
     * config fetch.
     */
    public static Properties remoteConfigProps = new Properties();
    public static boolean proAutoBackup = false;
    public static boolean proFolderMulti = false;
    public static boolean useBkgImage = false;
    public static String bkgImageUri = "";
    public static boolean sidebarUseBkgImage = false;
    public static String sidebarBkgImageUri = "";
    public static boolean drawerEverywhereCustomIcon = false;
    public static boolean apkNotification = true;
    /**
     * Also the value restored when apk_notification_interval holds a string that does not parse as
     * an integer.
     */
    public static int apkNotificationInterval = 600;
    public static String drawerEverywhereCustomIconPath = "";
    public static boolean drawerEverywherePositionLocked = false;
    public static boolean letterbarOnExp = false;
    public static boolean letterbarOnExpSidebar = false;
    /**
     * The two *Default values are only fallbacks: foldersZoomIcons and foldersZoomIconsList are
     * both parsed from folders_zoom_icons and take these numbers when that key is absent.
     */
    public static int foldersZoomIconsDefault = 105;
    public static int foldersZoomIconsListDefault = 105;
    public static int foldersZoomIcons = 105;
    public static int foldersZoomIconsList = 105;
    public static boolean foldersSameZoom = true;
    public static int foldersZoomLabel = 100;
    public static int foldersZoomLabelList = 100;
    public static int drawerZoomLabels = 100;
    public static int fullSidebarZoomLabels = 100;
    public static boolean asyncSidebarNotification = false;
    public static boolean showGoogleNowIcon = true;
    public static boolean analyticsOptIn = true;
    public static boolean useFloatingKeyboard = true;
    public static boolean fkHideHotspots = true;
    public static boolean spareKeyboardFlag = false;
    public static boolean spareKeyboardDrawerFlag = false;
    public static boolean fkAutohideDrawer = false;
    public static boolean spareKeyboardSidebarFlag = false;
    public static boolean fkAutohideSidebar = false;
    public static boolean spareKeyboardLockFlag = false;
    public static boolean spareKeyboardLayoutFlag = false;
    public static boolean fkLockDrawer = false;
    public static boolean fkLockSidebar = false;
    public static String fkLayout = "QWERTY";
    public static String fkLayoutSidebar = "QWERTY";
    public static String fkLayoutDrawer = "QWERTY";
    public static boolean fkTallerT9 = false;
    public static boolean notificationNewAppUntagged = true;
    public static boolean scrapeNotLaunchable = false;
    public static boolean speedDialAvailable = true;
    public static boolean drawerShowInRecents = false;
    /**
     * Holds the ordinal of SortOrder.NAME at class load. readPreferences replaces it from
     * folders_default_sortby, and readSortOrder passes it as the fallback stored code for folder
     * sessions, where sortOrderFromIndex decodes it.
     */
    public static int foldersDefaultSortBy = SearchFilters.SortOrder.NAME.ordinal();
    public static boolean foldersSubfoldersFirst = true;
    public static boolean slimSidebarFolderIgnoreViewport = true;
    public static boolean slimSidebarMinimize = false;
    public static boolean disableUninstall = false;
    public static boolean disableUriExposed = false;
    public static boolean dontTrackUninstall = false;
    public static boolean keyboardSuggestions = false;
    public static boolean immediateExitOnBack = false;
    public static boolean slimSidebarInnerAdd = true;
    public static boolean slimSidebarFavoritesAsRoot = true;
    public static boolean hideSearchButton = false;
    public static boolean enableDebugMessages = false;
    public static boolean usePending = false;
    public static boolean spareSlimSidebarFlag = true;
    public static boolean spareDebugFlag = false;
    public static boolean spareSlimSidebarStyleFlag = true;
    public static boolean slimSidebarGradient = true;
    public static boolean slimSidebarCloseFolderOnLaunch = false;
    public static boolean spareSlimFolderFlag = false;
    public static boolean spareAppIconFlag = false;
    public static boolean showAppIcon = true;
    public static boolean drwShowAppname = true;
    public static boolean drwShowAppdate = true;
    public static boolean drwShowAppversion = true;
    public static boolean drwShowPname = false;
    public static boolean drwShowAppprice = true;
    public static boolean drwShowAppsize = true;
    public static boolean useDynamicDates = false;
    public static boolean spareDateFlag = false;
    public static boolean drawerUseNewZoom = true;
    public static boolean foldersUseNewZoom = false;
    public static boolean sidebarUseNewZoom = false;
    public static boolean favSidebarUseNewZoom = false;
    public static int drawerNewZoomIcons = 100;
    public static int drawerNewZoomDetails = 100;
    public static int drawerNewZoomLabels = 100;
    public static int drawerNewZoomLabelsDetails = 100;
    public static int sidebarNewZoomIcons = 100;
    public static int sidebarNewZoomLabels = 100;
    public static boolean singleLineLabels = false;
    /**
     * After readPreferences, each tint is null whenever its matching *Enabled flag is false, and 0
     * when the flag is true but no tint was ever stored.
     */
    public static Integer drawerMenuTint = null;
    public static boolean drawerMenuTintEnabled = false;
    public static Integer favSidebarMenuTint = null;
    public static boolean favSidebarMenuTintEnabled = false;
    public static Integer sidebarMenuTint = null;
    public static boolean sidebarMenuTintEnabled = false;
    public static boolean nestedFoldersClose = false;
    public static boolean useExtIconPath = false;
    public static boolean sidebarHideStatus = false;
    public static boolean foldersHideStatus = false;
    public static boolean drawerHideStatus = false;
    public static boolean sidebarHideToolbars = false;
    public static boolean foldersHideToolbars = false;
    public static boolean drawerHideToolbars = false;
    public static boolean sidebarHandlerLockedNotification = true;
    public static boolean favoritesTopbarToBottom = false;
    public static boolean spareTopbarFlag = false;
    public static boolean finishOnSwipeDown = false;
    public static boolean foldersHideFabsToggle = false;
    public static boolean foldersExpandFabs = false;
    public static boolean foldersSearchSubfolders = true;
    public static boolean launchOnSingleResult = false;
    public static boolean hidePersistentNotification = true;
    public static boolean useFullWildcard = false;
    public static boolean includePackagesInSearch = false;
    public static boolean customLongPressEnabled = false;
    public static boolean slimSidebarHowto = true;
    public static int spareHowtoCount = 0;
    public static boolean spareHowtoFlag = true;
    public static boolean alwaysCreateLiveFolders = false;
    public static boolean includeHiddenInSearch = false;
    public static boolean showTagManagement = true;
    public static boolean foldersBottombarHighVisible = true;
    public static boolean manageWorkProfile = false;
    public static boolean spareWorkProfileFlag = true;
    public static boolean foldersShortcutUseWidgets = true;
    public static boolean hideFavoriteIndicator = false;
    public static boolean hideFavoriteIndicatorFolders = true;
    public static boolean hideFavoriteIndicatorSidebar = false;
    public static boolean foldersUseTagIcon = false;
    public static boolean legacyShortcuts = false;
    public static boolean useRemoteDb = false;
    public static boolean cloudDialogDismissed = false;
    public static boolean detailsAsPopup = false;
    public static boolean disableBaseService = false;
    public static boolean adjustPaddingOnHide = false;
    public static int alternateThemeIndex = 0;
    public static boolean alwaysShowIndexBar = false;
    public static boolean applyCountScale = false;
    public static boolean autoDarkMode = false;
    public static boolean backClosesOverlay = false;
    public static boolean backgroundLoadEnabled = false;
    public static boolean clearStackOnNewIntent = false;
    public static boolean colorNavigationBar = false;
    public static boolean compactMode = false;
    public static boolean compactPadding = false;
    public static boolean defaultFilters = false;
    public static boolean disablePinchZoom = false;
    public static boolean dragSelectEnabled = false;
    public static boolean drawerCentered = false;
    public static boolean drawerOptional = false;
    public static boolean dualAppsEnabled = false;
    public static boolean flingPaging = false;
    public static boolean folderRefreshEnabled = false;
    public static boolean forceToolbars = false;
    public static boolean globalScrapeDisabled = false;
    public static boolean handleAppChanges = false;
    public static boolean hideFolderOnKeyboard = false;
    public static boolean hideHandlersWhenServiceRunning = false;
    public static boolean hideLabelsSizeSetting = false;
    public static boolean hideQuickCommands = false;
    public static boolean hideTagsSort = false;
    public static boolean hideToolbarOnClick = false;
    public static boolean keepDrawerEverywhere = false;
    public static boolean keepScrollPosition = false;
    public static boolean keepSearchFocus = false;
    public static boolean keepSearchOnBack = false;
    public static boolean keepSearchOpen = false;
    public static boolean keepSidebarOverlay = false;
    public static boolean keyboardHintEnabled = false;
    public static boolean labelShadow = false;
    public static boolean launchDualAppsViaDummy = false;
    public static boolean launchInNewTask = false;
    public static boolean legacyLayout = false;
    public static boolean legacyMenuMode = false;
    public static boolean longPressAppInfo = false;
    public static boolean powerMenuEnabled = false;
    public static boolean manualSort = false;
    public static boolean manualSortLocked = false;
    public static boolean moreMenuInline = false;
    public static boolean packageReceiverDisabled = false;
    public static boolean pendingFiltersEnabled = false;
    public static boolean persistFilters = false;
    public static boolean persistMustReload = false;
    public static boolean popupEnabledPref = false;
    public static boolean refreshFolderOnHide = false;
    public static boolean restoreTagsOnResume = false;
    public static boolean scrollOnRefresh = false;
    public static boolean scrollToCenter = false;
    public static boolean searchInBottomToolbar = false;
    public static boolean searchOnEmpty = false;
    public static boolean shortProgressDelay = false;
    public static boolean showHiddenTags = false;
    public static boolean showLabelsInHeader = false;
    public static boolean showNoResults = false;
    public static boolean skipFolderAutoSort = false;
    public static boolean skipInstallCheck = false;
    public static boolean skipLayoutSave = false;
    public static boolean sortEnabledDefault = false;
    public static boolean statsDisabled = false;
    public static boolean swipeOpensSidebarAlways = false;
    public static boolean syncAppsDisabled = false;
    public static boolean threeSlotsOnly = false;
    public static boolean translateOnFolderOpen = false;
    public static boolean useFolderPreset = false;
    public static boolean useLargeWidth = false;
    public static boolean useNewUi = false;
    public static boolean useRealDisplaySize = false;
    public static boolean useSearchBackListener = false;

    /**
     * Runtime state shared by the loaders and the screens. These fields are not stored.
     */
    public static boolean appListLoading = false;
    public static boolean dbLoading = false;
    public static boolean dbRefreshing = false;
    public static boolean scrapeRunning = false;
    public static boolean scrapeSkipped = false;
    public static boolean disablePrefetchIcons = false;
    public static boolean fragmentActive = false;
    public static boolean pendingRestart = false;
    public static boolean resetInProgress = false;
    public static boolean restoreFilterState = false;
    public static boolean searchModeActive = false;
    public static boolean tagsFilterVisible = false;
    public static boolean legacyFlagH = false;
    public static boolean folderHidden = false;
    public static boolean reapplyFilters = false;
    public static Integer folderPreset = null;


    /**
     * True when any of three conditions holds: the drawer overlay service is on and limited to
     * home; the slim or full sidebar is on and sidebarHomeOnly is set; or blacklistKeyboards is
     * set. Example: drawerOverlayServiceStatus true, drawerEverywhereHomeOnly false,
     * slimSidebarEnabled true and sidebarHomeOnly true gives true through the second condition.
     * readPreferences forces blacklistKeyboards to false on API 26 and above, so the last
     * condition only counts on older releases.
     */
    public static boolean isSidebarOverlayActive() {
        return  ( ((drawerOverlayServiceStatus && drawerEverywhereHomeOnly) ||
                     ((slimSidebarEnabled || fullSidebarEnabled) && sidebarHomeOnly )) || blacklistKeyboards
                );
    }

    /**
     * Stores the value under LASTVIEW with apply. The in-memory value is visible at once to later
     * reads in this process, while the disk write happens in the background.
     */
    public static void saveLastView(Context ctx, int lastview) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("LASTVIEW", lastview);
        ed.apply();
    }

    /**
     * Reads WIDGET_FOLDERID_AUTOMATIC_<widgetId>. saveWidgetFolderAutomatic removes the key
     * instead of storing false, so a widget that was switched off yields whatever defValue the
     * caller passes.
     */
    public static boolean getWidgetFolderAutomatic(Context ctx, int widgetId, boolean defValue) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getBoolean("WIDGET_FOLDERID_AUTOMATIC_" + widgetId, defValue);

    }

    /**
     * Picks the editor method from the runtime type of prefValue. The checks are separate ifs, but
     * the types are disjoint, so at most one of them writes. A null value or any other type, such
     * as Double, writes nothing, and apply then commits an empty edit.
     */
    public static void saveInternalPref(Context ctx, String prefName, Object prefValue) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        if (prefValue instanceof String)
            ed.putString(prefName, (String) prefValue);
        if (prefValue instanceof Integer)
            ed.putInt(prefName, (Integer) prefValue);
        if (prefValue instanceof Long)
            ed.putLong(prefName, (Long) prefValue);
        if (prefValue instanceof Boolean)
            ed.putBoolean(prefName, (Boolean) prefValue);
        if (prefValue instanceof Float)
            ed.putFloat(prefName, (Float) prefValue);
        ed.apply();
    }

    /**
     * Compares with "00" through AppUtils.equals; "00" is the value readPreferences stores in
     * userLang when user_lang is absent.
     */
    public static boolean isDefaultLanguage() {
        return AppUtils.equals(userLang, "00");
    }

    /**
     * Writes X, Y and gravity for one overlay target. In landscape the Y key gains a _land_
     * segment, and the X key does too, but only for HANDLER_DRAWER while drawerHandlerToBottom is
     * set; gravity has one key for both orientations. readHandlerLayout builds the same keys, so
     * the two methods must change together. Example: in landscape, for a target with code c that
     * is not the drawer handler, X goes to SB_HANDLER_POS_X_c and Y goes to
     * SB_HANDLER_POS_Y_land_c.
     */
    public static void saveHandlerPosition(Context ctx, SidebarOverlayService.OverlayTarget target, Point initialPos, int gravity) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String keyX = "SB_HANDLER_POS_X_" + target.code;
        String keyY = "SB_HANDLER_POS_Y_" + target.code;

        // The orientation is checked at the moment of the call, so a position saved while rotated
        // lands under the landscape key and leaves the portrait value as it was.
        if (AppSettings.isLandscape(ctx)) {
            keyY = "SB_HANDLER_POS_Y_land_" + target.code;
            if (target == SidebarOverlayService.OverlayTarget.HANDLER_DRAWER && drawerHandlerToBottom)
                keyX = "SB_HANDLER_POS_X_land_" + target.code;
        }
        String keyG = "SB_HANDLER_G_" + target.code;

        ed.putInt(keyX, initialPos.x);
        ed.putInt(keyY, initialPos.y);
        ed.putInt(keyG, gravity);
        ed.apply();
    }

    /**
     * Stores WIDGET_APPID_<widgetId>_ENABLED with a synchronous commit; saveWidgetAppId calls this
     * right after it stores the app id.
     */
    public static void saveWidgetAppEnabled(Context ctx, int widgetId, boolean enabled) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("WIDGET_APPID_" + widgetId + "_ENABLED", enabled);
        ed.commit();
    }

    /**
     * Uses the same key scheme as saveHandlerPosition, but writes each coordinate only when it is
     * non-null. Passing null for one axis keeps that axis's stored value, and gravity is never
     * touched here.
     */
    public static void saveHandlerPositionNullable(Context ctx, SidebarOverlayService.OverlayTarget target, Integer initialX, Integer initialY) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String keyX = "SB_HANDLER_POS_X_" + target.code;
        String keyY = "SB_HANDLER_POS_Y_" + target.code;

        if (AppSettings.isLandscape(ctx)) {
            keyY = "SB_HANDLER_POS_Y_land_" + target.code;
            if (target == SidebarOverlayService.OverlayTarget.HANDLER_DRAWER && drawerHandlerToBottom)
                keyX = "SB_HANDLER_POS_X_land_" + target.code;
        }

        if (initialX != null)
            ed.putInt(keyX, initialX);

        if (initialY != null)
            ed.putInt(keyY, initialY);

        ed.apply();
    }

    /**
     * Returns every entry of categories_prefs as the map from getAll, with values in their stored
     * types. SharedPreferences documents that callers must not modify this map.
     */
    public static Map getCategoriesMap(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("categories_prefs", MODE_PRIVATE);
        return prefs.getAll();
    }

    /**
     * Stores the shape code and the always-on flag for one target. readHandlerLayout decodes the
     * code with HotspotShape.fromCode, so an unknown code reads back as CIRCULAR.
     */
    public static void saveHandlerShape(Context ctx, SidebarOverlayService.OverlayTarget target, HotspotShape shape, boolean alwaysOn) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String keyShape = "SB_HANDLER_SHAPE_" + target.code;
        String keyOn = "SB_HANDLER_ALWON_" + target.code;
        ed.putInt(keyShape, shape.code);
        ed.putBoolean(keyOn, alwaysOn);
        ed.apply();
    }

    /**
     * Returns -1 when no app id has been stored for this widget, including after clearWidgetPrefs.
     */
    public static int getWidgetAppId(Context ctx, int widgetId) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getInt("WIDGET_APPID_" + widgetId, -1);
    }

    /**
     * Stores width and height for one target with no orientation split. removeHandlerSize deletes
     * these keys, after which readHandlerLayout falls back to the global hotspot correction sizes.
     */
    public static void saveHandlerSize(Context ctx, SidebarOverlayService.OverlayTarget target, int w, int h) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String keyW = "SB_HANDLER_W_" + target.code;
        String keyH = "SB_HANDLER_H_" + target.code;
        ed.putInt(keyW, w);
        ed.putInt(keyH, h);
        ed.apply();
    }

    /**
     * Returns null when catId has no entry. An entry stored with a non-string type makes getString
     * throw ClassCastException.
     */
    public static String getCategoryString(Context ctx, String catId) {
        SharedPreferences prefs = ctx.getSharedPreferences("categories_prefs", MODE_PRIVATE);
        return prefs.getString(catId, null);
    }

    /**
     * A null suffix means the global key SORTBY, which is the key readSortOrder reads when
     * sessionId is null.
     */
    public static void saveSortOrder(Context ctx, SearchFilters.SortOrder sortOrder) {
        saveSortOrderWithSuffix(ctx, sortOrder, null);
    }

    /**
     * Applies only the six search filter switches from the default preferences and leaves every
     * other field untouched.
     */
    public static void loadSearchFilters(Context context) {
        loadSearchFilterPrefs(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Stores the sort order as an integer code under SORTBY or SORTBY_<suffix>. The codes are the
     * inverse of sortOrderFromIndex, so the two switches must change together. Example: LASTUSED
     * with suffix "main" stores 1 under SORTBY_main, and readSortOrderFor(ctx, "main", …) turns
     * that back into LASTUSED. A constant not listed in the switch writes nothing.
     */
    public static void saveSortOrderWithSuffix(Context ctx, SearchFilters.SortOrder sortOrder, String suffix) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String keyTmp = "SORTBY" + (suffix == null ? "" : "_" + suffix);
        switch (sortOrder) {
            case UPDATED:
                ed.putInt(keyTmp, 0);
                break;
            case LASTUSED:
                ed.putInt(keyTmp, 1);
                break;
            case MOSTUSED:
                ed.putInt(keyTmp, 2);
                break;
            case LESSUSED:
                ed.putInt(keyTmp, 3);
                break;
            case NAME:
                ed.putInt(keyTmp, 4);
                break;
            case INSTALLED:
                ed.putInt(keyTmp, 5);
                break;
            case FIRSTINSTALLED:
                ed.putInt(keyTmp, 6);
                break;
            case LASTEVENT:
                ed.putInt(keyTmp, 7);
                break;
            case SIZE:
                ed.putInt(keyTmp, 8);
                break;
            // -1 marks manual sorting. sortOrderFromIndex maps -1 back to MANUAL_SORT and turns
            // any code it does not know into UPDATED.
            case MANUAL_SORT:
                ed.putInt(keyTmp, -1);
                break;
        }
        ed.apply();
    }

    /**
     * Copies six filter switches into the static fields of SearchFilters. When a key is absent,
     * the default given here applies: for example, uninstalled and hidden apps are off and system
     * apps are on.
     */
    public static void loadSearchFilterPrefs(SharedPreferences prefs) {
        SearchFilters.currentIncludeUpdated = prefs.getBoolean("include_updated", true);
        SearchFilters.currentIncludeUninstalled = prefs.getBoolean("include_uninstalled", false);
        SearchFilters.currentIncludeBackedUp  = prefs.getBoolean("include_backedup", true);
        SearchFilters.currentIncludeSystemApps = prefs.getBoolean("includeSystemApps", true);
        SearchFilters.currentIncludeHidden  = prefs.getBoolean("include_hidden", false);
        SearchFilters.currentLaunchableOnlyPref = prefs.getBoolean("launchable_only", true);
    }

    /**
     * Commits synchronously, so a read made right after, as in toggleTagsSort, sees the new value.
     */
    public static void saveTagsSort(Context ctx, boolean tagSort) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("TAGSSORT", tagSort);
        ed.commit();
    }

    /**
     * Chooses the getter from the runtime type of defValue, so the default also fixes the type the
     * stored value must have; a stored value of another type makes the getter throw
     * ClassCastException. A default of any other type is read as a string through toString. A null
     * default fails with NullPointerException at that toString, because no instanceof test matches
     * null. Example: getDefaultPref(ctx, "k", 5) returns an Integer from getInt.
     */
    public static Object getDefaultPref(Context ctx, String prefName, Object defValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (defValue instanceof String)
            return settings.getString(prefName, (String) defValue);
        if (defValue instanceof Integer)
            return settings.getInt(prefName, (Integer) defValue);
        if (defValue instanceof Long)
            return settings.getLong(prefName, (Long) defValue);
        if (defValue instanceof Boolean)
            return settings.getBoolean(prefName, (Boolean) defValue);
        if (defValue instanceof Float)
            return settings.getFloat(prefName, (Float) defValue);
        return settings.getString(prefName, defValue.toString());
    }

    /**
     * Stores mode.code under VIEW_AS or VIEW_AS_<suffix> with a synchronous commit; getViewAs
     * reads the same key and decodes it with ViewMode.fromCode.
     */
    public static void saveViewAs(Context ctx, ViewMode mode, String suffix) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String keyTmp = "VIEW_AS" + (suffix == null ? "" : "_" + suffix);
        ed.putInt(keyTmp, mode.code);
        ed.commit();
    }

    /**
     * Returns the path stored by saveWidgetIconPath, or defValue when there is none;
     * removeWidgetFolder deletes this key.
     */
    public static String getWidgetIconPath(Context ctx, int widgetId, String defValue) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getString("WIDGET_FOLDERID_ICONPATH_" + widgetId, defValue);
    }

    /**
     * Written with apply; getLastCheckedStats reads the same last_checked_stats_ts key.
     */
    public static void saveLastCheckedStats(Context ctx, long mills) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("last_checked_stats_ts", mills);
        ed.apply();
    }

    /**
     * Returns the label stored by saveWidgetLabel for this widget, or defValue; removeWidgetFolder
     * deletes this key.
     */
    public static String getWidgetLabel(Context ctx, int widgetId, String defValue) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getString("WIDGET_FOLDERID_LABEL_" + widgetId, defValue);
    }

    /**
     * Each widget layout getter returns 0 when nothing is stored, and again after
     * clearWidgetLayoutPrefs. These keys are shared by all widgets rather than kept per widget id.
     */
    public static int getWidgetFontZoom(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getInt("WIDGETS_FONT_ZOOM", 0);
    }

    public static int getWidgetIconPos(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getInt("WIDGETS_ICON_POS", 0);
    }

    public static int getWidgetIconZoom(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getInt("WIDGETS_ICON_ZOOM", 0);
    }

    /**
     * Falls back to the color parsed from this hex string, both before any save and after
     * clearWidgetLayoutPrefs removes the key.
     */
    public static int getWidgetLabelColor(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getInt("WIDGET_FOLDERID_LABEL_COLOR", Color.parseColor("#F5F5F5"));
    }

    public static int getWidgetLabelPos(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getInt("WIDGETS_LABEL_POS", 0);
    }

    /**
     * Reads the LAST_PINNED flag written by saveLastPinned, or defValue if it has never been
     * written.
     */
    public static boolean isLastPinned(Context ctx, boolean defValue) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        return prefs.getBoolean("LAST_PINNED", defValue);
    }

    /**
     * Returns the timestamp saved by saveLastSysStats. resetSysStats stores 0 here, so after a
     * reset callers get 0 rather than defValue.
     */
    public static long getLastSysStats(Context ctx, long defValue) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        return prefs.getLong("LAST_SYS_STATS", defValue);
    }

    /**
     * Uses the same type dispatch as getDefaultPref, but against internal_saved_prefs. The getOld*
     * zoom helpers call it with the Integer 100 and cast the result back to Integer.
     */
    public static Object getInternalPref(Context ctx, String prefName, Object defValue) {
        SharedPreferences settings = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        if (defValue instanceof String)
            return settings.getString(prefName, (String) defValue);
        if (defValue instanceof Integer)
            return settings.getInt(prefName, (Integer) defValue);
        if (defValue instanceof Long)
            return settings.getLong(prefName, (Long) defValue);
        if (defValue instanceof Boolean)
            return settings.getBoolean(prefName, (Boolean) defValue);
        if (defValue instanceof Float)
            return settings.getFloat(prefName, (Float) defValue);
        return settings.getString(prefName, defValue.toString());
    }


    /**
     * readPreferences sets this only when custom_long_press or custom_long_press_more is on. When
     * both are off, it keeps whatever value it had before, which is 0.35 at the start.
     */
    public static float longPressFactor = 0.35f;

    /**
     * A null subScreen makes readSortOrder use the global SORTBY key, with fallback code 4, which
     * decodes to NAME.
     */
    public static void reloadPreferences(Context app) {
        readPreferences(app, null);
    }

    /**
     * Loads every setting from the default SharedPreferences into the static fields in one pass.
     * Many reads pass the current field as the default, so an absent key keeps the earlier value
     * instead of resetting it; other reads pass a literal. Reads grouped in a try block stop at
     * the first exception and leave the rest of that block unchanged. Parses outside any try, such
     * as sidebar_handler_position, num_apps or the slim sidebar sizes, let a bad stored string
     * throw out of the method. subScreen selects which SORTBY key supplies the current sort order.
     */
    public static void readPreferences(Context app, String subScreen) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);

        // isFirstRun is true whenever the key has never been stored.
        isFirstRun = appSharedPrefs.getBoolean("isFirstRun", true);
        loadSearchFilterPrefs(appSharedPrefs);
        // Runs before folders_default_sortby is read further down. A subScreen starting with
        // NF2_PR_ therefore falls back to the foldersDefaultSortBy left by the previous load, or
        // to the class-load value on the first load.
        SearchFilters.currentSortOrder = readSortOrder(app, subScreen);

        // Theme indexes are stored as strings. A value that does not parse is logged; theme fields
        // not yet assigned keep their earlier values, and sidebarTheme also keeps its value if
        // only app_theme parsed.
        try {
            if (LogTags.flavor == LogTags.Flavor.JINA) {
                appTheme = Integer.parseInt(appSharedPrefs.getString("app_theme", String.valueOf(0)));
                sidebarTheme = Integer.parseInt(appSharedPrefs.getString("sidebar_theme", String.valueOf(0)));
            } else {
                appTheme = Integer.parseInt(appSharedPrefs.getString("app_theme", String.valueOf(0)));
                sidebarTheme = Integer.parseInt(appSharedPrefs.getString("sidebar_theme", String.valueOf(0)));
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in readPreferences", e);
        }

        scrapeForUnknownSources = appSharedPrefs.getBoolean("scrape_for_unknown_sources", true);
        showMarketOrigin = appSharedPrefs.getBoolean("show_market_origin", true);
        showCategoryCount = appSharedPrefs.getBoolean(showCategoryCountKey, true);
        startWidgetWithCategories = appSharedPrefs.getBoolean("start_widget_with_categories_visible", false);
        hideCategoryListOnAll = appSharedPrefs.getBoolean("hide_category_list_on_all", false);
        searchModeMostUsed = appSharedPrefs.getBoolean("search_mode_most_used", false);
        startInSearchMode = appSharedPrefs.getBoolean("start_in_search_mode", false);
        clearSearchAfterRun = appSharedPrefs.getBoolean("clear_search_after_run", true);
        clearSearchOnStart = appSharedPrefs.getBoolean("clear_search_on_start", false);
        popAppState = appSharedPrefs.getBoolean("pop_app_state", true);
        // The default here is true, so on a first load with no stored key this field changes from
        // its initial false.
        finishOnExtClick = appSharedPrefs.getBoolean("finish_on_ext_click", true);
        fabToBottom = appSharedPrefs.getBoolean("fab_to_bottom", false);

        nightModeEnabled = appSharedPrefs.getBoolean("night_mode_enabled", false);
        // The night window reads use the current fields as defaults, so the class-load constants
        // only apply while nothing has been stored.
        nightTimeStart = appSharedPrefs.getLong("night_time_start", nightTimeStart);
        nightTimeEnd = appSharedPrefs.getLong("night_time_end", nightTimeEnd);

        // These two flags are set unconditionally rather than read, so every load resets them to
        // true.
        spareListFlag = true;
        showCategories = appSharedPrefs.getBoolean("show_categories", true);
        showTags = appSharedPrefs.getBoolean("show_tags", true);
        letterbarOn = appSharedPrefs.getBoolean("letterbar_on", true);
        sidebarModeAsDefault = appSharedPrefs.getBoolean("sidebar_mode_as_default", false);
        includePuntuactionT9 = appSharedPrefs.getBoolean("include_puntuaction_T9", false);
        sidebarToRight = appSharedPrefs.getBoolean("sidebar_to_right", false);
        overlayServiceStatus = appSharedPrefs.getBoolean("overlay_service_status", false);
        backTwiceToExit = appSharedPrefs.getBoolean("back_twice_to_exit", backTwiceToExit);
        overlayServiceStatusBoot = appSharedPrefs.getBoolean("overlay_service_status_boot", true);
        sidebarEverywhereColor = appSharedPrefs.getInt("sidebar_everywhere_color", sidebarEverywhereColor);
        sidebarHomeOnly = appSharedPrefs.getBoolean("sidebar_home_only", false);
        sidebarHideHome = appSharedPrefs.getBoolean("sidebar_hide_home", false);
        drawerHandlerColor = appSharedPrefs.getInt("drawer_handler_color", drawerHandlerColor);
        drawerHandlerEnabled = appSharedPrefs.getBoolean("drawer_handler_enabled", drawerHandlerEnabled);
        drawerHandlerToBottom = appSharedPrefs.getBoolean("drawer_handler_to_bottom", drawerHandlerToBottom);
        drawerOverlayServiceStatus = appSharedPrefs.getBoolean("drawer_overlay_service_status", false);
        drawerEverywhereHomeOnly = appSharedPrefs.getBoolean("drawer_everywhere_home_only", true);

        spareEverywhereFlag = true;
        exportPath = appSharedPrefs.getString("export_path", exportPath);
        autosizeFolders = appSharedPrefs.getBoolean("autosize_folders", false);
        disableForcedAlignment = appSharedPrefs.getBoolean("disable_forced_alignment", true);
        viewAs = ViewMode.valueOf(appSharedPrefs.getString("view_as", ViewMode.DETAIL.toString()));
        // This parse is outside any try block. A stored value that is not an integer string throws
        // NumberFormatException out of readPreferences, and every later field is skipped.
        sidebarHandlerPosition = Integer.parseInt(appSharedPrefs.getString("sidebar_handler_position", "1"));
        sidebarHandlerSmall = appSharedPrefs.getBoolean("sidebar_handler_small", sidebarHandlerSmall);
        sidebarHandlerWide = appSharedPrefs.getBoolean("sidebar_handler_wide", false);
        // On API 26 (O) and above the stored choice is ignored and the icon flag is always true;
        // below that, sidebar_notification_icon decides, with true as the default.
        sidebarNotificationIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? appSharedPrefs.getBoolean("sidebar_notification_icon", true) : true;
        showAppGender = appSharedPrefs.getBoolean("show_app_gender", true);
        sidebarHandlerHighSensible = appSharedPrefs.getBoolean("sidebar_handler_high_sensible", false);
        sidebarHotspotSingleClick = appSharedPrefs.getBoolean("sidebar_hotspot_single_click", sidebarHotspotSingleClick);
        disableRestoreListPosition = appSharedPrefs.getBoolean("disable_restore_list_position", false);
        closeFolderAfterRun = appSharedPrefs.getBoolean("close_folder_after_run", false);
        disableAutoTags = appSharedPrefs.getBoolean("disable_auto_tags", false);
        closeDrawerAfterRun = appSharedPrefs.getBoolean("close_drawer_after_run", false);
        folderShortcutsArrow = appSharedPrefs.getBoolean("folder_shortcuts_arrow", false);
        systemStatsWarning = appSharedPrefs.getBoolean("system_stats_warning", true);
        showGooglePlayAbstract = appSharedPrefs.getBoolean("show_google_play_abstract", true);
        disableNoScrapeWarning = appSharedPrefs.getBoolean("disable_no_scrape_warning", false);
        prefetchIcons = appSharedPrefs.getBoolean("prefetch_icons", prefetchIcons);
        drawerUseSpeedDial = appSharedPrefs.getBoolean("drawer_use_speed_dial", false);
        folderUseSpeedDial = appSharedPrefs.getBoolean("folder_use_speed_dial", false);

        // Speed dial counts as available unless both the drawer and the folders use it. Example:
        // drawer true and folders false gives true; both true gives false.
        if (drawerUseSpeedDial && folderUseSpeedDial)
            speedDialAvailable = false;
        else
            speedDialAvailable = true;

        tagsViewAsDefault = appSharedPrefs.getBoolean("tags_view_as_default", false);
        foldersViewAsDefault = appSharedPrefs.getBoolean("folders_view_as_default", false);
        disableSidebarAnimation = appSharedPrefs.getBoolean("disable_sidebar_animation", false);
        disableDrawerAnimation = appSharedPrefs.getBoolean("disable_drawer_animation", disableDrawerAnimation);
        letterbarToRight = appSharedPrefs.getBoolean("letterbar_to_right", true);
        // Short screens force the letter bar to the left, whatever the stored choice.
        if (AppSettings.isShortScreen(app))
            letterbarToRight = false;
        overlayFakeSidebar = appSharedPrefs.getBoolean("overlay_fake_sidebar", false);
        asyncUsageStats = appSharedPrefs.getBoolean("async_usage_stats", true);
        sidebarVibrationFeedback = appSharedPrefs.getBoolean("sidebar_vibration_feedback", true);

        forceEnglish = appSharedPrefs.getBoolean("force_english", false);
        userLang = appSharedPrefs.getString("user_lang", "00");
        fullSidebarEnabled = appSharedPrefs.getBoolean("full_sidebar_enabled", false);
        slimSidebarEnabled = appSharedPrefs.getBoolean("slim_sidebar_enabled", false);
        slimSidebarEverywhereColor = appSharedPrefs.getInt("slim_sidebar_everywhere_color", slimSidebarEverywhereColor);
        slimSidebarBkgColor = appSharedPrefs.getInt("slim_sidebar_bkg_color", slimSidebarBkgColor);
        slimSidebarLabels = appSharedPrefs.getBoolean("slim_sidebar_labels", slimSidebarLabels);
        slimSidebarInnerFolders = appSharedPrefs.getBoolean("slim_sidebar_inner_folders", slimSidebarInnerFolders);
        slimSidebarStackFromBottom = appSharedPrefs.getBoolean("slim_sidebar_stack_from_bottom", slimSidebarStackFromBottom);
        slimSidebarRecents = appSharedPrefs.getBoolean("slim_sidebar_recents", slimSidebarRecents);
        slimSidebarRecentsTaller = appSharedPrefs.getBoolean("slim_sidebar_recents_taller", slimSidebarRecentsTaller);
        slimSidebarJinaShortcuts = appSharedPrefs.getBoolean("slim_sidebar_jina_shortcuts", slimSidebarJinaShortcuts);
        slimSidebarJinaShortcutDrawer = appSharedPrefs.getBoolean("slim_sidebar_jina_shortcut_drawer", slimSidebarJinaShortcutDrawer);
        slimSidebarJinaShortcutSidebar = appSharedPrefs.getBoolean("slim_sidebar_jina_shortcut_sidebar", slimSidebarJinaShortcutSidebar);
        slimSidebarHideOnTouch = appSharedPrefs.getBoolean("slim_sidebar_hide_on_touch", slimSidebarHideOnTouch);
        slimSidebarSettings = appSharedPrefs.getBoolean("slim_sidebar_settings", slimSidebarSettings);
        slimSidebarHowto = appSharedPrefs.getBoolean("slim_sidebar_howto", slimSidebarHowto);
        slimSidebarSystemTools = appSharedPrefs.getBoolean("slim_sidebar_system_tools", slimSidebarSystemTools);
        foldersDisableAnimations = appSharedPrefs.getBoolean("folders_disable_animations", foldersDisableAnimations);
        refreshAppdbOnStart = appSharedPrefs.getBoolean("refresh_appdb_on_start", refreshAppdbOnStart);
        refreshAppdbOnStartFlagUninstall = appSharedPrefs.getBoolean("refresh_appdb_on_start_flag_uninstall", refreshAppdbOnStartFlagUninstall);
        tagsOnlyByColor = appSharedPrefs.getBoolean("tags_only_by_color", tagsOnlyByColor);
        sidebarCommandsLabels = appSharedPrefs.getBoolean("sidebar_commands_labels", sidebarCommandsLabels);
        sidebarNotificationShowSettings = appSharedPrefs.getBoolean("sidebar_notification_show_settings", sidebarNotificationShowSettings);
        showOrphansFolders = appSharedPrefs.getBoolean("show_orphans_folders", showOrphansFolders);
        foldersPrefOrientation = appSharedPrefs.getBoolean("folders_pref_orientation", foldersPrefOrientation);
        sidebarHandlerLocked = appSharedPrefs.getBoolean("sidebar_handler_locked", sidebarHandlerLocked);
        favoritesOnTop = appSharedPrefs.getBoolean("favorites_on_top", favoritesOnTop);
        foldersPrefFullscreen = appSharedPrefs.getBoolean("folders_pref_fullscreen", false);
        sidebarHandlerSnap = appSharedPrefs.getBoolean("sidebar_handler_snap", true);
        // Like the handler position, this numeric string is parsed outside any try block, so a bad
        // value stops the load here.
        sidebarHandlersOffset = Integer.parseInt(appSharedPrefs.getString("sidebar_handlers_offset", "0"));
        // The shape is stored as a numeric string with the current shape's code as the fallback;
        // fromCode turns any unknown number into CIRCULAR.
        sidebarHotspotShape = HotspotShape.fromCode(Integer.parseInt(appSharedPrefs.getString("sidebar_hotspot_shape", String.valueOf(sidebarHotspotShape.code))));
        // The two correction sizes read here also become readHandlerLayout's default width and
        // height for every target with no stored size.
        sidebarHotspotCorrectionW = Integer.parseInt(appSharedPrefs.getString("sidebar_hotspot_correction_w", String.valueOf(sidebarHotspotCorrectionW)));
        sidebarHotspotCorrectionH = Integer.parseInt(appSharedPrefs.getString("sidebar_hotspot_correction_h", String.valueOf(sidebarHotspotCorrectionH)));
        sidebarHotspotDoubleStep = appSharedPrefs.getBoolean("sidebar_hotspot_double_step", sidebarHotspotDoubleStep);
        useFavoritesTopbar = appSharedPrefs.getBoolean("use_favorites_topbar", useFavoritesTopbar);
        favoritesTopbarPinned = appSharedPrefs.getBoolean("favorites_topbar_pinned", favoritesTopbarPinned);
        favoritesTopbarLabels = appSharedPrefs.getBoolean("favorites_topbar_labels", favoritesTopbarLabels);
        favoritesTopbarSmallIcons = appSharedPrefs.getBoolean("favorites_topbar_small_icons", favoritesTopbarSmallIcons);
        launchCntAsUsage = appSharedPrefs.getBoolean("launch_cnt_as_usage", false);
        lazyIcons = appSharedPrefs.getBoolean("lazy_icons", lazyIcons);
        hideFavoritesFolder = appSharedPrefs.getBoolean("hide_favorites_folder", hideFavoritesFolder);
        foldersInnerNavigation = appSharedPrefs.getBoolean("folders_inner_navigation", foldersInnerNavigation);
        foldersAllExcludeGames = appSharedPrefs.getBoolean("folders_all_exclude_games", foldersAllExcludeGames);
        enableDrawerFling = appSharedPrefs.getBoolean("enable_drawer_fling", enableDrawerFling);
        blacklistGames = appSharedPrefs.getBoolean("blacklist_games", blacklistGames);
        blacklistKeyboards = appSharedPrefs.getBoolean("blacklist_keyboards", blacklistKeyboards) ;
        // On API 26 and above, blacklistKeyboards is forced to false right after it is read, which
        // also removes its term from isSidebarOverlayActive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) blacklistKeyboards = false;
        sidebarHandlerOldstyleAlwaysOn = appSharedPrefs.getBoolean("sidebar_handler_oldstyle_always_on", sidebarHandlerOldstyleAlwaysOn);


        useBkgImage = appSharedPrefs.getBoolean("use_bkg_image", useBkgImage);
        bkgImageUri = appSharedPrefs.getString("bkg_image_uri", "");
        // When nothing is stored, the dominant colors fall back to the ThemeUtils values as they
        // are at this moment.
        dominantBackground = appSharedPrefs.getInt("DOMINANT_BKG", ThemeUtils.defaultBackground);
        dominantText = appSharedPrefs.getInt("DOMINANT_TEXT", ThemeUtils.textColorPrimary);

        sidebarUseBkgImage = appSharedPrefs.getBoolean("sidebar_use_bkg_image", sidebarUseBkgImage);
        sidebarBkgImageUri = appSharedPrefs.getString("sidebar_bkg_image_uri", "");
        sidebarDominantBackground = appSharedPrefs.getInt("SIDEBAR_DOMINANT_BKG", ThemeUtils.defaultBackground);
        sidebarDominantText = appSharedPrefs.getInt("SIDEBAR_DOMINANT_TEXT", ThemeUtils.textColorPrimary);

        proAutoBackup = appSharedPrefs.getBoolean("pro_auto_backup", proAutoBackup);
        proFolderMulti = appSharedPrefs.getBoolean("pro_folder_multi", proFolderMulti);
        drawerEverywhereCustomIcon = appSharedPrefs.getBoolean("drawer_everywhere_custom_icon", drawerEverywhereCustomIcon);
        drawerEverywhereCustomIconPath = appSharedPrefs.getString("drawer_everywhere_custom_icon_path", "");
        apkNotification = appSharedPrefs.getBoolean("apk_notification", apkNotification);
        drawerEverywherePositionLocked = appSharedPrefs.getBoolean("drawer_everywhere_position_locked", drawerEverywherePositionLocked);
        letterbarOnExp = appSharedPrefs.getBoolean("letterbar_on_exp", letterbarOnExp);
        letterbarOnExpSidebar = appSharedPrefs.getBoolean("letterbar_on_exp_sidebar", letterbarOnExpSidebar);
        asyncSidebarNotification = appSharedPrefs.getBoolean("async_sidebar_notification", false);
        showGoogleNowIcon = appSharedPrefs.getBoolean("show_google_now_icon", true);

        useFloatingKeyboard = appSharedPrefs.getBoolean("use_floating_keyboard", useFloatingKeyboard);
        fkHideHotspots = appSharedPrefs.getBoolean("fk_hide_hotspots", fkHideHotspots);
        fkAutohideDrawer = appSharedPrefs.getBoolean("fk_autohide_drawer", fkAutohideDrawer);
        fkAutohideSidebar = appSharedPrefs.getBoolean("fk_autohide_sidebar", fkAutohideSidebar);
        fkLayoutSidebar = appSharedPrefs.getString("fk_layout_sidebar", fkLayoutSidebar);
        fkLayoutDrawer = appSharedPrefs.getString("fk_layout_drawer", fkLayoutDrawer);
        fkLockDrawer = appSharedPrefs.getBoolean("fk_lock_drawer", fkLockDrawer);
        fkLockSidebar = appSharedPrefs.getBoolean("fk_lock_sidebar", fkLockSidebar);
        fkTallerT9 = appSharedPrefs.getBoolean("fk_taller_t9", fkTallerT9);

        analyticsOptIn = appSharedPrefs.getBoolean("analytics_opt_in", true);
        notificationNewAppUntagged = appSharedPrefs.getBoolean("notification_new_app_untagged", true);
        scrapeNotLaunchable = appSharedPrefs.getBoolean("scrape_not_launchable", false);
        drawerShowInRecents = appSharedPrefs.getBoolean("drawer_show_in_recents", drawerShowInRecents);
        foldersSubfoldersFirst = appSharedPrefs.getBoolean("folders_subfolders_first", foldersSubfoldersFirst);
        slimSidebarFolderIgnoreViewport = appSharedPrefs.getBoolean("slim_sidebar_folder_ignore_viewport", slimSidebarFolderIgnoreViewport);
        slimSidebarMinimize = appSharedPrefs.getBoolean("slim_sidebar_minimize", slimSidebarMinimize);
        disableUninstall = appSharedPrefs.getBoolean("disable_uninstall", disableUninstall);
        disableUriExposed= appSharedPrefs.getBoolean("disable_uri_exposed", disableUriExposed);
        dontTrackUninstall = appSharedPrefs.getBoolean("dont_track_uninstall", dontTrackUninstall);
        keyboardSuggestions = appSharedPrefs.getBoolean("keyboard_suggestions", keyboardSuggestions);
        immediateExitOnBack = appSharedPrefs.getBoolean("immediate_exit_on_back", immediateExitOnBack);
        slimSidebarInnerAdd = appSharedPrefs.getBoolean("slim_sidebar_inner_add", slimSidebarInnerAdd);
        slimSidebarFavoritesAsRoot = appSharedPrefs.getBoolean("slim_sidebar_favorites_as_root", slimSidebarFavoritesAsRoot);
        hideSearchButton = appSharedPrefs.getBoolean("hide_search_button", hideSearchButton);
        slimSidebarGradient = appSharedPrefs.getBoolean("slim_sidebar_gradient", slimSidebarGradient);


        // A bad folders_default_sortby is logged, and the previous value is kept.
        try {
            foldersDefaultSortBy = Integer.valueOf(appSharedPrefs.getString("folders_default_sortby", String.valueOf(foldersDefaultSortBy)));
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in readPreferences", e);
        }
        sidebarHotspotRotationFix = appSharedPrefs.getBoolean("sidebar_hotspot_rotation_fix", sidebarHotspotRotationFix);

        // A bad interval string resets the interval to 600 rather than keeping the previous value.
        try {
            apkNotificationInterval = Integer.parseInt(appSharedPrefs.getString("apk_notification_interval", String.valueOf(apkNotificationInterval)));
        } catch (NumberFormatException nfe) {
            apkNotificationInterval = 600;
            Log.e(LogTags.TAG, "Error in readPreferences", nfe);
        }

        enableDebugMessages = appSharedPrefs.getBoolean("enable_debug_messages", enableDebugMessages);

        usePending = appSharedPrefs.getBoolean("use_pending", usePending);

        slimSidebarCloseFolderOnLaunch = appSharedPrefs.getBoolean("slim_sidebar_close_folder_on_launch", slimSidebarCloseFolderOnLaunch);

        showAppIcon = appSharedPrefs.getBoolean("show_app_icon", true);
        drwShowAppname = appSharedPrefs.getBoolean("drw_show_appname", drwShowAppname);
        drwShowAppdate = appSharedPrefs.getBoolean("drw_show_appdate", drwShowAppdate);
        drwShowAppversion = appSharedPrefs.getBoolean("drw_show_appversion", drwShowAppversion);
        drwShowPname = appSharedPrefs.getBoolean("drw_show_pname", drwShowPname);
        drwShowAppprice = appSharedPrefs.getBoolean("drw_show_appprice", drwShowAppprice);
        drwShowAppsize = appSharedPrefs.getBoolean("drw_show_appsize", drwShowAppsize);
        useDynamicDates = appSharedPrefs.getBoolean("use_dynamic_dates", false);

        // The three slim sidebar sizes are parsed outside any try block, so a non-numeric stored
        // string throws out of the method.
        slimSidebarWidth = Integer.parseInt(appSharedPrefs.getString("slim_sidebar_width", "100"));
        slimSidebarZoom = Integer.parseInt(appSharedPrefs.getString("slim_sidebar_zoom", "100"));
        slimSidebarZoomLabels = Integer.parseInt(appSharedPrefs.getString("slim_sidebar_zoom_labels", "100"));
        foldersSameZoom = appSharedPrefs.getBoolean("folders_same_zoom", foldersSameZoom);
        foldersZoomIcons = Integer.parseInt(appSharedPrefs.getString("folders_zoom_icons", String.valueOf(foldersZoomIconsDefault)));
        // Worked case: with folders_zoom_icons absent (105) and folders_zoom_label absent, this
        // parses to 100 and scaleFolderZoom(105, 100) gives 105, which becomes foldersZoomLabel.
        // When folders_zoom_label is stored, both reads return the stored number and the scaled
        // fallback is not used.
        int folders_zoom_label = Integer.parseInt(appSharedPrefs.getString("folders_zoom_label", "100"));
        foldersZoomLabel = Integer.parseInt(appSharedPrefs.getString("folders_zoom_label", String.valueOf(scaleFolderZoom (foldersZoomIcons, folders_zoom_label))));
        // Reads the same folders_zoom_icons key as foldersZoomIcons, so only the fallback constant
        // differs between the two fields.
        foldersZoomIconsList = Integer.parseInt(appSharedPrefs.getString("folders_zoom_icons", String.valueOf(foldersZoomIconsListDefault)));
        int folders_zoom_label_list = Integer.parseInt(appSharedPrefs.getString("folders_zoom_label_list", "100"));
        foldersZoomLabelList = Integer.parseInt(appSharedPrefs.getString("folders_zoom_label_list", String.valueOf(scaleFolderZoom (foldersZoomIconsList, folders_zoom_label_list))));
        // Must be set before getSidebarLabelZoom is used as a fallback further down, because that
        // helper reads this field.
        fullSidebarZoomLabels = Integer.parseInt(appSharedPrefs.getString("full_sidebar_zoom_labels", "100"));

        drawerUseNewZoom = appSharedPrefs.getBoolean("drawerUseNewZoom", drawerUseNewZoom);
        foldersUseNewZoom = appSharedPrefs.getBoolean("foldersUseNewZoom", foldersUseNewZoom);
        sidebarUseNewZoom = appSharedPrefs.getBoolean("sidebarUseNewZoom", sidebarUseNewZoom);
        favSidebarUseNewZoom = appSharedPrefs.getBoolean("favSidebarUseNewZoom", favSidebarUseNewZoom);

        // This group sits in a try with an empty catch. Any exception skips the remaining reads in
        // the group, including singleLineLabels, without logging.
        try {
            // drawerZoomLabels is read first because getDrawerLabelZoom, used just below as a
            // fallback, reads this field. Example: JINA_LISTVIEW_ZOOM 120 and drawer_zoom_labels
            // "150" give scaleZoom(120, 150) = 180 as the fallback for drawerNewZoomLabels.
            drawerZoomLabels = Integer.parseInt(appSharedPrefs.getString("drawer_zoom_labels", "100"));

            // The new zoom keys fall back to the older internal values, so an install that never
            // stored the new keys keeps the sizes it had before.
            drawerNewZoomIcons = Integer.parseInt(appSharedPrefs.getString("drawerNewZoomIcons", String.valueOf(getOldAppDrawerZoomIcons(app))));
            drawerNewZoomDetails = Integer.parseInt(appSharedPrefs.getString("drawerNewZoomDetails", String.valueOf(getOldAppDrawerZoomDetails(app))));

            drawerNewZoomLabels = Integer.parseInt(appSharedPrefs.getString("drawerNewZoomLabels", String.valueOf(getDrawerLabelZoom(app, false))));
            drawerNewZoomLabelsDetails = Integer.parseInt(appSharedPrefs.getString("drawerNewZoomLabelsDetails", String.valueOf(getDrawerLabelZoom(app, true))));

            // Sidebar fallbacks work the same way, from the internal SIDEBAR01 key. Example:
            // SIDEBAR01 holding 80 and full_sidebar_zoom_labels "100" give 80 for the label
            // fallback.
            sidebarNewZoomIcons = Integer.parseInt(appSharedPrefs.getString("sidebarNewZoomIcons", String.valueOf(getOldSidebarZoomIcons(app))));
            sidebarNewZoomLabels = Integer.parseInt(appSharedPrefs.getString("sidebarNewZoomLabels", String.valueOf(getSidebarLabelZoom(app))));

            singleLineLabels = appSharedPrefs.getBoolean("singleLineLabels", singleLineLabels);

        } catch (Exception e) {

        }

        // Also wrapped in a try with an empty catch, so one failing read leaves the rest of the
        // group at its previous values.
        try {
            drawerMenuTintEnabled = appSharedPrefs.getBoolean("drawerMenuTintEnabled", false);
            // When the tint is enabled but none was stored, getInt returns 0; when it is disabled,
            // the field becomes null, so consumers can test for null.
            drawerMenuTint = drawerMenuTintEnabled ? appSharedPrefs.getInt("drawerMenuTint", 0) : null;

            favSidebarMenuTintEnabled = appSharedPrefs.getBoolean("favSidebarMenuTintEnabled", false);
            favSidebarMenuTint = favSidebarMenuTintEnabled ? appSharedPrefs.getInt("favSidebarMenuTint", 0) : null;

            sidebarMenuTintEnabled = appSharedPrefs.getBoolean("sidebarMenuTintEnabled", false);
            sidebarMenuTint = sidebarMenuTintEnabled ? appSharedPrefs.getInt("sidebarMenuTint", 0) : null;

            useExtIconPath = appSharedPrefs.getBoolean("useExtIconPath", false);

            nestedFoldersClose = appSharedPrefs.getBoolean("nestedFoldersClose", nestedFoldersClose);

            sidebarHideStatus = appSharedPrefs.getBoolean("sidebar_hide_status", sidebarHideStatus);
            foldersHideStatus = appSharedPrefs.getBoolean("folders_hide_status", foldersHideStatus);
            drawerHideStatus = appSharedPrefs.getBoolean("drawer_hide_status", drawerHideStatus);

            sidebarHideToolbars = appSharedPrefs.getBoolean("sidebar_hide_toolbars", sidebarHideToolbars);
            foldersHideToolbars = appSharedPrefs.getBoolean("folders_hide_toolbars", foldersHideToolbars);
            drawerHideToolbars = appSharedPrefs.getBoolean("drawer_hide_toolbars", drawerHideToolbars);

            sidebarHandlerLockedNotification = appSharedPrefs.getBoolean("sidebar_handler_locked_notification", sidebarHandlerLockedNotification);

            favoritesTopbarToBottom = appSharedPrefs.getBoolean("favorites_topbar_to_bottom", favoritesTopbarToBottom);

            finishOnSwipeDown = appSharedPrefs.getBoolean("finish_on_swipe_down", finishOnSwipeDown);

            foldersHideFabsToggle = appSharedPrefs.getBoolean("folders_hide_fabs_toggle", foldersHideFabsToggle);
            foldersExpandFabs = appSharedPrefs.getBoolean("folders_expand_fabs", foldersExpandFabs);

            launchOnSingleResult = appSharedPrefs.getBoolean("launch_on_single_result", launchOnSingleResult);
            foldersSearchSubfolders = appSharedPrefs.getBoolean("folders_search_subfolders", foldersSearchSubfolders);
            hidePersistentNotification = appSharedPrefs.getBoolean("hide_persistent_notification", hidePersistentNotification);
            useFullWildcard = appSharedPrefs.getBoolean("use_full_wildcard", useFullWildcard);
            includePackagesInSearch = appSharedPrefs.getBoolean("include_packages_in_search", includePackagesInSearch);

            // Either long-press preference turns the custom delay on. When both are set,
            // custom_long_press wins and the factor is 0.35; custom_long_press_more alone gives
            // 1.3.
            customLongPressEnabled = appSharedPrefs.getBoolean("custom_long_press", false) || appSharedPrefs.getBoolean("custom_long_press_more", false);
            if (appSharedPrefs.getBoolean("custom_long_press", false))
                longPressFactor = 0.35f;
            else if (appSharedPrefs.getBoolean("custom_long_press_more", false))
                longPressFactor = 1.3f;

            drawerStackFromBottom = appSharedPrefs.getBoolean("drawer_stack_from_bottom", drawerStackFromBottom);

            alwaysCreateLiveFolders = appSharedPrefs.getBoolean("always_create_live_folders", alwaysCreateLiveFolders);

            includeHiddenInSearch = appSharedPrefs.getBoolean("include_hidden_in_search", includeHiddenInSearch);

            showTagManagement = appSharedPrefs.getBoolean("show_tag_management", true);

            foldersBottombarHighVisible = appSharedPrefs.getBoolean("folders_bottombar_high_visible", true);

            sidebarLetterbarToLeft = appSharedPrefs.getBoolean("sidebar_letterbar_to_left", true);

            manageWorkProfile = appSharedPrefs.getBoolean("manage_work_profile", false);

            hideFavoriteIndicator = appSharedPrefs.getBoolean("hide_favorite_indicator", false);
            hideFavoriteIndicatorFolders = appSharedPrefs.getBoolean("hide_favorite_indicator_folders", true);
            hideFavoriteIndicatorSidebar = appSharedPrefs.getBoolean("hide_favorite_indicator_sidebar", false);

            foldersUseTagIcon = appSharedPrefs.getBoolean("folders_use_tag_icon", false);

            foldersShortcutUseWidgets = appSharedPrefs.getBoolean("folders_shortcut_use_widgets", true);

            legacyShortcuts = appSharedPrefs.getBoolean("legacy_shortcuts", legacyShortcuts);

            useRemoteDb = appSharedPrefs.getBoolean("use_remote_db", useRemoteDb);

            cloudDialogDismissed = appSharedPrefs.getBoolean("cloud_dialog_dismissed", cloudDialogDismissed);

            detailsAsPopup = appSharedPrefs.getBoolean("details_as_popup", detailsAsPopup);

            disableBaseService = appSharedPrefs.getBoolean("disable_base_service", disableBaseService);

            adjustPaddingOnHide = appSharedPrefs.getBoolean("adjust_padding_on_hide", adjustPaddingOnHide);
            // This parse is in the same try block. A non-numeric alternate_theme_index stops every
            // later read in the block, so the flags after it keep their previous values.
            alternateThemeIndex = Integer.parseInt(appSharedPrefs.getString("alternate_theme_index", String.valueOf(alternateThemeIndex)));
            alwaysShowIndexBar = appSharedPrefs.getBoolean("always_show_index_bar", alwaysShowIndexBar);
            applyCountScale = appSharedPrefs.getBoolean("apply_count_scale", applyCountScale);
            autoDarkMode = appSharedPrefs.getBoolean("auto_dark_mode", autoDarkMode);
            backClosesOverlay = appSharedPrefs.getBoolean("back_closes_overlay", backClosesOverlay);
            backgroundLoadEnabled = appSharedPrefs.getBoolean("background_load_enabled", backgroundLoadEnabled);
            clearStackOnNewIntent = appSharedPrefs.getBoolean("clear_stack_on_new_intent", clearStackOnNewIntent);
            colorNavigationBar = appSharedPrefs.getBoolean("color_navigation_bar", colorNavigationBar);
            compactMode = appSharedPrefs.getBoolean("compact_mode", compactMode);
            compactPadding = appSharedPrefs.getBoolean("compact_padding", compactPadding);
            defaultFilters = appSharedPrefs.getBoolean("default_filters", defaultFilters);
            disablePinchZoom = appSharedPrefs.getBoolean("disable_pinch_zoom", disablePinchZoom);
            dragSelectEnabled = appSharedPrefs.getBoolean("drag_select_enabled", dragSelectEnabled);
            drawerCentered = appSharedPrefs.getBoolean("drawer_centered", drawerCentered);
            drawerOptional = appSharedPrefs.getBoolean("drawer_optional", drawerOptional);
            dualAppsEnabled = appSharedPrefs.getBoolean("dual_apps_enabled", dualAppsEnabled);
            flingPaging = appSharedPrefs.getBoolean("fling_paging", flingPaging);
            folderRefreshEnabled = appSharedPrefs.getBoolean("folder_refresh_enabled", folderRefreshEnabled);
            forceToolbars = appSharedPrefs.getBoolean("force_toolbars", forceToolbars);
            globalScrapeDisabled = appSharedPrefs.getBoolean("global_scrape_disabled", globalScrapeDisabled);
            handleAppChanges = appSharedPrefs.getBoolean("handle_app_changes", handleAppChanges);
            hideFolderOnKeyboard = appSharedPrefs.getBoolean("hide_folder_on_keyboard", hideFolderOnKeyboard);
            hideHandlersWhenServiceRunning = appSharedPrefs.getBoolean("hide_handlers_when_service_running", hideHandlersWhenServiceRunning);
            hideLabelsSizeSetting = appSharedPrefs.getBoolean("hide_labels_size_setting", hideLabelsSizeSetting);
            hideQuickCommands = appSharedPrefs.getBoolean("hide_quick_commands", hideQuickCommands);
            hideTagsSort = appSharedPrefs.getBoolean("hide_tags_sort", hideTagsSort);
            hideToolbarOnClick = appSharedPrefs.getBoolean("hide_toolbar_on_click", hideToolbarOnClick);
            keepDrawerEverywhere = appSharedPrefs.getBoolean("keep_drawer_everywhere", keepDrawerEverywhere);
            keepScrollPosition = appSharedPrefs.getBoolean("keep_scroll_position", keepScrollPosition);
            keepSearchFocus = appSharedPrefs.getBoolean("keep_search_focus", keepSearchFocus);
            keepSearchOnBack = appSharedPrefs.getBoolean("keep_search_on_back", keepSearchOnBack);
            keepSearchOpen = appSharedPrefs.getBoolean("keep_search_open", keepSearchOpen);
            keepSidebarOverlay = appSharedPrefs.getBoolean("keep_sidebar_overlay", keepSidebarOverlay);
            keyboardHintEnabled = appSharedPrefs.getBoolean("keyboard_hint_enabled", keyboardHintEnabled);
            labelShadow = appSharedPrefs.getBoolean("label_shadow", labelShadow);
            launchDualAppsViaDummy = appSharedPrefs.getBoolean("launch_dual_apps_via_dummy", launchDualAppsViaDummy);
            launchInNewTask = appSharedPrefs.getBoolean("launch_in_new_task", launchInNewTask);
            legacyLayout = appSharedPrefs.getBoolean("legacy_layout", legacyLayout);
            legacyMenuMode = appSharedPrefs.getBoolean("legacy_menu_mode", legacyMenuMode);
            longPressAppInfo = appSharedPrefs.getBoolean("long_press_app_info", longPressAppInfo);
            powerMenuEnabled = appSharedPrefs.getBoolean("power_menu_enabled", powerMenuEnabled);
            manualSort = appSharedPrefs.getBoolean("manual_sort", manualSort);
            manualSortLocked = appSharedPrefs.getBoolean("manual_sort_locked", manualSortLocked);
            moreMenuInline = appSharedPrefs.getBoolean("more_menu_inline", moreMenuInline);
            packageReceiverDisabled = appSharedPrefs.getBoolean("package_receiver_disabled", packageReceiverDisabled);
            pendingFiltersEnabled = appSharedPrefs.getBoolean("pending_filters_enabled", pendingFiltersEnabled);
            persistFilters = appSharedPrefs.getBoolean("persist_filters", persistFilters);
            persistMustReload = appSharedPrefs.getBoolean("persist_must_reload", persistMustReload);
            popupEnabledPref = appSharedPrefs.getBoolean("popup_enabled_pref", popupEnabledPref);
            refreshFolderOnHide = appSharedPrefs.getBoolean("refresh_folder_on_hide", refreshFolderOnHide);
            restoreTagsOnResume = appSharedPrefs.getBoolean("restore_tags_on_resume", restoreTagsOnResume);
            scrollOnRefresh = appSharedPrefs.getBoolean("scroll_on_refresh", scrollOnRefresh);
            scrollToCenter = appSharedPrefs.getBoolean("scroll_to_center", scrollToCenter);
            searchInBottomToolbar = appSharedPrefs.getBoolean("search_in_bottom_toolbar", searchInBottomToolbar);
            searchOnEmpty = appSharedPrefs.getBoolean("search_on_empty", searchOnEmpty);
            shortProgressDelay = appSharedPrefs.getBoolean("short_progress_delay", shortProgressDelay);
            showHiddenTags = appSharedPrefs.getBoolean("show_hidden_tags", showHiddenTags);
            showLabelsInHeader = appSharedPrefs.getBoolean("show_labels_in_header", showLabelsInHeader);
            showNoResults = appSharedPrefs.getBoolean("show_no_results", showNoResults);
            skipFolderAutoSort = appSharedPrefs.getBoolean("skip_folder_auto_sort", skipFolderAutoSort);
            skipInstallCheck = appSharedPrefs.getBoolean("skip_install_check", skipInstallCheck);
            skipLayoutSave = appSharedPrefs.getBoolean("skip_layout_save", skipLayoutSave);
            sortEnabledDefault = appSharedPrefs.getBoolean("sort_enabled_default", sortEnabledDefault);
            statsDisabled = appSharedPrefs.getBoolean("stats_disabled", statsDisabled);
            swipeOpensSidebarAlways = appSharedPrefs.getBoolean("swipe_opens_sidebar_always", swipeOpensSidebarAlways);
            syncAppsDisabled = appSharedPrefs.getBoolean("sync_apps_disabled", syncAppsDisabled);
            threeSlotsOnly = appSharedPrefs.getBoolean("three_slots_only", threeSlotsOnly);
            translateOnFolderOpen = appSharedPrefs.getBoolean("translate_on_folder_open", translateOnFolderOpen);
            useFolderPreset = appSharedPrefs.getBoolean("use_folder_preset", useFolderPreset);
            useLargeWidth = appSharedPrefs.getBoolean("use_large_width", useLargeWidth);
            useNewUi = appSharedPrefs.getBoolean("use_new_ui", useNewUi);
            useRealDisplaySize = appSharedPrefs.getBoolean("use_real_display_size", useRealDisplaySize);
            useSearchBackListener = appSharedPrefs.getBoolean("use_search_back_listener", useSearchBackListener);


        } catch (Exception e) {

        }

        // num_apps is a numeric string with the current selectedIndex as the fallback. -1 is
        // turned into 5000, so after a load selectedIndex never holds -1.
        AppSettings.selectedIndex = Integer.parseInt(appSharedPrefs.getString("num_apps", "" + AppSettings.selectedIndex));
        if (AppSettings.selectedIndex == -1)
            AppSettings.selectedIndex = 5000;

        // Remote config is only considered once cookies are accepted. It is then tried when no
        // properties are loaded or when more than 24 × 3600 × 1000 = 86,400,000 ms have passed
        // since lastRemoteConfigLoad; fetchRemoteConfig adds its own shorter throttle on top.
        if (JustInstalledApplication.cookiesAccepted) {
            if (remoteConfigProps == null || remoteConfigProps.isEmpty() || (System.currentTimeMillis() - lastRemoteConfigLoad) > (24 * 3600 * 1000L))
                try {
                    fetchRemoteConfig(app);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in readPreferences", e);
                }
        }

        // The blacklist is reloaded on every call, including the calls made by savePref and
        // removePref.
        loadSidebarBlacklist(app);

    }

    /**
     * Starts fetchAndActivate at most once per window: 30 s on an emulator, 3600 s otherwise.
     * Example on a device: a call at t=0 fetches; a call at t=1,000,000 ms returns early because
     * 1,000,000 < 3,600,000; a call at t=3,600,000 fetches again. The timestamp is taken before
     * the request, so a failed or slow fetch also blocks retries for the whole window.
     */
    protected static void fetchRemoteConfig(Context ctx) {
        long cacheExpiration = AppSettings.isEmulator() ? 30 : 3600;
        long now = System.currentTimeMillis();
        // Fetch at most once per cacheExpiration seconds
        if ((now - lastConfigFetch) < (cacheExpiration * 1000)) {
            return;
        }
        lastConfigFetch = now;

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The task completes asynchronously, so the caller, including readPreferences, returns
        // without waiting for the listener.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    // The Boolean result of fetchAndActivate says whether new values were
                    // activated. It is only logged: saveDefaults runs after every successful
                    // completion, even when nothing changed.
                    boolean updated = (Boolean) task.getResult();
                    Log.d(LogTags.TAG, "Config params updated: " + updated);

                    AppInfoLibrary.saveDefaults(ctx);
                }
            }
        });
    }

    /**
     * Has the same dispatch and failure cases as getDefaultPref: the runtime type of def picks the
     * getter, other types are read as strings, and a null def throws at toString.
     */
    public static Object getDefaultPrefValue(Context context, String prefType, Object def) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (def instanceof String)
            return settings.getString(prefType, (String) def);
        if (def instanceof Integer)
            return settings.getInt(prefType, (Integer) def);
        if (def instanceof Long)
            return settings.getLong(prefType, (Long) def);
        if (def instanceof Boolean)
            return settings.getBoolean(prefType, (Boolean) def);
        if (def instanceof Float)
            return settings.getFloat(prefType, (Float) def);
        return settings.getString(prefType, def.toString());
    }

    /**
     * Each constant carries the integer code that saveViewAs stores. In fromCode the default label
     * sits before case 0 and falls through to it, so an unknown code such as 7 yields DETAIL.
     */
    public enum ViewMode {
        DETAIL(0),
        ICONS(1);

        ViewMode(int code) {
            this.code = code;
        }

        public final int code;

        public static ViewMode fromCode(int code) {
            switch (code) {
                default:
                case 0: return DETAIL;
                case 1: return ICONS;
            }
        }
    }

    /**
     * This code is stored by saveHandlerShape and in sidebar_hotspot_shape. fromCode falls through
     * from default to case 0, so any unknown code becomes CIRCULAR.
     */
    public enum HotspotShape {
        CIRCULAR(0),
        RECTANGULAR(1);

        HotspotShape(int code) {
            this.code = code;
        }

        public final int code;

        public static HotspotShape fromCode(int code) {
            switch (code) {
                default:
                case 0: return CIRCULAR;
                case 1: return RECTANGULAR;
            }
        }
    }


    /**
     * Builds the handle layout for one target from internal_saved_prefs, using the key scheme of
     * saveHandlerPosition, saveHandlerSize and saveHandlerShape. Position keys that are absent
     * give defaultX and defaultY; size keys give the global hotspot correction sizes; shape gives
     * the global shape; and always-on gives sidebarHandlerOldstyleAlwaysOn. Because the landscape
     * Y key is separate, the first read after rotating returns defaultY unless
     * migrateHandlerPositions has copied the portrait value.
     */
    public static SidebarOverlayService.HandleLayout readHandlerLayout(Context ctx, SidebarOverlayService.OverlayTarget target, int defaultX, int defaultY) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        String keyX = "SB_HANDLER_POS_X_" + target.code;
        String keyY = "SB_HANDLER_POS_Y_" + target.code;
        if (AppSettings.isLandscape(ctx)) {
            keyY = "SB_HANDLER_POS_Y_land_" + target.code;
            if (target == SidebarOverlayService.OverlayTarget.HANDLER_DRAWER && drawerHandlerToBottom)
                keyX = "SB_HANDLER_POS_X_land_" + target.code;
        }
        String keyG = "SB_HANDLER_G_" + target.code;
        int x = prefs.getInt(keyX, defaultX);
        int y = prefs.getInt(keyY, defaultY);
        // 3 == Gravity.LEFT
        int gravity = prefs.getInt(keyG, 3);

        String keyW = "SB_HANDLER_W_" + target.code;
        String keyH = "SB_HANDLER_H_" + target.code;
        // The size fallbacks read fields set by readPreferences, so a load must have run for
        // stored global corrections to apply here.
        int w = prefs.getInt(keyW, sidebarHotspotCorrectionW);
        int h = prefs.getInt(keyH, sidebarHotspotCorrectionH);
        String keyShape = "SB_HANDLER_SHAPE_" + target.code;
        String keyOn = "SB_HANDLER_ALWON_" + target.code;
        HotspotShape shape = HotspotShape.fromCode(prefs.getInt(keyShape, sidebarHotspotShape.code));
        boolean alwaysOn = prefs.getBoolean(keyOn, sidebarHandlerOldstyleAlwaysOn);

        return new SidebarOverlayService.HandleLayout(x, y, gravity, w, h, shape, alwaysOn);
    }

    /**
     * Example: sessionId "NF2_PR_5" with no SORTBY_NF2_PR_5 stored falls back to
     * foldersDefaultSortBy, which sortOrderFromIndex decodes; a null sessionId reads SORTBY, with
     * 4 decoding to NAME.
     */
    public static SearchFilters.SortOrder readSortOrder(Context context, String sessionId) {
        // Folder sessions fall back to the folders default; others to the stored code 4 (NAME)
        if (sessionId == null || !sessionId.startsWith("NF2_PR_")) {
            return readSortOrderFor(context, sessionId, 4);
        } else {
            return readSortOrderFor(context, sessionId, foldersDefaultSortBy);
        }
    }

    /**
     * Asks the application singleton each time; no field here stores the result.
     */
    public static boolean isDrawerRunning(Context context) {
        return JustInstalledApplication.getInstance().isDrawerRunning();
    }

    /**
     * Reads SORTBY or SORTBY_<sessionId>, or dfltPosition when absent, and decodes it. Example: a
     * stored 2 gives MOSTUSED; an unknown stored 12 gives UPDATED.
     */
    public static SearchFilters.SortOrder readSortOrderFor(Context context, String sessionId, int dfltPosition) {
        SharedPreferences prefs = context.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        String keyTmp = "SORTBY" + (sessionId == null ? "" : "_" + sessionId);
        int i = prefs.getInt(keyTmp, dfltPosition);
        return sortOrderFromIndex(i);
    }

    /**
     * Like isDrawerRunning, this delegates to the application singleton on every call.
     */
    public static boolean isSidebarRunning(Context context) {
        return JustInstalledApplication.getInstance().isSidebarRunning();
    }

    /**
     * Reads TAGSSORT, which saveTagsSort and toggleTagsSort write.
     */
    public static boolean getTagsSort(Context context, boolean dfltValue) {
        SharedPreferences prefs = context.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        return prefs.getBoolean("TAGSSORT", dfltValue);
    }

    /**
     * Removes every key in widgets_prefs, both the per-widget entries and the shared layout
     * values, with a synchronous commit. Afterwards getWidgetFolderKey and getWidgetAppId return
     * -1 for any id.
     */
    public static void clearWidgetPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.clear();
        ed.commit();
    }

    /**
     * temp_flags is a separate file from internal_saved_prefs, so these flags never collide with
     * internal keys of the same name.
     */
    public static boolean getTempFlag(Context context, String flagName, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences("temp_flags", MODE_PRIVATE);
        return prefs.getBoolean(flagName, defValue);
    }

    /**
     * Deletes all of the folder-widget keys for widgetId in one commit; removing a key that was
     * never written has no effect. Afterwards findWidgetFolderId no longer returns this widget,
     * and getWidgetFolderKey gives -1. App-widget keys under WIDGET_APPID_ are left as they are.
     */
    public static void removeWidgetFolder(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove("WIDGET_FOLDERID_KEY_" + widgetId);
        ed.remove("WIDGET_FOLDERID_ENABLED_" + widgetId);
        ed.remove("WIDGET_FOLDERID_ICONPATH_" + widgetId);
        ed.remove("WIDGET_FOLDERID_LABEL_" + widgetId);
        ed.remove("WIDGET_FOLDERID_AUTOMATIC_" + widgetId);
        ed.remove("WIDGET_FOLDERID_KEY__" + widgetId);
        ed.remove("WIDGET_FOLDERID_" + widgetId + "_ENABLED");
        ed.commit();
    }

    /**
     * When the session has no stored mode, the ICONS code is used, then decoded with fromCode.
     * Example: sessionId "drawer" reads VIEW_AS_drawer.
     */
    public static ViewMode getViewAs(Context context, String sessionId) {
        SharedPreferences prefs = context.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        String keyTmp = "VIEW_AS" + (sessionId == null ? "" : "_" + sessionId);
        int i = prefs.getInt(keyTmp, ViewMode.ICONS.code);
        return ViewMode.fromCode(i);
    }

    /**
     * Same key scheme as getViewAs, but an absent session key gives the mode of defCode.
     */
    public static ViewMode getViewAs(Context context, String sessionId, int defCode) {
        SharedPreferences prefs = context.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        String keyTmp = "VIEW_AS" + (sessionId == null ? "" : "_" + sessionId);
        int i = prefs.getInt(keyTmp, defCode);
        return ViewMode.fromCode(i);
    }

    /**
     * Scales a label size by a percentage clamped to 40–400, then truncates the result. Examples:
     * scaleZoom(120, 150) = 180; scaleZoom(100, 20) clamps the scale to 0.4 and gives 40;
     * scaleZoom(100, 1000) clamps it to 4 and gives 400.
     */
    public static int scaleZoom(int label, int zoom) {
        float scale = zoom / 100f;
        if (scale < 0.4f)
            scale = 0.4f;
        else if (scale > 4f)
            scale = 4f;
        return (int) (scale * label);
    }

    /**
     * Removes only the shared widget layout keys, so those getters return 0 and the hex fallback
     * color again; per-widget folder and app entries stay.
     */
    public static void clearWidgetLayoutPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove("WIDGETS_LABEL_POS");
        ed.remove("WIDGETS_FONT_ZOOM");
        ed.remove("WIDGETS_ICON_POS");
        ed.remove("WIDGETS_ICON_ZOOM");
        ed.remove("WIDGET_FOLDERID_LABEL_COLOR");
        ed.commit();
    }

    /**
     * Picks the old detail or icon zoom according to the mode and scales it by drawerZoomLabels;
     * readPreferences sets that field before it calls this helper for its fallbacks.
     */
    public static int getDrawerLabelZoom(Context context, boolean detailMode) {
        return scaleZoom(detailMode ? getOldAppDrawerZoomDetails(context) : getOldAppDrawerZoomIcons(context), PrefsManager.drawerZoomLabels);
    }

    /**
     * Removes only the portrait-style X, Y and gravity keys. The _land_ position keys and the size
     * and shape keys stay, so a later landscape read can still find an old position.
     */
    public static void removeHandlerPrefs(Context ctx, SidebarOverlayService.OverlayTarget target) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String keyX = "SB_HANDLER_POS_X_" + target.code;
        String keyY = "SB_HANDLER_POS_Y_" + target.code;
        String keyG = "SB_HANDLER_G_" + target.code;

        ed.remove(keyX);
        ed.remove(keyY);
        ed.remove(keyG);
        ed.commit();
    }

    /**
     * Uses the same clamp and truncation as scaleZoom, for folder labels. Example:
     * scaleFolderZoom(105, 100) = 105.
     */
    public static int scaleFolderZoom(int label, int zoom) {
        float scale = zoom / 100f;
        if (scale < 0.4f)
            scale = 0.4f;
        else if (scale > 4f)
            scale = 4f;
        return (int) (scale * label);
    }

    /**
     * After removal, readHandlerLayout falls back to sidebarHotspotCorrectionW and
     * sidebarHotspotCorrectionH for this target.
     */
    public static void removeHandlerSize(Context ctx, SidebarOverlayService.OverlayTarget target) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        String keyW = "SB_HANDLER_W_" + target.code;
        String keyH = "SB_HANDLER_H_" + target.code;

        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(keyW);
        ed.remove(keyH);
        ed.commit();
    }

    /**
     * Same arithmetic as scaleZoom. Example: scaleSidebarZoom(90, 200) = 180.
     */
    public static int scaleSidebarZoom(int label, int zoom) {
        float scale = zoom / 100f;
        if (scale < 0.4f)
            scale = 0.4f;
        else if (scale > 4f)
            scale = 4f;
        return (int) (scale * label);
    }

    /**
     * Resets the database stats first and stores 0 as the last stats time only if that succeeds.
     * An SQLException is logged and the method returns false with the timestamp untouched; other
     * exception types are not caught here.
     */
    public static boolean resetSysStats(Context ctx) {
        try {
            DatabaseHelper.resetSysStats(ctx);
            saveLastSysStats(ctx, 0);
            return true;
        } catch (SQLException e) {
            Log.e(LogTags.TAG, "Error in resetSysStats", e);
            return false;
        }
    }

    /**
     * Scales the old SIDEBAR01 zoom by fullSidebarZoomLabels, so that field must already be
     * loaded; for example, 90 and 200 give 180.
     */
    public static int getSidebarLabelZoom(Context context) {
        return scaleSidebarZoom(getOldSidebarZoomIcons(context), PrefsManager.fullSidebarZoomLabels);
    }

    /**
     * Commits the folder key first, then marks the widget enabled through saveWidgetFolderEnabled
     * in a second synchronous commit.
     */
    public static void saveWidgetFolderKey(Context ctx, int widgetId, int folderId) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("WIDGET_FOLDERID_KEY_" + widgetId, folderId);
        ed.commit();
        PrefsManager.saveWidgetFolderEnabled(ctx, widgetId, true);
    }

    /**
     * Decodes the codes that saveSortOrderWithSuffix stores: -1 gives MANUAL_SORT, 0 to 8 give the
     * listed orders, and anything else, such as 9, gives UPDATED.
     */
    public static SearchFilters.SortOrder sortOrderFromIndex(int i) {
        switch (i) {
            case -1: return  SearchFilters.SortOrder.MANUAL_SORT;
            case 0: return  SearchFilters.SortOrder.UPDATED;
            case 1: return  SearchFilters.SortOrder.LASTUSED;
            case 2: return  SearchFilters.SortOrder.MOSTUSED;
            case 3: return  SearchFilters.SortOrder.LESSUSED;
            case 4: return  SearchFilters.SortOrder.NAME;
            case 5: return  SearchFilters.SortOrder.INSTALLED;
            case 6: return  SearchFilters.SortOrder.FIRSTINSTALLED;
            case 7: return  SearchFilters.SortOrder.LASTEVENT;
            case 8: return  SearchFilters.SortOrder.SIZE;
            default: return  SearchFilters.SortOrder.UPDATED;
        }
    }

    /**
     * Turning the setting off removes the key rather than storing false, so
     * getWidgetFolderAutomatic then returns the caller's default.
     */
    public static void saveWidgetFolderAutomatic(Context ctx, int widgetId, boolean enabled) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        if (!enabled)
            ed.remove("WIDGET_FOLDERID_AUTOMATIC_" + widgetId);
        else
            ed.putBoolean("WIDGET_FOLDERID_AUTOMATIC_" + widgetId, enabled);
        ed.commit();
    }

    /**
     * A null context makes this a no-op. After the commit it reruns readPreferences, but fields
     * that are read with their own value as the default keep the value they already had, rather
     * than returning to their starting value.
     */
    public static void removePref(Context context, String prefName) {
        if (context == null)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = settings.edit();
        ed.remove(prefName);
        ed.commit();
        reloadPreferences(context);
    }

    /**
     * As with the automatic flag, disabling removes WIDGET_FOLDERID_ENABLED_<id> instead of
     * storing false; removeWidgetFolder deletes the same key.
     */
    public static void saveWidgetFolderEnabled(Context ctx, int widgetId, boolean enabled) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        if (!enabled)
            ed.remove("WIDGET_FOLDERID_ENABLED_" + widgetId);
        else
            ed.putBoolean("WIDGET_FOLDERID_ENABLED_" + widgetId, enabled);
        ed.commit();
    }

    /**
     * Removes the key with apply, so the change is visible to this process at once, while the disk
     * write happens in the background.
     */
    public static void removeInternalPref(Context ctx, String prefName) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(prefName);
        ed.apply();
    }

    /**
     * Commits synchronously, so getTempFlag sees the value as soon as this returns.
     */
    public static void saveTempFlag(Context context, String flagName, boolean flagValue) {
        SharedPreferences prefs = context.getSharedPreferences("temp_flags", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(flagName, flagValue);
        ed.commit();
    }

    /**
     * Replaces the field with a fresh getAll snapshot of sidebar_blacklist; later edits to that
     * file are not seen until the next call.
     */
    public static void loadSidebarBlacklist(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("sidebar_blacklist", MODE_PRIVATE);
        PrefsManager.sidebarBlacklist = prefs.getAll();
    }

    /**
     * Flips TAGSSORT, treating an absent key as false, commits synchronously, then reads the value
     * back. Example: when the key is absent, it stores true and returns true; the next call stores
     * false.
     */
    public static boolean toggleTagsSort(Context ctx) {
        saveTagsSort(ctx, !getTagsSort(ctx, false));
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        return prefs.getBoolean("TAGSSORT", false);
    }

    /**
     * Returns -1 when the widget has no folder; findWidgetFolderId does the reverse lookup, from
     * folder to widget.
     */
    public static int getWidgetFolderKey(Context ctx, int widgetId) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        return prefs.getInt("WIDGET_FOLDERID_KEY_" + widgetId, -1);
    }

    /**
     * Only Boolean, String, Integer and Long values are written; a Float or any other type commits
     * an empty edit but still reloads. Each call reruns the whole of readPreferences, so a series
     * of writes through this method repeats the full load once per write. A null context makes it
     * a no-op.
     */
    public static void savePref(Context context, String prefName, Object prefValue) {
        if (context == null)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = settings.edit();

        if (prefValue instanceof Boolean)
            ed.putBoolean(prefName, (Boolean) prefValue);
        if (prefValue instanceof String)
            ed.putString(prefName, (String) prefValue);
        if (prefValue instanceof Integer)
            ed.putInt(prefName, (Integer) prefValue);
        if (prefValue instanceof Long)
            ed.putLong(prefName, (Long) prefValue);

        ed.commit();
        reloadPreferences(context);
    }

    /**
     * Finds the widget id for a folder id by scanning every key that starts with
     * WIDGET_FOLDERID_KEY_ and parsing the text after the last underscore. Example: key
     * WIDGET_FOLDERID_KEY_42 holding 7 makes findWidgetFolderId(ctx, 7) return 42. A non-Integer
     * value or an unparsable suffix is logged and skipped. The map from getAll has no defined
     * order, so when several widgets share a folder, which id is returned is not fixed. Returns -1
     * when nothing matches.
     */
    public static int findWidgetFolderId(Context ctx, int folderId) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        Map<String, ?> widgetsMap = prefs.getAll();
        int selectedKey = -1;
        for (String k : widgetsMap.keySet()) {
            try {
                if (k.startsWith("WIDGET_FOLDERID_KEY_") ){
                    int fId = (Integer) widgetsMap.get(k);
                    if (fId == folderId) {
                        int wId = Integer.valueOf(k.substring(k.lastIndexOf("_") + 1));
                        return wId;
                    }
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in readInverseFolderWidgetPref", e);
            }
        }
        return selectedKey;
    }

    /**
     * Commits the app id, then marks the widget enabled through saveWidgetAppEnabled in a second
     * synchronous commit.
     */
    public static void saveWidgetAppId(Context ctx, int widgetId, int appId) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("WIDGET_APPID_" + widgetId, appId);
        ed.commit();
        PrefsManager.saveWidgetAppEnabled(ctx, widgetId, true);
    }

    /**
     * Reads the timestamp written by saveLastCheckedStats, or defValue if it has never been
     * written.
     */
    public static long getLastCheckedStats(Context ctx, long defValue) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        return prefs.getLong("last_checked_stats_ts", defValue);
    }

    /**
     * Uses the same type dispatch as saveInternalPref, but writes into categories_prefs with
     * apply; unsupported types and null write nothing.
     */
    public static void saveCategoryPref(Context context, String prefName, Object prefValue) {
        SharedPreferences settings = context.getSharedPreferences("categories_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        if (prefValue instanceof String)
            ed.putString(prefName, (String) prefValue);
        if (prefValue instanceof Integer)
            ed.putInt(prefName, (Integer) prefValue);
        if (prefValue instanceof Long)
            ed.putLong(prefName, (Long) prefValue);
        if (prefValue instanceof Boolean)
            ed.putBoolean(prefName, (Boolean) prefValue);
        if (prefValue instanceof Float)
            ed.putFloat(prefName, (Float) prefValue);
        ed.apply();
    }

    /**
     * Reads JINA_LISTVIEW_ZOOM_DETAILS from internal prefs, or 100 when it is absent. A value
     * stored with another type makes getInt throw ClassCastException, which is logged, and 100 is
     * returned.
     */
    public static int getOldAppDrawerZoomDetails(Context context) {
        int value = 100;
        try {
            value = ((Integer) PrefsManager.getInternalPref(context, "JINA_LISTVIEW_ZOOM_DETAILS", 100)).intValue();
        } catch (Exception e ) {
            Log.e(LogTags.TAG, "Error in getOldAppDrawerZoomDetails", e);
        }
        return value;
    }

    /**
     * Written with a synchronous commit and read back by getWidgetIconPath.
     */
    public static void saveWidgetIconPath(Context ctx, int widgetId, String fullPath) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("WIDGET_FOLDERID_ICONPATH_" + widgetId, fullPath);
        ed.commit();
    }

    /**
     * Reads JINA_LISTVIEW_ZOOM with the same fallback of 100 and the same logging on a type
     * mismatch.
     */
    public static int getOldAppDrawerZoomIcons(Context context) {
        int value = 100;
        try {
            value = ((Integer) PrefsManager.getInternalPref(context, "JINA_LISTVIEW_ZOOM", 100)).intValue();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in getOldAppDrawerZoomIcons", e);
        }
        return value;
    }

    /**
     * Written with a synchronous commit and read back by getWidgetLabel.
     */
    public static void saveWidgetLabel(Context ctx, int widgetId, String label) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("WIDGET_FOLDERID_LABEL_" + widgetId, label);
        ed.commit();
    }

    /**
     * Reads the internal SIDEBAR01 key, with the same fallback of 100 on absence or type mismatch.
     */
    public static int getOldSidebarZoomIcons(Context context) {
        int value = 100;
        try {
            value = ((Integer) PrefsManager.getInternalPref(context, "SIDEBAR01", 100)).intValue();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in getOldAppDrawerZoomIcons", e);
        }
        return value;
    }

    /**
     * Shared by all widgets; clearWidgetLayoutPrefs removes it.
     */
    public static void saveWidgetFontZoom(Context ctx, int zoom) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("WIDGETS_FONT_ZOOM", zoom);
        ed.commit();
    }

    /**
     * Returns defKey only when Remote Config's getString gives null. No fetch starts here, so the
     * value is whatever was last activated.
     */
    public static String getRemoteConfigString(String key, String defKey) {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        return mFirebaseRemoteConfig.getString(key) != null ? mFirebaseRemoteConfig.getString(key) : defKey;
    }

    /**
     * Shared by all widgets; it is read by getWidgetIconPos and removed by clearWidgetLayoutPrefs.
     */
    public static void saveWidgetIconPos(Context ctx, int pos) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("WIDGETS_ICON_POS", pos);
        ed.commit();
    }

    /**
     * Maps a list position to a sort order through the sort_by_criteria_keys resource array. The
     * entry at that position is a code decoded like sortOrderFromIndex, except that -1 and unknown
     * codes give UPDATED. A position outside the array throws ArrayIndexOutOfBoundsException.
     * Example: if the array held {4, 0, 1}, position 0 would give NAME.
     */
    public static SearchFilters.SortOrder sortOrderFromCriteria(Context context, int position) {
        int[] keys = context.getResources().getIntArray(R.array.sort_by_criteria_keys);
        int criteria = keys[position];

        switch (criteria) {
            case 0: return  SearchFilters.SortOrder.UPDATED;
            case 1: return  SearchFilters.SortOrder.LASTUSED;
            case 2: return  SearchFilters.SortOrder.MOSTUSED;
            case 3: return  SearchFilters.SortOrder.LESSUSED;
            case 4: return  SearchFilters.SortOrder.NAME;
            case 5: return  SearchFilters.SortOrder.INSTALLED;
            case 6: return  SearchFilters.SortOrder.FIRSTINSTALLED;
            case 7: return  SearchFilters.SortOrder.LASTEVENT;
            case 8: return  SearchFilters.SortOrder.SIZE;
            default: return  SearchFilters.SortOrder.UPDATED;
        }
    }

    /**
     * Shared by all widgets; it is read by getWidgetIconZoom and removed by
     * clearWidgetLayoutPrefs.
     */
    public static void saveWidgetIconZoom(Context ctx, int zoom) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("WIDGETS_ICON_ZOOM", zoom);
        ed.commit();
    }

    /**
     * Uses a fixed table in which positions 0–9 give MANUAL_SORT and then UPDATED through SIZE,
     * each one above its stored code. For example, position 5 gives NAME, whose stored code is 4.
     * Any other position also gives MANUAL_SORT.
     */
    public static SearchFilters.SortOrder sortOrderFromPosition(Context context, int pos) {
        SearchFilters.SortOrder sortOrder;
        switch (pos) {
            case 0:
                sortOrder = SearchFilters.SortOrder.MANUAL_SORT;
                break;
            case 1:
                sortOrder = SearchFilters.SortOrder.UPDATED;
                break;
            case 2:
                sortOrder = SearchFilters.SortOrder.LASTUSED;
                break;
            case 3:
                sortOrder = SearchFilters.SortOrder.MOSTUSED;
                break;
            case 4:
                sortOrder = SearchFilters.SortOrder.LESSUSED;
                break;
            case 5:
                sortOrder = SearchFilters.SortOrder.NAME;
                break;
            case 6:
                sortOrder = SearchFilters.SortOrder.INSTALLED;
                break;
            case 7:
                sortOrder = SearchFilters.SortOrder.FIRSTINSTALLED;
                break;
            case 8:
                sortOrder = SearchFilters.SortOrder.LASTEVENT;
                break;
            case 9:
                sortOrder = SearchFilters.SortOrder.SIZE;
                break;
            default:
                sortOrder = SearchFilters.SortOrder.MANUAL_SORT;
        }

        return sortOrder;
    }

    /**
     * Shared by all widgets; getWidgetLabelColor returns the hex fallback once this key is
     * removed.
     */
    public static void saveWidgetLabelColor(Context ctx, int lcolor) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("WIDGET_FOLDERID_LABEL_COLOR", lcolor);
        ed.commit();
    }

    /**
     * Converts a sort order to its code, treating MANUAL_SORT like UPDATED (code 0), then returns
     * the index of the first array entry holding that code, or -1 if there is none. Example: with
     * keys {4, 0, 1}, LASTUSED gives code 1 and so position 2.
     */
    public static int getCriteriaIndex(Context context, SearchFilters.SortOrder sort_order) {
        int criteria = 0;
        switch (sort_order) {
            case MANUAL_SORT:
            case UPDATED:
                criteria = 0;
                break;
            case LASTUSED:
                criteria = 1;
                break;
            case MOSTUSED:
                criteria = 2;
                break;
            case LESSUSED:
                criteria = 3;
                break;
            case NAME:
                criteria = 4;
                break;
            case INSTALLED:
                criteria = 5;
                break;
            case FIRSTINSTALLED:
                criteria = 6;
                break;
            case LASTEVENT:
                criteria = 7;
                break;
            case SIZE:
                criteria = 8;
                break;
        }

        int[] keys = context.getResources().getIntArray(R.array.sort_by_criteria_keys);
        for (int pos = 0; pos < keys.length; pos++) {
            if (criteria == keys[pos]) {
                return pos;
            }
        }
        return -1;
    }

    public static void saveWidgetLabelPos(Context ctx, int pos) {
        SharedPreferences prefs = ctx.getSharedPreferences("widgets_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("WIDGETS_LABEL_POS", pos);
        ed.commit();
    }

    /**
     * Same lookup as getCriteriaIndex, but against the folder array, and MANUAL_SORT keeps its own
     * code of -1, so it only finds a position if that array lists -1.
     */
    public static int getFolderCriteriaIndex(Context context, SearchFilters.SortOrder sort_order) {
        int criteria = 0;

        switch (sort_order) {
            case MANUAL_SORT:
                criteria = -1;
                break;
            case UPDATED:
                criteria = 0;
                break;
            case LASTUSED:
                criteria = 1;
                break;
            case MOSTUSED:
                criteria = 2;
                break;
            case LESSUSED:
                criteria = 3;
                break;
            case NAME:
                criteria = 4;
                break;
            case INSTALLED:
                criteria = 5;
                break;
            case FIRSTINSTALLED:
                criteria = 6;
                break;
            case LASTEVENT:
                criteria = 7;
                break;
            case SIZE:
                criteria = 8;
                break;
        }

        int[] keys = context.getResources().getIntArray(R.array.sort_by_criteria_keys_folders);
        for (int pos = 0; pos < keys.length; pos++) {
            if (criteria == keys[pos]) {
                return pos;
            }
        }

        return -1;
    }

    /**
     * Stores LASTMODE with a synchronous commit.
     */
    public static void saveLastMode(Context ctx, int mode_id) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("LASTMODE", mode_id);
        ed.commit();
    }

    /**
     * True when the key exists, whatever type its value has.
     */
    public static boolean hasInternalPref(Context ctx, String prefName) {
        SharedPreferences prefs = ctx.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        return prefs.contains(prefName);
    }

    /**
     * Written with apply; isLastPinned reads it back.
     */
    public static void saveLastPinned(Context context, boolean lPinned) {
        SharedPreferences prefs = context.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("LAST_PINNED", lPinned);
        ed.apply();
    }

    /**
     * For HANDLER and HANDLER_FS, when a portrait Y exists and no landscape Y does, copies the
     * portrait value to the landscape key, so the first landscape read in readHandlerLayout does
     * not fall back to the default. Example: SB_HANDLER_POS_Y_c holding 300 with no landscape key
     * gives SB_HANDLER_POS_Y_land_c = 300. -1 is the marker for absence, so a stored -1 is treated
     * as absent. Running the method again changes nothing once the landscape key exists, and
     * HANDLER_DRAWER is not included.
     */
    public static void migrateHandlerPositions(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        SidebarOverlayService.OverlayTarget target = SidebarOverlayService.OverlayTarget.HANDLER;
        String keyY = "SB_HANDLER_POS_Y_" + target.code;
        String keyYl = "SB_HANDLER_POS_Y_land_" + target.code;
        int y = prefs.getInt(keyY, -1);
        int yl = prefs.getInt(keyYl, -1);
        if (y != -1 && yl == -1)
            ed.putInt(keyYl, y);

        target = SidebarOverlayService.OverlayTarget.HANDLER_FS;
        keyY = "SB_HANDLER_POS_Y_" + target.code;
        keyYl = "SB_HANDLER_POS_Y_land_" + target.code;
        y = prefs.getInt(keyY, -1);
        yl = prefs.getInt(keyYl, -1);
        if (y != -1 && yl == -1)
            ed.putInt(keyYl, y);

        ed.apply();
    }

    /**
     * Commits synchronously; resetSysStats passes 0 here after clearing the database stats.
     */
    public static void saveLastSysStats(Context context, long sysstats_ts) {
        SharedPreferences prefs = context.getSharedPreferences("internal_saved_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("LAST_SYS_STATS", sysstats_ts);
        ed.commit();
    }
}
