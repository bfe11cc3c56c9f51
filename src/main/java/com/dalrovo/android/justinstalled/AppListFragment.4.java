/*
 * Wires up input handling for a fragment that shows installed apps in a list or grid.
 * setupListeners connects the search buttons, the search layout's back listener, item clicks, an
 * optional pinch-zoom detector, a gesture detector and one touch listener on listView. The touch
 * listener routes every event through these and decides whether the event is consumed. Static
 * PrefsManager flags are read on each event, so changing them takes effect without re-wiring. The
 * fields appsLoaded, powerMenu, circleMenu and consumeTouch are shared between the gesture
 * callbacks and the touch listener.
 */
package com.dalrovo.android.justinstalled;

import app.adapters.InstalledAppsDbAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.views.CustomSearchLayout;
import com.dalrovo.android.justinstalled.views.IndexableGridView;
import com.dalrovo.android.justinstalled.views.IndexableListView;
import com.skydoves.powermenu.CustomPowerMenu;
import com.slidinglayer.SlidingLayer;
import listeners.AppDbListener;
import app.folders.EditTagDialog;
import app.folders.FolderChooserDialog;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.ItemActionListener;
import interfaces.ThemeAwareView;
import logging.LogTags;
import app.swipe.AppPickerListener;
import app.swipe.AppSelectionListener;
import search.SearchHelper;

/**
 * The fragment implements its own callbacks, so it passes itself as the item click listener, the
 * search back listener and the SearchHelper listener.
 */
