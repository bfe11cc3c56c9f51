package com.dalrovo.android.justinstalled.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.components.slimsidebar.views.OverlayView;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import logging.LogTags;
import overlay.BaseOverlayService;

/**
 * Drawer everywhere: a floating drawer icon shown over other apps. A tap opens the drawer
 * (JinaMainActivity, FROM = DRAWER_EVERYWHERE), a drag moves the icon unless its position is
 * locked, and the position is kept in the internal prefs. The icon can be hidden for a while
 * (floating keyboard, permission flows, foreground-app rules) and brought back when allowed.
 */
public class DrawerEverywhereService extends BaseOverlayService {

    private static DrawerEverywhereService instance;

    private DrawerIconView drawerView;
    // Set while another component asks the icon to stay away
    private boolean drawerHidden = false;

    public static void startDrawerService(Context context) {
        if (isRunning()) {
            Log.v(LogTags.TAG, String.format("DrawerEverywhereService skipped startDrawerService: already created"));
            return;
        }
        Log.v(LogTags.TAG, String.format("DrawerEverywhereService.startDrawerService: "));
        try {
            context.startService(new Intent(context, DrawerEverywhereService.class));
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in startDrawerService", e);
        }
    }

    public static void stopDrawerService() {
        if (instance != null) {
            instance.removeDrawerView();
            instance.stopSelf();
        }
    }

    public static boolean isRunning() {
        return instance != null && instance.isBound();
    }

    public static boolean isDrawerVisible() {
        return instance != null && instance.drawerView != null && instance.drawerView.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding keeps the icon away until showDrawerIfAllowed(true) clears the request; false shows
     * it again if allowed.
     */
    public static void setDrawerHidden(boolean hidden) {
        if (instance == null) return;
        if (hidden) {
            instance.drawerHidden = true;
            instance.setIconVisible(false);
        } else {
            showDrawerIfAllowed(true);
        }
    }

    /**
     * Shows the icon when the drawer overlay is enabled, the overlay permission is granted and no
     * hide request is pending. clearHidden drops a pending hide request first.
     */
    public static void showDrawerIfAllowed(boolean clearHidden) {
        if (instance == null) return;
        if (clearHidden) instance.drawerHidden = false;
        if (instance.drawerHidden || !PrefsManager.drawerOverlayServiceStatus) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(instance)) return;
        if (instance.drawerView == null) instance.createDrawerView();
        instance.setIconVisible(true);
    }

    public static void hideAll() {
        if (instance == null) return;
        instance.setIconVisible(false);
    }

