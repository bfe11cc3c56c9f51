/*
 * Shows and hides a slim sidebar view and three edge handle views (full-sidebar, slim and drawer
 * handles), and starts activities when a handle is tapped or dragged. The constructor registers
 * this object as the reveal listener of every handle and as the sidebar's manager, so drags, taps
 * and removals arrive through the callback methods. Launches of the full sidebar or the everywhere
 * activity record lastLaunchTime and set launchPending; onSidebarLaunched and onDrawerLaunched
 * read and clear that pair. collapseSidebar is the common exit of most launch paths: it hides the
 * sidebar and re-shows whichever handles PrefsManager enables.
 */
package app.sidebar;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.SettingsManagementActivity;
import com.dalrovo.android.justinstalled.SideBarActivity;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.DrawerHandlerView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.FsHandlerView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.HandlerView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.OverlayView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.SidebarHandleView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.SlimSidebarView;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.JinaBaseService;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;

import java.util.ArrayList;

import edge.EdgeParams;
import app.sidebar2.LaunchItem;
import logging.LogTags;
import app.folders.NotificationHelper;

public class SidebarController implements JinaResultReceiver.ResultListener, OverlayView.RevealListener {
    private final FsHandlerView fsHandler;
    private final HandlerView handlerView;
    private final DrawerHandlerView drawerHandler;
    /**
     * Uptime in milliseconds when the last tracked launch was sent; 0 means no launch is tracked,
     * and the two launched callbacks reset it to 0.
     */
    public long lastLaunchTime=0;
    private boolean launchPending = false;
    /**
     * Set by scheduleSafeCollapse and cleared by its delayed runnable, or by a SIDEBAR click so
     * that the pending collapse does nothing.
     */
    private boolean collapsePending = false;
    private final SlimSidebarView sidebar;
    private Context context;
    /**
     * May be null when the full-sidebar handle's layout has no such child, so every use checks it
     * first.
     */
    private View warnHomePressView;

    public SidebarController(Context context, FsHandlerView fsHandlerView, HandlerView handlerView, SlimSidebarView sidebar, DrawerHandlerView drawerHandler) {
        this.context = context;
        this.fsHandler = fsHandlerView;
        // fsHandler must be assigned before this lookup, since the warning view is searched inside
        // it.
        this.warnHomePressView = fsHandler.findViewById(R.id.layWarnHomePress);
        this.handlerView = handlerView;
        this.drawerHandler = drawerHandler;
        this.sidebar = sidebar;
        sidebar.setSidebarManager(this);
        this.handlerView.setRevealListener(this);
        this.fsHandler.setRevealListener(this);
        this.drawerHandler.setRevealListener(this);

        // Starts from a hidden state: the sidebar and any handle whose shouldBeVisible is true are
        // set to GONE.
        refreshHandlers(true);
    }

