/*
 * Shows one folder as a floating popup inside a transparent activity that the user can move,
 * resize, make full screen or close by tapping outside it. A FolderDelegate builds the folder's
 * content view, floating buttons and menus, while the activity places that view inside the screen
 * area that is known only after the first layout pass. onCreate reads theme colours and registers
 * local broadcast receivers, then initActivity resolves the folder, inflates the layout and wires
 * the touch listeners. Once the first layout is measured, positionFolder places the popup from
 * saved or launch-supplied coordinates. The size limits and bounds set at that moment are shared
 * by every move, resize and full-screen path, and each placement passes through
 * clampAndApplyLayout or applyPopupLayout.
 */
package com.dalrovo.android.justinstalled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;

import appbar.AppBarBuilder;

import bottomsheet.BottomSheetBuilder;
import bottomsheet.BottomSheetController;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.MenuIconTinter;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;
import com.dalrovo.android.justinstalled.views.SwipeableOverlayView;

import app.widget.HelperDialog;

import app.folders.ApkManagerUtils;
import app.folders.ChangelogHelper;
import app.folders.PermissionHelper;

import host.FolderHost;

import java.util.ArrayList;
import java.util.List;

import logging.LogTags;

import menuanimation.MenuAnimator;

import app.sidebar.prefs.AppInfoLibrary;

import popupmenu.OnMenuItemClickListener;
import popupmenu.PowerMenu;

import settings.SettingsLauncher;

import app.swipe.SwipeTouchListener;

import taptarget.TapTarget;
import taptarget.TapTargetSequence;

/**
 * Serves as the host that FolderDelegate is attached to and reports actions back to. It also
 * handles clicks on the exit-resize label and long presses on the folder toolbar through its own
 * onClick and onLongClick.
 */
