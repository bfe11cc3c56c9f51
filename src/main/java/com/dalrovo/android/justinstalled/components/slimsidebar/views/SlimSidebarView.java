/*
 * Builds and drives a slim sidebar overlay: a themed panel with nested folders, an optional list
 * of recent apps and a strip of quick commands, hosted by a SidebarOverlayService. applyColors
 * derives the colors first, and the search button, action buttons, floating keyboard and per-app
 * popup menu built afterwards in applyLayout use them. Touch and back-key handling peel back
 * layers in a fixed order (search, menus, sort and selection, a sticky folder, the parent folder)
 * before closing the drawer or handing control to the SidebarController. Opening a folder starts a
 * separate activity and keeps the sidebar sticky until a JinaResultReceiver result or a broadcast
 * ends that state.
 */
package com.dalrovo.android.justinstalled.components.slimsidebar.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import appmenu.AppMenuAdapter;
import popupmenu.AppMenuItem;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;
import app.widget.HelperDialog;
import app.folders.NotificationHelper;
import app.folders.PermissionHelper;
import app.sidebar.SidebarController;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.BaseHelperActivity;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.skydoves.powermenu.CustomPowerMenu;

import app.sidebar2.LaunchItem;
import logging.LogTags;
import ui.InputValidator;
import app.swipe.SwipeTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own folder container, the system-tools dialog, the folder
 * activity's result receiver and the floating keyboard, so most callbacks below arrive from those
 * collaborators rather than from the view tree.
 */
