/*
 * Builds the main app list screen and routes its interaction: a key listener sends back presses to
 * a prioritized chain that closes the innermost open layer, filter state in SearchFilters drives
 * the toolbar indicators, and the list padding and floating-button margins follow the scroll and
 * sort preferences. The sliding layer opens a tags filter child fragment that receives the current
 * multi-selection. Several steps depend on order: setupToolbar inflates the title view that
 * updateTopToolbarInfos looks for, and setupSlidingLayer reads and then resets multiSelStarted
 * each time the layer fires.
 */
package com.dalrovo.android.justinstalled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import app.adapters.InstalledAppsDbAdapter;
import app.folders.ApkManagerUtils;
import app.folders.EditTagDialog;
import app.folders.FolderChooserDialog;
import app.scraper.AppType;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.views.IndexableGridView;
import com.skydoves.powermenu.CustomPowerMenu;
import com.slidinglayer.SlidingLayer;
import com.squareup.picasso.Picasso;
import java.util.List;
import logging.LogTags;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.ItemActionListener;
import interfaces.ThemeAwareView;
import app.swipe.AppPickerListener;
import app.swipe.AppSelectionListener;
import app.swipe.EventDispatcher;
import listeners.AppDbListener;

/**
 * The implemented interfaces let this one fragment act as the callback target for selection,
 * folder picking, confirmation, detail, database, tag-editing, scroll and item-action events, so a
 * child dialog or fragment can be passed the fragment itself.
 */
