package com.dalrovo.android.justinstalled;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.github.rubensousa.floatingtoolbar.FloatingToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.BitmapUtils;
import com.dalrovo.android.justinstalled.utils.TextHelper;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.CustomPowerMenu;
import java.util.List;
import adapters.RecyclerFolderGridAdapter;
import adapters.TouchStateListener;
import cab.ContextualActionBar;
import folders.ActionListener;
import app.folders.FolderChooserDialog;
import app.folders.FolderEditHelper;
import app.folders.PermissionHelper;
import app.folders.PickerItems;
import app.folders.TagChooserHelper;
import logging.LogTags;
import navigation.BackHandler;
import pickers.AppPickerListener;

/**
 * Folder screen logic kept out of any one host: it holds folder state, settings and views, and
 * answers adapter, picker, toolbar, keyboard and result callbacks for the activity that shows the
 * folder.
 */
public class FolderDelegate implements TouchStateListener, RecyclerFolderGridAdapter.DoubleTapListener,
        RecyclerFolderGridAdapter.ItemListener, RecyclerFolderGridAdapter.ContentListener, ActionListener,
        AppPickerListener, FolderEditHelper.FolderEditListener, BackHandler, FolderChooserDialog.FolderPickListener,
        PickerItems.PickerListener, EnanchedLayoutManager.ScrollCallback, FloatingToolbar.c_2,
        JinaResultReceiver.ResultListener, FloatingKeyboard.Listener {

    /**
     * Identity-based id passed with refresh notifications so the source of a change can be told
     * apart from other open instances.
     */
    public final int instanceId = System.identityHashCode(this);

    private ContextWrapper context;
    private ActionDoneListener listener;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    private JinaBaseActivity activity;

    protected JustInstalledApplication app;
    protected FolderSettings folderSettings = new FolderSettings(0);

    boolean folderChanged = false;

    protected RecyclerFolderGridAdapter adapter;
    protected AutofitRecyclerView recyclerView;

    protected SearchFilters.SortOrder sortType;
    protected boolean darkTheme = false;
    protected boolean fromSearch = false;
    protected boolean sidebarNavigation = false;

    protected boolean isSidebarActive = false;

    // utils visuali
    ImageView backgroundImage;
    View addItemButton;
    FloatingActionButton addFab;
    FloatingActionButton cancelSearchFab;
    FloatingActionButton addFab2;
    FloatingActionButton fabFourth;
    private CustomPowerMenu powerMenu;

    TagChooserHelper tagChooser;
    PickerItems pickerItems;

    protected Toolbar toolbar;
    protected Toolbar bottomToolbar;
    protected TextView appCountView;

    protected ContextualActionBar actionModeCompat;
    protected android.view.ActionMode actionMode;
    private TextWatcher searchWatcher;


    protected Menu optionsMenu;

    protected Integer pendingPosition2 = null;
    private EditText searchInput;
    private boolean keyboardShown = false;
    private boolean editMode = false;
    private boolean searchFromLongPress = false;
    private boolean sortingInProgress = false;
    protected boolean closeAfterLaunch = false;

    protected android.view.ActionMode.Callback sortActionModeCallback;
    private ContextualActionBar.Callback cabCallback;
    protected ActionMode.Callback actionModeCallback;
    protected android.view.ActionMode actionMode2;

    @Override
    public void onContentLoaded(List adapterItems) {
        final int count = adapterItems.size();
        Log.d(LogTags.TAG, String.format("FolderDelegate.onListLoaded: %d", count));
        if (appCountView != null && recyclerView != null) {
            // The count is posted to the list's queue so the label changes on the main thread
            // after the list has processed the new items.
            recyclerView.post(() -> {
                updateItemCount(count);
            });
        }
        // A selection request that came in before the list was ready is run here, once, and the
        // flag is cleared first so a later load does not repeat it.
        if (pendingRefresh) {
            pendingRefresh = false;
            enterSelectionMode();
            if  (adapter != null)
                adapter.initPositions();
        }
    }

    private boolean pendingRefresh=false;

    protected SearchFilters.SearchFiltersInstance searchFilters;
    protected boolean pendingAction = false;

    public interface FolderActionListener {
        void onMenuCancelled();
        void onMenuShown();
    }

    public interface ActionDoneListener {
        void onDismiss2();

        void onActionDone();
    }


    /**
     * Portrait column count is stored in a different field for each theme, zoom or zoomDrawer, so
     * the two layouts keep separate values; nothing happens while settings are null.
     */
    public void setPortraitColumns(int autofitColumns) {
        if (folderSettings != null) {
            if (darkTheme)
                folderSettings.zoom = autofitColumns;
            else
                folderSettings.zoomDrawer = autofitColumns;

            saveZoomLevel(autofitColumns);
            applyColumnLayout(true);
        }
    }

    /**
     * Same as the portrait case, but for the landscape fields zoomLabels and zoomLabelDrawer.
     */
    public void setLandscapeColumns(int autofitColumns) {
        if (folderSettings != null) {
            if (darkTheme)
                folderSettings.zoomLabels = autofitColumns;
            else
                folderSettings.zoomLabelDrawer = autofitColumns;

            saveLabelZoom(autofitColumns);
            applyColumnLayout(true);
        }
    }

    Folders currentFolder = null;

    @Override
    public void applyItemsToFolder(final List items, Object value) {
        // Only a Folders value starts the work, but the items always go into currentFolder, not
        // into the passed value.
        if (value instanceof Folders) {
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] objects) {
                    // Runs off the main thread; every item is written one by one with no rollback,
                    // so a failure partway leaves the earlier items applied.
                    for (InstalledAppInfo item : (List<InstalledAppInfo>) items) {
                        // The folder type decides how membership is stored: user folders get
                        // folder rows, tags get tag rows, and the favourite, game and app folders
                        // only change a flag on the app itself.
                        switch (currentFolder.getTypeAsEnum()) {
                            case USER_FOLDER:
                                DatabaseHelper.createFolderItem(context, new FolderItems(currentFolder, item));
                                break;
                            case TAG:
                                DatabaseHelper.createInstalledAppTag(context, item, currentFolder.getAuxKey());
                                break;
                            case FAVOURITES:
                                item.setFavorite(true);
                                DatabaseHelper.updateInstalledAppInfoLight(context, item);
                                break;
                            case ALL_GAMES:
                                item.setIsGame(true);
                                DatabaseHelper.updateInstalledAppInfoLight(context, item);
                                break;
                            case ALL_APPS:
                                item.setIsGame(false);
                                DatabaseHelper.updateInstalledAppInfoLight(context, item);
                                break;
                        }
                    }
                    return null;
                }


                @Override
                protected void onPostExecute(Object o) {
                    // Runs back on the main thread once every item has been written, so the
                    // refresh notice and the reload see the new data.
                    AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
                    if (listener != null)
                        listener.onDismiss2();

                    // The refresh waits 200 ms after the dismiss callback and the refresh
                    // notification, so it runs after the listener has had its turn on the main
                    // thread.
                    new Handler().postDelayed(() -> {
                        refreshFolder();
                    }, 200);
                }
            }.execute();
        }
    }


    /**
     * Rebuilds the bottom bar for the current state: hidden for search results, drawer and
     * shortcut buttons at the root or while reordering, back and root buttons inside subfolders.
     */
    protected void updateBottomToolbar() {
        if (bottomToolbar != null) {
            if (fromSearch) {
                bottomToolbar.setVisibility(View.GONE);
            } else {
                if (currentFolder.isRoot() || fromSearch || (adapter != null && adapter.isReorderMode())) {
                    bottomToolbar.findViewById(R.id.layRootFolder).setVisibility(View.VISIBLE);
                    bottomToolbar.findViewById(R.id.openDrawer).setVisibility(View.VISIBLE);
                    bottomToolbar.findViewById(R.id.openDrawer).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null && activity instanceof JinaMainActivity) {
                                ((JinaMainActivity) activity).openDrawer(false, true);
                            }
                        }
                    });
                    bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.VISIBLE);
                    bottomToolbar.findViewById(R.id.createShortcut).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onToolbarItemClicked(R.id.tagsfolder_create_home_shortcut);
                        }
                    });
                    bottomToolbar.findViewById(R.id.imgRootFolder).setVisibility(View.GONE);
                    bottomToolbar.findViewById(R.id.backFolder).setVisibility(View.GONE);

                    if (! isSpecialFolderSet()) {
                        bottomToolbar.findViewById(R.id.imgBottomToolbarFavOnly).setVisibility(View.GONE);
                    }
                } else {
                    bottomToolbar.findViewById(R.id.layRootFolder).setVisibility(View.VISIBLE);
                    bottomToolbar.findViewById(R.id.openDrawer).setVisibility(View.GONE);
                    bottomToolbar.findViewById(R.id.backFolder).setVisibility(View.GONE);
                    bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.GONE);
                    bottomToolbar.findViewById(R.id.imgBottomToolbarFavOnly).setVisibility(View.VISIBLE);

                    if (!currentFolder.isRoot()) {
                        bottomToolbar.findViewById(R.id.backFolder).setVisibility(View.VISIBLE);
                        bottomToolbar.findViewById(R.id.backFolder).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity != null)
                                    activity.onBackPressed();
                            }
                        });
                        bottomToolbar.findViewById(R.id.imgRootFolder).setVisibility(View.VISIBLE);
                        bottomToolbar.findViewById(R.id.imgRootFolder).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openFolder(0);
                            }
                        });
                    }
                }
            }

            if (bottomToolbar.isShown())
                updateSearchButtons();

            bottomToolbar.findViewById(R.id.imgFlattenFolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!editMode)
                        toggleFlatten();
                }
            });

            bottomToolbar.findViewById(R.id.imgBottomToolbarFavOnly).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applySearchFilters(!isSearchActive());
                }
            });


            updateFavouriteAlpha();

            // Checked after the branches above so reorder or selection mode hides the shortcut
            // button even where the root branch showed it.
            if (adapter != null && (adapter.isReorderMode() || adapter.isSelectionMode())) {
                bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.GONE);
            }

            if (!darkTheme) {
                if (bottomToolbar.findViewById(R.id.imgBottomToolbarMore) != null) {
                    bottomToolbar.findViewById(R.id.imgBottomToolbarMore).setVisibility(View.VISIBLE);
                    if (activity instanceof JinaMainActivity) {
                        bottomToolbar.findViewById(R.id.imgBottomToolbarMore).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((JinaMainActivity) activity).showMoreMenu(true);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Full opacity marks the favourites-only filter as on and 0.35 marks it as off; the dark theme
     * shows this on the fourth button when that button exists.
     */
    protected void updateFavouriteAlpha() {
        if (darkTheme && fabFourth != null) {
            fabFourth.setAlpha(isSearchActive() ? 1f : 0.35f);
        } else {
            bottomToolbar.findViewById(R.id.imgBottomToolbarFavOnly).setAlpha(isSearchActive() ? 1f : 0.35f);
        }
    }


    @Override
    public void onHide() {
        setEditMode(false);
    }


    /**
     * The label and text queries are exclusive: setting one clears the other. In silent mode the
     * filters are stored but the list is not reloaded.
     */
    public void applySearchQuery(String searchString, boolean label, boolean silent) {
        if (searchFilters == null) searchFilters = SearchFilters.newInstance();

        searchFilters.fromLongPress = searchFromLongPress;
        if (label) {
            searchFilters.labelQuery=searchString;
            searchFilters.textQuery =null;
        } else {
            searchFilters.labelQuery=null;
            searchFilters.textQuery =searchString;
        }
        if (!silent) {
            // When flattening of search results is turned on and a text query is set in edit mode,
            // the search covers subfolders; otherwise the folder's own flatten setting applies.
            if (PrefsManager.flattenSearchResults && searchFilters!=null && searchFilters.hasTextQuery() && editMode) {
                adapter.setRecursive(true);
                updateFlattenIcons(true);

            } else {
                adapter.setRecursive(folderSettings.flattenContent);
            }
            adapter.setSearchFilters(searchFilters);
            adapter.refreshInternal(this, null);
        }
    }

    protected void createMultiSelCallback() {
        // Multi-select mode saves the toolbar visibility on create and restores it on destroy, and
        // hides the sidebar overlay for the whole time the mode is active.
        actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return FolderDelegate.this.onToolbarItemSelected(item);
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.fs_app_list_action_multisel_menu, menu);

                setupActionModeButtons(mode, MenuItemCompat.getActionView(mode.getMenu().findItem(R.id.FS_top_nav_action_multisel)));

                savedToolbarVisibility = toolbar.getVisibility();
                if (!darkTheme) {
                    toolbar.setVisibility(View.VISIBLE);
                }
                enterMultiSelect();

                setupActionBar();

                if (isSidebarActive) {
                    SidebarOverlayService.setSidebarVisible(false);
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                restoreLayoutAfterSelect();
                actionMode2 = null;
                if (!darkTheme) {
                    toolbar.setVisibility(savedToolbarVisibility);
                }
                if (isSidebarActive)
                    SidebarOverlayService.setSidebarVisible(true);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                updateSelectTitle(mode, menu);
                // Returning false tells the framework the menu was not changed, even though the
                // title is updated here.
                return false;
            }
        };
    }


    /**
     * The new order is saved for this folder unless the list comes from search. The list only
     * reloads when the order changed, or always when it comes from search, and when usage stats
     * access is already granted or not needed.
     */
    protected void applySortFilter(SearchFilters.SortOrder sortOrder) {
        SearchFilters.SortOrder oldSortType = sortType;
        sortType = sortOrder;
        if (! fromSearch)
            FolderSettings.saveSortOrder(app, sortOrder, currentFolder.getId());
        if (sortType != oldSortType || fromSearch) {
            // A sort that needs usage stats without the permission resets the sidebar and does not
            // reload the list.
            if (SearchFilters.requiresUsageStats(sortOrder) && !PermissionHelper.hasUsageStatsPermission(activity)) {
                activity.resetSidebar();
            } else {
                if (SearchFilters.shouldRequestPermission(activity, SearchFilters.activeSortOrder)) {
                    activity.showUsageStatsPermissionDialog();
                } else {
                    folderChanged = true;
                    refreshFolder();
                }
            }
        }
    }


    /**
     * Sort mode uses its own menu, clears sortingInProgress and leaves multi-select first. Closing
     * it in search mode also leaves the screen through the back action.
     */
    protected void createSortCallback() {
        sortActionModeCallback = new android.view.ActionMode.Callback() {

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return FolderDelegate.this.onToolbarItemSelected(item);
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.folder_sort_cab, menu);
                sortingInProgress = false;

                savedToolbarVisibility = toolbar.getVisibility();
                if (!darkTheme) {
                    toolbar.setVisibility(View.VISIBLE);
                }
                exitMultiSelect();

                setupActionBar();

                return true;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                restoreLayoutAfterSelect();
                actionMode = null;
                if (!darkTheme) {
                    toolbar.setVisibility(savedToolbarVisibility);
                }

                if (fromSearch && activity != null) {
                    activity.onBackPressed();
                }
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Search results may offer to recall the manual order; a folder already in manual
                // order offers the A-Z manual sort item.
                if (fromSearch && sortType != SearchFilters.SortOrder.MANUAL_SORT) {
                    if (menu.findItem(R.id.FS_up_toolbar_action_recall_manual_sort) != null) {
                        menu.findItem(R.id.FS_up_toolbar_action_recall_manual_sort).setVisible(true);
                    }
                } else if (!fromSearch && menu.findItem(R.id.FS_up_toolbar_action_manual_sort_AZ) != null) {
                    if (sortType == SearchFilters.SortOrder.MANUAL_SORT) {
                        menu.findItem(R.id.FS_up_toolbar_action_manual_sort_AZ).setVisible(true);
                    }
                }

                updateSortTitle(mode, menu);
                return false;
            }
        };
    }

    private Intent pendingIntent;

    @Override
    public void onResult(final int requestCode, int resultCode, final Bundle data) {
        // Starts the intent that was held back until this result came in
        if (requestCode == 3) {
            if (pendingIntent != null) {
                try {
                    try {
                        activity.startActivity(pendingIntent);
                    } catch (SecurityException er) {
                        // Calling directly is not allowed: open the dialer with the same number instead
                        if (pendingIntent.getAction() != null && (TextHelper.safeEquals("android.intent.action.CALL_PRIVILEGED", pendingIntent.getAction()) || TextHelper.safeEquals("android.intent.action.CALL", pendingIntent.getAction()))) {
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL, pendingIntent.getData());
                            activity.startActivity(dialIntent);
                        }
                    }
                    pendingIntent = null;
                    if (closeAfterLaunch) {
                        broadcastItemLaunched();
                    }
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in onReceiveResult", ex);
                }
            }
        }
    }


    /**
     * Theme colours come from the folder's background and title bar colours, and the dark flag
     * follows the background brightness. The buttons use a two-state tint, darkened by half when
     * pressed.
     */
    public ThemeUtils.ThemeAttributes applyTheme() {
        themeAttributes.textColorPrimary = BitmapUtils.getContrastTextColor(folderSettings.backgroundColor);
        themeAttributes.defaultBackgroundSolid = folderSettings.backgroundColor;
        themeAttributes.defaultBackground = folderSettings.backgroundColor;
        themeAttributes.defaultToolbarBackground = folderSettings.titleBarColor;
        themeAttributes.darkTheme = BitmapUtils.isDarkColor(folderSettings.backgroundColor);
        searchInput.setTextColor(themeAttributes.textColorPrimary);
        if (themeAttributes.darkTheme) {
            // On dark backgrounds the overlay is the background with alpha removed and lightened
            // by 0.2 in HSV; on light ones it is the title bar colour.
            themeAttributes.listMenuColorOverlay = BitmapUtils.lightenColorHsv(BitmapUtils.stripAlpha(folderSettings.backgroundColor), 0.2f);
        } else {
            themeAttributes.listMenuColorOverlay = folderSettings.titleBarColor;
        }

        final ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        BitmapUtils.darkenColor(darkTheme ? folderSettings.titleBarColor : themeAttributes.colorAccent, 0.5f),
                        darkTheme ? folderSettings.titleBarColor : themeAttributes.colorAccent
                });

        if (addItemButton instanceof FloatingActionButton) {
            ((FloatingActionButton) addItemButton).setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
            ((FloatingActionButton) addItemButton).setBackgroundTintList(colorStateList);
            ((FloatingActionButton) addItemButton).setRippleColor(BitmapUtils.darkenColor(folderSettings.titleBarColor, 0.8f));
        }

        // The background image gets a darkened title bar colour filter only when the accent colour
        // is not light.
        if (! themeAttributes.hasLightAccent()) {
            backgroundImage.setColorFilter(BitmapUtils.darkenColor(folderSettings.titleBarColor, 0.6f));
        }

        addFab.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        addFab.setBackgroundTintList(colorStateList);
        addFab.setRippleColor(BitmapUtils.darkenColor(folderSettings.titleBarColor, 0.8f));

        cancelSearchFab.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        cancelSearchFab.setBackgroundTintList(colorStateList);
        cancelSearchFab.setRippleColor(BitmapUtils.darkenColor(folderSettings.titleBarColor, 0.8f));

        addFab2.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        addFab2.setBackgroundTintList(colorStateList);
        addFab2.setRippleColor(BitmapUtils.darkenColor(folderSettings.titleBarColor, 0.8f));

        fabFourth.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        fabFourth.setBackgroundTintList(colorStateList);
        fabFourth.setRippleColor(BitmapUtils.darkenColor(folderSettings.titleBarColor, 0.8f));

        return themeAttributes;
    }


    protected void createMenuCallback() {
        cabCallback = new ContextualActionBar.Callback() {

            @Override
            public boolean onCreated(ContextualActionBar mode, Menu menu) {
                updateSortTitle(null, menu);
                exitMultiSelect();
                return true;
            }

            @Override
            public boolean onItemClicked(MenuItem item) {
                return onToolbarItemSelected(item);
            }

            @Override
            public boolean onFinished(ContextualActionBar mode) {
                restoreLayoutAfterSelect();
                return true;
            }
        };
    }

    /**
     * The position is kept even when there is no adapter yet, so a later adapter can use it.
     */
    public void setSelectedId(final Integer position) {
        pendingPosition2 = position;
        if (adapter != null) {
            adapter.setCustomTextColor(position);
        }
    }

    protected int savedToolbarVisibility = 0;

    /**
     * Folder id 0 means the root folder. The id is resolved before the other fields are set, and
     * settings are loaded last, once the folder is known.
     */
    public FolderDelegate(ContextWrapper context, int folderId, boolean darkTheme, boolean fromSearch,
            boolean sidebarNavigation, ThemeUtils.ThemeAttributes themeAttributes, Integer pendingPosition) {
        this.context = context;
        initDefaults();
        if (folderId == 0) {
            currentFolder = Folders.getRoot(this.context);
        } else {
            currentFolder = DatabaseHelper.getFolder(this.context, Integer.valueOf(folderId));
        }
        // A missing folder falls back to the root folder
        if (currentFolder == null) {
            Log.d(LogTags.TAG, String.format("FoldersDelegate.FoldersDelegate: CORRUPTED FOLDER %d", folderId));
            Toast.makeText(context, R.string.corrupted_folder, Toast.LENGTH_LONG).show();
            currentFolder = Folders.getRoot(this.context);
        }
        this.darkTheme = darkTheme;
        this.fromSearch = fromSearch;
        this.sidebarNavigation = sidebarNavigation;
        this.themeAttributes = themeAttributes;
        this.pendingPosition2 = pendingPosition;
        loadFolderSettings();
    }

}
