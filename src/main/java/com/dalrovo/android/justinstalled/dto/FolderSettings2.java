/*
 * Copies one folder's stored window position and appearance from its "NF_" preference keys to
 * another folder's "NF2_" keys. Position values are read and written directly. Appearance values
 * are first loaded into the class's static fields by loadSettings, then written out from those
 * fields. The static fields are shared scratch state: copySettings must call loadSettings before
 * any appearance write, or stale values from an earlier call would be saved. Each destination key
 * is written only when the matching source key exists, so fallback defaults are never copied as if
 * the source had stored them.
 */
package com.dalrovo.android.justinstalled.dto;

import android.content.Context;
import android.graphics.Color;

import com.dalrovo.android.justinstalled.utils.ThemeUtils;

/**
 * The class holds no instances. The static fields below are overwritten by every loadSettings
 * call, so their initial values matter only if a field is read before the first load.
 */
public abstract class FolderSettings2 {
	/**
	 * Only loadSettings assigns these fields, and only copySettings reads them, right after the
	 * load.
	 */
	private static int alpha = 255;
	private static int backgroundColor = Color.WHITE;
	private static int titleBarColor = Color.DKGRAY;
	private static SearchFilters.SortOrder sortBy;
	private static PrefsManager.ViewMode viewAs;
    private static int zoom = 100;
	private static boolean centerOnScreen;
    private static boolean autosizeFolder;
    private static boolean manualSortedOnce;

    /**
	 * Copies the stored position and appearance settings of a folder to the NF2 settings of another folder.
	 *
	 * @param context
	 * @param srcFolderId folder whose NF_ settings are read
	 * @param dstFolderId folder whose NF2_ settings are written
     */
	public static void copySettings(Context context, int srcFolderId, int dstFolderId) {
	    // ==== position settings ====
        int positionWidth = (Integer)PrefsManager.getInternalPref(context, "NF_" + srcFolderId + "_WIDTH", -1);
        int positionHeight = (Integer)PrefsManager.getInternalPref(context, "NF_" + srcFolderId + "_HEIGHT", -1);
        int positionTop = (Integer)PrefsManager.getInternalPref(context, "NF_" + srcFolderId + "_POSITION_TOP", -1);
        int positionLeft = (Integer)PrefsManager.getInternalPref(context, "NF_" + srcFolderId + "_POSITION_LEFT", -1);
        // Both checks are needed. The value must be above -1 (-1 is also the read default), and
        // the key must really exist. A stored width of 480 for source 3 and destination 7 writes
        // NF2_7_WIDTH = 480, while a missing or stored -1 width writes nothing.
        if( positionWidth > -1 && PrefsManager.hasInternalPref(context, "NF_" + srcFolderId + "_WIDTH")) {
            PrefsManager.saveInternalPref(context, "NF2_" + dstFolderId + "_WIDTH", positionWidth);
        }
        if( positionHeight > -1 && PrefsManager.hasInternalPref(context, "NF_" + srcFolderId + "_HEIGHT")) {
            PrefsManager.saveInternalPref(context, "NF2_" + dstFolderId + "_HEIGHT", positionHeight);
        }
        if( positionTop > -1 && PrefsManager.hasInternalPref(context, "NF_" + srcFolderId + "_POSITION_TOP")) {
            PrefsManager.saveInternalPref(context, "NF2_" + dstFolderId + "_POSITION_TOP", positionTop);
        }
        if( positionLeft > -1 && PrefsManager.hasInternalPref(context, "NF_" + srcFolderId + "_POSITION_LEFT")) {
            PrefsManager.saveInternalPref(context, "NF2_" + dstFolderId + "_POSITION_LEFT", positionLeft);
        }

        //==== appearance settings ====
        loadSettings(context, srcFolderId);

        // The field was set by loadSettings, but it is saved only when the source key exists.
        // Otherwise the field holds a fallback taken from the "##DEFAULT##" keys or ThemeUtils,
        // and the destination keeps whatever it had.
        if(PrefsManager.hasInternalPref(context, "NF_PR_" + srcFolderId + "_CENTER_ON_SCREEN")) {
            PrefsManager.saveInternalPref(context, "NF2_PR_" + dstFolderId + "_CENTER_ON_SCREEN", centerOnScreen);
        }
        if(PrefsManager.hasInternalPref(context, "NF_PR_" + srcFolderId + "_AUTOSIZE_FOLDER")) {
            PrefsManager.saveInternalPref(context, "NF2_PR_" + dstFolderId + "_AUTOSIZE_FOLDER", autosizeFolder);
        }
        if(PrefsManager.hasInternalPref(context, "NF_PR_" + srcFolderId + "_ALPHA")) {
            PrefsManager.saveInternalPref(context, "NF2_PR_" + dstFolderId + "_ALPHA", alpha);
        }
        if(PrefsManager.hasInternalPref(context, "NF_PR_" + srcFolderId + "_BACKGROUND_COLOR")) {
            PrefsManager.saveInternalPref(context, "NF2_PR_" + dstFolderId + "_BACKGROUND_COLOR", backgroundColor);
        }
        if(PrefsManager.hasInternalPref(context, "NF_PR_" + srcFolderId + "_TITLE_BAR_COLOR")) {
            PrefsManager.saveInternalPref(context, "NF2_PR_" + dstFolderId + "_TITLE_BAR_COLOR", titleBarColor);
        }
        // Sort order and view mode go through their own PrefsManager save methods, which take the
        // full key as a suffix, instead of saveInternalPref.
        if(PrefsManager.hasInternalPref(context, "NF_PR_" + srcFolderId + "_SORTBY")) {
            PrefsManager.saveSortOrderWithSuffix(context, sortBy, "NF2_PR_" + dstFolderId + "_SORTBY");
        }
        if(PrefsManager.hasInternalPref(context, "NF_PR_" + srcFolderId + "_VIEW_AS")) {
            PrefsManager.saveViewAs(context, viewAs, "NF2_PR_" + dstFolderId + "_VIEW_AS");
        }
        // Zoom and the manual-sort flag use the plain "NF_"/"NF2_" prefix without "_PR_", both
        // when checking the source and when writing the destination.
        if(PrefsManager.hasInternalPref(context, "NF_" + srcFolderId + "_ZOOM")) {
            PrefsManager.saveInternalPref(context, "NF2_" + dstFolderId + "_ZOOM", zoom);
        }
        if(PrefsManager.hasInternalPref(context, "NF_" + srcFolderId + "_MANUAL_SORTED_ONCE")) {
            PrefsManager.saveInternalPref(context, "NF2_" + dstFolderId + "_MANUAL_SORTED_ONCE", manualSortedOnce);
        }
	}

