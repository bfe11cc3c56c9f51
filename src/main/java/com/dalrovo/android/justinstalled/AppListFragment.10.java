package com.dalrovo.android.justinstalled;

import app.adapters.InstalledAppsDbAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import callbacks.AppPickerListener;
import callbacks.AppSelectionListener;
import callbacks.EventDispatcher;
import callbacks.SwipeTouchListener;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleImageView;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.dalrovo.android.justinstalled.views.SwipeableOverlayView;
import com.skydoves.powermenu.CustomPowerMenu;
import com.slidinglayer.SlidingLayer;
import app.folders.EditTagDialog;
import folders.FolderHelper;
import app.folders.PermissionHelper;
import java.util.Stack;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.ItemActionListener;
import loaders.AppDbListener;
import logging.LogTags;

public class AppListFragment extends Fragment
    implements ActionConfirmListener,
        AppDbListener,
               JinaBaseActivity.ProgressListener,
        FolderHelper.Refreshable,
        AppSelectionListener,
        EditTagDialog.TagListener,
        AppDetailListener,
        AppPickerListener,
        CircleMenu.VisibilityListener,
        EnanchedLayoutManager.ScrollCallback,
        AdapterView.OnItemClickListener,
               ItemActionListener
{

    protected InstalledAppsDbAdapter appAdapter;

    protected View rootView;
    protected AbsListView listView;
    protected SlidingLayer slidingLayer;
    protected TextView progressText;
    protected TextView appsFoundText;
    protected Toolbar topToolbar, bottomToolbar;
    protected EditText searchEditText;
    private CircleMenu circleMenu;

    private float dimAlpha = 0.6f;
    protected Stack backStack;
    protected int maxItems = 100;
    protected boolean appsScraped = false;
    protected Spinner sortSpinner;
    protected boolean keyboardVisible = false;

    protected boolean actionModeActive;

    private CharSequence title = null;
    protected Menu optionsMenu;

    private CustomPowerMenu powerMenu;
    private int selectedAppsNum;
    private boolean multiSelStarted = false;


    private int selectedIndex = -1;
    private String callerId = null;
    private boolean forceHints = false;

    private CoordinatorLayout coordinatorLayout;
    protected JustInstalledApplication app;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected JinaMainActivity mainActivity;
    private FolderContainerView folderContainer;
    protected ScaleGestureDetector scaleDetector;
    private InstalledAppInfo lastClickedApp = null;
    private InstalledAppInfo selectedApp;
    private boolean hideSort  = false;
    private SearchFilters.SearchFiltersInstance searchFilters;

    private boolean firstCreate = false;
    private boolean needsRefresh = false;
    private boolean rebuildRequested = false;
    private boolean detailViewRequested = false;
    private String currentTitle;
    private boolean refreshRequested = false;
    private String extraParam;
    protected boolean drawerModeSuppressed = false;
    private EventDispatcher appListAdapter2;

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            optionsMenu = menu;
            super.onPrepareOptionsMenu(menu);

            MenuItem normalTypeMenu = optionsMenu.findItem(R.id.FS_up_toolbar_action_view);
            if (normalTypeMenu != null && optionsMenu.findItem(R.id.FS_up_toolbar_action_moon) != null) {
                if (themeAttributes.autoDarkTheme)
                    optionsMenu.findItem(R.id.FS_up_toolbar_action_moon).setVisible(true);
                else
                    optionsMenu.findItem(R.id.FS_up_toolbar_action_moon).setVisible(false);

                switch (PrefsManager.viewMode) {
                    case ICONS:
                        normalTypeMenu.setIcon(R.drawable.icon_toolbar_viewlist);
                        break;
                    case DETAIL:
                        normalTypeMenu.setIcon(R.drawable.icon_toolbar_viewgrid);
                        break;
                }
            }
        }


    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String appName = intent.getStringExtra("APPNAME");
            onAppScraped();
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mMessageReceiver "+appName);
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
            // A scrape-finished broadcast reloads the list only when EXIT_CODE is true. A missing
            // extra counts as false.
            if (intent.getBooleanExtra("EXIT_CODE", false)) {
                onAppScraped();
            }
        }
    };

    public BroadcastReceiver dbInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When database initialisation finishes, the progress indicator is removed and the
            // selection is cleared, so nothing points at rows from before the rebuild.
            hideCenteredProgressBar();
            clearSelection();
        }
    };

    private int bottomPadding = -1;


    public BroadcastReceiver usageStatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mMessageUsageStats");
                onAppScraped();
        }
    };

    @Override
    public void onResume() {
        Log.d(LogTags.TAG, String.format("FragAppsList.onResume %s:\nactionMode=%s, clearSearch=%s, clearAfterRun=%s\nmustreload=%s switchmanual=%s, %d",
                title, actionModeActive, PrefsManager.clearSearch, PrefsManager.clearAfterRun, needsRefresh, refreshRequested, System.identityHashCode(this)));
        super.onResume();

        if (app != null) JustInstalledApplication.trackPageView("/AppListFragmentShown");

        PrefsManager.loadPreferences(getActivity());

        // The sliding layer width follows the compact-categories preference on each resume, since
        // preferences were just reloaded.
        if (PrefsManager.compactCategories)
            slidingLayer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.lst_categories_width_colors_only);
        else
            slidingLayer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.lst_categories_width);

        setupToolbar();

        // A power menu left showing from before the pause is dismissed so it does not stay over
        // the resumed screen.
        if (powerMenu != null && powerMenu.n()) {
            powerMenu.l();
        }

        app.addListener(this);

        // This branch runs on first creation or when a refresh was requested. Filters are reset
        // unless tag navigation mode (hideSort) is on or a rebuild asked to keep them. Both flags
        // are cleared here so the branch runs only once per request.
        if (needsRefresh || firstCreate) {
            firstCreate = false;
            needsRefresh = false;
            if (!hideSort) {
                // Resetting before applyFilters matters. If rebuildRequested were cleared first,
                // the filters that a rebuild is meant to keep would be wiped.
                if (!rebuildRequested)
                    SearchFilters.resetFilters();
            }

            if (rebuildRequested) {
                rebuildRequested = false;
                SearchFilters.applyFilters(searchFilters);
            } else{
                searchFilters = SearchFilters.loadFilters(PrefsManager.defaultFilters);
            }

            // refreshRequested is handled in both branches. Whichever path runs, a pending request
            // to switch to manual sort is always consumed exactly once.
            if (refreshRequested) {
                refreshRequested = false;
                switchToManualSort(true);

            }

            clearSelection();
        } else {
            // On an ordinary resume the filters saved in searchFilters are reapplied. The defaults
            // are loaded only when none exist yet, for example after a restore that carried no
            // saved filters.
            firstCreate = false;

            if (searchFilters != null) {
                SearchFilters.applyFilters(searchFilters);
            } else
                searchFilters = SearchFilters.loadFilters(PrefsManager.defaultFilters);

            if (refreshRequested) {
                refreshRequested = false;
                switchToManualSort(true);
            }

            // While action mode is active only the list is reloaded. The return skips the search,
            // toolbar, position and appearance updates that would otherwise change the screen
            // under an ongoing selection.
            if (actionModeActive) {
                onAppScraped();
                return;
            }

            if (SearchFilters.hasActiveFilters()) {
                clearSelection();
            } else if (listView != null && listView.getCount() == 0) {
                Log.d(LogTags.TAG, String.format("FragAppsList.onResume: SAFETY REFRESH armed"));
                onAppScraped();
            } else if (SearchFilters.currentSortOrder == SearchFilters.SortOrder.NAME && !PrefsManager.manualSortLocked) {
                listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                setFastScroll(true);
            }
        }

        keyboardVisible = false;
        // Search mode is forced open by three cases: a keyboard request stored in the filters, a
        // pending drawerModeSuppressed, or the keep-search-open preference. The
        // drawerModeSuppressed flag is consumed here.
        if ((searchFilters != null && searchFilters.showKeyboard) || drawerModeSuppressed
                || (PrefsManager.keepSearchOpen && (!isSelectionMode() || PrefsManager.restoreTagsOnResume))) {
            drawerModeSuppressed = false;
            toggleSearchMode(true, true);

            if (PrefsManager.keyboardHintEnabled)
                updateKeyboardText();
            else {
                mainActivity.refreshFilters();
            }
        } else {
            toggleSearchMode(false, true);
        }



        updateToolbarsInfos();

        if (PrefsManager.restoreListOnResume)
            restoreLastListPosition();

        // This is evaluated after toggleSearchMode, which may have changed keyboardVisible. The
        // show-keyboard button appears only if the filters want a keyboard and none is shown.
        rootView.findViewById(R.id.imgToolbarShowKeyboard).setVisibility(
                (searchFilters != null && searchFilters.showKeyboard && !keyboardVisible) ? View.VISIBLE : View.GONE);


        if (isMainActivityAttached())
            setAppChooserMode(true);

        if (coordinatorLayout != null) {

            // The cast assumes the coordinator layout sits inside a RelativeLayout. Anchoring it
            // above the bottom section keeps list content from being drawn under the bottom bar.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coordinatorLayout.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.appListBottomSectionFS);
            coordinatorLayout.setLayoutParams(params);

            coordinatorLayout.requestLayout();
        }

        // Active filters without usage access permission produce the hint on every resume until
        // the permission is granted.
        if (SearchFilters.hasActiveFilters() && !PermissionHelper.hasUsageStatsPermission(getContext())) {
            showAccessibilityHint();
        }

        // A custom app bar with a background set clears the resource so that background shows
        // through. Otherwise the theme's default colour is applied. Both branches swallow errors
        // so onResume can continue.
        if (PrefsManager.customAppBar && !StringUtils2.isNullOrEmpty(PrefsManager.appBarBackground)) {
            try {
                if (rootView.findViewById(R.id.applistAppBar) != null)
                    rootView.findViewById(R.id.applistAppBar).setBackgroundResource(0);
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in onResume", ex);
            }
        } else {
            try {
                if (rootView.findViewById(R.id.applistAppBar) != null)
                    rootView.findViewById(R.id.applistAppBar).setBackgroundColor(ThemeUtils.defaultBackground);
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in onResume", ex);
            }
        }

        try {
            if (folderContainer!=null && !PrefsManager.skipFolderAutoSort &&folderContainer.getCurrentFolderType().isAutoSortFolder()) {
                folderContainer.refreshContent(true);
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in onResume", ex);
        }

        // The first refresh is posted to the list's queue while the welcome flag is still unused.
        // It then runs after the current layout pass rather than inside onResume.
        if (!UsageCounter.isUsed(getActivity(), "DRAWER_NEW_WELCOME")) {
            try {
                listView.post(() -> refreshNow());
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in onResume", ex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(LogTags.TAG, "FragAppsList.onSaveInstanceState: ");
        outState.putSerializable("tagNavigationMode", this.hideSort);
        outState.putSerializable("callerId", this.callerId);
        outState.putSerializable("mParam2", this.currentTitle);
        outState.putSerializable("mParam3", this.extraParam);
        outState.putSerializable("tagFilter", SearchFilters.tagFilter);
        // title must be non-null by this point; it starts as null and toString would throw. Keys
        // such as mParam2 and mParam3 must match whatever reads this bundle back.
        outState.putSerializable("mTitle", this.title.toString());
        outState.putSerializable("savedFilters", searchFilters);
        outState.putParcelable("themeAttributes", themeAttributes);
        // needsRefresh is persisted only when the preference asks for it. Otherwise a recreated
        // fragment starts without a pending refresh.
        if (PrefsManager.persistMustReload) {
            outState.putSerializable("mustReloadAppsList", needsRefresh);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        Log.d(LogTags.TAG, String.format("FragAppsList.onStop: "));
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View extContainer = view.findViewById(R.id.appListExtContainer);
        SwipeableOverlayView layout = (SwipeableOverlayView) view.findViewById(R.id.swipeTop);

        SwipeTouchListener onSwipeTouchListener = (new SwipeTouchListener(view.getContext(), true) {
            @Override
            public boolean onSwipeDown() {
                // Swiping down on the top area opens the sidebar only if the preference allows it
                // and either it applies always or both toolbars are showing. In every other case
                // it hides the bottom bar instead.
                if (PrefsManager.swipeOpensSidebar && (PrefsManager.swipeOpensSidebarAlways
                    || topToolbar.isShown() && bottomToolbar.isShown())) {
                    mainActivity.openSidebar();
                } else
                    setBottomBarVisible(false);
                return true;
            }

            @Override
            public boolean onSwipeUp() {
                hideBottomToolbars(false);
                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the base listener does not consume the event, it is treated as an
                // in-progress drag of the container. When it recognises a swipe, the drag is only
                // finished on finger up. Returning true always keeps the gesture stream coming to
                // this view.
                if (!super.onTouch(v, event)) {
                    handleSwipeMove(event, extContainer);
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        handleSwipeEnd(event, extContainer, true);
                    }
                }

                return true;
            }
        });
        layout.setOnSwipeTouchListener(onSwipeTouchListener);

        layout = (SwipeableOverlayView) view.findViewById(R.id.swipeBottom);

        onSwipeTouchListener = (new SwipeTouchListener(view.getContext(), true) {
            @Override
            public boolean onSwipeDown() {
                // On the bottom area, swiping down opens the sidebar only while the bottom toolbar
                // is hidden. Otherwise the swipe hides the bottom toolbars first.
                if (PrefsManager.swipeOpensSidebar && !bottomToolbar.isShown())
                    mainActivity.openSidebar();
                else
                    hideBottomToolbars(false);
                return true;
            }

            @Override
            public boolean onSwipeUp() {
                setBottomBarVisible(false);
                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!super.onTouch(v, event)) {
                    handleSwipeMove(event, extContainer);
                }else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        handleSwipeEnd(event, extContainer, true);
                    }
                }

                return true;
            }
        });
        layout.setOnSwipeTouchListener(onSwipeTouchListener);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(LogTags.TAG, "FragAppsList.onViewStateRestored: ");

        if (savedInstanceState != null && savedInstanceState.getSerializable("lstPosition") != null) {
            Log.d(LogTags.TAG, "FragAppsList.onViewStateRestored: True");
        }
    }

    @Override
    public boolean isScrollAllowed() {
        // Scrolling is blocked while the circular menu is on screen, so list movement cannot shift
        // items behind it.
        return (circleMenu ==null ||!circleMenu.isShown());
    }

    public void clearSelectedApp() {
        lastClickedApp = null;
    }

        protected void toggleTagsFilter() {
        // With no personal tags there is nothing to filter by. The user is offered the tag dialog
        // to create one, and the sliding layer is not opened.
        if (DatabaseHelper.getAllTags(getActivity()).size() == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.no_personal_tag_dialog_title)
                    .setMessage(R.string.no_personal_tag_dialog_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showTagsDialog();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create().show();
            return;
        }

        // The tags fragment is refreshed before the layer is toggled, so reopening shows current
        // tags.
        closeTagsFilter();
        if (!slidingLayer.o()) {
            multiSelStarted = true;
            slidingLayer.q(true);
        } else {
            slidingLayer.e(true);
        }
    }

    protected void closeTagsFilter() {
        if (slidingLayer != null && slidingLayer.isShown()) {
            if (slidingLayer.o() ) {
                TagsFilterFragment frag = (TagsFilterFragment) getChildFragmentManager().findFragmentByTag("TAGS_FILTER");
                if (frag != null) {
                    frag.refresh();
                    applyZoomToAdapter(frag);
                }
            }
        }
    }

    public void setAppChooserMode(boolean chooserMode) {
        if (chooserMode) {
            progressText.setVisibility(View.GONE);
            ((TextView) topToolbar.findViewById(R.id.action_bar_title)).setText(getString(R.string.choose_app));
            bottomToolbar.findViewById(R.id.imgToolbarStartSidebar).setVisibility(View.GONE);
            bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.GONE);
            bottomToolbar.findViewById(R.id.imgToolbarSwitchFolders).setVisibility(View.GONE);
        } else {
            progressText.setVisibility(View.VISIBLE);
            ((TextView) topToolbar.findViewById(R.id.action_bar_title)).setText(title);
            // The navigation buttons are restored only outside selection mode. This keeps
            // selection mode's reduced toolbar intact when chooser mode is switched off.
            if (!isSelectionMode()) {
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).setVisible(true);
                if (PrefsManager.showGoogleNowButton
                        && bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null) {
                    bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.VISIBLE);
                }
                bottomToolbar.findViewById(R.id.imgToolbarSwitchFolders).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onQueryResult(Cursor cursor, String... args) {
        // Callbacks that arrive after the fragment is detached, with a null cursor, or without
        // exactly three arguments are dropped. The cursor is then handed to the UI thread, because
        // the callback may arrive on another thread.
        if (isAdded() && cursor != null && args.length == 3) {
            // Results are ignored while the circular menu is open
            if (circleMenu == null || !circleMenu.isShown()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFromCursor(cursor, args);
                    }
                });
            }
        }
    }

    protected void registerReceivers() {
        LocalBroadcastManager.getInstance(app).registerReceiver(messageReceiver, new IntentFilter("MOBEE_APP_CHANGED"));
        // On API 26 and later the system-wide receivers are registered as not exported, so only
        // this app's broadcasts reach them. The in-app refresh, filter and init messages go
        // through LocalBroadcastManager.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(appScrapedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(scrapeFinishedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(appScrapedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"));
            getActivity().registerReceiver(scrapeFinishedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("MOBEE_NEED_REFRESH");
        filter.addAction("MOBEE_FORCE_REFRESH");
        LocalBroadcastManager.getInstance(app).registerReceiver(needRefreshReceiver, filter);

        LocalBroadcastManager.getInstance(app).registerReceiver(defaultFiltersReceiver, new IntentFilter("MOBEE_DEF_FILTERS_CHANGED"));

        LocalBroadcastManager.getInstance(app).registerReceiver(dbInitReceiver, new IntentFilter("MOBEE_INITDB_FINISHED"));
        registerStatsReceiver();
    }

    /**
     * Selection mode hides every navigation and search action, leaving the selected-count view as
     * the only bottom bar element.
     */
    public void setSelectionToolbarMode() {

        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).setVisible(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).setVisible(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).setVisible(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_toggle_apps_games).setVisible(false);
        bottomToolbar.findViewById(R.id.imgToolbarStartSidebar).setVisibility(View.GONE);
        bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.GONE);
        bottomToolbar.findViewById(R.id.imgToolbarSwitchFolders).setVisibility(View.GONE);

        bottomToolbar.findViewById(R.id.layCntSelected).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.imgToolbarAddApp).setVisibility(View.GONE);
        rootView.findViewById(R.id.fab_search).setVisibility(View.GONE);

        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(false);
    }

    public View createMenuItem(int menuId, String description, int num) {
        return createRotatedMenuItem(menuId, description, num, 0);
    }

    public View createRotatedImageView(int menuId, float rotation) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setRotation(rotation);
        imageView.setImageResource(menuId);
        imageView.setElevation(10);
        return imageView;
    }

    /**
     * The description is stored as the view's plain tag and num under key0. Click handling can
     * read both back from the view.
     */
    public View createRotatedMenuItem(int menuId, String description, int num, float rotation) {
        CircleImageView imageView = new CircleImageView(getActivity());
        imageView.setBorderWidth(1);
        imageView.setBorderOverlay(true);
        imageView.setBorderColor(themeAttributes.colorPrimaryDark);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageView.setFillColor(themeAttributes.colorAccent2);
        imageView.setRotation(rotation);
        imageView.setImageResource(menuId);
        imageView.setTag(description);
        imageView.setTag(R.id.key0, num);
        imageView.setElevation(10);
        return imageView;
    }

    public void registerStatsReceiver() {
        LocalBroadcastManager.getInstance(app).registerReceiver(usageStatsReceiver, new IntentFilter("MOBEE_STATS_CALCULATED"));
    }

    protected void switchToDetailView(){
        PrefsManager.saveString(JustInstalledApplication.getInstance(), "view_as", PrefsManager.ViewMode.DETAIL.toString());

        // Resets the remembered list position so the rebuilt detail view does not try to restore a
        // row from the old layout.
        selectedIndex = -1;
        detailViewRequested = true;
        needsRefresh = true;
        // With rebuildRequested set, onResume reapplies the current searchFilters instead of
        // resetting them or reloading the default filters. The filter state then survives the view
        // rebuild.
        rebuildRequested = true;
        // Detach and re-attach so the view is rebuilt
        getFragmentManager().m().l(this).i();
        getFragmentManager().m().g(this).i();
    }

    @Override
    public void onTagAdded(PersonalTags tag, boolean selectOnly) {
        if (selectOnly)
            filterByTag(tag);
    }

    protected void updateListPadding() {
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), bottomPadding);
        listView.invalidateViews();
        // Scrolling to the end is posted so it runs after the new padding is laid out. Lists with
        // one item or fewer skip it.
        if (appAdapter != null && appAdapter.getCount() > 1)
            listView.post(() -> scrollToEnd());
    }


}
