package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.github.rubensousa.floatingtoolbar.FloatingToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.circularmenu.CircleMenu;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.PrefsManager.ViewMode;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.skydoves.powermenu.CustomPowerMenu;
import java.lang.reflect.Method;
import java.util.Stack;
import adapters.ItemTouchCallback;
import adapters.RecyclerFolderGridAdapter;
import adapters.TouchStateListener;
import listeners.AppPickerListener;
import logging.LogTags;
import navigation.BackHandler;
import app.folders.FolderChooserDialog;
import app.folders.FolderEditHelper;
import pickers.ItemMenuListener;
import app.folders.PermissionHelper;
import app.folders.PickerItems;

/**
 * Shared controller for a folder screen: owns the grid, search state, floating keyboard and back
 * stack, and forwards actions to the host activity that attach supplies.
 */
public class FolderDelegate implements TouchStateListener, RecyclerFolderGridAdapter.DoubleTapListener,
		RecyclerFolderGridAdapter.ItemListener, RecyclerFolderGridAdapter.ContentListener,
		ItemMenuListener, AppPickerListener, FolderEditHelper.FolderEditListener, BackHandler, FolderChooserDialog.FolderPickListener,
		PickerItems.ShortcutPickListener, EnanchedLayoutManager.ScrollCallback, FloatingToolbar.c_2,
		JinaResultReceiver.ResultListener, FloatingKeyboard.Listener {


	protected JustInstalledApplication app;

	protected s1.a_2 cab;
	private s1.a_2.b_2 cabCallback;
	protected ActionMode actionMode;
	protected ActionMode.Callback sortActionModeCallback;
	protected s1.a_2 actionModeTertiary;


	protected RecyclerFolderGridAdapter adapter;
	ItemTouchHelper itemTouchHelper;

	protected ViewGroup container;
	protected AutofitRecyclerView recyclerView;
	protected TextView appCountView;
	protected Toolbar toolbar;
	protected Toolbar bottomToolbar;
	private JinaBaseActivity activity;
	InstalledAppInfo selectedApp;
	private EditText searchInput;
	ImageView backgroundImage;
	FloatingActionButton addFab;
	FloatingActionButton addFab2;
	FloatingActionButton cancelSearchFab;
	FloatingActionButton fabFourth;
	CircleMenu circleMenu;
	private CustomPowerMenu powerMenu;
	View addItemButton;
	private Parcelable listState;

	protected SearchFilters.SearchFiltersInstance searchFilters;
	SearchFilters.SearchFiltersInstance activeFilters;

	private androidx.appcompat.app.b_2 drawerToggle;


	public final int instanceId = System.identityHashCode(this);
	protected FolderSettings folderSettings = new FolderSettings(0);
	Folders currentFolder = null;
	boolean folderChanged = false;
	protected boolean darkTheme = false;
	private FolderActionListener folderHost;
	private ActionDoneListener listener;
	private boolean actionBarHidden = false;
	public BroadcastReceiver appChangedReceiver;
    protected boolean isSidebarActive = false;
    protected boolean closeAfterLaunch = false;
    private Stack backStack = new Stack();
	private boolean editMode = false;
	protected boolean isLocked = false;
	private boolean searchFromLongPress = false;
	private FloatingKeyboard floatingKeyboard;
	private ContextWrapper context;
	public BroadcastReceiver refreshReceiver;
	private long lastActionTime;

	protected void initLayout() {
		DisplayMetrics metrics = new DisplayMetrics();
		Rect rect = new Rect();

		if (activity!=null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

			try {
				// The support action bar height is added to the top of the visible frame, so the
				// circle menu is placed below the bar. Failures are only logged and layout
				// continues with the uncorrected rect.
				if (activity.getSupportActionBar()!=null) rect.top += activity.getSupportActionBar().k();
			} catch (Exception e) {
				Log.e(LogTags.TAG, "Error in initLayout", e);
			}

			if (PrefsManager.circleMenuEnabled) createCircleMenu(rect, metrics);
		}

		recyclerView.setHasFixedSize(true);
		recyclerView.setVIEWAs(folderSettings.viewAs);
		if (folderSettings.viewAs == ViewMode.DETAIL) {
			// Detail view uses one column as wide as the visible frame; when activity is null the
			// rect stays empty and the width is 0.
			recyclerView.setColumnWidth(rect.width());
		} else {
			recyclerView.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.app_icon_grid_width));
			applyColumnLayout(true);
		}

		floatingKeyboard = (FloatingKeyboard)activity.findViewById(R.id.floatingKeyboard);
		if (darkTheme) {
			floatingKeyboard.setDarkTheme(true);
		}

		// A locked state means search mode was asked for before the keyboard view existed; it is
		// cleared here and favourites are shown after the keyboard's next layout pass.
		if (isLocked) {
			isLocked = false;

			floatingKeyboard.post(() -> showFavoritesOnly());
		} else {
			hideKeyboard();
		}
	}

	/**
	 * Clears only the text and prefix; other filter fields stay. With keepSearch true the list is
	 * not refreshed.
	 */
	public void resetSearch(boolean keepSearch) {
		if (searchFilters==null) searchFilters = SearchFilters.newInstance();
		searchFilters.searchText = null;
		searchFilters.searchPrefix = null;
		if (floatingKeyboard !=null) floatingKeyboard.clear();
		if (!keepSearch) refreshAppList(false);
	}

	/**
	 * The MotionEvent is not used; selection mode starts 100 ms later on the main thread.
	 */
	protected void scheduleDelayedRefresh(MotionEvent e) {
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				enterSelectionMode();
			}
		}, 100);
	}

	@Override
	public void onItemDoubleTap(FolderItems fi) {
		navigateBack();
	}



	/**
	 * False until a filter instance exists.
	 */
	public boolean isSearchActive() {
		return searchFilters!=null && searchFilters.searchActive;
	}


	public void updateNestedFolderState() {
		if (currentFolder!=null && (currentFolder.hasNestedFolders() || folderSettings.flattenContent)) {
			setFlattenVisible(true);
		} else {
			setFlattenVisible(false);
		}
	}


	protected void enterSelectionMode() {
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// Dark theme uses the custom contextual bar coloured with the folder's title colour;
		// otherwise a framework action mode runs on the toolbar. Both are posted, so they start
		// after the current event finishes.
		if (darkTheme) {
			cab.f(folderSettings.titleBarColor);
			cab.i(R.menu.folder_sort_cab);
			cab.g(R.drawable.icon_toolbar_undo);
			final Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					cab.k(cabCallback);

					addFab.setVisibility(View.GONE);
					cancelSearchFab.setVisibility(View.GONE);
					setFlattenVisible(false);

					if (activity!=null && activity instanceof FolderActivity) {
						((FolderActivity)activity).showToolbarFrameOnly();
					}
				}
			});
		} else {
			final Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					actionMode = toolbar.startActionMode(sortActionModeCallback);

					addFab.setVisibility(View.GONE);
					cancelSearchFab.setVisibility(View.GONE);
					hideFolderControls();
				}
			});
		}
	}

	@Override
	public void onCollapse(FloatingKeyboard floatingKeyboard) {

	}

	@Override
	public void onExpand() {

	}


	public boolean isSpecialFolderSet() {
		return folderSettings !=null && folderSettings.flattenContent;
	}

	/**
	 * Called when the screen becomes active: reloads settings and receivers before refreshFolder,
	 * so the refresh sees the current filters.
	 */
	public void updateToolbarState() {
		loadFolderSettings();
		registerReceivers();
		setupActionBar();

		if (darkTheme) {
			if (folderSettings.isDarkBackground()) {
				backgroundImage.setColorFilter(Color.LTGRAY);
				backgroundImage.setAlpha(0.97f);
				((FloatingActionButton)addItemButton).setColorFilter(Color.LTGRAY);
				addItemButton.setAlpha(FolderActivity.popupAlpha);
				addFab.setColorFilter(Color.LTGRAY);
				addFab.setAlpha(FolderActivity.popupAlpha);
				cancelSearchFab.setColorFilter(Color.LTGRAY);
				cancelSearchFab.setAlpha(FolderActivity.popupAlpha);
				addFab2.setColorFilter(Color.LTGRAY);
				addFab2.setAlpha(FolderActivity.popupAlpha);
				if (fabFourth!=null) fabFourth.setAlpha(isSearchActive() ? 1f : 0.35f);
			} else {
				backgroundImage.setAlpha(0.97f);
				((FloatingActionButton)addItemButton).setColorFilter(null);
				addItemButton.setAlpha(0.6f);
				addFab.setColorFilter(null);
				addFab.setAlpha(0.6f);
				cancelSearchFab.setColorFilter(null);
				cancelSearchFab.setAlpha(0.6f);
				addFab2.setColorFilter(null);
				addFab2.setAlpha(0.6f);
			}
		} else {
			updateSearchButtons();
		}

		if (activeFilters!=null) {
			SearchFilters.restore(activeFilters);
		}

		// The power menu is dismissed if it is still showing, so it does not outlive a refresh of
		// the folder.
		if (powerMenu!=null && powerMenu.n()) powerMenu.l();

		refreshFolder();

		if (currentFolder!=null && currentFolder.requiresUsageStats()) {
			if (!PermissionHelper.hasUsageStatsPermission(context)) {
				// The usage-stats prompt is suppressed for 20 s (20*1000 ms) after the last
				// action, so returning from the settings screen does not show it again at once.
				if (System.currentTimeMillis()-lastActionTime > 20*1000) {
					showEnableUsageStatsDialog();
				}
			}
		}

		// Search mode needs the floating keyboard; without it the request is stored in isLocked
		// and carried out by initLayout.
		if (folderSettings!=null && folderSettings.startInSearchMode) {
			if (floatingKeyboard !=null) {
				setEditMode(true);
			} else {
				isLocked = true;
			}
		}

		try {
			if (darkTheme && !PrefsManager.closeFoldersOnLaunch) {
				// The scroll position is only restored when folders stay open after launch;
				// otherwise the folder reopens at the top.
				if (recyclerView!=null && listState!=null) recyclerView.getLayoutManager().onRestoreInstanceState(listState);
			}
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in resume", e);
		}
	}


	protected void setupAdapter(RecyclerFolderGridAdapter adapter) {
		recyclerView.setAdapter(adapter);
		ItemTouchCallback callback = new ItemTouchCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}


	@Override
	public void onFolderCreated(Folders result) {
		FolderItems fi = new FolderItems(currentFolder, result);
		DatabaseHelper.createFolderItem(context, fi);

		if (result.isAutomaticIcon(context)) {
			AppUtils2.notifyShouldRefreshFolder(context, result.getId(), instanceId);
		}
		// The parent folder is always notified; the new folder is notified only when its icon is
		// generated from content.
		AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);

		refreshFolder();
		if (listener!=null) listener.onDismiss2();
	}

	public boolean isCloseAfterLaunch() {
		return closeAfterLaunch;
	}

	protected void switchToDetailView() {
		FolderSettings.saveViewAs(context, ViewMode.DETAIL, currentFolder.getId());
		loadFolderSettings();

		updateViewAsIcon();

		folderChanged = true;
		initLayout();
		refreshFolder();
	}

	/**
	 * True only for a QWERTY hardware keyboard.
	 */
	protected boolean hasHardwareKeyboard() {
		return appResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
	}

	public FolderSettings saveFolderPreference(String key, Object value) {
		if (currentFolder!=null) {
			// Per-folder keys are "NF2_PR_" + folder id + key, e.g. folder 12 and key "x" give
			// "NF2_PR_12x". Nothing is saved while no folder is set, but the current settings are
			// still returned.
			PrefsManager.savePreference(context, "NF2_PR_" + currentFolder.getId() + key, value);
		}
		return folderSettings;
	}

	protected void switchToIconsView() {
		FolderSettings.saveViewAs(context, ViewMode.ICONS, currentFolder.getId());
		loadFolderSettings();

		updateViewAsIcon();

		folderChanged = true;
		initLayout();
		refreshFolder();
	}

	@Override
	public void onFolderLinked(Folders folder) {
		FolderItems fi = new FolderItems(currentFolder, folder);
		DatabaseHelper.createFolderItem(context, fi);

		AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);

		refreshFolder();
		if (listener!=null) listener.onDismiss2();
	}



	public boolean isDetailView() {
		return recyclerView!=null && recyclerView.getVIEWAs() == ViewMode.DETAIL;
	}

	public void attachToHost(JinaBaseActivity hostActivity, androidx.appcompat.app.b_2 drawerToggle) {
		attachHostWithOptions(hostActivity, drawerToggle, false);
	}


	@Override
	public boolean isScrollAllowed() {
		return circleMenu==null || !circleMenu.isShown();
	}

	/**
	 * Host roles are picked up by instanceof, so a host that does not implement them gets no
	 * callbacks. The cab instances are only built in dark theme, and enterSelectionMode relies on
	 * that.
	 */
	public void attachHostWithOptions(JinaBaseActivity hostActivity, androidx.appcompat.app.b_2 drawerToggle, boolean actionBarHidden) {
		activity = hostActivity;
		this.drawerToggle = drawerToggle;
		this.actionBarHidden = actionBarHidden;

		app = (JustInstalledApplication)hostActivity.getApplication();

		if (hostActivity instanceof FolderActionListener) {
			this.folderHost = (FolderActionListener)activity;
		}
		if (hostActivity instanceof ActionDoneListener) {
			listener = (ActionDoneListener)activity;
		}

		b7.a_2 overlayPresenter = new b7.a_2(activity);
		overlayPresenter.f(true);
		overlayPresenter.c(true);
		// A 0x20 alpha black gives a faint dimming over the content.
		overlayPresenter.g(Color.parseColor("#20000000"));  //semi-transparent background
		overlayPresenter.d(150);

		app = (JustInstalledApplication) activity.getApplication();
		if (darkTheme) {
			this.cab = new s1.a_2(activity, R.id.cab_stub);

            this.actionModeTertiary = new s1.a_2(activity, R.id.cab_stub);
        }

		initViews();
	}


	@Override
	public void onShortcutAdded(Intent shortcutIntent, Object data) {
		ShortcutIntent shortcut = new ShortcutIntent(context, shortcutIntent, currentFolder.getId());
		if (shortcut.getType().isFolder()) {
			Folders folders = new Folders();
			folders.setFolderIconPath(shortcut.getShortcutIconPath());
			folders.setType(shortcut.getType().code);
			if (shortcutIntent.hasExtra("AUX_KEY")) {
				folders.setAuxKey(shortcutIntent.getIntExtra("AUX_KEY", 0));
			}
			folders.setFolderLabel(shortcut.getShortcutName());

			Folders result = DatabaseHelper.createFolder(context, folders);
			FolderItems fi = new FolderItems(currentFolder, result);
			DatabaseHelper.createFolderItem(context, fi);
		} else {
			if (data!=null && data instanceof PickerItems.PickedShortcut) {
				Bitmap bmp = ((PickerItems.PickedShortcut) data).icon;
				if (bmp!=null) shortcut.saveIconToFile(context, bmp);
			}

			shortcut = DatabaseHelper.createShortcutIntent(context, shortcut);
			FolderItems fi = new FolderItems(currentFolder, shortcut);
			DatabaseHelper.createFolderItem(context, fi);
		}

		// The "DONT_REFRESH" and "EDIT_AFTER" markers are compared against data.toString(), so any
		// other data object refreshes and then dismisses through the listener.
		if (data==null || "DONT_REFRESH".compareTo(data.toString())!=0) {
			AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);
			refreshFolder();
		}
		if (data!=null && "EDIT_AFTER".compareTo(data.toString())==0) {
			editShortcutIntent(shortcut);
		} else {
			if (listener != null) listener.onDismiss2();
		}
	}

	public void setCurrentFolder(Folders folder) {
		// folderChanged is only set when both the old and new ids are non-null and differ; a first
		// assignment or a null id leaves the flag as it was.
		if (currentFolder!=null && currentFolder.getId()!=null && folder.getId()!=null && currentFolder.getId().compareTo(folder.getId())!=0) folderChanged = true;

		currentFolder = folder;

		loadFolderSettings();
		if (currentFolder != null && (closeAfterLaunch || PrefsManager.keepFolderHistory)) updateViewAsIcon();

		refreshFolder();
	}

	/**
	 * The long-press origin is copied into the filters before refresh, so the adapter can tell how
	 * the search began.
	 */
	public void applySearchFilters(boolean activeSearch) {
		if (searchFilters==null) searchFilters = SearchFilters.newInstance();
		searchFilters.fromLongPress = searchFromLongPress;
		searchFilters.searchActive = activeSearch;
		adapter.setFlattenContent(folderSettings.flattenContent);
		adapter.setSearchFilters(searchFilters);
		adapter.refresh(this, null);
		updateFavouriteAlpha();
	}


	@Override
	public void onItemMenuSelected(MenuItem item, Object folderItemsObj) {
		FolderItems folderItems = (FolderItems)folderItemsObj;
		// Only APP and GENERIC items resolve selectedApp; for other types it keeps its previous
		// value.
		if (folderItems.getType() != FolderItems.ITEM_TYPE.APP.value) {
			if (folderItems.getType() == FolderItems.ITEM_TYPE.GENERIC.value ||
					folderItems.getType() == FolderItems.ITEM_TYPE.GENERIC.value) {
				selectedApp = DatabaseHelper.getInstalledAppInfo(activity, folderItems.getOrigId());
			}
		} else {
			selectedApp = DatabaseHelper.getInstalledAppInfo(activity, folderItems.getOrigId());
		}

		onItemMenuAction(item.getItemId(), folderItems);
	}

	public void setCloseAfterLaunch(boolean b) {
		closeAfterLaunch = b;
	}

	public void setNestedMode(boolean b) {
		isSidebarActive = b;
	}

	/**
	 * Dark theme has no bottom toolbar, so toggling is skipped. If either bar is shown, both are
	 * hidden together.
	 */
	protected void toggleToolbars() {
		if (darkTheme) return;

		if (bottomToolbar.isShown() || toolbar.isShown()) {
			bottomToolbar.setVisibility(View.GONE);
			toolbar.setVisibility(View.GONE);
		} else {
			bottomToolbar.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both receivers are unregistered from the same local broadcast manager that the close-all
	 * intent is sent through.
	 */
	protected void unregisterReceivers() {
		s0.a_2.b(context).e(appChangedReceiver);
		s0.a_2.b(context).e(refreshReceiver);
	}


	@Override
	public void onItemClick2(View v, FolderItems folderItems, int pos) {
		Log.d(LogTags.TAG, String.format("FragFolders.onItemClicked: %s, %d", folderItems.getLabel(), pos)); //$NON-NLS-1$

		try {
			boolean newTaskGlobalFlag = darkTheme && PrefsManager.closeFoldersOnLaunch;

			switch (folderItems.getTypeAsEnum()) {
				case APP:
				case GENERIC:
					InstalledAppInfo installedAppInfo = DatabaseHelper.getInstalledAppInfo(activity, folderItems.getOrigId());
					if (installedAppInfo != null) {
						// Launching this same package from the sidebar forces a new task, so the
						// app does not come up inside the current one.
						if (AppUtils.safeEquals(context.getPackageName(), installedAppInfo.getPackageName()) && isSidebarActive) {
							newTaskGlobalFlag = true;
						}

						AppUtils2.launchAppWithOptions(activity, installedAppInfo, newTaskGlobalFlag, false);

						if (editMode && PrefsManager.resetSearchOnLaunch)
							resetSearch(false);
						if (closeAfterLaunch) broadcastItemLaunched();

						if (darkTheme && PrefsManager.closeFoldersOnLaunch) {
							Intent i = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
							s0.a_2.b(context).d(i);
						}
						if (!darkTheme && PrefsManager.minimizeOnLaunch && JinaMainActivity.getInstance()!=null) {
							JinaMainActivity.getInstance().moveTaskToBack(true);
						}

					} else {
						Toast.makeText(context, R.string.item_problem, Toast.LENGTH_SHORT).show();
					}
					break;
				case SHORTCUT:
					Intent shortcutIntent = folderItems.getIntent(activity);
					// CLEAR_TOP is stripped so launching a shortcut does not close activities
					// above its target in an existing task.
					shortcutIntent.setFlags(shortcutIntent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (newTaskGlobalFlag || isSidebarActive) {
						if (AppUtils2.isLauncherActivity(shortcutIntent.getComponent())) {
							shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
						}
					}
					shortcutIntent.putExtra("ANIMATE", true);
					shortcutIntent.putExtra("NESTED_FOLDER", true);
					try {
						// Call actions are never started directly: they go to the dialer package
						// if it is installed, otherwise they become a plain ACTION_DIAL on the
						// same data, so nothing places a call without the user confirming.
						if (shortcutIntent.getAction() != null && (AppUtils.safeEquals("android.intent.action.CALL_PRIVILEGED", shortcutIntent.getAction()) || AppUtils.safeEquals(Intent.ACTION_CALL, shortcutIntent.getAction()))) {
							if (AppListManager.isPackageInstalled(context, "com.dalrovo.android.jdirectdial")) {
								Intent i = new Intent("com.dalrovo.android.jdirectdial.JDialer.DIAL");
								i.putExtra("ORIG_INTENT", shortcutIntent);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(i);
							} else {
								Intent i = new Intent(Intent.ACTION_DIAL, shortcutIntent.getData());
								// Starting an activity from a non-activity context requires
								// NEW_TASK, or the framework throws.
								if (!(context instanceof Activity)) {
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								context.startActivity(i);
							}
						} else {
							try {
								activity.startActivity(shortcutIntent);
							} catch (Exception ex) {
								Log.d(LogTags.TAG, "URI Exposed");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									// On N and later a file URI in an intent makes startActivity
									// throw; this turns off that check by reflection and retries
									// once. Any failure here, including the retry, falls to the
									// outer catch and is shown as a toast.
									Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
									m.invoke(null);
									context.startActivity(shortcutIntent);
								} else {
									throw ex;
								}
							}
						}
					} catch (Exception e) {
						Log.e(LogTags.TAG, "Error in onItemClicked", e); //$NON-NLS-1$
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
					}

					if (editMode && PrefsManager.resetSearchOnLaunch) resetSearch(false);
					if (closeAfterLaunch) broadcastItemLaunched();
					if (darkTheme && PrefsManager.closeFoldersOnLaunch) {
						Intent i = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
						s0.a_2.b(context).d(i);
					}

					if (!darkTheme && PrefsManager.minimizeOnLaunch && JinaMainActivity.getInstance()!=null) {
						JinaMainActivity.getInstance().moveTaskToBack(true);
					}

					break;

				case FOLDER:
					// The back stack is only kept in dark theme when close-after-launch or folder
					// history is on; navigation back depends on this id being pushed before the
					// folder changes.
					if (darkTheme && (closeAfterLaunch || PrefsManager.keepFolderHistory)) backStack.push(currentFolder.getId());
					openFolder(folderItems.getOrigId());

					break;

				case LIVE_FOLDER:
					if (darkTheme && (closeAfterLaunch || PrefsManager.keepFolderHistory)) backStack.push(currentFolder.getId());
					openFolder(folderItems.getOrigId());
					break;
			}
		} catch (Exception e) {
			Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show();
			Log.e(LogTags.TAG, "Error in onItemClick", e); //$NON-NLS-1$
		}
	}




	/**
	 * Entering edit mode clears the search without refreshing; leaving clears it and refreshes the
	 * list. The create-shortcut button comes back only in a root folder with flatten off.
	 */
	public void setEditMode(boolean editMode) {
		if (editMode && !this.editMode) {
			resetSearch(true);

			floatingKeyboard.clear();
		}

		this.editMode = editMode;
		updateSearchButtons();

		if (this.editMode) {
			scheduleKeyboardShow();
			addItemButton.setVisibility(View.GONE);
			if (!darkTheme) {
				bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.GONE);
			}
		} else {
			floatingKeyboard.clear();
			searchFromLongPress = false;

			resetSearch(false);

			hideKeyboard();
			addItemButton.setVisibility(View.VISIBLE);

			if (!darkTheme && currentFolder!=null && currentFolder.isRoot() && !isSpecialFolderSet()) {
				bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The count shown is the adapter's item count, so it follows the current filter.
	 */
	public void updateAppCount() {
		try {
			if (appCountView!=null && recyclerView!=null && adapter!=null) appCountView.setText(String.valueOf(this.adapter.getItemCount()));
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in updateAppsCnt", e);
		}
	}



	public interface ActionDoneListener {
		void onActionDone();
		void onDismiss2();
	}

	public interface FolderActionListener {
		void onMenuShown();
		void onMenuCancelled();
	}
}
