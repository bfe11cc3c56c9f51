/*
 * Creates a folder holding the apps whose installer package matches a given vendor name, saves the
 * folder and its icon through the database helpers, and links it under the root folder.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;

import logging.LogTags;

import java.util.ArrayList;
import java.util.List;

public abstract class VendorFolderUtils {
    /**
     * With filteringApps false, nothing is created when no matching apps exist; with it true, the
     * folder is created even when empty. The folder is saved before any app is added to it, and
     * the link under the root folder is made last.
     */
    public static void createVendorFolder(@NonNull Context ctx, @NonNull String folderName, @NonNull Bitmap iconRes, @NonNull String vendorName, boolean filteringApps) {
        List<InstalledAppInfo> vendorAppsList  = loadAppsByVendor(ctx, vendorName);
        if (filteringApps || vendorAppsList.size() > 0) {
            Folders vendorFolder = new Folders();
            vendorFolder.setFolderLabel(folderName);
            vendorFolder.setFolderIconPath(
                    AppDbUtils.saveIconBitmap(
                            ctx,
                            iconRes,
                            AppDbUtils.IconCategory.FOLDER,
                            ""
                    )
            );
            DatabaseHelper.createFolder(ctx, vendorFolder);
            for (InstalledAppInfo appInfo : vendorAppsList) {
                vendorFolder.addApp(ctx, appInfo.getId());
            }
            DatabaseHelper.createFolderItem(ctx, new FolderItems(Folders.getRoot(ctx, true), vendorFolder));
        }
    }

    /**
     * Any exception from the query is logged and the empty list made here is returned instead.
     */
    public static List<InstalledAppInfo> loadAppsByVendor(Context ctx, String installerPackage) {
        List<InstalledAppInfo> vendorAppsList  = new ArrayList<>();

        try {
            vendorAppsList = DatabaseHelper.getInstalledAppsByVendor(ctx, installerPackage);

        } catch(Exception e) {
            Log.e(LogTags.TAG, "Error in createSamsungAppsFolder", e);
        }
        return vendorAppsList;
    }
}
