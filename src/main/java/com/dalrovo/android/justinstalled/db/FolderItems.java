/*
 * Maps one row of the folder_items table through ORMLite annotations, placing an item identified
 * by its type code and origId inside the folder given by folderId. The type code decides which
 * record origId points at, such as an installed app, a shortcut intent or another folder, and most
 * methods switch on getTypeAsEnum to route a read or write to that record through DatabaseHelper.
 * Copy, move, separator and sort changes also depend on the folder kind: user folders keep the
 * state on the folder item row itself, while favourites, tag and all-apps views keep it on the app
 * info or the app-tag record. Fields without @DatabaseField are not columns and live only in
 * memory.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.LogTags;

@DatabaseTable(tableName = FolderItems.TABLE_NAME)
public class FolderItems implements Serializable {
    protected static final String TABLE_NAME = "folder_items";
    /**
     * Holds an ITEM_TYPE code; getTypeAsEnum reads it back, mapping null to DUMMY and any unknown
     * code to APP.
     */
    @DatabaseField(columnName = "type")
    protected Integer type;
    @DatabaseField(columnName = "folderId")
    protected Integer folderId;
    /**
     * Its meaning follows type: an installed app id for APP and a folder id for FOLDER, while the
     * constructors set a LIVE_FOLDER item from either a shortcut intent id or a folder id.
     */
    @DatabaseField(columnName = "origId")
    protected Integer origId;

    @DatabaseField(columnName = "hidden")
    protected boolean hidden;
    /**
     * May be null in the row; getSortIdx reports that as 0.
     */
    @DatabaseField(columnName = "sortIdx")
    protected Integer sortIdx;
    /**
     * allowGeneratedIdInsert lets an insert keep an id already set through setId instead of always
     * taking a generated one.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private Integer id;
    /**
     * For an APP item in a tag folder, setSeparator and setSortIdx parse this with Integer.valueOf
     * as the tag key.
     */
    @DatabaseField(columnName = "folderKey")
    protected String folderKey;

    @DatabaseField(columnName = "separator")
    protected boolean separator;


    protected String label;
    /**
     * Encoded image bytes; when present, getIconBitmap decodes these in preference to iconPath.
     */
    protected byte[] mBitmap = null;
    protected String iconPath;
    /**
     * When set, getIntent returns it directly and skips the shortcut intent lookup.
     */
    protected Intent mIntent = null;
    protected Integer color;

    /**
     * None of these public fields is a column, so on a row loaded through the no-argument
     * constructor they start at these defaults.
     */
    public int actualPos = 0, visualPos = 0;
    public boolean isSelected = false, excludeFromSort = false;
    public long updateD = 0;
    public long installD = 0;
    public long usedD = 0;
    public long usageD = 0;
    public long eventD = 0;
    public long size = 0;
    public boolean isGame = false;
    public boolean isFavorite = false;
    public boolean isDummy = false;

    /**
     * Stored codes for item kinds; because the values jump from 3 to 100 and 999, decode matches
     * each code explicitly rather than relying on ordinal.
     */
    public enum ITEM_TYPE {
        APP(0),
        SHORTCUT(1),
        GENERIC(2),
        LIVE_FOLDER(3),
        FOLDER(100),
        DUMMY(999);

        public final int value;

        ITEM_TYPE(int value) {
            this.value = value;
        }

        /**
         * Code 0 and any unlisted code fall back to APP, so decode(5) returns APP rather than
         * failing.
         */
        public static ITEM_TYPE decode(int code) {
            switch (code) {
                case 1: return SHORTCUT;
                case 2: return GENERIC;
                case 3: return LIVE_FOLDER;
                case 100: return FOLDER;
                case 999: return DUMMY;
                case 0:
                default: return APP;
            }
        }

        /**
         * FOLDER and LIVE_FOLDER both count as folders, so isFolder, isThisFolder and
         * getOrigFolderSafe treat them alike.
         */
        public boolean isFolder() {
            return (value == LIVE_FOLDER.value || value == FOLDER.value);
        }
    }


    /**
     * App items (APP or GENERIC) are handled by destination kind: a user folder gets a new folder
     * item row, a tag gets an app-tag link keyed by the folder's aux key, and favourites sets the
     * app's favourite flag; other kinds, and a null destination, change nothing. A non-app item
     * with a destination is copied as a folder item row into destFolder.
     */
    public static void copyFolderItem(Context context, FolderItems folderItem, Folders destFolder) {
        if (destFolder == null || folderItem.isApp()) {
            if (destFolder != null) {
                switch ( destFolder.getTypeAsEnum() ) {
                    case USER_FOLDER:
                        DatabaseHelper.copyFolderItem(context, folderItem, destFolder.getId());
                        break;
                    case TAG:
                        DatabaseHelper.createInstalledAppTag(context, folderItem.getOrigId(), destFolder.getAuxKey());
                        break;
                    case FAVOURITES:
                        // If no app record exists, the favourites copy is skipped without error.
                        InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, folderItem.getOrigId());
                        if (appInfo != null) {
                            appInfo.setFavorite(true);
                            DatabaseHelper.updateInstalledAppInfoLightSync(context, appInfo);
                        }
                        break;

                }
            }
        } else {
            DatabaseHelper.copyFolderItem(context, folderItem, destFolder.getId());
        }
    }

    /**
     * Non-app items get a new folderId, or are deleted when destFolder already contains them so no
     * second copy remains. App items need both folders: user-to-user moves change folderId, a move
     * from a non-user folder into a user folder adds the app there and removes it from the source,
     * and a move into a tag or favourites records it there and then removes it from the source. A
     * null destFolder does nothing.
     */
    public static void moveFolderItem(Context context, Folders srcFolder, FolderItems folderItem, Folders destFolder) {
        if (destFolder != null && !folderItem.isApp()) {
            // Moving would leave a duplicate in the destination, so the source row is dropped
            // instead.
            if (destFolder.contains(context, folderItem)) {
                DatabaseHelper.deleteFolderItem(context, folderItem);
            } else {
                DatabaseHelper.moveFolderItem(context, folderItem, destFolder.getId());
            }
        } else if (destFolder != null && srcFolder != null) {
            if (srcFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.USER_FOLDER && destFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.USER_FOLDER) {
                DatabaseHelper.moveFolderItem(context, folderItem, destFolder.getId());
            } else if (srcFolder.getTypeAsEnum() != Folders.FOLDER_TYPE.USER_FOLDER && destFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.USER_FOLDER) {
                destFolder.addApp(context, folderItem.getOrigId());
                DatabaseHelper.removeFromFolder(context, srcFolder, folderItem);
            } else if (destFolder.getTypeAsEnum() != Folders.FOLDER_TYPE.USER_FOLDER) {
                switch ( destFolder.getTypeAsEnum() ) {
                    case TAG:
                        DatabaseHelper.createInstalledAppTag(context, folderItem.getOrigId(), destFolder.getAuxKey());
                        DatabaseHelper.removeFromFolder(context, srcFolder, folderItem);
                        break;
                    case FAVOURITES:
                        InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, folderItem.getOrigId());
                        // The source is only cleared once the app was found and marked favourite,
                        // so a missing app record stays where it was.
                        if (appInfo != null) {
                            appInfo.setFavorite(true);
                            DatabaseHelper.updateInstalledAppInfoLightSync(context, appInfo);
                            DatabaseHelper.removeFromFolder(context, srcFolder, folderItem);
                        }
                        break;

                }
            }
        }
    }


    /**
     * ORMLite builds instances from query rows through this no-argument constructor.
     */
    public FolderItems() {
    }

    /**
     * Creates a placeholder of type DUMMY with no folder or origin id; the isDummy argument is
     * stored as given.
     */
    public FolderItems(boolean isDummy) {
        this.isDummy = isDummy;
        type = ITEM_TYPE.DUMMY.value;
    }

    /**
     * Places folder as a FOLDER entry in the root folder; if the root lookup throws, folderId
     * falls back to 0 and the error is logged rather than rethrown.
     */
    public FolderItems(Folders folder, Context context) {
        type = ITEM_TYPE.FOLDER.value;
        try {
            folderId = Folders.getRoot(context).getId();
        } catch (Exception e) {
            folderId = 0;
            Log.e(LogTags.TAG, "Error in FolderItems, forced ID 0");
        }
        origId = folder.getId();
    }


    /**
     * A shortcut intent of one of the listed view kinds becomes a LIVE_FOLDER item and any other
     * becomes a SHORTCUT; either way origId is the shortcut intent's id.
     */
    public FolderItems(Folders folder, ShortcutIntent appIntent) {

        switch ( appIntent.getType() ) {
            case TAG:
            case ALL_GAMES:
            case ALL_APPS:
            case FAVOURITES:
            case LAST_USED:
            case MOST_USED:
            case LAST_USED_GAMES:
            case UNTAGGED:
                type = ITEM_TYPE.LIVE_FOLDER.value;
                break;
            default:
                type = ITEM_TYPE.SHORTCUT.value;
                break;
        }
        folderId = folder.getId();
        origId = appIntent.getId();

    }

    /**
     * Nests subFolder inside folder as LIVE_FOLDER when its folder type reports isLiveFolder,
     * otherwise as FOLDER.
     */
    public FolderItems(Folders folder, Folders subFolder) {
        if ( subFolder.getTypeAsEnum().isLiveFolder() )
            type = ITEM_TYPE.LIVE_FOLDER.value;
        else
            type = ITEM_TYPE.FOLDER.value;
        folderId = folder.getId();
        origId = subFolder.getId();

    }

    public FolderItems(final Folders folder, final InstalledAppInfo appInfo) {
        type = ITEM_TYPE.APP.value;
        folderId = folder.getId();
        origId = appInfo.getId();
    }

    public FolderItems(final Folders folder, final Integer appId) {
        type = ITEM_TYPE.APP.value;
        folderId = folder.getId();
        origId = appId;
    }

    /**
     * Builds an in-memory item whose type, folderId and origId stay null, so getTypeAsEnum reports
     * DUMMY and getIntent returns the given intent without a lookup.
     */
    public FolderItems(Intent intent, byte[] mBitmap) {
        mIntent = intent;
        this.mBitmap = mBitmap;
    }

    /**
     * Looks the parent up by folderId on every call; nothing is cached.
     */
    public Folders getParentFolder(final Context context) {
        return DatabaseHelper.getFolder(context, getFolderId());
    }

    /**
     * Restituisce l'applicazione associata, null se non è un'applicazione
     * @param context Il contesto necessario
     * @return L'InstalledAppInfo associato
     */
    public InstalledAppInfo getOrigApp(final Context context) {
        if ( isApp() ) {
            return DatabaseHelper.getInstalledAppInfo(context, getOrigId() );
        }
        return null;
    }

    /**
     * Unlike getOrigApp, a non-folder item yields a new empty Folders instead of null.
     */
    public Folders getOrigFolderSafe(final Context context) {
        if ( isFolder() ) {
            return DatabaseHelper.getFolderSafe(context, getOrigId() );
        }
        return new Folders();
    }

    /**
     * Without a stored intent, a shortcut intent is looked up by origId for any item type and a
     * fresh intent is built from it; null comes back when none matches.
     */
    public Intent getIntent(final Context context) {
        if (mIntent != null) {
            return mIntent;
        } else {
            final ShortcutIntent appIntent = DatabaseHelper.getShortcutIntent(context, getOrigId());
            if (appIntent != null)
                return appIntent.buildIntent();
        }
        return null;
    }

    /**
     * GENERIC counts as an app here, so copy and move send GENERIC items through their app
     * branches.
     */
    public boolean isApp() {
        return ( getTypeAsEnum() == ITEM_TYPE.APP || getTypeAsEnum() == ITEM_TYPE.GENERIC );
    }

    /**
     * False for non-app items and for apps whose record cannot be found.
     */
    public boolean isFavoriteApp(final Context context) {
        if ( !isApp() )
            return false;
        InstalledAppInfo appInfo = getOrigApp(context);
        return ( appInfo != null && appInfo.isFavorite() );
    }

    public boolean isFolder() {
        return getTypeAsEnum().isFolder();
    }

    /**
     * getOrigId() is unboxed when compared with the int argument, so the null check has to come
     * first.
     */
    public boolean isThisFolder(final int folderId) {
        return ( isFolder() && getOrigId() != null && getOrigId() == folderId  );
    }

    /**
     * A folder without an id is treated as no match instead of throwing when unboxed.
     */
    public boolean isThisFolder(final Folders folder) {
        if ( folder != null && folder.getId() != null )
            return isThisFolder(folder.getId() );
        return false;
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Bytes take priority over the path; BitmapFactory returns null when the chosen source cannot
     * be decoded.
     */
    public Bitmap getIconBitmap() {
        if (mBitmap != null) {
            return BitmapFactory.decodeByteArray(mBitmap, 0, mBitmap.length);
        } else if (getIconPath() != null) {
            return BitmapFactory.decodeFile(getIconPath());
        } else
            return null;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Equality uses only origId, type and label; folderId, sortIdx and id are ignored, so the same
     * app in two folders compares equal when the labels match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FolderItems that = (FolderItems) o;

        if (origId != null ? !origId.equals(that.origId) : that.origId != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return !(label != null ? !label.equals(that.label) : that.label != null);

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiplier of 31, each null
        // field contributing 0, so equal items hash alike.
        int result = origId != null ? origId.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    /**
     * A null type maps to DUMMY, which covers items built by the intent constructor.
     */
    public ITEM_TYPE getTypeAsEnum() {
        if ( type != null )
            return ITEM_TYPE.decode(type.intValue());
        else
            return ITEM_TYPE.DUMMY;
    }

    /**
     * A null index is reported as 0 and boxed back to Integer, so a row without sortIdx sorts as
     * position 0.
     */
    public Integer getSortIdx() {
        return sortIdx == null ? 0 : sortIdx.intValue();
    }

    public void setSortIdx(Integer sortIdx) {
        this.sortIdx = sortIdx;
    }

    public String getFolderKey() {
        return folderKey;
    }

    public void setFolderKey(String folderKey) {
        this.folderKey = folderKey;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Checks the whole parent folder, not just this item: each entry with a non-null origId yields
     * a key such as "0-42" for type 0 and origId 42, and meeting a key a second time makes the
     * result true even if neither entry is this item. A parent folder that cannot be found gives
     * false.
     */
    public boolean isDuplicated(final Context context) {
        Folders parentFolder = DatabaseHelper.getFolder(context, getFolderId() );
        if (parentFolder == null ) {
            Log.d(LogTags.TAG, String.format("FolderItems.isDuplicated: FOLDER %d NULL", getFolderId()));
            return false;
        }
        List<FolderItems> folderItems = parentFolder.getContent(context);
        Set<String> presentFolderItems = new HashSet<String>();
        boolean isDuplicated = false;

        for (FolderItems fi : folderItems) {
            Integer id = fi.getOrigId();
            Integer type = fi.getType();
            // Type is part of the key so an app and a folder that share a numeric id are not
            // counted as duplicates.
            if (id != null && presentFolderItems.contains(type + "-" + id)) {
                isDuplicated = true;
            } else {
                if (id != null)
                    presentFolderItems.add(type + "-" + id);
            }
        }
        return isDuplicated;
    }

    public void setSeparator(boolean separator) {
        this.separator = separator;
    }

    public boolean isSeparator() {
        return separator;
    }

    /**
     * Stores the flag where the folder kind keeps it: for APP items, on the app info in
     * favourites, on this row in a user folder and on the app-tag link in a tag folder; folders,
     * live folders and shortcuts always use this row. An APP item with a null folder matches no
     * branch and changes nothing. Exceptions are logged and give false; otherwise the result is
     * true or whatever toggleFolderItemsSeparator returns.
     */
    public boolean setSeparator(Context context, Folders folder, boolean separator) {
        try {
            Folders.FOLDER_TYPE folderType = Folders.FOLDER_TYPE.USER_FOLDER;
            if ( folder != null )
                folderType = folder.getTypeAsEnum();
            switch ( getTypeAsEnum() ) {
                case APP:
                    if ( folder != null && folderType == Folders.FOLDER_TYPE.FAVOURITES ) {
                        InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, origId);
                        if (appInfo != null) {
                            appInfo.setSeparator(separator);
                            DatabaseHelper.updateInstalledAppInfoLightSync(context, appInfo);
                        }
                    } else if ( folder != null && folderType == Folders.FOLDER_TYPE.USER_FOLDER ) {
                        this.setSeparator(separator);
                        return DatabaseHelper.toggleFolderItemsSeparator(context, this);
                    } else if ( folder != null && folderType == Folders.FOLDER_TYPE.TAG ) {
                        // Integer.valueOf throws on a null or non-numeric folderKey, and the catch
                        // below turns that into false.
                        InstalledAppsTags appsTags = DatabaseHelper.getInstalledAppTag(context, origId, Integer.valueOf(folderKey) );
                        if ( appsTags != null ) {
                            appsTags.setSeparator(separator);
                            DatabaseHelper.updateInstalledAppTag(context, appsTags);
                        }
                    }
                    break;
                case FOLDER:
                case LIVE_FOLDER:
                case SHORTCUT:
                    this.setSeparator(separator);
                    return DatabaseHelper.toggleFolderItemsSeparator(context, this);
                case DUMMY:
                    break;
                case GENERIC:
                    break;
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in setSeparator", e);
            return false;
        }
        return true;
    }

    /**
     * Writes the position where the folder kind keeps ordering: for APP items, as the rating in
     * favourites, sortIdx2 in ALL, sortIdx on the app info for other all-folder kinds, and
     * otherwise on the app-tag link for folderKey. Folders, live folders and shortcuts update this
     * row, and GENERIC updates the app info through updateInstalledAppInfoLight rather than the
     * LightSync call. Unlike setSeparator, exceptions here are not caught.
     */
    public void setSortIdx(final Context context, final Folders folder, final Integer sortIdx) {
        Folders.FOLDER_TYPE folderType = Folders.FOLDER_TYPE.USER_FOLDER;
        if ( folder != null )
            folderType = folder.getTypeAsEnum();
        switch ( getTypeAsEnum() ) {
            case APP:
                if ( folder != null && folderType == Folders.FOLDER_TYPE.FAVOURITES ) {
                    InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, origId);
                    if (appInfo != null) {
                        // sortIdx is unboxed here, so a null index throws NullPointerException in
                        // the favourites case.
                        appInfo.setRating(sortIdx.intValue());
                        DatabaseHelper.updateInstalledAppInfoLightSync(context, appInfo);
                    }
                } else if ( folder != null && folderType == Folders.FOLDER_TYPE.ALL ) {
                    InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, origId);
                    if (appInfo != null) {
                        appInfo.setSortIdx2(sortIdx);
                        DatabaseHelper.updateInstalledAppInfoLightSync(context, appInfo);
                    }
                } else if ( folder != null && folderType.isAllFolder() ) {
                    InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, origId);
                    if (appInfo != null) {
                        appInfo.setSortIdx(sortIdx);
                        DatabaseHelper.updateInstalledAppInfoLightSync(context, appInfo);
                    }
                } else if ( folder != null && folderType == Folders.FOLDER_TYPE.ALL ) {
                    InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, origId);
                    if (appInfo != null) {
                        appInfo.setSortIdx2(Math.max(1, sortIdx+1 ) );
                        DatabaseHelper.updateInstalledAppInfoLightSync(context, appInfo);
                    }
                } else {
                    // Reached for tag folders and also when folder is null; a null or non-numeric
                    // folderKey makes Integer.valueOf throw out of this method.
                    InstalledAppsTags appsTags = DatabaseHelper.getInstalledAppTag(context, origId, Integer.valueOf(folderKey) );
                    if ( appsTags != null ) {
                        appsTags.setSortIdx(sortIdx);
                        DatabaseHelper.updateInstalledAppTag(context, appsTags);
                    }
                }
                break;
            case FOLDER:
            case LIVE_FOLDER:
            case SHORTCUT:
                this.setSortIdx(sortIdx);
                DatabaseHelper.updateFolderItems(context, this);
                break;
            case DUMMY:
                break;
            case GENERIC:
                InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, origId);
                if (appInfo != null) {
                    appInfo.setSortIdx(sortIdx);
                    DatabaseHelper.updateInstalledAppInfoLight(context, appInfo);
                }
                break;
        }
    }

    /**
     * Decodes the icon file of the record origId points at, chosen by type: app, folder or
     * shortcut icon. Unlike getIconBitmap it ignores mBitmap and iconPath, and DUMMY, GENERIC,
     * missing records or unreadable files give null.
     */
    public Bitmap exportIcon(final Context context) {
        Bitmap bitmap = null;
        switch ( getTypeAsEnum() ) {
            case APP:
                InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, getOrigId());
                if (appInfo != null)
                    bitmap = BitmapFactory.decodeFile(appInfo.getAppIconPath() );
                break;
            case FOLDER:
            case LIVE_FOLDER:
                Folders folder = DatabaseHelper.getFolder(context, getOrigId() );
                if (folder != null)
                    bitmap = BitmapFactory.decodeFile(folder.getFolderIconPath() );
                break;
            case DUMMY:
                break;
            case GENERIC:
                break;
            case SHORTCUT:
                ShortcutIntent shortcutIntent = DatabaseHelper.getShortcutIntent(context, getOrigId());
                if (shortcutIntent != null)
                    bitmap = BitmapFactory.decodeFile(shortcutIntent.getShortcutIconPath() );
                break;
        }
        return bitmap;
    }

    /**
     * An item with no exportable icon gives an empty string rather than null; otherwise the bitmap
     * is returned as Base64 text through AppDbUtils.
     */
    public String exportIconAsString(final Context context) {
        final Bitmap bitmap = exportIcon(context);
        return bitmap == null ? "" : AppDbUtils.bitmapToBase64(bitmap);
    }

}
