package com.dalrovo.android.justinstalled;

import app.adapters.InstalledAppsDbAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import callbacks.ActionModeFinisher;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.BitmapUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.slidinglayer.SlidingLayer;
import app.folders.FolderChooserDialog;
import dialogs.TagsDialog;
import events.AppPickerListener;
import events.AppSelectionListener;
import events.EventDispatcher;
import interfaces.ActionConfirmListener;
import interfaces.AppDetailListener;
import interfaces.ItemActionListener;
import interfaces.ThemeAwareView;
import java.util.ArrayList;
import java.util.List;
import logging.LogTags;
import prompts.TapTargetPrompt;
import prompts.TapTargetSequence;
import tasks.AppDbListener;

public class AppListFragment extends Fragment implements
        ActionConfirmListener,
        AppDbListener,
        JinaBaseActivity.ProgressListener,
        FolderChooserDialog.FolderPickListener,
        AppSelectionListener,
        TagsDialog.TagListener,
        AppDetailListener,
        AppPickerListener,
        CircleMenu.VisibilityListener,
        EnanchedLayoutManager.ScrollCallback,
        AdapterView.OnItemClickListener,
        ItemActionListener{
    private float dimAlpha=0.6f;
    protected JinaMainActivity mainActivity;
    private boolean actionInProgress = false;
    private boolean needsRefresh = false;
    protected int maxItems=100;
    protected InstalledAppsDbAdapter appAdapter;
    protected JustInstalledApplication app;
    protected AbsListView listView;
    protected SlidingLayer slidingLayer;
    protected ProgressBar progressBar;
    protected ProgressBar loadingBar;
    protected TextView progressText;
    protected Toolbar topToolbar;
    private CircleMenu circleMenu;
    protected EditText searchBox;
    protected SearchFilters.SearchFiltersInstance currentFilters;
    private SearchFilters.SearchFiltersInstance searchFilters;
    private SearchFilters.SearchFiltersInstance appFilters;
    protected ActionMode  actionMode;
    protected View rootView;
    protected boolean appsScraped = false;
    protected boolean keyboardVisible = false;
    protected int firstVisiblePosition=0;
    private boolean multiSelStarted = false;
    protected int columnWidth = 0;
    protected int baseColumnWidth = 0;
    protected int iconSize = 100;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    private InstalledAppInfo pendingApp = null;
    protected boolean actionModeActive;
    private boolean pendingRefresh = false;
    private SearchFilters.SortOrder pendingFilters = null;
    protected int previousVisibility = View.VISIBLE;
    private int bottomPadding = -1;
    private EventDispatcher appListAdapter2;
    private FolderContainerView folderContainer;
    private InstalledAppInfo selectedApp;
    protected ScaleGestureDetector scaleDetector;
    private String currentTitle;
    private String pendingSortName;

    /**
     * Called when a cursor load finishes. The count is stored first so the toolbar info updated
     * further down shows the new total. Note that the auto-launch check dereferences data without
     * the null guard used above.
     */
    public void onFinishedReading(Cursor data, boolean append) {
        if (data != null)
            SearchFilters.currentUsageCount = data.getCount();
        Log.d(LogTags.TAG, "FragAppsList.onFinishedReading " + SearchFilters.currentUsageCount );
        hideProgressBar();
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        bindCursor(data);
        // Launches the first app only when exactly one row matched and the other preferences allow
        // it.
        if (PrefsManager.autoLaunchSingle && data.getCount() == 1 && SearchFilters.isShowSystem()) {
            launchFirstApp();
        }
        closeTagsFilter();
        if (listView != null) {
            applyZoomDefault();
        }
        if (listView != null && (PrefsManager.floatingKeyboardEnabled || (!keyboardVisible))) {
            setFastScroll(true);
        }
        updateToolbarsInfos();
        restoreLastListPosition();
        // A sort name requested earlier is scrolled to once, then cleared so later reloads keep
        // their own position. It is also cleared when the list has no scroller.
        if (listView != null && PrefsManager.sortScrollEnabled && (pendingSortName != null) && (listView instanceof ThemeAwareView) ) {
            if ((((ThemeAwareView) listView).getScroller() != null))  {
                listView.setSelection(((ThemeAwareView) listView).getScroller().positionOf(pendingSortName));
            }
            pendingSortName = null;
        }
    }

    protected void openAppsList(List<InstalledAppInfo> checked) {
        mainActivity.toggleHidden(checked, true, new ActionModeFinisher(actionMode), this);
    }

    public void onItemClick3(AdapterView<?> parent, View view,
                            int position, long id) {
        Log.d(LogTags.TAG, String.format("FragAppsList.onItemClick: %d", position));
        // While the circle menu is showing and set to hide the toolbar on click, the tap is
        // swallowed so it only dismisses the menu.
        if (circleMenu != null && PrefsManager.hideToolbarOnClick && circleMenu.isShown()) {
            return;
        }
        // A tap in folder reorder mode cancels the reorder instead of acting on the item.
        if ((folderContainer != null) && folderContainer.isReorderMode()) {
            folderContainer.undoSort();
            return;
        }
        if (isMainActivityAttached()&&(appAdapter != null)&& !appAdapter.isSelectionMode()) {
            startMultiSelect();
        }

        // The scroll position is captured before the click is handled, because launching or
        // opening details can rebuild the list.
        firstVisiblePosition = listView.getFirstVisiblePosition();
        try {
            InstalledAppInfo app = new InstalledAppInfo((Cursor) parent.getItemAtPosition(position));
            if (appAdapter.isSelectionMode()) {
                appAdapter.toggleItemChecked(id, view);
                // In the non-app-choosing flow, the info view in the selection toolbar is shown
                // only when exactly one item is checked.
                if (!isMainActivityAttached() && (appAdapter.getCheckedIds().size() != 1) && (actionMode != null)) {
                    MenuItemCompat.getActionView(actionMode.getMenu().findItem(R.id.FS_top_nav_action_multisel)).findViewById(R.id.toolbar_act_info).setVisibility(View.INVISIBLE);
                } else if (!isMainActivityAttached() && (actionMode != null)) {
                    MenuItemCompat.getActionView(actionMode.getMenu().findItem(R.id.FS_top_nav_action_multisel)).findViewById(R.id.toolbar_act_info).setVisibility(View.VISIBLE);
                }
                updateSelectedAppsCount();
            } else if (view.getId() == R.id.layoutImgMore)    {
                // When the more menu is not inline, the tapped app alone is made the checked item,
                // so the details view works on that single app.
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
                if (app.isUninstalled()) {
                    showAppDetails(app);
                } else {
                    // A pending non-name sort is applied before launching, so the list is already
                    // re-sorted when the user comes back.
                    if (PrefsManager.sortScrollEnabled && (pendingFilters != null) && (pendingFilters != SearchFilters.SortOrder.NAME)) {
                        applyPendingFilters();
                    }
                    AppUtils2.launchApp(getActivity(), app);
                    // Resetting filters only marks the list stale. The actual reload happens
                    // later, not before the launch.
                    if (PrefsManager.resetFiltersOnLaunch) {
                        SearchFilters.resetBadges();
                        currentFilters.reset();
                        needsRefresh = true;
                    }
                    if (PrefsManager.backToHomeOnLaunch) {
                        mainActivity.moveTaskToBack(true);
                    }
                }
            }
        } catch (Exception e){
            JustInstalledApplication.trackPageView("/Error in adapter");
            Log.e(LogTags.TAG, "Error in onItemClick", e);
        }
    }

    @Override
    public void refreshOnUiThread() {
        // Skipped when the fragment is detached, because getActivity() would return null.
        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadAppList();
                }
            });
    }

    protected void openAppsListByName(String tag, List<InstalledAppInfo> checked) {
        mainActivity.confirmRemoveTag(tag, checked, true, new ActionModeFinisher(actionMode), this);
    }

    /**
     * Progress strings are positional: [0] is the label, [1] the current value and [2] the
     * maximum. Both numbers must parse as integers, or a NumberFormatException is thrown.
     */
    public void onProgressUpdate2(Cursor data, String... progress) {
        bindCursor(data);
        progressText.setText(progress[0]);
        // The progress is set before the max. If the current value is larger than the old max, the
        // bar clamps it until the new max arrives.
        loadingBar.setProgress(Integer.parseInt(progress[1]));
        loadingBar.setMax(Integer.parseInt(progress[2]));
        appAdapter.notifyDataSetChanged();
        if( appAdapter.getCursor() != null )  {
            SearchFilters.currentUsageCount = appAdapter.getCursor().getCount();
            Log.v(LogTags.TAG, "onProgressUpdate " + SearchFilters.currentUsageCount);
            updateToolbarsInfos();
        }
    }

    @Override
    public void onStarted() {
        actionInProgress = true;
    }

    protected void moveAppsList(List<InstalledAppInfo> checked) {
        mainActivity.resetIcons(checked, true, new ActionModeFinisher(actionMode), this);
    }

    public void reloadAppList() {
        hideProgressBar();
    }

    protected void showLoadingIndicator() {
        // The layout is shown at once, but its progress bar and text stay hidden until the delayed
        // task below decides to reveal the bar.
        rootView.findViewById(R.id.currentProgressLayoutFS).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progressCurrentProgressFS).setVisibility(View.GONE);
        rootView.findViewById(R.id.txtCurrentProgressFS).setVisibility(View.GONE);

        // The bar is made visible only after a delay, so short loads finish before it flashes on
        // screen. The delay is 10 ms when shortProgressDelay is set and 600 ms otherwise.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PrefsManager.showProgressIndeterminate ||
                        PrefsManager.shortProgressDelay ||
                        PrefsManager.showProgressLoading) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // Runs on every caller's thread; a bar shown here stays visible until
                    // hideProgressBar() hides it, since the delayed task is never cancelled.
                    Log.d(LogTags.TAG, "progressBarShowed: " );
                }
            }
        }, PrefsManager.shortProgressDelay ? 10 : 600);
    }

    @Override
    public void onFinished(boolean refreshRequired, boolean success) {
        actionInProgress = false;
        // On a required refresh, the position is saved before the selection is cleared and the
        // list reloaded, so the reload can put it back.
        if (refreshRequired) {
            saveLastListPosition();
            clearSelection();
            appAdapter.clearChecked();
            updateSelectedAppsCount();
        }
    }

    public void hideAppsList(List<InstalledAppInfo> checked) {
        mainActivity.exportMarketLinks(checked, true, new ActionModeFinisher(actionMode), this);
    }

    public void refreshOnResume() {
        // With a non-name sort and keepScrollPosition off, fast scroll is turned off, likely
        // because the section index follows the name order.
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
        return mainActivity.toggleFavorites(checked, true, new ActionModeFinisher(actionMode), this);
    }

    public boolean filterByTag(PersonalTags tag) {
        ArrayList<PersonalTags> tags = new ArrayList<>();
        tags.add(tag);
        return isAppAllowed(tags, null);
    }

    protected void showSoftKeyboard(boolean force) {
        Log.d(LogTags.TAG, String.format("FragAppsList.showSoftKeyboard: skip=%s, keyboardVisible = %s", force, keyboardVisible));
        if ((rootView != null) && (rootView.findViewById(R.id.imgToolbarShowKeyboard) != null))  {
            rootView.findViewById(R.id.imgToolbarShowKeyboard).setVisibility(View.GONE);
        }

        // Return early so a second call cannot reopen the keyboard or record a bottom padding a
        // second time.
        if (keyboardVisible)  {
            return;
        }

        focusSearchBox(false);
        FloatingKeyboard floatingKb = mainActivity.getFloatingKeyboard();

        // The floating keyboard replaces the system one. The search box is made transparent but
        // stays focused so it still receives the text.
        if (!force && PrefsManager.floatingKeyboardEnabled && (floatingKb != null)) {
            floatingKb.setListener(createKeyboardListener());
            searchBox.setAlpha(0);
            floatingKb.show2();
            updateKeyboardText();
            if (PrefsManager.transcriptModeOn) {
                // The current bottom padding is saved so it can be restored after the floating
                // keyboard's layout changes it.
                bottomPadding = listView.getPaddingBottom();
                layoutFloatingKeyboard(floatingKb);
            }
        } else if (!isSelectionMode() && !force) {
            if (PrefsManager.hideFolderOnKeyboard
                    && PrefsManager.folderHidden
                    && folderContainer != null) {
                folderContainer.setVisibility(View.GONE);
            }

            if (PrefsManager.transcriptModeOn) {
                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
            mainActivity.applyNavigationBarColor();

            setFastScroll(false);
            if (PrefsManager.numericInput) {
                searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                searchBox.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            // Delayed by 100 ms so the search box has focus before the keyboard is requested.
            searchBox.postDelayed(this::showSearchKeyboard, 100);
        }
        // A forced call never marks the keyboard as visible, so a later normal call can still open
        // it.
        if (!force)  {
            keyboardVisible = true;
        }
    }


    protected boolean checkAppsList(List<InstalledAppInfo> checked) {
        return mainActivity.toggleGames(checked, true, new ActionModeFinisher(actionMode), this);
    }

    public void clearSelection() {
        readAppList(false);
    }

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

            // The accessibility hint hides itself after 10 seconds. The view is looked up again in
            // case the layout has changed by then.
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

    protected void updateIconSizes() {
        if (!isAdded()) return;
        if (PrefsManager.customIconSizes)   {
            iconSize = (PrefsManager.viewMode == PrefsManager.ViewMode.ICONS) ? PrefsManager.gridIconSize : PrefsManager.listIconSize;
        }
        // Only a grid in icon view uses the dimension resource for its width. Every other mode
        // uses a fixed column width of 70.
        if ((listView instanceof GridView) &&(PrefsManager.viewMode == PrefsManager.ViewMode.ICONS))  {
            baseColumnWidth = columnWidth = (int) getResources().getDimension(R.dimen.app_list_icon_grid_width);
        } else {
            columnWidth = 70;
            baseColumnWidth = 70;
        }
    }

    protected void showWelcome() {
        if (!isAdded()) return;
        int defaultColor = getResources().getColor(R.color.LighterGray3);
        int primaryColor = defaultColor;
        float hintIconRef = 20;
        try {
            hintIconRef = getResources().getDimensionPixelSize(R.dimen.app_icon_size_small);
        } catch (Exception e) {

            Log.e(LogTags.TAG, "Error in showWelcome", e);
        }
        // Falls back to 20 when the dimension cannot be read.
        final float CACHED_ICON_SIZE = hintIconRef;
        TapTargetSequence sequence = new TapTargetSequence();
        Point p = BitmapUtils.getDisplaySize(getActivity());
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


        // The sequence runs the prompts in the order they are added: the search button, then the
        // view toggle, then the long-press hint.
        sequence.addPrompt(fabShowcase);
        sequence.addPrompt(zoomShowcase);
        sequence.addPrompt(longPressShowcase);
        sequence.show();

        UsageCounter.markUsed(getActivity(), "DRAWER_NEW_WELCOME");
    }

    public void clearAppList() {
        Log.d(LogTags.TAG, String.format("FragAppsList.clearAppList: "));
        listView.setAdapter(null);
        // Both flags are set so the list is reloaded the next time a refresh is possible.
        needsRefresh= pendingRefresh = true;
    }

    public void onAppScraped() {
        // While the circle menu is open, the refresh is deferred through pendingRefresh so the
        // list does not rebuild under the menu.
        if ((circleMenu != null) && (circleMenu.isShown()))  {
            pendingRefresh = true;
        } else  {
            refreshAppList(true);
        }
    }

    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mAppScraped");
            onAppScraped();
        }
    };


    protected void startMultiSelect() {
        if(app != null) {
            JustInstalledApplication.trackPageView("/AppListMultiSel");
        }
        ActionMode.Callback  actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean a(ActionMode mode, Menu menu) {
                return false;
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // In the app-choosing flow, apply sends the checked ids out and closes the mode.
                // Every other item goes through the shared handler.
                if (isMainActivityAttached() && (item.getItemId() == R.id.FS_top_nav_action_multisel_apply)) {
                    sendSelectionEvent(appAdapter.getCheckedIds());
                    mode.b();
                    return true;
                }
                return handleMenuItem(item);

            }

            boolean savedState;
            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionModeActive = false;
                multiSelStarted = false;
                topToolbar.setVisibility(previousVisibility);
                appAdapter.setSelectionMode(false);
                appAdapter.clearChecked();
                setFastScroll(true);
                listView.invalidateViews();

                updateBottomNavigation();

                PrefsManager.restoreFilterState = savedState;
                // The fragment may already be detached when the action mode ends, and updating
                // toolbar buttons then would touch missing resources.
                if (isAdded())
                    updateToolbarButtons(savedState, true);
                if (slidingLayer.o()) {
                    slidingLayer.e(true);
                }
                Log.d(LogTags.TAG, "Action destroyed");
            }

            // Runs when the action mode is created. The toolbar visibility and the filter's
            // multiSelActive flag are saved first, so onDestroyActionMode can put back exactly
            // what was there before.
            @Override
            public boolean d(ActionMode mode, Menu menu) {
                actionModeActive = true;
                previousVisibility = topToolbar.getVisibility();
                saveLastListPosition();
                setFastScroll(false);
                // With no search filters, the saved state falls back to false, so leaving
                // multi-select never turns filter restoring on.
                if (searchFilters != null) {
                    savedState = searchFilters.multiSelActive;
                    searchFilters.multiSelActive = false;
                    PrefsManager.restoreFilterState = false;
                } else {
                    savedState = false;
                }
                // The toolbar buttons are redrawn with the filter state cleared before the toolbar
                // is forced visible, so selection mode always starts from a visible, reset
                // toolbar.
                updateToolbarButtons(false, false);
                topToolbar.setVisibility(View.VISIBLE);
                // add multisel mode to appAdapter
                appAdapter.setSelectionMode(true);
                listView.invalidateViews();

                setSelectionToolbarMode();
                MenuInflater inflater = mode.getMenuInflater();
                // The menu depends on the mode. The app-choosing flow gets only an apply action,
                // the tags mode gets tag actions, and every other case gets the general
                // multi-select menu.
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

        // Without an attached activity no action mode is started, and actionMode keeps its
        // previous value.
        if (isAdded()) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
    }

}
