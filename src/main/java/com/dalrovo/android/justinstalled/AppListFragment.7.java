/*
 * Hosts the installed-app list and turns user input into list changes and batch actions. Zoom and
 * sort come from static PrefsManager and SearchFilters fields: applyZoom and updateItemSize size
 * grid columns and folder-bar items from them, and applySortBy writes the chosen order back to
 * them. App details open as a dialog or beside the list, depending on a preference and on which
 * container the layout holds. Menu items and long presses become batch actions, most of them
 * forwarded to mainActivity with the checked row ids, a wrapper around actionMode and this
 * fragment as listener. Cursor results are posted to the UI thread, and any broadcast to
 * messageReceiver triggers reloadApps.
 */
package com.dalrovo.android.justinstalled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.q0_2;
import androidx.fragment.app.Fragment;

import app.adapters.InstalledAppsDbAdapter;
import app.adapters.SortCriteriaAdapter;
import app.folders.EditTagDialog;
import app.folders.FolderChooserDialog;
import app.folders.NotificationHelper;
import app.folders.PermissionHelper;
import app.widget.ActionModeWrapper;
import app.widget.RgbColor;
import com.google.android.material.appbar.AppBarLayout;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.dalrovo.android.justinstalled.views.IndexableGridView;
import logging.LogTags;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.ItemActionListener;
import interfaces.ThemeAwareView;
import app.swipe.AppPickerListener;
import app.swipe.AppSelectionListener;
import listeners.AppDbListener;
import java.util.List;

/**
 * Implements many callback interfaces so the dialogs, the detail fragment, the circle menu and the
 * layout manager can report straight back to this fragment.
 */
