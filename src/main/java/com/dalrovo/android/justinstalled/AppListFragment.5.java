package com.dalrovo.android.justinstalled;

import app.adapters.InstalledAppsDbAdapter;
import graphics.RgbColor;
import app.folders.ApkManagerUtils;
import app.folders.EditTagDialog;
import app.folders.FolderChooserDialog;
import listeners.ActionConfirmListener;
import listeners.AppDetailListener;
import listeners.ItemActionListener;
import events.AppPickerListener;
import events.AppSelectionListener;
import events.EventDispatcher;
import storage.AppDbListener;
import app.scraper.AppType;
import logging.LogTags;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.ProCheck;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.slidinglayer.SlidingLayer;
import com.squareup.picasso.Picasso;
import java.util.Stack;

public class AppListFragment extends Fragment implements
        ActionConfirmListener,
        AppDbListener,
        AppDbUtils.FolderListener,
        FolderChooserDialog.FolderPickListener,
        AppSelectionListener,
        EditTagDialog.TagListener,
        AppDetailListener,
        AppPickerListener,
        CircleMenu.VisibilityListener,
        EnanchedLayoutManager.ScrollCallback,
        AdapterView.OnItemClickListener,
        ItemActionListener {

    protected View rootView;
    protected AbsListView listView;
    protected InstalledAppsDbAdapter appAdapter;
    protected JinaMainActivity mainActivity;
    protected boolean appsScraped = false;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected Toolbar bottomToolbar;
    protected Menu optionsMenu;
    protected int firstVisiblePosition = 0;
    private String primaryParam;
    private String extraParam;
    protected ActionMode mActionMode;
    protected boolean mActionModeActive;
    private EventDispatcher appListAdapter2;
    private AppBarLayout appBar;
    private RgbColor colorRgb = new RgbColor(0,0,0);
    private float sizeRatio = 0.6F;
    protected int maxItems = 100;
    protected JustInstalledApplication app;
    private CharSequence savedQuery = null;
    private boolean multiSelStarted = false;
    private int selectedIndex = -1;
    protected int baseColumnWidth = 0;
    /**
     * Only the three methods o(), e(true) and q(true) are used on this layer; which of e and q
     * opens or closes it is not shown here, only that the choice follows the result of o().
     */
    protected SlidingLayer slidingLayer;
    private InstalledAppInfo selectedApp = null;
    private long lastTapTime = 0L;
    protected Spinner sortSpinner;
    private boolean hideSort = false;

    protected ProgressBar progressBar;
    protected ProgressBar loadingBar;
    protected TextView progressText;


    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG,
                    "AppListFragment : Got message FragLst: mAppScraped");
            onAppScraped();
        }
    };
    protected Stack backStack;
    protected ScaleGestureDetector scaleDetector;
    protected TextView appsFoundText;

    protected void setupToolbarListeners() {
        MenuItem searchItem = bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_search_button);
        View toolbarSearchView = searchItem.getActionView();
        // The search item may have no action view, and then neither click nor long press is wired
        // up.
        if (toolbarSearchView != null) {
            toolbarSearchView.setOnClickListener(v -> onSearchIconClick(v));
            toolbarSearchView.setOnLongClickListener(v -> onToolbarLongClick(v));
        }

        MenuItem filterItem = bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_markets);
        MenuItemCompat.setOnActionExpandListener(filterItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem mItem) {
                // While the markets view is expanded, the rest of the toolbar is hidden.
                // Collapsing it restores the items and the previous menu selection.
                setToolbarItemsVisible(bottomToolbar, false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setToolbarItemsVisible(bottomToolbar, true);
                restoreMenuSelection(bottomToolbar);
                // Returning false here would keep the action view expanded and the other toolbar
                // items hidden.
                return true;  // Return true to collapse action view
            }
        });


        MenuItem filterItem1 = bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_filters);
        MenuItemCompat.setOnActionExpandListener(filterItem1, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Checkmarks are reapplied whenever the filters submenu opens, so the menu
                // reflects SearchFilters even if those static fields were changed somewhere else.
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

        // Each sidebar, folder and assist icon is optional in the toolbar layout. A listener is
        // attached only when the view exists, and the lookup is repeated for the call.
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
                    ((JinaMainActivity) getActivity()).switchFolders();
                }
            });

        if (bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow) != null)
            bottomToolbar.findViewById(R.id.imgToolbarStartGoogleNow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here appsScraped is the only condition for showing the "not installed"
                    // dialog. Otherwise the assist action runs, but only while the fragment is
                    // still attached.
                    if (!appsScraped) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.google_now_not_installed)
                                .setMessage(R.string.google_now_not_installed_msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils2.showPlaystorePage(getActivity(), AppUtils2.googleSearchPackage);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .create().show();
                    } else if (isAdded() && getActivity() != null) {
                        AppUtils2.startDefaultAssist(getActivity(), true);
                    }

                }
            });

        if (bottomToolbar.findViewById(R.id.imgToolbarAddApp) != null) {
            bottomToolbar.findViewById(R.id.imgToolbarAddApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add and remove buttons do nothing outside selection mode. In selection
                    // mode they resolve the tag from extraParam. Add shows a toast when no tag
                    // matches. Remove opens the list using the currently checked ids.
                    if (isSelectionMode()) {
                        // A null tag is handled with a toast instead of opening the dialog.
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
                        openAppsListByName(SearchFilters.currentPackageQuery, appAdapter.getCheckedIds());
                    }
                }
            });

        MenuItem tagsItem = bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_show_tags);
        if (tagsItem != null) {
            // The action view is replaced with a custom layout before the listeners are attached,
            // so they go on the new view.
            tagsItem.setActionView(R.layout.lay_tags_action_menu_item_view);
            tagsItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap while a scrape is running only records the usage flag and
                    // logs, leaving the layer as it is. Once the flag is set, later taps open or
                    // close the layer even if scraping has not finished.
                    if (PrefsManager.scrapeInProgress && !UsageCounter.isUsed(getContext(), "FUNC_TAGS_SLIDER_v1")) {
                        UsageCounter.markUsed(getContext(), "FUNC_TAGS_SLIDER_v1");
                        Log.v(LogTags.TAG, String.format("FragAppsList.onMenuItemClick: scrape in progress: skipped tag filter"));
                    } else {


                        if (slidingLayer.o()) {
                            slidingLayer.e(true);
                        } else {
                            slidingLayer.q(true);
                        }
                    }
                }
            });
            tagsItem.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mainActivity.showTagsManager();

                    // Returning false leaves the long press unconsumed, so the view's default
                    // long-click handling can still run after the tags manager opens.
                    return false;
                }
            });
        }

        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item with an action view has the visible icons collected before the switch
                // runs. This happens for every such item, whichever case matches below.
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
                        // This gating matches the tags case: the first press while a scrape is
                        // running is consumed without changing the filter, and later presses go
                        // through. It returns true straight away, so the toolbar refresh and
                        // clearSelection below are skipped on that press.
                        if (PrefsManager.scrapeInProgress && !UsageCounter.isUsed(getContext(), "FUNC_GENDER_FILTER_TOGGLE_v1")) {
                            UsageCounter.markUsed(getContext(), "FUNC_GENDER_FILTER_TOGGLE_v1");
                            Log.v(LogTags.TAG, String.format("FragAppsList.onMenuItemClick: scrape in progress: skipped gender filter"));
                            return true;
                        }
                        // The toggle cycles UNKNOWN, then GAME, then APP, then back to UNKNOWN.
                        // Any other AppType value is left unchanged, but the toolbars are still
                        // refreshed and the selection cleared.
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
                    // This case returns at once instead of breaking. Both of its paths return
                    // true, and no other work follows the switch, so the behaviour matches a
                    // break.
                    case R.id.FS_bottom_nav_action_show_tags:
                        if (PrefsManager.scrapeInProgress && !UsageCounter.isUsed(getContext(), "FUNC_TAGS_SLIDER_v1")) {
                            UsageCounter.markUsed(getContext(), "FUNC_TAGS_SLIDER_v1");
                            Log.v(LogTags.TAG, String.format("FragAppsList.onMenuItemClick: scrape in progress: skipped tag filter"));
                            return true;
                        } else {
                            if (slidingLayer.o()) {
                                slidingLayer.e(true);

                            } else {
                                slidingLayer.q(true);
                            }
                        }
                        return true;


                    case R.id.FS_bottom_nav_action_cancel_search_button:
                        onVisibilityChanged(false);
                        break;
                    // Each filter case below clears every flag before setting its own, so at most
                    // one flag filter is active at a time. The checked state is toggled on the
                    // item, while the flag is always set to true, so unchecking an item does not
                    // turn its flag off. Only clearFilterFlags, through filter_none or another
                    // filter, does that.
                    case R.id.FS_bottom_nav_action_filter_none:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_backedup:
                        JustInstalledApplication.trackPageView("/FragListPresetsBackedup");
                        // Without the AUTO_BACKUP check, the filter state and the menu check are
                        // left alone and the plugin install flow starts instead.
                        if (ProCheck.isCheckEnabled(JustInstalledApplication.StartupFeature.AUTO_BACKUP)) {

                            item.setChecked(!item.isChecked());
                            SearchFilters.clearFilterFlags();
                            SearchFilters.currentHiddenOnly = true;
                            clearSelection();
                        } else {
                            mainActivity.installPlugin(ApkManagerUtils.createApkManagerEntry());
                        }

                        break;
                    case R.id.FS_bottom_nav_action_filter_disabled_tags:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentWithFlag = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_favorites:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentEnabledOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_hidden:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentWithShortcuts = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_launchable:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentWithWidgets = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_no_category:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentWithNotes = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_no_folder:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentWithAlarms = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_not_launchable:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentWithUpdates = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_paid:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentPinnedOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_uninstalled:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentLockedOnly = true;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_filter_work:
                        item.setChecked(!item.isChecked());
                        SearchFilters.clearFilterFlags();
                        SearchFilters.currentDisabledOnly = true;
                        clearSelection();
                        break;
                    // Unlike the flag filters, the market entries each toggle their own field
                    // independently, so several can be on at once. The item's checked state and
                    // the field are flipped separately and can drift apart if one of them is
                    // changed somewhere else.
                    case R.id.FS_bottom_nav_action_mkt_google:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentShowUpdated = !SearchFilters.currentShowUpdated;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_amazon:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentShowInstalled = !SearchFilters.currentShowInstalled;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_samsung:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentShowSystem = !SearchFilters.currentShowSystem;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_unknown:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentShowHidden = !SearchFilters.currentShowHidden;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_fdroid:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentShowDisabled = !SearchFilters.currentShowDisabled;
                        clearSelection();
                        break;
                    case R.id.FS_bottom_nav_action_mkt_system:
                        item.setChecked(!item.isChecked());
                        SearchFilters.currentShowFavorite = !SearchFilters.currentShowFavorite;
                        clearSelection();
                        break;
                    // This unchecks five of the market items. The fdroid item is not in the list,
                    // so its checkmark can stay on after the reset whatever resetMarketFilters
                    // does to the field behind it.
                    case R.id.FS_bottom_nav_action_mkt_reset:
                        SearchFilters.resetMarketFilters();
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_google).setChecked(false);
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_amazon).setChecked(false);
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_samsung).setChecked(false);
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_unknown).setChecked(false);
                        bottomToolbar.getMenu().findItem(R.id.FS_bottom_nav_action_mkt_system).setChecked(false);
                        clearSelection();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Refreshes the selection count and, when exactly one app is checked, its name. Any exception,
     * such as a missing view, a null tag or a null app record, is logged and swallowed, so the
     * toolbar can be left partly updated. clearUnusedState runs whether or not an exception
     * happened.
     */
    protected void updateSelectedAppsCount() {
        try {
            int size = appAdapter.getCheckedIds().size();
            if ( size == 1) {
                // The single checked id is cast to Integer here, so the adapter must hold Integer
                // ids for this to work.
                int val = (Integer) appAdapter.getCheckedIds().get(0);
                InstalledAppInfo ii = DatabaseHelper.getInstalledAppInfo(getActivity(), val);
                ((TextView) bottomToolbar.findViewById(R.id.txtOneSelected)).setVisibility(View.VISIBLE);
                ((TextView) bottomToolbar.findViewById(R.id.txtOneSelected)).setText(ii.getAppName());
            } else {
                ((TextView) bottomToolbar.findViewById(R.id.txtOneSelected)).setVisibility(View.GONE);
            }
            ((TextView) bottomToolbar.findViewById(R.id.txtCntSelected)).setText( size +"");
            if (isSelectionMode()) {
                // This tag is not null-checked, unlike in the add button. A missing tag throws,
                // and the catch below handles it.
                PersonalTags pt = DatabaseHelper.findPersonalTag(app, extraParam);
                ((TextView) bottomToolbar.findViewById(R.id.txtTagName)).setText(pt.getTagName());
                // The icon path is loaded as a file URI. The placeholder shows until the load
                // completes and stays if the file cannot be loaded.
                Picasso.with(app).load("file:///" + pt.getTagIconPath())
                        .placeholder(R.drawable.tag_vect)
                        .into((ImageView) bottomToolbar.findViewById(R.id.imgTagIconMs));
            } else {
                // Outside selection mode the tag views are hidden, but nothing here makes them
                // visible again when selection mode comes back.
                bottomToolbar.findViewById(R.id.txtTagName).setVisibility(View.GONE);
                bottomToolbar.findViewById(R.id.imgTagIconMs).setVisibility(View.GONE);

            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in updateSelectedAppsCnt");

        }

        clearUnusedState();
    }

    protected boolean hasHardKeyboard() {
        // Only a QWERTY hardware keyboard counts. Other keyboard types such as 12-key return
        // false.
        return (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY);
    }

    protected void updateToolbarsInfos() {
        Log.d(LogTags.TAG, String.format("FragAppsList.updateToolbarsInfos: "));
        // The top toolbar is refreshed before the bottom one.
        updateTopToolbarInfos();
        updateBottomToolbarInfos();
    }

    @Override
    public void disableScrolling() {
        // The app bar may be absent, but listView is not checked and must already be set when this
        // is called.
        if (appBar != null)
            appBar.setEnabled(false);
        ViewCompat.setNestedScrollingEnabled(listView, false);
    }

    /**
     * Selection mode is read straight from hideSort. No other field of this class takes part.
     */
    protected boolean isSelectionMode() {
        return hideSort;
    }
}
