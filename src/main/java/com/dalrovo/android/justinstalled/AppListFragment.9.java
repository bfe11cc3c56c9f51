package com.dalrovo.android.justinstalled;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import callbacks.AppPickerListener;
import callbacks.AppSelectionListener;
import callbacks.EventDispatcher;
import com.google.android.material.appbar.AppBarLayout;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.MenuIconTinter;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.views.IndexableGridView;
import com.dalrovo.android.justinstalled.views.IndexableListView;
import com.skydoves.powermenu.CustomPowerMenu;
import database.AppDbListener;
import app.folders.EditTagDialog;
import folders.FolderDialog;
import graphics.RgbColor;
import java.util.Stack;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.ItemActionListener;
import listeners.ToolbarProvider;
import logging.LogTags;

// Fragment showing the installed apps as a list or an icon grid, with the favourites folder bar,
// the search box and the top and bottom toolbars.
public class AppListFragment extends Fragment implements ActionConfirmListener, AppDbListener, JinaBaseActivity.ProgressListener, FolderDialog.Refreshable, AppSelectionListener, EditTagDialog.TagListener, AppDetailListener, AppPickerListener, CircleMenu.VisibilityListener, EnanchedLayoutManager.ScrollCallback, AdapterView.OnItemClickListener, ItemActionListener {
    protected int maxItems = 100;
    protected ActionMode actionMode;
    protected boolean actionModeActive;
    protected Stack backStack;
    protected EditTagDialog appListAdapter;
    protected JustInstalledApplication app;
    protected View rootView;
    protected AbsListView listView;
    protected Toolbar topToolbar;
    protected Toolbar bottomToolbar;
    /**
     * Set only when the hosting activity is a JinaMainActivity; stays null otherwise, yet onPause
     * dereferences it whenever an activity is present.
     */
    protected JinaMainActivity mainActivity;
    private SearchFilters.SearchFiltersInstance searchFilters;
    private int dpScale;
    protected EditText searchBox;
    protected TextView progressText;
    protected ProgressBar progressBar;
    protected ProgressBar loadingBar;
    protected boolean appsScraped = false;
    protected int firstVisiblePosition = 0;
    private CharSequence title = null;
    private RgbColor colorRgb = new RgbColor(0, 0, 0);
    private float dimAlpha = 0.6f;
    protected int columnWidth = 0;
    protected int baseColumnWidth = 0;
    protected int iconSize = 100;
    protected Spinner sortSpinner;
    private String callerId = null;
    private String currentTitle;
    private String extraParam = null;
    private InstalledAppInfo selectedApp = null;
    private boolean hideSort = false;
    private boolean forceHints = false;
    private EventDispatcher appListAdapter2;
    protected Parcelable savedListState;
    private AppBarLayout appBar;
    private CoordinatorLayout coordinatorLayout;

    private CustomPowerMenu powerMenu;
    private FolderContainerView folderContainer;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    /**
     * True only when onCreate ran without saved state, so a restored fragment can tell it is being
     * rebuilt rather than opened fresh.
     */
    private boolean firstCreate = false;
    private boolean needsRefresh = false;
    private boolean detailViewRequested = false;
    /**
     * Records the view mode the current rootView was inflated for; onCreateView compares it with
     * PrefsManager.currentViewMode to decide whether the cached view can be reused.
     */
    private PrefsManager.ViewMode displayMode = PrefsManager.ViewMode.DETAIL;
    protected Menu optionsMenu;
    protected int currentMode = 0;
    protected boolean inProgress = false;



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragAppsList.onActivityCreated: %s", savedInstanceState == null));
        super.onActivityCreated(savedInstanceState);
        app = JustInstalledApplication.getInstance();

        registerReceivers();

