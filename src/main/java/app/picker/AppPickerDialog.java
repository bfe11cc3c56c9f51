/*
 * Lets the user pick several installed apps from a themed, indexable grid and hands the chosen
 * apps to an AppPickerListener. show() saves the global SearchFilters, builds the layout once and
 * starts or awaits a load through the application. The load result arrives in onCursorLoaded,
 * which binds a new adapter and puts the saved filters back. OK turns the checked ids into
 * InstalledAppInfo rows for the handler; Cancel and Back call onReset. A sort that needs
 * usage-stats permission hides the dialog, and onResult shows it again and reloads. The dialog
 * listens for load results only between onStart and onStop.
 */
package app.picker;

import app.adapters.InstalledAppsDbAdapter;
import app.adapters.SortCriteriaAdapter;
import app.swipe.AppPickerListener;
import app.folders.PermissionHelper;
import app.folders.ThemeTarget;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.AppDbListener;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.BaseHelperActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.views.IndexableGridView;

import java.util.ArrayList;
import java.util.List;

import logging.LogTags;

public class AppPickerDialog extends Dialog implements ActionConfirmListener, AppDbListener, AppDetailListener, JinaResultReceiver.ResultListener {
    protected JustInstalledApplication app;
    protected ProgressBar progressBar;
    protected IndexableGridView appGrid;
    protected Spinner sortSpinner;
    protected InstalledAppsDbAdapter adapter;
    /**
     * True from the constructor; it puts every bound adapter into selection mode so grid taps
     * check and uncheck items.
     */
    private boolean reloadOnRead = false;
    protected View rootView;
    protected String categoryName;
    protected AppPickerListener resultHandler;
    protected Object handlerData;
    private CharSequence title;
    protected String tagName;
    protected Integer categoryId;
    private boolean onlyNoCategory = true;
    private JinaResultReceiver receiver;
    /**
     * Filter values saved from the global SearchFilters and written back in onCursorLoaded, so the
     * picker's temporary filters do not leak into the rest of the app.
     */
    private boolean savedNoCategoryOnly=SearchFilters.currentNoCategoryOnly;
    private String savedTagFilter=SearchFilters.currentTagFilter, savedPackageFilter=SearchFilters.currentPackageFilter, savedCategory=SearchFilters.currentCategory;
    /**
     * Set by the first readAppList that saves the filters and cleared once a cursor arrives, so
     * repeated reloads before then cannot overwrite the saved values with the picker's own
     * filters.
     */
    private boolean snapshotPending = false;
    protected boolean clearCategory;
    protected boolean tagMode = false;
    protected boolean themed = false;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected ThemeTarget themeTarget;


    public AppPickerDialog(Context context, int themeId, ThemeTarget themeTarget, CharSequence title, String tagName) {
        super(context, themeId);
        // The theme's colors are read once here and pushed to themeTarget; later layout code uses
        // the same attributes for backgrounds, grid and spinner.
        themeAttributes = ThemeUtils.readThemeAttributes(context, themeId);
        this.themeTarget = themeTarget;
        themeAttributes.applyColorScheme(themeTarget);

        this.title = title;
        this.tagName = tagName;
        // This constructor always opens in tag mode, with no category name and the no-category
        // filter off. As a result, readAppList resets the filters, and the no-category toggle is
        // hidden.
        reloadOnRead = true;
        this.categoryName = null;
        this.tagMode = true;
        this.onlyNoCategory = false;
        themed = true;
    }

    /**
     * Looks up each checked id in the database, so ids with no stored row are skipped silently;
     * before any cursor is bound there is no adapter and the list is empty.
     */
    private List getSelectedApps() {
        List selectedApps = new ArrayList();
        if (adapter != null) {
            ArrayList<Integer> checkedIds = (ArrayList<Integer>) adapter.getCheckedIds();
            for (Integer id : checkedIds) {
                InstalledAppInfo installedAppInfo = DatabaseHelper.getInstalledAppInfo(this.app, id);
                if (installedAppInfo != null) {
                    selectedApps.add(installedAppInfo);
                }
            }
        }
        return selectedApps;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // do nothing
    }

