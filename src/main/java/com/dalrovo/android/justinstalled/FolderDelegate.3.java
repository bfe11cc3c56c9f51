package com.dalrovo.android.justinstalled;

import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import actionmode.ActionModeHelper;
import com.github.rubensousa.floatingtoolbar.FloatingToolbar;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.CustomSpinner;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.BitmapUtils;
import com.dalrovo.android.justinstalled.utils.MenuIconTinter;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.CustomPowerMenu;
import app.folders.FolderChooserDialog;
import app.folders.FolderEditHelper;
import dialogs.FolderListener;
import app.folders.PickerItems;
import adapters.RecyclerFolderGridAdapter;
import adapters.TouchStateListener;
import app.picker.AppPickerFragment;
import java.util.HashSet;
import listeners.AppPickerListener;
import logging.LogTags;
import navigation.BackHandler;
import app.adapters.SortCriteriaAdapter;

/**
 * Delegate that drives a folder screen's toolbar, sort spinner, circle menu, action-mode menu and
 * add-item dialogs. Most members read currentFolder, toolbar and folderSettings, so those must be
 * set before the setup methods run.
 */
public class FolderDelegate implements TouchStateListener,
        RecyclerFolderGridAdapter.DoubleTapListener,
        RecyclerFolderGridAdapter.ItemListener,
        RecyclerFolderGridAdapter.ContentListener,
        FolderListener,
        AppPickerListener,
        FolderEditHelper.FolderEditListener,
        BackHandler,
        FolderChooserDialog.FolderPickListener,
        PickerItems.PickerItemsListener,
        EnanchedLayoutManager.ScrollCallback,
        FloatingToolbar.c_2,
        JinaResultReceiver.ResultListener,
        FloatingKeyboard.Listener {

    private ActionDoneListener listener;

    protected boolean darkTheme = false;
    protected boolean fromSearch = false;
    protected boolean isSidebarActive = false;

    private JinaBaseActivity activity;
    protected ViewGroup container;
    protected Toolbar toolbar;
    protected Toolbar bottomToolbar;
    protected TextView appCountView;
    protected Menu optionsMenu;

    protected SearchFilters.SearchFiltersInstance searchFilters;
    protected FolderSettings folderSettings = new FolderSettings(0);
    protected ThemeUtils.ThemeAttributes themeAttributes;

    private ContextWrapper context;
    protected JustInstalledApplication app;
    protected ActionModeHelper actionMode2;
    protected FolderUiHelper uiHelper;

    CharSequence title = null;
    Folders currentFolder = null;
    boolean folderChanged = false;
    protected Integer pendingPosition2 = null;
    protected boolean isPendingRefresh = false;
    protected SearchFilters.SortOrder sortType;
    FolderChooserDialog customFolderDialog;

    protected Spinner sortSpinner;

    PickerItems contactDialog;
    private TextWatcher searchWatcher;

    CircleMenu circleMenu;
    FolderItems selectedItem;

    protected RecyclerFolderGridAdapter adapter;
    protected AutofitRecyclerView recyclerView;

    private CustomPowerMenu powerMenu;
    private Parcelable listState;

    public interface ActionDoneListener {
        void onActionDone();
        void onDismiss2();
    }

    protected void setupActionBar() {
        // The custom title view is inflated only once. If it is already in the root view, this is
        // skipped so repeated calls do not stack duplicate title views in the toolbar.
        if (!darkTheme && !(toolbar.getRootView().findViewById(R.id.fs_action_title_folders_id) != null)) {
            activity.getSupportActionBar().u(false);
            LayoutInflater inflaterC = LayoutInflater.from(activity);
            View toolbarTitle = inflaterC.inflate(R.layout.fs_action_title_folders_view, null);
            toolbar.addView(toolbarTitle);
        }
        // Titles are set before appCountView is looked up below, and updateTitles may hide
        // txtAppsFoundFS when fromSearch is true.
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

        // With the dark theme the sort spinner lives in the toolbar layout. Otherwise a navigation
        // menu icon is shown in its place.
        if (darkTheme) {
            findSortSpinner();
        } else {
            showNavigationMenuIcon();
        }
    }

    /**
     * Dropping searchFilters to null makes the next initAdapter build an unfiltered adapter. The
     * live adapter is reset as well so the current list updates at once.
     */
    public void clearFilter() {
        searchFilters = null;
        if (adapter != null) adapter.resetFilters();
    }

    /**
     * Requires currentFolder and sortSpinner to be non-null. createTopMenu calls this only when
     * currentFolder is set, but sortSpinner may still be unset there if the action view lacks the
     * spinner.
     */
    protected void setupSortSpinner() {
        HashSet<Integer> disabledItems = new HashSet();
        // The root folder lists folders rather than apps, so usage, install, event and size orders
        // are disabled there. Positions come from PrefsManager, so they follow the user's
        // configured order of sort criteria.
        if (currentFolder.isRoot()) {
            disabledItems.add(PrefsManager.sortPosition(context, SearchFilters.SortOrder.UPDATED));
            disabledItems.add(PrefsManager.sortPosition(context, SearchFilters.SortOrder.LASTUSED));
            disabledItems.add(PrefsManager.sortPosition(context, SearchFilters.SortOrder.MOSTUSED));
            disabledItems.add(PrefsManager.sortPosition(context, SearchFilters.SortOrder.LESSUSED));
            disabledItems.add(PrefsManager.sortPosition(context, SearchFilters.SortOrder.INSTALLED));
            disabledItems.add(PrefsManager.sortPosition(context, SearchFilters.SortOrder.FIRSTINSTALLED));
            disabledItems.add(PrefsManager.sortPosition(context, SearchFilters.SortOrder.LASTEVENT));
            disabledItems.add(PrefsManager.sortPosition(context, SearchFilters.SortOrder.SIZE));
        }

        SortCriteriaAdapter adapter = new SortCriteriaAdapter(activity, R.layout.fs_custom_spinner_sort, true, darkTheme, folderSettings, disabledItems);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);

        // While the slim sidebar overlay is active it is hidden while the dropdown is open and
        // restored when the dropdown closes. Otherwise it would sit over the popup.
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

        // Touch hides the sidebar early, before the dropdown opens. Returning false lets the
        // spinner still handle the touch and open normally.
        sortSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(LogTags.TAG, String.format("FoldersDelegate.onTouch: spinner opened"));
                if (isSidebarActive) {
                    try {
                        // Failures here are logged and swallowed so a sidebar error cannot block
                        // the spinner from opening.
                        com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService.toggleSlimSidebar(false);
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onTouch", e);
                    }
                }
                return false;
            }
        });

        // The initial selection is set before the listener is attached. Because of this the
        // preselected position does not trigger setSortOrder during setup.
        sortSpinner.setSelection(PrefsManager.sortPosition(app, sortType));
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selection callbacks can still arrive while the activity is finishing, and
                // applying a sort order then is skipped.
                if ((activity != null) && activity.isFinishing()) {
                    Log.d(LogTags.TAG, "FolderDelegate.onItemSelected: isFinishing -> skipped");
                    return;
                }

                setSortOrder(PrefsManager.sortOrderAt(app, i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(LogTags.TAG, String.format("FoldersDelegate.onNothingSelected: "));
            }
        });

        // In the dark theme the spinner sits inside the toolbar, so its background is removed and
        // it gets a small right padding of 3 dp converted to pixels.
        if (darkTheme) {
            sortSpinner.setBackground(null);
            sortSpinner.setPadding(0,0,BitmapUtils.dpToPx(context, 3),0);
        }
    }

    protected void updateTitles() {
        // The dark layout has only a title line, which shows the folder label. The light layout
        // shows title over the folder label and a live-folder marker.
        if (darkTheme) {
            ((TextView)toolbar.findViewById(R.id.action_bar_title)).setText(currentFolder.getFolderLabel());
        } else {
            ((TextView) toolbar.findViewById(R.id.action_bar_title)).setText(title);
            ((TextView) toolbar.findViewById(R.id.action_bar_subtitle)).setText(currentFolder.getFolderLabel());
            toolbar.findViewById(R.id.action_bar_imgLiveFolder).setVisibility(currentFolder.getTypeAsEnum().isLiveFolder() ? View.VISIBLE : View.GONE);
        }
        // Results opened from a search hide the title, subtitle, app count and live-folder marker.
        // The live-folder image is null-checked because the dark layout may not contain it.
        if (fromSearch) {
            ((TextView) toolbar.findViewById(R.id.action_bar_title)).setVisibility(View.GONE);
            ((TextView) toolbar.findViewById(R.id.action_bar_subtitle)).setVisibility(View.GONE);
            ((TextView) toolbar.findViewById(R.id.txtAppsFoundFS)).setVisibility(View.GONE);
            if (toolbar.findViewById(R.id.action_bar_imgLiveFolder) != null) toolbar.findViewById(R.id.action_bar_imgLiveFolder).setVisibility(View.GONE);
        }
        updateViewAsIcon();
    }

    protected void updateViewAsIcon() {
        // The dark theme uses a toolbar image for the view-mode toggle, while the light theme uses
        // a menu item. Both show the icon of the mode a tap switches to: list icon while in ICONS
        // and grid icon while in DETAIL.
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
     * Zoom is stored per folder id, per view mode and per theme. For example, folder 7 in detail
     * view with the light theme stores under globalPrefix + "7_ZOOM_LIST_DRW".
     */
    public void saveZoomLevel(int newScale) {
        if (recyclerView.getVIEWAs() == PrefsManager.ViewMode.DETAIL) {
            PrefsManager.saveIntPref(context, FolderSettings.globalPrefix + currentFolder.getId() + "_ZOOM_LIST" + (darkTheme ? "" : "_DRW"), newScale);
        } else {
            PrefsManager.saveIntPref(context, FolderSettings.globalPrefix + currentFolder.getId() + "_ZOOM" + (darkTheme ? "" : "_DRW"), newScale);
        }
    }

    protected void showAddAppsDialog() {
        JustInstalledApplication.trackPageView("/Folder.AddApps");

        // Any existing fragment tagged "dialog" is removed in the same transaction, so only one
        // picker is shown at a time.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.o(prev);
        }
        ft.addToBackStack(null);

        // Create and show the loadApplications dialog.
        AppPickerFragment viewDialog = AppPickerFragment.newInstanceWithContainer(context.getString(R.string.select_apps_new_category), currentFolder.getFolderLabel(), true, themeAttributes);
        viewDialog.setListener(this, currentFolder);
        if (currentFolder != null) {
            switch (currentFolder.getTypeAsEnum()) {
                case FAVOURITES:
                    // Favourites are passed as a negative category id, the negated folder type
                    // value, which keeps them apart from real folder ids passed in the default
                    // case.
                    viewDialog.setCategoryId(-currentFolder.getTypeAsEnum().value);
                    break;
                case TAG:
                    // Tag folders store the tag id in auxKey. If the tag is not found, no tag
                    // filter is set on the picker.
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
     * Label zoom is stored in keys separate from icon zoom. For example, folder 7 with the dark
     * theme in grid view stores under "NF2_PR_7_ZOOM_LABELS".
     */
    public void saveLabelZoom(int newScale) {
        if (recyclerView.getVIEWAs() == PrefsManager.ViewMode.DETAIL) {
            PrefsManager.saveIntPref(context, "NF2_PR_" + currentFolder.getId() + (darkTheme ? "_ZOOM_LABELS_LIST" : "_ZOOM_LBL_DRW_LIST"), newScale);
        } else {
            PrefsManager.saveIntPref(context, "NF2_PR_" + currentFolder.getId() + (darkTheme ? "_ZOOM_LABELS" : "_ZOOM_LBL_DRW"), newScale);
        }
    }

    /**
     * The menu is added to the activity's root view so it can overlay the whole screen. Each call
     * inflates and adds a new instance and overwrites the circleMenu field.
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

    protected void updateActionModeMenu(ActionMode mode) {
        try {
            Menu cmenu = mode.getMenu();
            MenuItem multimenu = cmenu.findItem(com.dalrovo.android.jinaFS.R.id.FS_top_nav_action_multisel);
            View cabMenuView = MenuItemCompat.getActionView(multimenu);

            // Uninstall and info start disabled and are enabled below only for app-only
            // selections. Info needs exactly one app selected.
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

            if (adapter.allSelectedAreApps()) {
                if (adapter.getSelectedApps().size() > 0) {
                    setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_uninstall), true);

                    if (adapter.getSelectedApps().size() == 1) {
                        setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_info), true);
                    }
                }
            }

            // Later rules override earlier ones: untagged folders never allow delete, and a
            // selected favourites live folder in the root disables delete, move and overflow.
            if (currentFolder != null && currentFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.UNTAGGED) {
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_delete), false);
            }

            if (currentFolder != null && currentFolder.isRoot() && adapter.hasFavouritesLiveFolderSelected(context)) {
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_delete), false);
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_move), false);
                setEnabledAlpha(cabMenuView.findViewById(com.dalrovo.android.jinaFS.R.id.toolbar_act_overflow), false);
            }
        } catch (Exception exc) {
            Log.e(LogTags.TAG, "Error in manageActionsMenuVisibility", exc);
        }
    }

    protected void showAddContactDialog(JinaShortcutsPickerActivity.FilterType filterType) {
        JustInstalledApplication.trackPageView("/Folder.AddContact");
        // The picker reports back through this delegate as its PickerItemsListener. filterType is
        // not passed on.
        contactDialog = new PickerItems(context, themeAttributes, this, null);
        contactDialog.load();
        if (listener != null) {
            listener.onActionDone();
        }
    }

    /**
     * Disabled whenever the legacy layout is on. Otherwise the folder flag applies in the dark
     * theme and the drawer flag in the light theme.
     */
    public boolean isFeatureEnabled() {
        return (!PrefsManager.legacyLayout) && ((darkTheme && PrefsManager.folderFeatureFlag) || (!darkTheme && PrefsManager.drawerFeatureFlag));
    }

    protected void initAdapter() {
        // The adapter is built from the current sort, filters, view mode and pendingPosition2.
        // Changes to those fields take effect only after calling this again.
        setupAdapter((adapter = new RecyclerFolderGridAdapter(context, currentFolder, folderSettings.viewAs,
                sortType, searchFilters, this, this, this, darkTheme,
                PrefsManager.sortEnabledDefault, folderSettings.flattenContent,
                themeAttributes, pendingPosition2, folderSettings)));
        adapter.setLocked(false);
    }

    protected void prepareMoreMenu(Menu toolbarMenu) {
        MenuItem miRefreshIcon = toolbarMenu.findItem(R.id.FS_top_nav_action_more_refresh_folder_icon);
        // Requires selectedItem to be non-null. The folder-icon refresh appears only for folder
        // items.
        miRefreshIcon.setVisible(selectedItem.isFolder());

        toolbarMenu.findItem(R.id.FS_top_nav_action_more_remove_tag).setVisible(false);
        toolbarMenu.findItem(R.id.FS_top_nav_action_more_add_to_folder).setVisible(false);
        toolbarMenu.findItem(R.id.FS_top_nav_action_more_assign_a_new_tag).setVisible(false);

        if (currentFolder != null && currentFolder.getTypeAsEnum().isLiveFolderNoTag()) {
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_assign_a_tag).setVisible(true);
        } else {
            toolbarMenu.findItem(R.id.FS_top_nav_action_more_assign_a_tag).setVisible(false);
        }

        // App-only actions are hidden whenever the selection includes a non-app item.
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

    protected void showAddCustomFolderDialog() {
        JustInstalledApplication.trackPageView("/Folder.AddCustomFolder");
        customFolderDialog = new FolderChooserDialog(context, themeAttributes, this, "ADD_CUSTOM_FOLDER");
        // The current folder is filtered out of the chooser so it cannot be picked as a target for
        // itself.
        customFolderDialog.setFilterIds(currentFolder.getId());
        customFolderDialog.setIncludeHidden(true);
        customFolderDialog.setTitleAndHint(context.getString(R.string.choose_folder), context.getString(R.string.folder_name));
        customFolderDialog.setCancelable(false);
        customFolderDialog.showInternal(true);
        if (listener != null) {
            listener.onActionDone();
        }
    }

    public void createTopMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared and re-inflated, so repeated calls rebuild it instead of duplicating
        // items.
        menu.clear();
        inflater.inflate(R.menu.fs_app_list_top_menu, menu);

        MenuIconTinter.tintMenu(menu, themeAttributes.cabMenuColorOverlay);

        if (menu.findItem(R.id.custom_menu_overflow) != null) {
            SubMenu overflow = menu.findItem(R.id.custom_menu_overflow).getSubMenu();
            MenuIconTinter.tintMenuIcons(overflow, themeAttributes.listMenuColorOverlay, themeAttributes.cabMenuColorOverlay);
        }

        // The menu is kept for updateViewAsIcon, which needs it in the light theme.
        optionsMenu = menu;

        // Usage-based folders have a fixed order, so the sort control is hidden there and the
        // spinner is not set up.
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

}
