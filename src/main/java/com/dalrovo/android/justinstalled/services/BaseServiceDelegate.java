/*
 * Watches which app is in the foreground and, on each change, decides whether the sidebar overlay
 * and the drawer-everywhere overlay should be hidden or kept running. create builds a background
 * HandlerThread and an assist.AssistSettings monitor on its looper. It also registers a screen
 * receiver that starts the monitor when the screen turns on and stops it when the screen turns
 * off, and start then attaches this object as the monitor's listener and records the home launcher
 * package. Foreground callbacks feed evaluatePackage, which folds the preference rules into a
 * two-bit mask, and applyFlags throttles that mask and posts the matching show or hide work to the
 * main thread. create must run before start, since start and the callbacks use monitor and
 * powerManager.
 */
package com.dalrovo.android.justinstalled.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import app.sidebar.prefs.AppEvent;
import logging.LogTags;

public class BaseServiceDelegate implements assist.AssistSettings.PackageEventListener, assist.AssistSettings.ForegroundListener {

    /**
     * Package of the home launcher, set in start; the home-only rules compare each foreground
     * package with it, and it stays null until start assigns it.
     */
    protected String currentPackage;
    protected assist.AssistSettings monitor;
    protected PowerManager powerManager;

    /**
     * Looper of the background thread made in create; the monitor and the screen receiver both run
     * on it.
     */
    protected Looper looper;
    public void create(Context context) {
        Log.d(LogTags.TAG, String.format("BaseServiceDelegate.create: "));
        HandlerThread thread = new HandlerThread("JinaBaseServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        monitor = new assist.AssistSettings(context, looper);
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        // On API 26 and up the overload that takes receiver flags is used; both branches deliver
        // onReceive on the background looper rather than the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(screenReceiver, screenStateFilter, null, new Handler(looper), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(screenReceiver, screenStateFilter, null, new Handler(looper));
        }

        // Asks the application to start its services, skipped when no application instance is
        // available.
        if (JustInstalledApplication.getInstance() != null) JustInstalledApplication.getInstance().startServices();
    }

    /**
     * Pauses foreground monitoring while the screen is off and resumes it when the screen comes
     * back on; the isRunning check keeps a repeated screen-on from starting the monitor twice.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (monitor != null && !monitor.isRunning()) {
                    monitor.start(context);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                if (monitor != null) {
                    monitor.stop();
                }
            }
        }
    };

    @Override
    public void onPackageChanged(String packageName) {
        long timeStart = System.currentTimeMillis();
        // Changes seen while the device is not interactive are dropped before anything is
        // recorded.
        if (!this.powerManager.isInteractive()) {
            return;
        }
        // The access is stored with the time taken on entry, and only then are the overlay rules
        // evaluated.
        recordAccessibilityStart(timeStart, packageName, getAppContext());

        handlePackage(packageName);
    }

    @Override
    public void onEventCaptured(AppEvent event) {
        long timeStart = System.currentTimeMillis();
        // launchTimestamp is zeroed before the full stats write; this callback is only registered
        // below API 26 (see start), and a failed write is logged without rethrowing.
        event.launchTimestamp = 0L;
        try {
            DatabaseHelper.updateInstalledAppInfoStatsFull(JustInstalledApplication.getInstance(), event);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onEventCaptured", e);
        }
    }

    private static Context getAppContext() {
        return JustInstalledApplication.getInstance();
    }

    @Override
    public boolean onAppStarted(String packageName, boolean isNew) {
        long timeStart = System.currentTimeMillis();

        // Always returns false; it only re-evaluates when the app is not new, the device is
        // interactive and the keyboard blacklist preference is on.
        if (isNew || !this.powerManager.isInteractive() || !PrefsManager.blacklistKeyboards) return false;
        handlePackage(packageName);
        return false;
    }

    protected void handlePackage(String packageName) {
        evaluatePackage(packageName, false);
    }

    /**
     * Bit 1 set means the sidebar handlers are disabled, otherwise the sidebar is ensured running;
     * bit 2 does the same for the drawer. Bits are only ever added, so a mask of 0 keeps both
     * running. Example: sidebarHomeOnly on, sidebar visible and not forced, drawer hidden, and a
     * package other than the home launcher comes to the front; only the home-only sidebar rule
     * fires, flags is 1, the sidebar handlers are disabled and the drawer is ensured running.
     */
    protected void evaluatePackage(String packageName, boolean forceSidebar) {

        // bit 1 hides the sidebar, bit 2 hides the drawer everywhere
        boolean doCloseAll = false;
        boolean doDrawerEverywhere = false;
        int flags = 0;

        // A bound input method with the keyboard blacklist on hides both overlays and makes every
        // later rule skip.
        boolean inputHide = PrefsManager.blacklistKeyboards && AppSettings.isInputMethodBound(getAppContext(), null);
        if (inputHide) {
            doCloseAll = true;
            doDrawerEverywhere = true;
            flags |= 3;
        }

        // Home-only sidebar: leaving the launcher hides a visible, unforced sidebar.
        if (!doCloseAll &&PrefsManager.sidebarHomeOnly && !SidebarOverlayService.isForced() && SidebarOverlayService.isAnyViewVisible() && !AppUtils.equals(currentPackage, packageName)) {
            doCloseAll = true;
            flags |= 1;
        }

        // Hide-on-home sidebar: the opposite case, hiding a visible sidebar while the launcher
        // itself is in front.
        if (!doCloseAll &&PrefsManager.sidebarHideHome && SidebarOverlayService.isAnyViewVisible() && AppUtils.equals(currentPackage, packageName)) {
            doCloseAll = true;
            flags |= 1;
        }

        // Home-only drawer: leaving the launcher hides a visible drawer unless the sidebar service
        // is forced.
        if (!doDrawerEverywhere && PrefsManager.drawerEverywhereHomeOnly && !SidebarOverlayService.isForced() && DrawerEverywhereService.isDrawerVisible() && !AppUtils.equals(currentPackage, packageName)) {
            doDrawerEverywhere = true;
            flags |= 2;
        }

        // A blacklisted package hides both overlays whenever either one is visible, unless both
        // are already marked hidden.
        if (!(doCloseAll && doDrawerEverywhere) && (SidebarOverlayService.isAnyViewVisible() || DrawerEverywhereService.isDrawerVisible()) && AppListManager.isBlacklisted(packageName)) {
            doCloseAll = true;
            doDrawerEverywhere = true;
            flags |= 3;
        }

        // forceSidebar becomes applyFlags' force argument, which bypasses its throttle;
        // handlePackage always passes false.
        applyFlags(flags, forceSidebar);
    }

