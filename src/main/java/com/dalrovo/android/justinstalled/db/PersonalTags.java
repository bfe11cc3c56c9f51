/*
 * Represents a user tag (folder) of apps as an ORMLite row in personal_tags, plus in-memory state
 * used while showing it. Persisted fields are filled by ORMLite or from a raw Cursor. Unannotated
 * public fields such as the check flag, position, folder type and temporary bitmap are never
 * written to the table. buildLiveTag makes unsaved virtual folders with a label and a decoded
 * icon. Real tags find their member apps by reloading themselves through DatabaseHelper and
 * filtering the lazy link collection. Icons move from an embedded byte array or a stack of app
 * icons into a file whose path is kept in tagIconPath, then back out through getFinalIcon or
 * exportIcon.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "personal_tags")
public class PersonalTags implements Serializable {

    /**
     * Database-generated key. allowGeneratedIdInsert lets an explicit id be inserted, and the
     * field stays null on objects that were never saved, such as live tags.
     */
    @DatabaseField( allowGeneratedIdInsert = true, generatedId = true)
    private Integer id;

    @DatabaseField(columnName="tagName")
    protected String tagName;

    /**
     * The String constructor sets this to the same text as tagName, so it keeps the starting name
     * even after setTagName changes the shown one.
     */
    @DatabaseField(columnName="originalName")
    protected String originalName;

    /**
     * Icon bytes stored inside the row; extractAndSaveIcon moves them to a file.
     */
    @DatabaseField(columnName="tagIcon", dataType= DataType.BYTE_ARRAY)
    protected byte[] tagIcon;

    @DatabaseField(columnName="tagIconPath")
    protected String tagIconPath;

    /**
     * Tint applied to the default tag drawable; 0 means getFinalIcon uses the drawable untinted.
     */
    @DatabaseField(columnName="tagColor")
    protected int tagColor;

    /**
     * Sort position; -1 makes getSortIdx fall back to the id.
     */
    @DatabaseField(columnName="sortIdx")
    protected int sortIdx;

    @DatabaseField(columnName="isAutomatic")
    protected boolean isAutomatic;

    /**
     * Link rows whose tag field points here. The collection is not eager, so ORMLite reads it from
     * the database when it is iterated rather than when the tag is loaded.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "tag")
    protected ForeignCollection<InstalledAppsTags> appsTags;

    /**
     * Fields from here down carry no DatabaseField annotation, so ORMLite neither reads nor writes
     * them; they hold view and per-app state only.
     */
    public boolean isChecked = false;
    public int actualPos = 0;

    /**
     * Defaults to TAG for real tags; buildLiveTag replaces it with the virtual folder type.
     */
    public ShortcutUtils.FolderType type = ShortcutUtils.FolderType.TAG;

    public boolean isAutomaticForCurrentApp = false;
    public boolean isDisabledForCurrentApp = false;
    protected int count;
    /**
     * Holds a decoded or stacked icon in memory until it is shown or passed to saveIconToFile.
     */
    public Bitmap tmpBitmap = null;

    /**
     * Builds an unsaved virtual folder for the given type. Localized labels have every hyphen
     * removed, while ALL and WORK use fixed English labels. Any type not listed, TAG included,
     * throws IllegalStateException.
     */
    public static PersonalTags buildLiveTag(Context context, ShortcutUtils.FolderType folderType) {
        PersonalTags liveTag = new PersonalTags();
        String displayLabel = null;
        int icon = -1;
        switch (folderType) {
            case UNTAGGED:
                displayLabel = context.getResources().getString(R.string.without_category).replace("-", "");
                icon = R.drawable.icon_home_untagged;
                break;
            case FAVOURITES:
                displayLabel = context.getResources().getString(R.string.favourite_apps).replace("-", "");
                icon = R.drawable.icon_home_favourites;
                break;
            case ALL_GAMES:
                displayLabel = context.getResources().getString(R.string.dummy_category_all_games).replace("-", "");
                icon = R.drawable.icon_home_all_games;
                break;
            case ALL:
                displayLabel = "All";
                icon = R.drawable.icon_home_drawer_dark_circle;
                break;
            case MOST_USED:
                displayLabel = context.getResources().getString(R.string.most_used_apps).replace("-", "");
                icon = R.drawable.icon_home_most_used;
                break;
            case LAST_USED:
                displayLabel = context.getResources().getString(R.string.last_used_apps).replace("-", "");
                icon = R.drawable.icon_home_last_used;
                break;
            case LAST_USED_GAMES:
                displayLabel = context.getResources().getString(R.string.last_used_games).replace("-", "");
                icon = R.drawable.icon_home_last_used_games;
                break;
            case WORK:
                displayLabel = "Work";
                icon = R.drawable.work_apps;
                break;
            case ALL_APPS:
                displayLabel = context.getResources().getString(R.string.dummy_category_all).replace("-", "");
                icon = R.drawable.icon_home_all_apps;
                break;
            default:
                throw new IllegalStateException("Not a valid live folder type: " + folderType);
        }

        // Decodes the chosen drawable here, so the icon is ready in tmpBitmap without later
        // resource lookups.
        liveTag.tmpBitmap = BitmapFactory.decodeResource(context.getResources(), icon);
        liveTag.type = folderType;
        liveTag.setTagName(displayLabel);

        return liveTag;
    }

    /**
     * Builds a tag from a raw query row; getColumnIndexOrThrow throws IllegalArgumentException if
     * a column is absent. Only the six scalar columns are read, so both icon fields and the link
     * collection stay null.
     */
    public PersonalTags(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        tagName = cursor.getString(cursor.getColumnIndexOrThrow("tagName"));
        originalName = cursor.getString(cursor.getColumnIndexOrThrow("originalName"));
        tagColor = cursor.getInt(cursor.getColumnIndexOrThrow("tagColor"));
        sortIdx = cursor.getInt(cursor.getColumnIndexOrThrow("sortIdx"));
        // Any nonzero integer counts as true, unlike PreloadedAppInfo's cursor reader, which
        // accepts only 1.
        isAutomatic = 0 != cursor.getInt(cursor.getColumnIndexOrThrow("isAutomatic"));
    }

    /**
     * No-arg constructor that ORMLite uses to create instances before filling fields; buildLiveTag
     * also uses it.
     */
    public PersonalTags() {

    }

    public PersonalTags(String tagName) {
        this.tagName = tagName;
        this.originalName = tagName;
    }

    /**
     * Builds a stacked icon from the first three member apps that have a cached icon, skipping
     * apps without one. For apps A, B, C and D where B has none, the stack uses A, C and D.
     * Returns false with a toast only when no icon was found and returnEvenIfFailed is false.
     * Otherwise it calls stackBitmaps, even with null slots, and returns true.
     */
    public boolean buildAutomaticIcon(Context context, boolean returnEvenIfFailed) {
        List<InstalledAppInfo> appsForTag = getActualApps(context);
        Bitmap bitmaps[] = new Bitmap[3];
        int i = 0;
        for(InstalledAppInfo iai : appsForTag) {
            Bitmap bitmap = iai.getCachedAppIcon();
            if (bitmap != null) {
                bitmaps[i++] = bitmap;
            }
            // Stops once three slots are filled, so later apps are not read.
            if (i>=3)
                break;
        }

        if (bitmaps[0] == null && !returnEvenIfFailed) {
            Toast.makeText(context, "No valid icons", Toast.LENGTH_SHORT).show();
            return false;
        }
        tmpBitmap = AppDbUtils.stackBitmaps(bitmaps[0], bitmaps[1], bitmaps[2]);
        return true;
    }

    /**
     * Reloads this tag by id through DatabaseHelper and iterates that copy's link collection. This
     * works even when this instance came from a Cursor or was built by hand and has no collection.
     * It keeps only links whose app still resolves and is neither hidden nor uninstalled.
     */
    public List<InstalledAppsTags> getActualAppsTags(Context context) {
        PersonalTags pt = DatabaseHelper.getPersonalTag(context, getId());
        List<InstalledAppsTags> appsListTmp = new ArrayList<>();
        for (InstalledAppsTags appTag : pt.getAppsTags()) {
            if ((appTag.getApp()!=null)) {
                // Each app is looked up again by id, so the hidden and uninstalled flags come from
                // DatabaseHelper rather than from the linked object.
                InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, appTag.getApp().getId());
                if (appInfo != null && !appInfo.isHidden() && !appInfo.isUninstalled()) {
                    appsListTmp.add(appTag);
                }
            }
        }

        return appsListTmp;
    }

    public List<InstalledAppInfo> getActualApps(Context context) {
        return getActualApps(context, false);
    }

    /**
     * Same filter as getActualAppsTags, but it returns the app records. With includeHidden true,
     * both the hidden and the uninstalled checks are skipped, so only links whose app lookup
     * returns null are dropped.
     */
    public List<InstalledAppInfo> getActualApps(Context context, boolean includeHidden) {
        PersonalTags pt = DatabaseHelper.getPersonalTag(context, getId());
        List<InstalledAppInfo> appsListTmp = new ArrayList<>();
        for (InstalledAppsTags appTag : pt.getAppsTags()) {
            if ((appTag.getApp()!=null)) {
                InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, appTag.getApp().getId());
                if (appInfo != null && (includeHidden || (!appInfo.isHidden() && !appInfo.isUninstalled()))) {
                    appsListTmp.add(appInfo);
                }
            }
        }

        return appsListTmp;
    }

    /**
     * Chooses the displayed icon: the saved file when a path is set, otherwise the default tag
     * drawable, tinted when tagColor is nonzero. BitmapFactory.decodeFile returns null if the file
     * can't be decoded.
     */
    public Bitmap getFinalIcon(Context mContext) {
        if (StringUtils2.isNullOrEmpty(getTagIconPath())) {
            if (getTagColor() != 0) {
                return AppDbUtils.tintResourceBitmap(mContext, R.drawable.tag, getTagColor());
            } else {
                return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tag);
            }
        } else {
            return BitmapFactory.decodeFile(getTagIconPath());
        }
    }

    /**
     * Writes the bitmap through AppDbUtils under this tag's name and records the returned path on
     * this object; this method does not write the row. Invalidating the Picasso entry for that
     * file URI makes views load the new image instead of a cached one.
     */
    public String saveIconToFile(Context mContext, Bitmap tmpBitmap) {
        String path = AppDbUtils.saveIconBitmap(mContext, tmpBitmap, AppDbUtils.IconCategory.TAG, getTagName());
        setTagIconPath(path);
        Picasso.with(mContext).invalidate("file:///"+path);
        return path;
    }

    /**
     * Moves an embedded icon to a file and returns its path, or returns null when no bytes are
     * stored. deleteSourceIcon clears the byte array on this object only; this method does not
     * write the row.
     */
    public String extractAndSaveIcon(Context mContext, boolean deleteSourceIcon) {
        byte[] rawIcon = getTagIcon();
        if (rawIcon !=null ) {
            String iconPath = saveIconToFile(mContext, AppDbUtils.decodeBitmap(rawIcon));
            if (deleteSourceIcon) {
                setTagIcon(null);
            }
            return iconPath;
        } else {
            return null;
        }
    }

    /**
     * Reads the icon file back and encodes it as Base64 text for export.
     */
    public String exportIcon() {
        Bitmap bitmap = BitmapFactory.decodeFile(getTagIconPath());
        return AppDbUtils.bitmapToBase64(bitmap);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isDisabledForCurrentApp() {
        return isDisabledForCurrentApp;
    }

    public void setDisabledForCurrentApp(boolean disabledForCurrentApp) {
        isDisabledForCurrentApp = disabledForCurrentApp;
    }

    public boolean isAutomaticForCurrentApp() {
        return isAutomaticForCurrentApp;
    }

    public int getSortIdx() {
        // A stored -1 means no explicit order, so the tag sorts by its id: a tag with id 7 and
        // sortIdx -1 returns 7.
        if (sortIdx == -1)
            return id;
        return sortIdx;
    }

    public void setSortIdx(int sortIdx) {
        this.sortIdx = sortIdx;
    }

    /**
     * Returns the tag name, so adapters that render items with toString show the label.
     */
    @Override
    public String toString() {
        return tagName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public byte[] getTagIcon() {
        return tagIcon;
    }

    public void setTagIcon(byte[] tagIcon) {
        this.tagIcon = tagIcon;
    }

    public String getTagIconPath() {
        return tagIconPath;
    }

    public void setTagIconPath(String tagIconPath) {
        this.tagIconPath = tagIconPath;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public ForeignCollection<InstalledAppsTags> getAppsTags() {
        return appsTags;
    }

    public int getTagColor() {
        return tagColor;
    }

    public void setTagColor(int tagColor) {
        this.tagColor = tagColor;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public void setAutomatic(boolean automatic) {
        this.isAutomatic = automatic;
    }
}
