package com.dalrovo.android.justinstalled;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.github.rubensousa.floatingtoolbar.FloatingToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.CustomPowerMenu;
import adapters.RecyclerFolderGridAdapter;
import adapters.TouchStateListener;
import folders.DialogCallback;
import app.folders.FolderChooserDialog;
import app.folders.FolderEditHelper;
import folders.FolderPickerHelper;
import app.folders.FolderShortcutCreateHelper;
import app.folders.PickerItems;
import app.folders.ShortcutEditHelper;
import callbacks.BackHandler;
import helpers.ActionModeHelper;
import logging.LogTags;
import menus.IconMenuItem;
import menus.MenuItemClickListener;
import menus.PopupAnimation;
import menus.ThemedMenuAdapter;
import pickers.AppPickerListener;
import tasks.FinishActionModeCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FolderDelegate implements TouchStateListener,
        RecyclerFolderGridAdapter.DoubleTapListener,
        RecyclerFolderGridAdapter.ItemListener,
        RecyclerFolderGridAdapter.ContentListener,
        DialogCallback,
        AppPickerListener,
        FolderEditHelper.FolderEditListener,
        BackHandler,
        FolderChooserDialog.FolderPickListener,
        PickerItems.PickListener,
        EnanchedLayoutManager.ScrollCallback,
        FloatingToolbar.c_2,
        JinaResultReceiver.ResultListener,
        FloatingKeyboard.Listener {

    /** Callback to notify host that an action was completed. */
    public interface ActionDoneListener {
        void onActionDone();
        void onDismiss2();
    }

    public interface FolderActionListener {
        void onMenuShown();
        void onMenuCancelled();
    }

    protected Spinner sortSpinner;
    private EditText searchInput;
    protected FolderScreen screen;
    protected SearchFilters.SortOrder sortType;
    protected SearchFilters.SearchFiltersInstance searchFilters;
    protected ShortcutEditHelper shortcutEditHelper;
    CircleMenu circleMenu;
    InstalledAppInfo selectedApp;
    FolderItems selectedItem;
    int selectedPosition;
    int savedPaddingRight;
    SearchFilters.SearchFiltersInstance savedFilters;

    protected ActionMode actionMode;
    protected ActionMode.Callback sortActionModeCallback;
    private ActionModeHelper.Callback cabCallback;
    protected ActionModeHelper sortHelper;
    protected ActionMode actionMode2;
    protected ActionMode.Callback actionModeCallback;
    protected ActionModeHelper actionModeTertiary;

    FolderEditHelper bottomSheet;
    FolderShortcutCreateHelper shortcutCreator;
    FolderChooserDialog folderChooser;
    PickerItems itemPicker;
    View addItemButton;
    ImageView backgroundImage;
    FloatingActionButton addFab;
    FloatingActionButton cancelSearchFab;
    private CustomPowerMenu powerMenu;
    FloatingActionButton flattenFab;
    private Parcelable listState;
    FloatingActionButton fabFourth;
    private FloatingToolbar floatingToolbar;
    public BroadcastReceiver appChangedReceiver;
    public BroadcastReceiver refreshReceiver;
    private FolderPickerHelper folderPicker;
    protected JustInstalledApplication app;
    private JinaBaseActivity activity;
    private androidx.appcompat.app.b_2 drawerToggle;
    private FolderActionListener folderHost;
    private ActionDoneListener listener;
    androidx.recyclerview.widget.f_2 itemTouchHelper;
    protected AutofitRecyclerView recyclerView;
    protected ViewGroup container;
    protected RecyclerFolderGridAdapter adapter;
    private Intent pendingIntent;
    protected Toolbar toolbar;
    private long lastAppRefresh;
    protected Toolbar bottomToolbar;
    private FloatingKeyboard floatingKeyboard;
    protected TextView appCountView;
    private TextWatcher searchWatcher;
    protected Menu optionsMenu;

    // Identifies this instance in folder refresh notifications
    public final int instanceId = System.identityHashCode(this);

    protected FolderSettings folderSettings = new FolderSettings(0);

    CharSequence title = null;
    CharSequence subtitle = null;
    Folders currentFolder = null;
    boolean folderChanged = false;
    protected boolean pendingAction = false;
    boolean reorderActive = false;
    InstalledAppInfo detailApp = null;

    protected boolean darkTheme = false;
    private boolean actionBarHidden = false;
    protected boolean fromSearch = false;
    protected boolean sidebarNavigation = false;
    protected boolean isSidebarActive = false;
    protected ProgressDialog progressDialog = null;
    private boolean navigationLocked = false;
    private boolean sortingInProgress = false;
    protected boolean closeAfterLaunch = false;
    private Stack backStack = new Stack<>();
    protected int columnIndex = 0;
    protected Integer pendingPosition2 = null;
    private boolean editMode = false;
    private boolean keyboardShown = false;
    protected boolean isPendingRefresh = false;
    protected boolean isLocked = false;
    private boolean pendingOnboardingSpotlight = false;
    private ContextWrapper context;
    protected ThemeUtils.ThemeAttributes themeAttributes;

    public FolderDelegate(ContextWrapper c, int i, boolean darkTheme, ThemeUtils.ThemeAttributes themeAttributes, Integer pendingPosition2) {
        this(c, i, darkTheme, false, false, themeAttributes, pendingPosition2);
    }

    private void onDeleteClicked(View v) {
        List<FolderItems> selected = this.adapter.getSelectedItems();
        showConfirmRemoveDialog(selected);
    }

    /**
     * Builds the per-item context menu by inflating the full folder menu and then removing entries
     * that do not apply to this folder type or item type. Later removals assume item and
     * currentFolder are non-null even though earlier checks test for null.
     */
    private Menu buildItemMenu(FolderItems item) {
        Menu menu = new MenuBuilder(getContext());
        new SupportMenuInflater(getContext()).inflate(R.menu.cab_folders, menu);
        // Usage-ordered folders decide their own order, so manual sorting is not offered in them.
        if (currentFolder != null && (currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.LAST_USED
                || currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.LAST_USED_GAMES
                || currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.MOST_USED)) {
            menu.removeItem(R.id.cab_sort);
        }
        if (currentFolder != null && currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES) {
            menu.removeItem(R.id.cab_favorite);
        }
        // Icon refresh is offered only for folder items whose icon can be refreshed, and never for
        // the favourites folder. A failure while checking is logged and leaves the menu as it is.
        try {
            if (item != null && item.isFolder() && FolderSettings.isIconRefreshable(context, item.getOrigId())
                    && item.getOrigId() != Folders.getFavorites(context).getId()) {
                menu.findItem(R.id.cab_refresh_icon).setVisible(true);
            } else {
                menu.removeItem(R.id.cab_refresh_icon);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in buildMenu", e);
        }
        // In a live folder, items cannot be moved when no item is given. In a live folder without
        // a tag, apps cannot be moved either.
        if (currentFolder != null && currentFolder.getTypeAsEnum().isLiveFolder() && item == null
                || item != null && currentFolder.getTypeAsEnum().isLiveFolderNoTag() && item.isApp()) {
            menu.removeItem(R.id.cab_move);
        }
        // In the untagged folder, apps cannot be removed, and neither can anything when no item is
        // given.
        if (currentFolder != null && currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.UNTAGGED
                && (item == null || item.isApp())) {
            menu.removeItem(R.id.cab_delete);
        }
        // At root level, a live folder that points at favourites and is not a duplicate keeps its
        // delete, move and more entries hidden. If the lookup fails, delete and move are removed
        // anyway so a broken entry cannot be removed or moved.
        if (currentFolder != null && currentFolder.isRoot() && item != null && item.isFolder()
                && item.getTypeAsEnum() == FolderItems.ITEM_TYPE.LIVE_FOLDER) {
            try {
                if (DatabaseHelper.getFolder(getContext(), item.getOrigId()).getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES
                        && !item.isDuplicated(context)) {
                    menu.removeItem(R.id.cab_delete);
                    menu.removeItem(R.id.cab_move);
                    menu.removeItem(R.id.cab_more);
                }
            } catch (Exception e) {
                menu.removeItem(R.id.cab_delete);
                menu.removeItem(R.id.cab_move);
                Log.e(LogTags.TAG, "Error in buildMenu", e);
            }
        }
        // Restore is offered only for uninstalled apps. System info and uninstall are dropped for
        // those apps because nothing is installed. Deleting the APK needs an existing backup.
        if (item.isApp()) {
            InstalledAppInfo origApp = item.getOrigApp(context);
            if (!ApkBackupUtils.hasApkBackup(context, origApp)) {
                menu.removeItem(R.id.cab_delete_apk);
            }
            if (!origApp.isUninstalled()) {
                menu.removeItem(R.id.cab_restore);
            } else {
                menu.removeItem(R.id.cab_androidinfo);
                menu.removeItem(R.id.cab_uninstall);
            }
        } else {
            menu.removeItem(R.id.cab_restore);
            menu.removeItem(R.id.cab_delete_apk);
        }
        FolderItems.ITEM_TYPE type = FolderItems.ITEM_TYPE.decode(item.getType());
        // Shortcuts and folders have no app-specific actions. Apps lose the shortcut and edit
        // entries, which apply only to non-app items.
        switch (type) {
            case SHORTCUT:
            case FOLDER:
            case LIVE_FOLDER:
                menu.removeItem(R.id.cab_favorite);
                menu.removeItem(R.id.cab_androidinfo);
                menu.removeItem(R.id.cab_appinfo);
                menu.removeItem(R.id.cab_appstoreinfo);
                menu.removeItem(R.id.cab_uninstall);
                break;
            default:
                menu.removeItem(R.id.cab_shortcut);
                menu.removeItem(R.id.cab_edit);
                break;
        }
        // Tagging from the menu is only available inside the untagged folder.
        if (currentFolder.getTypeAsEnum() != Folders.FOLDER_TYPE.UNTAGGED) {
            menu.removeItem(R.id.cab_tag);
        }
        // An orphaned folder can only be revived. Move, edit, sort and shortcut are removed and
        // the hidden revive entry is made visible.
        if (item.isFolder() && DatabaseHelper.isFolderOrphan(getContext(), item.getOrigId().intValue())) {
            menu.removeItem(R.id.cab_move);
            menu.removeItem(R.id.cab_edit);
            menu.removeItem(R.id.cab_sort);
            menu.removeItem(R.id.cab_shortcut);
            menu.findItem(R.id.cab_revive).setVisible(true);
        } else {
            menu.removeItem(R.id.cab_revive);
        }
        // The separator entry is never offered from the item menu.
        menu.removeItem(R.id.cab_add_separator);
        return menu;
    }

    private void showModeDialog(ActionMode mode, View anchor) {
        activity.exportMarketLinks(adapter.getSelectedIds(), true, new FinishActionModeCallback(mode), null);
    }

    private void runDeferredUpdate() {
        updateFolderView();
    }

    private void copyItemToFolder(FolderItems item, final Folders folder) {
        FolderItems.copyFolderItem(this.context, item, folder);
    }

    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        setEditMode(false);
        return true;
    }

    private void showNavigationMenuIcon() {
        if (drawerToggle != null && !actionBarHidden) {
            drawerToggle.h(true);
        }

        if (!actionBarHidden) {
            toolbar.setNavigationIcon(R.drawable.icon_nav_menu);
        }
    }

    /**
     * In icon view, the right padding is stored so restoreLayoutAfterSelect can put it back. It is
     * reapplied unchanged here.
     */
    private void enterSelectMode() {
        this.adapter.setSelectionModeFlag(true);
        if (this.folderSettings.viewAs == PrefsManager.ViewMode.ICONS) {
            this.savedPaddingRight = this.recyclerView.getPaddingRight();
            this.recyclerView.setPadding(this.recyclerView.getPaddingLeft(), this.recyclerView.getPaddingTop(), this.savedPaddingRight, this.recyclerView.getPaddingBottom());
        }
    }

    private void hideFabs() {
        addFab.setVisibility(View.GONE);
        addItemButton.setVisibility(View.GONE);
        cancelSearchFab.setVisibility(View.GONE);
        setFlattenVisible(false);
    }

    private void findSortSpinner() {
        if (toolbar.findViewById(R.id.spinnerSortByFS) != null) {
            sortSpinner = (Spinner) toolbar.findViewById(R.id.spinnerSortByFS);
            setupSortSpinner();
        }
    }

    /**
     * Same padding save as enterSelectMode. Both modes write to savedPaddingRight, so the value
     * saved last is the one restored.
     */
    private void enterSortMode() {
        this.adapter.setReorderMode(true);
        if (this.folderSettings.viewAs == PrefsManager.ViewMode.ICONS) {
            this.savedPaddingRight = this.recyclerView.getPaddingRight();
            this.recyclerView.setPadding(this.recyclerView.getPaddingLeft(), this.recyclerView.getPaddingTop(), this.savedPaddingRight, this.recyclerView.getPaddingBottom());
        }
    }

    /**
     * Marks the item at selectedPosition as selected again, redraws it and refreshes the action
     * mode menu. Errors such as a stale position are logged and ignored.
     */
    private void reselectItem() {
        try {
            adapter.getItem(selectedPosition).isSelected = true;
            adapter.n(selectedPosition);
            updateActionModeMenu(actionMode2);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in run", e);
        }
    }

    private void moveItemToFolder(FolderItems item, final Folders folder) {
        FolderItems.moveFolderItem(this.context, item.getParentFolder(this.context), item, folder);
    }

    /**
     * The dialog reference is cleared only when it was actually showing. A dialog that was created
     * but never shown stays referenced.
     */
    private void dismissModalWait() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in dismissModalWait", e);
        }
    }

    private boolean onToolbarItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Sort actions in the toolbar. Apply is ignored while a sort is running so that
            // reloads do not stack up.
            case R.id.FS_up_toolbar_action_sort:
                adapter.sortItems(true);
                return true;

            case R.id.FS_up_toolbar_action_sort_apply:
                if (!sortingInProgress) {
                    reloadFolderAsync();
                }
                return true;

            // A–Z sorting also tells other views of this folder to refresh. instanceId lets this
            // instance recognise its own notification.
            case R.id.FS_up_toolbar_action_manual_sort_AZ:
                adapter.sortItems(true);
                AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
                return true;

            case R.id.FS_up_toolbar_action_sort_undo:
                adapter.setReorderMode(true);
                return true;


            case R.id.FS_up_toolbar_action_delete:
                List<FolderItems> selected = this.adapter.getSelectedItems();
                showConfirmRemoveDialog(selected);
                return true;
            case R.id.FS_up_toolbar_action_move:
                moveFolderItem(true);
                return true;
            // Going back to manual sort switches the order, enters reorder mode and hides this
            // menu entry.
            case R.id.FS_up_toolbar_action_recall_manual_sort: {
                setSortOrder(SearchFilters.SortOrder.MANUAL_SORT);
                enterSortMode();
                item.setVisible(false);
            }
            return true;
            default:
                return false;
        }
    }

    /**
     * Copies run off the main thread. Only the destination folder is notified, because the source
     * folder does not change. The toast and refresh run on the main thread once all copies finish.
     */
    private void copyItemsInBackground(final List<FolderItems> selectedItems, final Folders destinationFolder) {
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object[] params) {
                for (FolderItems item : selectedItems) {
                    copyItemToFolder(item, destinationFolder);
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                AppUtils2.notifyShouldRefreshFolder(context, destinationFolder.getId(), instanceId);
                refreshFolder();
                Toast.makeText(context, R.string.action_done, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Undoes what select and sort mode changed: the FABs, the adapter flags and, in icon view, the
     * saved right padding. It then rebuilds the action bar. Flatten is shown again only when the
     * folder has nested folders.
     */
    private void restoreLayoutAfterSelect() {

        addFab.setVisibility(View.VISIBLE);
        addItemButton.setVisibility(View.VISIBLE);
        if (currentFolder != null && currentFolder.hasNestedFolders())
            setFlattenVisible(true);

        this.adapter.setReorderMode(false);
        this.adapter.setSelectionModeFlag(false);

        // The item animator is removed after restoring padding in icon view, so later item changes
        // are not animated.
        if (this.folderSettings.viewAs == PrefsManager.ViewMode.ICONS) {
            this.recyclerView.setPadding(this.recyclerView.getPaddingLeft(), this.recyclerView.getPaddingTop(), savedPaddingRight, this.recyclerView.getPaddingBottom());
            this.recyclerView.setItemAnimator(null);
        }
        if (this.activity != null && this.activity instanceof FolderActivity) {
            ((FolderActivity) this.activity).syncToolbarFrame();
        }
        setupActionBar();
    }

    /**
     * The host is told the action is done as soon as the dialog is shown, not when the user
     * confirms.
     */
    private void confirmDeleteApk(final InstalledAppInfo selectedApp, JinaBaseActivity activity) {

        new AlertDialog.Builder(activity)
                .setTitle(R.string.generic_confirm)
                .setMessage(R.string.confirm_delete_apk_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ApkBackupUtils.deleteBackup(getContext(), selectedApp);
                        AppUtils2.notifyAppChanged(app, selectedApp);
                    }
                })
                .setNegativeButton(R.string.no, null).create().show();
        if (listener != null) listener.onActionDone();
    }

    /**
     * Removal runs off the main thread. This folder is notified afterwards so other instances
     * reload it.
     */
    private void removeItemsFromFolder(final List<FolderItems> selectedItems) {
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object[] params) {
                for (FolderItems item : selectedItems) {
                    DatabaseHelper.removeFromFolder(context, currentFolder, item);
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
                refreshFolder();
            }
        }.execute();
    }

    /**
     * A move changes both folders, so the source and the destination are both notified before this
     * view refreshes.
     */
    private void moveItemsInBackground(final List<FolderItems> selectedItems, final Folders destinationFolder) {
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object[] params) {
                for (FolderItems item : selectedItems) {
                    moveItemToFolder(item, destinationFolder);
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
                AppUtils2.notifyShouldRefreshFolder(context, destinationFolder.getId(), instanceId);
                refreshFolder();
            }
        }.execute();
    }

    /**
     * Only APP items are tagged. Other item types, and apps with no installed-app record, are
     * skipped without error.
     */
    private void tagAppsInBackground(final List<FolderItems> selectedItems, final PersonalTags tag) {
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object[] params) {
                for (FolderItems item : selectedItems) {
                    if (item.getTypeAsEnum() == FolderItems.ITEM_TYPE.APP) {
                        final InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(context, item.getOrigId());
                        if (app != null) {
                            DatabaseHelper.createInstalledAppTag(context, app, tag);
                            AppUtils2.notifyAppChanged(context, app);
                        }
                    }
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                refreshFolder();
                Toast.makeText(context, R.string.action_done, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * If the restore intent cannot be started, the error is logged and a toast is shown. The host
     * is told the action is done either way.
     */
    private void launchApkSpeedCommand(InstalledAppInfo selectedApp, JinaBaseActivity activity) {
        Intent pendingIntent = ApkBackupUtils.buildRestoreIntent(getContext(), selectedApp);
        try {
            activity.startActivity(pendingIntent);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in launchSpeedCommand", e);
            Toast.makeText(app, R.string.error_restore_apk, Toast.LENGTH_SHORT).show();
        }
        if (listener != null) listener.onActionDone();
    }

    /**
     * The dark theme uses its own action mode helper. Otherwise the platform action mode is
     * finished, and only in that case is the wait dialog dismissed.
     */
    private void finishSelectMode() {
        if (darkTheme) {
            actionModeTertiary.finish();
        } else if (actionMode2 != null) {
            actionMode2.finish();
            dismissModalWait();
        }
    }

    private void uninstallApp(InstalledAppInfo app, JinaBaseActivity activity) {
        this.activity.uninstallAppWithConfirm(app, this.activity);
        if (listener != null) listener.onActionDone();
    }

    /**
     * In the dark theme, the adapter is also updated after the helper finishes, which the platform
     * action mode path does not do.
     */
    private void finishSortMode() {
        if (darkTheme) {
            sortHelper.finish();
            adapter.m();
        }
        else {
            if (actionMode != null) {
                actionMode.finish();
                dismissModalWait();
            }
        }
    }

    private void updateSelectTitle(ActionMode actionMode, Menu menu) {
        if (darkTheme)
            actionModeTertiary.setTitle(context.getString(R.string.multi_select));
        else
            if (actionMode != null) actionMode.setTitle(R.string.multi_select);
    }

    /**
     * The flatten control is INVISIBLE rather than GONE, so the toolbar layout does not shift.
     * Flatten icons are updated only when flattening is enabled and the keyboard is showing.
     * Otherwise the icon is reset.
     */
    private void setFlattenVisible(boolean visible) {
        if (bottomToolbar != null && bottomToolbar.findViewById(R.id.imgFlattenFolder) != null) {
            bottomToolbar.findViewById(R.id.imgFlattenFolder).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (darkTheme && flattenFab != null) {
            flattenFab.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (visible && PrefsManager.flattenFolderEnabled && keyboardShown)
            updateFlattenIcons(true);
        else
            resetFlattenIcon();
    }

    /**
     * In sort mode, the apply entry is shown and undo is hidden, whatever the theme.
     */
    private void updateSortTitle(ActionMode actionMode, Menu menu) {
        if (darkTheme) {
            sortHelper.setTitle(context.getString(R.string.sort_items));
        } else if (actionMode != null) {
            actionMode.setTitle(R.string.sort_items);
        }
        menu.findItem(R.id.FS_up_toolbar_action_sort_apply).setVisible(true);
        menu.findItem(R.id.FS_up_toolbar_action_sort_undo).setVisible(false);

    }

    private Resources appResources() {
        return context.getResources();
    }

    /**
     * Only one power menu is open at a time, so an open one is dismissed first. The header uses
     * selectedItem, so it must hold the item being shown. Choosing an entry dismisses the menu
     * before running the action.
     */
    private void showItemPowerMenu(final FolderItems item, int x, int y) {
        if (powerMenu != null && powerMenu.n()) {
            powerMenu.l();
        }
        CustomPowerMenu.d_2 builder = new CustomPowerMenu.d_2(getContext(), new ThemedMenuAdapter(themeAttributes, true));
        Menu menu = buildItemMenu(item);
        new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            builder.v(new IconMenuItem(menuItem.getIcon(), menuItem.getTitle().toString(), menuItem.getItemId()));
        }
        builder.C(selectedItem.getIconBitmap()).D(selectedItem.getLabel())
                .y(darkTheme ? folderSettings.getBackgroundColor() : themeAttributes.backgroundColor)
                .x(PopupAnimation.SHOW_UP_CENTER).z(10.0F).A(10.0F)
                .B(new MenuItemClickListener<IconMenuItem>() {
                    @Override
                    public void onItemClick(int position, IconMenuItem menuItem) {
                        powerMenu.l();
                        onItemMenuAction(menuItem.getId(), item);
                    }
                });
        (powerMenu = builder.w()).E(x, y, true);
    }
}
