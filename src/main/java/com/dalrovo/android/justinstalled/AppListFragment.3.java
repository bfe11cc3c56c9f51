package com.dalrovo.android.justinstalled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.adapters.InstalledAppsDbAdapter;
import app.scraper.AppType;
import state.ListPosition;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.RecyclerListHelper;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.DeviceUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import app.folders.EditTagDialog;
import app.folders.FolderChooserDialog;
import logging.LogTags;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.ItemActionListener;
import callbacks.AppPickerListener;
import callbacks.AppSelectionListener;
import database.AppDbListener;

public class AppListFragment extends Fragment implements ActionConfirmListener, AppDbListener, JinaBaseActivity.ProgressListener, FolderChooserDialog.FolderPickListener, AppSelectionListener, EditTagDialog.TagListener, AppDetailListener, AppPickerListener, CircleMenu.VisibilityListener, RecyclerListHelper.ScrollCallback, AdapterView.OnItemClickListener, ItemActionListener {

    protected View rootView;
    protected AbsListView listView;
    private CoordinatorLayout coordinatorLayout;
    protected InstalledAppsDbAdapter appAdapter;
    /**
     * Search box.
     */
    protected EditText searchBox;

    protected boolean keyboardVisible = false;

    protected JustInstalledApplication app;

    protected Parcelable savedListState;

    protected Toolbar topToolbar;

    protected Toolbar bottomToolbar;

    protected JinaMainActivity mainActivity;

    protected boolean actionModeActive;

    private SearchFilters.SearchFiltersInstance searchFilters;

    private ListPosition lastListPosition = new ListPosition(0, 0, 0);

    private FolderContainerView folderContainer;

    private int selectedIndex = -1;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    private boolean refreshRequested = false;
    protected boolean drawerModeSuppressed = false;

    private int bottomPadding = -1;
    private SearchFilters.SearchFiltersInstance appFilters;


    /**
     * Records where the list is scrolled so it can be restored later. The skip flag turns off both
     * the saved view state and the index/top capture.
     */
    protected void saveLastListPosition() {
        if (PrefsManager.skipListPositionSave) {
            return;
        }
        // A failure while saving the view state is only logged, so the index and top below are
        // still recorded.
        try {
            if (PrefsManager.persistState) {
                savedListState = listView.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in saveLastListPosition", e);
        }
        lastListPosition.saved = true;
        // The index is the adapter position of the first visible item, and top is its pixel offset
        // from the top of the list. With no children, top falls back to 0.
        lastListPosition.index = listView.getFirstVisiblePosition();
        View firstChild = listView.getChildAt(0);
        lastListPosition.top = firstChild != null ? firstChild.getTop() : 0;
        // Only grids get an offset; for other list views the offset keeps its previous value,
        // which is 0 from the initial ListPosition. Example: with a vertical spacing of 20 and a
        // first row at top -35, the offset is 20/2 - (-35) = 45.
        if (listView instanceof GridView) {
            // half of the grid spacing, corrected by the first row's top
            lastListPosition.offset = ((GridView) listView).getVerticalSpacing() / 2;
            lastListPosition.offset -= lastListPosition.top;
        }
        Log.d(LogTags.TAG, "FragAppsList.saveLastListPosition: offset, top, index: " + lastListPosition.offset + ", " + lastListPosition.top + ", " + lastListPosition.index);
    }

    protected void updateToolbarButtons(boolean showTopToolbar, boolean showBottomToolbar) {
        // Showing the top toolbar brings up the keyboard. The keyboard is hidden only when neither
        // toolbar is shown.
        if (showTopToolbar) {
            showSoftKeyboard(showBottomToolbar);
        } else if (!showBottomToolbar) {
            hideKeyboard();
        }

        // The show-keyboard button appears only while a search is active and the keyboard is down.
        rootView.findViewById(R.id.imgToolbarShowKeyboard).setVisibility((searchFilters!= null && searchFilters.searchActive && ! keyboardVisible) ? View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility((!showTopToolbar && PrefsManager.showGoogleNow && ! this.isSelectionMode()) ? View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.imgToolbarSwitchFolders).setVisibility((!showTopToolbar && ! this.isSelectionMode()) ? View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.imgToolbarAddApp).setVisibility((!showTopToolbar && this.isSelectionMode()) ? View.VISIBLE:View.GONE);
        // With the top toolbar shown, the bottom bar is forced visible. Otherwise the normal
        // visibility rules decide.
        if(showTopToolbar) {
            setBottomBarVisible(true);
        } else {
            updateToolbarVisibility();
        }

        updateSearchButtons(showTopToolbar, false);
    }

    protected void hideProgressBar(){
        rootView.findViewById(R.id.currentProgressLayoutFS).setVisibility(View.GONE);
        hideCenteredProgressBar();

        Log.d(LogTags.TAG, "FragAppsList.hideProgressBar: ");
    }

    public void setDrawerModeSuppressed(boolean b) {
        drawerModeSuppressed = b;
    }

    public void hideKeyboard() {
        hideSoftKeyboard(true);
    }

    public void requestRefresh() {
        refreshRequested = true;
    }

    protected void toggleBottomToolbar() {
        // Both toolbars are shown only when neither is on screen. If either one is visible, both
        // are hidden.
        if (! bottomToolbar.isShown() && ! topToolbar.isShown()) {
            bottomToolbar.setVisibility(View.VISIBLE);
            topToolbar.setVisibility(View.VISIBLE);
        } else {
            bottomToolbar.setVisibility(View.GONE);
            topToolbar.setVisibility(View.GONE);
        }

        if (app != null) {
            // The tracked page name reads the visibility after the toggle, so it reports the new
            // state.
            JustInstalledApplication.trackPageView("/AppListFragment.ToggleBottomToolbarFromDoubleTap" + (bottomToolbar.isShown() ? "ON":"OFF"));
        }
    }

    // hides the keyboard; hideView also clears and hides the search box
    public void hideSoftKeyboard(boolean hideView) {
        Log.d(LogTags.TAG, "hideSoftKeyboard: ");

        // Anchors the list container above the bottom section again, so the list ends at the
        // toolbars once the keyboard no longer covers them.
        if (coordinatorLayout != null && coordinatorLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) coordinatorLayout.getLayoutParams();
            lp.addRule(RelativeLayout.ABOVE, R.id.appListBottomSectionFS);
            coordinatorLayout.setLayoutParams(lp);
            coordinatorLayout.requestLayout();

        }
        if (searchFilters!= null && searchFilters.searchActive) rootView.findViewById(R.id.imgToolbarShowKeyboard).setVisibility(View.VISIBLE);

        mainActivity.resetSearchState();

        // A bottomPadding of -1 means no padding has been recorded, so the padding update is
        // skipped.
        if (PrefsManager.adjustPaddingOnHide && bottomPadding != -1) {
            updateListPadding();
        }

        // the soft keyboard is hidden unless a hardware keyboard is present; on emulators always
        if ((! hasHardKeyboard() || DeviceUtils.isEmulator()) && searchBox != null) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }

        // Clearing the text before hiding the box means the next search starts empty.
        if (searchBox != null && hideView) {
            searchBox.getText().clear();
            searchBox.setVisibility(View.GONE);
        }
        // The folder container is shown only when folder mode and the container preference are
        // both on, and never during selection mode.
        if (PrefsManager.folderModeEnabled && PrefsManager.showFolderContainer && folderContainer != null && ! isSelectionMode()) {
            folderContainer.setVisibility(View.VISIBLE);
        }
        if (PrefsManager.refreshFolderOnHide) {
            mainActivity.updateFolderToolbar();
        }
        setFastScroll(true);

        // Reset last, so that checks made earlier in this method still see the old keyboard state.
        keyboardVisible = false;
    }