        app.addListener(this);
        // The title is only set when arguments were supplied in onCreate; without arguments the
        // action bar keeps whatever title it already had.
        if (title != null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().A(title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LogTags.TAG, String.format("FragAppsList.onActivityResult: %d", requestCode));

        switch (requestCode) {
            case 201 : {
                Log.d(LogTags.TAG, "onActivityResult: ");
                // -1 is Activity.RESULT_OK, so a cancelled picker or one returning no extras
                // leaves the icon unchanged.
                if (data != null && data.getExtras() != null && resultCode == -1) {
                    Bitmap bmp = (Bitmap) data.getExtras().getParcelable("icon");
                    appListAdapter.onIconPicked(bmp);
                }
                break;
            }

            // This case has no break, but it is the last one, so nothing falls through.
            case 10 :  {
                clearSelection();
                // selectedApp is cleared after use so a later result with the same code does not
                // reopen the same app's details.
                if (selectedApp != null) {
                    showAppDetails(selectedApp);
                    selectedApp = null;
                }
            }
        }

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (getActivity() instanceof JinaMainActivity) {
            mainActivity = (JinaMainActivity) getActivity();
            mainActivity.setKeyboardListener(createKeyboardListener());
        }
        try {
            // The cast is done in onAttach so a host that does not implement EventDispatcher fails
            // at attach time instead of at the first dispatched event.
            this.appListAdapter2 = (EventDispatcher) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(LogTags.TAG, String.format("FragAppsList.onConfigurationChanged: land=%s, tablet=%s, short=%s", AppUtils2.isLandscape(getContext()), AppUtils2.isTablet(getContext()), AppUtils2.isShortScreen(getContext())));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LogTags.TAG, "FragAppsList.onCreate: ");
        if (savedInstanceState != null) {
            Log.d(LogTags.TAG, String.format("FragAppsList.onCreate: restored instance"));
            restoreSavedState(savedInstanceState);
            firstCreate = false;
        } else {
            firstCreate = true;
        }

        // maxItems is overwritten here with a pixel dimension; onCreateView uses it as the list's
        // bottom padding, not as an item count.
        maxItems = getContext().getResources().getDimensionPixelSize(R.dimen.app_icon_grid_height);
        appsScraped = AppListManager.isAvailable(JustInstalledApplication.getInstance(), AppUtils2.buildAssistIntent());

        this.setHasOptionsMenu(true);

        app = JustInstalledApplication.getInstance();

        PrefsManager.load(getContext());

        // The dark theme gets a slightly stronger dim (0.55 against 0.45), replacing the 0.6 field
        // default.
        if (ThemeUtils.darkTheme) {
            dimAlpha = 0.55f;
        } else {
            dimAlpha = 0.45f;
        }
        loadPendingSearchFilters();

        if (getArguments() != null) {
            callerId = getArguments().getString("param1");
            currentTitle = getArguments().getString("param2");
            extraParam = getArguments().getString("param3");
            themeAttributes = getArguments().getParcelable("THEME_ATTRS");
            // Any caller id other than "TAGS" keeps the sort control and gets the apps finder
            // title.
            hideSort = AppUtils.equals("TAGS", callerId);
            if (hideSort)
                title = getString(R.string.tags_management);
            else
                title = getString(R.string.apps_finder);
        }

        // Density is rounded to a whole factor, so a 1.5 density screen gives 2 and a 2.75 one
        // gives 3.
        dpScale = Math.round(getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.fs_app_list_top_menu, menu);
        // themeAttributes comes only from the fragment arguments; without them this line throws
        // before the menu is stored.
        MenuIconTinter.tintMenu(menu, themeAttributes.cabMenuColorOverlay);
        optionsMenu = menu;
        sortSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.FS_up_toolbar_action_sort)).findViewById(R.id.spinnerSortByFS);
        // Spinner and toolbar setup are guarded so a failure there still leaves the inflated menu
        // in place.
        try {
            if (sortSpinner != null) {
                setupSortSpinner();
            }
            updateToolbarsInfos();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onCreateOptionsMenu", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(LogTags.TAG, "FragAppsList.onCreateView: ");
        restoreSavedState(savedInstanceState);

        // A mode change since the last inflation forces a new layout and drops the saved scroll
        // state, since that state belongs to the other kind of list.
        PrefsManager.ViewMode requestedViewMode = PrefsManager.currentViewMode;
        if (requestedViewMode != displayMode) {
            detailViewRequested = true;
            needsRefresh = true;
            colorRgb.reset = false;
            savedListState = null;
        }

        // Returning the cached rootView skips all view setup below, so listeners and toolbars keep
        // the bindings made on the first inflation.
        if (rootView != null && !detailViewRequested) {
            Log.d(LogTags.TAG, String.format("FragAppsList.onCreateView: already exists skipped"));
            return rootView;
        } else {
            detailViewRequested = false;
            // Inflate the layout for this fragment
            if (requestedViewMode == PrefsManager.ViewMode.DETAIL) {
                int layoutResourceId = R.layout.fs_fragment_app_list_auto;
                if (PrefsManager.bottomFavorites)
                    layoutResourceId = R.layout.fs_fragment_app_list_auto_bottom_fav;
                rootView = inflater.inflate(layoutResourceId, container, false);
            } else {
                int layoutResourceId = R.layout.fs_fragment_app_list_icons;
                if (PrefsManager.bottomFavorites)
                    layoutResourceId = R.layout.fs_fragment_app_list_icons_bottom_fav;
                rootView = inflater.inflate(layoutResourceId, container, false);
            }
            displayMode = PrefsManager.currentViewMode;
            backStack = new Stack();
            actionModeActive = false;

            if (AppUtils.isNullOrEmpty(callerId)) {
                ((View) rootView.findViewById(R.id.imgToolbarAddApp)).setVisibility(View.GONE);
            } else {
                ((View) rootView.findViewById(R.id.imgToolbarAddApp)).setVisibility(View.VISIBLE);
            }

            if (PrefsManager.currentViewMode == PrefsManager.ViewMode.DETAIL)
                this.listView = (AbsListView) rootView.findViewById(R.id.appListViewFS);
            else
                this.listView = (AbsListView) rootView.findViewById(R.id.appListViewIconFS);

            if (listView instanceof IndexableGridView) ((IndexableGridView)listView).setThemeAttributes(themeAttributes);
            if (listView instanceof IndexableListView) ((IndexableListView)listView).setThemeAttributes(themeAttributes);
            listView.setStackFromBottom(PrefsManager.stackFromBottom);
            // The bottom padding together with setClipToPadding(false) lets the last rows scroll
            // out from under the bottom toolbar instead of being cut off.
            listView.setPadding(listView.getListPaddingLeft(), listView.getListPaddingTop(), listView.getListPaddingRight(), maxItems);
            listView.setClipToPadding(false);

            folderContainer = (FolderContainerView) rootView.findViewById(R.id.folderFavourites);
            boolean showIndicator = !PrefsManager.compactFolders && !PrefsManager.bottomFavorites;
            folderContainer.updateThemeAttributes(themeAttributes, showIndicator);
            if (PrefsManager.customTextColorEnabled) folderContainer.setTextColor(PrefsManager.customTextColor);
            folderContainer.setShowLabels(PrefsManager.showLabels);
            if (PrefsManager.favoritesEnabled) {
                if (folderContainer != null) {
                    try {
                        folderContainer.setRootFolderId(Folders.getFavorites(getContext()).getId());
                    } catch (Exception e) {
                        Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
                        Log.e(LogTags.TAG, "Error in onCreateView", e);
                    }
                }
            }


            setListStackFromBottom(PrefsManager.stackFromBottom, false);
            iconSize = PrefsManager.currentViewMode == PrefsManager.ViewMode.ICONS ? PrefsManager.iconSizeIcons : PrefsManager.iconSizeDetail;


            // Both widths start from the same dimension; updateItemSize can then change
            // columnWidth while baseColumnWidth keeps the unscaled value.
            this.baseColumnWidth = this.columnWidth = (int) getResources().getDimension(R.dimen.app_list_icon_grid_width);
            updateItemSize(true);


            final ViewTreeObserver observer= rootView.getViewTreeObserver();
            // Sizes, zoom and the circular menu depend on measured dimensions, which only exist
            // after the first layout pass.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {


                    try {
                        // The listener is removed up front, through both the current and the
                        // captured observer, so it runs only once even if the captured observer is
                        // no longer alive.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onGlobalLayout", e);
                    }

                    try {
                        observer.removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                    }


                    // The layout can finish after the fragment has been detached; continuing then
                    // would touch a missing activity.
                    if (!isAdded() || JinaMainActivity.getInstance() == null) {
                        Log.d(LogTags.TAG, String.format("AppListFragment.onGlobalLayout: DETACHED"));
                        return;
                    }

                    try {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } catch (Exception e) {
                    }


                    updateIconSizes();
                    applyZoomDefault();
                    DisplayMetrics dm = new DisplayMetrics();
                    if (getActivity() != null) {
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        Rect displayRectangle = new Rect();
                        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                        try {
                            // The visible frame starts below the status bar only, so the toolbar
                            // height is added to keep the circular menu below the toolbar too.
                            displayRectangle.top += JinaMainActivity.getInstance().getToolbar().getHeight();
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in onGlobalLayout", e);
                        }
                        if (PrefsManager.circularMenuEnabled) {
                            createCircularMenuAt(displayRectangle);
                        }
                    }
                    Log.d(LogTags.TAG, String.format("AppListFragment.onGlobalLayout: W x H = %f x %f, density = %d", dm.xdpi, dm.ydpi, dm.densityDpi));

                }
            });


            // One-element arrays let the anonymous listener update these values across calls,
            // since captured locals must be final.
            final long[] lastScrollTime = {0};
            final int[] lastFirstVisible = {0};
            final double[] scrollSpeed = {0};
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                boolean fastScrollActive = false;

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    try {
                        if (lastFirstVisible[0] != firstVisibleItem) {
                            long currTime = System.currentTimeMillis();
                            // Speed is first-visible-row changes per second: rows 20 ms apart give
                            // 1/20*1000 = 50, which is above the threshold of 10 and turns fast
                            // scroll on.
                            scrollSpeed[0] = (1.0 / (currTime - lastScrollTime[0])) * 1000;
                            lastFirstVisible[0] = firstVisibleItem;
                            lastScrollTime[0] = currTime;

                            if (scrollSpeed[0] > 10 && !view.isFastScrollEnabled()) {
                                view.setFastScrollEnabled(true);
                            }

                            Log.v(LogTags.TAG, String.format("FragAppsList.onScroll: %f", scrollSpeed[0]));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (view != null && scrollState == SCROLL_STATE_IDLE) {
                        fastScrollActive = true;
                        if (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME && PrefsManager.currentViewMode == PrefsManager.ViewMode.ICONS) {
                            // When the grid is not sorted by name the fast-scroll thumb is hidden
                            // 3 s after scrolling stops; if scrolling resumes first,
                            // fastScrollActive is false and it stays shown.
                            listView.postDelayed(() -> this.disableFastScroll(), 3000);
                        }
                        if (!PrefsManager.skipIconCache && !PrefsManager.skipCacheRebuild) {
                            AppUtils.preCacheIcons(view, app);
                        }

                        if (!PrefsManager.scrollToCenter) {

                            View child = view.getChildAt(0);
                            if (child == null) {
                                return;
                            }
                            // Snap to the nearer edge of the first visible child
                            int topDistance = Math.abs(child.getTop());
                            int scrollDistance = Math.abs(child.getBottom());
                            if (topDistance < scrollDistance) {
                                scrollDistance = -topDistance;
                            }
                            // A zero distance means the list is already aligned, so no scroll is
                            // posted.
                            if (scrollDistance == 0)
                                return;
                            smoothScrollTo(scrollDistance, view);
                        }
                    } else if (view != null && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                        fastScrollActive = false;
                    } else if (view != null && scrollState == SCROLL_STATE_FLING) {
                        fastScrollActive = false;
                    }
                }

                private void disableFastScroll() {
                    if (fastScrollActive) {
                        listView.setFastScrollEnabled(false);
                        fastScrollActive = false;
                    }
                }

                private void smoothScrollTo(final int finalDistance, final AbsListView view) {
                    // Posting the scroll runs it after the current scroll-state callback returns,
                    // rather than starting a new scroll from inside it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.smoothScrollBy(finalDistance, 200);
                        }
                    });
                }
            });

            progressText = (TextView) rootView.findViewById(R.id.txtCurrentProgressFS);
            loadingBar = (ProgressBar) rootView.findViewById(R.id.progressCurrentProgressFS);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarFS);


            topToolbar = ((ToolbarProvider) getActivity()).getToolbar();

            bottomToolbar = rootView.findViewById(R.id.appListBottomToolbarFS);
            bottomToolbar.inflateMenu(R.menu.fs_app_list_bottom_menu);

            searchBox = (EditText) bottomToolbar.findViewById(R.id.txtSearchFS);
            searchBox.setVisibility(View.GONE);
            searchBox.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));

            setupListeners();

            if (isSearchVisible()) {
                rootView.findViewById(R.id.fab_search).setVisibility(View.GONE);
                rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.fab_search).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.GONE);
            }
        }


        // "FORCE_HINTS" passed as the title is a flag, not a title: it is blanked and switches to
        // the detail view with hints on.
        if (AppUtils.isNotEmpty(currentTitle) && "FORCE_HINTS".equals(currentTitle)) {
            currentTitle = "";
            forceHints = true;
            switchToDetailView();
        } else {
            forceHints = false;
        }

        if (rootView.findViewById(R.id.imgToolbarShowKeyboard) != null) {
            rootView.findViewById(R.id.imgToolbarShowKeyboard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootView.findViewById(R.id.imgToolbarShowKeyboard).setVisibility(View.GONE);
                    showKeyboard();
                }
            });
        }


        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.applistCoordinatorLayout);
        appBar = (AppBarLayout) rootView.findViewById(R.id.applistAppBar);
        // With fixed favourites the collapsing bar gets no scroll flags, so it stays visible
        // instead of collapsing while the list scrolls.
        if (PrefsManager.favoritesEnabled && PrefsManager.favoritesFixed && rootView.findViewById(R.id.applistCollapsingBar) != null) {
            ((AppBarLayout.LayoutParams) rootView.findViewById(R.id.applistCollapsingBar).getLayoutParams()).setScrollFlags(0);
        }

        // The folder bar is hidden in selection mode, when attached to the main activity, or when
        // favourites are disabled or the sidebar is hidden.
        if (isSelectionMode() || isMainActivityAttached() || PrefsManager.hideSidebar || !PrefsManager.favoritesEnabled) {
            folderContainer.setVisibility(View.GONE);
        } else {
            folderContainer.setVisibility(View.VISIBLE);
        }

        layoutFloatingButtons();

        setupKeyListener();

        applyBottomToolbarMode();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        app.removeListener(this);
        unregisterReceivers();
        Log.d(LogTags.TAG, "FragAppsList.onDestroy: ");
    }

    @Override
    public void onDetach() {
        Log.d(LogTags.TAG, "FragAppsList.onDetach: ");
        super.onDetach();
        appListAdapter2 = null;
        // An action mode still open would outlive the fragment, so it is finished on detach.
        if (actionMode != null && actionModeActive)
            actionMode.b();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Handler handler = new Handler();
        final AdapterView adapterView = parent;
        final View theView = view;
        final int index = position;
        final long rowId = id;
        // The click is delayed past the double-tap timeout so a double tap can be handled first;
        // with an action mode active it waits only 50 ms.
        handler.postDelayed(() -> handleItemClick(adapterView, theView, index, rowId), actionModeActive ? 50: ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // In selection mode the home button acts like back and closes the picker;
                // otherwise it is left to the activity.
                if (isSelectionMode()) {
                    getActivity().onBackPressed();
                    return true;
                }
                break;

            case R.id.FS_up_toolbar_action_view:
                switch (PrefsManager.currentViewMode) {
                    case DETAIL:
                        switchToIconView();
                        break;
                    case ICONS:
                        switchToDetailView();
                        break;
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        Log.d(LogTags.TAG, String.format("FragAppsList.onPause: "));
        super.onPause();
        boolean removeSearchView = false;
        // The package query is saved first because clearFilters would wipe it, and selection mode
        // needs to keep it.
        String savedPackageQuery = SearchFilters.currentPackageQuery;
        if (PrefsManager.persistFilters && SearchFilters.hasFilters()) {
            clearSearchText();
            SearchFilters.clearFilters();
            if (isSelectionMode()) {
                SearchFilters.currentPackageQuery = savedPackageQuery;
            }
            removeSearchView = true;
            PrefsManager.fragmentActive = false;
        }

        if (PrefsManager.hideSearchBox) {
            searchBox.setVisibility(View.GONE);
        }

        if (SearchFilters.currentWithShortcuts) {
            SearchFilters.currentWithShortcuts = false;
            clearSelection();
        } else if (removeSearchView) {
            clearSelection();
        }
        // The current filters are captured after clearing, so what is stored reflects the state
        // the fragment will return to.
        searchFilters = SearchFilters.getCurrent(PrefsManager.stackFromBottom);
        hideSoftKeyboard(false);

        PrefsManager.fragmentActive = false;

        // The first visible row is kept so the list position can be restored when the fragment
        // resumes.
        firstVisiblePosition = listView.getFirstVisiblePosition();

        if (getActivity() != null) {
            // The custom title view added to the shared toolbar is removed so it does not stay
            // visible in other screens.
            topToolbar.removeView(topToolbar.findViewById(R.id.fs_action_title_id));
            ((AppCompatActivity)getActivity()).getSupportActionBar().u(true);
            mainActivity.drawerToggle.h(true);
        }

    }

}
