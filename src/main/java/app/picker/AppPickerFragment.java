/*
 * Shows installed apps in a grid inside a dialog, lets the user check one or several of them, and
 * hands the chosen apps to an AppPickerListener. The factory arguments are read in onCreate.
 * readAppList overwrites the global SearchFilters fields to describe the list it wants and asks
 * the application to load it. Results come back through the AppDbListener callbacks, and
 * onCursorLoaded binds a fresh adapter and puts back the four filter values saved earlier. OK
 * turns the adapter's checked ids into InstalledAppInfo objects for onItemsUpdated, while Cancel
 * and the back key call onReset.
 */
package app.picker;

import app.adapters.InstalledAppsDbAdapter;
import app.adapters.SortCriteriaAdapter;
import app.folders.PermissionHelper;
import app.swipe.AppPickerListener;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.AppDbListener;
import logging.LogTags;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaBaseActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.views.IndexableGridView;

import java.util.ArrayList;
import java.util.List;

public class AppPickerFragment extends DialogFragment implements ActionConfirmListener, AppDbListener, AppDetailListener {
    protected JustInstalledApplication application;
    protected ThemeUtils.ThemeAttributes themeAttributes;

    protected InstalledAppsDbAdapter adapter;
    protected ProgressBar progressBar;
    protected View rootView;
    protected IndexableGridView gridView;
    protected ActionBar actionBar;
    protected Spinner sortSpinner;
    protected AppPickerListener listener;
    protected boolean clearOnReset;
    /**
     * Copied into the filter instance's limit field by readAppList; when it was never set, null is
     * passed on.
     */
    protected Integer categoryId;
    /**
     * Header text for the dialog; container is shown under the title only when no tag is set.
     */
    private CharSequence title, container;
    /**
     * Taken from the MULTISEL argument and passed to the adapter as its selection mode each time a
     * cursor is bound.
     */
    private boolean multiSelect = false;
    /**
     * Defaults to true and is replaced by the NOCAT argument when one is given; the "only no
     * category" checkbox toggles it. It is written to the global filter only when no tag is set.
     */
    private boolean noCategory = true;
    /**
     * Snapshots of four global filter fields, restored in onCursorLoaded; savedFilterTitle holds
     * currentTagFilter and savedFilterTag holds currentPackageFilter. The initializers capture the
     * globals at construction, and onCreate captures them again.
     */
    private boolean savedNoCategory = SearchFilters.currentNoCategoryOnly;
    private String savedFilterTitle = SearchFilters.currentTagFilter;
    private String savedFilterTag = SearchFilters.currentPackageFilter;
    private String savedFilterContainer = SearchFilters.currentCategory;
    protected String tag;
    /**
     * Opaque value returned unchanged to the listener alongside the selected apps.
     */
    protected Object listenerTag;
    /**
     * Set to true whenever a NOCAT argument is present, whatever its value, which hides the
     * no-category checkbox.
     */
    protected boolean forceNoCategory = false;
    protected boolean showNotInFolderSwitch = false;

    public AppPickerFragment() {
    }

    /**
     * Resolves each checked id to a database row through DatabaseHelper and silently skips ids
     * that return no row. If no cursor has been bound yet, the adapter is null and an empty list
     * is returned after a warning.
     */
    private List buildSelectedAppList() {
        List<InstalledAppInfo> tagInfoList = new ArrayList<>();
        if (adapter != null) {
            ArrayList<Integer> selectedIds = (ArrayList<Integer>) adapter.getCheckedIds();
            for (Integer id : selectedIds) {
                InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(application, id);
                if (appInfo != null) {
                    tagInfoList.add(appInfo);
                }
            }
        } else {
            Log.w(LogTags.TAG, String.format("FragAppsPicker.buildSelectedAppList: listadapter was null"));
        }
        return tagInfoList;
    }

    /**
     * NOCAT is stored as false here, so onCreate sets noCategory to false and forceNoCategory to
     * true: the list is not limited to uncategorised apps, and the checkbox for that filter is
     * hidden.
     */
    public static AppPickerFragment newInstanceWithContainer(String title, String container, boolean multiSelection, ThemeUtils.ThemeAttributes themeAttributes) {
        AppPickerFragment frag = new AppPickerFragment();
        final Bundle b = new Bundle();
        b.putString("TITLE", title);
        b.putString("CONTAINER", container);
        b.putBoolean("MULTISEL", multiSelection);
        b.putBoolean("NOCAT", false);
        b.putParcelable("THEME_ATTRS", themeAttributes);
        frag.setArguments(b);
        return frag;
    }

