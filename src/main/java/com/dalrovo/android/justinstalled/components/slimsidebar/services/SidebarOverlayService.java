/*
 * Runs as a foreground Android service that draws edge handles and a slim sidebar panel over other
 * apps, and offers static entry points that act on the one live instance. onCreate stores that
 * instance, reloads preferences, posts the foreground notification and builds the views.
 * createViews reads three stored handle layouts, clamps their positions against the screen width,
 * creates the four views and hands them to a SidebarController, which shows the handles enabled in
 * preferences. Disabling for permissions sets handlersDisabled, while manual disabling sets
 * manuallyDisabled; enableViews clears the first and stops early while the second is set. Local
 * broadcasts about the sidebar or drawer expanding or collapsing are forwarded to the controller.
 */
package com.dalrovo.android.justinstalled.components.slimsidebar.services;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.DrawerHandlerView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.FsHandlerView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.HandlerView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.OverlayView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.SidebarHandleView;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.SlimSidebarView;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.DrawerEverywhereService;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import edge.EdgeParams;
import logging.LogTags;
import app.folders.NotificationHelper;
import overlay.BaseOverlayService;
import app.sidebar.SidebarController;

import java.io.ByteArrayOutputStream;

public class SidebarOverlayService extends BaseOverlayService {

	/**
	 * Set in onCreate and cleared at the end of onDestroy; the static helpers reach the service
	 * only through it and mostly do nothing, or return null or false, while it is null.
	 */
	private static SidebarOverlayService instance;
	/**
	 * Request code stored by setRestartToken; only clearRestartToken with the same code resumes
	 * the views, and stopSidebarService resets it to 0.
	 */
	private static long restartToken;
	public static boolean globalFlag;
	private Handler mainHandler;
	private WindowManager windowManager;
	private SidebarController controller;
	private SlimSidebarView folderView;
	private HandlerView slimSidebar;
	private FsHandlerView fullSidebar;
	private DrawerHandlerView drawerHandle;
	/**
	 * Set to true only by disableHandlers(true), the permission flow, and cleared by enableViews;
	 * canShowSidebar requires it to be true.
	 */
	private boolean handlersDisabled = false;
	/**
	 * Set by suspendIfActive and toggleViewsManually(true); while it is true, enableViews returns
	 * before showing anything.
	 */
	private boolean manuallyDisabled = false;
	/**
	 * True only between a successful createViews and the next removeViews; hasSlimSidebar,
	 * hasFullSidebar and hasDrawerHandle check it because the view fields keep their objects after
	 * removal.
	 */
	private boolean viewsCreated = false;
	// Screen width and height in pixels when the views were last created
	protected int maxSize;
	protected int baseSize;

	/**
	 * Does nothing before onCreate or after removeViews, since removeViews sets controller to
	 * null.
	 */
	public static void refreshViews() {
		if (instance == null) return;
		if (instance.controller != null) {
			instance.controller.showSidebarFromShortcut();
		}
	}

	public static void clearSearch() {
		if(instance != null && instance.folderView != null) {
			instance.folderView.setSearchMode(false);
		}
	}

	/**
	 * Only the three handle targets map to a view; SIDEBAR, SIDEBAR_FS and BOTH fall through to
	 * null, as does a missing instance.
	 */
	public static SidebarHandleView getHandlerView(OverlayTarget mode) {
		if (instance == null) return null;
		switch (mode) {
			case HANDLER: return instance.slimSidebar;
			case HANDLER_FS: return instance.fullSidebar;
			case HANDLER_DRAWER: return instance.drawerHandle;
		}
		return null;
	}

	/**
	 * The codes are not contiguous: 4 and 6 to 9 are not used.
	 */
	public enum OverlayTarget {
		HANDLER(0), SIDEBAR(1), HANDLER_FS(2), SIDEBAR_FS(3), HANDLER_DRAWER(5), BOTH(10);
		public final int code;

		OverlayTarget(int code) {
			this.code = code;
		}

		/**
		 * Any unknown code falls back to HANDLER, so fromCode(4) or fromCode(-1) both give
		 * HANDLER.
		 */
		public static OverlayTarget fromCode(int code) {
			switch(code) {
				case 0: return HANDLER;
				case 1: return SIDEBAR;
				case 2: return HANDLER_FS;
				case 3: return SIDEBAR_FS;
				case 5: return HANDLER_DRAWER;
				case 10: return BOTH;
				default: return HANDLER;
			}
		}
	}

	public static SidebarOverlayService getInstance() {
		return instance;
	}

