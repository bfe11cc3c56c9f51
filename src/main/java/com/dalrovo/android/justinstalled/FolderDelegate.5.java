package com.dalrovo.android.justinstalled;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.github.rubensousa.floatingtoolbar.FloatingToolbar;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.db.ShortcutIntentIntf;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.BitmapUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.skydoves.powermenu.CustomPowerMenu;
import java.util.List;
import java.util.Stack;

import actions.ActionModeCloser;
import app.folders.FolderChooserDialog;
import app.folders.FolderEditHelper;
import app.folders.NotificationHelper;
import app.folders.PermissionHelper;
import app.folders.PickerItems;
import app.folders.SettingsShortcutRegistry;
import app.folders.ShortcutListener;
import app.folders.TagChooserHelper;

import adapters.MainView;
import adapters.RecyclerFolderGridAdapter;
import cab.ContextualBar;
import handlers.BackHandler;
import listeners.MenuListener;
import logging.LogTags;

public class FolderDelegate
        implements MainView, RecyclerFolderGridAdapter.ItemListener, RecyclerFolderGridAdapter.ContentListener,
        RecyclerFolderGridAdapter.DoubleTapListener, ShortcutListener, BackHandler,
        FolderEditHelper.FolderEditListener, MenuListener, FolderChooserDialog.FolderPickListener,
        PickerItems.PickListener, EnanchedLayoutManager.ScrollCallback,
        FloatingToolbar.c_2, JinaResultReceiver.ResultListener,
        FloatingKeyboard.Listener {

    CircleMenu circleMenu;
    InstalledAppInfo selectedApp;
    FolderItems selectedItem;
    int selectedPosition;
    SearchFilters.SearchFiltersInstance activeFilters;
    protected ActionMode actionMode;
    protected ContextualBar searchBar;
    protected ActionMode actionMode2;
    protected ActionMode.Callback actionModeCallback;
    protected ContextualBar actionBarTertiary;
    FolderEditHelper bottomSheet;
    TagChooserHelper folderPicker;
    View btnMenuHelper;
    private CustomPowerMenu powerMenu;
    private Parcelable listState;
    private FloatingToolbar ft;
    protected JustInstalledApplication app;
    private JinaBaseActivity activity;
    private ActionDoneListener listener;
    androidx.recyclerview.widget.f_2 itemTouchHelper;
    protected AutofitRecyclerView recyclerView;
    protected RecyclerFolderGridAdapter adapter;
    protected Toolbar bottomToolbar;
    /**
     * Identity hash used to tag refresh broadcasts sent by this instance.
     */
    public final int instanceId = System.identityHashCode(this);
    /**
     * Placeholder settings, so folderSettings is never null before a folder is loaded.
     */
    protected FolderSettings folderSettings = new FolderSettings(0);
    CharSequence title = null;
    Folders currentFolder = null;
    protected boolean pendingAction = false;
    protected boolean darkTheme = false;
    protected boolean isSidebarActive = false;
    protected boolean closeAfterLaunch = false;
    /**
     * Ids of folders opened before the current one. handleBackPress pops from here to return to
     * the parent folder.
     */
    private Stack<Integer> backStack = new Stack<>();
    private boolean editMode = false;
    private ContextWrapper context;
    protected ThemeUtils.ThemeAttributes themeAttributes;

    // ──────────────────────────── Callback interface ────────────────────────────

    public interface ActionDoneListener {
        void onActionDone();

        void onDismiss2();
    }

    /**
     * Handles a contextual action bar item for the apps currently selected in the adapter. Most
     * actions get an ActionModeCloser, so the mode is closed when the activity finishes the
     * action. Returns false for ids this method does not know.
     */
    protected boolean handleActionItem(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.FS_top_nav_action_more_hide:
                activity.toggleHidden(adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_blacklist_app:
                activity.blacklistApps(adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_export_apk:
                activity.runActionWithPermission(adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_assign_a_tag:
                showTagDialog(true);
                return true;
            case R.id.FS_top_nav_action_more_remove_tag:
                activity.removeTagFromApps(SearchFilters.selectedTag, adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_disable:
                activity.setSystemAppsEnabled(adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_reset_icons:
                activity.resetIcons(adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_refresh_folder_icon:
                activity.rebuildFolderIcons(adapter.getSelectedItems(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_toggle_gender:
                activity.toggleGames(adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_top_nav_action_favourite:
                activity.toggleFavorites(adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_app_detail_market_google:
                // The origin codes 1 to 4 and -1 are passed unchanged to setOriginCodeForApps.
                // Each menu entry maps to exactly one code.
                activity.setOriginCodeForApps(1, adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_app_detail_market_amazon:
                activity.setOriginCodeForApps(2, adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_app_detail_market_samsung:
                activity.setOriginCodeForApps(3, adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_app_detail_market_fdroid:
                activity.setOriginCodeForApps(4, adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_app_detail_market_unknown:
                activity.setOriginCodeForApps(-1, adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_shortcut:
                // On Oreo and later the launcher must support pinned shortcuts. Without that
                // support only a warning is shown, the action mode stays open, and true is
                // returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ShortcutManager shortcutManager = getContext2().getSystemService(ShortcutManager.class);
                    if (!shortcutManager.isRequestPinShortcutSupported()) {
                        NotificationHelper.showWarningMessage(getContext2(), null, R.string.cannot_create_shortcut);
                        return true;
                    }
                }
                // On Oreo and later a warning is shown when more than one item is selected, but
                // createShortcuts still runs for the whole selection.
                if (AppUtils.isOreoOrLater() && adapter.getSelectedIds().size() > 1) {
                    NotificationHelper.showWarningMessage(getContext2(), null, R.string.cannot_create_batch_shortcut);
                }
                activity.createShortcuts(adapter.getSelectedIds(), true, new ActionModeCloser(mode), null);
                // This case breaks instead of returning, so the method returns false even though
                // the action was started. All other handled items return true.
                break;
            case R.id.FS_top_nav_action_more_select_all:
                // After the selection changes, the adapter is refreshed and the action mode menu
                // is rebuilt, so the menu items match the new selection count.
                adapter.selectAll(currentFolder);
                adapter.m();
                updateActionModeMenu(mode);
                return true;
            case R.id.FS_top_nav_action_more_select_none:
                adapter.clearItemSelection();
                adapter.m();
                updateActionModeMenu(mode);
                return true;
            default:
                return false;
        }
        return false;
    }

    public void showTagDialog(boolean includeFilters) {
        // includeFilters picks the chooser mode, either "MULTI_TAG" or "LIST". The listener is
        // notified right after the dialog is created.
        folderPicker = new TagChooserHelper(getContext2(), themeAttributes, this, includeFilters ? "MULTI_TAG" : "LIST");
        folderPicker.createDialog(DatabaseHelper.getAllTagsAndCount(app, false, PrefsManager.tagsSortOrder));
        if (listener != null) {
            listener.onActionDone();
        }
    }

    protected void clearSelectionState() {
        adapter.resetSearchFlag();
    }

    /**
     * Asks for confirmation before removing the given items from the current folder. The items are
     * removed only on OK, after the dialog is dismissed and onDismiss2 is reported.
     */
    protected void showConfirmRemoveDialog(final List items) {
        String msg = context.getResources().getString(R.string.confirm_remove_items);
        // With the dark theme the dialog uses the default style and is tinted with the folder
        // background. Otherwise the theme's dialog style is applied.
        AlertDialog.Builder builder = darkTheme ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeAttributes.dialogStyleRes);
        AlertDialog confirmDialog = builder
                .setTitle(msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDismiss2();
                    }
                    removeItemsFromFolder(items);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDismiss2();
                    }
                }).create();
        try {
            // In the sidebar the dialog has no activity window, so it is raised as an overlay
            // window, but only when overlay permission is granted. On Oreo and later
            // TYPE_APPLICATION_OVERLAY is required in place of TYPE_PHONE. Any failure is logged
            // and the dialog is still shown.
            if (darkTheme && isSidebarActive && PermissionHelper.isOverlayPermissionGranted(context)) {
                confirmDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showConfirmDeleteFolderItem", e);
        }
        // With the dark theme onActionDone is reported. With the light theme it is not, and the
        // button colors are set after show because the buttons exist only once the dialog is
        // shown.
        if (darkTheme) {
            BitmapUtils.tintDialogOnShow(confirmDialog, folderSettings.getEffectiveBackground(), true);
            confirmDialog.show();
            if (listener != null) {
                listener.onActionDone();
            }
        } else {
            confirmDialog.show();
            BitmapUtils.setDialogButtonsColor(confirmDialog, themeAttributes.textColorPrimary);
        }
    }

    public void closeFilters() {
        if (activeFilters != null) {
            activeFilters.close();
        }
    }

    /**
     * The dialog message depends on the item and folder type. Removing a folder item, removing an
     * app from a tag folder, and ignoring an app in an auto-sort folder each get their own text.
     * currentFolder must be non-null for app items that are not folders.
     */
    protected void showConfirmDeleteItem(final FolderItems item) {
        String title = context.getResources().getString(R.string.confirm_delete_folderitem_title, item.getLabel());
        if (item.getTypeAsEnum() == FolderItems.ITEM_TYPE.FOLDER) {
            title = context.getResources().getString(R.string.confirm_delete_folderitem_title2, item.getLabel());
        }
        int msgRes;
        if (item.isFolder()) {
            msgRes = R.string.confirm_delete_folder_msg;
        } else if (currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.TAG && item.getTypeAsEnum() == FolderItems.ITEM_TYPE.APP) {
            msgRes = R.string.confirm_remove_tag_msg;
        } else if (currentFolder.getTypeAsEnum().isAutoSortFolder() && item.getTypeAsEnum() == FolderItems.ITEM_TYPE.APP) {
            msgRes = R.string.confirm_ignore_usage_msg;
        } else {
            msgRes = R.string.confirm_delete_folderitem_msg;
        }
        AlertDialog.Builder builder = darkTheme ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeAttributes.dialogStyleRes);

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_delete_folder, null);

        AlertDialog confirmDialog = builder
                .setView(dialogLayout)
                .setTitle(title)
                .setMessage(msgRes)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    // The item is removed from the database before other instances are told to
                    // refresh. instanceId is passed so this instance can tell its own change
                    // apart, and it refreshes itself directly.
                    DatabaseHelper.removeFromFolder(context, currentFolder, item);
                    AppUtils2.notifyShouldRefreshFolder(this.context, currentFolder.getId(), instanceId);
                    refreshFolder();
                    if (listener != null) {
                        listener.onDismiss2();
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDismiss2();
                    }
                })
                .create();
        try {
            if (item.isFolder()) {
                // For folder items, the dialog shows how many other folders reference this folder,
                // as counted by getFolderReferences against the current folder. For all other
                // items the count line is hidden.
                int foldersCount = DatabaseHelper.getFolderReferences(context, item.getOrigId(), currentFolder);
                if (foldersCount > 0) {
                    ((TextView) dialogLayout.findViewById(R.id.folderCount)).setText(context.getString(R.string.folder_is_present, foldersCount));
                } else {
                    ((TextView) dialogLayout.findViewById(R.id.folderCount)).setText(context.getString(R.string.folder_is_not_present));
                }
            } else {
                dialogLayout.findViewById(R.id.folderCount).setVisibility(View.GONE);
            }
            if (darkTheme && isSidebarActive && PermissionHelper.isOverlayPermissionGranted(context)) {
                confirmDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showConfirmDeleteFolderItem", e);
        }

        // Here onActionDone is reported before show, which is the reverse of the order used in
        // showConfirmRemoveDialog.
        if (darkTheme) {
            BitmapUtils.tintDialogOnShow(confirmDialog, folderSettings.getEffectiveBackground(), true);
            if (listener != null) {
                listener.onActionDone();
            }
            confirmDialog.show();
        } else {
            confirmDialog.show();
            BitmapUtils.setDialogButtonsColor(confirmDialog, themeAttributes.textColorPrimary);
        }
    }

    /**
     * In the dark theme inside a FolderActivity, back toggles full screen instead of the toolbars.
     */
    protected void navigateBack() {
        if(darkTheme) {
            if(activity instanceof FolderActivity) {
                ((FolderActivity) activity).toggleFullScreen();
                return;
            }
        }
        toggleToolbars();
    }

    // Closes the topmost open mode or menu; otherwise goes back to the previous folder
    public boolean handleBackPress() {
        // Order matters: each check consumes the press and returns, so only the topmost open layer
        // closes. The action or search mode goes first, then the select mode, the power menu, the
        // floating toolbar or circle menu, edit mode, and finally folder history.
        if(actionMode != null || (searchBar != null && searchBar.isActive())) {
            finishActionMode();
            return true;
        }
        if(actionMode2 != null || (actionBarTertiary != null && actionBarTertiary.isActive())) {
            finishSelectMode();
            return true;
        }
        if(powerMenu != null && powerMenu.n()) {
            powerMenu.l();
            return true;
        }
        // The floating toolbar and the circle menu are closed together when either one is open. If
        // closing the toolbar throws, the press is reported as not handled so the caller can still
        // process it.
        if((ft != null && ft.K()) || (circleMenu != null && circleMenu.isOpened())) {
            if(circleMenu != null) {
                circleMenu.close();
            }

            if(ft != null) {
                try {
                    ft.J();
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onExternalBackPressed", e);
                    return false;
                }
            }
            return true;
        }
        if(editMode) {
            setEditMode(false);
            return true;
        }
        // Operator precedence groups this as (!closeAfterLaunch &&
        // !PrefsManager.backToParentFolder) || backStack.isEmpty(). With neither flag set, back is
        // not consumed even when the stack holds folders; an empty stack always returns false so
        // the caller handles the press.
        if(!closeAfterLaunch && !PrefsManager.backToParentFolder || backStack.isEmpty()) {
            return false;
        }

        // The popped folder id is removed before openFolder runs, so each back press steps one
        // level up the stack.
        openFolder(backStack.pop());
        return true;
    }

    @Override
    public void onItemPicked(SettingsShortcutRegistry.Entry entry, Object payload) {
        // A shortcut intent is built from the picked settings entry and stored first. The stored
        // copy returned by createShortcutIntent is then wrapped in a new folder item, so the item
        // points to the saved record.
        ShortcutIntent shortcutIntent = new ShortcutIntent(context, entry, currentFolder.getId());
        ShortcutIntent createdIntent = DatabaseHelper.createShortcutIntent(context, shortcutIntent);
        DatabaseHelper.createFolderItem(context, new FolderItems(currentFolder, createdIntent));
        AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
        refreshFolder();
        if(listener != null) {
            listener.onDismiss2();
        }
    }

    public void onItemMenuAction(int actionId, final FolderItems item) {
        // selectedApp is reloaded only for APP and GENERIC items. For other item types it keeps
        // the app from an earlier call, which may be null.
        if(item.getType() == FolderItems.ITEM_TYPE.APP.value || item.getType() == FolderItems.ITEM_TYPE.GENERIC.value) {
            selectedApp = DatabaseHelper.getInstalledAppInfo(activity, item.getOrigId());
        }
        // These three actions need an installed app, so they stop early with an error toast when
        // none was found.
        if(selectedApp == null && (actionId == R.id.cab_appinfo || actionId == R.id.cab_androidinfo || actionId == R.id.cab_uninstall)) {
            Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (actionId) {
            case R.id.cab_appinfo:
                if(null != selectedApp) {
                    showAppDetails(selectedApp);
                }
                break;
            case R.id.cab_androidinfo:
                if(null != selectedApp) {
                    JinaDummyActivity.openAppSettings(context, selectedApp.getPackageName());
                }
                break;
            case R.id.cab_appstoreinfo:
                if(null != selectedApp) {
                    openAppStore(selectedApp);
                }
                break;
            case R.id.cab_move:
                moveFolderItem(false);
                break;
            case R.id.cab_delete:
                showConfirmDeleteItem(item);
                break;
            case R.id.cab_delete_apk:
                confirmDeleteApk(item.getOrigApp(context), activity);
                break;
            case R.id.cab_uninstall:
                launchApkSpeedCommand(selectedApp, activity);
                break;
            case R.id.cab_restore:
                restoreApp(item.getOrigApp(context), activity);
                break;
            case R.id.cab_refresh_icon:
                // The icon is rebuilt only for folder items. For other items this action does
                // nothing.
                if(item.isFolder()){
                    item.getOrigFolderSafe(context).buildAndUpdateAutomaticIcon(context, true);
                    AppUtils2.notifyShouldRefreshFolders(context);
                    refreshAppList(true);
                } break;
            case R.id.cab_tag:
                JustInstalledApplication.trackPageView("/AppDetail.AddNewTag");
                showTagDialog(false);
                break;
            case R.id.cab_shortcut:
                switch (item.getTypeAsEnum()) {
                    case SHORTCUT:
                        try {
                            final ShortcutIntent shortcutIntent = DatabaseHelper.getShortcutIntent(context, item.getOrigId());
                            // The stored icon file is decoded and tinted only when the shortcut
                            // intent asks for it. The tint uses the toolbar background in the dark
                            // theme and the accent color otherwise. Any failure, including a
                            // missing intent, shows a generic error toast.
                            Bitmap icon = BitmapFactory.decodeFile(item.getIconPath());
                            if(shortcutIntent != null && shortcutIntent.shouldTintIcon()) {
                                icon = BitmapUtils.tintBitmap(icon, darkTheme ? themeAttributes.defaultToolbarBackground : themeAttributes.colorAccent);
                            }
                            ShortcutUtils.withNewTaskFlag(context, item.getIntent(context), item.getLabel(), icon, true);
                            Toast.makeText(context, R.string.shortcut_created_or_replaced, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
                            Log.e(LogTags.TAG, "Error in onFtItemClick", e);
                        }
                        break;
                    case FOLDER:
                    case LIVE_FOLDER:
                        // On Oreo and later, folder shortcuts need pinned shortcut support, so a
                        // warning is shown instead when it is missing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ShortcutUtils.isPinShortcutSupported(context)) {
                            showShortcutWarning();
                            break;
                        }
                        createHomeShortcut(DatabaseHelper.getFolder(context, item.getOrigId()));
                        break;
                }
                break;
            case R.id.cab_edit:
                switch (item.getTypeAsEnum()) {
                    case FOLDER:
                    case LIVE_FOLDER:
                        showFolderEditor(DatabaseHelper.getFolder(context, item.getOrigId()));
                        break;
                    case SHORTCUT:
                        ShortcutIntent shortcutIntent = DatabaseHelper.getShortcutIntent(context, item.getOrigId());
                        editShortcutIntent(shortcutIntent);
                        break;
                }
                break;
            case R.id.cab_revive:
                if(item.getTypeAsEnum().isFolder()) {
                    onFolderLinked(DatabaseHelper.getFolder(context, item.getOrigId()));
                }
                break;
            case R.id.cab_favorite:
                if(null != selectedApp) {
                    toggleFavorite(selectedApp);
                }
                break;
            case R.id.cab_more:
                beginSelection(item);
                break;
            case R.id.cab_sort:
                sortManually();
                break;
            default:
                return;
        }
    }

    protected void showItemPopup(View v, FolderItems item, int pos) {
        // The context menu records both the item and its position. The floating toolbar path
        // records only the item, then opens the toolbar at the view and starts a drag at that
        // position.
        if(PrefsManager.useContextMenu) {
            selectedItem = item;
            selectedPosition = pos;
            showMenuAt(item, v);
        } else {
            selectedItem = item;
            if (ft != null) {
                Menu floatingToolbarMenu = buildMenu(item);

                ft.setMenu(floatingToolbarMenu);
                ft.setPayLoad(item);
                ft.F(v);
                if (darkTheme) {
                    ft.setBackgroundColor(folderSettings.titleBarColor);
                }
                ft.L();
                adapter.startDrag(pos);
            }
        }
    }

    public Toolbar getToolbar() {
        return bottomToolbar;
    }

    public void onShortcutIntentChanged(ShortcutIntentIntf shortcutIntent) {
        AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
        refreshFolder();
    }

    protected void showMenuHelper() {
        if(darkTheme) {
            bottomSheet = new FolderEditHelper(context, folderSettings.getEffectiveBackground(), folderSettings.titleBarColor, this);
        } else {
            bottomSheet = new FolderEditHelper(context, themeAttributes, this);
        }
        bottomSheet.showEditFolderDialog(null, !darkTheme);
        if(listener != null) {
            listener.onActionDone();
        }
    }

    public Context getContext2() {
        return context;
    }

    public void onShortcutUpdated(ShortcutIntentIntf shortcutIntent) {
        AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
        refreshFolder();
        if(listener != null) {
            listener.onDismiss2();
        }
    }
}
