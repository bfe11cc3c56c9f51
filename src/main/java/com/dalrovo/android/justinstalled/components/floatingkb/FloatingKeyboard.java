/*
 * Shows a draggable on-screen keyboard as a vertical LinearLayout: a key row (settings button,
 * input text, collapse toggle, close button) above a frame that holds a KeyboardView. It runs
 * either inside a layout (the XML constructor, moved with setX/setY and translationY) or as its
 * own overlay window (the KeyTag constructor), where WindowManager params are offset by the top
 * left that getTopLeft measures with a probe view. One shared touch listener plus a swipe gesture
 * detector drives the settings dialog, closing, long-press dragging, collapse and expand, and
 * swipe-to-dismiss. Layout name, lock, auto-hide, scale and saved positions live in
 * SharedPreferences under keys built from the KeyTag, the orientation and the T9 flag.
 * loadPreferences must run before measuring, because it computes the cachedWidth that onMeasure
 * uses in overlay mode.
 */
package com.dalrovo.android.justinstalled.components.floatingkb;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.GestureDetectorCompat;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.DrawerEverywhereService;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.UsageCounter;

import gestures.OnSwipeListener;

import app.picker.StyleableIds;
import app.picker.FkSettingsDialog;
import logging.LogTags;

/**
 * Main Class LinearLayout
 * includes main menu row and the keyboard view
 */
public class FloatingKeyboard extends LinearLayout {

    /**
     * The most recently shown or attached keyboard. setVisibility(VISIBLE), show2 and
     * onAttachedToWindow set it, and onDetachedFromWindow clears it.
     */
    public static FloatingKeyboard instance;
    private static boolean allignBottomCenter;

    /**
     * The top row. It also serves as the drag handle: a long press inside it sets dragging, and
     * moves inside it then reposition the keyboard.
     */
    protected LinearLayout keyRow;
    // key area
    protected KeyboardView keyboardView;
    protected View parentWorkspace;
    protected AppCompatImageView closeButton;
    protected Listener listener;
    protected FrameLayout keyboardFrame;
    /**
     * Width computed by loadPreferences through getFkWidth. In overlay mode onMeasure forces the
     * view to exactly this width.
     */
    private int cachedWidth;
    protected TextView inputText;
    /**
     * Layout name read from the "fk_layout_<tag>" pref. Any name starting with "T9" makes isT9
     * true, which switches both the width dimension and the "_T9" suffix of the size and position
     * pref keys.
     */
    private String fk_layout = "QWERTY";
    /**
     * Last layout that applyLayout built. applyLayout compares against it so it can skip
     * rebuilding when nothing changed.
     */
    protected String currentLayout;
    protected AppCompatImageView toggleButton;
    protected boolean darkMode;
    public int screenWidth = 0;
    /**
     * True while only the key row is on screen. expand() sets it and collapse() clears it, and the
     * toggle button icon follows it.
     */
    private boolean collapsed = false;
    /**
     * Set only by the KeyTag constructor. It selects WindowManager-based placement and animation
     * instead of setX/setY and translationY.
     */
    private boolean floatingWindow = false;
    public int statusBarHeight;
    private boolean ready = false;
    public int screenHeight;
    protected boolean popupEnabled = false;
    /**
     * Embedded-mode position recorded while dragging. savePosition writes it out when the view is
     * not a floating window.
     */
    private int savedY;
    protected boolean dragging = false;
    private View probeView;
    /**
     * translationY captured by expand() in embedded mode. collapse() animates back to it.
     */
    protected float savedTranslationY = 0.0F;
    /**
     * Alpha that restoreAlpha returns to and that fadeOutWithDuration subtracts from; with 1.0 the
     * fade targets are 0.3 for the frame and 0.8 for the key row.
     */
    private float idleAlpha = 1.0f;
    public int defaultX;
    protected ThemeUtils.ThemeAttributes theme;
    protected boolean pending = false;
    /**
     * Time of the last ACTION_DOWN. Long.MAX_VALUE means swipe-to-dismiss is off: the elapsed time
     * computed in onSwipe then comes out negative and fails the inst >= 0 test.
     */
    protected long lastTouchTime = Long.MAX_VALUE;
    protected GestureDetectorCompat gestureDetector;
    /**
     * Vertical position from before expand(), in screen coordinates for overlays or getY
     * otherwise. collapse() animates an overlay back to it, and the drag code updates it.
     */
    private int expandedY = 0;
    private boolean keepOpen = false;
    /**
     * Height scale in percent, default 100. It is read from the heightPrefKey pref and applied to
     * each KeyboardLayout in setKeyboard.
     */
    private int scaleH = 100;
    private int savedX;
    /**
     * Width scale in percent, default 100. getFkWidth multiplies the base width dimension by it.
     */
    private int scaleW = 100;
    private KeyTag keyTag = KeyTag.DRAWER;
    private boolean autoHide = false;
    private Handler handler;
    private boolean locked = false;
    private AppCompatImageView settingsButton;
    private Drawable background;
    /**
     * Static, so every instance shares the last value written by init. Movement beyond this many
     * pixels counts as a drag rather than a tap or swipe.
     */
    private static int touchSlop;

