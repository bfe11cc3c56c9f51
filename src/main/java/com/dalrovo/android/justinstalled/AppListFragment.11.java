/*
 * Shows the installed apps as a list or grid and keeps that view in step with search filters,
 * pinch zoom, a floating keyboard, toolbar settings and batch category or tag assignments. Much of
 * the state is shared through static fields of SearchFilters and PrefsManager, so changes made
 * here affect every reader of those fields. The flags needsRefresh, rebuildRequested and
 * detailViewRequested mark that the list must be reloaded or rebuilt. readAppList builds a fresh
 * filter instance and hands it to the application to load. restoreLastListPosition later scrolls
 * the view using the index and offset held in colorRgb.
 */
package com.dalrovo.android.justinstalled;

import app.adapters.InstalledAppsDbAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalCategories;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import listeners.AppDbListener;
import app.folders.EditTagDialog;
import app.folders.FolderChooserDialog;
import java.util.List;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.ItemActionListener;
import logging.LogTags;
import app.widget.RgbColor;
import app.swipe.AppPickerListener;
import app.swipe.AppSelectionListener;

public class AppListFragment extends Fragment
        implements ActionConfirmListener,
        AppDbListener,
        JinaBaseActivity.ProgressListener,
        FolderChooserDialog.FolderPickListener,
        AppSelectionListener, EditTagDialog.TagListener, AppDetailListener,
        AppPickerListener,
        CircleMenu.VisibilityListener, EnanchedLayoutManager.ScrollCallback,
        AdapterView.OnItemClickListener, ItemActionListener {

    /**
     * Static, so it is shared by every instance: it is the pixel step that each accepted pinch
     * adds to or takes from iconSize.
     */
    protected static int defaultPageSize = 10;
    protected View rootView;
    private float dimAlpha = 0.6f;
    protected JustInstalledApplication app;
    protected JinaMainActivity mainActivity;
    private String currentTitle;
    private String extraParam;
    private String callerId;
    protected AbsListView listView;
    protected EditText searchBox;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected SearchFilters.SearchFiltersInstance currentFilters;
    protected InstalledAppsDbAdapter appAdapter;
    protected Toolbar topToolbar;
    protected Toolbar bottomToolbar;
    protected boolean appsScraped = false;
    protected int firstVisiblePosition = 0;
    protected ProgressBar progressBar;
    protected TextView progressText;
    protected ProgressBar loadingBar;
    protected TextView appsFoundText;
    private SearchFilters.SearchFiltersInstance searchFilters;

    private CharSequence title = null;
    private boolean hideSort;
    private boolean needsRefresh;
    protected Parcelable savedListState;
    private boolean rebuildRequested;

    private boolean forceHints = false;
    private boolean detailViewRequested = false;
    private InstalledAppInfo selectedApp = null;

    /**
     * Each broadcast delivered to this receiver triggers refreshUsageStats; the receiver keeps no
     * state of its own.
     */
    public BroadcastReceiver usageStatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mMessageUsageStats");
            refreshUsageStats();
        }
    };

    protected void switchToIconView() {
        // The view mode is saved before the fragment is rebuilt. selectedIndex goes back to -1 (no
        // selection), and the three flags make the rebuilt fragment reload and redraw its list.
        PrefsManager.putString(JustInstalledApplication.getInstance(), "view_as", PrefsManager.ViewMode.ICONS.toString());
        selectedIndex = -1;
        detailViewRequested = true;
        needsRefresh = true;
        rebuildRequested = true;
        // detach and re-attach to rebuild the view
        getFragmentManager().m().l(this).h();
        getFragmentManager().m().g(this ).h();
    }

    /**
     * Writes progress as "done/total", for example 3 and 40 give "3/40". The null check covers
     * calls that arrive before the text view has been bound.
     */
    @Override
    public void onProgress(int progress, int total) {
        if (progressText != null) {
            progressText.setText(progress + "/" + total);
        }
    }


    /**
     * Holds the scroll target used by restoreLastListPosition: index is the adapter position, top
     * is the pixel offset, and keepPosition chooses the saved list state over a computed index. It
     * starts at index 0, top 0.
     */
    private RgbColor colorRgb = new RgbColor(0, 0 ,0);
    /**
     * -1 means no item is selected.
     */
    private int selectedIndex = -1;
    /**
     * The zoom listener keeps this between 60 and 300 and changes it in steps of defaultPageSize.
     */
    protected int iconSize = 100;

    public void clearFilters() {
        Log.d(LogTags.TAG, String.format("FragAppsList.requestClearFilters: "));
        // needsRefresh is set even while detached, so the next display still reloads. The
        // preference and static resets need a Context, so they run only while the fragment is
        // added.
        needsRefresh = true;
        if (isAdded()) {
            PrefsManager.clearSavedFilters(getContext());
            searchFilters = null;
            SearchFilters.reset();
            clearSelection();
        }
    }

    protected void clearSearchText() {
        // Clears both the visible text and the static queries; clearing only the box would leave
        // the old query in force for the next load.
        if (searchBox != null) searchBox.getText().clear();
        SearchFilters.clearQueries();
    }

    /**
     * With false nothing changes. With true the sort selection goes back to position 0, and
     * MANUAL_SORT is stored both in the static field and in preferences, so it is still in force
     * after a restart.
     */
    public void switchToManualSort(boolean refreshMainIcon) {
        if (refreshMainIcon) {
            Log.d(LogTags.TAG, String.format("FragAppsList.switchToManualSort: "));
            restoreSortSelection(0);
            SearchFilters.currentSortOrder = SearchFilters.SortOrder.MANUAL_SORT;
            PrefsManager.saveSortOrder(app, SearchFilters.SortOrder.MANUAL_SORT);
        }

    }

    @Override
    public SearchFilters.SearchFiltersInstance getSearchFilters() {
        // Returns the instance built by the last readAppList, not the restored searchFilters
        // field; it is null until readAppList has run.
        return currentFilters;
    }

    public class IconZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float currentScale = 1;
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the last event the detector treated as handled.
            float newScale = detector.getScaleFactor();

            // Changes of 0.07 or less are ignored, e.g. 1.05 against 1.0. Returning false tells
            // ScaleGestureDetector to keep accumulating, so a slow pinch still reaches the
            // threshold after several events.
            if (Math.abs(newScale - currentScale) > 0.07f) {
                currentScale = newScale;
                setFastScroll(true);
                // The bounds are inclusive. With a step of 10, iconSize 70 can shrink to 60, but a
                // further pinch-in is refused because 60 - 10 < 60. Growth stops at 300 the same
                // way.
                if ((currentScale < 1 && iconSize - defaultPageSize >= 60) ||
                        (currentScale > 1 && iconSize + defaultPageSize <= 300)) {
                    if (currentScale < 1) {
                        iconSize -= defaultPageSize;
                    } else {
                        iconSize += defaultPageSize;
                    }
                    // Icon mode and detail mode store their zoom under separate keys, so each mode
                    // keeps its own size.
                    PrefsManager.putInt(getActivity(),
                            (PrefsManager.viewMode == PrefsManager.ViewMode.ICONS)
                                    ? "JINA_LISTVIEW_ZOOM"
                                    : "JINA_LISTVIEW_ZOOM_DETAILS", iconSize);
                    applyZoomDefault();
                    updateItemSize(false);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Resetting to 1 makes the first event of a new gesture compare against a neutral
            // scale. Fast scroll stays off for the length of the gesture and comes back on in
            // onScaleEnd.
            currentScale = 1.0f;
            setFastScroll(false);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            setFastScroll(true);
        }
    }

    public void invalidateFilters() {
        needsRefresh = true;
        rebuildRequested = true;
        if (searchFilters != null) {
            // searchFilters may be null when no state was restored; the flags above are still set
            // in that case.
            searchFilters.dirty = true;
        }
    }

    public void updateBottomNavigation() {
        // The markets, filters and apps/games items are shown in every case. The tags item and the
        // folder switch appear only outside selection mode.
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).setVisible(true);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).setVisible(true);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_toggle_apps_games).setVisible(true);
        if (!isSelectionMode()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).setVisible(true);
            // The Google Now view is looked up before use because the toolbar layout may not
            // contain it.
            if (PrefsManager.showGoogleNowButton && bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null) {
                bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.VISIBLE);
            }
            bottomToolbar.findViewById(R.id.imgToolbarSwitchFolders).setVisibility(View.VISIBLE);
        }
        // The add-app button appears only when a caller id was passed in or restored.
        if (!StringUtils2.isNullOrEmpty(callerId)) {
            rootView.findViewById(R.id.imgToolbarAddApp).setVisibility(View.VISIBLE);
        }
        if (!PrefsManager.showGoogleNowButton && bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null) {
            bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.imgToolbarRemoveApp).setVisibility(View.GONE);
        // The search button and the search bar are exclusive: the button is hidden while search is
        // visible.
        rootView.findViewById(R.id.fab_search).setVisibility(isSearchVisible() ? View.GONE : View.VISIBLE);
        if (isSearchVisible()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(true);
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(false);
        }
        bottomToolbar.findViewById(R.id.layCntSelected).setVisibility(View.GONE);
    }

    @Override
    public void onAppPicked(final List appList, final Object target) {
        Log.d(LogTags.TAG, String.format("FragAppsList.onAppPicked: "));
        // The database writes run on the AsyncTask background thread. A category target is applied
        // in one batch call, while a tag target is written with one call per app. Any other target
        // type writes nothing and shows no toast.
        AsyncTask tt = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                if (target instanceof PersonalCategories) {
                    DatabaseHelper.applyBatchCategoryToApps(getActivity(), appList, (PersonalCategories) target);
                }

                if (target instanceof PersonalTags) {
                    for (InstalledAppInfo ai : (List<InstalledAppInfo>)appList) {
                        DatabaseHelper.createInstalledAppTag(getActivity(), ai, (PersonalTags)target);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The fragment may have been detached while the task ran; without an activity
                // there is nothing to update or toast on.
                if (getActivity() == null) return;
                if (target instanceof PersonalCategories) {
                    clearSelection();
                    Toast.makeText(getActivity(), getActivity().
                            getString(R.string.category_assigned), Toast.LENGTH_SHORT).show();
                }

                if (target instanceof PersonalTags) {
                    clearSelection();
                    Toast.makeText(getActivity(), getActivity().
                            getString(R.string.tag_assigned), Toast.LENGTH_SHORT).show();
                }
            }
        };
        tt.execute();
    }

    protected FloatingKeyboard.Listener createKeyboardListener() {
        return new FloatingKeyboard.Listener() {
            @Override
            public void onKeyboardChanged() {
                // The list padding is recalculated only when the list order is reversed.
                if (PrefsManager.reverseListOrder) {
                    updateListPadding();
                }
                mainActivity.prepareSearch();
                focusSearchBox(true);
                updateSearchButtons(true, true);
                // After the search is prepared and focused, the soft keyboard is toggled.
                // HIDE_IMPLICIT_ONLY limits hiding to a keyboard that was shown implicitly.
                InputMethodManager imm2 = (InputMethodManager) app.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            @Override
            public void onTextCommitted(CharSequence text) {
                if (text != null) {
                    searchBox.setText(text);
                    // The committed text goes to the label query or the name query, depending on
                    // the activity's current search mode. A null text clears both queries.
                    if (mainActivity.isLabelSearch()) {
                        SearchFilters.currentLabelQuery = text.toString();
                    } else {
                        SearchFilters.currentNameQuery = text.toString();
                    }
                } else {
                    searchBox.setText("");
                    SearchFilters.currentNameQuery = "";
                    SearchFilters.currentLabelQuery = "";
                }
            }

            @Override
            public void onCollapse(FloatingKeyboard keyboard) {
                if (PrefsManager.reverseListOrder) {
                    layoutFloatingKeyboard(keyboard);
                }
            }

            @Override
            public void onExpand() {
                if (PrefsManager.reverseListOrder) {
                    updateListPadding();
                }
            }

            @Override
            public void onHide() {
                // A hidden keyboard is handled like any other visibility change to hidden.
                onVisibilityChanged(false);
            }
        };
    }

    @Override
    public void readAppList(boolean scrollToTop) {
        Log.d(LogTags.TAG, "FragAppsList.readAppList: " + scrollToTop);
        // While a load is already running, only the spinner is shown, so no second load request is
        // started.
        if (PrefsManager.appsLoading) {
            if (isAdded()) showCenteredProgressBar();
            return;
        }

        firstVisiblePosition = 0;
        // A new filter instance is created on every call, and includeSystemApps is copied from the
        // preference each time. The class name is passed to loadAppList as the caller tag.
        currentFilters = SearchFilters.createInstance(PrefsManager.reverseListOrder);
        if (PrefsManager.showSystemApps) {
            currentFilters.includeSystemApps = true;
        } else {
            currentFilters.includeSystemApps = false;
        }

        app.loadAppList(getClass().toString(), currentFilters, false);
    }

    protected void restoreSavedState(Bundle savedInstanceState) {
        // Each key is read only when present, so a missing key or a null bundle leaves the current
        // field value unchanged. The "tagFilter" value is written to the static
        // SearchFilters.currentPackageQuery, and "tagNavigationMode" restores hideSort.
        Log.d(LogTags.TAG, String.format("FragAppsList.decodeSavedInstanceState: "));
        if (savedInstanceState != null && savedInstanceState.getSerializable("tagNavigationMode") != null) {
            hideSort = (Boolean) savedInstanceState.getSerializable("tagNavigationMode");
        }
        if (savedInstanceState != null && savedInstanceState.getSerializable("callerId") != null) {
            callerId = (String) savedInstanceState.getSerializable("callerId");
        }
        if (savedInstanceState != null && savedInstanceState.getSerializable("mParam2") != null) {
            currentTitle = (String) savedInstanceState.getSerializable("mParam2");
        }
        if (savedInstanceState != null && savedInstanceState.getSerializable("mParam3") != null) {
            extraParam = (String) savedInstanceState.getSerializable("mParam3");
        }
        if (savedInstanceState != null && savedInstanceState.getSerializable("tagFilter") != null) {
            SearchFilters.currentPackageQuery = (String) savedInstanceState.getSerializable("tagFilter");
        }
        if (savedInstanceState != null && savedInstanceState.getSerializable("mTitle") != null) {
            title = (String) savedInstanceState.getSerializable("mTitle");
        }
        if (savedInstanceState != null && savedInstanceState.getSerializable("savedFilters") != null) {
            searchFilters = (SearchFilters.SearchFiltersInstance) savedInstanceState.get("savedFilters");
        }
        if (savedInstanceState != null && savedInstanceState.getParcelable("themeAttributes") != null) {
            themeAttributes = (ThemeUtils.ThemeAttributes) savedInstanceState.getParcelable("themeAttributes");
        }
        if (savedInstanceState != null && savedInstanceState.getSerializable("mustReloadAppsList") != null) {
            needsRefresh = (Boolean) savedInstanceState.getSerializable("mustReloadAppsList");
        }
    }

    protected void updateToolbarVisibility() {
        // && binds tighter than ||, so hideToolbars alone hides both toolbars even when
        // forceToolbars is set. Otherwise they are hidden only when the drawer preference is false
        // (it defaults to TRUE), the filters do not ask for the bottom toolbar, and forceToolbars
        // is off.
        if (PrefsManager.hideToolbars
                || (!(Boolean)PrefsManager.getPref(this.getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", Boolean.TRUE)
                && !(searchFilters != null && searchFilters.showBottomToolbar)) && !PrefsManager.forceToolbars) {
            bottomToolbar.setVisibility(View.GONE);
            topToolbar.setVisibility(View.GONE);
        } else {
            bottomToolbar.setVisibility(View.VISIBLE);
            topToolbar.setVisibility(View.VISIBLE);
        }
    }

    protected void toggleBottomToolbar2() {
        // To show the bar, setBottomBarVisible(false) runs first, then the toolbar itself is made
        // visible. The tracked event name ends in ON or OFF and reflects the state after the
        // toggle.
        if (bottomToolbar.isShown()) {
            this.hideBottomToolbars(false);
        } else {
            setBottomBarVisible(false);
            bottomToolbar.setVisibility(View.VISIBLE);
        }
        if (app != null) {
            JustInstalledApplication.trackEvent(new StringBuilder().append("/AppListFragment.ToggleBottomToolbar").append((bottomToolbar.isShown() ? "ON" : "OFF")).toString());
        }
    }

    @Override
    public void onTagChanged(PersonalTags selectedTag) {
    }


    public void forceShowHints() {
        // The "FORCE_HINTS" title acts as a marker, set together with forceHints before the switch
        // to the detail view.
        currentTitle = "FORCE_HINTS";
        forceHints = true;
        switchToDetailView();
    }

    protected void restoreLastListPosition() {
        // When the reset preference is on, the target goes back to the top. In reversed order with
        // more than one app it goes to the last index instead, e.g. 25 apps give index 24.
        if (PrefsManager.resetListPosition) {
            if (PrefsManager.reverseListOrder && appAdapter != null && appAdapter.getCount() > 1) {
                colorRgb.top = 0;
                colorRgb.index = appAdapter.getCount() - 1;
            } else {
                colorRgb.top = 0;
                colorRgb.index = 0;
            }
        }
        try {
            // The saved list state is used only for a reversed list that keeps its position, and
            // it is cleared so it is applied once. If restoring throws, the error is logged and
            // the index-based positioning below runs.
            if (PrefsManager.reverseListOrder && this.savedListState != null && colorRgb.keepPosition) {
                this.listView.onRestoreInstanceState(this.savedListState);
                this.savedListState = null;
                return;
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in restoreLastListPosition", ex);
        }
        // a reversed list starts from its last item unless the position is kept
        if (PrefsManager.reverseListOrder && !colorRgb.keepPosition) {
            // A single-item or empty adapter leaves the index unchanged.
            if (appAdapter != null && appAdapter.getCount() > 1) {
                colorRgb.index = appAdapter.getCount()-1;
            }
        }
        // A ListView that keeps its position is restored to both index and top. A reversed list
        // that does not keep it uses only the index, so the top offset is ignored.
        if ((listView instanceof ListView)) {
            if ((PrefsManager.reverseListOrder) && !colorRgb.keepPosition) {
                ((ListView)listView).setSelection(colorRgb.index);
            }else {
                ((ListView) listView).setSelectionFromTop(colorRgb.index, colorRgb.top);
            }
        } else if (listView instanceof GridView) {
            // GridView positioning uses only the index; offset and top appear just in the log.
            listView.setSelection(colorRgb.index);
            Log.d(LogTags.TAG, "FragAppsList.restoreLastListPosition offset, top, index: " + colorRgb.offset + ", "+colorRgb.top + ", "+colorRgb.index);
        }
    }


}