public class SlimSidebarView extends SidebarView
        implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener,
        FolderContainerView.FolderContainerListener, HelperDialog.MenuActionListener, JinaResultReceiver.ResultListener,
        FloatingKeyboard.Listener {
    /**
     * The four colors stay null until applyColors runs; applyGradientBackgrounds falls back to the
     * preference if backgroundColor is still null.
     */
    private Integer dividerColor;
    private Integer iconColor;
    private Integer textColor;
    private Integer backgroundColor;
    /**
     * True while the sidebar is filtering by typed text; the search TextWatcher applies text only
     * while this is set, so clearing the field after leaving search does not filter again.
     */
    private boolean searchMode = false;
    /**
     * One-shot flag: when set, the next hide to GONE while sticky leaves the open folder activity
     * alone, and the flag is then reset.
     */
    private boolean keepFolderOpen = false;
    /**
     * The per-app popup menu currently shown, if any; it is replaced on each long press and
     * dismissed by back, release or a menu choice.
     */
    private CustomPowerMenu powerMenu;
    /**
     * Receiver handed to the folder activity launched from onFolderOpened; the previous one is
     * disabled before a new one takes its place.
     */
    private JinaResultReceiver resultReceiver;
    /**
     * Created in applyLayout and fed only from onInterceptTouchEvent, and only while the quick
     * commands are hidden by preference.
     */
    SwipeTouchListener gestureDetector;
    /**
     * Built lazily, once, so repeated calls to showSearchInput never stack several watchers on the
     * same field.
     */
    private TextWatcher searchWatcher;
    /**
     * True while the plain EditText route is in use instead of the floating keyboard;
     * onTextCommitted uses it to turn off T9 matching.
     */
    private boolean searchInputActive = false;

    private SidebarController sidebarManager;
    private ThemeUtils.ThemeAttributes themeAttributes;
    private FloatingKeyboard floatingKeyboard;
    private EditText searchInput;


    /**
     * showLabels must be set before applyLayout runs, because layout building happens inside the
     * constructor.
     */
    public SlimSidebarView(SidebarOverlayService service, int refrMode, boolean showLabels) {
        super(service, R.layout.sb_view_sidebar, refrMode);
        this.showLabels = showLabels;
        applyLayout();
    }

    /**
     * Brings the quick-command strip back only if it was fully removed (GONE), leaving INVISIBLE
     * or VISIBLE states untouched.
     */
    private void restoreSidebarPanel() {
        if (quickCommands.getVisibility() == View.GONE) {
            showQuickCommands();
        }
    }

    /**
     * Swipes toward the screen's inner side reveal the quick commands: a left swipe on an
     * END-docked sidebar, a right swipe on a LEFT-docked one. Any other swipe returns false so the
     * event is not consumed.
     */
    private void createGestureDetector() {
        gestureDetector = new SwipeTouchListener(getContext(), true) {
            @Override
            public boolean onSwipeLeft() {
                if (gravityOrientation == Gravity.END) {
                    updateQuickCommandsVisibility(true);
                    // Expanding is posted so it runs after the visibility change above has been
                    // applied to the quick-command views.
                    quickCommands.post(new Runnable() {
                        @Override
                        public void run() {
                            quickMoreLayout.expand(true);
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSwipeRight() {
                if (gravityOrientation == Gravity.LEFT) {
                    updateQuickCommandsVisibility(true);
                    quickCommands.post(new Runnable() {
                        @Override
                        public void run() {
                            quickMoreLayout.expand(true);
                        }
                    });
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Opens the app's settings page, drops any item selection and collapses the sidebar; on any
     * failure it shows a generic error toast and logs the exception instead.
     */
    private void showAppInfo(InstalledAppInfo app) {
        try {
            AppSettings.launchInDummyActivity(hostContext, app.getId());
            if (folderContainer != null)
                folderContainer.resetSelectionMode();
            onActionStarted();
        } catch (Exception e) {
            Toast.makeText(hostContext, com.dalrovo.android.jinaFS.R.string.generic_error, Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in showAppinfo", e);
        }
    }

    /**
     * Starts the main activity with SHOW_DETAILS set to the app id, then resets selection and
     * collapses the sidebar the same way showAppInfo does.
     */
    private void launchJinaDetails(InstalledAppInfo info) {
        Log.d(LogTags.TAG, String.format("SidebarManager.launchJinaDetails: "));
        Intent intent = JinaMainActivity.createLaunchIntent();
        intent.putExtra("SHOW_DETAILS", info.getId());
        intent.putExtra("DONT_CLOSE", false);
        hostContext.startActivity(intent);
        if (folderContainer != null)
            folderContainer.resetSelectionMode();
        onActionStarted();
    }

    /**
     * Builds a fresh popup for one app at screen point (x, y). Theme comes from the folder
     * container when present, otherwise from this view's own themeAttributes; the menu tint flag
     * is on only when a tint preference exists. Returns whether the menu actually ended up
     * showing.
     */
    private boolean showAppMenu(final InstalledAppInfo app, int x, int y) {
        // Only one app menu is kept: an earlier menu still on screen is closed before the new one
        // replaces the field.
        if (powerMenu != null && powerMenu.isShowing())
            powerMenu.dismiss();
        ThemeUtils.ThemeAttributes themeAttr = folderContainer != null ? folderContainer.getThemeAttributes() : themeAttributes;
        CustomPowerMenu.Builder menuBuilder = new CustomPowerMenu.Builder(getContext(), new AppMenuAdapter(themeAttr, true, PrefsManager.favSidebarMenuTint != null));
        Menu appMenu = buildAppMenu();
        List<AppMenuItem> menu_options = new ArrayList<>();
        // Each item left after buildAppMenu's removals becomes one AppMenuItem carrying its icon,
        // title text and id; the id is what handleAppMenuAction later switches on.
        for (int i = 0; i < appMenu.size(); i++) {
            MenuItem menuItem = appMenu.getItem(i);
            menuBuilder.addItem(new AppMenuItem(menuItem.getIcon(), menuItem.getTitle().toString(), menuItem.getItemId()));
        }
        TextView menuHeader = new TextView(getContext());
        menuHeader.setText(app.getAppName());
        // The header shows the app's cached icon at the start edge, next to its name.
        menuHeader.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(getResources(), app.getCachedAppIcon()), null, null, null);
        if (PrefsManager.favSidebarMenuTint != null) menuHeader.setTextColor(PrefsManager.favSidebarMenuTint);
        powerMenu = menuBuilder
                .setHeaderView(menuHeader)
                .setBackgroundColor(themeAttr.defaultBackgroundSolid)
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10.0f)
                .setMenuShadow(10.0f)
                .setOnMenuItemClickListener(new OnMenuItemClickListener() {

                    @Override
                    public void onItemClick(int position, Object o) {
                        handleItemClick(position, (AppMenuItem) o);
                    }

                    // The menu is dismissed before the action runs, so actions that start
                    // activities do not leave the popup behind.
                    public void handleItemClick(int position, AppMenuItem item) {
                        powerMenu.dismiss();
                        handleAppMenuAction(item.getId(), app);
                    }
                })
                .build();

        powerMenu.showAtLocation(this, x, y);
        return powerMenu.isShowing();
    }

    /**
     * Text-field route of search: chooses the input type by the suggestions preference, shows and
     * focuses the field, attaches the quote filter and the watcher, and raises the soft keyboard
     * only when no hardware QWERTY keyboard is present.
     */
    private void showSearchInput() {
        searchInputActive = true;
        if (PrefsManager.keyboardSuggestions)
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            searchInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        searchInput.setVisibility(View.VISIBLE);
        searchInput.setFocusableInTouchMode(true);
        searchInput.requestFocus();

        AppUtils.addSingleQuoteFilter(searchInput);

        if (searchWatcher == null) {
            searchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text with forbidden characters only produces a toast; the current filter is
                    // left as it was rather than being applied.
                    if (searchMode) {
                        if (InputValidator.hasForbiddenChars(s))
                            Toast.makeText(getContext(), getContext().getString(com.dalrovo.android.jinaFS.R.string.character_not_allowed), Toast.LENGTH_SHORT).show();
                        else
                            onTextCommitted(s.toString());
                    }
                }
            };
            searchInput.addTextChangedListener(searchWatcher);
        }

        if (!isHardKeyboardAvailable()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Paints horizontal gradients on the content container and the quick-command strip. The accent
     * is the background run through adjustColorBrightness with 0.2 for a light background or 0.65
     * for a dark one, then made opaque. The two gradients run in opposite directions so the panels
     * meet with matching colors.
     */
    private void applyGradientBackgrounds() {
        ShapeDrawable paintDrawable = new PaintDrawable();
        ShapeDrawable paintDrawable2 = new PaintDrawable();
        paintDrawable.setShape(new RectShape());
        paintDrawable2.setShape(new RectShape());
        if (backgroundColor == null)
            backgroundColor = PrefsManager.slimSidebarBkgColor;
        float fadeFactor = AppDbUtils.isLightColor(backgroundColor) ? 0.2f : 0.65f;
        int accent = AppDbUtils.makeOpaque(AppDbUtils.adjustColorBrightness(backgroundColor, fadeFactor));
        // For an END-docked sidebar the content goes from background at its left edge to accent at
        // its right, and the quick strip from accent to background; for any other gravity both are
        // reversed.
        if (gravityOrientation == Gravity.END) {
            paintDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // The gradient spans the container's current width, read when the shader is
                    // resized, not the width and height passed in.
                    return new LinearGradient(0, 0, sidebarContainer.getWidth(), 0,
                            backgroundColor, accent,
                            Shader.TileMode.REPEAT);
                }
            });
            paintDrawable2.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    return new LinearGradient(0, 0, quickCommands.getWidth(), 0,
                            accent, backgroundColor,
                            Shader.TileMode.REPEAT);
                }
            });
        } else {
            paintDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    return new LinearGradient(0, 0, sidebarContainer.getWidth(), 0,
                            accent, backgroundColor,
                            Shader.TileMode.REPEAT);
                }
            });
            paintDrawable2.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    return new LinearGradient(0, 0, quickCommands.getWidth(), 0,
                            backgroundColor, accent,
                            Shader.TileMode.REPEAT);
                }
            });
        }
        // The separator uses getSeparatorDrawable, so in gradient mode it gets its diagonal
        // three-stop gradient too.
        sidebarContainer.setBackgroundDrawable(paintDrawable);
        quickCommands.setQuickBackground(paintDrawable2);
        findViewById(R.id.separator1).setBackgroundDrawable(getSeparatorDrawable());
    }

    /**
     * Inflates the folder action menu and strips nine entries, leaving those that
     * handleAppMenuAction can act on for a single app.
     */
    private Menu buildAppMenu() {
        Menu cabMenu = new MenuBuilder(getContext());
        SupportMenuInflater mInflater = new SupportMenuInflater(getContext());
        mInflater.inflate(R.menu.cab_folders, cabMenu);
        cabMenu.removeItem(R.id.cab_add_separator);
        cabMenu.removeItem(R.id.cab_move);
        cabMenu.removeItem(R.id.cab_shortcut);
        cabMenu.removeItem(R.id.cab_edit);
        cabMenu.removeItem(R.id.cab_sort);
        cabMenu.removeItem(R.id.cab_delete);
        cabMenu.removeItem(R.id.cab_tag);
        cabMenu.removeItem(R.id.cab_revive);
        cabMenu.removeItem(R.id.cab_more);
        return cabMenu;
    }

    /**
     * Hides the quick-command strip with GONE, so restoreSidebarPanel can later tell it was hidden
     * on purpose.
     */
    private void hidePanel() {
        if (quickCommands.getVisibility() != View.GONE) {
            quickCommands.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard only when no hardware keyboard is present, then empties and hides
     * the field. searchInput is null until reloadFolderContent first looks it up, hence the null
     * checks.
     */
    private void clearSearchInput() {
        if (!isHardKeyboardAvailable() && searchInput != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        if (searchInput != null) {
            searchInput.getText().clear();
            searchInput.setVisibility(View.GONE);
        }
        searchInputActive = false;
    }

    /**
     * Tests the raw screen coordinates, so the answer does not depend on which view received the
     * event.
     */
    private boolean isTouchOnContent(MotionEvent ev) {
        return isPointInView(sidebarContainer, (int) ev.getRawX(), (int) ev.getRawY());
    }

    /**
     * A long press on a recent app opens the popup menu at the item's screen position when the
     * power menu is enabled and long-press-for-info is off; otherwise it logs a page view, opens
     * the app's settings and collapses the sidebar. Always returns true, even after an error, so
     * the long press is consumed.
     */
    private boolean onRecentAppLongClick(InstalledAppInfo app, LaunchItem launchItem, View view) {
        try {
            if (PrefsManager.powerMenuEnabled && !PrefsManager.longPressAppInfo) {
                int[] coords = new int[2];
                view.getLocationOnScreen(coords);
                showAppMenu(app, coords[0], coords[1]);
            } else {
                JustInstalledApplication.getInstance();
                JustInstalledApplication.trackPageView("/SlimSidebar.Recents.AppInfo");
                AppSettings.launchInDummyActivity(hostContext, launchItem.getItemId());
                onItemSelected(null);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onLongClick", e);
            Toast.makeText(service, com.dalrovo.android.jinaFS.R.string.generic_error, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * A delay of 0 or more posts the opening, so even 0 waits for a later pass of the message
     * loop; a negative delay opens the drawer at once.
     */
    public void showSidebarAfter(int delay) {
        if (delay >= 0)
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayContainer.openDrawer(sidebarWrapper, true);
                }
            }, delay);
        else
            overlayContainer.openDrawer(sidebarWrapper, true);
    }

    /**
     * Registered only while a folder activity opened from the sidebar is running; when an item is
     * launched from that folder the sidebar slides back (if it was shifted on open) and collapses.
     */
    public BroadcastReceiver folderItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "FolderActivity : Got message: " + "mFolderItemLaunched");
            if (sticky) {
                if (PrefsManager.translateOnFolderOpen)
                    setTranslated(false);
                sidebarManager.collapseSidebar();
            }
        }
    };

    /**
     * Maps the popup's item id to an action; an id not among these four cases does nothing.
     */
    public void handleAppMenuAction(int actionObjectId, InstalledAppInfo app) {
        switch (actionObjectId) {
            case R.id.cab_appinfo:
                launchJinaDetails(app);
                break;
            case R.id.cab_androidinfo:
                showAppInfo(app);
                break;
            case R.id.cab_appstoreinfo:
                showAppStoreInfo(app);
                break;
            case R.id.cab_uninstall:
                AppSettings.uninstallApp(hostContext, app.getPackageName());
                break;
        }
    }

    public void resetSearch() {
        hideSearchKeyboard();
        openSearchKeyboard();
    }

    /**
     * Runs before a visibility change takes effect and returns the base class's verdict. Showing
     * reloads content and restores layout params if the view was INVISIBLE; hiding dismisses menus
     * and selection, may close the sticky folder, hides the keyboard and swaps layout params for
     * INVISIBLE.
     */
    @Override
    protected boolean canSetVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (shouldPadStatusBar())
                hideSystemUi();
            // Each showing starts with the one-shot keep-open flag cleared.
            keepFolderOpen = false;
            reloadFolderContent();
            // Auto-sort folders are refreshed on every showing so their order reflects current
            // data.
            if (folderContainer != null && folderContainer.getCurrentFolderType().isAutoSortFolder())
                folderContainer.refreshContent(true);

            // Quick commands appear only when the drawer is already open but this view is not yet
            // on screen, and no folder activity is holding the sidebar sticky.
            if (!isShown() && overlayContainer.isDrawerOpen(gravityOrientation)) {
                if (!sticky && !quickCommands.isShown())
                    showQuickCommands();
            }
            if (getVisibility() == View.INVISIBLE) {
                initLayoutParams();
                safeUpdateViewLayout();
            }
        } else {
            quickCommands.setVisibility(View.GONE);
            if (folderContainer != null && folderContainer.isPopupMenuShown())
                folderContainer.dismissPopupMenu();
            if (folderContainer != null && folderContainer.isSelectionMode())
                folderContainer.resetSelectionMode();
            // Only a full GONE ends the sticky state; INVISIBLE keeps the folder activity open.
            // Unless keepFolderOpen was set, all folders are told to close and the sticky folder
            // id is cleared; in both branches the item-launch receiver is unregistered.
            if (sticky && visibility == View.GONE) {
                if (!keepFolderOpen) {
                    Intent intent = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
                    LocalBroadcastManager.getInstance(hostContext).sendBroadcast(intent);
                    sticky = false;
                    sidebarGravity = -1;
                } else
                    keepFolderOpen = false;
                LocalBroadcastManager.getInstance(hostContext).unregisterReceiver(folderItemReceiver);
            }
            hideSearchKeyboard();
            // An INVISIBLE view keeps its window, so its layout params are switched and pushed to
            // the window right away.
            if (visibility == View.INVISIBLE) {
                setupLayoutParams(true);
                safeUpdateViewLayout();
            }
        }

        return super.canSetVisibility(visibility);
    }

    protected void showAppStoreInfo(InstalledAppInfo app) {
        AppSettings.showPlaystorePageForApp(hostContext, app);
        if (folderContainer != null)
            folderContainer.resetSelectionMode();
        onActionStarted();
    }

    public void setKeepFolderOpen(boolean keepFolderOpen) {
        this.keepFolderOpen = keepFolderOpen;
    }

    /**
     * Entry point for typing a search. With the floating-keyboard preference it measures the
     * keyboard with an exact width of 0 and an unspecified height, reloads it for the background's
     * lightness, restores its position, shows it and subscribes this view; otherwise it falls back
     * to the text field.
     */
    public void openSearchKeyboard() {
        // Cleared first so the floating-keyboard route starts with T9 matching allowed;
        // showSearchInput sets it again on the text-field route.
        searchInputActive = false;
        if (PrefsManager.useFloatingKeyboard) {
            floatingKeyboard.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), 0);
            floatingKeyboard.reloadKeyboard(getContext(), AppDbUtils.isLightColor(backgroundColor));
            floatingKeyboard.restorePosition();
            floatingKeyboard.requestLayout();
            floatingKeyboard.show2();
            floatingKeyboard.setListener(this);
        } else
            showSearchInput();
    }

    /**
     * Anchors the tools dialog at the tapped view's screen position and colors it with an opaque
     * version of the background plus the divider and text colors.
     */
    public void launchSystemTools(View v) {
        HelperDialog dialog = new HelperDialog(hostContext, this);
        int[] coords = new int[2];
        v.getLocationOnScreen(coords);
        dialog.showAt(coords[0], coords[1], AppDbUtils.makeOpaque(backgroundColor), dividerColor, textColor, 1.0d);
    }

    public void toggleSearchMode() {
        setSearchMode(!searchMode);
    }

    /**
     * Any item picked from the folder container ends search, clears the shown folder and collapses
     * the sidebar.
     */
    @Override
    public void onItemSelected(FolderItems fi) {
        setSearchMode(false);
        closeFolderContainer();
        sidebarManager.collapseSidebar();
    }

    /**
     * On attach the fixed quick row is hidden and the extended commands container (the one handed
     * to the folder container) is shown expanded; onHidden reverses each of these steps.
     */
    @Override
    public void onViewAttached() {
        quickFixedLayout.setVisibility(View.INVISIBLE);
        quickMoreInner.setVisibility(View.GONE);
        quickMoreInner2.setVisibility(View.VISIBLE);
        quickMoreInner2.requestLayout();
        quickMoreLayout.expand();
        quickMoreToggle.setVisibility(View.INVISIBLE);
    }

    /**
     * Only when hide-on-touch is enabled and no folder activity is sticky: selection and popup
     * menu are cleared before the drawers close.
     */
    protected void collapseOnTouchOutside() {
        if (PrefsManager.slimSidebarHideOnTouch && !sticky) {
            if (folderContainer != null && folderContainer.isSelectionMode())
                folderContainer.resetSelectionMode();
            if (folderContainer != null && folderContainer.isPopupMenuShown())
                folderContainer.dismissPopupMenu();
            overlayContainer.closeDrawers();
        }
    }

    /**
     * Order matters here: applyColors must run before the floating keyboard and the buttons are
     * built, since they read themeAttributes and iconColor, and refreshContent sets up the folder
     * container the later steps use.
     */
    @Override
    protected void applyLayout() {
        super.applyLayout();
        applyColors();
        refreshContent();
        floatingKeyboard = new FloatingKeyboard(getContext(), FloatingKeyboard.KeyTag.FAV_SIDEBAR, themeAttributes);
        addSearchButton(quickFixedLayout);
        addActionButtons(quickMoreInner);
        setClickable(true);
        requestFocus();
        createGestureDetector();
        if (PrefsManager.hideQuickCommands)
            quickCommands.setVisibility(GONE);
    }

    /**
     * Closing the drawer always leaves search mode, which also clears the filter and hides any
     * keyboard.
     */
    @Override
    protected void onDrawerClosed() {
        super.onDrawerClosed();
        setSearchMode(false);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * A null folder or one no longer in the database only yields a toast. Otherwise, re-opening
     * the folder that is already open closes it; any other folder is launched as its own activity
     * beside the sidebar.
     */
    @Override
    public void onFolderOpened(Folders fl) {
        if (fl != null && DatabaseHelper.getFolder(hostContext, fl.getId()) != null) {
            // The same folder is already open: ask it to close
            if (sticky && sidebarGravity == fl.getId().intValue()) {
                Intent intentReq = new Intent("MOBEE_CLOSE_THIS_FOLDER");
                intentReq.putExtra("FOLDER_ID", fl.getId());
                LocalBroadcastManager.getInstance(hostContext).sendBroadcast(intentReq);
            } else {
                // The folder activity is told it is nested, comes from the sidebar and should not
                // animate.
                Intent intent = ShortcutUtils.folderIntent(hostContext, DatabaseHelper.getFolder(hostContext, fl.getId()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("NESTED_FOLDER", true);
                intent.putExtra("FROM_SIDEBAR", true);
                intent.putExtra("ANIMATE", false);
                // Before launching, the quick strip is hidden and the window is relaid out
                // (optionally shifted) so the sidebar keeps only its slim width next to the
                // folder.
                hidePanel();
                setupLayoutParams(true);
                if (PrefsManager.translateOnFolderOpen)
                    setTranslated(true);
                safeUpdateViewLayout();
                Rect rect = new Rect();
                getWindowVisibleDisplayFrame(rect);
                // The viewport passed to the folder activity excludes the sidebar's visible width.
                // Example: sidebar width 200 and translation 50 give a left-docked left edge of
                // 200 - 50 = 150; on a 1080-wide frame a right-docked right edge is 1080 - 200 +
                // 50 = 930.
                if (isLeftDocked())
                    rect.left = getDefSidebarWidth() - getDefTranslation();
                else
                    rect.right = rect.width() - getDefSidebarWidth() + getDefTranslation();
                intent.putExtra("VIEWPORT", rect.flattenToString());
                if (resultReceiver != null)
                    resultReceiver.setEnabled(false);
                // The folder activity reports back with request code 1; results reach onResult on
                // this thread through the new Handler.
                resultReceiver = new JinaResultReceiver(1, new Handler());
                resultReceiver.setListener(this);
                intent.putExtra(JinaResultReceiver.RECEIVER_TAG, resultReceiver);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                hostContext.startActivity(intent);
                // sidebarGravity holds the open folder's id while sticky; onFolderOpened compares
                // against it to detect a second tap on the same folder.
                sticky = true;
                sidebarGravity = fl.getId();
                pendingRefresh = false;
                // Taps in the sidebar's own folder view stay disabled until onResult reports that
                // the folder activity finished.
                folderContainer.disableAdapterClicks();
                LocalBroadcastManager.getInstance(hostContext).registerReceiver(folderItemReceiver, new IntentFilter("MOBEE_FOLDERS_ITEM_LAUNCHED"));
            }
        } else {
            Toast.makeText(hostContext, com.dalrovo.android.jinaFS.R.string.corrupted_folder, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFolderChanged(Folders fl) {

    }

    /**
     * Any started action (app info, store page, a tool) collapses the sidebar.
     */
    @Override
    public void onActionStarted() {
        sidebarManager.collapseSidebar();
    }

    @Override
    public void onSelectionStarted() {
        showQuickCommands();
    }

    @Override
    public void onSortStarted() {
        showQuickCommands();
    }

    /**
     * When the gradient preference is on, gradients are rebuilt on every measure pass so they
     * follow the current container widths.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (PrefsManager.slimSidebarGradient)
            applyGradientBackgrounds();
    }

    /**
     * Returns true for every event. Touches on the content, or any touch while a folder is sticky,
     * are passed on to the drawer container; other touches may collapse the sidebar.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.v(LogTags.TAG, String.format("SidebarView.onTouchEvent: %d", event.getActionMasked()));
        if (sticky || isTouchOnContent(event)) {
            overlayContainer.dispatchTouchEvent(event);
        } else
            collapseOnTouchOutside();
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.v(LogTags.TAG, String.format("SlimSidebarView.onWindowFocusChanged: "));
    }

    /**
     * Non-visible states always hide the quick strip first; the null check covers calls made
     * before the strip exists.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility != View.VISIBLE && quickCommands != null)
            hidePanel();
        super.setVisibility(visibility);
    }

    /**
     * Entering search hides the quick strip and opens a keyboard; leaving it clears the keyboard
     * text, the filter and the all-apps flag, then hides keyboards and brings the strip back if it
     * was GONE.
     */
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        if (searchMode) {
            hidePanel();
            openSearchKeyboard();
        } else {
            floatingKeyboard.clearText();
            folderContainer.clearSearchFilter(false);
            folderContainer.setForceAllApps(false);
            hideSearchKeyboard();
            restoreSidebarPanel();
        }
    }

    /**
     * When the quick commands are hidden by preference they are made visible first, since the
     * returned strip is the host view callers work with.
     */
    @Override
    public View getHostView() {
        if (PrefsManager.hideQuickCommands)
            updateQuickCommandsVisibility(true);
        return quickCommands;
    }

    /**
     * A changed query in the folder container collapses the sidebar.
     */
    @Override
    public void onQueryChanged(String filter) {
        sidebarManager.collapseSidebar();
    }

    /**
     * Back is handled as a stack of layers; each check runs on key down only
     * (MotionEvent.ACTION_DOWN has the same value as KeyEvent.ACTION_DOWN) and consumes the event
     * after undoing one layer. Key-up and other keys go to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d(LogTags.TAG, String.format("SlimSidebarView.dispatchKeyEvent: "));
            if (ev.getAction() == MotionEvent.ACTION_DOWN && searchMode) {
                setSearchMode(false);
                return true;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN && powerMenu != null && powerMenu.isShowing()) {
                powerMenu.dismiss();
                return true;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN && folderContainer.isPopupMenuShown()) {
                folderContainer.dismissPopupMenu();
                return true;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN && folderContainer.isSortMode()) {
                folderContainer.stopSortMode();
                return true;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN && (folderContainer.hasSelectedItems() || folderContainer.isSelectionMode())) {
                folderContainer.resetSelectionMode();
                return true;
            }
            // While sticky, back is forwarded to the folder activity as a broadcast; it is
            // consumed unless a refresh is pending, in which case the checks below also run.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && sticky) {
                Intent intent = new Intent("MOBEE_FOLDERS_BACK");
                LocalBroadcastManager.getInstance(hostContext).sendBroadcast(intent);
                if (!pendingRefresh)
                    return true;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN && !folderContainer.isAtRootFolder()) {
                folderContainer.openParentFolder();
                return true;
            }
            // With the drawer closed and nothing sticky, back lets the controller collapse the
            // sidebar and is not consumed, so it can reach other handlers.
            if (!overlayContainer.isDrawerOpen(gravityOrientation) && ev.getAction() == MotionEvent.ACTION_DOWN && !sticky) {
                notifySidebarManager();
                return false;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                overlayContainer.closeDrawers();
                return true;
            }
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent ev) {
        Log.v(LogTags.TAG, String.format("SlimSidebarView.onKey: %d", keyCode));
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        Log.v(LogTags.TAG, String.format("SlimSidebarView.onKeyDown: %d", keyCode));
        return super.onKeyDown(keyCode, ev);
    }

    /**
     * A down event while the drawer is closed and nothing is sticky collapses the sidebar and
     * returns false, so the rest of that gesture is not delivered here. With hide-on-touch, a down
     * outside both the content and the quick strip closes the drawers.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (!overlayContainer.isDrawerOpen(gravityOrientation) && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !sticky) {
            notifySidebarManager();
            return false;
        }
        if (PrefsManager.slimSidebarHideOnTouch && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !sticky) {
            if (!AppUtils.isTouchInsideView(ev, sidebarContainer, 1.1f, 1.1f) &&
                    !AppUtils.isTouchInsideView(ev, quickCommands, 1.1f, 1.1f)) {
                overlayContainer.closeDrawers();
                return true;
            }
        }
        // Exceptions thrown while the children handle the event are logged and the event is
        // reported as not handled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in dispatchTouchEvent", e);
            return false;
        }
    }

    /**
     * The swipe detector only sees events while the quick commands are hidden by preference;
     * interception itself is left to the base class.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (PrefsManager.hideQuickCommands)
            gestureDetector.onTouch(this, ev);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Plain mode: the icon color at 0.3 alpha. Gradient mode: a diagonal three-stop gradient
     * peaking in the middle, background-icon-background on a light background or the same stops at
     * 0.3 alpha with the divider color in the middle on a dark one.
     */
    protected Drawable getSeparatorDrawable() {
        if (!PrefsManager.slimSidebarGradient)
            return new ColorDrawable(AppDbUtils.withAlpha(iconColor, 0.3f));
        else {
            ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    int[] colors = AppDbUtils.isLightColor(backgroundColor) ? new int[]{
                            backgroundColor,
                            iconColor,
                            backgroundColor,
                    } : new int[]{
                            AppDbUtils.withAlpha(backgroundColor, 0.3f),
                            AppDbUtils.withAlpha(dividerColor, 0.3f),
                            AppDbUtils.withAlpha(backgroundColor, 0.3f),
                    };
                    // Stops at 0, 0.5 and 1 put the middle color exactly at the center of the
                    // separator's diagonal.
                    return new LinearGradient(0, 0, width, height, colors,
                            new float[]{0f, 0.5f, 1f},
                            Shader.TileMode.REPEAT);
                }
            };
            ShapeDrawable backgroundDrawable = new PaintDrawable();
            backgroundDrawable.setShape(new RectShape());
            backgroundDrawable.setShaderFactory(sf);
            return backgroundDrawable;

        }
    }

    /**
     * Puts the quick strip back into its collapsed default: fixed row and first inner row visible,
     * extended row gone, strip hidden if the preference or search mode says so.
     */
    @Override
    public void onHidden() {
        if (PrefsManager.hideQuickCommands || isSearchMode())
            quickCommands.setVisibility(GONE);
        quickMoreToggle.setVisibility(View.VISIBLE);
        quickFixedLayout.setVisibility(View.VISIBLE);
        quickMoreInner.setVisibility(View.VISIBLE);
        quickMoreInner2.setVisibility(View.GONE);

        quickMoreInner.requestLayout();
        quickMoreLayout.collapse(false);
    }

    /**
     * Derives all theme colors from the background preference: text at 0.9 and divider at 0.4
     * alpha, icons either like the text (light background) or from the inverted background
     * adjusted by 0.3. A menu tint preference overrides all three. The results color the search
     * field, separator, containers, quick-strip icons and the folder view.
     */
    public void applyColors() {
        backgroundColor = PrefsManager.slimSidebarBkgColor;
        textColor = AppDbUtils.getTextColorWithAlpha(backgroundColor, 0.9f);
        dividerColor = AppDbUtils.getTextColorWithAlpha(backgroundColor, 0.4f);
        if (AppDbUtils.isLightColor(backgroundColor)) {
            iconColor = AppDbUtils.getTextColorWithAlpha(backgroundColor, 0.9f);
        } else {
            iconColor = AppDbUtils.adjustColorBrightness(AppDbUtils.invertColor(backgroundColor), 0.3f);
        }
        if (PrefsManager.favSidebarMenuTint != null) {
            textColor = PrefsManager.favSidebarMenuTint;
            dividerColor = AppDbUtils.withAlpha(PrefsManager.favSidebarMenuTint, 0.4f);
            iconColor = AppDbUtils.withAlpha(PrefsManager.favSidebarMenuTint, 0.7f);
        }

        themeAttributes = new ThemeUtils.ThemeAttributes(backgroundColor, textColor, iconColor);
        ((AppCompatEditText) findViewById(com.dalrovo.android.jinaFS.R.id.txtSearch)).setTextColor(textColor);
        ColorStateList csl = ColorStateList.valueOf(textColor);
        ViewCompat.setBackgroundTintList(((AppCompatEditText) findViewById(com.dalrovo.android.jinaFS.R.id.txtSearch)), csl);

        findViewById(com.dalrovo.android.jinaFS.R.id.separator1).setBackgroundColor(dividerColor);
        sidebarContainer.setBackgroundColor(backgroundColor);
        // Errors from the non-gradient styling (elevation and separator height) are only logged,
        // so the rest of the coloring still runs.
        try {
            if (!PrefsManager.slimSidebarGradient) {
                quickCommands.setQuickBackground(new ColorDrawable(backgroundColor));
                quickCommands.findViewById(com.dalrovo.android.jinaFS.R.id.quickMiddleContainer).setElevation(AppDbUtils.dpToPx(hostContext, 2));
                findViewById(com.dalrovo.android.jinaFS.R.id.separator1).getLayoutParams().height = AppDbUtils.dpToPx(hostContext, 2);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in applyColors", e);
        }
        // Only direct image children of the quick strip are tinted; nested views are not reached
        // by this loop.
        for (int i = 0; i < quickCommands.getChildCount(); i++) {
            if (quickCommands.getChildAt(i) instanceof AppCompatImageView)
                ((AppCompatImageView) quickCommands.getChildAt(i)).setColorFilter(iconColor);
        }
        ((AppCompatImageView) quickMoreToggle.getChildAt(0)).setColorFilter(iconColor);

        ((FolderContainerView) findViewById(com.dalrovo.android.jinaFS.R.id.folderContainer)).setTintColor(iconColor);
        ((FolderContainerView) findViewById(com.dalrovo.android.jinaFS.R.id.folderContainer)).setMenuTintColor(PrefsManager.favSidebarMenuTint);
        ((FolderContainerView) findViewById(com.dalrovo.android.jinaFS.R.id.folderContainer)).setTextColor(textColor);
        ((FolderContainerView) findViewById(com.dalrovo.android.jinaFS.R.id.folderContainer)).setBackgroundColor(backgroundColor);
        ((FolderContainerView) findViewById(com.dalrovo.android.jinaFS.R.id.folderContainer)).refreshTheme(false);

    }

    /**
     * A pending change in the folder container makes the controller show the sidebar.
     */
    @Override
    public void onPrepareChange() {
        sidebarManager.showSidebar();
    }

    /**
     * Rebuilds the command column from scratch each call: Add and Sort always, then Sidebar and
     * Drawer shortcuts, a separator, system tools, how-to and settings, each by its own
     * preference. A null layout is ignored.
     */
    protected void addActionButtons(ViewGroup layout) {
        if (layout == null)
            return;
        layout.removeAllViews();
        LaunchItem li = new LaunchItem();
        li.setLabel(getContext().getString(com.dalrovo.android.jinaFS.R.string.add));
        li.setIconResourceId(com.dalrovo.android.jinaFS.R.drawable.ic_fab_add_white_48dp);
        View item = new SidebarCommandView(getContext(), li, iconColor, sidebarManager);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (folderContainer != null)
                    folderContainer.triggerAddClick();
            }
        });
        // A long press on Add is consumed only when a folder container exists to receive it.
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (folderContainer != null) {
                    folderContainer.triggerLongAdd();
                    return true;
                }
                return false;
            }
        });
        layout.addView(item);
        li = new LaunchItem();
        li.setLabel(hostContext.getString(com.dalrovo.android.jinaFS.R.string.sort_items));
        li.setIconResourceId(com.dalrovo.android.jinaFS.R.drawable.ic_sort_white_24dp);
        item = new SidebarCommandView(getContext(), li, iconColor, sidebarManager);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LogTags.TAG, String.format("SidebarView.onClick: sort"));
                if (folderContainer != null)
                    folderContainer.startSortMode();
            }
        });
        layout.addView(item);
        if (PrefsManager.slimSidebarJinaShortcutSidebar) {
            li = new LaunchItem();
            li.setLabel("Sidebar");
            li.setIconResourceId(com.dalrovo.android.jinaFS.R.drawable.icon_sidebar_nav);
            // The Sidebar and Drawer shortcuts pass a null tint, so their icons keep their own
            // colors.
            item = new SidebarCommandView(getContext(), li, null, sidebarManager);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LogTags.TAG, String.format("SidebarView.onClick: 1"));
                    sidebarManager.launchSidebar();
                }
            });
            item.setPadding(10, 5, 5, 5);
            layout.addView(item);
        }
        if (PrefsManager.slimSidebarJinaShortcutDrawer) {
            li = new LaunchItem();
            li.setLabel("Drawer");
            li.setIconResourceId(com.dalrovo.android.jinaFS.R.mipmap.ic_launcher);
            item = new SidebarCommandView(getContext(), li, null, sidebarManager);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LogTags.TAG, String.format("SidebarView.onClick: 2"));
                    sidebarManager.launchMainActivity();
                }
            });
            item.setPadding(10, 5, 5, 5);
            layout.addView(item);
        }
        // The separator appears when at least one of system tools or settings will follow it.
        if (PrefsManager.slimSidebarSystemTools || PrefsManager.slimSidebarSettings) {
            View separator = new View(getContext());
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppDbUtils.dpToPx(getContext(), 1));

            params.topMargin = AppDbUtils.dpToPx(getContext(), 20);
            params.bottomMargin = AppDbUtils.dpToPx(getContext(), 20);
            separator.setLayoutParams(params);
            separator.setBackgroundDrawable(getSeparatorDrawable());
            layout.addView(separator);
        }

        if (PrefsManager.slimSidebarSystemTools) {
            li = new LaunchItem();
            li.setLabel(hostContext.getString(com.dalrovo.android.jinaFS.R.string.system_tools));
            li.setIconResourceId(com.dalrovo.android.jinaFS.R.drawable.ic_phonelink_setup_white_24dp);
            SidebarCommandView toolsItem = new SidebarCommandView(getContext(), li, iconColor, sidebarManager);
            toolsItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LogTags.TAG, String.format("SidebarView.onClick: 00"));
                    // The tools item itself is the anchor, so the dialog opens at its screen
                    // position.
                    launchSystemTools(toolsItem);
                }
            });
            layout.addView(toolsItem);
        }
        if (PrefsManager.slimSidebarHowto) {
            li = new LaunchItem();
            li.setLabel(hostContext.getString(com.dalrovo.android.jinaFS.R.string.how_to));
            li.setIconResourceId(com.dalrovo.android.jinaFS.R.drawable.ic_subscriptions);
            item = new SidebarCommandView(getContext(), li, iconColor, sidebarManager);
            item.setPadding(5, 5, 5, 5);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LogTags.TAG, String.format("SidebarView.onClick: 000"));
                    sidebarManager.refreshDrawer();
                }
            });
            layout.addView(item);
        }
        if (PrefsManager.slimSidebarSettings) {
            li = new LaunchItem();
            li.setLabel(hostContext.getString(com.dalrovo.android.jinaFS.R.string.customize_sidebar));
            li.setIconResourceId(com.dalrovo.android.jinaFS.R.drawable.icon_nav_settings);
            item = new SidebarCommandView(getContext(), li, iconColor, sidebarManager);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LogTags.TAG, String.format("SidebarView.onClick: 0"));
                    sidebarManager.openSettings();
                }
            });
            layout.addView(item);
            layout.requestLayout();
        }
    }

    /**
     * Tap searches within the current folder; long press sets the container to search all apps.
     * Both show the search hint and toggle search mode, so a second press leaves search.
     */
    protected void addSearchButton(ViewGroup layout) {
        LaunchItem li = new LaunchItem();
        li.setLabel(getContext().getString(com.dalrovo.android.jinaFS.R.string.search));
        li.setIconResourceId(com.dalrovo.android.jinaFS.R.drawable.ic_search_white_48dp);
        View item = new SidebarCommandView(getContext(), li, iconColor, sidebarManager);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (folderContainer != null)
                    folderContainer.setForceAllApps(false);
                UsageCounter.showFolderSearchHint(hostContext);
                toggleSearchMode();
            }
        });
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (folderContainer != null)
                    folderContainer.setForceAllApps(true);
                UsageCounter.showFolderSearchHint(hostContext);
                toggleSearchMode();
                return true;
            }
        });
        layout.addView(item);
    }

    /**
     * Fills the recents column. The preference being off hides it with its separator; without
     * usage-stats permission a single four-line prompt is shown that requests the permission;
     * otherwise up to 9 recent apps are listed (9 is passed to getRecentApps).
     */
    protected void loadRecentApps() {
        if (recentsContainer == null)
            return;
        if (!PrefsManager.slimSidebarRecents) {
            findViewById(R.id.separator1).setVisibility(View.GONE);
            recentsScrollContainer.setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.separator1).setVisibility(View.VISIBLE);
        recentsScrollContainer.setVisibility(View.VISIBLE);
        recentsContainer.removeAllViews();
        if (!PermissionHelper.hasUsageStatsPermission(getContext())) {
            LaunchItem li1 = new LaunchItem();
            li1.setIconResourceId(com.dalrovo.android.jinaFS.R.drawable.ic_android_white_48dp);
            li1.setLabel(hostContext.getString(com.dalrovo.android.jinaFS.R.string.press_to_grant_usage));
            SidebarItemView infoItem = new SidebarItemView(getContext(), li1, dividerColor, textColor, sidebarManager);
            infoItem.setMaxLines(4);
            infoItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseHelperActivity.startUsageStatsRequest(service, null);
                    // After starting the permission request the sidebar collapses through
                    // onItemSelected.
                    onItemSelected(null);

                }
            });
            recentsContainer.addView(infoItem);
        } else {
            List<InstalledAppInfo> recents = AppListManager.getRecentApps(hostContext, 9);
            for (InstalledAppInfo app : recents) {
                LaunchItem li = new LaunchItem();
                li.setItemId(app.getId());
                li.setLabel(app.getAppName());
                li.setIconPath(app.getAppIconPath());
                View item = new SidebarItemView(getContext(), li, null, textColor, sidebarManager);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A launch failure is logged, optionally raised as a debug notification,
                        // and reported with a generic toast; the sidebar stays open since
                        // onItemSelected is skipped.
                        try {
                            AppSettings.launchById(hostContext, li.getItemId(), true);
                            onItemSelected(null);
                        } catch (Exception e) {
                            Log.e(LogTags.TAG, "Error in onClick", e);
                            if (PrefsManager.enableDebugMessages)
                                NotificationHelper.showDebugMessageNotification(hostContext, "Sb error in launch", e.getMessage());
                            Toast.makeText(service, com.dalrovo.android.jinaFS.R.string.generic_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Each iteration's app and LaunchItem are captured, so every item's long press
                // refers to its own app.
                item.setOnLongClickListener(v -> onRecentAppLongClick(app, li, v));
                recentsContainer.addView(item);
            }
        }
    }

    /**
     * Does nothing until the recents container exists. Reloads recents, looks up the search field,
     * applies zoom and docking side, then keeps the current folder if its id is not -1 and still
     * valid, else falls back to favorites or the root folder by preference.
     */
    public void reloadFolderContent() {
        if (recentsContainer == null)
            return;
        loadRecentApps();

        searchInput = (EditText) findViewById(com.dalrovo.android.jinaFS.R.id.txtSearch);

        folderContainer.applyZoom(PrefsManager.slimSidebarZoom, PrefsManager.slimSidebarZoomLabels);
        folderContainer.setGravityOrientation(gravityOrientation);
        if (folderContainer.getCurrentFolderId() != -1 && DatabaseHelper.isFolderValid(getContext(), folderContainer.getCurrentFolderId())) {
            folderContainer.setFolder(folderContainer.getCurrentFolderId());
        } else {
            if (PrefsManager.slimSidebarFavoritesAsRoot) {
                folderContainer.setFolder(Folders.getFavorites(getContext()));
            } else {
                folderContainer.setFolder(Folders.getRoot(getContext()).getId().intValue());
            }
        }
        folderContainer.setListener(this);
        // The extended quick-command row is handed to the folder container as its place for
        // external commands.
        folderContainer.setExtCommandsContainer(quickMoreInner2);
    }

    protected void refreshContent() {
        reloadFolderContent();
        invalidate();
    }

    protected void closeFolderContainer() {
        if (folderContainer != null)
            folderContainer.clearFolder();
    }

    /**
     * Safe to call before a controller is set; the collapse is then simply skipped.
     */
    public void notifySidebarManager() {
        if (sidebarManager != null)
            sidebarManager.collapseSidebar();
    }

    /**
     * The controller also becomes the reveal listener, so both roles always point at the same
     * object.
     */
    public void setSidebarManager(SidebarController sbManager) {
        this.sidebarManager = sbManager;
        setRevealListener(sbManager);
    }

    /**
     * Hides both search routes together, whichever one was in use.
     */
    public void hideSearchKeyboard() {
        floatingKeyboard.hide();
        clearSearchInput();
    }

    /**
     * Only a QWERTY hardware keyboard counts; other keyboard types still get the soft keyboard.
     */
    protected boolean isHardKeyboardAvailable() {
        Configuration config = getResources().getConfiguration();
        return config.keyboard == Configuration.KEYBOARD_QWERTY;
    }

    @Override
    public void onExpand() {

    }

    /**
     * Collapsing the sidebar always leaves search mode.
     */
    @Override
    public void onCollapse() {
        setSearchMode(false);
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * The filter is upper-cased before use. T9 matching applies only when the floating keyboard
     * uses T9 and the text field is not active; a null text passes a null filter.
     */
    @Override
    public void onTextCommitted(CharSequence text) {
        folderContainer.setSearchFilter(text != null ? text.toString().toUpperCase() : null, floatingKeyboard.usesT9() && !searchInputActive, false);
    }

    /**
     * Switching from the floating keyboard to the text field: T9 input is dropped along with its
     * filter, while letter input is appended to the field, where the watcher applies it again
     * during search.
     */
    @Override
    public void onKeyboardChanged() {
        floatingKeyboard.hide();
        if (floatingKeyboard.isT9()) {
            floatingKeyboard.clearText();
            folderContainer.clearSearchFilter(false);
            showSearchInput();
        } else {
            showSearchInput();
            if (folderContainer.getCurrentTextFilter() != null)
                searchInput.append(folderContainer.getCurrentTextFilter());
        }
        hidePanel();
    }

    @Override
    public void onCollapse(FloatingKeyboard floatingKeyboard) {
    }

    @Override
    public void onHide() {

    }

    /**
     * WAS_DISABLED defaults to false and IS_FINISHING to true. A finishing, non-disabled result
     * ends the sticky state, re-enables clicks, undoes the shift and, if shown, relays out and
     * restores the strip 100 ms later; a non-finishing result only marks a refresh pending.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Bundle resultData) {
        if (!resultData.getBoolean("WAS_DISABLED", false)) {
            if (resultData.getBoolean("IS_FINISHING", true)) {
                sticky = false;
                sidebarGravity = -1;
                pendingRefresh = false;
                folderContainer.enableAdapterClicks();
                if (PrefsManager.translateOnFolderOpen)
                    setTranslated(false);
                if (isShown()) {
                    initLayoutParams();
                    safeUpdateViewLayout();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restoreSidebarPanel();
                        }
                    }, 100);
                }
            } else {
                pendingRefresh = true;
            }
        } else if (!resultData.getBoolean("IS_FINISHING", true))
            pendingRefresh = true;
    }

    /**
     * A system tool was launched from the tools dialog: the sidebar makes way for it.
     */
    @Override
    public void onItemKeySelected(String itemKey) {
        onActionStarted();
    }

    /**
     * Besides the base clean-up, the keyboard window and the open menu go, and the receiver of a
     * sticky folder is unregistered.
     */
    @Override
    public void release() {
        // The popup is closed first, then the keyboard window; receiver unregistration is wrapped
        // so a failure there does not stop the base release.
        if (powerMenu != null && powerMenu.isShowing())
            powerMenu.dismiss();
        if (floatingKeyboard != null)
            floatingKeyboard.hide();
        try {
            LocalBroadcastManager.getInstance(hostContext).unregisterReceiver(folderItemReceiver);
        } catch (Exception e) {
        }
        super.release();
    }

    @Override
    public void onRefreshRequested() {

    }

    /**
     * Null until applyColors has run; afterwards the same object given to the floating keyboard.
     */
    public ThemeUtils.ThemeAttributes getThemeAttributes() {
        return themeAttributes;
    }

    /**
     * Passed straight to the folder container, which must already exist.
     */
    public void setOpenFolderExternally(boolean openSB) {
        folderContainer.setOpenFolderExternally(openSB);
    }
}
