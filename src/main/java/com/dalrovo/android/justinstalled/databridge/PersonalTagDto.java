/*
 * Turns a personal tag into a Serializable DTO carrying its id, names, flags, colour, sort index,
 * optional icon and the DTOs of its apps. The icon is handled as in InstalledAppInfoDto: it is
 * embedded as a string when no destination directory is given, or copied into the directory and
 * referenced by file name. The same withImages and destPath values are passed down to every app,
 * so tag and app icon files end up side by side in one directory.
 */
package com.dalrovo.android.justinstalled.databridge;

import android.content.Context;
import android.util.Log;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import logging.LogTags;

public class PersonalTagDto implements Serializable {
    public int id;
    public String name;
    public boolean automatic;
    public int color;
    public String icon;
    public String originalName;
    public int sortIdx;

    /**
     * Initialised here, so a tag with no apps serialises an empty collection rather than null.
     */
    public Collection<InstalledAppInfoDto> apps = new ArrayList<>();

    public String iconPath;

    public static PersonalTagDto fromPersonalTag(Context context, PersonalTags personalTag, boolean withImages, File destPath) {
        PersonalTagDto result = new PersonalTagDto();

        result.id = personalTag.getId();
        result.name = personalTag.getTagName();
        result.originalName = personalTag.getOriginalName();
        result.automatic = personalTag.isAutomatic();
        result.color = personalTag.getTagColor();
        result.sortIdx = personalTag.getSortIdx();

        if (withImages && destPath == null) {
            result.icon = personalTag.exportIcon();
        } else if (withImages && (destPath != null) && !(AppUtils.isNullOrEmpty(personalTag.getTagIconPath()))) {
            try {
                File sourceFile = new File(personalTag.getTagIconPath());
                File targetFile = new File(destPath, sourceFile.getName());
                AppUtils.copyDirectory(sourceFile, targetFile);
                result.iconPath = sourceFile.getName();
            } catch (IOException e) {
                // A copy failure drops only the tag icon, and the apps below are still converted.
                Log.e(LogTags.TAG, "Error in fromPersonalTag, skipped icon " + personalTag.getTagName(), e);
            }
        }


        // Each app returned by getActualApps is converted in the order it is returned, with the
        // same image settings as the tag.
        for(InstalledAppInfo installedAppInfo: personalTag.getActualApps(context, true)) {
            result.apps.add(InstalledAppInfoDto.fromInstalledAppInfo(context, installedAppInfo, withImages, destPath));
        }

        return result;
    }
}
