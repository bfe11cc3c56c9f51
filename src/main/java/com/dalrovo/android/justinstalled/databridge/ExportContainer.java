/*
 * Holds the snapshot written to and read from exp.json: tags with their apps, favorite component
 * names, folders and folder items as DTO collections. Export creates one with a context, icon flag
 * and work folder, calls fillAll and then toJson; import gets one from fromJson. The context, icon
 * flag and work folder are transient, so Gson skips them and a parsed container carries only the
 * four collections.
 */
package com.dalrovo.android.justinstalled.databridge;

import android.content.ComponentName;
import android.content.Context;

import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

public class ExportContainer implements Serializable {
    public Collection<PersonalTagDto> tags = new ArrayList<>();
    protected transient Context mContext;
    public Collection<ComponentName> favoriteApps = new ArrayList<>();
    public Collection<FolderDto> folders = new ArrayList<>();
    public Collection<FolderItemDto> folderItems = new ArrayList<>();
    protected transient boolean withIcons;
    protected transient File workDirectory;

    public ExportContainer(Context mContext, boolean withIcons, File workDirectory) {
        this.mContext = mContext;
        this.withIcons = withIcons;
        this.workDirectory = workDirectory;
    }

    /**
     * The context argument is not stored, so the returned container has no context.
     */
    public static ExportContainer fromJson(Context context, String json) {
        Gson gson = new Gson();
        ExportContainer ec = gson.fromJson(json, new TypeToken<ExportContainer>() {}.getType());
        return ec;
    }

    /**
     * Each fill method appends to its collection, so calling fillAll twice would duplicate every
     * entry.
     */
    public void fillAll() {
        fillTags();
        fillFavoriteApps();
        fillFolders();
        fillFolderItems();
    }

    /**
     * Only APP items in the favorites folder whose app row still exists and is flagged favorite
     * are exported, as component names.
     */
    public void fillFavoriteApps() {
        List<FolderItems> folderItems = Folders.getFavorites(mContext).getContent(mContext);
        for ( FolderItems folderItem : folderItems ) {
            if ( folderItem.getTypeAsEnum() == FolderItems.ITEM_TYPE.APP ) {
                InstalledAppInfo installedAppInfo = DatabaseHelper.getInstalledAppInfo(mContext, folderItem.getOrigId());
                if ( installedAppInfo != null && installedAppInfo.isFavorite() ) {
                    favoriteApps.add(new ComponentName(installedAppInfo.getPackageName(), installedAppInfo.getActivityName()));
                }
            }
        }
    }

    public void fillFolderItems() {
        List<FolderItems> allFolderItems = DatabaseHelper.getAllFolderItems(mContext);
        for ( FolderItems folderItem : allFolderItems ) {
            FolderItemDto folderItemDto = FolderItemDto.fromFolderItem(mContext, folderItem, this.withIcons, workDirectory);
            // An app item whose app record is gone gives no entry.
            if (folderItemDto != null) folderItems.add(folderItemDto);
        }
    }

    public void fillFolders() {
        List<Folders> allFolders = DatabaseHelper.getAllFolders(mContext, false);
        for ( Folders folder : allFolders ) {
            folders.add(FolderDto.fromFolder(mContext, folder, this.withIcons, workDirectory));
        }
    }

    public void fillTags() {
        List<PersonalTags> allTags = DatabaseHelper.getAllTags(mContext);
        for ( PersonalTags tag : allTags ) {
            tags.add(PersonalTagDto.fromPersonalTag(mContext, tag, withIcons, workDirectory));
        }
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this, new TypeToken<ExportContainer>() {}.getType());
    }
}
