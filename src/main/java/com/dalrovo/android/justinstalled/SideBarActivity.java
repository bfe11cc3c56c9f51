package com.dalrovo.android.justinstalled;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import app.adapters.AppListAdapter;
import app.sidebar.prefs.SidebarSettings;
import app.swipe.UninstallSwipeHelper;
import listeners.ActionConfirmListener;
import logging.LogTags;

/**
 * Full sidebar: the app list in a panel docked to one side of the screen (sidebar_to_right), with
 * a toolbar, a search field or the floating keyboard, an optional tags filter and a handle to
 * close it. It is opened by the full-sidebar handle, the overlay notification and shortcuts;
 * the settings dialog pushes its changes straight into the running instance.
 */
public class SideBarActivity extends JinaBaseActivity implements ActionConfirmListener, FloatingKeyboard.Listener {

    public static SideBarActivity instance = null;

    private static final int REQUEST_BACKGROUND_IMAGE = 3349;

    public ListView appsListView;
    public View containerView;
    public View handlerView;
    public UninstallSwipeHelper uninstallSwipeHelper;

    protected LinearLayout contentLayout;
    protected Toolbar toolbar;
    protected EditText searchInput;
    protected FrameLayout tagsFilterContainer;
    protected AppListAdapter adapter;
    protected FloatingKeyboard floatingKeyboard;
    protected SidebarSettingsDialog settingsDialog;
    protected boolean reloadPending = false;
    protected boolean visible = false;
    protected boolean tagsFilterShown = false;

    public static SideBarActivity getInstance() {
        return instance;
    }

    public static boolean isSidebarVisible() {
        return instance != null && instance.visible;
    }

    /**
     * Intent to open the sidebar from outside an activity (notification, overlay handle).
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, SideBarActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Intent stored in a home-screen shortcut to the sidebar.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(context.getPackageName(), SideBarActivity.class.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PrefsManager.reloadPreferences(this);
        SidebarSettings.loadSettings(this);
        themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
        super.onCreate(savedInstanceState);
        instance = this;

        buildLayout();
        applyContainerWidth(false);
        applyBackground();
        if (PrefsManager.sidebarHideToolbars) hideToolbars(false);
        if (PrefsManager.sidebarHideStatus) hideStatusBar();
        applyMenuTint();

        SearchFilters.currentSidebarFavoritesOnly = SidebarSettings.favouritesOnly;
        if (SidebarSettings.clearSearchOnStart) SearchFilters.currentNameQuery = null;
        reloadApps();
        if (SidebarSettings.startTagsPinned) showTagsFilter();
        handleIntent(getIntent());
        // The overlay hides the full-sidebar handle while the sidebar is open
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MOBEE_SIDEBAR_EXPANDED"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * START_SEARCH opens the search at once; a tag shortcut ("tag_name" with the #TAG# prefix)
     * filters the list by that tag.
     */
    protected void handleIntent(Intent intent) {
        if (intent == null) return;
        String tagName = intent.getStringExtra("tag_name");
        if (tagName != null && tagName.startsWith("#TAG#")) {
            SearchFilters.currentTagFilter = tagName.substring(5);
            reloadApps();
        }
        if (intent.getBooleanExtra("START_SEARCH", false) || SidebarSettings.startInSearchMode) {
            setKeyboardVisible(true);
        }
    }

