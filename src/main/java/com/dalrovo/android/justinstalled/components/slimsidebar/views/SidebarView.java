/*
 * Provides an abstract sidebar overlay: a DrawerLayout hosted in its own system window, with a
 * separate quick-commands panel and a recents strip. The constructor resolves the child views,
 * builds the quick-commands view and applies gravity. applyLayout then sizes the views from
 * PrefsManager zoom and width values and registers a drawer listener. When the drawer settles
 * open, that listener notifies revealListener and calls the onDrawerOpened hook. In non-sticky
 * mode it also rebuilds the window layout params and shows quick commands. When the drawer is
 * fully hidden, the listener hides quick commands and, with minimize on, restores full widths.
 * dispatchTouchEvent tracks whether a finger is down and the time of the latest event.
 */
package com.dalrovo.android.justinstalled.components.slimsidebar.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.views.expandablelayout.ExpandableLayout;

import logging.LogTags;

public abstract class SidebarView extends OverlayView {

    /* ************************************************************************
     * Public data
     * ************************************************************************/
    public long lastEventTime = 0;

    public RelativeLayout externalContainer;
    public DrawerLayout overlayContainer;
    public ViewGroup sidebarContainer;
    public ViewGroup sidebarWrapper;
    public SidebarQuickView quickCommands;
    public ViewGroup quickMoreToggle;
    public ExpandableLayout quickMoreLayout;
    public ViewGroup quickFixedLayout;
    public ViewGroup quickMoreInner;
    public ViewGroup quickMoreInner2;
    public ViewGroup recentsContainer;
    public ViewGroup recentsScrollContainer;
    protected FolderContainerView folderContainer;

    /* ************************************************************************
     * Private data
     * ************************************************************************/
    private boolean suppressDrawer = false;
    /**
     * Raw screen coordinates of the latest ACTION_DOWN.
     */
    private float touchStartX = 0f;
    private float touchStartY = 0f;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; isUserInteracting reports this
     * value.
     */
    private boolean dragging = false;
    private boolean animating = false;
    /**
     * Created once, on the first attachDrawerListener call, then reused so that it can be removed
     * before being added again.
     */
    private DrawerLayout.SimpleDrawerListener drawerListener;

    /* ************************************************************************
    * Public methods
    * ************************************************************************/
    public SidebarView(SidebarOverlayService service, int appWidgetId, int screenId) {
        super(service, appWidgetId, screenId);

        // hostContext is read only after the service's context wrapper has been installed.
        this.setContextWrapper(service.getContextWrapper());
        hostContext = getContext();
        this.service = service;

        externalContainer = (RelativeLayout) findViewById(R.id.externalContainer);
        overlayContainer = (DrawerLayout)findViewById(R.id.overlayContainer);
        sidebarContainer = (ViewGroup) findViewById(R.id.sidebarContainer);
        sidebarWrapper = (ViewGroup) findViewById(R.id.sidebarWrapper);
        // Built from its own layout rather than found in this view's hierarchy, and kept hidden
        // until the drawer opens or slides past 0.8.
        quickCommands = new SidebarQuickView(service, this, R.layout.sb_view_quick_commands);
        quickCommands.setVisibility(View.GONE);
        quickMoreToggle = (ViewGroup) quickCommands.findViewById(R.id.quickMoreToggle);
        quickMoreLayout = (ExpandableLayout) quickCommands.findViewById(R.id.quickLayMore);
        quickMoreLayout.attachToggle(quickMoreToggle, false);
        quickFixedLayout = (ViewGroup) quickCommands.findViewById(R.id.quickLayFixed);
        quickMoreInner =   (ViewGroup) quickCommands.findViewById(R.id.quickLayMoreInner);
        quickMoreInner2 =   (ViewGroup) quickCommands.findViewById(R.id.quickLayMoreInner2);

        recentsContainer =   (ViewGroup) findViewById(R.id.recentsContainer);
        recentsScrollContainer =   (ViewGroup) findViewById(R.id.recentsContainerScroll);
        folderContainer = (FolderContainerView) findViewById(R.id.folderContainer);

        // Runs last because it casts the layout params of sidebarWrapper, quickCommands and
        // sidebarContainer, which must all be resolved first.
        applyGravityParams();
    }

