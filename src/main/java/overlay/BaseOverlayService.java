/*
 * Abstract base for overlay services that tracks the screen size in pixels, a bound flag and the
 * lock state, and works out how much vertical space an overlay may use below an offset. The size
 * is first read from display metrics in onCreate and is read again in onConfigurationChanged. In
 * both places, when PrefsManager.useRealDisplaySize is set, it is then replaced by
 * AppDbUtils.getDisplayRealSize. Subclasses place views and react to visibility changes through
 * the two abstract methods.
 */
package overlay;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import logging.LogTags;

public abstract class BaseOverlayService extends Service {
    public ThemeUtils.ThemeAttributes themeAttributes;
    protected ContextWrapper contextWrapper;

    protected boolean overlayEnabled = false;
    protected boolean positionLocked = false;
    protected int overlayOffset = 0;

    protected boolean bound = false;
    protected Vibrator vibrator;

    protected int screenWidth;
    protected int screenHeight;


    /**
     * Only positive components overwrite the current size, so a zero or negative reading keeps the
     * values taken from the metrics.
     */
    protected void updateScreenSize() {
        Point screenSize = AppDbUtils.getDisplayRealSize(this);
        if (screenSize.x > 0) {
            screenWidth = screenSize.x;
        }
        if (screenSize.y > 0) {
            screenHeight = screenSize.y;
        }
    }

    /**
     * The lower bound is the navigation bar height rather than zero, unlike
     * clampHeightWithoutInsets; both use getRemainingHeight(offset) as the upper bound.
     */
    public int clampHeightWithInsets(int height, int offset) {
        return StringUtils2.clamp(height, getNavigationBarHeight(),
                                        this.getRemainingHeight(offset));
    }

    public int clampHeightWithoutInsets(int height, int offset) {
        return StringUtils2.clamp(height,0, this.getRemainingHeight(offset));
    }

    /**
     * Example: screenHeight 1920, navigation bar 96 and offset 200 give 1920 - 96 - 200 = 1624.
     * The result can go negative when the offset is large.
     */
    public int getRemainingHeight(int offset) {
        return screenHeight - getNavigationBarHeight() - offset;
    }

    public ContextWrapper getContextWrapper() {
        return contextWrapper;
    }

    /**
     * Returns 0 when the landscape_mode resource is true or the sidebarHandlersOffset preference
     * is 0; otherwise that preference is converted from dp to pixels.
     */
    public int getNavigationBarHeight() {
        return (getResources().getBoolean(R.bool.landscape_mode) || PrefsManager.sidebarHandlersOffset==0)?
                0 :
                AppDbUtils.dpToPx(getApplicationContext(), PrefsManager.sidebarHandlersOffset);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public boolean isBound() {
        return bound;
    }

    /**
     * While locked the handles do not open the overlays; a long press on them moves them instead.
     */
    public boolean isOverlayLocked() {
        return positionLocked;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binding clients no IBinder; the call only marks the service as
        // bound.
        bound = true;
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // From API 26 the pixel size comes from the new configuration's dp values; older releases
        // fall back to the application's display metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            screenWidth = AppDbUtils.dpToPx(this, newConfig.screenWidthDp);
            screenHeight = AppDbUtils.dpToPx(this, newConfig.screenHeightDp);
        }
        else {
            DisplayMetrics metrics =
                    getApplicationContext().getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }

        if (PrefsManager.useRealDisplaySize) {
            updateScreenSize();
        }

        Log.d(LogTags.TAG, String.format("BaseOverlayService.onConfigurationChange: w=%d, h=%d", screenWidth, screenHeight));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If the lookup fails, the error is logged and vibrator stays null, so code that uses the
        // field must allow for null.
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onCreate",e);
        }

        DisplayMetrics metrics =
                getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        if (PrefsManager.useRealDisplaySize) {
            updateScreenSize();
        }

        Log.d(LogTags.TAG, String.format("BaseOverlayService.onCreate: w=%d, h=%d", screenWidth, screenHeight));
    }

    @Override
    public void onDestroy() {
        bound = false;

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
        super.onRebind(intent);
    }

    // service start command
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bound = true;
        // START_STICKY asks the system to recreate the service after it has been killed.
        return Service.START_STICKY;
    }

    abstract public void positionView(View view, int orientation);

    /**
     * Called by every overlay view of this service each time its visibility is set.
     */
    abstract public void onViewVisibilityChanged(View view, int visibility);
}