    protected void buildLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        containerView = root;

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        toolbar = new Toolbar(this);
        toolbar.setTitle(R.string.sidebar_app_name);
        toolbar.setTitleTextColor(themeAttributes.textColorPrimary);
        toolbar.setOnClickListener(v -> setKeyboardVisible(true));
        contentLayout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        searchInput = new EditText(this);
        searchInput.setHint(R.string.search);
        searchInput.setSingleLine(true);
        searchInput.setVisibility(View.GONE);
        AppUtils.addSingleQuoteFilter(searchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchInput.getVisibility() == View.VISIBLE) onTextCommitted(s);
            }
        });
        contentLayout.addView(searchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout listFrame = new FrameLayout(this);
        appsListView = new ListView(this);
        appsListView.setFastScrollEnabled(PrefsManager.letterbarOn);
        appsListView.setStackFromBottom(SidebarSettings.stackFromBottom);
        listFrame.addView(appsListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tagsFilterContainer = new FrameLayout(this);
        tagsFilterContainer.setId(View.generateViewId());
        tagsFilterContainer.setVisibility(View.GONE);
        listFrame.addView(tagsFilterContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(listFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The handle sits on the edge that faces the screen; a tap closes the sidebar.
        handlerView = new View(this);
        handlerView.setBackgroundColor(PrefsManager.sidebarEverywhereColor);
        handlerView.setOnClickListener(v -> finish());
        handlerView.setVisibility(SidebarSettings.showHandler ? View.VISIBLE : View.GONE);
        int handlerWidth = AppDbUtils.dpToPx(this, SidebarSettings.smallHandler ? 6 : 12);
        LinearLayout.LayoutParams handlerParams = new LinearLayout.LayoutParams(handlerWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        if (PrefsManager.sidebarToRight) {
            root.addView(handlerView, handlerParams);
            root.addView(contentLayout, contentParams);
        } else {
            root.addView(contentLayout, contentParams);
            root.addView(handlerView, handlerParams);
        }
        setContentView(root);

        appsListView.setOnItemClickListener((parent, view, position, id) -> launchApp((int) id));
        appsListView.setOnItemLongClickListener((parent, view, position, id) -> {
            AppSettings.launchInDummyActivity(this, (int) id);
            return true;
        });
        uninstallSwipeHelper = new UninstallSwipeHelper(appsListView, new UninstallSwipeHelper.SwipeCallbacks() {
            @Override
            public void onLongPress(ListView listView, MotionEvent event) {
                int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION)
                    AppSettings.launchInDummyActivity(SideBarActivity.this, (int) listView.getItemIdAtPosition(position));
            }

            @Override
            public void onClick(ListView listView, MotionEvent event) {
                int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION)
                    launchApp((int) listView.getItemIdAtPosition(position));
            }

            @Override
            public void onSwipeCancelled(ListView listView, int position) {
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    Cursor c = (Cursor) listView.getItemAtPosition(position);
                    String packageName = c != null ? InstalledAppInfo.getPackageName(c) : null;
                    if (packageName != null) AppSettings.uninstallApp(SideBarActivity.this, packageName);
                }
            }

            @Override
            public boolean canSwipe(int position) {
                return SidebarSettings.uninstallOnSwipe;
            }
        }, null, true);
        if (SidebarSettings.uninstallOnSwipe) appsListView.setOnTouchListener(uninstallSwipeHelper);
    }

    protected void launchApp(int appId) {
        try {
            AppSettings.launchById(this, appId, true);
            if (SidebarSettings.clearAfterLaunch) clearSearch();
            if (SidebarSettings.closeAfterLaunch) finish();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in SideBarActivity.launchApp", e);
            Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        if (reloadPending) {
            reloadPending = false;
            refreshLetterbar();
            reloadApps();
        }
    }

    @Override
    protected void onPause() {
        visible = false;
        hideFloatingKeyboard();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        if (floatingKeyboard != null) floatingKeyboard.hide();
        if (adapter != null && adapter.getCursor() != null) {
            try {
                adapter.getCursor().close();
            } catch (Exception e) {
            }
        }
        // Lets the overlay bring its handles back
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MOBEE_SIDEBAR_COLLAPSED"));
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (tagsFilterShown) {
            hideTagsFilter();
        } else if (searchInput.getVisibility() == View.VISIBLE || (floatingKeyboard != null && floatingKeyboard.isShown())) {
            clearSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    // ---------------------------------------------------------------------------------------
    // list
    // ---------------------------------------------------------------------------------------

    /**
     * Reads the list again with the current filters, keeping the adapter when there is one.
     */
    public void reloadApps() {
        try {
            Cursor cursor = DatabaseHelper.prepareCachedAppsListCursor(this);
            if (adapter == null) {
                adapter = new AppListAdapter(this, cursor, true, themeAttributes);
                applyZoomLevels();
                appsListView.setAdapter(adapter);
            } else {
                Cursor old = adapter.swapCursor(cursor);
                adapter.reloadIndexer();
                if (old != null) old.close();
            }
            if (SidebarSettings.alwaysScrollToTop) appsListView.setSelection(0);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in SideBarActivity.reloadApps", e);
        }
    }

    public void refreshAppList() {
        reloadApps();
    }

    public void refreshAfterSort() {
        reloadApps();
    }

    public void onAppDetailClosed() {
        reloadApps();
    }

    @Override
    public void readAppList(boolean force) {
        reloadApps();
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        appsListView.setEnabled(!loading);
    }

    public void onConfigurationUpdated() {
        PrefsManager.reloadPreferences(this);
        SidebarSettings.loadSettings(this);
        refreshLayout(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyContainerWidth(false);
    }

    /**
     * Applies sizes and zoom again; with reload the list is read again too.
     */
    public void refreshLayout(boolean reload) {
        applyContainerWidth(false);
        applyZoomLevels();
        if (reload) reloadApps();
        else appsListView.invalidateViews();
    }

    public void applyZoomLevels() {
        if (adapter == null) return;
        adapter.setTextPercent(PrefsManager.fullSidebarZoomLabels);
        adapter.notifyDataSetChanged();
    }

    public void refreshLabelsZoom(boolean invalidate) {
        if (adapter == null) return;
        adapter.setTextPercent(PrefsManager.fullSidebarZoomLabels);
        if (invalidate) appsListView.invalidateViews();
    }

    public void refreshLetterbar() {
        appsListView.setFastScrollEnabled(PrefsManager.letterbarOn);
        appsListView.setVerticalScrollbarPosition(PrefsManager.sidebarLetterbarToLeft ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT);
    }

    public void setStackFromBottom(boolean stackFromBottom, boolean scroll) {
        appsListView.setStackFromBottom(stackFromBottom);
        if (scroll && adapter != null && adapter.getCount() > 0) {
            appsListView.setSelection(stackFromBottom ? adapter.getCount() - 1 : 0);
        }
    }

    public void setReloadPending(boolean reloadPending) {
        this.reloadPending = reloadPending;
    }

    // ---------------------------------------------------------------------------------------
    // window and appearance
    // ---------------------------------------------------------------------------------------

    /**
     * The panel takes the width stored by the settings (SIDEBAR_CONTAINER_ZOOM, in pixels), or
     * the whole width when none is stored, on the side chosen by sidebar_to_right.
     */
    public void applyContainerWidth(boolean animate) {
        int width = (Integer) PrefsManager.getInternalPref(this, "SIDEBAR_CONTAINER_ZOOM", -1);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = (PrefsManager.sidebarToRight ? Gravity.END : Gravity.START) | Gravity.TOP;
        if (!animate) params.windowAnimations = 0;
        getWindow().setAttributes(params);
    }

    /**
     * A solid background whose alpha the settings can change, or the chosen image when the image
     * background is on.
     */
    protected void applyBackground() {
        Drawable background = null;
        if (PrefsManager.sidebarUseBkgImage && PrefsManager.sidebarBkgImageUri != null && PrefsManager.sidebarBkgImageUri.length() > 0) {
            try {
                background = Drawable.createFromStream(getContentResolver().openInputStream(Uri.parse(PrefsManager.sidebarBkgImageUri)), null);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in applyBackground", e);
            }
        }
        if (background == null) background = new ColorDrawable(themeAttributes.defaultBackgroundSolid);
        background.setAlpha(ThemeUtils.alphaTheme ? SidebarSettings.alpha2 : SidebarSettings.alpha);
        containerView.setBackground(background);
    }

    public void removeBackgroundImage() {
        PrefsManager.savePref(this, "sidebar_bkg_image_uri", "");
        PrefsManager.sidebarBkgImageUri = "";
        applyBackground();
    }

    @Override
    public void chooseBackgroundImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_bkg_picture)), REQUEST_BACKGROUND_IMAGE);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in chooseBackgroundImage", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_BACKGROUND_IMAGE) {
            if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                Uri uri = intent.getData();
                try {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onActivityResult", e);
                }
                PrefsManager.savePref(this, "sidebar_bkg_image_uri", uri.toString());
                PrefsManager.savePref(this, "sidebar_use_bkg_image", true);
                PrefsManager.reloadPreferences(this);
                applyBackground();
                if (adapter != null) appsListView.invalidateViews();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void chooseIconPack() {
        applyIconPack();
    }

    /**
     * The toolbar title and icons take the menu tint when it is enabled.
     */
    public void applyMenuTint() {
        Integer tint = PrefsManager.sidebarMenuTintEnabled ? PrefsManager.sidebarMenuTint : null;
        int color = tint != null ? tint : themeAttributes.textColorPrimary;
        toolbar.setTitleTextColor(color);
        if (toolbar.getNavigationIcon() != null) toolbar.getNavigationIcon().setTint(color);
        if (toolbar.getOverflowIcon() != null) toolbar.getOverflowIcon().setTint(color);
    }

    public void hideToolbars(boolean animate) {
        if (animate) {
            toolbar.animate().alpha(0f).withEndAction(() -> toolbar.setVisibility(View.GONE)).start();
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void showToolbars(boolean animate) {
        toolbar.setVisibility(View.VISIBLE);
        if (animate) {
            toolbar.setAlpha(0f);
            toolbar.animate().alpha(1f).start();
        } else {
            toolbar.setAlpha(1f);
        }
    }

    public void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // ---------------------------------------------------------------------------------------
    // settings and tags
    // ---------------------------------------------------------------------------------------

    public void openSettings() {
        closeSettingsPanel();
        settingsDialog = SidebarSettingsDialog.newInstance(this, themeAttributes);
        settingsDialog.show(getSupportFragmentManager(), "SIDEBAR_SETTINGS");
    }

    public void closeSettingsPanel() {
        if (settingsDialog != null) {
            try {
                settingsDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in closeSettingsPanel", e);
            }
            settingsDialog = null;
        }
    }

    /**
     * The settings dialog changed options that the adapter reads while binding.
     */
    public void onSettingsClosed() {
        settingsDialog = null;
        SidebarSettings.loadSettings(this);
        handlerView.setVisibility(SidebarSettings.showHandler ? View.VISIBLE : View.GONE);
        appsListView.setOnTouchListener(SidebarSettings.uninstallOnSwipe ? uninstallSwipeHelper : null);
        appsListView.invalidateViews();
    }

    protected void showTagsFilter() {
        TagsFilterFragment fragment = TagsFilterFragment.newInstanceDefault(this, themeAttributes);
        fragment.setSideBarActivity(this);
        tagsFilterContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(tagsFilterContainer.getId(), fragment, "SIDEBAR_TAGS").commitAllowingStateLoss();
        tagsFilterShown = true;
    }

    public void hideTagsFilter() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SIDEBAR_TAGS");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        tagsFilterContainer.setVisibility(View.GONE);
        tagsFilterShown = false;
        reloadApps();
    }

    // ---------------------------------------------------------------------------------------
    // search and keyboard
    // ---------------------------------------------------------------------------------------

    /**
     * Opens the search: the floating keyboard when enabled, the text field otherwise. false
     * closes both.
     */
    public void setKeyboardVisible(boolean visible) {
        if (!visible) {
            hideFloatingKeyboard();
            hideSoftKeyboard();
            return;
        }
        if (PrefsManager.useFloatingKeyboard) {
            if (floatingKeyboard == null) {
                floatingKeyboard = new FloatingKeyboard(this, FloatingKeyboard.KeyTag.SIDEBAR, themeAttributes);
            }
            floatingKeyboard.setParentWorkspace(contentLayout);
            floatingKeyboard.reloadKeyboard(this, themeAttributes.darkTheme);
            floatingKeyboard.restorePosition();
            floatingKeyboard.setListener(this);
            floatingKeyboard.show2();
        } else {
            showSearchInput();
        }
    }

    protected void showSearchInput() {
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.setVisibility(View.GONE);
    }

    public void hideFloatingKeyboard() {
        if (floatingKeyboard != null) floatingKeyboard.hide();
    }

    /**
     * Drops the keyboard, which is built again from the current settings the next time the
     * search opens.
     */
    public void resetFloatingKeyboard(View v) {
        if (floatingKeyboard != null) {
            floatingKeyboard.hide();
            FloatingKeyboard.clearSavedPositions(this, FloatingKeyboard.KeyTag.SIDEBAR);
            floatingKeyboard = null;
        }
    }

    /**
     * The keyboard settings changed: a visible keyboard is rebuilt with them.
     */
    public void applyKeyboardSettings() {
        boolean shown = floatingKeyboard != null && floatingKeyboard.isShown();
        if (floatingKeyboard != null) {
            floatingKeyboard.hide();
            floatingKeyboard = null;
        }
        if (shown) setKeyboardVisible(true);
    }

    public void clearSearch() {
        SearchFilters.currentNameQuery = null;
        if (floatingKeyboard != null) floatingKeyboard.clearText();
        searchInput.setText(null);
        setKeyboardVisible(false);
        reloadApps();
    }

    @Override
    public void onTextCommitted(CharSequence text) {
        SearchFilters.currentNameQuery = (text == null || text.length() == 0) ? null : text.toString();
        reloadApps();
    }

    @Override
    public void onCollapse(FloatingKeyboard kb) {
    }

    @Override
    public void onExpand() {
    }

    @Override
    public void onHide() {
        if (SearchFilters.currentNameQuery == null) hideSoftKeyboard();
    }

    /**
     * Switching away from the floating keyboard continues the search in the text field.
     */
    @Override
    public void onKeyboardChanged() {
        hideFloatingKeyboard();
        showSearchInput();
        if (SearchFilters.currentNameQuery != null) searchInput.append(SearchFilters.currentNameQuery);
    }
}
