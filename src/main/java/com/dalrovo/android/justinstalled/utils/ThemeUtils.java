/*
 * Holds the app's active theme as static state and switches it. applyTheme and its wrappers call
 * setTheme on a context for a numeric theme index and record the matching main and dialog style
 * ids and flags; then loadThemeColors reads a fixed list of theme attributes into the static
 * colour fields. applyPreferredTheme takes the index from PrefsManager, replacing it with the
 * black index 6 when both the auto dark preference and the system dark mode are on. changeTheme
 * stores a new index, reapplies the statics, finishes the other open main, sidebar and folder
 * screens, and restarts or reloads the caller. ThemeAttributes is a parcelable snapshot of the
 * same static fields; applyToThemeUtils writes it back into them.
 */
package com.dalrovo.android.justinstalled.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.FolderActivity;
import com.dalrovo.android.justinstalled.JinaBaseActivity;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.SideBarActivity;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import logging.LogTags;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.folders.ThemeTarget;

/**
 * Helper per leggere e applicare il tema corrente.
 *
 * Il tema attivo e i colori letti dai suoi attributi vengono tenuti nei campi statici.
 */
public abstract class ThemeUtils {
    /**
     * Index of the last theme passed to applyTheme. The default 1 pairs with the DARK styles below
     * until the first apply call. applyTheme overwrites it even for an index its switch does not
     * handle.
     */
    public static int themeId = 1;
    public static int mainThemeRes = R.style.Theme_AppFS_DARK;
    public static int dialogThemeRes = R.style.Theme_AppFS_DARK_Dialog;
    public static int dialogDetailsThemeRes = R.style.Theme_AppFS_DARK_Dialog;

    /**
     * Text colours filled by loadThemeColors from the current context theme. They keep their
     * previous values until the next apply call.
     */
    public static int textColorPrimary;
    public static int textColorPrimaryInverted;
    public static int textColorKeypad;
    public static int textColorPrimaryLight;
    public static int customActionBarTitleTextColor;

    /**
     * Background colours from the theme. In loadThemeColors, defaultBackgroundSolid falls back to
     * the defaultBackground read just before it.
     */
    public static int defaultToolbarBackground;
    public static int defaultBackground;
    public static int defaultBackgroundSolid;
    /**
     * Alpha read as an integer attribute. The fallback of 255 equals the initial value, so a theme
     * without the attribute leaves it at full opacity.
     */
    public static int defaultAlpha = 255;

    /**
     * Colour and overlay values read by loadThemeColors; any attribute a theme lacks gets the
     * fixed fallback coded there.
     */
    public static int colorPrimary;
    public static int colorPrimaryDark;
    public static int colorAccent;
    public static int colorAccent2;
    public static int cabMenuColorOverlay;
    public static int listMenuColorOverlay;
    public static int catAppBackgroundColor;
    public static int catGameBackgroundColor;

    /**
     * Drawable resource ids, not colours: read with getResourceId, and 0 when the theme lacks the
     * attribute.
     */
    public static int iconSidebarHandler;
    public static int iconSidebarRightHandler;

    /**
     * darkTheme and alphaTheme are set per index in applyTheme. autoDarkTheme is set by
     * applyPreferredTheme and cleared by applyFolderTheme. sidebarMode and folderMode copy the
     * last applyTheme arguments.
     */
    public static boolean darkTheme;
    public static boolean autoDarkTheme;
    public static boolean alphaTheme;
    public static boolean sidebarMode;
    public static boolean folderMode;

