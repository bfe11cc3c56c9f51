/*
 * Serializable snapshot of one folder row for the JSON backup, built by fromFolder from a Folders
 * record or its id. id is the backup-side id that import maps to a new one, and auxkey holds a tag
 * id for TAG folders. The icon travels either inline as a string in icon or, when a work directory
 * is given, as a copied file whose name is in iconPath.
 */
package com.dalrovo.android.justinstalled.databridge;

import android.content.Context;
import android.util.Log;

import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import logging.LogTags;

public class FolderDto implements Serializable {
    /**
     * Transient, so it is not written to JSON; nothing in this class sets it.
     */
    public transient int assignedID;

    public int id;
    public int color;
    public int type;
    public int auxkey;
    public String itemLabel;
    public String icon;
    public String iconPath;

    public static FolderDto fromFolder(Context context, int id, boolean withIcons, File workDirectory) {
        return fromFolder(context, DatabaseHelper.getFolder(context, id), withIcons, workDirectory);
    }

    public static FolderDto fromFolder(Context context, Folders folder, boolean withIcons, File workDirectory) {
        FolderDto apiFolder = new FolderDto();

        apiFolder.color = folder.getFolderColor();
        apiFolder.id = folder.getId();
        apiFolder.type = folder.getType();
        apiFolder.auxkey = folder.getAuxKey();
        apiFolder.itemLabel = folder.getFolderLabel();
        // Without a work folder the icon is embedded as a string; with one, the file is copied in
        // and only its bare name kept, which import resolves inside the extracted folder. A failed
        // copy, a missing path or withIcons false leaves both fields null.
        if (withIcons && workDirectory == null ) {
            apiFolder.icon = folder.exportIconAsString();
        } else if (withIcons && workDirectory != null && !AppUtils.isNullOrEmpty(folder.getFolderIconPath())) {
            try {
                File iconFile = new File(folder.getFolderIconPath());
                AppUtils.copyDirectory(iconFile, new File(workDirectory, iconFile.getName()));
                apiFolder.iconPath = iconFile.getName();
            } catch (IOException e) {
                Log.e(LogTags.TAG, "Error in fromFolder, skipped icon " + folder.getFolderLabel(), e);
            }
        }
        return apiFolder;
    }

}
