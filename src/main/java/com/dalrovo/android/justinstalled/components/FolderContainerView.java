package com.dalrovo.android.justinstalled.components;

import android.graphics.Color;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedGridLayoutManager;
import com.dalrovo.android.justinstalled.recycler.EnanchedListLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import adapters.ItemTouchCallback;
import adapters.RecyclerFolderGridAdapter;
import adapters.TouchStateListener;
import app.folders.ShortcutEditCaller;
import app.folders.ShortcutEditHelper;
import app.folders.ThemeTarget;
import app.picker.AppPickerDialog;
import app.swipe.AppPickerListener;
import appmenu.AppMenuAdapter;
import logging.LogTags;
import popupmenu.AppMenuItem;

/**
 * Shows the content of one folder inside another screen: the favourites bar of the drawer and the
 * folder column of the slim sidebar. Nested folders open in place, one back-stack entry per level,
 * unless the host asks to open them externally. A long press gives the item menu; from there or
 * from the host's buttons the view enters selection or sort mode, whose commands go into the
 * host's commands container when one is set, otherwise into the header row.
 *
 * Docked (the host set a gravity orientation) the items form a grid that fits the column width;
 * undocked they form a single scrolling row, the favourites header.
 */
public class FolderContainerView extends LinearLayout implements RecyclerFolderGridAdapter.ItemListener,
        RecyclerFolderGridAdapter.ContentListener, TouchStateListener, ShortcutEditCaller, AppPickerListener {

    /**
     * Host of the container: told when items are launched, folders opened or changed, when modes
     * start, and asked for the view that holds the commands container.
     */
    public interface FolderContainerListener {
        void onItemSelected(FolderItems item);

        void onFolderOpened(Folders folder);

        void onFolderChanged(Folders folder);

        void onActionStarted();

        void onSelectionStarted();

        void onSortStarted();

        void onViewAttached();

        void onHidden();

        View getHostView();

        void onQueryChanged(String filter);

        void onPrepareChange();

        void onCollapse();

        void onRefreshRequested();
    }

    private LinearLayout header;
    private AppCompatImageView headerBack;
    private TextView headerTitle;
    private LinearLayout headerCommands;
    private AutofitRecyclerView recyclerView;
    private TextView emptyView;

    private RecyclerFolderGridAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private FolderContainerListener listener;
    private ViewGroup extCommandsContainer;
    private CustomPowerMenu powerMenu;
    private ShortcutEditHelper shortcutEditHelper;

    /**
     * The folder navigated to, and the one the adapter lists: they differ only while a forced
     * search runs over all apps.
     */
    private Folders currentFolder;
    private Folders shownFolder;
    private Integer rootFolderId;
    private final Stack<Integer> backStack = new Stack<>();
    private FolderSettings folderSettings;
    private SearchFilters.SearchFiltersInstance searchFilters;

    private boolean forceAllApps = false;
    private boolean openFolderExternally = false;
    private boolean clicksEnabled = true;
    private boolean needsRefresh = false;
    private boolean showLabels = true;
    private boolean showIndicator = true;
    private boolean commandsAttached = false;
    private int zoomIcons = 100;
    private int zoomLabels = 100;
    /**
     * NO_GRAVITY until the host docks the container to a side.
     */
    private int gravityOrientation = Gravity.NO_GRAVITY;

    private ThemeUtils.ThemeAttributes themeAttributes;
    private Integer tintColor;
    private Integer menuTintColor;
    private Integer textColor;
    private Integer backgroundColor;
    private final int instanceId = System.identityHashCode(this);

    public FolderContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
        initViews();
    }

    private void initViews() {
        int padding = AppDbUtils.dpToPx(getContext(), 4);
        header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        header.setVisibility(View.GONE);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        headerBack = new AppCompatImageView(getContext());
        headerBack.setImageResource(R.drawable.icon_toolbar_back);
        headerBack.setPadding(padding, padding, padding, padding);
        headerBack.setOnClickListener(v -> openParentFolder());
        header.addView(headerBack, new LinearLayout.LayoutParams(iconSize / 2 + 2 * padding, iconSize / 2 + 2 * padding));
        headerTitle = new TextView(getContext());
        headerTitle.setMaxLines(1);
        headerTitle.setOnClickListener(v -> openParentFolder());
        header.addView(headerTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        headerCommands = new LinearLayout(getContext());
        headerCommands.setOrientation(HORIZONTAL);
        header.addView(headerCommands, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        emptyView = new TextView(getContext());
        emptyView.setText(R.string.no_results);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(padding, padding * 2, padding, padding * 2);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(v -> searchInDrawer());
        addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        recyclerView = new AutofitRecyclerView(getContext(), null);
        recyclerView.setVIEWAs(PrefsManager.ViewMode.ICONS);
        setupLayoutManager();
        // Docked in a column the list takes the remaining height; as a header row it wraps its
        // items.
        addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    private boolean isDocked() {
        return gravityOrientation != Gravity.NO_GRAVITY;
    }

    private boolean isDockedRight() {
        return isDocked() && (gravityOrientation & Gravity.RIGHT) == Gravity.RIGHT;
    }

    private void setupLayoutManager() {
        if (isDocked()) {
            recyclerView.setLayoutManager(new EnanchedGridLayoutManager(getContext(), 1));
        } else {
            EnanchedListLayoutManager layoutManager = new EnanchedListLayoutManager(getContext(), null, 0, 0);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * Builds a new adapter for the folder. The sort order comes from the folder's settings, except
     * for the usage folders, which always keep their own order.
     */
    private void showFolderContent(Folders folder) {
        dismissPopupMenu();
        resetSelectionMode();
        if (adapter != null && adapter.isReorderMode())
            undoSort();
        shownFolder = folder;
        folderSettings = FolderSettings.loadFolderSettings(getContext(), themeAttributes, folder.getId());
        SearchFilters.SortOrder sortOrder = folderSettings.sortBy;
        switch (folder.getTypeAsEnum()) {
            case MOST_USED:
                sortOrder = SearchFilters.SortOrder.MOSTUSED;
                break;
            case LAST_USED:
            case LAST_USED_GAMES:
                sortOrder = SearchFilters.SortOrder.LASTUSED;
                break;
            default:
                break;
        }
        adapter = new RecyclerFolderGridAdapter(getContext(), folder, PrefsManager.ViewMode.ICONS, sortOrder,
                hasSearchQuery() ? searchFilters : null, this, this, this, false, false,
                isSearchRecursive(), themeAttributes, null, folderSettings);
        adapter.setHeaderMode(!isDocked());
        adapter.setShowLabels(showLabels);
        adapter.setCustomTextColor(textColor);
        adapter.setLocked(false);
        recyclerView.setAdapter(adapter);
        if (itemTouchHelper != null)
            itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(new ItemTouchCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        applyZoom(zoomIcons, zoomLabels);
        needsRefresh = false;
        updateHeader();
    }

    private void showFolder(Folders folder) {
        currentFolder = folder;
        showFolderContent(forceAllApps && hasSearchQuery() ? getAllAppsFolder() : folder);
    }

    private Folders getAllAppsFolder() {
        return DatabaseHelper.findLiveFolderRte(getContext(), Folders.FOLDER_TYPE.ALL, true, Folders.getRoot(getContext()).getId(), true);
    }

    private boolean hasSearchQuery() {
        return searchFilters != null && (AppUtils.isNotEmpty(searchFilters.nameQuery) || AppUtils.isNotEmpty(searchFilters.textQuery));
    }

    /**
     * A search reaches the subfolders when the preference asks for it; a flattened folder is
     * always listed with its subfolders' content.
     */
    private boolean isSearchRecursive() {
        return (hasSearchQuery() && PrefsManager.foldersSearchSubfolders && !forceAllApps)
                || (folderSettings != null && folderSettings.flattenContent);
    }

    /**
     * Points the adapter at the folder the search needs (all apps when forced) and reloads it with
     * the current filter.
     */
    private void applySearch() {
        if (currentFolder == null)
            return;
        Folders target = forceAllApps && hasSearchQuery() ? getAllAppsFolder() : currentFolder;
        if (adapter == null || shownFolder == null || !AppUtils.safeEquals(shownFolder.getId(), target.getId())) {
            showFolderContent(target);
            return;
        }
        adapter.setRecursive(isSearchRecursive());
        adapter.setSearchFilters(hasSearchQuery() ? searchFilters : null);
        adapter.refresh(this);
    }

    private void updateHeader() {
        boolean nested = currentFolder != null && !backStack.isEmpty();
        boolean ownCommands = commandsAttached && extCommandsContainer == null;
        header.setVisibility((showIndicator && nested) || ownCommands ? View.VISIBLE : View.GONE);
        headerBack.setVisibility(nested ? View.VISIBLE : View.GONE);
        headerTitle.setText(currentFolder != null ? currentFolder.getFolderLabel() : null);
        // A coloured folder tints its header strip.
        if (currentFolder != null && currentFolder.getFolderColor() != 0) {
            header.setBackgroundColor(AppDbUtils.withAlpha(currentFolder.getFolderColor(), 0.25d));
        } else {
            header.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void applyColors() {
        if (textColor != null) {
            headerTitle.setTextColor(textColor);
            emptyView.setTextColor(textColor);
        }
        Integer iconTint = tintColor != null ? tintColor : textColor;
        if (iconTint != null) {
            headerBack.setColorFilter(iconTint);
            for (int i = 0; i < headerCommands.getChildCount(); i++) {
                if (headerCommands.getChildAt(i) instanceof AppCompatImageView)
                    ((AppCompatImageView) headerCommands.getChildAt(i)).setColorFilter(iconTint);
            }
        }
    }

    private void updateEmptyState(int size) {
        emptyView.setVisibility(size == 0 && hasSearchQuery() ? View.VISIBLE : View.GONE);
    }

    /**
     * With nothing found here, a tap on the empty text opens the drawer's search, which covers
     * every app.
     */
    private void searchInDrawer() {
        String filter = getCurrentTextFilter();
        Intent intent = JinaMainActivity.createLaunchIntent();
        intent.putExtra("START_SEARCH", true);
        getContext().startActivity(intent);
        if (listener != null)
            listener.onQueryChanged(filter);
    }

    /* ************************************************************************
     * Navigation
     * ************************************************************************/

    public void setFolder(int folderId) {
        setFolder(DatabaseHelper.getFolder(getContext(), folderId));
    }

    /**
     * Showing the folder already shown reloads it and keeps the way back; any other folder becomes
     * the new root of the navigation.
     */
    public void setFolder(Folders folder) {
        if (folder == null) {
            Log.w(LogTags.TAG, "FolderContainerView.setFolder: no folder");
            return;
        }
        if (currentFolder == null || !AppUtils.safeEquals(currentFolder.getId(), folder.getId())) {
            backStack.clear();
            rootFolderId = folder.getId();
        }
        showFolder(folder);
    }

    public void setRootFolderId(Integer folderId) {
        rootFolderId = folderId;
        backStack.clear();
        Folders folder = DatabaseHelper.getFolder(getContext(), folderId);
        if (folder != null)
            showFolder(folder);
    }

    /**
     * Forgets the folder and its navigation; the next setFolder starts over from a root.
     */
    public void clearFolder() {
        dismissPopupMenu();
        resetSelectionMode();
        backStack.clear();
        currentFolder = null;
        shownFolder = null;
        searchFilters = null;
        adapter = null;
        recyclerView.setAdapter(null);
        emptyView.setVisibility(View.GONE);
        updateHeader();
    }

    public int getCurrentFolderId() {
        return currentFolder != null ? currentFolder.getId() : -1;
    }

    public Folders.FOLDER_TYPE getCurrentFolderType() {
        // With no folder the type decodes as a plain user folder.
        return currentFolder != null ? currentFolder.getTypeAsEnum() : Folders.FOLDER_TYPE.USER_FOLDER;
    }

    public boolean isAtRootFolder() {
        return backStack.isEmpty();
    }

    public boolean isFolderOpen() {
        return currentFolder != null && !backStack.isEmpty();
    }

    public void openParentFolder() {
        if (backStack.isEmpty())
            return;
        Folders parent = DatabaseHelper.getFolder(getContext(), backStack.pop());
        if (parent == null) {
            Toast.makeText(getContext(), R.string.corrupted_folder, Toast.LENGTH_SHORT).show();
            return;
        }
        showFolder(parent);
        if (listener != null)
            listener.onFolderChanged(parent);
    }

    /**
     * Leaves every nested folder and goes back to the root one.
     */
    public void closeFolder() {
        Integer target = rootFolderId;
        if (target == null && !backStack.isEmpty())
            target = backStack.firstElement();
        backStack.clear();
        Folders root = target != null ? DatabaseHelper.getFolder(getContext(), target) : null;
        if (root != null) {
            showFolder(root);
            if (listener != null)
                listener.onFolderChanged(root);
        } else {
            updateHeader();
        }
    }

    /**
     * A nested folder opened from search results ends the search: the host is told to collapse
     * its search input.
     */
    private void openNestedFolder(Folders folder) {
        if (folder == null) {
            Toast.makeText(getContext(), R.string.corrupted_folder, Toast.LENGTH_SHORT).show();
            return;
        }
        if (openFolderExternally && listener != null) {
            listener.onFolderOpened(folder);
            return;
        }
        if (currentFolder != null)
            backStack.push(currentFolder.getId());
        if (hasSearchQuery()) {
            searchFilters = null;
            if (listener != null)
                listener.onCollapse();
        }
        showFolder(folder);
        if (listener != null)
            listener.onFolderChanged(folder);
    }

    public void setOpenFolderExternally(boolean openFolderExternally) {
        this.openFolderExternally = openFolderExternally;
    }

    public void markNeedsRefresh() {
        needsRefresh = true;
    }

    /**
     * A forced refresh, or one marked as needed, reloads the items from the database; otherwise the
     * loaded items are only bound again, e.g. after a zoom change.
     */
    public void refreshContent(boolean force) {
        if (adapter == null)
            return;
        if (force || needsRefresh) {
            needsRefresh = false;
            adapter.refresh(this);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A refresh marked while hidden runs as soon as the container shows again.
        if (visibility == View.VISIBLE && needsRefresh && isShown())
            refreshContent(true);
    }

    /* ************************************************************************
     * Search
     * ************************************************************************/

    /**
     * T9 input is matched as digits, typed text by name. A silent filter is only stored, and
     * takes effect with the next reload.
     */
    public void setSearchFilter(String filter, boolean t9, boolean silent) {
        if (searchFilters == null)
            searchFilters = new SearchFilters.SearchFiltersInstance();
        if (t9) {
            searchFilters.textQuery = filter;
            searchFilters.nameQuery = null;
        } else {
            searchFilters.textQuery = null;
            searchFilters.nameQuery = filter;
        }
        searchFilters.searchActive = AppUtils.isNotEmpty(filter);
        if (!silent)
            applySearch();
    }

    public void clearSearchFilter(boolean silent) {
        searchFilters = null;
        emptyView.setVisibility(View.GONE);
        if (!silent)
            applySearch();
    }

    /**
     * The typed (non-T9) filter, or null.
     */
    public String getCurrentTextFilter() {
        return searchFilters != null ? searchFilters.nameQuery : null;
    }

    /**
     * Forced, a search runs over all apps instead of this folder's content.
     */
    public void setForceAllApps(boolean forceAllApps) {
        boolean changed = this.forceAllApps != forceAllApps;
        this.forceAllApps = forceAllApps;
        if (changed && hasSearchQuery())
            applySearch();
    }

    /* ************************************************************************
     * Layout and theme
     * ************************************************************************/

    /**
     * Icon and label zoom in percent; the grid columns follow the icon zoom.
     */
    public void applyZoom(int zoomIcons, int zoomLabels) {
        this.zoomIcons = zoomIcons;
        this.zoomLabels = zoomLabels;
        if (adapter == null)
            return;
        recyclerView.setZoom(zoomIcons, zoomLabels, true);
        recyclerView.setColumnWidth(Math.round(getResources().getDimension(R.dimen.app_icon_grid_width) * recyclerView.getZoomFactor() / 100f));
        recyclerView.requestLayout();
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        if (adapter != null) {
            adapter.setShowLabels(showLabels);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Docks the container to a side: the items become a grid column, and menus open towards the
     * screen's middle.
     */
    public void setGravityOrientation(int gravityOrientation) {
        boolean wasDocked = isDocked();
        this.gravityOrientation = gravityOrientation;
        header.setGravity(Gravity.CENTER_VERTICAL | (isDockedRight() ? Gravity.END : Gravity.START));
        if (wasDocked != isDocked()) {
            setupLayoutManager();
            if (currentFolder != null)
                showFolder(currentFolder);
        }
    }

    public void setListener(FolderContainerListener listener) {
        this.listener = listener;
    }

    public void setExtCommandsContainer(ViewGroup extCommandsContainer) {
        this.extCommandsContainer = extCommandsContainer;
    }

    public void setTintColor(Integer tintColor) {
        this.tintColor = tintColor;
        applyColors();
    }

    public void setMenuTintColor(Integer menuTintColor) {
        this.menuTintColor = menuTintColor;
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
        applyColors();
        if (adapter != null) {
            adapter.setCustomTextColor(textColor);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        super.setBackgroundColor(color);
    }

    /**
     * Rebuilds the theme from the colours set on the container. Item views pick up a new theme
     * only from a new adapter, so reload rebuilds it; otherwise the items are just bound again.
     */
    public void refreshTheme(boolean reload) {
        if (backgroundColor != null) {
            int text = textColor != null ? textColor : AppDbUtils.getContrastTextColor(backgroundColor);
            themeAttributes = new ThemeUtils.ThemeAttributes(backgroundColor, text, tintColor != null ? tintColor : text);
        }
        applyColors();
        if (reload && currentFolder != null) {
            showFolder(currentFolder);
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Theme of the host; showIndicator tells whether a nested folder shows its header (name and
     * back arrow).
     */
    public void updateThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes, boolean showIndicator) {
        this.themeAttributes = themeAttributes;
        this.showIndicator = showIndicator;
        applyColors();
        if (currentFolder != null)
            showFolder(currentFolder);
    }

    public ThemeUtils.ThemeAttributes getThemeAttributes() {
        return themeAttributes;
    }

    /* ************************************************************************
     * Item clicks
     * ************************************************************************/

    /**
     * While an external folder is open the host turns the grid's clicks off.
     */
    public void disableAdapterClicks() {
        clicksEnabled = false;
    }

    public void enableAdapterClicks() {
        clicksEnabled = true;
    }

    @Override
    public void onItemClick2(View v, FolderItems item, int position) {
        if (!clicksEnabled || item == null)
            return;
        Log.d(LogTags.TAG, String.format("FolderContainerView.onItemClick: %s, %d", item.getLabel(), position));
        try {
            switch (item.getTypeAsEnum()) {
                case APP:
                case GENERIC:
                    InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(getContext(), item.getOrigId());
                    if (appInfo == null) {
                        Toast.makeText(getContext(), R.string.item_problem, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AppSettings.launchAppWithOptions(getContext(), appInfo, false, false);
                    if (listener != null)
                        listener.onItemSelected(item);
                    break;
                case SHORTCUT:
                    Intent shortcutIntent = item.getIntent(getContext());
                    if (shortcutIntent == null) {
                        Toast.makeText(getContext(), R.string.item_problem, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // CLEAR_TOP is stripped as in the folder screen; outside an activity the
                    // shortcut needs a task of its own.
                    shortcutIntent.setFlags(shortcutIntent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (!AppSettings.isActivityContext(getContext()))
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(shortcutIntent);
                    if (listener != null)
                        listener.onItemSelected(item);
                    break;
                case FOLDER:
                case LIVE_FOLDER:
                    openNestedFolder(DatabaseHelper.getFolder(getContext(), item.getOrigId()));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in onItemClick", e);
        }
    }

    /**
     * With the app-info option on, a long press on an app opens its system info; otherwise the
     * item menu opens at the item.
     */
    @Override
    public boolean onItemLongClick(View view, FolderItems item, int position) {
        if (!clicksEnabled || item == null)
            return true;
        Log.d(LogTags.TAG, String.format("FolderContainerView.onItemLongClick: %s, %d", item.getLabel(), position));
        if (item.isApp()) {
            InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(getContext(), item.getOrigId());
            if (appInfo == null) {
                Toast.makeText(getContext(), R.string.item_problem, Toast.LENGTH_SHORT).show();
                refreshContent(true);
                return true;
            }
            if (PrefsManager.longPressAppInfo) {
                AppSettings.launchInDummyActivity(getContext(), appInfo.getId());
                if (listener != null)
                    listener.onActionStarted();
                return true;
            }
        }
        showItemMenu(item, view != null ? view : recyclerView);
        return true;
    }

    @Override
    public void onSelectionToggled(View view, FolderItems item, int position) {
        Log.v(LogTags.TAG, String.format("FolderContainerView.onSelectionToggled: %d", position));
    }

    @Override
    public void onContentLoaded(List content) {
        // The adapter may load on a worker thread; the list is read here and shown on the UI
        // thread.
        final int size = content != null ? content.size() : 0;
        post(() -> updateEmptyState(size));
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        if (adapter != null && adapter.isReorderMode() && itemTouchHelper != null)
            itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onItemClear(RecyclerView.ViewHolder viewHolder) {
        // the drag ends by itself in ItemTouchHelper
    }

    /* ************************************************************************
     * Item menu
     * ************************************************************************/

    /**
     * The folder item menu, without the actions that need the folder screen (move, tags, home
     * shortcuts, icons, APKs, separators). Only shortcuts can be edited here.
     */
    private Menu buildItemMenu(FolderItems item) {
        Menu menu = new MenuBuilder(getContext());
        new SupportMenuInflater(getContext()).inflate(R.menu.cab_folders, menu);
        menu.removeItem(R.id.cab_move);
        menu.removeItem(R.id.cab_tag);
        menu.removeItem(R.id.cab_shortcut);
        menu.removeItem(R.id.cab_refresh_icon);
        menu.removeItem(R.id.cab_revive);
        menu.removeItem(R.id.cab_restore);
        menu.removeItem(R.id.cab_delete_apk);
        menu.removeItem(R.id.cab_add_separator);
        if (currentFolder == null || !currentFolder.isSortable())
            menu.removeItem(R.id.cab_sort);
        if (currentFolder != null && currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES)
            menu.removeItem(R.id.cab_favorite);
        if (currentFolder != null && currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.UNTAGGED && item.isApp())
            menu.removeItem(R.id.cab_delete);
        if (item.isApp()) {
            menu.removeItem(R.id.cab_edit);
        } else {
            menu.removeItem(R.id.cab_favorite);
            menu.removeItem(R.id.cab_androidinfo);
            menu.removeItem(R.id.cab_appinfo);
            menu.removeItem(R.id.cab_appstoreinfo);
            menu.removeItem(R.id.cab_uninstall);
            if (item.getTypeAsEnum() != FolderItems.ITEM_TYPE.SHORTCUT)
                menu.removeItem(R.id.cab_edit);
        }
        return menu;
    }

    /**
     * Docked, the menu opens beside the item towards the middle of the screen; in the header row it
     * opens at the item.
     */
    private void showItemMenu(final FolderItems item, View anchor) {
        dismissPopupMenu();
        CustomPowerMenu.Builder builder = new CustomPowerMenu.Builder(getContext(), new AppMenuAdapter(themeAttributes, true, menuTintColor != null));
        Menu menu = buildItemMenu(item);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            builder.addItem(new AppMenuItem(menuItem.getIcon(), menuItem.getTitle().toString(), menuItem.getItemId()));
        }
        TextView menuHeader = new TextView(getContext());
        menuHeader.setText(item.getLabel());
        menuHeader.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(getResources(), item.getIconBitmap()), null, null, null);
        if (menuTintColor != null)
            menuHeader.setTextColor(menuTintColor);
        powerMenu = builder.setHeaderView(menuHeader)
                .setBackgroundColor(themeAttributes.defaultBackgroundSolid)
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10.0f)
                .setMenuShadow(10.0f)
                .setOnMenuItemClickListener(new OnMenuItemClickListener<AppMenuItem>() {
                    @Override
                    public void onItemClick(int position, AppMenuItem menuItem) {
                        powerMenu.dismiss();
                        onItemMenuAction(menuItem.getId(), item);
                    }
                })
                .build();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        if (isDockedRight()) {
            powerMenu.showAtLocation(recyclerView, Gravity.TOP | Gravity.END, getResources().getDisplayMetrics().widthPixels - location[0], location[1]);
        } else if (isDocked()) {
            powerMenu.showAtLocation(recyclerView, Gravity.TOP | Gravity.START, location[0] + anchor.getWidth(), location[1]);
        } else {
            powerMenu.showAtLocation(recyclerView, location[0], location[1]);
        }
    }

    private void onItemMenuAction(int actionId, final FolderItems item) {
        InstalledAppInfo appInfo = item.isApp() ? DatabaseHelper.getInstalledAppInfo(getContext(), item.getOrigId()) : null;
        if (appInfo == null && (actionId == R.id.cab_appinfo || actionId == R.id.cab_androidinfo
                || actionId == R.id.cab_appstoreinfo || actionId == R.id.cab_uninstall || actionId == R.id.cab_favorite)) {
            Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (actionId) {
            case R.id.cab_appinfo:
                Intent intent = JinaMainActivity.createLaunchIntent();
                intent.putExtra("SHOW_DETAILS", appInfo.getId());
                intent.putExtra("DONT_CLOSE", false);
                getContext().startActivity(intent);
                if (listener != null)
                    listener.onActionStarted();
                break;
            case R.id.cab_androidinfo:
                AppSettings.launchInDummyActivity(getContext(), appInfo.getId());
                if (listener != null)
                    listener.onActionStarted();
                break;
            case R.id.cab_appstoreinfo:
                AppSettings.showPlaystorePageForApp(getContext(), appInfo);
                if (listener != null)
                    listener.onActionStarted();
                break;
            case R.id.cab_uninstall:
                AppSettings.uninstallApp(getContext(), appInfo.getPackageName());
                if (listener != null)
                    listener.onActionStarted();
                break;
            case R.id.cab_favorite:
                appInfo.setFavorite(!appInfo.isFavorite());
                DatabaseHelper.updateInstalledAppInfoLight(getContext(), appInfo);
                refreshContent(true);
                break;
            case R.id.cab_edit:
                editShortcutIntent(DatabaseHelper.getShortcutIntent(getContext(), item.getOrigId()));
                break;
            case R.id.cab_delete:
                List<FolderItems> items = new ArrayList<>();
                items.add(item);
                showConfirmRemoveDialog(items);
                break;
            case R.id.cab_sort:
                startSortMode();
                break;
            case R.id.cab_more:
                beginSelection(item);
                break;
            default:
                break;
        }
    }

    public boolean isPopupMenuShown() {
        return powerMenu != null && powerMenu.isShowing();
    }

    public void dismissPopupMenu() {
        if (isPopupMenuShown())
            powerMenu.dismiss();
    }

    /* ************************************************************************
     * Shortcut edit
     * ************************************************************************/

    private void editShortcutIntent(ShortcutIntent shortcutIntent) {
        if (shortcutIntent == null) {
            Toast.makeText(getContext(), R.string.item_problem, Toast.LENGTH_SHORT).show();
            return;
        }
        JustInstalledApplication.trackPageView("/FolderContainer.editShortcutIntent");
        if (listener != null)
            listener.onPrepareChange();
        shortcutEditHelper = new ShortcutEditHelper(this, themeAttributes, themeAttributes.defaultBackgroundSolid, themeAttributes.defaultToolbarBackground);
        shortcutEditHelper.showDialog(shortcutIntent, false);
    }

    /**
     * The edited shortcut was deleted.
     */
    @Override
    public void onShortcutItemSelected(Object shortcut) {
        onFolderContentChanged();
    }

    /**
     * The edited shortcut was saved.
     */
    @Override
    public void onShortcutSelected(Object shortcut) {
        onFolderContentChanged();
    }

    @Override
    public void refresh() {
        refreshContent(true);
    }

    /**
     * Other views of the folder are told to reload; instanceId keeps this one from reloading twice.
     */
    private void onFolderContentChanged() {
        if (currentFolder != null)
            AppSettings.notifyShouldRefreshFolder(getContext(), currentFolder.getId(), instanceId);
        refreshContent(true);
        if (listener != null)
            listener.onRefreshRequested();
    }

    /* ************************************************************************
     * Adding items
     * ************************************************************************/

    /**
     * Picks apps to add to the folder. The usage, untagged and work folders fill themselves, so
     * nothing is added there.
     */
    public void triggerAddClick() {
        if (currentFolder == null)
            return;
        switch (currentFolder.getTypeAsEnum()) {
            case WORK:
            case MOST_USED:
            case LAST_USED:
            case LAST_USED_GAMES:
            case UNTAGGED:
                Log.d(LogTags.TAG, String.format("FolderContainerView.triggerAddClick: automatic folder %s", currentFolder.getTypeAsEnum()));
                return;
            default:
                break;
        }
        JustInstalledApplication.trackPageView("/FolderContainer.AddApps");
        String tagName = null;
        if (currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.TAG) {
            PersonalTags tag = DatabaseHelper.getPersonalTag(getContext(), currentFolder.getAuxKey());
            if (tag != null)
                tagName = tag.getTagName();
        }
        int text = textColor != null ? textColor : themeAttributes.textColorPrimary;
        int background = backgroundColor != null ? backgroundColor : themeAttributes.defaultBackgroundSolid;
        AppPickerDialog picker = new AppPickerDialog(getContext(), themeAttributes.mainThemeRes,
                new ThemeTarget(background, text, tintColor != null ? tintColor : themeAttributes.colorAccent),
                getContext().getString(R.string.select_apps_new_category), tagName);
        picker.setResultHandler(this, currentFolder);
        // Favourites go as the negated folder type, other folders by id, as in the folder screen.
        if (currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES) {
            picker.setCategoryId(-currentFolder.getTypeAsEnum().value);
        } else if (currentFolder.getTypeAsEnum() != Folders.FOLDER_TYPE.TAG) {
            picker.setCategoryId(currentFolder.getId());
        }
        if (listener != null)
            listener.onPrepareChange();
        picker.show();
    }

    /**
     * A long press on add opens the folder in its own screen, whose add menu also offers
     * shortcuts, contacts and nested folders.
     */
    public void triggerLongAdd() {
        if (currentFolder == null)
            return;
        if (listener != null) {
            listener.onFolderOpened(currentFolder);
        } else {
            Intent intent = ShortcutUtils.folderIntent(getContext(), currentFolder);
            if (!AppSettings.isActivityContext(getContext()))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    /**
     * The picked apps join the folder the picker was opened for. How depends on its type: user
     * folders get folder rows, tags get tag rows, favourites and the game and app folders set a
     * flag on the app.
     */
    @Override
    public void onItemsUpdated(final List items, Object value) {
        if (!(value instanceof Folders))
            return;
        final Folders folder = (Folders) value;
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                for (InstalledAppInfo item : (List<InstalledAppInfo>) items) {
                    switch (folder.getTypeAsEnum()) {
                        case USER_FOLDER:
                            DatabaseHelper.createFolderItem(getContext(), new FolderItems(folder, item));
                            break;
                        case TAG:
                            DatabaseHelper.createInstalledAppTag(getContext(), item, folder.getAuxKey());
                            break;
                        case FAVOURITES:
                            item.setFavorite(true);
                            DatabaseHelper.updateInstalledAppInfoLight(getContext(), item);
                            break;
                        case ALL_GAMES:
                            item.setIsGame(true);
                            DatabaseHelper.updateInstalledAppInfoLight(getContext(), item);
                            break;
                        case ALL_APPS:
                            item.setIsGame(false);
                            DatabaseHelper.updateInstalledAppInfoLight(getContext(), item);
                            break;
                        default:
                            break;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                onFolderContentChanged();
            }
        }.execute();
    }

    @Override
    public void onReset() {
        Log.v(LogTags.TAG, String.format("FolderContainerView.onReset: picker closed"));
    }

    /* ************************************************************************
     * Selection and sort modes
     * ************************************************************************/

    private void beginSelection(FolderItems item) {
        if (adapter == null)
            return;
        adapter.setSelectionMode(true, item);
        attachCommands(false);
        if (listener != null)
            listener.onSelectionStarted();
    }

    public boolean isSelectionMode() {
        return adapter != null && adapter.isSelectionMode();
    }

    public boolean hasSelectedItems() {
        return adapter != null && adapter.getItemCount() > 0 && adapter.hasSelection();
    }

    public boolean isSelectionActive() {
        return isSelectionMode() || hasSelectedItems();
    }

    public void resetSelectionMode() {
        if (adapter != null) {
            if (adapter.getItemCount() > 0)
                adapter.clearItemSelection();
            adapter.setSelectionModeFlag(false);
        }
        if (!isSortMode())
            detachCommands();
    }

    private void selectAll() {
        if (adapter == null || adapter.getItemCount() == 0)
            return;
        adapter.selectAll(currentFolder);
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks before removing; outside an activity the dialog needs an overlay window.
     */
    private void showConfirmRemoveDialog(final List<FolderItems> items) {
        if (items == null || items.isEmpty() || currentFolder == null)
            return;
        final Folders folder = currentFolder;
        AlertDialog confirmDialog = new AlertDialog.Builder(getContext(), ThemeUtils.dialogThemeRes)
                .setTitle(R.string.confirm_remove_items)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    removeItemsFromFolder(folder, items);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
        if (!AppSettings.isActivityContext(getContext())) {
            confirmDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        }
        if (listener != null)
            listener.onPrepareChange();
        confirmDialog.show();
    }

    private void removeItemsFromFolder(final Folders folder, final List<FolderItems> items) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                for (FolderItems item : items) {
                    DatabaseHelper.removeFromFolder(getContext(), folder, item);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                resetSelectionMode();
                onFolderContentChanged();
            }
        }.execute();
    }

    /**
     * Usage folders keep their own order and a flattened folder mixes subfolders' items, so neither
     * is sorted by hand.
     */
    public void startSortMode() {
        if (adapter == null || currentFolder == null)
            return;
        if (!currentFolder.isSortable())
            return;
        if (folderSettings != null && folderSettings.flattenContent) {
            Toast.makeText(getContext(), R.string.manual_sorting_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        dismissPopupMenu();
        resetSelectionMode();
        adapter.setReorderMode(true);
        attachCommands(true);
        if (listener != null)
            listener.onSortStarted();
    }

    public boolean isSortMode() {
        return adapter != null && adapter.isReorderMode();
    }

    /**
     * Saves the new order and makes it the folder's manual sort, then leaves sort mode.
     */
    public void stopSortMode() {
        if (!isSortMode())
            return;
        final RecyclerFolderGridAdapter sortedAdapter = adapter;
        final Folders folder = currentFolder;
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                sortedAdapter.saveCurrentSort();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                FolderSettings.saveSortOrder(getContext(), SearchFilters.SortOrder.MANUAL_SORT, folder.getId());
                if (folderSettings != null)
                    folderSettings.sortBy = SearchFilters.SortOrder.MANUAL_SORT;
                sortedAdapter.setSortFilter(SearchFilters.SortOrder.MANUAL_SORT);
                sortedAdapter.setReorderMode(false);
                detachCommands();
                AppSettings.notifyShouldRefreshFolder(getContext(), folder.getId(), instanceId);
            }
        }.execute();
    }

    /**
     * Leaves sort mode without saving: the stored order is loaded again.
     */
    public void undoSort() {
        if (adapter != null)
            adapter.setReorderMode(false);
        detachCommands();
    }

    /**
     * Puts the commands of the mode into the host's container, or into the header row when the
     * host has none.
     */
    private void attachCommands(boolean sortMode) {
        ViewGroup host = extCommandsContainer != null ? extCommandsContainer : headerCommands;
        host.removeAllViews();
        if (sortMode) {
            host.addView(createCommand(R.drawable.icon_toolbar_sort_alpha, R.string.sort_alpha, v -> {
                if (adapter != null)
                    adapter.sortItems(true);
            }));
            host.addView(createCommand(R.drawable.ic_sortby_manual_white_24dp, R.string.save, v -> stopSortMode()));
            host.addView(createCommand(R.drawable.icon_toolbar_undo, R.string.cancel, v -> undoSort()));
        } else {
            host.addView(createCommand(R.drawable.ic_delete_white_48dp, R.string.remove_from_list, v -> {
                if (adapter != null)
                    showConfirmRemoveDialog((List<FolderItems>) adapter.getSelectedItems());
            }));
            host.addView(createCommand(R.drawable.ic_layers_white_36dp, R.string.select_all, v -> selectAll()));
            host.addView(createCommand(R.drawable.ic_close_white_24dp, R.string.cancel, v -> resetSelectionMode()));
        }
        commandsAttached = true;
        if (extCommandsContainer != null && listener != null) {
            // Asking for the host view brings up the panel that holds the container.
            View hostView = listener.getHostView();
            if (hostView != null)
                hostView.requestLayout();
            listener.onViewAttached();
        }
        updateHeader();
    }

    private void detachCommands() {
        if (!commandsAttached)
            return;
        commandsAttached = false;
        if (extCommandsContainer != null) {
            extCommandsContainer.removeAllViews();
            if (listener != null)
                listener.onHidden();
        } else {
            headerCommands.removeAllViews();
        }
        updateHeader();
    }

    private View createCommand(int iconRes, int labelRes, View.OnClickListener clickListener) {
        AppCompatImageView command = new AppCompatImageView(getContext());
        int size = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        int padding = size / 4;
        command.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        command.setPadding(padding, padding, padding, padding);
        command.setImageResource(iconRes);
        command.setContentDescription(getContext().getString(labelRes));
        Integer iconTint = tintColor != null ? tintColor : textColor;
        if (iconTint != null)
            command.setColorFilter(iconTint);
        command.setOnClickListener(clickListener);
        return command;
    }
}
