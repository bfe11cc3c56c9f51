package com.dalrovo.android.justinstalled;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.github.rubensousa.floatingtoolbar.FloatingToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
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
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.CustomPowerMenu;
import java.sql.SQLException;
import folders.FolderActionHost;
import app.folders.FolderChooserDialog;
import app.folders.FolderEditHelper;
import app.folders.FolderShortcutCreateHelper;
import app.folders.PickerItems;
import app.folders.ShortcutEditHelper;
import adapters.RecyclerFolderGridAdapter;
import adapters.TouchStateListener;
import logging.LogTags;
import results.ResultHelper;
import pickers.AppPickerListener;
import navigation.BackHandler;

public class FolderDelegate implements
        TouchStateListener,
        RecyclerFolderGridAdapter.DoubleTapListener,
        RecyclerFolderGridAdapter.ItemListener,
        RecyclerFolderGridAdapter.ContentListener,
        FolderActionHost,
        AppPickerListener,
        FolderEditHelper.FolderEditListener,
        BackHandler,
        FolderChooserDialog.FolderPickListener,
        PickerItems.PickListener,
        EnanchedLayoutManager.ScrollCallback,
        FloatingToolbar.c_2,
        JinaResultReceiver.ResultListener,
        FloatingKeyboard.Listener {
    public final int instanceId = System.identityHashCode(this);
    protected FolderSettings folderSettings = new FolderSettings(0);
    protected RecyclerFolderGridAdapter adapter;
    protected ShortcutEditHelper folderHelper;
    protected boolean darkTheme = false;
    protected ActionMode actionMode2;
    protected ActionMode.Callback actionModeCallback;
    protected JustInstalledApplication app;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected AutofitRecyclerView recyclerView;
    protected boolean fromSearch = false;
    protected Spinner sortSpinner;
    protected SearchFilters.SearchFiltersInstance searchFilters;
    protected Toolbar bottomToolbar;
    protected Toolbar toolbar;
    protected SearchFilters.SortOrder sortType;
    ItemTouchHelper itemTouchHelper;
    protected AppDetailFragment callback;
    protected boolean isPendingRefresh = false;
    private FolderShortcutCreateHelper shortcutCreator;
    Folders currentFolder = null;
    boolean folderChanged = false;
    private ContextWrapper context;
    CircleMenu circleMenu;
    InstalledAppInfo selectedApp;
    FolderItems selectedItem;
    int selectedPosition;
    private JinaBaseActivity activity;
    private androidx.appcompat.app.b_2 drawerToggle;
    private ActionDoneListener listener;
    private long lastActionTime;
    private FloatingKeyboard floatingKeyboard;
    private boolean keyboardShown = false;
    private boolean editMode = false;
    private Parcelable listState;
    private EditText searchEditText;
    public BroadcastReceiver appChangedReceiver;
    public BroadcastReceiver refreshReceiver;

    private FloatingToolbar floatingToolbar;
    View addItemButton;
    FloatingActionButton addFab, cancelSearchFab, addFab2;
    FolderEditHelper bottomSheet;
    PickerItems contactDialog;
    FolderChooserDialog customFolderDialog;

    SearchFilters.SearchFiltersInstance activeFilters;

    private CustomPowerMenu powerMenu;
    protected ResultHelper resultHelper;
    private boolean actionBarHidden = false;

    protected void createHomeShortcut(Folders currentFolder) {
        JustInstalledApplication.trackPageView("/FolderActivity.createHomeShortcut");

        // On Android O and later with system pinning turned on, a successful pin request for the
        // folder widget ends the flow here. Otherwise, or if that request returns false, the code
        // falls through to the in-app shortcut dialog below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PrefsManager.useSystemPinning && FolderShortcutCreateHelper.requestPinFolderWidget(context, currentFolder.getId())) {
            return ;
        }

        // In the dark theme the shortcut dialog uses this folder's own background and title bar
        // colours; in the other theme it uses the default background and toolbar colours from the
        // theme attributes.
        if (darkTheme) {
            shortcutCreator = new FolderShortcutCreateHelper(context, folderSettings.getEffectiveBackground(), folderSettings.titleBarColor);
        } else {
            shortcutCreator = new FolderShortcutCreateHelper(context, themeAttributes.defaultBackgroundSolid, themeAttributes.defaultToolbarBackground);
        }
        shortcutCreator.showShortcutDialog(currentFolder, context.getString(R.string.create_folder_shortcut),
                context.getString(R.string.folder_name), R.drawable.icon_folder, true, null);
    }

    public View getAddItemButton() {
        return addItemButton;
    }

    public boolean onToolbarItemClicked(int id) {
        // The up-toolbar action view toggles between the detail and icons layouts; every other id
        // is routed through the switch below.
        if (id != R.id.FS_up_toolbar_action_view) {
            switch (id) {

                case R.id.tagsfolder_add_shortcut:
                    JustInstalledApplication.trackPageView("/Folder.AddShortcut");
                    showShortcutPicker(null);
                    break;
                case R.id.tagsfolder_add_app:
                    JustInstalledApplication.trackPageView("/Folder.AddApp");
                    showAddAppsDialog();
                    break;
                case R.id.tagsfolder_add_nested_folder:
                    JustInstalledApplication.trackPageView("/Folder.AddNestedLiveFolder");
                    showAddCustomFolderDialog();
                    break;
                case R.id.tagsfolder_add_live_folder:
                    JustInstalledApplication.trackPageView("/Folder.AddLiveFolder");
                    showLiveFolderChooser();
                    break;
                case R.id.tagsfolder_create_folder:
                    JustInstalledApplication.trackPageView("/Folder.CreateFolder");
                    showMenuHelper();
                    // Returns straight away instead of falling to the shared return after the
                    // switch. The result is the same, true, meaning the click was handled.
                    return true;
                case R.id.tagsfolder_add_contact:
                    JustInstalledApplication.trackPageView("/Folder.AddContact");
                    showAddContactDialog(null);
                    break;

                case R.id.tagsfolder_create_home_shortcut:
                    JustInstalledApplication.trackPageView("/Folder.CreateHomeShortcut");
                    // On Android O and later a launcher that cannot pin shortcuts gets a warning
                    // and no shortcut attempt. Before O the legacy path in createHomeShortcut is
                    // always tried.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ShortcutUtils.isPinShortcutSupported(context)) {
                        showShortcutWarning();
                    } else {
                        createHomeShortcut(currentFolder);
                    }
                    return true;


                default:
                    return false;
            }
            return true;
        } else {
            // A view mode that is neither DETAIL nor ICONS changes nothing, but the click still
            // counts as handled.
            switch (folderSettings.viewAs) {

                case DETAIL:
                    switchToIconsView();
                    break;
                case ICONS:
                    switchToDetailView();
                    break;
            }
            return true;
        }

    }

    protected void showFolderEditor(Folders folder) {
        if (darkTheme) {
            bottomSheet = new FolderEditHelper(context, folderSettings.getEffectiveBackground(), folderSettings.titleBarColor, this);
        } else {
            bottomSheet = new FolderEditHelper(context, themeAttributes, this);
        }
        bottomSheet.showEditFolderDialog(folder, !darkTheme);
        if (listener!=null) listener.onActionDone();
    }

    @Override
    public void refresh() {
        if (listener!=null) listener.onDismiss2();
    }

    public FloatingActionButton getCancelSearchFab() {
        return cancelSearchFab;
    }

    public void disableAddAppsIfRestricted(Menu menu) {
        // Apps can only be added by hand to a folder that is sortable and is neither the all-apps
        // nor the all-games folder, so the add-app entry is disabled and dimmed for the rest. The
        // icon is mutated first so the alpha change does not spread to other users of the same
        // drawable.
        if ((currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.ALL_APPS || currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.ALL_GAMES ||
                !currentFolder.isSortable())
            ) {
            if (menu.findItem(R.id.tagsfolder_add_app) != null) {
                menu.findItem(R.id.tagsfolder_add_app).setEnabled(false);
                menu.findItem(R.id.tagsfolder_add_app).getIcon().mutate().setAlpha(130);
            }
        }
    }

    protected void editShortcutIntent(ShortcutIntent item) {
        JustInstalledApplication.trackPageView("/FolderActivity.editShortcutIntent");

        if (darkTheme) {
            folderHelper = new ShortcutEditHelper(this, themeAttributes, folderSettings.getEffectiveBackground(), folderSettings.titleBarColor);
        } else {
            folderHelper = new ShortcutEditHelper(this, themeAttributes, themeAttributes.defaultBackgroundSolid, themeAttributes.defaultToolbarBackground);
        }
        folderHelper.showDialog(item, darkTheme);
        if (listener!=null) listener.onActionDone();
    }

    public FloatingActionButton getAddFab2() {
        return addFab2;
    }

    /**
     * Undoes the toolbar changes made for the non-dark theme: the folder title view is removed and
     * the action bar state is restored. The drawer toggle is left alone when the action bar was
     * hidden.
     */
    public void pauseFolder() {
        if (activity!=null && !darkTheme) {
            toolbar.removeView(toolbar.findViewById(R.id.fs_action_title_folders_id));
            activity.getSupportActionBar().u(true);
            if (drawerToggle != null && !actionBarHidden) drawerToggle.h(true);
        }
        dismissModalWait();
        // Filters are reset so that the next resume starts with no search applied.
        activeFilters = SearchFilters.createInstance();
        unregisterReceivers();
        try {
            if (darkTheme) {
                // Only the dark-theme layout keeps the list scroll state across a pause, and only
                // when layout saving is not skipped in the preferences. A failure here is logged
                // and does not stop the pause.
                if (recyclerView!=null && !PrefsManager.skipLayoutSave) listState = (recyclerView.getLayoutManager()).p1();
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in pause", ex);
        }
    }

    public void showEnableUsageStatsDialog() {
        Dialog x = SettingsActions.showUsageAccessDialog(activity, null, null);
        x.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(app, R.string.permission_access_stats_denied_msg, Toast.LENGTH_SHORT).show();
                if (isCloseAfterLaunch()) SidebarOverlayService.toggleSlimSidebar(true);
            }
        });
        // While the usage-access dialog is up, the slim sidebar is turned off when launches are
        // set to close it. It is turned back on when the dialog is cancelled or when the detail
        // fragment reports it was dismissed.
        if (isCloseAfterLaunch()) {
            try {
                SidebarOverlayService.toggleSlimSidebar(false);
                if (callback != null) {
                    callback.setCallback(new AppDetailFragment.DetailCallback() {
                        @Override
                        public void onDismissed() {
                            SidebarOverlayService.toggleSlimSidebar(true);
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in showEnableUsageStatsDialog", ex);
            }
        }
        x.show();
        // Recorded after show() so the timestamp marks the moment the dialog actually appeared.
        lastActionTime = System.currentTimeMillis();
    }

    public FloatingActionButton getAddFab() {
        return addFab;
    }

    @Override
    public void onKeyboardChanged() {

    }

    public Folders getFolder() {
        return currentFolder;
    }

    protected void moveFolderItem(boolean isMulti) {
        JustInstalledApplication.trackPageView("/Folder.MoveFolderItem");
        customFolderDialog = new FolderChooserDialog(context, themeAttributes, this, isMulti?"MULTI_MOVE":null);
        // The current folder is always left out as a move target. For a single folder item, that
        // folder is left out as well, so a folder cannot be moved into itself.
        if (isMulti || selectedItem == null || !selectedItem.isFolder()) {
            customFolderDialog.setFilterIds(currentFolder.getId());
        } else {
            customFolderDialog.setFilterIds(currentFolder.getId(), selectedItem.getOrigId());
        }
        customFolderDialog.setTitleAndHint(context.getString(R.string.choose_folder), context.getString(R.string.folder_name));
        customFolderDialog.setCancelable(false);
        customFolderDialog.setShowKeepCopy(true);
        customFolderDialog.setHideAutomatic(true);
        customFolderDialog.show();
        if (listener!=null) listener.onActionDone();
    }

    @Override
    public void onItemSelected2(RecyclerView.ViewHolder viewHolder) {
        if (adapter.isReorderMode()) {
            itemTouchHelper.H(viewHolder);
        }

    }

    protected FolderSettings loadFolderSettings() {
        PrefsManager.refreshPreferences(context);
        // This dereferences currentFolder, so currentFolder must be set before settings are
        // loaded. The null check below does not guard this line.
        folderSettings = FolderSettings.loadFolderSettings(context, themeAttributes, currentFolder.getId());
        // A folder opened from search takes its sort order from the global search filters.
        // Otherwise MOST_USED and LAST_USED-style folders always force their own order, overriding
        // the saved setting. All other folder types keep the saved order.
        if (fromSearch) {
            sortType = JustInstalledApplication.getSearchFilters().sortBy;
            folderSettings.sortBy = sortType;
        } else {
            sortType = folderSettings.sortBy;
            if (currentFolder != null) {
                switch (currentFolder.getTypeAsEnum()) {
                    case MOST_USED:
                        folderSettings.sortBy = sortType = SearchFilters.SortOrder.MOSTUSED;
                        break;
                    case LAST_USED_GAMES:
                    case LAST_USED:
                        folderSettings.sortBy = sortType = SearchFilters.SortOrder.LASTUSED;
                        break;
                    default:
                        sortType = folderSettings.sortBy;
                }
            }
        }

        return folderSettings;
    }

    @Override
    public void onDialogDismissed() {
        if (listener!=null) listener.onDismiss2();
    }

    public Toolbar getToolbar2() {
        return toolbar;
    }

    protected FolderSettings loadSettingsWithTheme(ThemeUtils.ThemeAttributes themeAttributes) {
        if (themeAttributes != null) {
            // The theme is applied before the settings are loaded because the loader reads
            // themeAttributes.
            setThemeAttributes2(themeAttributes);
        }
        folderSettings = loadFolderSettings();
        return folderSettings;
    }

    @Override
    public void onShortcutChosen(ShortcutIntent item, Object extra) {
        DatabaseHelper.createFolderItem(context, new FolderItems(currentFolder, item));
        // Other delegate instances are told to refresh this folder. instanceId lets this instance
        // be identified as the sender, and it refreshes itself directly on the next line.
        AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
        refreshFolder();
        if (listener!=null) listener.onDismiss2();
    }

    /**
     * The icon size is read from the zoom settings for the current theme. It falls back to 100
     * when no settings are loaded yet.
     */
    public int getIconWidth() {
        if (folderSettings != null)
            return darkTheme?folderSettings.zoom:folderSettings.zoomDrawer;
        else
            return 100;
    }

    public void refreshFolder() {
        refreshAppList(false);
    }

    @Override
    public void onTagSelected(PersonalTags item, Object extra) {
        try {
            // The extra decides how a picked tag is applied. "LIST" tags only the selected item,
            // and only when that item is an app that still exists. "MULTI_TAG" tags every selected
            // item in the background. Anything else turns the tag into content of the current
            // folder.
            if (extra != null && AppUtils.equalsObject("LIST", extra)) {
                InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, selectedItem.getOrigId());
                if (appInfo != null && selectedItem.getTypeAsEnum() == FolderItems.ITEM_TYPE.APP) {
                    DatabaseHelper.createInstalledAppTag(context, appInfo, item);
                    refreshFolder();
                    AppUtils2.notifyAppChanged(context, appInfo);
                }
                // In the LIST and MULTI_TAG cases the method returns early, so the listener is not
                // told the dialog was dismissed. A SQL error shows a toast and then falls through
                // to the dismiss callback.
                return;
            }
            if (extra != null && "MULTI_TAG".equals(extra)) {
                tagAppsInBackground(adapter.getSelectedItems(), item);
                return;
            }
            Folders.convertAndAddTag(context, currentFolder, item);
            AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
            refreshFolder();
        } catch (SQLException e) {
            Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in onTagSelected", e);
        }

        if (listener!=null) listener.onDismiss2();
    }

    public int getIconHeight() {
        if (folderSettings != null)
            return darkTheme?folderSettings.zoomHeight:folderSettings.zoomDrawerHeight;
        else return 100;
    }

    public void refreshAppList(boolean restoreLayout) {
        Log.d(LogTags.TAG, String.format("FolderDelegate.refreshAppList: "));
        // The existing adapter is reused only when the folder has not changed and no layout
        // restore was asked for. Any other case rebuilds it from scratch. folderChanged is cleared
        // afterwards in both cases.
        if (adapter != null && !folderChanged && !restoreLayout) {
            adapter.setDisplayOptions(folderSettings);
            // While a search is active in edit mode, with the stats prompt preference on, the
            // content is forced to show recursively and the flatten icons are updated. Otherwise
            // the folder's own flatten setting applies.
            if (PrefsManager.statsPromptEnabled && searchFilters != null && searchFilters.isActive() && editMode) {
                adapter.setRecursive(true);
                updateFlattenIcons(true);
            } else {
                adapter.setRecursive(folderSettings.flattenContent);
            }
            setupAdapter(adapter);
            adapter.setSortFilter(sortType);
            adapter.setSearchFilters(searchFilters);
            // A refresh while items are being reordered would throw away the drag in progress, so
            // it is skipped in that mode.
            if (!adapter.isReorderMode()) adapter.refresh(this);
        } else {
            rebuildAdapter();
        }
        applyColumnLayout(false);
        folderChanged = false;

    }

    public void scheduleKeyboardShow() {
        // With the floating keyboard, the reload is left pending until it is handled by
        // isPendingRefresh. Without the floating keyboard, the reload is posted after 50 ms so the
        // view can finish its current pass first.
        keyboardShown = false;
        isPendingRefresh = false;
        if (PrefsManager.floatingKeyboardEnabled && floatingKeyboard != null) {
            positionKeyboard();
            if (darkTheme)
                floatingKeyboard.setAlpha(1f);
            floatingKeyboard.show2();
            isPendingRefresh = true;
        } else {
            recyclerView.postDelayed(() ->
                    onReloadRequested(), 50);
        }
    }

    @Override
    public void onMenuItemPicked(MenuItem item, Object extra) {

    }

    protected void hideFolderControls() {
        setFlattenVisible(false);
        if (bottomToolbar != null && bottomToolbar.findViewById(R.id.openDrawer) != null)
            bottomToolbar.findViewById(R.id.openDrawer).setVisibility(View.GONE);
        if (bottomToolbar != null && bottomToolbar.findViewById(R.id.layRootFolder) != null)
            bottomToolbar.findViewById(R.id.layRootFolder).setVisibility(View.GONE);
        if (bottomToolbar != null && bottomToolbar.findViewById(R.id.backFolder) != null)
            bottomToolbar.findViewById(R.id.backFolder).setVisibility(View.GONE);
        if (bottomToolbar != null && bottomToolbar.findViewById(R.id.imgBottomToolbarMore) != null)
            bottomToolbar.findViewById(R.id.imgBottomToolbarMore).setVisibility(View.GONE);
    }

    public void refreshAdapter() {
        if (adapter!=null) adapter.m();
    }

    @Override
    public boolean onItemLongClick(View view, FolderItems itemInfo, int position) {
        Log.d(LogTags.TAG, String.format("FragFolders.onItemLongClicked: %s, %d", itemInfo.getLabel(), position));
        // When the feature is off, a long press only opens the item popup and none of the
        // selection logic below runs.
        if (!isFeatureEnabled()) {
            showItemPopup(view, itemInfo, position);
            return true;
        }

        selectedItem = itemInfo;
        selectedPosition = position;
        if (itemInfo.getType() == FolderItems.ITEM_TYPE.APP.value || itemInfo.getType() == FolderItems.ITEM_TYPE.GENERIC.value) {
            InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(activity, itemInfo.getOrigId());
            // An app or generic item whose app record is missing gets a toast, and the list is
            // rebuilt with a layout restore so the stale entry goes away.
            if (appInfo == null) {
                Toast.makeText(context, R.string.item_problem, Toast.LENGTH_SHORT).show();
                refreshAppList(true);
                return true;
            }
            try {
                if (isFeatureEnabled() &&circleMenu != null) {
                    selectedApp = appInfo;
                    circleMenu.setCenterCircleViewBitmap(appInfo.getCachedAppIcon());
                } else {
                    showAppDetails(appInfo);
                }
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in onItemLongClicked", ex);
            }
        } else if (itemInfo.getType() == FolderItems.ITEM_TYPE.SHORTCUT.value) {
            if (isFeatureEnabled() && circleMenu!=null) {

            } else {
                editShortcutIntent(DatabaseHelper.getShortcutIntent(activity, itemInfo.getOrigId()));
            }

        } else if (itemInfo.getType() == FolderItems.ITEM_TYPE.FOLDER.value) {

        }
        return true;
    }

    public void hideKeyboard() {
        // Assumes floatingKeyboard is not null; callers must only call this after the keyboard
        // exists.
        floatingKeyboard.hide();
        isPendingRefresh = false;
        onKeyboardHidden();
    }

    public void positionKeyboard() {
        if (floatingKeyboard != null) {
            if (darkTheme) {
                floatingKeyboard.setParentWorkspace(activity.findViewById(R.id.externalContainer));
            } else {
                floatingKeyboard.setParentWorkspace(activity.findViewById(R.id.layMainContent));
            }
            floatingKeyboard.reloadKeyboard(context, themeAttributes.darkTheme);
            // Restoring the position is posted so that it runs after the new parent workspace has
            // been laid out.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    floatingKeyboard.restorePosition();
                    Log.v(LogTags.TAG, String.format("SideBarActivity.run: fk positioned to (%f;%f)", floatingKeyboard.getX(), floatingKeyboard.getY()));
                }
            });
            floatingKeyboard.setListener(this);
        }
    }

    protected void beginSelection(FolderItems item) {
        // The selection flag is set before the action mode starts so that the adapter is already
        // in selection mode when the action mode is created. The item is selected again after 200
        // ms, once the toolbar and adapter changes have settled.
        adapter.setSelectionModeFlag(true);
        if (darkTheme) {
            startActionMode(item);
            // In the dark theme, hiding the fabs is posted to the main looper so it runs after
            // startActionMode has finished its own view updates.
            new Handler(Looper.getMainLooper()).post(() -> {
                hideFabs();
            });
        } else {
            startActionMode(item);
        }
        new Handler()
                .postDelayed(() -> reselectItem(), 200);

    }

    @Override
    public void onItemClear(RecyclerView.ViewHolder viewHolder) {

    }

    public void reloadFolderSettings() {
        folderSettings = FolderSettings.loadFolderSettings(context, themeAttributes, currentFolder.getId());
    }

    protected void startActionMode(FolderItems item) {
        actionMode2 = toolbar.startActionMode(actionModeCallback);
        addFab.setVisibility(View.GONE);
        cancelSearchFab.setVisibility(View.GONE);
        hideFolderControls();
    }

    @Override
    public void onTextCommitted(CharSequence text) {
        // The query is upper-cased so matching does not depend on case. A null text passes a null
        // query. T9 matching is used only when the floating keyboard uses T9 and the system
        // keyboard is not shown.
        String query = text != null?text.toString().toUpperCase():null;
        applySearchQuery(query, floatingKeyboard.usesT9() && !keyboardShown, false);
    }

    public interface ActionDoneListener {
        void onActionDone();
        void onDismiss2();
    }

    protected void registerReceivers() {
        LocalBroadcastManager.getInstance(context).registerReceiver(appChangedReceiver, new IntentFilter("MOBEE_APP_CHANGED"));
        // The same appChangedReceiver listens for both app-changed and need-refresh broadcasts.
        // Per-folder refreshes go to refreshReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(appChangedReceiver, new IntentFilter("MOBEE_NEED_REFRESH"));
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("MOBEE_NEED_REFRESH_FOLDERID"));
    }

    protected void sortManually() {
        // Manual sorting cannot work on flattened content, because its items come from nested
        // folders.
        if (folderSettings.flattenContent) {
            Toast.makeText(context, R.string.manual_sorting_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            scheduleDelayedRefresh(null);
        }
    }

    @Override
    public boolean onItemTouch(FolderItems itemInfo, MotionEvent ev) {
        // When the feature is off, a touch-down closes the floating toolbar if it is open. That
        // touch is consumed and goes no further.
        if (!isFeatureEnabled() && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (floatingToolbar != null && floatingToolbar.K()) {
                floatingToolbar.J();
                return true;
            }
        }

        return dispatchFolderTouch(itemInfo, ev, false);
    }

}