	public ByteArrayOutputStream bitmapBuffer = new ByteArrayOutputStream();

	/**
	 * Decodes the whole buffer on each call, so every call builds a new Bitmap; it returns null
	 * when there is no instance or the buffer is empty, and BitmapFactory also returns null for
	 * bytes it cannot decode.
	 */
	public static Bitmap getCachedBitmap() {
		if (instance != null && instance.bitmapBuffer != null && instance.bitmapBuffer.size() != 0) {
			return BitmapFactory.decodeByteArray(instance.bitmapBuffer.toByteArray(), 0, instance.bitmapBuffer.size());
		} else {
			return null;
		}
	}

	/**
	 * Without a service this reports BOTH, the same value the field starts with.
	 */
	public static OverlayTarget getDisplayMode() {
		return instance != null ? instance.displayMode : OverlayTarget.BOTH;
	}

	public static boolean canShowSidebar() {
		// True only in the permission-disabled state: handlersDisabled is set, no handle or panel
		// is VISIBLE, and at least one of the three sidebar preferences is on.
		return instance != null && instance.handlersDisabled && !instance.hasVisibleHandle() && instance.isAnySidebarEnabled();
	}

	public static boolean isManuallyDisabled() {
		return (instance != null) && instance.manuallyDisabled;
	}

	public static boolean hasDrawerHandle() {
		return instance != null && instance.viewsCreated && instance.drawerHandle != null;
	}

	public static boolean isAnyViewVisible() {
		return instance != null && instance.hasVisibleViews();
	}

	public static boolean hasFullSidebar() {
		return instance != null && instance.viewsCreated && instance.fullSidebar != null;
	}

	public static boolean isDisplayingViews() {
		return instance != null && instance.shouldDisplayViews();
	}

	public static boolean isServiceAvailable() {
		return instance != null && instance.isBound();
	}

	public static boolean isForced() {
		return instance == null ? false : instance.forced;
	}
	public static boolean isSuppressed() {
		// Suppression only counts while forced mode is on, so setSuppressed(true) alone leaves
		// this false.
		return isForced() && instance != null && instance.suppressed;
	}
	public static boolean hasSlimSidebar() {
		return instance != null && instance.viewsCreated && instance.slimSidebar != null;
	}

	/**
	 * Exceptions thrown by the controller are logged here and not passed to the caller.
	 */
	public static void toggleDrawerHandler(boolean visible) {
		try {
			if (instance == null) return;
			if (instance.controller != null) {
				instance.controller.setDrawerHandlerVisible(visible);
			}
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in justToggleDrawerHandler", e);
		}
	}

	/**
	 * Always passes forceHide as false.
	 */
	public static void toggleSlimSidebar(boolean visible) {
		try {setSidebarVisibility(visible, false);
		} catch (Exception e) {Log.e(LogTags.TAG, "Error in justToggleSlimSidebar", e);}

	}

	/**
	 * Unlike the toggle wrappers, this has no try block, so an exception from the controller
	 * reaches the caller.
	 */
	public static void setSidebarVisibility(boolean visible, boolean forceHide) {
			if (instance == null) return;
			if(instance.controller != null) {
				instance.controller.setSidebarVisible(visible, forceHide);
			}
	}

	private static void startServiceInternal(Context context) {
		SidebarOverlayService.startService(context);
	}


	/**
	 * A later call overwrites the stored code, so only the newest code resumes the views in
	 * clearRestartToken.
	 */
	public static void setRestartToken(long requestCode) {
		restartToken = requestCode;
		suspendIfActive();
	}

	/**
	 * Returns whether a handle was visible before disabling; when the service is not bound it
	 * returns false and leaves manuallyDisabled unchanged.
	 */
	public static boolean suspendIfActive() {
		boolean ret = false;

		if (isServiceAvailable()) {
			ret = instance.disableHandlers(false);
			instance.manuallyDisabled = true;
		}
		return ret;
	}

	public static void refreshFolder() {
		if (instance != null && instance.folderView != null) {
			instance.folderView.reloadFolderContent();
		}
	}

	/**
	 * stopSidebarService runs at once, and the start is posted 300 ms later on the main looper; if
	 * the old instance is still set and bound by then, startService skips the start and returns
	 * false.
	 */
	public static void restartService(final Context context) {
		try {
			stopSidebarService();

			// restart the service after 300ms
			new Handler(Looper.getMainLooper()).postDelayed(() ->
					SidebarOverlayService.startServiceInternal(context), 300);

		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in restartService", e);
		}
	}

