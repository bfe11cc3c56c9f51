package com.dalrovo.android.justinstalled;

import app.adapters.InstalledAppsDbAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.w_2;
import androidx.fragment.app.Fragment;
import app.folders.ApkManagerUtils;
import app.folders.EditTagDialog;
import app.folders.FolderChooserDialog;
import colors.RgbColor;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.CustomPowerMenu;
import com.slidinglayer.SlidingLayer;
import java.util.Stack;
import popupmenu.AppMenuItem;
import popupmenu.PowerMenuAnchor;
import popupmenu.PowerMenuItemListener;
import popupmenu.PowerMenuStyle;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.ItemActionListener;
import selection.AppPickerListener;
import selection.AppSelectionListener;
import dblisteners.AppDbListener;

import static logging.LogTags.TAG;

public class AppListFragment extends Fragment
        implements ActionConfirmListener, AppDbListener, JinaBaseActivity.ProgressListener, FolderChooserDialog.FolderPickListener, AppSelectionListener, EditTagDialog.TagListener,
        AppDetailListener, AppPickerListener,
        CircleMenu.VisibilityListener,
        EnanchedLayoutManager.ScrollCallback,
        AdapterView.OnItemClickListener,
        ItemActionListener {

    private float dimAlpha = 0.6f;
    protected int maxItems = 100;
    protected SlidingLayer slidingLayer;
    protected boolean appsScraped = false;

    protected InstalledAppsDbAdapter appAdapter;
    protected AbsListView listView;
    protected int firstVisiblePosition = 0;

    protected Toolbar topToolbar;
    protected Toolbar bottomToolbar;
    protected JinaMainActivity mainActivity;

    private SearchFilters.SearchFiltersInstance searchFilters;

    protected TextView progressText;
    private CharSequence title = null;
    private RgbColor colorRgb = new RgbColor(0, 0, 0);
    protected JustInstalledApplication app;
    protected View rootView;
    protected androidx.appcompat.view.b_2 actionMode;
    protected boolean actionModeActive;
    protected ProgressBar progressBar;
    protected EditText searchBox;
    protected ProgressBar loadingBar;
    private int selectedIndex = -1;
    protected Stack backStack;
    private boolean fastScrollEnabled = false;
    protected Spinner sortSpinner;
    private String callerId = null;
    private boolean restoring = false;
    private InstalledAppInfo highlightedApp = null;
    private boolean hideSort = false;
    private InstalledAppInfo selectedApp;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    private CustomPowerMenu powerMenu;
    private CircleMenu circleMenu;
    private SearchFilters.SortOrder pendingFilters = null;


    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AppListFragment : Got message FragLst: mAppScraped");
            AppListFragment.this.onAppScraped();
        }
    };


    /*************************************************************************************************
     * START - APP CONTEXT MENU
     */

    // The last argument of each menu item is the action id handed to runAppAction
    private void showAppMenu(final InstalledAppInfo appInfo, int x, int y) {
        // Any open menu is dismissed first so that only one app menu exists. The powerMenu field
        // is then replaced by the new one.
        if (powerMenu != null && powerMenu.n())
            powerMenu.l();

        CustomPowerMenu.Builder appMenuBuilder = new CustomPowerMenu.Builder(getContext(), new PowerMenuStyle(themeAttributes, true));
        // Uninstalled apps get only details, store and more, plus restore and delete when a backup
        // exists. Installed apps get the full action set.
        if (appInfo != null && appInfo.isUninstalled()) {
            appMenuBuilder.v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_info_outline_white_48dp), getString(R.string.app_details), 1))
                    .v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_shop_white_48dp), getString(R.string.app_store), 7))
                    .v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_more_horiz_white_48dp), getString(R.string.more), 6));
            if (ApkManagerUtils.isApkManagerAvailable()) {
                if (appInfo.hasBackup()) {
                    appMenuBuilder.v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_restore_white_48dp), getString(R.string.restore), 20));
                    appMenuBuilder.v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_delete_forever_white_36dp), getString(R.string.delete_apk), 21));
                }
            }
        } else {
            appMenuBuilder.v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_info_outline_white_48dp), getString(R.string.app_details), 1))
                    .v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_adb_white_48dp), getString(R.string.show_app_info), 2))
                    .v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_favorite_white_48dp), getString(R.string.toggle_favourite), 4))
                    .v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_delete_white_48dp), getString(R.string.uninstall_app), 5))
                    .v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_shop_white_48dp), getString(R.string.app_store), 7))
                    .v(hideSort ? null : new AppMenuItem(getResources().getDrawable(R.drawable.ic_label_white_36dp), getString(R.string.choose_tag), 11))
                    .v(hideSort ? null : new AppMenuItem(getResources().getDrawable(R.drawable.ic_folder_white_24dp), getString(R.string.add_to_a_folder), 12))
                    .v(hideSort ? null : new AppMenuItem(getResources().getDrawable(R.drawable.ic_sort_white_36dp), getString(R.string.manual_sort), 10))
                    .v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_more_horiz_white_48dp), getString(R.string.more), 6));
            if (ApkManagerUtils.isApkManagerAvailable()) {
                // Installed apps offer delete but not restore of a backup APK.
                if (appInfo.hasBackup()) {
                    appMenuBuilder.v(new AppMenuItem(getResources().getDrawable(R.drawable.ic_delete_forever_white_36dp), getString(R.string.delete_apk), 21));
                }
            }
        }
        // appInfo is dereferenced here without a null check, so callers must pass a non-null app.
        // Only the uninstalled check above tolerates null.
        appMenuBuilder.C(appInfo.getCachedAppIcon())
                .D(appInfo.getAppName())
                .y(themeAttributes.defaultBackgroundSolid)
                .x(PowerMenuAnchor.SHOW_UP_CENTER)
                .z(10.0f)
                .A(10.0f)
                .B(new PowerMenuItemListener() {
                    @Override
                    public void onSelected(int position, Object item) {
                        handleSelection(position, (AppMenuItem) item);
                    }

                    // The menu is dismissed before the action runs, so an action that opens its
                    // own UI does not sit under this popup.
                    public void handleSelection(int position, AppMenuItem item) {
                        powerMenu.l();
                        runAppAction(appInfo, item.getId());
                    }
                });

        powerMenu = appMenuBuilder.w();
        powerMenu.E(x, y, true);
    }

    private void showAppMenuAt(InstalledAppInfo appInfo, MotionEvent event) {
        // Raw screen coordinates are used because the popup is placed relative to the screen, not
        // to the touched view.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        showAppMenu(appInfo, x, y);
    }

    /**
     * END - APP CONTEXT MENU
     ******************************************************************************************+******/

    private void focusSearchBox(boolean forcefocus) {
        // The search box is set up here only when auto-focus is off, or when the caller forces it.
        if (!PrefsManager.searchAutoFocus || forcefocus) {
            if (searchBox != null) {
                searchBox.setText(SearchFilters.currentNameQuery);
                // The cursor goes to the end of the restored query so that typing appends to it.
                if (!StringUtils2.isNullOrEmpty(SearchFilters.currentNameQuery))
                    searchBox.setSelection(SearchFilters.currentNameQuery.length());

                searchBox.setVisibility(View.VISIBLE);
                searchBox.setAlpha(1f);

                searchBox.setFocusableInTouchMode(true);
                searchBox.requestFocus();
            }
        }
    }

    private void refreshAppList(boolean keepPosition) {
        Log.d(TAG, String.format("FragAppsList.refreshAppList: scroll=%s/%s",
                keepPosition,
                PrefsManager.scrollOnRefresh));

        if (progressText != null && !fastScrollEnabled) {
            progressText.setVisibility(View.INVISIBLE);
        }
        if (listView != null && appAdapter != null) {
            appAdapter.getCursor().requery();
            // Position is kept only when the caller asks for it and either refresh-scrolling is
            // off or keepScrollPosition is set; otherwise the list jumps back to the top.
            if (keepPosition && (!PrefsManager.scrollOnRefresh || PrefsManager.keepScrollPosition)) {
                int currentIndex = listView.getFirstVisiblePosition();
                View top = listView.getChildAt(0);
                // oldCount is read after requery(), so it already holds the new count and the
                // shift below sees no growth; move this read above requery() for the shift to take
                // effect.
                int oldCount = appAdapter.getCount();
                int newIndex = currentIndex;
                int topOfTop = 0;
                if (top != null)
                    topOfTop = top.getTop() - listView.getPaddingTop();
                if (PrefsManager.keepScrollPosition) {
                    // When rows were added, the index moves down by the number of new rows so the
                    // same row stays on screen. For example, first visible 10 with 50 rows growing
                    // to 53 gives index 13.
                    if (appAdapter.getCount() > oldCount) {
                        newIndex += appAdapter.getCount() - oldCount;
                    }
                    listView.setSelectionFromTop(newIndex, topOfTop);
                } else {
                    listView.setSelectionFromTop(newIndex, topOfTop);
                }
            } else {
                listView.scrollTo(0, 0);
            }
            // The row count of the requeried cursor is published as the current count. Toolbar
            // info and the empty check below read it.
            SearchFilters.currentUsageCount = appAdapter.getCursor().getCount();
            colorRgb.refresh();
        }
        updateToolbarsInfos();
        // An empty result, an empty list or a missing adapter clears the selection. This runs even
        // when the list or adapter is null, after the toolbars are updated.
        if (SearchFilters.currentUsageCount == 0 ||
                (listView != null && listView.getCount() == 0) ||
                appAdapter == null) {
            Log.d(TAG, String.format("FragAppsList.refreshAppList: SAFETY REFRESH SECON STEP, force reload"));
            clearSelection();
        }
    }

    private void resetFilterMenu() {
        // Market items 0 to 3 are unchecked and filter item 0 is checked. This assumes both
        // submenus have at least that many items in that order.
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getSubMenu().getItem(0).setChecked(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getSubMenu().getItem(1).setChecked(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getSubMenu().getItem(2).setChecked(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getSubMenu().getItem(3).setChecked(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).getSubMenu().getItem(0).setChecked(true);
        // The package query (selection mode) and the tag query (caller "CATS") are saved before
        // clearFilters() and put back afterwards. This way resetting the menu does not drop the
        // context the fragment was opened with.
        String tmpPkg = null;
        if (isSelectionMode()) {
            tmpPkg = SearchFilters.currentPackageQuery;
        }
        String tmpTag = null;
        if ("CATS".equals(callerId)) {
            tmpTag = SearchFilters.currentTagQuery;
        }
        SearchFilters.clearFilters();
        if (isSelectionMode()) {
            SearchFilters.currentPackageQuery = tmpPkg;
        }
        if ("CATS".equals(callerId)) {
            SearchFilters.currentTagQuery = tmpTag;
        }
        onVisibilityChanged(false);
    }

    private CircleMenu createCircularMenu() {
        Rect bounds = new Rect();
        // The visible frame leaves out the system bars. The top toolbar height is then added to
        // its top so the circle menu stays below the toolbar.
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
        // If the toolbar cannot be read, the error is logged and the menu uses the uncorrected
        // bounds.
        try {
            int height = JinaMainActivity.getInstance().getTopToolbar().getHeight();
            bounds.top += height;
        } catch (Exception e) {
            Log.e(TAG, "Error in onGlobalLayout", e);
        }
        return createCircularMenuAt(bounds);
    }


    private CircleMenu createCircularMenuAt(Rect bounds) {
        circleMenu = (CircleMenu) LayoutInflater.from(getContext()).inflate(R.layout.fs_folders_circle_menu, null);
        ((ViewGroup) rootView.getRootView()).addView(circleMenu);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics overwrites what getRealMetrics filled in, so the menu receives the metrics
        // without system decorations.
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Log.d(TAG, String.format("FragAppsList.createCircularMenu: childsize %f metrics %s",
                getResources().getDimension(R.dimen.circle_menu_child_size),
                displayMetrics.toString()));

        circleMenu.setDisplayMetrics(displayMetrics);

        circleMenu.setVisibleRect(bounds);

        setupCircleMenuItems(null);

        circleMenu.setPinClickListener(new CircleMenu.PinClickListener() {
            @Override
            public void onPinClick(View pinView) {
                // The pin's R.id.key0 tag holds the action id for runAppAction. Without a selected
                // app, the click only hides the menu.
                if (selectedApp != null) {
                    Log.d(TAG, String.format("AppListFragment.onMenuItemClick: %s", selectedApp.getAppName()));
                    app.trackPageView("/AppListFragment.SpeedCommand" + ((Integer) pinView.getTag(R.id.key0)).intValue());
                    // A failing action is logged and shown as a generic toast so it cannot crash
                    // the menu callback.
                    try {
                        runAppAction(selectedApp, (Integer) pinView.getTag(R.id.key0));
                    } catch (Exception ex) {
                        Log.e(TAG, "Error in onMenuItemClick", ex);
                        Toast.makeText(app, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                    }
                }
                circleMenu.setVisibility(View.GONE);
            }

            @Override
            public void onPinDismiss() {

            }

        });

        circleMenu.setVisibilityListener(this);
        return circleMenu;
    }

    private void updateKeyboardText() {
        FloatingKeyboard keyboard = mainActivity.getFloatingKeyboard();
        if (keyboard != null) {
            // A T9 keyboard shows the label query, while other keyboards show the name query.
            keyboard.setText(keyboard.usesT9() ? SearchFilters.currentLabelQuery : SearchFilters.currentNameQuery);
        }
    }


    private int restoreMenuSelection(final Toolbar toolbar) {
        int pendingSelection = -1;
        // The top of the back stack is popped as the toolbar item position. It is applied 50 ms
        // later, presumably so the menu is laid out first. Without a back stack entry, -1 is
        // returned.
        if (backStack != null && !backStack.isEmpty()) {
            pendingSelection = (Integer) backStack.pop();
            final int position = pendingSelection;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MenuItem viewById = toolbar.getMenu().getItem(position);
                    w_2.a(viewById);
                }
            }, 50);
        }
        return pendingSelection;
    }

    private void restoreFilterChecks(SubMenu subMenu) {
        for (int i = 0; i < subMenu.size(); ++i) {
            // Each item is only ever switched from unchecked to checked here, following the
            // current filter flags. Existing checks are never cleared, apart from the work item
            // when its filter is turned off.
            switch (subMenu.getItem(i).getItemId()) {
                case R.id.FS_bottom_nav_action_filter_none:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (!SearchFilters.isShowDisabled()) {
                            subMenu.getItem(i).setChecked(!SearchFilters.isShowDisabled());
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_favorites:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentEnabledOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentEnabledOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_work:
                    // With the work filter turned off, that item is hidden and unchecked. It can
                    // still be re-checked just below if currentDisabledOnly is set.
                    if (!PrefsManager.workFilterEnabled) {
                        subMenu.getItem(i).setVisible(false);
                        subMenu.getItem(i).setChecked(false);
                    }
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentDisabledOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentDisabledOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_disabled_tags:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentWithFlag) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentWithFlag);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_paid:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentPinnedOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentPinnedOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_no_folder:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentWithAlarms) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentWithAlarms);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_uninstalled:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentLockedOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentLockedOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_backedup:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentHiddenOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentHiddenOnly);
                        }
                    }
                    // The backed-up filter is hidden when no APK manager is available, because
                    // backups cannot exist then.
                    if (!ApkManagerUtils.isApkManagerAvailable())
                        subMenu.getItem(i).setVisible(false);
                    break;
                case R.id.FS_bottom_nav_action_filter_no_category:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentWithNotes) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentWithNotes);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_not_launchable:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentWithUpdates) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentWithUpdates);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_launchable:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentWithWidgets) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentWithWidgets);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_hidden:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentWithShortcuts) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentWithShortcuts);
                        }
                    }
                    break;
            }
        }

    }

    private int getDetailPlaceholderId() {
        return R.id.appDetailPlaceholder;
    }

    private void setToolbarItemsVisible(Toolbar toolbar, boolean visible) {
        for (int i = 0; i < toolbar.getMenu().size(); ++i) {
            toolbar.getMenu().getItem(i).setVisible(visible);
        }
    }

    protected void hideBottomToolbars(boolean hide) {
        // Both toolbars are always hidden, whatever hide is. The flag only decides whether the
        // drawer mode setting is saved as false.
        bottomToolbar.setVisibility(View.GONE);
        topToolbar.setVisibility(View.GONE);
        if (!hide)
            PrefsManager.saveSetting(getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", Boolean.FALSE);
    }

    protected void applyPendingFilters() {
        // A pending sort order is applied only when the feature is enabled. The field is cleared
        // before the spinner is restored so a reentrant call does not apply it twice.
        if (pendingFilters != null && PrefsManager.pendingFiltersEnabled) {
            PrefsManager.saveSortOrder(app, pendingFilters);
            int pos = PrefsManager.getSortOrderIndex(app, pendingFilters);
            pendingFilters = null;
            restoreSortSelection(pos);
            setSidebarOpen(true);
        }
    }

    protected void updateSearchButtons(boolean selectionMode, boolean immediate) {
        if (isSearchVisible()) {
            rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.GONE);
            rootView.findViewById(R.id.fab_search).setVisibility(View.GONE);
            // With auto-focus on in selection mode, the non-immediate path hides the search button
            // and floating buttons. This avoids showing both a search entry and a cancel button.
            if (!immediate && PrefsManager.searchAutoFocus && selectionMode) {
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(false);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(selectionMode);
            } else {
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(!selectionMode);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(selectionMode);
            }
        } else {
            if (!immediate && PrefsManager.searchAutoFocus && selectionMode) {
                rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.GONE);
                rootView.findViewById(R.id.fab_search).setVisibility(View.GONE);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(false);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(false);
            } else {
                rootView.findViewById(R.id.fab_cancel_search).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.fab_search).setVisibility(!selectionMode ? View.VISIBLE : View.GONE);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(false);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(false);
            }
        }
    }

    protected void hideCenteredProgressBar() {
        Log.v(TAG, String.format("FragAppsList.hideCenteredProgressBar: "));
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    public boolean toggleSearchMode(boolean searchModeFlag, boolean keepSelection) {
        Log.d(TAG, String.format("FragAppsList.toggleSearchMode: "));
        // This returns whether search was already active before the call, not the new state.
        boolean firstToggle = searchFilters != null && searchFilters.searchActive;
        PrefsManager.searchModeActive = searchModeFlag;
        if (searchFilters != null)
            searchFilters.searchActive = searchModeFlag;
        // restoring follows the search flag.
        restoring = searchModeFlag;
        updateToolbarButtons(searchModeFlag, false);
        if (searchModeFlag) {
            app.trackPageView("/AppListFragment.Search");
        } else {
            // Leaving search without keepSelection resets the filters and the selection. With
            // keepSelection, the filtered results stay on screen.
            if (!keepSelection) {
                SearchFilters.resetFilters();
                clearSelection();
            }
        }
        return firstToggle;
    }

    public void hideFloatingButtons() {
        // The floating buttons are set to INVISIBLE, not GONE, so they keep their layout space.
        // Missing views are skipped.
        if (rootView != null && rootView.findViewById(R.id.fab_search) != null) {
            rootView.findViewById(R.id.fab_search).setVisibility(View.INVISIBLE);
        }
        if (rootView != null && rootView.findViewById(R.id.fab_cancel_search) != null) {
            rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.INVISIBLE);
        }
    }


}