    private DrawerLayout.SimpleDrawerListener createDrawerListener() {
        return new DrawerLayout.SimpleDrawerListener() {
            // Previous slide offset, used to tell whether the drawer is moving open or closed.
            private float lastOffset = 0.0f;

            @Override
            public void onDrawerStateChanged(int newState) {
                Log.v(LogTags.TAG, String.format("SidebarView.onDrawerStateChanged: %d", newState));
                super.onDrawerStateChanged(newState);
                // Acts only when the drawer has settled, not during drags or settling animations.
                if (newState == DrawerLayout.STATE_IDLE) {
                    if (overlayContainer.isDrawerOpen(gravityOrientation)) {
                        overlayContainer.openDrawer(gravityOrientation);
                        if (revealListener != null) revealListener.onServiceItemClick(SidebarOverlayService.OverlayTarget.SIDEBAR);
                        SidebarView.this.onDrawerOpened();

                        // In non-sticky mode, an open drawer gets params built with
                        // FLAG_WATCH_OUTSIDE_TOUCH. updateViewLayout throws
                        // IllegalArgumentException when this view is not attached to the window
                        // manager, so the view is added instead.
                        if (!sticky) {
                            setupLayoutParams(false);
                            try {
                                windowManager.updateViewLayout(SidebarView.this, layoutParams);
                            } catch (IllegalArgumentException e) {
                                windowManager.addView(SidebarView.this, layoutParams);
                            }
                            showQuickCommands();
                        }
                        // Returning here keeps the closed-drawer handling below from running on
                        // the open path.
                        return;
                    }
                    // Closing is handled only once the drawer is completely off-screen, not merely
                    // partly closed.
                    if (!overlayContainer.isDrawerVisible(gravityOrientation)) {
                        if (revealListener != null) revealListener.onServiceItemRemoved(SidebarOverlayService.OverlayTarget.SIDEBAR);
                        SidebarView.this.onDrawerClosed();
                        quickCommands.setVisibility(View.GONE);
                        // With minimize enabled, the full, untranslated widths are restored on
                        // close.
                        if (PrefsManager.slimSidebarMinimize) setTranslated(false);
                    }
                }
            }
            @Override
            public void onDrawerSlide (View drawerView, float slideOffset){
                // An unchanged offset is neither up nor down, so only lastOffset is updated.
                boolean slideUp = slideOffset > lastOffset;
                boolean slideDown = slideOffset < lastOffset;
                if (slideUp) {
                    // Example: with the offset rising 0.7 then 0.85, the second event shows quick
                    // commands at alpha 0.85. Later rises only reposition them.
                    if (!quickCommands.isShown() && slideOffset > 0.8f) {
                        showQuickCommands();
                        quickCommands.setAlpha(slideOffset);
                    }
                    quickCommands.repositionToAnchor();
                } else if (slideDown && quickCommands.isShown()) {
                    quickCommands.setVisibility(View.GONE);
                    quickCommands.setAlpha(slideOffset);
                }
                lastOffset = slideOffset;
            }
        };
    }
    /**
     * Removing before adding stops duplicate registrations, since both applyLayout and
     * setGravityOrientation call this.
     */
    private void attachDrawerListener() {
        if (drawerListener != null) {
            overlayContainer.removeDrawerListener(drawerListener);
        } else {
            drawerListener = createDrawerListener();
        }
        overlayContainer.addDrawerListener(drawerListener);
    }
    @Override
    protected void initLayoutParams() {
        setupLayoutParams(sticky);
    }

