package com.dalrovo.android.justinstalled.dto;

import android.content.Context;
import android.graphics.Color;

import com.dalrovo.android.justinstalled.utils.ThemeUtils;

public abstract class FolderSettings2 {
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
        int positionWidth = (Integer)PrefsManager.getPreference(context, "NF_" + srcFolderId + "_WIDTH", -1);
        int positionHeight = (Integer)PrefsManager.getPreference(context, "NF_" + srcFolderId + "_HEIGHT", -1);
        int positionTop = (Integer)PrefsManager.getPreference(context, "NF_" + srcFolderId + "_POSITION_TOP", -1);
        int positionLeft = (Integer)PrefsManager.getPreference(context, "NF_" + srcFolderId + "_POSITION_LEFT", -1);
        if( positionWidth > -1 && PrefsManager.hasPreference(context, "NF_" + srcFolderId + "_WIDTH")) {
            PrefsManager.setPreference(context, "NF2_" + dstFolderId + "_WIDTH", positionWidth);
        }
        if( positionHeight > -1 && PrefsManager.hasPreference(context, "NF_" + srcFolderId + "_HEIGHT")) {
            PrefsManager.setPreference(context, "NF2_" + dstFolderId + "_HEIGHT", positionHeight);
        }
        if( positionTop > -1 && PrefsManager.hasPreference(context, "NF_" + srcFolderId + "_POSITION_TOP")) {
            PrefsManager.setPreference(context, "NF2_" + dstFolderId + "_POSITION_TOP", positionTop);
        }
        if( positionLeft > -1 && PrefsManager.hasPreference(context, "NF_" + srcFolderId + "_POSITION_LEFT")) {
            PrefsManager.setPreference(context, "NF2_" + dstFolderId + "_POSITION_LEFT", positionLeft);
        }

        //==== appearance settings ====
        loadSettings(context, srcFolderId);

        if(PrefsManager.hasPreference(context, "NF_PR_" + srcFolderId + "_CENTER_ON_SCREEN")) {
            PrefsManager.setPreference(context, "NF2_PR_" + dstFolderId + "_CENTER_ON_SCREEN", centerOnScreen);
        }
        if(PrefsManager.hasPreference(context, "NF_PR_" + srcFolderId + "_AUTOSIZE_FOLDER")) {
            PrefsManager.setPreference(context, "NF2_PR_" + dstFolderId + "_AUTOSIZE_FOLDER", autosizeFolder);
        }
        if(PrefsManager.hasPreference(context, "NF_PR_" + srcFolderId + "_ALPHA")) {
            PrefsManager.setPreference(context, "NF2_PR_" + dstFolderId + "_ALPHA", alpha);
        }
        if(PrefsManager.hasPreference(context, "NF_PR_" + srcFolderId + "_BACKGROUND_COLOR")) {
            PrefsManager.setPreference(context, "NF2_PR_" + dstFolderId + "_BACKGROUND_COLOR", backgroundColor);
        }
        if(PrefsManager.hasPreference(context, "NF_PR_" + srcFolderId + "_TITLE_BAR_COLOR")) {
            PrefsManager.setPreference(context, "NF2_PR_" + dstFolderId + "_TITLE_BAR_COLOR", titleBarColor);
        }
        if(PrefsManager.hasPreference(context, "NF_PR_" + srcFolderId + "_SORTBY")) {
            PrefsManager.setPreference(context, "NF2_PR_" + dstFolderId + "_SORTBY", sortBy);
        }
        if(PrefsManager.hasPreference(context, "NF_PR_" + srcFolderId + "_VIEW_AS")) {
            PrefsManager.setPreference(context, "NF2_PR_" + dstFolderId + "_VIEW_AS", viewAs);
        }
        if(PrefsManager.hasPreference(context, "NF_PR_" + srcFolderId + "_ZOOM")) {
            PrefsManager.setPreference(context, "NF2_PR_" + dstFolderId + "_ZOOM", zoom);
        }
        if(PrefsManager.hasPreference(context, "NF_PR_" + srcFolderId + "_MANUAL_SORTED_ONCE")) {
            PrefsManager.setPreference(context, "NF2_PR_" + dstFolderId + "_MANUAL_SORTED_ONCE", manualSortedOnce);
        }
	}

    private static void loadSettings(Context context, Integer folderId) {
        boolean defaultCenterOnScreen = (boolean)PrefsManager.getPreference(context, "NF2_PR_" + "##DEFAULT##" + "_CENTER_ON_SCREEN", false);
        boolean defaultAutosizeFolder = (boolean)PrefsManager.getPreference(context, "NF2_PR_" + "##DEFAULT##" + "_AUTOSIZE_FOLDER", false);
        int defaultAlpha = (int)PrefsManager.getPreference(context, "NF2_PR_" + "##DEFAULT##" + "_ALPHA", ThemeUtils.defaultAlpha);
        int defaultBackground = (int)PrefsManager.getPreference(context, "NF2_PR_" + "##DEFAULT##" + "_BACKGROUND_COLOR", ThemeUtils.defaultBackground);
        int defaultTitleBarColor = (int)PrefsManager.getPreference(context, "NF2_PR_" + "##DEFAULT##" + "_TITLE_BAR_COLOR", ThemeUtils.colorPrimary);

        centerOnScreen = (boolean)PrefsManager.getPreference(context, "NF_PR_" + folderId + "_CENTER_ON_SCREEN", defaultCenterOnScreen);
        autosizeFolder = (boolean)PrefsManager.getPreference(context, "NF_PR_" + folderId + "_AUTOSIZE_FOLDER", defaultAutosizeFolder);
        alpha = (int)PrefsManager.getPreference(context, "NF_PR_" + folderId + "_ALPHA", defaultAlpha);
        backgroundColor = (int)PrefsManager.getPreference(context, "NF_PR_" + folderId + "_BACKGROUND_COLOR", defaultBackground);
        titleBarColor = (int)PrefsManager.getPreference(context, "NF_PR_" + folderId + "_TITLE_BAR_COLOR", defaultTitleBarColor);

        sortBy = PrefsManager.getSortOrder(context, "NF_PR_" + folderId + "_SORTBY");
		viewAs = PrefsManager.getViewMode(context, "NF_PR_" + folderId + "_VIEW_AS");

        zoom = (int)PrefsManager.getPreference(context, "NF_" + folderId + "_ZOOM", 100);

        manualSortedOnce = (boolean)PrefsManager.getPreference(context, "NF_" + folderId + "_MANUAL_SORTED_ONCE", false);
    }
}
