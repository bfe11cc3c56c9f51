package com.dalrovo.android.justinstalled.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import logging.LogTags;

/**
 * Text helpers for matching and highlighting, small number helpers, and the bundled category
 * icons. The checks shared with AppUtils are answered by AppUtils.
 */
public abstract class StringUtils2 {

    /**
     * Folder of the bundled category icons in the assets.
     */
    public static final String CAT_ICONS_DIR = "cat_icons/default";

    public static boolean isNullOrEmpty(String s) {
        return AppUtils.isNullOrEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return AppUtils.isNotEmpty(s);
    }

    public static boolean equals(String s1, String s2) {
        return AppUtils.equals(s1, s2);
    }

    public static String firstNonEmpty(String value, String fallback) {
        return AppUtils.firstNonEmpty(value, fallback);
    }

    /**
     * Null-safe comparison of two ids.
     */
    public static boolean equalsInteger(Integer i1, Integer i2) {
        if (i1 == null) {
            return i2 == null;
        }
        return i1.equals(i2);
    }

    /**
     * Finds query in text with blanks left out on both sides and returns the position, in the
     * original text, of the first matched character, or of the last one when lastChar is set.
     * For example "GOOGLE MAPS" and "EMA" give 5, and 7 for the last character. Returns -1 when
     * there is no match.
     */
    public static int indexOfIgnoringSpaces(String text, String query, boolean lastChar) {
        String needle = query.replace(" ", "");
        StringBuilder collapsed = new StringBuilder();
        int[] positions = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') {
                positions[collapsed.length()] = i;
                collapsed.append(text.charAt(i));
            }
        }
        int idx = collapsed.indexOf(needle);
        if (idx < 0 || needle.length() == 0) {
            return -1;
        }
        return lastChar ? positions[idx + needle.length() - 1] : positions[idx];
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The activities that handle intent, without the one named excludedClass (a null name leaves
     * out nothing).
     */
    public static List<ResolveInfo> queryFilteredActivities(Context context, Intent intent, String excludedClass) {
        List<ResolveInfo> result = new ArrayList<>();
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : activities) {
            if (excludedClass != null && excludedClass.equals(resolveInfo.activityInfo.name)) {
                continue;
            }
            result.add(resolveInfo);
        }
        return result;
    }

    public static boolean isOreoOrLater() {
        return AppUtils.isOreoOrLater();
    }

    public static String getZoomLevelName(Context context, int zoom) {
        return AppUtils.getZoomLevelName(context, zoom);
    }

    public static byte[] getDefaultCatIconBytes(Context context, String category) {
        return AppUtils.getDefaultCatIconBytes(context, category);
    }

    public static void copyFile(File src, File dst) throws FileNotFoundException {
        AppUtils.copyFile(src, dst);
    }

    public static Bitmap fetchWebsiteIcon(Context context, String url) {
        return AppUtils.fetchWebsiteIcon(context, url);
    }

    public static Intent createShortcutIntent(Context context, String url) {
        return AppUtils.createShortcutIntent(context, url);
    }

    public static String buildReadableExportPath(Context context, String path) {
        return AppUtils.buildReadableExportPath(context, path);
    }

    public static List<Intent> buildChooserIntents(Context context, Intent intent, String excludedClass) {
        return AppUtils.buildChooserIntents(context, intent, excludedClass);
    }

    /**
     * Asset paths of the bundled category icons, such as "cat_icons/default/games.png"; with
     * fullPath false only the file names are returned. An unreadable folder gives an empty list.
     */
    public static List<String> getCatIcons(Context context, boolean fullPath) {
        List<String> icons = new ArrayList<>();
        try {
            String[] names = context.getAssets().list(CAT_ICONS_DIR);
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    icons.add(fullPath ? CAT_ICONS_DIR + "/" + name : name);
                }
            }
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error in getCatIcons", e);
        }
        return icons;
    }

    /**
     * Decodes a category icon given by its asset path as returned by getCatIcons; the "#__#"
     * marker of the entry, if any, is dropped first. Returns null when the asset cannot be read.
     */
    public static Bitmap getSelectedCatIcon(Context context, String assetPath) {
        String path = assetPath.replace("#__#", "");
        try (InputStream is = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error in getSelectedCatIcon: " + path, e);
        }
        return null;
    }

    /**
     * Milliseconds as hours, minutes and seconds, for example 3725000 gives "01:02:05". Hours are
     * not wrapped at 24.
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * CRC32 of the text, for short stable names derived from it. A null text gives 0.
     */
    public static long computeChecksum(String text) {
        if (text == null) {
            return 0L;
        }
        CRC32 crc = new CRC32();
        crc.update(text.getBytes());
        return crc.getValue();
    }
}