	public static void restoreAfterPermissionsWithToast() {
		restoreAfterPermissions(true);
	}

	/**
	 * Acts only after a permission-flow disable; if manuallyDisabled is set, enableViews still
	 * returns before showing anything.
	 */
	public static void restoreAfterPermissions(boolean showToast) {
		try {
			if(instance == null || !instance.isBound()) return;
			if(instance.handlersDisabled) {
				if(showToast) Toast.makeText(instance, "Enabling Sidebar Everywhere", Toast.LENGTH_SHORT).show();
				instance.enableViews();
			}
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in restoreAfterPermissions", e);
		}
	}

	/**
	 * The manual flag has to be cleared before enableViews, which otherwise returns early.
	 */
	public static void resumeIfActive() {
		if (isServiceAvailable()) {
			instance.manuallyDisabled = false;
			instance.enableViews();
		}
	}

	/**
	 * A code that does not match leaves both the token and the suspension in place.
	 */
	public static void clearRestartToken(long requestCode) {
		if ((requestCode == restartToken) ) {
			resumeIfActive();
			restartToken = 0;
		}
	}

	public static void blinkHandler(boolean restart) {
		try {
			if (getInstance() != null && getInstance().controller!= null) {
				getInstance().controller.updateHandlers(restart);
			}
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in blinkHandler", e);
		}
	}

	/**
	 * Returns false and stores nothing when there is no instance; the stored mode is what
	 * getDisplayMode then reports.
	 */
	public static boolean setForcedMode(boolean forced, OverlayTarget mode) {
		boolean ret = false;
		if (instance != null) {
			instance.forced = forced;
			instance.displayMode = mode;
			ret = true;
		}
		return ret;
	}

	public static boolean isServiceRunning(Context context) {
		return (instance != null) && instance.isBound();
	}

	public static boolean setSuppressed(boolean suppressed) {
		boolean ret = false;
		if (instance != null) {
			instance.suppressed = suppressed;
			ret = true;
		}
		return ret;
	}

	public static void resetSidebar() {
		if (instance == null) return;
		if(instance.controller != null)
			instance.controller.collapseSidebar();
	}

