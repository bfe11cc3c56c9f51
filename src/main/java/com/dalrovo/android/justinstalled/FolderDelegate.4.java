package com.dalrovo.android.justinstalled;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import com.dalrovo.android.justinstalled.db.ShortcutIntentIntf;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.BitmapUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.skydoves.powermenu.CustomPowerMenu;
import java.util.List;
import app.folders.FolderChooserDialog;
import app.folders.FolderEditHelper;
import app.folders.PickerItems;
import folders.ShortcutListener;
import app.folders.TagChooserHelper;
import adapters.RecyclerFolderGridAdapter;
import adapters.TouchStateListener;
import logging.LogTags;
import navigation.BackHandler;
import pickers.AppPickerListener;

// Drives a folder screen: builds its view, wires the bottom toolbar and floating buttons,
// moves and copies items, opens nested folders and app details, and shows the add menu.
public class FolderDelegate
    implements TouchStateListener, RecyclerFolderGridAdapter.DoubleTapListener,
               RecyclerFolderGridAdapter.ItemListener,
               RecyclerFolderGridAdapter.ContentListener, ShortcutListener,
               AppPickerListener, FolderEditHelper.FolderEditListener, BackHandler,
               FolderChooserDialog.FolderPickListener, PickerItems.PickerListener,
               EnanchedLayoutManager.ScrollCallback, FloatingToolbar.ItemClickListener,
               JinaResultReceiver.ResultListener, FloatingKeyboard.Listener {

    public final int instanceId = System.identityHashCode(this);

    protected AutofitRecyclerView recyclerView;

    protected RecyclerFolderGridAdapter adapter;

    protected Toolbar bottomToolbar;

    protected FolderSettings folderSettings = new FolderSettings(0);

    protected ViewGroup container;

    Folders currentFolder = null;
    protected boolean pendingAction = false;
    protected Menu optionsMenu;
    protected s1.a_2 binding;

    androidx.recyclerview.widget.f_2 itemTouchHelper;

    InstalledAppInfo selectedApp;
    InstalledAppInfo detailApp = null;

    protected boolean _customSearchMode = false;
    FolderItems selectedItem;
    int pendingPosition;

    protected AppDetailFragment callback;
    CircleMenu circleMenu;
    View addItemButton;
    ImageView backgroundImage;
    FloatingActionButton addFab;
    FloatingActionButton cancelSearchFab;
    private CustomPowerMenu powerMenu;
    FloatingActionButton addFab2;
    private Parcelable recyclerState;
    FloatingActionButton fabFourth;
    private FloatingToolbar floatingToolbar;
    protected JustInstalledApplication app;
    private BaseActivity activity;
    private FolderActionListener folderHost;
    private ActionDoneListener listener;
    protected boolean darkTheme = false;
    protected boolean isSidebarActive = false;
    protected boolean closeAfterLaunch = false;
    private boolean editMode = false;
    private boolean searchFromLongPress = false;

    public interface FolderActionListener {
        void onMenuShown();
        void onMenuCancelled();
    }

    public interface ActionDoneListener {
        void onActionDone();
        void onDismiss2();
    }

    /**
     * In the dark theme the search buttons keep their layout state, so nothing is toggled.
     * Otherwise exactly one pair is visible: the bottom-toolbar icons when searchInBottomToolbar
     * is set, or the floating buttons. Within each pair, edit mode shows cancel and hides search.
     */
    protected void updateSearchButtons() {
        if (darkTheme) {
            return;
        }
        if (PrefsManager.searchInBottomToolbar) {
            addFab.setVisibility(View.GONE);
            cancelSearchFab.setVisibility(View.GONE);
            bottomToolbar.findViewById(R.id.imgSearch_to_bottom).setVisibility(editMode ? View.GONE : View.VISIBLE);
            bottomToolbar.findViewById(R.id.imgSearch_to_bottom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A long press sets searchFromLongPress before entering edit mode. A tap
                    // clears it, so later code can tell the two entries apart.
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
            addFab.setVisibility(editMode ? View.GONE : View.VISIBLE);
            cancelSearchFab.setVisibility(editMode ? View.VISIBLE : View.GONE);
        }
    }

    protected void showAddLiveFolderDialog() {
        JustInstalledApplication.trackPageView("/Folder.AddLiveFolder");
        folderPicker = new TagChooserHelper(context, themeAttributes, this, null);
        folderPicker.setTitleAndHint(context.getString(R.string.choose_live_folder), context.getString(R.string.folder_name));
        folderPicker.setShowNewTag(false);
        // The picker offers every subfolder plus the current folder itself. The added entry
        // changes the list returned by getSubFolders.
        List<Folders> subFolders = currentFolder.getSubFolders(context);
        subFolders.add(currentFolder);
        folderPicker.createDialogForTypeWithTags(currentFolder.getType(), subFolders);
        if (listener != null) {
            listener.onActionDone();
        }
    }

    @Override
    public void onFolderPicked(Folders folder, Object tag, Boolean copyItems) {
        // The tag identifies the flow that opened the chooser. Multi-move returns early: the
        // background copy or move handles refreshing, so no immediate refresh or dismiss happens
        // here.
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
        // Both the source and target folders are told to refresh. The instanceId lets this
        // delegate's own notification be told apart from those of other open windows.
        AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), this.instanceId);
        AppUtils2.notifyShouldRefreshFolder(context, folder.getId(), this.instanceId);
        refreshFolder();
        if (listener != null) {
            listener.onDismiss2();
        }
    }

    protected FolderEditHelper bottomSheet;
    TagChooserHelper folderPicker;
    FolderChooserDialog customFolderDialog;

    protected ThemeUtils.ThemeAttributes themeAttributes;

    private ContextWrapper context;
    PickerItems contactDialog;

    public View createViewWithLayout(int layoutViewId, LayoutInflater inflater, ViewGroup container) {
        Log.d(LogTags.TAG, String.format("FolderDelegate.createView: START"));
        long st = System.currentTimeMillis();
        // The layout is inflated with attachToRoot false. The caller attaches the returned view
        // itself, and that returned view becomes the field used for all later lookups.
        this.container = (ViewGroup) inflater.inflate(layoutViewId, container, false);
        Log.d(LogTags.TAG, String.format("FolderDelegate.createView: layour inflated ms. %d", System.currentTimeMillis()-st));
        recyclerView = (AutofitRecyclerView) this.container.findViewById(R.id.folderItemsRecyclerView);
        // Item animations are turned off. Items are reloaded and reordered often, and cross-fades
        // would make the grid flicker.
        recyclerView.setItemAnimator(null);
        recyclerView.setScrollCallback(this);
        recyclerView.setVIEWAs(folderSettings.viewAs);
        if (PrefsManager.stackFromBottom) {
            recyclerView.setStackFromBottom(true);
        }
        backgroundImage = this.container.findViewById(R.id.imgShowFabs);
        // The dark, popup-style layout uses a floating action button for "add", while the regular
        // layout puts it in the bottom toolbar, so the view id depends on the theme.
        addItemButton = this.container.findViewById(darkTheme ? R.id.fab_add_item : R.id.imgBottomToolbarAddItem);
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddMenu();
            }
        });

        addFab = this.container.findViewById(R.id.fab_search);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchFromLongPress = false;
                UsageCounter.showFolderSearchHint(context);
                setEditMode(true);
            }
        });
        addFab.setOnLongClickListener(new View.OnLongClickListener() {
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

        // The flatten and favourites-only buttons exist only in some dark layouts. They stay null
        // otherwise, so every use must be null-checked.
        if (darkTheme && this.container.findViewById(R.id.fab_flatten_folder) != null) {
            addFab2 = this.container.findViewById(R.id.fab_flatten_folder);
            addFab2.setOnClickListener(new View.OnClickListener() {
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
                    // Toggles the favourites filter from its current state: a first press turns
                    // the filter on, a second press turns it off.
                    applySearchFilters(!isSearchActive());
                }
            });
        }

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap on empty list space navigates up one level. Returning false leaves
                // the event open to the RecyclerView.
                navigateBack();
                return false;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                // onDown must return true or GestureDetector drops the rest of the gesture, and
                // onDoubleTap would never fire.
                return true;
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Without the circle menu, a touch down hides a shown floating toolbar
                if (!isFeatureEnabled()
                        && floatingToolbar != null && floatingToolbar.K()
                        && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Hiding the toolbar uses up this down event. Returning false lets the list
                    // still handle it, but the gesture detector never sees it, so this tap cannot
                    // start a double tap.
                    floatingToolbar.J();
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

        // Checks the container parameter, which shadows the field, and looks up the floating
        // toolbar from the parent's root when one was given. The toolbar can live outside this
        // folder's own layout.
        if (container != null) {
            floatingToolbar = (FloatingToolbar) container.getRootView().findViewById(R.id.floatingToolbar);
        } else {
            floatingToolbar = (FloatingToolbar) this.container.getRootView().findViewById(R.id.floatingToolbar);
        }
        if (floatingToolbar != null) {
            if (!darkTheme) {
                floatingToolbar.setMinimumHeight(ThemeUtils.resolveDimension(context, android.R.attr.actionBarSize));
                floatingToolbar.getLayoutParams().height = ThemeUtils.resolveDimension(context, android.R.attr.actionBarSize);
            }
            floatingToolbar.setClickListener(this);
            floatingToolbar.E(new FloatingToolbar.MorphListener() {
                @Override
                public void a() {
                    Log.v(LogTags.TAG, String.format("FoldersDelegate.onMorphStart: "));
                }

                @Override
                public void b() {
                    // Once the toolbar finishes morphing closed, the multi-select state is cleared
                    // so the grid and the toolbar stay consistent.
                    clearSelectionState();
                }

                @Override
                public void c() {

                }

                @Override
                public void d() {

                }
            });
            if (darkTheme) {
                floatingToolbar.setBackgroundColor(folderSettings.titleBarColor);
            }
        }

        Log.d(LogTags.TAG, String.format("FolderDelegate.createView: END"));
        return this.container;
    }

    protected void showAddShortcutDialog(JinaShortcutsPickerActivity.FilterType filterType) {
        JustInstalledApplication.trackPageView("/Folder.AddShortcut");
        contactDialog = new PickerItems(context, themeAttributes, this, null);
        contactDialog.setTitleAndHint(context.getString(R.string.choose_shortcut), context.getString(R.string.shortcut_label));
        contactDialog.showDialog(true);
        if (listener != null) {
            listener.onActionDone();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return createViewWithLayout(R.layout.fs_fragment_folders, inflater, container);
    }

    protected void openFolder(int folderId) {
        // There are three ways to open a nested folder. A dark popup with no in-place option
        // starts a new folder activity. A dark popup with in-place or close-after-launch swaps the
        // folder shown here. Any other host shows the folder in the main activity, which must be a
        // JinaMainActivity.
        if (darkTheme && (!PrefsManager.openNestedFoldersInPlace) && (!closeAfterLaunch)) {
            Folders folder = DatabaseHelper.getFolder(context, folderId);
            if (folder != null) {
                Intent intent = ShortcutUtils.folderIntent(context, folder);
                if (activity.getIntent().getSourceBounds() != null) {
                    Rect newRect = activity.getIntent().getSourceBounds();
                    // The child popup's source bounds are shifted 20 px right and 20 px up from
                    // the parent's, so the stacked window is offset visibly. This changes the Rect
                    // returned by getSourceBounds.
                    newRect.offset(20, -20);
                    intent.setSourceBounds(newRect);
                }
                // CLEAR_TOP is removed so starting the child folder does not finish the parent
                // activity already on the stack.
                intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Rect anchorBounds = new Rect();
                container.findViewById(R.id.popupContainer).getGlobalVisibleRect(anchorBounds);
                intent.putExtra("PARENT_RECT", anchorBounds.flattenToString());
                intent.putExtra("ANIMATE", false);
                if (!PrefsManager.closeParentOnNestedFolder) {
                    intent.putExtra("NESTED_FOLDER", true);
                }
                activity.startActivity(intent);
                if (PrefsManager.closeParentOnNestedFolder) {
                    // When parents should close, the close-all broadcast is posted after 100 ms so
                    // the child can start first. THATSME carries the new folder's id, which keeps
                    // that window open.
                    Intent closeIntent = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
                    closeIntent.putExtra("THATSME", folderId);
                    new android.os.Handler().postDelayed(() -> { sendLocalBroadcast(closeIntent); }, 100);
                }
            } else {
                Toast.makeText(context, R.string.corrupted_folder, Toast.LENGTH_SHORT).show();
            }
        } else if (darkTheme && (closeAfterLaunch || PrefsManager.openNestedFoldersInPlace)) {
            setCurrentFolder(DatabaseHelper.getFolder(context, folderId));
        } else {
            ((JinaMainActivity)activity).showFolder(folderId, true
            );
        }
    }

    protected void showAppDetails(InstalledAppInfo installedAppInfo) {
        JustInstalledApplication.trackPageView("/FolderShowDetails");
        String fragName = "app_detail_dialog";
        detailApp = installedAppInfo;
        // Any earlier detail fragment under the same tag is removed in the same transaction, so
        // only one app detail popup exists at a time.
        FragmentTransaction ft = activity.getSupportFragmentManager().m();
        Fragment prev = activity.getSupportFragmentManager().h0(fragName);

        if (prev != null) {
            ft.o(prev);
        }
        callback = AppDetailFragment.newPopupInstance(installedAppInfo, true, themeAttributes);
        callback.setShowsDialog(false);
        callback.setCancelable(false);
        if (darkTheme) {
            callback.setPopupThemeColor(folderSettings.getEffectiveBackground());
            callback.setThemeColor(folderSettings.titleBarColor);
        }

        ft.d(callback, fragName);
        ft.i();
        // In sidebar or close-after-launch mode the slim sidebar is hidden while details are
        // shown, and turned back on when the popup is dismissed. A failure is only logged, so the
        // detail popup still appears.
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

    public void releaseResources() {
        // A reorder still in progress is saved before teardown, so the user's manual sort is not
        // lost when the view goes away.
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
        s0.a_2.b(context).d(intent);
    }

    protected void openAppStore(InstalledAppInfo installedAppInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without a recorded installer URI, the Play Store market link for the package is used.
        // Dual apps get the extra user added so the store opens for the right profile.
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
        onShortcutAdded((ShortcutIntentIntf) tag);
    }

    protected void showAddMenu() {
        Menu menu = new MenuBuilder(context);

        MenuInflater inflater = new SupportMenuInflater(context);
        inflater.inflate(R.menu.folder_add_menu, menu);
        menu.findItem(R.id.tagsfolder_add_contact).setVisible(false);
        try {
            if (menu.findItem(R.id.tagsfolder_add_nested_folder) != null) {
                // The nested-folder entry is hidden only when the query returns an empty list. A
                // null result or an exception leaves it visible.
                List<Folders> subFolders = DatabaseHelper.getAllFoldersFiltered(context, currentFolder.getId(), true, true);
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

        // Automatic folders such as most used, last used and untagged fill themselves, so manual
        // adds are hidden there. Work folders still allow nested folders but not apps.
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

        z1.b_2 bottomSheet =
                new z1.a_2(context, R.style.Theme_AppFS_BottomSheetDialog).
                        i(1).
                        h(menu).
                        b(true).
                        c(darkTheme ? folderSettings.getEffectiveBackground() : themeAttributes.defaultBackgroundSolid).
                        k(darkTheme ? BitmapUtils.getContrastTextColor(folderSettings.backgroundColor) : themeAttributes.textColorPrimaryLight).
                        d(darkTheme ? (folderSettings.isDarkBackground() ? BitmapUtils.getContrastTextColor(folderSettings.backgroundColor, true) : folderSettings.titleBarColor) : themeAttributes.listMenuColorOverlay).
                        f(darkTheme ? BitmapUtils.getContrastTextColor(folderSettings.backgroundColor, true) : themeAttributes.textColorPrimary).
                        e(new a2.f_2() {
                            @Override
                            public void a(MenuItem menuItem) {
                                onToolbarItemClicked(menuItem.getItemId());
                            }

                        }).
                        a();
        bottomSheet.setTitle(R.string.create);
        bottomSheet.show();
        // Cancelling the sheet and showing it are both reported to the host, so it can pair
        // onMenuShown with onMenuCancelled.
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

    public boolean dispatchFolderTouch(FolderItems folderItem, MotionEvent event, boolean isCircleEnabled) {
        // When the circle menu feature is off this always returns false, so the recycler touch
        // listener falls through to the double-tap detector.
        if (!isFeatureEnabled()) {
            return false;
        }
        // The circle menu is rebuilt for the touched item only when it is not already showing.
        // Touches that arrive while it is open go to the existing menu, so its contents cannot
        // switch to another item mid-gesture.
        if (folderItem != null && adapter != null && !adapter.isReorderMode() && circleMenu != null && !circleMenu.isShown()) {
            setupCircleMenu(folderItem);
        }
        if ((!pendingAction) && (adapter != null) && ((!adapter.isReorderMode()) & (adapter != null)) && isFeatureEnabled() && circleMenu != null && (circleMenu.isShown() || folderItem != null) && circleMenu.dispatchTouchEvent(event)) {
            return true;
        }
        return false;
    }
}
