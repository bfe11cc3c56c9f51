/*
 * Shows the list of tags with their app counts and lets the user either filter the app list by one
 * tag or choose several tags to assign to an app. In filter mode a tap or long press sets
 * SearchFilters.currentTagFilter or currentPackageFilter, asks the reader to re-read the app list,
 * and closes the sliding layer or sidebar panel unless pinned. In selection mode taps toggle
 * checks, and Apply hands the chosen tags to the AppSelectionListener. reloadTags rebuilds the
 * adapter from the database on view creation, on the refresh broadcast and when the app list
 * finishes loading; while the fragment is detached those triggers only set pendingRefresh, which
 * onResume honours.
 */
package com.dalrovo.android.justinstalled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import state.ListPosition;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.slidinglayer.SlidingLayer;
import app.adapters.TagFilterAdapter;
import logging.LogTags;
import listeners.ActionConfirmListener;
import listeners.ItemActionListener;
import app.swipe.AppSelectionListener;
import listeners.AppDbListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class TagsFilterFragment extends Fragment implements AppDbListener {
    private String firstArg;
    private String secondArg;
    private ViewGroup container;
    private SlidingLayer slidingLayer;
    private AppSelectionListener callback;
    private SideBarActivity sideBarActivity;
    protected ListView listView;
    protected TagFilterAdapter adapter;
    protected JustInstalledApplication app;
    protected ActionConfirmListener reader;
    /**
     * True while the list is used to pick tags for appInfo rather than to filter; it switches the
     * toolbar buttons, the choice mode and the query in reloadTags.
     */
    private boolean selectionMode = false;
    private InstalledAppInfo appInfo = null;
    /**
     * When true, choosing a filter leaves the panel open instead of scheduling a close; it is
     * persisted through PrefsManager.
     */
    private boolean pinned = false;
    /**
     * Set whenever this fragment itself changes the filter or the tag assignment, so the next
     * onCursorLoaded skips one reload of the tags.
     */
    private boolean dataChanged = false;
    /**
     * Saved list scroll state: index of the first visible row and that row's top offset in pixels.
     */
    public ListPosition listPosition = new ListPosition(0,0,0);
    private boolean backIconShown = false;
    /**
     * Marks a reload that was requested while the fragment was not added; onResume performs it.
     */
    protected boolean pendingRefresh = false;
    /**
     * Kept so reloadTags can reapply the scales to each freshly created adapter.
     */
    private int columnWidth = 100;
    private int columnHeight = 100;
    protected View rootView;
    protected ThemeUtils.ThemeAttributes themeAttributes;

    /**
     * Reloads the tags when a local broadcast with the refresh action arrives, or defers the
     * reload to onResume if the fragment is not attached; errors are logged instead of propagating
     * into the broadcast dispatch.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (TagsFilterFragment.this.isAdded()) {
                    TagsFilterFragment.this.reloadTags();
                }
                else {
                    TagsFilterFragment.this.pendingRefresh = true;
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onReceive", e);
            }
        }
    };

    /**
     * Fills fields directly instead of using arguments; a null position starts the list at the top
     * with ListPosition(0,0,0).
     */
    public static TagsFilterFragment newInstance(ActionConfirmListener filtersManager, ListPosition position, ThemeUtils.ThemeAttributes attrs) {
        Log.d(LogTags.TAG, String.format("FragTagsFilter.newInstance: "));
        TagsFilterFragment fragment = new TagsFilterFragment();
        fragment.setReader(filtersManager);
        if (position!=null) {
            fragment.listPosition = position;
        }
        else {
            fragment.listPosition = new ListPosition(0,0,0);
        }
        fragment.appInfo = null;
        fragment.themeAttributes = attrs;
        return fragment;
    }

    public static TagsFilterFragment newInstanceDefault(ActionConfirmListener filtersManager, ThemeUtils.ThemeAttributes attrs) {
        return newInstance(filtersManager, null, attrs);
    }

    /**
     * Asks the reader to re-read the app list with the filters now held in SearchFilters; without
     * a reader the change is only logged.
     */
    private void notifyFilterChanged() {
        if (this.reader!=null) {
            this.reader.readAppList(false);
        }
        else {
            Log.w(LogTags.TAG, String.format("FragTagsFilter.notifyFilterChanged: NO READER!"));
        }
    }

    public void refresh() {
        reloadTags();
    }

    /**
     * Nothing is reported, and dataChanged stays unchanged, when no callback is set.
     */
    private void applySelection(List<PersonalTags> selectedTags) {
        if (callback != null) {
            callback.onTagsSelected(selectedTags, this.appInfo);
            dataChanged = true;
        }
    }

    /**
     * Registered against the application object, so the receiver is tied to the application
     * context, not to this fragment's activity; onDestroy unregisters it.
     */
    protected void registerRefreshReceiver() {
        LocalBroadcastManager.getInstance(app).registerReceiver(refreshReceiver, new IntentFilter("MOBEE_NEED_REFRESH_TAGS"));
    }

    protected void unregisterRefreshReceiver() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(refreshReceiver);
    }

    /**
     * An active position of -1 means no row is highlighted; invalidateViews redraws the rows so
     * the highlight disappears.
     */
    protected void resetSelection(ListView listView) {
        this.adapter.activePosition = -1;
        listView.invalidateViews();
    }

    /**
     * In the sidebar with a tag filter active, it scrolls to that tag after 100 ms so the list has
     * its rows; otherwise it restores the saved index and pixel offset.
     */
    private void restoreLastListPosition() {
        Log.d(LogTags.TAG, String.format("FragTagsFilter.restoreLastListPosition: %d",listPosition.index));
        if (listView!=null) {
            if (sideBarActivity!=null && SearchFilters.currentTagFilter!=null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToSelectedTag();
                    }
                }, 100);
            }
            else
                listView.setSelectionFromTop(listPosition.index, listPosition.offset);
        }
    }

    /**
     * The offset is the first child's top edge, usually zero or negative when partly scrolled out;
     * with no children it falls back to 0.
     */
    private void saveLastListPosition() {
        if (listView!=null) {
            listPosition.index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            listPosition.offset = (v == null) ? 0 : v.getTop();
        }
        Log.d(LogTags.TAG, String.format("FragTagsFilter.saveLastListPosition: %d",listPosition.index));
    }

    /**
     * Scans every row and selects each one whose name equals the current tag filter, so with
     * duplicate names the last match wins.
     */
    private void scrollToSelectedTag() {
        if (listView!=null ) {
            for (int t = 0; t < listView.getCount(); t++) {
                if (((PersonalTags) listView.getAdapter().getItem(t)).getTagName().equals(SearchFilters.currentTagFilter)) {
                    listView.setSelection(t);
                }
            }
        }
    }

    /**
     * Checks only rows whose name equals the current tag filter and unchecks the rest; the
     * adapter's active position ends on the last match, or keeps its old value if nothing matches.
     */
    private void checkSelectedTag() {
        for (int t = 0; t < listView.getCount(); t++) {
            if (((PersonalTags) listView.getAdapter().getItem(t)).getTagName().equals(SearchFilters.currentTagFilter)) {
                adapter.setActivePosition(t);
                listView.setItemChecked(t, true);
            }
            else {
                listView.setItemChecked(t, false);
            }
        }
    }

    /**
     * Forwards the value to the adapter as its name scale and redraws at once if an adapter
     * exists.
     */
    public void setColumnWidth(int scale) {
        if (adapter!=null)  {
            adapter.setNameScale(scale);
            listView.invalidateViews();
        }
        columnWidth = scale;
    }

    public void setColumnHeight(int scale) {
        if (adapter!=null)  {
            adapter.setCountScale(scale);
            listView.invalidateViews();
        }
        columnHeight = scale;
    }

    /**
     * Resetting the adapter on the list rebuilds the rows so no filter row stays highlighted.
     */
    protected void clearFilter() {
        SearchFilters.currentTagFilter = null;
        SearchFilters.currentPackageFilter = null;
        if (adapter!=null) {
            resetSelection(listView);
            listView.setAdapter(adapter);
        }
        notifyFilterChanged();
    }

    protected void closeSlider() {
        this.scheduleClose(false);
    }

    private void undoAssignment() {
        adapter.selectTags(this.appInfo);
    }

    /**
     * Filters come only from a reader that also implements ItemActionListener; otherwise null is
     * passed to the tag query.
     */
    private SearchFilters.SearchFiltersInstance getSearchFilters() {
        if (reader!=null && reader instanceof ItemActionListener) {
            return ((ItemActionListener)reader).getSearchFilters();
        }
        return null;
    }

    /**
     * The flag is remembered so onCreateView reapplies the back icon when the view is created
     * later.
     */
    public void showBackIcon() {
        this.backIconShown = true;
        if (rootView!=null) {
            ((ImageView) rootView.findViewById(R.id.imgCloseSlider)).setImageResource(R.drawable.icon_toolbar_back_reversed);
            (rootView.findViewById(R.id.imgCloseSlider)).invalidate();
        }
    }

    /**
     * The delay is 300 ms when animated and 0 otherwise; both the sliding layer and the sidebar
     * are closed if both are set.
     */
    protected void scheduleClose(final boolean animated) {
        if (this.slidingLayer!=null) {
            Handler handler = new Handler();
            handler.postDelayed(() -> hideSlider(), animated ? 300 : 0);
        }
        if (this.sideBarActivity!=null) {
            Handler handler = new Handler();
            handler.postDelayed(() -> refreshSideBar(), animated ? 300 : 0);
        }
    }

    private void refreshSideBar() {
        this.sideBarActivity.hideTagsFilter();
    }

    private void hideSlider() {
        this.slidingLayer.closeLayer(true);
    }

    public void setReader(ActionConfirmListener reader) {
        this.reader = reader;
    }

    /**
     * Entering or leaving selection mode always unpins the panel before the views are switched.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode     = selectionMode;
        this.pinned            = false;
        this.updateViewForMode();
    }

    /**
     * Only changes views once rootView exists; a call made earlier takes effect when onCreateView
     * calls this method.
     */
    protected void updateViewForMode()  {
        if (selectionMode) {
            pinned         = false;
            if (rootView!=null) {
                ((TextView) rootView.findViewById(R.id.txtTagsFilterTitle)).setText(R.string.choose_tags);
                ((ToggleButton) rootView.findViewById(R.id.togglePinned)).setChecked(false);
                ((ToggleButton) rootView.findViewById(R.id.togglePinned)).setVisibility(View.GONE);
                (rootView.findViewById(R.id.imgClearFilter)).setVisibility(View.GONE);
                (rootView.findViewById(R.id.imgCloseSlider)).setVisibility(View.GONE);
                (rootView.findViewById(R.id.imgUndoSlider)).setVisibility(View.VISIBLE);
                (rootView.findViewById(R.id.imgApplySlider)).setVisibility(View.VISIBLE);
                // The selection is cleared and then refilled with the app's current tags, so
                // choosing starts from what the app already has.
                adapter.clearSelection();
                if (appInfo != null)
                    undoAssignment();
                // Several rows can be checked at once when assigning tags.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setSelector(R.drawable.generic_list_selector);
                listView.setDrawSelectorOnTop(true);
                listView.invalidateViews();
            }
        }
        else {
            if (rootView!=null) {
                ((TextView) rootView.findViewById(R.id.txtTagsFilterTitle)).setText(R.string.tags);
                // INVISIBLE rather than GONE keeps the title's space in the sidebar layout.
                if (sideBarActivity==null)
                    (rootView.findViewById(R.id.txtTagsFilterTitle)).setVisibility(View.VISIBLE);
                else
                    (rootView.findViewById(R.id.txtTagsFilterTitle)).setVisibility(View.INVISIBLE);
                ((ToggleButton) rootView.findViewById(R.id.togglePinned)).setVisibility(View.VISIBLE);
                ((ToggleButton) rootView.findViewById(R.id.togglePinned)).setChecked(pinned);
                (rootView.findViewById(R.id.imgClearFilter)).setVisibility(View.VISIBLE);
                (rootView.findViewById(R.id.imgUndoSlider)).setVisibility(View.GONE);
                (rootView.findViewById(R.id.imgApplySlider)).setVisibility(View.GONE);
                // Back in filter mode only one row can be checked at a time.
                adapter.clearSelection();
                listView.setSelector(R.drawable.generic_list_selector);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setDrawSelectorOnTop(true);
                listView.invalidateViews();
            }
        }
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setAppInfo(InstalledAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setSideBarActivity(SideBarActivity sideBarActivity) {
        this.sideBarActivity = sideBarActivity;
    }

    public void setSlidingLayer(SlidingLayer slidingLayer) {
        this.slidingLayer = slidingLayer;
        this.updateViewForMode();
    }

    public void setCallback(AppSelectionListener callback) {
        this.callback = callback;
    }

    /**
     * Builds a new adapter each time: filter mode loads tags and counts narrowed by the reader's
     * search filters and appends the tag named by the package filter, while selection mode loads
     * from a snapshot of the current filters.
     */
    protected void reloadTags() {
        this.pendingRefresh = false;
        if (!selectionMode) {
            adapter = new TagFilterAdapter(getContext(), R.layout.row_tag_rich,
                    DatabaseHelper.getAllTagsAndCount(this.getContext(), true, PrefsManager.disableAutoTags, false, getSearchFilters()), sideBarActivity!=null,
                    true, this.themeAttributes);
            adapter.setCheckable(true);
            // The tag whose name equals the package filter is looked up and appended as an extra
            // row.
            if (SearchFilters.currentPackageFilter!=null) {
                PersonalTags pt = DatabaseHelper.findPersonalTag(this.getContext(), SearchFilters.currentPackageFilter);
                if (pt!=null) {
                    adapter.add(pt);
                }
            }
        }
        else {
            adapter = new TagFilterAdapter(getContext(), R.layout.row_tag_rich,
                    DatabaseHelper.getAllTagsAndCount(this.getContext(), false, PrefsManager.disableAutoTags, false, SearchFilters.currentSnapshot()),
                    false, false, this.themeAttributes );
        }
        // Scales must be reapplied because the adapter was just replaced.
        adapter.setNameScale(this.columnWidth);
        adapter.setCountScale(this.columnHeight);
        if (adapter!=null && listView!=null)  {
            // Tags are sorted before the adapter is attached, so the list never shows the unsorted
            // order.
            adapter.sortTags();
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onCursorLoaded(Cursor appData, boolean fromCache) {
        Log.d(LogTags.TAG, String.format("FragTagsFilter.onFinishedReading: "));
        if (!dataChanged)
            if (isAdded()) reloadTags();
            else pendingRefresh = true;
        dataChanged = false;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onReadCancelled() {

    }

    @Override
    public void onQueryResult(Cursor appData, String... extras) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragTagsFilter.onActivityCreated: "));
        super.onActivityCreated(savedInstanceState);
        // Unlike the sort screen, this fragment is rebuilt on configuration changes.
        this.setRetainInstance(false);
        // The application is needed by the broadcast registration below and by the listener calls
        // in onResume and onPause.
        this.app = (JustInstalledApplication) getActivity().getApplication();
        this.registerRefreshReceiver();
        // The host activity is used as the reader only when newInstance did not supply one.
        if (this.reader == null && getActivity() instanceof ActionConfirmListener) {
            this.reader = (ActionConfirmListener) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.firstArg = getArguments().getString("param1");
            this.secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragTagsFilter.onCreateView: %d",listPosition.index));
        this.rootView = inflater.inflate(R.layout.fs_fragment_tags_filter, container, false);

        if (backIconShown) {
            showBackIcon();
        }

        listView = (ListView) rootView.findViewById(R.id.lstTags);
        // Both gestures route to the handlers at the end of the class, which branch on
        // selectionMode.
        listView.setOnItemClickListener((parent, view1, position, id) -> TagsFilterFragment.this.onTagClick(parent, view1, position, id));
        listView.setOnItemLongClickListener((parent, view1, position, id) -> TagsFilterFragment.this.onTagLongClick(parent, view1, position, id));
        listView.setEmptyView(rootView.findViewById(R.id.empty));

        // Loaded before updateViewForMode runs, because that method calls clearSelection on the
        // adapter.
        reloadTags();

        ((ToggleButton) rootView.findViewById(R.id.togglePinned)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A toggle is saved at once so the pinned state survives the next view creation.
                pinned = isChecked;
                PrefsManager.saveLastPinned(getActivity(), pinned);
                updateViewForMode();

            }
        });

        (rootView.findViewById(R.id.imgClearFilter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both filters, asks for a new list, then closes with the animated delay.
                clearFilter();
                notifyFilterChanged();
                scheduleClose(true);
            }
        });

        (rootView.findViewById(R.id.imgCloseSlider)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSlider();
            }
        });

        (rootView.findViewById(R.id.imgApplySlider)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.trackPageView("/TagFilteredAssign");
                // Apply is accepted if tags are chosen or the app already has tags, so unchecking
                // every tag of a tagged app still counts as a change.
                if (adapter.getSelectedTags().size() > 0
                        || (appInfo != null && appInfo.getTags(app, false).size() > 0)
                    ) {
                    applySelection(adapter.getSelectedTags());
                    listView.invalidateViews();
                    closeSlider();
                }
                else {
                    Toast.makeText(app, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                }
            }
        });

        (rootView.findViewById(R.id.imgUndoSlider)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-selects the app's existing tags in the adapter instead of assigning anything,
                // then closes.
                app.trackPageView("/TagFilteredAssignUndo");
                if (appInfo!= null) {
                    undoAssignment();
                }
                listView.invalidateViews();
                closeSlider();
            }
        });
        // The saved pinned state is restored only outside selection mode, where pinning is shown.
        if (getActivity()!=null && !selectionMode) {
            pinned = PrefsManager.isLastPinned(getActivity(), false);
            ((ToggleButton) rootView.findViewById(R.id.togglePinned)).setChecked(pinned);
        }


        // Called after the listeners are set, so the toggle's saved state and button visibility
        // match the current mode.
        this.updateViewForMode();

        (rootView.findViewById(R.id.imgTagsSort)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listView!=null && isAdded()) {
                    // The tip appears only while the usage counter for this key returns at most 1.
                    if (UsageCounter.countUsage(getActivity(), "tags_filter_sort_by_name", true) <= 1) {
                        Toast.makeText(getActivity(), R.string.tip_tags_sort, Toast.LENGTH_SHORT).show();
                    }
                    // After the adapter re-sorts, the app's own tags are re-selected and the icon
                    // tint updated to the new sort setting.
                    adapter.refresh();
                    if (appInfo!= null) {
                        undoAssignment();
                    }
                    updateSortIconTint();
                }
            }
        });

        if (PrefsManager.hideTagsSort) {
            rootView.findViewById(R.id.imgTagsSort).setVisibility(View.GONE);
        }
        updateSortIconTint();
        return rootView;
    }

    /**
     * Returns early when not attached, because the preference lookup needs the activity.
     */
    private void updateSortIconTint() {
        if (!isAdded()) return;

        //-- style customization
        if (PrefsManager.getTagsSort(getActivity(), false)) {
            int color;
            ImageView icon = ((ImageView) rootView.findViewById(R.id.imgTagsSort));
            if (themeAttributes!=null) color = themeAttributes.colorPrimaryDark;
            else color = ThemeUtils.colorPrimaryDark;
            // Subtracting lowers the alpha byte of the ARGB colour; for example an opaque
            // 0xFF336699 becomes 0x5C336699, a translucent tint.
            color -= 0xa3000000;
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        else {
            ((ImageView) rootView.findViewById(R.id.imgTagsSort)).setColorFilter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated.
        this.unregisterRefreshReceiver();
    }

    @Override
    public void onPause() {
        Log.d(LogTags.TAG, String.format("FragTagsFilter.onPause: "));
        super.onPause();
        // The visibility flag and the listener are both tied to the resumed state, so load events
        // stop reaching this fragment while it is paused.
        PrefsManager.tagsFilterVisible = false;
        app.removeListener(this);
    }

    @Override
    public void onResume() {
        Log.d(LogTags.TAG, String.format("FragTagsFilter.onResume: "));
        super.onResume();
        PrefsManager.tagsFilterVisible = true;
        app.addListener(this);
        // Performs a reload deferred while the fragment was detached.
        if (pendingRefresh) reloadTags();
        if (selectionMode) {
            ((TextView) rootView.findViewById(R.id.txtTagsFilterTitle)).setText(R.string.choose_tags);
        }
        else {
            ((TextView) rootView.findViewById(R.id.txtTagsFilterTitle)).setText(R.string.tags);
            // In filter mode the checked row is recomputed from SearchFilters, since the filter
            // may have changed while the fragment was paused.
            checkSelectedTag();
            restoreLastListPosition();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(LogTags.TAG, String.format("FragTagsFilter.onSaveInstanceState: "));
        // Position is saved only when a list exists, so a fragment without a view leaves the
        // bundle unchanged.
        if (listView!=null) {
            this.saveLastListPosition();
            outState.putSerializable("lstPosition", listPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Warns while automatic tags are enabled and their analysis has not yet finished.
        if (!PrefsManager.disableAutoTags && !AppSettings.isScrapeFinished(getActivity())) {
            JustInstalledApplication.showAnalysisWarning();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(LogTags.TAG, String.format("FragTagsFilter.onViewStateRestored: "));
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState!=null) {
            // The saved position replaces the one given to newInstance and is applied at once.
            if (savedInstanceState.getSerializable("lstPosition")!=null) {
                this.listPosition = (ListPosition)savedInstanceState.getSerializable("lstPosition");
                Log.d(LogTags.TAG, String.format("FragTagsFilter.onViewStateRestored: %d",listPosition.offset));
                this.restoreLastListPosition();
            }
        }
    }

    /**
     * A long press filters by package using the tagged row's name, while a plain tap filters by
     * tag; both clear the other filter.
     */
    private boolean onTagLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectionMode) return false;
        JustInstalledApplication.trackPageView("/TagFilteredOut");
        saveLastListPosition();
        // Marks this change as the fragment's own, so the resulting onCursorLoaded does not reload
        // the tags.
        dataChanged = true;

        // Long-pressing the already active row turns the filter off and clears both filter values.
        if (adapter.activePosition==position) {
            ((ListView)parent).setItemChecked(position, false);
            adapter.setActivePosition(-1);
            SearchFilters.currentTagFilter = null;
            SearchFilters.currentPackageFilter = null;
            listView.invalidateViews();
        }
        else {
            adapter.setActivePosition(position);
            ((ListView)parent).setItemChecked(position, true);
            SearchFilters.currentTagFilter = null;
            SearchFilters.currentPackageFilter = ((PersonalTags) parent.getItemAtPosition(position)).getTagName();
            listView.invalidateViews();
        }
        Log.d(LogTags.TAG, "select "+position);
        notifyFilterChanged();
        // The panel closes after 300 ms unless pinned.
        if (!pinned)
            scheduleClose(true);
        return true;
    }

    /**
     * In selection mode a tap only toggles the row's check; in filter mode it sets or clears the
     * tag filter exactly as the long press does for the package filter.
     */
    private void onTagClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectionMode) {
            JustInstalledApplication.trackPageView("/TagFilteredAssign");
            adapter.toggleChecked(position);
        }
        else {
            JustInstalledApplication.trackPageView("/TagFiltered");
            saveLastListPosition();
            dataChanged = true;

            // Tapping the active row again removes the filter, for example tapping row 3 twice
            // leaves no filter and active position -1.
            if (adapter.activePosition == position) {
                ((ListView) parent).setItemChecked(position, false);
                adapter.setActivePosition(-1);
                SearchFilters.currentTagFilter = null;
                SearchFilters.currentPackageFilter = null;
            } else {
                adapter.setActivePosition(position);
                ((ListView) parent).setItemChecked(position, true);
                SearchFilters.currentTagFilter = ((PersonalTags) parent.getItemAtPosition(position)).getTagName();
                SearchFilters.currentPackageFilter = null;
                listView.invalidateViews();
            }
            Log.d(LogTags.TAG, "select " + position);
            notifyFilterChanged();
            if (!pinned)
                scheduleClose(true);
        }
    }
}
