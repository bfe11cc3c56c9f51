package com.dalrovo.android.justinstalled;

import app.adapters.InstalledAppsDbAdapter;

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
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.MenuIconTinter;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.CustomPowerMenu;
import com.slidinglayer.SlidingLayer;

import callbacks.ActionConfirmListener;
import callbacks.AppDetailListener;
import callbacks.ConfirmCallback;
import callbacks.ItemActionListener;
import colors.RgbColor;
import events.AppPickerListener;
import events.AppSelectionListener;
import events.EventDispatcher;
import app.folders.EditTagDialog;
import app.folders.FolderChooserDialog;
import listeners.AppDbListener;
import app.picker.AppPickerFragment;
import app.sidebar.prefs.AppEvent2;

import static logging.LogTags.TAG;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Stack;

public class AppListFragment extends Fragment implements ActionConfirmListener, AppDbListener, JinaBaseActivity.ProgressListener, FolderChooserDialog.FolderPickListener, AppSelectionListener, EditTagDialog.TagListener, AppDetailListener, AppPickerListener, CircleMenu.VisibilityListener, EnanchedLayoutManager.ScrollCallback, AdapterView.OnItemClickListener, ItemActionListener {

    protected static int defaultThreshold = 10;

    protected Stack backStack;
    protected SlidingLayer slidingLayer;
    protected androidx.appcompat.view.b_2 actionMode;
    protected boolean multiSelectActive;
    protected ScaleGestureDetector scaleDetector;
    private int lastScrollState;
    private CircleMenu circleMenu;
    private InstalledAppInfo currentApp;
    private SearchFilters.SearchFiltersInstance savedFilters;
    private SearchFilters.SearchFiltersInstance appFilters;
    private FolderContainerView folderContainer;
    private CoordinatorLayout coordinatorLayout;

    protected JinaMainActivity mainActivity;

    protected JustInstalledApplication app;
    protected ThemeUtils.ThemeAttributes themeAttributes;

    protected View rootView;
    protected Menu optionsMenu;
    protected AbsListView listView;
    protected EditTagDialog appListAdapter;
    private EventDispatcher appListAdapter2;
    protected SearchFilters.SearchFiltersInstance activeFilters;
    private CustomPowerMenu powerMenu;
    protected InstalledAppsDbAdapter appAdapter;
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

    private int selectedIndex=-1;
    protected int columnWidth = 0;
    protected int baseColumnWidth = 0;
    protected int iconSize=100;
    private boolean fastScrollEnabled = false;
    private String callerId = null;
    private boolean restoring = false;
    private boolean forceHints = false;
    private InstalledAppInfo pendingAppInfo = null;
    private boolean hideSort = false;
    private boolean firstCreate = false;
    private boolean needsRefresh = false;
    private boolean rebuildRequested = false;
    private boolean detailViewRequested = false;
    private boolean pendingRefresh = false;
    private PrefsManager.ViewMode displayMode = PrefsManager.ViewMode.DETAIL;
    private boolean appsLoaded = false;
    private boolean refreshRequested = false;

    private AppBarLayout appBar;
    protected Toolbar topToolbar;
    protected Spinner sortSpinner;
    private String extraParam;
    private String title;

    private long lastClickTime = 0;
    private long lastTapTime = 0;
    private SearchFilters.SortOrder pendingFilters = null;
    private String pendingSortName;
    private boolean refreshPending = false;

    protected int previousVisibility = 0;
    protected boolean drawerModeSuppressed = false;
    private int bottomPadding = -1;
    private boolean consumeTouch = false;

