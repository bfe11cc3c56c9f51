/*
 * Holds the sidebar's display and behaviour options as static fields that any code in the process
 * reads directly. loadSettings copies every field from the app's internal preferences, falling
 * back to a per-key default when nothing is stored. resetDefaults clears display flags in memory
 * and raises the loaded flag, and the next resetContainerMinimized then stores the container as
 * not minimized and reloads everything from preferences, which undoes that reset. The fields
 * reflect stored values only once loadSettings has run with a valid Context.
 */
package app.sidebar.prefs;

import android.content.Context;

import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

/**
 * Abstract and with only static members, so it cannot be instantiated directly and all state is
 * shared by every caller.
 */
public abstract class SidebarSettings {
    /**
     * These initial values apply only until loadSettings runs, which overwrites every field. For
     * some keys its fallback differs: tallerT9 starts true here but loads as false when
     * SIDEBAR_TALLER_T9 is not stored, and showFab starts false but loads as true.
     */
    public static boolean showIcon = true;
    public static boolean showName = true;
    public static boolean showCategory = false;
    public static boolean showTags = true;
    public static boolean showDate = true;
    public static boolean showOrigin = false;
    public static boolean showVersion = false;
    public static boolean showPrice = false;
    public static boolean showSize = true;
    public static boolean showHandler = true;
    public static boolean closeAfterLaunch = false;
    public static int alpha = 255;
    public static int alpha2 = 119;
    // Set by resetDefaults; makes resetContainerMinimized reload the stored settings
    public static boolean loaded;
    public static boolean hideOnSwipe = true;
    public static boolean uninstallOnSwipe = true;
    public static boolean tallerT9 = true;
    public static boolean startInSearchMode = false;
    public static boolean stackFromBottom = false;
    public static boolean alwaysScrollToTop = false;
    public static boolean startTagsPinned = false;
    public static boolean favouritesOnly = false;
    public static boolean smallHandler = true;
    public static boolean showGender = true;
    public static boolean useSpeedDial = false;
    public static boolean clearAfterLaunch = true;
    public static boolean clearSearchOnStart = false;
    public static boolean openKeyboardOnStart = false;
    public static boolean ignoreHomePressWarning = false;
    public static boolean showFab = false;
    public static boolean transparentHandler = true;
    public static boolean favouritesOnTop = false;
    public static boolean floatingT9 = false;

    /**
     * Turns off nine display flags in memory only. showIcon, showHandler and the behaviour options
     * keep their values, and nothing is written to preferences, so the stored choices return on
     * the next loadSettings.
     */
    public static void resetDefaults() {
        showCategory = false;
        showTags = false;
        showName = false;
        showDate = false;
        showVersion = false;
        showPrice = false;
        showSize = false;
        showOrigin = false;
        showGender = false;
        loaded = true;
    }

    /**
     * Each call reads one key with its fallback and casts the result, so a stored value must be a
     * Boolean, or an Integer for the two alpha keys. A value of another type makes the cast throw
     * ClassCastException, and a null return would throw NullPointerException when unboxed.
     */
    public static void loadSettings(Context ctx) {
        // Boxed fallbacks; the bare true and false literals used for some keys autobox to the same
        // values.
        Boolean defaultTrue = true;
        Boolean defaultFalse = false;
        showIcon = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_ICON", defaultTrue);
        showName = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_NAME", defaultTrue);
        showCategory = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_CATEGORY", defaultFalse);
        showTags = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_TAGS", defaultTrue);
        showDate = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_DATE", defaultTrue);
        showOrigin = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_ORIGIN", false);
        showVersion = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_VERSION", false);
        showPrice = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_PRICE", false);
        showSize = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_SIZE", true);
        alpha = (Integer) PrefsManager.getInternalPref(ctx, "SIDEBAR_ALPHA", 255);
        alpha2 = (Integer) PrefsManager.getInternalPref(ctx, "SIDEBAR_ALPHA2", ThemeUtils.defaultAlpha);
        showHandler = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_HANDLER", defaultTrue);
        closeAfterLaunch = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_CLOSE_AFTER_LAUNCH", defaultFalse);
        hideOnSwipe = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_HIDE_ON_SWIPE", defaultTrue);
        uninstallOnSwipe = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_UNINSTALL_ON_SWIPE", defaultTrue);
        tallerT9 = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_TALLER_T9", defaultFalse);
        startInSearchMode = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_START_IN_SEARCH_MODE", defaultFalse);
        stackFromBottom = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_STACK_FROM_BOTTOM", defaultFalse);
        startTagsPinned = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_START_TAGS_PINNED", defaultFalse);
        favouritesOnly = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_FAVOURITES_ONLY", defaultFalse);
        smallHandler = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_SMALL_HANDLER", defaultTrue);
        showGender = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_GENDER", defaultTrue);
        useSpeedDial = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_USE_SPEED_DIAL", defaultFalse);
        clearAfterLaunch = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_CLEAR_AFTER_LAUNCH", defaultTrue);
        clearSearchOnStart = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_CLEAR_SEARCH_ON_START", defaultFalse);
        openKeyboardOnStart = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_OPEN_KEYBOARD_ON_START", defaultFalse);
        ignoreHomePressWarning = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_IGNORE_HOME_PRESS_WARNING", defaultFalse);
        showFab = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_SHOW_FAB", defaultTrue);
        transparentHandler = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_TRANSPARENT_HANDLER", defaultTrue);
        favouritesOnTop = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_FAVOURITES_ON_TOP", defaultFalse);
        floatingT9 = (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_FLOATING_T9", defaultFalse);
        alwaysScrollToTop= (Boolean) PrefsManager.getInternalPref(ctx, "SIDEBAR_ALWAYS_SCROLL_TO_TOP", defaultFalse);
        // Clearing the flag means a later resetContainerMinimized only saves its preference and
        // does not reload until resetDefaults raises the flag again.
        loaded = false;
    }

    /**
     * Example: after resetDefaults sets showName to false, this call saves
     * SIDEBAR_CONTAINER_MINIMIZED as false and reloads showName from SIDEBAR_NAME, which is true
     * if that key was never stored. It also clears loaded, so a second call only performs the
     * save.
     */
    public static void resetContainerMinimized(Context ctx) {
        PrefsManager.saveInternalPref(ctx, "SIDEBAR_CONTAINER_MINIMIZED", false);
        if (loaded) {
            loadSettings(ctx);
        }
    }
}
