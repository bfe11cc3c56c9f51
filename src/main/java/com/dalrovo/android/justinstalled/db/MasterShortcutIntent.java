/*
 * Holds a launcher shortcut stored in the master_shortcut_intents table: its name, its target
 * intent serialized as a URI string, and its icon as a byte blob or as the path of an image file.
 * Instances come from an ORMLite load, a Cursor, an existing ShortcutIntent or a shortcut-creation
 * Intent. extractAndSaveIcon moves the blob into a file through saveIconToFile, which records the
 * path. buildIntent turns the stored URI back into an Intent.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.net.URISyntaxException;

import logging.LogTags;

@DatabaseTable(tableName = "master_shortcut_intents")
public class MasterShortcutIntent implements Serializable, ShortcutIntentIntf {
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @DatabaseField(columnName = "shortcutName")
    protected String shortcutName;
    @DatabaseField(columnName = "shortcutIntentUri")
    protected String shortcutIntentUri;
    @DatabaseField(columnName = "shortcutIcon", dataType = DataType.BYTE_ARRAY)
    protected byte[] shortcutIcon;

    @DatabaseField
    protected String shortcutIconPath;
    /**
     * Not annotated, so ORMLite does not persist it; it only holds a bitmap in memory.
     */
    protected Bitmap tmpBitmap;


    public MasterShortcutIntent() {
    }

    /**
     * Parses the stored URI with flags 0, matching the toUri(0) form the Intent constructor
     * stores, and adds the name as EXTRA_SHORTCUT_NAME; a malformed URI throws URISyntaxException.
     */
    public Intent buildIntent() throws URISyntaxException  {
        Intent newIntent = Intent.parseUri(getShortcutIntentUri(),0);
        newIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        return newIntent;
    }

    /**
     * With no blob, this returns null and changes nothing. Otherwise the blob is decoded and
     * written to a file whose path becomes shortcutIconPath, and if isClean is set the blob is
     * dropped, so only the file remains.
     */
    public String extractAndSaveIcon(Context ctx, boolean isClean) {
        String filePath = null;

        byte[] b = getShortcutIcon();
        if(b != null) {
            Bitmap bitmap = AppDbUtils.decodeBitmap(b);

            filePath = saveIconToFile(ctx, bitmap);

            if(isClean) {
                setShortcutIcon(null);
            }
        }

        return filePath;
    }

    public String saveIconToFile(Context ctx, Bitmap newIcon) {
        String filePath;
        // The file goes under the master-shortcut icon category, with the shortcut name passed
        // along.
        filePath = AppDbUtils.saveIconBitmap(ctx, newIcon, AppDbUtils.IconCategory.MASTER_SHORTCUT, getShortcutName());
        setShortcutIconPath(filePath);

        Picasso.with(ctx).load("file:///" + filePath);

        return filePath;
    }

    @Override
    public void setShortcutIcon(byte[] shortcutIcon) {
        // Only null is accepted and any other array throws, so icons can be cleared here but never
        // set; new icons go through saveIconToFile.
        if( shortcutIcon != null) {
            throw new RuntimeException("Unexpected not null shortcutIcon");
        }
        this.shortcutIcon = shortcutIcon;
    }

    public Bitmap getTmpBitmap() {
        return tmpBitmap;
    }

    public void setTmpBitmap(Bitmap tmpBitmap) {
        this.tmpBitmap = tmpBitmap;
    }

    /**
     * Master shortcut icons are never tinted, and the setter below ignores its argument.
     */
    public boolean shouldTintIcon() {
        return false;
    }

    public void setShouldTintIcon(boolean shouldTintIcon) {}

    public boolean isChecked = false;
    public int count;

    /**
     * Copies the name, URI, blob and icon path of an existing ShortcutIntent; if reading the path
     * throws, the error is logged and the path stays null.
     */
    public MasterShortcutIntent(Context ctx, ShortcutIntent orphanShortcut) {
        this.shortcutIcon = orphanShortcut.shortcutIcon;
        this.shortcutIntentUri = orphanShortcut.getShortcutIntentUri();
        this.shortcutName = orphanShortcut.shortcutName;
        try {
            this.shortcutIconPath = orphanShortcut.getShortcutIconPath();
        } catch(Exception e) {
            Log.e(LogTags.TAG, "Error in MasterShortcutIntent", e);
        }
    }

    /**
     * The icon comes from EXTRA_SHORTCUT_ICON as a bitmap or, failing that, from
     * EXTRA_SHORTCUT_ICON_RESOURCE, which is resolved in the other package's resources. Any
     * exception in the icon step is logged and skipped. The target is read after the try, so an
     * Intent without EXTRA_SHORTCUT_INTENT makes this constructor throw.
     */
    public MasterShortcutIntent(Context ctx, Intent intent) {
        //fill shortcutLabel
        this.shortcutName = intent.getExtras().getString(Intent.EXTRA_SHORTCUT_NAME);

        try {
            //get shortcutIcon
            Bitmap bitmap = null;
            if (intent.hasExtra(Intent.EXTRA_SHORTCUT_ICON)) {
                bitmap = (Bitmap) intent.getExtras()
                        .get(Intent.EXTRA_SHORTCUT_ICON);

            } else if (intent.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)) {
                Intent.ShortcutIconResource iconResource;
                iconResource = (Intent.ShortcutIconResource) intent.getExtras()
                        .get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                Resources resources;
                PackageManager manager = ctx.getPackageManager();
                // An unknown package throws here, which ends the icon step without a file.
                resources = manager.getResourcesForApplication(
                        iconResource.packageName);

                int id = resources.getIdentifier(iconResource.resourceName,null, iconResource.packageName);
                Drawable d = resources.getDrawable(id);
                // Only bitmap drawables are used; any other drawable leaves bitmap null.
                if(d != null && d instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable)d).getBitmap();
                }

            }

            saveIconToFile(ctx, bitmap);
        } catch (Exception e2) {
            Log.d(LogTags.TAG, String.format("ShortcutIntent.ShortcutIntent: icon"));
        }

        // get shortcutIntent
        this.shortcutIntentUri = ((Intent) intent.getExtras()
                .get(Intent.EXTRA_SHORTCUT_INTENT))
                .toUri(0);

    }
    public MasterShortcutIntent(byte[] shortcutIcon, String shortcutIntentUri, String shortcutLabel) {
        this.shortcutIcon = shortcutIcon;
        this.shortcutIntentUri = shortcutIntentUri;
        this.shortcutName = shortcutLabel;
        this.shortcutIconPath = shortcutIconPath;
    }

    /**
     * Columns are looked up by name and a missing one throws IllegalArgumentException; the blob is
     * not read, so only the file path carries the icon.
     */
    public MasterShortcutIntent(Cursor installedApp){
        this.id = installedApp.getInt(installedApp.getColumnIndexOrThrow (  "id"));
        this.shortcutName = installedApp.getString(installedApp.getColumnIndexOrThrow("shortcutName"));
        this.shortcutIntentUri = installedApp.getString(installedApp.getColumnIndexOrThrow("shortcutIntentUri"));
        this.shortcutIconPath = installedApp.getString(installedApp.getColumnIndexOrThrow("shortcutIconPath"));
    }

    public byte[] getShortcutIcon() {
        return shortcutIcon;
    }

    public String getShortcutIconPath() {
        return shortcutIconPath;
    }

    public void setShortcutIconPath(String shortcutIconPath) {
        this.shortcutIconPath = shortcutIconPath;
    }

    public String getShortcutIntentUri() {
        return shortcutIntentUri;
    }

    public void setShortcutIntentUri(String shortcutIntentUri) {
        this.shortcutIntentUri = shortcutIntentUri;
    }

    public String getShortcutName() {
        return shortcutName;
    }

    public void setShortcutName(String shortcutName) {
        this.shortcutName = shortcutName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
