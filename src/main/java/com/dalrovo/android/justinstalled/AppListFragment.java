package com.dalrovo.android.justinstalled;

import app.adapters.InstalledAppsDbAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.MenuIconTinter;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.CustomPowerMenu;
import android.graphics.drawable.BitmapDrawable;
import com.slidinglayer.SlidingLayer;

import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import callbacks.ConfirmCallback;
import listeners.ItemActionListener;
import app.widget.RgbColor;
import app.swipe.AppPickerListener;
import app.swipe.AppSelectionListener;
import app.swipe.EventDispatcher;
import app.folders.EditTagDialog;
import app.folders.FolderChooserDialog;
import listeners.AppDbListener;
import app.picker.AppPickerFragment;
import app.sidebar.prefs.AppEvent2;

import static logging.LogTags.TAG;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Stack;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.ViewGroup;
import androidx.core.view.MenuItemCompat;
import app.folders.ApkManagerUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import popupmenu.AppMenuItem;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import popupmenu.PowerMenuStyle;
import android.graphics.PorterDuff;
import android.widget.GridView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.scraper.AppType;
import state.ListPosition;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import logging.LogTags;
import android.view.GestureDetector;
import com.dalrovo.android.justinstalled.views.CustomSearchLayout;
import com.dalrovo.android.justinstalled.views.IndexableGridView;
import com.dalrovo.android.justinstalled.views.IndexableListView;
import interfaces.ThemeAwareView;
import app.swipe.SearchInputHelper;
import android.content.res.Configuration;
import android.widget.ImageView;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.ViewCompat;
import com.dalrovo.android.justinstalled.utils.ProCheck;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.squareup.picasso.Picasso;
import androidx.appcompat.app.AppCompatActivity;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import java.util.List;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.widget.ArrayAdapter;
import androidx.core.view.ViewCompat;
import app.adapters.SortCriteriaAdapter;
import app.folders.NotificationHelper;
import app.folders.PermissionHelper;
import app.widget.ActionModeWrapper;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuInflater;
import app.widget.SupportActionModeWrapper;
import prompts.TapTargetPrompt;
import taptarget.TapTargetSequence;
import android.graphics.Bitmap;
import android.view.ViewTreeObserver;
import callbacks.ToolbarProvider;
import android.content.IntentFilter;
import app.swipe.SwipeTouchListener;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleImageView;
import com.dalrovo.android.justinstalled.views.SwipeableOverlayView;
import android.os.AsyncTask;
import android.widget.ListView;
import com.dalrovo.android.justinstalled.db.PersonalCategories;

// Fragment showing the installed apps as a list or an icon grid, with the favourites folder bar,
// the search box and the top and bottom toolbars.
public class AppListFragment extends Fragment implements ActionConfirmListener, AppDbListener, JinaBaseActivity.ProgressListener, FolderChooserDialog.FolderPickListener, AppSelectionListener, EditTagDialog.TagListener, AppDetailListener, AppPickerListener, CircleMenu.VisibilityListener, EnanchedLayoutManager.ScrollCallback, AdapterView.OnItemClickListener, ItemActionListener {

    protected static int defaultThreshold = 10;

    /**
     * Raw stack of boxed menu item indexes: collectVisibleIcons pushes the indexes of expanded
     * bottom toolbar items and restoreMenuSelection pops one at a time; onCreateView creates a new
     * empty stack each time it inflates a fresh root view, so indexes never carry over to another
     * layout.
     */
    protected Stack backStack;
    /**
     * Only the three methods isOpened(), closeLayer(true) and openLayer(true) are used on this
     * layer; which one runs follows the result of isOpened().
     */
    protected SlidingLayer slidingLayer;
    /**
     * Set by startMultiSelect from the activity's support action mode; back handling, onDetach and
     * the uninstall completion step finish it, and every batch action handed to mainActivity
     * receives it inside a SupportActionModeWrapper.
     */
    protected ActionMode actionMode;
    protected boolean multiSelectActive;
    /**
     * Built in setupListeners unless pinch zoom is disabled in the prefs; the list touch listener
     * feeds it every event, and its IconZoomListener turns each accepted pinch into one iconSize
     * step.
     */
    protected ScaleGestureDetector scaleDetector;
    private int lastScrollState;
    /**
     * Speed-dial overlay, inflated and added to the window's root view by createCircularMenuAt;
     * while it is shown, onAppScraped defers requeries, onQueryResult drops progress results and
     * isScrollAllowed reports false.
     */
    private CircleMenu circleMenu;
    /**
     * Not read anywhere in this class.
     */
    private InstalledAppInfo currentApp;
    private SearchFilters.SearchFiltersInstance savedFilters;
    private SearchFilters.SearchFiltersInstance appFilters;
    private FolderContainerView folderContainer;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Host activity, set in onAttach only when the host is a JinaMainActivity; batch actions,
     * keyboard handling, sidebar opening and toolbar setup call it directly, so the fragment
     * expects to live in that host.
     */
    protected JinaMainActivity mainActivity;

    /**
     * Application singleton, fetched in onCreate and again in onActivityCreated; it loads app
     * lists, tracks page views and keeps this fragment as a listener from onActivityCreated or
     * onResume until onDestroy removes it.
     */
    protected JustInstalledApplication app;
    /**
     * Theme colours taken from the THEME_ATTRS argument in onCreate, or from the themeAttributes
     * entry of a saved state; used for menu tints, dialogs, the speed-dial items and the adapter
     * colours.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;

    /**
     * Root view kept across onCreateView calls: it is returned unchanged unless the view mode
     * changed or detailViewRequested asks for a rebuild, so listeners wired on it persist between
     * attachments.
     */
    protected View rootView;
    protected Menu optionsMenu;
    /**
     * Either the detail list or the icon grid of the inflated layout, depending on the view mode;
     * code elsewhere tests for GridView, IndexableGridView, ListView or ThemeAwareView before
     * casting it.
     */
    protected AbsListView listView;
    /**
     * Holds the EditTagDialog built by showAssignTagDialog, kept so that onActivityResult can pass
     * it an icon bitmap picked in another activity.
     */
    protected EditTagDialog appListAdapter;
    /**
     * The host activity seen as an EventDispatcher, set in onAttach and set to null in onDetach;
     * sendSelectionEvent sends nothing while it is null.
     */
    private EventDispatcher selectionDispatcher;
    protected SearchFilters.SearchFiltersInstance activeFilters;
    private CustomPowerMenu powerMenu;
    /**
     * Replaced by a new adapter on every bindCursor call; it owns the checked ids, the
     * selection-mode flag and the icon scale that the action mode, menus and zoom code read.
     */
    protected InstalledAppsDbAdapter appAdapter;
    /**
     * Search box.
     */
    protected EditText searchBox;
    protected Toolbar mainToolbar;
    protected Parcelable listState;
    protected TextView progressLabel;
    protected ProgressBar progressBar;
    protected TextView centeredProgressLabel;
    protected ProgressBar centeredProgressBar;
    private float scaleFactor = 0.6F;
    protected int baseIconSize = 100;
    protected boolean listReady = false;
    protected boolean isPaused = false;
    protected int scrollOffset = 0;
    private CharSequence savedQuery = null;
    private boolean searchVisible = false;
    private RgbColor rgbColor = new RgbColor(0, 0, 0);

    /**
     * Grid column count recorded before the details pane narrows the grid, or -1 when not
     * recorded; onReturnToList puts it back, and both view switches reset it to -1 so a new layout
     * records its own count.
     */
    private int selectedIndex=-1;
    /**
     * Current and base grid column widths in pixels; applyZoom derives columnWidth from
     * baseColumnWidth and the zoom percentage, and updateIconSizes resets both from resources.
     */
    protected int columnWidth = 0;
    protected int baseColumnWidth = 0;
    /**
     * Zoom level used as a percentage: applyZoom scales the base column width by iconSize/100,
     * pinch steps move it by defaultPageSize within 60 to 300, and layoutFloatingButtons also uses
     * it directly as list bottom padding in pixels.
     */
    protected int iconSize=100;
    private boolean fastScrollEnabled = false;
    /**
     * Caller id from the param1 argument; the value TAGS turns on the tag-management mode, CATS
     * makes resetFilterMenu keep the category filter, and any non-empty value shows the add-app
     * icon.
     */
    private String callerId = null;
    private boolean restoring = false;
    private boolean forceHints = false;
    private InstalledAppInfo pendingAppInfo = null;
    /**
     * True when the caller is TAGS; isSelectionMode returns it, it leaves the sort, tag and folder
     * entries out of both app menus, and it keeps onResume from resetting the filters.
     */
    private boolean hideSort = false;
    /**
     * True after a creation without saved state, so the first onResume takes the full
     * reset-and-reload path even if needsRefresh is false.
     */
    private boolean firstCreate = false;
    /**
     * Asks the next onResume to take the full path (reset or restore the filters and reload); set
     * by receivers, view switches, launches, filter changes and clearFilters.
     */
    private boolean needsRefresh = false;
    /**
     * Set by the view switches and invalidateFilters; the next full onResume then restores the
     * searchFilters snapshot taken in onPause instead of resetting to the default filters.
     */
    private boolean rebuildRequested = false;
    /**
     * Forces the next onCreateView to inflate a new root view instead of returning the cached one;
     * onCreateView clears it once it inflates.
     */
    private boolean detailViewRequested = false;
    /**
     * A requery held back while the circular menu was shown, or set when the adapter was dropped;
     * onDetailClosed runs refreshAppList for it and clears it.
     */
    private boolean pendingRefresh = false;
    /**
     * Records the view mode the current rootView was inflated for; onCreateView compares it with
     * PrefsManager.viewAs to decide whether the cached view can be reused.
     */
    private PrefsManager.ViewMode displayMode = PrefsManager.ViewMode.DETAIL;
    /**
     * Set by a fling that paged the list; the touch listener then consumes that same event, drops
     * any pending long press and clears the flag.
     */
    private boolean appsLoaded = false;
    /**
     * Set by requestRefresh; onResume consumes it on either path by calling switchToManualSort.
     */
    private boolean refreshRequested = false;

    private AppBarLayout appBar;
    protected Toolbar topToolbar;
    /**
     * Sort spinner found in the sort action view of the options menu, so it exists only after
     * onCreateOptionsMenu; restoreSortSelection checks it for null.
     */
    protected Spinner sortSpinner;
    /**
     * The param3 argument; in tag mode it names the personal tag whose apps are listed and whose
     * name and icon the selection bar shows.
     */
    private String extraParam;
    private CharSequence title = null;

    private long lastClickTime = 0;
    private long lastTapTime = 0;
    /**
     * Sort order saved by scheduleSortByName before a letter tap switches the list to name order;
     * applyPendingFilters puts it back when an app is launched from the list.
     */
    private SearchFilters.SortOrder pendingFilters = null;
    /**
     * Letter section picked on the letter bar; onFinishedReading jumps to it after the name-sorted
     * reload and then clears it, so it is used once.
     */
    private String pendingSortName;
    /**
     * Whether the keyboard was visible when details opened; onReturnToList reopens it when it is
     * still down and then clears the flag.
     */
    private boolean refreshPending = false;

    /**
     * Top toolbar visibility saved when an action mode starts or a manual sort shows the toolbar,
     * and put back when the action mode ends.
     */
    protected int previousVisibility = 0;
    /**
     * When true the next onResume enters search mode once and clears it; while true it also keeps
     * hideBottomToolbarsIfNeeded from hiding the bars by the saved mode.
     */
    protected boolean drawerModeSuppressed = false;
    /**
     * List bottom padding saved before the floating keyboard pads the list; -1 means nothing was
     * saved, and hideSoftKeyboard restores it only when a value was saved.
     */
    private int bottomPadding = -1;
    /**
     * Double-tap guard: while true, list touches are consumed and the next delayed item click is
     * dropped, which also clears it.
     */
    private boolean consumeTouch = false;
    private float dimAlpha = 0.6f;
    /**
     * App grid height in pixels read from resources in onCreate, used as the list's initial bottom
     * padding in onCreateView.
     */
    protected int maxItems = 100;
    /**
     * Result of AppListManager.isAvailable for the assist intent, read once in onCreate; when
     * false the assist icon shows an install dialog instead of starting the assistant.
     */
    protected boolean appsScraped = false;
    /**
     * First visible row remembered at clicks, long presses and pause; readAppList sets it back to
     * 0 at the start of every load.
     */
    protected int firstVisiblePosition = 0;
    protected Toolbar bottomToolbar;
    /**
     * The fragment's own copy of the filter state: taken in onPause and onResume, written back
     * into SearchFilters on resume, saved in the instance state and dropped by clearFilters.
     */
    private SearchFilters.SearchFiltersInstance searchFilters;
    protected TextView progressText;
    private RgbColor colorRgb = new RgbColor(0, 0, 0);
    /**
     * True between onCreateActionMode and onDestroyActionMode of the multi-select action mode;
     * bindCursor copies it into each new adapter and onItemClick shortens its delay while it is
     * set.
     */
    protected boolean actionModeActive;
    protected ProgressBar loadingBar;
    private InstalledAppInfo highlightedApp = null;
    /**
     * App under the last long press; the power menu, the circular menu pins and request code 10 in
     * onActivityResult act on it, the last one clearing it afterwards.
     */
    private InstalledAppInfo selectedApp;
    /**
     * Whether a soft or floating keyboard is up as far as this fragment tracked it;
     * showSoftKeyboard returns early when it is already true, and onResume sets it false before
     * deciding on search mode.
     */
    protected boolean keyboardVisible = false;
    /**
     * Full list state saved when popAppState is on; restoreLastListPosition uses it once for lists
     * stacked from the bottom and then sets it to null, and a view-mode change drops it.
     */
    protected Parcelable savedListState;
    /**
     * Index, top and grid offset of the first visible row plus a saved flag; written by
     * saveLastListPosition, reset on sort changes and read by restoreLastListPosition.
     */
    private ListPosition lastListPosition = new ListPosition(0, 0, 0);
    /**
     * Title argument param2; the value FORCE_HINTS makes onCreateView empty it and switch to
     * detail view once with hints forced.
     */
    private String currentTitle;
    private String primaryParam;
    protected ActionMode mActionMode;
    protected boolean mActionModeActive;
    private float sizeRatio = 0.6F;
    private boolean multiSelStarted = false;
    protected TextView appsFoundText;
    /**
     * Display density rounded to an integer, e.g. 2.625 becomes 3; layoutFloatingButtons
     * multiplies dp values by it to get pixel padding and margins.
     */
    private int dpScale;
    /**
     * App whose details are open; set in showAppDetails and cleared by back handling and
     * onReturnToList.
     */
    private InstalledAppInfo detailApp = null;
    protected EditTagDialog editTagDialog;
    private boolean actionInProgress = false;
    /**
     * Snapshot taken by readAppList for the last load; getSearchFilters returns it, and a launch
     * with clearSearchAfterRun clears its name and tag.
     */
    protected SearchFilters.SearchFiltersInstance currentFilters;
    private InstalledAppInfo pendingApp = null;
    protected int currentMode = 0;
    protected boolean inProgress = false;
    protected EditText searchEditText;
    private int selectedAppsNum;
    private InstalledAppInfo lastClickedApp = null;
    /**
     * Zoom step in percent applied per accepted pinch by IconZoomListener.
     */
    protected static int defaultPageSize = 10;

