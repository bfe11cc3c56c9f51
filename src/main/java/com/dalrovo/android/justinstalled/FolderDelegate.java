package com.dalrovo.android.justinstalled;

import static logging.LogTags.TAG;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.CustomSpinner;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.db.ShortcutIntentIntf;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.PrefsManager.ViewMode;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.MenuIconTinter;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.github.rubensousa.floatingtoolbar.FloatingToolbar;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetMenuDialog;
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.skydoves.powermenu.CustomPowerMenu;
import android.graphics.drawable.BitmapDrawable;

import app.widget.ActionModeWrapper;
import adapters.ItemTouchCallback;
import adapters.RecyclerFolderGridAdapter;
import adapters.TouchStateListener;
import app.adapters.SortCriteriaAdapter;
import app.folders.FolderChooserDialog;
import app.folders.FolderEditHelper;
import app.folders.FolderShortcutCreateHelper;
import app.folders.NotificationHelper;
import app.folders.PermissionHelper;
import app.folders.PickerItems;
import app.folders.SettingsShortcutRegistry;
import app.folders.ShortcutEditHelper;
import app.folders.TagChooserHelper;
import app.picker.AppPickerFragment;
import callbacks.ToolbarProvider;
import app.folders.ShortcutEditCaller;
import helpers.ActionModeHelper;
import app.swipe.SearchInputHelper;
import logging.LogTags;
import menus.IconMenuItem;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.MenuAnimation;
import menus.ThemedMenuAdapter;
import navigation.BackHandler;
import app.swipe.AppPickerListener;
import appbar.AppBarBuilder;
import app.widget.ActionModeWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * Folder screen logic kept out of any one host: it holds folder state, settings and views, and
 * answers adapter, picker, toolbar, keyboard and result callbacks for the activity that shows the
 * folder.
 *
 * Shared controller for a folder screen: owns the grid, search state, floating keyboard and back
 * stack, and forwards actions to the host activity that attach supplies.
 *
 * Delegate that drives a folder screen's toolbar, sort spinner, circle menu, action-mode menu and
 * add-item dialogs. Most members read currentFolder, toolbar and folderSettings, so those must be
 * set before the setup methods run.
 *
 * Drives a folder screen: builds its view, wires the bottom toolbar and floating buttons,
 * moves and copies items, opens nested folders and app details, and shows the add menu.
 */