	/**
	 * Returns false only when an instance is already bound; otherwise it returns true, even when
	 * startForegroundService throws and the error is only logged.
	 */
	public static boolean startService(Context context) {
		if (isServiceRunning(context)) {
			Log.v(LogTags.TAG, String.format("SidebarOverlayService skipped startService: already created"));
			return false;
		} else {
			Log.v(LogTags.TAG, String.format("SidebarOverlayService.startService: "));
			Intent i = new Intent(context, SidebarOverlayService.class);
			i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			// On Android O and later a service started this way must call startForeground soon;
			// onCreate and onStartCommand both call showForegroundNotification, which always does
			// so on these versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try {
					context.startForegroundService(i);
				} catch (Exception e) {
					Log.e(LogTags.TAG, "Error in startService", e);
				}
			} else {
				context.startService(i);
			}
		}
		return true;
	}

	/**
	 * Views are removed before stopSelf; onDestroy later clears instance. The token is reset even
	 * when no instance exists.
	 */
	public static void stopSidebarService() {
		if (instance != null) {
			instance.removeViews();
			instance.stopSelf();
			instance.stopForegroundNotification();
		}
		restartToken = 0;
	}

	/**
	 * SIDEBAR_FS flips the full sidebar preference; every other target flips the slim sidebar
	 * preference.
	 */
	public static void toggleSidebar(Context activity, OverlayTarget type) {
		if (type == OverlayTarget.SIDEBAR_FS)
			setSidebarEnabled(activity, type,  !PrefsManager.fullSidebarEnabled);
		else
			setSidebarEnabled(activity, type,  !PrefsManager.slimSidebarEnabled);
	}

	/**
	 * Goes through the permission flow without a toast, so it sets handlersDisabled, unlike
	 * disableHandlersIfRunning.
	 */
	public static void disableHandlersSilently() {
		disableForPermissions(false);
	}

	public RemoteViews getRemoteViews() {
		return remoteViews;
	}

	public RemoteViews getExpandedRemoteViews() {
		return expandedRemoteViews;
	}

	private RemoteViews remoteViews;
	private RemoteViews expandedRemoteViews;

	protected boolean forced = false;
	protected OverlayTarget displayMode = OverlayTarget.BOTH;
	protected boolean suppressed = false;
	public void stopForegroundNotification() {
		NotificationHelper.cancelServiceNotification(this);
	}

	public void clearRemoteViews() {
		remoteViews = null;
		expandedRemoteViews = null;
	}

	/**
	 * Only the slim handle check requires viewsCreated, and the panel counts here only when
	 * VISIBLE.
	 */
	public boolean hasVisibleHandle() {
		if ((viewsCreated && slimSidebar != null && slimSidebar.getVisibility() == View.VISIBLE)
				|| (folderView != null &&  folderView.getVisibility() == View.VISIBLE)
				|| (fullSidebar != null && fullSidebar.getVisibility() == View.VISIBLE)
				|| (drawerHandle != null && drawerHandle.getVisibility() == View.VISIBLE)
		)
			return true;

        return  false;
    }

	public boolean isAnySidebarEnabled() {
		return PrefsManager.slimSidebarEnabled || PrefsManager.fullSidebarEnabled || PrefsManager.drawerHandlerEnabled;
	}

	/**
	 * Looser than hasVisibleHandle: the panel counts when it is not GONE, so INVISIBLE counts too,
	 * and a visible drawer from DrawerEverywhereService also counts.
	 */
	public boolean hasVisibleViews() {
		if ((viewsCreated && slimSidebar != null && slimSidebar.getVisibility() == View.VISIBLE)
				|| (folderView != null &&  folderView.getVisibility() != View.GONE)
				|| (fullSidebar != null && fullSidebar.getVisibility() == View.VISIBLE)
				|| (drawerHandle != null && drawerHandle.getVisibility() == View.VISIBLE)
				|| (DrawerEverywhereService.isRunning() && DrawerEverywhereService.isDrawerVisible())
		)
			return true;

		return  false;
	}

	/**
	 * createDefaultViews passes recreate as true, so a missing overlay permission shows a toast;
	 * recreateViews lets the caller choose.
	 */
	public void rebuildViews() {
		this.removeViews();
		this.createDefaultViews();
	}

	public void recreateViews(boolean recreate) {
		this.removeViews();
		this.createViews(recreate);
	}

	/**
	 * These action strings must match the ones broadcast through LocalBroadcastManager;
	 * unregisterAppReceivers removes the same three receiver objects.
	 */
	protected void registerReceivers() {
		LocalBroadcastManager.getInstance(getApplication()).registerReceiver(collapsedReceiver , new IntentFilter("MOBEE_SIDEBAR_COLLAPSED"));
		LocalBroadcastManager.getInstance(getApplication()).registerReceiver(expandedReceiver , new IntentFilter("MOBEE_SIDEBAR_EXPANDED"));
		LocalBroadcastManager.getInstance(getApplication()).registerReceiver(drawerExpandedReceiver, new IntentFilter("MOBEE_DRAWER_EXPANDED"));
	}

	@Override
	public void onViewVisibilityChanged(View view, int visibility) {  }

	/**
	 * After a collapse the missing handles come back unless the permission flow disabled them; any
	 * exception, including a null controller after removeViews, is dropped.
	 */
	public BroadcastReceiver collapsedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(LogTags.TAG, String.format("SidebarOverlayService.onReceive: SIDEBAR_COLLAPSED"));
			try {
				if (!handlersDisabled)
					controller.showMissingHandlers();
			} catch (Exception e) { }
		}
	};

	public BroadcastReceiver expandedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(LogTags.TAG, String.format("SidebarOverlayService.onReceive: SIDEBAR_EXPANDED"));
			try {
				controller.onSidebarLaunched();
			} catch (Exception e) { }
		}
	};

	public BroadcastReceiver drawerExpandedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(LogTags.TAG, String.format("SidebarOverlayService.onReceive: DRAWER_EXPANDED"));
			try {controller.onDrawerLaunched(); } catch (Exception e) { }
		}
	};

	/**
	 * Only handles that are not GONE are collapsed; the panel in folderView is not touched here.
	 */
	public void collapseAllViews() {
		if(slimSidebar != null && slimSidebar.getVisibility() != View.GONE) slimSidebar.collapse();
		if(fullSidebar != null && fullSidebar.getVisibility() != View.GONE) fullSidebar.collapse();
		if(drawerHandle != null && drawerHandle.getVisibility() != View.GONE) drawerHandle.collapse();
	}

	public void setRemoteViews(RemoteViews remoteViews) {
		this.remoteViews = remoteViews;
	}

	/**
	 * Each enabled sidebar must be on screen. For example, with views created and the slim sidebar
	 * enabled, a GONE handle with a GONE panel gives false; with no sidebar enabled and
	 * drawerOptional off, the result is true. Without views it is always false.
	 */
	public boolean shouldDisplayViews() {
		boolean ok = viewsCreated;
		if(ok && PrefsManager.slimSidebarEnabled) {
			if ( !(slimSidebar != null &&  this.slimSidebar.getVisibility() == View.VISIBLE) &&
				!(folderView != null && folderView.getVisibility() != View.GONE)
			) {
				return false;
			}
		}
		if (ok && PrefsManager.fullSidebarEnabled && !(fullSidebar != null && fullSidebar.getVisibility() == View.VISIBLE)) return false;
		if (ok && PrefsManager.drawerHandlerEnabled && !(drawerHandle != null && drawerHandle.getVisibility() == View.VISIBLE)) return false;

		if (PrefsManager.drawerOptional && ! (DrawerEverywhereService.isRunning() && DrawerEverywhereService.isDrawerVisible())) return false;

		return ok;
	}

	public void setExpandedRemoteViews(RemoteViews expandedRemoteViews) {
		this.expandedRemoteViews = expandedRemoteViews;
	}

	/**
	 * The rebuild reads getScreenWidth() and screenHeight again, so handle positions are clamped
	 * against the dimensions current at that point.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		showForegroundNotification();
		super.onConfigurationChanged(newConfig);
		Log.v(LogTags.TAG, String.format("SidebarOverlayService.onConfigurationChanged: "));

		this.rebuildViews();
	}

	/**
	 * Preferences are reloaded before the notification and createViews, which both read
	 * PrefsManager flags; windowManager is set before createViews because removeViews uses it.
	 * registerReceivers sits outside the try, so it runs even when view creation throws.
	 */
	@Override
	public void onCreate() {
		Log.d(LogTags.TAG, String.format("SidebarOverlayService.onCreate: "));
		super.onCreate();

		this.instance = this;
		viewsCreated = false;

		PrefsManager.reloadPreferences(this);
		showForegroundNotification();

		this.contextWrapper = ThemeUtils.applyPreferredTheme(this, true);
		this.themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();

		mainHandler = new Handler(Looper.getMainLooper());

		try {
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			createViews(false);

		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in onCreate", e);
		}

		registerReceivers();

	}

	/**
	 * instance is cleared last, so calls made while the views are being removed can still reach
	 * the service; after that the static helpers do nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		hideForegroundNotification();

		unregisterAppReceivers();

		this.removeViews();
		instance = null;
	}

	/**
	 * Each start request posts the foreground notification again before the base class handles it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showForegroundNotification();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Below Android O this runs only when the notification icon preference is on. Notification id
	 * 221 is the one hideForegroundNotification cancels.
	 */
	protected void showForegroundNotification() {
		if (PrefsManager.sidebarNotificationIcon || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Log.v(LogTags.TAG, String.format("SidebarOverlayService.showForegroundNotification: "));
			Notification notification = NotificationHelper.createOverlayNotification(this, true);
			try {
				super.startForeground(221, notification);
			} catch (Exception e) {
				Toast.makeText(instance, R.string.generic_error, Toast.LENGTH_SHORT).show();
				Log.e(LogTags.TAG, "Error in onStartCommand", e);
			}
		}
	}

	protected boolean createDefaultViews() {
		return this.createViews(true);
	}

	/**
	 * When the overlay permission is missing on Android M and later, it returns false and leaves
	 * any existing views untouched; the toast appears only when recreate is true.
	 */
	protected boolean createViews(boolean recreate) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			if (recreate) Toast.makeText(this, R.string.permission_overlay_denied_msg, Toast.LENGTH_LONG).show();
			return false;
		}

		this.removeViews();

		maxSize = getScreenWidth();
		baseSize = screenHeight;

		// The two numbers after the target are the values handed to readHandlerLayout: x 0 for the
		// full handle, maxSize for the slim one, and half the screen height for both.
		HandleLayout handleLayout = PrefsManager.readHandlerLayout(this, OverlayTarget.HANDLER_FS, 0, (int) (baseSize / 2.0f));
		HandleLayout slimHandleLayout = PrefsManager.readHandlerLayout(this, OverlayTarget.HANDLER, maxSize, (int) (baseSize / 2.0f));
		// When centred, the first value uses the full handle's scaled height: with maxSize 1080
		// and a height of 200 it is (1080 - 200) / 2 = 440, and the second is the full height.
		// Otherwise the values are 0 and baseSize / 3.5, for example 2340 / 3.5 = 668.
		HandleLayout drawerHandleLayout = PrefsManager.readHandlerLayout(this, OverlayTarget.HANDLER_DRAWER,
				PrefsManager.drawerCentered ? (maxSize - handleLayout.getScaledHeight(this)) / 2 : 0,
				PrefsManager.drawerCentered ? baseSize : (int) (baseSize / 3.5f));

		// a sizeMode of 3 keeps the stored position, any other value mirrors it from the right edge
		int o = resolveOffset((handleLayout.sizeMode == 3) ? handleLayout.position :
						maxSize - handleLayout.position,
				handleLayout.getScaledWidth(this));
		// Example with maxSize 1080 and scaled width 60: sizeMode 1 and position 100 give 1080 -
		// 100 = 980, kept since it is below 1020; sizeMode 3 and position 1050 are clamped to
		// 1020.
		int s = resolveOffset((slimHandleLayout.sizeMode == 3) ? slimHandleLayout.position :
						maxSize - slimHandleLayout.position,
				slimHandleLayout.getScaledWidth(this));
		// A centred drawer uses resolveFixedOffset, which ignores the width, so the result can
		// reach maxSize.
		int d = PrefsManager.drawerCentered ? resolveFixedOffset((drawerHandleLayout.sizeMode == 3) ? drawerHandleLayout.position :
								maxSize - drawerHandleLayout.position,
						drawerHandleLayout.getScaledWidth(this)) :
			resolveOffset((drawerHandleLayout.sizeMode == 3) ? drawerHandleLayout.position :
					maxSize - drawerHandleLayout.position,
				drawerHandleLayout.getScaledWidth(this));

		// Unless disableForcedAlignment is on, every sizeMode other than 3 is snapped to the right
		// edge and the clamped value is discarded: 1080 - 60 = 1020.
		o = 	(handleLayout.sizeMode != 3 && !PrefsManager.disableForcedAlignment) ?
				maxSize - handleLayout.getScaledWidth(this) : o;

		s =  (slimHandleLayout.sizeMode != 3 && !PrefsManager.disableForcedAlignment) ?
				maxSize - slimHandleLayout.getScaledWidth(this) : s;

		d =  (drawerHandleLayout.sizeMode != 3 && !PrefsManager.disableForcedAlignment) ?
				maxSize - drawerHandleLayout.getScaledWidth(this) : d;

		// Each view gets its resolved x, the offset from its layout and its own view id.
		fullSidebar = new FsHandlerView(this, o, handleLayout.offset,
				R.id.overlay_handler_id_2);

		slimSidebar=new HandlerView(this, s, slimHandleLayout.offset,
						R.id.overlay_handler_id_1);

		drawerHandle=new DrawerHandlerView(this, d, drawerHandleLayout.offset,
				R.id.overlay_handler_id_3);

		// The panel gets Gravity.END unless the slim handle's orientation is RIGHT, in which case
		// it gets Gravity.LEFT.
		folderView = new SlimSidebarView(this,
				slimSidebar.getViewOrientation() !=  EdgeParams.EdgeOrientation.RIGHT ? Gravity.END : Gravity.LEFT, PrefsManager.slimSidebarLabels);
		folderView.setOpenFolderExternally(!PrefsManager.slimSidebarInnerFolders);

		// The controller is built only after all four views exist, and viewsCreated is set before
		// any show call, so a non-null controller always goes with viewsCreated true.
		controller = new SidebarController(this, fullSidebar , slimSidebar, folderView, drawerHandle);

		viewsCreated = true;

		if (PrefsManager.slimSidebarEnabled) {
			controller.showHandler();
		}
		if (PrefsManager.fullSidebarEnabled) {
			controller.showHandlerFS();
		}
		if (PrefsManager.drawerHandlerEnabled) {
			controller.showDrawerHandler();
		}

		// Every path that reaches this point returns true.
		return viewsCreated;
	}

	/**
	 * For each view: hide it, detach it from the window manager, then release it. The inner try
	 * lets release run when removeView throws, for example for a view that was never attached, and
	 * each outer try keeps one failing view from stopping the rest. The view fields keep their
	 * objects; controller and viewsCreated are what mark the views as gone.
	 */
	protected void removeViews() {

		if(fullSidebar != null)
		try {
			fullSidebar.setVisibility(View.GONE);
			try { windowManager.removeView(fullSidebar);} catch (Exception e){}
			fullSidebar.release();
		} catch (Exception e) {	}

		if(drawerHandle != null)
		try {
			drawerHandle.setVisibility(View.GONE);
			try { windowManager.removeView(drawerHandle);} catch (Exception e){}
			drawerHandle.release();
		} catch (Exception e) {	}

		if (slimSidebar != null) {
			try {
				slimSidebar.setVisibility(View.GONE);
				try {
					windowManager.removeView(slimSidebar);
				} catch (Exception e){}
				slimSidebar.release();
			} catch (Exception e) {	}
		}

		if (folderView != null) {
			try {
				folderView.setVisibility(View.GONE);

				try { windowManager.removeView(folderView);} catch (Exception e){}
				folderView.release();
			} catch (Exception e) {	}
		}
		controller = null;
		viewsCreated = false;

	}

	/**
	 * Returns true for enable and false for disable, whatever happened; unlike suspendIfActive it
	 * does not check that the service is bound.
	 */
	public boolean toggleViewsManually(boolean disable) {

		if (disable) {
			Log.v(LogTags.TAG, String.format("SidebarOverlayService.toggleViewsManually: disable"));
			disableHandlers(false);
			manuallyDisabled = true;
		} else {
			Log.v(LogTags.TAG, String.format("SidebarOverlayService.toggleViewsManually: enable"));
			manuallyDisabled = false;
			this.enableViews();
		}

		return !disable;
	}

	/**
	 * Each receiver is removed in its own try, so one failure does not skip the others.
	 */
	protected void unregisterAppReceivers() {
		try { LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(collapsedReceiver); }
		catch (Exception e){		Log.e(LogTags.TAG, "Error in unregisterAppReceivers", e);}

		try { LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(expandedReceiver); }
		catch (Exception e){		Log.e(LogTags.TAG, "Error in unregisterAppReceivers", e);}

		try { LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(drawerExpandedReceiver); }
		catch (Exception e){		Log.e(LogTags.TAG, "Error in unregisterAppReceivers", e);}
	}

	/**
	 * Returns whether a handle was visible before disabling. handlersDisabled is only set in the
	 * permission flow; a manual disable leaves it false, so canShowSidebar stays false in that
	 * case. The handles go (GONE), so that enableViews brings them back through
	 * showMissingHandlers.
	 */
	public boolean disableHandlers(boolean isPermissionFlow) {
		// Logs whether this call is part of the permission flow.
		Log.d(LogTags.TAG, String.format("SidebarOverlayService.disableHandlers: %s", isPermissionFlow));
		// Captured before the refresh, so the result describes the state before disabling.
		boolean ret = this.hasVisibleHandle();
		if(isPermissionFlow) handlersDisabled = true;
		if (controller != null) controller.refreshHandlers(isPermissionFlow);
		// The manual flow passes false both here and to refreshHandlers; only the permission flow
		// passes true.
		DrawerEverywhereService.setDrawerHidden(isPermissionFlow);
		hideForegroundNotification();
		return ret;
	}

	/**
	 * Cancels only when the icon preference is on and the service is bound; on Android O and later
	 * without that preference, the notification posted by startForeground stays.
	 */
	public void hideForegroundNotification() {
		if (PrefsManager.sidebarNotificationIcon) {
			if (isBound()) {
				NotificationHelper.cancelNotification(this, 221);
			}
		}
	}

	/**
	 * handlersDisabled is cleared even when a manual disable stops this early. The drawer is
	 * offered before the sidebar check, so it can come back when no sidebar is enabled.
	 */
	public void enableViews() {
		Log.d(LogTags.TAG, String.format("SidebarOverlayService.enableViews: "));
		this.handlersDisabled = false;

		if(manuallyDisabled) {
			Log.d(LogTags.TAG, String.format("SidebarOverlayService.enableViews: SKIPPED MANUALLY"));
			return;
		}

		DrawerEverywhereService.showDrawerIfAllowed(true);

		if (!isAnySidebarEnabled()) return;
		if (!viewsCreated) {
			// Fails when the overlay permission is missing, and then nothing more is shown.
			if (!createDefaultViews()) return;
			// The notification posted while nothing could be drawn offers to resume: it is posted again.
			showForegroundNotification();
		}

		// controller is non-null here because viewsCreated is true; the notification is hidden
		// when the controller reports that it showed the handles.
		if (controller.showMissingHandlers()) hideForegroundNotification();
	}

	/**
	 * Only SIDEBAR_FS writes the full sidebar preference; every other target, HANDLER_DRAWER
	 * included, writes the slim one.
	 */
	public static void setSidebarEnabled(Context context, OverlayTarget type, boolean enabled) {
		Log.d(LogTags.TAG, String.format("SidebarOverlayService.toggleSidebarService: %s %s", type, enabled));

		if(type == OverlayTarget.SIDEBAR_FS)
			PrefsManager.savePref(context, "full_sidebar_enabled", enabled);
		else
			PrefsManager.savePref(context, "slim_sidebar_enabled", enabled);

		// Enabling starts the service when it is not running. In every other case, including
		// disabling, an existing instance has its views rebuilt from the new preference.
		if (enabled && (!isServiceAvailable() || instance == null)) {
			startService(context);
		} else if (instance != null) {
			instance.rebuildViews();
			instance.hideForegroundNotification();
		}
	}

	/**
	 * Sets handlersDisabled through disableHandlers(true); restoreAfterPermissions undoes it, and
	 * the toast text is fixed.
	 */
	public static void disableForPermissions(boolean showToast) {
		try {
			if(instance == null || !instance.isBound()) return;
			if(showToast) Toast.makeText(instance, "Temporarily disabled Sidebar Everywhere", Toast.LENGTH_SHORT).show();
			instance.disableHandlers(true);
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in disableForPermissions", e);
		}
	}

	/**
	 * Manual-flow disable that neither sets manuallyDisabled nor checks that the service is bound.
	 */
	public static void disableHandlersIfRunning() {
		if (getInstance() != null) {
			getInstance().disableHandlers(false);
		}
	}

	/**
	 * Keeps a handle of the given width inside the screen: the position is clamped between the
	 * left edge and maxSize minus the width.
	 */
	protected int resolveOffset(int position, int width) {
		// With maxSize 1080 and width 60, position 1100 gives 1020 and position -5 gives 0; a
		// width above maxSize makes the upper bound negative, so the result is 0.
		return Math.max(0, Math.min(position, maxSize - width));
	}

	/**
	 * For a handle placed at a fixed position: only clamped to the screen, whatever its width.
	 */
	protected int resolveFixedOffset(int position, int width) {
		// The width is not used: position 1100 gives 1080 and -5 gives 0.
		return Math.max(0, Math.min(position, maxSize));
	}

	/**
	 * Docks an overlay view of this service on the side given by orientation (a Gravity value).
	 */
	@Override
	public void positionView(View view, int orientation) {
		// Views that are not OverlayView instances are left as they are.
		if (view instanceof OverlayView) {
			((OverlayView) view).setGravityOrientation(orientation);
			((OverlayView) view).safeUpdateViewLayout();
		}
	}

	/**
	 * Returns false without posting when there is no instance; otherwise the action runs later on
	 * the main looper.
	 */
	public static boolean postToMainHandler(Runnable action) {
		if (instance == null || instance.mainHandler == null) return false;
		instance.mainHandler.post(action);
		return true;
	}

	/**
	 * Plain holder with public, mutable fields; dimension and percent scale the base handle width
	 * and height.
	 */
	public static class HandleLayout {
		public int position;
		public int offset;
		public int sizeMode;
		public int dimension;
		public int percent;
		public PrefsManager.HotspotShape shape;
		public boolean usesFixedSize;

		public HandleLayout(int position, int offset, int sizeMode, int dimension, int percent, PrefsManager.HotspotShape shape, boolean usesFixedSize) {
			this.position = position;
			this.offset = offset;
			this.sizeMode = sizeMode;
			this.dimension = dimension;
			this.percent = percent;
			this.shape = shape;
			this.usesFixedSize = usesFixedSize;
		}

		/**
		 * Integer arithmetic truncates: a base height of 101 px at 33 percent gives 3333 / 100 =
		 * 33.
		 */
		public int getScaledHeight(Context c) {
			return getHandleHeight(c) * percent / 100;
		}

		/**
		 * A base width of 120 px with dimension 50 gives 60.
		 */
		public int getScaledWidth(Context c) {
			return getHandleWidth(c) * dimension/ 100;
		}

		public int getHandleHeight(Context c) {
			// CIRCULAR uses the sb_handler dimensions; every other shape uses the manual handler
			// dimensions, in getHandleWidth as well.
			if (shape == PrefsManager.HotspotShape.CIRCULAR) return c.getResources().getDimensionPixelSize(R.dimen.sb_handler_height);
			else return c.getResources().getDimensionPixelSize(R.dimen.sb_manual_handler_height);
		}

		public int getHandleWidth(Context c) {
			if (shape == PrefsManager.HotspotShape.CIRCULAR) return c.getResources().getDimensionPixelSize(R.dimen.sb_handler_width);
			else return c.getResources().getDimensionPixelSize(R.dimen.sb_manual_handler_width);
		}
	}
}
