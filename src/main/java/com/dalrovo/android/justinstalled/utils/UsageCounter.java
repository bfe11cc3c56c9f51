/*
 * Keeps usage counts per tag as longs in the private "usage_count" preferences file, and uses one
 * tag to show the folder search hint once. Every method opens that file and writes with apply, and
 * isUsed treats any count above zero as used.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrovo.android.jinaFS.R;

import app.folders.NotificationHelper;
import logging.LogTags;

public abstract class UsageCounter {

    /**
     * A missing tag reads as 0. With the flag set, the count is raised and the new value returned,
     * so a stored 3 yields 4. Otherwise the stored value comes back unchanged.
     */
    public static long countUsage(Context context, String functionTag, boolean isMaxAbsoluteValue) {
        SharedPreferences prefs = context.getSharedPreferences("usage_count", Context.MODE_PRIVATE);
        long val = prefs.getLong(functionTag, 0L);
        if (isMaxAbsoluteValue) {
            SharedPreferences.Editor editor = prefs.edit();
            val++;
            editor.putLong(functionTag, val);
            editor.apply();
        }
        return val;
    }

    public static void incrementUsage(Context context, String functionTag) {
        SharedPreferences prefs = context.getSharedPreferences("usage_count", Context.MODE_PRIVATE);
        long val = prefs.getLong(functionTag, 0L);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(functionTag, val + 1);
        editor.apply();
    }

    /**
     * Writes exactly 1 whatever was stored before, so a count of 5 drops to 1 while isUsed stays
     * true.
     */
    public static void markUsed(Context context, String functionTag) {
        SharedPreferences prefs = context.getSharedPreferences("usage_count", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(functionTag, 1L);
        editor.apply();
    }

    public static void resetUsage(Context context, String functionTag) {
        SharedPreferences prefs = context.getSharedPreferences("usage_count", Context.MODE_PRIVATE);
        long val = prefs.getLong(functionTag, 0L);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(functionTag, 0L);
        editor.apply();
    }

    public static boolean isUsed(Context context, String functionTag) {
        return (countUsage(context, functionTag, false) > 0);
    }

    /**
     * The tag is marked before the message is shown. If showing it throws, the error is logged and
     * the hint still won't appear again.
     */
    public static void showFolderSearchHint(Context context) {
        try {
            if (!UsageCounter.isUsed(context, "FOLDERS_SEARCH_HINT")) {
                markUsed(context, "FOLDERS_SEARCH_HINT");
                NotificationHelper.showLightbulbMessage(context, R.string.hint_generic_title, R.string.hint_folder_search, 1500L);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showHintFabSearch", e);
        }
    }

}