    /**
     * The drawer is started and shown only when its preference is on, overlay permission is
     * granted on API 23 and up, and the sidebar's manual-disable switch is off.
     */
    protected void ensureDrawerRunning(Context context) {
        if (!PrefsManager.drawerOverlayServiceStatus) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) return;
        if (SidebarOverlayService.isManuallyDisabled()) return;
        boolean started = DrawerEverywhereService.isRunning();
        if (PrefsManager.drawerOverlayServiceStatus) {
            if (!started) DrawerEverywhereService.startDrawerService(context);
            DrawerEverywhereService.showDrawerIfAllowed(false);
        }
    }

    /**
     * The sidebar is started and its views enabled only when its preference is on, overlay
     * permission is granted on API 23 and up, and it is not manually disabled.
     */
    protected void ensureSidebarRunning(Context context) {
        if (!PrefsManager.overlayServiceStatus) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) return;
        if (SidebarOverlayService.isManuallyDisabled()) return;
        boolean started = SidebarOverlayService.isServiceRunning(context);
        if (PrefsManager.overlayServiceStatus) {
            if (!started) SidebarOverlayService.startService(context);
            // enableViews is called only when a service instance is available.
            if (SidebarOverlayService.getInstance() != null)
                SidebarOverlayService.getInstance().enableViews();
        }
    }

    /**
     * Mask and time of the last applied call, which applyFlags uses to drop repeats.
     */
    int lastFlags = 0;
    long lastTime = 0L;
    protected void applyFlags(final int flags, boolean force) {

        long currentTime = System.currentTimeMillis();
        // An identical mask within 30000 ms of the last applied one is ignored unless forced.
        // Example: flags 1 at t=0 applies, flags 1 at t=10 s is skipped, flags 1 at t=31 s applies
        // again, and flags 0 at t=5 s would apply at once because the mask differs; lastTime only
        // moves when a mask is applied.
        if (flags == lastFlags && !force && currentTime - lastTime < 30000) return;
        lastTime = currentTime;
        lastFlags =flags;

        // The overlay work runs on the main handler, not on the monitor thread that called
        // applyFlags.
        SidebarOverlayService.postToMainHandler(new Runnable() {
            @Override
            public void run() {
                long timeStart = System.currentTimeMillis();
                if ((flags & 1) == 1) {
                    SidebarOverlayService.disableHandlersIfRunning();
                } else {
                    ensureSidebarRunning(getAppContext());
                }

                if ((flags & 2) == 2) {
                    DrawerEverywhereService.hideAll();
                } else {
                    ensureDrawerRunning(getAppContext());
                }
            }
        });

    }

    /**
     * True only when the stored home launcher package matches the monitor's current foreground
     * package; false while either one is null.
     */
    public boolean isCurrentPackage() {
        if (currentPackage != null && monitor != null) {
            if (monitor.getForegroundPackage(getAppContext()) != null) {
                return currentPackage.equals(monitor.getForegroundPackage(getAppContext()));
            }
        }
        return false;
    }

    public void start() {

        Log.d(LogTags.TAG, String.format("BaseServiceDelegate.start: "));
        try {
            // A running monitor is stopped first so it restarts with this object's listeners;
            // exceptions from this step are ignored.
            if (this.monitor.isRunning()) {
                this.monitor.stop();
            }
        } catch (Exception localException) {
        }

        // The package-change and app-start listeners are always this object; the event-capture
        // listener is set only below API 26.
        this.monitor
                .setPackageListener(this)
                .setEventCaptureListener(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? null : this)
                .setAppStartListener(this)
                .start(getAppContext());

        // The home screen's package: the home-only rules compare the foreground app with it
        try {
            currentPackage = AppSettings.getHomeLauncherPackage(getAppContext());
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in onStartCommand", ex);
        }

    }

    /**
     * Stores the time and package of a foreground change through DatabaseHelper.
     */
    void recordAccessibilityStart(long timeStart, String packageName, Context ctx) {
        DatabaseHelper.updateInstalledAppInfoStatsAccessibilityStarted(ctx, timeStart, packageName);
    }
}
