/*
 * Loads a folder's entries from the database into one shared list and binds each entry into a grid
 * or list cell. Icon, label, colours, checkbox, drag handle and badges are picked from adapter
 * flags and global preferences. refresh either posts the load to the attached RecyclerView or,
 * before attachment, runs it on a new thread and posts completion through a main-looper Handler;
 * the refreshing flag keeps loads from overlapping. Selection, reorder and sorting all work on
 * that list: items carry isSelected and actualPos, which initPositions renumbers and
 * saveCurrentSort writes back. Each bound cell gets its own TouchListener and GestureDetector.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.squareup.picasso.Picasso;
import drawable.DrawableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

import static logging.LogTags.TAG;

public class RecyclerFolderGridAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {


    protected final Context context;
    /**
     * Holds FolderItems. It is null until the first load. After that, the same list object is
     * cleared and refilled on every refresh, and that same object is what
     * ContentListener.onContentLoaded receives.
     */
    protected List items;
    private PrefsManager.ViewMode viewMode;
    private SearchFilters.SortOrder sortOrder;
    private SearchFilters.SearchFiltersInstance searchFilters;
    protected RecyclerView recyclerView;
    /**
     * Index of the cell kept fully visible and enlarged while highlightEnabled is on. startDrag
     * sets it, and it is ignored otherwise.
     */
    private int highlightedPosition;
    private boolean isWidget = false;
    protected Folders folder;
    private boolean showAllFolders = false;
    protected Integer spanHint = 0;
    /**
     * Scale factors that setZoom keeps between 0.4 and 4. zoomX sizes the icon, drag handle,
     * shortcut indicator, bottom margin and label padding; zoomY scales the label text.
     */
    public float zoomX = 1.0f;
    public float zoomY = 1.0f;
    private boolean reorderMode = false;
    private boolean selectionMode = false;
    /**
     * Cell arrangement read by bindItem and onCreateViewHolder. Value 1 gives vertical cells with
     * their own padding and single-line labels, 2 gives horizontal cells, and any other value
     * gives vertical grid cells.
     */
    private int layoutMode = 0;
    private boolean highlightEnabled = false;
    /**
     * Follows reorder mode through setReorderMode. While it is true, updateSelectionState does not
     * toggle an item's selection.
     */
    protected boolean detailMode = false;
    private boolean headerMode = false;
    private int columns = 1;

    private boolean sortLocked = false;
    /**
     * refreshing is true from the start of refreshInternal until onRefreshDone runs.
     * lastRefreshTime stamps that start and is used by the 1500 ms window in refresh.
     */
    private boolean refreshing = false;
    private long lastRefreshTime = 0;
    protected boolean recursive = false;
    /**
     * When true, each load outside reorder and selection mode appends a placeholder
     * FolderItems(true) at the end. It is drawn as an add icon and gets no touch listener.
     */
    protected boolean addDummy = false;
    protected boolean showLabels = true;

    /**
     * Bottom padding for single-line icon labels. The constructor replaces this initial value with
     * dpToPxCompat applied to DEFAULT_COLUMNS, and bindItem scales it by zoomX.
     */
    protected int labelPadding = DEFAULT_COLUMNS;

    /**
     * Both colour the label. Wherever bindItem checks both, overrideTextColor wins over
     * customTextColor.
     */
    protected Integer customTextColor;
    protected Integer overrideTextColor = null;

    /**
     * Base sizes read once in the constructor. bindItem always multiplies these cached values,
     * never the current layout sizes, so zoom changes do not accumulate.
     */
    private final float gridWidthPx;
    private final float iconSizePx;
    private final float dragHandleWidth;
    private final float shortcutHeight;
    private final float shortcutWidth;
    private final float dragHandleHeight;
    private final float bottomMargin;
    /**
     * Held in sp, since it comes through pxToSp and is passed to TextView.setTextSize, which takes
     * sp.
     */
    private final float labelTextSize;

    /**
     * Flips after each label sort, so repeated sortItems(true) calls alternate direction.
     * setSortFilter resets it to false.
     */
    private boolean sortReversed = false;
    private final ThemeUtils.ThemeAttributes themeAttributes;
    protected FolderSettings folderSettings;

    public static int DEFAULT_COLUMNS = 5;
    /**
     * Drawn at the end of a favourite's label when the cell is outside the favourites folder.
     */
    protected Drawable favouriteIcon;
    protected final ItemListener itemListener;
    protected final TouchStateListener touchStateListener;

    /**
     * Same as the full constructor, with addDummy false.
     */
    public RecyclerFolderGridAdapter(Context context, Folders folder, PrefsManager.ViewMode viewMode,
                                     SearchFilters.SortOrder sortOrder, SearchFilters.SearchFiltersInstance searchFilters,
                                     ItemListener itemListener, TouchStateListener touchStateListener, ContentListener contentListener,
                                     boolean isWidget, boolean showAllFolders, boolean recursive, ThemeUtils.ThemeAttributes themeAttributes,
                                     Integer overrideTextColor, FolderSettings folderSettings
    ) {
        this(context, folder, viewMode, sortOrder, searchFilters, itemListener, touchStateListener,
                contentListener, isWidget, showAllFolders, recursive, themeAttributes, overrideTextColor, folderSettings, false);
    }

    /**
     * Reads dimensions and the favourite icon, then starts the first load. The adapter is not
     * attached yet, so that load always runs on a new thread and contentListener is called on that
     * thread.
     */
    public RecyclerFolderGridAdapter(Context context, Folders folder, PrefsManager.ViewMode viewMode,
                                     SearchFilters.SortOrder sortOrder, SearchFilters.SearchFiltersInstance searchFilters,
                                     ItemListener itemListener, TouchStateListener touchStateListener, ContentListener contentListener,
                                     boolean isWidget, boolean showAllFolders, boolean recursive, ThemeUtils.ThemeAttributes themeAttributes,
                                     Integer overrideTextColor, FolderSettings folderSettings, boolean addDummy) {
        this.context = context;
        this.folder = folder;
        this.itemListener = itemListener;
        this.touchStateListener = touchStateListener;
        this.isWidget = isWidget;
        this.viewMode = viewMode;
        this.sortOrder = sortOrder;
        this.searchFilters = searchFilters;
        this.gridWidthPx = context.getResources().getDimension(R.dimen.app_icon_grid_width);
        this.iconSizePx = context.getResources().getDimension(R.dimen.app_icon_size);
        this.dragHandleWidth = context.getResources().getDimension(R.dimen.app_icon_grid_width);
        // The shortcut indicator size and the drag handle height all start at the icon size; only
        // the handle's width uses the grid width.
        this.shortcutWidth = this.shortcutHeight = this.dragHandleHeight = context.getResources().getDimension(R.dimen.app_icon_size);
        this.bottomMargin = context.getResources().getDimension(R.dimen.lay_folder_item_bottom_margin);
        // Widgets take their label size from a separate dimension.
        if (this.isWidget) {
            this.labelTextSize = AppDbUtils.pxToSp(context, context.getResources().getDimension(R.dimen.folders_appLabelSizeWidget));
        } else {
            this.labelTextSize = AppDbUtils.pxToSp(context, context.getResources().getDimension(R.dimen.folders_appLabelSize));
        }
        this.showAllFolders = showAllFolders;
        this.recursive = recursive;
        this.themeAttributes = themeAttributes;
        this.overrideTextColor = overrideTextColor;
        this.folderSettings = folderSettings;
        this.addDummy = addDummy;
        this.labelPadding = AppDbUtils.dpToPxCompat(context, DEFAULT_COLUMNS);
        Drawable favIcon = DrawableUtils.getDrawable(context, R.drawable.small_favorite_vect);
        this.favouriteIcon = favIcon;

        refresh(contentListener);
    }

    /**
     * Deselects every item, because applySelection is given no item to match.
     */
    private void clearSelection() {
        applySelection(null);
    }

    /**
     * Marks as selected only the items whose id equals the given item's id, and clears all others;
     * a null item or null id clears everything. Each position is then notified one by one, so
     * every visible cell is rebound.
     */
    private void applySelection(FolderItems itemSelection) {
        if (items == null) {
            return;
        }

        for (FolderItems item : (List<FolderItems>) items) {
            if (itemSelection != null && itemSelection.getId() != null
                && itemSelection.getId().equals(item.getId())) {
                item.isSelected = true;
            } else {
                item.isSelected = false;
            }
        }

        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i);
        }
    }

    /**
     * Caches one cell's child views plus the bound item and position. Plain click and long-click
     * listeners are set only when custom long press is off; otherwise TouchListener and the
     * gesture detector deliver clicks.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHolder, View.OnClickListener, View.OnLongClickListener {
        public final TextView label;
        public final LinearLayout layFolderItem;
        public final AppCompatCheckedTextView checkBox;
        public final ImageView icon;
        public final AppCompatImageView shortcutIndicator;
        public final AppCompatImageView dragHandle;
        public final View separator;
        public FolderItems item;
        public final ItemListener itemListener;
        public final RelativeLayout iconsLayout;
        public int position;
        public final RecyclerFolderGridAdapter adapter;

        public float itemZoomX = 1.0f;
        public float itemZoomY = 1.0f;

        public ItemViewHolder(View view, ItemListener itemListener, RecyclerFolderGridAdapter adapter) {
            super(view);
            this.itemListener = itemListener;
            this.adapter = adapter;
            this.layFolderItem = (LinearLayout) view.findViewById(R.id.layFolderItem);
            this.label = (TextView) view.findViewById(R.id.txtRecycleLabel);
            // Label lines and padding here follow the adapter's modes at the time the holder is
            // created. bindItem reapplies the padding whenever the zoom changes.
            if (PrefsManager.singleLineLabels) {
                if (isIconMode()) {
                    label.setMinLines(1);
                    label.setMaxLines(1);
                    if (!adapter.headerMode && adapter.layoutMode == 0) {
                        label.setPadding(0, 0, 0, adapter.labelPadding);
                    }
                }
            }
            this.checkBox = (AppCompatCheckedTextView) view.findViewById(R.id.chkRecycleChecked);
            this.icon = (AppCompatImageView) view.findViewById(R.id.imgRecycleIcon);
            this.shortcutIndicator = (AppCompatImageView) view.findViewById(R.id.imgRecycleShortcutIndicator);
            this.dragHandle = (AppCompatImageView) view.findViewById(R.id.handle);
            this.iconsLayout = (RelativeLayout) view.findViewById(R.id.layFolderIcons);
            this.separator = view.findViewById(R.id.separator);

            // A dark check mark is used on a light theme background, and a light one otherwise.
            if (adapter.themeAttributes != null) {
                if (AppDbUtils.isLightColor(adapter.themeAttributes.defaultBackgroundSolid)) {
                    checkBox.setCheckMarkDrawable(R.drawable.btn_check_custom_dark);
                } else {
                    checkBox.setCheckMarkDrawable(R.drawable.btn_check_custom_light);
                }
            }

            // Outside header mode, the checkbox scale from the layout is reset to 1.
            if (!adapter.headerMode) {
                checkBox.setScaleX(1F);
                checkBox.setScaleY(1F);
            }

            // A new holder counts as sized for zoom 1, so bindItem resizes its views only when the
            // adapter's zoom is not 1.
            this.itemZoomX = 1.0f;
            this.itemZoomY = 1.0f;

            // With custom long press enabled, bindItem gives only the dummy cell a click listener;
            // other cells get their clicks through TouchListener.
            if (!PrefsManager.customLongPressEnabled) {
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }
        }

        public boolean isIconMode() {
            return adapter != null && adapter.viewMode == PrefsManager.ViewMode.ICONS;
        }

        /**
         * Undoes the grey background set by updateSelectionState.
         */
        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onItemSelected() {
            Log.d(TAG, String.format("ItemViewHolder.onItemSelected: "));
            updateSelectionState();
        }

        /**
         * Greys the cell. With sort locked and detail mode off, it flips the item's selection and
         * shows the checkbox only when the item is selected. With sort unlocked it hides the
         * checkbox. Locked in detail mode, it leaves the checkbox as it is.
         */
        protected void updateSelectionState() {
            itemView.setBackgroundColor(0xffcccccc);
            if (!adapter.detailMode && adapter.isSortLocked()) {
                adapter.getItem(position).isSelected = !adapter.getItem(position).isSelected;
                checkBox.setVisibility(adapter.getItem(position).isSelected ? View.VISIBLE : View.GONE);
            } else if (!adapter.isSortLocked()) {
                checkBox.setVisibility(View.GONE);
            }
        }

        /**
         * Uses the position stored at bind time. Normal mode forwards the click. Selection mode
         * without reorder flips isSelected, rebinds the cell and reports the toggle with a null
         * view. In reorder mode clicks do nothing. The gesture detector calls this with a null
         * view.
         */
        @Override
        public void onClick(View view) {

            if (!adapter.isReorderMode() && !adapter.isSelectionMode()) {
                itemListener.onItemClick2(view, item, position);
            } else if (!adapter.isReorderMode() && adapter.isSelectionMode()) {
                if (adapter.getItem(position) != null) {
                    Log.d(TAG, String.format("ItemViewHolder.onClick: "));
                    adapter.getItem(position).isSelected = !adapter.getItem(position).isSelected;
                    adapter.notifyItemChanged(position);
                    if (itemListener != null) {
                        itemListener.onSelectionToggled(null, adapter.getItem(position), position);
                    }
                }
            }
        }

        /**
         * Outside reorder and selection mode, the item is marked selected before the listener is
         * asked, and the listener's answer is returned. In either mode the long click is consumed
         * without action.
         */
        @Override
        public boolean onLongClick(View view) {
            Log.d(TAG, String.format("ItemViewHolder.onLongClick: "));
            if (!adapter.isReorderMode() && !adapter.isSelectionMode()) {
                this.item.isSelected = true;
                return this.itemListener.onItemLongClick(view, this.item, this.position);
            }
            return true;
        }
    }

    /**
     * Takes percentages: 150 gives 1.5, 20 is raised to the 0.4 floor, and 500 is cut to the 4
     * ceiling. Without redraw, the new factors apply only as cells are next bound.
     */
    public void setZoom(int zoomX, int zoomY, boolean redraw) {


        float fZoomX = ((float) zoomX) / 100;
        if (fZoomX < 0.4f) {
            this.zoomX = 0.4f;
        } else if (fZoomX > 4f) {
            this.zoomX = 4f;
        } else {
            this.zoomX = fZoomX;
        }

        float fZoomY = ((float) zoomY) / 100;
        if (fZoomY < 0.4f) {
            this.zoomY = 0.4f;
        } else if (fZoomY > 4f) {
            this.zoomY = 4f;
        } else {
            this.zoomY = fZoomY;
        }
        Log.v(TAG, String.format("RecyclerFolderGridAdapter.setZoom: %f %f", this.zoomX, this.zoomY));

        if (redraw) {
            notifyDataSetChanged();
        }
    }

    public void setSelectionModeFlag(boolean selectionMode) {
        setSelectionMode(selectionMode, null);
    }

    /**
     * Does nothing if the mode is unchanged. Entering selects at most the given item, matched by
     * id. Leaving reloads the content, which also brings back the dummy item that loads leave out
     * while selection mode is on.
     */
    public void setSelectionMode(boolean selectionMode, FolderItems itemSeleted) {
        if (selectionMode != this.selectionMode) {
            this.selectionMode = selectionMode;

            if (selectionMode) {
                applySelection(itemSeleted);
            } else {
                refresh(null);
            }
        }
    }

    /**
     * Detail mode follows reorder mode, so entering clears all selection. Leaving reloads the
     * content, which also restores the dummy item.
     */
    public void setReorderMode(boolean reorderMode) {
        if (reorderMode != this.reorderMode) {
            this.reorderMode = reorderMode;
            setDetailMode(reorderMode);

            if (!reorderMode) {
                refresh(null);
            }
        }
    }

    /**
     * Affects only later binds; nothing is redrawn here.
     */
    public void setDisplayOptions(FolderSettings m) {
        this.folderSettings = m;
    }

    /**
     * With filters cleared, the next load passes null filters, so the favoritesOnly check in
     * refreshInternal is skipped.
     */
    public void clearSearchFilters() {
        this.searchFilters = null;
    }

    /**
     * Raw screen coordinates of the latest ACTION_DOWN, written by TouchListener.
     */
    float lastTouchX;
    float lastTouchY;

    /**
     * Changes flags only; cells show the change when they are next bound.
     */
    public void clearItemSelection() {
        for (FolderItems item : (List<FolderItems>) this.items) {
            item.isSelected = false;
        }
    }

    /**
     * When sorting by label, folders come before other items and the dummy goes last, whatever the
     * direction; the rest compare case-insensitively, with firstNonEmpty given an empty fallback.
     * Otherwise items go by ascending sortIdx. For labels b and A, the first call gives A, b; the
     * next call, with sortReversed flipped, gives b, A. Afterwards actualPos is renumbered and the
     * whole list is redrawn.
     */
    public void sortItems(boolean sortByLabel) {
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((FolderItems) o1, (FolderItems) o2);
            }

            public int compareItems(FolderItems itemViewHolder1, FolderItems itemViewHolder2) {
                if (sortByLabel) {
                    if (itemViewHolder1.isFolder() && !itemViewHolder2.isFolder() || itemViewHolder2.isDummy) {
                        return -1;
                    } else if (itemViewHolder2.isFolder() && !itemViewHolder1.isFolder() || itemViewHolder1.isDummy) {
                        return 1;
                    }
                    if (sortReversed) {
                        return -(AppUtils.firstNonEmpty(itemViewHolder1.getLabel(), "")
                                .compareToIgnoreCase(AppUtils.firstNonEmpty(itemViewHolder2.getLabel(), "")));
                    } else {
                        return AppUtils.firstNonEmpty(itemViewHolder1.getLabel(), "")
                                .compareToIgnoreCase(AppUtils.firstNonEmpty(itemViewHolder2.getLabel(), ""));
                    }
                } else {
                    return itemViewHolder1.getSortIdx() - itemViewHolder2.getSortIdx();
                }
            }
        });

        if (sortByLabel) {
            sortReversed = !sortReversed;
        }

        initPositions();

        notifyDataSetChanged();
    }

    /**
     * Returns null when no list is loaded or the position is at or past the end.
     */
    public FolderItems getItem(int position) {
        if (this.items != null && position < this.items.size()) {
            return (FolderItems) this.items.get(position);
        }
        return null;
    }

    /**
     * Collects getOrigId of selected app items only; folders, shortcuts and other kinds are left
     * out.
     */
    public List getSelectedIds() {
        ArrayList results = new ArrayList();

        for (FolderItems f : (List<FolderItems>) this.items) {
            if (f.isSelected && f.isApp()) {
                results.add(f.getOrigId());
            }
        }

        return results;
    }

    /**
     * Uses the same filter as getSelectedIds, but resolves each item with getOrigApp, one lookup
     * per selected app.
     */
    public List getSelectedApps() {
        ArrayList results = new ArrayList();

        for (FolderItems f : (List<FolderItems>) this.items) {
            if (f.isSelected && f.isApp()) {
                results.add(f.getOrigApp(this.context));
            }
        }

        return results;
    }

    /**
     * Every selected item, whatever its kind.
     */
    public List getSelectedItems() {
        ArrayList results = new ArrayList();

        for (FolderItems f : (List<FolderItems>) this.items) {
            if (f.isSelected) {
                results.add(f);
            }
        }

        return results;
    }

    /**
     * For each selected live folder, loads the folder it links to and returns true at the first
     * one that is a favourites folder.
     */
    public boolean hasFavouritesLiveFolderSelected(Context context) {
        for (FolderItems folderItems : (List<FolderItems>) this.items) {
            if (folderItems.isSelected && folderItems.getTypeAsEnum() == FolderItems.ITEM_TYPE.LIVE_FOLDER) {
                Folders linkedFolder = DatabaseHelper.getFolderSafe(context, folderItems.getOrigId());
                if (linkedFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Also true when nothing is selected, since only a selected non-app item makes it false.
     */
    public boolean allSelectedAreApps() {
        for (FolderItems f : (List<FolderItems>) this.items) {
            if (f.isSelected && !f.isApp()) {
                return false;
            }
        }

        return true;
    }

    public boolean hasSelection() {
        return getSelectedItems().size() > 0;
    }

    /**
     * Sets each item's actualPos to its current index. saveCurrentSort compares these with the
     * stored sortIdx to find moved items.
     */
    public void initPositions() {
        Log.v(TAG, String.format("RecyclerFolderGridAdapter.initPositions: SIZE %d", items.size()));
        int n = 0;
        for (FolderItems item : (List<FolderItems>) items) {
            item.actualPos = n;
            Log.v(TAG, String.format("RecyclerFolderGridAdapter.saveCurrentSort: %d - %s", n, item.getLabel()));
            n++;
        }
    }

    public boolean isSortLocked() {
        return sortLocked;
    }

    /**
     * Removes the entry from the list only. The database is not touched, and actualPos values are
     * not renumbered.
     */
    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Callbacks for clicks and selection. The implementation may also implement DoubleTapListener.
     */
    public static interface ItemListener {
        public void onSelectionToggled(View view, FolderItems item, int position);

        public boolean onItemLongClick(View view, FolderItems item, int position);

        public void onItemClick2(View v, FolderItems i, int position);
    }

    /**
     * Receives the adapter's own items list, called on whichever thread ran the load.
     */
    public static interface ContentListener {
        public void onContentLoaded(List content);
    }

    /**
     * Optional, detected with instanceof on the ItemListener. onItemTouch returning true consumes
     * the touch event before the adapter's own handling.
     */
    public static interface DoubleTapListener {
        public boolean onItemTouch(FolderItems item, MotionEvent event);

        public void onItemDoubleTap(FolderItems item);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Removes the item, then reinserts it. If the target is past the end after removal, it appends
     * and reports the last index: with five items, moving 4 to 5 appends at index 4 and notifies 4
     * to 4. Positions are renumbered after every move.
     */
    @Override
    public boolean onItemMove(int from, int to) {
        Log.d(TAG, String.format("RecyclerFolderGridAdapter.onItemMove: %s %d->%d", ((FolderItems) items.get(from)).getLabel(), from, to));
        FolderItems item = (FolderItems) items.remove(from);
        if (to < items.size()) {
            items.add(to, item);
        } else {
            items.add(item);
            to = items.size() - 1;
        }
        initPositions();
        notifyItemMoved(from, to);
        return true;
    }

    /**
     * Long-press dragging is available only in reorder mode.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return reorderMode;
    }

    public boolean isReorderMode() {
        return reorderMode;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    /**
     * Binds one cell in a fixed order: sizes for zoom, highlight, orientation and label lines,
     * then text and favourite marker, label colours, drag handle and checkbox, and finally icon,
     * status dimming, separator and touch handling. Views are recycled, so branches here reset
     * properties that a previous item may have set.
     */
    public void bindItem(final ItemViewHolder holder, int position) {
        // Nothing is bound while the list is empty or not loaded.
        if (this.items == null || this.items.size() == 0) {
            return;
        }

        // Stored on the holder for its click handlers; the position is the one at bind time.
        holder.item = (FolderItems) this.items.get(position);
        holder.position = position;
        // With custom long press, the dummy cell gets a plain click listener here because it
        // receives no TouchListener below.
        if (PrefsManager.customLongPressEnabled) {
            if (holder.item.isDummy) {
                holder.itemView.setOnClickListener(holder);
            }
        }
        // Resizes only when the holder was last sized for a different zoom. For example, an icon
        // of 48px at zoomX 1.25 becomes 60px.
        if (this.zoomX != holder.itemZoomX || this.zoomY != holder.itemZoomY) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
            lp.width = lp.height = Math.round(this.iconSizePx * this.zoomX);
            holder.icon.setLayoutParams(lp);
            lp = (RelativeLayout.LayoutParams) holder.dragHandle.getLayoutParams();
            lp.width = Math.round(this.dragHandleWidth * this.zoomX);
            lp.height = Math.round(this.dragHandleHeight * this.zoomX);
            holder.dragHandle.setLayoutParams(lp);
            lp = (RelativeLayout.LayoutParams) holder.shortcutIndicator.getLayoutParams();
            lp.width = Math.round(this.shortcutWidth * this.zoomX);
            lp.height = Math.round(this.shortcutHeight * this.zoomX);
            holder.shortcutIndicator.setLayoutParams(lp);
            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) holder.layFolderItem.getLayoutParams();
            // The margin is scaled from the cached bottomMargin, so repeated zoom changes do not
            // compound. For example, 10px at 1.5 becomes 15px, and stays 15px after another change to 1.5.
            lp2.bottomMargin = Math.round(this.bottomMargin * this.zoomX);
            // Header labels are 10% larger: 12sp at zoomY 1.2 gives 15.84sp.
            if (this.headerMode) {
                holder.label.setTextSize(this.labelTextSize * (this.zoomY * 1.1f));
            } else {
                holder.label.setTextSize(this.labelTextSize * this.zoomY);
            }
            if (PrefsManager.singleLineLabels) {
                if (this.viewMode == PrefsManager.ViewMode.ICONS && !this.headerMode && this.layoutMode == 0) {
                    holder.label.setPadding(0, 0, 0, (int) (this.labelPadding * this.zoomX));
                }
            }

            holder.itemZoomX = this.zoomX;
            holder.itemZoomY = this.zoomY;
        }
        // At zoomY 1 the base size is applied on every bind, so header labels then get no 10%
        // increase.
        if (this.zoomY == 1) {
            holder.label.setTextSize(this.labelTextSize);
        }


        // During a drag highlight, the other cells fade to 30% and the chosen cell animates to 1.5
        // times its size. It also moves down half its height and, in detail view, right by a third
        // of its width.
        if (this.highlightEnabled && position != this.highlightedPosition) {
            holder.layFolderItem.setAlpha(0.3f);
        } else if (this.highlightEnabled && position == this.highlightedPosition) {

            holder.layFolderItem.setAlpha(1.0f);

            ViewCompat.animate(holder.layFolderItem).scaleX(1.5f).scaleY(1.5f).
                    translationX(viewMode == PrefsManager.ViewMode.DETAIL ? holder.layFolderItem.getWidth() / 3 : 0).
                    translationY(holder.layFolderItem.getHeight() / 2)
                    .setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
        } else {
            // Clears any highlight transform that a recycled view may still carry.
            holder.layFolderItem.setTranslationY(0f);
            holder.layFolderItem.setTranslationX(0f);
            holder.layFolderItem.setScaleX(1f);
            holder.layFolderItem.setScaleY(1f);
            holder.layFolderItem.setAlpha(1.0f);
        }
        // Mode 1 sets only the orientation. Modes 2 and other values also set label visibility,
        // hiding widget labels as INVISIBLE so they keep their space when folderSettings turns
        // labels off.
        if (this.layoutMode == 1) {
            holder.layFolderItem.setOrientation(LinearLayout.VERTICAL);
        } else if (this.layoutMode == 2) {
            holder.layFolderItem.setOrientation(LinearLayout.HORIZONTAL);
            if (this.isWidget) {
                if (this.folderSettings.showLabels) {
                    holder.label.setVisibility(View.VISIBLE);
                } else if (this.isWidget && !this.folderSettings.showLabels) {
                    holder.label.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.label.setVisibility(View.VISIBLE);
            }
        } else {
            holder.layFolderItem.setOrientation(LinearLayout.VERTICAL);
            if (this.isWidget) {
                if (this.folderSettings.showLabels) {
                    holder.label.setVisibility(View.VISIBLE);
                } else if (this.isWidget && !this.folderSettings.showLabels) {
                    holder.label.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.label.setVisibility(View.VISIBLE);
            }
        }


        // Without the single-line preference, plain grid labels get two lines when they contain a
        // space and one line otherwise: Photo Editor takes two, Camera takes one.
        if (!PrefsManager.singleLineLabels) {
            if (!this.headerMode && this.viewMode == PrefsManager.ViewMode.ICONS && this.layoutMode == 0) {
                String str = holder.item != null ? holder.item.getLabel() : "";
                if (str != null && str.contains(" ")) {
                    holder.label.setMinLines(2);
                    holder.label.setMaxLines(2);
                } else {
                    holder.label.setMinLines(1);
                    holder.label.setMaxLines(1);
                }
            }
        }


        holder.label.setText(holder.item.getLabel());

        // Favourites get the marker at the end of the label, except inside a favourites folder or
        // when the preference hides the indicator.
        if (holder.item.isFavorite && !PrefsManager.hideFavoriteIndicatorFolders) {
            if (this.folder != null && this.folder.getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES) {
                holder.label.setGravity(this.viewMode == PrefsManager.ViewMode.ICONS ? Gravity.CENTER_HORIZONTAL : Gravity.START);
                holder.label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                holder.label.setCompoundDrawablesWithIntrinsicBounds(null, null, this.favouriteIcon, null);
                holder.label.setCompoundDrawablePadding(5);
            }
        } else {
            holder.label.setGravity(this.viewMode == PrefsManager.ViewMode.ICONS ? Gravity.CENTER_HORIZONTAL : Gravity.START);
            holder.label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // In header mode the label is hidden when header labels are off or the item is the dummy,
        // and the icon is centred. When labels are shown, the centring rule is removed.
        if (this.headerMode && (!PrefsManager.showLabelsInHeader || holder.item.isDummy)) {

            holder.label.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        } else if (this.headerMode && PrefsManager.showLabelsInHeader) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        }
        // showLabels false hides the label, whatever was decided above.
        if (!this.showLabels) {
            holder.label.setVisibility(View.GONE);
        }
        // The shadow is cleared first, so branches that set none leave no shadow from a previous
        // item.
        holder.label.setShadowLayer(0, 0, 0, 0);

        // Shadow offset and radius are at least 1, or dpToPx(1) divided by 2.5 if that is larger:
        // a result of 3 gives 1.2. Text and shadow take opposite colours, chosen by whether the
        // background is light. An override colour keeps its own colour and only picks the shadow
        // colour.
        if (this.isWidget && this.folderSettings.useBkg) {
            float dx = 1f;
            float dy = 1f;
            dx = Math.max(dx, AppDbUtils.dpToPx(this.context, 1) / 2.5f);
            dy = Math.max(dy, AppDbUtils.dpToPx(this.context, 1) / 2.5f);

            if (this.overrideTextColor != null) {
                holder.label.setTextColor(this.overrideTextColor);
                holder.label.setShadowLayer(dy, dx, dx, AppDbUtils.isLightColor(this.overrideTextColor) ? Color.WHITE : Color.BLACK);
            } else {

                holder.label.setTextColor(AppDbUtils.isLightColor(this.folderSettings.backgroundColor) ? Color.WHITE : Color.BLACK);
                holder.label.setShadowLayer(dy, dx, dx, !AppDbUtils.isLightColor(this.folderSettings.backgroundColor) ? Color.WHITE : Color.BLACK);
            }
        } else if (this.isWidget) {
            if (this.overrideTextColor != null) {
                holder.label.setTextColor(this.overrideTextColor);
            } else {

                holder.label.setTextColor(AppDbUtils.getContrastTextColor(this.folderSettings.backgroundColor));
            }
        } else if (!this.headerMode) {
            if (PrefsManager.labelShadow) {
                float dx = 1f;
                float dy = 1f;
                dx = Math.max(dx, AppDbUtils.dpToPx(this.context, 1) / 2.5f);
                dy = Math.max(dy, AppDbUtils.dpToPx(this.context, 1) / 2.5f);

                if (this.overrideTextColor != null) {
                    holder.label.setTextColor(this.overrideTextColor);
                    holder.label.setShadowLayer(dy, dx, dx, AppDbUtils.isLightColor(this.overrideTextColor) ? Color.WHITE : Color.BLACK);
                } else if (this.customTextColor != null) {
                    holder.label.setTextColor(this.customTextColor);
                    holder.label.setShadowLayer(dy, dx, dx, AppDbUtils.isLightColor(this.customTextColor) ? Color.WHITE : Color.BLACK);
                } else {
                    holder.label.setTextColor(AppDbUtils.isLightColor(PrefsManager.dominantBackground) ? Color.WHITE : Color.BLACK);
                    holder.label.setShadowLayer(dy, dx, dx, !AppDbUtils.isLightColor(PrefsManager.dominantBackground) ? Color.WHITE : Color.BLACK);
                }
            } else {
                if (this.overrideTextColor != null) {
                    holder.label.setTextColor(this.overrideTextColor);
                } else if (this.customTextColor != null) {
                    holder.label.setTextColor(this.customTextColor);
                }
            }
        } else {
            // Header cells get no shadow. With neither override nor custom colour, the label keeps
            // its current colour.
            if (this.overrideTextColor != null) {
                holder.label.setTextColor(this.overrideTextColor);
            } else if (this.customTextColor != null) {
                holder.label.setTextColor(this.customTextColor);
            }
        }
        // Runs after the colour steps because the handle is tinted with the label's current text
        // colour.
        if (this.reorderMode && holder.item != null && !holder.item.isDummy) {

            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.dragHandle.setColorFilter(holder.label.getCurrentTextColor());
            holder.dragHandle.setAlpha(0.8f);
        } else {
            holder.dragHandle.setVisibility(View.INVISIBLE);
        }
        // Selected cells get the accent colour at 40% alpha behind them. Header mode also tints
        // the check mark with the accent and raises it.
        if (this.selectionMode && holder.item != null && !holder.item.isDummy) {
            if (holder.adapter.headerMode) {
                holder.checkBox.setCheckMarkTintList(ColorUtils.createTintList(this.themeAttributes.colorAccent2));
                holder.checkBox.setElevation(8.0f);
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(holder.item.isSelected);
            if (holder.item.isSelected) {
                holder.layFolderItem.setBackgroundColor(AppDbUtils.withAlpha(this.themeAttributes.colorAccent2, 0.4f));
            } else {
                holder.layFolderItem.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            holder.layFolderItem.setBackgroundColor(Color.TRANSPARENT);
            holder.checkBox.setVisibility(View.GONE);
        }
        // The dummy shows a tinted add icon at 60% alpha and skips icon loading, status dimming
        // and the touch listener.
        if (holder.item.isDummy) {
            holder.shortcutIndicator.setVisibility(View.INVISIBLE);
            ((AppCompatImageView) holder.icon).setImageResource(R.drawable.ic_add_circle_outline_white_48dp);
            ((AppCompatImageView) holder.icon).setColorFilter(this.themeAttributes.listMenuColorOverlay, PorterDuff.Mode.MULTIPLY);
            holder.icon.setAlpha(0.6f);
        } else {
            // Shortcuts show an arrow badge when the preference allows it.
            if (holder.item.getType() == FolderItems.ITEM_TYPE.SHORTCUT.value && PrefsManager.folderShortcutsArrow) {
                holder.shortcutIndicator.setVisibility(View.VISIBLE);
                holder.shortcutIndicator.setBackgroundResource(R.drawable.shortcut_indicator_folders);
            } else {
                holder.shortcutIndicator.setVisibility(View.INVISIBLE);
            }


            ((AppCompatImageView) holder.icon).setColorFilter(null);
            // The colour filter was cleared just above, so tints from a recycled folder or
            // shortcut cell do not carry over.
            switch (holder.item.getTypeAsEnum()) {
                case FOLDER:
                case LIVE_FOLDER:
                    Log.v(TAG, String.format("RecyclerFolderGridAdapter.onBindViewHolder: %s - %s", holder.item.getLabel(), holder.item.getIconPath()));
                    // Folders use their icon file when one is set. Otherwise they get the default
                    // folder icon, tinted with the item colour unless that colour is null or 0.
                    if (!AppUtils.isNullOrEmpty(holder.item.getIconPath())) {
                        Picasso.with(this.context).load("file:///" + holder.item.getIconPath()).noPlaceholder().into(holder.icon);

                    } else {
                        Picasso.with(this.context).load(R.drawable.icon_folder).noPlaceholder().into(holder.icon);
                        if (holder.item.getColor() != null && holder.item.getColor() != 0) {
                            holder.icon.setColorFilter(holder.item.getColor(), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                    break;
                case APP:
                    // With prefetch on and lazy icons off, a cached bitmap is shown at once.
                    // Picasso then loads the file anyway, and because noPlaceholder is set, the
                    // cached image stays until the file arrives.
                    if (!PrefsManager.lazyIcons && PrefsManager.prefetchIcons) {
                        Bitmap cachedIcon = JustInstalledApplication.getCachedFolderIcon(holder.item, true);
                        if (cachedIcon != null) {
                            holder.icon.setImageBitmap(cachedIcon);
                        }
                    }
                    Picasso.with(this.context).load("file:///" + holder.item.getIconPath()).noPlaceholder().into(holder.icon);

                    break;
                case SHORTCUT:
                    if (!AppUtils.isNullOrEmpty(holder.item.getIconPath())) {
                        // With lazy icons the file loads through Picasso; otherwise it is decoded
                        // synchronously on the binding thread.
                        if (PrefsManager.lazyIcons) {
                            Picasso.with(this.context).load("file:///" + holder.item.getIconPath()).noPlaceholder().into(holder.icon);
                        } else {
                            Bitmap b = BitmapFactory.decodeFile(holder.item.getIconPath());
                            holder.icon.setImageBitmap(b);
                        }
                    } else {
                        Picasso.with(this.context).load(R.drawable.icon_toolbar_shortcut).noPlaceholder().into(holder.icon);
                    }
                    // The shortcut record is read on each bind to decide tinting. Widgets with a
                    // custom text colour use that colour; other cases use the theme overlay.
                    ShortcutIntent shortcutIntent = DatabaseHelper.getShortcutIntent(context, holder.item.getOrigId());
                    if (this.isWidget && shortcutIntent != null && shortcutIntent.shouldTintIcon() && this.folderSettings.useCustomTextColor) {
                        holder.icon.setColorFilter(this.folderSettings.customTextColor, PorterDuff.Mode.MULTIPLY);
                    } else if (shortcutIntent != null && shortcutIntent.shouldTintIcon()) {
                        holder.icon.setColorFilter(this.themeAttributes.listMenuColorOverlay, PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                default:
                    // Other types use their icon file or a question-mark placeholder.
                    if (!AppUtils.isNullOrEmpty(holder.item.getIconPath())) {
                        Picasso.with(this.context).load("file:///" + holder.item.getIconPath()).noPlaceholder().into(holder.icon);
                    } else {
                        Picasso.with(this.context).load(R.drawable.ic_question_placeholder_alpha2).noPlaceholder().into(holder.icon);
                    }
                    break;

            }
            // Items with id 0, and apps the database marks as uninstalled, are dimmed to 40% and
            // struck through. A backup badge appears if the app info has a backup, and in widgets
            // with a custom text colour the badge is tinted with it.
            if (holder.item.getId() == 0 || (holder.item.isApp() && DatabaseHelper.isAppUninstalled(this.context, holder.item.getOrigId()))) {
                holder.icon.setAlpha(0.4f);
                holder.label.setAlpha(0.4f);
                holder.label.setPaintFlags(holder.label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(this.context, holder.item.getOrigId());
                if (appInfo != null) {

                    if (appInfo.hasBackup()) {
                        holder.shortcutIndicator.setVisibility(View.VISIBLE);
                        holder.shortcutIndicator.setBackgroundResource(R.drawable.backup_indicator);
                        if (this.isWidget && this.folderSettings.useCustomTextColor) {
                            try {
                                holder.shortcutIndicator.setSupportBackgroundTintList(ColorUtils.createTintList(this.folderSettings.customTextColor));
                                holder.shortcutIndicator.setSupportBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
                            } catch (Exception e) {
                                Log.e(TAG, "Error in onBindViewHolder", e);
                            }
                        }
                    }
                }
            } else {
                // Restores alpha and removes any strike-through that a recycled cell may still
                // have.
                holder.icon.setAlpha(1.0f);
                holder.label.setAlpha(1.0f);
                holder.label.setPaintFlags(holder.label.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // Separators show only in header mode, coloured with the custom text colour when one
            // is set.
            if (holder.item.isSeparator() && headerMode) {
                if (customTextColor != null) {
                    holder.separator.setBackgroundColor(customTextColor);
                }
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.GONE);
            }
            // A new detector and TouchListener are made on each bind, replacing those left on a
            // recycled view.
            final GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    onDoubleTapped(holder.item);
                    return false;
                }

                // Returning true on down makes detector.onTouchEvent, and so TouchListener, report
                // the down as handled, so the view keeps getting the rest of the gesture.
                @Override
                public boolean onDown(MotionEvent event) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // With custom long press on, long presses come from LongPressRunnable instead.
                    if (!PrefsManager.customLongPressEnabled) {
                        holder.layFolderItem.performLongClick();
                    }
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    holder.onClick(null);
                    return false;
                }
            });
            holder.layFolderItem.setOnTouchListener(new TouchListener(this, holder, gd));
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used to pick a layout; only viewMode is.
        View itemView = null;
        if (this.viewMode == PrefsManager.ViewMode.DETAIL) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_folder_list_item, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_folder_grid_item, parent, false);
            // Grid cells fill their column except in layoutMode 1 outside header mode; widget
            // cells always fill it.
            if ((this.layoutMode != 1 && !this.headerMode) || this.isWidget) {
                View laySpan = itemView.findViewById(R.id.layFolderItem);
                laySpan.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // Padding is based on 7dp. If that is 21px, widgets get 21, 10, 21, 7; mode 1 cells
            // get 10 on every side when compact, or 21, 7, 21, 10 otherwise.
            int padding = AppDbUtils.dpToPx(this.context, 7);
            if (this.isWidget) {
                View layFolderItem = itemView.findViewById(R.id.layFolderItem);

                layFolderItem.setPadding(padding, padding / 2, padding, padding / 3);
            } else if (!this.headerMode && this.layoutMode == 1) {
                if (PrefsManager.compactPadding) {
                    View layFolderItem = itemView.findViewById(R.id.layFolderItem);
                    layFolderItem.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
                } else {
                    View layFolderItem = itemView.findViewById(R.id.layFolderItem);
                    layFolderItem.setPadding(padding, padding / 3, padding, padding / 2);
                }
                ((TextView) itemView.findViewById(R.id.txtRecycleLabel)).setMinLines(1);
                ((TextView) itemView.findViewById(R.id.txtRecycleLabel)).setMaxLines(1);
            }
        }
        return new ItemViewHolder(itemView, this.itemListener, this);
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public void onDoubleTapped(FolderItems item) {
        Log.v(TAG, String.format("RecyclerFolderGridAdapter.onDoubleTapped: "));
        // Forwards only when the ItemListener also implements DoubleTapListener.
        if (this.itemListener instanceof DoubleTapListener) {
            ((DoubleTapListener) this.itemListener).onItemDoubleTap(item);
        }
    }

    public void refresh(ContentListener contentListener) {
        long now = System.currentTimeMillis();
        // A request is dropped here only while a load is running that started less than 1500 ms
        // ago. After that window it goes ahead, but refreshInternal still returns early while
        // refreshing stays true.
        if (refreshing && (now - lastRefreshTime < 1500)) {

            Log.d(TAG, String.format("RecyclerFolderGridAdapter.refresh skipped: "));
            return;
        }
        // Once the adapter is attached, the load runs on the UI thread through the RecyclerView's
        // queue. Before that, it runs on a new thread and finishes through a Handler on the main
        // looper.
        if (this.recyclerView != null) {
            recyclerView.post(() -> refreshWithListener(contentListener));
        } else {
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            new Thread() {
                public void run() {
                    refreshInternal(contentListener, uiHandler);
                }
            }.start();
        }
    }

    private void refreshWithListener(ContentListener listener) {
        refreshInternal(listener, null);
    }

    /**
     * Clears refreshing even if the notify call throws, so later loads are not blocked.
     */
    protected void onRefreshDone() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "Error in run", e);
        }
        refreshing = false;
    }

    private void onRefreshDoneOnUi() {
        onRefreshDone();
    }

    private void onRefreshDoneOnHandler() {
        onRefreshDone();
    }

    /**
     * Rebuilds items in place from the folder's content and filters it. It then optionally appends
     * the dummy, calls the listener, and schedules onRefreshDone on the UI thread when it can.
     */
    public void refreshInternal(ContentListener contentListener, Handler uiHandler) {
        long start = System.currentTimeMillis();

        // Only one load runs at a time. A second call while one is running is dropped, not queued.
        if (refreshing) {

            Log.d(TAG, String.format("RecyclerFolderGridAdapter.refreshInternal skipped"));
            return;
        }
        Log.d(TAG, String.format("RecyclerFolderGridAdapter.refreshInternal start: %d", System.identityHashCode(this)));
        refreshing = true;
        lastRefreshTime = System.currentTimeMillis();
        if (this.items == null) {
            this.items = new ArrayList(20);
        } else {
            this.items.clear();
        }

        // These defaults stay in place when the hide-favourites preference is off or when a lookup
        // throws before assigning them.
        int favoritesId = -1;
        int rootId = 0;
        if (PrefsManager.hideFavoritesFolder) {
            try {
                rootId = Folders.getRoot(this.context).getId();
                favoritesId = Folders.getFavorites(this.context).getId();
            } catch (Exception e) {
                Log.e(TAG, "Error in refresh", e);
            }
        }

        // Without a folder the list stays empty, but the listener and completion steps still run.
        if (this.folder != null) {
            this.items.clear();
            try {
                List<FolderItems> folderItems;

                if (this.recursive) {
                    folderItems = Folders.getContentRecursive(this.context, this.folder, this.showAllFolders, sortOrder, this.searchFilters, 0);
                } else {
                    folderItems = this.folder.getContent(this.context, this.showAllFolders, sortOrder, this.searchFilters);
                    if (this.showAllFolders && this.folder.isRoot() && !this.recursive) {
                        for (FolderItems folderItem : DatabaseHelper.getAllFolderFolderItemsNotRoot(this.context)) {
                        }
                    }
                }

                // Skipped entries are: the favourites folder entry at root when that folder is
                // hidden; games in last-used and most-used folders when games are excluded; and
                // non-favourites when the filter asks for favourites only.
                for (FolderItems currentItem : folderItems) {
                    if ((PrefsManager.hideFavoritesFolder && currentItem.getFolderId() == rootId && currentItem.getTypeAsEnum().isFolder() && currentItem.getOrigId() == favoritesId) ||
                            (PrefsManager.foldersAllExcludeGames &&
                                    (this.folder.getTypeAsEnum() == Folders.FOLDER_TYPE.LAST_USED || this.folder.getTypeAsEnum() == Folders.FOLDER_TYPE.MOST_USED) &&
                                    currentItem.isApp() && currentItem.isGame)) {
                        continue;
                    }
                    if (this.searchFilters != null && this.searchFilters.favoritesOnly && !currentItem.isFavoriteApp(this.context)) {
                        continue;
                    } else {
                        this.items.add(currentItem);
                    }
                }
                // The dummy goes last and is left out in reorder and selection mode.
                if (this.addDummy && !this.reorderMode && !this.selectionMode) {
                    this.items.add(new FolderItems(true));
                }
            } catch (Exception e) {
                // A failed load keeps whatever items were added before the error.
                Log.e(TAG, "Error in refreshInternal", e);
            }
        }
        if (this.reorderMode) {
            // In reorder mode, positions are renumbered at once so moves start from a consistent
            // actualPos.
            initPositions();
        }

        if (contentListener != null) {
            // Called on the loading thread, before the redraw is scheduled.
            contentListener.onContentLoaded(this.items);
        }
        // Completion goes through the view when attached, otherwise through the handler passed by
        // the background path, and otherwise runs directly.
        if (recyclerView != null) {
            recyclerView.post(() -> onRefreshDoneOnUi());
        } else if (uiHandler != null) {
            uiHandler.post(() -> onRefreshDoneOnHandler());
        } else {
            onRefreshDone();
        }

        Log.d(TAG, String.format("RecyclerFolderGridAdapter.refresh finish: elapsed ms. %d", System.currentTimeMillis() - start));
    }

    @Override
    public int getItemViewType(int i) {
        // Each item type gets its own view type, so cells are recycled only among items of the
        // same type. In reorder mode, and for items without a type, 0 is used.
        FolderItems item = getItem(i);
        if (!reorderMode && item != null && item.getType() != null) {
            return item.getType();
        } else {
            return 0;
        }
    }

    public void resetSearchFlag() {
        // Ends the drag highlight started by startDrag and redraws every cell.
        this.highlightEnabled = false;
        notifyDataSetChanged();
    }

    public void saveCurrentSort() {
        saveCurrentSortAttempt(0);
    }

    /**
     * Writes back only items whose stored sortIdx differs from actualPos, except that in a
     * favourites folder every item is written. User folders update their row directly; other
     * folders go through setSortIdx with the folder.
     */
    public void saveCurrentSortAttempt(int attempt) {
        if (items == null) {
            return;
        }
        try {
            for (FolderItems item : (List<FolderItems>) items) {
                if (item.getSortIdx() != item.actualPos || folder.getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES) {
                    if (this.folder != null && this.folder.getTypeAsEnum() == Folders.FOLDER_TYPE.USER_FOLDER) {
                        item.setSortIdx(item.actualPos);
                        DatabaseHelper.updateFolderItems(this.context, item);
                    } else {
                        Log.v(TAG, String.format("RecyclerFolderGridAdapter.saveCurrentSort: %d - %s", item.actualPos, item.getLabel()));
                        item.setSortIdx(context, folder, item.actualPos);
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // On a concurrent change, the whole pass is retried after 50 ms, up to attempt 3, so
            // there are four passes in all before the exception is rethrown. In user folders,
            // items already written are skipped on a retry because their sortIdx now matches.
            if (attempt < 3) {
                Log.d(TAG, String.format("RecyclerFolderGridAdapter.saveCurrentSort: Concurrent modification %d", attempt));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                }
                saveCurrentSortAttempt(attempt + 1);
            } else {
                Log.e(TAG, "Error in saveCurrentSort", e);
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Selects every item except, at the root, folder entries linking to a favourites folder.
     * Nothing is redrawn here.
     */
    public void selectAll(Folders rootFolder) {
        for (FolderItems item : (List<FolderItems>) this.items) {
            if (rootFolder != null && rootFolder.isRoot() &&
                    item.getTypeAsEnum().isFolder() && item.getOrigFolderSafe(context).getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES) {
                continue;
            } else
                item.isSelected = true;
        }
    }

    public void setShowLabels(boolean show) {
        this.showLabels = show;
    }

    public void startDrag(int i) {
        // Highlights one cell and redraws all cells so the others dim.
        highlightEnabled = true;
        highlightedPosition = i;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // From here on, refresh posts to this view. refreshing is cleared so that an earlier load
        // still marked as running no longer blocks the next one.
        this.recyclerView = recyclerView;
        this.refreshing = false;
    }

    public void setDetailMode(boolean detailMode) {
        // Turning detail mode on clears all selection and rebinds each cell; turning it off leaves
        // the selection as it is.
        this.detailMode = detailMode;
        if (detailMode) {
            clearSelection();
        }
    }

    public void setSearchFilters(SearchFilters.SearchFiltersInstance searchFilters) {
        this.searchFilters = searchFilters;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setLayoutMode(int layoutMode) {
        // Layout mode and header mode apply to holders created or bound later; nothing is redrawn
        // here.
        this.layoutMode = layoutMode;
    }

    public void setLocked(boolean locked) {
        // sortLocked changes how TouchListener starts drags and delivers taps, and how
        // updateSelectionState toggles selection.
        this.sortLocked = locked;
    }

    public void setHeaderMode(boolean headerMode) {
        this.headerMode = headerMode;
    }

    public void setSortFilter(SearchFilters.SortOrder so) {
        // A new sort order also resets the label direction, so the next label sort is ascending.
        this.sortOrder = so;
        sortReversed = false;

    }

    public void setCustomTextColor(Integer color) {
        this.customTextColor = color;
    }

}