public class AppListFragment extends Fragment implements
        app.swipe.AppSelectionListener,
        AdapterView.OnItemClickListener,
        CircleMenu.VisibilityListener,
        JinaBaseActivity.ProgressListener,
        FolderChooserDialog.FolderPickListener,
        app.swipe.AppPickerListener,
        listeners.ActionConfirmListener,
        AppDetailListener,
        listeners.AppDbListener,
        EditTagDialog.TagListener,
        EnanchedLayoutManager.ScrollCallback,
        listeners.ItemActionListener {

    private EventDispatcher appListAdapter;

    protected View rootView;
    private float dimAlpha = 0.6f;

    protected int maxItems = 100;
    protected boolean appsScraped = false;

    protected boolean keyboardVisible = false;

    private CircleMenu circleMenu;
    private CustomPowerMenu powerMenu;

    protected TextView appsFoundText;

    protected SlidingLayer slidingLayer;
    protected JinaMainActivity mainActivity;

    private CharSequence title = null;

    private boolean multiSelStarted = false;

    protected InstalledAppsDbAdapter appAdapter;
    protected JustInstalledApplication app;
    protected ProgressBar progressBar;
    protected TextView progressText;
    protected ProgressBar loadingBar;

    protected ThemeUtils.ThemeAttributes themeAttributes;

    private int dpScale;
    /**
     * Starts at -1; onReturnToList passes this value straight to GridView.setNumColumns, so it
     * must hold a column count by the time a grid returns from detail.
     */
    private int selectedIndex = -1;

    /**
     * Used directly as pixel bottom padding for the list in layoutFloatingButtons, added on top of
     * any side-scroller allowance.
     */
    protected int iconSize = 100;
    private InstalledAppInfo detailApp = null;

    private boolean hideSort = false;

    /**
     * Despite the name, only setSidebarOpen writes this flag.
     */
    private boolean needsRefresh = false;
    /**
     * Despite the name, only setFabVisible writes this flag.
     */
    private boolean detailViewRequested = false;
    private boolean appsLoaded = false;

    /**
     * Set elsewhere; onReturnToList consumes it once to reopen the keyboard and then clears it.
     */
    private boolean refreshPending = false;

    private InstalledAppInfo selectedApp;
    /**
     * Replaced by SearchFilters.createDefaultInstance() when a back press clears filters, so
     * callers must not hold a stale reference.
     */
    private SearchFilters.SearchFiltersInstance searchFilters;

    private FolderContainerView folderContainer;

    protected androidx.appcompat.view.b_2 actionMode;
    protected boolean actionModeActive;
    protected EditTagDialog editTagDialog;
    protected AbsListView listView;
    protected Toolbar topToolbar;

    protected Menu optionsMenu;

    private String currentTitle;


    /**
     * Stores the value in detailViewRequested; nothing in this method touches a button.
     */
    public void setFabVisible(boolean value) {
        detailViewRequested = value;
    }


    /**
     * Stores the value in needsRefresh.
     */
    public void setSidebarOpen(boolean value) {
        needsRefresh = value;
    }


    /**
     * Refreshes the result count and the filter indicator icons in the toolbar from the static
     * SearchFilters state; call it after every filter or list change, and only after setupToolbar
     * has added the custom title view.
     */
    protected void updateTopToolbarInfos() {
        Log.v(LogTags.TAG, String.format("FragAppsList.updateTopToolbarInfos: "));
        // Both views must exist, and topToolbar is dereferenced without a check, so it must
        // already be set whenever these two are.
        if (appsFoundText != null && listView != null) {
            // The count is the list's current item count, so it reflects whatever the adapter
            // holds after filtering.
            appsFoundText.setText(String.valueOf(listView.getCount()));
            View sampleViewInflated = topToolbar.getRootView();

            // Returns early when the custom title layout has not been inflated yet, which happens
            // before setupToolbar runs.
            if (sampleViewInflated == null || sampleViewInflated.findViewById(R.id.fs_action_title_id) == null)
                return;

            sampleViewInflated.findViewById(R.id.img_filter_applied_clear).setVisibility( (SearchFilters.isAnyFilterActive() ? View.VISIBLE : View.GONE) );
            sampleViewInflated.findViewById(R.id.img_filter_applied_name).setVisibility( (SearchFilters.isNameFilterActive() ? View.VISIBLE : View.GONE) );
            sampleViewInflated.findViewById(R.id.img_filter_applied_mkt).setVisibility( (SearchFilters.isMarketFilterActive() ? View.VISIBLE : View.GONE) );
            // The preset indicator also lights up for the notes and alarms filters, which are
            // checked as separate static flags.
            sampleViewInflated.findViewById(R.id.img_filter_applied_preset).setVisibility((SearchFilters.isPresetFilterActive() || SearchFilters.currentWithNotes ||
                    SearchFilters.currentWithAlarms ? View.VISIBLE : View.GONE));

            // The category icon and label are shown together and only when a category filter is
            // active and the source kind is not UNKNOWN.
            sampleViewInflated.findViewById(R.id.img_filter_applied_category).setVisibility( (SearchFilters.isCategoryFilterActive() && (SearchFilters.currentSourceKind != AppType.UNKNOWN)) ? View.VISIBLE : View.GONE );
            sampleViewInflated.findViewById(R.id.txt_filter_applied_category).setVisibility( (SearchFilters.isCategoryFilterActive() && (SearchFilters.currentSourceKind != AppType.UNKNOWN)) ? View.VISIBLE : View.GONE );
            sampleViewInflated.findViewById(R.id.img_filter_applied_tag).setVisibility( SearchFilters.isTagFilterActive() ? View.VISIBLE : View.GONE);
            sampleViewInflated.findViewById(R.id.txt_filter_applied_tag).setVisibility( SearchFilters.isTagFilterActive() ? View.VISIBLE : View.GONE);

            // isShown is true only when the tag icon and every ancestor are visible, so the lookup
            // runs only when the indicator set just above actually appears.
            if (sampleViewInflated.findViewById(R.id.img_filter_applied_tag).isShown() &&
                    !AppUtils.isNullOrEmpty(SearchFilters.currentPackageQuery)) {
                // The tag filter value is stored in currentPackageQuery, so the personal tag is
                // looked up by that string; a missing tag leaves the previous image untouched.
                PersonalTags personalTag = DatabaseHelper.findPersonalTag(getContext(), SearchFilters.currentPackageQuery);
                if (personalTag != null)
                    Picasso.v(app).o("file://" + "/" + personalTag.getTagIconPath()).i(((ImageView) sampleViewInflated.findViewById(R.id.img_filter_applied_tag)));
            }

            // category (apps/games/etc.)
            if (SearchFilters.currentSourceKind == AppType.APP) {
                // Apps and games each get their own string and a SRC_ATOP color tint on the
                // category icon; any other kind clears the tint and shows the tag query in
                // parentheses instead.
                String category = getString(R.string.apps);
                ((ImageView) sampleViewInflated.findViewById(R.id.img_filter_applied_category)).setColorFilter(0x550000FF, PorterDuff.Mode.SRC_ATOP);
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_category)).setText(category);
            } else if (SearchFilters.currentSourceKind == AppType.GAME) {
                String category = getString(R.string.games);
                ((ImageView) sampleViewInflated.findViewById(R.id.img_filter_applied_category)).setColorFilter(0x55FF00FF, PorterDuff.Mode.SRC_ATOP);
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_category)).setText(category);
            } else {
                // Reached for any kind other than APP or GAME; a null tag query is shown as
                // "(null)" because of string concatenation.
                String category = SearchFilters.currentTagQuery;
                ((ImageView) sampleViewInflated.findViewById(R.id.img_filter_applied_category)).setColorFilter(null);
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_category)).setText("(" + category + ")");
            }

            // Without an active tag filter the label is blanked, so stale text from an earlier tag
            // does not stay behind.
            if (SearchFilters.isTagFilterActive() && SearchFilters.currentPackageQuery != null) {
                String tag = SearchFilters.currentPackageQuery;
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_tag)).setText("(" + tag + ")");
            } else {
                ((TextView) sampleViewInflated.findViewById(R.id.txt_filter_applied_tag)).setText("");
            }
        }
    }

    /**
     * Makes the root view receive hardware keys so the back key can be routed through
     * onExternalBackPressed instead of the default activity handling.
     */
    public void setupKeyListener() {

        // Without focusable-in-touch-mode the root view would not get key events after touch
        // input.
        rootView.setFocusableInTouchMode(true);

        rootView.bringToFront();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the key-up event is acted on, so a single press is not handled twice
                    // for down and up.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return false;
                    return onExternalBackPressed();
                }
                // All other keys are left unconsumed for the default handling.
                return false;
            }
        });

    }



    /**
     * Handles a back press by closing the first open layer found, in this order: power menu, open
     * folder, app detail fragment, sliding layer, kept search, empty search, keyboard overlay,
     * action mode, folder selection, folder power menu, then active filters; true means the press
     * was consumed.
     */
    @Override
    public boolean onExternalBackPressed() {
        Log.d(LogTags.TAG, String.format("FragAppsList.onExternalBackPressed: "));
        if (powerMenu != null && powerMenu.n()) {
            powerMenu.l();
            return true;
        } else if (folderContainer != null && folderContainer.isShown() && folderContainer.isFolderOpen()) {
            folderContainer.closeFolder();
            return true;
        } else if (getFragmentManager() != null && getFragmentManager().h0("APP_DETAIL_FRAGMENT") != null) {
            // detailApp is cleared before the detail fragment decides whether it consumes the
            // press itself.
            detailApp = null;
            // The detail fragment gets the first chance to handle back, for example to close
            // something inside it; only when it declines is it closed here.
            if (((AppDetailFragment) getFragmentManager().h0("APP_DETAIL_FRAGMENT")).onExternalBackPressed()) {
                return true;
            } else {
                ((AppDetailFragment) getFragmentManager().h0("APP_DETAIL_FRAGMENT")).onDetailClosing();
                getFragmentManager().m().o(getFragmentManager().h0("APP_DETAIL_FRAGMENT")).i();
                // After the detail fragment is told it is closing and removed, the list is
                // notified and, if the preference is on, scrolled back to its remembered position.
                onAppDetailClosed();
                if (PrefsManager.restoreListPosition)
                    restoreLastListPosition();
                Log.d(LogTags.TAG, String.format("FragAppsList.onExternalBackPressed: from app detail"));
                return true;
            }
        } else if (slidingLayer.o()) {
            slidingLayer.e(true);
            return true;
        } else if (
                PrefsManager.keepSearchOnBack &&
                searchFilters != null &&
                searchFilters.active) {
                // With keepSearchOnBack the search state goes to the activity and the press is
                // reported as unconsumed, letting the caller continue its own back handling.
                mainActivity.handleSearchBack(true);
                return false;
        } else if (searchFilters != null &&
                searchFilters.active &&
                SearchFilters.currentUsageCount == 0) {
            // A search that is active but has a usage count of zero is closed by hiding the search
            // overlay rather than leaving the screen.
            onVisibilityChanged(false);
            return true;
        } else if (PrefsManager.backClosesOverlay && keyboardVisible) {
            // With backClosesOverlay, a visible keyboard is dismissed through the same visibility
            // path before anything else closes.
            onVisibilityChanged(false);
            return true;
        } else if (actionMode != null && actionModeActive) {
            actionMode.b();
            return true;
        } else if (folderContainer != null && folderContainer.isSelectionActive()) {
            folderContainer.clearSelection();
            return true;
        } else if (folderContainer != null && folderContainer.isPowerMenuShowing()) {
            folderContainer.dismissPowerMenu();
            return true;
        } else if (!isSelectionMode() &&
                ((searchFilters != null && searchFilters.hasActiveFilters()) || SearchFilters.isAnyFilterActive())) {
            // Outside selection mode, any remaining filter is dropped by swapping in a default
            // filter instance and relaying out the items; the press never reaches the activity in
            // that case.
            searchFilters = SearchFilters.createDefaultInstance();
            updateItemSize(true);
            return true;
        } else {
            // Nothing was open, so the caller may handle the press, such as leaving the screen.
            return false;
        }
    }

    /**
     * Posts refreshOnResume to the UI thread so background callers can trigger a list refresh.
     */
    @Override
    public void refreshAppsOnUiThread() {
        // The isAdded check guards getActivity, which can return null once the fragment is
        // detached; the refresh is then skipped, not queued.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshOnResume();
                }
            });
        }
    }

    /**
     * Both receivers call onAppScraped for their broadcast, so new scrape data and new usage stats
     * take the same refresh path.
     */
    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mAppScraped");
            onAppScraped();
        }
    };

    public BroadcastReceiver usageStatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mMessageUsageStats");
            onAppScraped();
        }
    };

    /**
     * Changing stack-from-bottom does not redraw existing rows by itself; pass reset to invalidate
     * them immediately.
     */
    public void setListStackFromBottom(boolean value, boolean reset) {
        listView.setStackFromBottom(value);
        if (reset)
            listView.invalidateViews();
    }

    /**
     * Wires the sliding layer so that its a() callback shows the tags filter child fragment,
     * configured for the current multi-selection.
     */
    protected void setupSlidingLayer() {
        // A one-element array lets the anonymous listener change the flag, because captured locals
        // must be effectively final; b() sets it and c() clears it.
        final boolean[] mListenerDisabled = {false};
        slidingLayer.setOnInteractListener(new SlidingLayer.b_2() {
            @Override
            public void a() {
                // While b() has disabled the listener, a() does nothing until c() runs.
                if (mListenerDisabled[0]) return;
                TagsFilterFragment tfg;
                // An existing TAGS_FILTER fragment is reused and rebound to this fragment with a
                // forced refresh; otherwise a new one is created with the current theme
                // attributes.
                if (getChildFragmentManager().h0("TAGS_FILTER") != null) {
                    tfg = (TagsFilterFragment)getChildFragmentManager().h0("TAGS_FILTER");
                    tfg.setReader(AppListFragment.this);
                    tfg.pendingRefresh = true;
                } else {
                    tfg = TagsFilterFragment.newInstanceDefault(AppListFragment.this, themeAttributes);
                }

                // In multi-selection the app info is passed only when exactly one item is checked,
                // for example one checked id loads that app and two checked ids pass null; the
                // fragment also gets this fragment as callback.
                if (multiSelStarted) {
                    // The checked id list holds Integer values, so get(0) is cast back to Integer
                    // for the database lookup.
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

                // pendingRefresh is set for a reused fragment above; a new instance is refreshed
                // here only if its own flag is already set.
                if (tfg.pendingRefresh)
                    tfg.refresh();

                // The selection-mode request is consumed once, so the next a() call opens the
                // filter in normal mode unless multiSelStarted is set again.
                multiSelStarted = false;

                tfg.setSlidingLayer(slidingLayer);
                // tfg is passed with the categoriesFilterFragment container and the TAGS_FILTER
                // tag, the same tag looked up at the start of a().
                getChildFragmentManager().m().q(R.id.categoriesFilterFragment, tfg, "TAGS_FILTER")
                        .i();
                tfg.showBackIcon();
            }

            @Override
            public void b() {
                mListenerDisabled[0] = true;
            }

            // Looks up the CATEGORY_FILTER child and, when present, runs a transaction on it, then
            // re-enables a().
            @Override
            public void c() {
                Fragment fragment = getChildFragmentManager().h0("CATEGORY_FILTER");
                if (fragment != null) {
                    FragmentTransaction trans = getChildFragmentManager().m();
                    trans.o(fragment);
                    trans.h();
                }
                mListenerDisabled[0] = false;
            }

            @Override
            public void d() {

            }
        });
    }

    /**
     * Sets list padding and floating button margins from the side-scroll and vertical-list
     * preferences and the sort order, and attaches the letter scroller touch handler when a
     * horizontal scroller view exists.
     */
    protected void layoutFloatingButtons() {
        int iMarginDp = Math.round(getResources().getDimension(R.dimen.app_icon_left_margin));
        Math.round(getResources().getDimension(R.dimen.app_icon_right_margin));

        ViewGroup.MarginLayoutParams marginPar = (ViewGroup.MarginLayoutParams)
                rootView.findViewById(R.id.fab_search).getLayoutParams();
        ViewGroup.MarginLayoutParams marginParCancel = (ViewGroup.MarginLayoutParams)
                rootView.findViewById(R.id.fab_cancel_search).getLayoutParams();
        // An IndexableGridView counts as the large layout, which picks the icon dimension values
        // and a taller scroller allowance below.
        boolean withLarge = listView instanceof IndexableGridView;
        marginPar.bottomMargin = getResources().getDimensionPixelSize(withLarge ?
                        R.dimen.fabBottomMarginIcon :
                        R.dimen.fabBottomMarginList);

        marginParCancel.bottomMargin = getResources().getDimensionPixelSize(withLarge ?
                        R.dimen.fabBottomMarginIcon :
                        R.dimen.fabBottomMarginList) ;


        // These fixed 2dp bottom and 4dp right margins are what the following branches start from,
        // not the dimension values read just above.
        marginPar.bottomMargin = AppDbUtils.dpToPx(getContext(), 2);
        marginParCancel.bottomMargin = AppDbUtils.dpToPx(getContext(), 2);

        marginPar.rightMargin = AppDbUtils.dpToPx(getContext(), 4);
        marginParCancel.rightMargin = AppDbUtils.dpToPx(getContext(), 4);

        // The horizontal scroller starts hidden and is shown again only in the horizontal
        // side-scroll branch.
        if (rootView.findViewById(R.id.horizontalScroller) != null)
            rootView.findViewById(R.id.horizontalScroller).setVisibility(View.GONE);


        if (PrefsManager.sideScrollEnabled || SearchFilters.currentSortOrder == SearchFilters.SortOrder.NAME) {

            if (PrefsManager.verticalList) {
                // For a vertical list the right padding is a quarter of the left margin plus 24
                // units times dpScale; with a 16px margin and dpScale 2 that is 4 + 48 = 52px, and
                // both buttons move 24dp from the edge.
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
                View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The preference and sort checks are made on each touch, so this listener
                        // does nothing once side scrolling is turned off or the list is sorted by
                        // name.
                        if (PrefsManager.sideScrollEnabled && !PrefsManager.verticalList && listView instanceof ThemeAwareView) {
                            if (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME && listView != null && ((ThemeAwareView) listView).getScroller() != null) {
                                // The letter under the touch point is read from the list's
                                // scroller; verticalList is false in this branch, so the X
                                // coordinate is used, and that letter is handed to
                                // scheduleSortByName.
                                String letter = ((ThemeAwareView) listView).getScroller().getLetterAt(PrefsManager.verticalList ? event.getY() : event.getX());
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
                    // Without a horizontal scroller view the space is reserved in the padding:
                    // with dpScale 2, iconSize 100 and a LARGE grid the bottom padding is
                    // (int)(1.4 * 96) + 100 = 234px, or 96 + 100 = 196px otherwise.
                    listView.setPadding(
                            iMarginDp,
                            0,
                            iMarginDp,
                            (int) ((withLarge && "LARGE".equals(listView.getTag()) ? 1.4 : 1) * (48 * dpScale)) + iconSize);


                    // The buttons are lifted by the same 48 * dpScale (96px at dpScale 2), without
                    // the 1.4 factor used for the padding.
                    marginPar.bottomMargin = marginPar.bottomMargin + (48 * dpScale);
                    marginParCancel.bottomMargin = marginParCancel.bottomMargin + (48 * dpScale);
                }
            }
            listView.invalidateViews();
        } else {

            // Without side scrolling or name sort, the list only needs side margins and iconSize
            // of bottom padding.
            listView.setPadding(iMarginDp, 0, iMarginDp, iconSize);
            listView.invalidateViews();

        }

        (rootView.findViewById(R.id.fab_search)).setLayoutParams(marginPar);
        (rootView.findViewById(R.id.fab_cancel_search)).setLayoutParams(marginParCancel);

        // Both buttons are drawn partly transparent so the rows behind them stay visible.
        rootView.findViewById(R.id.fab_search).setAlpha(0.7f);
        rootView.findViewById(R.id.fab_cancel_search).setAlpha(0.7f);
    }

    /**
     * Rebuilds the circle menu for the selected app; the menu is created once and cleared on every
     * call, so repeated calls do not stack items.
     */
    protected void setupCircleMenuItems(InstalledAppInfo selectedApplication) {
        if (circleMenu == null)
            circleMenu = createCircularMenu();

        circleMenu.clearItems();

        // A null selection counts as installed and gets the full item list; when hideSort is set,
        // the sort and choose-tag slots are passed as null.
        if (selectedApplication == null || !selectedApplication.isUninstalled()) {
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
            // Uninstalled apps get a reduced menu with no uninstall, favourite, sort or tag
            // entries.
            circleMenu.addItems(
                    createRotatedImageView(R.mipmap.ic_launcher, 0),
                    createMenuItem(R.drawable.ic_more_horiz_white_48dp, getString(R.string.more), 6),
                    createMenuItem(R.drawable.ic_info_outline_white_48dp, getString(R.string.app_details), 1),
                    createMenuItem(R.drawable.ic_shop_white_48dp, getString(R.string.app_store), 7));

            // If the backup check throws, the error is logged and the menu keeps only the four
            // base items.
            try {
                // Restore and delete-apk entries are added only when the APK manager is available
                // and the app has a stored backup.
                if (ApkManagerUtils.isApkManagerAvailable() && selectedApplication.hasBackup()) {
                    circleMenu.addView(createMenuItem(R.drawable.ic_restore_white_48dp, getString(R.string.restore), 20));
                    circleMenu.addView(createMenuItem(R.drawable.ic_delete_forever_white_36dp, getString(R.string.delete_apk), 21));
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in setupCircleMenuItems", e);
            }
        }
    }


    /**
     * Runs when the list comes back from the app detail view: restores the grid column count,
     * clears checked items, forgets the detail app and reopens the keyboard if a refresh requested
     * it.
     */
    public void onReturnToList() {
        // Only a GridView gets its column count set and its checked items cleared; other list
        // types keep their checked state.
        if (listView != null && listView instanceof GridView) {
            ((GridView) listView).setNumColumns(selectedIndex);
            appAdapter.clearChecked();
        }

        detailApp = null;

        // The keyboard is reopened only if it is not already visible, and the request is cleared
        // so it happens once.
        if (refreshPending && !keyboardVisible) {
            showKeyboard();
            refreshPending = false;
        }
    }

    /**
     * Installs the custom title view into the toolbar, wires its filter-clear actions and sets the
     * navigation icon for selection or normal mode.
     */
    protected void setupToolbar() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().u(false);

        // The title layout is inflated only when it is not found, so calling this again does not
        // add a second copy to the toolbar.
        if (topToolbar.getRootView().findViewById(R.id.fs_action_title_id) == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.fs_action_title_view, null);
            topToolbar.addView(view);
        }

        ((TextView)topToolbar.findViewById(R.id.action_bar_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title clears filters only when some filter is active; the clear icon
                // below clears them without that check.
                if (!SearchFilters.isAnyFilterActive())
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

        // appsFoundText is bound here, so updateTopToolbarInfos shows no count before this method
        // runs.
        appsFoundText = (TextView) (topToolbar.findViewById(R.id.txtAppsFoundFS));
        ((TextView)(topToolbar.findViewById(R.id.action_bar_title))).setText(title);
        appsFoundText.setVisibility(View.VISIBLE);
        topToolbar.requestLayout();


        // In selection mode the navigation button sends the activity's back press, which leads
        // into onExternalBackPressed, and shows a back arrow instead of the menu icon.
        if (isSelectionMode() && mainActivity != null) {
            mainActivity.drawerToggle.h(false);
            mainActivity.drawerToggle.j(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null ) getActivity().onBackPressed();
                }
            });

            topToolbar.setNavigationIcon(R.drawable.icon_toolbar_back);
        } else {
            mainActivity.drawerToggle.h(true);
            topToolbar.setNavigationIcon(R.drawable.icon_nav_menu);
        }
    }

    //-------------------------------------------
    //region FOLDER_SEL_INTERFACE
    //-------------------------------------------



    @Override
    public boolean isAppAllowed(List appsList, InstalledAppInfo selectedApp) {
        // Answers whether the apps may go into the folder by trying the move with the adapter's
        // currently checked ids; appAdapter must be set before this callback arrives.
        return moveAppsToFolder(appsList, appAdapter.getCheckedIds(), selectedApp);
    }

    //-------------------------------------------
    //endregion
    //-------------------------------------------



}