    /**
     * Collapses the sidebar 1500 ms later unless the user is still touching it. Earlier runnables
     * are not cancelled, so the first one to run consumes the flag: with calls at 0 and 1000 ms,
     * the runnable at 1500 collapses and the one at 2500 finds the flag false and does nothing.
     * The no-argument Handler binds to the calling thread's Looper, so the caller needs one.
     */
    private void scheduleSafeCollapse() {
        collapsePending = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (collapsePending && !sidebar.isUserInteracting()) {
                    Log.d(LogTags.TAG,
                            String.format("SidebarManager.safeCollapse: ")
                    );
                    collapseSidebar();
                }
                // Cleared even when the collapse was skipped for an ongoing touch, leaving the
                // sidebar open until another path collapses it.
                collapsePending = false;
            }
        }, 1500);

    }

    private Intent buildMainActivityIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.dalrovo.android.jinaFS",
                "com.dalrovo.android.justinstalled.JinaMainActivity");
        return intent;
    }

    private Intent buildSideBarIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.dalrovo.android.jinaFS",
                "com.dalrovo.android.justinstalled.SideBarActivity");
        return intent;
    }

    /**
     * Raises the global launchInProgress flag before the settings screen starts, then hides the
     * sidebar and restores the handles.
     */
    public void openSettings() {
        AppSettings.launchInProgress = true;
        Intent intent = new Intent(context, SettingsManagementActivity.class);
        intent.setAction("SETTINGS");
        intent.putExtra("SHOW_FAV_SIDEBAR_SETTINGS", true);
        intent.putExtra("FROM_SLIM_SIDEBAR", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
        collapseSidebar();
    }

    /**
     * Returns the launch time captured before the reset, or 0 when nothing was tracked. The
     * notification needs a pending launch, required storage permission, more than 4000 ms since
     * the launch and no opt-out: a launch at uptime 10000 reported at 15000 gives 5000 > 4000 and
     * posts it.
     */
    public long onDrawerLaunched() {
        Log.v(LogTags.TAG,
                String.format("SidebarManager.onDrawerLaunched: ")
        );
        long savedLaunchTime = lastLaunchTime;
        if (launchPending &&
                AppUtils.isStoragePermissionRequired() &&
                SystemClock.uptimeMillis() - lastLaunchTime > 4000 &&
                (boolean) PrefsManager.getInternalPref(context, "DRAWER_IGNORE_HOME_PRESS_WARNING_NEW", false) == false) {
            NotificationHelper.showAndroidQRestrictionNotification(context, SidebarOverlayService.OverlayTarget.HANDLER_DRAWER);
        }
        launchPending = false;
        lastLaunchTime = 0;
        if (warnHomePressView != null) {
            warnHomePressView.setVisibility(View.GONE);
        }
        // With true this hides the drawer handle, provided it is not already GONE.
        setDrawerHandlerVisible(true);
        return savedLaunchTime;
    }

    /**
     * A malformed URI or a failed start only shows a toast and logs; the sidebar stays open
     * because collapseSidebar comes after startActivity.
     */
    public void launchItem(LaunchItem item) {
        try {
            Intent intentToCall = Intent.parseUri(item.getIntentUri(), 0);
            intentToCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentToCall);
            collapseSidebar();
        } catch (Exception e) {
            Toast.makeText(context, "Unable to launch " + item.getLabel(), Toast.LENGTH_SHORT).show();
            Log.e(LogTags.TAG, "Error in onClick", e);
        }
    }

    /**
     * Same bookkeeping as onDrawerLaunched, with the sidebar opt-out key and target, and it ends
     * by hiding the full-sidebar handle.
     */
    public long onSidebarLaunched() {
        Log.v(LogTags.TAG,
                String.format("SidebarManager.onSidebarLaunched: ")
        );
        long savedLaunchTime = lastLaunchTime;
        if (launchPending &&
                AppUtils.isStoragePermissionRequired() &&
                SystemClock.uptimeMillis() - lastLaunchTime > 4000 &&
                (boolean) PrefsManager.getInternalPref(context, "SIDEBAR_IGNORE_HOME_PRESS_WARNING_NEW", false) == false) {
            NotificationHelper.showAndroidQRestrictionNotification(context, SidebarOverlayService.OverlayTarget.HANDLER_FS);
        }
        launchPending = false;
        lastLaunchTime = 0;
        if (warnHomePressView != null) {
            warnHomePressView.setVisibility(View.GONE);
        }
        hideHandlerFS();
        return savedLaunchTime;
    }

    public void showSidebarView() {
        sidebar.setVisibility(View.VISIBLE);
        handlerView.setVisibility(View.GONE);
    }

    /**
     * Sends an intent for the main activity carrying the EVERYWHERE extra; setAction replaces the
     * ACTION_MAIN given to the constructor, so the intent goes out as ACTION_VIEW.
     */
    public void launchEverywhereActivity() {
        Intent coverIntentwithFlag = new Intent(Intent.ACTION_MAIN);
        coverIntentwithFlag.setComponent(new ComponentName(context.getPackageName(), JinaMainActivity.class.getName()));
        coverIntentwithFlag.addCategory(Intent.CATEGORY_LAUNCHER);
        coverIntentwithFlag.setAction(Intent.ACTION_VIEW);
        coverIntentwithFlag.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        coverIntentwithFlag.putExtra("EVERYWHERE", true);

        // Stamped before sending so the four-second check in the launched callbacks covers the
        // whole start-up.
        lastLaunchTime = SystemClock.uptimeMillis();
        try {
            PendingIntent pi = PendingIntent.getActivity(context, 0, coverIntentwithFlag,
                    PendingIntent.FLAG_MUTABLE);
            pi.send();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showSidebarFS", e);
            // If creating or sending the PendingIntent throws, the same intent is started
            // directly, and the launch is still marked pending.
            context.startActivity(coverIntentwithFlag);
        }
        launchPending = true;
    }

    /**
     * Each show method below is a no-op when its handle is disabled in PrefsManager.
     */
    public void showDrawerHandler() {
        if (PrefsManager.drawerHandlerEnabled) {
            Log.d(LogTags.TAG, String.format("SidebarManager.showDrawerHandler: "));
            drawerHandler.setVisibility(View.VISIBLE);
        }
    }

    public void showHandler() {
        if (PrefsManager.slimSidebarEnabled) {
            Log.d(LogTags.TAG, String.format("SidebarManager.showHandler: "));
            handlerView.setVisibility(View.VISIBLE);
        }
    }

    public void showHandlerFS() {
        if (PrefsManager.fullSidebarEnabled) {
            Log.d(LogTags.TAG, String.format("SidebarManager.showHandlerFS: "));
            fsHandler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the help URL through the application object when one exists, then collapses.
     */
    public void refreshDrawer() {
        AppSettings.launchInProgress=true;
        if (JustInstalledApplication.getInstance() != null) {
            JustInstalledApplication.getInstance().openHelpUrl();
        }
        collapseSidebar();
    }

    public void showSidebar() {
        Log.d(LogTags.TAG, String.format("SidebarManager.showSidebar: "));
        sidebar.setShowLabels(true);
        sidebar.setVisibility(View.VISIBLE);
        fsHandler.setVisibility(View.GONE);
    }

    /**
     * When the main activity can be moved to the back, nothing is launched and no launch time is
     * recorded.
     */
    public void showSidebarFS() {
        if (JinaMainActivity.tryMoveTaskToBack()) {
            Log.d(LogTags.TAG, String.format("SidebarManager.showSidebarFS: restored from drawer"));
            return;
        }
        Intent intent = SideBarActivity.createLaunchIntent(context);

        lastLaunchTime = SystemClock.uptimeMillis();
        try {
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE);
            pi.send();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showSidebarFS", e);
            context.startActivity(intent);
        }
        launchPending = true;
    }

    public void showSidebarFromShortcut() {
        Log.d(LogTags.TAG, String.format("SidebarManager.showSidebarFromShortcut: "));
        showSidebar();
        sidebar.showSidebarAfter(0);
    }

    /**
     * Stores sidebar_to_right as true when the full-sidebar handle sits on the LEFT edge,
     * returning early when the preference already matches. The running sidebar activity is
     * finished only when PrefsManager.sidebarToRight reads differently after savePref than before.
     */
    protected void saveSidebarSide() {
        boolean sbAtRight = PrefsManager.sidebarToRight;
        if (PrefsManager.sidebarToRight == (fsHandler.getOrientation() == EdgeParams.EdgeOrientation.LEFT)) {
            return;
        }
        sbAtRight = PrefsManager.sidebarToRight;

        PrefsManager.savePref(context, "sidebar_to_right", (fsHandler.getOrientation() == EdgeParams.EdgeOrientation.LEFT ? true : false));

        if (sbAtRight != PrefsManager.sidebarToRight) {
            if (SideBarActivity.getInstance() != null) {
                SideBarActivity.getInstance().finish();
            }
        }

    }

    @Override
    public void onRevealStart(SidebarHandleView view) {
        if (SidebarOverlayService.getInstance()!=null) {
            SidebarOverlayService.getInstance().rebuildViews();
        }
    }

    @Override
    public void onRevealMove(SidebarHandleView view, Point newPosition) {
        // Example with a 1080 px screen: x = 300 gives LEFT, x = 700 gives END.
        int DEVICE_WIDTH = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        int gravity = newPosition.x < DEVICE_WIDTH / 2 ? Gravity.LEFT : Gravity.END;

        // A locked drawer handle always docks left, whatever the drag position.
        if (view.getViewType() == SidebarOverlayService.OverlayTarget.HANDLER_DRAWER && PrefsManager.drawerEverywherePositionLocked) {
            gravity = Gravity.LEFT;
        }
        // snap a decidere dall'utente
        if (PrefsManager.sidebarHandlerSnap) {
            if (view.getViewType() != SidebarOverlayService.OverlayTarget.HANDLER_DRAWER || !PrefsManager.drawerEverywherePositionLocked) {
                // Snapping writes into the caller's Point: with actualW 40 on a 1080 px screen,
                // END gives x = 1040.
                newPosition.x = gravity == Gravity.LEFT ? 0 :
                        DEVICE_WIDTH - view.getActualW();
            }
        }

        Point lastDockPosition = new Point(newPosition);
        if (view.getViewType() != SidebarOverlayService.OverlayTarget.HANDLER_DRAWER || !PrefsManager.drawerEverywherePositionLocked) {
            // Stored as distance from the docking edge, so END at x = 1040 is saved as 40; a
            // locked drawer handle keeps its raw x.
            lastDockPosition.x = (gravity == Gravity.LEFT ? newPosition.x : DEVICE_WIDTH - newPosition.x);
        }

        PrefsManager.saveHandlerPosition(context, view.getViewType(), lastDockPosition, gravity);

        if (view.getViewType() == SidebarOverlayService.OverlayTarget.HANDLER_FS) {
            saveSidebarSide();
        }
        // The sidebar opens on the edge opposite the full-sidebar handle.
        sidebar.setGravityOrientation(fsHandler.getOrientation() != EdgeParams.EdgeOrientation.LEFT ? Gravity.LEFT : Gravity.END);

        if (SidebarOverlayService.getInstance() != null) {
            SidebarOverlayService.getInstance().rebuildViews();
        }
    }

    /**
     * Dispatches a tap by target; the slim HANDLER target falls through all branches. The result
     * is true in every case.
     */
    @Override
    public boolean onServiceItemClick(SidebarOverlayService.OverlayTarget viewType) {
        Log.d(LogTags.TAG, String.format("SidebarManager.onExpandConfirmed: "));
        if (sidebar != null && viewType == SidebarOverlayService.OverlayTarget.SIDEBAR) {
            if (PrefsManager.overlayFakeSidebar) {
                launchEverywhereActivity();
            } else {
                // Cancels a collapse armed by scheduleSafeCollapse so the sidebar opened by
                // dragging stays up.
                collapsePending = false;
                hideHandler();
            }
        } else if (fsHandler != null && viewType == SidebarOverlayService.OverlayTarget.HANDLER_FS) {
            if (PrefsManager.overlayFakeSidebar) {
                launchEverywhereActivity();
            } else {
                // The side is persisted before launching so the sidebar activity opens on the
                // handle's current edge.
                saveSidebarSide();
                showSidebarFS();
            }
        } else if (drawerHandler != null && viewType == SidebarOverlayService.OverlayTarget.HANDLER_DRAWER) {
            launchEverywhereActivity();
        }
        return true;
    }

    @Override
    public void onServiceItemRemoved(SidebarOverlayService.OverlayTarget viewType) {
        Log.d(LogTags.TAG, String.format("SidebarManager.onDismissConfirmed: "));
        // Only removal of the sidebar itself collapses; other targets are ignored.
        switch (viewType) {
            case SIDEBAR:
                collapseSidebar();
                break;
        }
    }

    @Override
    public boolean onRevealTouch(SidebarHandleView view, MotionEvent event, AppDbUtils.SwipeDirection direction) {
        Log.v(LogTags.TAG, String.format("SidebarManager.onTouchEventReceived: %s %d, direction %s",
                view.getViewType(), event.getActionMasked(), direction));
        // Only the first MOVE while the sidebar is hidden opens it and arms the delayed collapse;
        // later MOVE events see it visible and do not re-arm. Returning false leaves the event
        // unconsumed.
        if (view.getViewType() == SidebarOverlayService.OverlayTarget.HANDLER &&
                sidebar.getVisibility() != View.VISIBLE &&
                event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            sidebar.setVisibility(View.VISIBLE);
            sidebar.showSidebarAfter(0);
            scheduleSafeCollapse();
        }
        return false;
    }

    @Override
    public void onRevealEnd(SidebarHandleView view, Point lastDockPosition) {
        if (view.getViewType() == SidebarOverlayService.OverlayTarget.SIDEBAR) {
            sidebar.setVisibility(View.GONE);
        }
    }

    /**
     * Only handles currently VISIBLE blink; GONE and INVISIBLE ones are skipped.
     */
    public void updateHandlers(boolean readPalette) {
        if (fsHandler!=null && fsHandler.getVisibility()==View.VISIBLE) {
            fsHandler.blink(readPalette);
        }
        if (handlerView!=null && handlerView.getVisibility()==View.VISIBLE) {
            handlerView.blink(readPalette);
        }
        if (drawerHandler!=null && drawerHandler.getVisibility()==View.VISIBLE) {
            drawerHandler.blink(readPalette);
        }
    }

    public void collapseSidebar() {
        sidebar.setVisibility(View.GONE);
        // Handles return unless the preference hides them while the base service runs: pref off
        // shows them, pref on with the service stopped shows them, both on keeps them hidden.
        if (!PrefsManager.hideHandlersWhenServiceRunning || !JinaBaseService.isRunning()) {
            showHandler();
            showHandlerFS();
            showDrawerHandler();
        }
    }

    public void hideDrawerOnly() {
        hideDrawerHandler();
    }

    /**
     * The sidebar is hidden only when animate is true and it is not already GONE; the slim handle
     * is hidden either way.
     */
    public void applyHideSidebar(boolean animate) {
        if (animate && sidebar.getVisibility() != View.GONE) {
            sidebar.setVisibility(View.GONE);
        }
        hideHandler();
    }

    public void hideFsHandlerOnly() {
        hideHandlerFS();
    }

    public void refreshHandlers(boolean animate) {
        applyHideSidebar(animate);
        hideFsHandlerOnly();
        hideDrawerOnly();
    }

    /**
     * Returns true when at least one enabled handle was GONE and was shown; INVISIBLE handles are
     * not counted as missing.
     */
    public boolean showMissingHandlers() {
        boolean changed = false;
        if (PrefsManager.slimSidebarEnabled && handlerView.getVisibility()==View.GONE) {
            showHandler();
            changed = true;
        }
        if (PrefsManager.fullSidebarEnabled && fsHandler.getVisibility()==View.GONE) {
            showHandlerFS();
            changed = true;
        }
        if (PrefsManager.drawerHandlerEnabled && drawerHandler.getVisibility()==View.GONE) {
            showDrawerHandler();
            changed = true;
        };
        return changed;
    }

    /**
     * Each hide method acts only when the view's shouldBeVisible is true, and its result says
     * whether it hid anything.
     */
    public boolean hideDrawerHandler() {
        if (drawerHandler.shouldBeVisible()) {
            Log.d(LogTags.TAG, String.format("SidebarManager.hideDrawerHandler: "));
            drawerHandler.setVisibility(View.GONE);
            return true;

        }
        return false;
    }

    public boolean hideHandler() {
        if (handlerView.shouldBeVisible()) {
            Log.d(LogTags.TAG, String.format("SidebarManager.hideHandler: "));
            handlerView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public boolean hideHandlerFS() {
        if (fsHandler.shouldBeVisible()) {
            Log.d(LogTags.TAG, String.format("SidebarManager.hideHandlerFS: "));
            fsHandler.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * The argument works inversely: true hides the drawer handle, returning early if it is already
     * GONE, while false shows it if enabled.
     */
    public void setDrawerHandlerVisible(boolean visible) {
        boolean handlerVisible = drawerHandler.getVisibility() != View.GONE;
        if (visible && !handlerVisible) {
            return;
        }
        if (visible) {
            hideDrawerHandler();
        } else {
            showDrawerHandler();
        }
    }

    /**
     * A GONE sidebar is never re-shown here; hiding uses INVISIBLE rather than GONE, so a later
     * call with true can bring it back, and the slim handle swaps opposite to the sidebar.
     */
    public void setSidebarVisible(boolean visible, boolean keepFolderOpened) {
        boolean sidebarVisible = sidebar.getVisibility() != View.GONE;
        if (visible && !sidebarVisible) {
            return;
        }
        sidebar.setKeepFolderOpen(keepFolderOpened);
        sidebar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            hideHandler();
        } else {
            showHandler();
        }
    }

    /**
     * Unlike the everywhere and full-sidebar launches, this path records no launch time and sets
     * no pending flag.
     */
    public void launchMainActivity() {
        Intent intent = buildMainActivityIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE);
            pi.send();
        } catch (Exception e) {
            context.startActivity(intent);
        }
        collapseSidebar();
    }

    /**
     * Uses the explicit class-name intent with the same PendingIntent-then-direct fallback, then
     * collapses.
     */
    public void launchSidebar() {
        Intent intent = buildSideBarIntent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE);
            pi.send();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in launchSidebar", e);
            context.startActivity(intent);
        }
        collapseSidebar();
    }

    @Override
    public void onResult(int requestCode, int resultCode, Bundle resultData) {
        // A result code of 0 is ignored; for request 1 the APP_IDS list is only logged before the
        // sidebar replaces the slim handle.
        if (resultCode == 0) return;
        if (requestCode == 1) {
            ArrayList<Integer> itemList = resultData.getIntegerArrayList("APP_IDS");
            Log.d(LogTags.TAG,
                    String.format("SidebarManager.onReceiveResult: %s", itemList)
            );
            showSidebarView();
        }
    }
}