    /**
     * Each receiver is unregistered in its own try, so a failure on one, such as a receiver that
     * was never registered, does not skip the rest. Receivers registered through
     * LocalBroadcastManager must be removed there. The two scrape receivers are removed from the
     * activity context instead.
     */
    protected void unregisterReceivers() {
        try {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(messageReceiver);
        } catch (Exception e) {}

        try {
            getActivity().unregisterReceiver(appScrapedReceiver);
        } catch (Exception e) {}
        try {
            getActivity().unregisterReceiver(scrapeFinishedReceiver);
        } catch (Exception e) {}
        try {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(needRefreshReceiver);
        } catch (Exception e) {}
        try {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(defaultFiltersReceiver);
        } catch (Exception e) {}
        try {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(folderRefreshReceiver);
        } catch (Exception e) {}
        try {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(dbInitReceiver);
        } catch (Exception e) {}
        // This is kept as a separate public method so the usage-stats receiver can also be removed
        // on its own.
        unregisterUsageStatsReceiver();
    }


    protected void hideBottomToolbarsIfNeeded() {
        if (PrefsManager.hideBottomToolbarsPref) {
            hideBottomToolbars(false);
        } else if (! drawerModeSuppressed && ! ((Boolean) PrefsManager.getPreference(getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", Boolean.TRUE))) {
            hideBottomToolbars(true);
        }
    }

    /**
     * Loads the filters into appFilters, not into searchFilters.
     */
    public void loadPendingSearchFilters() {
        appFilters =  SearchFilters.load(PrefsManager.persistState);
    }

    public void unregisterUsageStatsReceiver() {
        try {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(usageStatsReceiver);
        } catch (Exception e) {}
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        toggleSearchMode(visible, false);
    }

    public boolean isAnyActionModeActive() {
        try {
            return actionModeActive;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in isAnyActionModeActive", e);
        }
        return false;
    }

    protected void bindCursor(Cursor cursor) {
        // With custom sort on, the theme colours are recomputed for the custom sort mode before
        // the adapter is built.
        if (PrefsManager.useCustomSort) {
            appAdapter = new InstalledAppsDbAdapter(getActivity()
                    , cursor
                    , true
                    , JinaBaseActivity.applyThemeColor(themeAttributes, PrefsManager.customSortMode.intValue(), true));
        } else {
            appAdapter = new InstalledAppsDbAdapter(getActivity(), cursor, true, themeAttributes);
        }
        // The sort mode is set before the adapter is attached, so the first layout already uses
        // the indexer.
        if (searchFilters != null) {
            appAdapter.setSortMode(searchFilters.indexer);
        }
        listView.setAdapter(appAdapter);
        appAdapter.setListView(listView);
        // Generic icons are used only for list views tagged "LARGE".
        if (AppUtils.equalsObject("LARGE", listView.getTag())) {
            appAdapter.genericIcons = true;
        } else {
            appAdapter.genericIcons = false;
        }
        // Selection mode is copied from the fragment on every rebind, because a new adapter starts
        // without it. The count is refreshed only while an action mode is active.
        appAdapter.setSelectionMode(actionModeActive);
        if (actionModeActive) {
            updateSelectedAppsCount();
        }
    }

    protected void updateBottomToolbarInfos() {
        Log.v(LogTags.TAG, String.format("FragAppsList.updateBottomToolbarInfos: " ));

        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_amazon).setChecked(SearchFilters.marketAmazon);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_google).setChecked(SearchFilters.marketGoogle);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_samsung).setChecked(SearchFilters.marketSamsung);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_fdroid).setChecked(SearchFilters.marketFdroid);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_unknown).setChecked(SearchFilters.marketUnknown);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_system).setChecked(SearchFilters.marketSystem);
        // The button is looked up first because the toolbar layout may not contain it.
        if (! PrefsManager.showGoogleNow && bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null) {
            bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.GONE);
        }

        // Tags and the sidebar are hidden during selection mode. Leaving it brings back only the
        // tags item, not the sidebar button.
        if (isSelectionMode()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).setVisible(false);
            bottomToolbar.findViewById(R.id.imgToolbarStartSidebar).setVisibility(View.GONE);
        } else {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).setVisible(true);

        }

        if (isSearchVisible()) {
            // Subtracting 0x33000000 lowers only the alpha byte when that byte is at least 0x33.
            // For example, 0xFF112233 becomes 0xCC112233, a slightly translucent accent. A smaller
            // alpha would borrow into a negative value.
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
            // Search and cancel-search are exclusive: which one shows depends on whether a search
            // is active. With no filters loaded, neither is shown.
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible((searchFilters != null && ! searchFilters.searchActive));
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible((searchFilters != null && searchFilters.searchActive));
        } else {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(false);
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(false);
        }

        // The apps and games source filters each get their own fixed tint. With no source filter
        // active, the icon goes back to the theme tint.
        if (SearchFilters.isSourceFilterActive() && SearchFilters.currentSourceKind == AppType.APP) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_toggle_apps_games).getIcon().setColorFilter(0x770000FF, PorterDuff.Mode.SRC_ATOP);
        } else if (SearchFilters.isSourceFilterActive() && SearchFilters.currentSourceKind == AppType.GAME) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_toggle_apps_games).getIcon().setColorFilter(0x77FF00FF, PorterDuff.Mode.SRC_ATOP);
        } else {
            ThemeUtils.tintDrawable(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_toggle_apps_games).getIcon(), themeAttributes, false);
        }

        // The filters icon is also highlighted when only the notes or alarms filter is set.
        if (SearchFilters.isFilterActive() || SearchFilters.currentWithNotes || SearchFilters.currentWithAlarms) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
        } else {
            ThemeUtils.tintDrawable(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).getIcon(), themeAttributes, false);
        }

        if (SearchFilters.hasMarketFilter()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
        } else {
            ThemeUtils.tintDrawable(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getIcon(), themeAttributes, false);
        }
        if (SearchFilters.hasTagFilter()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
            ((AppCompatImageView)bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).getActionView().findViewById(R.id.imgActFilterTags)).setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
        } else {
            ThemeUtils.tintDrawable(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).getIcon(), themeAttributes, false);
            ((AppCompatImageView)bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).getActionView().findViewById(R.id.imgActFilterTags)).setColorFilter(null);
        }
    }

    public boolean isMainActivityAttached() {
        // Needs both a live instance and an active state; a retained but inactive instance counts
        // as detached.
        return JinaMainActivity.getInstance() != null && JinaMainActivity.getInstance().isActive();
    }

    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("APPNAME");
            onAppScraped();
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mMessageReceiver " + message);
        }
    };

    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mAppScraped");
            onAppScraped();
        }
    };

    public BroadcastReceiver scrapeFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mScrapeFinishedReceiver");
            // A finish broadcast without the EXIT_CODE extra reads as false and does not refresh
            // the list.
            if (intent.getBooleanExtra("EXIT_CODE", false)) {
                onAppScraped();
            }
        }
    };

    public BroadcastReceiver dbInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the database is ready, the spinner is removed and any selection made before the
            // reload is dropped.
            hideCenteredProgressBar();
            clearSelection();
        }
    };


    public BroadcastReceiver usageStatsReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mMessageUsageStats");
            onAppScraped();
        }
    };
}