public class AppListFragment extends Fragment implements ActionConfirmListener,
        AppDbListener, JinaBaseActivity.ProgressListener,
        FolderChooserDialog.FolderPickListener, AppSelectionListener, EditTagDialog.TagListener, AppDetailListener,
        AppPickerListener,
        CircleMenu.VisibilityListener,
        EnanchedLayoutManager.ScrollCallback, AdapterView.OnItemClickListener,
        ItemActionListener {

    protected JustInstalledApplication app;
    protected AbsListView listView;

    private CircleMenu circleMenu ;

    protected InstalledAppsDbAdapter appAdapter;
    protected View rootView;
    protected SlidingLayer slidingLayer;
    protected EditText searchBox;
    private float dimAlpha = 0.6f;
    protected ProgressBar progressBar;
    protected TextView progressText;
    private CustomPowerMenu powerMenu;
    protected Toolbar bottomToolbar;
    protected int maxItems = 100;
    private int selectedIndex = -1;
    private String extraParam;
    private String currentTitle;
    protected JinaMainActivity mainActivity;
    protected int baseColumnWidth = 0;
    protected ScaleGestureDetector scaleDetector;

    private InstalledAppInfo selectedApp = null;
    /**
     * Set by onFling and cleared by the touch listener on the next event the gesture detector
     * handles, so that one event is consumed.
     */
    private boolean appsLoaded = false;
    protected boolean drawerModeSuppressed = false;

    /**
     * When true, the touch listener consumes every event that reaches its last check.
     */
    private boolean consumeTouch = false;

    /**
     * Reloads the app list on every broadcast it receives, without reading the intent's extras or
     * action.
     */
    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mAppScraped");
            reloadAppList();
        }
    };

    /**
     * rootView, listView and mainActivity are dereferenced directly, so all three must be set
     * before this runs.
     */
    protected void setupListeners() {
        // The search and cancel buttons share onVisibilityChanged, passing true and false. Their
        // long presses reset the view state or clear the search text.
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
        rootView.findViewById(R.id.fab_cancel_search).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearSearchText();
                return true;
            }
        });

        // Both branches require the view to be a CustomSearchLayout. If the preference is off,
        // null is passed instead of this, and any other view type is left untouched.
        if (PrefsManager.useSearchBackListener && rootView.findViewById(R.id.layoutSearchFS) instanceof CustomSearchLayout) {
            ((CustomSearchLayout) rootView.findViewById(R.id.layoutSearchFS)).setBackListener(this);
        } else if (rootView.findViewById(R.id.layoutSearchFS) instanceof CustomSearchLayout) {
            ((CustomSearchLayout) rootView.findViewById(R.id.layoutSearchFS)).setBackListener(null);
        }

        listView.setOnItemClickListener(this);

        // When pinch zoom is disabled, scaleDetector is not created here, so the touch listener
        // checks both the flag and null.
        if (!PrefsManager.disablePinchZoom) {
            scaleDetector = new ScaleGestureDetector(getActivity(), new IconZoomListener());
        }

        final GestureDetector gDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
                    // A fling is ignored when paging is off or the motion is mostly vertical. It
                    // is also ignored while an index scroller is being used, so dragging the
                    // scroller does not page.
                    if (!PrefsManager.flingPaging) return false;
                    if (Math.abs(velocityX) < Math.abs(velocityY)) return false;
                    if (listView instanceof IndexableListView && ((IndexableListView) listView).isScrollerShown()) return false;
                    if (listView instanceof IndexableGridView && ((IndexableGridView) listView).isScrollerActive()) return false;

                    // This is one less than the visible row count. For example, first 20 and last
                    // 29 give 9.
                    int listHeight = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                    // A rightward fling pages back, giving max(0, 20 - 9) = 11. A leftward fling,
                    // or a null start event, selects the last visible row (29), which brings it to
                    // the top.
                    if (event != null && !(event.getRawX() >= event2.getRawX())) {
                        listView.setSelection(Math.max(0,(listView.getFirstVisiblePosition() - listHeight)));
                    } else {
                        listView.setSelection(Math.min(listView.getCount(), listView.getLastVisiblePosition()));
                    }
                    // The flag makes the touch listener return true for this event and cancel any
                    // pending custom long press.
                    appsLoaded = true;
                    Log.v(LogTags.TAG, String.format("FragAppsList.onFling: " ));
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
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
        // With custom long press on, the detector's own long press is disabled, so handleLongPress
        // is reached only through the posted runnable and is not called twice.
        if (PrefsManager.customLongPress) { gDetector.setIsLongpressEnabled(false); }

        listView.setOnTouchListener(new View.OnTouchListener() {
            // The slop is read once per listener from the list's context.
            ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
            int slop = vc.getScaledTouchSlop();

            // This holds the most recently posted runnable, so each removeCallbacks call cancels
            // the press started by the latest DOWN.
            Runnable pendingLongPress;
            float downX;
            float downY;

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                // Custom long press: fired after a scaled timeout unless the finger moves beyond half the touch slop
                if (PrefsManager.customLongPress && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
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
                // A cancelled gesture drops the pending long press.
                if (PrefsManager.customLongPress && event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    view.removeCallbacks(pendingLongPress);
                }
                if (PrefsManager.customLongPress && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Movement is measured in raw screen coordinates from the DOWN point. slop/2
                    // uses integer division, so a slop of 24 cancels after more than 12 px on
                    // either axis.
                    float dX = event.getRawX() - downX;
                    float dY = event.getRawY() - downY;

                    if (Math.abs(dX) > slop/2 || Math.abs(dY) > slop/2) {
                        Log.v(LogTags.TAG, String.format("SwipeDismissListViewTouchListener.onTouch: " ));
                        view.removeCallbacks(pendingLongPress);
                    }

                }
                // Releasing before the timeout cancels the long press and resets the origin.
                if (PrefsManager.customLongPress && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    downX = 0;
                    downY = 0;
                    view.removeCallbacks(pendingLongPress);
                }

                // Section taps are handled only with a vertical index on a ThemeAwareView while
                // the sort order is not NAME. Because verticalIndex is required here, getSectionAt
                // always receives the Y coordinate. The event is not consumed, so processing
                // continues.
                if (PrefsManager.indexScrollerEnabled && PrefsManager.verticalIndex && listView instanceof ThemeAwareView &&
                        SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        boolean handled;
                        if (((ThemeAwareView) listView).getScroller() != null) {
                            handled = ((ThemeAwareView) listView).getScroller().isTouchInside(event);
                            if (handled) {
                                String section = ((ThemeAwareView) listView).getScroller().getSectionAt(PrefsManager.verticalIndex? event.getY() : event.getX());
                                scheduleSortByName(section);

                            }
                        }
                    }
                }

                // The scale detector sees every event while zoom is enabled, but its result does
                // not affect the return value.
                if (!PrefsManager.disablePinchZoom) {
                    ScaleGestureDetector detector = scaleDetector;
                    if (detector != null) {
                        detector.onTouchEvent(event);
                    }
                }
                // A double tap alone is not consumed. Only an event handled while appsLoaded is
                // set, which is the fling's final event, returns true here.
                if (gDetector.onTouchEvent(event)) {
                    if (appsLoaded) {
                        appsLoaded = false;
                        view.removeCallbacks(pendingLongPress);
                        return true;
                    }
                }
                // While the power menu is showing, every touch is swallowed so the list underneath
                // neither scrolls nor clicks.
                if (PrefsManager.powerMenuEnabled && powerMenu != null && powerMenu.isShowing()) {
                    view.removeCallbacks(pendingLongPress);
                    return true;
                }
                // While the circle menu is open, the list forwards touches to it and consumes
                // them.
                if (PrefsManager.circleMenuEnabled && circleMenu != null && circleMenu.isOpened()) {
                    circleMenu.dispatchTouchEvent(event);
                    view.removeCallbacks(pendingLongPress);
                    return true;
                }
                if (consumeTouch) return true;

                // Returning false lets the list perform its normal scrolling and item clicks.
                return false;
            }

        });

        slidingLayer = (SlidingLayer) rootView.findViewById(R.id.slidingLayerCategories);
        // setupSlidingLayer runs after slidingLayer is assigned from the layout.
        setupSlidingLayer();

        // The quote filter is installed before SearchHelper attaches to the same box, with this
        // fragment as listener.
        AppUtils.addSingleQuoteFilter(searchBox);
        SearchHelper.attach(getActivity(), mainActivity.getSearchAnchor(), searchBox, this);
        setupToolbarListeners();

    }

    /**
     * obj and mode are ignored. The adapter's currently checked ids are added to the chosen
     * folder.
     */
    @Override
    public void onFolderPicked(Folders folder, Object obj, Boolean mode) {
        addAppsToFolder(folder, appAdapter.getCheckedIds());
    }

    /**
     * A toolbar that is INVISIBLE still counts as visible, because only GONE hides search. Without
     * a toolbar, the preference alone decides.
     */
    public boolean isSearchVisible() {
        if (bottomToolbar != null) {
            return bottomToolbar.getVisibility() != View.GONE && PrefsManager.showSearchBar;
        } else {
            return PrefsManager.showSearchBar;
        }
    }

}