    @Override
    public void onRefresh() {
        // Shows the spinner after a short delay, then rebuilds the letter index from the adapter's
        // current data. It then sets fast scroll to its existing value so the grid applies that
        // index again.
        showProgressDelayed();
        if (adapter != null) {
            adapter.rebuildSectionIndexer();
            appGrid.setFastScrollEnabled(appGrid.isFastScrollEnabled());
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returning false leaves the back key unconsumed, so the default handling still runs after
        // the handler resets.
        if (resultHandler != null) {
            this.resultHandler.onReset();
        }
        return false;
    }

    /**
     * Runs once, from show(), before super.show(). The app field is assigned at the end, so it is
     * set before onStart registers the listener.
     */
    public void initLayout() {
        setContentView(R.layout.fs_fragment_app_picker);
        rootView = findViewById(android.R.id.content);

        if (themed && themeAttributes != null) {
            rootView.findViewById(R.id.dialogContainer).setBackgroundColor(themeAttributes.defaultBackground);
            rootView.findViewById(R.id.topToolbar).setBackgroundColor(themeAttributes.defaultToolbarBackground);
            rootView.findViewById(R.id.appPickerButtonsLayout).setBackgroundColor(themeAttributes.defaultToolbarBackground);
            ((AppCompatSpinner) rootView.findViewById(R.id.spinnerSortByFS)).setPopupBackgroundDrawable(new ColorDrawable(themeAttributes.defaultToolbarBackground));
            ((AppCompatSpinner) rootView.findViewById(R.id.spinnerSortByFS)).setBackgroundColor(themeAttributes.defaultToolbarBackground);
        }

        setTitle(title);

        ((TextView) rootView.findViewById(R.id.txtTitle)).setText(title);
        // The tag name label stays in its layout visibility unless a non-empty tag name was given.
        if (!AppUtils.isNullOrEmpty(this.tagName)) {
            ((TextView) rootView.findViewById(R.id.txtTagName)).setText(this.tagName);
            rootView.findViewById(R.id.txtTagName).setVisibility(View.VISIBLE);
        }

        appGrid = (IndexableGridView) rootView.findViewById(R.id.appListViewIconFS);
        if (themeAttributes != null) {
            appGrid.setThemeAttributes(themeAttributes);
        }
        appGrid.setIgnoreLetterbarExp(true);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarFS);
        appGrid.setFastScrollEnabled(true);

        rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resultHandler != null) {
                    resultHandler.onReset();
                    dismiss();
                }
            }
        });
        rootView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resultHandler != null) {
                    resultHandler.onItemsUpdated(getSelectedApps(), handlerData);
                    dismiss();
                }
            }
        });

        // The toggle is active only outside tag mode and when no category name is set; otherwise
        // it is hidden, but its checked state is still set from onlyNoCategory below.
        if (!tagMode && !AppUtils.isNotEmpty(categoryName)) {
            rootView.findViewById(R.id.txtOnlyNoCat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckedTextView ct = (CheckedTextView) view;
                    ct.setChecked(!ct.isChecked());
                    onlyNoCategory = ct.isChecked();
                    // Toggling reloads the list at once, and readAppList() copies onlyNoCategory
                    // into SearchFilters.currentNoCategoryOnly.
                    readAppList(false);
                }
            });
        } else {
            rootView.findViewById(R.id.txtOnlyNoCat).setVisibility(View.GONE);
        }
        ((CheckedTextView) rootView.findViewById(R.id.txtOnlyNoCat)).setChecked(onlyNoCategory);

        setupListView();

        app = JustInstalledApplication.getInstance();
    }

    /**
     * Posting to the root view runs the change on the UI thread, so callers on other threads or
     * delayed handlers can use it.
     */
    protected void hideProgress() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.progressBarFS).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCursorLoaded(Cursor cursor, boolean reloading) {
        // The row count of the loaded cursor is published in the shared SearchFilters state.
        SearchFilters.currentViewIndex = cursor.getCount();
        Log.d(LogTags.TAG, "onFinishedReading " + SearchFilters.currentViewIndex);

        hideProgress();
        bindAdapter(cursor);

        // Restores the filters saved in show() or readAppList. Clearing the flag lets the next
        // reload save a fresh set.
        SearchFilters.currentNoCategoryOnly = savedNoCategoryOnly;
        SearchFilters.currentTagFilter = savedTagFilter;
        SearchFilters.currentPackageFilter = savedPackageFilter;
        SearchFilters.currentCategory = savedCategory;
        snapshotPending = false;

        if (reloadOnRead) {
            adapter.setSelectionMode(true);
        }
    }

    public void setResultHandler(AppPickerListener resultHandler, Object data) {
        this.resultHandler = resultHandler;
        this.handlerData = data;
    }

    @Override
    public void onReadCancelled() {
        hideProgress();
    }

    public void setCategoryId(Integer catId) {
        this.categoryId = catId;
    }

    /**
     * Each cursor gets a new adapter that replaces the previous one on the grid, with selection
     * mode taken from reloadOnRead.
     */
    protected void bindAdapter(Cursor cursor) {
        adapter = new InstalledAppsDbAdapter(getContext(), cursor, true, true, themeAttributes);
        appGrid.setAdapter(adapter);
        adapter.setListView(appGrid);
        adapter.setSelectionMode(reloadOnRead);
    }

    protected void setupListView() {
        setupKeyListener();

        AdapterView.OnItemClickListener appItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Log.i(LogTags.TAG, "onListItemClick: " + position);
                new InstalledAppInfo((Cursor) parent.getItemAtPosition(position));
                try {
                    // Taps change the checked state only in selection mode. Any adapter failure is
                    // recorded as a tracked page view and logged rather than thrown.
                    if (adapter.isSelectionMode()) {
                        adapter.toggleItemChecked(id, itemView);
                    }
                } catch (Exception e) {
                    JustInstalledApplication.trackPageView("/Error in adapter");
                    Log.e(LogTags.TAG, "Error in onItemClick", e);
                }
            }
        };
        appGrid.setOnItemClickListener(appItemClickListener);
        setupSortSpinner();
    }

    public void setupKeyListener() {
        rootView.setFocusableInTouchMode(true);
        rootView.bringToFront();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-up of Back is handled, so the key-down still reaches other
                // handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    return handleBackPressed();
                }
                return false;
            }
        });
    }


    public void setupSortSpinner() {
        sortSpinner = (Spinner) rootView.findViewById(R.id.spinnerSortByFS);
        SortCriteriaAdapter sortAdapter = new SortCriteriaAdapter(getContext(), R.layout.fs_custom_spinner_sort);
        if (themed) {
            sortAdapter.setThemeAttributes(themeAttributes);
        }
        sortAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);

        // Starts on the saved sort order. If the spinner reports this first selection, the order
        // does not change, so the listener below skips the reload.
        sortSpinner.setSelection(PrefsManager.getCriteriaIndex(getContext(), SearchFilters.currentSortOrder));
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int sel, long id) {
                SearchFilters.SortOrder theSortOrder = SearchFilters.currentSortOrder;
                SearchFilters.currentSortOrder = PrefsManager.sortOrderFromCriteria(getContext(), sel);

                // Reloads only when the chosen order differs from the current one. For example,
                // reselecting the current order leaves the list as it is.
                if (SearchFilters.currentSortOrder.compareTo(theSortOrder) != 0) {
                    if (SearchFilters.usesUsageSort()) {
                        if (PermissionHelper.hasUsageStatsPermission(getContext())) {
                            readAppList(false);
                        } else {
                            // the dialog is shown again when the permission request returns
                            BaseHelperActivity.startUsageStatsRequest(getContext(), receiver);
                            // hide() keeps the dialog and its state, so onResult can call show()
                            // again once the permission screen returns.
                            hide();
                        }
                    } else {
                        readAppList(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * After 200 ms with background loading enabled, or 300 ms without, checks whether a load is
     * still running. It shows the spinner if one is, and hides it otherwise.
     */
    protected void showProgressDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PrefsManager.appListLoading) {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.findViewById(R.id.progressBarFS).setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    hideProgress();
                }
            }
        }, PrefsManager.backgroundLoadEnabled ? 200 : 300);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the dialog is started, so load callbacks after onStop do not touch
        // its views.
        app.addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.removeListener(this);
    }


    @Override
    public void onQueryResult(Cursor cursor, String... extraData) {
        // A query result replaces the adapter in the same way as a loaded cursor. However, it does
        // not restore the saved filters.
        bindAdapter(cursor);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void show() {

        // A new receiver on each show delivers results on the handler of the calling thread to
        // onResult.
        receiver = new JinaResultReceiver(1, new Handler());
        receiver.setListener(this);

        // The global filters are saved before loadSearchFilters replaces them from preferences, so
        // onCursorLoaded can put the earlier values back.
        this.savedNoCategoryOnly = SearchFilters.currentNoCategoryOnly;
        this.savedTagFilter = SearchFilters.currentTagFilter;
        this.savedPackageFilter = SearchFilters.currentPackageFilter;
        this.savedCategory = SearchFilters.currentCategory;

        PrefsManager.loadSearchFilters(getContext());
        if (rootView == null || app == null) {
            initLayout();
        }

        // When a background loader exists and is enabled, the dialog waits for that load's
        // callback instead of starting a second read.
        if (app.appListLoader != null && PrefsManager.backgroundLoadEnabled) {
            showProgressDelayed();
        } else {
            readAppList(false);
        }

        // outside an activity the dialog needs an overlay window type
        if (!AppSettings.isActivityContext(getContext())) {
            Log.v(LogTags.TAG, String.format("AppPickerComponent.show: NOT ACTIVITY"));
            // Android 8.0 and later reject TYPE_PHONE for apps, so overlays use
            // TYPE_APPLICATION_OVERLAY there.
            getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_PHONE);
        }

        super.show();
    }

    @Override
    public void readAppList(boolean usageCountChanged) {
        Log.d(LogTags.TAG, String.format("AppsPickerComponent.readAppList: %s", Boolean.valueOf(usageCountChanged)));

        // With a category name, the package filter is set to that name, or the category filter is
        // cleared when clearCategory is set. The tag and no-category filters are also cleared.
        if (AppUtils.isNotEmpty(this.categoryName)) {
            if (clearCategory) {
                SearchFilters.currentCategory = null;
            } else {
                SearchFilters.currentPackageFilter = this.categoryName;
            }
            SearchFilters.currentTagFilter = null;
            SearchFilters.currentNoCategoryOnly = false;
        } else {
            // Without a category name, the caller's filters are saved once and then reset. Only
            // the no-category choice is reapplied, so the picker lists all apps unless that toggle
            // is on.
            if (!snapshotPending) {
                savedNoCategoryOnly = SearchFilters.currentNoCategoryOnly;
                savedCategory = SearchFilters.currentCategory;
                savedTagFilter = SearchFilters.currentTagFilter;
                savedPackageFilter = SearchFilters.currentPackageFilter;
                snapshotPending = true;
            }
            SearchFilters.resetAll();
            SearchFilters.clearNameAndText();
            SearchFilters.currentNoCategoryOnly = onlyNoCategory;
        }

        SearchFilters.SearchFiltersInstance currentFiltersInstance = SearchFilters.build(true, true, false);
        // The category id is passed as the query limit and may be null.
        currentFiltersInstance.limit = this.categoryId;
        currentFiltersInstance.applyStaticDefaults();
        // The class name identifies who requested this load to the application's loader.
        app.loadAppList(getClass().toString(), currentFiltersInstance, usageCountChanged);
    }


    @Override
    public void onResult(int requestCode, int resultCode, Bundle bundle) {
        // The dialog is shown first because the permission flow hid it, and show() itself saves
        // the filters and reloads or waits. A result code of 0 stops there; any other code for
        // request 1 triggers one more read.
        show();

        if (resultCode == 0 && requestCode == 1) {
            return;
        }

        if (requestCode == 1) {
            readAppList(false);
        }
    }

}
