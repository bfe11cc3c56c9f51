/*
 * Serializable form of one folder item: type, parent folder id, key, label, flags, sort index and
 * an absoluteId whose meaning depends on the type, a flattened component name for apps, the intent
 * URI for shortcuts and the folder key for folders. fromFolderItem reads the linked app, shortcut
 * or folder row to fill these and returns null for an app item whose app row is gone. Shortcut
 * icons follow the same inline-or-file rule as folder icons.
 */
package com.dalrovo.android.justinstalled.databridge;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import logging.LogTags;

public class FolderItemDto implements Serializable {
    public int type;
    public int parentId;
    public String itemKey;
    public int origID;
    public String itemLabel;
    public String absoluteId;
    public String icon;
    /**
     * The fo_ fields copy the target folder's color, type and aux key for folder entries;
     * importJSONFolderItem does not read them.
     */
    public int fo_auxkey;
    public String iconPath;
    public int fo_type;
    public int fo_color;
    public boolean separator;
    public boolean hidden;
    public int sortIdx;

    public static FolderItemDto fromFolderItem(Context context, FolderItems folderItem, boolean withIcons, File workDirectory) {
        FolderItemDto folderItemDto = new FolderItemDto();
        folderItemDto.type = folderItem.getType();
        folderItemDto.origID = folderItem.getOrigId();
        switch (folderItem.getTypeAsEnum()) {
            case APP:
                InstalledAppInfo installedAppInfo = DatabaseHelper.getInstalledAppInfo(context, folderItem.getOrigId());
                if (installedAppInfo == null) {
                    return null;
                }
                // An empty activity name is replaced by "###" so a component name can still be
                // built; package p with no activity flattens to "p/###".
                folderItemDto.absoluteId = new ComponentName(
                        installedAppInfo.getPackageName(),
                        AppUtils.firstNonEmpty(installedAppInfo.getActivityName(), "###")).flattenToString();
                break;
            case SHORTCUT:
                ShortcutIntent shortcutIntent = DatabaseHelper.getShortcutIntent(context, folderItem.getOrigId());
                folderItemDto.absoluteId = shortcutIntent.getShortcutIntentUri();
                folderItemDto.itemLabel = shortcutIntent.getShortcutName();
                // Without a work folder the icon is embedded as a string; with one, the file is
                // copied in and only its name recorded, and a failed copy just leaves no icon.
                if (withIcons && workDirectory == null ) {
                    folderItemDto.icon = shortcutIntent.exportIconAsString();
                } else if (withIcons && workDirectory != null && !AppUtils.isNullOrEmpty(shortcutIntent.getShortcutIconPath())) {
                    try {
                        File iconFile = new File(shortcutIntent.getShortcutIconPath());
                        AppUtils.copyDirectory(iconFile, new File(workDirectory, iconFile.getName()));
                        folderItemDto.iconPath = iconFile.getName();
                    } catch (IOException e) {
                        Log.e(LogTags.TAG, "Error in fromFolderItem, skipped icon " + shortcutIntent.getShortcutName(), e);
                    }
                }
                break;
            case FOLDER:
            case LIVE_FOLDER:
                Folders destFolder = DatabaseHelper.getFolder(context, folderItem.getOrigId());
                folderItemDto.absoluteId = folderItem.getFolderKey();
                folderItemDto.fo_color = destFolder.getFolderColor();
                folderItemDto.fo_type = destFolder.getType();
                folderItemDto.fo_auxkey = destFolder.getAuxKey();
                break;
            default:
                // nop
        }
        // Parent id and key are set for every type that reaches this point, that is, all but an
        // APP item with no app row.
        folderItemDto.parentId = folderItem.getFolderId();
        folderItemDto.itemKey = folderItem.getFolderKey();
        return folderItemDto;
    }

}