    protected WindowManager.LayoutParams createLayoutParams(boolean sticky) {
        // The window wraps its width and fills the height, and the overlay type depends on the API
        // level. Sticky windows get FLAG_NOT_TOUCH_MODAL, others FLAG_WATCH_OUTSIDE_TOUCH.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT
                , WindowManager.LayoutParams.MATCH_PARENT
                , (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE
                , sticky ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                , PixelFormat.TRANSLUCENT
        );
        params.gravity = getLayoutGravity();
        // Zero disables window enter and exit animations.
        params.windowAnimations = 0;
        return params;
    }
    @Override
    protected void onLayoutInflated() {
        // nothing
    }
    @Override
    protected void onShown() {
        // nothing
    }
    protected void applyLayout() {
        applySizes(false);

        // Subclasses opt in by overriding shouldPadStatusBar; the base returns false.
        if (shouldPadStatusBar()) {
            int pHeight = getStatusBarHeight();
            externalContainer.setPadding(0, pHeight, 0, 0);
        }

        attachDrawerListener();
    }
    protected void applySizes(boolean translate) {
        // KK is the zoom factor; 100 means 1.0.
        float KK = (PrefsManager.slimSidebarZoom / 100.0f);
        float ratio = PrefsManager.slimSidebarZoomLabels / 100.0f;
        int _quickWidth = getQuickCommandsWidth();
        quickCommands.getLayoutParams().width = _quickWidth;
        if (showLabels) {
            final float K = PrefsManager.slimSidebarWidth * 2.5f / 100.0f;
            // Example: width 40, labels zoom 120, zoom 100 gives K = 1.0 and ratio = 1.0 + (1.2 −
            // 1.0) = 1.2, so container width = dimen × 1.2 × 1.0.
            ratio = K + (ratio - KK);
            // The external container never drops below 5 px, even at tiny zoom.
            externalContainer.getLayoutParams().width = Math.max(5, (int) (getResources().getDimensionPixelSize(R.dimen.sb_external_container_width) * ratio * KK));
            sidebarContainer.getLayoutParams().width = (int) (getResources().getDimensionPixelSize(R.dimen.sb_container_width) * ratio * KK);
        } else {
            externalContainer.getLayoutParams().width = Math.max(5, (int) (getResources().getDimensionPixelSize(R.dimen.sb_external_container_width)*KK));
            sidebarContainer.getLayoutParams().width = (int) (getResources().getDimensionPixelSize(R.dimen.sb_container_width) * KK);
        }
        // The wrapper always matches the container width.
        sidebarWrapper.getLayoutParams().width = sidebarContainer.getLayoutParams().width;
        // Height is dimen × KK × 1.5, times 1.9 when the taller-recents preference is on; at KK
        // 1.0 that is dimen × 2.85.
        recentsScrollContainer.getLayoutParams().height = (int) (getResources().getDimensionPixelSize(R.dimen.sl_sidebar_recents_height) * KK * 1.5f * (PrefsManager.slimSidebarRecentsTaller?1.9f:1));

        if (translate) {
            // Each width shrinks by getDefTranslation; only the external container keeps its 5 px
            // floor.
            externalContainer.getLayoutParams().width = Math.max(5, externalContainer.getLayoutParams().width - getDefTranslation());
            sidebarContainer.getLayoutParams().width -= getDefTranslation();
            sidebarWrapper.getLayoutParams().width -= getDefTranslation();
        }
    }

