package com.dalrovo.android.justinstalled;

import static config.Constants.TAG;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.dalrovo.android.justinstalled.db.ShortcutIntentIntf;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.recycler.AutofitRecyclerView;
import com.dalrovo.android.justinstalled.recycler.EnanchedLayoutManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.BitmapUtils;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.MenuIconTinter;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.CustomPowerMenu;

import app.folders.FolderChooserDialog;
import app.folders.FolderEditHelper;
import app.folders.PickerItems;
import folders.ShortcutListener;
import app.folders.TagChooserHelper;

import adapters.RecyclerFolderGridAdapter;
import adapters.TouchStateListener;

import callbacks.BackHandler;
import callbacks.ToolbarProvider;

import helpers.AppPickerListener;
import helpers.InputChecks;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FolderDelegate implements TouchStateListener,
                                        RecyclerFolderGridAdapter.DoubleTapListener,
                                        RecyclerFolderGridAdapter.ItemListener,
                                        RecyclerFolderGridAdapter.ContentListener,
                                        ShortcutListener,
                                        AppPickerListener,
                                        FolderEditHelper.FolderEditListener,
                                        BackHandler,
                                        FolderChooserDialog.FolderPickListener,
                                        PickerItems.PickerListener,
                                        EnanchedLayoutManager.ScrollCallback,
                                        FloatingToolbar.c_2,
                                        JinaResultReceiver.ResultListener,
                                        FloatingKeyboard.Listener {

    protected boolean fromSearch = false;
    protected TextView appCountView;

    protected ActionMode actionMode2;
    View addItemButton;
    FloatingActionButton addFab2;
    private FloatingToolbar floatingToolbar;
    private s1.a_2.b_2 cabCallback;
    protected s1.a_2 menuCallback;
    protected boolean sidebarNavigation = false;
    private EditText searchInput;
    private FolderActionListener folderHost;

    private boolean keyboardShown=false;
    protected boolean darkTheme = false;
    protected AutofitRecyclerView recyclerView;
    protected RecyclerFolderGridAdapter adapter;
    /**
     * An identity hash is not guaranteed unique, but here it only tells this instance's own
     * refresh broadcasts apart from others.
     */
    public final int instanceId = System.identityHashCode(this);

    private JinaBaseActivity activity;
    protected JustInstalledApplication app;
    protected Spinner sortSpinner;

    private boolean editMode = false;
    private long lastActionTime;
    private TextWatcher searchWatcher;
    protected Toolbar bottomToolbar;
    CharSequence title = null;
    CharSequence subtitle = null;
    Folders currentFolder = null;

    CircleMenu circleMenu;

    private CustomPowerMenu powerMenu;
    private Parcelable listState;
    TagChooserHelper folderPicker;
    boolean folderChanged = false;

    /**
     * The popup is placed at the anchor's top-left corner in screen coordinates.
     */
    private void showMenuAt(FolderItems folder, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        showItemPopupMenu(folder, location[0], location[1]);
    }

    private void showShortcutWarning() {
        AlertDialog.Builder shortcutBuilder = darkTheme ?
                new AlertDialog.Builder(context) :
                new AlertDialog.Builder(context, themeAttributes.dialogStyleRes);

        AlertDialog alertDialog = shortcutBuilder
                .setTitle(R.string.shortcut_warning_title)
                .setMessage(R.string.shortcut_warning_msg_folders)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        (dialog).dismiss();
                    }
                })
                .create();

        // The dark theme tints the dialog through an on-show hook, so it is set up before show().
        // The light theme colours the buttons after show(), because the buttons exist only once
        // the dialog is shown.
        if (darkTheme) {
            BitmapUtils.tintDialogOnShow(alertDialog, folderSettings.backgroundColor,true);
            alertDialog.show();
        } else {
            alertDialog.show();
            BitmapUtils.setDialogButtonsColor(alertDialog, themeAttributes.textColorPrimary);
        }
    }

    protected FolderSettings folderSettings = new FolderSettings(0);
    /**
     * Opens the search field and attaches its listeners. keyboardShown is set first so that it is
     * already true while the input gains focus.
     */
    private void enterSearchMode() {
        activity.applyNavigationBarColor();
        keyboardShown = true;

        // The visible-password variation turns off suggestions and autocorrect, so each typed key
        // reaches the watcher right away. Plain-text search keeps normal text input.
        if (PrefsManager.plainTextSearch) {
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            searchInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        searchInput.setVisibility(View.VISIBLE);
        searchInput.setFocusableInTouchMode(true);
        searchInput.requestFocus();
        searchInput.setOnEditorActionListener((view,actionId,event) -> onSearchEditorAction(view,actionId,event));
        if ( ! darkTheme && bottomToolbar.findViewById(R.id.imgBottomToolbarMore) != null)
            bottomToolbar.findViewById(R.id.imgBottomToolbarMore).setVisibility(View.GONE);
        if ( ! darkTheme && bottomToolbar.findViewById(R.id.createShortcut) != null)
            bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.GONE);

        AppUtils.addSingleQuoteFilter(searchInput);

        // The watcher is created and attached only once. Without this guard every entry into
        // search mode would add another listener, and each keystroke would fire several callbacks.
        if (searchWatcher == null) {
            searchWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Typed text is acted on only in edit mode. Text with forbidden characters is
                    // rejected with a toast and never reaches onSearchTextChanged.
                    if (editMode) {
                        if (InputChecks.containsForbidden(s)) {
                            Toast.makeText(getContext2(), getContext2().getString(R.string.character_not_allowed),Toast.LENGTH_SHORT).show();
                        } else {
                            onSearchTextChanged(s.toString());
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            };
            searchInput.addTextChangedListener(searchWatcher);
        }

        // The soft keyboard is toggled only when no hardware keyboard is present.
        if (hasHardwareKeyboard() == false) {
            InputMethodManager imm = (InputMethodManager) getContext2().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Undoes enterSearchMode. Every step checks searchInput for null, so this can run before
     * initViews has found the view.
     */
    private void exitSearchMode() {

        if (PrefsManager.useSidebarNavigation && (activity instanceof JinaMainActivity)) {
            ((JinaMainActivity)activity).setupNavigationBar();
        }

        if (hasHardwareKeyboard() == false && searchInput != null) {
            InputMethodManager imm = (InputMethodManager) getContext2().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        if (searchInput != null) {
            searchInput.getText().clear();
            searchInput.setVisibility(View.GONE);
        }
        if ( ! darkTheme && bottomToolbar.findViewById(R.id.imgBottomToolbarMore) != null)
            bottomToolbar.findViewById(R.id.imgBottomToolbarMore).setVisibility(View.VISIBLE);
        // The create-shortcut button comes back only for the root folder. In other folders it
        // stays hidden.
        if ( ! darkTheme && bottomToolbar.findViewById(R.id.createShortcut) != null)
            if ((currentFolder != null) && currentFolder.isRoot()) bottomToolbar.findViewById(R.id.createShortcut).setVisibility(View.VISIBLE);
        keyboardShown = false;
    }

    private ContextWrapper context;
    protected AppDetailFragment callback;
    protected Toolbar toolbar;
    protected ViewGroup container;

    private void initViews() {
        toolbar = ((ToolbarProvider) activity).getToolbar();
        searchInput = (EditText) container.findViewById(R.id.txtSearch);

        bottomToolbar = (Toolbar)container.findViewById(R.id.foldersBottomToolbar);

        // Any app-changed broadcast reloads the current folder. The APPNAME extra is only logged.
        appChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String comp = intent.getStringExtra("APPNAME");
                refreshFolder();
                Log.d(TAG, "Got message AppChanged: mMessageReceiver " + comp);
            }
        };

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing ID or SID extra reads as -1, and no folder or instance is expected to
                // match -1.
                int id = intent.getIntExtra("ID", -1);
                int sid = intent.getIntExtra("SID", -1);

                // Ignore refresh requests sent by this same instance
                if (sid != instanceId && (currentFolder != null) && (id == currentFolder.getId())) {
                    refreshFolder();
                }
                Log.d(TAG, "Got message RefreshFolderid: mMessageReceiver " + id);
            }
        };

        // Settings have to be loaded before applyTheme and setupToolbarLayout, which read
        // folderSettings and darkTheme.
        loadFolderSettings();
        if (darkTheme) applyTheme();
        setupToolbarLayout();

        // Layout setup waits for the first global layout, because before that the container has no
        // size for the column calculation.
        final ViewTreeObserver observer = container.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                long startMillis = System.currentTimeMillis();
                Log.d(TAG, String.format("FoldersDelegate.onGlobalLayout: "));

                // The listener is removed from both the live observer and the captured one. The
                // captured observer may no longer be alive, which would make its remove call
                // throw, so each removal is wrapped on its own so that initLayout still runs.
                try {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                    Log.e(TAG, "Error in onGlobalLayout", e);
                }
                try {
                    observer.removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                }
                initLayout();
                long endMillis = System.currentTimeMillis();

                Log.d(TAG, String.format("FoldersDelegate.onGlobalLayout: elapsed ms. %d", endMillis-startMillis));
            }
        });

    }

    protected ProgressDialog progressDialog = null;
    public BroadcastReceiver appChangedReceiver, refreshReceiver;
    private boolean sortingInProgress = false;

    protected Integer pendingPosition2 = null;

    /**
     * Saves the adapter's current order as the manual sort on a background task, then switches the
     * folder to MANUAL_SORT. sortingInProgress is true from onPreExecute until the end of
     * onPostExecute, so other code can tell a save is under way.
     */
    private void reloadFolderAsync() {
        // A dialog left open by an earlier call is dismissed before the field is overwritten, so
        // it cannot stay on screen with no reference to close it.
        if ((progressDialog != null) && (progressDialog.isShowing())) progressDialog.dismiss();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.almost_done));
        progressDialog.setMessage(context.getString(R.string.please_wait));
        // The dialog cannot be cancelled, so the user cannot interact with the list while the sort
        // is being written.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        Handler progressHandler = null;
        Runnable progressRunnable = null;
        // When the folder was opened from search, the drawer or sidebar is told that its manual
        // sort changed. The label depends on sidebarNavigation.
        if (fromSearch) {
            AppUtils2.notifyManualSortChanged(context, sidebarNavigation ? "SIDEBAR" : "DRAWER");
        }

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.show();
            }
        };
        // The Handler is created here on the calling thread, so the delayed show runs on that
        // thread's looper.
        progressHandler = new Handler();

        final Handler finalProgressHandler = progressHandler;
        final Runnable finalProgressRunnable = progressRunnable;
        AsyncTask<Void, Void, Boolean> loadImageTask =
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        sortingInProgress = true;
                        // Show the progress dialog only if saving takes longer than 50 ms
                        finalProgressHandler.postDelayed(finalProgressRunnable, 50);
                    }

                    @Override
                    protected Boolean doInBackground(Void... v) {
                        adapter.saveCurrentSort();
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        dismissModalWait();
                        // Removing the pending runnable stops the dialog from appearing after the
                        // task has finished when saving took under 50 ms.
                        if (finalProgressHandler != null && finalProgressRunnable != null)
                            finalProgressHandler.removeCallbacks(finalProgressRunnable);
                        setSortOrder(SearchFilters.SortOrder.MANUAL_SORT);
                        // instanceId is sent as the sender id, so this instance's own
                        // refreshReceiver ignores the broadcast and only other views of the same
                        // folder reload.
                        AppUtils2.notifyShouldRefreshFolder(context, currentFolder.getId(), instanceId);

                        // The spinner is moved to the MANUAL_SORT position so it agrees with the
                        // sort order that was just applied.
                        sortSpinner.setSelection(PrefsManager.getSortPosition(app,SearchFilters.SortOrder.MANUAL_SORT));
                        finishSortMode();
                        sortingInProgress = false;
                    }
                };

        loadImageTask.execute();
    }

    /**
     * A disabled view is also drawn at 30% opacity, so its state can be seen. An enabled view goes
     * back to full opacity.
     */
    private void setEnabledAlpha(View view, boolean enabled) {
        if (enabled) {
            view.setEnabled(true);
            view.setAlpha(1.0F);
        } else {
            view.setEnabled(false);
            view.setAlpha(0.3F);
        }
    }

    private void showFavoritesOnly() {
        setEditMode(true);
    }

    private void toggleFavorite(InstalledAppInfo mApplicationInfo) {
        mApplicationInfo.setFavorite(!mApplicationInfo.isFavorite());
        DatabaseHelper.updateInstalledAppInfoLight(context, mApplicationInfo);
        refreshAdapter();
    }

    private void showAllApps(View toolbar) {
        setEditMode(false);
    }

    private void sendLocalBroadcast(Intent i) {
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(i);
    }

    private void toggleFlatten() {
        // The field is flipped first and then written for this folder id. The icon and the list
        // are then rebuilt to match the new value.
        folderSettings.flattenContent = !folderSettings.flattenContent;
        folderSettings.setFlattenContent(context, folderSettings.flattenContent, currentFolder.getId());
        resetFlattenIcon();
        refreshAppList(true);
    }

    private void updateItemCount(int size) {
        appCountView.setText(String.valueOf(size));
        // The flatten control is offered only when the folder has nested folders or is already
        // flattened, so a flattened folder can still be switched back.
        if (currentFolder != null && (currentFolder.hasNestedFolders() || folderSettings.flattenContent)) {
            setFlattenVisible(true);
        } else {
            setFlattenVisible(false);
        }
    }

    /**
     * A toast is shown only when a restart was requested. The folder is refreshed in every case,
     * even when amode is null.
     */
    private void finishActionMode(ActionMode amode, boolean restart) {
        if (amode != null)
            amode.finish();
        if (restart) {
            Toast.makeText(app, R.string.action_done, Toast.LENGTH_SHORT).show();
        }
        refreshFolder();
    }

    /**
     * The return value is always false. The action mode is finished and the folder refreshed only
     * from the callback that runs after uninstalling.
     */
    private boolean runWithConfirmation(ActionMode amode, boolean removeData, boolean removeCache, boolean restart) {
        final boolean fastRestart = restart;
        activity.uninstallApps(adapter.getSelectedIds(), removeData, removeCache, restart, new Runnable() {
            @Override
            public void run() {
                finishActionMode(amode, fastRestart);
            }
        });
        return false;
    }

    private void setupActionModeButtons(final ActionMode amode, View customView) {
        customView.findViewById(R.id.toolbar_act_share).setVisibility(View.GONE);
        customView.findViewById(R.id.toolbar_act_assign_tag).setVisibility(View.GONE);
        customView.findViewById(R.id.toolbar_act_move).setVisibility(View.VISIBLE);
        customView.findViewById(R.id.toolbar_act_delete).setVisibility(View.VISIBLE);
        customView.findViewById(R.id.toolbar_act_info).setOnClickListener(view -> showInfoForSelection(view));
        customView.findViewById(R.id.toolbar_act_move).setOnClickListener(view -> moveSelected(view));
        customView.findViewById(R.id.toolbar_act_delete).setOnClickListener(view -> onDeleteClicked(view));
        customView.findViewById(R.id.toolbar_act_share).setOnClickListener(view -> showModeDialog(amode, view));
        customView.findViewById(R.id.toolbar_act_uninstall).setOnClickListener(view -> uninstallSelected(amode, view));
        customView.findViewById(R.id.toolbar_act_overflow).setOnClickListener(view -> showOverflowMenu(amode, view));
    }

    private void uninstallSelected(final ActionMode amode, View view) {
        // An empty selection shows a toast and stops before the permission check and the options
        // dialog.
        if (adapter.getSelectedItems().size() == 0) {
            Toast.makeText(activity, R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!activity.canUninstallApps()) return;
        activity.showUninstallOptions(activity,
                (removeData, removeCache, restart) -> runWithConfirmation(amode, removeData, removeCache, restart), null);
    }

    private boolean onOverflowItemClick(final ActionMode amode, MenuItem item) {
        return handleActionItem(amode, item);
    }

    private void showOverflowMenu(final ActionMode amode, View view) {
        Context ctw;

        if (activity == null) return;

        if (darkTheme) {
            ctw = new ContextThemeWrapper(activity, R.style.FoldersPopupMenu);
        } else {
            ctw = activity;
        }
        final PopupMenu popupMenu = new PopupMenu(ctw, view);
        // Force the popup menu to show item icons
        try {
            for (Field field : popupMenu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class.forName(menuPopupHelper.getClass().getName()).getMethod("setForceShowIcon", boolean.class)
                            .invoke(menuPopupHelper, Boolean.TRUE);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.inflate(R.menu.fs_app_list_action_multisel_more_menu);
        // Icons are tinted white on the dark theme and with the theme's list overlay colour
        // otherwise.
        MenuIconTinter.tintMenu(popupMenu.getMenu(), darkTheme ? Color.WHITE : themeAttributes.listMenuColorOverlay);
        prepareMoreMenu(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> onOverflowItemClick(amode, item));
        popupMenu.show();
    }

    private void resetFlattenIcon() {
        updateFlattenIcons(false);
    }

    private void showInfoForSelection(View view) {
        // Details are shown only when exactly one app is selected. No selection and multiple
        // selections both get the same toast.
        if (adapter.getSelectedApps().size() == 1) {
            showAppDetails((InstalledAppInfo) adapter.getSelectedApps().get(0));
        } else {
            Toast.makeText(activity,R.string.no_selection_multi, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * forceDarkIcon shows the "clear layers" state even when flattening is off. In the dark theme
     * only the FAB icon changes. The bottom toolbar is changed only when the theme is light or
     * addFab2 is null.
     */
    private void updateFlattenIcons(boolean forceDarkIcon) {
        if (folderSettings.flattenContent || forceDarkIcon) {
            if (darkTheme && (addFab2 != null)) {
                addFab2.setImageResource(R.drawable.ic_layers_clear_white_36dp);
            } else {
                ((AppCompatImageView)bottomToolbar.findViewById(R.id.createShortcut)).setVisibility(View.GONE);
                ((AppCompatImageView)bottomToolbar.findViewById(R.id.imgFlattenFolder)).setImageResource(R.drawable.ic_layers_clear_white_36dp);
                bottomToolbar.findViewById(R.id.imgBottomToolbarFavOnly).setVisibility(View.VISIBLE);
            }
        } else {
            if (darkTheme && (addFab2 != null)) {
                addFab2.setImageResource(R.drawable.ic_layers_white_36dp);
            } else {
                // When not flattened, create-shortcut and the favourites-only control are swapped
                // only in the root folder. Other folders keep their current visibility.
                if ((currentFolder != null) && currentFolder.isRoot()) {
                    ((AppCompatImageView)bottomToolbar.findViewById(R.id.createShortcut)).setVisibility(View.VISIBLE);
                    bottomToolbar.findViewById(R.id.imgBottomToolbarFavOnly).setVisibility(View.GONE);

                }
                ((AppCompatImageView)bottomToolbar.findViewById(R.id.imgFlattenFolder)).setImageResource(R.drawable.ic_layers_white_36dp);
            }
        }
    }

    private void moveSelected(View v) {
        moveFolderItem(true);
    }

    @Override
    public void onSelectionToggled(View view, FolderItems selectedItem, int position) {
        if (actionMode2 != null) updateActionModeMenu(actionMode2);
    }

    public void applyColumnLayout(boolean forceLandscape) {
        if(darkTheme) {
            recyclerView.setZoom(folderSettings.zoom, folderSettings.zoomLabels, forceLandscape);
        } else  {
            recyclerView.setZoom(folderSettings.zoomDrawer, folderSettings.zoomLabelDrawer, forceLandscape);
        }
    }

    protected void setupToolbarLayout() {
        if (darkTheme) {
            createMenuCallback();

        } else {
            createSortCallback();
        }
        createMultiSelCallback();
    }

    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected void setThemeAttributes2(ThemeUtils.ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
    }

    @Override
    public void onShortcutSelected(Object shortcutIntf) {
        onShortcutUpdated((ShortcutIntentIntf) shortcutIntf);
    }

    /**
     * Rebuilds the circle menu from the menu that buildMenu returns for this item. Without a
     * circle menu or a folder, nothing happens.
     */
    protected void setupCircleMenu(FolderItems folder) {
        if (circleMenu == null) {
            Log.e(TAG, "Error in setupCircleMenuItems: circle menu NULL");
            return;
        }
        if (folder == null) return;

        circleMenu.clearItems();

        // In the dark theme, colours come from the folder's title bar colour with alpha removed,
        // and the background is darkened by a factor of 0.5. Otherwise the theme's colours are
        // used.
        int backColor = darkTheme ? BitmapUtils.darkenColor(BitmapUtils.stripAlpha(folderSettings.titleBarColor), 0.5) : themeAttributes.colorPrimaryDark;
        int textColor = darkTheme ? BitmapUtils.stripAlpha(folderSettings.titleBarColor) : themeAttributes.colorAccent2;

        Log.v(TAG, String.format("FoldersDelegate.setupCircleMenuItemsFromMenu: color %s", new ColorUtils().nameOfColor(textColor)));

        Menu tmpMenu = buildMenu(folder);
        ArrayList menuList = new ArrayList<>();
        for (int i=0; i < tmpMenu.size(); i++) {
            MenuItem item = tmpMenu.getItem(i);
            menuList.add(circleMenu.createItem(item.getIcon(), item.getTitle().toString(), item.getItemId(), 0F, backColor, textColor));
        }
        circleMenu.setItems(circleMenu.createCenterItem(folder.getIconPath(), 0F), menuList);
        circleMenu.setPinClickListener(new CircleMenu.PinClickListener() {
            @Override
            public void onPinClicked(View v) {
                try {
                    Log.d(TAG, String.format("FoldersDelegate.onMenuItemClick: %s %s", folder.getLabel(), folder.getTypeAsEnum()));
                    // Each item carries its menu item id under R.id.key0. That id is used both for
                    // the page-view path and to choose the action.
                    JustInstalledApplication.trackPageView("/FoldersDelegate.SpeedCommand" + ((Integer)v.getTag(R.id.key0)).intValue());
                    onItemMenuAction((Integer)v.getTag(R.id.key0), folder);
                } catch (Exception e) {
                    Log.e(TAG, "Error in onMenuItemClick", e);
                    Toast.makeText(app, context.getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                }
                // The circle menu is hidden after every pin click, even when the action failed.
                if (circleMenu != null) circleMenu.setVisibility(View.GONE);
            }

            @Override
            public void onPinReset() {
            }
        });
    }
}