    /**
     * One listener instance serves the settings, toggle and close buttons, the input text and the
     * keyboard view. Its fields outlive a single event, so flags set on ACTION_DOWN decide what
     * ACTION_MOVE and ACTION_UP do for the same gesture.
     */
    private View.OnTouchListener touchListener = new OnTouchListener() {
        float dragOffsetX;
        float dragOffsetY;
        int targetY;
        int targetX;
        int deltaY;
        int deltaX;
        boolean ignoreGesture = false;
        boolean touchingHandle = false;
        boolean touchingArrow = false;
        boolean touchingExit = false;
        boolean touchingSettings = false;
        boolean dragMoved = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Margins of the touched child. In embedded mode the move deltas are measured against
            // them.
            ViewGroup.MarginLayoutParams lp_v = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            int[] rel = new int[2];
            // Screen position of the whole keyboard at the start of this event. Overlay mode uses
            // it as the origin for drag offsets and deltas.
            getLocationOnScreen(rel);

            // feed the gesture detector
            boolean intercepted = gestureDetector.onTouchEvent(event);
            // While collapsed, touches on the keyboard view are swallowed so no keys are typed.
            if (collapsed && v == keyboardView) return true;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // USED TO CALCULATE THE TIME INTERVAL BETWEEN TAPS
                    lastTouchTime = System.currentTimeMillis();
                    ignoreGesture = false;
                    dragging = false;
                    dragMoved = false;
                    // Cancels any pending auto-hide or auto-expand runnable posted by an earlier
                    // ACTION_UP.
                    if (handler != null) handler.removeCallbacksAndMessages(null);

                    // Settings and close act on press, not release. Their flags stay set, so the
                    // following MOVE events return early and the UP resets them.
                    touchingSettings = AppDbUtils.isTouchInsideView(event, settingsButton);
                    if (touchingSettings) {
                        // SETTINGS PRESSED
                        showSettingsDialog();
                        return true;
                    }

                    touchingExit = AppDbUtils.isTouchInsideView(event, closeButton);
                    if (touchingExit) {
                        // EXIT PRESSED
                        dismiss();
                        return true;
                    }

                    // Only touches that start inside the key row can drag. Touches elsewhere break
                    // out and return false, which leaves them to the touched view itself.
                    touchingHandle = AppDbUtils.isTouchInsideView(event, keyRow);
                    Log.v(LogTags.TAG, String.format("FloatingKeyboard.onTouch: handle touched %s", touchingHandle));

                    // offsets used while dragging
                    if (floatingWindow) {
                        // In overlay mode the offset is window position minus finger. With the
                        // keyboard at screen y 500 and the finger down at 520, the offset is -20;
                        // moving the finger to 620 gives targetY 600 and deltaY 100.
                        dragOffsetX = rel[0] - event.getRawX();
                        dragOffsetY = rel[1] - event.getRawY();
                    } else {
                        // In embedded mode the offset is finger minus view position, so
                        // targetX/targetY below are the finger minus that offset.
                        dragOffsetX = event.getRawX() - getX();
                        dragOffsetY = event.getRawY() - getY();
                    }

                    // remove any pending fade
                    restoreAlpha();
                    if ( !touchingHandle) {
                        break;
                    }

                    // Repaints the handle with the normal toolbar color. startDragFeedback
                    // lightens it during a drag, and this is skipped while collapsed.
                    if ( !collapsed) {
                        keyRow.setBackgroundColor(theme.defaultToolbarBackground);
                    }

                    // Consuming the DOWN on the handle keeps the rest of this gesture coming to
                    // this listener.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (touchingArrow || touchingExit || touchingSettings || ignoreGesture) return true;

                    // Moves on a collapsed keyboard are ignored. ignoreGesture then makes the
                    // matching UP return without the handle logic.
                    if (collapsed) {
                        ignoreGesture = true;
                        return true;
                    }

                    if (handler != null) handler.removeCallbacksAndMessages(null);

                    if ( !touchingHandle) break;

                    // ACTUAL DRAG ONLY AFTER THRESHOLD
                    if (floatingWindow) {
                        targetX = (int) (event.getRawX() + dragOffsetX);
                        targetY = (int) (event.getRawY() + dragOffsetY);
                        deltaX = targetX - rel[0];
                        deltaY = targetY - rel[1];
                        Log.v(LogTags.TAG, String.format("FloatingKeyboard.onTouch: %f %d %d", dragOffsetY, targetY, deltaY));
                    } else {
                        targetX = (int) (event.getRawX() - dragOffsetX);
                        targetY = (int) (event.getRawY() - dragOffsetY);
                        deltaX = targetX - lp_v.leftMargin;
                        deltaY = targetY - lp_v.topMargin;
                    }

                    // movement beyond the slop disables swipe-to-dismiss
                    if (Math.abs(deltaY) > touchSlop
                            || Math.abs(deltaX) > touchSlop) {
                        lastTouchTime = Long.MAX_VALUE;
                    }

                    // LOCKED BEHAVIOR
                    if ( !isLocked() && dragging && (Math.abs(deltaY) > touchSlop
                            || Math.abs(deltaX) > touchSlop)) {

                        moveTo(targetX, targetY);
                        savedX = floatingWindow ? rel[0] : (int) getX();
                        expandedY = floatingWindow ? rel[1] : (int) getY();
                        savedY = expandedY;
                        UsageCounter.markUsed(getContext(), "fk_moved");
                        // The first real drag replaces the initial small "drag to position" hint
                        // styling with the normal 20sp text.
                        if (inputText != null) {
                            inputText.setHint("");
                            inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        }
                        dragMoved = false;
                    } else if ( !isLocked() && !dragging && (Math.abs(deltaY) > touchSlop
                            || Math.abs(deltaX) > touchSlop)) {
                        dragMoved = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        keyRow.setBackgroundColor(theme.defaultToolbarBackground);
                    }
                    lastTouchTime = Long.MAX_VALUE;
                    boolean wasDragging = dragging;
                    dragging = false;

                    // The collapse toggle acts on release, checked against where the finger lifts.
                    touchingArrow = AppDbUtils.isTouchInsideView(event, toggleButton);
                    if (touchingArrow) {
                        // EXPAND COLLAPSE - ACTION ONLY AFTER button is released
                        toggleCollapsed();
                        touchingArrow = false;
                        return true;
                    } else if (touchingArrow || touchingExit || touchingSettings || ignoreGesture) {
                        touchingArrow = touchingExit = touchingSettings = ignoreGesture = false;
                        return true;
                    }

                    // A handle release ends the drag look, and the position is saved only if a
                    // long-press drag actually happened.
                    if (touchingHandle) {
                        resetBackground();
                        if (wasDragging) {
                            savePosition();
                        }

                        // Shows the hint only when the finger moved without a long press, the
                        // keyboard is expanded and visible, and the gesture detector did not
                        // consume the event.
                        if (dragMoved && !collapsed && isShown() && !intercepted) {
                            Toast.makeText(getContext(), R.string.drag_to_position, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The handler is created lazily on the first release and reused, so
                    // removeCallbacksAndMessages on the next DOWN or MOVE can cancel what is
                    // posted here.
                    if (handler == null)
                        handler = new Handler();
                    // With isAutoHideAllowed returning false as written, this posts work only when
                    // the fk_autohide pref for this tag is on; 3.5 s after release the runnable
                    // calls expand(), shrinking the keyboard to its key row, if it is still shown.
                    if (isAutoHideEnabled() || isAutoHideAllowed()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isShown()) {
                                    if (isAutoHideAllowed()) {
                                        fadeOut();
                                    } else if (isAutoHideEnabled()) {
                                        expand();
                                    }
                                }
                            }
                        }, 3500);
                    }
                    break;
                // Other actions, such as CANCEL, are consumed without changing any state.
                default:
                    return true;
            }

            // True keeps handle gestures here; false lets the input text and keyboard view run
            // their own touch handling.
            return touchingHandle;
        }
    };

    public FloatingKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The XML path takes its theme from ThemeUtils. The overlay constructor takes one from the
        // caller instead.
        this.theme = ThemeUtils.ThemeAttributes.fromThemeUtils();

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.FLOATING_KEYBOARD);
        // Reads the tag and keepOpen from styled attributes at fixed indices. A missing or empty
        // tag string falls back to "undefined", which fromString maps to UNDEF.
        this.keyTag = KeyTag.fromString(StringUtils2.firstNonEmpty(ta.getString(4), KeyTag.UNDEF.toString()));
        this.keepOpen = ta.getBoolean(0, false);

        ta.recycle();

        // Captured before init because init hands this drawable to keyboardFrame as its
        // background.
        background = getBackground();

        init(context, attrs);
    }


    /**
     * Constructor for a floating keyboard
     *
     * @param tag
     */
    public FloatingKeyboard(Context context, KeyTag tag, ThemeUtils.ThemeAttributes theme) {
        super(context);

        // Works on the theme object returned by copyViaParcel. The keypad text color is then
        // forced to white at 0.8 alpha, and the dark or light overlay background is chosen from
        // the theme.
        this.theme = theme.copyViaParcel();
        setBackgroundResource(this.theme.darkTheme ? R.drawable.fk_background_dark : R.drawable.fk_background_light);
        this.theme.textColorKeypad = AppDbUtils.withAlpha(Color.WHITE, 0.8f);
        this.keyTag = tag;
        // Must be set before init. init uses it to pick the KeyboardView constructor and padding,
        // and getFkWidth uses it to choose between pixels and MATCH_PARENT.
        this.floatingWindow = true;

        init(context, null);
    }

    public static void setAllignBottomCenter(boolean allign) {
        allignBottomCenter = allign;
    }

    /**
     * True only when the view is shown and the global floating keyboard pref is on.
     */
    public boolean canDisplay() {
        if (!this.isShown() || !PrefsManager.useFloatingKeyboard)
            return false;

        return true;
    }

    /**
     * Removes all eight saved X and Y entries for the tag: both orientations, each with and
     * without the T9 suffix.
     */
    public static void clearSavedPositions(Context context, KeyTag tag) {
        PrefsManager.removeInternalPref(context, xKey(context, tag, "land", false));
        PrefsManager.removeInternalPref(context, yKey(context, tag, "land", false));
        PrefsManager.removeInternalPref(context, xKey(context, tag, "port", false));
        PrefsManager.removeInternalPref(context, yKey(context, tag, "port", false));
        PrefsManager.removeInternalPref(context, xKey(context, tag, "land", true));
        PrefsManager.removeInternalPref(context, yKey(context, tag, "land", true));
        PrefsManager.removeInternalPref(context, xKey(context, tag, "port", true));
        PrefsManager.removeInternalPref(context, yKey(context, tag, "port", true));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns false without calling super, so key events are not dispatched on to the child
        // views.
        return false;
    }

    public String getFk_layout() {
        return fk_layout;
    }

    public KeyTag getKeyTag() {
        return keyTag;
    }

    public Listener getListener() {
        return listener;
    }

    public int getScaleH() {
        return scaleH;
    }

    public int getScaleW() {
        return scaleW;
    }

    public String getText() {
        return inputText.getText().toString();
    }

    public boolean isFloatingWindow() {
        return floatingWindow;
    }

    public boolean isFullWidth() {
        // Reads the width dimension as a string. A value whose string form starts with "-" marks
        // full width.
        String widthDp = getResources().getString(isT9() ?   R.dimen.fk_width_t9  : R.dimen.fk_width);
        return widthDp.startsWith("-");
    }

    public boolean isPopupEnabled() {
        return popupEnabled;
    }

    public boolean isT9() {
        return fk_layout != null && fk_layout.startsWith("T9");
    }

    public void setFrameAlpha(boolean b) {
        // Any value other than true sets the frame alpha property to 0.1. restoreAlpha later
        // animates from that back to idleAlpha.
        keyboardFrame.setAlpha(b ? 1.0f : 0.1f);
    }

    public void setParentWorkspace(View parentWorkspace) {
        this.parentWorkspace = parentWorkspace;
    }

    public void setPopupEnabled(boolean popupEnabled) {
        this.popupEnabled = popupEnabled;
    }

    public void setScaleH(int scaleH) {
        this.scaleH = scaleH;
    }

    public void setScaleW(int scaleW) {
        this.scaleW = scaleW;
    }

    public void setThemeAttributes(ThemeUtils.ThemeAttributes theme) {
        this.theme = theme;
    }

    protected int getFkWidth() {
        // Full width gives the display width in pixels for an overlay, which needs a concrete size
        // for its EXACTLY measure, or MATCH_PARENT when embedded. Otherwise the dimension is
        // scaled and capped: 300 px at scaleW 150 gives 450, then min(450, screenWidth).
        if (isFullWidth()) {
            Resources resources = getResources();
            return floatingWindow ? resources.getDisplayMetrics().widthPixels : LayoutParams.MATCH_PARENT;
        } else {
            int resId = isT9() ? R.dimen.fk_width_t9 : R.dimen.fk_width;
            return Math.min((int) (getResources().getDimensionPixelSize(resId) * scaleW / 100.0F), screenWidth);
        }
    }

    /**
     * whether dragging is locked for this keyboard tag
     *
     * @return
     */
    protected boolean isLocked() {
        // Reads the pref on every call, so a change made in the settings dialog applies to the
        // next drag without reloading.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getBoolean("fk_lock_" + keyTag, false);
    }

    public boolean usesT9() {
        return isT9();
    }

    /**
     * Slides the keyboard down until only a strip of getMinHeight pixels remains at the bottom of
     * the screen, then marks it collapsed. It does nothing besides resetting the keyboard view if
     * already collapsed.
     */
    public void expand() {
        keyboardView.reset();
        if ( !collapsed) {

            // make sure to use proper reference in standard layout mode
            int[] rel = new int[2];
            getLocationOnScreen(rel);

            // Remembers where to return on collapse(): the screen y for overlays, getY otherwise.
            expandedY = floatingWindow ? rel[1] : (int) getY();

            savedTranslationY = getTranslationY();

            if (floatingWindow) {
                Point topLeft = getTopLeft();
                final int y0 = rel[1];
                // Target window y equals screenHeight - minHeight - topLeft.y + statusBarHeight;
                // with 2000, 130, 0 and 60 that is 1930.
                final float y1 = screenHeight - getMinHeight() - topLeft.y + statusBarHeight;

                // Hiding the frame lets the wrapped-height window shrink to the key row while it
                // slides.
                keyboardFrame.setVisibility(View.GONE);

                ValueAnimator valueAnimator = ValueAnimator.ofFloat(y0, y1);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
                        lp.y = Math.round((Float) animation.getAnimatedValue());

                        // Each frame re-sends x from the position captured before the animation,
                        // so only y changes.
                        lp.x = rel[0] - topLeft.x;
                        // The animation can outlive the window, and updateViewLayout needs the
                        // view to be attached.
                        if (getParent() != null) {
                            // the view may have been removed meanwhile
                            getWM().updateViewLayout(FloatingKeyboard.this, lp);
                        }
                    }
                });
                valueAnimator.setDuration(100);
                valueAnimator.start();
            } else {

                // The target reduces to screenHeight - expandedY + translationY - minHeight. With
                // screen height 2000, getY 1200, translation 0 and min height 130, it is 670,
                // which puts the top at 1870 with 130 px visible.
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", new float[]{screenHeight - expandedY - getHeight() + getTranslationY() + getHeight() - getMinHeight()});
                animator.setDuration(100);
                animator.start();
            }

            // Set immediately, before the 100 ms animation finishes, so a toggle during the
            // animation already sees the new state.
            this.collapsed = true;

            // Show arrow to open
            toggleButton.setImageResource(R.drawable.ic_arrow_drop_down_white_up_24dp);
        }

        invalidate();
    }

    public void hide() {
        // Also disables the view. For overlays it removes the keyboard window and the getTopLeft
        // probe window, and getParent() is checked first so a second hide does not remove them
        // again.
        if (getVisibility() != GONE) setVisibility(GONE);
        setEnabled(false);

        if (floatingWindow && getParent() != null) {
            getWM().removeView(this);
        }

        if (probeView != null && probeView.getParent() != null) {
            getWM().removeView(probeView);
        }

    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding a shown keyboard first drops any running or filled-after fade.
        if (visibility == View.GONE && isShown()) {
            clearAnimation();
        }

        // Repeated calls with the same visibility return here, so the overlay services are
        // notified once per real change.
        if (visibility == getVisibility())
            return;

        if (visibility == View.VISIBLE) {
            instance = this;
        }

        super.setVisibility(visibility);

        // notify the overlay services when the keyboard is shown or hidden
        if (PrefsManager.fkHideHotspots && keyTag != KeyTag.FAV_SIDEBAR) {
            if (visibility == View.VISIBLE) {
                if (SidebarOverlayService.isServiceAvailable()) {
                    // The identity hash acts as a token. The later clearRestartToken call passes
                    // the same value, so this keyboard clears only what it set.
                    SidebarOverlayService.setRestartToken(System.identityHashCode(this));
                }
                if (DrawerEverywhereService.isRunning()) {
                    DrawerEverywhereService.setDrawerHidden(true);
                }
            } else {
                if (SidebarOverlayService.isServiceAvailable()) {
                    SidebarOverlayService.clearRestartToken(System.identityHashCode(this));
                }
                if (DrawerEverywhereService.isRunning()) {
                    DrawerEverywhereService.showDrawerIfAllowed(true);
                }
            }
        }
    }

    public boolean isTouchInside(MotionEvent event) {
        return AppDbUtils.isTouchInsideView(event, this);
    }

    public void moveTo(int targetX, int targetY) {
        placeAt(targetX, targetY);
    }

    public void refresh() {
        // Reloads prefs, re-applies the embedded width, and forces applyLayout to rebuild even
        // when the layout name and dark mode are unchanged.
        loadPreferences();
        if (!floatingWindow && getLayoutParams() != null) {
            getLayoutParams().width = getFkWidth();
        }
        applyLayout(this.fk_layout, this.darkMode, true);
        invalidate();
        requestLayout();
    }

    /**
     * Hides the keyboard; true when it was showing before.
     */
    public boolean closeKeyboard() {
        // Read before hide(), because hide() makes isShown() false.
        boolean wasShown = isShown();
        hide();
        return wasShown;
    }

    /**
     * clear text to be sent again
     */
    public void clearText() {
        inputText.setText(null);
    }

    public void collapse() {
        // Reverses expand(): it slides the keyboard back from the bottom strip and clears
        // collapsed. When the keyboard is not collapsed it only resets the view and alpha.
        keyboardView.reset();
        restoreAlpha();

        if (collapsed) {
            if (floatingWindow) {
                Point topLeft = getTopLeft();

                int[] location = new int[2];
                this.getLocationOnScreen(location);

                // Animates from the current screen y to the expandedY saved by expand().
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(location[1], expandedY);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        WindowManager.LayoutParams layout = (WindowManager.LayoutParams) getLayoutParams();
                        // Subtracts statusBarHeight to turn the animated screen y into a window y.
                        layout.y = Math.round((Float) animation.getAnimatedValue()) - statusBarHeight;

                        layout.x = location[0] - topLeft.x;
                        if (getParent() != null) {
                            // the view may have been removed meanwhile
                            getWM().updateViewLayout(FloatingKeyboard.this, layout);
                        }
                    }
                });

                valueAnimator.setDuration(100);
                valueAnimator.start();

                // The frame reappears at once, while the window is still sliding up.
                keyboardFrame.setVisibility(View.VISIBLE);
            } else {
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", new float[]{savedTranslationY});
                animator.setDuration(100);
                animator.start();
            }

            // Shows arrow to collapse
            toggleButton.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);

            this.collapsed = false;
        }

        invalidate();
    }

    public boolean isAutoHideEnabled() {
        // Reads the live pref for this tag; "fk_autohide_drawer" for the DRAWER tag.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("fk_autohide_" + keyTag, false);
    }

    public boolean isAutoHideAllowed() {
        return false;
    }

    /**
     * Each constant's label is its value in pref keys and in the XML attribute.
     */
    public enum KeyTag {
        DRAWER("drawer"),
        SIDEBAR("sidebar"),
        FAV_SIDEBAR("fav_sidebar"),
        FOLDER("folder"),
        UNDEF("undefined");

        private String label;

        KeyTag(String v) {
            this.label = v;
        }

        /**
         * Matches labels, not constant names: "fav_sidebar" gives FAV_SIDEBAR, but "FAV_SIDEBAR"
         * or null gives UNDEF.
         */
        public static KeyTag fromString(String str) {
            for (KeyTag a : KeyTag.values()) {
                if (a.toString().equals(str)) return a;
            }
            return UNDEF;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    /**
     * toggleCollapsed reports onCollapse and onExpand, dismiss reports onHide, and setKeyboard and
     * setListener also hand this listener to the KeyboardView.
     */
    public static interface Listener {
        void onTextCommitted(CharSequence text);

        void onCollapse(FloatingKeyboard kb);

        void onExpand();

        void onHide();

        void onKeyboardChanged();
    }

    /**
     * heightKey("land", true) gives "KEYBOARD_FLOATING_H_land_T9". heightPrefKey builds the same
     * string for the current orientation and layout.
     */
    public static String heightKey(String orientation, boolean isT9) {
        return "KEYBOARD_FLOATING_H_" + orientation + (isT9 ? "_T9" : "");
    }

    public static String widthKey(String orientation, boolean isT9) {
        return "KEYBOARD_FLOATING_W_" + orientation + (isT9 ? "_T9" : "");
    }

    /**
     * Unlike the size keys, position keys include the tag: xKey(ctx, DRAWER, "port", false) gives
     * "KEYBOARD_FLOATING_X_drawer_port".
     */
    public static String xKey(Context context, KeyTag tag, String orientation, boolean isT9) {
        return "KEYBOARD_FLOATING_X_" + tag.toString() + "_" + orientation + (isT9 ? "_T9" : "");
    }

    public static String yKey(Context context, KeyTag tag, String orientation, boolean isT9) {
        return "KEYBOARD_FLOATING_Y_" + tag.toString() + "_" + orientation + (isT9 ? "_T9" : "");
    }

    /**
     * Replaces any of the eight scale prefs stored as -1 with 200. Missing keys read as the
     * default 100 and are left untouched. All writes go out in one apply.
     */
    public static void fixInvalidSizes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getInt(FloatingKeyboard.heightKey("land", true), 100) == -1) {
            editor.putInt(FloatingKeyboard.heightKey("land", true), 200);
        }
        if (prefs.getInt(FloatingKeyboard.heightKey("land", false), 100) == -1) {
            editor.putInt(FloatingKeyboard.heightKey("land", false), 200);
        }
        if (prefs.getInt(FloatingKeyboard.heightKey("port", true), 100) == -1) {
            editor.putInt(FloatingKeyboard.heightKey("port", true), 200);
        }
        if (prefs.getInt(FloatingKeyboard.heightKey("port", false), 100) == -1) {
            editor.putInt(FloatingKeyboard.heightKey("port", false), 200);
        }
        if (prefs.getInt(FloatingKeyboard.widthKey("land", true), 100) == -1) {
            editor.putInt(FloatingKeyboard.widthKey("land", true), 200);
        }
        if (prefs.getInt(FloatingKeyboard.widthKey("land", false), 100) == -1) {
            editor.putInt(FloatingKeyboard.widthKey("land", false), 200);
        }
        if (prefs.getInt(FloatingKeyboard.widthKey("port", true), 100) == -1) {
            editor.putInt(FloatingKeyboard.widthKey("port", true), 200);
        }
        if (prefs.getInt(FloatingKeyboard.widthKey("port", false), 100) == -1) {
            editor.putInt(FloatingKeyboard.widthKey("port", false), 200);
        }
        editor.apply();
    }

    /**
     * Depends on isT9, so fk_layout must already be current. loadPreferences assigns it before
     * reading the scales.
     */
    public String heightPrefKey() {
        return "KEYBOARD_FLOATING_H_" + (AppSettings.isLandscape(getContext()) ? "land" : "port") + (isT9() ? "_T9" : "");
    }

    public String widthPrefKey() {
        return "KEYBOARD_FLOATING_W_" + (AppSettings.isLandscape(getContext()) ? "land" : "port") + (isT9() ? "_T9" : "");
    }

    public void reloadKeyboard(Context context, Boolean dark) {
        loadPreferences();
        updateKeyboard(context, fk_layout, dark);
    }

    /**
     * Without saved values, x centers the measured width and y puts the bottom at the screen
     * bottom. Screen width 1080 and measured width 600 give x 240. Before the first measure both
     * sizes are 0.
     */
    public void restorePosition() {
        int defX = (screenWidth - getMeasuredWidth()) / 2;
        Integer x = (Integer) PrefsManager.getInternalPref(getContext(), this.xPrefKey(), defX);
        Integer y = (Integer) PrefsManager.getInternalPref(getContext(), this.yPrefKey(), screenHeight - getMeasuredHeight());

        // Stored Y values are screen coordinates, and placeAt converts them to window
        // coordinates for floating windows.

        moveTo(x, y);

        collapsed = false;
    }

    public void savePosition() {
        // An overlay saves its live screen position. Embedded mode saves the savedX and savedY
        // recorded during the last drag.
        if (isFloatingWindow()) {
            PrefsManager.saveInternalPref(getContext(), xPrefKey(), getActualXInScreen());
            PrefsManager.saveInternalPref(getContext(), yPrefKey(), getActualYInScreen());
        } else {
            PrefsManager.saveInternalPref(getContext(), this.xPrefKey(), savedX);
            PrefsManager.saveInternalPref(getContext(), this.yPrefKey(), savedY);
        }
    }

    /**
     * The view also gets the current listener and this parent, and the layout gets the height
     * scale. Each layout change therefore carries the scale and listener along.
     */
    public void setKeyboard(KeyboardLayout keyboard) {
        keyboardView.setKeyboard(keyboard);
        keyboardView.setListener(listener);
        keyboardView.setParent(this);
        keyboard.setScale(scaleH);
    }

    /**
     * The listener is stored so later setKeyboard calls can pass it on. It is forwarded right away
     * only if the keyboard view already exists.
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
        if (keyboardView != null) {
            keyboardView.setListener(listener);
        }
    }

    public void setText(String txt) {
        inputText.setText(txt);
    }

    /**
     * Reloads prefs, sets the arrow to match the collapsed state, shows the frame, and then
     * becomes visible and enabled. Visibility goes through setVisibility, so instance is set and
     * the overlay services are notified.
     */
    public void show2() {
        FloatingKeyboard.instance = this;
        loadPreferences();

        if (this.collapsed) {
            if (toggleButton != null)
                toggleButton.setImageResource(R.drawable.ic_arrow_drop_down_white_up_24dp);
        } else {
            if (toggleButton != null)
                toggleButton.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        }

        keyboardFrame.setVisibility(VISIBLE);
        this.setVisibility(VISIBLE);
        this.setEnabled(true);
    }

    /**
     * Overlay keyboards are not tied to an activity window, so the dialog gets an overlay window
     * type: TYPE_APPLICATION_OVERLAY from Android O on, TYPE_SYSTEM_ALERT before that.
     */
    public void showSettingsDialog() {
        FkSettingsDialog editor = new FkSettingsDialog(getContext(), this, theme);
        editor.setCanceledOnTouchOutside(false);
        if (floatingWindow)
            editor.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        editor.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editor.show();
    }

    /**
     * When collapsed it calls collapse() and reports onCollapse; otherwise it calls expand() and
     * reports onExpand.
     */
    public void toggleCollapsed() {
        if (collapsed) {
            collapse();
            if (listener != null) listener.onCollapse(this);
        } else {
            expand();
            if (listener != null) listener.onExpand();
        }
    }

    public String xKeyFor(Context context, KeyTag keyTag) {
        return xKey(context, keyTag, AppSettings.isLandscape(context) ? "land" : "port", this.usesT9());
    }

    public String xPrefKey() {
        return xKeyFor(getContext(), keyTag);
    }

    public String yPrefKey() {
        return yKeyFor(getContext(), keyTag);
    }

    public String yKeyFor(Context context, KeyTag keyTag) {
        return yKey(context, keyTag, AppSettings.isLandscape(context) ? "land" : "port", this.usesT9());
    }

    /**
     * applies the given key layout; skipped when nothing changed unless forced
     */
    private void applyLayout(String keyboardLayout, boolean darkMode, boolean force) {

        // Rebuilding is skipped only when a layout was applied before, no rebuild is forced, and
        // both the name and dark mode match.
        if (currentLayout != null && !force && StringUtils2.equals(keyboardLayout, currentLayout) && darkMode == this.darkMode)
            return;

        this.currentLayout = keyboardLayout;
        this.darkMode = darkMode;

        // A T9 layout is always set first and then replaced below. Only the exact name "T9"
        // switches the view to T9 mode, while isT9 matches any name starting with "T9".
        KeyboardLayout keyboard_t9 = new KeyboardLayout(getContext(), R.xml.t9_big, 3);
        setKeyboard(keyboard_t9);

        if (StringUtils2.equals("T9", keyboardLayout)) {
            KeyboardLayout kb = new KeyboardLayout(getContext(), R.xml.t9, 3);
            setKeyboard(kb);
            keyboardView.setT9(true);
        } else if (StringUtils2.equals("QWERTY", keyboardLayout)) {
            KeyboardLayout kb = new KeyboardLayout(getContext(), R.xml.qwerty_simple, 4);
            setKeyboard(kb);
        } else if (StringUtils2.equals("AZERTY", keyboardLayout)) {
            KeyboardLayout kb = new KeyboardLayout(getContext(), R.xml.azerty_simple, 4);
            setKeyboard(kb);
        } else if (StringUtils2.equals("QWERTZ", keyboardLayout)) {
            KeyboardLayout kb = new KeyboardLayout(getContext(), R.xml.qwertz_simple, 4);
            setKeyboard(kb);
        } else {
            KeyboardLayout kb = new KeyboardLayout(getContext(), R.xml.qwerty_simple, 4);
            setKeyboard(kb);
        }

        keyboardView.setDarkMode(this.darkMode);
    }

    /**
     * resizes and reloads the keyboard; a null darkMode keeps the current one
     *
     * @param keyboardLayout
     * @param darkMode
     */
    private void updateKeyboard(Context context, String keyboardLayout, Boolean darkMode) {

        // Embedded width is re-applied only when a layout name is given. A missing dimension
        // resource is logged and the update continues.
        try {
            if (keyboardLayout != null && !floatingWindow)
                getLayoutParams().width = getFkWidth();
        } catch (Resources.NotFoundException e) {
            Log.e(LogTags.TAG, "Error in updateKeyboard", e);
        }

        // A null darkMode keeps the current mode. The call is not forced, so an unchanged layout
        // is not rebuilt, but the popup setting is still refreshed.
        if (darkMode == null) {
            darkMode = this.darkMode;
        }

        applyLayout(keyboardLayout, darkMode, false);

        setPopupEnabled(PrefsManager.popupEnabledPref);

        invalidate();
        requestLayout();
    }

    protected void resetBackground() {
        // Ends the drag state begun by startDragFeedback and restores the normal handle color.
        dragging = false;
        keyRow.setBackgroundColor(theme.defaultToolbarBackground);
    }

    protected void startDragFeedback() {
        // Runs on long press over the key row. The dragging flag it sets is what lets ACTION_MOVE
        // actually move the keyboard.
        keyRow.setHapticFeedbackEnabled(true);
        keyRow.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        dragging = true;
        keyRow.setBackgroundColor(AppDbUtils.lightenColorHsv(theme.defaultToolbarBackground, 0.7f));
    }

    protected void dismiss() {
        // Notifies the listener before hiding, while the view is still attached.
        if (listener != null)
            listener.onHide();
        this.hide();
    }

    protected int getActualXInScreen() {
        // Screen x of an overlay window. Embedded mode returns 0.
        if (this.isFloatingWindow()) {
            int[] rel = new int[2];
            getLocationOnScreen(rel);
            return rel[0];
        }
        return 0;
    }

    protected int getActualYInScreen() {
        // Screen y of an overlay window. Embedded mode returns the status bar height.
        if (this.isFloatingWindow()) {
            int[] rel = new int[2];
            getLocationOnScreen(rel);
            return rel[1];
        }
        return this.statusBarHeight;
    }

    protected int getMinHeight() {
        // Height of the strip left visible after expand(): a 100 px key row gives 130.
        return (int) (this.keyRow.getMeasuredHeight() * 1.3F);
    }

    private void init(Context context, AttributeSet attrs) {

        // touchSlop is static, so each new instance overwrites the shared value.
        final ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();

        // GESTURES = SWIPES & TAP EVT
        gestureDetector = new GestureDetectorCompat(getContext(), new SwipeGestureListener());

        // Preferences load before the screen size is read. getFkWidth in loadPreferences therefore
        // sees screenWidth as 0 here.
        loadPreferences();

        defaultX = 0;

        final Point size = new Point();
        final WindowManager wm = getWM();
        wm.getDefaultDisplay().getSize(size);
        // The metrics width is overwritten two lines below by the display size from the
        // WindowManager.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = size.x;
        screenHeight = size.y;

        this.screenHeight = screenHeight;
        statusBarHeight = AppDbUtils.getStatusBarHeight(getContext());

        // -----

        this.setOrientation(VERTICAL);

        keyRow = new LinearLayout(context);
        keyRow.setOrientation(HORIZONTAL);
        keyRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        keyRow.setGravity(Gravity.CENTER_VERTICAL);
        // Padding is one twelfth of the key height: 48 px gives 4 px, and the buttons use twice
        // that.
        int pad = getResources().getDimensionPixelSize(R.dimen.fk_key_height) / 12;
        keyRow.setPadding(pad, pad, pad, pad);
        keyRow.setBackgroundColor(theme.defaultToolbarBackground);


        settingsButton = new AppCompatImageView(context, attrs);
        settingsButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        settingsButton.setId(R.id.floating_kbd_hide);
        settingsButton.setImageResource(R.drawable.ic_settings_white_24dp);
        settingsButton.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
        settingsButton.setColorFilter(theme.textColorKeypad, PorterDuff.Mode.SRC_ATOP);
        settingsButton.setBackgroundColor(Color.TRANSPARENT);
        settingsButton.setOnTouchListener(touchListener);
        keyRow.addView(settingsButton);

        inputText = new TextView(context, attrs);
        inputText.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        inputText.setBackgroundColor(Color.TRANSPARENT);
        inputText.setPadding(10, 2, 2, 2);
        inputText.setGravity(Gravity.CENTER);
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        inputText.setTextColor(theme.textColorKeypad);
        inputText.setHintTextColor(AppDbUtils.withAlpha(theme.textColorKeypad, 0.5));
        inputText.setId(R.id.floating_kbd_txt);

        // Until the "fk_moved" usage mark exists, the hint styling uses 14sp text. The drag code
        // switches to 20sp once a real move happens.
        if ( !UsageCounter.isUsed(getContext(), "fk_moved")) {
            inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            inputText.setHint(getContext().getString(R.string.drag_to_position));
        } else {
            inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        inputText.setHint("");

        keyRow.addView(inputText);

        toggleButton = new AppCompatImageView(context, attrs);
        toggleButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        toggleButton.setId(R.id.floating_kbd_hide);
        toggleButton.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        toggleButton.setColorFilter(theme.textColorKeypad, PorterDuff.Mode.SRC_ATOP);
        toggleButton.setBackgroundColor(Color.TRANSPARENT);
        toggleButton.setMinimumWidth(AppDbUtils.dpToPx(getContext(), 40));
        toggleButton.setOnTouchListener(touchListener);
        keyRow.addView(toggleButton);

        closeButton = new AppCompatImageView(context, attrs);
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        closeButton.setId(R.id.floating_kbd_exit);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageResource(R.drawable.ic_close_white_24dp);
        closeButton.setColorFilter(theme.textColorKeypad, PorterDuff.Mode.SRC_ATOP);
        closeButton.setMinimumWidth(AppDbUtils.dpToPx(getContext(), 40));

        closeButton.setOnTouchListener(touchListener);
        keyRow.addView(closeButton);

        this.addView(keyRow);

        // -----

        keyboardFrame = new FrameLayout(context, attrs);
        keyboardFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // the keyboard frame takes the remaining space (weight 1)
        keyboardFrame.setBackground(background);

        // An overlay builds its KeyboardView with an explicit background and 0.7-alpha text color.
        // The embedded keyboard passes its XML attributes instead.
        if (floatingWindow) {
            keyboardView = new KeyboardView(context,
                    theme.darkTheme ? R.drawable.fk_background_dark : R.drawable.fk_background_light,
                    AppDbUtils.withAlpha(theme.textColorPrimary, 0.7f));
        } else {
            keyboardView = new KeyboardView(context, attrs);
        }

        keyboardView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        keyboardView.setId(R.id.floating_kbd);
        keyboardView.setTextView(inputText);

        if (floatingWindow) {
            keyboardView.setPadding(1, 0, 10, 0);
        } else {
            keyboardView.setPadding(5, 0, 10, 0);
        }
        keyboardFrame.addView(keyboardView);

        // -----

        this.addView(keyboardFrame);

        // During construction the parent is usually not yet set. setParentWorkspace is the other
        // way to provide it.
        if (this.getParent() instanceof View) {
            this.parentWorkspace = (View) this.getParent();
        }

        // The input text and keyboard view share the same listener. Touches on the text count as
        // handle touches, and key taps return false so the keyboard view handles them.
        inputText.setOnTouchListener(touchListener);
        keyboardView.setOnTouchListener(touchListener);

        this.setClickable(true);
    }

    protected WindowManager getWM() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Adds a zero-size, non-focusable overlay at gravity top-left (0,0) and reads its screen
     * location, which is where window coordinate 0 lands on screen. If it reports (0, 60), screen
     * y 1500 becomes window y 1440. The probe is reused, and hide() removes it.
     */
    protected Point getTopLeft() {
        int[] loc = new int[2];

        if (probeView == null) {
            probeView = new View(getContext());
        }

        if (probeView.getParent() == null) {
            WindowManager.LayoutParams params;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.START | Gravity.TOP;
            params.x = 0;
            params.y = 0;
            params.width = 0;
            params.height = 0;

            try {
                getWM().addView(probeView, params);

            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in getTopLeft", e);
                // If the add fails, the probe is removed and added once more. A second failure is
                // printed, and the location is then read from whatever state the probe is in.
                try {
                    getWM().removeView(probeView);
                    getWM().addView(probeView, params);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        probeView.getLocationOnScreen(loc);
        return new Point(loc[0], loc[1]);
    }

    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        locked = prefs.getBoolean("fk_lock_" + keyTag, false);
        autoHide = prefs.getBoolean("fk_autohide_" + keyTag, false);
        // Defaults to T9 for the favorites sidebar and QWERTY otherwise. The layout is assigned
        // before the scale keys are built, because their "_T9" suffix comes from isT9.
        fk_layout = prefs.getString("fk_layout_" + keyTag, keyTag == KeyTag.FAV_SIDEBAR ? "T9" : "QWERTY");
        ready = false;
        scaleW = prefs.getInt(widthPrefKey(), 100);
        scaleH = prefs.getInt(heightPrefKey(), 100);
        // Computed last because it depends on scaleW and the layout just loaded.
        cachedWidth = this.getFkWidth();
    }

    /**
     * Moves the keyboard to screen coordinates (x, y), clamping each to at least 0. An overlay
     * gets fresh window params offset by getTopLeft and is added if not attached or updated if it
     * is. Embedded mode sets X and Y directly, so x = -30 becomes 0.
     */
    private void placeAt(int x, int y) {
        if (floatingWindow) {
            WindowManager.LayoutParams lp;
            lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            lp.gravity = Gravity.START | Gravity.TOP;
            Point topLeft = getTopLeft();

            // window coordinates are relative to the top left reported by getTopLeft
            lp.x = Math.max(0, x - topLeft.x);
            lp.y = Math.max(0, y - topLeft.y);

            Log.v(LogTags.TAG, String.format("FloatingKeyboard.moveTo: %d/%d - %d/%d top=%d", x, lp.x, y, lp.y, topLeft.y));

            if (this.getParent() == null) {
                getWM().addView(this, lp);
            } else {
                getWM().updateViewLayout(this, lp);
            }
        } else {
            setX(Math.max(0, x));
            setY(Math.max(0, y));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FloatingKeyboard.instance = this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears instance whenever any keyboard detaches, including one that was not the current
        // instance.
        FloatingKeyboard.instance = null;
    }

    @Override
    protected void onDraw(Canvas canv) {
        super.onDraw(canv);

        // Draws a one-pixel frame along all four edges. It uses the accent color in dark themes
        // and the toolbar background in light ones.
        final Paint p = new Paint();
        if (theme.darkTheme) {
            p.setColor(theme.colorAccent2);
        } else {
            p.setColor(theme.defaultToolbarBackground);
        }
        canv.drawLine(0, 0, getWidth() - 1, 0, p);
        canv.drawLine(0, 0, 0, getHeight() - 1, p);
        canv.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, p);
        canv.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, p);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In overlay mode the children are measured at exactly cachedWidth with unbounded height,
        // so the window wraps to their content height. The width then stays fixed whatever spec
        // the window passes in.
        if (floatingWindow) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(this.cachedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(this.cachedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Swipes on the key row, text or keyboard reach this through the gestureDetector that the
     * touch listener feeds.
     */
    class SwipeGestureListener extends OnSwipeListener {
        @Override
        public boolean onSwipe(OnSwipeListener.Direction direction) {
            long inst;

            switch (direction) {
                case down:
                    Log.v(LogTags.TAG, String.format("FloatingKeyboard.MyGestureListener.onSwipe: down"));

                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ( !dragging) {
                                expand();
                            }
                        }
                    }, 100);
                    return true;
                case up:
                    Log.v(LogTags.TAG, String.format("FloatingKeyboard.MyGestureListener.onSwipe: up"));

                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            collapse();
                        }
                    }, 100);
                    return true;
                case left:
                case right:
                    // Elapsed milliseconds since ACTION_DOWN, converted to seconds and compared
                    // against the 0.25 threshold below.
                    inst = System.currentTimeMillis();
                    inst -= lastTouchTime;
                    // A touch down at t and a swipe at t+180 ms gives 0.18 and dismisses; 400 ms
                    // is skipped. After the slop or an UP, lastTouchTime is Long.MAX_VALUE, so
                    // inst is negative and the swipe is skipped too.
                    if (inst >= 0 && inst / 1000.0 < 0.25 && !dragging) {
                        Log.v(LogTags.TAG, String.format("FloatingKeyboard.MyGestureListener.onSwipe: left/right %d", inst));
                        dismiss();
                        return true;
                    }
                    Log.v(LogTags.TAG, String.format("FloatingKeyboard.MyGestureListener.onSwipe: left/right SKIPPED %d", inst));
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press on the key row of an expanded keyboard starts dragging. If the tag is
            // locked, it only shows a toast.
            if (AppDbUtils.isTouchInsideView(e, keyRow) && !collapsed && !isLocked()) {
                Log.v(LogTags.TAG, String.format("FloatingKeyboard.MyGestureListener.onSwipe: LONG_PRESS"));
                startDragFeedback();
            } else if (AppDbUtils.isTouchInsideView(e, keyRow) && !collapsed && isLocked()) {
                Toast.makeText(FloatingKeyboard.this.getContext(), R.string.fk_is_locked, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * cancels any fade and animates back to the idle alpha
     */
    public void restoreAlpha() {
        // These clearAnimation calls already drop any filled-after fade. The new animation runs
        // only when the frame's alpha property differs from idleAlpha, for example after
        // setFrameAlpha(false) set it to 0.1.
        clearAnimation();
        keyboardFrame.clearAnimation();
        keyRow.clearAnimation();
        if (keyboardFrame.getAlpha() == idleAlpha) return;

        Animation fadeamination = new AlphaAnimation(keyboardFrame.getAlpha(), idleAlpha);
        fadeamination.setDuration(200);
        fadeamination.setFillAfter(true);

        Animation fadeKeyRow = new AlphaAnimation(keyRow.getAlpha(), idleAlpha);
        fadeKeyRow.setDuration(100);
        fadeKeyRow.setFillAfter(true);

        keyboardFrame.startAnimation(fadeamination);
        keyRow.startAnimation(fadeKeyRow);
    }

    public void fadeOut() {
        // Two-second fade. The touch listener reaches it only through the auto-hide runnable when
        // isAutoHideAllowed returns true.
        fadeOutWithDuration(2000);
    }

    public void fadeOutWithDuration(final long fadeDuration) {
        Log.v(LogTags.TAG, String.format("FloatingKeyboardLayout.fadeOut: "));
        Animation fadeamination;
        // Targets are clamped at 0: idleAlpha 1.0 fades the frame to 0.3 and the key row to 0.8,
        // while 0.5 gives 0 and 0.3. fillAfter keeps the faded look until restoreAlpha clears it.
        fadeamination = new AlphaAnimation(keyboardFrame.getAlpha(), Math.max(0f, idleAlpha - 0.7f));
        fadeamination.setDuration(fadeDuration);
        fadeamination.setFillAfter(true);

        Animation fadeKeyRow = new AlphaAnimation(keyRow.getAlpha(), Math.max(0f, idleAlpha - 0.2f));
        fadeKeyRow.setDuration(fadeDuration);
        fadeKeyRow.setFillAfter(true);

        keyboardFrame.startAnimation(fadeamination);
        keyRow.startAnimation(fadeKeyRow);
    }

}
