/*
 * Maps known Android system and vendor package names to category keys such as TOOLS or
 * PHOTOGRAPHY, and turns a matched key into a pair of key and display name. The constructor fills
 * a per-instance HashMap with fixed entries. getCategory only reads that map, so every instance
 * holds the same table, and a lookup for a package not in it yields null.
 */
package com.dalrovo.android.justinstalled.utils;

import java.util.HashMap;

public class PackageCategoryMap {

    /**
     * Keys are exact package names with no prefix or pattern matching, so com.android.camera and
     * com.android.camera2 each need their own entry.
     */
    private HashMap<String, String> categories = new HashMap<String, String>();
    public PackageCategoryMap() {
        // Stock Android package entries; a later put for the same key replaces an earlier one.
        categories.put("com.android.backupconfirm", "TOOLS");
        categories.put("com.android.bluetooth", "COMMUNICATION");
        categories.put("com.android.browser", "COMMUNICATION");
        categories.put("com.android.calculator2", "PRODUCTIVITY");
        categories.put("com.android.calendar", "PRODUCTIVITY");
        categories.put("com.android.camera", "PHOTOGRAPHY");
        categories.put("com.android.camera2", "PHOTOGRAPHY");
        categories.put("com.android.contacts", "PRODUCTIVITY");
        categories.put("com.android.deskclock", "PRODUCTIVITY");
        categories.put("com.android.dialer", "COMMUNICATION");
        categories.put("com.android.dreams.phototable", "PHOTOGRAPHY");
        categories.put("com.android.documentsui", "TOOLS");
        categories.put("com.android.email", "COMMUNICATION");
        categories.put("com.android.exchange", "COMMUNICATION");
        categories.put("com.android.gallery", "PHOTOGRAPHY");
        categories.put("com.android.htmlviewer", "COMMUNICATION");
        categories.put("com.android.launcher", "TOOLS");
        categories.put("com.android.messaging", "COMMUNICATION");
        categories.put("com.android.mms", "COMMUNICATION");
        categories.put("com.android.music", "MUSIC_AND_AUDIO");
        categories.put("com.android.musicfx", "MUSIC_AND_AUDIO");
        categories.put("com.android.musicvis", "MUSIC_AND_AUDIO");
        categories.put("com.android.onetimeinitializer", "TOOLS");
        categories.put("com.android.packageinstaller", "TOOLS");
        categories.put("com.android.phone", "COMMUNICATION");
        categories.put("com.android.providers.downloads", "COMMUNICATION");
        categories.put("com.android.providers.downloads.ui", "COMMUNICATION");
        categories.put("com.android.providers.settings", "TOOLS");
        categories.put("com.android.providers.userdictionary", "TOOLS");
        categories.put("com.android.settings", "TOOLS");
        categories.put("com.android.sharedstoragebackup", "TOOLS");
        categories.put("com.android.soundrecorder", "MUSIC_AND_AUDIO");
        categories.put("com.android.systemui", "TOOLS");
        categories.put("com.android.vending", "TOOLS");
        categories.put("com.android.videoeditor", "MEDIA_AND_VIDEO");
        categories.put("com.android.voicedialer", "TOOLS");
        categories.put("com.android.vpndialogs", "COMMUNICATION");
        categories.put("com.android.wallpaper", "TOOLS");
        categories.put("com.cyanogenmod.filemanager", "TOOLS");
        categories.put("com.google.android.music", "MUSIC_AND_AUDIO");
        categories.put("com.google.android.videos", "MEDIA_AND_VIDEO");
        categories.put("com.google.android.youtube", "MEDIA_AND_VIDEO");
        categories.put("com.samsung.android.bixby.agent", "TOOLS");
        categories.put("com.samsung.android.themestore", "PERSONALIZATION");
        categories.put("com.samsung.android.contacts", "COMMUNICATION");
        categories.put("com.samsung.android.calendar", "PRODUCTIVITY");
        categories.put("com.samsung.android.messaging", "COMMUNICATION");
        categories.put("com.samsung.android.dialer", "COMMUNICATION");
        categories.put("com.samsung.android.game.gamehome", "TOOLS");
        categories.put("com.sec.android.gallery3d", "PHOTOGRAPHY");
        categories.put("com.sec.android.app.camera", "PHOTOGRAPHY");
        categories.put("com.samsung.android.weather", "WEATHER");
        categories.put("com.samsung.knox.securefolder", "TOOLS");
        categories.put("com.sec.android.app.samsungapps", "TOOLS");
        categories.put("com.samsung.android.app.routines", "PERSONALIZATION");
        categories.put("com.samsung.android.spay", "FINANCE");
        categories.put("com.samsung.android.shealthmonitor", "MEDICAL");
        categories.put("com.samsung.android.app.notes", "PRODUCTIVITY");
        categories.put("com.sec.android.app.music", "MUSIC_AND_AUDIO");
        // This second put for com.samsung.android.bixby.agent replaces the TOOLS entry above, so
        // lookups for it return PRODUCTIVITY.
        categories.put("com.samsung.android.bixby.agent", "PRODUCTIVITY");
        categories.put("com.samsung.android.arzone", "PERSONALIZATION");

        // Google-namespaced counterparts of the stock documents and clock packages; this clock
        // maps to TOOLS while com.android.deskclock maps to PRODUCTIVITY.
        categories.put("com.google.android.documentsui","TOOLS");
        categories.put("com.google.android.deskclock","TOOLS");

        categories.put("com.android.stk","TOOLS");


    }

    /**
     * Returns a two-element array: the category key, then whatever AppSettings.categoryNames gives
     * for that key. For com.android.camera this is {"PHOTOGRAPHY", its display name}. Returns null
     * when the package has no entry, so callers must check before indexing.
     */
    public String[] getCategory(String packageName) {
        // A key that is present but holds a null value also falls through to the null return.
        if (categories.containsKey(packageName) && categories.get(packageName) != null)
            return new String[]{
                categories.get(packageName),
                AppSettings.categoryNames.getProperty(categories.get(packageName))
            };

        return null;
    }
}