    /**
     * No NOCAT is stored, so noCategory stays true and forceNoCategory false. A non-empty tag
     * still hides the checkbox in onCreateView and makes readAppList use the tag branch.
     */
    public static AppPickerFragment newInstanceWithTag(String title, boolean multiSelection, String tag, ThemeUtils.ThemeAttributes themeAttributes) {
        AppPickerFragment frag = new AppPickerFragment();
        Bundle b = new Bundle();
        b.putString("TITLE", title);
        b.putBoolean("MULTISEL", multiSelection);
        b.putString("TAG", tag);
        b.putParcelable("THEME_ATTRS", themeAttributes);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onLoadingChanged(boolean enabled) {
    }

    /**
     * Schedules the delayed progress check and rebuilds the grid's section index. Fast scroll is
     * then reassigned its current value after the rebuild.
     */
    @Override
    public void onRefresh() {
        showProgressDelayed();
        if (this.adapter != null) {
            this.adapter.rebuildSectionIndexer();
            this.gridView.setFastScrollEnabled(this.gridView.isFastScrollEnabled());
        }
    }

    /**
     * Returns false, so the back event is not consumed and the fragment does not dismiss itself
     * here; the listener only receives onReset.
     */
    @Override
    public boolean handleBackPressed() {
        if (this.listener != null) {
            this.listener.onReset();
        }
        return false;
    }

    /**
     * Records the row count in SearchFilters.currentViewIndex before binding. It then restores
     * only the four snapshotted filter fields. currentNotInFolderOnly and currentSortOrder,
     * changed by the switch and the spinner, keep their new values.
     */
    @Override
    public void onCursorLoaded(Cursor c, boolean isAppending) {
        SearchFilters.currentViewIndex = c.getCount();
        Log.d(LogTags.TAG, "onFinishedReading " + SearchFilters.currentViewIndex);
        hideProgressBar();
        bindAdapter(c);
        SearchFilters.currentNoCategoryOnly = this.savedNoCategory;
        SearchFilters.currentTagFilter = this.savedFilterTitle;
        SearchFilters.currentPackageFilter = this.savedFilterTag;
        SearchFilters.currentCategory = this.savedFilterContainer;
        if (this.multiSelect) {
            this.adapter.setSelectionMode(true);
        }
    }

    @Override
    public void onReadCancelled() {
        hideProgressBar();
    }

    /**
     * Looks the bar up by id on rootView each time, so it needs onCreateView to have run.
     */
    protected void hideProgressBar() {
        this.rootView.findViewById(R.id.progressBarFS).setVisibility(View.GONE);
    }

    /**
     * Both values must be set before OK or Cancel can do anything, since those handlers check
     * listener for null.
     */
    public void setListener(AppPickerListener appPickerAddTagListener, Object tag) {
        this.listener = appPickerAddTagListener;
        this.listenerTag = tag;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setShowNotInFolderSwitch(boolean showNotInFolder) {
        this.showNotInFolderSwitch = showNotInFolder;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application reference is first assigned here; onResume and onDetach dereference it.
        this.application = (JustInstalledApplication) getActivity().getApplication();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 10 reloads the list without forcing a refresh; results with
        // other codes are ignored.
        if (requestCode == 10) {
            readAppList(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields, including the filter snapshots and the adapter,
        // across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            if (getArguments().containsKey("TITLE")) {
                this.title = getArguments().getString("TITLE");
            }
            if (getArguments().containsKey("MULTISEL")) {
                this.multiSelect = getArguments().getBoolean("MULTISEL");
            }
            if (getArguments().containsKey("TAG")) {
                this.tag = getArguments().getString("TAG");
            }
            // The default of true applies only if the stored value is not a boolean, because the
            // key's presence was already checked.
            if (getArguments().containsKey("NOCAT")) {
                this.noCategory = getArguments().getBoolean("NOCAT", true);
                this.forceNoCategory = true;
            }
            if (getArguments().containsKey("CONTAINER")) {
                this.container = getArguments().getString("CONTAINER");
            }
            // Both factories store THEME_ATTRS. setStyle reads mainThemeRes from it just below
            // without a null check, so every instance needs this argument.
            this.themeAttributes = (ThemeUtils.ThemeAttributes) getArguments().getParcelable("THEME_ATTRS");
        }
        setStyle(STYLE_NO_TITLE, this.themeAttributes.mainThemeRes);
        // Captures the global filters as they stand before this picker changes them, so
        // onCursorLoaded can restore them.
        this.savedNoCategory = SearchFilters.currentNoCategoryOnly;
        this.savedFilterTitle = SearchFilters.currentTagFilter;
        this.savedFilterTag = SearchFilters.currentPackageFilter;
        this.savedFilterContainer = SearchFilters.currentCategory;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fs_fragment_app_picker, container, false);
        ((TextView) this.rootView.findViewById(R.id.txtTitle)).setText(this.title);
        // A non-empty tag takes precedence over the container for the subtitle line; otherwise the
        // container text is used.
        if (!AppUtils.isNullOrEmpty(this.tag)) {
            ((TextView) this.rootView.findViewById(R.id.txtTagName)).setText(this.tag);
            this.rootView.findViewById(R.id.txtTagName).setVisibility(View.VISIBLE);
        } else if (!AppUtils.isNullOrEmpty("" + this.container)) {
            ((TextView) this.rootView.findViewById(R.id.txtTagName)).setText(this.container);
            this.rootView.findViewById(R.id.txtTagName).setVisibility(View.VISIBLE);
        }
        this.gridView = (IndexableGridView) this.rootView.findViewById(R.id.appListViewIconFS);
        if (this.themeAttributes != null) {
            this.gridView.setThemeAttributes(this.themeAttributes);
        }
        // Index letter bar and fast scroll are configured on the grid before any adapter is
        // attached.
        this.gridView.setIgnoreLetterbarExp(true);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progressBarFS);
        this.gridView.setFastScrollEnabled(true);
        if (getActivity() instanceof AppCompatActivity) {
            this.actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        // Without a listener, Cancel does nothing and the dialog stays open.
        this.rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPickerFragment.this.listener != null) {
                    AppPickerFragment.this.listener.onReset();
                    AppPickerFragment.this.dismiss();
                }
            }
        });
        // OK needs both a listener and a bound adapter; before the first cursor arrives, pressing
        // it has no effect.
        this.rootView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPickerFragment.this.listener != null && AppPickerFragment.this.adapter != null) {
                    AppPickerFragment.this.listener.onItemsUpdated(AppPickerFragment.this.buildSelectedAppList(), AppPickerFragment.this.listenerTag);
                    AppPickerFragment.this.dismiss();
                }
            }
        });
        // The no-category checkbox is hidden when the mode is fixed by arguments or a tag is set.
        // Otherwise each tap flips it and reloads the list with the new noCategory value.
        if (this.forceNoCategory || AppUtils.isNotEmpty(this.tag)) {
            this.rootView.findViewById(R.id.txtOnlyNoCat).setVisibility(View.GONE);
        } else {
            this.rootView.findViewById(R.id.txtOnlyNoCat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView checkView = (CheckedTextView) v;
                    // CheckedTextView does not toggle on click by itself, so the state is flipped
                    // by hand before being read back.
                    checkView.setChecked(!checkView.isChecked());
                    AppPickerFragment.this.noCategory = checkView.isChecked();
                    AppPickerFragment.this.readAppList(false);
                }
            });
        }
        ((CheckedTextView) this.rootView.findViewById(R.id.txtOnlyNoCat)).setChecked(this.noCategory);
        if (this.themeAttributes != null) {
            this.rootView.findViewById(R.id.dialogContainer).setBackgroundColor(AppDbUtils.stripAlpha(this.themeAttributes.defaultBackgroundSolid));
            this.rootView.findViewById(R.id.topToolbar).setBackgroundColor(this.themeAttributes.defaultToolbarBackground);
            this.rootView.findViewById(R.id.appPickerButtonsLayout).setBackgroundColor(this.themeAttributes.defaultToolbarBackground);
            ((AppCompatSpinner) this.rootView.findViewById(R.id.spinnerSortByFS)).setPopupBackgroundDrawable(new ColorDrawable(this.themeAttributes.defaultToolbarBackground));
            ((AppCompatSpinner) this.rootView.findViewById(R.id.spinnerSortByFS)).setBackgroundColor(this.themeAttributes.defaultToolbarBackground);
        }
        ((SwitchCompat) this.rootView.findViewById(R.id.switchNotInFolder)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the global not-in-folder flag directly. onCursorLoaded does not restore
                // this flag, so it stays set after the picker closes.
                SearchFilters.currentNotInFolderOnly = isChecked;
                AppPickerFragment.this.readAppList(false);
            }
        });
        // The switch's listener is attached in every case, but the switch is only made visible
        // when setShowNotInFolderSwitch(true) was called before the view was created.
        if (this.showNotInFolderSwitch) {
            this.rootView.findViewById(R.id.switchNotInFolder).setVisibility(View.VISIBLE);
        }
        // The sort spinner is wired up inside setupGridListeners, so it is configured only after
        // rootView exists.
        setupGridListeners();
        return this.rootView;
    }

    /**
     * Unregisters from the application; pairs with the addListener call in onResume.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.application.removeListener(this);
    }

    /**
     * Reloads preferences and registers for load callbacks before deciding how to load. If
     * background loading is on and a loader exists, only the delayed progress check runs and no
     * new read is started here. Otherwise readAppList starts a load immediately.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(LogTags.TAG, "onResume: ");
        PrefsManager.reloadPreferences(getActivity());
        this.application.addListener(this);
        if (this.actionBar != null) {
            this.actionBar.hide();
        }
        if (this.application.appListLoader == null || !PrefsManager.backgroundLoadEnabled) {
            readAppList(false);
        } else {
            showProgressDelayed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupBackKey();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Builds a new adapter around each cursor rather than swapping the cursor in an existing one,
     * and reapplies multiSelect to it.
     */
    protected void bindAdapter(Cursor c) {
        this.adapter = new InstalledAppsDbAdapter(getActivity(), c, true, true, this.themeAttributes);
        this.gridView.setAdapter(this.adapter);
        this.adapter.setListView(this.gridView);
        this.adapter.setSelectionMode(this.multiSelect);
    }

    /**
     * A tap toggles the item's checked state only in selection mode; in single-selection mode a
     * tap has no further effect. Exceptions thrown by the adapter are caught, tracked and logged.
     */
    protected void setupGridListeners() {
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Log.i(LogTags.TAG, "onListItemClick: " + position);
                new InstalledAppInfo((Cursor) l.getItemAtPosition(position));
                try {
                    if (AppPickerFragment.this.adapter.isSelectionMode()) {
                        AppPickerFragment.this.adapter.toggleItemChecked(id, v);
                    }
                } catch (Exception e) {
                    JustInstalledApplication.trackPageView("/Error in adapter");
                    Log.e(LogTags.TAG, "Error in onItemClick", e);
                }
            }
        });
        setupSortSpinner();
    }

    /**
     * Unlike onCursorLoaded, binding a query result does not restore the saved filter values.
     */
    @Override
    public void onQueryResult(Cursor c, String... params) {
        bindAdapter(c);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The root view is made focusable in touch mode so it can receive key events for the back-key
     * handler.
     */
    public void setupBackKey() {
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.bringToFront();
        this.rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release (ACTION_UP, 1) of the back key (KEYCODE_BACK, 4) reaches
                // handleBackPressed; every other key event is passed on.
                if (keyCode != 4 || event.getAction() != 1) {
                    return false;
                }
                return AppPickerFragment.this.handleBackPressed();
            }
        });
    }

    public void setTag(String currentTagQuery) {
        this.tag = currentTagQuery;
    }

    /**
     * The initial selection is taken from the current global sort order, mapped to a spinner index
     * by PrefsManager.
     */
    public void setupSortSpinner() {
        this.sortSpinner = (Spinner) this.rootView.findViewById(R.id.spinnerSortByFS);
        SortCriteriaAdapter sortCriteriaAdapter = new SortCriteriaAdapter(getActivity(), R.layout.fs_custom_spinner_sort);
        if (this.themeAttributes != null) {
            sortCriteriaAdapter.setThemeAttributes(this.themeAttributes);
        }
        sortCriteriaAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.sortSpinner.setAdapter(sortCriteriaAdapter);
        this.sortSpinner.setSelection(PrefsManager.getCriteriaIndex(getActivity(), SearchFilters.currentSortOrder));
        this.sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While the host activity is finishing, selections are ignored and the global sort
                // order is left untouched.
                if (AppPickerFragment.this.getActivity() != null && AppPickerFragment.this.getActivity().isFinishing()) {
                    Log.d(LogTags.TAG, "FragAppsPicker.onItemSelected: isFinishing -> skipped");
                } else {
                    SearchFilters.SortOrder previousUsageSortOrder = SearchFilters.currentSortOrder;
                    SearchFilters.SortOrder nextUsageSortOrder = PrefsManager.sortOrderFromCriteria(AppPickerFragment.this.getActivity(), position);
                    // The global sort order is updated before the comparison, so it changes even
                    // when the list is not reloaded.
                    SearchFilters.currentSortOrder = nextUsageSortOrder;
                    // Choosing the order that is already active returns early. This also covers
                    // the selection callback that can follow setSelection with the same position.
                    if (nextUsageSortOrder.compareTo(previousUsageSortOrder) == 0) {
                        return;
                    }
                    // sort orders based on usage need the usage permission; without it the sidebar is reset instead
                    if (!SearchFilters.usesUsageSort() || PermissionHelper.hasUsageStatsPermission(AppPickerFragment.this.getContext())) {
                        AppPickerFragment.this.readAppList(false);
                    } else if (AppPickerFragment.this.isAdded() && AppPickerFragment.this.getActivity() != null && (AppPickerFragment.this.getActivity() instanceof JinaBaseActivity)) {
                        ((JinaBaseActivity) AppPickerFragment.this.getActivity()).resetSidebar();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * The Handler is bound to the calling thread's looper, so the check runs on that thread after
     * 200 ms with background loading or 300 ms without. It shows the bar only if
     * PrefsManager.appListLoading is still true at that moment, and hides it otherwise.
     */
    protected void showProgressDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PrefsManager.appListLoading) {
                    AppPickerFragment.this.rootView.findViewById(R.id.progressBarFS).setVisibility(View.VISIBLE);
                } else {
                    AppPickerFragment.this.hideProgressBar();
                }
            }
        }, PrefsManager.backgroundLoadEnabled ? 200 : 300);
    }

    /**
     * Puts the picker's filters into the global SearchFilters before building the load request.
     * With a tag, clearOnReset decides whether currentCategory is cleared or currentPackageFilter
     * is set to the tag; the tag filter is dropped and the no-category flag turned off. Without a
     * tag, the four globals are snapshotted again first, so onCursorLoaded restores the state from
     * just before this load. The name, text and partial filters are then cleared and noCategory is
     * applied. For example, a picker from newInstanceWithContainer sets currentNoCategoryOnly to
     * false.
     */
    @Override
    public void readAppList(boolean forceRefresh) {
        Log.d(LogTags.TAG, "readAppList: " + forceRefresh);
        if (AppUtils.isNotEmpty(this.tag)) {
            if (this.clearOnReset) {
                SearchFilters.currentCategory = null;
            } else {
                SearchFilters.currentPackageFilter = this.tag;
            }
            SearchFilters.currentTagFilter = null;
            SearchFilters.currentNoCategoryOnly = false;
        } else {
            this.savedNoCategory = SearchFilters.currentNoCategoryOnly;
            this.savedFilterContainer = SearchFilters.currentCategory;
            this.savedFilterTitle = SearchFilters.currentTagFilter;
            this.savedFilterTag = SearchFilters.currentPackageFilter;
            SearchFilters.clearNameAndText();
            SearchFilters.resetPartial();
            SearchFilters.currentNoCategoryOnly = this.noCategory;
        }
        // The built instance carries categoryId as its limit, and the request is keyed by this
        // class's name string.
        SearchFilters.SearchFiltersInstance instance = SearchFilters.build(true, true, false);
        instance.limit = this.categoryId;
        instance.applyStaticDefaults();
        this.application.loadAppList(getClass().toString(), instance, forceRefresh);
    }
}