    /**
     * True while a finger is down on the sidebar.
     */
    public boolean isUserInteracting() {
        return dragging;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastEventTime = ev.getEventTime();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchStartX = ev.getRawX();
            touchStartY = ev.getRawY();
            dragging = true;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isSidebarOpen() {
        // False when the service is null or this view is not VISIBLE, whatever the drawer state.
        return shouldBeVisible() && overlayContainer != null && overlayContainer.isDrawerOpen(gravityOrientation);
    }
    protected boolean shouldPadStatusBar() {
        return false;
    }
    protected boolean isLeftDocked() {
        return gravityOrientation == Gravity.LEFT;
    }
    protected boolean translationApplied = false;
    /**
     * Passing false always reapplies full sizes. Passing true shrinks widths only once, until a
     * false call clears translationApplied.
     */
    protected void setTranslated(boolean translate) {
        if (!translate) {
            applySizes(false);
            translationApplied = false;
        } else if (!translationApplied) {
            int translation = getDefTranslation();
            applySizes(true);
            boolean leftDocked = isLeftDocked();
            translationApplied = true;
        }
    }
    protected void onDrawerClosed() {}
    protected void onDrawerOpened() {}
    /* ************************************************************************
     * Protected methods
     * ************************************************************************/
    protected void hideSystemUi() {
        // Immersive mode with the status and navigation bars hidden and the layout extending
        // beneath them.
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    protected void showQuickCommands() {
        updateQuickCommandsVisibility(false);
    }
    protected void updateQuickCommandsVisibility(boolean force) {
        // force shows quick commands even when the hideQuickCommands preference is set.
        if (!PrefsManager.hideQuickCommands || force) {
            quickCommands.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects quickCommands to carry WindowManager.LayoutParams; any other params type would throw
     * ClassCastException here.
     */
    protected void applyGravityParams() {
        ((DrawerLayout.LayoutParams)sidebarWrapper.getLayoutParams()).gravity = gravityOrientation;
        ((WindowManager.LayoutParams)quickCommands.getLayoutParams()).gravity = (gravityOrientation == Gravity.END) ? (Gravity.BOTTOM | Gravity.START):(Gravity.BOTTOM | Gravity.END);
        ((FrameLayout.LayoutParams) sidebarContainer.getLayoutParams()).gravity = gravityOrientation | Gravity.TOP;
    }

    /**
     * Uses the same container-width formula as applySizes, without the minimize reduction.
     */
    public int getDefSidebarWidth() {
        float KK = (PrefsManager.slimSidebarZoom / 100.0f);
        float ratio = PrefsManager.slimSidebarZoomLabels / 100.0f;
        if (showLabels) {
            final float K = PrefsManager.slimSidebarWidth * 2.5f / 100.0f;
            ratio = K + (ratio - KK);
            return (int) (getResources().getDimensionPixelSize(R.dimen.sb_container_width) * ratio * KK);
        } else {
            return (int) (getResources().getDimensionPixelSize(R.dimen.sb_container_width) * KK);
        }
    }

    public int getDefTranslation() {
        if (PrefsManager.slimSidebarMinimize) {
            // Example: a 120 px default width gives (int)(39.6) = 39 px.
            return (int)(getDefSidebarWidth() * 0.33f);
        }
        return 0;
    }
    protected int getQuickCommandsWidth() {
        // 1.1 times the app icon size, truncated to whole pixels.
        return (int) (getResources().getDimensionPixelSize(R.dimen.app_icon_size) * 1.1f);
    }
    @Override
    protected int getTopOnScreen() {
        return super.getTopOnScreen();
    }
    @Override
    public void setGravityOrientation(int gravityOrientation) {
        // After the base class stores the new orientation, child gravities are reapplied and the
        // drawer listener is re-registered.
        super.setGravityOrientation(gravityOrientation);
        applyGravityParams();
        attachDrawerListener();
    }

    protected void setupLayoutParams(boolean sticky) {
        layoutParams = createLayoutParams(sticky);
        // A value of -1 means no stored position, so the params keep their default coordinate.
        if (posX != -1) {
            layoutParams.x = posX;
        }
        if (posY != -1) {
            layoutParams.y = posY;
        }
        // Called after layoutParams has been replaced, so the hook sees the new params.
        onLayoutParamsUpdated();
    }

    @Override
    public boolean shouldBeVisible() {
        return (getService() != null && getVisibility() == View.VISIBLE);
    }

    /* ********************************************************
     * Properties
     * ********************************************************/
    protected Context hostContext;
    protected SidebarOverlayService service;
    protected boolean showLabels;
    /**
     * Chooses the window flags in createLayoutParams and whether opening the drawer swaps in
     * non-sticky params.
     */
    protected boolean sticky = false;
    protected int sidebarGravity = -1;
    protected boolean pendingRefresh = false;

    @Override
    public int getLayoutGravity() {
        // Always anchors the window to the top edge on the docked side.
        return gravityOrientation | Gravity.TOP;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }
}