public class FolderDelegate implements TouchStateListener,
        RecyclerFolderGridAdapter.DoubleTapListener,
        RecyclerFolderGridAdapter.ItemListener,
        RecyclerFolderGridAdapter.ContentListener,
        ShortcutEditCaller,
        AppPickerListener,
        FolderEditHelper.FolderEditListener,
        BackHandler,
        FolderChooserDialog.FolderPickListener,
        PickerItems.ItemPicker,
        EnanchedLayoutManager.ScrollCallback,
        FloatingToolbar.ItemClickListener,
        JinaResultReceiver.ResultListener,
        FloatingKeyboard.Listener, ContextHost {

    // ──────────────────────────── Callback interface ────────────────────────────

    /** Callback to notify host that an action was completed. */
    public interface ActionDoneListener {
        /**
         * Called right after this delegate opens a dialog or hands an action to the host, for
         * example in showAddAppsDialog, moveFolderItem or showFolderEditor, and in some cases
         * before the user has answered.
         */
        void onActionDone();
        /**
         * Called when a dialog started here finishes or is cancelled, usually after the database
         * change and the folder refresh, for example in onFolderPicked, onShortcutUpdated and both
         * buttons of the confirm dialogs.
         */
        void onDismiss2();
    }

    /**
     * Set only when the host activity implements it; showAddMenu calls onMenuShown after showing
     * its bottom sheet and onMenuCancelled when that sheet is cancelled.
     */
    public interface FolderActionListener {
        void onMenuShown();
        void onMenuCancelled();
    }

    /**
     * Found in the top toolbar in darkTheme (findSortSpinner) or in the sort item's action view in
     * createTopMenu; setupSortSpinner and reloadFolderAsync dereference it, so it must be found
     * first.
     */
    protected Spinner sortSpinner;
    /**
     * Soft-keyboard search field R.id.txtSearch inside container; enterSearchMode shows and
     * focuses it, exitSearchMode clears and hides it, and applyTheme colours its text.
     */
    private EditText searchInput;
    /**
     * Sort order handed to the adapter on every refresh; loadFolderSettings takes it from the
     * folder settings, or from the global search filters when fromSearch, and applySortFilter
     * replaces it.
     */
    protected SearchFilters.SortOrder sortType;
    /**
     * Created lazily from SearchFilters.currentSnapshot() by resetSearch, applySearchFilters and
     * applySearchQuery; while null, isSearchActive is false and the adapter gets null filters.
     */
    protected SearchFilters.SearchFiltersInstance searchFilters;
    /**
     * Not assigned in this class; shortcut editing goes through folderHelper instead.
     */
    protected ShortcutEditHelper shortcutEditHelper;
    /**
     * Created by createCircleMenu only when PrefsManager.drawerUseSpeedDial is set at initLayout,
     * so every user checks it for null.
     */
    CircleMenu circleMenu;
    /**
     * App behind the item whose menu is open; onItemMenuAction, onItemMenuSelected and
     * onItemLongClick look it up from the item's original id when the item is an app or generic
     * entry.
     */
    InstalledAppInfo selectedApp;
    /**
     * Item whose popup, power menu or circle menu was last opened; the power menu header,
     * prepareMoreMenu, moveFolderItem, onFolderPicked and onTagSelected with "LIST" all read it.
     */
    FolderItems selectedItem;
    /**
     * Adapter position of selectedItem; reselectItem marks that row selected 200 ms after
     * beginSelection.
     */
    int selectedPosition;
    /**
     * Right padding of the grid recorded on entering selection or sort mode in icons view;
     * restoreLayoutAfterSelect writes it back.
     */
    int savedPaddingRight;
    SearchFilters.SearchFiltersInstance savedFilters;

    /**
     * Sort action mode on the top toolbar, used when darkTheme is false; non-null means sort mode
     * is open, and onDestroyActionMode clears it.
     */
    protected ActionMode actionMode;
    /**
     * Built by createSortCallback and started by enterSelectionMode in the non-darkTheme branch.
     */
    protected ActionMode.Callback sortActionModeCallback;
    /**
     * Sort-mode callback for the darkTheme cab helper, built by createMenuCallback and passed to
     * cab.start in enterSelectionMode.
     */
    private ActionModeHelper.Callback cabCallback;
    protected ActionModeHelper sortHelper;
    /**
     * Multi-select action mode started on the top toolbar by startActionMode; onDestroyActionMode
     * sets it back to null.
     */
    protected ActionMode selectionActionMode;
    protected ActionMode.Callback actionModeCallback;
    /**
     * Created in attachHostWithOptions only when darkTheme, on the same R.id.cab_stub as cab;
     * finishSelectMode ends it when it is active.
     */
    protected ActionModeHelper actionModeTertiary;

    /**
     * Folder create or edit helper from showMenuHelper or showFolderEditor; releaseResources
     * dismisses its dialog.
     */
    FolderEditHelper bottomSheet;
    /**
     * Built fresh by createHomeShortcut with colours matching the current presentation.
     */
    FolderShortcutCreateHelper shortcutCreator;
    /**
     * Not assigned in this class; the move and add-nested-folder pickers use customFolderDialog.
     */
    FolderChooserDialog folderChooser;
    PickerItems itemPicker;
    // utils visuali
    View addItemButton;
    /**
     * Background view R.id.imgShowFabs, tinted by applyTheme and updateToolbarState in darkTheme.
     */
    ImageView backgroundImage;
    /**
     * Opens search on click, or on long press with searchFromLongPress set; getAddFab returns this
     * button, not addItemButton.
     */
    FloatingActionButton searchFab;
    FloatingActionButton cancelSearchFab;
    /**
     * Popup built by showItemPowerMenu; any open one is dismissed before a new one is built, on
     * resume, and by a back press.
     */
    private CustomPowerMenu powerMenu;
    FloatingActionButton flattenFab;
    /**
     * Layout-manager state saved in pauseFolder and restored in updateToolbarState, in both places
     * only when darkTheme.
     */
    private Parcelable listState;
    /**
     * Favourites-only toggle R.id.fab_fav_only, present only in darkTheme layouts that contain it.
     */
    FloatingActionButton fabFourth;
    /**
     * Looked up in the root view; item menus use it when the speed-dial setting is off, with the
     * item as its payload.
     */
    private FloatingToolbar floatingToolbar;
    /**
     * Created in initViews and registered for two broadcast actions in registerReceivers; any
     * message refreshes the folder.
     */
    public BroadcastReceiver appChangedReceiver;
    /**
     * Refreshes only for messages whose "ID" is this folder and whose "SID" is not this instance's
     * instanceId.
     */
    public BroadcastReceiver refreshReceiver;
    TagChooserHelper folderPicker;
    /**
     * Application object; null until attachHostWithOptions, so toasts and calls that use it need
     * the host attached.
     */
    protected JustInstalledApplication app;
    /**
     * Host activity; null until attachHostWithOptions, and many methods dereference it without a
     * check.
     */
    private JinaBaseActivity activity;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Set only when the host implements FolderActionListener; null otherwise.
     */
    private FolderActionListener folderHost;
    /**
     * Set only when the host implements ActionDoneListener; every use checks for null.
     */
    private ActionDoneListener listener;
    /**
     * Recreated on each setupAdapter call and bound to the grid; onItemSelected uses it to start a
     * drag only in reorder mode.
     */
    ItemTouchHelper itemTouchHelper;
    protected AutofitRecyclerView recyclerView;
    /**
     * Root view inflated by createViewWithLayout; initViews, openFolder and the circle menu all
     * look views up through it.
     */
    protected ViewGroup container;
    protected RecyclerFolderGridAdapter adapter;
    /**
     * Intent that onResult starts when the result with request code 3 arrives, cleared once it has
     * been started.
     */
    private Intent pendingIntent;
    protected Toolbar toolbar;
    private long lastAppRefresh;
    /**
     * Bottom toolbar R.id.foldersBottomToolbar; most of its buttons are used only when darkTheme
     * is false.
     */
    protected Toolbar bottomToolbar;
    /**
     * Found in the activity by initLayout, so it stays null until the first global layout;
     * setEditMode and hideKeyboard call it without a check.
     */
    private FloatingKeyboard floatingKeyboard;
    /**
     * Count label R.id.txtAppsFoundFS, found again on every setupActionBar call.
     */
    protected TextView appCountView;
    /**
     * Added to searchInput once by enterSearchMode; the null check stops a second watcher from
     * being added when search is reopened.
     */
    private TextWatcher searchWatcher;
    /**
     * Top menu kept by createTopMenu; updateViewAsIcon sets the view-mode icon through it when
     * darkTheme is false.
     */
    protected Menu optionsMenu;

    // Identifies this instance in folder refresh notifications
    public final int instanceId = System.identityHashCode(this);

    /**
     * Placeholder until the constructor's loadFolderSettings replaces it with the stored settings
     * of the current folder.
     */
    protected FolderSettings folderSettings = new FolderSettings(0);

    /**
     * Text written into action_bar_title by updateTitles when darkTheme is false.
     */
    CharSequence title = null;
    CharSequence subtitle = null;
    Folders currentFolder = null;
    /**
     * When true, refreshAppList builds a new adapter instead of reusing the old one;
     * applySortFilter, setCurrentFolder and the view switches set it, and every refresh clears it.
     */
    boolean folderChanged = false;
    /**
     * While true, dispatchFolderTouch never forwards touches to the circle menu.
     */
    protected boolean pendingAction = false;
    boolean reorderActive = false;
    InstalledAppInfo detailApp = null;

    /**
     * Chooses the presentation throughout: true uses floating buttons, cab_stub helpers and
     * colours from folderSettings; false uses the bottom toolbar, toolbar action modes and
     * themeAttributes.
     */
    protected boolean darkTheme = false;
    /**
     * When set, the drawer indicator and the navigation icon are left as they are.
     */
    private boolean actionBarHidden = false;
    /**
     * Screen opened from search: sort order comes from the global search filters, sort changes are
     * not saved per folder, and titles and the bottom toolbar are hidden.
     */
    protected boolean fromSearch = false;
    /**
     * Picks the "SIDEBAR" or "DRAWER" tag that reloadFolderAsync passes to
     * notifyManualSortChanged.
     */
    protected boolean sidebarNavigation = false;
    /**
     * Set by setNestedMode; turns on hiding and reshowing the slim sidebar around spinners, detail
     * popups and selection mode, and the overlay window type for confirm dialogs.
     */
    protected boolean isSidebarActive = false;
    /**
     * Shown by reloadFolderAsync only when saving takes more than 50 ms; dismissModalWait
     * dismisses it and drops the reference.
     */
    protected ProgressDialog progressDialog = null;
    private boolean navigationLocked = false;
    /**
     * True from the start of a manual-order save until it finishes; stops the apply button from
     * starting a second save.
     */
    private boolean sortingInProgress = false;
    /**
     * Together with PrefsManager.foldersInnerNavigation, makes openFolder replace the content in
     * place and lets the back stack work.
     */
    protected boolean closeAfterLaunch = false;

    /**
     * Ids of folders left during in-place navigation; onItemClick2 pushes and handleBackPress
     * pops.
     */
    private Stack<Integer> backStack = new Stack<>();
    protected int columnIndex = 0;
    /**
     * Position passed to each new adapter; setSelectedId updates it and recolours that row.
     */
    protected Integer pendingPosition2 = null;
    /**
     * True while search is open; setEditMode is the only writer.
     */
    private boolean editMode = false;
    /**
     * True while the soft-keyboard search field is active; onTextCommitted uses the T9 label
     * search only while it is false.
     */
    private boolean keyboardShown = false;
    /**
     * True while the floating keyboard is shown by scheduleKeyboardShow, cleared when the keyboard
     * hides.
     */
    protected boolean isPendingRefresh = false;
    /**
     * Set when the settings ask to start in search mode before the floating keyboard exists;
     * initLayout clears it and opens search then.
     */
    protected boolean isLocked = false;
    private boolean pendingOnboardingSpotlight = false;
    /**
     * Context passed in by the constructor and used for every lookup, toast and database call.
     */
    private ContextWrapper context;
    /**
     * Colour set used in the non-darkTheme branches; applyTheme overwrites its fields in place
     * from the folder colours.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;
    /**
     * Flatten button, present only in darkTheme layouts that contain R.id.fab_flatten_folder.
     */
    FloatingActionButton flattenFolderFab;
    protected ActionModeHelper menuCallback;
    /**
     * Time the usage-access dialog was last shown; updateToolbarState waits at least 20 seconds
     * before showing it again.
     */
    private long lastActionTime;
    /**
     * Detail fragment last added by showAppDetails; showEnableUsageStatsDialog hooks its
     * dismissal.
     */
    protected AppDetailFragment callback;
    /**
     * Picker used for moving items and adding nested folders; releaseResources hides it.
     */
    FolderChooserDialog customFolderDialog;
    /**
     * Picker used for adding contacts and shortcuts; its results come back through the
     * PickerItems.ItemPicker methods.
     */
    PickerItems contactDialog;
    protected ActionModeHelper binding;
    protected boolean _customSearchMode = false;
    int pendingPosition;
    private Parcelable recyclerState;
    /**
     * Whether search was opened by a long press; copied into searchFilters.fromLongPress on each
     * query or filter change.
     */
    private boolean searchFromLongPress = false;
    /**
     * Snapshot of the global search filters taken in pauseFolder and restored in
     * updateToolbarState.
     */
    SearchFilters.SearchFiltersInstance activeFilters;
    protected ActionModeHelper searchBar;
    protected ActionModeHelper actionBarTertiary;
    View btnMenuHelper;
    private FloatingToolbar ft;
    protected ShortcutEditHelper folderHelper;
    private EditText searchEditText;
    protected ActionModeHelper cab;
    TagChooserHelper tagChooser;
    PickerItems pickerItems;
    protected ActionModeHelper actionModeCompat;
    /**
     * When true, the next onContentLoaded call enters sort mode and resets the adapter positions,
     * then clears it.
     */
    private boolean pendingRefresh=false;
    /**
     * Toolbar visibility captured when an action mode starts and restored when it ends, when
     * darkTheme is false.
     */
    protected int savedToolbarVisibility = 0;

    /**
     * Shortcut constructor for a folder that was not opened from search and not through sidebar
     * navigation.
     */
    public FolderDelegate(ContextWrapper c, int i, boolean darkTheme, ThemeUtils.ThemeAttributes themeAttributes, Integer pendingPosition2) {
        this(c, i, darkTheme, false, false, themeAttributes, pendingPosition2);
    }

    public FolderDelegate(ContextWrapper context, int folderId, boolean darkTheme, boolean fromSearch,
            boolean sidebarNavigation, ThemeUtils.ThemeAttributes themeAttributes, Integer pendingPosition) {
        this.context = context;
        // Id 0 selects the root folder instead of a database row.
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
        // Runs last because settings are keyed by currentFolder's id and
        // FolderSettings.loadFolderSettings receives themeAttributes, so both must already be set;
        // it also picks sortType.
        loadFolderSettings();
    }

    /**
     * Asks to confirm removal of every item selected in the adapter.
     */
    private void onDeleteClicked(View v) {
        List<FolderItems> selected = this.adapter.getSelectedItems();
        showConfirmRemoveDialog(selected);
    }

    /**
     * Builds the per-item action menu by inflating cab_folders and removing what does not apply;
     * the power menu, circle menu and floating toolbar all share it.
     */
    private Menu buildItemMenu(FolderItems item) {
        Menu menu = new MenuBuilder(getContext2());
        new SupportMenuInflater(getContext2()).inflate(R.menu.cab_folders, menu);
        // loadFolderSettings forces a usage-based order on these folder types, so manual sort is
        // removed.
        if (currentFolder != null && (currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.LAST_USED
                || currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.LAST_USED_GAMES
                || currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.MOST_USED)) {
            menu.removeItem(R.id.cab_sort);
        }
        // Items in the favourites folder are already favourites, so the favourite toggle goes.
        if (currentFolder != null && currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES) {
            menu.removeItem(R.id.cab_favorite);
        }
        // Refresh-icon is shown only for a folder item whose folder has an automatic icon and is
        // not the favourites folder; an exception is logged and leaves that entry as inflated.
        try {
            if (item != null && item.isFolder() && FolderSettings.isAutomaticIcon(context, item.getOrigId())
                    && item.getOrigId() != Folders.getFavorites(context).getId()) {
                menu.findItem(R.id.cab_refresh_icon).setVisible(true);
            } else {
                menu.removeItem(R.id.cab_refresh_icon);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in buildMenu", e);
        }
        // && binds tighter than ||: move is removed either for a live folder with no item, or for
        // an app inside a live folder that is not tag-based.
        if (currentFolder != null && currentFolder.getTypeAsEnum().isLiveFolder() && item == null
                || item != null && currentFolder.getTypeAsEnum().isLiveFolderNoTag() && item.isApp()) {
            menu.removeItem(R.id.cab_move);
        }
        // In the untagged folder, delete is removed for apps and when there is no item.
        if (currentFolder != null && currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.UNTAGGED
                && (item == null || item.isApp())) {
            menu.removeItem(R.id.cab_delete);
        }
        // In the root folder, a live folder item pointing at the favourites folder that is not a
        // duplicate loses delete, move and more; if the lookup throws, delete and move are removed
        // anyway.
        if (currentFolder != null && currentFolder.isRoot() && item != null && item.isFolder()
                && item.getTypeAsEnum() == FolderItems.ITEM_TYPE.LIVE_FOLDER) {
            try {
                if (DatabaseHelper.getFolder(getContext2(), item.getOrigId()).getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES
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
        // For apps, delete-backup needs an existing backup, restore is offered only for an
        // uninstalled app, and an uninstalled app loses the system info and uninstall entries.
        if (item.isApp()) {
            InstalledAppInfo origApp = item.getOrigApp(context);
            if (!ApkBackupUtils.hasBackup(context, origApp)) {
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
        // Shortcuts and folders lose app-only entries; every other type loses the shortcut and
        // edit entries.
        FolderItems.ITEM_TYPE type = FolderItems.ITEM_TYPE.decode(item.getType());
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
        // Tagging from this menu is offered only inside the untagged folder.
        if (currentFolder.getTypeAsEnum() != Folders.FOLDER_TYPE.UNTAGGED) {
            menu.removeItem(R.id.cab_tag);
        }
        // An orphan folder only offers revive, which onItemMenuAction handles by adding the folder
        // back through onFolderUpdated.
        if (item.isFolder() && DatabaseHelper.isFolderOrphan(getContext2(), item.getOrigId().intValue())) {
            menu.removeItem(R.id.cab_move);
            menu.removeItem(R.id.cab_edit);
            menu.removeItem(R.id.cab_sort);
            menu.removeItem(R.id.cab_shortcut);
            menu.findItem(R.id.cab_revive).setVisible(true);
        } else {
            menu.removeItem(R.id.cab_revive);
        }
        menu.removeItem(R.id.cab_add_separator);
        return menu;
    }

    /**
     * Hands the selected ids to the host's link export together with the action mode wrapped, so
     * the host can end the mode.
     */
    private void showModeDialog(ActionMode mode, View anchor) {
        activity.exportMarketLinks(adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
    }

    private void runDeferredUpdate() {
        refreshFolder();
    }

    /**
     * Called on the AsyncTask thread by copyItemsInBackground and on the calling thread by
     * onFolderPicked.
     */
    private void copyItemToFolder(FolderItems item, final Folders folder) {
        FolderItems.copyFolderItem(this.context, item, folder);
    }

    /**
     * Any editor action on the search field closes search; returning true consumes the action.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        setEditMode(false);
        return true;
    }

    /**
     * Enables the drawer indicator and the menu navigation icon unless the action bar is hidden.
     */
    private void showNavigationMenuIcon() {
        if (drawerToggle != null && !actionBarHidden) {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }

        if (!actionBarHidden) {
            toolbar.setNavigationIcon(R.drawable.icon_nav_menu);
        }
    }

    /**
     * Turns on selection mode in the adapter; in icons view it records the grid's right padding
     * for restoreLayoutAfterSelect.
     */
    private void enterSelectMode() {
        this.adapter.setSelectionModeFlag(true);
        if (this.folderSettings.viewAs == PrefsManager.ViewMode.ICONS) {
            this.savedPaddingRight = this.recyclerView.getPaddingRight();
            this.recyclerView.setPadding(this.recyclerView.getPaddingLeft(), this.recyclerView.getPaddingTop(), this.savedPaddingRight, this.recyclerView.getPaddingBottom());
        }
    }

    /**
     * Hides the search, add and cancel buttons and the flatten control while darkTheme selection
     * mode is on.
     */
    private void hideFabs() {
        searchFab.setVisibility(View.GONE);
        addItemButton.setVisibility(View.GONE);
        cancelSearchFab.setVisibility(View.GONE);
        setFlattenVisible(false);
    }

    /**
     * Does nothing when the toolbar has no sort spinner, so setupSortSpinner runs only with a
     * spinner in hand.
     */
    private void findSortSpinner() {
        if (toolbar.findViewById(R.id.spinnerSortByFS) != null) {
            sortSpinner = (Spinner) toolbar.findViewById(R.id.spinnerSortByFS);
            setupSortSpinner();
        }
    }

    /**
     * Turns on drag-to-reorder in the adapter and records the right padding in icons view.
     */
    private void enterSortMode() {
        this.adapter.setReorderMode(true);
        if (this.folderSettings.viewAs == PrefsManager.ViewMode.ICONS) {
            this.savedPaddingRight = this.recyclerView.getPaddingRight();
            this.recyclerView.setPadding(this.recyclerView.getPaddingLeft(), this.recyclerView.getPaddingTop(), this.savedPaddingRight, this.recyclerView.getPaddingBottom());
        }
    }

    /**
     * Runs 200 ms after beginSelection: marks the long-pressed row selected, redraws it and
     * updates the selection buttons; an exception, such as a stale position, is only logged.
     */
    private void reselectItem() {
        try {
            adapter.getItem(selectedPosition).isSelected = true;
            adapter.notifyItemChanged(selectedPosition);
            updateActionModeMenu(selectionActionMode);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in run", e);
        }
    }

    /**
     * The source folder comes from the item's own parent, which in a flattened view need not be
     * currentFolder.
     */
    private void moveItemToFolder(FolderItems item, final Folders folder) {
        FolderItems.moveFolderItem(this.context, item.getParentFolder(this.context), item, folder);
    }

    /**
     * Drops the reference only when the dialog is showing; any exception is logged.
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

    /**
     * Handles items from both sort action modes and from the darkTheme cab; returns false for ids
     * it does not know.
     */
    private boolean onToolbarItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.FS_up_toolbar_action_sort:
                adapter.sortItems(true);
                return true;

            // While a save is running, further taps on apply are ignored.
            case R.id.FS_up_toolbar_action_sort_apply:
                if (!sortingInProgress) {
                    reloadFolderAsync();
                }
                return true;

            // Sorts A to Z and notifies other instances; refreshReceiver skips the message for
            // this instance because of instanceId.
            case R.id.FS_up_toolbar_action_manual_sort_AZ:
                adapter.sortItems(true);
                AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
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
            // Switches to manual sort, enters reorder mode and hides this item, which
            // onPrepareActionMode shows only from search with a non-manual order.
            case R.id.FS_up_toolbar_action_recall_manual_sort: {
                applySortFilter(SearchFilters.SortOrder.MANUAL_SORT);
                enterSortMode();
                item.setVisible(false);
            }
            return true;
            default:
                return false;
        }
    }

    /**
     * Copies each item on the AsyncTask thread; onPostExecute runs on the main thread and notifies
     * only the destination folder, since the source keeps its items.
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
                AppSettings.notifyShouldRefreshFolder(context, destinationFolder.getId(), instanceId);
                refreshFolder();
                Toast.makeText(context, R.string.action_done, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Shared exit of sort and selection modes: restores buttons, clears both adapter modes,
     * padding and animator, then rebuilds the action bar.
     */
    private void restoreLayoutAfterSelect() {

        searchFab.setVisibility(View.VISIBLE);
        addItemButton.setVisibility(View.VISIBLE);
        if (currentFolder != null && currentFolder.hasNestedFolders())
            setFlattenVisible(true);

        // The modes are cleared before setupActionBar so that updateBottomToolbar sees neither
        // reorder nor selection mode and can show createShortcut again.
        this.adapter.setReorderMode(false);
        this.adapter.setSelectionModeFlag(false);

        if (this.folderSettings.viewAs == PrefsManager.ViewMode.ICONS) {
            this.recyclerView.setPadding(this.recyclerView.getPaddingLeft(), this.recyclerView.getPaddingTop(), savedPaddingRight, this.recyclerView.getPaddingBottom());
            // Removes the animator that enterSelectionMode set for drag animations.
            this.recyclerView.setItemAnimator(null);
        }
        if (this.activity != null && this.activity instanceof FolderActivity) {
            ((FolderActivity) this.activity).syncToolbarFrame();
        }
        setupActionBar();
    }

    /**
     * The listener's onActionDone runs right after the dialog is shown, before the user confirms.
     */
    private void confirmDeleteApk(final InstalledAppInfo selectedApp, JinaBaseActivity activity) {

        new AlertDialog.Builder(activity)
                .setTitle(R.string.generic_confirm)
                .setMessage(R.string.confirm_delete_apk_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ApkBackupUtils.deleteBackup(getContext2(), selectedApp);
                        AppSettings.notifyAppChanged(app, selectedApp);
                    }
                })
                .setNegativeButton(R.string.no, null).create().show();
        if (listener != null) listener.onActionDone();
    }

    /**
     * Removes each item from currentFolder as it is when the background task runs, then notifies
     * and refreshes on the main thread.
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
                AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
                refreshFolder();
            }
        }.execute();
    }

    /**
     * Both folders are notified because the source loses the items and the destination gains them.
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
                AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
                AppSettings.notifyShouldRefreshFolder(context, destinationFolder.getId(), instanceId);
                refreshFolder();
            }
        }.execute();
    }

    /**
     * Only APP items are tagged and ones whose app record is missing are skipped; each tagged app
     * sends notifyAppChanged instead of a folder refresh notification.
     */
    private void tagAppsInBackground(final List<FolderItems> selectedItems, final PersonalTags tag) {
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object[] params) {
                for (FolderItems item : selectedItems) {
                    if (item.getTypeAsEnum() == FolderItems.ITEM_TYPE.APP) {
                        final InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(context, item.getOrigId());
                        if (app != null) {
                            DatabaseHelper.createInstalledAppTag(context, app, tag);
                            AppSettings.notifyAppChanged(context, app);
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
     * Starts the backup restore intent for the app; a failure shows a toast, and the listener is
     * told either way.
     */
    private void launchApkSpeedCommand(InstalledAppInfo selectedApp, JinaBaseActivity activity) {
        Intent pendingIntent = ApkBackupUtils.buildRestoreIntent(getContext2(), selectedApp);
        try {
            activity.startActivity(pendingIntent);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in launchSpeedCommand", e);
            Toast.makeText(app, R.string.error_restore_apk, Toast.LENGTH_SHORT).show();
        }
        if (listener != null) listener.onActionDone();
    }

    /**
     * In darkTheme an active tertiary helper is ended; otherwise the toolbar selection mode, whose
     * onDestroyActionMode restores the layout.
     */
    private void finishSelectMode() {
        if (darkTheme && actionModeTertiary != null && actionModeTertiary.isActive()) {
            actionModeTertiary.finish();
        } else if (selectionActionMode != null) {
            selectionActionMode.finish();
            dismissModalWait();
        }
    }

    /**
     * Hands the app to the host's uninstall confirmation, then notifies the listener.
     */
    private void uninstallApp(InstalledAppInfo app, JinaBaseActivity activity) {
        this.activity.uninstallAppWithConfirm(app, this.activity);
        if (listener != null) listener.onActionDone();
    }

    /**
     * In darkTheme the cab is ended and every row redrawn; otherwise finishing the toolbar action
     * mode triggers onDestroyActionMode, which restores the layout.
     */
    private void finishSortMode() {
        if (darkTheme) {
            cab.finish();
            adapter.notifyDataSetChanged();
        }
        else {
            if (actionMode != null) {
                actionMode.finish();
                dismissModalWait();
            }
        }
    }

    /**
     * Puts the multi-select title on the darkTheme helper or on the toolbar action mode.
     */
    private void updateSelectTitle(ActionMode actionMode, Menu menu) {
        if (darkTheme)
            actionModeTertiary.setTitle(context.getString(R.string.multi_select));
        else
            if (actionMode != null) actionMode.setTitle(R.string.multi_select);
    }

    /**
     * INVISIBLE keeps the button's space in the layout; the icon then shows "clear layers" while
     * subfolder search runs with the soft keyboard, and otherwise follows flattenContent.
     */
    private void setFlattenVisible(boolean visible) {
        if (bottomToolbar != null && bottomToolbar.findViewById(R.id.imgFlattenFolder) != null) {
            bottomToolbar.findViewById(R.id.imgFlattenFolder).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (darkTheme && flattenFolderFab != null) {
            flattenFolderFab.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (visible && PrefsManager.foldersSearchSubfolders && keyboardShown)
            updateFlattenIcons(true);
        else
            resetFlattenIcon();
    }

    /**
     * Called on every prepare, so apply is shown and undo hidden each time.
     */
    private void updateSortTitle(ActionMode actionMode, Menu menu) {
        if (darkTheme) {
            cab.setTitle(context.getString(R.string.sort_items));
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
     * Builds a power menu from buildItemMenu's entries; the header uses selectedItem, not item, so
     * callers set selectedItem first, and x and y are screen coordinates.
     */
    private void showItemPowerMenu(final FolderItems item, int x, int y) {
        if (powerMenu != null && powerMenu.isShowing()) {
            powerMenu.dismiss();
        }
        CustomPowerMenu.Builder builder = new CustomPowerMenu.Builder(getContext2(), new ThemedMenuAdapter(themeAttributes, true));
        Menu menu = buildItemMenu(item);
        new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            builder.addItem(new IconMenuItem(menuItem.getIcon(), menuItem.getTitle().toString(), menuItem.getItemId()));
        }
        TextView menuHeader = new TextView(context);
        menuHeader.setText(selectedItem.getLabel());
        menuHeader.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(appResources(), selectedItem.getIconBitmap()), null, null, null);
        builder.setHeaderView(menuHeader)
                .setBackgroundColor(darkTheme ? folderSettings.getEffectiveBackground() : themeAttributes.defaultBackgroundSolid)
                .setAnimation(MenuAnimation.SHOW_UP_CENTER).setMenuRadius(10.0F).setMenuShadow(10.0F)
                .setOnMenuItemClickListener(new OnMenuItemClickListener<IconMenuItem>() {
                    @Override
                    public void onItemClick(int position, IconMenuItem menuItem) {
                        // The menu is dismissed before the action runs, so dialogs opened by the
                        // action are not under it.
                        powerMenu.dismiss();
                        onItemMenuAction(menuItem.getId(), item);
                    }
                });
        (powerMenu = builder.build()).showAtLocation(recyclerView, x, y);
    }

    /**
     * Opens the power menu at the anchor's top-left corner on screen; for example an anchor at
     * (120, 640) opens it there.
     */
    private void showMenuAt(FolderItems folder, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        showItemPowerMenu(folder, location[0], location[1]);
    }

    /**
     * darkTheme tints the dialog through tintDialogOnShow before showing; otherwise the buttons
     * are coloured after show, because an AlertDialog creates its buttons when it is shown.
     */
    private void showShortcutWarning() {
        AlertDialog.Builder shortcutBuilder = darkTheme ?
                new AlertDialog.Builder(context) :
                new AlertDialog.Builder(context, themeAttributes.dialogThemeRes);

        AlertDialog alertDialog = shortcutBuilder
                .setTitle(R.string.shortcut_warning_title)
                .setMessage(R.string.shortcut_warning_msg_folders)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        (dialog).dismiss();
                    }
                })
                .create();

        if (darkTheme) {
            AppDbUtils.tintDialogOnShow(alertDialog, folderSettings.backgroundColor,true);
            alertDialog.show();
        } else {
            alertDialog.show();
            AppDbUtils.setDialogButtonsColor(alertDialog, themeAttributes.textColorPrimary);
        }
    }

    /**
     * Opens soft-keyboard search: recolours the navigation bar, shows and focuses searchInput,
     * hides two bottom toolbar buttons and attaches the text watcher once.
     */
    private void enterSearchMode() {
        activity.applyNavigationBarColor();
        keyboardShown = true;

        // The visible-password variation is used when keyboard suggestions are turned off.
        if (PrefsManager.keyboardSuggestions) {
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            searchInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        searchInput.setVisibility(View.VISIBLE);
        searchInput.setFocusableInTouchMode(true);
        searchInput.requestFocus();
        searchInput.setOnEditorActionListener((view,actionId,event) -> onSearchEditorAction(view,actionId,event));
        if ( ! darkTheme && bottomToolbar.findViewById(R.id.imgBottomToolbarMore) != null)
            bottomToolbar.findViewById(R.id.imgBottomToolbarMore).setVisibility(View.GONE);
        if ( ! darkTheme && bottomToolbar.findViewById(R.id.createShortcut) != null)
            bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.GONE);

        AppUtils.addSingleQuoteFilter(searchInput);

        // The watcher acts only while editMode is on: an invalid last character is removed with a
        // toast, any other text becomes the query.
        if (searchWatcher == null) {
            searchWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (editMode) {
                        if (SearchInputHelper.removeLastIfInvalid(s)) {
                            Toast.makeText(getContext2(), getContext2().getString(R.string.character_not_allowed),Toast.LENGTH_SHORT).show();
                        } else {
                            onTextCommitted(s.toString());
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            };
            searchInput.addTextChangedListener(searchWatcher);
        }

        // The soft keyboard is toggled only when the device has no hardware QWERTY keyboard.
        if (hasHardwareKeyboard() == false) {
            InputMethodManager imm = (InputMethodManager) getContext2().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Reverses enterSearchMode: restores the navigation bar, hides the soft keyboard, clears and
     * hides the field and brings back the bottom toolbar buttons.
     */
    private void exitSearchMode() {

        if (PrefsManager.colorNavigationBar && (activity instanceof JinaMainActivity)) {
            ((JinaMainActivity)activity).setupNavigationBar();
        }

        if (hasHardwareKeyboard() == false && searchInput != null) {
            InputMethodManager imm = (InputMethodManager) getContext2().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        if (searchInput != null) {
            searchInput.getText().clear();
            searchInput.setVisibility(View.GONE);
        }
        if ( ! darkTheme && bottomToolbar.findViewById(R.id.imgBottomToolbarMore) != null)
            bottomToolbar.findViewById(R.id.imgBottomToolbarMore).setVisibility(View.VISIBLE);
        // The create-shortcut button comes back only in the root folder.
        if ( ! darkTheme && bottomToolbar.findViewById(R.id.createShortcut) != null)
            if ((currentFolder != null) && currentFolder.isRoot()) bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.VISIBLE);
        keyboardShown = false;
    }

    /**
     * Needs container and activity, so createViewWithLayout and the attach step must already have
     * run; applyTheme also needs the views found there.
     */
    private void initViews() {
        toolbar = ((ToolbarProvider) activity).getToolbar();
        searchInput = (EditText) container.findViewById(R.id.txtSearch);

        bottomToolbar = (Toolbar)container.findViewById(R.id.foldersBottomToolbar);

        // Any app-changed or need-refresh message reloads this folder.
        appChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String comp = intent.getStringExtra("APPNAME");
                refreshFolder();
                Log.d(TAG, "Got message AppChanged: mMessageReceiver " + comp);
            }
        };

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int id = intent.getIntExtra("ID", -1);
                int sid = intent.getIntExtra("SID", -1);

                // Ignore refresh requests sent by this same instance
                if (sid != instanceId && (currentFolder != null) && (id == currentFolder.getId())) {
                    refreshFolder();
                }
                Log.d(TAG, "Got message RefreshFolderid: mMessageReceiver " + id);
            }
        };

        loadFolderSettings();
        if (darkTheme) applyTheme();
        // Builds the mode callbacks: the cab callback in darkTheme, the toolbar sort callback
        // otherwise, and the multi-select callback in both.
        setupToolbarLayout();

        // initLayout waits for the first global layout so the window frame and action bar height
        // it reads are real.
        final ViewTreeObserver observer = container.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                long startMillis = System.currentTimeMillis();
                Log.d(TAG, String.format("FoldersDelegate.onGlobalLayout: "));

                // The listener is removed through the live observer and through the captured one,
                // which may no longer be alive, so that second failure is ignored.
                try {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                    Log.e(TAG, "Error in onGlobalLayout", e);
                }
                try {
                    observer.removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                }
                initLayout();
                long endMillis = System.currentTimeMillis();

                Log.d(TAG, String.format("FoldersDelegate.onGlobalLayout: elapsed ms. %d", endMillis-startMillis));
            }
        });

    }

    /**
     * Saves the dragged manual order on a background thread, then switches the folder to manual
     * sort and closes sort mode.
     */
    private void reloadFolderAsync() {
        if ((progressDialog != null) && (progressDialog.isShowing())) progressDialog.dismiss();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.almost_done));
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        Handler progressHandler = null;
        Runnable progressRunnable = null;
        // From search, the manual sort change is announced with "SIDEBAR" or "DRAWER" by
        // sidebarNavigation.
        if (fromSearch) {
            AppSettings.notifyManualSortChanged(context, sidebarNavigation ? "SIDEBAR" : "DRAWER");
        }

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.show();
            }
        };
        progressHandler = new Handler();

        final Handler finalProgressHandler = progressHandler;
        final Runnable finalProgressRunnable = progressRunnable;
        AsyncTask<Void, Void, Boolean> loadImageTask =
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        sortingInProgress = true;
                        // Show the progress dialog only if saving takes longer than 50 ms
                        finalProgressHandler.postDelayed(finalProgressRunnable, 50);
                    }

                    @Override
                    protected Boolean doInBackground(Void... v) {
                        adapter.saveCurrentSort();
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        dismissModalWait();
                        if (finalProgressHandler != null && finalProgressRunnable != null)
                            finalProgressHandler.removeCallbacks(finalProgressRunnable);
                        // Applies manual sort and notifies other instances once the order is
                        // saved.
                        applySortFilter(SearchFilters.SortOrder.MANUAL_SORT);
                        AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);

                        // Moves the spinner to the manual-sort entry; sortSpinner must already be
                        // found.
                        sortSpinner.setSelection(PrefsManager.getFolderCriteriaIndex(app,SearchFilters.SortOrder.MANUAL_SORT));
                        finishSortMode();
                        sortingInProgress = false;
                    }
                };

        loadImageTask.execute();
    }

    /**
     * Disabled views are dimmed to 0.3 alpha as well as disabled.
     */
    private void setEnabledAlpha(View view, boolean enabled) {
        if (enabled) {
            view.setEnabled(true);
            view.setAlpha(1.0F);
        } else {
            view.setEnabled(false);
            view.setAlpha(0.3F);
        }
    }

    /**
     * Opens search mode; initLayout uses it when isLocked was set before the keyboard existed.
     */
    private void showFavoritesOnly() {
        setEditMode(true);
    }

    /**
     * Flips the favourite flag, saves it and redraws the grid without reloading.
     */
    private void toggleFavorite(InstalledAppInfo mApplicationInfo) {
        mApplicationInfo.setFavorite(!mApplicationInfo.isFavorite());
        DatabaseHelper.updateInstalledAppInfoLight(context, mApplicationInfo);
        refreshAdapter();
    }

    /**
     * Closes search mode.
     */
    private void showAllApps(View toolbar) {
        setEditMode(false);
    }

    private void sendLocalBroadcast(Intent i) {
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(i);
    }

    /**
     * Flips flattening, saves it for this folder, updates the icon and forces a full rebuild,
     * since restoreLayout true makes refreshAppList create a new adapter.
     */
    private void toggleFlatten() {
        folderSettings.flattenContent = !folderSettings.flattenContent;
        folderSettings.setFlattenContent(context, folderSettings.flattenContent, currentFolder.getId());
        resetFlattenIcon();
        refreshAppList(true);
    }

    /**
     * The flatten control is shown when the folder has nested folders or flattening is already on,
     * so it can be turned off again.
     */
    private void updateItemCount(int size) {
        appCountView.setText(String.valueOf(size));
        if (currentFolder != null && (currentFolder.hasNestedFolders() || folderSettings.flattenContent)) {
            setFlattenVisible(true);
        } else {
            setFlattenVisible(false);
        }
    }

    /**
     * Ends the action mode, shows a toast when restart is true, and reloads the folder.
     */
    private void finishActionMode(ActionMode amode, boolean restart) {
        if (amode != null)
            amode.finish();
        if (restart) {
            Toast.makeText(app, R.string.action_done, Toast.LENGTH_SHORT).show();
        }
        refreshFolder();
    }

    /**
     * Hands the selected ids and chosen options to the host; the Runnable runs when the host is
     * done, and the method always returns false.
     */
    private boolean runWithConfirmation(ActionMode amode, boolean removeData, boolean removeCache, boolean restart) {
        final boolean fastRestart = restart;
        activity.uninstallApps(adapter.getSelectedIds(), removeData, removeCache, restart, new Runnable() {
            @Override
            public void run() {
                finishActionMode(amode, fastRestart);
            }
        });
        return false;
    }

    /**
     * Share and assign-tag are hidden in this mode; the other buttons are wired to their handlers.
     */
    private void setupActionModeButtons(final ActionMode amode, View customView) {
        customView.findViewById(R.id.toolbar_act_share).setVisibility(View.GONE);
        customView.findViewById(R.id.toolbar_act_assign_tag).setVisibility(View.GONE);
        customView.findViewById(R.id.toolbar_act_move).setVisibility(View.VISIBLE);
        customView.findViewById(R.id.toolbar_act_delete).setVisibility(View.VISIBLE);
        customView.findViewById(R.id.toolbar_act_info).setOnClickListener(view -> showInfoForSelection(view));
        customView.findViewById(R.id.toolbar_act_move).setOnClickListener(view -> moveSelected(view));
        customView.findViewById(R.id.toolbar_act_delete).setOnClickListener(view -> onDeleteClicked(view));
        customView.findViewById(R.id.toolbar_act_share).setOnClickListener(view -> showModeDialog(amode, view));
        customView.findViewById(R.id.toolbar_act_uninstall).setOnClickListener(view -> uninstallSelected(amode, view));
        customView.findViewById(R.id.toolbar_act_overflow).setOnClickListener(view -> showOverflowMenu(amode, view));
    }

    /**
     * With nothing selected it only shows a toast; it also stops when the host says apps cannot be
     * uninstalled.
     */
    private void uninstallSelected(final ActionMode amode, View view) {
        if (adapter.getSelectedItems().size() == 0) {
            Toast.makeText(activity, R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!activity.canUninstallApps()) return;
        activity.showUninstallOptions(activity,
                (removeData, removeCache, restart) -> runWithConfirmation(amode, removeData, removeCache, restart), null);
    }

    /**
     * Overflow clicks go through the same handler as the action mode items.
     */
    private boolean onOverflowItemClick(final ActionMode amode, MenuItem item) {
        return handleActionItem(amode, item);
    }

    /**
     * Shows the multi-select overflow with icons; it reads selectedItem through prepareMoreMenu,
     * and does nothing without a host.
     */
    private void showOverflowMenu(final ActionMode amode, View view) {
        Context ctw;

        if (activity == null) return;

        if (darkTheme) {
            ctw = new ContextThemeWrapper(activity, R.style.FoldersPopupMenu);
        } else {
            ctw = activity;
        }
        final PopupMenu popupMenu = new PopupMenu(ctw, view);
        // Force the popup menu to show item icons
        try {
            for (Field field : popupMenu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class.forName(menuPopupHelper.getClass().getName()).getMethod("setForceShowIcon", boolean.class)
                            .invoke(menuPopupHelper, Boolean.TRUE);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.inflate(R.menu.fs_app_list_action_multisel_more_menu);
        MenuIconTinter.tintMenu(popupMenu.getMenu(), darkTheme ? Color.WHITE : themeAttributes.listMenuColorOverlay);
        prepareMoreMenu(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> onOverflowItemClick(amode, item));
        popupMenu.show();
    }

    /**
     * Sets the flatten icon from flattenContent alone.
     */
    private void resetFlattenIcon() {
        updateFlattenIcons(false);
    }

    /**
     * Details open only when exactly one app is selected; anything else shows a toast.
     */
    private void showInfoForSelection(View view) {
        if (adapter.getSelectedApps().size() == 1) {
            showAppDetails((InstalledAppInfo) adapter.getSelectedApps().get(0));
        } else {
            Toast.makeText(activity,R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * forceDarkIcon shows the "clear layers" state even when flattening is off. In the dark theme
     * only the FAB icon changes. The bottom toolbar is changed only when the theme is light or
     * flattenFolderFab is null.
     */
    private void updateFlattenIcons(boolean forceDarkIcon) {
        if (folderSettings.flattenContent || forceDarkIcon) {
            if (darkTheme && (flattenFolderFab != null)) {
                flattenFolderFab.setImageResource(R.drawable.ic_layers_clear_white_36dp);
            } else {
                ((AppCompatImageView)bottomToolbar.findViewById(R.id.createShortcut)).setVisibility(View.GONE);
                ((AppCompatImageView)bottomToolbar.findViewById(R.id.imgFlattenFolder)).setImageResource(R.drawable.ic_layers_clear_white_36dp);
                bottomToolbar.findViewById(R.id.imgBottomToolbarFavOnly).setVisibility(View.VISIBLE);
            }
        } else {
            if (darkTheme && (flattenFolderFab != null)) {
                flattenFolderFab.setImageResource(R.drawable.ic_layers_white_36dp);
            } else {
                // Outside the root folder these two buttons are left as they are.
                if ((currentFolder != null) && currentFolder.isRoot()) {
                    ((AppCompatImageView)bottomToolbar.findViewById(R.id.createShortcut)).setVisibility(View.VISIBLE);
                    bottomToolbar.findViewById(R.id.imgBottomToolbarFavOnly).setVisibility(View.GONE);

                }
                ((AppCompatImageView)bottomToolbar.findViewById(R.id.imgFlattenFolder)).setImageResource(R.drawable.ic_layers_white_36dp);
            }
        }
    }

    /**
     * Opens the folder chooser for all selected items.
     */
    private void moveSelected(View v) {
        moveFolderItem(true);
    }

    /**
     * Keeps the selection buttons in step with each toggle.
     */
    @Override
    public void onSelectionToggled(View view, FolderItems selectedItem, int position) {
        if (selectionActionMode != null) updateActionModeMenu(selectionActionMode);
    }

    /**
     * darkTheme reads zoom and zoomLabels, otherwise zoomDrawer and zoomLabelDrawer, the same
     * fields that setPortraitColumns and setLandscapeColumns write.
     */
    public void applyColumnLayout(boolean forceLandscape) {
        if(darkTheme) {
            recyclerView.setZoom(folderSettings.zoom, folderSettings.zoomLabels, forceLandscape);
        } else  {
            recyclerView.setZoom(folderSettings.zoomDrawer, folderSettings.zoomLabelDrawer, forceLandscape);
        }
    }

    /**
     * Must run before any mode starts, since the mode entry points use these callbacks.
     */
    protected void setupToolbarLayout() {
        if (darkTheme) {
            createMenuCallback();

        } else {
            createSortCallback();
        }
        createMultiSelCallback();
    }

    protected void setThemeAttributes2(ThemeUtils.ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
    }

    @Override
    public void onShortcutSelected(Object shortcutIntf) {
        onShortcutUpdated((ShortcutIntentIntf) shortcutIntf);
    }

    /**
     * Refills the circle menu from buildItemMenu for one item; a null item leaves it untouched.
     */
    protected void setupCircleMenu(FolderItems folder) {
        if (circleMenu == null) {
            Log.e(TAG, "Error in setupCircleMenuItems: circle menu NULL");
            return;
        }
        if (folder == null) return;

        circleMenu.clearItems();

        // In darkTheme, item backgrounds are the title bar colour without alpha darkened by 0.5
        // and text is that colour without alpha.
        int backColor = darkTheme ? AppDbUtils.darkenColor(AppDbUtils.stripAlpha(folderSettings.titleBarColor), 0.5) : themeAttributes.colorPrimaryDark;
        int textColor = darkTheme ? AppDbUtils.stripAlpha(folderSettings.titleBarColor) : themeAttributes.colorAccent2;

        Log.v(TAG, String.format("FoldersDelegate.setupCircleMenuItemsFromMenu: color %s", new ColorUtils().nameOfColor(textColor)));

        Menu tmpMenu = buildItemMenu(folder);
        ArrayList menuList = new ArrayList<>();
        for (int i=0; i < tmpMenu.size(); i++) {
            MenuItem item = tmpMenu.getItem(i);
            menuList.add(circleMenu.createItem(item.getIcon(), item.getTitle().toString(), item.getItemId(), 0F, backColor, textColor));
        }
        // The centre item shows the item's icon; each entry carries its action id, which the pin
        // listener reads back from tag key0.
        circleMenu.setItems(circleMenu.createCenterItem(folder.getIconPath(), 0F), menuList);
        circleMenu.setPinClickListener(new CircleMenu.PinClickListener() {
            @Override
            public void onPinClick(View v) {
                try {
                    Log.d(TAG, String.format("FoldersDelegate.onMenuItemClick: %s %s", folder.getLabel(), folder.getTypeAsEnum()));
                    JustInstalledApplication.trackPageView("/FoldersDelegate.SpeedCommand" + ((Integer)v.getTag(R.id.key0)).intValue());
                    onItemMenuAction((Integer)v.getTag(R.id.key0), folder);
                } catch (Exception e) {
                    Log.e(TAG, "Error in onMenuItemClick", e);
                    Toast.makeText(app, context.getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                }
                // The menu is hidden after every pin click, including one whose action failed.
                if (circleMenu != null) circleMenu.setVisibility(View.GONE);
            }

            @Override
            public void onPinDismiss() {
            }
        });
    }

    /**
     * Rebuilds titles, bottom toolbar, filter-clear button and count label; when darkTheme is
     * false, the custom title view is added once, checked by its id in the root view.
     */
    protected void setupActionBar() {
        if (!darkTheme && !(toolbar.getRootView().findViewById(R.id.fs_action_title_folders_id) != null)) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            LayoutInflater inflaterC = LayoutInflater.from(activity);
            View toolbarTitle = inflaterC.inflate(R.layout.fs_action_title_folders_view, null);
            toolbar.addView(toolbarTitle);
        }
        updateTitles();

        updateBottomToolbar();

        if (toolbar.findViewById(R.id.img_filter_applied_clear) != null) {
            toolbar.findViewById(R.id.img_filter_applied_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearFilter();
                }
            });
        }
        appCountView = toolbar.findViewById(R.id.txtAppsFoundFS);

        if (darkTheme) {
            findSortSpinner();
        } else {
            showNavigationMenuIcon();
        }
    }

    public void clearFilter() {
        searchFilters = null;
        if (adapter != null) adapter.clearSearchFilters();
    }

    /**
     * Fills the sort spinner; in the root folder, sorts based on time, usage and size are
     * disabled.
     */
    protected void setupSortSpinner() {
        HashSet<Integer> disabledItems = new HashSet();
        if (currentFolder.isRoot()) {
            disabledItems.add(PrefsManager.getFolderCriteriaIndex(context, SearchFilters.SortOrder.UPDATED));
            disabledItems.add(PrefsManager.getFolderCriteriaIndex(context, SearchFilters.SortOrder.LASTUSED));
            disabledItems.add(PrefsManager.getFolderCriteriaIndex(context, SearchFilters.SortOrder.MOSTUSED));
            disabledItems.add(PrefsManager.getFolderCriteriaIndex(context, SearchFilters.SortOrder.LESSUSED));
            disabledItems.add(PrefsManager.getFolderCriteriaIndex(context, SearchFilters.SortOrder.INSTALLED));
            disabledItems.add(PrefsManager.getFolderCriteriaIndex(context, SearchFilters.SortOrder.FIRSTINSTALLED));
            disabledItems.add(PrefsManager.getFolderCriteriaIndex(context, SearchFilters.SortOrder.LASTEVENT));
            disabledItems.add(PrefsManager.getFolderCriteriaIndex(context, SearchFilters.SortOrder.SIZE));
        }

        SortCriteriaAdapter adapter = new SortCriteriaAdapter(activity, R.layout.fs_custom_spinner_sort, true, darkTheme, folderSettings, disabledItems);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);

        // While the spinner dropdown is open the slim sidebar is hidden, and it is shown again on
        // dismiss.
        if (isSidebarActive && sortSpinner instanceof CustomSpinner) {
            ((CustomSpinner) sortSpinner).setSpinnerEventsListener(new CustomSpinner.SpinnerEventsListener() {
                @Override
                public void onDismiss(Spinner spinner) {
                    com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService.toggleSlimSidebar(true);
                }

                @Override
                public void onOpen(Spinner spinner) {
                    com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService.toggleSlimSidebar(false);
                }
            });
        }

        sortSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(LogTags.TAG, String.format("FoldersDelegate.onTouch: spinner opened"));
                if (isSidebarActive) {
                    try {
                        com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService.toggleSlimSidebar(false);
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onTouch", e);
                    }
                }
                return false;
            }
        });

        // Starts on the index of the current sortType.
        sortSpinner.setSelection(PrefsManager.getFolderCriteriaIndex(app, sortType));
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selections arriving while the host is finishing are ignored.
                if ((activity != null) && activity.isFinishing()) {
                    Log.d(LogTags.TAG, "FolderDelegate.onItemSelected: isFinishing -> skipped");
                    return;
                }

                // applySortFilter saves and reloads only when the order changes or fromSearch is
                // set.
                applySortFilter(PrefsManager.sortOrderFromPosition(app, i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(LogTags.TAG, String.format("FoldersDelegate.onNothingSelected: "));
            }
        });

        // In darkTheme the spinner loses its background and gets 3 dp of right padding.
        if (darkTheme) {
            sortSpinner.setBackground(null);
            sortSpinner.setPadding(0,0,AppDbUtils.dpToPx(context, 3),0);
        }
    }

    /**
     * darkTheme shows the folder label as title; otherwise title and label, plus the live-folder
     * marker; from search all of these and the count are hidden.
     */
    protected void updateTitles() {
        if (darkTheme) {
            ((TextView)toolbar.findViewById(R.id.action_bar_title)).setText(currentFolder.getFolderLabel());
        } else {
            ((TextView) toolbar.findViewById(R.id.action_bar_title)).setText(title);
            ((TextView) toolbar.findViewById(R.id.action_bar_subtitle)).setText(currentFolder.getFolderLabel());
            toolbar.findViewById(R.id.action_bar_imgLiveFolder).setVisibility(currentFolder.getTypeAsEnum().isLiveFolder() ? View.VISIBLE : View.GONE);
        }
        if (fromSearch) {
            ((TextView) toolbar.findViewById(R.id.action_bar_title)).setVisibility(View.GONE);
            ((TextView) toolbar.findViewById(R.id.action_bar_subtitle)).setVisibility(View.GONE);
            ((TextView) toolbar.findViewById(R.id.txtAppsFoundFS)).setVisibility(View.GONE);
            if (toolbar.findViewById(R.id.action_bar_imgLiveFolder) != null) toolbar.findViewById(R.id.action_bar_imgLiveFolder).setVisibility(View.GONE);
        }
        updateViewAsIcon();
    }

    /**
     * The icon names the view that a tap switches to: icons view shows the list icon, since
     * onToolbarItemClicked switches ICONS to DETAIL.
     */
    protected void updateViewAsIcon() {
        if (darkTheme) {
            toolbar.findViewById(R.id.imgToolbarViewAs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onToolbarItemClicked(R.id.FS_up_toolbar_action_view);
                }
            });

            switch (folderSettings.viewAs) {
                case ICONS:
                    ((AppCompatImageView)toolbar.findViewById(R.id.imgToolbarViewAs)).setImageResource(R.drawable.icon_toolbar_viewlist);
                    break;
                case DETAIL:
                    ((AppCompatImageView)toolbar.findViewById(R.id.imgToolbarViewAs)).setImageResource(R.drawable.icon_toolbar_viewgrid);
                    break;
            }
            if (fromSearch) {
                ((AppCompatImageView) toolbar.findViewById(R.id.imgToolbarViewAs)).setVisibility(View.GONE);
            } else {
                ((AppCompatImageView) toolbar.findViewById(R.id.imgToolbarViewAs)).setVisibility(View.VISIBLE);
            }
        } else if (optionsMenu != null && optionsMenu.findItem(R.id.FS_up_toolbar_action_view) != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.FS_up_toolbar_action_view);
            switch (folderSettings.viewAs) {
                case ICONS:
                    menuItem.setIcon(R.drawable.icon_toolbar_viewlist);
                    break;
                case DETAIL:
                    menuItem.setIcon(R.drawable.icon_toolbar_viewgrid);
                    break;
            }
            if (fromSearch) {
                menuItem.setVisible(false);
            }
        }
    }

    /**
     * Key is prefix, folder id, "_ZOOM" or "_ZOOM_LIST", and "_DRW" outside darkTheme; for example
     * folder 12 in detail view outside darkTheme gets globalPrefix + "12_ZOOM_LIST_DRW".
     */
    public void saveZoomLevel(int newScale) {
        if (recyclerView.getVIEWAs() == PrefsManager.ViewMode.DETAIL) {
            PrefsManager.saveInternalPref(context, FolderSettings.globalPrefix + currentFolder.getId() + "_ZOOM_LIST" + (darkTheme ? "" : "_DRW"), newScale);
        } else {
            PrefsManager.saveInternalPref(context, FolderSettings.globalPrefix + currentFolder.getId() + "_ZOOM" + (darkTheme ? "" : "_DRW"), newScale);
        }
    }

    /**
     * Replaces any fragment tagged "dialog" and opens the app picker; picked apps return through
     * onItemsUpdated.
     */
    protected void showAddAppsDialog() {
        JustInstalledApplication.trackPageView("/Folder.AddApps");

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the loadApplications dialog.
        AppPickerFragment viewDialog = AppPickerFragment.newInstanceWithContainer(context.getString(R.string.select_apps_new_category), currentFolder.getFolderLabel(), true, themeAttributes);
        viewDialog.setListener(this, currentFolder);
        if (currentFolder != null) {
            // Favourites is passed as the negated folder type value, a tag folder as the tag name,
            // and any other folder as its id.
            switch (currentFolder.getTypeAsEnum()) {
                case FAVOURITES:
                    viewDialog.setCategoryId(-currentFolder.getTypeAsEnum().value);
                    break;
                case TAG:
                    PersonalTags tag = DatabaseHelper.getPersonalTag(context, currentFolder.getAuxKey());
                    if (tag != null) viewDialog.setTag(tag.getTagName());
                    break;
                default:
                    viewDialog.setCategoryId(currentFolder.getId());
            }
        }

        viewDialog.setShowNotInFolderSwitch(true);
        viewDialog.show(ft, "dialog");
        if (listener != null) {
            listener.onActionDone();
        }
    }

    /**
     * For example folder 12 in icons view in darkTheme saves under "NF2_PR_12_ZOOM_LABELS".
     */
    public void saveLabelZoom(int newScale) {
        if (recyclerView.getVIEWAs() == PrefsManager.ViewMode.DETAIL) {
            PrefsManager.saveInternalPref(context, "NF2_PR_" + currentFolder.getId() + (darkTheme ? "_ZOOM_LABELS_LIST" : "_ZOOM_LBL_DRW_LIST"), newScale);
        } else {
            PrefsManager.saveInternalPref(context, "NF2_PR_" + currentFolder.getId() + (darkTheme ? "_ZOOM_LABELS" : "_ZOOM_LBL_DRW"), newScale);
        }
    }

    /**
     * The menu is added to the root view so it can cover the whole window; setupCircleMenu(null)
     * returns at once, and items are filled on the first item touch.
     */
    CircleMenu createCircleMenu(Rect visibleRect, DisplayMetrics displayMetrics) {

        //get RootView of the Activity
        circleMenu = (CircleMenu) LayoutInflater.from(getContext2()).inflate(com.dalrovo.android.jinaFS.R.layout.fs_folders_circle_menu, null);
        ((ViewGroup)container.getRootView()).addView(circleMenu);
        circleMenu.setDisplayMetrics(displayMetrics);
        circleMenu.setVisibleRect(visibleRect);
        setupCircleMenu(null);

        return circleMenu;//create circle menu dynamically
    }

    /**
     * Enables the selection buttons from the current selection; any exception is logged.
     */
    protected void updateActionModeMenu(ActionMode mode) {
        try {
            Menu cmenu = mode.getMenu();
            MenuItem multimenu = cmenu.findItem(com.dalrovo.android.jinaFS.R.id.FS_top_nav_action_multisel);
            View cabMenuView = MenuItemCompat.getActionView(multimenu);

            // Uninstall and info start disabled and are turned on only below.
            setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_uninstall), false);
            setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_info), false);

            if (adapter.getSelectedItems().size() > 0) {
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_delete), true);
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_move), true);
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_overflow), true);
            } else {
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_delete), false);
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_move), false);
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_overflow), false);
            }

            // Uninstall needs at least one selection, all of them apps; info needs exactly one
            // app, so two apps enable delete, move, overflow and uninstall but not info.
            if (adapter.allSelectedAreApps()) {
                if (adapter.getSelectedApps().size() > 0) {
                    setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_uninstall), true);

                    if (adapter.getSelectedApps().size() == 1) {
                        setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_info), true);
                    }
                }
            }

            // Removal from the untagged folder is never offered here.
            if (currentFolder != null && currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.UNTAGGED) {
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_delete), false);
            }

            // In the root, a selected favourites live folder disables delete, move and overflow
            // for the whole selection.
            if (currentFolder != null && currentFolder.isRoot() && adapter.hasFavouritesLiveFolderSelected(context)) {
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_delete), false);
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_move), false);
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_overflow), false);
            }
        } catch (Exception exc) {
            Log.e(LogTags.TAG, "Error in manageActionsMenuVisibility", exc);
        }
    }

    /**
     * Starts the contact picker; the result arrives through the PickerItems.ItemPicker methods.
     */
    protected void showAddContactDialog(Object filterType) {
        JustInstalledApplication.trackPageView("/Folder.AddContact");
        contactDialog = new PickerItems(context, themeAttributes, this, null);
        contactDialog.launchContactShortcut();
        if (listener != null) {
            listener.onActionDone();
        }
    }

    /**
     * Speed dial is on only outside the legacy layout, with folderUseSpeedDial in darkTheme or
     * drawerUseSpeedDial otherwise.
     */
    public boolean isFeatureEnabled() {
        return (!PrefsManager.legacyLayout) && ((darkTheme && PrefsManager.folderUseSpeedDial) || (!darkTheme && PrefsManager.drawerUseSpeedDial));
    }

    /**
     * Builds a new adapter from the current folder, settings, sort and filters, with this as all
     * three listeners, and attaches it.
     */
    protected void initAdapter() {
        setupAdapter((adapter = new RecyclerFolderGridAdapter(context, currentFolder, folderSettings.viewAs,
                sortType, searchFilters, this, this, this, darkTheme,
                PrefsManager.sortEnabledDefault, folderSettings.flattenContent,
                themeAttributes, pendingPosition2, folderSettings)));
        adapter.setLocked(false);
    }

    /**
     * Sets the overflow entries for the selection; it reads selectedItem, so that must be set.
     */
    protected void prepareMoreMenu(Menu toolbarMenu) {
        MenuItem miRefreshIcon = toolbarMenu.findItem(R.id.FS_top_nav_action_more_refresh_folder_icon);
        miRefreshIcon.setVisible(selectedItem.isFolder());

        toolbarMenu.findItem(R.id.FS_top_nav_action_more_remove_tag).setVisible(false);
        toolbarMenu.findItem(R.id.FS_top_nav_action_more_add_to_folder).setVisible(false);
        toolbarMenu.findItem(R.id.FS_top_nav_action_more_assign_a_new_tag).setVisible(false);

        // Assigning a tag is offered only in live folders that are not tag-based.
        if (currentFolder != null && currentFolder.getTypeAsEnum().isLiveFolderNoTag()) {
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_assign_a_tag).setVisible(true);
        } else {
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_assign_a_tag).setVisible(false);
        }

        // As soon as any selected item is not an app, all app-only entries are hidden.
        if (!adapter.allSelectedAreApps()) {
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_hide).setVisible(false);
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_disable).setVisible(false);
            toolbarMenu.findItem(R.id.FS_top_nav_action_favourite).setVisible(false);
            toolbarMenu.findItem(R.id.FS_top_nav_action_force_origin).setVisible(false);
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_toggle_gender).setVisible(false);
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_reset_icons).setVisible(false);
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_export_apk).setVisible(false);
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_blacklist_app).setVisible(false);
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_shortcut).setVisible(false);
        }
    }

    /**
     * Lists folders other than the current one, hidden ones included; the pick comes back to
     * onFolderPicked with "ADD_CUSTOM_FOLDER".
     */
    protected void showAddCustomFolderDialog() {
        JustInstalledApplication.trackPageView("/Folder.AddCustomFolder");
        customFolderDialog = new FolderChooserDialog(context, themeAttributes, this, "ADD_CUSTOM_FOLDER");
        customFolderDialog.setFilterIds(currentFolder.getId());
        customFolderDialog.setIncludeHidden(true);
        customFolderDialog.setTitleAndHint(context.getString(R.string.choose_folder), context.getString(R.string.folder_name));
        customFolderDialog.setCancelable(false);
        customFolderDialog.showInternal(true);
        if (listener != null) {
            listener.onActionDone();
        }
    }

    /**
     * Rebuilds the top menu, tints it, keeps it in optionsMenu and sets up the sort spinner when
     * the folder type allows sorting.
     */
    public void createTopMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.fs_app_list_top_menu, menu);

        MenuIconTinter.tintMenu(menu, themeAttributes.cabMenuColorOverlay);

        if (menu.findItem(R.id.custom_menu_overflow) != null) {
            SubMenu overflow = menu.findItem(R.id.custom_menu_overflow).getSubMenu();
            MenuIconTinter.tintMenuIcons(overflow, themeAttributes.listMenuColorOverlay, themeAttributes.cabMenuColorOverlay);
        }

        optionsMenu = menu;

        if (currentFolder != null && (currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.LAST_USED ||
                currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.LAST_USED_GAMES ||
                currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.MOST_USED)) {
            if (menu.findItem(R.id.FS_up_toolbar_action_sort) != null) {
                menu.findItem(R.id.FS_up_toolbar_action_sort).setVisible(false);
            }
        } else {
            if (currentFolder != null) {
                if (menu.findItem(R.id.FS_up_toolbar_action_sort) != null) {
                    MenuItem sortMenu = menu.findItem(com.dalrovo.android.jinaFS.R.id.FS_up_toolbar_action_sort);
                    View sByV = MenuItemCompat.getActionView(sortMenu);

                    if (sByV != null && sByV.findViewById(com.dalrovo.android.jinaFS.R.id.spinnerSortByFS) != null) {
                        sortSpinner = (Spinner) sByV.findViewById(com.dalrovo.android.jinaFS.R.id.spinnerSortByFS);
                    }
                }

                setupSortSpinner();
            }
        }
        updateViewAsIcon();
    }

    /**
     * Only for the non-darkTheme presentation: the preference puts search either in the bottom
     * toolbar or on the buttons, and editMode decides which of search and cancel shows.
     */
    protected void updateSearchButtons() {
        if (darkTheme) {
            return;
        }
        if (PrefsManager.searchInBottomToolbar) {
            searchFab.setVisibility(View.GONE);
            cancelSearchFab.setVisibility(View.GONE);
            bottomToolbar.findViewById(R.id.imgSearch_to_bottom).setVisibility(editMode ? View.GONE : View.VISIBLE);
            bottomToolbar.findViewById(R.id.imgSearch_to_bottom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchFromLongPress = false;
                    UsageCounter.showFolderSearchHint(context);
                    setEditMode(true);
                }
            });
            bottomToolbar.findViewById(R.id.imgSearch_to_bottom).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    searchFromLongPress = true;
                    UsageCounter.showFolderSearchHint(context);
                    setEditMode(true);
                    return true;
                }
            });
            bottomToolbar.findViewById(R.id.imgCancelSearch_to_bottom).setVisibility(editMode ? View.VISIBLE : View.GONE);
            bottomToolbar.findViewById(R.id.imgCancelSearch_to_bottom).setOnClickListener(view -> showAllApps(view));
        } else {
            bottomToolbar.findViewById(R.id.imgSearch_to_bottom).setVisibility(View.GONE);
            bottomToolbar.findViewById(R.id.imgCancelSearch_to_bottom).setVisibility(View.GONE);
            searchFab.setVisibility(editMode ? View.GONE : View.VISIBLE);
            cancelSearchFab.setVisibility(editMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Offers live folders of the current type among the subfolders plus the current folder; the
     * list from getSubFolders is extended in place.
     */
    protected void showAddLiveFolderDialog() {
        JustInstalledApplication.trackPageView("/Folder.AddLiveFolder");
        folderPicker = new TagChooserHelper(context, themeAttributes, this, null);
        folderPicker.setTitleAndHint(context.getString(R.string.choose_live_folder), context.getString(R.string.folder_name));
        folderPicker.setShowNewTag(false);
        List<Folders> subFolders = currentFolder.getSubFolders(context);
        subFolders.add(currentFolder);
        folderPicker.createDialogForTypeWithTags(currentFolder.getType(), subFolders);
        if (listener != null) {
            listener.onActionDone();
        }
    }

    /**
     * The tag tells the cases apart: "ADD_CUSTOM_FOLDER" adds a folder reference, "MULTI_MOVE"
     * handles the selection in the background, and otherwise selectedItem is moved or copied
     * unless the target is the item itself.
     */
    @Override
    public void onFolderPicked(Folders folder, Object tag, Boolean copyItems) {
        if ("ADD_CUSTOM_FOLDER".equals(tag)) {
            DatabaseHelper.createFolderItem(context, new FolderItems(currentFolder, folder));
        } else if  ("MULTI_MOVE".equals(tag)) {
            if (copyItems != null && copyItems) {
                copyItemsInBackground(adapter.getSelectedItems(), folder);
            } else {
                moveItemsInBackground(adapter.getSelectedItems(), folder);
            }
            return;
        } else if ((selectedItem != null) && (!selectedItem.isThisFolder(folder))) {
            if (copyItems != null && copyItems) {
                copyItemToFolder(selectedItem, folder);
            } else {
                moveItemToFolder(selectedItem, folder);
            }
            Toast.makeText(context, R.string.action_done, Toast.LENGTH_SHORT).show();
        } else {
            Log.d(LogTags.TAG, String.format("FoldersDelegate.onFolderSelected: SKIPPED SELF MOVE"));
        }
        // Both folders are notified and this one reloaded, even when a self move was skipped.
        AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), this.instanceId);
        AppSettings.notifyShouldRefreshFolder(context, folder.getId(), this.instanceId);
        refreshFolder();
        if (listener != null) {
            listener.onDismiss2();
        }
    }

    /**
     * Inflates the folder layout and wires the grid, buttons, touch handling and floating toolbar;
     * it must run before attachHostWithOptions, which looks up views in this.container.
     */
    public View createViewWithLayout(int layoutViewId, LayoutInflater inflater, ViewGroup container) {
        Log.d(LogTags.TAG, String.format("FolderDelegate.createView: START"));
        long st = System.currentTimeMillis();
        this.container = (ViewGroup) inflater.inflate(layoutViewId, container, false);
        Log.d(LogTags.TAG, String.format("FolderDelegate.createView: layour inflated ms. %d", System.currentTimeMillis()-st));
        recyclerView = (AutofitRecyclerView) this.container.findViewById(R.id.folderItemsRecyclerView);
        recyclerView.setItemAnimator(null);
        recyclerView.setScrollCallback(this);
        recyclerView.setVIEWAs(folderSettings.viewAs);
        if (PrefsManager.drawerStackFromBottom) {
            recyclerView.setStackFromBottom(true);
        }
        backgroundImage = this.container.findViewById(R.id.imgShowFabs);
        // The add control is a button in darkTheme and a bottom toolbar image otherwise.
        addItemButton = this.container.findViewById(darkTheme ? R.id.fab_add_item : R.id.imgBottomToolbarAddItem);
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddMenu();
            }
        });

        searchFab = this.container.findViewById(R.id.fab_search);
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchFromLongPress = false;
                UsageCounter.showFolderSearchHint(context);
                setEditMode(true);
            }
        });
        searchFab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                searchFromLongPress = true;
                UsageCounter.showFolderSearchHint(context);
                setEditMode(true);
                return true;
            }
        });

        cancelSearchFab = this.container.findViewById(R.id.fab_cancel_search);
        cancelSearchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(false);
            }
        });

        if (darkTheme && this.container.findViewById(R.id.fab_flatten_folder) != null) {
            flattenFolderFab = this.container.findViewById(R.id.fab_flatten_folder);
            flattenFolderFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFlatten();
                }
            });
        }

        if (darkTheme && this.container.findViewById(R.id.fab_fav_only) != null) {
            fabFourth = this.container.findViewById(R.id.fab_fav_only);
            fabFourth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applySearchFilters(!isSearchActive());
                }
            });
        }

        // Double tap calls navigateBack; onDown returns true so the detector receives the rest of
        // the gesture.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                navigateBack();
                return false;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Without the circle menu, a touch down hides a shown floating toolbar
                if (!isFeatureEnabled()
                        && floatingToolbar != null && floatingToolbar.isShowing()
                        && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    floatingToolbar.hide();
                    return false;
                }
                // Normal path: delegate to circle menu when active, else gesture detector
                boolean isCircle = isFeatureEnabled() ? dispatchFolderTouch(null, event, true) : false;
                if (isCircle) {
                    Log.v(LogTags.TAG, String.format("FolderDelegate.onTouch: folderAppsListView %d", event.getActionMasked()));
                    return false;
                }
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The root view comes from the parent container when one is given, otherwise from the
        // inflated view.
        if (container != null) {
            floatingToolbar = (FloatingToolbar) container.getRootView().findViewById(R.id.floatingToolbar);
        } else {
            floatingToolbar = (FloatingToolbar) this.container.getRootView().findViewById(R.id.floatingToolbar);
        }
        if (floatingToolbar != null) {
            if (!darkTheme) {
                floatingToolbar.setMinimumHeight(ThemeUtils.getDimensionAttribute(context, android.R.attr.actionBarSize));
                floatingToolbar.getLayoutParams().height = ThemeUtils.getDimensionAttribute(context, android.R.attr.actionBarSize);
            }
            floatingToolbar.setClickListener(this);
            floatingToolbar.addMorphListener(new FloatingToolbar.MorphListener() {
                @Override
                public void onMorphStart() {
                    Log.v(LogTags.TAG, String.format("FoldersDelegate.onMorphStart: "));
                }

                // When the toolbar finishes collapsing, the adapter's search flag is reset.
                @Override
                public void onUnmorphEnd() {
                    clearSelectionState();
                }

                @Override
                public void onMorphEnd() {

                }

                @Override
                public void onUnmorphStart() {

                }
            });
            if (darkTheme) {
                floatingToolbar.setBackgroundColor(folderSettings.titleBarColor);
            }
        }

        Log.d(LogTags.TAG, String.format("FolderDelegate.createView: END"));
        return this.container;
    }

    /**
     * Starts the shortcut chooser; results arrive through onIntentPicked or the other picker
     * callbacks.
     */
    protected void showAddShortcutDialog(Object filterType) {
        JustInstalledApplication.trackPageView("/Folder.AddShortcut");
        contactDialog = new PickerItems(context, themeAttributes, this, null);
        contactDialog.setTitles(context.getString(R.string.choose_shortcut), context.getString(R.string.shortcut_label));
        contactDialog.createChooserDialog(true).show();
        if (listener != null) {
            listener.onActionDone();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return createViewWithLayout(R.layout.fs_fragment_folders, inflater, container);
    }

    /**
     * darkTheme without in-place navigation starts a new folder activity; darkTheme with it
     * replaces the content; otherwise the main activity shows the folder.
     */
    protected void openFolder(int folderId) {
        if (darkTheme && (!PrefsManager.foldersInnerNavigation) && (!closeAfterLaunch)) {
            Folders folder = DatabaseHelper.getFolder(context, folderId);
            if (folder != null) {
                Intent intent = ShortcutUtils.folderIntent(context, folder);
                // The new window's bounds are the source bounds moved 20 px right and 20 px up, so
                // (100,200,300,400) becomes (120,180,320,380).
                if (activity.getIntent().getSourceBounds() != null) {
                    Rect newRect = activity.getIntent().getSourceBounds();
                    newRect.offset(20, -20);
                    intent.setSourceBounds(newRect);
                }
                // FLAG_ACTIVITY_CLEAR_TOP is removed so the current folder window is not cleared
                // by the launch.
                intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Rect anchorBounds = new Rect();
                container.findViewById(R.id.popupContainer).getGlobalVisibleRect(anchorBounds);
                intent.putExtra("PARENT_RECT", anchorBounds.flattenToString());
                intent.putExtra("ANIMATE", false);
                if (!PrefsManager.nestedFoldersClose) {
                    intent.putExtra("NESTED_FOLDER", true);
                }
                activity.startActivity(intent);
                // With nestedFoldersClose, a close-all broadcast goes out 100 ms later carrying
                // the new folder's id as "THATSME".
                if (PrefsManager.nestedFoldersClose) {
                    Intent closeIntent = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
                    closeIntent.putExtra("THATSME", folderId);
                    new android.os.Handler().postDelayed(() -> { sendLocalBroadcast(closeIntent); }, 100);
                }
            } else {
                Toast.makeText(context, R.string.corrupted_folder, Toast.LENGTH_SHORT).show();
            }
        } else if (darkTheme && (closeAfterLaunch || PrefsManager.foldersInnerNavigation)) {
            setCurrentFolder(DatabaseHelper.getFolder(context, folderId));
        } else {
            ((JinaMainActivity)activity).showFolderListFragment(folderId, true
            );
        }
    }

    /**
     * Adds the detail fragment without a dialog window and commits even after state is saved; with
     * the sidebar active or closeAfterLaunch set, the sidebar is hidden until the fragment is
     * dismissed.
     */
    protected void showAppDetails(InstalledAppInfo installedAppInfo) {
        JustInstalledApplication.trackPageView("/FolderShowDetails");
        String fragName = "app_detail_dialog";
        detailApp = installedAppInfo;
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(fragName);

        if (prev != null) {
            ft.remove(prev);
        }
        callback = AppDetailFragment.newPopupInstance(installedAppInfo, true, themeAttributes);
        callback.setShowsDialog(false);
        callback.setCancelable(false);
        if (darkTheme) {
            callback.setPopupThemeColor(folderSettings.getEffectiveBackground());
            callback.setThemeColor(folderSettings.titleBarColor);
        }

        ft.add(callback, fragName);
        ft.commitAllowingStateLoss();
        if (isSidebarActive || isCloseAfterLaunch()) {
            try {
                SidebarOverlayService.toggleSlimSidebar(false);
                callback.setCallback(new AppDetailFragment.DetailCallback() {
                    @Override
                    public void onDismissed() {
                        SidebarOverlayService.toggleSlimSidebar(true);
                    }
                });
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in showAppDetails", e);
            }
        }
    }

    /**
     * Saves a manual order that is still being dragged, then hides or dismisses the open pickers.
     */
    public void releaseResources() {
        if (adapter != null && adapter.isReorderMode()) {
            adapter.saveCurrentSort();
        }
        if (customFolderDialog != null) {
            customFolderDialog.hide();
        }
        if (bottomSheet != null) {
            bottomSheet.dismissDialog();
        }
    }

    protected void broadcastItemLaunched() {
        Intent intent = new Intent("MOBEE_FOLDERS_ITEM_LAUNCHED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uses the installer's URI when there is one, otherwise a market details URI for the package;
     * dual apps get the extra user added to the intent.
     */
    protected void openAppStore(InstalledAppInfo installedAppInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (installedAppInfo.getInstallerUri() == null) {
            intent.setData(Uri.parse("market://details?id=" + installedAppInfo.getPackageName()));
        } else {
            intent.setData(Uri.parse(installedAppInfo.getInstallerUri()));
        }
        try {
            if (installedAppInfo.isDualApp()) {
                AppListManager.addExtraUser(context, intent, installedAppInfo);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showAppstoreDetails", e);
            Toast.makeText(app, "Unable to view App Store info", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onShortcutItemSelected(Object tag) {
        onShortcutIntentChanged((ShortcutIntentIntf) tag);
    }

    /**
     * Shows a grid bottom sheet of add actions, hiding entries that do not apply to this folder
     * type.
     */
    protected void showAddMenu() {
        Menu menu = new MenuBuilder(context);

        MenuInflater inflater = new SupportMenuInflater(context);
        inflater.inflate(R.menu.folder_add_menu, menu);
        menu.findItem(R.id.tagsfolder_add_contact).setVisible(false);
        try {
            if (menu.findItem(R.id.tagsfolder_add_nested_folder) != null) {
                List<Folders> subFolders = DatabaseHelper.getAllFoldersFiltered(context, currentFolder.getId(), true, true);
                // Nested folder adding is hidden when no candidate folders exist; a null list
                // leaves it shown.
                if (subFolders != null && subFolders.isEmpty()) {
                    menu.findItem(R.id.tagsfolder_add_nested_folder).setVisible(false);
                }
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showBottomSheet", e);
        }

        menu.findItem(R.id.tagsfolder_empty_placeholder).setVisible(false);
        if (menu.findItem(R.id.tagsfolder_empty_placeholder2) != null) {
            menu.findItem(R.id.tagsfolder_empty_placeholder2).setVisible(false);
        }
        if (menu.findItem(R.id.tagsfolder_empty_placeholder3) != null) {
            menu.findItem(R.id.tagsfolder_empty_placeholder3).setVisible(false);
        }
        menu.findItem(R.id.tagsfolder_create_home_shortcut).setVisible(false);

        // Work folders cannot take apps; usage-ordered and untagged folders take neither apps nor
        // nested folders.
        switch (currentFolder.getTypeAsEnum()) {
            case WORK:
                menu.findItem(R.id.tagsfolder_add_app).setVisible(false);
                break;
            case MOST_USED:
            case LAST_USED:
            case LAST_USED_GAMES:
            case UNTAGGED:
                menu.findItem(R.id.tagsfolder_add_app).setVisible(false);
                menu.findItem(R.id.tagsfolder_add_nested_folder).setVisible(false);
                break;
            default:
                break;
        }

        BottomSheetMenuDialog bottomSheet =
                new BottomSheetBuilder(context, R.style.Theme_AppFS_BottomSheetDialog).
                        setMode(BottomSheetBuilder.MODE_GRID).
                        setMenu(menu).
                        expandOnStart(true).
                        setBackgroundColor(darkTheme ? folderSettings.getEffectiveBackground() : themeAttributes.defaultBackgroundSolid).
                        setTitleTextColor(darkTheme ? AppDbUtils.getContrastTextColor(folderSettings.backgroundColor) : themeAttributes.textColorPrimaryLight).
                        setIconTintColor(darkTheme ? (folderSettings.isDarkBackground() ? AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true) : folderSettings.titleBarColor) : themeAttributes.listMenuColorOverlay).
                        setItemTextColor(darkTheme ? AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true) : themeAttributes.textColorPrimary).
                        setItemClickListener(new BottomSheetItemClickListener() {
                            @Override
                            public void onBottomSheetItemClick(MenuItem menuItem) {
                                onToolbarItemClicked(menuItem.getItemId());
                            }

                        }).
                        createDialog();
        bottomSheet.setTitle(R.string.create);
        bottomSheet.show();
        bottomSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (folderHost != null) {
                    folderHost.onMenuCancelled();
                }
            }
        });
        if (folderHost != null) {
            folderHost.onMenuShown();
        }
    }

    /**
     * Returns true when the circle menu took the touch; always false without speed dial.
     */
    public boolean dispatchFolderTouch(FolderItems folderItem, MotionEvent event, boolean isCircleEnabled) {
        if (!isFeatureEnabled()) {
            return false;
        }
        // The menu is rebuilt for a new item only when it is hidden and reorder mode is off.
        if (folderItem != null && adapter != null && !adapter.isReorderMode() && circleMenu != null && !circleMenu.isShown()) {
            setupCircleMenu(folderItem);
        }
        // Touches go to the menu only when it is shown or the touch starts on an item, and never
        // while pendingAction is set or the adapter is reordering.
        if ((!pendingAction) && (adapter != null) && ((!adapter.isReorderMode()) & (adapter != null)) && isFeatureEnabled() && circleMenu != null && (circleMenu.isShown() || folderItem != null) && circleMenu.dispatchTouchEvent(event)) {
            return true;
        }
        return false;
    }

    /**
     * Passes the selected ids to the host with the action mode wrapped, so the host can end it
     * when done.
     */
    protected boolean handleActionItem(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.FS_top_nav_action_more_hide:
                activity.toggleHidden(adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_blacklist_app:
                activity.confirmBlacklist(adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_export_apk:
                activity.runActionWithPermission(adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_assign_a_tag:
                showTagDialog(true);
                return true;
            case R.id.FS_top_nav_action_more_remove_tag:
                activity.confirmRemoveTag(SearchFilters.currentTagFilter, adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_disable:
                activity.setSystemAppsEnabled(adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_reset_icons:
                activity.resetIcons(adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_refresh_folder_icon:
                activity.rebuildFolderIcons(adapter.getSelectedItems(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_toggle_gender:
                activity.toggleGames(adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_top_nav_action_favourite:
                activity.toggleFavorites(adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            // Each market item passes its own numeric origin code, and unknown passes -1.
            case R.id.FS_app_detail_market_google:
                activity.setOriginCodeForApps(1, adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_app_detail_market_amazon:
                activity.setOriginCodeForApps(2, adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_app_detail_market_samsung:
                activity.setOriginCodeForApps(3, adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_app_detail_market_fdroid:
                activity.setOriginCodeForApps(4, adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_app_detail_market_unknown:
                activity.setOriginCodeForApps(-1, adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                return true;
            case R.id.FS_top_nav_action_more_shortcut:
                // On Android O and later, when the launcher cannot pin shortcuts, only a warning
                // is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ShortcutManager shortcutManager = getContext2().getSystemService(ShortcutManager.class);
                    if (!shortcutManager.isRequestPinShortcutSupported()) {
                        NotificationHelper.showWarningMessage(getContext2(), null, R.string.cannot_create_shortcut);
                        return true;
                    }
                }
                // More than one selection on Oreo or later shows a warning, and creation is still
                // requested.
                if (AppUtils.isOreoOrLater() && adapter.getSelectedIds().size() > 1) {
                    NotificationHelper.showWarningMessage(getContext2(), null, R.string.cannot_create_batch_shortcut);
                }
                activity.createShortcuts(adapter.getSelectedIds(), true, new ActionModeWrapper(mode), null);
                break;
            // Select all and select none redraw the grid and refresh the buttons.
            case R.id.FS_top_nav_action_more_select_all:
                adapter.selectAll(currentFolder);
                adapter.notifyDataSetChanged();
                updateActionModeMenu(mode);
                return true;
            case R.id.FS_top_nav_action_more_select_none:
                adapter.clearItemSelection();
                adapter.notifyDataSetChanged();
                updateActionModeMenu(mode);
                return true;
            default:
                return false;
        }
        return false;
    }

    /**
     * The tag "MULTI_TAG" or "LIST" later routes the choice in onTagSelected.
     */
    public void showTagDialog(boolean includeFilters) {
        folderPicker = new TagChooserHelper(getContext2(), themeAttributes, this, includeFilters ? "MULTI_TAG" : "LIST");
        folderPicker.createDialog(DatabaseHelper.getAllTagsAndCount(app, false, PrefsManager.showCategoryCount));
        if (listener != null) {
            listener.onActionDone();
        }
    }

    protected void clearSelectionState() {
        adapter.resetSearchFlag();
    }

    /**
     * Removes the given items after confirmation; both buttons notify onDismiss2.
     */
    protected void showConfirmRemoveDialog(final List items) {
        String msg = context.getResources().getString(R.string.confirm_remove_items);
        AlertDialog.Builder builder = darkTheme ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeAttributes.dialogThemeRes);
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
            // With the sidebar active and overlay permission, the dialog uses an overlay window
            // type, TYPE_APPLICATION_OVERLAY from O on.
            if (darkTheme && isSidebarActive && PermissionHelper.isOverlayPermissionGranted(context)) {
                confirmDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showConfirmDeleteFolderItem", e);
        }
        // Only the darkTheme path calls onActionDone after showing.
        if (darkTheme) {
            AppDbUtils.tintDialogOnShow(confirmDialog, folderSettings.getEffectiveBackground(), true);
            confirmDialog.show();
            if (listener != null) {
                listener.onActionDone();
            }
        } else {
            confirmDialog.show();
            AppDbUtils.setDialogButtonsColor(confirmDialog, themeAttributes.textColorPrimary);
        }
    }

    /**
     * Clears the name and tag parts of the snapshot restored on resume.
     */
    public void closeFilters() {
        if (activeFilters != null) {
            activeFilters.clearNameAndTag();
        }
    }

    /**
     * Title and message depend on the item: an app in a tag folder gets the remove-tag message, an
     * app in an auto-sort folder the ignore-usage message.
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
        AlertDialog.Builder builder = darkTheme ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeAttributes.dialogThemeRes);

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_delete_folder, null);

        AlertDialog confirmDialog = builder
                .setView(dialogLayout)
                .setTitle(title)
                .setMessage(msgRes)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    DatabaseHelper.removeFromFolder(context, currentFolder, item);
                    AppSettings.notifyShouldRefreshFolder(this.context, currentFolder.getId(), instanceId);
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
                // For folders, the dialog states how many other references to that folder exist,
                // or that none do.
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

        if (darkTheme) {
            AppDbUtils.tintDialogOnShow(confirmDialog, folderSettings.getEffectiveBackground(), true);
            if (listener != null) {
                listener.onActionDone();
            }
            confirmDialog.show();
        } else {
            confirmDialog.show();
            AppDbUtils.setDialogButtonsColor(confirmDialog, themeAttributes.textColorPrimary);
        }
    }

    /**
     * In a darkTheme folder activity, double tap toggles full screen; otherwise both toolbars are
     * toggled.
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
        if(actionMode != null || (cab != null && cab.isActive())) {
            finishSortMode();
            return true;
        }
        if(selectionActionMode != null || (actionModeTertiary != null && actionModeTertiary.isActive())) {
            finishSelectMode();
            return true;
        }
        if(powerMenu != null && powerMenu.isShowing()) {
            powerMenu.dismiss();
            return true;
        }
        if((floatingToolbar != null && floatingToolbar.isShowing()) || (circleMenu != null && circleMenu.isOpened())) {
            if(circleMenu != null) {
                circleMenu.close();
            }

            // If hiding the floating toolbar throws, the press is reported as not handled.
            if(floatingToolbar != null) {
                try {
                    floatingToolbar.hide();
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
        // !PrefsManager.foldersInnerNavigation) || backStack.isEmpty(). With neither flag set, back is
        // not consumed even when the stack holds folders; an empty stack always returns false so
        // the caller handles the press.
        if(!closeAfterLaunch && !PrefsManager.foldersInnerNavigation || backStack.isEmpty()) {
            return false;
        }

        // openFolder replaces the content here, since this point is reached only with in-place
        // navigation, and nothing is pushed, so repeated presses walk back up the stack.
        openFolder(backStack.pop());
        return true;
    }

    /**
     * Stores a shortcut built from the settings entry, adds it to this folder, and notifies and
     * refreshes.
     */
    @Override
    public void onExistingShortcutPicked(SettingsShortcutRegistry.SettingsShortcutEntry entry, Object payload) {
        ShortcutIntent shortcutIntent = new ShortcutIntent(context, entry, currentFolder.getId());
        ShortcutIntent createdIntent = DatabaseHelper.createShortcutIntent(context, shortcutIntent);
        DatabaseHelper.createFolderItem(context, new FolderItems(currentFolder, createdIntent));
        AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
        refreshFolder();
        if(listener != null) {
            listener.onDismiss2();
        }
    }

    /**
     * Runs one item action; app-only actions stop with a toast when the item's app cannot be
     * found.
     */
    public void onItemMenuAction(int actionId, final FolderItems item) {
        if(item.getType() == FolderItems.ITEM_TYPE.APP.value || item.getType() == FolderItems.ITEM_TYPE.GENERIC.value) {
            selectedApp = DatabaseHelper.getInstalledAppInfo(activity, item.getOrigId());
        }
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
                uninstallApp(selectedApp, activity);
                break;
            case R.id.cab_restore:
                launchApkSpeedCommand(item.getOrigApp(context), activity);
                break;
            // The folder's automatic icon is rebuilt, every folder is notified and the grid is
            // rebuilt.
            case R.id.cab_refresh_icon:
                if(item.isFolder()){
                    item.getOrigFolderSafe(context).buildAndUpdateAutomaticIcon(context, true);
                    AppSettings.notifyShouldRefreshFolders(context);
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
                            // The icon is decoded from the item's icon file and tinted when the
                            // shortcut asks for it.
                            Bitmap icon = BitmapFactory.decodeFile(item.getIconPath());
                            if(shortcutIntent != null && shortcutIntent.shouldTintIcon()) {
                                icon = AppDbUtils.tintBitmap(icon, darkTheme ? themeAttributes.defaultToolbarBackground : themeAttributes.colorAccent);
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
                        // On O and later without pin support, a warning is shown instead.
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
                    onFolderUpdated(DatabaseHelper.getFolder(context, item.getOrigId()));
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

    /**
     * With folderUseSpeedDial the power menu opens at the view; otherwise the floating toolbar
     * opens with the item as payload and a drag starts at pos.
     */
    protected void showItemPopup(View v, FolderItems item, int pos) {
        if(PrefsManager.folderUseSpeedDial) {
            selectedItem = item;
            selectedPosition = pos;
            showMenuAt(item, v);
        } else {
            selectedItem = item;
            if (floatingToolbar != null) {
                Menu floatingToolbarMenu = buildItemMenu(item);

                floatingToolbar.setMenu(floatingToolbarMenu);
                floatingToolbar.setPayLoad(item);
                floatingToolbar.attachFab(v);
                if (darkTheme) {
                    floatingToolbar.setBackgroundColor(folderSettings.titleBarColor);
                }
                floatingToolbar.show();
                adapter.startDrag(pos);
            }
        }
    }

    /**
     * Returns the bottom toolbar; getTopToolbar returns the top one.
     */
    public Toolbar getToolbar() {
        return bottomToolbar;
    }

    public void onShortcutIntentChanged(ShortcutIntentIntf shortcutIntent) {
        AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
        refreshFolder();
    }

    /**
     * A null folder opens the editor to create a new folder; the result comes back through this
     * class's FolderEditListener methods.
     */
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
        AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
        refreshFolder();
        if(listener != null) {
            listener.onDismiss2();
        }
    }

    /**
     * The parameter shadows the field; on O and later with the widget preference, a pinned widget
     * is tried first and the dialog is used only if that request returns false.
     */
    protected void createHomeShortcut(Folders currentFolder) {
        JustInstalledApplication.trackPageView("/FolderActivity.createHomeShortcut");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PrefsManager.foldersShortcutUseWidgets && FolderShortcutCreateHelper.requestPinFolderWidget(context, currentFolder.getId())) {
            return ;
        }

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

    /**
     * The view toggle switches the view mode; other ids are add-menu actions, and unknown ids
     * return false.
     */
    public boolean onToolbarItemClicked(int id) {
        if (id != R.id.FS_up_toolbar_action_view) {
            switch (id) {

                case R.id.tagsfolder_add_shortcut:
                    JustInstalledApplication.trackPageView("/Folder.AddShortcut");
                    showAddShortcutDialog(null);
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
                    showAddLiveFolderDialog();
                    break;
                case R.id.tagsfolder_create_folder:
                    JustInstalledApplication.trackPageView("/Folder.CreateFolder");
                    showMenuHelper();
                    return true;
                case R.id.tagsfolder_add_contact:
                    JustInstalledApplication.trackPageView("/Folder.AddContact");
                    showAddContactDialog(null);
                    break;

                case R.id.tagsfolder_create_home_shortcut:
                    JustInstalledApplication.trackPageView("/Folder.CreateHomeShortcut");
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

    /**
     * Opens the editor for an existing folder in the current colours.
     */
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

    /**
     * In all-apps, all-games and unsortable folders the add-apps entry is disabled and its icon
     * drawn at alpha 130 of 255; mutate keeps that alpha on this drawable's own state.
     */
    public void disableAddAppsIfRestricted(Menu menu) {
        if ((currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.ALL_APPS || currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.ALL_GAMES ||
                !currentFolder.isSortable())
            ) {
            if (menu.findItem(R.id.tagsfolder_add_app) != null) {
                menu.findItem(R.id.tagsfolder_add_app).setEnabled(false);
                menu.findItem(R.id.tagsfolder_add_app).getIcon().mutate().setAlpha(130);
            }
        }
    }

    /**
     * Opens the shortcut editor; results come back through onShortcutUpdated or
     * onShortcutIntentChanged.
     */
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

    public FloatingActionButton getFlattenFolderFab() {
        return flattenFolderFab;
    }

    /**
     * When darkTheme is false, the custom title is removed and the normal title restored; then
     * filters are saved, receivers unregistered and, in darkTheme, list state saved.
     */
    public void pauseFolder() {
        if (activity!=null && !darkTheme) {
            toolbar.removeView(toolbar.findViewById(R.id.fs_action_title_folders_id));
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            if (drawerToggle != null && !actionBarHidden) drawerToggle.setDrawerIndicatorEnabled(true);
        }
        dismissModalWait();
        activeFilters = SearchFilters.currentSnapshot();
        unregisterReceivers();
        try {
            if (darkTheme) {
                if (recyclerView!=null && !PrefsManager.skipLayoutSave) listState = (recyclerView.getLayoutManager()).onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in pause", ex);
        }
    }

    /**
     * Shows the usage-access request; a cancel shows a toast, and with closeAfterLaunch the
     * sidebar is hidden while it is open.
     */
    public void showEnableUsageStatsDialog() {
        Dialog x = SettingsActions.showUsageAccessDialog(activity, null, null);
        x.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(app, R.string.permission_access_stats_denied_msg, Toast.LENGTH_SHORT).show();
                if (isCloseAfterLaunch()) SidebarOverlayService.toggleSlimSidebar(true);
            }
        });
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
        lastActionTime = System.currentTimeMillis();
    }

    public FloatingActionButton getAddFab() {
        return searchFab;
    }

    @Override
    public void onKeyboardChanged() {

    }

    public Folders getFolder() {
        return currentFolder;
    }

    /**
     * The current folder is always excluded; a single folder item also excludes itself so it
     * cannot be moved into itself.
     */
    protected void moveFolderItem(boolean isMulti) {
        JustInstalledApplication.trackPageView("/Folder.MoveFolderItem");
        customFolderDialog = new FolderChooserDialog(context, themeAttributes, this, isMulti?"MULTI_MOVE":null);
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

    /**
     * Drags start only in reorder mode.
     */
    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        if (adapter.isReorderMode()) {
            itemTouchHelper.startDrag(viewHolder);
        }

    }

    /**
     * Reloads preferences and settings, then picks sortType: from search it comes from the global
     * filters; most-used folders are forced to MOSTUSED and last-used ones to LASTUSED.
     */
    protected FolderSettings loadFolderSettings() {
        PrefsManager.reloadPreferences(context);
        folderSettings = FolderSettings.loadFolderSettings(context, themeAttributes, currentFolder.getId());
        if (fromSearch) {
            sortType = JustInstalledApplication.getSearchFilters().sortOrder;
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
    public void onReset() {
        if (listener!=null) listener.onDismiss2();
    }

    public Toolbar getTopToolbar() {
        return toolbar;
    }

    /**
     * Replaces the theme before loading when one is given.
     */
    protected FolderSettings loadSettingsWithTheme(ThemeUtils.ThemeAttributes themeAttributes) {
        if (themeAttributes != null) {
            setThemeAttributes2(themeAttributes);
        }
        folderSettings = loadFolderSettings();
        return folderSettings;
    }

    /**
     * Adds the picked shortcut to this folder, then notifies and refreshes.
     */
    @Override
    public void onShortcutIntentPicked(ShortcutIntent item, Object extra) {
        DatabaseHelper.createFolderItem(context, new FolderItems(currentFolder, item));
        AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
        refreshFolder();
        if (listener!=null) listener.onDismiss2();
    }

    /**
     * Falls back to 100 when there are no settings.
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

    /**
     * "LIST" tags selectedItem's app; "MULTI_TAG" tags the selection in the background; anything
     * else turns this folder into one for that tag.
     */
    @Override
    public void onTagSelected(PersonalTags item, Object extra) {
        try {
            if (extra != null && AppUtils.equalsObject("LIST", extra)) {
                InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, selectedItem.getOrigId());
                if (appInfo != null && selectedItem.getTypeAsEnum() == FolderItems.ITEM_TYPE.APP) {
                    DatabaseHelper.createInstalledAppTag(context, appInfo, item);
                    refreshFolder();
                    AppSettings.notifyAppChanged(context, appInfo);
                }
                // The two early returns skip onDismiss2, which only the last path and the error
                // path reach.
                return;
            }
            if (extra != null && "MULTI_TAG".equals(extra)) {
                tagAppsInBackground(adapter.getSelectedItems(), item);
                return;
            }
            Folders.convertAndAddTag(context, currentFolder, item);
            AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
            refreshFolder();
        } catch (SQLException e) {
            Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in onTagSelected", e);
        }

        if (listener!=null) listener.onDismiss2();
    }

    public int getIconHeight() {
        if (folderSettings != null)
            return darkTheme?folderSettings.zoom:folderSettings.zoomDrawer;
        else return 100;
    }

    /**
     * Reuses the adapter unless the folder changed or restoreLayout is set, in which case
     * initAdapter builds a new one.
     */
    public void refreshAppList(boolean restoreLayout) {
        Log.d(LogTags.TAG, String.format("FolderDelegate.refreshAppList: "));
        if (adapter != null && !folderChanged && !restoreLayout) {
            adapter.setDisplayOptions(folderSettings);
            // Subfolder search includes nested items only while a search is active in edit mode;
            // otherwise flattenContent decides.
            if (PrefsManager.foldersSearchSubfolders && searchFilters != null && searchFilters.searchActive && editMode) {
                adapter.setRecursive(true);
                updateFlattenIcons(true);
            } else {
                adapter.setRecursive(folderSettings.flattenContent);
            }
            // Reattaching also creates a new ItemTouchHelper for the grid.
            setupAdapter(adapter);
            adapter.setSortFilter(sortType);
            adapter.setSearchFilters(searchFilters);
            // No reload while reordering, so the dragged order on screen stays.
            if (!adapter.isReorderMode()) adapter.refresh(this);
        } else {
            initAdapter();
        }
        applyColumnLayout(false);
        folderChanged = false;

    }

    /**
     * Shows the floating keyboard when it is enabled and present; otherwise soft-keyboard search
     * opens 50 ms later.
     */
    public void scheduleKeyboardShow() {
        keyboardShown = false;
        isPendingRefresh = false;
        if (PrefsManager.useFloatingKeyboard && floatingKeyboard != null) {
            positionKeyboard();
            if (darkTheme)
                floatingKeyboard.setAlpha(1f);
            floatingKeyboard.show2();
            isPendingRefresh = true;
        } else {
            recyclerView.postDelayed(() ->
                    enterSearchMode(), 50);
        }
    }

    /**
     * Long clicks on floating toolbar items do nothing.
     */
    public void onMenuItemPicked(MenuItem item, Object extra) {

    }

    /**
     * Floating toolbar clicks carry the folder item the toolbar was opened for as its payload.
     */
    @Override
    public void onItemClick(MenuItem item) {
        onItemMenuSelected(item, floatingToolbar.getPayLoad());
    }

    @Override
    public void onItemLongClick(MenuItem item) {
        onMenuItemPicked(item, floatingToolbar.getPayLoad());
    }

    /**
     * Hides the flatten control and four bottom toolbar buttons while an action mode is open.
     */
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
        if (adapter!=null) adapter.notifyDataSetChanged();
    }

    /**
     * Without speed dial the item popup opens; with it the app or shortcut is prepared for the
     * circle menu, and folders need nothing here; it always consumes the press.
     */
    @Override
    public boolean onItemLongClick(View view, FolderItems itemInfo, int position) {
        Log.d(LogTags.TAG, String.format("FragFolders.onItemLongClicked: %s, %d", itemInfo.getLabel(), position));
        if (!isFeatureEnabled()) {
            showItemPopup(view, itemInfo, position);
            return true;
        }

        selectedItem = itemInfo;
        selectedPosition = position;
        if (itemInfo.getType() == FolderItems.ITEM_TYPE.APP.value || itemInfo.getType() == FolderItems.ITEM_TYPE.GENERIC.value) {
            InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(activity, itemInfo.getOrigId());
            // A missing app record shows a toast and rebuilds the list.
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

    /**
     * Hides the floating keyboard, which must exist, and closes soft-keyboard search.
     */
    public void hideKeyboard() {
        floatingKeyboard.hide();
        isPendingRefresh = false;
        exitSearchMode();
    }

    /**
     * The keyboard is attached to the workspace of the current presentation and reloaded; its
     * saved position is restored after the next layout pass.
     */
    public void positionKeyboard() {
        if (floatingKeyboard != null) {
            if (darkTheme) {
                floatingKeyboard.setParentWorkspace(activity.findViewById(R.id.externalContainer));
            } else {
                floatingKeyboard.setParentWorkspace(activity.findViewById(R.id.layMainContent));
            }
            floatingKeyboard.reloadKeyboard(context, themeAttributes.darkTheme);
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

    /**
     * Starts multi-select and marks the pressed item 200 ms later through reselectItem.
     */
    protected void beginSelection(FolderItems item) {
        adapter.setSelectionModeFlag(true);
        if (darkTheme) {
            startActionMode(item);
            // In darkTheme the buttons are hidden in a later message on the main thread.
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

    /**
     * Unlike loadFolderSettings, preferences are not reloaded and sortType is left as it is.
     */
    public void reloadFolderSettings() {
        folderSettings = FolderSettings.loadFolderSettings(context, themeAttributes, currentFolder.getId());
    }

    /**
     * Starts the toolbar selection mode and hides search and folder controls.
     */
    protected void startActionMode(FolderItems item) {
        selectionActionMode = toolbar.startActionMode(actionModeCallback);
        searchFab.setVisibility(View.GONE);
        cancelSearchFab.setVisibility(View.GONE);
        hideFolderControls();
    }

    /**
     * The query is upper-cased, so "ab" becomes "AB"; the label search is used only with a T9
     * floating keyboard while soft-keyboard search is off.
     */
    @Override
    public void onTextCommitted(CharSequence text) {
        String query = text != null?text.toString().toUpperCase():null;
        applySearchQuery(query, floatingKeyboard.usesT9() && !keyboardShown, false);
    }

    /**
     * appChangedReceiver is registered twice, once per action.
     */
    protected void registerReceivers() {
        LocalBroadcastManager.getInstance(context).registerReceiver(appChangedReceiver, new IntentFilter("MOBEE_APP_CHANGED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(appChangedReceiver, new IntentFilter("MOBEE_NEED_REFRESH"));
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("MOBEE_NEED_REFRESH_FOLDERID"));
    }

    /**
     * Manual sorting is refused while flattened; otherwise sort mode starts after 100 ms.
     */
    protected void sortManually() {
        if (folderSettings.flattenContent) {
            Toast.makeText(context, R.string.manual_sorting_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            scheduleDelayedRefresh(null);
        }
    }

    /**
     * Without speed dial, a down touch while the floating toolbar shows only hides it.
     */
    @Override
    public boolean onItemTouch(FolderItems itemInfo, MotionEvent ev) {
        if (!isFeatureEnabled() && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (floatingToolbar != null && floatingToolbar.isShowing()) {
                floatingToolbar.hide();
                return true;
            }
        }

        return dispatchFolderTouch(itemInfo, ev, false);
    }

    /**
     * Runs after the first layout and after each view switch: measures the window, creates the
     * circle menu, sets column widths and finds the keyboard.
     */
    protected void initLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        Rect rect = new Rect();

        if (activity!=null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

            try {
                // The action bar height is taken off the top of the visible frame.
                if (activity.getSupportActionBar()!=null) rect.top += activity.getSupportActionBar().getHeight();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in initLayout", e);
            }

            // The circle menu depends on drawerUseSpeedDial here in both presentations.
            if (PrefsManager.drawerUseSpeedDial) createCircleMenu(rect, metrics);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setVIEWAs(folderSettings.viewAs);
        // In detail view the column width is the visible frame's width; icon view uses the grid
        // dimension and the zoom settings.
        if (folderSettings.viewAs == ViewMode.DETAIL) {
            recyclerView.setColumnWidth(rect.width());
        } else {
            recyclerView.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.app_icon_grid_width));
            applyColumnLayout(true);
        }

        floatingKeyboard = (FloatingKeyboard)activity.findViewById(R.id.floatingKeyboard);
        if (darkTheme) {
            floatingKeyboard.reloadKeyboard(activity, true);
        }

        // A pending start-in-search opens search once the keyboard exists; otherwise search is
        // closed.
        if (isLocked) {
            isLocked = false;

            floatingKeyboard.post(() -> showFavoritesOnly());
        } else {
            hideKeyboard();
        }
    }

    /**
     * Clears the name and text queries but keeps searchActive; keepSearch skips the reload.
     */
    public void resetSearch(boolean keepSearch) {
        if (searchFilters==null) searchFilters = SearchFilters.currentSnapshot();
        searchFilters.nameQuery = null;
        searchFilters.textQuery = null;
        if (floatingKeyboard !=null) floatingKeyboard.clearText();
        if (!keepSearch) refreshAppList(false);
    }

    /**
     * The event is not used; sort mode starts 100 ms later on the main thread.
     */
    protected void scheduleDelayedRefresh(MotionEvent e) {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                enterSelectionMode();
            }
        }, 100);
    }

    @Override
    public void onItemDoubleTap(FolderItems fi) {
        navigateBack();
    }

    public boolean isSearchActive() {
        return searchFilters!=null && searchFilters.searchActive;
    }

    /**
     * Same rule as updateItemCount: shown when there are nested folders or flattening is on.
     */
    public void updateNestedFolderState() {
        if (currentFolder!=null && (currentFolder.hasNestedFolders() || folderSettings.flattenContent)) {
            setFlattenVisible(true);
        } else {
            setFlattenVisible(false);
        }
    }

    /**
     * Starts sort mode with item animation turned on: darkTheme uses the cab helper, otherwise a
     * toolbar action mode, both posted to the main thread.
     */
    protected void enterSelectionMode() {
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (darkTheme) {
            cab.setBackgroundColor(folderSettings.titleBarColor);
            cab.setMenu(R.menu.folder_sort_cab);
            cab.setCloseDrawableRes(R.drawable.icon_toolbar_undo);
            final Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    cab.start(cabCallback);

                    searchFab.setVisibility(View.GONE);
                    cancelSearchFab.setVisibility(View.GONE);
                    setFlattenVisible(false);

                    if (activity!=null && activity instanceof FolderActivity) {
                        ((FolderActivity)activity).showToolbarFrameOnly();
                    }
                }
            });
        } else {
            final Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    actionMode = toolbar.startActionMode(sortActionModeCallback);

                    searchFab.setVisibility(View.GONE);
                    cancelSearchFab.setVisibility(View.GONE);
                    hideFolderControls();
                }
            });
        }
    }

    @Override
    public void onCollapse(FloatingKeyboard floatingKeyboard) {

    }

    @Override
    public void onExpand() {

    }

    /**
     * True while flattening is on.
     */
    public boolean isSpecialFolderSet() {
        return folderSettings !=null && folderSettings.flattenContent;
    }

    /**
     * Resume path: reloads settings, registers receivers, rebuilds the bars, restores filters,
     * reloads the folder and restores list state.
     */
    public void updateToolbarState() {
        loadFolderSettings();
        registerReceivers();
        setupActionBar();

        if (darkTheme) {
            // A dark folder background gets light grey tinted buttons at FolderActivity.fabsAlpha;
            // otherwise buttons are untinted at 0.6 alpha.
            if (folderSettings.isDarkBackground()) {
                backgroundImage.setColorFilter(Color.LTGRAY);
                backgroundImage.setAlpha(0.97f);
                ((FloatingActionButton)addItemButton).setColorFilter(Color.LTGRAY);
                addItemButton.setAlpha(FolderActivity.fabsAlpha);
                searchFab.setColorFilter(Color.LTGRAY);
                searchFab.setAlpha(FolderActivity.fabsAlpha);
                cancelSearchFab.setColorFilter(Color.LTGRAY);
                cancelSearchFab.setAlpha(FolderActivity.fabsAlpha);
                if (flattenFolderFab != null) {
                    flattenFolderFab.setColorFilter(Color.LTGRAY);
                    flattenFolderFab.setAlpha(FolderActivity.fabsAlpha);
                }
                if (fabFourth!=null) fabFourth.setAlpha(isSearchActive() ? 1f : 0.35f);
            } else {
                backgroundImage.setAlpha(0.97f);
                ((FloatingActionButton)addItemButton).setColorFilter(null);
                addItemButton.setAlpha(0.6f);
                searchFab.setColorFilter(null);
                searchFab.setAlpha(0.6f);
                cancelSearchFab.setColorFilter(null);
                cancelSearchFab.setAlpha(0.6f);
                if (flattenFolderFab != null) {
                    flattenFolderFab.setColorFilter(null);
                    flattenFolderFab.setAlpha(0.6f);
                }
            }
        } else {
            updateSearchButtons();
        }

        if (activeFilters!=null) {
            SearchFilters.restore(activeFilters);
        }

        if (powerMenu!=null && powerMenu.isShowing()) powerMenu.dismiss();

        refreshFolder();

        if (currentFolder!=null && currentFolder.requiresUsageStats()) {
            if (!PermissionHelper.hasUsageStatsPermission(context)) {
                // The usage-access request shows only when at least 20 seconds have passed since
                // the last one.
                if (System.currentTimeMillis()-lastActionTime > 20*1000) {
                    showEnableUsageStatsDialog();
                }
            }
        }

        // Without the floating keyboard yet, isLocked defers opening search to initLayout.
        if (folderSettings!=null && folderSettings.startInSearchMode) {
            if (floatingKeyboard !=null) {
                setEditMode(true);
            } else {
                isLocked = true;
            }
        }

        try {
            if (darkTheme && !PrefsManager.closeFolderAfterRun) {
                if (recyclerView!=null && listState!=null) recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in resume", e);
        }
    }

    /**
     * Attaches the adapter and binds a new touch helper built on it.
     */
    protected void setupAdapter(RecyclerFolderGridAdapter adapter) {
        recyclerView.setAdapter(adapter);
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Adds the new folder to this one; a folder with an automatic icon gets its own refresh notice
     * as well.
     */
    @Override
    public void onFolderCreated(Folders result) {
        FolderItems fi = new FolderItems(currentFolder, result);
        DatabaseHelper.createFolderItem(context, fi);

        if (result.isAutomaticIcon(context)) {
            AppSettings.notifyShouldRefreshFolder(context, result.getId(), instanceId);
        }
        AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);

        refreshFolder();
        if (listener!=null) listener.onDismiss2();
    }

    public boolean isCloseAfterLaunch() {
        return closeAfterLaunch;
    }

    /**
     * Saves the view mode, reloads settings, and forces a new adapter and a new layout.
     */
    protected void switchToDetailView() {
        FolderSettings.saveViewAs(context, ViewMode.DETAIL, currentFolder.getId());
        loadFolderSettings();

        updateViewAsIcon();

        folderChanged = true;
        initLayout();
        refreshFolder();
    }

    protected boolean hasHardwareKeyboard() {
        return appResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }

    /**
     * Key is "NF2_PR_", folder id and key, so folder 7 with "_ZOOM" saves "NF2_PR_7_ZOOM"; the
     * returned settings are not reloaded.
     */
    public FolderSettings saveFolderPreference(String key, Object value) {
        if (currentFolder!=null) {
            PrefsManager.saveInternalPref(context, "NF2_PR_" + currentFolder.getId() + key, value);
        }
        return folderSettings;
    }

    protected void switchToIconsView() {
        FolderSettings.saveViewAs(context, ViewMode.ICONS, currentFolder.getId());
        loadFolderSettings();

        updateViewAsIcon();

        folderChanged = true;
        initLayout();
        refreshFolder();
    }

    /**
     * Also used by revive to add the folder back into this one.
     */
    @Override
    public void onFolderUpdated(Folders folder) {
        FolderItems fi = new FolderItems(currentFolder, folder);
        DatabaseHelper.createFolderItem(context, fi);

        AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);

        refreshFolder();
        if (listener!=null) listener.onDismiss2();
    }

    public boolean isDetailView() {
        return recyclerView!=null && recyclerView.getVIEWAs() == ViewMode.DETAIL;
    }

    /**
     * Attaches with the action bar shown.
     */
    public void attachToHost(JinaBaseActivity hostActivity, androidx.appcompat.app.ActionBarDrawerToggle drawerToggle) {
        attachHostWithOptions(hostActivity, drawerToggle, false);
    }

    /**
     * The grid does not scroll while the circle menu is shown.
     */
    @Override
    public boolean isScrollAllowed() {
        return circleMenu==null || !circleMenu.isShown();
    }

    /**
     * Binds the host, picks up its optional listeners, creates the darkTheme cab helpers and then
     * runs initViews, which needs all of these.
     */
    public void attachHostWithOptions(JinaBaseActivity hostActivity, androidx.appcompat.app.ActionBarDrawerToggle drawerToggle, boolean actionBarHidden) {
        activity = hostActivity;
        this.drawerToggle = drawerToggle;
        this.actionBarHidden = actionBarHidden;

        app = (JustInstalledApplication)hostActivity.getApplication();

        if (hostActivity instanceof FolderActionListener) {
            this.folderHost = (FolderActionListener)activity;
        }
        if (hostActivity instanceof ActionDoneListener) {
            listener = (ActionDoneListener)activity;
        }

        AppBarBuilder overlayPresenter = new AppBarBuilder(activity);
        overlayPresenter.setStatusTintEnabled(true);
        overlayPresenter.setNavigationTintEnabled(true);
        overlayPresenter.setTintColor(Color.parseColor("#20000000"));  //semi-transparent background
        overlayPresenter.setTintAlpha(150);

        app = (JustInstalledApplication) activity.getApplication();
        if (darkTheme) {
            // Both helpers are built on the same cab_stub view.
            this.cab = new ActionModeHelper(activity, R.id.cab_stub);

            this.actionModeTertiary = new ActionModeHelper(activity, R.id.cab_stub);
        }

        initViews();
    }

    /**
     * Basic shortcut types are stored as a new folder record added to this folder; others are
     * stored as a shortcut, with the picked icon saved when there is one.
     */
    @Override
    public void onIntentPicked(Intent shortcutIntent, Object data) {
        ShortcutIntent shortcut = new ShortcutIntent(context, shortcutIntent, currentFolder.getId());
        if (shortcut.getType().isBasic()) {
            Folders folders = new Folders();
            folders.setFolderIconPath(shortcut.getShortcutIconPath());
            folders.setType(shortcut.getType().code);
            if (shortcutIntent.hasExtra("AUX_KEY")) {
                folders.setAuxKey(shortcutIntent.getIntExtra("AUX_KEY", 0));
            }
            folders.setFolderLabel(shortcut.getShortcutName());

            Folders result = DatabaseHelper.createFolder(context, folders);
            FolderItems fi = new FolderItems(currentFolder, result);
            DatabaseHelper.createFolderItem(context, fi);
        } else {
            if (data!=null && data instanceof PickerItems.IconLabel) {
                Bitmap bmp = ((PickerItems.IconLabel) data).icon;
                if (bmp!=null) shortcut.saveIconToFile(context, bmp);
            }

            shortcut = DatabaseHelper.createShortcutIntent(context, shortcut);
            FolderItems fi = new FolderItems(currentFolder, shortcut);
            DatabaseHelper.createFolderItem(context, fi);
        }

        // "DONT_REFRESH" skips the refresh and "EDIT_AFTER" opens the editor instead of
        // dismissing; both are compared through data's toString.
        if (data==null || "DONT_REFRESH".compareTo(data.toString())!=0) {
            AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
            refreshFolder();
        }
        if (data!=null && "EDIT_AFTER".compareTo(data.toString())==0) {
            editShortcutIntent(shortcut);
        } else {
            if (listener != null) listener.onDismiss2();
        }
    }

    /**
     * The folder must not be null; folderChanged is set only when both ids are known and differ,
     * so 5 to 9 rebuilds the adapter and 5 to 5 reuses it.
     */
    public void setCurrentFolder(Folders folder) {
        if (currentFolder!=null && currentFolder.getId()!=null && folder.getId()!=null && currentFolder.getId().compareTo(folder.getId())!=0) folderChanged = true;

        currentFolder = folder;

        loadFolderSettings();
        if (currentFolder != null && (closeAfterLaunch || PrefsManager.foldersInnerNavigation)) updateViewAsIcon();

        refreshFolder();
    }

    /**
     * Sets searchActive, which the favourites-only buttons toggle, and reloads with the current
     * filters.
     */
    public void applySearchFilters(boolean activeSearch) {
        if (searchFilters==null) searchFilters = SearchFilters.currentSnapshot();
        searchFilters.fromLongPress = searchFromLongPress;
        searchFilters.searchActive = activeSearch;
        adapter.setRecursive(folderSettings.flattenContent);
        adapter.setSearchFilters(searchFilters);
        adapter.refreshInternal(this, null);
        updateFavouriteAlpha();
    }

    /**
     * Resolves the app for app and generic items and runs the action.
     */
    public void onItemMenuSelected(MenuItem item, Object folderItemsObj) {
        FolderItems folderItems = (FolderItems)folderItemsObj;
        if (folderItems.getType() != FolderItems.ITEM_TYPE.APP.value) {
            if (folderItems.getType() == FolderItems.ITEM_TYPE.GENERIC.value ||
                    folderItems.getType() == FolderItems.ITEM_TYPE.GENERIC.value) {
                selectedApp = DatabaseHelper.getInstalledAppInfo(activity, folderItems.getOrigId());
            }
        } else {
            selectedApp = DatabaseHelper.getInstalledAppInfo(activity, folderItems.getOrigId());
        }

        onItemMenuAction(item.getItemId(), folderItems);
    }

    public void setCloseAfterLaunch(boolean b) {
        closeAfterLaunch = b;
    }

    /**
     * Sets the flag that turns on the sidebar handling.
     */
    public void setNestedMode(boolean b) {
        isSidebarActive = b;
    }

    /**
     * When either toolbar is shown both are hidden, otherwise both are shown; no effect in
     * darkTheme.
     */
    protected void toggleToolbars() {
        if (darkTheme) return;

        if (bottomToolbar.isShown() || toolbar.isShown()) {
            bottomToolbar.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        } else {
            bottomToolbar.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    protected void unregisterReceivers() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(appChangedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
    }

    /**
     * Launches the item: apps through launchAppWithOptions, shortcuts by intent, folders through
     * openFolder; any exception shows a generic error.
     */
    @Override
    public void onItemClick2(View v, FolderItems folderItems, int pos) {
        Log.d(LogTags.TAG, String.format("FragFolders.onItemClicked: %s, %d", folderItems.getLabel(), pos)); //$NON-NLS-1$

        try {
            boolean newTaskGlobalFlag = darkTheme && PrefsManager.closeFolderAfterRun;

            switch (folderItems.getTypeAsEnum()) {
                case APP:
                case GENERIC:
                    InstalledAppInfo installedAppInfo = DatabaseHelper.getInstalledAppInfo(activity, folderItems.getOrigId());
                    if (installedAppInfo != null) {
                        // Opening this package from the sidebar forces a new task.
                        if (AppUtils.safeEquals(context.getPackageName(), installedAppInfo.getPackageName()) && isSidebarActive) {
                            newTaskGlobalFlag = true;
                        }

                        AppSettings.launchAppWithOptions(activity, installedAppInfo, newTaskGlobalFlag, false);

                        // After a launch: optionally clear search, announce the launch, close all
                        // folders in darkTheme, or move the drawer task back.
                        if (editMode && PrefsManager.clearSearchAfterRun)
                            resetSearch(false);
                        if (closeAfterLaunch) broadcastItemLaunched();

                        if (darkTheme && PrefsManager.closeFolderAfterRun) {
                            Intent i = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        }
                        if (!darkTheme && PrefsManager.closeDrawerAfterRun && JinaMainActivity.getInstance()!=null) {
                            JinaMainActivity.getInstance().moveTaskToBack(true);
                        }

                    } else {
                        Toast.makeText(context, R.string.item_problem, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case SHORTCUT:
                    Intent shortcutIntent = folderItems.getIntent(activity);
                    // CLEAR_TOP is dropped; a launcher activity started in a new task or from the
                    // sidebar also gets FLAG_ACTIVITY_TASK_ON_HOME.
                    shortcutIntent.setFlags(shortcutIntent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (newTaskGlobalFlag || isSidebarActive) {
                        if (AppSettings.isLauncherActivity(shortcutIntent.getComponent())) {
                            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        }
                    }
                    shortcutIntent.putExtra("ANIMATE", true);
                    shortcutIntent.putExtra("NESTED_FOLDER", true);
                    try {
                        // Call intents go to a specific companion dialer package when it is
                        // installed, otherwise to ACTION_DIAL with the same data, adding NEW_TASK
                        // when the context is not an activity.
                        if (shortcutIntent.getAction() != null && (AppUtils.safeEquals("android.intent.action.CALL_PRIVILEGED", shortcutIntent.getAction()) || AppUtils.safeEquals(Intent.ACTION_CALL, shortcutIntent.getAction()))) {
                            if (AppListManager.isPackageInstalled(context, "com.dalrovo.android.jdirectdial")) {
                                Intent i = new Intent("com.dalrovo.android.jdirectdial.JDialer.DIAL");
                                i.putExtra("ORIG_INTENT", shortcutIntent);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            } else {
                                Intent i = new Intent(Intent.ACTION_DIAL, shortcutIntent.getData());
                                if (!(context instanceof Activity)) {
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                context.startActivity(i);
                            }
                        } else {
                            try {
                                activity.startActivity(shortcutIntent);
                            } catch (Exception ex) {
                                Log.d(LogTags.TAG, "URI Exposed");
                                // On N and later a failed start turns off the file URI exposure
                                // check by reflection and tries again; older versions pass the
                                // error to the outer catch.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                    m.invoke(null);
                                    context.startActivity(shortcutIntent);
                                } else {
                                    throw ex;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onItemClicked", e); //$NON-NLS-1$
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    if (editMode && PrefsManager.clearSearchAfterRun) resetSearch(false);
                    if (closeAfterLaunch) broadcastItemLaunched();
                    if (darkTheme && PrefsManager.closeFolderAfterRun) {
                        Intent i = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }

                    if (!darkTheme && PrefsManager.closeDrawerAfterRun && JinaMainActivity.getInstance()!=null) {
                        JinaMainActivity.getInstance().moveTaskToBack(true);
                    }

                    break;

                case FOLDER:
                    // With in-place navigation, the current id is pushed so back can return to it.
                    if (darkTheme && (closeAfterLaunch || PrefsManager.foldersInnerNavigation)) backStack.push(currentFolder.getId());
                    openFolder(folderItems.getOrigId());

                    break;

                case LIVE_FOLDER:
                    if (darkTheme && (closeAfterLaunch || PrefsManager.foldersInnerNavigation)) backStack.push(currentFolder.getId());
                    openFolder(folderItems.getOrigId());
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in onItemClick", e); //$NON-NLS-1$
        }
    }

    /**
     * Opening resets queries but keeps searchActive and clears the keyboard text; closing clears
     * text and queries, reloads and hides the keyboard.
     */
    public void setEditMode(boolean editMode) {
        if (editMode && !this.editMode) {
            resetSearch(true);

            floatingKeyboard.clearText();
        }

        this.editMode = editMode;
        updateSearchButtons();

        if (this.editMode) {
            scheduleKeyboardShow();
            addItemButton.setVisibility(View.GONE);
            if (!darkTheme) {
                bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.GONE);
            }
        } else {
            floatingKeyboard.clearText();
            searchFromLongPress = false;

            resetSearch(false);

            hideKeyboard();
            addItemButton.setVisibility(View.VISIBLE);

            // Create-shortcut comes back only in the root folder when flattening is off.
            if (!darkTheme && currentFolder!=null && currentFolder.isRoot() && !isSpecialFolderSet()) {
                bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the adapter's item count when the views and adapter exist.
     */
    public void updateAppCount() {
        try {
            if (appCountView!=null && recyclerView!=null && adapter!=null) appCountView.setText(String.valueOf(this.adapter.getItemCount()));
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in updateAppsCnt", e);
        }
    }

    /**
     * The count is posted to the grid's queue before the label changes.
     */
    @Override
    public void onContentLoaded(List adapterItems) {
        final int count = adapterItems.size();
        Log.d(LogTags.TAG, String.format("FolderDelegate.onListLoaded: %d", count));
        if (appCountView != null && recyclerView != null) {
            recyclerView.post(() -> {
                updateItemCount(count);
            });
        }
        if (pendingRefresh) {
            pendingRefresh = false;
            enterSelectionMode();
            if  (adapter != null)
                adapter.initPositions();
        }
    }

    /**
     * Stores the value in zoom or zoomDrawer, saves it and reapplies the layout.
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
     * Stores the value in zoomLabels or zoomLabelDrawer, saves it and reapplies the layout.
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

    /**
     * Acts only when value is a Folders; each picked app is added, tagged, favourited or marked as
     * game or app by this folder's type, and other types change nothing.
     */
    @Override
    public void onItemsUpdated(final List items, Object value) {
        if (value instanceof Folders) {
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] objects) {
                    for (InstalledAppInfo item : (List<InstalledAppInfo>) items) {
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
                    AppSettings.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
                    if (listener != null)
                        listener.onDismiss2();

                    // The reload waits 200 ms after the notice and dismissal.
                    new Handler().postDelayed(() -> {
                        refreshFolder();
                    }, 200);
                }
            }.execute();
        }
    }

    /**
     * Sets the bottom toolbar for root, reorder and nested states; from search it is hidden.
     */
    protected void updateBottomToolbar() {
        if (bottomToolbar != null) {
            if (fromSearch) {
                bottomToolbar.setVisibility(View.GONE);
            } else {
                // Root or reorder mode shows the drawer opener and create-shortcut; other folders
                // show back and go-to-root.
                if (currentFolder.isRoot() || fromSearch || (adapter != null && adapter.isReorderMode())) {
                    bottomToolbar.findViewById(R.id.layRootFolder).setVisibility(View.VISIBLE);
                    bottomToolbar.findViewById(R.id.openDrawer).setVisibility(View.VISIBLE);
                    bottomToolbar.findViewById(R.id.openDrawer).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null && activity instanceof JinaMainActivity) {
                                ((JinaMainActivity) activity).showAppListFragment(false, true);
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

            // Flatten taps are ignored while search is open.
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

            // Create-shortcut is hidden in reorder or selection mode.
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
                                ((JinaMainActivity) activity).openDrawer();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The favourites control is fully opaque while the filter is active and at 0.35 alpha
     * otherwise.
     */
    protected void updateFavouriteAlpha() {
        if (darkTheme && fabFourth != null) {
            fabFourth.setAlpha(isSearchActive() ? 1f : 0.35f);
        } else {
            bottomToolbar.findViewById(R.id.imgBottomToolbarFavOnly).setAlpha(isSearchActive() ? 1f : 0.35f);
        }
    }

    /**
     * Closing the floating keyboard closes search.
     */
    @Override
    public void onHide() {
        setEditMode(false);
    }

    /**
     * A label search stores textQuery and clears nameQuery, the reverse otherwise; silent stores
     * the query without reloading.
     */
    public void applySearchQuery(String searchString, boolean label, boolean silent) {
        if (searchFilters == null) searchFilters = SearchFilters.currentSnapshot();

        searchFilters.fromLongPress = searchFromLongPress;
        if (label) {
            searchFilters.textQuery=searchString;
            searchFilters.nameQuery =null;
        } else {
            searchFilters.textQuery=null;
            searchFilters.nameQuery =searchString;
        }
        if (!silent) {
            if (PrefsManager.foldersSearchSubfolders && searchFilters!=null && searchFilters.hasTextQuery() && editMode) {
                adapter.setRecursive(true);
                updateFlattenIcons(true);

            } else {
                adapter.setRecursive(folderSettings.flattenContent);
            }
            adapter.setSearchFilters(searchFilters);
            adapter.refreshInternal(this, null);
        }
    }

    /**
     * Builds the toolbar multi-select callback; onPrepareActionMode returns false after setting
     * the title.
     */
    protected void createMultiSelCallback() {
        actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return FolderDelegate.this.onToolbarItemSelected(item);
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.fs_app_list_action_multisel_menu, menu);

                setupActionModeButtons(mode, MenuItemCompat.getActionView(mode.getMenu().findItem(R.id.FS_top_nav_action_multisel)));

                // Light mode forces the toolbar visible during the mode and restores the saved
                // visibility afterwards.
                savedToolbarVisibility = toolbar.getVisibility();
                if (!darkTheme) {
                    toolbar.setVisibility(View.VISIBLE);
                }
                enterSelectMode();

                setupActionBar();

                if (isSidebarActive) {
                    SidebarOverlayService.toggleSlimSidebar(false);
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                restoreLayoutAfterSelect();
                selectionActionMode = null;
                if (!darkTheme) {
                    toolbar.setVisibility(savedToolbarVisibility);
                }
                if (isSidebarActive)
                    SidebarOverlayService.toggleSlimSidebar(true);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                updateSelectTitle(mode, menu);
                return false;
            }
        };
    }

    /**
     * Saves the order unless fromSearch, and reacts only when the order changed or fromSearch is
     * set.
     */
    protected void applySortFilter(SearchFilters.SortOrder sortOrder) {
        SearchFilters.SortOrder oldSortType = sortType;
        sortType = sortOrder;
        if (! fromSearch)
            FolderSettings.saveSortOrder(app, sortOrder, currentFolder.getId());
        if (sortType != oldSortType || fromSearch) {
            // A usage sort without permission resets the sidebar; when the global current order is
            // a supported size sort, the permission dialog is shown; otherwise the folder
            // rebuilds.
            if (SearchFilters.isUsageSort(sortOrder) && !PermissionHelper.hasUsageStatsPermission(activity)) {
                activity.resetSidebar();
            } else {
                if (SearchFilters.isSizeSortSupported(activity, SearchFilters.currentSortOrder)) {
                    activity.showUsageStatsPermissionDialog();
                } else {
                    folderChanged = true;
                    refreshFolder();
                }
            }
        }
    }

    /**
     * Builds the toolbar sort callback; from search, ending the mode also triggers the host's back
     * press.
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
                enterSortMode();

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
                // From search with a non-manual order, recall-manual-sort is shown; otherwise A to
                // Z is shown only under manual sort.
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
                        if (pendingIntent.getAction() != null && (AppUtils.safeEquals("android.intent.action.CALL_PRIVILEGED", pendingIntent.getAction()) || AppUtils.safeEquals("android.intent.action.CALL", pendingIntent.getAction()))) {
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL, pendingIntent.getData());
                            activity.startActivity(dialIntent);
                        }
                    }
                    // Cleared after the call or dial fallback; for other actions a
                    // SecurityException starts nothing.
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
     * Rewrites themeAttributes from the folder colours and tints the buttons; the pressed state
     * uses the base colour darkened by 0.5.
     */
    public ThemeUtils.ThemeAttributes applyTheme() {
        themeAttributes.textColorPrimary = AppDbUtils.getContrastTextColor(folderSettings.backgroundColor);
        themeAttributes.defaultBackgroundSolid = folderSettings.backgroundColor;
        themeAttributes.defaultBackground = folderSettings.backgroundColor;
        themeAttributes.defaultToolbarBackground = folderSettings.titleBarColor;
        // themeAttributes.darkTheme takes isLightColor of the background, and that flag then picks
        // the list menu overlay below.
        themeAttributes.darkTheme = AppDbUtils.isLightColor(folderSettings.backgroundColor);
        searchInput.setTextColor(themeAttributes.textColorPrimary);
        if (themeAttributes.darkTheme) {
            themeAttributes.listMenuColorOverlay = AppDbUtils.lightenColorHsv(AppDbUtils.stripAlpha(folderSettings.backgroundColor), 0.2f);
        } else {
            themeAttributes.listMenuColorOverlay = folderSettings.titleBarColor;
        }

        final ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        AppDbUtils.darkenColor(darkTheme ? folderSettings.titleBarColor : themeAttributes.colorAccent, 0.5f),
                        darkTheme ? folderSettings.titleBarColor : themeAttributes.colorAccent
                });

        if (addItemButton instanceof FloatingActionButton) {
            ((FloatingActionButton) addItemButton).setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
            ((FloatingActionButton) addItemButton).setBackgroundTintList(colorStateList);
            ((FloatingActionButton) addItemButton).setRippleColor(AppDbUtils.darkenColor(folderSettings.titleBarColor, 0.8f));
        }

        // The background image is tinted only when the accent is not light.
        if (! themeAttributes.hasLightAccent()) {
            backgroundImage.setColorFilter(AppDbUtils.darkenColor(folderSettings.titleBarColor, 0.6f));
        }

        searchFab.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        searchFab.setBackgroundTintList(colorStateList);
        searchFab.setRippleColor(AppDbUtils.darkenColor(folderSettings.titleBarColor, 0.8f));

        cancelSearchFab.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        cancelSearchFab.setBackgroundTintList(colorStateList);
        cancelSearchFab.setRippleColor(AppDbUtils.darkenColor(folderSettings.titleBarColor, 0.8f));

        if (flattenFolderFab != null) {
            flattenFolderFab.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
            flattenFolderFab.setBackgroundTintList(colorStateList);
            flattenFolderFab.setRippleColor(AppDbUtils.darkenColor(folderSettings.titleBarColor, 0.8f));
        }

        if (fabFourth != null) {
            fabFourth.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
            fabFourth.setBackgroundTintList(colorStateList);
            fabFourth.setRippleColor(AppDbUtils.darkenColor(folderSettings.titleBarColor, 0.8f));
        }

        return themeAttributes;
    }

    /**
     * The cab helper starts sort mode on creation, routes its items to onToolbarItemSelected and
     * restores the layout when it finishes.
     */
    protected void createMenuCallback() {
        cabCallback = new ActionModeHelper.Callback() {

            @Override
            public boolean onCreated(ActionModeHelper mode, Menu menu) {
                updateSortTitle(null, menu);
                enterSortMode();
                return true;
            }

            @Override
            public boolean onItemClicked(MenuItem item) {
                return onToolbarItemSelected(item);
            }

            @Override
            public boolean onFinished(ActionModeHelper mode) {
                restoreLayoutAfterSelect();
                return true;
            }
        };
    }

    /**
     * Stores the position for new adapters and recolours that row in the current one.
     */
    public void setSelectedId(final Integer position) {
        pendingPosition2 = position;
        if (adapter != null) {
            adapter.setCustomTextColor(position);
        }
    }
}