    /**
     * Runs in a fixed order: capture the caller's intent and application, reapply the statics,
     * finish the other singleton screens, then restart or reload the caller, and last store the
     * index in PrefsManager. The index is stored even when activity is null; null is not a
     * SideBarActivity, so it goes to appTheme.
     */
    public static void changeTheme(Activity activity, int themeIndex) {
        if (activity != null) {
            // Both are read before any finish call, so the delayed restart below can still use
            // them after the activity is gone.
            final Intent restartIntent = activity.getIntent();
            final Application application = activity.getApplication();
            // The sidebar's index is stored apart in PrefsManager.sidebarTheme, so the shared
            // main-screen statics are not reapplied for it.
            if (!(activity instanceof SideBarActivity)) {
                onThemeChanged(activity, themeIndex);
            }
            // Each other live instance is finished so it is recreated with the new theme. The
            // caller is skipped because it is handled separately below.
            if (JinaMainActivity.getInstance() != null && JinaMainActivity.getInstance() != activity) {
                JinaMainActivity.getInstance().finish();
            }
            if (SideBarActivity.getInstance() != null && SideBarActivity.getInstance() != activity) {
                SideBarActivity.getInstance().finish();
            }
            if (FolderActivity.getInstance() != null && FolderActivity.getInstance() != activity) {
                FolderActivity.getInstance().finish();
                // The close-all broadcast goes out only when a FolderActivity other than the
                // caller was open. It is sent through the local broadcast manager of the
                // application captured above.
                Intent closeFoldersIntent = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
                closeFoldersIntent.setPackage("com.dalrovo.android.jinaFS");
                LocalBroadcastManager.getInstance(application).sendBroadcast(closeFoldersIntent);
            }
            // True on API 28 and lower, excluding a pre-release build whose codename is "Q". There
            // the caller is finished and started again. Newer versions take the in-place
            // reloadTheme branch instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !"Q".equals(Build.VERSION.CODENAME)) {
                // Restart the activity from the application context once it has finished
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (application != null) {
                            if (restartIntent != null) {
                                // Starting an activity from the application context, not from an
                                // Activity, requires FLAG_ACTIVITY_NEW_TASK.
                                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                        }
                        application.startActivity(restartIntent);
                    }
                }, 300L);
                activity.finish();
            } else if (activity instanceof JinaBaseActivity && !activity.isFinishing()) {
                ((JinaBaseActivity) activity).reloadTheme(null);
            }
        }
        // The sidebar keeps its own stored index, so a sidebar theme change leaves the main app's
        // index untouched.
        if (activity instanceof SideBarActivity) {
            PrefsManager.sidebarTheme = themeIndex;
        } else {
            PrefsManager.appTheme = themeIndex;
        }
    }

    /**
     * Same as resolveThemeStyle with the automatic dark mode honoured.
     */
    public static int getThemeStyle(Context context, int themeIndex) {
        return resolveThemeStyle(context, themeIndex, false);
    }

    /** Maps a theme index to its main style; unless ignored, the automatic dark mode replaces light themes. */
    public static int resolveThemeStyle(Context context, int themeIndex, boolean ignoreAutoDark) {
        // Example: index 2 maps to BLUE_GREY, but to DARK when isAutoDarkActive is true; index 0
        // maps to BLACK in that case. Indices 4, 5 and 6 ignore auto dark. Index 1 and every
        // unknown index fall to DARK via default, unlike getThemeId, whose default is Theme_AppFS.
        switch (themeIndex) {
            case 0:
                if (!ignoreAutoDark && isAutoDarkActive(context)) {
                    return R.style.Theme_AppFS_BLACK;
                }
                return R.style.Theme_AppFS;
            case 2:
                if (!ignoreAutoDark && isAutoDarkActive(context)) {
                    return R.style.Theme_AppFS_DARK;
                }
                return R.style.Theme_AppFS_BLUE_GREY;
            case 3:
                if (!ignoreAutoDark && isAutoDarkActive(context)) {
                    return R.style.Theme_AppFS_DARK;
                }
                return R.style.Theme_AppFS_CLEAN_WHITE;
            case 4:
                return R.style.Theme_AppFS_DARKALPHA;
            case 5:
                return R.style.Theme_AppFS_LIGHT_ALPHA;
            case 6:
                return R.style.Theme_AppFS_BLACK;
            case 9:
                if (!ignoreAutoDark && isAutoDarkActive(context)) {
                    return R.style.Theme_AppFS_DARK;
                }
                return R.style.Theme_AppFS_NEUTRAL_LIGHT;
            default:
                return R.style.Theme_AppFS_DARK;
        }
    }

    /**
     * resolveAttribute with resolveRefs true follows references to the final value.
     * complexToDimensionPixelSize converts it with the display metrics; for example, 8dp at
     * density 2.0 gives 16 px. Returns 0 when the theme does not define the attribute.
     */
    public static int getDimensionAttribute(ContextWrapper wrapper, int attr) {
        TypedValue value = new TypedValue();
        return wrapper.getTheme().resolveAttribute(attr, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, wrapper.getResources().getDisplayMetrics()) : 0;
    }

    /**
     * SRC_ATOP paints the colour only where the drawable is already drawn and keeps the drawable's
     * alpha, so transparent areas stay transparent. The boolean is not read.
     */
    public static ColorFilter createColorFilter(int color, boolean unused) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The index always comes from PrefsManager.appTheme; sidebar only picks the Sidebar variant,
     * and context is not read.
     */
    public static int getCurrentThemeId(Context context, boolean sidebar) {
        return getThemeId(PrefsManager.appTheme, sidebar);
    }

    /**
     * Plain index-to-style table with a debug log per known index. It does not check auto dark,
     * and it has no Folder variants. Indices 7, 8 and any other unlisted value fall to default and
     * get the index-0 styles without a log.
     */
    public static int getThemeId(int themeIndex, boolean sidebar) {
        switch (themeIndex) {
            case 0:
                Log.d(LogTags.THEME, String.format("ThemeUtils.getThemeId: DEEP_PURPLE"));
                return sidebar ? R.style.Theme_AppFS_Sidebar : R.style.Theme_AppFS;
            case 1:
                Log.d(LogTags.THEME, String.format("ThemeUtils.getThemeId: DARK"));
                return sidebar ? R.style.Theme_AppFS_DARK_Sidebar : R.style.Theme_AppFS_DARK;
            case 2:
                Log.d(LogTags.THEME, String.format("ThemeUtils.getThemeId: BLUE_GREY"));
                return sidebar ? R.style.Theme_AppFS_BLUE_GREY_Sidebar : R.style.Theme_AppFS_BLUE_GREY;
            case 3:
                Log.d(LogTags.THEME, String.format("ThemeUtils.getThemeId: WHITE"));
                return sidebar ? R.style.Theme_AppFS_CLEAN_WHITE_Sidebar : R.style.Theme_AppFS_CLEAN_WHITE;
            case 4:
                Log.d(LogTags.THEME, String.format("ThemeUtils.getThemeId: DARK_ALPHA"));
                return sidebar ? R.style.Theme_AppFS_DARKALPHA_Sidebar : R.style.Theme_AppFS_DARKALPHA;
            case 5:
                Log.d(LogTags.THEME, String.format("ThemeUtils.getThemeId: LIGHT_ALPHA"));
                return sidebar ? R.style.Theme_AppFS_LIGHT_ALPHA_Sidebar : R.style.Theme_AppFS_LIGHT_ALPHA;
            case 6:
                Log.d(LogTags.THEME, String.format("ThemeUtils.getThemeId: BLACK_AMOLED"));
                return sidebar ? R.style.Theme_AppFS_BLACK_Sidebar : R.style.Theme_AppFS_BLACK;
            case 9:
                Log.d(LogTags.THEME, String.format("ThemeUtils.getThemeId: NEUTRAL LIGHT"));
                return sidebar ? R.style.Theme_AppFS_NEUTRAL_LIGHT_Sidebar : R.style.Theme_AppFS_NEUTRAL_LIGHT;
            default:
                return sidebar ? R.style.Theme_AppFS_Sidebar : R.style.Theme_AppFS;
        }
    }

    /**
     * Only 1, 4 and 6 count as dark, matching the indices for which applyTheme sets darkTheme to
     * true; 9 and all others are light.
     */
    public static boolean isDarkThemeIndex(int themeIndex) {
        return themeIndex == 1 || themeIndex == 4 || themeIndex == 6;
    }

    /**
     * Both the app preference and the system dark mode must be on.
     */
    public static boolean isAutoDarkActive(Context context) {
        return PrefsManager.autoDarkMode && AppSettings.isSystemDarkMode(context);
    }

    public static ContextWrapper applyDefaultFolderTheme(Context context) {
        return applyFolderTheme(context, PrefsManager.appTheme);
    }

    /**
     * Clears autoDarkTheme, so folder screens never report auto dark. It passes sidebarPopupMode
     * true as well as folder mode. Indices 1, 4, 6 and 9 get their Folder style; 0, 2, 3 and 5
     * have no Folder style and get their Sidebar style.
     */
    public static ContextWrapper applyFolderTheme(Context context, int themeIndex) {
        autoDarkTheme = false;
        return applyTheme(context, themeIndex, true, true);
    }

    public static ContextWrapper applyMainTheme(Context context) {
        return applyPreferredTheme(context, false);
    }

    /**
     * Never uses folder mode, so the Folder styles are chosen only through applyFolderTheme.
     */
    public static ContextWrapper applyThemeIndex(Context context, int themeIndex, boolean sidebar) {
        return applyTheme(context, themeIndex, sidebar, false);
    }

    /**
     * Calls setTheme on base, records style ids and flags in the statics, then reloads the static
     * colours from the resulting theme. For an index without a case (for example 7), setTheme is
     * not called and the style ids and dark/alpha flags keep their old values. themeId,
     * sidebarMode and folderMode are still updated, and the colours are reread from base's
     * existing theme.
     */
    public static ContextWrapper applyTheme(Context base, int index, boolean sidebarPopupMode, boolean isFolderMode) {
        // An Activity is already a ContextWrapper and is returned as is. For other contexts the
        // new wrapper delegates getTheme to base, so it sees the setTheme call made on base below.
        ContextWrapper result = base instanceof Activity ? (ContextWrapper)base : new ContextWrapper(base);
        themeId = index;
        switch (index) {
            case 3:
                // Index 3 has no Folder style; in folder mode sidebarPopupMode is also true, so
                // the Sidebar style is used.
                base.setTheme(sidebarPopupMode ? R.style.Theme_AppFS_CLEAN_WHITE_Sidebar : R.style.Theme_AppFS_CLEAN_WHITE);
                mainThemeRes = R.style.Theme_AppFS_CLEAN_WHITE;
                dialogThemeRes = R.style.Theme_AppFS_CLEAN_WHITE_Dialog;
                dialogDetailsThemeRes = R.style.Theme_AppFS_CLEAN_WHITE_Dialog;
                darkTheme = false;
                alphaTheme = false;
                break;
            case 1:
                base.setTheme(isFolderMode ? R.style.Theme_AppFS_DARK_Folder : (sidebarPopupMode ? R.style.Theme_AppFS_DARK_Sidebar : R.style.Theme_AppFS_DARK));
                mainThemeRes = R.style.Theme_AppFS_DARK;
                dialogThemeRes = R.style.Theme_AppFS_DARK_Dialog;
                dialogDetailsThemeRes = R.style.Theme_AppFS_DARK_Dialog;
                darkTheme = true;
                alphaTheme = false;
                break;
            case 6:
                base.setTheme(isFolderMode ? R.style.Theme_AppFS_BLACK_Folder : (sidebarPopupMode ? R.style.Theme_AppFS_BLACK_Sidebar : R.style.Theme_AppFS_BLACK));
                mainThemeRes = R.style.Theme_AppFS_BLACK;
                dialogThemeRes = R.style.Theme_AppFS_BLACK_Dialog;
                // Only the black theme uses a separate details-dialog style; every other case
                // reuses its dialog style for dialogDetailsThemeRes.
                dialogDetailsThemeRes = R.style.Theme_AppFS_BLACK_DialogDetails;
                darkTheme = true;
                alphaTheme = false;
                break;
            case 4:
                base.setTheme(isFolderMode ? R.style.Theme_AppFS_DARKALPHA_Folder : (sidebarPopupMode ? R.style.Theme_AppFS_DARKALPHA_Sidebar : R.style.Theme_AppFS_DARKALPHA));
                mainThemeRes = R.style.Theme_AppFS_DARKALPHA;
                dialogThemeRes = R.style.Theme_AppFS_DARKLPHA_Dialog;
                dialogDetailsThemeRes = R.style.Theme_AppFS_DARKLPHA_Dialog;
                darkTheme = true;
                alphaTheme = true;
                break;
            case 5:
                base.setTheme(sidebarPopupMode ? R.style.Theme_AppFS_LIGHT_ALPHA_Sidebar : R.style.Theme_AppFS_LIGHT_ALPHA);
                mainThemeRes = R.style.Theme_AppFS_LIGHT_ALPHA;
                dialogThemeRes = R.style.Theme_AppFS_LIGHT_ALPHA_Dialog;
                dialogDetailsThemeRes = R.style.Theme_AppFS_LIGHT_ALPHA_Dialog;
                darkTheme = false;
                alphaTheme = true;
                break;
            case 0:
                base.setTheme(sidebarPopupMode ? R.style.Theme_AppFS_Sidebar : R.style.Theme_AppFS);
                mainThemeRes = R.style.Theme_AppFS;
                dialogThemeRes = R.style.Theme_AppFS_Dialog;
                dialogDetailsThemeRes = R.style.Theme_AppFS_Dialog;
                darkTheme = false;
                alphaTheme = false;
                break;
            case 2:
                base.setTheme(sidebarPopupMode ? R.style.Theme_AppFS_BLUE_GREY_Sidebar : R.style.Theme_AppFS_BLUE_GREY);
                mainThemeRes = R.style.Theme_AppFS_BLUE_GREY;
                dialogThemeRes = R.style.Theme_AppFS_BLUE_GREY_Dialog;
                dialogDetailsThemeRes = R.style.Theme_AppFS_BLUE_GREY_Dialog;
                darkTheme = false;
                alphaTheme = false;
                break;
            case 9:
                base.setTheme(isFolderMode ? R.style.Theme_AppFS_NEUTRAL_LIGHT_Folder : (sidebarPopupMode ? R.style.Theme_AppFS_NEUTRAL_LIGHT_Sidebar : R.style.Theme_AppFS_NEUTRAL_LIGHT));
                mainThemeRes = R.style.Theme_AppFS_NEUTRAL_LIGHT;
                dialogThemeRes = R.style.Theme_AppFS_NEUTRAL_LIGHT_Dialog;
                dialogDetailsThemeRes = R.style.Theme_AppFS_NEUTRAL_LIGHT_Dialog;
                darkTheme = false;
                alphaTheme = false;
                break;
        }
        // Set after the switch, so these flags are updated even for an unknown index.
        sidebarMode = sidebarPopupMode;
        folderMode = isFolderMode;
        // Must come after setTheme: loadThemeColors reads the attributes from result's theme,
        // which is base's theme at this point.
        loadThemeColors(result);

        return result;
    }

    /** Applies the preferred theme, or the black one when the automatic dark mode is active. */
    public static ContextWrapper applyPreferredTheme(Context context, boolean sidebar) {
        ContextWrapper result;
        // Same test as isAutoDarkActive. When it holds, the stored index is ignored and the black
        // index 6 is applied in either mode.
        if (PrefsManager.autoDarkMode && AppSettings.isSystemDarkMode(context)) {
            result = applyThemeIndex(context, 6, sidebar);
            autoDarkTheme = true;
        } else {
            // Cleared here so that onThemeChanged, which skips applying while autoDarkTheme is
            // set, works again once auto dark no longer applies.
            autoDarkTheme = false;
            result = applyThemeIndex(context, sidebar ? PrefsManager.sidebarTheme : PrefsManager.appTheme, sidebar);
        }
        return result;
    }

    /** Lightweight holder for all theme-related attributes extracted from a style. */
    public static class ThemeAttributes implements Parcelable {
        /**
         * Used by copyViaParcel and by the Parcelable framework; it delegates to the Parcel
         * constructor, which reads fields in writeToParcel's order.
         */
        public static final Creator<ThemeAttributes> CREATOR = new Creator<ThemeAttributes>() {
            @Override
            public ThemeAttributes createFromParcel(Parcel in) {
                return new ThemeAttributes(in);
            }

            @Override
            public ThemeAttributes[] newArray(int size) {
                return new ThemeAttributes[size];
            }
        };

        /**
         * Style ids start at 0. Only fromThemeUtils, the three-colour constructor (themeId and
         * mainThemeRes) and the Parcel constructor set them; readThemeAttributes leaves them at 0.
         */
        public int themeId = 0;
        public int mainThemeRes = 0;
        public int dialogThemeRes = 0;
        public int dialogDetailsThemeRes = 0;
        public int textColorPrimary;
        public int textColorPrimaryInverted;
        public int textColorKeypad;
        public int textColorPrimaryLight;
        public int customActionBarTitleTextColor;
        /**
         * These two initialisers copy the current static values when the object is built,
         * including through the no-argument constructor. readThemeAttributes then uses that
         * snapshot as the fallback for defaultToolbarBackground.
         */
        public int defaultToolbarBackground = ThemeUtils.defaultToolbarBackground;
        public int defaultBackground = ThemeUtils.defaultBackground;
        public int defaultBackgroundSolid;
        public int defaultAlpha;
        public int colorPrimary;
        public int colorPrimaryDark;
        public int colorAccent;
        public int colorAccent2;
        public int cabMenuColorOverlay;
        public int listMenuColorOverlay;
        public int catAppBackgroundColor;
        public int catGameBackgroundColor;
        public int iconSidebarHandler;
        public int iconSidebarRightHandler;
        public boolean darkTheme;
        public boolean autoDarkTheme;
        public boolean alphaTheme;
        public boolean sidebarMode;
        public boolean folderMode;

        /**
         * Fills colours through initFromColors first, because the theme choice below depends on
         * the darkTheme value it leaves. When darkTheme is true the base index is 6 (black),
         * otherwise 9 (neutral light). mainThemeRes comes from the non-sidebar getThemeId entry;
         * the dialog style ids stay 0.
         */
        public ThemeAttributes(int backgroundColor, int textColor, int accentColor) {
            initFromColors(backgroundColor, textColor, accentColor);
            int baseThemeId;
            if (darkTheme) {
                baseThemeId = 6;
            } else {
                baseThemeId = 9;
            }
            themeId = baseThemeId;
            mainThemeRes = ThemeUtils.getThemeId(baseThemeId, false);
        }

        /** Create a ThemeAttributes snapshot from the currently active theme. */
        public static ThemeAttributes fromThemeUtils() {
            // Copies every static field one by one. A new static field must also be added here, in
            // applyToThemeUtils, in writeToParcel and in the Parcel constructor, or it is lost in
            // snapshots.
            ThemeAttributes attrs = new ThemeAttributes();
            attrs.themeId = ThemeUtils.themeId;
            attrs.mainThemeRes = ThemeUtils.mainThemeRes;
            attrs.dialogThemeRes = ThemeUtils.dialogThemeRes;
            attrs.dialogDetailsThemeRes = ThemeUtils.dialogDetailsThemeRes;
            attrs.textColorPrimary = ThemeUtils.textColorPrimary;
            attrs.textColorPrimaryInverted = ThemeUtils.textColorPrimaryInverted;
            attrs.textColorKeypad = ThemeUtils.textColorKeypad;
            attrs.textColorPrimaryLight = ThemeUtils.textColorPrimaryLight;
            attrs.customActionBarTitleTextColor = ThemeUtils.customActionBarTitleTextColor;
            attrs.defaultToolbarBackground = ThemeUtils.defaultToolbarBackground;
            attrs.defaultBackground = ThemeUtils.defaultBackground;
            attrs.defaultBackgroundSolid = ThemeUtils.defaultBackgroundSolid;
            attrs.defaultAlpha = ThemeUtils.defaultAlpha;
            attrs.colorPrimary = ThemeUtils.colorPrimary;
            attrs.colorPrimaryDark = ThemeUtils.colorPrimaryDark;
            attrs.colorAccent = ThemeUtils.colorAccent;
            attrs.colorAccent2 = ThemeUtils.colorAccent2;
            attrs.cabMenuColorOverlay = ThemeUtils.cabMenuColorOverlay;
            attrs.listMenuColorOverlay = ThemeUtils.listMenuColorOverlay;
            attrs.catAppBackgroundColor = ThemeUtils.catAppBackgroundColor;
            attrs.catGameBackgroundColor = ThemeUtils.catGameBackgroundColor;
            attrs.iconSidebarHandler = ThemeUtils.iconSidebarHandler;
            attrs.iconSidebarRightHandler = ThemeUtils.iconSidebarRightHandler;
            attrs.darkTheme = ThemeUtils.darkTheme;
            attrs.autoDarkTheme = ThemeUtils.autoDarkTheme;
            attrs.alphaTheme = ThemeUtils.alphaTheme;
            attrs.sidebarMode = ThemeUtils.sidebarMode;
            attrs.folderMode = ThemeUtils.folderMode;
            return attrs;
        }

        /** Initialize the derived color attributes from three colors. */
        public void initFromColors(int backgroundColor, int textColor, int accentColor) {
            applyColorScheme(new ThemeTarget(backgroundColor, textColor, accentColor));
        }

        /**
         * Overwrites only the primary, text, toolbar, background, list-overlay and both accent
         * fields, plus darkTheme; all other fields keep their values. The toolbar reuses the
         * primary colour. The list overlay is the accent passed to AppDbUtils.withAlpha with
         * factor 0.8. darkTheme takes AppDbUtils.isLightColor of the background.
         */
        public void applyColorScheme(ThemeTarget target) {
            this.colorPrimary = target.primaryColor;
            this.textColorPrimary = target.textColor;
            this.defaultToolbarBackground = target.primaryColor;
            this.defaultBackground = target.backgroundColor;
            this.listMenuColorOverlay = AppDbUtils.withAlpha(target.accentColor, 0.8f);
            this.colorAccent = target.accentColor;
            this.colorAccent2 = target.accentColor;
            this.darkTheme = AppDbUtils.isLightColor(target.backgroundColor);
        }

        /** Create a deep copy of this ThemeAttributes instance without applying it. */
        public final ThemeAttributes copyViaParcel() {
            // Writes, rewinds to position 0 so reading starts at the first field, and rebuilds
            // through CREATOR. The copy therefore contains exactly what writeToParcel writes. The
            // pooled Parcel is recycled once the copy is built.
            Parcel p = Parcel.obtain();
            writeToParcel(p, 0);
            p.setDataPosition(0);
            ThemeAttributes copy = CREATOR.createFromParcel(p);
            p.recycle();
            return copy;
        }

        /**
         * With darkTheme set, the result is defaultBackground passed through
         * AppDbUtils.shadeColor; otherwise listMenuColorOverlay is returned unchanged.
         */
        public int getBackgroundColor() {
            return this.darkTheme ? AppDbUtils.shadeColor(this.defaultBackground) : this.listMenuColorOverlay;
        }

        /** Checks the solid default background color. */
        public boolean hasLightAccent() {
            // True when AppDbUtils.isLightColor judges defaultBackgroundSolid light.
            return AppDbUtils.isLightColor(this.defaultBackgroundSolid);
        }

        /** Apply all stored values to the static ThemeUtils fields. */
        public void applyToThemeUtils() {
            // Only the static fields change. No setTheme is called, so an existing Context theme
            // keeps its style while the statics hold these values, until the next applyTheme
            // reloads them.
            ThemeUtils.themeId = this.themeId;
            ThemeUtils.mainThemeRes = this.mainThemeRes;
            ThemeUtils.dialogThemeRes = this.dialogThemeRes;
            ThemeUtils.dialogDetailsThemeRes = this.dialogDetailsThemeRes;
            ThemeUtils.textColorPrimary = this.textColorPrimary;
            ThemeUtils.textColorPrimaryInverted = this.textColorPrimaryInverted;
            ThemeUtils.textColorKeypad = this.textColorKeypad;
            ThemeUtils.textColorPrimaryLight = this.textColorPrimaryLight;
            ThemeUtils.customActionBarTitleTextColor = this.customActionBarTitleTextColor;
            ThemeUtils.defaultToolbarBackground = this.defaultToolbarBackground;
            ThemeUtils.defaultBackground = this.defaultBackground;
            ThemeUtils.defaultBackgroundSolid = this.defaultBackgroundSolid;
            ThemeUtils.defaultAlpha = this.defaultAlpha;
            ThemeUtils.colorPrimary = this.colorPrimary;
            ThemeUtils.colorPrimaryDark = this.colorPrimaryDark;
            ThemeUtils.colorAccent = this.colorAccent;
            ThemeUtils.colorAccent2 = this.colorAccent2;
            ThemeUtils.cabMenuColorOverlay = this.cabMenuColorOverlay;
            ThemeUtils.listMenuColorOverlay = this.listMenuColorOverlay;
            ThemeUtils.catAppBackgroundColor = this.catAppBackgroundColor;
            ThemeUtils.catGameBackgroundColor = this.catGameBackgroundColor;
            ThemeUtils.iconSidebarHandler = this.iconSidebarHandler;
            ThemeUtils.iconSidebarRightHandler = this.iconSidebarRightHandler;
            ThemeUtils.darkTheme = this.darkTheme;
            ThemeUtils.autoDarkTheme = this.autoDarkTheme;
            ThemeUtils.alphaTheme = this.alphaTheme;
            ThemeUtils.sidebarMode = this.sidebarMode;
            ThemeUtils.folderMode = this.folderMode;
        }

        @Override
        public int describeContents() {
            // 0 because the parcel holds only ints and bytes, with no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is the wire format and must match the Parcel constructor field for
            // field. The layout is 21 ints, then five booleans as bytes (1 or 0), then
            // colorAccent2 and dialogDetailsThemeRes last. The flags argument is not read.
            dest.writeInt(this.themeId);
            dest.writeInt(this.mainThemeRes);
            dest.writeInt(this.dialogThemeRes);
            dest.writeInt(this.textColorPrimary);
            dest.writeInt(this.textColorPrimaryInverted);
            dest.writeInt(this.textColorKeypad);
            dest.writeInt(this.textColorPrimaryLight);
            dest.writeInt(this.customActionBarTitleTextColor);
            dest.writeInt(this.defaultToolbarBackground);
            dest.writeInt(this.defaultBackground);
            dest.writeInt(this.defaultBackgroundSolid);
            dest.writeInt(this.defaultAlpha);
            dest.writeInt(this.colorPrimary);
            dest.writeInt(this.colorPrimaryDark);
            dest.writeInt(this.colorAccent);
            dest.writeInt(this.cabMenuColorOverlay);
            dest.writeInt(this.listMenuColorOverlay);
            dest.writeInt(this.catAppBackgroundColor);
            dest.writeInt(this.catGameBackgroundColor);
            dest.writeInt(this.iconSidebarHandler);
            dest.writeInt(this.iconSidebarRightHandler);
            dest.writeByte((byte) (this.darkTheme ? 1 : 0));
            dest.writeByte((byte) (this.autoDarkTheme ? 1 : 0));
            dest.writeByte((byte) (this.alphaTheme ? 1 : 0));
            dest.writeByte((byte) (this.sidebarMode ? 1 : 0));
            dest.writeByte((byte) (this.folderMode ? 1 : 0));
            dest.writeInt(this.colorAccent2);
            dest.writeInt(this.dialogDetailsThemeRes);
        }

        /**
         * Field initialisers still run here, so defaultToolbarBackground and defaultBackground
         * start from the current statics and all else is 0 or false.
         */
        public ThemeAttributes() {
        }

        /**
         * Reads in exactly writeToParcel's order, replacing the initialiser values. Any byte other
         * than 0 reads as true.
         */
        protected ThemeAttributes(Parcel in) {
            themeId = in.readInt();
            mainThemeRes = in.readInt();
            dialogThemeRes = in.readInt();
            textColorPrimary = in.readInt();
            textColorPrimaryInverted = in.readInt();
            textColorKeypad = in.readInt();
            textColorPrimaryLight = in.readInt();
            customActionBarTitleTextColor = in.readInt();
            defaultToolbarBackground = in.readInt();
            defaultBackground = in.readInt();
            defaultBackgroundSolid = in.readInt();
            defaultAlpha = in.readInt();
            colorPrimary = in.readInt();
            colorPrimaryDark = in.readInt();
            colorAccent = in.readInt();
            cabMenuColorOverlay = in.readInt();
            listMenuColorOverlay = in.readInt();
            catAppBackgroundColor = in.readInt();
            catGameBackgroundColor = in.readInt();
            iconSidebarHandler = in.readInt();
            iconSidebarRightHandler = in.readInt();
            darkTheme = in.readByte() != 0;
            autoDarkTheme = in.readByte() != 0;
            alphaTheme = in.readByte() != 0;
            sidebarMode = in.readByte() != 0;
            folderMode = in.readByte() != 0;
            colorAccent2 = in.readInt();
            dialogDetailsThemeRes = in.readInt();
        }
    }

    /** Extract all theme attributes from a style resource WITHOUT applying them. */
    public static ThemeAttributes readThemeAttributes(Context context, int themeStyleRes) {
        // The result is a snapshot only: no static field or context theme is changed. themeId and
        // the three style-id fields stay 0, and autoDarkTheme, alphaTheme, sidebarMode and
        // folderMode stay false.
        ThemeAttributes attrs = new ThemeAttributes();
        // Based on the style id alone, through isDarkStyleId, before any attribute is read.
        attrs.darkTheme = isDarkStyleId(themeStyleRes);

        // Each attribute's position here is the index i used by the reads below; reordering this
        // array requires the same reordering of the reads. The list has 19 entries and is the same
        // as the one in loadThemeColors.
        int[] attributes = new int[]{
            R.attr.textColorPrimary,
            R.attr.textColorPrimaryInverted,
            R.attr.textColorPrimaryLight,
            R.attr.textColorKeypad,
            R.attr.colorPrimary,
            R.attr.colorPrimaryDark,
            R.attr.colorAccent,
            R.attr.cat_app_background_color,
            R.attr.cat_game_background_color,
            R.attr.cabMenuColorOverlay,
            R.attr.listMenuColorOverlay,
            R.attr.defaultBackground,
            R.attr.defaultAlpha,
            R.attr.defaultBackgroundSolid,
            R.attr.customActionBarTitleTextColor,
            R.attr.defaultToolbarBackground,
            R.attr.icon_sidebar_handler,
            R.attr.icon_sidebar_right_handler,
            R.attr.colorAccent2
        };

        // Reads from the style resource itself, not from context's current theme, so no setTheme
        // call is needed. length() equals the 19 requested attributes, so every guarded read below
        // runs.
        TypedArray a = context.obtainStyledAttributes(themeStyleRes, attributes);
        int i = 0;
        if (a.length() > i) {
            // Each read uses its fallback when the style lacks the attribute; here the fallback is
            // opaque black.
            attrs.textColorPrimary = a.getColor(i, 0xFF000000);
            i++;
        }
        if (a.length() > i) {
            attrs.textColorPrimaryInverted = a.getColor(i, 0xFFFFFFFF);
            i++;
        }
        if (a.length() > i) {
            attrs.textColorPrimaryLight = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            attrs.textColorKeypad = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            attrs.colorPrimary = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            attrs.colorPrimaryDark = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            attrs.colorAccent = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            attrs.catAppBackgroundColor = a.getColor(i, 0xFFCCCCCC);
            i++;
        }
        if (a.length() > i) {
            attrs.catGameBackgroundColor = a.getColor(i, 0xFF0000FF);
            i++;
        }
        if (a.length() > i) {
            attrs.cabMenuColorOverlay = a.getColor(i, 0xFFCCCCCC);
            i++;
        }
        if (a.length() > i) {
            attrs.listMenuColorOverlay = a.getColor(i, 0xFF888888);
            i++;
        }
        if (a.length() > i) {
            attrs.defaultBackground = a.getColor(i, 0xFF888888);
            i++;
        }
        if (a.length() > i) {
            // Read as an integer, not a colour; 255 when the style does not define it.
            attrs.defaultAlpha = a.getInteger(i, 255);
            i++;
        }
        if (a.length() > i) {
            // The fallbacks here are the object's current values: 0 for defaultBackgroundSolid and
            // customActionBarTitleTextColor, and the static toolbar colour captured at
            // construction for defaultToolbarBackground.
            attrs.defaultBackgroundSolid = a.getColor(i, attrs.defaultBackgroundSolid);
            i++;
        }
        if (a.length() > i) {
            attrs.customActionBarTitleTextColor = a.getColor(i, attrs.customActionBarTitleTextColor);
            i++;
        }
        if (a.length() > i) {
            attrs.defaultToolbarBackground = a.getColor(i, attrs.defaultToolbarBackground);
            i++;
        }
        if (a.length() > i) {
            attrs.iconSidebarHandler = a.getResourceId(i, 0);
            i++;
        }
        if (a.length() > i) {
            attrs.iconSidebarRightHandler = a.getResourceId(i, 0);
            i++;
        }
        if (a.length() > i) {
            // Last attribute, so i is not advanced. The fallback 0 is a fully transparent colour.
            attrs.colorAccent2 = a.getColor(i, 0);
        }
        a.recycle();
        Log.d(LogTags.THEME, "ThemeUtils.readThemeAttributesTheme: " + themeStyleRes);
        return attrs;
    }

    /**
     * Reads the same 19 attributes, in the same order as readThemeAttributes, from the context's
     * current theme into the static fields. It does not touch themeId, the style ids or the
     * dark/alpha/mode flags, which applyTheme sets. It must run after setTheme to pick up the new
     * theme.
     */
    public static void loadThemeColors(ContextWrapper context) {
        int[] attributes = new int[]{
            R.attr.textColorPrimary,
            R.attr.textColorPrimaryInverted,
            R.attr.textColorPrimaryLight,
            R.attr.textColorKeypad,
            R.attr.colorPrimary,
            R.attr.colorPrimaryDark,
            R.attr.colorAccent,
            R.attr.cat_app_background_color,
            R.attr.cat_game_background_color,
            R.attr.cabMenuColorOverlay,
            R.attr.listMenuColorOverlay,
            R.attr.defaultBackground,
            R.attr.defaultAlpha,
            R.attr.defaultBackgroundSolid,
            R.attr.customActionBarTitleTextColor,
            R.attr.defaultToolbarBackground,
            R.attr.icon_sidebar_handler,
            R.attr.icon_sidebar_right_handler,
            R.attr.colorAccent2
        };

        TypedArray a = context.obtainStyledAttributes(attributes);
        int i = 0;
        if (a.length() > i) {
            textColorPrimary = a.getColor(i, 0xFF000000);
            i++;
        }
        if (a.length() > i) {
            textColorPrimaryInverted = a.getColor(i, 0xFFFFFFFF);
            i++;
        }
        if (a.length() > i) {
            textColorPrimaryLight = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            textColorKeypad = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            colorPrimary = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            colorPrimaryDark = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            colorAccent = a.getColor(i, 0xFF444444);
            i++;
        }
        if (a.length() > i) {
            catAppBackgroundColor = a.getColor(i, 0xFFCCCCCC);
            i++;
        }
        if (a.length() > i) {
            catGameBackgroundColor = a.getColor(i, 0xFF0000FF);
            i++;
        }
        if (a.length() > i) {
            cabMenuColorOverlay = a.getColor(i, 0xFFCCCCCC);
            i++;
        }
        if (a.length() > i) {
            listMenuColorOverlay = a.getColor(i, 0xFF888888);
            i++;
        }
        if (a.length() > i) {
            defaultBackground = a.getColor(i, 0xFF888888);
            i++;
        }
        if (a.length() > i) {
            defaultAlpha = a.getInteger(i, 255);
            i++;
        }
        if (a.length() > i) {
            // Falls back to the defaultBackground read just above, so a theme without a solid
            // background uses its normal background.
            defaultBackgroundSolid = a.getColor(i, defaultBackground);
            i++;
        }
        if (a.length() > i) {
            // The fallback is the current static value, so a theme lacking one of these two
            // attributes keeps the colour from the theme loaded before it.
            customActionBarTitleTextColor = a.getColor(i, customActionBarTitleTextColor);
            i++;
        }
        if (a.length() > i) {
            defaultToolbarBackground = a.getColor(i, defaultToolbarBackground);
            i++;
        }
        if (a.length() > i) {
            // 0 when absent; a previous theme's icon is not kept, unlike the colours above.
            iconSidebarHandler = a.getResourceId(i, 0);
            i++;
        }
        if (a.length() > i) {
            iconSidebarRightHandler = a.getResourceId(i, 0);
            i++;
        }
        if (a.length() > i) {
            colorAccent2 = a.getColor(i, 0);
        }
        a.recycle();
        Log.d(LogTags.THEME, "ThemeUtils.readThemeAttributes: ");
    }

    /**
     * The nested switches amount to one set of nine dark styles: DARK and BLACK, the three
     * DARKALPHA styles, and the Folder and Sidebar variants of DARK and BLACK. Any other id,
     * including the Dialog styles and every light theme, falls through to false.
     */
    public static boolean isDarkStyleId(int theme) {
        switch (theme) {
            case R.style.Theme_AppFS_DARK:
            case R.style.Theme_AppFS_BLACK:
                return true;
            default:
                switch (theme) {
                    case R.style.Theme_AppFS_DARKALPHA:
                    case R.style.Theme_AppFS_DARKALPHA_Sidebar:
                    case R.style.Theme_AppFS_DARKALPHA_Folder:
                    case R.style.Theme_AppFS_DARK_Folder:
                    case R.style.Theme_AppFS_DARK_Sidebar:
                        return true;
                    default:
                        switch (theme) {
                            case R.style.Theme_AppFS_BLACK_Folder:
                            case R.style.Theme_AppFS_BLACK_Sidebar:
                                return true;
                        }
                }
                return false;
        }
    }

    /**
     * The app's theme state (styles, colours, themeId) takes the new index, so the screens opened
     * next use it; while the automatic dark mode applies, the black theme stays.
     */
    public static void onThemeChanged(Activity activity, int themeIndex) {
        // Does nothing for a null activity. It also does nothing while autoDarkTheme is set, so
        // the black auto-dark theme stays applied even when a new index is chosen.
        if (activity != null && !autoDarkTheme) {
            // Calls setTheme on the activity itself in non-sidebar mode; the returned wrapper is
            // the activity, so it is not kept.
            applyThemeIndex(activity, themeIndex, false);
        }
    }

    /**
     * mutate() gives this drawable its own state, so drawables loaded from the same resource are
     * not tinted with it. The colour is the given attributes' cabMenuColorOverlay, not the static
     * one. A null drawable throws NullPointerException; the boolean only passes through to
     * createColorFilter.
     */
    public static void tintDrawable(Drawable drawable, ThemeAttributes attributes, boolean unused) {
        drawable.mutate().setColorFilter(createColorFilter(attributes.cabMenuColorOverlay, unused));
    }
}