    /**
     * Pushes the index of each item in the menu for which MenuItemCompat.c returns true onto
     * backStack, in menu order, so the last pushed is the highest qualifying index. backStack must
     * be non-null before this runs.
     */
    private void collectVisibleIcons(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (MenuItemCompat.c(menu.getItem(i))) {
                backStack.push(Integer.valueOf(i));
            }
        }
    }
    public BroadcastReceiver folderRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, String.format("FragAppsList.onReceive: folder refresh"));
            int id = intent.getIntExtra("ID", -1);
            // Only marks the current folder stale when it is not on screen, so a visible folder is
            // not reloaded while in use; a missing "ID" extra gives -1 and matches no folder
            // unless getCurrentFolderId also returns -1.
            if (folderContainer != null && id == folderContainer.getCurrentFolderId() && !folderContainer.isShown()
                    && PrefsManager.folderRefreshEnabled) {
                folderContainer.markNeedsRefresh();
                Log.d(TAG, "FragAppsList.Got message RefreshFolderid: mMessageReceiver "+id);
            }
            // The favorites folder is looked up again on every broadcast; a failure while looking
            // it up is logged and dropped so the receiver never throws back into the broadcast
            // dispatch.
            if (PrefsManager.favoritesEnabled) {
                try {
                    Folders favorites = Folders.getFavorites(context);
                    // compareTo on the boxed id compares by value; a plain == on two Integer
                    // objects would compare references and miss ids outside the small cached
                    // range.
                    if (favorites != null && favorites.getId().compareTo(Integer.valueOf(id)) == 0) {
                        onAppScraped();
                    }
                } catch (Exception exc) {
                    Log.e(TAG, "Error in onReceive", exc);
                }
            }
        }
    };
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getStringExtra("APPNAME");
            onAppScraped();
            Log.d(TAG, "AppListFragment : Got message FragLst: mMessageReceiver "+str);
        }
    };
    public BroadcastReceiver appScrapedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AppListFragment : Got message FragLst: mAppScraped");
            onAppScraped();
        }
    };
    public BroadcastReceiver scrapeFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AppListFragment : Got message FragLst: mScrapeFinishedReceiver");
            // Reloads only when the scrape reports success through EXIT_CODE; a missing extra
            // counts as failure and leaves the list unchanged.
            if (intent.getBooleanExtra("EXIT_CODE", false)) {
                onAppScraped();
            }
        }
    };
    public BroadcastReceiver needRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, String.format("FragAppsList.mMessageNeedRefreshReceiver: "));
            // This receiver only sets flags and does no reload itself, so it stays cheap and can
            // run while the fragment is in the background; the refresh happens later when the
            // flags are read.
            detailViewRequested = true;
            needsRefresh = true;
            // The intent is checked for null before its extra is read; FORCE_RELOAD also drops the
            // current selection, since selected ids may not survive the reload.
            if (intent != null && intent.getBooleanExtra("FORCE_RELOAD", false)) {
                clearSelection();
            }
        }
    };
    public BroadcastReceiver dbInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideCenteredProgressBar();
            clearSelection();
        }
    };
    public BroadcastReceiver usageStatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AppListFragment : Got message FragLst: mMessageUsageStats");
            onAppScraped();
        }
    };
    public BroadcastReceiver defaultFiltersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "AppListFragment : Got message FragLst: mMessageDefaultFiltersReceiver");
            // appFilters may still be null if this broadcast arrives before the filters are set
            // up, so only needsRefresh is set in that case.
            if (appFilters != null) {
                appFilters.reset();
            }
            needsRefresh = true;
        }
    };

    // Ignores item clicks until the double-tap timeout has elapsed
    private void armDoubleTapGuard() {
        consumeTouch = true;
        // The guard lasts the system double-tap timeout plus 150 ms, so the second tap of a double
        // tap is swallowed. With a 300 ms timeout the guard clears after 450 ms. The handler is
        // bound to the calling thread's looper, so this must be called on a thread with a looper,
        // normally the main thread.
        new Handler().postDelayed(() -> clearDoubleTapGuard(), ViewConfiguration.getDoubleTapTimeout() + 150);
    }

    private void scheduleSortByName(String sortName) {
        Log.d(TAG, String.format("FragAppsList.scheduleSwitchToSortByName: %s, current sortby=%s",
                sortName, SearchFilters.currentSortOrder));
        // The current sort order and the requested name are stored first, and the sort selector is
        // moved to NAME only after that, so whatever reacts to the selection change can see what
        // to restore.
        pendingFilters = SearchFilters.currentSortOrder;
        pendingSortName = sortName;
        restoreSortSelection(
                PrefsManager.sortIndexFor(app, SearchFilters.SortOrder.NAME));
    }

    private void clearUnusedState() {}

    private void setupMultiSelectToolbar(View view) {
        view.findViewById(R.id.toolbar_act_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Details need exactly one checked app; both zero and several checked apps show
                // the same toast.
                if (appAdapter.getCheckedIds().size() == 1) {
                    showAppDetails(DatabaseHelper.getInstalledAppInfo(getActivity(), (Integer) appAdapter.getCheckedIds().get(0)));
                } else {
                    Toast.makeText(getActivity(), R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.toolbar_act_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideAppsList(appAdapter.getCheckedIds());
            }
        });
        view.findViewById(R.id.toolbar_act_uninstall).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appAdapter.getCheckedIds().size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
                    return;
                }
                // canUninstall is checked after the empty-selection toast, so with nothing
                // selected the user sees the toast rather than a silent return.
                if (!mainActivity.canUninstall()) {
                    return;
                }
                mainActivity.showConfirmUninstallDialog(getActivity(), new ConfirmCallback() {
                    public boolean onConfirm(boolean zKeepData, boolean zForce, boolean zVerbose) {
                        // This runnable runs after the uninstall request has been handed off. It
                        // ends action mode if it is active, optionally confirms, then reloads the
                        // list, because the uninstalled apps must leave the adapter.
                        Runnable uninstallAppsRequester = new Runnable() {
                            @Override
                            public void run() {
                                if (actionMode != null) {
                                    actionMode.b();
                                }
                                if (zVerbose) {
                                    Toast.makeText(app,
                                            R.string.action_done,
                                            Toast.LENGTH_SHORT).show();
                                }
                                onAppScraped();
                            }
                        };
                        // The checked ids are read when the user confirms, not when the button was
                        // pressed, so any selection change made in between is used.
                        mainActivity.uninstallApps(appAdapter.getCheckedIds(), zKeepData,
                                zForce, zVerbose, uninstallAppsRequester);
                        // Returning false comes from the ConfirmCallback contract, whose meaning
                        // is set by the caller of onConfirm.
                        return false;
                    }
                }, null);
            }
        });
        view.findViewById(R.id.toolbar_act_assign_tag).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTagsFilter();
            }
        });
        view.findViewById(R.id.toolbar_act_overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overflow click may arrive after the fragment has been detached; building a
                // PopupMenu without an activity context would fail.
                if (isAdded() && getActivity() != null) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    // Forces the popup to show the item icons
                    try {
                        // PopupMenu has no public way to show icons, so its internal "mPopup"
                        // field is found by reflection and setForceShowIcon(true) is called on it.
                        // If the field or method is absent, the exception is printed and the menu
                        // is shown without icons.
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
                    // The remove-tag item only makes sense while a tag filter is active; its title
                    // gets the current query appended so the user sees which tag will be removed.
                    if (SearchFilters.isTagFilterActive()) {
                        MenuItem item = popupMenu.getMenu().findItem(R.id.FS_top_nav_action_more_remove_tag);
                        item.setVisible(true);
                        item.setTitle(item.getTitle() + " " + SearchFilters.currentPackageQuery);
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
                openAppsListByName(SearchFilters.currentPackageQuery, appAdapter.getCheckedIds());
            }
        });
        view.findViewById(R.id.toolbar_act_select_all).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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

    private void updateFolderLayout(int width, int height) {
        folderContainer.applyZoom(width, height);
        folderContainer.refreshContent(false);
    }

    private void scrollToLastItem() {
        // With an empty adapter this passes -1; setSelection is expected to ignore negative
        // positions.
        listView.setSelection(appAdapter.getCount() - 1);
    }

    private void adjustListPadding(FloatingKeyboard keyboard) {
        listView.setPadding(
                listView.getPaddingLeft(), listView.getPaddingTop(),
                listView.getPaddingRight(), (int) (keyboard.getMeasuredHeight() * 0.95f));
        listView.invalidateViews();

        // The jump to the last item is posted so it runs after the padding change has been laid
        // out; with one item or fewer there is nothing to scroll.
        if (appAdapter != null && appAdapter.getCount() > 1) listView.post(() -> scrollToLastItem());
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // On IME "done": if searching on an empty box is turned off, or the box is empty, the
        // search closes; otherwise a non-empty query launches the top result. Other IME actions
        // are consumed and do nothing.
        if ((!PrefsManager.searchOnEmpty || searchBox.length() == 0) && actionId == EditorInfo.IME_ACTION_DONE) {
            onVisibilityChanged(false);
        } else if (searchBox.length() > 0 && actionId == EditorInfo.IME_ACTION_DONE) {
            launchFirstApp();
        }
        return true;
    }

    private void handleItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // A click that arrives while the double-tap guard is armed is dropped, and the drop also
        // clears the guard, so only one click is swallowed even if the delayed clear has not yet
        // run.
        if (!consumeTouch) {
            onItemClick3(parent, view, pos, id);
        } else {
            consumeTouch = false;
        }
    }

    private void refreshNow() {
        showWelcome();
    }

    private void scrollToEnd() {
        listView.setSelection(appAdapter.getCount() - 1);
    }

    private void clearDoubleTapGuard() {
        consumeTouch = false;
    }

    private void onSearchIconClick(View view) {
        onVisibilityChanged(true);
    }

    private boolean onToolbarLongClick(View view) {
        toggleBottomToolbar2();
        return true;
    }


    private void resetViewState() {}

    private void showSearchKeyboard() {
        ((InputMethodManager) app.getSystemService("input_method")).showSoftInput(searchBox, 1);
    }

    private void launchFirstApp() {
        // Launches whatever row is at adapter position 0 under the current filter; this assumes
        // the adapter holds at least one row, because a cursor row is read without a count check.
        InstalledAppInfo app1 = new InstalledAppInfo((Cursor) appAdapter.getItem(0));
        try {
            AppUtils2.launchApp(mainActivity, app1);
            clearSearchText();
            needsRefresh = true;
            // The task is only sent to the background after a successful launch; a launch failure
            // goes to the catch and leaves the app in front.
            if (PrefsManager.closeAfterLaunch) {
                mainActivity.moveTaskToBack(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onFinishedReadingInternal", e);
            showGenericError();
        }
    }

    private void runAppAction(InstalledAppInfo app1, int actionId) {
        Intent intent;
        // Action codes 1 to 7, 10 to 12, 20 and 21 are handled; any other code falls into the
        // inner switch and does nothing.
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
                // The favorite flag is flipped in memory first, then written with the light
                // update, then broadcast, so listeners that reload see the new value.
                app1.setFavorite(!app1.isFavorite());
                DatabaseHelper.updateInstalledAppInfoLight(getActivity(), app1);
                AppUtils2.notifyAppChanged(app, app1);
                break;
            case 5:
                mainActivity.uninstallAppWithConfirm(app1, getActivity());
                break;
            case 6:
                // Multi-select is started before the app is checked, so the tap that opens
                // selection mode also selects that app.
                startMultiSelect();
                appAdapter.toggleChecked(app1.getId());
                listView.invalidateViews();
                updateSelectedAppsCount();
                break;
            case 7:
                showAppStoreDetails(app1);
                break;
            default:
                switch (actionId) {
                    case 10:
                        // The toolbar's current visibility is saved before it is forced visible,
                        // so it can be restored later.
                        previousVisibility = topToolbar.getVisibility();
                        topToolbar.setVisibility(View.VISIBLE);
                        mainActivity.onToolbarShown();
                        needsRefresh = true;
                        requestRefresh();
                        break;
                    case 11:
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
                // Restoring from a backup starts an activity; if that fails, for example because
                // no handler exists, the error is logged and a toast is shown instead of crashing.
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
                // Deleting a backup asks for confirmation first; "no" only closes the dialog.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.generic_confirm)
                        .setMessage(R.string.confirm_delete_apk_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ApkBackupUtils.deleteBackup(getContext(), app1);
                                AppUtils2.notifyAppChanged(app, app1);
                            }
                        }).setNegativeButton(R.string.no, null).create().show();
                break;
        }
    }

    private void setFastScroll(boolean enable) {
        // Fast scroll is always applied unless every listed case fails and enable is true. So it
        // is turned on only in non-icon mode, in icon mode sorted by name, or when the
        // fast-scroll-in-icons pref is set, while turning it off always goes through.
        if (PrefsManager.viewMode != PrefsManager.ViewMode.ICONS) {
            /* NON E' THEMA ICONE LIST A RAPIDO SCROLLING*/
        } else if (SearchFilters.currentSortOrder == SearchFilters.SortOrder.NAME) {
            /* E' ORD.NOME IN ICON-LIST A RAPIDO SCROLLING*/
        } else if (PrefsManager.fastScrollInIcons) {
            /* CI SONO PREF PER ICON-LIST A RAPIDO SCROLLING*/
        } else if (enable) {
            return;
        }
        if (listView != null) listView.setFastScrollEnabled(enable);
    }

    public static AppListFragment newInstance(String param1, String param2, String paramFilter, ThemeUtils.ThemeAttributes param3) {
        Log.d(TAG, String.format("FragAppsList.newInstance: %s, %s, %s", param1, param2, paramFilter));
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        // param3 is only put into the bundle when given, so readers must treat it as optional; the
        // theme attributes are always stored even when null.
        if (paramFilter != null) {
            args.putString("param3", paramFilter);
        }
        args.putParcelable("THEME_ATTRS", param3);
        fragment.setArguments(args);
        return fragment;
    }

    private void sendSelectionEvent(ArrayList<Integer> selectedAppIds) {
        // The event is dispatched only when a dispatcher has been set; otherwise the selection is
        // dropped silently.
        if (appListAdapter2 != null) {
            appListAdapter2.dispatch(new AppEvent2(AppListFragment.this.getClass(), 123, selectedAppIds));
        }
    }

    private void showCategoryDialog(PersonalTags tag) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().m();
        Fragment prev = getActivity().getSupportFragmentManager().h0("dialog");
        // Any earlier fragment tagged "dialog" is removed in the same transaction, so two pickers
        // never stack, and the transaction goes on the back stack so back closes the picker.
        if (prev != null) {
            transaction.o(prev);
        }
        transaction.f(null);
        AppPickerFragment newFragment = AppPickerFragment.newInstanceWithTag(app.getString(R.string.select_apps_new_category), true, tag.getTagName(), themeAttributes);
        newFragment.setListener(this, tag);
        newFragment.show(transaction, "dialog");
    }
}