    /**
     * Pushes the index of each item in the menu for which MenuItemCompat.isActionViewExpanded returns true onto
     * backStack, in menu order, so the last pushed is the highest qualifying index. backStack must
     * be non-null before this runs.
     */
    private void collectVisibleIcons(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (MenuItemCompat.isActionViewExpanded(menu.getItem(i))) {
                backStack.push(Integer.valueOf(i));
            }
        }
    }
    /**
     * Handles a folder refresh broadcast: when the folder id in the ID extra (-1 when absent) is
     * the one the container holds but the container is hidden, it is only marked for refresh;
     * separately, with the favourites bar on, a match with the favourites folder requeries the
     * list.
     */
    public BroadcastReceiver folderRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, String.format("FragAppsList.onReceive: folder refresh"));
            int id = intent.getIntExtra("ID", -1);
            if (folderContainer != null && id == folderContainer.getCurrentFolderId() && !folderContainer.isShown()
                    && PrefsManager.folderRefreshEnabled) {
                folderContainer.markNeedsRefresh();
                Log.d(TAG, "FragAppsList.Got message RefreshFolderid: mMessageReceiver "+id);
            }
            if (PrefsManager.useFavoritesTopbar) {
                try {
                    Folders favorites = Folders.getFavorites(context);
                    // Integer.compareTo returns 0 only when the favourites folder id equals the
                    // broadcast id; any error reading the favourites folder is logged and ignored.
                    if (favorites != null && favorites.getId().compareTo(Integer.valueOf(id)) == 0) {
                        onAppScraped();
                    }
                } catch (Exception exc) {
                    Log.e(TAG, "Error in onReceive", exc);
                }
            }
        }
    };
    /**
     * Registered on MOBEE_APP_CHANGED in registerReceivers; the APPNAME extra is only logged, and
     * onAppScraped requeries the list unless the circular menu is shown.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getStringExtra("APPNAME");
            onAppScraped();
            Log.d(TAG, "AppListFragment : Got message FragLst: mMessageReceiver "+str);
        }
    };
    /**
     * Registered on the activity, not through LocalBroadcastManager, for the app-scraped action,
     * so unregisterReceivers removes it from the activity as well.
     */
    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AppListFragment : Got message FragLst: mAppScraped");
            onAppScraped();
        }
    };
    /**
     * Requeries only when the EXIT_CODE extra is true; a broadcast without that extra reads as
     * false and is ignored.
     */
    public BroadcastReceiver scrapeFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AppListFragment : Got message FragLst: mScrapeFinishedReceiver");
            if (intent.getBooleanExtra("EXIT_CODE", false)) {
                onAppScraped();
            }
        }
    };
    /**
     * Handles both MOBEE_NEED_REFRESH and MOBEE_FORCE_REFRESH by asking for a new root view and a
     * full reload on the next resume; a true FORCE_RELOAD extra also reloads immediately.
     */
    public BroadcastReceiver needRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, String.format("FragAppsList.mMessageNeedRefreshReceiver: "));
            detailViewRequested = true;
            needsRefresh = true;
            if (intent != null && intent.getBooleanExtra("FORCE_RELOAD", false)) {
                clearSelection();
            }
        }
    };

    /**
     * After the database init broadcast, hides the centered spinner shown while loading was
     * blocked and starts a new load.
     */
    public BroadcastReceiver dbInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideCenteredProgressBar();
            clearSelection();
        }
    };
    /**
     * Registered through registerStatsReceiver and removed by unregisterUsageStatsReceiver, so it
     * can be handled apart from the other receivers.
     */
    public BroadcastReceiver usageStatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AppListFragment : Got message FragLst: mMessageUsageStats");
            onAppScraped();
        }
    };
    /**
     * Clears name and tag from the appFilters snapshot and marks the list for a full reload on the
     * next resume rather than reloading now.
     */
    public BroadcastReceiver defaultFiltersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AppListFragment : Got message FragLst: mMessageDefaultFiltersReceiver");
            if (appFilters != null) {
                appFilters.clearNameAndTag();
            }
            needsRefresh = true;
        }
    };

    // Ignores item clicks until the double-tap timeout has elapsed
    private void armDoubleTapGuard() {
        consumeTouch = true;
        // The guard is cleared 150 ms after the double-tap timeout, while onItemClick posts its
        // click at the timeout plus 100 ms, so that click still finds the guard set; with a 300 ms
        // timeout the click runs at 400 ms and the guard would clear at 450 ms.
        new Handler().postDelayed(() -> clearDoubleTapGuard(), ViewConfiguration.getDoubleTapTimeout() + 150);
    }

    /**
     * Used by letter-bar touches on a non-name sort: remembers the current order and the letter,
     * then switches the spinner to name order so the reload that follows can jump to that letter.
     */
    private void scheduleSortByName(String sortName) {
        Log.d(TAG, String.format("FragAppsList.scheduleSwitchToSortByName: %s, current sortby=%s",
                sortName, SearchFilters.currentSortOrder));
        pendingFilters = SearchFilters.currentSortOrder;
        pendingSortName = sortName;
        // restoreSortSelection moves the spinner and, when the top toolbar is GONE, also calls
        // applySortBy directly with the name position.
        restoreSortSelection(
                PrefsManager.getFolderCriteriaIndex(app, SearchFilters.SortOrder.NAME));
    }

    private void clearUnusedState() {}

    /**
     * Wires the buttons of the multi-select action view; each listener reads the adapter's checked
     * ids when clicked, not when wired, so it acts on the selection of that moment.
     */
    private void setupMultiSelectToolbar(View view) {
        view.findViewById(R.id.toolbar_act_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Details need exactly one checked app; the checked list holds database ids, so
                // the first id is looked up to build the app info.
                if (appAdapter.getCheckedIds().size() == 1) {
                    showAppDetails(DatabaseHelper.getInstalledAppInfo(getActivity(), (Integer) appAdapter.getCheckedIds().get(0)));
                } else {
                    Toast.makeText(getActivity(), R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.toolbar_act_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The share button passes the checked apps to hideAppsList, which asks the host to
                // export their market links.
                hideAppsList(appAdapter.getCheckedIds());
            }
        });
        view.findViewById(R.id.toolbar_act_uninstall).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing checked shows a toast; a host that reports it cannot uninstall ends the
                // click without any message.
                if (appAdapter.getCheckedIds().size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mainActivity.canUninstallApps()) {
                    return;
                }
                // The host's options dialog reports keep-data, force and verbose choices; the
                // runnable built here ends the action mode, shows a done toast only in verbose
                // mode and requeries the list.
                mainActivity.showUninstallOptions(getActivity(), new ConfirmCallback() {
                    public boolean onConfirm(boolean zKeepData, boolean zForce, boolean zVerbose) {
                        Runnable uninstallAppsRequester = new Runnable() {
                            @Override
                            public void run() {
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                                if (zVerbose) {
                                    Toast.makeText(app,
                                            R.string.action_done,
                                            Toast.LENGTH_SHORT).show();
                                }
                                onAppScraped();
                            }
                        };
                        // The runnable is passed to uninstallApps together with the checked ids
                        // and the three chosen options.
                        mainActivity.uninstallApps(appAdapter.getCheckedIds(), zKeepData,
                                zForce, zVerbose, uninstallAppsRequester);
                        return false;
                    }
                }, null);
            }
        });
        view.findViewById(R.id.toolbar_act_assign_tag).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tag button opens the tag side panel in selection mode, or closes it when
                // already open; with no tags at all it offers to create one.
                toggleTagsFilter();
            }
        });
        view.findViewById(R.id.toolbar_act_overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && getActivity() != null) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    // Forces the popup to show the item icons
                    try {
                        // If the field lookup or the reflective call fails, the stack trace is
                        // printed and the popup is still shown, just without icons.
                        for (Field field : popupMenu.getClass().getDeclaredFields()) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object object = field.get(popupMenu);
                                Class.forName(object.getClass().getName()).getMethod("setForceShowIcon", Boolean.TYPE).invoke(object, Boolean.TRUE);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupMenu.inflate(R.menu.fs_app_list_action_multisel_more_menu);
                    MenuIconTinter.tintMenu(popupMenu.getMenu(), themeAttributes.listMenuColorOverlay);
                    // The remove-tag entry shows only while a package or tag filter is active,
                    // with the current tag name appended to its title.
                    if (SearchFilters.hasPackageOrTag()) {
                        MenuItem item = popupMenu.getMenu().findItem(R.id.FS_top_nav_action_more_remove_tag);
                        item.setVisible(true);
                        item.setTitle(item.getTitle() + " " + SearchFilters.currentTagFilter);
                    } else {
                        popupMenu.getMenu().findItem(R.id.FS_top_nav_action_more_remove_tag).setVisible(false);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return handleMenuItem(menuItem);
                        }
                    });
                    popupMenu.show();
                }
            }
        });
    }

    /**
     * Tag-mode variant of the action view with info, remove-from-tag, select-all and select-none
     * buttons.
     */
    private void setupSelectionToolbar(View view) {
        view.findViewById(R.id.toolbar_act_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appAdapter.getCheckedIds().size() == 1) {
                    showAppDetails(DatabaseHelper.getInstalledAppInfo(getActivity(), (Integer) appAdapter.getCheckedIds().get(0)));
                } else {
                    Toast.makeText(getActivity(), R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.toolbar_act_remove_tag).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes the checked apps from the tag being filtered; the host confirms first.
                openAppsListByName(SearchFilters.currentTagFilter, appAdapter.getCheckedIds());
            }
        });
        view.findViewById(R.id.toolbar_act_select_all).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Select all and select none both redraw the rows and recount, so the count text
                // and the single-app name follow the new selection.
                appAdapter.checkAll();
                listView.invalidateViews();
                updateSelectedAppsCount();
            }
        });
        view.findViewById(R.id.toolbar_act_select_none).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appAdapter.clearChecked();
                listView.invalidateViews();
                updateSelectedAppsCount();
            }
        });
    }

    /**
     * Posted from updateItemSize when not forced: resizes the favourites bar items to the given
     * icon and label sizes, then refreshes its content.
     */
    private void updateFolderLayout(int width, int height) {
        folderContainer.applyZoom(width, height);
        folderContainer.refreshContent(false);
    }

    /**
     * Selects the last row; callers only post it when the adapter holds more than one row, so the
     * index is never negative there.
     */
    private void scrollToLastItem() {
        listView.setSelection(appAdapter.getCount() - 1);
    }

    /**
     * Pads the list bottom by 95% of the floating keyboard's measured height, e.g. 600 px gives
     * 570 px, so the last rows stay above the keyboard.
     */
    private void adjustListPadding(FloatingKeyboard keyboard) {
        listView.setPadding(
                listView.getPaddingLeft(), listView.getPaddingTop(),
                listView.getPaddingRight(), (int) (keyboard.getMeasuredHeight() * 0.95f));
        listView.invalidateViews();

        // The scroll to the last row is posted so it runs after the list has been laid out with
        // the new padding.
        if (appAdapter != null && appAdapter.getCount() > 1) listView.post(() -> scrollToLastItem());
    }

    /**
     * On IME Done, leaves search mode unless searchOnEmpty is on and the box holds text; in that
     * case it launches the first result instead.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if ((!PrefsManager.searchOnEmpty || searchBox.length() == 0) && actionId == EditorInfo.IME_ACTION_DONE) {
            onVisibilityChanged(false);
        } else if (searchBox.length() > 0 && actionId == EditorInfo.IME_ACTION_DONE) {
            launchFirstApp();
        }
        // Returning true consumes every editor action, including ones other than Done, so the
        // default editor handling never runs.
        return true;
    }

    /**
     * Runs delayed from onItemClick; if a double tap armed the guard, this click is dropped and
     * the guard cleared instead of opening the row.
     */
    private void handleItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (!consumeTouch) {
            onItemClick3(parent, view, pos, id);
        } else {
            consumeTouch = false;
        }
    }

    /**
     * Shows the welcome prompts; onResume posts this on the list until DRAWER_NEW_WELCOME is
     * marked used.
     */
    private void refreshNow() {
        showWelcome();
    }

    /**
     * Same selection as scrollToLastItem; updateListPadding posts it after restoring the padding.
     */
    private void scrollToEnd() {
        listView.setSelection(appAdapter.getCount() - 1);
    }

    private void clearDoubleTapGuard() {
        consumeTouch = false;
    }

    private void onSearchIconClick(View view) {
        onVisibilityChanged(true);
    }

    /**
     * Long-click on the toolbar search icon toggles the bottom bars; returning true marks the long
     * press as consumed.
     */
    private boolean onToolbarLongClick(View view) {
        toggleBottomToolbar2();
        return true;
    }


    private void resetViewState() {}

    /**
     * Asks the input method to show for the search box; showSoftKeyboard posts this 100 ms later
     * so it runs after the focus request made earlier.
     */
    private void showSearchKeyboard() {
        ((InputMethodManager) app.getSystemService("input_method")).showSoftInput(searchBox, 1);
    }

    private void launchFirstApp() {
        // Launches whatever row is at adapter position 0 under the current filter; with no row,
        // reading it throws and the generic error is shown.
        try {
            InstalledAppInfo app1 = new InstalledAppInfo((Cursor) appAdapter.getItem(0));
            // The cursor row becomes an InstalledAppInfo and is launched through the host
            // activity.
            AppSettings.launchApp(mainActivity, app1);
            clearSearchText();
            // After launching, the query text is cleared and needsRefresh makes the next onResume
            // reset the filters and reload.
            needsRefresh = true;
            // With closeDrawerAfterRun the whole task moves to the back instead of the activity
            // finishing.
            if (PrefsManager.closeDrawerAfterRun) {
                mainActivity.moveTaskToBack(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onFinishedReadingInternal", e);
            showGenericError();
        }
    }

    /**
     * Runs one menu action on one app; the ids come from the power menu items and the speed-dial
     * pin tags: 1 details, 2 system app settings, 3 share, 4 favourite, 5 uninstall, 6
     * multi-select, 7 store page, 10 manual sort, 11 tag, 12 folder, 20 restore backup, 21 delete
     * backup.
     */
    private void runAppAction(InstalledAppInfo app1, int actionId) {
        Intent intent;
        switch (actionId) {
            case 1:
                showAppDetails(app1);
                break;
            case 2:
                JinaDummyActivity.openAppSettings(getActivity(), app1.getPackageName());
                break;
            case 3:
                app.shareAppList(app1.buildMarketUri(), app1.getAppName());
                break;
            case 4:
                // The favourite flag flips on this copy only, is written back with the light
                // update, and notifyAppChanged passes the change on.
                app1.setFavorite(!app1.isFavorite());
                DatabaseHelper.updateInstalledAppInfoLight(getActivity(), app1);
                AppSettings.notifyAppChanged(app, app1);
                break;
            case 5:
                mainActivity.uninstallAppWithConfirm(app1, getActivity());
                break;
            case 6:
                // Enters the action mode with this app already checked, then redraws the rows and
                // recounts.
                startMultiSelect();
                appAdapter.toggleChecked(app1.getId());
                listView.invalidateViews();
                updateSelectedAppsCount();
                break;
            case 7:
                showAppStoreDetails(app1);
                break;
            default:
                // Ids 10 to 12 reach the default branch, whose inner switch handles them; any
                // other unmatched id does nothing.
                switch (actionId) {
                    case 10:
                        // Shows the top toolbar, remembering its old visibility, and sets
                        // needsRefresh plus refreshRequested so the next onResume switches to
                        // manual sort.
                        previousVisibility = topToolbar.getVisibility();
                        topToolbar.setVisibility(View.VISIBLE);
                        mainActivity.showToolbarView();
                        needsRefresh = true;
                        requestRefresh();
                        break;
                    case 11:
                        // Id 11 checks the app and toggles the tag panel in selection mode; id 12
                        // checks it and opens the folder chooser for the checked apps.
                        startMultiSelect();
                        appAdapter.toggleChecked(app1.getId());
                        listView.invalidateViews();
                        toggleTagsFilter();
                        break;
                    case 12:
                        startMultiSelect();
                        appAdapter.toggleChecked(app1.getId());
                        listView.invalidateViews();
                        showAddToFolderDialog();
                        break;
                }
                break;
            case 20:
                // A restore intent that cannot be started is logged and shown as the restore error
                // toast.
                intent = ApkBackupUtils.buildRestoreIntent(getContext(), app1);
                try {
                    startActivity(intent);
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error in launchSpeedCommand", e);
                    Toast.makeText(app, R.string.error_restore_apk, Toast.LENGTH_SHORT).show();
                    break;
                }
            case 21:
                // The backup is deleted only from the confirm dialog's positive button; the
                // negative button just closes it.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.generic_confirm)
                        .setMessage(R.string.confirm_delete_apk_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ApkBackupUtils.deleteBackup(getContext(), app1);
                                AppSettings.notifyAppChanged(app, app1);
                            }
                        }).setNegativeButton(R.string.no, null).create().show();
                break;
        }
    }

    /**
     * Applies the flag in every case but one: enabling fast scroll in icon view when the sort is
     * not by name and the letter bar is off returns without change, while disabling always goes
     * through.
     */
    private void setFastScroll(boolean enable) {
        if (PrefsManager.viewAs != PrefsManager.ViewMode.ICONS) {
            /* NON E' THEMA ICONE LIST A RAPIDO SCROLLING*/
        } else if (SearchFilters.currentSortOrder == SearchFilters.SortOrder.NAME) {
            /* E' ORD.NOME IN ICON-LIST A RAPIDO SCROLLING*/
        } else if (PrefsManager.letterbarOn) {
            /* CI SONO PREF PER ICON-LIST A RAPIDO SCROLLING*/
        } else if (enable) {
            return;
        }
        // Before onCreateView has set the list, the call does nothing.
        if (listView != null) listView.setFastScrollEnabled(enable);
    }

    /**
     * Builds the fragment with arguments read back in onCreate: param1 the caller id, param2 the
     * title, param3 an optional extra such as a tag name, and the theme attributes.
     */
    public static AppListFragment newInstance(String param1, String param2, String paramFilter, ThemeUtils.ThemeAttributes param3) {
        Log.d(TAG, String.format("FragAppsList.newInstance: %s, %s, %s", param1, param2, paramFilter));
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        // param3 is left out when null, which reads back as null in onCreate anyway.
        if (paramFilter != null) {
            args.putString("param3", paramFilter);
        }
        args.putParcelable("THEME_ATTRS", param3);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends the checked ids to the host dispatcher as an AppEvent2 tagged with this class; after
     * onDetach the dispatcher is null and nothing is sent.
     */
    private void sendSelectionEvent(ArrayList<Integer> selectedAppIds) {
        if (selectionDispatcher != null) {
            selectionDispatcher.onSelected(new AppEvent2(AppListFragment.this.getClass(), 123, selectedAppIds));
        }
    }

    /**
     * Shows the app picker for a tag as a single dialog: any fragment under the dialog tag is
     * removed in the same transaction, which goes on the back stack.
     */
    private void showCategoryDialog(PersonalTags tag) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        AppPickerFragment newFragment = AppPickerFragment.newInstanceWithTag(app.getString(R.string.select_apps_new_category), true, tag.getTagName(), themeAttributes);
        // The picker gets this fragment and the tag as listener and target before it is shown.
        newFragment.setListener(this, tag);
        newFragment.show(transaction, "dialog");
    }

    /*************************************************************************************************
     * START - APP CONTEXT MENU
     */

    // The last argument of each menu item is the action id handed to runAppAction
    private void showAppMenu(final InstalledAppInfo appInfo, int x, int y) {
        // Only one power menu exists at a time: an open one is dismissed before a new one is
        // built.
        if (powerMenu != null && powerMenu.isShowing())
            powerMenu.dismiss();

        CustomPowerMenu.Builder appMenuBuilder = new CustomPowerMenu.Builder(getContext(), new PowerMenuStyle(themeAttributes, true));
        // Uninstalled apps get details, store and more, plus restore and delete when the APK
        // manager is available and a backup exists.
        if (appInfo != null && appInfo.isUninstalled()) {
            appMenuBuilder.addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_info_outline_white_48dp), getString(R.string.app_details), 1))
                    .addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_shop_white_48dp), getString(R.string.app_store), 7))
                    .addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_more_horiz_white_48dp), getString(R.string.more), 6));
            if (ApkManagerUtils.isApkManagerAvailable()) {
                if (appInfo.hasBackup()) {
                    appMenuBuilder.addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_restore_white_48dp), getString(R.string.restore), 20));
                    appMenuBuilder.addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_delete_forever_white_36dp), getString(R.string.delete_apk), 21));
                }
            }
        } else {
            appMenuBuilder.addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_info_outline_white_48dp), getString(R.string.app_details), 1))
                    .addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_adb_white_48dp), getString(R.string.show_app_info), 2))
                    .addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_favorite_white_48dp), getString(R.string.toggle_favourite), 4))
                    .addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_delete_white_48dp), getString(R.string.uninstall_app), 5))
                    .addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_shop_white_48dp), getString(R.string.app_store), 7));
            // Tag mode leaves out the tag, folder and manual sort entries.
            if (!hideSort)
                appMenuBuilder.addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_label_white_36dp), getString(R.string.choose_tag), 11))
                    .addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_folder_white_24dp), getString(R.string.add_to_a_folder), 12))
                    .addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_sort_white_36dp), getString(R.string.manual_sort), 10));
            appMenuBuilder.addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_more_horiz_white_48dp), getString(R.string.more), 6));
            // Installed apps with a backup get only the delete entry, not restore.
            if (ApkManagerUtils.isApkManagerAvailable()) {
                if (appInfo.hasBackup()) {
                    appMenuBuilder.addItem(new AppMenuItem(getResources().getDrawable(R.drawable.ic_delete_forever_white_36dp), getString(R.string.delete_apk), 21));
                }
            }
        }
        TextView menuHeader = new TextView(getContext());
        menuHeader.setText(appInfo.getAppName());
        // The header shows the app name with its cached icon on the leading side.
        menuHeader.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(getResources(), appInfo.getCachedAppIcon()), null, null, null);
        appMenuBuilder.setHeaderView(menuHeader)
                .setBackgroundColor(themeAttributes.defaultBackgroundSolid)
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10.0f)
                .setMenuShadow(10.0f)
                .setOnMenuItemClickListener(new OnMenuItemClickListener() {
                    @Override
                    public void onItemClick(int position, Object item) {
                        handleSelection(position, (AppMenuItem) item);
                    }

                    // The menu closes first, then the action runs with the id stored on the picked
                    // item.
                    public void handleSelection(int position, AppMenuItem item) {
                        powerMenu.dismiss();
                        runAppAction(appInfo, item.getId());
                    }
                });

        powerMenu = appMenuBuilder.build();
        // Coordinates are the raw screen position of the long press.
        powerMenu.showAtLocation(listView, x, y);
    }

    private void showAppMenuAt(InstalledAppInfo appInfo, MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        showAppMenu(appInfo, x, y);
    }

    /**
     * END - APP CONTEXT MENU
     ******************************************************************************************+******/

    private void focusSearchBox(boolean forcefocus) {
        // Runs unless startInSearchMode is on and the call is not forced; showSoftKeyboard passes
        // false, the floating keyboard listener passes true.
        if (!PrefsManager.startInSearchMode || forcefocus) {
            if (searchBox != null) {
                // Puts back the current name query with the cursor at its end, so the box matches
                // the active filter.
                searchBox.setText(SearchFilters.currentNameQuery);
                if (!StringUtils2.isNullOrEmpty(SearchFilters.currentNameQuery))
                    searchBox.setSelection(SearchFilters.currentNameQuery.length());

                searchBox.setVisibility(View.VISIBLE);
                // Full alpha here; the floating keyboard path in showSoftKeyboard sets alpha 0
                // right after this call.
                searchBox.setAlpha(1f);

                searchBox.setFocusableInTouchMode(true);
                searchBox.requestFocus();
            }
        }
    }

    /**
     * Requeries the bound cursor in place rather than starting a new load, then keeps or resets
     * the scroll position and updates the toolbars.
     */
    private void refreshAppList(boolean keepPosition) {
        Log.d(TAG, String.format("FragAppsList.refreshAppList: scroll=%s/%s",
                keepPosition,
                PrefsManager.scrollOnRefresh));

        if (progressText != null && !fastScrollEnabled) {
            progressText.setVisibility(View.INVISIBLE);
        }
        if (listView != null && appAdapter != null) {
            appAdapter.getCursor().requery();
            // The position is kept only when asked and either scrollOnRefresh is off or
            // keepScrollPosition is on.
            if (keepPosition && (!PrefsManager.scrollOnRefresh || PrefsManager.keepScrollPosition)) {
                int currentIndex = listView.getFirstVisiblePosition();
                View top = listView.getChildAt(0);
                int oldCount = appAdapter.getCount();
                int newIndex = currentIndex;
                // topOfTop is the first child's offset below the top padding, e.g. top 40 with
                // padding 16 gives 24, so setSelectionFromTop puts the same row back at the same
                // pixel offset.
                int topOfTop = 0;
                if (top != null)
                    topOfTop = top.getTop() - listView.getPaddingTop();
                if (PrefsManager.keepScrollPosition) {
                    if (appAdapter.getCount() > oldCount) {
                        newIndex += appAdapter.getCount() - oldCount;
                    }
                    listView.setSelectionFromTop(newIndex, topOfTop);
                } else {
                    listView.setSelectionFromTop(newIndex, topOfTop);
                }
            } else {
                // Otherwise the view scrolls back to its origin.
                listView.scrollTo(0, 0);
            }
            // The row count goes into SearchFilters.currentViewIndex, which back handling reads to
            // leave a search with no results.
            SearchFilters.currentViewIndex = appAdapter.getCursor().getCount();
            lastListPosition.refresh();
        }
        updateToolbarsInfos();
        // An empty result, an empty list or a missing adapter triggers a full reload through
        // clearSelection.
        if (SearchFilters.currentViewIndex == 0 ||
                (listView != null && listView.getCount() == 0) ||
                appAdapter == null) {
            Log.d(TAG, String.format("FragAppsList.refreshAppList: SAFETY REFRESH SECON STEP, force reload"));
            clearSelection();
        }
    }

    /**
     * Clears the filter UI and state from the toolbar title or its clear icon.
     */
    private void resetFilterMenu() {
        // Unchecks the first four market items and checks the first filter item.
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getSubMenu().getItem(0).setChecked(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getSubMenu().getItem(1).setChecked(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getSubMenu().getItem(2).setChecked(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getSubMenu().getItem(3).setChecked(false);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).getSubMenu().getItem(0).setChecked(true);
        String tmpPkg = null;
        // In tag mode the tag filter, and for the CATS caller the category, are saved before
        // resetAll and put back after it.
        if (isSelectionMode()) {
            tmpPkg = SearchFilters.currentTagFilter;
        }
        String tmpTag = null;
        if ("CATS".equals(callerId)) {
            tmpTag = SearchFilters.currentCategory;
        }
        SearchFilters.resetAll();
        if (isSelectionMode()) {
            SearchFilters.currentTagFilter = tmpPkg;
        }
        if ("CATS".equals(callerId)) {
            SearchFilters.currentCategory = tmpTag;
        }
        // Leaves search mode through toggleSearchMode, which also resets the filters and reloads.
        onVisibilityChanged(false);
    }

    /**
     * The visible window frame, shrunk at the top by the activity toolbar's height, bounds the
     * circular menu; if the toolbar can't be read the full frame is used.
     */
    private CircleMenu createCircularMenu() {
        Rect bounds = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
        try {
            int height = JinaMainActivity.getInstance().getToolbar().getHeight();
            bounds.top += height;
        } catch (Exception e) {
            Log.e(TAG, "Error in onGlobalLayout", e);
        }
        return createCircularMenuAt(bounds);
    }

    private CircleMenu createCircularMenuAt(Rect bounds) {
        // Inflated with no parent and added to the root view of the fragment's window, so it sits
        // above the fragment's own views.
        circleMenu = (CircleMenu) LayoutInflater.from(getContext()).inflate(R.layout.fs_folders_circle_menu, null);
        ((ViewGroup) rootView.getRootView()).addView(circleMenu);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Log.d(TAG, String.format("FragAppsList.createCircularMenu: childsize %f metrics %s",
                getResources().getDimension(R.dimen.circle_menu_child_size),
                displayMetrics.toString()));

        circleMenu.setDisplayMetrics(displayMetrics);

        circleMenu.setVisibleRect(bounds);

        // Items start with the installed-app set; each long press rebuilds them for the pressed
        // app.
        setupCircleMenuItems(null);

        circleMenu.setPinClickListener(new CircleMenu.PinClickListener() {
            @Override
            public void onPinClick(View pinView) {
                // A pin runs the action id stored under key0 on the long-pressed app; errors
                // become a toast, and the menu is hidden either way.
                if (selectedApp != null) {
                    Log.d(TAG, String.format("AppListFragment.onMenuItemClick: %s", selectedApp.getAppName()));
                    app.trackPageView("/AppListFragment.SpeedCommand" + ((Integer) pinView.getTag(R.id.key0)).intValue());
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

    /**
     * A T9 keyboard shows the text query, any other keyboard the name query.
     */
    private void updateKeyboardText() {
        FloatingKeyboard keyboard = mainActivity.getFloatingKeyboard();
        if (keyboard != null) {
            keyboard.setText(keyboard.usesT9() ? SearchFilters.currentTextQuery : SearchFilters.currentNameQuery);
        }
    }

    /**
     * Pops the index pushed last and re-expands that toolbar item 50 ms later, outside the
     * collapse callback; returns the index, or -1 when the stack is empty.
     */
    private int restoreMenuSelection(final Toolbar toolbar) {
        int pendingSelection = -1;
        if (backStack != null && !backStack.isEmpty()) {
            pendingSelection = (Integer) backStack.pop();
            final int position = pendingSelection;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MenuItem viewById = toolbar.getMenu().getItem(position);
                    MenuItemCompat.expandActionView(viewById);
                }
            }, 50);
        }
        return pendingSelection;
    }

    /**
     * Brings the filter submenu checks in line with SearchFilters: items are checked for set flags
     * but never unchecked here, except the work item when work profiles are not managed.
     */
    private void restoreFilterChecks(SubMenu subMenu) {
        for (int i = 0; i < subMenu.size(); ++i) {
            switch (subMenu.getItem(i).getItemId()) {
                case R.id.FS_bottom_nav_action_filter_none:
                    if (!subMenu.getItem(i).isChecked()) {
                        // The none item is checked only when no extra filter flag is set.
                        if (!SearchFilters.hasExtraFlags()) {
                            subMenu.getItem(i).setChecked(!SearchFilters.hasExtraFlags());
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_favorites:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentFavoritesOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentFavoritesOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_work:
                    // With the work filter turned off, that item is hidden and unchecked. It can
                    // still be re-checked just below if currentWorkProfileOnly is set.
                    if (!PrefsManager.manageWorkProfile) {
                        subMenu.getItem(i).setVisible(false);
                        subMenu.getItem(i).setChecked(false);
                    }
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentWorkProfileOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentWorkProfileOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_disabled_tags:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentDisabledTagsOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentDisabledTagsOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_paid:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentPaidOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentPaidOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_no_folder:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentNotInFolderOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentNotInFolderOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_uninstalled:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentUninstalledOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentUninstalledOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_backedup:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentBackedUpOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentBackedUpOnly);
                        }
                    }
                    // The backed-up item is hidden when the APK manager is missing.
                    if (!ApkManagerUtils.isApkManagerAvailable())
                        subMenu.getItem(i).setVisible(false);
                    break;
                case R.id.FS_bottom_nav_action_filter_no_category:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentNoCategoryOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentNoCategoryOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_not_launchable:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentNotLaunchableOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentNotLaunchableOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_launchable:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentLaunchableOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentLaunchableOnly);
                        }
                    }
                    break;
                case R.id.FS_bottom_nav_action_filter_hidden:
                    if (!subMenu.getItem(i).isChecked()) {
                        if (SearchFilters.currentHiddenAppsOnly) {
                            subMenu.getItem(i).setChecked(SearchFilters.currentHiddenAppsOnly);
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Container replaced by the detail fragment in showAppDetailPanel and showAppDetailFragment.
     */
    private int getDetailPlaceholderId() {
        return R.id.appDetailPlaceholder;
    }

    /**
     * Used to hide every bottom item while the markets submenu is expanded, and to show them again
     * on collapse.
     */
    private void setToolbarItemsVisible(Toolbar toolbar, boolean visible) {
        for (int i = 0; i < toolbar.getMenu().size(); ++i) {
            toolbar.getMenu().getItem(i).setVisible(visible);
        }
    }

    /**
     * Hides both bars whatever the flag; false also saves LAST_MODE_BOTTOM_TB_DRAWER as false,
     * which later decides whether the bars come back.
     */
    protected void hideBottomToolbars(boolean hide) {
        bottomToolbar.setVisibility(View.GONE);
        topToolbar.setVisibility(View.GONE);
        if (!hide)
            PrefsManager.savePref(getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", Boolean.FALSE);
    }

    /**
     * Restores and saves the sort order kept by scheduleSortByName, moves the spinner and sets
     * needsRefresh through setSidebarOpen; only with pendingFiltersEnabled.
     */
    protected void applyPendingFilters() {
        if (pendingFilters != null && PrefsManager.pendingFiltersEnabled) {
            PrefsManager.saveSortOrder(app, pendingFilters);
            int pos = PrefsManager.getFolderCriteriaIndex(app, pendingFilters);
            pendingFilters = null;
            restoreSortSelection(pos);
            setSidebarOpen(true);
        }
    }

    /**
     * Chooses between the toolbar search items and the floating buttons: the toolbar items when
     * the bottom bar is visible and the search button is not hidden, the buttons otherwise. The
     * first argument is the search-active flag.
     */
    protected void updateSearchButtons(boolean selectionMode, boolean immediate) {
        if (isSearchVisible()) {
            rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.GONE);
            rootView.findViewById(R.id.fab_search).setVisibility(View.GONE);
            // When search starts on its own (startInSearchMode) and the call is not immediate, the
            // plain search item is hidden and only cancel may show.
            if (!immediate && PrefsManager.startInSearchMode && selectionMode) {
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(false);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(selectionMode);
            } else {
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(!selectionMode);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(selectionMode);
            }
        } else {
            // Same deferred case without the toolbar: every search control stays hidden.
            if (!immediate && PrefsManager.startInSearchMode && selectionMode) {
                rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.GONE);
                rootView.findViewById(R.id.fab_search).setVisibility(View.GONE);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(false);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(false);
            } else {
                // Otherwise cancel shows while searching and search shows while not.
                rootView.findViewById(R.id.fab_cancel_search).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.fab_search).setVisibility(!selectionMode ? View.VISIBLE : View.GONE);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(false);
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(false);
            }
        }
    }

    /**
     * Hides only the centered spinner; hideProgressBar also hides the progress row.
     */
    protected void hideCenteredProgressBar() {
        Log.v(TAG, String.format("FragAppsList.hideCenteredProgressBar: "));
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Returns whether search was active before this call; turning it off without keepSelection
     * resets all filters and reloads.
     */
    public boolean toggleSearchMode(boolean searchModeFlag, boolean keepSelection) {
        Log.d(TAG, String.format("FragAppsList.toggleSearchMode: "));
        boolean firstToggle = searchFilters != null && searchFilters.searchActive;
        // Both the global pref and the fragment snapshot carry the search state, which onResume
        // reads back.
        PrefsManager.searchModeActive = searchModeFlag;
        if (searchFilters != null)
            searchFilters.searchActive = searchModeFlag;
        restoring = searchModeFlag;
        updateToolbarButtons(searchModeFlag, false);
        if (searchModeFlag) {
            app.trackPageView("/AppListFragment.Search");
        } else {
            if (!keepSelection) {
                SearchFilters.resetAll();
                clearSelection();
            }
        }
        return firstToggle;
    }

    /**
     * INVISIBLE keeps the buttons' space in the layout, unlike GONE.
     */
    public void hideFloatingButtons() {
        if (rootView != null && rootView.findViewById(R.id.fab_search) != null) {
            rootView.findViewById(R.id.fab_search).setVisibility(View.INVISIBLE);
        }
        if (rootView != null && rootView.findViewById(R.id.fab_cancel_search) != null) {
            rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Records where the list is before it changes, unless restoring is disabled.
     */
    protected void saveLastListPosition() {
        if (PrefsManager.disableRestoreListPosition) {
            return;
        }
        try {
            if (PrefsManager.popAppState) {
                // With popAppState the whole list state is kept too; restoreLastListPosition uses
                // it only for lists stacked from the bottom.
                savedListState = listView.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in saveLastListPosition", e);
        }
        lastListPosition.saved = true;
        lastListPosition.index = listView.getFirstVisiblePosition();
        View firstChild = listView.getChildAt(0);
        lastListPosition.top = firstChild != null ? firstChild.getTop() : 0;
        if (listView instanceof GridView) {
            // half of the grid spacing, corrected by the first row's top
            lastListPosition.offset = ((GridView) listView).getVerticalSpacing() / 2;
            // e.g. spacing 16 and a first row at -30 gives 8 + 30 = 38.
            lastListPosition.offset -= lastListPosition.top;
        }
        Log.d(LogTags.TAG, "FragAppsList.saveLastListPosition: offset, top, index: " + lastListPosition.offset + ", " + lastListPosition.top + ", " + lastListPosition.index);
    }

    /**
     * The first flag means search is active, the second is passed to showSoftKeyboard as its force
     * flag; with both false the keyboard is hidden and the search box cleared.
     */
    protected void updateToolbarButtons(boolean showTopToolbar, boolean showBottomToolbar) {
        if (showTopToolbar) {
            showSoftKeyboard(showBottomToolbar);
        } else if (!showBottomToolbar) {
            hideKeyboard();
        }

        // The show-keyboard icon appears only while search is active with no keyboard up; the
        // assist, folder-switch and add-app icons depend on search and tag mode.
        rootView.findViewById(R.id.imgToolbarShowKeyboard).setVisibility((searchFilters!= null && searchFilters.searchActive && ! keyboardVisible) ? View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility((!showTopToolbar && PrefsManager.showGoogleNowIcon && ! this.isSelectionMode()) ? View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.imgToolbarSwitchFolders).setVisibility((!showTopToolbar && ! this.isSelectionMode()) ? View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.imgToolbarAddApp).setVisibility((!showTopToolbar && this.isSelectionMode()) ? View.VISIBLE:View.GONE);
        // Search keeps both bars visible; otherwise their saved mode decides.
        if(showTopToolbar) {
            setBottomBarVisible(true);
        } else {
            updateToolbarVisibility();
        }

        updateSearchButtons(showTopToolbar, false);
    }

    /**
     * Hides the progress row and the centered spinner.
     */
    protected void hideProgressBar(){
        rootView.findViewById(R.id.currentProgressLayoutFS).setVisibility(View.GONE);
        hideCenteredProgressBar();

        Log.d(LogTags.TAG, "FragAppsList.hideProgressBar: ");
    }

    /**
     * The flag is consumed by the next onResume.
     */
    public void setDrawerModeSuppressed(boolean b) {
        drawerModeSuppressed = b;
    }

    public void hideKeyboard() {
        hideSoftKeyboard(true);
    }

    /**
     * Only flags the request; the next onResume consumes it by switching to manual sort.
     */
    public void requestRefresh() {
        refreshRequested = true;
    }

    /**
     * Double-tap toggle: both bars show when both are hidden, otherwise both hide. isShown is also
     * false when a parent is hidden.
     */
    protected void toggleBottomToolbar() {
        if (! bottomToolbar.isShown() && ! topToolbar.isShown()) {
            bottomToolbar.setVisibility(View.VISIBLE);
            topToolbar.setVisibility(View.VISIBLE);
        } else {
            bottomToolbar.setVisibility(View.GONE);
            topToolbar.setVisibility(View.GONE);
        }

        if (app != null) {
            JustInstalledApplication.trackPageView("/AppListFragment.ToggleBottomToolbarFromDoubleTap" + (bottomToolbar.isShown() ? "ON":"OFF"));
        }
    }

    // hides the keyboard; hideView also clears and hides the search box
    public void hideSoftKeyboard(boolean hideView) {
        Log.d(LogTags.TAG, "hideSoftKeyboard: ");

        // Anchors the list container above the bottom section again.
        if (coordinatorLayout != null && coordinatorLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) coordinatorLayout.getLayoutParams();
            lp.addRule(RelativeLayout.ABOVE, R.id.appListBottomSectionFS);
            coordinatorLayout.setLayoutParams(lp);
            coordinatorLayout.requestLayout();

        }
        // While searching, the icon that brings the keyboard back appears.
        if (searchFilters!= null && searchFilters.searchActive) rootView.findViewById(R.id.imgToolbarShowKeyboard).setVisibility(View.VISIBLE);

        mainActivity.hideFloatingKeyboard();

        // Restores the padding saved before the floating keyboard padded the list.
        if (PrefsManager.adjustPaddingOnHide && bottomPadding != -1) {
            updateListPadding();
        }

        // the soft keyboard is hidden unless a hardware keyboard is present; on emulators always
        if ((! hasHardKeyboard() || AppSettings.isEmulator()) && searchBox != null) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }

        if (searchBox != null && hideView) {
            searchBox.getText().clear();
            searchBox.setVisibility(View.GONE);
        }
        // The pinned favourites bar comes back; showSoftKeyboard may have hidden it.
        if (PrefsManager.useFavoritesTopbar && PrefsManager.favoritesTopbarPinned && folderContainer != null && ! isSelectionMode()) {
            folderContainer.setVisibility(View.VISIBLE);
        }
        if (PrefsManager.refreshFolderOnHide) {
            mainActivity.reloadDrawer();
        }
        // The call may be ignored in icon view, see setFastScroll.
        setFastScroll(true);

        keyboardVisible = false;
    }

    /**
     * Each receiver is removed in its own try, so a failing removal, such as an activity receiver
     * that was never registered, does not stop the rest; activity receivers are removed from the
     * activity, the others from LocalBroadcastManager.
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
        unregisterUsageStatsReceiver();
    }

    /**
     * drawerHideToolbars hides the bars and saves the mode; otherwise, unless suppressed, the bars
     * are hidden when the saved mode is false (it defaults to true).
     */
    protected void hideBottomToolbarsIfNeeded() {
        if (PrefsManager.drawerHideToolbars) {
            hideBottomToolbars(false);
        } else if (! drawerModeSuppressed && ! ((Boolean) PrefsManager.getDefaultPref(getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", Boolean.TRUE))) {
            hideBottomToolbars(true);
        }
    }

    public void loadPendingSearchFilters() {
        appFilters =  SearchFilters.snapshot(PrefsManager.popAppState);
    }

    public void unregisterUsageStatsReceiver() {
        try {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(usageStatsReceiver);
        } catch (Exception e) {}
    }

    /**
     * Also the circular menu's visibility callback, registered in createCircularMenuAt; a false
     * value resets the filters and reloads.
     */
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

    /**
     * Wraps a cursor in a new adapter: tinted when a drawer menu tint is set, with the snapshot's
     * sort order, icon mode when the list is tagged LARGE, and the current selection mode.
     */
    protected void bindCursor(Cursor cursor) {
        if (PrefsManager.drawerMenuTintEnabled) {
            appAdapter = new InstalledAppsDbAdapter(getActivity()
                    , cursor
                    , true
                    , JinaBaseActivity.applyThemeColor(themeAttributes, PrefsManager.drawerMenuTint.intValue(), true));
        } else {
            appAdapter = new InstalledAppsDbAdapter(getActivity(), cursor, true, themeAttributes);
        }
        if (searchFilters != null) {
            appAdapter.setSortMode(searchFilters.sortOrder);
        }
        listView.setAdapter(appAdapter);
        appAdapter.setListView(listView);
        if (AppUtils.equalsObject("LARGE", listView.getTag())) {
            appAdapter.setIconMode(true);
        } else {
            appAdapter.setIconMode(false);
        }
        appAdapter.setSelectionMode(actionModeActive);
        // During an action mode the count is redrawn for the new adapter.
        if (actionModeActive) {
            updateSelectedAppsCount();
        }
    }

    /**
     * Syncs the market check marks and tints each bottom icon whose filter group is active;
     * inactive ones get the theme tint back.
     */
    protected void updateBottomToolbarInfos() {
        Log.v(LogTags.TAG, String.format("FragAppsList.updateBottomToolbarInfos: " ));

        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_amazon).setChecked(SearchFilters.currentMarketAmazon);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_google).setChecked(SearchFilters.currentMarketGoogle);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_samsung).setChecked(SearchFilters.currentMarketSamsung);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_fdroid).setChecked(SearchFilters.currentMarketFdroid);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_unknown).setChecked(SearchFilters.currentMarketUnknown);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_system).setChecked(SearchFilters.currentMarketSystem);
        if (! PrefsManager.showGoogleNowIcon && bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null) {
            bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.GONE);
        }

        // Tag mode hides the tag action and the sidebar icon.
        if (isSelectionMode()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).setVisible(false);
            bottomToolbar.findViewById(R.id.imgToolbarStartSidebar).setVisibility(View.GONE);
        } else {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).setVisible(true);

        }

        // With search in the toolbar, only one of search and cancel shows, by the snapshot's
        // search flag; both hide when the snapshot is null.
        if (isSearchVisible()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible((searchFilters != null && ! searchFilters.searchActive));
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible((searchFilters != null && searchFilters.searchActive));
        } else {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(false);
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(false);
        }

        // Apps and games each get their own fixed tint on the toggle.
        if (SearchFilters.hasSourceKind() && SearchFilters.currentSourceKind == AppType.APP) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_toggle_apps_games).getIcon().setColorFilter(0x770000FF, PorterDuff.Mode.SRC_ATOP);
        } else if (SearchFilters.hasSourceKind() && SearchFilters.currentSourceKind == AppType.GAME) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_toggle_apps_games).getIcon().setColorFilter(0x77FF00FF, PorterDuff.Mode.SRC_ATOP);
        } else {
            ThemeUtils.tintDrawable(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_toggle_apps_games).getIcon(), themeAttributes, false);
        }

        // The filters icon is also highlighted when only the no-category or not-in-folder filter is set.
        if (SearchFilters.hasExtraFlags() || SearchFilters.currentNoCategoryOnly || SearchFilters.currentNotInFolderOnly) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
        } else {
            ThemeUtils.tintDrawable(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).getIcon(), themeAttributes, false);
        }

        if (SearchFilters.hasFlags()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
        } else {
            ThemeUtils.tintDrawable(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).getIcon(), themeAttributes, false);
        }
        if (SearchFilters.hasPackageOrTag()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).getIcon().setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
            ((AppCompatImageView)bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).getActionView().findViewById(R.id.imgActFilterTags)).setColorFilter(themeAttributes.colorAccent2 - 0x33000000, PorterDuff.Mode.SRC_ATOP);
        } else {
            ThemeUtils.tintDrawable(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).getIcon(), themeAttributes, false);
            ((AppCompatImageView)bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).getActionView().findViewById(R.id.imgActFilterTags)).setColorFilter(null);
        }
    }

    public boolean isMainActivityAttached() {
        // True while the drawer picks apps for a caller (PICK_ITEMS): taps then select apps
        // instead of launching them.
        return JinaMainActivity.getInstance() != null && JinaMainActivity.getInstance().isPickMode();
    }

    /**
     * Wires the views of a freshly inflated layout; it needs listView, searchBox and bottomToolbar
     * set, as onCreateView does before calling it.
     */
    protected void setupListeners() {
        rootView.findViewById(R.id.fab_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVisibilityChanged(true);
            }
        });
        rootView.findViewById(R.id.fab_search).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                resetViewState();
                return true;
            }
        });

        rootView.findViewById(R.id.fab_cancel_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVisibilityChanged(false);
            }
        });
        // A long press on cancel clears the query but stays in search.
        rootView.findViewById(R.id.fab_cancel_search).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearSearchText();
                return true;
            }
        });

        // The search layout reports back presses here only when useSearchBackListener is on;
        // otherwise any earlier listener is removed.
        if (PrefsManager.useSearchBackListener && rootView.findViewById(R.id.layoutSearchFS) instanceof CustomSearchLayout) {
            ((CustomSearchLayout) rootView.findViewById(R.id.layoutSearchFS)).setBackListener(this);
        } else if (rootView.findViewById(R.id.layoutSearchFS) instanceof CustomSearchLayout) {
            ((CustomSearchLayout) rootView.findViewById(R.id.layoutSearchFS)).setBackListener(null);
        }

        listView.setOnItemClickListener(this);

        if (!PrefsManager.disablePinchZoom) {
            scaleDetector = new ScaleGestureDetector(getActivity(), new IconZoomListener());
        }

        final GestureDetector gDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
                    // A horizontal fling pages the list only when flingPaging is on and no index
                    // scroller is in use.
                    if (!PrefsManager.flingPaging) return false;
                    if (Math.abs(velocityX) < Math.abs(velocityY)) return false;
                    if (listView instanceof IndexableListView && ((IndexableListView) listView).isScrollerShown()) return false;
                    if (listView instanceof IndexableGridView && ((IndexableGridView) listView).isScrollerActive()) return false;

                    // The page is the visible span: with rows 20 to 35 shown, a rightward fling
                    // selects 5 and a leftward one selects 35.
                    int listHeight = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                    if (event != null && !(event.getRawX() >= event2.getRawX())) {
                        listView.setSelection(Math.max(0,(listView.getFirstVisiblePosition() - listHeight)));
                    } else {
                        listView.setSelection(Math.min(listView.getCount(), listView.getLastVisiblePosition()));
                    }
                    // Tells the touch listener to consume this event.
                    appsLoaded = true;
                    Log.v(LogTags.TAG, String.format("FragAppsList.onFling: " ));
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Arms the click guard first, so the delayed click of this tap is dropped,
                    // then toggles the bars.
                    armDoubleTapGuard();
                    toggleBottomToolbar();
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    handleLongPress(e);
                }
            }
        );
        // With the custom long press on, the detector's own long press is turned off so only one
        // fires.
        if (PrefsManager.customLongPressEnabled) { gDetector.setIsLongpressEnabled(false); }

        listView.setOnTouchListener(new View.OnTouchListener() {
            // Touch slop scaled for the display; moves beyond half of it cancel the custom long
            // press.
            ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
            int slop = vc.getScaledTouchSlop();

            Runnable pendingLongPress;
            float downX;
            float downY;

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                // Custom long press: fired after a scaled timeout unless the finger moves beyond half the touch slop
                if (PrefsManager.customLongPressEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // The runnable keeps a copy of the DOWN event; it is posted with the system
                    // long-press timeout times longPressFactor, e.g. 500 ms times 1.5 gives 750
                    // ms.
                    final MotionEvent downEvent = MotionEvent.obtain(event);
                    view.postDelayed(pendingLongPress = new Runnable() {
                        @Override
                        public void run() {
                            handleLongPress(downEvent);
                        }
                    }, (long) (ViewConfiguration.getLongPressTimeout() * PrefsManager.longPressFactor));

                    downX = event.getRawX();
                    downY = event.getRawY();
                }
                // Cancel, a move beyond half the slop, or release drops the pending long press;
                // e.g. a 16 px slop allows 8 px.
                if (PrefsManager.customLongPressEnabled && event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    view.removeCallbacks(pendingLongPress);
                }
                if (PrefsManager.customLongPressEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dX = event.getRawX() - downX;
                    float dY = event.getRawY() - downY;

                    if (Math.abs(dX) > slop/2 || Math.abs(dY) > slop/2) {
                        Log.v(LogTags.TAG, String.format("SwipeDismissListViewTouchListener.onTouch: " ));
                        view.removeCallbacks(pendingLongPress);
                    }

                }
                if (PrefsManager.customLongPressEnabled && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    downX = 0;
                    downY = 0;
                    view.removeCallbacks(pendingLongPress);
                }

                // Right-side letter bar on a non-name sort: on release, if the bar's scroller
                // handled the event, the letter under the finger starts a name-sorted jump.
                if (PrefsManager.letterbarOn && PrefsManager.letterbarToRight && listView instanceof ThemeAwareView &&
                        SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        boolean handled;
                        if (((ThemeAwareView) listView).getScroller() != null) {
                            handled = ((ThemeAwareView) listView).getScroller().onTouchMove(event);
                            if (handled) {
                                String section = ((ThemeAwareView) listView).getScroller().getSectionForOffset(PrefsManager.letterbarToRight? event.getY() : event.getX());
                                scheduleSortByName(section);

                            }
                        }
                    }
                }

                // Every event goes to the pinch detector as well.
                if (!PrefsManager.disablePinchZoom) {
                    ScaleGestureDetector detector = scaleDetector;
                    if (detector != null) {
                        detector.onTouchEvent(event);
                    }
                }
                // Consumed only when that event paged the list; the pending long press is dropped
                // with it.
                if (gDetector.onTouchEvent(event)) {
                    if (appsLoaded) {
                        appsLoaded = false;
                        view.removeCallbacks(pendingLongPress);
                        return true;
                    }
                }
                // An open power menu or circular menu takes the touch; the circular menu gets it
                // forwarded.
                if (PrefsManager.powerMenuEnabled && powerMenu != null && powerMenu.isShowing()) {
                    view.removeCallbacks(pendingLongPress);
                    return true;
                }
                if (PrefsManager.drawerUseSpeedDial && circleMenu != null && circleMenu.isOpened()) {
                    circleMenu.dispatchTouchEvent(event);
                    view.removeCallbacks(pendingLongPress);
                    return true;
                }
                // The double-tap guard swallows touches until it is cleared.
                if (consumeTouch) return true;

                // Unconsumed events reach the list for scrolling and clicks.
                return false;
            }

        });

        // The sliding layer must be found before setupSlidingLayer and before any toolbar click
        // toggles it.
        slidingLayer = (SlidingLayer) rootView.findViewById(R.id.slidingLayerCategories);
        setupSlidingLayer();

        AppUtils.addSingleQuoteFilter(searchBox);
        // Text watchers link the search box and the floating keyboard to this fragment.
        SearchInputHelper.attachWatchers(getActivity(), mainActivity.getFloatingKeyboard(), searchBox, this);
        setupToolbarListeners();

    }

    /**
     * Adds the checked apps to the chosen folder; the extra object and mode are not used.
     */
    @Override
    public void onFolderPicked(Folders folder, Object obj, Boolean mode) {
        addAppsToFolder(folder, appAdapter.getCheckedIds());
    }

    /**
     * Whether search lives in the bottom toolbar: the bar is not GONE and hideSearchButton is off;
     * without a bar only the pref counts.
     */
    public boolean isSearchVisible() {
        if (bottomToolbar != null) {
            return bottomToolbar.getVisibility() != View.GONE && !PrefsManager.hideSearchButton;
        } else {
            return !PrefsManager.hideSearchButton;
        }
    }

    /**
     * Runs once per inflated layout from setupListeners; every lookup is in the bottom toolbar's
     * menu.
     */
    protected void setupToolbarListeners() {
        MenuItem searchItem = bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button);
        View toolbarSearchView = searchItem.getActionView();
        if (toolbarSearchView != null) {
            toolbarSearchView.setOnClickListener(v -> onSearchIconClick(v));
            toolbarSearchView.setOnLongClickListener(v -> onToolbarLongClick(v));
        }

        MenuItem filterItem = bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets);
        // Expanding markets hides all other items; collapsing shows them and re-expands the index
        // last pushed by collectVisibleIcons.
        MenuItemCompat.setOnActionExpandListener(filterItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem mItem) {
                setToolbarItemsVisible(bottomToolbar, false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setToolbarItemsVisible(bottomToolbar, true);
                restoreMenuSelection(bottomToolbar);
                return true;  // Return true to collapse action view
            }
        });


        MenuItem filterItem1 = bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters);
        MenuItemCompat.setOnActionExpandListener(filterItem1, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding filters syncs its check marks first.
                restoreFilterChecks(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).getSubMenu());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;  // Return true to collapse action view
            }
        });


        MenuItem closeItem = bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button);
        if (closeItem != null) {
            // A long press on cancel clears the query, a click leaves search.
            View toolbarCloseSearchView = MenuItemCompat.getActionView(bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button));

            if (toolbarCloseSearchView != null) {
                toolbarCloseSearchView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        clearSearchText();

                        return true;
                    }
                });
                toolbarCloseSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onVisibilityChanged(false);
                    }
                });
            }
        }

        if (bottomToolbar.findViewById(R.id.imgToolbarStartSidebar) != null)
            bottomToolbar.findViewById(R.id.imgToolbarStartSidebar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JinaMainActivity) getActivity()).openSidebar();
                }
            });

        if (bottomToolbar.findViewById(R.id.imgToolbarSwitchFolders) != null)
            bottomToolbar.findViewById(R.id.imgToolbarSwitchFolders).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JinaMainActivity) getActivity()).showFoldersFromCurrent();
                }
            });

        if (bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null)
            bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without an assist activity, a dialog offers the store page of the configured
                    // search package.
                    if (!appsScraped) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.google_now_not_installed)
                                .setMessage(R.string.google_now_not_installed_msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppSettings.showPlaystorePage(getActivity(), AppSettings.googleSearchPackage);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .create().show();
                    } else if (isAdded() && getActivity() != null) {
                        AppSettings.startDefaultAssist(getActivity(), true);
                    }

                }
            });

        if (bottomToolbar.findViewById(R.id.imgToolbarAddApp) != null) {
            bottomToolbar.findViewById(R.id.imgToolbarAddApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag mode: finds the tag named by extraParam and opens the picker; an unknown
                    // tag gives an error toast.
                    if (isSelectionMode()) {
                        PersonalTags pt = DatabaseHelper.findPersonalTag(app, extraParam);
                        if (pt != null) {
                            showCategoryDialog(pt);
                        } else {
                            Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        if (bottomToolbar.findViewById(R.id.imgToolbarRemoveApp) != null)
            bottomToolbar.findViewById(R.id.imgToolbarRemoveApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSelectionMode()) {
                        openAppsListByName(SearchFilters.currentTagFilter, appAdapter.getCheckedIds());
                    }
                }
            });

        MenuItem tagsItem = bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags);
        if (tagsItem != null) {
            // A custom action view replaces the icon, so it needs its own click and long-click
            // listeners.
            tagsItem.setActionView(R.layout.lay_tags_action_menu_item_view);
            tagsItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During a running scrape the first press only marks the feature used; later
                    // presses open or close the panel.
                    if (PrefsManager.scrapeRunning && !UsageCounter.isUsed(getContext(), "FUNC_TAGS_SLIDER_v1")) {
                        UsageCounter.markUsed(getContext(), "FUNC_TAGS_SLIDER_v1");
                        Log.v(LogTags.TAG, String.format("FragAppsList.onMenuItemClick: scrape in progress: skipped tag filter"));
                    } else {


                        if (slidingLayer.isOpened()) {
                            slidingLayer.closeLayer(true);
                        } else {
                            slidingLayer.openLayer(true);
                        }
                    }
                }
            });
            tagsItem.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press opens tag management; returning false leaves the event
                    // unconsumed.
                    mainActivity.showTagsManagement();

                    return false;
                }
            });
        }

        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Expanded items are pushed before handling, so collapsing markets can re-expand
                // them.
                if (MenuItemCompat.getActionView(item) != null) {
                    collectVisibleIcons(bottomToolbar.getMenu());
                }

                switch (item.getItemId()) {
                    case R.id.FS_bottom_nav_action_search_button:
                        onVisibilityChanged(true);
                        break;
                    case R.id.FS_bottom_nav_action_filters:
                        restoreFilterChecks(item.getSubMenu());
                        break;
                    case R.id.FS_bottom_nav_action_toggle_apps_games:
                        // Same first-use skip during a scrape as the tag panel.
                        if (PrefsManager.scrapeRunning && !UsageCounter.isUsed(getContext(), "FUNC_GENDER_FILTER_TOGGLE_v1")) {
                            UsageCounter.markUsed(getContext(), "FUNC_GENDER_FILTER_TOGGLE_v1");
                            Log.v(LogTags.TAG, String.format("FragAppsList.onMenuItemClick: scrape in progress: skipped gender filter"));
                            return true;
                        }
                        // Cycles UNKNOWN, GAME, APP, UNKNOWN; the toolbars update before the
                        // reload.
                        if (SearchFilters.currentSourceKind == AppType.UNKNOWN) {
                            SearchFilters.currentSourceKind = AppType.GAME;
                        } else if (SearchFilters.currentSourceKind == AppType.GAME) {
                            SearchFilters.currentSourceKind = AppType.APP;
                        } else if (SearchFilters.currentSourceKind == AppType.APP) {
                            SearchFilters.currentSourceKind = AppType.UNKNOWN;
                        }
                        updateToolbarsInfos();
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_show_tags:
                        if (PrefsManager.scrapeRunning && !UsageCounter.isUsed(getContext(), "FUNC_TAGS_SLIDER_v1")) {
                            UsageCounter.markUsed(getContext(), "FUNC_TAGS_SLIDER_v1");
                            Log.v(LogTags.TAG, String.format("FragAppsList.onMenuItemClick: scrape in progress: skipped tag filter"));
                            return true;
                        } else {
                            if (slidingLayer.isOpened()) {
                                slidingLayer.closeLayer(true);

                            } else {
                                slidingLayer.openLayer(true);
                            }
                        }
                        return true;


                    case R.id.FS_bottom_nav_action_cancel_search_button:
                        onVisibilityChanged(false);
                        break;
                    // Preset filters are exclusive: each clears the others with resetExtraFlags,
                    // sets its own flag and reloads; none only clears.
                    case R.id.FS_bottom_nav_action_filter_none:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_backedup:
                        JustInstalledApplication.trackPageView("/FragListPresetsBackedup");
                        // The backed-up preset needs the AUTO_BACKUP feature; otherwise the APK
                        // manager plugin install is offered.
                        if (ProCheck.isCheckEnabled(JustInstalledApplication.Feature.AUTO_BACKUP)) {

                            item.setChecked(!item.isChecked());
                            SearchFilters.resetExtraFlags();
                            SearchFilters.currentBackedUpOnly = true;
                            clearSelection();
                        } else {
                            mainActivity.installPlugin(ApkManagerUtils.createApkManagerEntry());
                        }

                        break;
                    case R.id.FS_bottom_nav_action_filter_disabled_tags:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentDisabledTagsOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_favorites:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentFavoritesOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_hidden:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentHiddenAppsOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_launchable:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentLaunchableOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_no_category:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentNoCategoryOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_no_folder:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentNotInFolderOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_not_launchable:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentNotLaunchableOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_paid:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentPaidOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_uninstalled:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentUninstalledOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_work:
                        item.setChecked(!item.isChecked());
                        SearchFilters.resetExtraFlags();
                        SearchFilters.currentWorkProfileOnly = true;
                        clearSelection();
                        break;
                    // Market filters toggle independently and combine; each one reloads.
                    case R.id.FS_bottom_nav_action_mkt_google:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentMarketGoogle = !SearchFilters.currentMarketGoogle;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_amazon:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentMarketAmazon = !SearchFilters.currentMarketAmazon;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_samsung:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentMarketSamsung = !SearchFilters.currentMarketSamsung;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_unknown:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentMarketUnknown = !SearchFilters.currentMarketUnknown;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_fdroid:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentMarketFdroid = !SearchFilters.currentMarketFdroid;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_system:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentMarketSystem = !SearchFilters.currentMarketSystem;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_reset:
                        // Reset clears the market group and its check marks.
                        SearchFilters.resetFlagGroup();
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_google).setChecked(false);
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_amazon).setChecked(false);
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_samsung).setChecked(false);
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_unknown).setChecked(false);
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_system).setChecked(false);
                        clearSelection();
                        break;
                }
                // Every item counts as handled.
                return true;
            }
        });
    }

    /**
     * Shows how many apps are checked and, with exactly one, its name too.
     */
    protected void updateSelectedAppsCount() {
        try {
            int size = appAdapter.getCheckedIds().size();
            if ( size == 1) {
                // Checked ids are database ids, looked up to get the name.
                int val = (Integer) appAdapter.getCheckedIds().get(0);
                InstalledAppInfo ii = DatabaseHelper.getInstalledAppInfo(getActivity(), val);
                ((TextView) bottomToolbar.findViewById(R.id.txtOneSelected)).setVisibility(View.VISIBLE);
                ((TextView) bottomToolbar.findViewById(R.id.txtOneSelected)).setText(ii.getAppName());
            } else {
                ((TextView) bottomToolbar.findViewById(R.id.txtOneSelected)).setVisibility(View.GONE);
            }
            ((TextView) bottomToolbar.findViewById(R.id.txtCntSelected)).setText( size +"");
            // In tag mode the tag's name and icon are shown; a missing tag throws here and, like
            // any error in this method, is only logged.
            if (isSelectionMode()) {
                PersonalTags pt = DatabaseHelper.findPersonalTag(app, extraParam);
                ((TextView) bottomToolbar.findViewById(R.id.txtTagName)).setText(pt.getTagName());
                // The icon is loaded from the tag's file path, with the tag drawable as
                // placeholder.
                Picasso.with(app).load("file:///" + pt.getTagIconPath())
                        .placeholder(R.drawable.tag_vect)
                        .into((ImageView) bottomToolbar.findViewById(R.id.imgTagIconMs));
            } else {
                bottomToolbar.findViewById(R.id.txtTagName).setVisibility(View.GONE);
                bottomToolbar.findViewById(R.id.imgTagIconMs).setVisibility(View.GONE);

            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in updateSelectedAppsCnt");

        }

        clearUnusedState();
    }

    /**
     * A QWERTY hardware keyboard keeps hideSoftKeyboard from hiding the soft input, except on
     * emulators.
     */
    protected boolean hasHardKeyboard() {
        return (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY);
    }

    protected void updateToolbarsInfos() {
        Log.d(LogTags.TAG, String.format("FragAppsList.updateToolbarsInfos: "));
        updateTopToolbarInfos();
        updateBottomToolbarInfos();
    }

    /**
     * Stops the app bar and nested scrolling while details are open; onDetailClosed turns both
     * back on.
     */
    public void disableScrolling() {
        if (appBar != null)
            appBar.setEnabled(false);
        ViewCompat.setNestedScrollingEnabled(listView, false);
    }

    /**
     * Tag-management mode from the TAGS caller.
     */
    protected boolean isSelectionMode() {
        return hideSort;
    }

    /**
     * Sets detailViewRequested, so the next onCreateView inflates a new root view.
     */
    public void setFabVisible(boolean value) {
        detailViewRequested = value;
    }

    /**
     * Sets needsRefresh, so the next onResume resets or restores the filters and reloads.
     */
    public void setSidebarOpen(boolean value) {
        needsRefresh = value;
    }

    /**
     * Updates the count and the filter chips of the custom title view added by setupToolbar;
     * before that view exists it returns after the count.
     */
    protected void updateTopToolbarInfos() {
        Log.v(LogTags.TAG, String.format("FragAppsList.updateTopToolbarInfos: "));
        if (appsFoundText != null && listView != null) {
            appsFoundText.setText(String.valueOf(listView.getCount()));
            View sampleViewInflated = topToolbar.getRootView();

            if (sampleViewInflated == null || sampleViewInflated.findViewById(R.id.fs_action_title_id) == null)
                return;

            // Each chip shows only while its filter group is active.
            sampleViewInflated.findViewById(R.id.img_filter_applied_clear).setVisibility( (SearchFilters.hasAnyFilter() ? View.VISIBLE : View.GONE) );
            sampleViewInflated.findViewById(R.id.img_filter_applied_name).setVisibility( (SearchFilters.hasNameOrText() ? View.VISIBLE : View.GONE) );
            sampleViewInflated.findViewById(R.id.img_filter_applied_mkt).setVisibility( (SearchFilters.hasFlags() ? View.VISIBLE : View.GONE) );
            sampleViewInflated.findViewById(R.id.img_filter_applied_preset).setVisibility((SearchFilters.hasExtraFlags() || SearchFilters.currentNoCategoryOnly ||
                    SearchFilters.currentNotInFolderOnly ? View.VISIBLE : View.GONE));

            // The category chip needs a primary filter and a known source kind.
            sampleViewInflated.findViewById(R.id.img_filter_applied_category).setVisibility( (SearchFilters.hasPrimaryFilter() && (SearchFilters.currentSourceKind != AppType.UNKNOWN)) ? View.VISIBLE : View.GONE );
            sampleViewInflated.findViewById(R.id.txt_filter_applied_category).setVisibility( (SearchFilters.hasPrimaryFilter() && (SearchFilters.currentSourceKind != AppType.UNKNOWN)) ? View.VISIBLE : View.GONE );
            sampleViewInflated.findViewById(R.id.img_filter_applied_tag).setVisibility( SearchFilters.hasPackageOrTag() ? View.VISIBLE : View.GONE);
            sampleViewInflated.findViewById(R.id.txt_filter_applied_tag).setVisibility( SearchFilters.hasPackageOrTag() ? View.VISIBLE : View.GONE);

            // A visible tag chip loads that tag's icon from its file; an unknown tag keeps the
            // previous image.
            if (sampleViewInflated.findViewById(R.id.img_filter_applied_tag).isShown() &&
                    !AppUtils.isNullOrEmpty(SearchFilters.currentTagFilter)) {
                PersonalTags personalTag = DatabaseHelper.findPersonalTag(getContext(), SearchFilters.currentTagFilter);
                if (personalTag != null)
                    Picasso.with(app).load("file://" + "/" + personalTag.getTagIconPath()).into(((ImageView) sampleViewInflated.findViewById(R.id.img_filter_applied_tag)));
            }

            // category (apps/games/etc.)
            if (SearchFilters.currentSourceKind == AppType.APP) {
                String category = getString(R.string.apps);
                ((ImageView) sampleViewInflated.findViewById(R.id.img_filter_applied_category)).setColorFilter(0x550000FF, PorterDuff.Mode.SRC_ATOP);
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_category)).setText(category);
            } else if (SearchFilters.currentSourceKind == AppType.GAME) {
                String category = getString(R.string.games);
                ((ImageView) sampleViewInflated.findViewById(R.id.img_filter_applied_category)).setColorFilter(0x55FF00FF, PorterDuff.Mode.SRC_ATOP);
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_category)).setText(category);
            } else {
                String category = SearchFilters.currentCategory;
                ((ImageView) sampleViewInflated.findViewById(R.id.img_filter_applied_category)).setColorFilter(null);
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_category)).setText("(" + category + ")");
            }

            // The tag name shows in parentheses, or nothing.
            if (SearchFilters.hasPackageOrTag() && SearchFilters.currentTagFilter != null) {
                String tag = SearchFilters.currentTagFilter;
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_tag)).setText("(" + tag + ")");
            } else {
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_tag)).setText("");
            }
        }
    }

    /**
     * Makes the root view take key events and handles back on key up.
     */
    public void setupKeyListener() {

        rootView.setFocusableInTouchMode(true);

        rootView.bringToFront();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only ACTION_UP counts, so one press is handled once.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return false;
                    return handleBackPressed();
                }
                return false;
            }
        });

    }

    /**
     * Back handling in priority order; each step that acts returns true, and false lets the host
     * handle the press.
     */
    @Override
    public boolean handleBackPressed() {
        Log.d(LogTags.TAG, String.format("FragAppsList.onExternalBackPressed: "));
        if (powerMenu != null && powerMenu.isShowing()) {
            powerMenu.dismiss();
            return true;
        } else if (folderContainer != null && folderContainer.isShown() && folderContainer.isFolderOpen()) {
            folderContainer.closeFolder();
            return true;
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("APP_DETAIL_FRAGMENT") != null) {
            detailApp = null;
            if (((AppDetailFragment) getFragmentManager().findFragmentByTag("APP_DETAIL_FRAGMENT")).handleBackPressed()) {
                return true;
            } else {
                ((AppDetailFragment) getFragmentManager().findFragmentByTag("APP_DETAIL_FRAGMENT")).releaseHosts();
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("APP_DETAIL_FRAGMENT")).commitAllowingStateLoss();
                onDetailClosed();
                if (!PrefsManager.disableRestoreListPosition)
                    restoreLastListPosition();
                Log.d(LogTags.TAG, String.format("FragAppsList.onExternalBackPressed: from app detail"));
                return true;
            }
        } else if (slidingLayer.isOpened()) {
            slidingLayer.closeLayer(true);
            return true;
        } else if (
                PrefsManager.keepSearchOnBack &&
                searchFilters != null &&
                searchFilters.searchActive) {
                // keepSearchOnBack hands the press to the activity with search kept, and reports
                // it unhandled.
                mainActivity.handleBackPress(true);
                return false;
        } else if (searchFilters != null &&
                searchFilters.searchActive &&
                SearchFilters.currentViewIndex == 0) {
            // An active search with no results is left.
            onVisibilityChanged(false);
            return true;
        } else if (PrefsManager.backClosesOverlay && keyboardVisible) {
            onVisibilityChanged(false);
            return true;
        } else if (actionMode != null && actionModeActive) {
            actionMode.finish();
            return true;
        } else if (folderContainer != null && folderContainer.isSelectionActive()) {
            folderContainer.resetSelectionMode();
            return true;
        } else if (folderContainer != null && folderContainer.isPopupMenuShown()) {
            folderContainer.dismissPopupMenu();
            return true;
        } else if (!isSelectionMode() &&
                ((searchFilters != null && searchFilters.hasAnyActive()) || SearchFilters.hasAnyFilter())) {
            searchFilters = SearchFilters.resetAll();
            updateItemSize(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The refresh is posted to the UI thread, and skipped when detached.
     */
    @Override
    public void onRefresh() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshOnResume();
                }
            });
        }
    }

    public void setListStackFromBottom(boolean value, boolean reset) {
        listView.setStackFromBottom(value);
        if (reset)
            listView.invalidateViews();
    }

    /**
     * Installs the tag panel listener once per inflated layout.
     */
    protected void setupSlidingLayer() {
        // A one-element array works as a mutable flag that the anonymous listener can change; it
        // is set in onOpened() and cleared in onClosed(), and onOpen() does nothing while it is set.
        final boolean[] mListenerDisabled = {false};
        slidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            // Opening builds or reuses the TAGS_FILTER child fragment and sets it up for the
            // current mode.
            @Override
            public void onOpen() {
                if (mListenerDisabled[0]) return;
                TagsFilterFragment tfg;
                // A reused fragment gets this reader again and is marked for refresh.
                if (getChildFragmentManager().findFragmentByTag("TAGS_FILTER") != null) {
                    tfg = (TagsFilterFragment)getChildFragmentManager().findFragmentByTag("TAGS_FILTER");
                    tfg.setReader(AppListFragment.this);
                    tfg.pendingRefresh = true;
                } else {
                    tfg = TagsFilterFragment.newInstanceDefault(AppListFragment.this, themeAttributes);
                }

                // In multi-select the panel gets the single checked app, or null for several, plus
                // this fragment as callback; multiSelStarted is consumed here.
                if (multiSelStarted) {
                    if (appAdapter != null && appAdapter.getCheckedIds().size() == 1)
                        tfg.setAppInfo(DatabaseHelper.getInstalledAppInfo(AppListFragment.this.getContext(), (Integer) appAdapter.getCheckedIds().get(0)));
                    else
                        tfg.setAppInfo(null);
                    tfg.setCallback(AppListFragment.this);
                } else {
                    tfg.setAppInfo(null);
                }

                applyZoomToAdapter(tfg);
                tfg.setSelectionMode(multiSelStarted);

                if (tfg.pendingRefresh)
                    tfg.refresh();

                multiSelStarted = false;

                tfg.setSlidingLayer(slidingLayer);
                // Allowing state loss lets the open go through even after the state was saved.
                getChildFragmentManager().beginTransaction().replace(R.id.categoriesFilterFragment, tfg, "TAGS_FILTER")
                        .commitAllowingStateLoss();
                tfg.showBackIcon();
            }

            @Override
            public void onOpened() {
                mListenerDisabled[0] = true;
            }

            @Override
            public void onClosed() {
                // The fragment looked up here is tagged "CATEGORY_FILTER", not the "TAGS_FILTER"
                // tag used in onOpen().
                Fragment fragment = getChildFragmentManager().findFragmentByTag("CATEGORY_FILTER");
                if (fragment != null) {
                    FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                    trans.remove(fragment);
                    trans.commit();
                }
                mListenerDisabled[0] = false;
            }

            @Override
            public void onClose() {

            }
        });
    }

    /**
     * Places the floating search buttons and pads the list around the letter bar.
     */
    protected void layoutFloatingButtons() {
        int iMarginDp = Math.round(getResources().getDimension(R.dimen.app_icon_left_margin));
        Math.round(getResources().getDimension(R.dimen.app_icon_right_margin));

        ViewGroup.MarginLayoutParams marginPar = (ViewGroup.MarginLayoutParams)
                rootView.findViewById(R.id.fab_search).getLayoutParams();
        ViewGroup.MarginLayoutParams marginParCancel = (ViewGroup.MarginLayoutParams)
                rootView.findViewById(R.id.fab_cancel_search).getLayoutParams();
        boolean withLarge = listView instanceof IndexableGridView;
        marginPar.bottomMargin = getResources().getDimensionPixelSize(withLarge ?
                        R.dimen.fabBottomMarginIcon :
                        R.dimen.fabBottomMarginList);

        marginParCancel.bottomMargin = getResources().getDimensionPixelSize(withLarge ?
                        R.dimen.fabBottomMarginIcon :
                        R.dimen.fabBottomMarginList) ;


        // Both buttons start 2 dp from the bottom and 4 dp from the right.
        marginPar.bottomMargin = AppDbUtils.dpToPx(getContext(), 2);
        marginParCancel.bottomMargin = AppDbUtils.dpToPx(getContext(), 2);

        marginPar.rightMargin = AppDbUtils.dpToPx(getContext(), 4);
        marginParCancel.rightMargin = AppDbUtils.dpToPx(getContext(), 4);

        // The bottom letter bar starts hidden; only the left-side branch below shows it.
        if (rootView.findViewById(R.id.horizontalScroller) != null)
            rootView.findViewById(R.id.horizontalScroller).setVisibility(View.GONE);


        // The letter bar shows when letterbarOnExp is on or the list is sorted by name.
        if (PrefsManager.letterbarOnExp || SearchFilters.currentSortOrder == SearchFilters.SortOrder.NAME) {

            if (PrefsManager.letterbarToRight) {
                // Right-side bar: right padding is a quarter of the left margin plus 24 dp, e.g. a
                // 16 px margin at dpScale 3 gives 4 + 72 = 76 px; the buttons move 24 dp in.
                int iMarginRightDegrees = iMarginDp / 4;
                int iArrowOverhead = 24;

                listView.setPadding(
                        iMarginDp,
                        0,
                        iMarginRightDegrees + (iArrowOverhead * dpScale),
                        iconSize);

                marginPar.rightMargin = AppDbUtils.dpToPx(getContext(), iArrowOverhead);
                marginParCancel.rightMargin = AppDbUtils.dpToPx(getContext(), iArrowOverhead);
            } else {
                // A bottom bar touch on a non-name sort jumps by name to the letter under the
                // finger and consumes the touch; other cases pass it on.
                View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (PrefsManager.letterbarOnExp && !PrefsManager.letterbarToRight && listView instanceof ThemeAwareView) {
                            if (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME && listView != null && ((ThemeAwareView) listView).getScroller() != null) {
                                String letter = ((ThemeAwareView) listView).getScroller().getSectionForOffset(PrefsManager.letterbarToRight ? event.getY() : event.getX());
                                scheduleSortByName(letter);
                                return true;
                            }
                            return false;
                        } else
                            return false;
                    }
                };

                if (rootView.findViewById(R.id.horizontalScroller) != null) {
                    rootView.findViewById(R.id.horizontalScroller).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.horizontalScroller).setOnTouchListener(onTouchListener);
                } else {
                    // Without the bar view, the list bottom gets 48 dp, times 1.4 for the large
                    // grid, plus iconSize: at dpScale 3 and iconSize 100 that is 144 + 100 = 244
                    // px, or 201 + 100 = 301 px for the large grid.
                    listView.setPadding(
                            iMarginDp,
                            0,
                            iMarginDp,
                            (int) ((withLarge && "LARGE".equals(listView.getTag()) ? 1.4 : 1) * (48 * dpScale)) + iconSize);


                    // The buttons rise by the same 48 dp.
                    marginPar.bottomMargin = marginPar.bottomMargin + (48 * dpScale);
                    marginParCancel.bottomMargin = marginParCancel.bottomMargin + (48 * dpScale);
                }
            }
            listView.invalidateViews();
        } else {

            // No letter bar: equal side margins and iconSize as bottom padding.
            listView.setPadding(iMarginDp, 0, iMarginDp, iconSize);
            listView.invalidateViews();

        }

        (rootView.findViewById(R.id.fab_search)).setLayoutParams(marginPar);
        (rootView.findViewById(R.id.fab_cancel_search)).setLayoutParams(marginParCancel);

        rootView.findViewById(R.id.fab_search).setAlpha(0.7f);
        rootView.findViewById(R.id.fab_cancel_search).setAlpha(0.7f);
    }

    /**
     * Fills the circular menu for one app, creating the menu on first use; null means the
     * installed-app layout.
     */
    protected void setupCircleMenuItems(InstalledAppInfo selectedApplication) {
        if (circleMenu == null)
            circleMenu = createCircularMenu();

        circleMenu.clearItems();

        if (selectedApplication == null || !selectedApplication.isUninstalled()) {
            // The first view is the centre image; each other item carries its action id. Tag mode
            // passes null for sort and tag.
            circleMenu.addItems(
                    createRotatedImageView(R.mipmap.ic_launcher, 0),
                    createMenuItem(R.drawable.ic_more_horiz_white_48dp, getString(R.string.more), 6),
                    createMenuItem(R.drawable.ic_info_outline_white_48dp, getString(R.string.app_details), 1),
                    createMenuItem(R.drawable.ic_adb_white_48dp, getString(R.string.show_app_info), 2),
                    createMenuItem(R.drawable.ic_favorite_white_48dp, getString(R.string.toggle_favourite), 4),
                    createMenuItem(R.drawable.ic_delete_white_48dp, getString(R.string.uninstall_app), 5),
                    createMenuItem(R.drawable.ic_shop_white_48dp, getString(R.string.app_store), 7),
                    hideSort ?
                            null :
                            createMenuItem(R.drawable.ic_sort_white_36dp, getString(R.string.sort), 10),
                    hideSort ?
                            null :
                            createMenuItem(R.drawable.ic_label_white_36dp, getString(R.string.choose_tag), 11));

        } else {
            circleMenu.addItems(
                    createRotatedImageView(R.mipmap.ic_launcher, 0),
                    createMenuItem(R.drawable.ic_more_horiz_white_48dp, getString(R.string.more), 6),
                    createMenuItem(R.drawable.ic_info_outline_white_48dp, getString(R.string.app_details), 1),
                    createMenuItem(R.drawable.ic_shop_white_48dp, getString(R.string.app_store), 7));

            try {
                if (ApkManagerUtils.isApkManagerAvailable() && selectedApplication.hasBackup()) {
                    // Restore and delete are added as views after the other items, only with the
                    // APK manager and a backup.
                    circleMenu.addView(createMenuItem(R.drawable.ic_restore_white_48dp, getString(R.string.restore), 20));
                    circleMenu.addView(createMenuItem(R.drawable.ic_delete_forever_white_36dp, getString(R.string.delete_apk), 21));
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in setupCircleMenuItems", e);
            }
        }
    }

    /**
     * Back from details: restores the grid's column count, clears the checks and reopens the
     * keyboard if it was up before.
     */
    public void onReturnToList() {
        if (listView != null && listView instanceof GridView) {
            ((GridView) listView).setNumColumns(selectedIndex);
            appAdapter.clearChecked();
        }

        detailApp = null;

        if (refreshPending && !keyboardVisible) {
            showKeyboard();
            refreshPending = false;
        }
    }

    /**
     * Swaps the activity title for the custom title view; onPause removes it again, so each resume
     * adds it back.
     */
    protected void setupToolbar() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Added only if no view with that id is already in the toolbar tree.
        if (topToolbar.getRootView().findViewById(R.id.fs_action_title_id) == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.fs_action_title_view, null);
            topToolbar.addView(view);
        }

        ((TextView)topToolbar.findViewById(R.id.action_bar_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A title tap resets the filters only when some filter is set; the clear icon
                // always resets.
                if (!SearchFilters.hasAnyFilter())
                    return;

                resetFilterMenu();
            }
        });

        topToolbar.findViewById(R.id.img_filter_applied_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFilterMenu();
            }
        });

        appsFoundText = (TextView) (topToolbar.findViewById(R.id.txtAppsFoundFS));
        ((TextView)(topToolbar.findViewById(R.id.action_bar_title))).setText(title);
        appsFoundText.setVisibility(View.VISIBLE);
        topToolbar.requestLayout();


        // Tag mode turns the navigation icon into a back arrow that runs the activity's back
        // handling.
        if (isSelectionMode() && mainActivity != null) {
            mainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            mainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null ) getActivity().onBackPressed();
                }
            });

            topToolbar.setNavigationIcon(R.drawable.icon_toolbar_back);
        } else {
            mainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
            topToolbar.setNavigationIcon(R.drawable.icon_nav_menu);
        }
    }

    //-------------------------------------------
    //region FOLDER_SEL_INTERFACE
    //-------------------------------------------



    @Override
    public boolean onTagsSelected(List appsList, InstalledAppInfo selectedApp) {
        // Assigns the chosen tags to the checked apps, or to the given app when one is passed.
        return assignAppsToTags(appsList, appAdapter.getCheckedIds(), selectedApp);
    }

    //-------------------------------------------
    //endregion
    //-------------------------------------------

    protected void applyZoom(final boolean iconForce) {
        // The zoom percent is iconSize, or the per-mode value with drawerUseNewZoom.
        int scale = iconSize;

        if (PrefsManager.drawerUseNewZoom) {
            if (PrefsManager.viewAs == PrefsManager.ViewMode.ICONS)
                scale = PrefsManager.drawerNewZoomIcons;
            else
                scale = PrefsManager.drawerNewZoomDetails;
        }

        if (listView != null && listView instanceof GridView && PrefsManager.viewAs == PrefsManager.ViewMode.ICONS) {
            Log.d(LogTags.TAG, "AppListFragment.applyZoom: " + scale + "->" + columnWidth + "/" + baseColumnWidth);
            // Integer math: base 90 at 120% gives 108; base 85 at 115% gives 9775/100 = 97,
            // truncated before Math.round.
            columnWidth = Math.round(baseColumnWidth * scale / 100);
            ((IndexableGridView) listView).setColumnWidth(columnWidth);
            listView.invalidate();
            if (appAdapter != null)
                appAdapter.setIconScale(scale);

            // The forced redraw is posted so it runs after the new width is laid out.
            if (iconForce) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.invalidateViews();
                    }
                });
            }
        } else if (listView != null) {
            listView.invalidate();
            if (appAdapter != null)
                appAdapter.setIconScale(scale);
            listView.invalidateViews();
        }

        // The folder bar is resized too, forced only without per-mode zoom, then the tag panel is
        // refreshed.
        updateItemSize(!PrefsManager.drawerUseNewZoom);
        closeTagsFilter();
    }

    protected void applyZoomDefault() {
        applyZoom(false);
    }

    /**
     * Passes sizes to the tag panel: the scaled icon and text sizes with per-mode zoom, iconSize
     * otherwise.
     */
    protected void applyZoomToAdapter(TagsFilterFragment frag) {
        if (appAdapter != null && PrefsManager.drawerUseNewZoom) {
            frag.setColumnWidth(appAdapter.getAppliedIconScale());
            frag.setColumnHeight(appAdapter.getAppliedTextScale());
        } else {
            frag.setColumnWidth(iconSize);
        }
    }

    /**
     * Requeries in place; while the circular menu is visible the refresh is deferred to
     * onDetailClosed through pendingRefresh.
     */
    public void onAppScraped() {
        if ((circleMenu != null) && (circleMenu.isShown()))  {
            pendingRefresh = true;
        } else  {
            refreshAppList(true);
        }
    }

    /**
     * Hands the cursor to onFinishedReading on the UI thread, only while attached.
     */
    @Override
    public void onCursorLoaded(final Cursor cursor, final boolean clearResult) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFinishedReading(cursor, clearResult);
                }
            });
        }
    }

    /**
     * Re-enables scrolling and runs a deferred requery.
     */
    public void onDetailClosed() {
        if (appBar != null) {
            appBar.setEnabled(true);
        }
        ViewCompat.setNestedScrollingEnabled(listView, true);
        if (pendingRefresh) {
            pendingRefresh = false;
            refreshAppList(true);
        }
    }

    /**
     * Moves the spinner; when the top toolbar is GONE the sort is also applied directly.
     */
    protected void restoreSortSelection(int sortBySaved) {
        if (sortSpinner != null) {
            sortSpinner.setSelection(sortBySaved);
        }

        if (topToolbar != null && topToolbar.getVisibility() == View.GONE)
            applySortBy(sortBySaved);
    }

    /**
     * Fills the sort spinner and shows the current order; each selection goes to applySortBy.
     */
    protected void setupSortSpinner() {
        ArrayAdapter<?> ad = new SortCriteriaAdapter(topToolbar.getContext(), R.layout.fs_custom_spinner_sort, true);
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(ad);
        sortSpinner.setSelection(PrefsManager.getFolderCriteriaIndex(app, SearchFilters.currentSortOrder));

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View v, int position, long id) {
                applySortBy(position);
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    /**
     * Applies a spinner position as the sort order, saves it, and reloads when the order changed.
     */
    protected void applySortBy(int sortBy) {
        Log.d(LogTags.TAG, String.format("FragAppsList.applySortbyInternal: applied"));
        // Skipped while the activity finishes or the fragment is detached.
        if ((getActivity() != null && getActivity().isFinishing()) || !isAdded()) {
            Log.d(LogTags.TAG, "FragAppsList.onItemSelected: isFinishing -> skipped");
            return;
        }

        SearchFilters.SortOrder oldOrder = SearchFilters.currentSortOrder;
        SearchFilters.SortOrder newOrder = PrefsManager.sortOrderFromPosition(app, sortBy);
        SearchFilters.currentSortOrder = newOrder;
        if (searchFilters != null) {
            searchFilters.sortOrder = newOrder;
        }
        PrefsManager.saveSortOrder(app, SearchFilters.currentSortOrder);

        // The letter scroller works only for non-name sorts with letterbarOnExp; otherwise it is
        // disabled.
        if (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME && PrefsManager.letterbarOnExp && (listView instanceof ThemeAwareView)) {
            if (((ThemeAwareView) listView).getScroller() != null) {
                ((ThemeAwareView) listView).getScroller().setScrollEnabled(true);
            }
        } else if (listView instanceof ThemeAwareView && ((ThemeAwareView) listView).getScroller() != null) {
            ((ThemeAwareView) listView).getScroller().setScrollEnabled(false);
        }

        // A usage-based sort without usage access shows the access hint.
        if (SearchFilters.usesUsageSort() && !PermissionHelper.hasUsageStatsPermission(getContext())) {
            showAccessibilityHint();
        }

        // Enum compareTo is 0 only for the same constant, so the rest runs only on a real change.
        if (SearchFilters.currentSortOrder.compareTo(oldOrder) != 0) {
            Log.d(LogTags.TAG, String.format("FragAppsList.applySortbyInternal: applied"));

            // Switching to or from name order changes the letter bar, so buttons and padding are
            // laid out again.
            if (SearchFilters.currentSortOrder == SearchFilters.SortOrder.NAME || oldOrder == SearchFilters.SortOrder.NAME) {
                layoutFloatingButtons();
            }

            lastListPosition.reset();

            // Without usage access the host asks for it, or for size sorts shows its permission
            // dialog, instead of reloading.
            if (SearchFilters.usesUsageSort() && !PermissionHelper.hasUsageStatsPermission(getContext())) {
                mainActivity.requestUsageAccess();
            } else {
                if (SearchFilters.isSizeSortSupported(getActivity(), SearchFilters.currentSortOrder) && !PermissionHelper.hasUsageStatsPermission(getContext())) {
                    mainActivity.showUsageStatsPermissionDialog();
                } else
                    clearSelection();
            }
        }
    }

    /**
     * Icon and label sizes for the favourites bar, shrunk to 80% with small icons.
     */
    protected void updateItemSize(boolean iconForce) {
        int scale = iconSize;
        int tSize;

        if (PrefsManager.drawerUseNewZoom) {
            if (PrefsManager.viewAs == PrefsManager.ViewMode.ICONS)
                scale = PrefsManager.drawerNewZoomIcons;
            else
                scale = PrefsManager.drawerNewZoomDetails;
        }

        float f = PrefsManager.favoritesTopbarSmallIcons ? 0.8f : 1.0f;
        // The compound assignment truncates: 100 becomes 80, 115 becomes 92.
        scale *= f;

        // without per-mode zoom the text size follows the already scaled icon size
        if (PrefsManager.drawerUseNewZoom) {
            if (PrefsManager.viewAs == PrefsManager.ViewMode.ICONS)
                tSize = PrefsManager.drawerNewZoomLabels;
            else
                tSize = PrefsManager.drawerNewZoomLabelsDetails;
            tSize *= f;
        } else
            tSize = scale;

        // Only a shown folder bar is resized; forced calls resize now, others through a post on
        // the list.
        if (folderContainer != null && folderContainer.isShown()) {
            if (iconForce) {
                folderContainer.applyZoom(scale, tSize);
            } else {
                final int size = scale;
                final int tsize = tSize;
                listView.post(() -> {
                    updateFolderLayout(size, tsize);
                });
            }
        }
    }

    protected void layoutFloatingKeyboard(FloatingKeyboard floatingKb) {
        // Posted so the keyboard has been measured before its height pads the list.
        floatingKb.post(() -> {
            adjustListPadding(floatingKb);
        });
    }

    protected void showAppDetails(InstalledAppInfo app) {
        // Remembers whether the keyboard was up, so onReturnToList can bring it back.
        refreshPending = keyboardVisible;
        if (!PrefsManager.keepSearchFocus && searchBox != null)
            searchBox.clearFocus();
        // Hides the keyboard but keeps the search box and its text.
        hideSoftKeyboard(false);
        UsageCounter.incrementUsage(getActivity(), "app_details");

        if (app != null) {
            detailApp = app;

            try {

                // The layout decides the presentation: a side placeholder for the fragment or
                // popup, otherwise a detail frame for the panel; with neither, nothing is shown.
                if (rootView.findViewById(R.id.appDetailPlaceholderContainer) != null) {
                    showAppDetailFragment(app);
                } else if (rootView.findViewById(R.id.detail_content_frame) != null) {
                    showAppDetailPanel(app);
                }

                UsageCounter.incrementUsage(getActivity(), "app_details");
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in showAppDetails", ex);
                Toast.makeText(this.app, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(this.app, "App not found...", Toast.LENGTH_SHORT).show();
    }

    protected void showAppDetailPanel(final InstalledAppInfo app) {
        // Saves the list position, shows both bars and replaces the placeholder with a back-stack
        // detail fragment tagged APP_DETAIL_FRAGMENT, which back handling looks up.
        saveLastListPosition();
        setBottomBarVisible(true);
        AppDetailFragment mContent = AppDetailFragment.newInstance(app, null, false, themeAttributes);
        getFragmentManager().beginTransaction().addToBackStack(null).replace(getDetailPlaceholderId(), mContent, "APP_DETAIL_FRAGMENT").commitAllowingStateLoss();
    }

    protected void showAppDetailFragment(final InstalledAppInfo appInfo) {
        // Popup mode: any previous detail dialog is removed and a new one shown on the back stack.
        if (PrefsManager.detailsAsPopup) {
            if (listView instanceof GridView && selectedIndex == -1) {
                selectedIndex = ((GridView)listView).getNumColumns();
                Log.d(LogTags.TAG, "FragAppsList.onViewCreated: NUMCOLS = " + selectedIndex);
            }

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("app_detail_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            AppDetailFragment newFragment = AppDetailFragment.newInstance(appInfo, this, PrefsManager.detailsAsPopup, themeAttributes);
            newFragment.setShowsDialog(true);
            newFragment.show(ft, "app_detail_dialog");
        } else {
            final View frag_placeholder;

            frag_placeholder = rootView.findViewById(R.id.appDetailPlaceholderContainer);

            ViewGroup.LayoutParams layoutParams = frag_placeholder.getLayoutParams();
            // Side mode: the placeholder gets a width of 380 dp.
            layoutParams.width = AppDbUtils.dpToPx(getActivity(), 380);
            rootView.findViewById(R.id.appDetailPlaceholderContainer).setLayoutParams(layoutParams);

            // The grid's column count is stored once so onReturnToList can restore it.
            if (listView instanceof GridView && selectedIndex == -1) {
                selectedIndex = ((GridView)listView).getNumColumns();
                Log.d(LogTags.TAG, "FragAppsList.onViewCreated: NUMCOLS = " + selectedIndex);
            }

            if (listView instanceof GridView) {
                Log.d(LogTags.TAG, "FragAppsList.showAppDetails getWidth() : " + AppDbUtils.pxToDp(getActivity(), listView.getWidth()));
                saveLastListPosition();
                // Detail view shrinks to one column; icon view keeps the 85 dp columns that fit,
                // e.g. 2560 px wide at density 2 gives (2560 - 760) / 170 = 10.
                if (PrefsManager.viewAs == PrefsManager.ViewMode.DETAIL) {
                    AppDbUtils.pxToDp(getActivity(), listView.getWidth());
                    ((GridView)listView).setNumColumns(1);
                } else {
                    // columns that still fit beside the details panel
                    ((GridView) listView).setNumColumns(
                            (listView.getWidth() - AppDbUtils.dpToPx(getActivity(), 380)) / AppDbUtils.dpToPx(getActivity(), 85));
                }
            }

            Fragment fragById = getFragmentManager().findFragmentByTag("APP_DETAIL_FRAGMENT");

            // An existing detail fragment is updated in place rather than stacked again.
            if (fragById != null) {
                ((AppDetailFragment)fragById).setAppInfo(appInfo);
            } else
                getFragmentManager().beginTransaction().addToBackStack(null).replace(getDetailPlaceholderId(),
                    AppDetailFragment.newInstance(appInfo, this, false, themeAttributes), "APP_DETAIL_FRAGMENT").commitAllowingStateLoss();
        }
    }

    /**
     * Handles the multi-select menu items on the checked ids; returns true when handled.
     */
    protected boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.FS_top_nav_action_favourite:
                // Favourite, toggle gender, reset icons and hide map to the host's
                // toggleFavorites, toggleGames, resetIcons and toggleHidden.
                confirmAppsList(appAdapter.getCheckedIds());
                return true;
            case R.id.FS_top_nav_action_more_toggle_gender:
                checkAppsList(appAdapter.getCheckedIds());
                return true;
            case R.id.FS_top_nav_action_more_reset_icons:
                moveAppsList(appAdapter.getCheckedIds());
                return true;
            case R.id.FS_top_nav_action_more_add_to_folder:
                showAddToFolderDialog();
                return true;
            case R.id.FS_top_nav_action_more_select_all:
                appAdapter.checkAll();
                listView.invalidateViews();
                updateSelectedAppsCount();
                return true;
            case R.id.FS_top_nav_action_more_select_none:
                appAdapter.clearChecked();
                listView.invalidateViews();
                updateSelectedAppsCount();
                return true;
            case R.id.FS_top_nav_action_more_hide:
                openAppsList(appAdapter.getCheckedIds());
                return true;
            case R.id.FS_top_nav_action_more_assign_a_new_tag:
                showAssignTagDialog(true);
                return true;
            case R.id.FS_top_nav_action_more_remove_tag:
                openAppsListByName(SearchFilters.currentTagFilter, appAdapter.getCheckedIds());
                return true;
            case R.id.FS_top_nav_action_more_blacklist_app:
                blacklistApps(appAdapter.getCheckedIds());
                return true;
            case R.id.FS_top_nav_action_more_export_apk:
                exportApks(appAdapter.getCheckedIds());
                return true;
            case R.id.FS_top_nav_action_more_shortcut:
                // Shortcuts: when pinning is not supported, a warning ends the case; with several
                // apps a warning shows but shortcuts are still requested. This case breaks out, so
                // false is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !getContext().getSystemService(ShortcutManager.class).isRequestPinShortcutSupported()) {
                    NotificationHelper.showWarningMessage(getContext(), null, R.string.cannot_create_shortcut);
                    return true;
                } else if (AppUtils.isOreoOrLater()) {
                    if (appAdapter.getCheckedIds().size() > 1) {
                        NotificationHelper.showWarningMessage(getContext(), null, R.string.cannot_create_batch_shortcut);
                    }
                }
                createShortcuts(appAdapter.getCheckedIds());
                break;
            case R.id.FS_top_nav_action_more_disable:
                disableApps(appAdapter.getCheckedIds());
                return true;
            case R.id.FS_app_detail_market_samsung:
                // Each market item passes its own origin code to setInstallerMarket.
                setInstallerMarket(3, appAdapter.getCheckedIds());
                return true;
            case R.id.FS_app_detail_market_google:
                setInstallerMarket(1, appAdapter.getCheckedIds());
                return true;
            case R.id.FS_app_detail_market_amazon:
                setInstallerMarket(2, appAdapter.getCheckedIds());
                return true;
            case R.id.FS_app_detail_market_unknown:
                setInstallerMarket(-1, appAdapter.getCheckedIds());
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Shows both bars unless drawerHideToolbars; false also saves LAST_MODE_BOTTOM_TB_DRAWER as
     * true, the reverse of hideBottomToolbars.
     */
    protected void setBottomBarVisible(boolean display) {
        if (!PrefsManager.drawerHideToolbars) {
            bottomToolbar.setVisibility(View.VISIBLE);
            topToolbar.setVisibility(View.VISIBLE);
        }

        if (!display)
            PrefsManager.savePref(getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", true);
    }

    protected void showCenteredProgressBar() {
        Log.v(LogTags.TAG, String.format("FragAppsList.showCenteredProgressBar: %s", progressBar != null));

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the installer's URI when known, otherwise a market details URI built from the package
     * name.
     */
    protected void showAppStoreDetails(InstalledAppInfo app) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);

        if (app.getInstallerUri() == null)
            marketIntent.setData(Uri.parse("market://details?id=" + app.getPackageName()));
        else
            marketIntent.setData(Uri.parse(app.getInstallerUri()));

        try {
            // For dual apps the intent gets the extra user; any failure ends in a toast.
            if (app.isDualApp())
                AppListManager.addExtraUser(getActivity(), marketIntent, app);
            startActivity(marketIntent);
        } catch (Exception ex) {
            Toast.makeText(this.app, "Unable to view App Store info", Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in showAppstoreDetails", ex);
        }
    }

    /**
     * This and the following batch actions pass the ids to the host with true, a wrapper of the
     * current action mode, and this fragment as callback.
     */
    protected void blacklistApps(List<Long> appListId) {
        mainActivity.confirmBlacklist(appListId, true,
                new SupportActionModeWrapper(actionMode), this);
    }

    public void updateFolderVisibility() {
        if (folderContainer == null)
            return;

        if (PrefsManager.useFavoritesTopbar && !PrefsManager.hideFavoritesFolder) {
            folderContainer.setVisibility(View.VISIBLE);
        } else {
            folderContainer.setVisibility(View.GONE);
        }

        folderContainer.setShowLabels(PrefsManager.favoritesTopbarLabels);
    }

    /**
     * A non-cancelable chooser limited to user, favourites and tag folders; the pick arrives in
     * onFolderPicked.
     */
    protected void showAddToFolderDialog() {
        JustInstalledApplication.trackPageView("/AppListFragment.ChooseFolder");
        if (isAdded() && getContext() != null) {
            FolderChooserDialog folderChooser = new FolderChooserDialog(getContext(), themeAttributes, this, null);
            folderChooser.setTitleAndHint(getContext().getString(R.string.choose_folder), "");
            folderChooser.setCancelable(false);
            folderChooser.setFolderTypes(new Folders.FOLDER_TYPE[] {
                    Folders.FOLDER_TYPE.USER_FOLDER,
                    Folders.FOLDER_TYPE.FAVOURITES,
                    Folders.FOLDER_TYPE.TAG });
            folderChooser.show();
        }
    }

    protected void createShortcuts(List<Long> appListId) {
        mainActivity.createShortcuts(appListId, true,
                new SupportActionModeWrapper(actionMode), this);
    }

    protected void showTagsDialog() {
        showAssignTagDialog(false);
    }

    protected void disableApps(List<Long> applistIds) {
        mainActivity.setSystemAppsEnabled(applistIds, true,
                new SupportActionModeWrapper(actionMode), this);
    }

    protected void showAssignTagDialog(boolean multiselect) {
        // The dialog is kept in appListAdapter so an icon picked in another activity can reach it.
        appListAdapter = new EditTagDialog(getContext(), themeAttributes, this);
        appListAdapter.showEditTagDialog(null, multiselect);
    }

    protected void exportApks(List<Long> appListId) {
        mainActivity.runActionWithPermission(appListId, true,
                new SupportActionModeWrapper(actionMode), this);
    }

    protected void setInstallerMarket(int market, List<Long> appListId) {
        mainActivity.setOriginCodeForApps(market, appListId, true,
                new SupportActionModeWrapper(actionMode), this);
    }

    protected boolean addAppsToFolder(Folders folder, List<Long> checkedIds) {
        return mainActivity.addAppsToFolder(folder,
                checkedIds,
                true,
                new SupportActionModeWrapper(actionMode), this);
    }

    protected boolean assignAppsToTags(List<Long> firstList, List<Long> secondList, InstalledAppInfo appInfo) {
        return mainActivity.assignAppsToTags(firstList, secondList, true,
                new SupportActionModeWrapper(actionMode), this, appInfo);
    }

    protected void showGenericError() {
        Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReset() {
        Log.d(LogTags.TAG, String.format("FragAppsList.onAppPickedDismissed: "));
        clearSelection();
    }

    /**
     * Finds the row under a long press and opens the power menu, the circular menu or the action
     * mode.
     */
    protected void handleLongPress(MotionEvent e) {
        int slop[] = new int[2];
        listView.getLocationOnScreen(slop);
        // x is already list-relative; raw y minus the list's screen top makes y list-relative too,
        // e.g. raw 900 with the list at 300 gives 600.
        int listIdx = listView.pointToPosition((int) e.getX(), (int) e.getRawY() - slop[1]);
        Log.d(LogTags.TAG, String.format("FragAppsList.onLongPress: gesturedetector pos=%d", listIdx));

        // Outside any row the position is negative and nothing happens.
        if (listIdx < 0)
            return;

        firstVisiblePosition = listView.getFirstVisiblePosition();

        // Picking mode, or neither menu enabled, starts multi-select instead.
        if ((PrefsManager.drawerUseSpeedDial || PrefsManager.powerMenuEnabled) && !isMainActivityAttached()) {
            selectedApp = new InstalledAppInfo((Cursor) appAdapter.getItem(listIdx));

            // The power menu wins when enabled and the adapter is not already selecting; otherwise
            // a closed circular menu is rebuilt for the app and opened at the touch.
            if (!isMainActivityAttached() && PrefsManager.powerMenuEnabled
                    && selectedApp != null && !appAdapter.isSelectionMode()) {
                showAppMenuAt(selectedApp, e);
            } else if (!isMainActivityAttached() && PrefsManager.drawerUseSpeedDial && circleMenu != null
                    && !circleMenu.isOpened()) {
                if (selectedApp != null) {
                    setupCircleMenuItems(selectedApp);
                    circleMenu.setCenterCircleViewBitmap(selectedApp.getCachedAppIcon());
                    circleMenu.openAt(e.getRawX(), e.getRawY());
                }
            }
        } else {
            startMultiSelect();
        }
    }

    /**
     * Binds a finished load and restores its surroundings: progress, zoom, fast scroll, toolbars
     * and list position.
     */
    public void onFinishedReading(Cursor data, boolean append) {
        // A null cursor leaves the stored count unchanged.
        if (data != null)
            SearchFilters.currentViewIndex = data.getCount();
        Log.d(LogTags.TAG, "FragAppsList.onFinishedReading " + SearchFilters.currentViewIndex );
        hideProgressBar();
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        bindCursor(data);
        // A name or text search with exactly one result launches it when launchOnSingleResult is
        // on.
        if (PrefsManager.launchOnSingleResult && data.getCount() == 1 && SearchFilters.hasNameOrText()) {
            launchFirstApp();
        }
        closeTagsFilter();
        if (listView != null) {
            applyZoomDefault();
        }
        if (listView != null && (PrefsManager.useFloatingKeyboard || (!keyboardVisible))) {
            setFastScroll(true);
        }
        updateToolbarsInfos();
        restoreLastListPosition();
        // After a letter tap, jumps to that letter's section in the name-sorted list, then clears
        // it.
        if (listView != null && PrefsManager.letterbarOnExp && (pendingSortName != null) && (listView instanceof ThemeAwareView) ) {
            if ((((ThemeAwareView) listView).getScroller() != null))  {
                listView.setSelection(((ThemeAwareView) listView).getScroller().getSectionPosition(pendingSortName));
            }
            pendingSortName = null;
        }
    }

    protected void openAppsList(List<InstalledAppInfo> checked) {
        mainActivity.toggleHidden(checked, true, new SupportActionModeWrapper(actionMode), this);
    }

    public void onItemClick3(AdapterView<?> parent, View view,
                            int position, long id) {
        Log.d(LogTags.TAG, String.format("FragAppsList.onItemClick: %d", position));
        // Clicks are ignored while the circular menu shows with hideToolbarOnClick, and undo a
        // folder sort in progress.
        if (circleMenu != null && PrefsManager.hideToolbarOnClick && circleMenu.isShown()) {
            return;
        }
        if ((folderContainer != null) && folderContainer.isSortMode()) {
            folderContainer.undoSort();
            return;
        }
        // Picking mode turns taps into selection.
        if (isMainActivityAttached()&&(appAdapter != null)&& !appAdapter.isSelectionMode()) {
            startMultiSelect();
        }

        firstVisiblePosition = listView.getFirstVisiblePosition();
        try {
            // The row becomes an InstalledAppInfo; any failure below is tracked and logged.
            InstalledAppInfo app = new InstalledAppInfo((Cursor) parent.getItemAtPosition(position));
            if (appAdapter.isSelectionMode()) {
                appAdapter.toggleItemChecked(id, view);
                // The info button keeps its place but hides unless exactly one app is checked.
                if (!isMainActivityAttached() && (appAdapter.getCheckedIds().size() != 1) && (actionMode != null)) {
                    MenuItemCompat.getActionView(actionMode.getMenu().findItem(R.id.FS_top_nav_action_multisel)).findViewById(R.id.toolbar_act_info).setVisibility(View.INVISIBLE);
                } else if (!isMainActivityAttached() && (actionMode != null)) {
                    MenuItemCompat.getActionView(actionMode.getMenu().findItem(R.id.FS_top_nav_action_multisel)).findViewById(R.id.toolbar_act_info).setVisibility(View.VISIBLE);
                }
                updateSelectedAppsCount();
            } else if (view.getId() == R.id.layoutImgMore)    {
                if (!PrefsManager.moreMenuInline) {
                    saveLastListPosition();
                    appAdapter.clearChecked();
                    appAdapter.toggleItemChecked(id, view);
                    updateSelectedAppsCount();
                    listView.setSelection(position);
                    listView.invalidateViews();
                }
                showAppDetails(app);
            } else {
                saveLastListPosition();
                // Uninstalled apps open details instead of launching.
                if (app.isUninstalled()) {
                    showAppDetails(app);
                } else {
                    // A pending letter-bar sort is put back before launching.
                    if (PrefsManager.letterbarOnExp && (pendingFilters != null) && (pendingFilters != SearchFilters.SortOrder.NAME)) {
                        applyPendingFilters();
                    }
                    AppSettings.launchApp(getActivity(), app);
                    // clearSearchAfterRun resets the filters and this load's snapshot, and marks a
                    // reload for the next resume.
                    if (PrefsManager.clearSearchAfterRun) {
                        SearchFilters.resetAll();
                        currentFilters.clearNameAndTag();
                        needsRefresh = true;
                    }
                    if (PrefsManager.closeDrawerAfterRun) {
                        mainActivity.moveTaskToBack(true);
                    }
                }
            }
        } catch (Exception e){
            JustInstalledApplication.trackPageView("/Error in adapter");
            Log.e(LogTags.TAG, "Error in onItemClick", e);
        }
    }

    /**
     * A cancelled read only hides the progress views, on the UI thread.
     */
    @Override
    public void onReadCancelled() {
        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadAppList();
                }
            });
    }

    protected void openAppsListByName(String tag, List<InstalledAppInfo> checked) {
        mainActivity.confirmRemoveTag(tag, checked, true, new SupportActionModeWrapper(actionMode), this);
    }

    /**
     * Intermediate result: rebinds the cursor and shows progress; the args are label, progress and
     * max, the last two parsed as integers, e.g. "Loading", "40", "120".
     */
    public void onProgressUpdate2(Cursor data, String... progress) {
        bindCursor(data);
        progressText.setText(progress[0]);
        loadingBar.setProgress(Integer.parseInt(progress[1]));
        loadingBar.setMax(Integer.parseInt(progress[2]));
        appAdapter.notifyDataSetChanged();
        if( appAdapter.getCursor() != null )  {
            SearchFilters.currentViewIndex = appAdapter.getCursor().getCount();
            Log.v(LogTags.TAG, "onProgressUpdate " + SearchFilters.currentViewIndex);
            updateToolbarsInfos();
        }
    }

    @Override
    public void onStarted() {
        actionInProgress = true;
    }

    protected void moveAppsList(List<InstalledAppInfo> checked) {
        mainActivity.resetIcons(checked, true, new SupportActionModeWrapper(actionMode), this);
    }

    public void reloadAppList() {
        hideProgressBar();
    }

    /**
     * Shows the progress row without its bar or text; the centered spinner follows after 10 ms
     * with shortProgressDelay, 600 ms otherwise, if dbLoading, appListLoading or
     * shortProgressDelay is set at that time.
     */
    protected void showLoadingIndicator() {
        rootView.findViewById(R.id.currentProgressLayoutFS).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progressCurrentProgressFS).setVisibility(View.GONE);
        rootView.findViewById(R.id.txtCurrentProgressFS).setVisibility(View.GONE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PrefsManager.dbLoading ||
                        PrefsManager.shortProgressDelay ||
                        PrefsManager.appListLoading) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    Log.d(LogTags.TAG, "progressBarShowed: " );
                }
            }
        }, PrefsManager.shortProgressDelay ? 10 : 600);
    }

    /**
     * An action that needs a refresh saves the position, reloads, clears the checks and recounts.
     */
    @Override
    public void onFinished(boolean refreshRequired, boolean success) {
        actionInProgress = false;
        if (refreshRequired) {
            saveLastListPosition();
            clearSelection();
            appAdapter.clearChecked();
            updateSelectedAppsCount();
        }
    }

    public void hideAppsList(List<InstalledAppInfo> checked) {
        mainActivity.exportMarketLinks(checked, true, new SupportActionModeWrapper(actionMode), this);
    }

    /**
     * Rebuilds the section index and shows the loading row; fast scroll is turned off for non-name
     * sorts unless keepScrollPosition.
     */
    public void refreshOnResume() {
        if (listView != null && (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME))  {
            if (!PrefsManager.keepScrollPosition)
                setFastScroll(false);
        }
        if (appAdapter != null) {
            appAdapter.rebuildSectionIndexer();
            if ((SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME)) {
                if (!PrefsManager.keepScrollPosition)
                    setFastScroll(false);
            }
            if (!PrefsManager.shortProgressDelay)
                showLoadingIndicator();
        }
    }

    protected void showKeyboard() {
        showSoftKeyboard(false);
    }

    protected boolean confirmAppsList(List<InstalledAppInfo> checked) {
        return mainActivity.toggleFavorites(checked, true, new SupportActionModeWrapper(actionMode), this);
    }

    /**
     * Assigns one tag to the checked apps through onTagsSelected.
     */
    public boolean filterByTag(PersonalTags tag) {
        ArrayList<PersonalTags> tags = new ArrayList<>();
        tags.add(tag);
        return onTagsSelected(tags, null);
    }

    /**
     * Shows the floating keyboard or the system one for search; a forced call only focuses the box
     * and does not mark the keyboard visible.
     */
    protected void showSoftKeyboard(boolean force) {
        Log.d(LogTags.TAG, String.format("FragAppsList.showSoftKeyboard: skip=%s, keyboardVisible = %s", force, keyboardVisible));
        if ((rootView != null) && (rootView.findViewById(R.id.imgToolbarShowKeyboard) != null))  {
            rootView.findViewById(R.id.imgToolbarShowKeyboard).setVisibility(View.GONE);
        }

        // Already up: nothing more to do.
        if (keyboardVisible)  {
            return;
        }

        focusSearchBox(false);
        FloatingKeyboard floatingKb = mainActivity.getFloatingKeyboard();

        // Floating keyboard: the text box goes transparent, the keyboard shows with the current
        // query, and for lists stacked from the bottom the padding is saved before the keyboard
        // pads the list.
        if (!force && PrefsManager.useFloatingKeyboard && (floatingKb != null)) {
            floatingKb.setListener(createKeyboardListener());
            searchBox.setAlpha(0);
            floatingKb.show2();
            updateKeyboardText();
            if (PrefsManager.drawerStackFromBottom) {
                bottomPadding = listView.getPaddingBottom();
                layoutFloatingKeyboard(floatingKb);
            }
        } else if (!isSelectionMode() && !force) {
            if (PrefsManager.hideFolderOnKeyboard
                    && PrefsManager.folderHidden
                    && folderContainer != null) {
                folderContainer.setVisibility(View.GONE);
            }

            if (PrefsManager.drawerStackFromBottom) {
                // Bottom-stacked lists keep scrolling to the end as results change.
                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
            mainActivity.applyNavigationBarColor();

            setFastScroll(false);
            // keyboardSuggestions selects plain text input; otherwise the visible-password
            // variation is used.
            if (PrefsManager.keyboardSuggestions) {
                searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                searchBox.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            searchBox.postDelayed(this::showSearchKeyboard, 100);
        }
        if (!force)  {
            keyboardVisible = true;
        }
    }

    protected boolean checkAppsList(List<InstalledAppInfo> checked) {
        return mainActivity.toggleGames(checked, true, new SupportActionModeWrapper(actionMode), this);
    }

    /**
     * Reloads the list with the current filters; readAppList only logs the false flag.
     */
    public void clearSelection() {
        readAppList(false);
    }

    /**
     * Shows the accessibility-off icon for 10 s; tapping it resets the sidebar and hides the icon.
     */
    public void showAccessibilityHint() {
        if ((rootView != null) && (rootView.findViewById(R.id.imgToolbarAccessibilityServiceOff) != null)) {
            rootView.findViewById(R.id.imgToolbarAccessibilityServiceOff).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.imgToolbarAccessibilityServiceOff).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.resetSidebar();
                    rootView.findViewById(R.id.imgToolbarAccessibilityServiceOff).setVisibility(View.GONE);
                }
            });

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((rootView != null) && (rootView.findViewById(R.id.imgToolbarAccessibilityServiceOff) != null)) {
                        rootView.findViewById(R.id.imgToolbarAccessibilityServiceOff).setVisibility(View.GONE);
                    }
                }
            }, 10000);
        }
    }

    /**
     * Resets the base column widths from resources for the icon grid, or to 70 otherwise; iconSize
     * follows the per-mode zoom when enabled.
     */
    protected void updateIconSizes() {
        if (!isAdded()) return;
        if (PrefsManager.drawerUseNewZoom)   {
            iconSize = (PrefsManager.viewAs == PrefsManager.ViewMode.ICONS) ? PrefsManager.drawerNewZoomIcons : PrefsManager.drawerNewZoomDetails;
        }
        if ((listView instanceof GridView) &&(PrefsManager.viewAs == PrefsManager.ViewMode.ICONS))  {
            baseColumnWidth = columnWidth = (int) getResources().getDimension(R.dimen.app_list_icon_grid_width);
        } else {
            columnWidth = 70;
            baseColumnWidth = 70;
        }
    }

    /**
     * Welcome prompts, in order: search button, view switch, long press.
     */
    protected void showWelcome() {
        if (!isAdded()) return;
        int defaultColor = getResources().getColor(R.color.LighterGray3);
        int primaryColor = defaultColor;
        float hintIconRef = 20;
        try {
            // The focal radius is the small icon size, or 20 if that dimension can't be read.
            hintIconRef = getResources().getDimensionPixelSize(R.dimen.app_icon_size_small);
        } catch (Exception e) {

            Log.e(LogTags.TAG, "Error in showWelcome", e);
        }
        final float CACHED_ICON_SIZE = hintIconRef;
        TapTargetSequence sequence = new TapTargetSequence();
        Point p = AppDbUtils.getDisplaySize(getActivity());
        // The view prompt targets 1.3 header heights from the right edge, at header height: width
        // 1080 and header 160 give x 872, y 160.
        TapTargetPrompt zoomShowcase = new TapTargetPrompt.Builder(getActivity())
                .setTargetPosition(p.x - getResources().getDimensionPixelSize(R.dimen.nav_header_height) * 1.3f, getResources().getDimensionPixelSize(R.dimen.nav_header_height))
                .setIcon(R.drawable.icon_toolbar_viewgrid)
                .setBackgroundColor(primaryColor)
                .setTitleTextColor(Color.BLACK)
                .setDescriptionTextColor(Color.BLACK)
                .setTitleTypeface(Typeface.DEFAULT_BOLD)
                .setDescriptionTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                .setTitle(R.string.view)
                .setDescription(R.string.view_as_description)
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .create();

        // built but not added to the sequence
        TapTargetPrompt drawerShowcase = new TapTargetPrompt.Builder(getActivity())
                .setTargetPosition(p.x / 2.5f, p.y / 2.5f)
                .setFocalRadius(CACHED_ICON_SIZE)
                .setTextGravity(Gravity.CENTER)
                .setBackgroundColor(primaryColor)
                .setFocalColor(getResources().getColor(R.color.transp_grey))
                .setIconColor(Color.WHITE)
                .setIcon(R.drawable.gesture_pinch)
                .setTitleTypeface(Typeface.DEFAULT_BOLD)
                .setDescriptionTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                .setTitleTextColor(Color.BLACK)
                .setDescriptionTextColor(Color.BLACK)
                .setTitle(R.string.zoom)
                .setDescription(R.string.app_icons_zoomable)
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .create();

        TapTargetPrompt longPressShowcase = new TapTargetPrompt.Builder(getActivity())
                .setTargetPosition(p.x / 1.95f, p.y / 2.5f)
                .setFocalRadius(CACHED_ICON_SIZE)
                .setTextGravity(Gravity.CENTER)
                .setIcon(R.drawable.gesture_long_press)
                .setTitleTextColor(Color.BLACK)
                .setDescriptionTextColor(Color.BLACK)
                .setIconColor(Color.WHITE)
                .setFocalColor(getResources().getColor(R.color.transp_grey))
                .setBackgroundColor(primaryColor)
                .setTitleTypeface(Typeface.DEFAULT_BOLD)
                .setDescriptionTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                .setTitle(R.string.app_details)
                .setDescription(R.string.long_press_apps_descr)
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .create();

        TapTargetPrompt fabShowcase = new TapTargetPrompt.Builder(getActivity())
                .setTargetView(rootView.findViewById(R.id.fab_search))
                .setTitleTextColor(Color.BLACK)
                .setDescriptionTextColor(Color.BLACK)
                .setTitleTypeface(Typeface.DEFAULT_BOLD)
                .setDescriptionTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                .setTitle(R.string.floating_button)
                .setDescription(R.string.floating_button_descr)
                .setBackgroundColor(primaryColor)
                .setFocalColor(getResources().getColor(R.color.transp_grey))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .create();


        sequence.addPrompt(fabShowcase);
        sequence.addPrompt(zoomShowcase);
        sequence.addPrompt(longPressShowcase);
        sequence.show();

        // Marking it used stops onResume from posting it again.
        UsageCounter.markUsed(getActivity(), "DRAWER_NEW_WELCOME");
    }

    /**
     * Drops the adapter and marks a reload for both resume and detail close.
     */
    public void clearAppList() {
        Log.d(LogTags.TAG, String.format("FragAppsList.clearAppList: "));
        listView.setAdapter(null);
        needsRefresh= pendingRefresh = true;
    }

    /**
     * Starts the multi-select action mode; the callback below sets it up and tears it down.
     */
    protected void startMultiSelect() {
        if(app != null) {
            JustInstalledApplication.trackPageView("/AppListMultiSel");
        }
        ActionMode.Callback  actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu is not changed on prepare.
                return false;
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // In picking mode, Apply sends the checked ids to the host and ends the mode.
                if (isMainActivityAttached() && (item.getItemId() == R.id.FS_top_nav_action_multisel_apply)) {
                    sendSelectionEvent(appAdapter.getCheckedIds());
                    mode.finish();
                    return true;
                }
                return handleMenuItem(item);

            }

            // Search-query state saved when the mode starts and put back when it ends.
            boolean savedState;
            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Teardown: restores the top toolbar, clears the selection, re-enables fast
                // scroll, restores bottom navigation and search state, and closes the tag panel.
                actionModeActive = false;
                multiSelStarted = false;
                topToolbar.setVisibility(previousVisibility);
                appAdapter.setSelectionMode(false);
                appAdapter.clearChecked();
                setFastScroll(true);
                listView.invalidateViews();

                updateBottomNavigation();

                PrefsManager.restoreFilterState = savedState;
                if (isAdded())
                    updateToolbarButtons(savedState, true);
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                }
                Log.d(LogTags.TAG, "Action destroyed");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Setup: saves the toolbar visibility and list position, turns off fast scroll and
                // the search query flag, shows the top toolbar and switches the adapter and bottom
                // bar to selection.
                actionModeActive = true;
                previousVisibility = topToolbar.getVisibility();
                saveLastListPosition();
                setFastScroll(false);
                if (searchFilters != null) {
                    savedState = searchFilters.flagQ;
                    searchFilters.flagQ = false;
                    PrefsManager.restoreFilterState = false;
                } else {
                    savedState = false;
                }
                updateToolbarButtons(false, false);
                topToolbar.setVisibility(View.VISIBLE);
                // add multisel mode to appAdapter
                appAdapter.setSelectionMode(true);
                listView.invalidateViews();

                setSelectionToolbarMode();
                MenuInflater inflater = mode.getMenuInflater();
                // Picking mode, tag mode and normal mode each get their own menu; the latter two
                // wire the buttons of the action view.
                if (isMainActivityAttached()) {
                    inflater.inflate(R.menu.fs_app_list_action_multisel_appchoosing_menu, menu);
                } else {
                    if (isTagsMode()) {
                        inflater.inflate(R.menu.fs_app_list_action_multisel_tags_menu, menu);
                        setupSelectionToolbar(MenuItemCompat.getActionView(mode.getMenu().findItem(R.id.FS_top_nav_action_multisel)));
                    } else {
                        inflater.inflate(R.menu.fs_app_list_action_multisel_menu, menu);
                        setupMultiSelectToolbar(MenuItemCompat.getActionView(mode.getMenu().findItem(R.id.FS_top_nav_action_multisel)));
                    }
                }
                return true;
            }
        };

        if (isAdded()) {
            // Only while attached; otherwise actionMode keeps its old value.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragAppsList.onActivityCreated: %s", savedInstanceState == null));
        super.onActivityCreated(savedInstanceState);
        // Receivers registered here are removed in onDestroy.
        app = JustInstalledApplication.getInstance();

        registerReceivers();

        app.addListener(this);
        if (title != null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LogTags.TAG, String.format("FragAppsList.onActivityResult: %d", requestCode));

        switch (requestCode) {
            // Request 201 carries an icon bitmap in the icon extra for the tag dialog, used only
            // on RESULT_OK.
            case 201 : {
                Log.d(LogTags.TAG, "onActivityResult: ");
                if (data != null && data.getExtras() != null && resultCode == Activity.RESULT_OK) {
                    Bitmap bmp = (Bitmap) data.getExtras().getParcelable("icon");
                    appListAdapter.onIconPicked(bmp);
                }
                break;
            }

            case 10 :  {
                // Request 10 reloads and reopens details for the long-pressed app once.
                clearSelection();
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
        // A JinaMainActivity host gets a keyboard listener bound to this fragment.
        if (getActivity() instanceof JinaMainActivity) {
            mainActivity = (JinaMainActivity) getActivity();
            mainActivity.setupKeyboardListener(createKeyboardListener());
        }
        try {
            // The host must implement EventDispatcher; otherwise attach fails with a
            // ClassCastException.
            this.selectionDispatcher = (EventDispatcher) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(LogTags.TAG, String.format("FragAppsList.onConfigurationChanged: land=%s, tablet=%s, short=%s", AppSettings.isLandscape(getContext()), AppSettings.isTablet(getContext()), AppSettings.isShortScreen(getContext())));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LogTags.TAG, "FragAppsList.onCreate: ");
        // Saved state restores the fields; without it the first resume does a full reset.
        if (savedInstanceState != null) {
            Log.d(LogTags.TAG, String.format("FragAppsList.onCreate: restored instance"));
            restoreSavedState(savedInstanceState);
            firstCreate = false;
        } else {
            firstCreate = true;
        }

        // The grid height in pixels becomes the list's bottom padding.
        maxItems = getContext().getResources().getDimensionPixelSize(R.dimen.app_icon_grid_height);
        appsScraped = AppListManager.isAvailable(JustInstalledApplication.getInstance(), AppSettings.buildAssistIntent());

        this.setHasOptionsMenu(true);

        app = JustInstalledApplication.getInstance();

        PrefsManager.reloadPreferences(getContext());

        // The dim level depends on the theme; it is only stored here.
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
            // The TAGS caller turns on tag mode and its title; other callers get the finder title.
            hideSort = AppUtils.equals("TAGS", callerId);
            if (hideSort)
                title = getString(R.string.tags_management);
            else
                title = getString(R.string.apps_finder);
        }

        dpScale = Math.round(getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt each time: cleared, inflated, tinted, and the sort spinner taken
        // from its action view.
        menu.clear();
        inflater.inflate(R.menu.fs_app_list_top_menu, menu);
        MenuIconTinter.tintMenu(menu, themeAttributes.cabMenuColorOverlay);
        optionsMenu = menu;
        sortSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.FS_up_toolbar_action_sort)).findViewById(R.id.spinnerSortByFS);
        // Spinner setup errors are logged so the rest of the menu still shows.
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
        // Restores saved fields, then decides whether the cached root view is still usable.
        restoreSavedState(savedInstanceState);

        PrefsManager.ViewMode requestedViewMode = PrefsManager.viewAs;
        // A changed view mode needs a new layout and drops the saved position.
        if (requestedViewMode != displayMode) {
            detailViewRequested = true;
            needsRefresh = true;
            lastListPosition.saved = false;
            savedListState = null;
        }

        // A cached root view is returned right away, skipping everything below.
        if (rootView != null && !detailViewRequested) {
            Log.d(LogTags.TAG, String.format("FragAppsList.onCreateView: already exists skipped"));
            return rootView;
        } else {
            detailViewRequested = false;
            // Inflate the layout for this fragment
            if (requestedViewMode == PrefsManager.ViewMode.DETAIL) {
                // Layouts differ by view mode and by whether the favourites bar sits at the
                // bottom.
                int layoutResourceId = R.layout.fs_fragment_app_list_auto;
                if (PrefsManager.favoritesTopbarToBottom)
                    layoutResourceId = R.layout.fs_fragment_app_list_auto_bottom_fav;
                rootView = inflater.inflate(layoutResourceId, container, false);
            } else {
                int layoutResourceId = R.layout.fs_fragment_app_list_icons;
                if (PrefsManager.favoritesTopbarToBottom)
                    layoutResourceId = R.layout.fs_fragment_app_list_icons_bottom_fav;
                rootView = inflater.inflate(layoutResourceId, container, false);
            }
            displayMode = PrefsManager.viewAs;
            // A new root view gets a fresh menu stack and no action mode.
            backStack = new Stack();
            actionModeActive = false;

            // The add-app icon shows only when a caller id is given.
            if (AppUtils.isNullOrEmpty(callerId)) {
                ((View) rootView.findViewById(R.id.imgToolbarAddApp)).setVisibility(View.GONE);
            } else {
                ((View) rootView.findViewById(R.id.imgToolbarAddApp)).setVisibility(View.VISIBLE);
            }

            if (PrefsManager.viewAs == PrefsManager.ViewMode.DETAIL)
                this.listView = (AbsListView) rootView.findViewById(R.id.appListViewFS);
            else
                this.listView = (AbsListView) rootView.findViewById(R.id.appListViewIconFS);

            if (listView instanceof IndexableGridView) ((IndexableGridView)listView).setThemeAttributes(themeAttributes);
            if (listView instanceof IndexableListView) ((IndexableListView)listView).setThemeAttributes(themeAttributes);
            listView.setStackFromBottom(PrefsManager.drawerStackFromBottom);
            // The bottom padding is the grid height and clipToPadding is off, so rows scroll into
            // the padding area instead of stopping above it.
            listView.setPadding(listView.getListPaddingLeft(), listView.getListPaddingTop(), listView.getListPaddingRight(), maxItems);
            listView.setClipToPadding(false);

            folderContainer = (FolderContainerView) rootView.findViewById(R.id.folderFavourites);
            boolean showIndicator = !PrefsManager.favoritesTopbarSmallIcons && !PrefsManager.favoritesTopbarToBottom;
            // The folder indicator shows only with normal icons on a top bar.
            folderContainer.updateThemeAttributes(themeAttributes, showIndicator);
            if (PrefsManager.drawerMenuTintEnabled) folderContainer.setTextColor(PrefsManager.drawerMenuTint);
            folderContainer.setShowLabels(PrefsManager.favoritesTopbarLabels);
            // The favourites folder becomes the bar's root; failure gives a toast.
            if (PrefsManager.useFavoritesTopbar) {
                if (folderContainer != null) {
                    try {
                        folderContainer.setRootFolderId(Folders.getFavorites(getContext()).getId());
                    } catch (Exception e) {
                        Toast.makeText(app, R.string.generic_error, Toast.LENGTH_SHORT).show();
                        Log.e(LogTags.TAG, "Error in onCreateView", e);
                    }
                }
            }


            setListStackFromBottom(PrefsManager.drawerStackFromBottom, false);
            iconSize = PrefsManager.viewAs == PrefsManager.ViewMode.ICONS ? PrefsManager.drawerNewZoomIcons : PrefsManager.drawerNewZoomDetails;


            // Column widths start from resources; the first layout pass recomputes them.
            this.baseColumnWidth = this.columnWidth = (int) getResources().getDimension(R.dimen.app_list_icon_grid_width);
            updateItemSize(true);


            final ViewTreeObserver observer= rootView.getViewTreeObserver();
            // One-shot layout listener: removed first, then sizes, zoom and the circular menu are
            // set up once the window has real dimensions.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {


                    try {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onGlobalLayout", e);
                    }

                    try {
                        observer.removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                    }


                    // Skipped when detached or when the main activity is gone.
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
                            // The circular menu's area excludes the activity toolbar.
                            displayRectangle.top += JinaMainActivity.getInstance().getToolbar().getHeight();
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in onGlobalLayout", e);
                        }
                        if (PrefsManager.drawerUseSpeedDial) {
                            createCircularMenuAt(displayRectangle);
                        }
                    }
                    Log.d(LogTags.TAG, String.format("AppListFragment.onGlobalLayout: W x H = %f x %f, density = %d", dm.xdpi, dm.ydpi, dm.densityDpi));

                }
            });


            // One-element arrays let the scroll listener update these values.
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
                            // Speed in rows per second from the time between first-row changes: 50
                            // ms gives 20, above the threshold of 10 that turns fast scroll on.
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
                    // Idle: for icon view on non-name sorts, fast scroll turns off 3 s later
                    // unless scrolling starts again, which clears fastScrollActive.
                    if (view != null && scrollState == SCROLL_STATE_IDLE) {
                        fastScrollActive = true;
                        if (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME && PrefsManager.viewAs == PrefsManager.ViewMode.ICONS) {
                            listView.postDelayed(() -> this.disableFastScroll(), 3000);
                        }
                        // Icons are pre-cached unless lazy loading or prefetch is off.
                        if (!PrefsManager.lazyIcons && !PrefsManager.disablePrefetchIcons) {
                            AppUtils.preCacheIcons(view, app);
                        }

                        // Without scrollToCenter, snaps so the first row is fully shown or fully
                        // gone, taking the shorter way.
                        if (!PrefsManager.scrollToCenter) {

                            View child = view.getChildAt(0);
                            if (child == null) {
                                return;
                            }
                            // Snap to the nearer edge of the first visible child
                            int topDistance = Math.abs(child.getTop());
                            // e.g. top -30 and bottom 90 scroll by -30 to reveal the row; top -70
                            // and bottom 50 scroll by 50 to pass it.
                            int scrollDistance = Math.abs(child.getBottom());
                            if (topDistance < scrollDistance) {
                                scrollDistance = -topDistance;
                            }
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


            // The host must provide the toolbar through ToolbarProvider.
            topToolbar = ((ToolbarProvider) getActivity()).getToolbar();

            bottomToolbar = rootView.findViewById(R.id.appListBottomToolbarFS);
            bottomToolbar.inflateMenu(R.menu.fs_app_list_bottom_menu);

            // The search box lives in the bottom toolbar and starts hidden.
            searchBox = (EditText) bottomToolbar.findViewById(R.id.txtSearchFS);
            searchBox.setVisibility(View.GONE);
            searchBox.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));

            // Needs the list, the search box and the bottom toolbar set above.
            setupListeners();

            // With search in the toolbar both floating buttons hide; otherwise only the search
            // button shows.
            if (isSearchVisible()) {
                rootView.findViewById(R.id.fab_search).setVisibility(View.GONE);
                rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.fab_search).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.fab_cancel_search).setVisibility(View.GONE);
            }
        }


        // FORCE_HINTS is consumed once: the title is emptied and the view switches to detail with
        // hints forced.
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
        // A pinned favourites bar stops the collapsing bar from scrolling away.
        if (PrefsManager.useFavoritesTopbar && PrefsManager.favoritesTopbarPinned && rootView.findViewById(R.id.applistCollapsingBar) != null) {
            ((AppBarLayout.LayoutParams) rootView.findViewById(R.id.applistCollapsingBar).getLayoutParams()).setScrollFlags(0);
        }

        // The favourites bar hides in tag mode, in picking mode, or by prefs.
        if (isSelectionMode() || isMainActivityAttached() || PrefsManager.hideFavoritesFolder || !PrefsManager.useFavoritesTopbar) {
            folderContainer.setVisibility(View.GONE);
        } else {
            folderContainer.setVisibility(View.VISIBLE);
        }

        // Runs for fresh layouts only, since a cached root view was returned earlier.
        layoutFloatingButtons();

        setupKeyListener();

        applyBottomToolbarMode();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops listening and removes the receivers registered in onActivityCreated.
        app.removeListener(this);
        unregisterReceivers();
        Log.d(LogTags.TAG, "FragAppsList.onDestroy: ");
    }

    @Override
    public void onDetach() {
        Log.d(LogTags.TAG, "FragAppsList.onDetach: ");
        super.onDetach();
        // The dispatcher is dropped and an active action mode is ended.
        selectionDispatcher = null;
        if (actionMode != null && actionModeActive)
            actionMode.finish();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Clicks run after a delay: 50 ms in action mode, otherwise the double-tap timeout plus
        // 100 ms so a double tap can arm the guard first; a 300 ms timeout gives 400 ms.
        Handler handler = new Handler();
        final AdapterView adapterView = parent;
        final View theView = view;
        final int index = position;
        final long rowId = id;
        handler.postDelayed(() -> handleItemClick(adapterView, theView, index, rowId), actionModeActive ? 50: ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // In tag mode the home button acts as back.
                if (isSelectionMode()) {
                    getActivity().onBackPressed();
                    return true;
                }
                break;

            case R.id.FS_up_toolbar_action_view:
                // Switches between the detail list and the icon grid; both rebuild the fragment's
                // view.
                switch (PrefsManager.viewAs) {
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
        // With persistFilters, active filters are dropped on pause, keeping the tag in tag mode.
        boolean removeSearchView = false;
        String savedPackageQuery = SearchFilters.currentTagFilter;
        if (PrefsManager.persistFilters && SearchFilters.hasAnyFilter()) {
            clearSearchText();
            SearchFilters.resetAll();
            if (isSelectionMode()) {
                SearchFilters.currentTagFilter = savedPackageQuery;
            }
            removeSearchView = true;
            PrefsManager.fragmentActive = false;
        }

        if (PrefsManager.hideSearchButton) {
            searchBox.setVisibility(View.GONE);
        }

        // The hidden-apps filter is always lifted on pause and the list reloaded.
        if (SearchFilters.currentHiddenAppsOnly) {
            SearchFilters.currentHiddenAppsOnly = false;
            clearSelection();
        } else if (removeSearchView) {
            clearSelection();
        }
        // The snapshot taken here is what onResume restores when no reset is due.
        searchFilters = SearchFilters.snapshot(PrefsManager.drawerStackFromBottom);
        hideSoftKeyboard(false);

        PrefsManager.fragmentActive = false;

        firstVisiblePosition = listView.getFirstVisiblePosition();

        if (getActivity() != null) {
            // Removes the custom title view and gives the activity its own title back;
            // setupToolbar adds the view again on resume.
            topToolbar.removeView(topToolbar.findViewById(R.id.fs_action_title_id));
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            mainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
        }

    }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            optionsMenu = menu;
            super.onPrepareOptionsMenu(menu);

            MenuItem normalTypeMenu = optionsMenu.findItem(R.id.FS_up_toolbar_action_view);
            // The moon item follows autoDarkTheme; the view item shows the icon of the other mode.
            if (normalTypeMenu != null && optionsMenu.findItem(R.id.FS_up_toolbar_action_moon) != null) {
                if (themeAttributes.autoDarkTheme)
                    optionsMenu.findItem(R.id.FS_up_toolbar_action_moon).setVisible(true);
                else
                    optionsMenu.findItem(R.id.FS_up_toolbar_action_moon).setVisible(false);

                switch (PrefsManager.viewAs) {
                    case ICONS:
                        normalTypeMenu.setIcon(R.drawable.icon_toolbar_viewlist);
                        break;
                    case DETAIL:
                        normalTypeMenu.setIcon(R.drawable.icon_toolbar_viewgrid);
                        break;
                }
            }
        }

    @Override
    public void onResume() {
        Log.d(LogTags.TAG, String.format("FragAppsList.onResume %s:\nactionMode=%s, clearSearch=%s, clearAfterRun=%s\nmustreload=%s switchmanual=%s, %d",
                title, actionModeActive, PrefsManager.clearSearchOnStart, PrefsManager.clearSearchAfterRun, needsRefresh, refreshRequested, System.identityHashCode(this)));
        super.onResume();

        if (app != null) JustInstalledApplication.trackPageView("/AppListFragmentShown");

        PrefsManager.reloadPreferences(getActivity());

        // The tag panel width depends on whether tags show only as colours.
        if (PrefsManager.tagsOnlyByColor)
            slidingLayer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.lst_categories_width_colors_only);
        else
            slidingLayer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.lst_categories_width);

        setupToolbar();

        // A power menu left open is closed.
        if (powerMenu != null && powerMenu.isShowing()) {
            powerMenu.dismiss();
        }

        app.addListener(this);

        // Full path: resets the filters unless in tag mode or rebuilding, restores the snapshot
        // when rebuilding, otherwise takes a default snapshot, then reloads.
        if (needsRefresh || firstCreate) {
            firstCreate = false;
            needsRefresh = false;
            if (!hideSort) {
                if (!rebuildRequested)
                    SearchFilters.resetAll();
            }

            if (rebuildRequested) {
                rebuildRequested = false;
                SearchFilters.restore(searchFilters);
            } else{
                searchFilters = SearchFilters.snapshot(PrefsManager.defaultFilters);
            }

            // A pending manual-sort request is applied before the reload.
            if (refreshRequested) {
                refreshRequested = false;
                switchToManualSort(true);

            }

            clearSelection();
        } else {
            // Keep path: puts the snapshot back into the static filters.
            firstCreate = false;

            if (searchFilters != null) {
                SearchFilters.restore(searchFilters);
            } else
                searchFilters = SearchFilters.snapshot(PrefsManager.defaultFilters);

            if (refreshRequested) {
                refreshRequested = false;
                switchToManualSort(true);
            }

            // During an action mode only a requery runs and the rest of onResume is skipped.
            if (actionModeActive) {
                onAppScraped();
                return;
            }

            // Active filters reload; an empty list requeries; name sort turns on overlay
            // scrollbars with fast scroll.
            if (SearchFilters.hasActiveFilter()) {
                clearSelection();
            } else if (listView != null && listView.getCount() == 0) {
                Log.d(LogTags.TAG, String.format("FragAppsList.onResume: SAFETY REFRESH armed"));
                onAppScraped();
            } else if (SearchFilters.currentSortOrder == SearchFilters.SortOrder.NAME && !PrefsManager.manualSortLocked) {
                listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                setFastScroll(true);
            }
        }

        // The keyboard is assumed down; search mode is re-entered when the snapshot was searching,
        // when suppressed, or with keepSearchOpen, which in tag mode also needs
        // restoreTagsOnResume.
        keyboardVisible = false;
        if ((searchFilters != null && searchFilters.searchActive) || drawerModeSuppressed
                || (PrefsManager.keepSearchOpen && (!isSelectionMode() || PrefsManager.restoreTagsOnResume))) {
            drawerModeSuppressed = false;
            toggleSearchMode(true, true);

            // keyboardHintEnabled syncs the keyboard text; otherwise the host refreshes its list.
            if (PrefsManager.keyboardHintEnabled)
                updateKeyboardText();
            else {
                mainActivity.refreshAppList();
            }
        } else {
            toggleSearchMode(false, true);
        }



        updateToolbarsInfos();

        if (!PrefsManager.disableRestoreListPosition)
            restoreLastListPosition();

        rootView.findViewById(R.id.imgToolbarShowKeyboard).setVisibility(
                (searchFilters != null && searchFilters.searchActive && !keyboardVisible) ? View.VISIBLE : View.GONE);


        if (isMainActivityAttached())
            setAppChooserMode(true);

        if (coordinatorLayout != null) {

            // The container's layout params are cast to RelativeLayout params and anchored above
            // the bottom section.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coordinatorLayout.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.appListBottomSectionFS);
            coordinatorLayout.setLayoutParams(params);

            coordinatorLayout.requestLayout();
        }

        if (SearchFilters.hasActiveFilter() && !PermissionHelper.hasUsageStatsPermission(getContext())) {
            showAccessibilityHint();
        }

        // A background image clears the app bar background; otherwise the bar gets the theme's
        // default colour.
        if (PrefsManager.useBkgImage && !StringUtils2.isNullOrEmpty(PrefsManager.bkgImageUri)) {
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
            // Auto-sort folders refresh their content on resume unless skipped.
            if (folderContainer!=null && !PrefsManager.skipFolderAutoSort &&folderContainer.getCurrentFolderType().isAutoSortFolder()) {
                folderContainer.refreshContent(true);
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in onResume", ex);
        }

        if (!UsageCounter.isUsed(getActivity(), "DRAWER_NEW_WELCOME")) {
            try {
                // Welcome prompts are posted to run after layout until marked used.
                listView.post(() -> refreshNow());
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in onResume", ex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(LogTags.TAG, "FragAppsList.onSaveInstanceState: ");
        // The keys are read back by restoreSavedState; title must be set, as onCreate does when
        // arguments exist.
        outState.putSerializable("tagNavigationMode", this.hideSort);
        outState.putSerializable("callerId", this.callerId);
        outState.putSerializable("mParam2", this.currentTitle);
        outState.putSerializable("mParam3", this.extraParam);
        outState.putSerializable("tagFilter", SearchFilters.currentTagFilter);
        outState.putSerializable("mTitle", this.title.toString());
        outState.putSerializable("savedFilters", searchFilters);
        outState.putParcelable("themeAttributes", themeAttributes);
        // The reload flag is saved only with persistMustReload.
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

        // Two swipe overlays control the bars and the sidebar; touches they don't use go on to the
        // content container.
        final View extContainer = view.findViewById(R.id.appListExtContainer);
        SwipeableOverlayView layout = (SwipeableOverlayView) view.findViewById(R.id.swipeTop);

        SwipeTouchListener onSwipeTouchListener = (new SwipeTouchListener(view.getContext(), true) {
            @Override
            public boolean onSwipeDown() {
                // Top overlay: a swipe down opens the sidebar when fling is on and either always
                // allowed or both bars are shown, else shows the bars; a swipe up hides them.
                if (PrefsManager.enableDrawerFling && (PrefsManager.swipeOpensSidebarAlways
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
                // Unused events are forwarded; used ones pass only their release through
                // forwardTouch. Every event is consumed.
                if (!super.onTouch(v, event)) {
                    forward(event, extContainer);
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        forwardTouch(event, extContainer, true);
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
                // Bottom overlay: a swipe down opens the sidebar if the bar is hidden, else hides
                // the bars; a swipe up shows them.
                if (PrefsManager.enableDrawerFling && !bottomToolbar.isShown())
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
                    forward(event, extContainer);
                }else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        forwardTouch(event, extContainer, true);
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
        // Scrolling is blocked while the circular menu shows.
        return (circleMenu ==null ||!circleMenu.isShown());
    }

    public void clearSelectedApp() {
        lastClickedApp = null;
    }

        protected void toggleTagsFilter() {
        // With no personal tag at all, a dialog offers to create one.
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

        // Refreshes an open panel, then opens it in selection mode or closes it.
        closeTagsFilter();
        if (!slidingLayer.isOpened()) {
            multiSelStarted = true;
            slidingLayer.openLayer(true);
        } else {
            slidingLayer.closeLayer(true);
        }
    }

    protected void closeTagsFilter() {
        // Only refreshes an open, shown tag panel and re-applies its sizes; it closes nothing.
        if (slidingLayer != null && slidingLayer.isShown()) {
            if (slidingLayer.isOpened() ) {
                TagsFilterFragment frag = (TagsFilterFragment) getChildFragmentManager().findFragmentByTag("TAGS_FILTER");
                if (frag != null) {
                    frag.refresh();
                    applyZoomToAdapter(frag);
                }
            }
        }
    }

    public void setAppChooserMode(boolean chooserMode) {
        // Picking mode hides the progress text and navigation icons and retitles the toolbar;
        // leaving it restores them, outside tag mode.
        if (chooserMode) {
            progressText.setVisibility(View.GONE);
            ((TextView) topToolbar.findViewById(R.id.action_bar_title)).setText(getString(R.string.choose_app));
            bottomToolbar.findViewById(R.id.imgToolbarStartSidebar).setVisibility(View.GONE);
            bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.GONE);
            bottomToolbar.findViewById(R.id.imgToolbarSwitchFolders).setVisibility(View.GONE);
        } else {
            progressText.setVisibility(View.VISIBLE);
            ((TextView) topToolbar.findViewById(R.id.action_bar_title)).setText(title);
            if (!isSelectionMode()) {
                bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).setVisible(true);
                if (PrefsManager.showGoogleNowIcon
                        && bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null) {
                    bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.VISIBLE);
                }
                bottomToolbar.findViewById(R.id.imgToolbarSwitchFolders).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onQueryResult(Cursor cursor, String... args) {
        // Only exactly three args, a cursor and an attached fragment lead to an update.
        if (isAdded() && cursor != null && args.length == 3) {
            // Results are ignored while the circular menu is open
            if (circleMenu == null || !circleMenu.isShown()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate2(cursor, args);
                    }
                });
            }
        }
    }

    protected void registerReceivers() {
        // Local receivers use LocalBroadcastManager; the scrape receivers go through the activity,
        // with RECEIVER_NOT_EXPORTED from API 26 up.
        LocalBroadcastManager.getInstance(app).registerReceiver(messageReceiver, new IntentFilter("MOBEE_APP_CHANGED"));
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(appScrapedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(scrapeFinishedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(appScrapedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_APP_SCRAPED"));
            getActivity().registerReceiver(scrapeFinishedReceiver, new IntentFilter("com.dalrovo.android.justinstalled.action.NOTIFICATION_SCRAPE_FINISHED"));
        }

        // One receiver handles both refresh actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction("MOBEE_NEED_REFRESH");
        filter.addAction("MOBEE_FORCE_REFRESH");
        LocalBroadcastManager.getInstance(app).registerReceiver(needRefreshReceiver, filter);

        LocalBroadcastManager.getInstance(app).registerReceiver(defaultFiltersReceiver, new IntentFilter("MOBEE_DEF_FILTERS_CHANGED"));

        LocalBroadcastManager.getInstance(app).registerReceiver(dbInitReceiver, new IntentFilter("MOBEE_INITDB_FINISHED"));
        registerStatsReceiver();
    }

    /**
     * Selection bar: hides navigation, filters and search items and shows the selected count.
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
     * Speed-dial item: key0 holds the action id read on pin click, the plain tag holds the
     * description.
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
        // Saves the view pref, clears the stored columns, flags a rebuild, then detaches and
        // re-attaches, which runs onCreateView again.
        PrefsManager.savePref(JustInstalledApplication.getInstance(), "view_as", PrefsManager.ViewMode.DETAIL.toString());

        selectedIndex = -1;
        detailViewRequested = true;
        needsRefresh = true;
        rebuildRequested = true;
        // Detach and re-attach so the view is rebuilt
        getFragmentManager().beginTransaction().detach(this).commitAllowingStateLoss();
        getFragmentManager().beginTransaction().attach(this).commitAllowingStateLoss();
    }

    @Override
    public void onTagAdded(PersonalTags tag, boolean selectOnly) {
        if (selectOnly)
            filterByTag(tag);
    }

    protected void updateListPadding() {
        // Restores the padding saved before the floating keyboard, then scrolls to the end.
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), bottomPadding);
        listView.invalidateViews();
        if (appAdapter != null && appAdapter.getCount() > 1)
            listView.post(() -> scrollToEnd());
    }

    protected void switchToIconView() {
        // Icon variant; a plain commit throws if the state was already saved, unlike the detail
        // switch.
        PrefsManager.savePref(JustInstalledApplication.getInstance(), "view_as", PrefsManager.ViewMode.ICONS.toString());
        selectedIndex = -1;
        detailViewRequested = true;
        needsRefresh = true;
        rebuildRequested = true;
        // detach and re-attach to rebuild the view
        getFragmentManager().beginTransaction().detach(this).commit();
        getFragmentManager().beginTransaction().attach(this ).commit();
    }

    @Override
    public void onProgress(int progress, int total) {
        if (progressText != null) {
            // Shows progress as done/total, e.g. 3/10.
            progressText.setText(progress + "/" + total);
        }
    }

    public void clearFilters() {
        // needsRefresh is set even when detached; when attached, the filters reload from prefs,
        // the snapshot is dropped and the list reloads.
        Log.d(LogTags.TAG, String.format("FragAppsList.requestClearFilters: "));
        needsRefresh = true;
        if (isAdded()) {
            PrefsManager.loadSearchFilters(getContext());
            searchFilters = null;
            SearchFilters.resetAll();
            clearSelection();
        }
    }

    protected void clearSearchText() {
        if (searchBox != null) searchBox.getText().clear();
        SearchFilters.clearNameAndText();
    }

    public void switchToManualSort(boolean refreshMainIcon) {
        // Moves the spinner to position 0, which may apply that sort, then records manual sort as
        // current and saved.
        if (refreshMainIcon) {
            Log.d(LogTags.TAG, String.format("FragAppsList.switchToManualSort: "));
            restoreSortSelection(0);
            SearchFilters.currentSortOrder = SearchFilters.SortOrder.MANUAL_SORT;
            PrefsManager.saveSortOrder(app, SearchFilters.SortOrder.MANUAL_SORT);
        }

    }

    @Override
    public SearchFilters.SearchFiltersInstance getSearchFilters() {
        return currentFilters;
    }

    /**
     * Pinch zoom in steps: a new factor is taken only when it differs from the last by more than
     * 0.07.
     */
    public class IconZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float currentScale = 1;
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = detector.getScaleFactor();

            if (Math.abs(newScale - currentScale) > 0.07f) {
                currentScale = newScale;
                setFastScroll(true);
                // Bounds 60 to 300: at 100 a shrink gives 90; at 60 a shrink is refused because 50
                // is below 60.
                if ((currentScale < 1 && iconSize - defaultPageSize >= 60) ||
                        (currentScale > 1 && iconSize + defaultPageSize <= 300)) {
                    if (currentScale < 1) {
                        iconSize -= defaultPageSize;
                    } else {
                        iconSize += defaultPageSize;
                    }
                    // Saved per view mode.
                    PrefsManager.saveInternalPref(getActivity(),
                            (PrefsManager.viewAs == PrefsManager.ViewMode.ICONS)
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
            // Each pinch starts from factor 1 with fast scroll off.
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
        // The next resume restores the snapshot, marked as invalidated.
        needsRefresh = true;
        rebuildRequested = true;
        if (searchFilters != null) {
            searchFilters.filtersInvalidated = true;
        }
    }

    public void updateBottomNavigation() {
        // Normal bar: navigation items come back, the add-app icon shows with a caller, the remove
        // icon and count hide, and search shows in the toolbar or as a button.
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets).setVisible(true);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters).setVisible(true);
        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_toggle_apps_games).setVisible(true);
        if (!isSelectionMode()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags).setVisible(true);
            if (PrefsManager.showGoogleNowIcon && bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null) {
                bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.VISIBLE);
            }
            bottomToolbar.findViewById(R.id.imgToolbarSwitchFolders).setVisibility(View.VISIBLE);
        }
        if (!StringUtils2.isNullOrEmpty(callerId)) {
            rootView.findViewById(R.id.imgToolbarAddApp).setVisibility(View.VISIBLE);
        }
        if (!PrefsManager.showGoogleNowIcon && bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null) {
            bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.imgToolbarRemoveApp).setVisibility(View.GONE);
        rootView.findViewById(R.id.fab_search).setVisibility(isSearchVisible() ? View.GONE : View.VISIBLE);
        if (isSearchVisible()) {
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button).setVisible(true);
            bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_cancel_search_button).setVisible(false);
        }
        bottomToolbar.findViewById(R.id.layCntSelected).setVisibility(View.GONE);
    }

    @Override
    public void onItemsUpdated(final List appList, final Object target) {
        Log.d(LogTags.TAG, String.format("FragAppsList.onAppPicked: "));
        // Writes run in the background; results come back on the UI thread and are skipped after
        // detach.
        AsyncTask tt = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                // A category target is applied in one batch; a tag target is linked app by app.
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
        // One listener type serves both onAttach and each floating keyboard show.
        return new FloatingKeyboard.Listener() {
            @Override
            public void onKeyboardChanged() {
                // Keyboard switch: restores the padding, hides the host's buttons, focuses search,
                // shows the search controls at once and toggles the system input.
                if (PrefsManager.drawerStackFromBottom) {
                    updateListPadding();
                }
                mainActivity.hideFloatingButtonsIfAny();
                focusSearchBox(true);
                updateSearchButtons(true, true);
                InputMethodManager imm2 = (InputMethodManager) app.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            @Override
            public void onTextCommitted(CharSequence text) {
                // Committed text becomes the text query in label search, the name query otherwise;
                // null clears both.
                if (text != null) {
                    searchBox.setText(text);
                    if (mainActivity.isLabelSearch()) {
                        SearchFilters.currentTextQuery = text.toString();
                    } else {
                        SearchFilters.currentNameQuery = text.toString();
                    }
                } else {
                    searchBox.setText("");
                    SearchFilters.currentNameQuery = "";
                    SearchFilters.currentTextQuery = "";
                }
            }

            @Override
            public void onCollapse(FloatingKeyboard keyboard) {
                // Collapse pads the list by the keyboard height; expand restores the saved
                // padding.
                if (PrefsManager.drawerStackFromBottom) {
                    layoutFloatingKeyboard(keyboard);
                }
            }

            @Override
            public void onExpand() {
                if (PrefsManager.drawerStackFromBottom) {
                    updateListPadding();
                }
            }

            @Override
            public void onHide() {
                onVisibilityChanged(false);
            }
        };
    }

    @Override
    public void readAppList(boolean scrollToTop) {
        Log.d(LogTags.TAG, "FragAppsList.readAppList: " + scrollToTop);
        // While a load runs, only the centered spinner shows; no second load is queued.
        if (PrefsManager.appListLoading) {
            if (isAdded()) showCenteredProgressBar();
            return;
        }

        firstVisiblePosition = 0;
        // Each load gets a snapshot of the static filters; the result comes back through
        // onCursorLoaded.
        currentFilters = SearchFilters.snapshot(PrefsManager.drawerStackFromBottom);
        if (SearchFilters.currentIncludeSystemApps) {
            currentFilters.includeSystemApps = true;
        } else {
            currentFilters.includeSystemApps = false;
        }

        // The class name identifies the requester.
        app.loadAppList(getClass().toString(), currentFilters, false);
    }

    protected void restoreSavedState(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragAppsList.decodeSavedInstanceState: "));
        // Each key applies only when present, so missing keys keep the values from the arguments;
        // a null bundle changes nothing.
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
            SearchFilters.currentTagFilter = (String) savedInstanceState.getSerializable("tagFilter");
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
        // Hidden when drawerHideToolbars is on, or when the saved mode is false, the snapshot
        // doesn't ask for the bottom bar and forceToolbars is off; && binds before ||, so
        // forceToolbars cannot override drawerHideToolbars.
        if (PrefsManager.drawerHideToolbars
                || (!(Boolean)PrefsManager.getDefaultPref(this.getContext(), "LAST_MODE_BOTTOM_TB_DRAWER", Boolean.TRUE)
                && !(searchFilters != null && searchFilters.showBottomToolbar)) && !PrefsManager.forceToolbars) {
            bottomToolbar.setVisibility(View.GONE);
            topToolbar.setVisibility(View.GONE);
        } else {
            bottomToolbar.setVisibility(View.VISIBLE);
            topToolbar.setVisibility(View.VISIBLE);
        }
    }

    protected void toggleBottomToolbar2() {
        // Hiding saves the mode as false; showing saves it as true and shows the bottom bar even
        // when drawerHideToolbars keeps the top one hidden.
        if (bottomToolbar.isShown()) {
            this.hideBottomToolbars(false);
        } else {
            setBottomBarVisible(false);
            bottomToolbar.setVisibility(View.VISIBLE);
        }
        if (app != null) {
            JustInstalledApplication.trackPageView(new StringBuilder().append("/AppListFragment.ToggleBottomToolbar").append((bottomToolbar.isShown() ? "ON" : "OFF")).toString());
        }
    }

    @Override
    public void onTagChanged(PersonalTags selectedTag) {
    }

    public void forceShowHints() {
        // Sets the marker that onCreateView consumes, then switches to detail view.
        currentTitle = "FORCE_HINTS";
        forceHints = true;
        switchToDetailView();
    }

    /**
     * The loading indicator follows the list loads: shown after its delay while loading, hidden
     * once done.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        if (isLoading) {
            showLoadingIndicator();
        } else {
            hideProgressBar();
        }
    }

    /**
     * The tag dialog was cancelled: the list is read again in place, so tags changed meanwhile show.
     */
    @Override
    public void refresh() {
        refreshAppList(true);
    }

    /**
     * The list was opened for the tags screen (caller "TAGS"), whose selection gets tag actions.
     */
    protected boolean isTagsMode() {
        return AppUtils.equals("TAGS", callerId);
    }

    /**
     * Puts the bottom toolbar in the list's current mode: the selection bar while an action mode is
     * active, the navigation actions otherwise; then hides the bars when the settings ask for it.
     */
    public void applyBottomToolbarMode() {
        if (bottomToolbar == null || rootView == null)
            return;
        if (actionMode != null && actionModeActive) {
            setSelectionToolbarMode();
        } else {
            updateBottomNavigation();
        }
        hideBottomToolbarsIfNeeded();
    }

    /**
     * Told by the activity when its floating keyboard is shown or dismissed.
     */
    public void setKeyboardVisible(boolean visible) {
        keyboardVisible = visible;
    }

    protected void restoreLastListPosition() {
        // With restoring disabled, the target is the last row for a bottom-stacked list of more
        // than one row, otherwise the first.
        if (PrefsManager.disableRestoreListPosition) {
            if (PrefsManager.drawerStackFromBottom && appAdapter != null && appAdapter.getCount() > 1) {
                lastListPosition.top = 0;
                lastListPosition.index = appAdapter.getCount() - 1;
            } else {
                lastListPosition.top = 0;
                lastListPosition.index = 0;
            }
        }
        try {
            // Bottom-stacked lists restore the full saved state once.
            if (PrefsManager.drawerStackFromBottom && this.savedListState != null && lastListPosition.saved) {
                this.listView.onRestoreInstanceState(this.savedListState);
                this.savedListState = null;
                return;
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in restoreLastListPosition", ex);
        }
        // a reversed list starts from its last item unless the position is kept
        if (PrefsManager.drawerStackFromBottom && !lastListPosition.saved) {
            if (appAdapter != null && appAdapter.getCount() > 1) {
                lastListPosition.index = appAdapter.getCount()-1;
            }
        }
        // Lists use the saved top offset except for unsaved bottom-stacked ones; grids only select
        // the row, and the offset is just logged.
        if ((listView instanceof ListView)) {
            if ((PrefsManager.drawerStackFromBottom) && !lastListPosition.saved) {
                ((ListView)listView).setSelection(lastListPosition.index);
            }else {
                ((ListView) listView).setSelectionFromTop(lastListPosition.index, lastListPosition.top);
            }
        } else if (listView instanceof GridView) {
            listView.setSelection(lastListPosition.index);
            Log.d(LogTags.TAG, "FragAppsList.restoreLastListPosition offset, top, index: " + lastListPosition.offset + ", "+lastListPosition.top + ", "+lastListPosition.index);
        }
    }
}