public class AppListFragment extends Fragment implements
        ActionConfirmListener, AppDbListener, JinaBaseActivity.ProgressListener,
        FolderChooserDialog.FolderPickListener,
        AppSelectionListener,
        EditTagDialog.TagListener,
        AppDetailListener,
        AppPickerListener, CircleMenu.VisibilityListener, EnanchedLayoutManager.ScrollCallback, AdapterView.OnItemClickListener, ItemActionListener {
    protected View rootView;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected ProgressBar loadingBar;
    protected JinaMainActivity mainActivity;
    protected InstalledAppsDbAdapter appAdapter;
    protected EditText searchBox;
    protected JustInstalledApplication app;
    protected TextView progressText;
    protected ProgressBar progressBar;
    /**
     * Holds the most recent tag dialog built by showAssignTagDialog; it is an EditTagDialog, not a
     * list adapter.
     */
    protected EditTagDialog appListAdapter;
    protected AbsListView listView;
    protected Spinner sortSpinner;
    protected Toolbar bottomToolbar;
    protected Toolbar topToolbar;
    protected androidx.appcompat.view.b_2 actionMode;
    private float dimAlpha = 0.6f;
    private SearchFilters.SearchFiltersInstance searchFilters;
    private FolderContainerView folderContainer;
    protected boolean keyboardVisible = false;
    protected int firstVisiblePosition = 0;
    private AppBarLayout appBar;
    /**
     * Reset in applySortBy each time the sort order actually changes.
     */
    private RgbColor colorRgb = new RgbColor(0,0,0);
    /**
     * -1 means not yet captured; showAppDetailFragment stores the grid's column count here the
     * first time details open, and later calls leave it unchanged.
     */
    private int selectedIndex = -1;
    /**
     * Derived in applyZoom as baseColumnWidth scaled by the zoom percentage and pushed to the
     * grid.
     */
    protected int columnWidth = 0;
    protected int baseColumnWidth = 0;
    /**
     * Zoom percentage used when per-view-mode zoom is off; 100 leaves column width and icons
     * unscaled.
     */
    protected int iconSize = 100;
    private String extraParam;
    /**
     * Last app passed to showAppDetails with a non-null value.
     */
    private InstalledAppInfo detailApp = null;
    private boolean firstCreate = false;
    private CircleMenu circleMenu;
    private InstalledAppInfo selectedApp;
    /**
     * When set, onDetailClosed clears it and refreshes the list once.
     */
    private boolean pendingRefresh = false;
    /**
     * Set by showAppDetails to whether the soft keyboard was visible just before details opened.
     */
    private boolean refreshPending = false;

    /**
     * Every received intent reloads the apps; the APPNAME extra is only read for the log line.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String appName = intent.getStringExtra("APPNAME");
            reloadApps();
            Log.d(LogTags.TAG, "AppListFragment : Got message FragLst: mMessageReceiver " + appName);
        }
    };

    /**
     * Picks a zoom percentage, resizes grid columns or just redraws the list, then resizes the
     * folder bar. With per-view-mode zoom the percentage comes from the icons or detail
     * preference; otherwise it is iconSize.
     */
    protected void applyZoom(final boolean iconForce) {
        int scale = iconSize;

        if (PrefsManager.zoomPerViewMode) {
            if (PrefsManager.viewMode == PrefsManager.ViewMode.ICONS)
                scale = PrefsManager.iconsZoom;
            else
                scale = PrefsManager.detailZoom;
        }

        if (listView != null && listView instanceof GridView && PrefsManager.viewMode == PrefsManager.ViewMode.ICONS) {
            Log.d(LogTags.TAG, "AppListFragment.applyZoom: " + scale + "->" + columnWidth + "/" + baseColumnWidth);
            // Integer arithmetic: baseColumnWidth 200 at scale 150 gives 30000 / 100 = 300 px.
            columnWidth = Math.round(baseColumnWidth * scale / 100);
            ((IndexableGridView) listView).setColumnWidth(columnWidth);
            listView.invalidate();
            if (appAdapter != null)
                appAdapter.setIconScale(scale);

            // The full rebind is posted so it runs after the grid has taken the new column width.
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

        // The folder bar is resized at once when per-view-mode zoom is off, and deferred to a
        // posted layout pass when it is on; the iconForce argument of applyZoom is not passed
        // through.
        updateItemSize(!PrefsManager.zoomPerViewMode);
        closeTagsFilter();
    }

    protected void applyZoomDefault() {
        applyZoom(false);
    }

    /**
     * With per-view-mode zoom the tags filter copies the adapter's applied icon and text scales.
     * Otherwise only its column width is set, from iconSize, and its height is left as it was.
     */
    protected void applyZoomToAdapter(TagsFilterFragment frag) {
        if (appAdapter != null && PrefsManager.zoomPerViewMode) {
            frag.setColumnWidth(appAdapter.getAppliedIconScale());
            frag.setColumnHeight(appAdapter.getAppliedTextScale());
        } else {
            frag.setColumnWidth(iconSize);
        }
    }

    @Override
    public void onAppScraped() {

    }

    /**
     * May arrive off the UI thread. The isAdded check keeps getActivity from being null when the
     * runnable is posted; the runnable itself does not check again.
     */
    @Override
    public void onCursorUpdated(final Cursor cursor, final boolean clearResult) {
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
     * Re-enables the app bar and list after details close. pendingRefresh is cleared before
     * refreshAppList runs, so one pending request yields exactly one refresh.
     */
    @Override
    public void onDetailClosed() {
        if (appBar != null) {
            appBar.setEnabled(true);
        }
        q0_2.L0(listView, true);
        if (pendingRefresh) {
            pendingRefresh = false;
            refreshAppList(true);
        }
    }

    /**
     * When the top toolbar is GONE, the sort is applied directly instead of relying on the
     * spinner's selection listener.
     */
    protected void restoreSortSelection(int sortBySaved) {
        if (sortSpinner != null) {
            sortSpinner.setSelection(sortBySaved);
        }

        if (topToolbar != null && topToolbar.getVisibility() == View.GONE)
            applySortBy(sortBySaved);
    }

    /**
     * Needs topToolbar, sortSpinner and app to be set. The initial selection is the index of the
     * saved SearchFilters.currentSortOrder, and each later selection position is passed on to
     * applySortBy.
     */
    protected void setupSortSpinner() {
        ArrayAdapter<?> ad = new SortCriteriaAdapter(topToolbar.getContext(), R.layout.fs_custom_spinner_sort, true);
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(ad);
        sortSpinner.setSelection(PrefsManager.getSortIndex(app, SearchFilters.currentSortOrder));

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
     * Does nothing when the activity is finishing or the fragment is detached. Otherwise it maps
     * the spinner position to a sort order and stores it in the static filter, the instance filter
     * (if any) and preferences before any comparison. Later steps read the new order from
     * SearchFilters.currentSortOrder.
     */
    protected void applySortBy(int sortBy) {
        Log.d(LogTags.TAG, String.format("FragAppsList.applySortbyInternal: applied"));
        if ((getActivity() != null && getActivity().isFinishing()) || !isAdded()) {
            Log.d(LogTags.TAG, "FragAppsList.onItemSelected: isFinishing -> skipped");
            return;
        }

        SearchFilters.SortOrder oldOrder = SearchFilters.currentSortOrder;
        SearchFilters.SortOrder newOrder = PrefsManager.getSortOrder(app, sortBy);
        SearchFilters.currentSortOrder = newOrder;
        if (searchFilters != null) {
            searchFilters.sortOrder = newOrder;
        }
        PrefsManager.saveSortOrder(app, SearchFilters.currentSortOrder);

        // The scroller uses its alternate index only when sorting by something other than NAME and
        // the all-sorts preference is on; every other case switches it back off.
        if (SearchFilters.currentSortOrder != SearchFilters.SortOrder.NAME && PrefsManager.scrollerIndexForAllSorts && (listView instanceof ThemeAwareView)) {
            if (((ThemeAwareView) listView).getScroller() != null) {
                ((ThemeAwareView) listView).getScroller().setAlternateIndex(true);
            }
        } else if (listView instanceof ThemeAwareView && ((ThemeAwareView) listView).getScroller() != null) {
            ((ThemeAwareView) listView).getScroller().setAlternateIndex(false);
        }

        // The hint is shown on every call that needs usage access without permission, even when
        // the order did not change.
        if (SearchFilters.needsUsageAccess() && !PermissionHelper.isGranted(getContext())) {
            showAccessibilityHint();
        }

        // Follow-up work runs only on a real change: NAME to NAME stops here after saving, while
        // NAME to another order lays out the floating buttons again and resets colorRgb.
        if (SearchFilters.currentSortOrder.compareTo(oldOrder) != 0) {
            Log.d(LogTags.TAG, String.format("FragAppsList.applySortbyInternal: applied"));

            if (SearchFilters.currentSortOrder == SearchFilters.SortOrder.NAME || oldOrder == SearchFilters.SortOrder.NAME) {
                layoutFloatingButtons();
            }

            colorRgb.reset();

            // Usage access is requested first; only if that is not needed is the sort-specific
            // permission checked, and the selection is cleared only when neither request is made.
            if (SearchFilters.needsUsageAccess() && !PermissionHelper.isGranted(getContext())) {
                mainActivity.requestUsageAccess();
            } else {
                if (SearchFilters.needsPermissionFor(getActivity(), SearchFilters.currentSortOrder) && !PermissionHelper.isGranted(getContext())) {
                    mainActivity.requestSortPermission();
                } else
                    clearSelection();
            }
        }
    }

    /**
     * Computes icon and text percentages for the folder bar and applies them only while the bar is
     * shown.
     */
    protected void updateItemSize(boolean iconForce) {
        int scale = iconSize;
        int tSize;

        if (PrefsManager.zoomPerViewMode) {
            if (PrefsManager.viewMode == PrefsManager.ViewMode.ICONS)
                scale = PrefsManager.iconsZoom;
            else
                scale = PrefsManager.detailZoom;
        }

        // Compact folders shrink by 20 %. Because the compound assignment narrows back to int, 125
        // becomes 100 and 121 becomes 96 (96.8 truncated).
        float f = PrefsManager.compactFolders ? 0.8f : 1.0f;
        scale *= f;

        // without per-mode zoom the text size follows the already scaled icon size
        if (PrefsManager.zoomPerViewMode) {
            if (PrefsManager.viewMode == PrefsManager.ViewMode.ICONS)
                tSize = PrefsManager.iconsTextZoom;
            else
                tSize = PrefsManager.detailTextZoom;
            tSize *= f;
        } else
            tSize = scale;

        // With iconForce the folder bar is zoomed at once; otherwise the sizes are copied to final
        // locals and updateFolderLayout runs after the list's next layout pass.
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

    /**
     * Padding is adjusted in a posted task so the keyboard view has its measured size first.
     */
    protected void layoutFloatingKeyboard(FloatingKeyboard floatingKb) {
        floatingKb.post(() -> {
            adjustListPadding(floatingKb);
        });
    }

    /**
     * Records the keyboard state before hiding it, then chooses a presentation by which container
     * rootView holds. The placeholder container wins over detail_content_frame. With neither,
     * nothing opens, but usage is still counted. Exceptions end in a generic error toast, and a
     * null app ends in a not-found toast.
     */
    protected void showAppDetails(InstalledAppInfo app) {
        refreshPending = keyboardVisible;
        if (!PrefsManager.keepSearchFocus && searchBox != null)
            searchBox.clearFocus();
        hideSoftKeyboard(false);
        UsageCounter.incrementUsage(getActivity(), "app_details");

        if (app != null) {
            detailApp = app;

            try {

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

    /**
     * Saves the list position and shows the bars, then places a detail fragment that has no
     * listener and is not a dialog under the tag APP_DETAIL_FRAGMENT. showAppDetailFragment looks
     * for that same tag to reuse the fragment.
     */
    protected void showAppDetailPanel(final InstalledAppInfo app) {
        saveLastListPosition();
        setBottomBarVisible(true);
        AppDetailFragment mContent = AppDetailFragment.newInstance(app, null, false, themeAttributes);
        getFragmentManager().m().f(null).q(getDetailPlaceholderId(), mContent, "APP_DETAIL_FRAGMENT").i();
    }

    /**
     * In dialog mode, any fragment already tagged app_detail_dialog is looked up and handed to the
     * transaction before the new dialog is shown under that same tag. Inline mode narrows the list
     * beside a 380 dp panel.
     */
    protected void showAppDetailFragment(final InstalledAppInfo appInfo) {
        if (PrefsManager.detailsAsDialog) {
            if (listView instanceof GridView && selectedIndex == -1) {
                selectedIndex = ((GridView)listView).getNumColumns();
                Log.d(LogTags.TAG, "FragAppsList.onViewCreated: NUMCOLS = " + selectedIndex);
            }

            androidx.fragment.app.r_2 ft = getActivity().getSupportFragmentManager().m();
            Fragment prev = getActivity().getSupportFragmentManager().h0("app_detail_dialog");
            if (prev != null) {
                ft.o(prev);
            }
            ft.f(null);

            AppDetailFragment newFragment = AppDetailFragment.newInstance(appInfo, this, PrefsManager.detailsAsDialog, themeAttributes);
            newFragment.setShowsDialog(true);
            newFragment.show(ft, "app_detail_dialog");
        } else {
            final View frag_placeholder;

            frag_placeholder = rootView.findViewById(R.id.appDetailPlaceholderContainer);

            ViewGroup.LayoutParams layoutParams = frag_placeholder.getLayoutParams();
            // Fixes the detail placeholder at 380 dp, converted to pixels for the current density.
            layoutParams.width = AppDbUtils.dpToPx(getActivity(), 380);
            rootView.findViewById(R.id.appDetailPlaceholderContainer).setLayoutParams(layoutParams);

            if (listView instanceof GridView && selectedIndex == -1) {
                selectedIndex = ((GridView)listView).getNumColumns();
                Log.d(LogTags.TAG, "FragAppsList.onViewCreated: NUMCOLS = " + selectedIndex);
            }

            // Only a grid changes its column count: DETAIL mode drops to one column, icons mode
            // keeps what fits beside the panel.
            if (listView instanceof GridView) {
                Log.d(LogTags.TAG, "FragAppsList.showAppDetails getWidth() : " + AppDbUtils.pxToDp(getActivity(), listView.getWidth()));
                saveLastListPosition();
                if (PrefsManager.viewMode == PrefsManager.ViewMode.DETAIL) {
                    AppDbUtils.pxToDp(getActivity(), listView.getWidth());
                    ((GridView)listView).setNumColumns(1);
                } else {
                    // columns that still fit beside the details panel
                    ((GridView) listView).setNumColumns(
                            (listView.getWidth() - AppDbUtils.dpToPx(getActivity(), 380)) / AppDbUtils.dpToPx(getActivity(), 85));
                }
            }

            // An existing inline detail fragment is reused and given the new app instead of being
            // replaced.
            Fragment fragById = getFragmentManager().h0("APP_DETAIL_FRAGMENT");

            if (fragById != null) {
                ((AppDetailFragment)fragById).setAppInfo(appInfo);
            } else
                getFragmentManager().m().f(null).q(getDetailPlaceholderId(),
                    AppDetailFragment.newInstance(appInfo, this, false, themeAttributes), "APP_DETAIL_FRAGMENT").i();
        }
    }

    /**
     * Returns true for handled items and false for unknown ids. Batch actions read appAdapter's
     * checked ids at the moment of the click.
     */
    protected boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.FS_top_nav_action_favourite:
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
            // Select all and select none rebind every visible row so the check states redraw
            // before the selected count is updated.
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
                openAppsListByName(SearchFilters.currentPackageQuery, appAdapter.getCheckedIds());
                return true;
            case R.id.FS_top_nav_action_more_blacklist_app:
                blacklistApps(appAdapter.getCheckedIds());
                return true;
            case R.id.FS_top_nav_action_more_export_apk:
                exportApks(appAdapter.getCheckedIds());
                return true;
            // On O or later without pin support this only warns and stops. With more than one
            // checked app on Oreo or later it warns, then still creates the shortcuts, and this
            // case ends by returning false.
            case R.id.FS_top_nav_action_more_shortcut:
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
            // Each store item passes its own fixed market code to setInstallerMarket with the
            // checked ids.
            case R.id.FS_app_detail_market_samsung:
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
     * Toolbar visibility depends only on toolbarsHidden; the display flag only decides whether
     * LAST_MODE_BOTTOM_TB_DRAWER is saved as true.
     */
    protected void setBottomBarVisible(boolean display) {
        if (!PrefsManager.toolbarsHidden) {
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
     * Uses the app's installer URI when present; otherwise it builds a market details URI from the
     * package name. Dual apps get the extra user added to the intent. Any failure, including no
     * activity able to handle the intent, is caught and shown as a toast.
     */
    protected void showAppStoreDetails(InstalledAppInfo app) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);

        if (app.getInstallerUri() == null)
            marketIntent.setData(Uri.parse("market://details?id=" + app.getPackageName()));
        else
            marketIntent.setData(Uri.parse(app.getInstallerUri()));

        try {
            if (app.isDualApp())
                AppListManager.addExtraUser(getActivity(), marketIntent, app);
            startActivity(marketIntent);
        } catch (Exception ex) {
            Toast.makeText(this.app, "Unable to view App Store info", Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in showAppstoreDetails", ex);
        }
    }

    /**
     * This and the other batch helpers below pass true and a fresh ActionModeWrapper around the
     * current actionMode, so mainActivity can act on the selection mode when it finishes.
     */
    protected void blacklistApps(List<Long> appListId) {
        mainActivity.confirmBlacklist(appListId, true,
                new ActionModeWrapper(actionMode), this);
    }

    /**
     * The bar is shown only when enabled and not disabled; the label setting is applied even while
     * it is hidden.
     */
    public void updateFolderVisibility() {
        if (folderContainer == null)
            return;

        if (PrefsManager.showFolderBar && !PrefsManager.folderBarDisabled) {
            folderContainer.setVisibility(View.VISIBLE);
        } else {
            folderContainer.setVisibility(View.GONE);
        }

        folderContainer.setShowLabels(PrefsManager.showFolderLabels);
    }

    /**
     * The page view is tracked even when the fragment is detached, but the dialog opens only with
     * a context, offering user folders, favourites and tags.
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
                new ActionModeWrapper(actionMode), this);
    }

    protected void showTagsDialog() {
        showAssignTagDialog(false);
    }

    protected void disableApps(List<Long> applistIds) {
        mainActivity.setSystemAppsEnabled(applistIds, true,
                new ActionModeWrapper(actionMode), this);
    }

    /**
     * Builds a new dialog on each call: the menu asks for multiselect, showTagsDialog does not.
     */
    protected void showAssignTagDialog(boolean multiselect) {
        appListAdapter = new EditTagDialog(getContext(), themeAttributes, this);
        appListAdapter.showEditTagDialog(null, multiselect);
    }

    protected void exportApks(List<Long> appListId) {
        mainActivity.runActionWithPermission(appListId, true,
                new ActionModeWrapper(actionMode), this);
    }

    protected void setInstallerMarket(int market, List<Long> appListId) {
        mainActivity.setOriginCodeForApps(market, appListId, true,
                new ActionModeWrapper(actionMode), this);
    }

    /**
     * Returns mainActivity's result unchanged, so callers learn whether the add succeeded.
     */
    protected boolean addAppsToFolder(Folders folder, List<Long> checkedIds) {
        return mainActivity.addAppsToFolder(folder,
                checkedIds,
                true,
                new ActionModeWrapper(actionMode), this);
    }

    protected boolean assignAppsToTags(List<Long> firstList, List<Long> secondList, InstalledAppInfo appInfo) {
        return mainActivity.assignAppsToTags(firstList, secondList, true,
                new ActionModeWrapper(actionMode), this, appInfo);
    }

    protected void showGenericError() {
        Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAppPickedDismissed() {
        Log.d(LogTags.TAG, String.format("FragAppsList.onAppPickedDismissed: "));
        clearSelection();
    }

    /**
     * Finds the row under a long press, then opens the long-press menu, opens the circle menu or
     * starts multi-select.
     */
    protected void handleLongPress(MotionEvent e) {
        int slop[] = new int[2];
        listView.getLocationOnScreen(slop);
        // X is used as given, while Y is the raw screen Y minus the list's top on screen: a list
        // at 300 px and a press at 750 px gives row Y 450.
        int listIdx = listView.pointToPosition((int) e.getX(), (int) e.getRawY() - slop[1]);
        Log.d(LogTags.TAG, String.format("FragAppsList.onLongPress: gesturedetector pos=%d", listIdx));

        // A press between or outside rows yields a negative position and is ignored.
        if (listIdx < 0)
            return;

        firstVisiblePosition = listView.getFirstVisiblePosition();

        // Menus apply only while the main activity is not attached; otherwise the press starts
        // multi-select. The long-press menu takes priority unless the adapter is in selection
        // mode. The circle menu then needs to exist and be closed, and it opens at the raw touch
        // point.
        if ((PrefsManager.circleMenuEnabled || PrefsManager.longPressMenuEnabled) && !isMainActivityAttached()) {
            selectedApp = new InstalledAppInfo((Cursor) appAdapter.getItem(listIdx));

            if (!isMainActivityAttached() && PrefsManager.longPressMenuEnabled
                    && selectedApp != null && !appAdapter.isSelectionMode()) {
                showAppMenuAt(selectedApp, e);
            } else if (!isMainActivityAttached() && PrefsManager.circleMenuEnabled && circleMenu != null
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
}
