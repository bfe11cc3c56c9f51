/*
 * Builds a Serializable snapshot of one installed app holding its component name, label, hidden
 * flag and, optionally, its icon. With images on and no target directory, the icon is embedded as
 * the string returned by exportIcon. With a directory, the icon file is copied into it and only
 * the file's name is kept, so the copy is referenced relative to that directory.
 */
package com.dalrovo.android.justinstalled.databridge;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import logging.LogTags;

class InstalledAppInfoDto implements Serializable {
    public String icon;
    public String label;
    public String componentName;
    public boolean hidden;

    public String iconPath;

    public static InstalledAppInfoDto fromInstalledAppInfo(Context context, InstalledAppInfo installedAppInfo, boolean withImages, File subPathName) {
        InstalledAppInfoDto dto = new InstalledAppInfoDto();
        // ComponentName.flattenToString joins package and class into one string in package/class
        // form, so the package and activity travel as a single field.
        dto.componentName = (new ComponentName(
                installedAppInfo.getPackageName(),
                AppUtils.firstNonEmpty(installedAppInfo.getActivityName(), "###"))).flattenToString();
        dto.label = installedAppInfo.getAppName();
        dto.hidden = installedAppInfo.isHidden();
        // With a null directory the inline export is used, and iconPath stays null.
        if (withImages && (subPathName == null)) {
            dto.icon = installedAppInfo.exportIcon();
        } else if (withImages && (subPathName != null) && !(AppUtils.isNullOrEmpty(installedAppInfo.getAppIconPath()))) {
            try {
                File sourceFile = new File(installedAppInfo.getAppIconPath());
                File targetFile = new File(subPathName, sourceFile.getName());
                AppUtils.copyDirectory(sourceFile, targetFile);
                dto.iconPath = sourceFile.getName();
            } catch (IOException e) {
                // A failed copy is only logged, and the DTO is still returned without an icon.
                Log.e(LogTags.TAG, "Error in fromInstalledAppInfo, skipped icon " + installedAppInfo.getAppName(), e);
            }
        }

        return dto;
    }
}
