/*
 * Holds one launcher shortcut as an ORMLite row in table shortcut_intents: its name, its target
 * intent kept as a URI string, its icon kept as a file path (with a legacy byte column), its
 * parent folder id, sort index and tint flag. The constructors fill it from a shortcut-creation
 * result intent, a settings registry entry, a master shortcut, a Cursor row or raw values. Icons
 * reach disk through saveIconToFile, which names the file after the shortcut and records the
 * returned path, so the name must be set first. buildIntent parses the URI back, and getType
 * inspects the result for FolderActivity targets.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dalrovo.android.justinstalled.FolderActivity;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.squareup.picasso.Picasso;

import java.io.Serializable;

import app.folders.SettingsShortcutRegistry;
import logging.LogTags;

@DatabaseTable(tableName = "shortcut_intents")
public class ShortcutIntent implements Serializable, ShortcutIntentIntf {

    /**
     * With allowGeneratedIdInsert, an id set beforehand is kept on insert, while a null id is
     * generated by the database.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @DatabaseField(columnName="shortcutName")
    protected String shortcutName;
    /**
     * This field and isChecked carry no DatabaseField annotation, so they exist only in memory and
     * are never stored.
     */
    public int count;

    public boolean isChecked = false;

    @DatabaseField(columnName="shortcutIntentUri")
    protected String shortcutIntentUri;

    /**
     * Text folder column, filled only by the Cursor and raw constructors and the setter; the other
     * constructors use parentFolderId instead.
     */
    @DatabaseField(columnName="parentFolder")
    protected String parentFolder;

    @DatabaseField(columnName="shouldTintIcon")
    protected boolean shouldTintIcon;

    /**
     * Reads the icon from the file at shortcutIconPath, not from the shortcutIcon bytes, then
     * encodes it as Base64.
     */
    public String exportIconAsString()
    {
        Bitmap iconBM = BitmapFactory.decodeFile(getShortcutIconPath());
        return AppDbUtils.bitmapToBase64(iconBM);
    }

    /**
     * Legacy blob column: setShortcutIcon accepts only null, so bytes enter only through the raw
     * constructor or a loaded row, and extractAndSaveIcon moves them to a file.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY, columnName="shortcutIcon")
    protected byte[] shortcutIcon;

    @DatabaseField(columnName="parentFolderId")
    protected Integer parentFolderId;

    @DatabaseField
    protected String shortcutIconPath;

    /**
     * Position within the parent folder; left null by the two Context constructors that build from
     * an intent or a settings entry.
     */
    @DatabaseField(columnName="sortIdx")
    private Integer sortIdx;

    public ShortcutIntent() {
    }

    /**
     * Assumes intent.getExtras() is non-null, since the name is read from it before any check.
     * sortIdx is not set here.
     */
    public ShortcutIntent(Context ctx, Intent intent, Integer parentFolder) {
        Intent resultIntent = intent;
        shortcutName = resultIntent.getExtras().getString(Intent.EXTRA_SHORTCUT_NAME);

        try {
            Bitmap decodedIcon = null;
            // A bitmap extra wins over an icon resource; if neither is present, no icon file is
            // written and shortcutIconPath stays null.
            if (resultIntent.hasExtra(Intent.EXTRA_SHORTCUT_ICON)) {
                decodedIcon = (Bitmap) resultIntent.getExtras().get(Intent.EXTRA_SHORTCUT_ICON);
            } else if (resultIntent.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)) {
                Intent.ShortcutIconResource siRes = (Intent.ShortcutIconResource) resultIntent.getExtras().get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                PackageManager packageManager = ctx.getPackageManager();
                Resources resources = packageManager.getResourcesForApplication(siRes.packageName);
                // With a null type, resourceName must be a full "package:type/name" identifier; an
                // unknown name yields 0, and getDrawable(0) throws, which the catch below absorbs.
                int id = resources.getIdentifier(siRes.resourceName, null, siRes.packageName);
                Resources themeResources = packageManager.getResourcesForApplication(siRes.packageName);
                Drawable iconDrawable = themeResources.getDrawable(id);
                if (iconDrawable != null) {
                    decodedIcon = AppDbUtils.getBitmapFromDrawable(ctx, iconDrawable);
                }
            }

            if (decodedIcon!=null) {
                saveIconToFile(ctx, decodedIcon);
            }
        } catch (Exception e) {
            Log.d(LogTags.TAG, String.format("ShortcutIntent.ShortcutIntent: icon"));
        }
        // Without this extra the URI stays null, and buildIntent later returns null.
        if (resultIntent.hasExtra(Intent.EXTRA_SHORTCUT_INTENT)) {
            Intent shortcutIntent = (Intent) resultIntent.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
            shortcutIntentUri = shortcutIntent.toUri(0);
        }
        this.parentFolderId = parentFolder;
    }

    /**
     * A null id counts as 0. For example, 5 looks up tag folder 5, and -3 looks up folder id 0 of
     * type decode(3). Nothing is added to the database when the folder is missing.
     */
    public Folders legacyParentFolderToParent(Context context) {
        int parentId = (parentFolderId == null) ? 0 : parentFolderId;
        Folders topFolder;
        // non-negative ids are tag ids, negative ids encode the folder type
        if (parentId>=0) {
            topFolder = DatabaseHelper.findFolder(context, parentId, Folders.FOLDER_TYPE.TAG, false);
        } else {
            topFolder = DatabaseHelper.findFolder(context, 0, Folders.FOLDER_TYPE.decode(-parentId), false);
        }
        return topFolder;
    }

    public static Folders legacyToFolder(Context ctx, Intent intent) {
        return legacyToFolder(ctx, intent, true);
    }

    /**
     * Reads the "tag_id" and "type" extras, both defaulting to 0. Any exception is logged and null
     * is returned.
     */
    public static Folders legacyToFolder(Context ctx, Intent intent, boolean addToDb) {
        try {
            int tagId = intent.getIntExtra("tag_id", 0);
            int iType = intent.getIntExtra("type", 0);
            Folders.FOLDER_TYPE folderType = Folders.FOLDER_TYPE.decode(iType);
            return DatabaseHelper.findFolder(ctx, tagId,folderType, addToDb);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in legacyToFolder", e);
        }
        return null;
    }

    /**
     * Returns OTHER unless the stored intent targets FolderActivity and carries a "type" extra. An
     * unparsable URI also gives OTHER, because buildIntent returns null.
     */
    public ShortcutUtils.FolderType getType() {
        ShortcutUtils.FolderType ftype = ShortcutUtils.FolderType.OTHER;
        Intent intent = buildIntent();
        if ((intent!=null)&&(intent.getComponent()!=null))
        {
            if (StringUtils2.equals(FolderActivity.class.getName(), intent.getComponent().getClassName())) {
                if (intent.hasExtra("type")) {
                    int type = intent.getIntExtra("type", -1);
                    ftype = ShortcutUtils.FolderType.fromCode(type);
                }
            }
        }
        return ftype;
    }

    /**
     * The label and icon come from this app's own resources. shouldTintIcon is set after the try
     * block, so it is true even when loading the icon fails.
     */
    public ShortcutIntent(Context ctx, SettingsShortcutRegistry.SettingsShortcutEntry e, Integer parentFolder) {
        try {
            this.shortcutName = ctx.getString(e.labelResId);
            Intent intent = e.createIntent();
            this.shortcutIntentUri = intent.toUri(0);
            PackageManager packageManager = ctx.getPackageManager();
            Bitmap decodedIcon = AppDbUtils.getBitmapFromDrawable(ctx, ctx.getResources().getDrawable(e.iconResId));

            saveIconToFile(ctx, decodedIcon);
        } catch (Exception ex) {
            Log.d(LogTags.TAG, String.format("ShortcutIntent.ShortcutIntent: icon"));
        }
        this.parentFolderId = parentFolder;
        this.shouldTintIcon = true;
    }

    /**
     * Shares the master's icon path instead of writing a new file. The sort index is one past the
     * folder's current maximum, so a maximum of 4 gives 5 and the item lands last.
     */
    public ShortcutIntent(Context ctx, MasterShortcutIntent masterIntent, Integer parentFolderId) {
        this.shortcutName = masterIntent.getShortcutName();
        this.shortcutIconPath = masterIntent.getShortcutIconPath();
        this.shortcutIntentUri = masterIntent.getShortcutIntentUri();
        this.parentFolderId = parentFolderId;
        this.sortIdx = DatabaseHelper.getMaxFolderItemsSortIdx(ctx, parentFolderId) + 1;
    }

    /**
     * Column names must match the DatabaseField names; getColumnIndexOrThrow throws
     * IllegalArgumentException when one is absent. shouldTintIcon and shortcutIcon are not read,
     * so shouldTintIcon stays false.
     */
    public ShortcutIntent(Cursor cur) {
        this.id = cur.getInt(cur.getColumnIndexOrThrow("id"));
        this.shortcutName = cur.getString(cur.getColumnIndexOrThrow("shortcutName"));
        this.shortcutIntentUri = cur.getString(cur.getColumnIndexOrThrow("shortcutIntentUri"));
        this.parentFolder = cur.getString(cur.getColumnIndexOrThrow("parentFolder"));
        this.parentFolderId = cur.getInt(cur.getColumnIndexOrThrow("parentFolderId"));
        this.shortcutIconPath = cur.getString(cur.getColumnIndexOrThrow("shortcutIconPath"));
        this.sortIdx = cur.getInt(cur.getColumnIndexOrThrow("sortIdx"));
    }

    /**
     * id stays null here, so ORMLite assigns it on insert; shouldTintIcon stays false.
     */
    public ShortcutIntent(byte[] shortcutIcon, String shortcutIntentUri, String shortcutName, String parentFolder, String shortcutIconPath, int sortIdx, int parentFolderId) {
        this.shortcutIcon = shortcutIcon;
        this.shortcutIntentUri = shortcutIntentUri;
        this.shortcutName = shortcutName;
        this.parentFolder = parentFolder;
        this.parentFolderId = parentFolderId;
        this.shortcutIconPath = shortcutIconPath;
        this.sortIdx = sortIdx;
    }

    @Override
    public Intent buildIntent() {
        // result is not used; a missing uri fails in parseUri and is logged below
        StringUtils2.isNullOrEmpty(shortcutIntentUri);
        try {
            // Reverses the toUri(0) used by the constructors. Every exception is caught, so
            // callers see null rather than the URISyntaxException the interface declares.
            return Intent.parseUri(getShortcutIntentUri(), 0);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in buildIntent: " + shortcutIntentUri, e);
            return null;
        }
    }

    @Override
    public String toString() {
        return getShortcutName();
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public Integer getParentFolderId() {
        return parentFolderId;
    }

    public byte[] getShortcutIcon() {
        return shortcutIcon;
    }

    public String getShortcutIconPath() {
        return shortcutIconPath;
    }

    public String getShortcutIntentUri() {
        return shortcutIntentUri;
    }

    public String getShortcutName() {
        return shortcutName;
    }

    public Integer getSortIdx() {
        return sortIdx;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setParentFolderId(Integer parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    /**
     * This setter can only clear the legacy bytes; any non-null array throws.
     */
    public void setShortcutIcon(byte[] shortcutIcon) {
        if (shortcutIcon != null) {
            throw new RuntimeException("Unexpected not null shortcutIcon");
        }
        this.shortcutIcon = shortcutIcon;
    }

    public void setShortcutIntentUri(String shortcutIntentUri) {
        this.shortcutIntentUri = shortcutIntentUri;
    }

    public void setShortcutName(String shortcutName) {
        this.shortcutName = shortcutName;
    }

    public void setSortIdx(Integer sortIdx) {
        this.sortIdx = sortIdx;
    }

    /**
     * Returns the new file path, or null when there are no legacy bytes. Clearing them changes
     * only this object; nothing here writes the row back.
     */
    public String extractAndSaveIcon(Context ctx, boolean removeIcon)
    {
        String res = null;
        byte[] iconByte = getShortcutIcon();
        if (iconByte!=null) {
            Bitmap bm = AppDbUtils.decodeBitmap(iconByte);
            res = saveIconToFile(ctx, bm);
            if (removeIcon) {
                setShortcutIcon(null);
            }
        }
        return res;
    }

    @Override
    public String saveIconToFile(Context ctx, Bitmap decodedIcon) {
        // The file is named from the shortcut name, so two shortcuts with the same name under the
        // SHORTCUT category map to the same saveIconBitmap call arguments.
        String res = AppDbUtils.saveIconBitmap(ctx, decodedIcon, AppDbUtils.IconCategory.SHORTCUT, getShortcutName());
        setShortcutIconPath(res);
        // Drops Picasso's cached image for that file URI, so an overwritten file is reloaded
        // rather than served stale.
        Picasso.with(ctx).invalidate("file:///"+res);
        return res;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean shouldTintIcon() {
        return shouldTintIcon;
    }

    public void setShouldTintIcon(boolean shouldTintIcon) {
        this.shouldTintIcon = shouldTintIcon;
    }

    /**
     * In-memory bitmap with no DatabaseField annotation, so it is never stored.
     */
    protected Bitmap tmpBitmap;
    public Bitmap getTmpBitmap() {
        return tmpBitmap;
    }

    public void setTmpBitmap(Bitmap tmpBitmap) {
        this.tmpBitmap = tmpBitmap;
    }

    public void setShortcutIconPath(String shortcutIconPath) {
        this.shortcutIconPath = shortcutIconPath;
    }
}
