/*
 * Folders maps the ORMLite "folders" table row for a launcher folder and holds the logic that
 * reads its contents, sorts them, and builds its icons. Contents come from DatabaseHelper as
 * FolderItems and are filtered by an optional search and ordered by applySortBy, either one level
 * at a time (getContent) or across nested folders (getContentRecursive). Icons are resolved in a
 * fixed order (in-memory tmpBitmap, stored bytes, then icon file), and an automatic icon is built
 * from the first four item icons and cached in tmpBitmap. Per-widget label, icon path and
 * automatic-icon flag live in PrefsManager, keyed by widget id, and fall back to the folder's own
 * values. The root, Favorites, Untagged and Work folders are cached in static fields and loaded
 * lazily.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.squareup.picasso.Picasso;

import logging.LogTags;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

@DatabaseTable(tableName = "folders")
public class Folders implements Serializable {
    /**
     * Highest FOLDER_TYPE value that counts as a live folder; values 0 through 9 (TAG up to WORK)
     * are live, and USER_FOLDER (100) is not.
     */
    public static final int LIVE_FOLDER_TYPES = 9;
    /**
     * Database-generated key; allowGeneratedIdInsert also lets a row be inserted with an id
     * already set. The root folder has id 0 (see isRoot), and the synthetic search folder in
     * getContentRecursive uses -1.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private Integer id;
    /**
     * Grid position and page of the folder, stored as plain columns.
     */
    @DatabaseField(columnName="posX")
    protected int posX;
    @DatabaseField(columnName="posY")
    protected int posY;
    @DatabaseField(columnName="page")
    protected int page;
    /**
     * Stores FOLDER_TYPE.value; read back through getTypeAsEnum, which turns any unknown number
     * into USER_FOLDER.
     */
    @DatabaseField(columnName="type")
    protected int type;
    /**
     * When the folder is built from a PersonalTags tag, this holds the tag's id; it stays 0 if the
     * tag has no id.
     */
    @DatabaseField(columnName="auxKey")
    protected int auxKey;
    @DatabaseField(columnName="folderLabel")
    protected String folderLabel;
    /**
     * Encoded icon bytes; getBitmap prefers these over folderIconPath when both are set.
     */
    @DatabaseField(columnName="folderIcon", dataType = DataType.BYTE_ARRAY)
    protected byte[] folderIcon;
    @DatabaseField(columnName="folderIconPath")
    protected String folderIconPath;
    @DatabaseField(columnName="folderBackgroundPath")
    protected String folderBackgroundPath;
    @DatabaseField(columnName="folderColor")
    protected int folderColor;
    @DatabaseField(columnName="creationUri")
    protected String creationUri;
    /**
     * In-memory icon that is not a database column; buildAutomaticIcon fills it, and getBitmap and
     * getWidgetBitmap return it before looking at stored icons.
     */
    public Bitmap tmpBitmap;
    /**
     * Not a database column; only set and read through setCount/getCount.
     */
    protected int count;
    public boolean automaticIcon = false, labelDirty = false, iconDirty = false, isChecked = false;

    /**
     * Convenience overload that runs the recursive listing with no search filter.
     */
    public static List<FolderItems> getContentRecursive(Context context, Folders folders, boolean cloneToChild, SearchFilters.SortOrder sortBy, int recursionLevel) {
        return getContentRecursive(context, folders, cloneToChild, sortBy, null, recursionLevel);
    }

    /**
     * Sorts items in place. A null or MANUAL_SORT order leaves the list exactly as DatabaseHelper
     * returned it.
     */
    public static void applySortBy(List<FolderItems> items, final SearchFilters.SortOrder sortBy) {
        if (sortBy == SearchFilters.SortOrder.MANUAL_SORT || sortBy == null) {
            return;
        }

        Collections.sort (items, new Comparator<FolderItems>() {
            @Override
            public int compare(FolderItems fi1, FolderItems fi2) {
                // With the subfolders-first preference, any folder item sorts before any
                // non-folder, and two folders are ordered by label ignoring case (equal if either
                // label is null). Two non-folders fall through to the chosen order below.
                if (PrefsManager.foldersSubfoldersFirst && sortBy != SearchFilters.SortOrder.MANUAL_SORT) {
                    if (fi1.isFolder() && (!fi2.isFolder())) {
                        return -1;
                    } else if ((!fi1.isFolder()) && fi2.isFolder()) {
                        return 1;
                    } else if (fi1.isFolder() && fi2.isFolder()) {
                        return (fi1.getLabel()!=null && fi2.getLabel()!=null)?fi1.getLabel().compareToIgnoreCase(fi2.getLabel()):0;
                    }
                }

                switch (sortBy) {
                    // An item with excludeFromSort sorts after any item without it, and two such
                    // items compare equal; for the rest, larger usedD comes first (most recent first). LASTEVENT,
                    // MOSTUSED and LESSUSED follow the same rule.
                    case LASTUSED: return fi1.excludeFromSort?(fi2.excludeFromSort?0:1):fi2.excludeFromSort?-1:(new Long(fi2.usedD).compareTo(fi1.usedD));
                    case LASTEVENT: return fi1.excludeFromSort?(fi2.excludeFromSort?0:1):fi2.excludeFromSort?-1:(new Long(fi2.eventD).compareTo(fi1.eventD));
                    // FIRSTINSTALLED puts older installs first; for example installD 100 and 200
                    // compare as -1, so the item installed at 100 leads.
                    case FIRSTINSTALLED: return (new Long(fi1.installD)).compareTo(fi2.installD);
                    // The negation reverses the natural order, so the newest update comes first;
                    // INSTALLED below does the same with install time, so installD 100 vs 200
                    // gives -(-1) = 1 and the 200 item leads.
                    case UPDATED: return -(new Long(fi1.updateD)).compareTo(fi2.updateD);
                    case INSTALLED: return -(new Long(fi1.installD)).compareTo(fi2.installD);
                    case MOSTUSED: return fi1.excludeFromSort?(fi2.excludeFromSort?0:1):fi2.excludeFromSort?-1:(new Long(fi2.usageD)).compareTo(fi1.usageD);
                    case LESSUSED: return fi1.excludeFromSort?(fi2.excludeFromSort?0:1):fi2.excludeFromSort?-1:(new Long(fi1.usageD)).compareTo(fi2.usageD);
                    // PRIMARY collator strength ignores case and accent differences, so "école"
                    // and "Ecole" compare equal. If the collator throws, the code logs and falls
                    // back to a case-insensitive comparison; if either label is null the items
                    // count as equal.
                    case NAME:
                        if (fi1.getLabel()!=null && fi2.getLabel()!=null) {
                            try {
                                Collator collator = Collator.getInstance();
                                collator.setStrength(Collator.PRIMARY);
                                int compareFlag = collator.compare(fi1.getLabel(), fi2.getLabel());
                                return compareFlag;
                            } catch(Exception e) {
                                Log.e(LogTags.TAG,"Error in compare", e);
                                return fi1.getLabel().compareToIgnoreCase(fi2.getLabel());
                            }
                        }
                        return 0;
                    // Largest size first.
                    case SIZE: return new Long(fi2.size).compareTo(fi1.size);
                    // Any other order sorts by descending sortIdx.
                    default: return fi2.getSortIdx().compareTo(fi1.getSortIdx());
                }
            }
        });
    }

    /**
     * Visited folder ids and app ids for one recursive walk, shared by every nested call. They are
     * replaced only when a level-0 call starts, so a walk must begin at recursionLevel 0.
     */
    private static HashSet<Integer> recursedFolders = new HashSet<Integer>();
    private static HashSet<Integer> recursedApps = new HashSet<Integer>();

    /**
     * Walks a folder and, depth first, its subfolders, and returns a flat list of folders and
     * items. Each folder is entered once per walk, which also stops cycles, and each app id is
     * added once. Automatic and "all" folders are listed but not entered. Sorting happens only at
     * level 0, so nested calls return unsorted lists that the top call orders as a whole.
     */
    public static List<FolderItems> getContentRecursive(Context context, Folders mainFolder, boolean cloneForm, SearchFilters.SortOrder sortBy, SearchFilters.SearchFiltersInstance searchFilter, int recursionLevel) {
        long elapsedT = System.currentTimeMillis();

        List<FolderItems> result = new ArrayList<FolderItems>(30);

        if (recursionLevel==0) {
            recursedFolders = new HashSet<Integer>();
            recursedApps = new HashSet<Integer>();
        }

        List<FolderItems> baseItems = DatabaseHelper.getFolderItems(context, mainFolder, cloneForm, sortBy);
        // At the top level, when the search-in-subfolders preference is on and a name or text
        // query is active, the items of a temporary ALL live folder (id -1, never saved here) are
        // added as well, so the search also reaches apps that are in no folder.
        if (recursionLevel==0 && searchFilter!=null && PrefsManager.foldersSearchSubfolders && searchFilter.searchActive && (AppUtils.isNotEmpty(searchFilter.nameQuery) || AppUtils.isNotEmpty(searchFilter.textQuery))) {
            Folders ffalse = new Folders(context, PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.ALL));
            ffalse.setId(-1);
            baseItems.addAll(DatabaseHelper.getFolderItems(context, ffalse, cloneForm, sortBy));
        }

        for (FolderItems fi : baseItems) {
            if (fi.getTypeAsEnum().isFolder() && !recursedFolders.contains(fi.getOrigId())) {
                Folders folder = DatabaseHelper.getFolder(context, fi.getOrigId());
                recursedFolders.add(folder.getId());
                // A folder entry is listed when there is no filter or its label matches, and only
                // once. Its contents are still walked even when the label does not match, so
                // matching items further down are still found.
                boolean searchOk = searchFilter != null && searchFilter.matchesText(fi.getLabel());

                if ((searchFilter == null || searchOk) && !result.contains(fi)) {
                    result.add(fi);
                }
                if (folder.getTypeAsEnum().isAllFolder() || folder.getTypeAsEnum().isAutoMaticFolder()) {
                    //not recursing on automatic folders
                    continue;
                } else {
                    result.addAll(getContentRecursive(context, folder, cloneForm, sortBy, searchFilter, recursionLevel + 1));
                }
            } else {
                // Folder entries already visited also end up here; they are neither an APP nor a
                // non-folder type, so they are skipped.
                FolderItems.ITEM_TYPE itemType = fi.getTypeAsEnum();
                if (searchFilter == null || searchFilter.matchesText(fi.getLabel())) {
                    // Apps are removed as duplicates across the whole walk by origId. Other
                    // non-folder types (such as shortcuts) are added each time they are met, so
                    // the same one can appear more than once.
                    if (itemType == FolderItems.ITEM_TYPE.APP && !recursedApps.contains(fi.getOrigId())) {
                        result.add(fi);
                        recursedApps.add(fi.getOrigId());
                    } else if (fi.getTypeAsEnum() != null && fi.getTypeAsEnum() == FolderItems.ITEM_TYPE.APP) {
                        //apps already added are skipped
                    } else if (fi.getTypeAsEnum() != null && !fi.getTypeAsEnum().isFolder()) {
                        result.add(fi);
                    }
                }
            }
        }

        if (recursionLevel == 0) {
            applySortBy(result, sortBy);
        }

        Log.d(LogTags.TAG, String.format("Folders.getContentRecursive: level = %d, elapsed ms. %d", recursionLevel, (System.currentTimeMillis()-elapsedT)));
        return result;
    }

    /**
     * Moves one widget's folder binding and settings to a new widget id. Every value is read from
     * fromWidgetId before removeWidgetFolder clears it, so this order must be kept.
     */
    public void cloneWidgetInfosPrefs(Context ctx, int fromWidgetId, int toWidgetId) {
        PrefsManager.saveWidgetFolderKey(ctx,toWidgetId, this.getId());
        setFolderWidgetIconPath(getFolderWidgetIconPath(fromWidgetId), toWidgetId);
        setFolderWidgetLabel(getFolderWidgetLabel(fromWidgetId),toWidgetId);
        setWidgetAutomaticIcon(ctx,isWidgetAutomaticIcon(ctx,fromWidgetId),toWidgetId);
        PrefsManager.removeWidgetFolder(ctx, fromWidgetId);
    }

    /**
     * Widget icon: the cached tmpBitmap if present, else the widget's own icon file, which falls
     * back to this folder's folderIconPath. Returns null if neither exists.
     */
    public Bitmap getWidgetBitmap(Context ctx, int widgetId) {
        if (tmpBitmap!=null) {
            return tmpBitmap;
        } else {
            String iconPath = getFolderWidgetIconPath(widgetId);
            if (iconPath!=null) {
                return BitmapFactory.decodeFile(iconPath);
            }
        }

        return null;
    }

    public String getFolderWidgetIconPath(int widgetId) {
        // The folder's own icon path is passed in as the default for when the widget has none
        // stored.
        return PrefsManager.getWidgetIconPath(JustInstalledApplication.getInstance(), widgetId, this.folderIconPath);
    }

    public void setFolderWidgetIconPath(String folderIconPath, int widgetId) {
        PrefsManager.saveWidgetIconPath(JustInstalledApplication.getInstance(), widgetId, folderIconPath);
    }

    public String getFolderWidgetLabel(int widgetId) {
        // Returns the widget-specific label, defaulting to the folder label.
        return PrefsManager.getWidgetLabel(JustInstalledApplication.getInstance(), widgetId, this.folderLabel);
    }

    public void setFolderWidgetLabel(String folderLabel, int widgetId) {
        PrefsManager.saveWidgetLabel(JustInstalledApplication.getInstance(), widgetId, folderLabel);
    }

    public void setWidgetAutomaticIcon(Context ctx, boolean automaticIcon, int widgetId) {
        PrefsManager.saveWidgetFolderAutomatic(ctx, widgetId, automaticIcon);
    }

    /**
     * Reads the icon from folderIconPath only, ignoring the byte column and tmpBitmap, and returns
     * it as Base64.
     */
    public String exportIconAsString() {
        Bitmap bmp =  BitmapFactory.decodeFile(getFolderIconPath());
        String result = AppDbUtils.bitmapToBase64(bmp);
        return result;
    }

    /**
     * True for the three usage-ordered types (the same ones isAutoSortFolder lists).
     */
    public boolean requiresUsageStats() {
        return getTypeAsEnum()==FOLDER_TYPE.LAST_USED || getTypeAsEnum()==FOLDER_TYPE.MOST_USED || getTypeAsEnum()==FOLDER_TYPE.LAST_USED_GAMES;
    }

    /**
     * Icon lookup order is tmpBitmap, then stored bytes, then the icon file; null if none is set.
     */
    public Bitmap getBitmap(Context context) {
        if (tmpBitmap!=null) {
            return tmpBitmap;
        } else {
            if (getFolderIcon() != null) {
                return AppDbUtils.decodeBitmap(getFolderIcon());
            } else if (getFolderIconPath() != null) {
                return BitmapFactory.decodeFile(getFolderIconPath());
            }
        }

        return null;
    }

    /**
     * Tints the bundled folder drawable by multiplying it with folderColor. The copy gives a
     * mutable ARGB_8888 bitmap, which a Canvas needs in order to draw onto it.
     */
    public Bitmap getDefaultBitmap(Context context) {
        Bitmap result = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_folder);
        result = result.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(result);
        final Paint paint = new Paint();

        paint.setColorFilter(new PorterDuffColorFilter(folderColor, PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(result, 0, 0, paint);

        return result;
    }

    public Bitmap buildAndUpdateAutomaticIcon(Context ctx) {
        return buildAndUpdateAutomaticIcon(ctx, false);
    }

    /**
     * Starts from the current icon and rebuilds only when forced or when the folder has at least
     * one item, so an empty folder keeps its old icon unless forced. The new icon is saved to a
     * file (which sets folderIconPath), then the row is updated, and only after that is the
     * automatic flag stored. Any exception is logged and the earlier bitmap is returned.
     */
    public Bitmap buildAndUpdateAutomaticIcon(Context ctx, boolean forceUpdate) {
        Bitmap result = getBitmap(ctx);
        try {
            if (forceUpdate || getContent(ctx).size()>0) {
                result = buildAutomaticIcon(ctx, true, true);
                DatabaseHelper.updateFolder(ctx, this);
                setAutomaticIcon(ctx, true);
            }
        } catch(Exception e) {
            Log.e(LogTags.TAG, "Error in buildAndUpdateAutomaticIcon", e);
        }
        return result;
    }

    /**
     * Loads the folder by id and builds its icon with that folder's saved sort order; returns null
     * when no folder has that id.
     */
    public static Bitmap buildAutomaticIcon(Context ctx, Integer folderId, boolean resizeExisting, boolean save) {
        Folders folder = DatabaseHelper.getFolder(ctx, folderId);
        if (folder != null) {
            return folder.buildAutomaticIcon(ctx, FolderSettings.loadSortOrder(ctx, folder.getId()), resizeExisting, save);
        }
        return null;
    }

    /**
     * Uses the application context and the saved sort order, without saving to file; returns null
     * when the application instance is not available.
     */
    public Bitmap buildAutomaticIcon() {
        JustInstalledApplication app = JustInstalledApplication.getInstance();
        if (app!=null) {
            return buildAutomaticIcon(JustInstalledApplication.getInstance(), FolderSettings.loadSortOrder(app,getId()), true, false);
        } else {
            return null;
        }
    }

    public Bitmap buildAutomaticIcon(Context context, boolean resizeExisting, boolean save) {
        return buildAutomaticIcon(context, FolderSettings.loadSortOrder(context,getId()), resizeExisting, save);
    }

    /**
     * Takes item icons in sorted order and skips items without an icon until four are collected.
     * With fewer, the empty slots are passed to createFolderPreview as null; for example two icons
     * fill slots 0 and 1. The result stays in tmpBitmap. When save is true it is also written to a
     * file and folderIconPath is set, but the row itself is not updated here.
     */
    public Bitmap buildAutomaticIcon(Context context, SearchFilters.SortOrder sortBy, boolean resizeExisting, boolean save) {
        List<FolderItems> items = getContent(context, false, sortBy, null);
        int i = 0;
        Bitmap[] previewIcons = new Bitmap[4];
        for (FolderItems det : items) {
            Bitmap bmp = det.getIconBitmap();
            if (bmp!=null) {
                previewIcons[i++] = bmp;
                if (i>=4) {
                    break;
                }
            }
        }
        tmpBitmap = AppDbUtils.createFolderPreview(context, previewIcons[0], previewIcons[1], previewIcons[2], previewIcons[3]);
        if (save) {
            saveIconToFile(context, tmpBitmap);
        }

        return tmpBitmap;
    }

    /**
     * For automatic-icon folders with fewer than four items, forces a rebuild, which also applies
     * when the folder has become empty. Errors are logged, not thrown.
     */
    public void refreshIconIfNeeded(Context ctx) {
        try {
            if (isAutomaticIcon(ctx) && (getContent(ctx).size()<4)) {
                buildAndUpdateAutomaticIcon(ctx, true);
            }
        } catch(Exception e) {
            Log.e(LogTags.TAG, "Error in addApp", e);
        }
    }

    /**
     * Runs a full getContent, so it also resets hasNestedFolders.
     */
    public boolean isEmpty(Context ctx) {
        List<FolderItems> items = this.getContent(ctx);
        return items==null || items.isEmpty();
    }

    public boolean isOrphan(Context ctx) {
        return DatabaseHelper.isFolderOrphan(ctx, this);
    }

    /**
     * Two items match when they have the same item type and origId, so an app and a folder that
     * share an id do not match.
     */
    public boolean contains(Context ctx, FolderItems item) {
        List<FolderItems> content = getContent(ctx);
        if (content != null && item != null) {
            for (FolderItems fi : content) {
                if (fi.getTypeAsEnum() == item.getTypeAsEnum() && AppUtils.safeEquals(fi.getOrigId(), item.getOrigId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<FolderItems> getContent(Context ctx) {
        return  getContent(ctx, false, null, null);
    }

    /**
     * Set as a side effect of each getContent call; it is valid only after getContent has run and
     * describes the filtered result of that call.
     */
    private boolean hasNestedFolders;

    public boolean hasNestedFolders() {
        return hasNestedFolders;
    }

    /**
     * Lists this folder's direct items, drops those whose label fails the search filter, then
     * sorts them with applySortBy. DatabaseHelper also receives sortBy, but applySortBy runs again
     * on the filtered list.
     */
    public List<FolderItems> getContent(Context ctx, boolean cloneForm, SearchFilters.SortOrder sortBy, SearchFilters.SearchFiltersInstance searchFilter) {
        List<FolderItems> folderItems = DatabaseHelper.getFolderItems(ctx, this, cloneForm, sortBy);
        List<FolderItems> filteredItems = new ArrayList<FolderItems>();
        hasNestedFolders = false;
        for (FolderItems fi: folderItems) {
            boolean searchOk = true;
            if (searchFilter!=null) {
                searchOk = searchFilter.matchesText(fi.getLabel());
            }
            if (searchOk) {
                // the Work folder is listed only when enabled
                if (!fi.isFolder() || (fi.isFolder() && fi.getOrigId() != (mWork!=null?mWork.getId():-1)) || PrefsManager.manageWorkProfile) {
                    filteredItems.add(fi);
                    if (fi.isFolder()) {
                        hasNestedFolders = true;
                    }
                }
            }
        }

        applySortBy(filteredItems, sortBy);

        return filteredItems;
    }

    /**
     * Direct subfolders only, with no filtering or sorting.
     */
    public List<Folders> getSubFolders(Context ctx) {
        List<FolderItems> folderItems = DatabaseHelper.getFolderItems(ctx, this, false, null);
        List<Folders> result = new ArrayList<Folders>();
        for (FolderItems fi: folderItems) {
            if (fi.isFolder()) {
                result.add(fi.getOrigFolderSafe(ctx));
            }
        }

        return result;
    }

    public List<Integer> getSubFoldersId(Context ctx) {
        List<FolderItems> folderItems = DatabaseHelper.getFolderItems(ctx, this, false, null);
        List<Integer> result = new ArrayList<Integer>();
        for (FolderItems fi: folderItems) {
            if (fi.isFolder()) {
                result.add(fi.getOrigId());
            }
        }

        return result;
    }


    /**
     * Creates and saves a new item linking the app to this folder and returns it.
     */
    public FolderItems addApp(Context ctx, Integer appId) {
        FolderItems result = new FolderItems(this, appId);
        DatabaseHelper.createFolderItem(ctx, result);
        return result;
    }

    /**
     * Builds a launch item from this folder's creation Intent (which can be null) and its stored
     * icon bytes.
     */
    public FolderItems buildFolderItem() {
        return new FolderItems(getIntent(), getFolderIcon());
    }

    /**
     * Returns null when there is no creationUri. If parsing throws, the error is logged and the
     * new empty Intent is returned instead.
     */
    public Intent getIntent() {
        Intent result = new Intent();

        if (AppUtils.isNullOrEmpty(getCreationUri())) {
            return null;
        } else {
            try {
                // This folder could be created from an Intent. In this case use that Intent to launch the folder
                result = Intent.parseUri(getCreationUri(), 0);
            } catch(Exception e) {
                Log.e(LogTags.TAG, "Error in getIntent", e);
            }
        }

        return result;
    }


    /**
     * The no-argument constructor, used for rows read from the database, makes a plain user folder
     * (type 100) by default.
     */
    public Folders() {
        type = FOLDER_TYPE.USER_FOLDER.value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getType() {
        return type;
    }

    public FOLDER_TYPE getTypeAsEnum() {
        return FOLDER_TYPE.decode(type);
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFolderLabel() {
        return folderLabel;
    }

    public void setFolderLabel(String folderLabel) {
        this.folderLabel = folderLabel;
    }

    public byte[] getFolderIcon() {
        return folderIcon;
    }

    public void setFolderIcon(byte[] folderIcon) {
        this.folderIcon = folderIcon;
    }

    public int getFolderColor() {
        return folderColor;
    }

    public void setFolderColor(int folderColor) {
        this.folderColor = folderColor;
    }

    public String getFolderBackgroundPath() {
        return folderBackgroundPath;
    }

    public void setFolderBackgroundPath(String folderBackgroundPath) {
        this.folderBackgroundPath = folderBackgroundPath;
    }

    @Override
    public String toString() {
        return folderLabel;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getAuxKey() {
        return auxKey;
    }

    public void setAuxKey(int auxKey) {
        this.auxKey = auxKey;
    }

    public String getCreationUri() {
        return creationUri;
    }

    public void setCreationUri(String creationUri) {
        this.creationUri = creationUri;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    /**
     * Builds an unsaved folder from a tag. Its icon comes from the tag's icon path or else from
     * the tag's in-memory bitmap, which is written to a new file; its type, id, name and color are
     * copied from the tag.
     */
    public Folders(Context ctx, PersonalTags tag) {
        if (tag.getTagIconPath()!=null) {
            this.setFolderIconPath(tag.getTagIconPath());
        } else if (tag.tmpBitmap!=null) {
            this.saveIconToFile(ctx, tag.tmpBitmap);
        }
        this.setType(tag.type.code);
        if (tag.getId()!=null) {
            this.setAuxKey(tag.getId());
        }
        this.setFolderLabel(tag.getTagName());
        this.setFolderColor(tag.getTagColor());
    }

    /**
     * Lazily loaded, process-wide caches. The Favorites, Untagged and Work lookups need the root's
     * id, so they load the root first.
     */
    protected static Folders mRoot, mFavorites, mUntagged, mWork;

    /**
     * forceReload replaces the cached value with a new database lookup; without it, the first
     * loaded instance is reused.
     */
    public static Folders getFavorites(Context context, boolean forceReload) {
        if (forceReload || mFavorites==null) {
            mFavorites = DatabaseHelper.findLiveFolderRte(context, FOLDER_TYPE.FAVOURITES, true, getRoot(context).getId());
        }
        return mFavorites;
    }

    public static Folders getUntagged(Context context, boolean forceReload) {
        if (forceReload || mUntagged==null) {
            mUntagged = DatabaseHelper.findLiveFolderRte(context, FOLDER_TYPE.UNTAGGED, true, getRoot(context).getId());
        }
        return mUntagged;
    }

    public static Folders getWork(Context context, boolean forceReload) {
        if (forceReload || mWork==null) {
            mWork = DatabaseHelper.findLiveFolderRte(context, FOLDER_TYPE.WORK, true, getRoot(context).getId());
        }
        return mWork;
    }

    public static Folders getRoot(Context context) {
        return getRoot(context, false);
    }

    public static Folders getRoot(Context context, boolean forceReload) {
        if (forceReload || mRoot == null) {
            mRoot = DatabaseHelper.getRootFolder(context);
        }
        return mRoot;
    }

    public static Folders getFavorites(Context context) {
        return getFavorites(context, false);
    }

    public static Folders getUntagged(Context context) {
        return getUntagged(context, false);
    }

    /**
     * Finds the live folder for the tag's type and id, or creates it. A new folder gets an
     * automatic icon unless the use-tag-icon preference is on. A link item into parentFolder (or
     * the root when parentFolder is null) is created on every call, whether the folder was found
     * or new.
     */
    public static Folders convertAndAddTag(Context ctx, Folders parentFolder, PersonalTags tag) throws SQLException {
        Folders tagFolder = DatabaseHelper.findLiveFolder(ctx, FOLDER_TYPE.decode(tag.type.code), tag.getId());
        if (tagFolder == null) {
            tagFolder = DatabaseHelper.createFolder(ctx, new Folders(ctx, tag));
            if (!PrefsManager.foldersUseTagIcon) {
                tagFolder.buildAndUpdateAutomaticIcon(ctx);
            }
        }
        DatabaseHelper.createFolderItem(ctx, new FolderItems(parentFolder==null?getRoot(ctx):parentFolder, tagFolder));

        return tagFolder;
    }

    /**
     * The root folder is the row with id 0.
     */
    public boolean isRoot() {
        return id==0;
    }

    public enum FOLDER_TYPE {
        TAG(0),
        ALL_GAMES(1),
        ALL_APPS(2),
        FAVOURITES(3),
        LAST_USED(4),
        MOST_USED(5),
        LAST_USED_GAMES(6),
        UNTAGGED(7),
        ALL(8),
        WORK(9),
        USER_FOLDER(100);

        public final int value;

        FOLDER_TYPE(int value) {
            this.value = value;
        }

        public boolean isTag() {
            return this == TAG;
        }

        /**
         * Includes TAG (0); isLiveFolderNoTag below covers 1 through 9.
         */
        public boolean isLiveFolder() {
            return value<=LIVE_FOLDER_TYPES;
        }

        public boolean isLiveFolderNoTag() {
            return value>0 && value<=LIVE_FOLDER_TYPES;
        }

        /**
         * Usage-ordered folders plus every "all" style folder; getContentRecursive lists these but
         * does not enter them.
         */
        public boolean isAutoMaticFolder() {
            return this == LAST_USED || this == MOST_USED || this == LAST_USED_GAMES || isAllFolder();
        }

        public boolean isAutoSortFolder() {
            return this == LAST_USED || this == MOST_USED || this == LAST_USED_GAMES;
        }

        public boolean isAllFolder() {
            return this == ALL_APPS || this == ALL_GAMES || this == ALL || this == UNTAGGED || this == WORK;
        }

        /**
         * Any number outside 0 to 9 decodes to USER_FOLDER, so 100 and an unexpected 42 both give
         * USER_FOLDER.
         */
        public static FOLDER_TYPE decode(int value) {
            switch(value) {
                case 0: return TAG;
                case 1: return ALL_GAMES;
                case 2: return ALL_APPS;
                case 3: return FAVOURITES;
                case 4: return LAST_USED;
                case 5: return MOST_USED;
                case 6: return LAST_USED_GAMES;
                case 7: return UNTAGGED;
                case 8: return ALL;
                case 9: return WORK;
                default: return USER_FOLDER;
            }
        }
    }

    public boolean isAutomaticIcon(Context ctx) {
        return FolderSettings.isAutomaticIcon(ctx, getId());
    }

    /**
     * Per-widget flag, defaulting to the folder-level setting stored in FolderSettings.
     */
    public boolean isWidgetAutomaticIcon(Context ctx, int widgetId) {
        return PrefsManager.getWidgetFolderAutomatic(ctx, widgetId, isAutomaticIcon(ctx));
    }

    public void setAutomaticIcon(Context ctx, boolean automaticIcon) {
        FolderSettings.setAutomaticIcon(ctx, automaticIcon, getId());
    }

    /**
     * Writes the bitmap to a folder icon file, records the path on this object only (not in the
     * database), and evicts that file URI from Picasso's cache so views showing the icon load the
     * new image.
     */
    public String saveIconToFile(Context ctx, Bitmap result) {
        String path = AppDbUtils.saveIconBitmap(ctx, result, AppDbUtils.IconCategory.FOLDER, "");
        setFolderIconPath(path);
        Picasso.with(ctx).invalidate("file:///" + path);
        return path;
    }

    /**
     * Same as saveIconToFile, but the path is stored as this widget's icon path in PrefsManager.
     */
    public String saveWidgetIconToFile(Context ctx, int widgetId, Bitmap result) {
        String path = AppDbUtils.saveIconBitmap(ctx, result, AppDbUtils.IconCategory.FOLDER_WIDGET, "");
        setFolderWidgetIconPath(path, widgetId);
        Picasso.with(ctx).invalidate("file:///" + path);
        return path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getFolderIconPath() {
        return folderIconPath;
    }

    public void setFolderIconPath(String folderIconPath) {
        this.folderIconPath = folderIconPath;
    }

    /**
     * Usage-ordered folders keep their own order, so they are the only types reported as not
     * sortable.
     */
    public boolean isSortable() {
        return getTypeAsEnum()!= FOLDER_TYPE.LAST_USED && getTypeAsEnum()!= FOLDER_TYPE.MOST_USED && getTypeAsEnum()!=FOLDER_TYPE.LAST_USED_GAMES;
    }
}