    /**
     * Fills the static fields for one folder. Each value is read from the folder's own key, with a
     * second-level fallback where one exists.
     */
    private static void loadSettings(Context context, Integer folderId) {
        // Shared defaults come from the "##DEFAULT##" pseudo-folder under the NF2_PR_ prefix. If
        // those keys are absent, the values fall back to false or the ThemeUtils theme values.
        boolean defaultCenterOnScreen = (boolean)PrefsManager.getInternalPref(context, "NF2_PR_" + "##DEFAULT##" + "_CENTER_ON_SCREEN", false);
        boolean defaultAutosizeFolder = (boolean)PrefsManager.getInternalPref(context, "NF2_PR_" + "##DEFAULT##" + "_AUTOSIZE_FOLDER", false);
        int defaultAlpha = (int)PrefsManager.getInternalPref(context, "NF2_PR_" + "##DEFAULT##" + "_ALPHA", ThemeUtils.defaultAlpha);
        int defaultBackground = (int)PrefsManager.getInternalPref(context, "NF2_PR_" + "##DEFAULT##" + "_BACKGROUND_COLOR", ThemeUtils.defaultBackground);
        int defaultTitleBarColor = (int)PrefsManager.getInternalPref(context, "NF2_PR_" + "##DEFAULT##" + "_TITLE_BAR_COLOR", ThemeUtils.colorPrimary);

        // A folder-specific NF_PR_ value takes precedence. When it is missing, the default read
        // above is used, so a folder with no ALPHA key gets the stored default alpha, or
        // ThemeUtils.defaultAlpha.
        centerOnScreen = (boolean)PrefsManager.getInternalPref(context, "NF_PR_" + folderId + "_CENTER_ON_SCREEN", defaultCenterOnScreen);
        autosizeFolder = (boolean)PrefsManager.getInternalPref(context, "NF_PR_" + folderId + "_AUTOSIZE_FOLDER", defaultAutosizeFolder);
        alpha = (int)PrefsManager.getInternalPref(context, "NF_PR_" + folderId + "_ALPHA", defaultAlpha);
        backgroundColor = (int)PrefsManager.getInternalPref(context, "NF_PR_" + folderId + "_BACKGROUND_COLOR", defaultBackground);
        titleBarColor = (int)PrefsManager.getInternalPref(context, "NF_PR_" + folderId + "_TITLE_BAR_COLOR", defaultTitleBarColor);

        // Sort order and view mode have no explicit default here; missing keys are handled by the
        // PrefsManager readers.
        sortBy = PrefsManager.readSortOrder(context, "NF_PR_" + folderId + "_SORTBY");
		viewAs = PrefsManager.getViewAs(context, "NF_PR_" + folderId + "_VIEW_AS");

        // Zoom falls back to 100, the same value as the field's initial value.
        zoom = (int)PrefsManager.getInternalPref(context, "NF_" + folderId + "_ZOOM", 100);

        manualSortedOnce = (boolean)PrefsManager.getInternalPref(context, "NF_" + folderId + "_MANUAL_SORTED_ONCE", false);
    }
}