    @Override
    public void onCreate() {
        Log.d(LogTags.TAG, String.format("DrawerEverywhereService.onCreate: "));
        super.onCreate();
        instance = this;
        PrefsManager.reloadPreferences(this);
        this.contextWrapper = ThemeUtils.applyPreferredTheme(this, false);
        try {
            createDrawerView();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onCreate", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        showDrawerIfAllowed(false);
        return ret;
    }

    @Override
    public void onDestroy() {
        Log.d(LogTags.TAG, String.format("DrawerEverywhereService.onDestroy: "));
        removeDrawerView();
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The stored position may be off screen in the new orientation
        if (drawerView != null) {
            drawerView.restorePosition();
        }
    }

    @Override
    public void positionView(View view, int orientation) {
        if (view instanceof OverlayView) {
            ((OverlayView) view).setGravityOrientation(orientation);
            ((OverlayView) view).safeUpdateViewLayout();
        }
    }

    @Override
    public void onViewVisibilityChanged(View view, int visibility) {
        Log.v(LogTags.TAG, String.format("DrawerEverywhereService.onViewVisibilityChanged: %d", visibility));
    }

    /**
     * Without the overlay permission no window is added.
     */
    protected void createDrawerView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }
        removeDrawerView();
        drawerView = new DrawerIconView(this);
    }

    protected void removeDrawerView() {
        if (drawerView != null) {
            try {
                drawerView.setVisibility(View.GONE);
                drawerView.removeOverlayView();
                drawerView.release();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in removeDrawerView", e);
            }
            drawerView = null;
        }
    }

    protected void setIconVisible(boolean visible) {
        if (drawerView != null) {
            drawerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void openDrawer() {
        Intent intent = JinaMainActivity.createLaunchIntent();
        intent.putExtra("FROM", "DRAWER_EVERYWHERE");
        intent.putExtra("TIMESTAMP", System.currentTimeMillis());
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in openDrawer", e);
        }
    }

    /**
     * The floating icon. Its window is placed by top-left coordinates stored under
     * DRAWER_EVERYWHERE_X / _Y; by default it sits on the right edge at a third of the height.
     */
    protected static class DrawerIconView extends OverlayView {
        private final DrawerEverywhereService owner;
        private final int touchSlop;
        private float pressRawX;
        private float pressRawY;
        private int startX;
        private int startY;
        private boolean movedByUser = false;

        DrawerIconView(DrawerEverywhereService service) {
            super(service, R.layout.sb_view_drawer_everywhere,
                    (Integer) PrefsManager.getInternalPref(service, "DRAWER_EVERYWHERE_X", -1),
                    (Integer) PrefsManager.getInternalPref(service, "DRAWER_EVERYWHERE_Y", -1));
            this.owner = service;
            this.touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
            loadIcon();
            restorePosition();
        }

        @Override
        public int getLayoutGravity() {
            return Gravity.TOP | Gravity.LEFT;
        }

        @Override
        public boolean shouldBeVisible() {
            return PrefsManager.drawerOverlayServiceStatus;
        }

        protected void loadIcon() {
            ImageView img = (ImageView) findViewById(R.id.imgDrawerEverywhere);
            if (img == null) return;
            Bitmap custom = null;
            if (PrefsManager.drawerEverywhereCustomIcon && PrefsManager.drawerEverywhereCustomIconPath != null
                    && PrefsManager.drawerEverywhereCustomIconPath.length() > 0) {
                try {
                    custom = BitmapFactory.decodeFile(PrefsManager.drawerEverywhereCustomIconPath);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in loadIcon", e);
                }
            }
            if (custom != null) img.setImageBitmap(custom);
            else img.setImageResource(R.mipmap.ic_launcher);
        }

        /**
         * Puts the window at the stored position, or at the default one, kept on screen.
         */
        protected void restorePosition() {
            if (layoutParams == null) return;
            int w = owner.getScreenWidth();
            int h = owner.screenHeight;
            int size = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
            int x = posX != -1 ? posX : w - size;
            int y = posY != -1 ? posY : h / 3;
            layoutParams.x = Math.max(0, Math.min(x, w - size));
            layoutParams.y = Math.max(0, Math.min(y, h - size));
            safeUpdateViewLayout();
        }

        @Override
        protected void onTouchDown(MotionEvent event) {
            pressRawX = event.getRawX();
            pressRawY = event.getRawY();
            startX = layoutParams.x;
            startY = layoutParams.y;
            movedByUser = false;
        }

        @Override
        protected void onTouchMove(MotionEvent event) {
            float dx = event.getRawX() - pressRawX;
            float dy = event.getRawY() - pressRawY;
            if (!movedByUser && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) return;
            movedByUser = true;
            if (PrefsManager.drawerEverywherePositionLocked) return;
            layoutParams.x = (int) (startX + dx);
            layoutParams.y = (int) (startY + dy);
            safeUpdateViewLayout();
        }

        @Override
        protected void onTouchUp(MotionEvent event) {
            if (!movedByUser) {
                owner.openDrawer();
                return;
            }
            if (!PrefsManager.drawerEverywherePositionLocked) {
                posX = layoutParams.x;
                posY = layoutParams.y;
                PrefsManager.saveInternalPref(getContext(), "DRAWER_EVERYWHERE_X", posX);
                PrefsManager.saveInternalPref(getContext(), "DRAWER_EVERYWHERE_Y", posY);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            super.onTouchEvent(motionEvent);
            return true;
        }
    }
}