public class FolderActivity extends JinaBaseActivity implements FolderHost, FolderDelegate.FolderActionListener, FolderDelegate.ActionDoneListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Placeholder until initFolderFragment loads the real settings. Several methods later replace
     * the object outright (applyThemeAttributes, resetSettings, getCurrentSettings), so other
     * objects should not keep an old reference to it.
     */
    protected FolderSettings folderSettings = new FolderSettings(0);

    /**
     * Both grid values are overwritten in onCreate from dimension resources, so these literals
     * apply only before that point.
     */
    private int gridIconWidth = 70;
    private int gridSpacing = 20;
    /**
     * settingsOpen tracks the settings fragment shown inside this activity. settingsLaunched
     * tracks the separate settings activity opened by openFolderSettings and is cleared in
     * onResume. settingsWasExpanded records whether the bottom sheet was expanded so it can be
     * expanded again when settings close.
     */
    private boolean settingsOpen = false;
    protected boolean settingsLaunched = false;
    private boolean settingsWasExpanded = false;
    /**
     * While true, touches on the toolbar move the popup. A long press on the toolbar turns it on,
     * and so does setToolbarState when the folder is not centered. The drag listener turns it off
     * again on finger lift unless resize mode is still on.
     */
    private boolean dragMode = false;
    /**
     * Pixel limits filled once by the first global layout listener in initActivity. The min values
     * come from 200dp and 175dp, and the max values from the measured external container. Every
     * clamp reads them, so they are zero until that first layout has run.
     */
    protected int maxWidth = 0;
    protected int maxHeight = 0;
    protected int minWidth = 0;
    protected int minHeight = 0;

    protected Toolbar toolbar;
    /**
     * Despite its name, this flag marks resize mode, in which the four corner handles and the exit
     * label are shown. It does not track whether the toolbar frame is visible.
     */
    protected boolean toolbarVisible = false;
    private boolean fullScreen = false;
    /**
     * Copy of the popup's layout taken on entering full screen, used to restore margins and size
     * when leaving it.
     */
    private RelativeLayout.LayoutParams savedLayoutParams;
    /**
     * Kept current by the layout-change listener on popupExtContainer: the popup's left and top
     * inside its parent and its measured size. The move clamp and the top-right and bottom resize
     * caps use them.
     */
    private int insetLeft = 0;
    private int insetTop = 0;
    private int popupWidth = 0;
    private int popupHeight = 0;

    /**
     * Comes from the PARENT_RECT extra, or an empty rect otherwise. Because an empty Rect contains
     * no point, a folder opened without that extra treats every single tap outside the popup as
     * outside the parent and broadcasts close-all.
     */
    private Rect parentRect;
    protected ImageView resizeTopLeft;
    protected ImageView resizeTopRight;
    protected ImageView resizeBottomLeft;
    protected ImageView resizeBottomRight;
    protected FolderSettingsDialog settingsDialog;
    protected View contentView;
    /**
     * Area the popup may occupy. It is the sidebar viewport when one was supplied, otherwise the
     * external container's visible rect on screen. It stays null until the first layout, and
     * positionFolder centers the popup in that case.
     */
    protected Rect boundsRect;
    protected HelperDialog welcomeTour;
    protected JustInstalledApplication app2;
    protected PowerMenu popupMenu;
    protected TextView exitResizeText;
    protected int folderId;
    private boolean popupMenuOpen = false;
    private boolean animatingClose = false;
    private boolean fromSidebar = false;
    protected Rect viewportRect;

    /**
     * Maps a swipe angle in degrees to a direction using half-open ranges: [45,135) is up, [0,45)
     * and [315,360) are right, [225,315) is down, and every other value is left. For example 45
     * gives up, 135 gives left, 225 gives down and 315 gives right. The last branch also catches
     * values outside 0..360.
     */
    public enum SwipeDirection {
        up, down, left, right;

        public static SwipeDirection getDirection(double angle) {
            if (isInRange(angle, 45, 135)) {
                return up;
            }
            else if (isInRange(angle, 0, 45) || isInRange(angle, 315, 360)) {
                return right;
            }
            else if (isInRange(angle, 225, 315)) {
                return down;
            }
            else {
                return left;
            }
        }

        private static boolean isInRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    /**
     * Returns the most recently created instance. onDestroy clears it only if it still points at
     * the activity being destroyed, so a newer folder's reference survives an older one closing.
     */
    public static FolderActivity getInstance() {
        return instance;
    }

    private BottomSheetController bottomSheet;
    private ViewGroup bottomFabsLayout;
    protected ThemeUtils.ThemeAttributes themeAttributes2;
    protected FloatingActionButton addItemFab;
    protected FloatingActionButton fabMain;
    protected FloatingActionButton searchFab;
    protected FloatingActionButton extraFab;
    protected ImageView fabShowToggle;
    private ResultReceiver resultReceiver;
    protected RelativeLayout popupContainer;
    private GestureDetectorCompat gestureDetector;

    private static FolderActivity instance;
    /**
     * Shared by all instances and rewritten by applyToolbarColorPrefs. The bottom-sheet callback
     * applies it to the floating buttons when the sheet reports state 0.
     */
    public static float fabsAlpha = 0.97f;
    /**
     * Set to the resolved folder id each time initFolderFragment succeeds, so it reflects the last
     * folder opened in any instance.
     */
    public static int currentFolderId;

    private FolderDelegate folderFragment;

    /**
     * Closes this folder only when the FOLDER_ID extra equals the displayed folder's id. A missing
     * extra reads as -1, which no resolved folder id can equal since initFolderFragment rejects
     * negative ids. Errors are logged, for example when the delegate has not been created yet.
     */
    public BroadcastReceiver closeThisReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!FolderActivity.this.isFinishing()
                        && intent.getIntExtra("FOLDER_ID", -1) == FolderActivity.this.folderFragment.currentFolder.getId().intValue()) {
                    Log.d(LogTags.TAG, "FolderActivity : Got message: mCloseMe");
                    FolderActivity.this.closeFolder(true);
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in onReceive", e);
            }
        }
    };

    /**
     * Closes this folder unless the broadcast names it in THATSME. initFolderFragment sends this
     * broadcast with its own id when opening a non-nested folder, so the new folder closes the
     * others and stays open itself. A broadcast without THATSME, or a folder whose id is null,
     * closes the folder as well.
     */
    public BroadcastReceiver closeAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!FolderActivity.this.isFinishing()) {
                if (!intent.hasExtra("THATSME") || FolderActivity.this.folderFragment.currentFolder.getId() == null || intent.getIntExtra("THATSME", Integer.MAX_VALUE) != FolderActivity.this.folderFragment.currentFolder.getId().intValue()) {
                    Log.d(LogTags.TAG, "FolderActivity : Got message: mCloseAll");
                    FolderActivity.this.closeFolder(true);
                }
            }
        }
    };

    /**
     * Routes an externally requested back action through the full onBackPressed chain, so it
     * dismisses menus or leaves resize mode before it closes anything.
     */
    public BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, "FolderActivity : Got message: mExternalBack");
            FolderActivity.this.onBackPressed();
        }
    };

    /**
     * Reloads the folder's app list only when FORCE_RELOAD is true; other refresh broadcasts are
     * ignored here.
     */
    public BroadcastReceiver needRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(LogTags.TAG, String.format("FolderActivity.mMessageNeedRefreshReceiver: "));
            if (intent != null && intent.getBooleanExtra("FORCE_RELOAD", false) && FolderActivity.this.folderFragment != null) {
                FolderActivity.this.folderFragment.refreshAppList(true);
            }
        }
    };

    /**
     * Shown from the resize menu item only when the folder came from the sidebar and the
     * ignore-viewport preference is already set; that path hides the sidebar first. OK saves the
     * preference, shows the sidebar and enters resize mode. The dismiss listener shows the sidebar
     * again whichever way the dialog closes, which restores what the caller hid. Outside taps do
     * not cancel it.
     */
    private void showViewportDialog() {
        AlertDialog showConfirmUninstallDialog = new AlertDialog.Builder(this).create();
        showConfirmUninstallDialog.setCanceledOnTouchOutside(false);
        showConfirmUninstallDialog.setTitle(R.string.disable_folders_viewport_title);
        showConfirmUninstallDialog.setMessage(getString(R.string.free_folders_position_summary));

        showConfirmUninstallDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrefsManager.savePref(FolderActivity.this, "slim_sidebar_folder_ignore_viewport", Boolean.TRUE);
                    SidebarOverlayService.setSidebarVisibility(true, true);
                    FolderActivity.this.setToolbarState(true);
                }
            });
        showConfirmUninstallDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        showConfirmUninstallDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SidebarOverlayService.setSidebarVisibility(true, true);
            }
        });
        showConfirmUninstallDialog.show();
    }

    /**
     * Rebuilds the plugin submenu with at most five entries from pluginList, using the fixed ids
     * cust_prg_id0 to cust_prg_id4 in list order. Disabled entries are added hidden but still
     * stored in pluginMap, which is cleared first so it holds only this menu's ids. When none are
     * enabled the whole container is hidden. For example, seven plugins with two enabled give five
     * items, two of them visible.
     */
    private void populatePluginMenu(Menu menu2) {
        MenuItem findItem = menu2.findItem(R.id.nav_plugins_container);
        Menu subMenu = findItem.getSubMenu();
        subMenu.clear();
        AppInfoLibrary.pluginMap.clear();
        int[] intArray = new int[]{R.id.cust_prg_id0, R.id.cust_prg_id1, R.id.cust_prg_id2, R.id.cust_prg_id3, R.id.cust_prg_id4};
        int minAppsToShow = Math.min(5, AppInfoLibrary.pluginList.size());
        int visibleApps = 0;
        for (int i = 0; i < minAppsToShow; i++) {
            AppInfoLibrary.AppInfoEntry entry = (AppInfoLibrary.AppInfoEntry) AppInfoLibrary.pluginList.get(i);
            MenuItem add = subMenu.add(0, intArray[i], 0, entry.label);
            if (entry.enabled) {
                visibleApps++;
                add.setIcon(R.drawable.ic_lightbulb_outline_white_36dp);
            } else {
                add.setVisible(false);
            }
            AppInfoLibrary.pluginMap.put(add.getItemId(), entry);
        }
        if (visibleApps == 0) {
            findItem.setVisible(false);
        }
    }

    /**
     * Embeds the settings fragment in frame_settings rather than showing it as a window
     * (setShowsDialog false), replacing any earlier fragment with the same tag. Settings are
     * reloaded with resetSettings before the fragment is created. The bottom sheet is collapsed
     * and its previous state remembered so hideSettingsDialog and onSettingsDialogDismissed can
     * expand it again. The frame is raised above the popup, and the slim sidebar is hidden when
     * the folder came from it.
     */
    private void showSettingsDialog() {
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        Fragment previousDialog = getSupportFragmentManager().findFragmentByTag("tags_folder_settings_dialog");
        if (previousDialog != null) {
            beginTransaction.remove(previousDialog);
        }
        beginTransaction.addToBackStack(null);
        resetSettings();
        this.settingsDialog = FolderSettingsDialog.newInstance(this);
        this.settingsDialog.setShowsDialog(false);
        beginTransaction.replace(R.id.frame_settings, this.settingsDialog, "tags_folder_settings_dialog");
        beginTransaction.commit();
        this.settingsOpen = true;
        this.settingsWasExpanded = this.bottomSheet.isOpen();
        if (this.settingsWasExpanded) {
            this.bottomSheet.collapse();
        }
        findViewById(R.id.frame_settings).bringToFront();
        if (this.fromSidebar) {
            try {
                SidebarOverlayService.toggleSlimSidebar(false);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in showAppDetails", e);
            }
        }
    }

    /**
     * The three toolbar-frame helpers show, toggle or hide the frame and persist the new state for
     * this folder through setShowToolbar.
     */
    private void showToolbarFrame() {
        this.folderSettings.showToolbar = true;
        findViewById(R.id.toolbarFolderFrame).setVisibility(View.VISIBLE);
        this.folderSettings.setShowToolbar(this, this.folderSettings.showToolbar, folderId);
    }

    /**
     * Returns -1 when the intent cannot be mapped to a folder as a legacy shortcut, which sends
     * initFolderFragment on to its tag and live-folder checks.
     */
    private int getFolderIdFromIntent(Intent intent) {
        Folders legacyToFolder = ShortcutIntent.legacyToFolder(this, intent, false);
        if (legacyToFolder != null) {
            return legacyToFolder.getId();
        }
        return -1;
    }

    /**
     * Width is clamped into [minWidth, maxWidth] and height into [minHeight, maxHeight]; if a min
     * exceeds its max, the max wins. The left margin is then kept between boundsRect.left and
     * boundsRect.right minus the clamped width. The top margin gets only an upper bound. Example:
     * maxWidth 1000, minWidth 500, bounds 0..1000, width 1200, left 200 gives width 1000 and left
     * 0.
     */
    private void clampAndApplyLayout(RelativeLayout.LayoutParams layoutParams) {
        layoutParams.width = Math.min(this.maxWidth, Math.max(this.minWidth, layoutParams.width));
        layoutParams.height = Math.min(this.maxHeight, Math.max(this.minHeight, layoutParams.height));
        layoutParams.leftMargin = Math.min(Math.max(this.boundsRect.left, layoutParams.leftMargin), this.boundsRect.right - layoutParams.width);
        layoutParams.topMargin = Math.min(this.maxHeight - layoutParams.height, layoutParams.topMargin);
        findViewById(R.id.popupExtContainer).setLayoutParams(layoutParams);
        this.bottomFabsLayout.invalidate();
        this.bottomFabsLayout.requestLayout();
    }

    private void toggleToolbarFrame() {
        this.folderSettings.showToolbar = !this.folderSettings.showToolbar;
        findViewById(R.id.toolbarFolderFrame).setVisibility(this.folderSettings.showToolbar ? View.VISIBLE : View.GONE);
        this.folderSettings.setShowToolbar(this, this.folderSettings.showToolbar, folderId);
    }

    /**
     * Saved positions get the "_SB" suffix only when the folder was opened from the sidebar with a
     * viewport and the ignore-viewport preference is off. Sidebar placements are therefore stored
     * apart from normal ones, for example as <prefix>5_WIDTH_SB next to <prefix>5_WIDTH.
     */
    private String getPrefSuffix() {
        return (!this.fromSidebar || this.viewportRect == null || PrefsManager.slimSidebarFolderIgnoreViewport) ? "" : "_SB";
    }

    private void hideToolbarFrame() {
        this.folderSettings.showToolbar = false;
        findViewById(R.id.toolbarFolderFrame).setVisibility(View.GONE);
        this.folderSettings.setShowToolbar(this, this.folderSettings.showToolbar, folderId);
    }

    /**
     * Runs 600 ms after closeFolder starts the close animation. It clears animatingClose and goes
     * back through superBackPress, which skips the call once the activity is finishing. The second
     * call has its own catch, and errors from the first are logged.
     */
    private void finishSafely() {
        try {
            this.animatingClose = false;
            superBackPress();
            try {
                superBackPress();
            } catch (Exception e) {
            }
            Log.d(LogTags.TAG, String.format("FolderActivity.AnimateAndExit: SAFE_FINISH", new Object[0]));
        } catch (Exception e2) {
            Log.e(LogTags.TAG, "Error in run", e2);
        }
    }

    private void showFolderMenu(View view) {
        showPopupMenu(view, R.menu.folder_menu, true);
    }

    /**
     * Always consumes the touch so the gesture detector receives the whole sequence. Android
     * delivers later move and up events only to a listener that accepted the down, and flings and
     * taps need them.
     */
    private boolean onExternalTouch(View view, MotionEvent motionEvent) {
        this.gestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    /**
     * Passed as the callback to showTranslationNoticeIfNeeded so hints appear after the notice is
     * handled.
     */
    private void showHintsDelayed() {
        showOnboardingHints();
    }

    /**
     * Called 200 ms after the window gains focus so the item count shown by the delegate is
     * brought up to date.
     */
    private void onFragmentFocus() {
        if (this.folderFragment != null) {
            this.folderFragment.updateAppCount();
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Used as the finish action of the onboarding hint sequence; failures are ignored because the
     * sheet may not exist.
     */
    private void collapseBottomSheet() {
        try {
            this.bottomSheet.collapse();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the top-left alignment rules with CENTER_IN_PARENT and resets the margins before
     * applying the requested size. clampAndApplyLayout may still shrink the size or shift the left
     * margin to keep the popup inside the bounds.
     */
    private void positionToCenter(int width, int height) {
        Log.d(LogTags.TAG, String.format("FolderActivity.positionFolderToCenter: ", new Object[0]));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.popupExtContainer).getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.leftMargin = this.boundsRect.left;
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        layoutParams.height = height;
        layoutParams.width = width;
        clampAndApplyLayout(layoutParams);
    }

    /**
     * Stores the current top, left, width and height under per-folder keys, with the sidebar
     * suffix when it applies. The delegate then reloads its settings so it works with the new
     * size.
     */
    private void savePopupPosition() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.popupExtContainer).getLayoutParams();
        PrefsManager.saveInternalPref(this, FolderSettings.globalPrefix + this.folderFragment.currentFolder.getId() + "_POSITION_TOP" + getPrefSuffix(), Integer.valueOf(layoutParams.topMargin));
        PrefsManager.saveInternalPref(this, FolderSettings.globalPrefix + this.folderFragment.currentFolder.getId() + "_POSITION_LEFT" + getPrefSuffix(), Integer.valueOf(layoutParams.leftMargin));
        PrefsManager.saveInternalPref(this, FolderSettings.globalPrefix + this.folderFragment.currentFolder.getId() + "_WIDTH" + getPrefSuffix(), Integer.valueOf(layoutParams.width));
        PrefsManager.saveInternalPref(this, FolderSettings.globalPrefix + this.folderFragment.currentFolder.getId() + "_HEIGHT" + getPrefSuffix(), Integer.valueOf(layoutParams.height));
        this.folderFragment.reloadFolderSettings();
    }

    /**
     * One touch listener serves all four corner handles and tells them apart by view id. A move
     * takes effect only when it exceeds the 20-pixel slop on an axis, and only that axis's origin
     * is reset. Smaller drift on the other axis keeps building up. Example: down at (100,100),
     * move to (125,110): width changes by 25 and downX becomes 125, while downY stays 100.
     */
    private void setupResizeListeners() {

        View.OnTouchListener resizeListener = new View.OnTouchListener() {
            final int touchSlop = 20;
            float downX = 0;
            float downY = 0;

            // Centered popups shift both margins by half the drag, so the width changes by half.
            // Otherwise the left edge follows the drag but stops at boundsRect.left, and the width
            // grows by the distance the edge moved left, with a floor of minWidth. Example: left
            // 100, width 600, delta -40 gives left 60, width 640. If the width hits its floor and
            // stays unchanged, the old margin is restored so the right edge does not slide.
            protected void resizeLeft(int deltaX, RelativeLayout.LayoutParams layoutParams) {
                int oldLeftMargin = layoutParams.leftMargin;
                int oldWidth = layoutParams.width;
                if (folderSettings.centerOnScreen) {
                    layoutParams.leftMargin = Math.round(oldLeftMargin + deltaX / 2f);
                    layoutParams.rightMargin = Math.round(layoutParams.rightMargin + deltaX / 2f);
                } else {
                    layoutParams.leftMargin = Math.max(boundsRect.left, (oldLeftMargin + deltaX));
                }
                layoutParams.width = Math.max(minWidth, layoutParams.width + oldLeftMargin - layoutParams.leftMargin);
                Log.d(LogTags.TAG, String.format("FolderActivity.onTouch: ol=%d, ow=%d, l=%d, w=%d",
                        oldLeftMargin, oldWidth, layoutParams.leftMargin, layoutParams.width));
                if (layoutParams.width == oldWidth) {
                    layoutParams.leftMargin = oldLeftMargin;
                }
            }

            // Centered popups grow in height by the upward drag, capped at maxHeight, with the
            // minimum left to clampAndApplyLayout. Otherwise the top margin stays within [0,
            // maxHeight - minHeight], the height absorbs the margin change with a floor of
            // minHeight, and the margin is restored when the height is already at that floor.
            protected void resizeTop(int deltaY, RelativeLayout.LayoutParams layoutParams) {
                int oldTopMargin = layoutParams.topMargin;
                int oldHeight = layoutParams.height;
                if (folderSettings.centerOnScreen) {
                    layoutParams.height = Math.min(maxHeight, (layoutParams.height - deltaY));
                } else {
                    layoutParams.topMargin = Math.min(maxHeight - minHeight, Math.max(0, (oldTopMargin + deltaY)));
                    layoutParams.height = Math.max(minHeight, layoutParams.height + oldTopMargin - layoutParams.topMargin);
                    if (layoutParams.height == oldHeight) {
                        layoutParams.topMargin = oldTopMargin;
                    }
                }
            }

            // Returns true for every event so a handle keeps receiving the moves of its gesture.
            // Sizes are not saved on finger lift; they are saved when resize mode ends through
            // setToolbarState(false).
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int moveY = Math.round(event.getRawY() - downY);
                    int moveX = Math.round(event.getRawX() - downX);
                    if (Math.abs(moveX) > touchSlop || Math.abs(moveY) > touchSlop) {
                        boolean moveOnY = false;
                        boolean moveOnX = false;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.popupExtContainer).getLayoutParams();
                        if (Math.abs(moveY) > touchSlop) {
                            downY = event.getRawY();
                            moveOnY = true;
                        }
                        if (Math.abs(moveX) > touchSlop) {
                            downX = event.getRawX();
                            moveOnX = true;
                        }
                        switch (view.getId()) {
                            case R.id.imgResizeTL:
                                if (moveOnX) {
                                    resizeLeft(moveX, layoutParams);
                                }
                                if (moveOnY) {
                                    resizeTop(moveY, layoutParams);
                                }
                                break;
                            case R.id.imgResizeTR:
                                if (moveOnX) {
                                    if (folderSettings.centerOnScreen) {
                                        layoutParams.width = Math.min(maxWidth, layoutParams.width + moveX);
                                    } else {
                                        // The right-edge cap is the space from the popup's current
                                        // left (insetLeft) to the bounds' right edge, so the popup
                                        // cannot grow past the bounds.
                                        layoutParams.width = Math.max(minWidth, Math.min(boundsRect.right - insetLeft, layoutParams.width + moveX));
                                    }
                                }
                                if (moveOnY) {
                                    resizeTop(moveY, layoutParams);
                                }
                                break;
                            case R.id.imgResizeBL:
                                if (moveOnX) {
                                    resizeLeft(moveX, layoutParams);
                                }
                                if (moveOnY) {
                                    // Height is capped at the room below the popup's current top,
                                    // maxHeight minus insetTop.
                                    layoutParams.height = Math.max(minHeight, Math.min(maxHeight - insetTop, layoutParams.height + moveY));
                                }
                                break;
                            case R.id.imgResizeBR:
                                if (moveOnX) {
                                    layoutParams.width = Math.max(minWidth, Math.min(boundsRect.right - insetLeft, layoutParams.width + moveX));
                                }
                                if (moveOnY) {
                                    layoutParams.height = Math.max(minHeight, Math.min(maxHeight - insetTop, layoutParams.height + moveY));
                                }
                                break;
                            default:
                                break;
                        }
                        clampAndApplyLayout(layoutParams);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    JustInstalledApplication.trackPageView("/FolderZoomChanged");
                }
                return true;
            }
        };
        resizeTopLeft.setOnTouchListener(resizeListener);
        resizeTopRight.setOnTouchListener(resizeListener);
        resizeBottomLeft.setOnTouchListener(resizeListener);
        resizeBottomRight.setOnTouchListener(resizeListener);
        exitResizeText.setOnClickListener(this);


        // Moves the popup by dragging the toolbar while dragMode is on. Each move applies the
        // delta since the previous event and then resets the origin, so movement builds up step by
        // step.
        View.OnTouchListener moveListener = new View.OnTouchListener() {
            private Float downX = null;
            private Float downY = null;
            protected Integer deltaX = null;
            protected Integer deltaY = null;

            // The top margin is kept in [0, maxHeight - popupHeight] and the left margin in
            // [boundsRect.left, boundsRect.left + maxWidth - popupWidth]. Example: bounds left 0,
            // maxWidth 1080 and popup width 800 allow a left margin of 0 to 280.
            protected void moveFolder() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.popupExtContainer).getLayoutParams();
                if (deltaX != null && deltaY != null) {
                    layoutParams.topMargin = Math.min(maxHeight - popupHeight, Math.max(0, layoutParams.topMargin + deltaY));
                    layoutParams.leftMargin = Math.min(boundsRect.left + (maxWidth - popupWidth), Math.max(boundsRect.left, layoutParams.leftMargin + deltaX));
                    Log.v(LogTags.TAG, String.format("FolderActivity.moveFolder: %d %d", layoutParams.topMargin, layoutParams.leftMargin));
                }
                findViewById(R.id.popupExtContainer).setLayoutParams(layoutParams);

            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Outside drag mode it returns false, leaving the toolbar's own handling alone,
                // including the long press that switches drag mode on.
                if (!dragMode) {
                    return false;
                }
                int eventAction = event.getAction();
                // The origin is also taken when none is set, which happens when the long press
                // turns drag mode on partway through a gesture whose down event was not captured.
                if (eventAction == MotionEvent.ACTION_DOWN || downX == null || downY == null) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    findViewById(R.id.toolbarFolderTop).setBackgroundColor(Color.LTGRAY);
                }
                if (eventAction == MotionEvent.ACTION_MOVE) {
                    deltaX = (int) (event.getRawX() - downX);
                    deltaY = (int) (event.getRawY() - downY);
                    moveFolder();
                    downX = event.getRawX();
                    downY = event.getRawY();
                }
                // The drag ends on finger lift unless resize mode is still on. The toolbar colour
                // is restored and the new position is saved right away.
                if (eventAction == MotionEvent.ACTION_UP) {
                    if (!toolbarVisible) {
                        dragMode = false;
                    }
                    findViewById(R.id.toolbarFolderTop).setBackgroundColor(folderSettings.titleBarColor);
                    downX = null;
                    downY = null;
                    deltaX = 0;
                    deltaY = 0;
                    savePopupPosition();
                }
                return true;
            }
        };
        toolbar.setOnTouchListener(moveListener);

    }

    /**
     * Sets the shared launch-in-progress flag and opens the main activity in its own task, passing
     * this folder's theme attributes and asking it to show the APK repository.
     */
    private void openMainActivity() {
        AppSettings.launchInProgress = true;
        Intent intent = new Intent(this, JinaMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("THEME_ATTRS", themeAttributes2);
        intent.putExtra("SHOW_APK_REPOSITORY", true);
        startActivity(intent);
    }

    /**
     * Shown each time resize mode ends. Confirming stores this folder's width and height as the
     * ##DEFAULT## size on a background task and then clears stored per-folder preferences through
     * clearFolderPrefs. Button colours are set after show() because AlertDialog buttons are
     * created only when the dialog is shown; failures are logged.
     */
    private void confirmApplyZoomToAll() {
        int colorToApply = AppDbUtils.getContrastTextColor(themeAttributes2.defaultBackgroundSolid);
        AlertDialog showConfirmApplyZoomDialog = new AlertDialog.Builder(this).setMessage(R.string.apply_zoom_to_all_folders).create();
        showConfirmApplyZoomDialog.setCanceledOnTouchOutside(false);
        showConfirmApplyZoomDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            PrefsManager.saveInternalPref(FolderActivity.this, FolderSettings.globalPrefix + "##DEFAULT##_WIDTH", folderFragment.folderSettings.width);
                            PrefsManager.saveInternalPref(FolderActivity.this, FolderSettings.globalPrefix + "##DEFAULT##_HEIGHT", folderFragment.folderSettings.height);
                            FolderSettings.clearFolderPrefs(FolderActivity.this, false, false, false, false, true);
                            return null;
                        }
                    }.execute();
                    dialog.dismiss();
                }
            });
        showConfirmApplyZoomDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), FolderActivity::dismissDialog);
        showConfirmApplyZoomDialog.show();
        try {
            showConfirmApplyZoomDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorToApply);
            showConfirmApplyZoomDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorToApply);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showConfirmUninstallDialog", e);
        }
    }

    private void openChangelogActivity() {
        AppSettings.launchInProgress = true;
        Intent intent = new Intent(this, JinaMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("THEME_ATTRS", themeAttributes2);
        intent.putExtra("SHOW_CHANGELOG", true);
        startActivity(intent);
    }


    /**
     * Collects installed-app records for the folder's app items in name order, skipping non-app
     * items and apps without an original id, then opens the icon pack chooser for them.
     */
    protected void applyIconPack2() {
        JustInstalledApplication.trackPageView("/Folder.ApplyIconPack");
        ArrayList<InstalledAppInfo> appInfos = new ArrayList<>();
        for (FolderItems folderItems : DatabaseHelper.getFolderItems(this, this.folderFragment.getFolder(), false, SearchFilters.SortOrder.NAME)) {
            if (folderItems.isApp() && folderItems.getOrigId() != null) {
                appInfos.add(DatabaseHelper.getInstalledAppInfo(this, folderItems.getOrigId()));
            }
        }
        AppDbUtils.showIconPackChooser(this, themeAttributes2, appInfos, false);

    }

    /**
     * Applies the popup layout without clamping; callers in full-screen and full-width mode
     * compute the bounds themselves.
     */
    protected void applyPopupLayout(RelativeLayout.LayoutParams layoutParams) {
        findViewById(R.id.popupExtContainer).setLayoutParams(layoutParams);
        findViewById(R.id.popupExtContainer).invalidate();
        popupContainer.requestLayout();

    }

    /**
     * Inflates the menu, adds plugin entries, tints icons according to whether the title bar
     * colour is light, and runs onPrepareOptionsMenu so the full-screen, resize, changelog and APK
     * items match the current state. popupMenuOpen lets onBackPressed dismiss this menu before
     * doing anything else; both item clicks and dismissal clear it.
     */
    public void showPopupMenu(View view, int menuId, boolean z) {
        MenuBuilder menu = new MenuBuilder(this);
        new MenuInflater(this).inflate(menuId, menu);
        populatePluginMenu(menu);
        if (AppDbUtils.isLightColor(this.folderSettings.titleBarColor)) {
            MenuIconTinter.tintMenuWithFlag(menu, 0xBBFFFFFF, true);
        } else {
            MenuIconTinter.tintMenuWithFlag(menu, 0xBB000000, true);
        }

        onPrepareOptionsMenu(menu);
        PowerMenu.Builder menuBuilder = new PowerMenu.Builder(this, view);
        menuBuilder.setMenu(menu).setAnimated(false).setOnItemClickListener(new OnMenuItemClickListener() {
            @Override
            public void onItemClick(View itemView, int itemId) {
                FolderActivity.this.popupMenuOpen = false;
                FolderActivity.this.onMenuItemAction(itemId);
            }
        }).setOnDismissListener(new PowerMenu.OnDismissListener() {
            @Override
            public void call() {
                FolderActivity.this.popupMenuOpen = false;
            }
        }).setAnimation(new MenuAnimator());
        menuBuilder.setBackgroundColor(this.folderSettings.titleBarColor).setTextColor(AppDbUtils.getContrastTextColor(this.folderSettings.titleBarColor));
        popupMenu = menuBuilder.build();
        popupMenu.show();
        this.popupMenuOpen = true;
    }

    /**
     * When opened from the sidebar, the sidebar is hidden once the delegate finishes an action.
     */
    @Override
    public void onActionDone() {
        if (this.fromSidebar) {
            SidebarOverlayService.toggleSlimSidebar(false);
        }
    }

    @Override
    protected int getTextColor() {
        return ContextCompat.getColor(this, R.color.Transparent);
    }

    /**
     * Reloads settings without a theme override and reapplies all folder styling through
     * applyThemeAttributes.
     */
    public FolderSettings resetFolderSettings() {
        this.applyThemeAttributes(null);
        return this.folderSettings;
    }

    public void hideStatusBar() {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showStatusBar() {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void showToolbarFrameOnly() {
        findViewById(R.id.toolbarFolderFrame).setVisibility(View.VISIBLE);
    }

    /**
     * Reloads settings through the delegate and paints the title bar, floating toolbar and toolbar
     * icons. Title and menu icon use the contrasting text colour, and the view-as icon a faded
     * variant. The rounded-frame branch then draws the background, frame and padding, or falls
     * back to a plain colour. Finally the background image, delegate theme, custom text colour and
     * the bottom toggle's visibility are applied.
     */
    public void applyThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes) {
        this.folderSettings = this.folderFragment.loadSettingsWithTheme(themeAttributes);
        findViewById(R.id.toolbarFolderFrame).setBackgroundColor(this.folderSettings.titleBarColor);
        findViewById(R.id.floatingToolbar).setBackgroundColor(this.folderSettings.titleBarColor);
        this.toolbar.setBackgroundColor(this.folderSettings.titleBarColor);
        try {
            int contrastTextColor = AppDbUtils.getContrastTextColor(this.folderSettings.titleBarColor);
            int withAlpha = AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(this.folderSettings.titleBarColor), 8.0d);
            if (this.toolbar.findViewById(R.id.action_bar_title) != null && (this.toolbar.findViewById(R.id.action_bar_title) instanceof TextView)) {
                ((TextView) this.toolbar.findViewById(R.id.action_bar_title)).setTextColor(contrastTextColor);
            }
            ((AppCompatImageView) this.toolbar.findViewById(R.id.imgToolbarMenu)).setColorFilter(contrastTextColor);
            ((AppCompatImageView) this.toolbar.findViewById(R.id.imgToolbarViewAs)).setColorFilter(withAlpha);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in applyPrefs", e);
        }
        // A rounded frame with zero thickness is given thickness 1 so it takes the drawable branch
        // that can draw rounded corners.
        if (this.folderSettings.frameRounded && this.folderSettings.frameThickness == 0) {
            this.folderSettings.frameThickness = 1;
        }
        if (this.folderSettings.frameThickness != 0) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            if (!this.folderSettings.useBkg) {
                gradientDrawable.setColor(AppDbUtils.withAlpha(AppDbUtils.stripAlpha(this.folderSettings.backgroundColor), this.folderSettings.alpha));
            } else {
                gradientDrawable.setAlpha(this.folderSettings.alphaImage);
            }
            int cornerRadius = this.folderSettings.frameRounded ? this.folderSettings.cornersSize : 1;
            gradientDrawable.setCornerRadius((float) cornerRadius);
            gradientDrawable.setStroke(this.folderSettings.frameThickness, this.folderSettings.frameColor);
            // The sum is an int, so the division truncates before Math.round sees it. For example,
            // corners 24 and thickness 3 give padding 13 on every side.
            int round = Math.round((cornerRadius + this.folderSettings.frameThickness) / 2);
            this.popupContainer.setPadding(round, round, round, round);
            this.popupContainer.setBackgroundDrawable(gradientDrawable);
        } else {
            this.popupContainer.setPadding(0, 0, 0, 0);
            if (!this.folderSettings.useBkg) {
                this.popupContainer.setBackgroundColor(AppDbUtils.stripAlpha(this.folderSettings.backgroundColor));
                this.popupContainer.getBackground().setAlpha(this.folderSettings.alpha);
            }
            findViewById(R.id.popupContainerInner).setBackgroundResource(0);
        }
        if (this.folderSettings.useBkg && !AppUtils.isNullOrEmpty(this.folderSettings.bkgImageUri)) {
            try {
                loadImageIntoView(findViewById(R.id.popupContainerInner), Uri.parse(this.folderSettings.bkgImageUri), this.folderSettings.alphaImage);
            } catch (Exception e2) {
                Log.e(LogTags.TAG, "Error in onResume", e2);
            }
        }
        this.themeAttributes2 = this.folderFragment.applyTheme();
        FolderDelegate delegate = this.folderFragment;
        // A null custom colour tells the delegate to use its default text colour.
        Integer customTextColor = this.folderSettings.useCustomTextColor ? Integer.valueOf(this.folderSettings.customTextColor) : null;
        delegate.setSelectedId(customTextColor);
        this.folderFragment.refreshAdapter();
        this.fabShowToggle.setVisibility(PrefsManager.foldersHideFabsToggle ? View.GONE : View.VISIBLE);
        applyToolbarColorPrefs(false);
    }

    /**
     * Chooses the floating-button alpha from the accent's lightness and the high-visibility
     * preference: 0.97 or 0.35 with a light accent, 0.6 or 0.35 otherwise. The layout is redrawn
     * only when the flag is true.
     */
    public void applyToolbarColorPrefs(boolean z) {
        float f = 0.35f;
        if (this.themeAttributes2.hasLightAccent()) {
            fabsAlpha = PrefsManager.foldersBottombarHighVisible ? 0.97f : f;
        } else {
            fabsAlpha = PrefsManager.foldersBottombarHighVisible ? 0.6f : f;
        }
        if (z) {
            try {
                this.bottomFabsLayout.invalidate();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in applyToolbarColorPrefs", e);
            }
        }
    }

    /**
     * Builds one sequence of up to three tap-target hints: toolbar, floating-button toggle, and
     * flatten-folder. Each hint is marked used as soon as it is added, so it appears once. The
     * flatten hint needs its button and a folder with nested folders. If any hint was added the
     * sequence starts, the bottom sheet is expanded so the button targets are on screen, and it
     * collapses when the sequence finishes.
     */
    public void showOnboardingHints() {
        // Returns with no hints in exactly one case: the toolbar hint was seen while neither of
        // the other two has been.
        if (UsageCounter.isUsed(this, "FOLDERS_TOOLBAR_HINT") && !UsageCounter.isUsed(this, "FOLDERS_FAB_HINT")
                && !UsageCounter.isUsed(this, "FOLDERS_FLATTEN_HINT")) {
            return;
        }
        boolean hintAdded = false;
        int iAccentAlpha = getResources().getColor(R.color.LighterGray3);
        TapTargetSequence targetSequence = new TapTargetSequence();
        if (!UsageCounter.isUsed(this, "FOLDERS_TOOLBAR_HINT")) {
            TapTarget target = (new TapTarget.Builder(this))
                    .targetView(findViewById(R.id.action_bar_title))
                    .titleTypeface(Typeface.DEFAULT_BOLD)
                    .descriptionTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                    .titleTextColor(Color.BLACK)
                    .descriptionTextColor(Color.BLACK)
                    .description(R.string.move_folder_hint)
                    .targetCircleColor(iAccentAlpha)
                    .outerCircleColor(getResources().getColor(R.color.transp_grey))
                    .cancelable(true)
                    .tintTarget(true)
                    .build();
            try {
                targetSequence.addTarget(target);
                UsageCounter.markUsed(this, "FOLDERS_FIRST_HINT");
                UsageCounter.markUsed(this, "FOLDERS_TOOLBAR_HINT");
                hintAdded = true;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in showWelcome", e);
            }
        }

        if (!UsageCounter.isUsed(this, "FOLDERS_FAB_HINT")) {
            TapTarget target = (new TapTarget.Builder(this))
                    .targetView(findViewById(R.id.imgShowFabs))
                    .titleTextColor(Color.BLACK)
                    .descriptionTextColor(Color.BLACK)
                    .titleTypeface(Typeface.DEFAULT_BOLD)
                    .descriptionTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                    .title(R.string.floating_button)
                    .description(R.string.floating_button_descr_folder)
                    .targetCircleColor(iAccentAlpha)
                    .outerCircleColor(getResources().getColor(R.color.transp_grey))
                    .cancelable(true)
                    .tintTarget(true)
                    .build();
            try {
                targetSequence.addTarget(target);
                UsageCounter.markUsed(this, "FOLDERS_FAB_HINT");
                hintAdded = true;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in showWelcome", e);
            }
        }

        if (!UsageCounter.isUsed(this, "FOLDERS_FLATTEN_HINT")
            && findViewById(R.id.fab_flatten_folder) != null
            && (folderFragment != null && folderFragment.currentFolder != null && folderFragment.currentFolder.hasNestedFolders())) {
            TapTarget target = (new TapTarget.Builder(this))
                    .targetView(findViewById(R.id.fab_flatten_folder))
                    .icon(R.drawable.ic_layers_white_36dp)
                    .iconTint(Color.WHITE)
                    .titleTextColor(Color.BLACK)
                    .descriptionTextColor(Color.BLACK)
                    .titleTypeface(Typeface.DEFAULT_BOLD)
                    .descriptionTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                    .title(R.string.expand_subfolders)
                    .description(R.string.expand_subfolders_descr)
                    .targetCircleColor(iAccentAlpha)
                    .outerCircleColor(getResources().getColor(R.color.transp_grey))
                    .cancelable(true)
                    .tintTarget(true)
                    .build();
            try {
                targetSequence.addTarget(target);
                UsageCounter.markUsed(this, "FOLDERS_FLATTEN_HINT");
                hintAdded = true;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in showWelcome", e);
            }
        }
        if (hintAdded) {
            targetSequence.start();
            try {
                bottomSheet.expand();
            } catch (Exception e) {
            }
            targetSequence.setOnFinish(() -> collapseBottomSheet());
        }
    }

    /**
     * Stretches the popup across the given rect horizontally and to the full container height,
     * with the right margin measured from maxWidth and all padding removed.
     */
    protected void positionFullWidth(Rect rect) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.popupExtContainer).getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        layoutParams.leftMargin = rect.left;
        layoutParams.rightMargin = this.maxWidth - rect.right;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.width = rect.width();
        layoutParams.height = maxHeight;
        findViewById(R.id.popupExtContainer).setPadding(0, 0, 0, 0);
        applyPopupLayout(layoutParams);
    }

    /**
     * Calls the base back handler only while the activity is not already finishing; errors are
     * logged.
     */
    protected void superBackPress() {
        try {
            if (!isFinishing()) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in superBack", e);
        }
    }

    /**
     * Saves the current size as the zoom for all folders, passing whether the folder is in icon
     * view. It then reloads settings with the default theme, restyles, refreshes and confirms with
     * a toast.
     */
    public FolderSettings getCurrentSettings() {
        FolderSettings.saveZoomForAllFolders(this, this.folderSettings.viewAs == PrefsManager.ViewMode.ICONS, this.folderSettings);
        this.folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(this, this.folderId);
        resetFolderSettings();
        refreshFolder();
        Toast.makeText(this, R.string.action_done, Toast.LENGTH_SHORT).show();
        return this.folderSettings;
    }

    protected void toggleFullScreen() {
        setFullScreen(!this.fullScreen);
    }

    /**
     * Opens the helper dialog at 0.9 scale with the current folder settings and theme.
     */
    @Override
    public void openSystemSettings() {
        this.welcomeTour = new HelperDialog(this, this.folderSettings, null);
        int[] location = new int[2];
        this.toolbar.getLocationInWindow(location);
        this.welcomeTour.showAsDialog(this, this.themeAttributes2, 0.8999999761581421);
    }

    public void setToolbarVisible(boolean visible) {
        if (visible) {
            showToolbarFrame();
        } else {
            hideToolbarFrame();
        }
    }

    /**
     * Returns null for centered folders even when the launcher supplied bounds, so the open
     * animation falls back to a window transition.
     */
    protected Rect getSourceBounds2() {
        if (getIntent() != null && getIntent().getSourceBounds() != null
                && this.folderSettings != null && !this.folderSettings.centerOnScreen) {
            return getIntent().getSourceBounds();
        }
        return null;
    }

    /**
     * Entering full screen saves a copy of the current layout and fills the bounds width and the
     * full container height. Leaving restores the saved margins and size. With nothing saved it
     * calls positionFolder instead. When full screen is a stored per-folder preference and the
     * requested state differs from the stored one, the result is saved as NF2_<id>_FULLSCREEN.
     */
    protected void setFullScreen(final boolean enable) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.popupExtContainer).getLayoutParams();
        if (enable) {
            this.fullScreen = true;
            this.savedLayoutParams = new RelativeLayout.LayoutParams(layoutParams);
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.leftMargin = this.boundsRect.left;
            layoutParams.rightMargin = this.maxWidth - this.boundsRect.right;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.width = this.boundsRect.width();
            layoutParams.height = this.maxHeight;
        } else if (this.savedLayoutParams != null) {
            layoutParams.topMargin = this.savedLayoutParams.topMargin;
            layoutParams.bottomMargin = this.savedLayoutParams.bottomMargin;
            layoutParams.leftMargin = this.savedLayoutParams.leftMargin;
            layoutParams.rightMargin = this.savedLayoutParams.rightMargin;
            layoutParams.width = this.savedLayoutParams.width;
            layoutParams.height = this.savedLayoutParams.height;
            try {
                for (int rule : this.savedLayoutParams.getRules()) {
                    layoutParams.addRule(rule);
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in toggleFullScreen", e);
            }
            this.fullScreen = false;
        } else {
            positionFolder();
            this.fullScreen = false;
        }
        if (enable != this.folderSettings.fullscreen && PrefsManager.foldersPrefFullscreen) {
            this.folderSettings.fullscreen = this.fullScreen;
            PrefsManager.saveInternalPref(this, "NF2_" + this.folderFragment.currentFolder.getId() + "_FULLSCREEN", Boolean.valueOf(this.fullScreen));
        }
        applyPopupLayout(layoutParams);

    }

    /**
     * The folder id is taken, in order, from FOLDER_ID, a legacy shortcut intent, a tag_id that
     * creates a runtime tag folder under the root, or a live type whose folder is then created; if
     * none gives an id of 0 or more the activity closes and null is returned.
     */
    protected FolderDelegate initFolderFragment(Bundle savedInstanceState, boolean initActivity) {
        // Records the current search filters before the folder is resolved.
        SearchFilters.currentSnapshot();
        this.folderId = getIntent().getIntExtra("FOLDER_ID", -1);
        if (this.folderId == -1) {
            this.folderId = getFolderIdFromIntent(getIntent());
            if (this.folderId < 0) {
                try {
                    if (getIntent().hasExtra("tag_id")) {
                        Folders rtFolder = DatabaseHelper.findTagFolderRT(this, getIntent().getIntExtra("tag_id", -1), true);
                        if (rtFolder != null) {
                            this.folderId = rtFolder.getId();
                            DatabaseHelper.createFolderItem(this, new FolderItems(Folders.getRoot(this), rtFolder));
                        }
                    } else {
                        // A live folder that was never made is created under the root.
                        Folders.FOLDER_TYPE liveType = Folders.FOLDER_TYPE.decode(getIntent().getIntExtra("type", -1));
                        if (liveType.isLiveFolder() && !liveType.isTag()) {
                            this.folderId = DatabaseHelper.findLiveFolderRte(this, liveType, true, Folders.getRoot(this).getId()).getId();
                        }
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in decodeIntentParams", e);
                }
            }
        }
        // The toast uses the static instance as its context, which onCreate has already set.
        if (this.folderId < 0) {
            Toast.makeText(instance, R.string.corrupted_folder, Toast.LENGTH_LONG).show();
            // On first creation super.onCreate must run before closing even on failure, since an
            // Activity cannot finish without it.
            if (initActivity) {
                super.onCreate(savedInstanceState);
            }
            closeFolder(true);
            return null;
        }
        currentFolderId = this.folderId;
        // Settings are loaded and the theme overridden before super.onCreate on first creation.
        this.folderSettings = FolderSettings.loadFolderSettings(this, themeAttributes2, this.folderId);
        overrideTheme();
        if (initActivity) {
            super.onCreate(savedInstanceState);
        }
        setupAppBar();
        this.folderFragment = new FolderDelegate(this, this.folderId, true, this.themeAttributes2, null);
        if (getIntent().hasExtra("PARENT_RECT")) {
            this.parentRect = Rect.unflattenFromString(getIntent().getStringExtra("PARENT_RECT"));
        } else {
            this.parentRect = new Rect(0, 0, 0, 0);
        }
        // A non-nested folder broadcasts close-all with its own id, so other open folders close
        // while closeAllReceiver keeps this one open.
        if (!getIntent().getBooleanExtra("NESTED_FOLDER", false)) {
            Intent intent = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
            intent.putExtra("THATSME", this.folderId);
            LocalBroadcastManager.getInstance(this.app2).sendBroadcast(intent);
        }
        // Sidebar mode needs both FROM_SIDEBAR and VIEWPORT. It makes the delegate close after
        // launching an item, switches it to nested mode and takes the result receiver that onStop
        // reports to.
        if (getIntent().getBooleanExtra("FROM_SIDEBAR", false) && getIntent().hasExtra("VIEWPORT")) {
            this.fromSidebar = true;
            this.viewportRect = Rect.unflattenFromString(getIntent().getStringExtra("VIEWPORT"));
            this.folderFragment.setCloseAfterLaunch(true);
            this.folderFragment.setNestedMode(true);
            if (getIntent().hasExtra(JinaResultReceiver.RECEIVER_TAG))
                this.resultReceiver = (ResultReceiver) getIntent().getParcelableExtra(JinaResultReceiver.RECEIVER_TAG);
        } else {
            this.fromSidebar = false;
        }
        return this.folderFragment;
    }

    /**
     * Turns resize mode on or off. Drag mode follows the mode only for non-centered folders.
     * Handles and the exit label show in resize mode, while the main buttons hide. Leaving resize
     * mode lets the delegate restore its nested-folder buttons, saves the new position and size,
     * and asks whether to apply that size to all folders.
     */
    protected void setToolbarState(boolean showToolbar) {
        this.toolbarVisible = showToolbar;
        if (!this.folderSettings.centerOnScreen) {
            this.dragMode = showToolbar;
        }
        this.resizeTopLeft.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        this.resizeTopRight.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        this.resizeBottomLeft.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        this.resizeBottomRight.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        this.fabMain.setVisibility(showToolbar ? View.GONE : View.VISIBLE);
        this.addItemFab.setVisibility(showToolbar ? View.GONE : View.VISIBLE);
        this.fabShowToggle.setVisibility(showToolbar ? View.GONE : View.VISIBLE);
        if (showToolbar) {
            this.extraFab.setVisibility(View.GONE);
            this.searchFab.setVisibility(View.GONE);
        } else {
            this.folderFragment.updateNestedFolderState();
        }
        this.exitResizeText.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        if (!showToolbar) {
            savePopupPosition();
            confirmApplyZoomToAll();
        }
    }

    /**
     * Does nothing unless the in-activity settings fragment is open. The bottom sheet is expanded
     * again if it was expanded when settings opened, and dismissal allows state loss so it can run
     * after state is saved.
     */
    protected void hideSettingsDialog() {
        if (this.settingsOpen && this.settingsDialog != null) {
            this.settingsOpen = false;
            if (this.settingsWasExpanded) {
                this.bottomSheet.expand();
            }
            try {
                this.settingsDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in forceHideSettings", e);
            }
        }
    }

    public void refreshFolder() {
        this.folderFragment.refreshFolder();
    }

    /**
     * Unlike refreshFolder, this tolerates a missing delegate.
     */
    public void refreshFragment() {
        if (this.folderFragment != null) {
            this.folderFragment.refreshFolder();
        }
    }

    public void reloadFolderItems() {
        this.folderFragment.refreshAppList(true);
    }

    @Override
    protected void applyActivityStyle() {
    }

    public FolderSettings getFolderSettings() {
        return this.folderSettings;
    }

    /**
     * The flag is inverted before it is passed on. onCreate passes false, so initFolderFragment
     * calls super.onCreate, while onNewIntent passes true so the base onCreate is not run again.
     * Returns false when no folder could be resolved. The activity is then already closing and the
     * rest of setup is skipped.
     */
    protected boolean initActivity(Bundle savedInstanceState, boolean initFragment) {
        Log.d(LogTags.TAG, String.format("FolderActivity.initActivity: START", new Object[0]));
        this.viewportRect = null;
        AppBarBuilder appBarBuilder = new AppBarBuilder(this);
        appBarBuilder.setStatusTintEnabled(true);
        appBarBuilder.setNavigationTintEnabled(true);
        appBarBuilder.setTintColor(Color.parseColor("#20000000"));
        appBarBuilder.setTintAlpha(150.0f);
        try {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.Transparent));
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in initActivity", e);
        }
        this.app2 = (JustInstalledApplication) getApplication();

        this.folderFragment = this.initFolderFragment(savedInstanceState, !initFragment);
        if (this.folderFragment == null) {
            return false;
        }

        // The delegate inflates the whole activity layout, and the overridden findViewById
        // searches this view first.
        this.contentView = this.folderFragment.createViewWithLayout(R.layout.activity_folder, LayoutInflater.from(this), null);
        this.fabShowToggle = (ImageView) this.contentView.findViewById(R.id.imgShowFabs);
        // A tap on the toggle opens or closes the bottom sheet, and a long press shows or hides
        // the toolbar frame.
        fabShowToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.toggle();
            }
        });
        fabShowToggle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleToolbarFrame();
                return true;
            }
        });
        this.addItemFab = this.folderFragment.getAddFab();
        this.searchFab = this.folderFragment.getCancelSearchFab();
        this.fabMain = (FloatingActionButton) this.folderFragment.getAddItemButton();
        this.extraFab = this.folderFragment.getFlattenFolderFab();

        setContentView(this.contentView);
        playOpenAnimation();
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        this.toolbar = (Toolbar) this.contentView.findViewById(R.id.toolbarFolderTop);
        this.toolbar.findViewById(R.id.imgToolbarMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderMenu(v);
            }
        });
        this.toolbar.setOnLongClickListener(this);


        this.folderFragment.attachToHost(this, null);
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so only the first layout sets the bounds and
                // positions the popup; later layouts keep the user's placement.
                FolderActivity.this.contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (FolderActivity.this.viewportRect != null) {
                    FolderActivity.this.maxWidth = FolderActivity.this.viewportRect.width();
                    FolderActivity.this.boundsRect = FolderActivity.this.viewportRect;
                } else {
                    FolderActivity.this.boundsRect = new Rect();
                    FolderActivity.this.contentView.findViewById(R.id.externalContainer).getGlobalVisibleRect(FolderActivity.this.boundsRect);
                    FolderActivity.this.maxWidth = Math.round(FolderActivity.this.contentView.findViewById(R.id.externalContainer).getMeasuredWidth());
                }
                FolderActivity.this.maxHeight = FolderActivity.this.contentView.findViewById(R.id.externalContainer).getMeasuredHeight();

                FolderActivity.this.minWidth = AppDbUtils.dpToPx(FolderActivity.this, 200);
                FolderActivity.this.minHeight = AppDbUtils.dpToPx(FolderActivity.this, 175);

                // positionFolder runs first, and the full-width or full-screen layout is then
                // applied over it.
                FolderActivity.this.positionFolder();
                if (FolderActivity.this.viewportRect != null && PrefsManager.slimSidebarFolderIgnoreViewport) {
                    FolderActivity.this.positionFullWidth(FolderActivity.this.viewportRect);
                } else if (PrefsManager.foldersPrefFullscreen || FolderActivity.this.fromSidebar) {
                    FolderActivity.this.setFullScreen(FolderActivity.this.folderSettings.fullscreen);
                }
                Log.d(LogTags.TAG, String.format("FolderActivity.onGlobalLayout: max(w,h) = (%d,%d) - min(w,h) = (%d,%d)",
                        FolderActivity.this.maxWidth, FolderActivity.this.maxHeight, FolderActivity.this.minWidth, FolderActivity.this.minHeight));
            }
        });


        this.popupContainer = (RelativeLayout) findViewById(R.id.popupContainer);
        this.bottomFabsLayout = (ViewGroup) findViewById(R.id.layBottomFabs);
        this.resizeTopLeft = (ImageView) this.contentView.findViewById(R.id.imgResizeTL);
        this.resizeTopRight = (ImageView) this.contentView.findViewById(R.id.imgResizeTR);
        this.resizeBottomLeft = (ImageView) this.contentView.findViewById(R.id.imgResizeBL);
        this.resizeBottomRight = (ImageView) this.contentView.findViewById(R.id.imgResizeBR);
        this.exitResizeText = (TextView) this.contentView.findViewById(R.id.txtExitResize);

        setupResizeListeners();

        // Flings up expand the bottom sheet and flings down collapse it. Left and right flings are
        // not handled.
        this.gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {

            // Angle in degrees (0..360) of the swipe from the first point to the second
            public double computeAngle(float x1, float y1, float x2, float y2) {
                double e = 180d;
                return ((Math.atan2(y1 - y2, x2 - x1) + Math.PI) * e / Math.PI + e) % 360;
            }

            public SwipeDirection toSwipeDirection(float x1, float y1, float x2, float y2) {
                double angle = computeAngle(x1, y1, x2, y2);
                return SwipeDirection.getDirection(angle);
            }

            public boolean handleSwipe(SwipeDirection direction) {
                switch (direction) {
                    case up:
                        if (!bottomSheet.isOpen()) {
                            bottomSheet.expand();
                            return true;
                        }
                        break;
                    case down:
                        if (bottomSheet.isOpen()) {
                            bottomSheet.collapse();
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2,
                                   float velocityX, float velocityY) {
                return handleSwipe(toSwipeDirection(event1.getX(), event1.getY(),
                        event2.getX(), event2.getY()));
            }

            // In resize mode a tap leaves resize mode. Otherwise a tap outside parentRect hides
            // settings or broadcasts close-all. Inside it hides settings, closes the filters if
            // the delegate has a refresh pending, or closes this folder.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (FolderActivity.this.toolbarVisible) {
                    FolderActivity.this.setToolbarState(false);
                } else {
                    if (!FolderActivity.this.parentRect.contains((int) e.getX(), (int) e.getY())) {
                        if (FolderActivity.this.settingsOpen) {
                            FolderActivity.this.hideSettingsDialog();
                        } else {
                            Intent intent = new Intent("MOBEE_CLOSE_ALL_FOLDERS");
                            LocalBroadcastManager.getInstance(FolderActivity.this.app2).sendBroadcast(intent);
                        }
                    } else if (FolderActivity.this.settingsOpen) {
                        FolderActivity.this.hideSettingsDialog();
                    } else if (FolderActivity.this.folderFragment.isPendingRefresh) {
                        FolderActivity.this.folderFragment.closeFilters();
                    } else {
                        FolderActivity.this.closeFolder(true);
                    }
                }
                return true;
            }
        });
        this.contentView.findViewById(R.id.externalContainer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onExternalTouch(v, event);
            }
        });

        // Feeds the popup's position and size to insetLeft, insetTop, popupWidth and popupHeight
        // after every layout.
        contentView.findViewById(R.id.popupExtContainer).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FolderActivity.this.insetLeft = left;
                FolderActivity.this.insetTop = top;
                FolderActivity.this.popupWidth = right - left;
                FolderActivity.this.popupHeight = bottom - top;

            }
        });
        // Styling is applied after the views above are looked up, because applyThemeAttributes
        // uses popupContainer and fabShowToggle.
        resetFolderSettings();
        class FabsSheetCallback implements BottomSheetController.Callbacks.SlideCallback, BottomSheetController.Callbacks.StateCallback {
            @Override
            public void onSlide(float f) {
                // Fades the buttons' background as the sheet slides; for example an offset of 75
                // gives alpha 0.5.
                FolderActivity.this.bottomFabsLayout.findViewById(R.id.layBottomFabsBkg).setAlpha(1.0f - (f / 150.0f));
            }

            @Override
            public void onStateChanged(int i) {
                // State 0 lifts the toggle by 48dp, shows the drop-down icon and applies fabsAlpha
                // to every button except the favourites-only one. Other states reset the margin,
                // show the drop-up icon and use 0.35, unless the toggle is hidden by preference.
                if (i == 0) {
                    ((ViewGroup.MarginLayoutParams) FolderActivity.this.fabShowToggle.getLayoutParams()).bottomMargin = AppDbUtils.dpToPx(FolderActivity.this, 48);
                    FolderActivity.this.fabShowToggle.setImageResource(R.drawable.ic_arrow_drop_down_circle_white_24dp);
                    FolderActivity.this.fabShowToggle.requestLayout();
                    FolderActivity.this.fabShowToggle.setAlpha(0.97f);
                    ColorUtils.setAlphaExceptView(FolderActivity.this.bottomFabsLayout, FolderActivity.fabsAlpha, FolderActivity.this.bottomFabsLayout.findViewById(R.id.fab_fav_only));
                } else if (!PrefsManager.foldersHideFabsToggle) {
                    ((ViewGroup.MarginLayoutParams) FolderActivity.this.fabShowToggle.getLayoutParams()).bottomMargin = 0;
                    FolderActivity.this.fabShowToggle.setImageResource(R.drawable.ic_arrow_drop_up_circle_white_24dp);
                    FolderActivity.this.fabShowToggle.requestLayout();
                    ColorUtils.setAlphaExceptView(FolderActivity.this.bottomFabsLayout, 0.35f, FolderActivity.this.bottomFabsLayout.findViewById(R.id.fab_fav_only));
                }
            }
        }
        FabsSheetCallback sheetCallback = new FabsSheetCallback();
        // The sheet starts hidden with an 80-unit peek height, can be dragged through the
        // bottomSwiper view, and is expanded at once when the expand-buttons preference is set.
        this.bottomSheet = new BottomSheetBuilder(this.bottomFabsLayout).setState(BottomSheetController.State.HIDDEN).setPeekHeight(80).setSwipeView(findViewById(R.id.bottomSwiper)).setCollapsible(true).setElevation(20.0f).setCallback(sheetCallback).build();
        if (PrefsManager.foldersExpandFabs) {
            this.bottomSheet.expand();
        }

        ((SwipeableOverlayView) this.contentView.findViewById(R.id.swipeTop)).setOnSwipeTouchListener(new SwipeTouchListener(this.contentView.getContext(), true) {
            @Override
            public boolean onSwipeDown() {
                FolderActivity.this.showToolbarFrame();
                return true;
            }

            @Override
            public boolean onSwipeUp() {
                FolderActivity.this.hideToolbarFrame();
                return true;
            }

            // Touches on the top strip that are not a recognised swipe are forwarded to the inner
            // container so its items still react. After a handled swipe, its closing up event is
            // still passed on through forwardTouch. The strip always consumes the event.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!super.onTouch(v, event)) {
                    forward(event, FolderActivity.this.contentView.findViewById(R.id.popupContainerInner));
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    forwardTouch(event, FolderActivity.this.contentView.findViewById(R.id.popupContainerInner), true);
                }
                return true;
            }
        });

        Log.d(LogTags.TAG, String.format("FolderActivity.initActivity: END", new Object[0]));
        return true;
    }

    /**
     * Closes at once with no transition when animations are disabled, or when this is not the task
     * root and the new UI is on. A non-root activity otherwise goes back with the
     * shrink-and-rotate exit. The task root plays the scale-down animation and finishes 600 ms
     * later through finishSafely.
     */
    public void closeFolder(boolean mustAnimate) {
        if (PrefsManager.foldersDisableAnimations || (!isTaskRoot() && PrefsManager.useNewUi)) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in AnimateAndExit", e);
            }
            overridePendingTransition(0, 0);
            return;
        }

        if (!isTaskRoot()) {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.shrink_and_rotate_exit);
        } else {
            playCloseAnimation();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FolderActivity.this.finishSafely();
                }
            }, 600L);
        }
    }

    /**
     * Both launchers set the shared launch-in-progress flag before starting the target activity.
     */
    protected void openJinaMain() {
        AppSettings.launchInProgress = true;
        Intent intent = new Intent(this, JinaMainActivity.class);
        startActivity(intent);
    }

    protected void openSidebar() {
        AppSettings.launchInProgress = true;
        Intent intent = new Intent(this, SideBarActivity.class);
        startActivity(intent);
    }

    /**
     * Scales the content to nothing around the centre of the popup's visible rect over 200 ms.
     * When it ends the content alpha is set to 0 so nothing flashes during the back transitions.
     * onWindowFocusChanged resets that alpha if the window regains focus.
     */
    protected void playCloseAnimation() {
        try {
            Rect rect = new Rect();
            popupContainer.getGlobalVisibleRect(rect);

            Animation closeAnimation = new ScaleAnimation(1, 0, 1, 0, rect.centerX(), rect.centerY());
            closeAnimation.setDuration(200);
            closeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    FolderActivity.this.findViewById(android.R.id.content).setAlpha(0.0f);
                    FolderActivity.this.animatingClose = false;
                    FolderActivity.this.superBackPress();
                    FolderActivity.this.overridePendingTransition(0, 0);
                    FolderActivity.this.superBackPress();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            findViewById(android.R.id.content).clearAnimation();
            getWindow().getDecorView().findViewById(android.R.id.content).clearAnimation();
            getWindow().getDecorView().findViewById(android.R.id.content).startAnimation(closeAnimation);
            animatingClose = true;

            closeAnimation.startNow();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in manageOpenAnimation", e);
        }
    }

    /**
     * Animates only when the ANIMATE extra (default true) allows it and animations are enabled.
     * With source bounds it scales up from their horizontal centre and top edge; otherwise it uses
     * the expand and fade-in window transition.
     */
    protected void playOpenAnimation() {
        try {
            if (getIntent().getBooleanExtra("ANIMATE", true) && !PrefsManager.foldersDisableAnimations) {
                Rect rect = getSourceBounds2();
                if (rect != null) {
                    Animation openAnimation = new ScaleAnimation(0, 1, 0, 1, rect.centerX(), rect.top);
                    openAnimation.setDuration(200);
                    getWindow().getDecorView().findViewById(android.R.id.content).startAnimation(openAnimation);
                } else {
                    overridePendingTransition(R.anim.expand, R.anim.fade_in);
                }
            } else {
                overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in manageOpenAnimation", e);
        }
    }

    /**
     * Looks in the delegate's content view first and falls back to the window. This is what lets
     * views inflated by the delegate be found before and after setContentView.
     */
    @Override
    public View findViewById(int id) {
        if (this.contentView != null && this.contentView.findViewById(id) != null) {
            return this.contentView.findViewById(id);
        }
        return super.findViewById(id);
    }

    public void notifyFragmentResume() {
        if (this.folderFragment != null) {
            this.folderFragment.updateToolbarState();
        }
    }

    @Override
    public void onMenuCancelled() {
        if (this.fromSidebar) {
            SidebarOverlayService.toggleSlimSidebar(true);
        }
    }

    /**
     * Handles the known menu ids. Plugin ids launch the installed app, or install an enabled
     * plugin that is missing, and return true. For every other id, including the known ones after
     * they are handled, the delegate's onToolbarItemClicked decides the return value.
     */
    public boolean onMenuItemAction(int id) {
        switch (id) {
            case R.id.nav_apk_repository:
                openMainActivity();
                break;
            case R.id.nav_changelog_monitor:
                openChangelogActivity();
                break;
            case R.id.nav_settings:
                JustInstalledApplication.trackPageView("/Folder.Settings");
                openFolderSettings();
                break;
            case R.id.nav_system_settings:
                JustInstalledApplication.trackPageView("/Folder.SystemSettings");
                openSystemSettings();
                break;
            default:
                switch (id) {
                    case R.id.tagsfolder_exit_fullscreen:
                        setFullScreen(false);
                        break;
                    case R.id.tagsfolder_fullscreen:
                        JustInstalledApplication.trackPageView("/Folder.FullScreen");
                        setFullScreen(true);
                        break;
                    case R.id.tagsfolder_launch_jina:
                        JustInstalledApplication.trackPageView("/Folder.LaunchJina");
                        openJinaMain();
                        break;
                    case R.id.tagsfolder_launch_sidebar:
                        JustInstalledApplication.trackPageView("/Folder.LaunchSidebar");
                        openSidebar();
                        break;
                    case R.id.tagsfolder_resize:
                        JustInstalledApplication.trackPageView("/Folder.Resize");
                        // Outside the sidebar, or with the ignore-viewport preference off, this
                        // enters resize mode directly. Otherwise the sidebar is hidden and the
                        // viewport dialog decides.
                        if (!this.fromSidebar || !PrefsManager.slimSidebarFolderIgnoreViewport) {
                            setToolbarState(true);
                            break;
                        } else {
                            SidebarOverlayService.setSidebarVisibility(false, true);
                            showViewportDialog();
                            break;
                        }
                    case R.id.tagsfolder_settings:
                        JustInstalledApplication.trackPageView("/Folder.Settings");
                        showSettingsDialog();
                        break;
                    case R.id.tagsfolder_show_howto:
                        JustInstalledApplication.trackPageView("/Folder.ShowHowTo");
                        app2.openHelpUrl();
                        break;
                    default:
                        break;
                }
                break;
        }
        if (AppInfoLibrary.pluginMap.containsKey(id)) {
            AppInfoLibrary.AppInfoEntry entry = (AppInfoLibrary.AppInfoEntry) AppInfoLibrary.pluginMap.get(id);
            if (AppListManager.isPackageInstalled(this, entry.appId)) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(entry.appId);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            } else if (entry.enabled) {
                installPlugin(entry);
            }
            return true;
        }
        return this.folderFragment.onToolbarItemClicked(id);
    }

    /**
     * Expands the sheet again if settings had collapsed it, passes the current theme back to the
     * delegate, shows the sidebar again when opened from it, and recreates the activity when a
     * reload is requested.
     */
    public void onSettingsDialogDismissed(boolean reload) {
        Log.d(LogTags.TAG, String.format("FolderActivity.onSettingsDialogDismissed: ", new Object[0]));
        this.settingsOpen = false;
        if (this.settingsWasExpanded) {
            this.bottomSheet.expand();
            this.settingsWasExpanded = false;
        }
        try {
            this.folderFragment.setThemeAttributes2(this.themeAttributes2);
            if (this.fromSidebar) {
                SidebarOverlayService.toggleSlimSidebar(true);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onSettingsDialogDismissed", e);
        }
        if (reload) {
            recreate();
        }
    }

    /**
     * Picks the theme style by whether the folder background is dark, then rebuilds the theme
     * attributes. The four default colours read from preferences in onCreate are carried over, so
     * the rebuild does not lose them.
     */
    protected void overrideTheme() {
        Log.v(LogTags.TAG, String.format("FolderActivity.overrideTheme: ", new Object[0]));
        if (this.folderSettings.isDarkBackground()) {
            ThemeUtils.applyTheme(this, 4, false, true);
        } else {
            ThemeUtils.applyTheme(this, 9, false, true);
        }
        int iLoadDefaultAlpha = themeAttributes2.defaultAlpha;
        int iLoadDefaultBackground = themeAttributes2.defaultBackground;
        int iLoadDefaultBackgroundSolid = themeAttributes2.defaultBackgroundSolid;
        int iLoadDefaultToolbarBackground = themeAttributes2.defaultToolbarBackground;
        ThemeUtils.ThemeAttributes themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
        themeAttributes2 = themeAttributes;
        themeAttributes.defaultAlpha = iLoadDefaultAlpha;
        themeAttributes2.defaultBackground = iLoadDefaultBackground;
        themeAttributes2.defaultBackgroundSolid = iLoadDefaultBackgroundSolid;
        themeAttributes2.defaultToolbarBackground = iLoadDefaultToolbarBackground;
    }

    /**
     * Width and height default to the delegate's settings, and left and top to -1 when unsaved.
     * The anchor is chosen in order: launch bounds (not centered), sidebar viewport (not ignored),
     * centering (no bounds yet or centered), then boundsRect. In the boundsRect case a missing
     * left becomes max(bounds.left, (boundsWidth - currentWidth) / 2) + 10. For example, a 1080
     * bounds width and an 800 width give 150.
     */
    protected void positionFolder() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.popupExtContainer).getLayoutParams();
        Rect finalRect;
        int desiredWidth = (Integer) PrefsManager.getInternalPref(this, FolderSettings.globalPrefix + this.folderFragment.currentFolder.getId() + "_WIDTH" + getPrefSuffix(), folderFragment.folderSettings.width);
        int desiredHeight = (Integer) PrefsManager.getInternalPref(this, FolderSettings.globalPrefix + this.folderFragment.currentFolder.getId() + "_HEIGHT" + getPrefSuffix(), folderFragment.folderSettings.height);
        int desiredTop = (Integer) PrefsManager.getInternalPref(this, FolderSettings.globalPrefix + this.folderFragment.currentFolder.getId() + "_POSITION_TOP" + getPrefSuffix(), -1);
        int desiredLeft = (Integer) PrefsManager.getInternalPref(this, FolderSettings.globalPrefix + this.folderFragment.currentFolder.getId() + "_POSITION_LEFT" + getPrefSuffix(), -1);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        if (getIntent().getSourceBounds() != null && !folderSettings.centerOnScreen) {
            finalRect = getIntent().getSourceBounds();
            Log.v(LogTags.TAG, String.format("FolderActivity.positionFolder: fromSourceBounds: %s", finalRect.toString()));
        } else if (!PrefsManager.slimSidebarFolderIgnoreViewport && this.fromSidebar && this.viewportRect != null) {
            finalRect = this.viewportRect;
            Log.v(LogTags.TAG, String.format("FolderActivity.positionFolder: fromViewPort: %s", finalRect.toString()));
        } else if (this.boundsRect == null || this.folderSettings.centerOnScreen) {
            positionToCenter(desiredWidth, desiredHeight);
            Log.d(LogTags.TAG, String.format("TagsFolderActivity.positionFolder: TO_CENTER", new Object[0]));
            return;
        } else {
            finalRect = this.boundsRect;
            if (desiredLeft == -1) {
                desiredLeft = Math.max(finalRect.left, (finalRect.width() - layoutParams.width) / 2) + 10;
            }
            if (desiredTop == -1) {
                desiredTop = Math.max(this.boundsRect.top, (finalRect.height() - layoutParams.height) / 2);
            }
            Log.v(LogTags.TAG, String.format("FolderActivity.positionFolder: fromLogicalViewPort: %s", finalRect.toString()));
        }

        Log.d(LogTags.TAG, "FolderActivity.positionFolder: rect = " + finalRect.toString());
        Log.d(LogTags.TAG, "FolderActivity.positionFolder: metrics = " + displayMetrics.toString());
        Log.d(LogTags.TAG, String.format("FolderActivity.positionFolder: scaledW = %d, scaledH = %d",
                AppDbUtils.pxToDpRounded(this, displayMetrics.widthPixels),
                AppDbUtils.pxToDpRounded(this, displayMetrics.heightPixels)));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Without a saved left, the popup is placed to the left of the anchor, but no further left
        // than the bounds' edge, plus 10.
        if (desiredLeft != -1) {
            layoutParams.leftMargin = desiredLeft;
        } else {
            layoutParams.leftMargin = Math.max(boundsRect.left, finalRect.left - layoutParams.width) + 10;
        }
        if (desiredTop != -1) {
            layoutParams.topMargin = desiredTop;
        } else {
            // Without a saved top, an anchor in the lower half of the real display puts the popup
            // above it; otherwise it starts at the anchor's top. Example: display height 2000,
            // height 600 and anchor top 1500 give 900, while anchor top 300 gives 300.
            if (finalRect.top > displayMetrics.heightPixels / 2) {
                layoutParams.topMargin = Math.min(displayMetrics.heightPixels, Math.max(0, finalRect.top - layoutParams.height));
            } else {
                layoutParams.topMargin = Math.max(0, Math.min(displayMetrics.heightPixels - layoutParams.height, finalRect.top));
            }
        }
        if (desiredHeight != -1) {
            layoutParams.height = desiredHeight;
        }
        if (desiredWidth != -1) {
            layoutParams.width = desiredWidth;
        }

        clampAndApplyLayout(layoutParams);
        Log.d(LogTags.TAG, String.format("FolderActivity.positionFolder: H, W = %d/%d,%d/%d Tm,Lm = %d,%d",
                layoutParams.height, this.maxHeight, layoutParams.width, this.maxWidth,
                layoutParams.topMargin, layoutParams.leftMargin));
    }


    /**
     * Only asks the delegate to reposition for the keyboard.
     */
    public void flushFolderChanges() {
        if (this.folderFragment != null) {
            this.folderFragment.positionKeyboard();
        }
    }

    /**
     * Reloads settings without reapplying any styling, unlike resetFolderSettings.
     */
    public FolderSettings resetSettings() {
        this.folderSettings = this.folderFragment.loadSettingsWithTheme(null);
        return this.folderSettings;
    }

    /**
     * Saves zoom settings for this folder with the given flag, then reloads default-theme
     * settings, restyles, refreshes and confirms with a toast.
     */
    public FolderSettings resetFolderItems(boolean addCurrentApps) {
        FolderSettings.saveZoomSettings(this, this.folderFragment.getFolder().getId(), addCurrentApps);
        this.folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(this, this.folderId);
        resetFolderSettings();
        refreshFolder();
        Toast.makeText(this, R.string.action_done, Toast.LENGTH_SHORT).show();
        return this.folderSettings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3348 is the picker started by pickBackgroundImage. The image is saved as this
        // folder's wallpaper file, its file URI is stored, and the dominant colours are stored
        // when the platform is API 22 or newer. Any failure ends in a generic error toast. Request
        // 10 refreshes the folder, reopens the pending app details and shows the sidebar again.
        if (requestCode != 10) {
            if (requestCode == 3348 && resultCode == RESULT_OK) {
                Uri parse = data.getData();
                if (parse != null) {
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), parse);
                        this.folderSettings.bkgImageUri = "file://" + AppDbUtils.saveIconBitmap(this, bitmap, AppDbUtils.IconCategory.WALLPAPER, "folder_" + folderId);
                        PrefsManager.saveInternalPref(this, "NF2_PR_" + this.folderId + "_BKG_IMAGE_URI", this.folderSettings.bkgImageUri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            Palette.Swatch dominantSwatch = Palette.from(bitmap).generate().getDominantSwatch();
                            this.folderSettings.dominantBkg = dominantSwatch.getRgb();
                            this.folderSettings.dominantText = dominantSwatch.getBodyTextColor();
                            PrefsManager.saveInternalPref(this, "NF2_PR_" + this.folderId + "_DOMINANT_BKG", this.folderSettings.dominantBkg);
                            PrefsManager.saveInternalPref(this, "NF2_PR_" + this.folderId + "_DOMINANT_TEXT", this.folderSettings.dominantText);
                        }
                        resetFolderSettings();
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onActivityResult", e);
                        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            this.folderFragment.refreshFolder();
            if (this.folderFragment.detailApp != null) {
                this.folderFragment.showAppDetails(this.folderFragment.detailApp);
                this.folderFragment.detailApp = null;
            }
            if (this.fromSidebar) {
                SidebarOverlayService.toggleSlimSidebar(true);
            }
        }
    }

    /**
     * Handled in priority order: the helper dialog, edit mode, resize mode, and then the popup
     * menu or the settings fragment. After those come the sidebar settings notice and the
     * delegate's own back handling; if none of them takes it, the whole back stack is popped and
     * the folder closes. Full screen that was entered temporarily (preference off, not from the
     * sidebar) is left before anything else in that last group.
     */
    @Override
    public void onBackPressed() {
        if (this.welcomeTour != null && this.welcomeTour.isMenuShowing()) {
            HelperDialog.dismissCurrent();
        } else if (this.folderFragment.isPendingRefresh) {
            this.folderFragment.setEditMode(false);
        } else if (this.toolbarVisible) {
            setToolbarState(false);
        } else if (!this.fullScreen || PrefsManager.foldersPrefFullscreen || this.fromSidebar) {
            if (this.popupMenu == null || !this.popupMenuOpen) {
                if (this.settingsOpen && this.settingsDialog != null) {
                    this.settingsOpen = false;
                    if (this.settingsWasExpanded) {
                        this.bottomSheet.expand();
                    }
                    this.settingsDialog.dismissAllowingStateLoss();
                } else if (this.fromSidebar && this.settingsLaunched) {
                    AppSettings.notifyCloseSettings(this, "FOLDER");
                } else if (!this.folderFragment.handleBackPress()) {
                    try {
                        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so every entry on the back stack is
                        // removed, including the embedded settings fragment.
                        getSupportFragmentManager().popBackStackImmediate((String) null, 1);
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onBackPressed", e);
                    }
                    closeFolder(true);
                }
            } else {
                this.popupMenu.dismiss(false);
                this.popupMenuOpen = false;
            }
        } else {
            setFullScreen(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txtExitResize) {
            setToolbarState(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        menuItem.getItemId();
        return false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        this.app2 = (JustInstalledApplication) getApplication();
        // A fully transparent window background lets the screen behind show around the popup.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Theme attributes are read first, and four default colours are replaced by stored
        // preferences when present; a lookup failure leaves the theme values in place.
        this.themeAttributes2 = ThemeUtils.readThemeAttributes(this, ThemeUtils.getThemeStyle(this, PrefsManager.appTheme));
        try {
            this.themeAttributes2.defaultAlpha = ((Integer) PrefsManager.getDefaultPref(this, "drw_def_alpha", Integer.valueOf(this.themeAttributes2.defaultAlpha))).intValue();
            this.themeAttributes2.defaultBackground = ((Integer) PrefsManager.getDefaultPref(this, "drw_def_back", Integer.valueOf(this.themeAttributes2.defaultBackground))).intValue();
            this.themeAttributes2.defaultBackgroundSolid = ((Integer) PrefsManager.getDefaultPref(this, "drw_def_back_solid", Integer.valueOf(this.themeAttributes2.defaultBackgroundSolid))).intValue();
            this.themeAttributes2.defaultToolbarBackground = ((Integer) PrefsManager.getDefaultPref(this, "drw_def_title", Integer.valueOf(this.themeAttributes2.defaultToolbarBackground))).intValue();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onCreate", e);
        }
        if ("phone".equals(getString(R.string.screen_type))) {
            AppSettings.deviceType = getString(R.string.phone);
        } else {
            AppSettings.deviceType = getString(R.string.tablet);
        }
        this.gridIconWidth = Math.round(getResources().getDimension(R.dimen.app_icon_grid_width));
        this.gridSpacing = Math.round(getResources().getDimension(R.dimen.app_grid_hspace));
        instance = this;
        // Receivers are registered through the application context, matching the application
        // instance used to unregister them in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.closeThisReceiver, new IntentFilter("MOBEE_CLOSE_THIS_FOLDER"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.closeAllReceiver, new IntentFilter("MOBEE_CLOSE_ALL_FOLDERS"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.backReceiver, new IntentFilter("MOBEE_FOLDERS_BACK"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.needRefreshReceiver, new IntentFilter("MOBEE_NEED_REFRESH"));
        // If the folder cannot be resolved, setup stops here and the navigation bar and changelog
        // are skipped.
        if (!initActivity(bundle, false)) {
            Log.d(LogTags.TAG, String.format("FolderActivity.onCreate: failed", new Object[0]));
            return;
        }
        if (!PrefsManager.useNewUi)
            setupNavigationBar();
        showChangelog();
        Log.d(LogTags.TAG, String.format("FolderActivity.onCreate: ", new Object[0]));
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.folderFragment.createTopMenu(menu, getMenuInflater());
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.folderFragment != null) {
            this.folderFragment.releaseResources();
        }
        // Each receiver is unregistered in its own try so one failure does not leave the others
        // registered.
        if (this.app2 != null) {
            try {
                LocalBroadcastManager.getInstance(this.app2).unregisterReceiver(this.closeThisReceiver);
            } catch (Exception e) {
            }
            try {
                LocalBroadcastManager.getInstance(this.app2).unregisterReceiver(this.closeAllReceiver);
            } catch (Exception e2) {
            }
            try {
                LocalBroadcastManager.getInstance(this.app2).unregisterReceiver(this.backReceiver);
            } catch (Exception e3) {
            }
            try {
                LocalBroadcastManager.getInstance(this.app2).unregisterReceiver(this.needRefreshReceiver);
            } catch (Exception e4) {
            }
        }
        if (instance == this) instance = null;
    }

    /**
     * Only the folder toolbar starts drag mode. Centered folders get a toast and full-screen
     * folders are ignored, and both consume the press. Otherwise drag mode turns on, the toolbar
     * turns grey and false is returned so the press is not consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() != R.id.toolbarFolderTop) {
            return false;
        }
        JustInstalledApplication.trackPageView("/Folder.DragMode");
        if (this.folderSettings.centerOnScreen) {
            Toast.makeText(this, R.string.folder_auto_center, Toast.LENGTH_LONG).show();
            return true;
        } else if (this.fullScreen) {
            return true;
        } else {
            this.dragMode = true;
            findViewById(R.id.toolbarFolderTop).setBackgroundColor(Color.LTGRAY);
            return false;
        }
    }

    /**
     * The new intent replaces the old one and the whole view setup runs again without calling the
     * base onCreate a second time, so the activity can switch to another folder in place.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initActivity(null, true);
        Log.d(LogTags.TAG, String.format("FolderActivity.onNewIntent: ", new Object[0]));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return onMenuItemAction(menuItem.getItemId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.folderFragment != null) {
            this.folderFragment.pauseFolder();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only the full-screen item's presence is checked before the exit-full-screen and resize
        // items are changed, so a menu that has one of them must have all three.
        if (menu.findItem(R.id.tagsfolder_fullscreen) != null) {
            menu.findItem(R.id.tagsfolder_exit_fullscreen).setVisible(this.fullScreen);
            menu.findItem(R.id.tagsfolder_fullscreen).setVisible(!this.fullScreen);
            menu.findItem(R.id.tagsfolder_resize).setVisible(!this.fullScreen);
        }
        if (menu.findItem(R.id.nav_changelog_monitor) != null) {
            menu.findItem(R.id.nav_changelog_monitor).setVisible(ChangelogHelper.isChangelogAppInstalled());
        }
        if (menu.findItem(R.id.nav_apk_repository) != null) {
            menu.findItem(R.id.nav_apk_repository).setVisible(ApkManagerUtils.isApkManagerInstalled());
        }
        return true;
    }

    /**
     * The sidebar is restored first in every case. Code 80 goes to the base class. Code 96 is the
     * storage request made by requestImagePermission, and a first result of 0 (granted) opens the
     * image picker; anything else shows the denial toast.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        SidebarOverlayService.restoreAfterPermissionsWithToast();
        if (i == 80) {
            super.onRequestPermissionsResult(i, strArr, iArr);
        } else if (i == 96) {
            if (iArr == null || iArr.length <= 0 || iArr[0] != 0) {
                Toast.makeText(this, R.string.permission_read_storage_denied_msg, Toast.LENGTH_LONG).show();
            } else {
                pickBackgroundImage();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        JustInstalledApplication.noOp();
        this.app2 = (JustInstalledApplication) getApplication();
        if (this.app2 != null) {
            JustInstalledApplication.trackPageView("/FolderShown");
        }
        // Without accepted cookies (and without hideIcons) the user is sent to the theme chooser
        // and this task is finished. Otherwise onResume refreshes the toolbar state, shows the
        // toolbar frame per the settings, checks for updates and shows hints, after any
        // translation notice.
        if (AppSettings.hideIcons || JustInstalledApplication.cookiesAccepted) {
            if (PrefsManager.useNewUi)
                refreshNavigationBar();
            this.settingsLaunched = false;
            if (this.folderFragment != null) {
                this.folderFragment.updateToolbarState();

            }
            if (this.folderSettings != null && findViewById(R.id.toolbarFolderFrame) != null) {
                findViewById(R.id.toolbarFolderFrame).setVisibility(this.folderSettings.showToolbar ? View.VISIBLE : View.GONE);
            }
            JustInstalledApplication.checkForUpdates(this);
            if (!showTranslationNoticeIfNeeded(() -> showHintsDelayed())) {
                showOnboardingHints();
            }
        } else {
            ThemeChooserActivity.startForCookies(this, getIntent());
            finishTask();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Reports RESULT_OK to the caller's receiver unless the folder came from the sidebar
            // and the sidebar is suppressed. Only sidebar launches get a bundle, carrying
            // IS_FINISHING. In sidebar mode the receiver is kept until the activity finishes, so
            // each stop is reported.
            if (this.resultReceiver != null && (!this.fromSidebar || !SidebarOverlayService.isSuppressed())) {
                Bundle data = new Bundle();
                data.putBoolean("IS_FINISHING", isFinishing());
                this.resultReceiver.send(RESULT_OK, !this.fromSidebar ? null : data);
                if (!this.fromSidebar || isFinishing()) {
                    this.resultReceiver = null;
                }
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onStop", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Undoes the zero alpha left by the close animation when the window regains focus.
        if (hasFocus && findViewById(android.R.id.content) != null && findViewById(android.R.id.content).getAlpha() == 0.0f) {
            findViewById(android.R.id.content).setAlpha(1.0f);
        }
        if (hasFocus && findViewById(android.R.id.content) != null) {
            findViewById(android.R.id.content).postDelayed(new Runnable() {
                @Override
                public void run() {
                    FolderActivity.this.onFragmentFocus();
                }
            }, 200);
        }
        Log.d(LogTags.TAG, String.format("FolderActivity.onWindowFocusChanged: ", new Object[0]));
    }

    @Override
    public void onDismiss2() {
        if (this.fromSidebar) {
            SidebarOverlayService.toggleSlimSidebar(true);
        }
    }

    @Override
    public void resetSidebar() {
        if (this.fromSidebar) {
            SidebarOverlayService.setSidebarVisibility(false, true);
        }
        super.resetSidebar();
    }

    protected void syncToolbarFrame() {
        findViewById(R.id.toolbarFolderFrame).setVisibility(folderSettings.showToolbar ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the portrait column count and the next method sets the landscape count, despite their
     * names; both refresh the folder only when the delegate exists.
     */
    public void setGridWidth(int i) {
        if (this.folderFragment != null) {
            this.folderFragment.setPortraitColumns(i);
            this.folderFragment.refreshFolder();
        }
    }

    public void setGridHeight(int i) {
        if (this.folderFragment != null) {
            this.folderFragment.setLandscapeColumns(i);
            this.folderFragment.refreshFolder();
        }
    }

    @Override
    public Toolbar getToolbar() {
        return this.toolbar;
    }

    /**
     * When requestPermission returns true the picker opens at once. Otherwise the answer arrives
     * in onRequestPermissionsResult under the same code, 96.
     */
    public void requestImagePermission() {
        if (PermissionHelper.requestPermission(this, "android.permission.READ_EXTERNAL_STORAGE", 96, true)) {
            pickBackgroundImage();
        }
    }

    /**
     * The chooser result comes back to onActivityResult under request code 3348.
     */
    public void pickBackgroundImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_bkg_picture)), 3348);
    }

    @Override
    public void onMenuShown() {
        if (this.fromSidebar) {
            SidebarOverlayService.toggleSlimSidebar(false);
        }
    }

    /**
     * Opens the folder preferences in the shared settings activity and sets settingsLaunched,
     * which onBackPressed checks in sidebar mode and onResume clears.
     */
    protected void openFolderSettings() {
        SettingsLauncher.launch(R.xml.pref_folder, getString(R.string.settings),
                true, this, SettingsCommonActivity.class, FolderSettingsFragment.class, true, "FOLDER", themeAttributes2);
        this.settingsLaunched = true;
    }
}
