/*
 * Picks and applies a theme before the base class builds the views, then paints the root, content,
 * list and toolbar views from a ThemeAttributes object. onCreate reads the launching intent: its
 * FROM extra decides which theme call runs and is kept in fromSource, and theme extras can replace
 * the chosen theme index or the whole attribute set. The same fromSource lets a local broadcast
 * close any open instance launched from that source; the receiver is registered in onCreate and
 * removed in onDestroy. A restart dialog, kept in restartDialog so it can be replaced or
 * dismissed, offers to restart the app with a given intent.
 */
package com.dalrovo.android.justinstalled;

import android.view.WindowManager;
import android.graphics.Color;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import base.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import interfaces.ActivityHost;
import logging.LogTags;

abstract class BaseThemedActivity
        extends BaseActivity
        implements ActivityHost
{
    /**
     * Built with this activity during construction; setThemeAttributes hands it every new
     * attribute set, so the helper and the activity read the same colors.
     */
    protected final SettingsActions themeHelper = new SettingsActions(this);
    /**
     * Null until onCreate runs; getNavigationColor, showRestartDialog and the view painting in
     * onCreate all read it, so they need onCreate to have run first.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;
    /**
     * Set only when the activity was opened with FROM equal to FOLDER; it then gets its status bar
     * colored from the toolbar color.
     */
    protected boolean folderMode = false;
    /**
     * Stays null when the intent carries no FROM extra, and then closeReceiver never finishes this
     * activity.
     */
    protected String fromSource = null;
    protected AlertDialog restartDialog;

    public BroadcastReceiver closeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
        {
            String say = paramAnonymousIntent.getStringExtra("FROM");
            // Finishes only when the broadcast's FROM equals this activity's source; a broadcast
            // without FROM, or an activity without one, leaves it open.
            if ((fromSource != null) && (AppUtils.equals(fromSource, say))) {
                BaseThemedActivity.this.finish();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context paramContext)
    {
        // Wraps the incoming context through LocaleHelper before the base class keeps it, so
        // resource lookups in this activity go through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrapWithSystemLocale(paramContext));
    }

    @Override
    public SettingsActions getThemeHelper()
    {
        return this.themeHelper;
    }

    @Override
    public int getNavigationColor()
    {
        return themeAttributes.customActionBarTitleTextColor;
    }

    @Override
    public void finish()
    {
        super.finish();
        // Passing 0 for both animations turns off the closing transition after finish.
        overridePendingTransition(0, 0);
    }

    @Override
    public void setUserLevel(int level)
    {
        // Updates the shared static level and persists it under USER_LEVEL, so later getUserLevel
        // calls return it.
        BaseActivity.userLevel = level;
        PrefsManager.savePref(this, "USER_LEVEL", level);
    }

    @Override
    public int getUserLevel()
    {
        // Reads the stored level, 0 when never saved, and also overwrites the static copy with it,
        // so a value set only on the static field is replaced.
        return BaseActivity.userLevel = (Integer) PrefsManager.getDefaultPref(this, "USER_LEVEL", 0);
    }

    protected void setFullScreen(boolean fullScreen)
    {
        // Does nothing for false; flags set by an earlier call are not cleared.
        if (fullScreen)
        {
            // Any failure while changing the window is logged and ignored.
            try
            {
                getWindow().setNavigationBarColor(Color.BLACK);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            catch (Exception ex)
            {
                Log.e(LogTags.TAG, "Error in onCreate", ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.fromSource = getIntent().getStringExtra("FROM");
        // Theme index resolution, later steps win: start at 9, switch to the alternate index when
        // the main and alternate themes are both dark and the night schedule is active, then take
        // an explicit extra_current_theme, and finally the themeId of passed attributes.
        Integer style = 9;
        if (ThemeUtils.isDarkThemeIndex(PrefsManager.appTheme) && ThemeUtils.isDarkThemeIndex(PrefsManager.alternateThemeIndex) && AppDbUtils.isScheduleActive(PrefsManager.nightModeEnabled)) {
            style = PrefsManager.alternateThemeIndex;
        }
        if (getIntent().hasExtra("extra_current_theme")) {
            // The default ThemeUtils.themeId is used only if the extra is present but not an int.
            style = getIntent().getIntExtra("extra_current_theme", ThemeUtils.themeId);
        }
        boolean useDefaultAttributes;
        // Attributes come from the intent only when the extra exists and is a ThemeAttributes
        // parcel; otherwise defaults are built after the theme is applied.
        if (!getIntent().hasExtra("extra_theme_attributes") || !(getIntent().getParcelableExtra("extra_theme_attributes") instanceof ThemeUtils.ThemeAttributes)) {
            useDefaultAttributes = true;
        } else {
            setThemeAttributes((ThemeUtils.ThemeAttributes)getIntent().getParcelableExtra("extra_theme_attributes"));
            style = themeAttributes.themeId;
            useDefaultAttributes = false;
        }
        // Example: FROM=FOLDER with extra_current_theme 3 and no attributes gives style 3,
        // applyThemeIndex(this, 3, false) and folderMode true. Any other source, including null,
        // uses applyMainTheme and ignores style.
        if (AppUtils.equals("SIDEBAR", this.fromSource) || AppUtils.equals("FAV_SIDEBAR", this.fromSource))
        {
            ThemeUtils.applyThemeIndex(this, style, true);
        }
        else if (AppUtils.equals("FOLDER", fromSource))
        {
            ThemeUtils.applyThemeIndex(this, style, false);
            this.folderMode = true;
        }
        else
        {
            ThemeUtils.applyMainTheme(this);
        }
        // default attributes are read once the theme has been applied
        if (useDefaultAttributes) {
            setThemeAttributes(ThemeUtils.ThemeAttributes.fromThemeUtils());
        }
        // The theme has to be set before the base onCreate builds the views, which is why all
        // theme work comes first.
        super.onCreate(savedInstanceState);

        // Each layout getter may return null, so each view is painted only if present; the three
        // layouts get the solid background with its alpha removed, the toolbar the raw toolbar
        // color.
        if (getRootLayout() != null) {
            getRootLayout().setBackgroundColor(AppDbUtils.stripAlpha(themeAttributes.defaultBackgroundSolid));
        }
        if (getContentLayout() != null) {
            getContentLayout().setBackgroundColor(AppDbUtils.stripAlpha(themeAttributes.defaultBackgroundSolid));
        }
        if (getListLayout() != null) {
            getListLayout().setBackgroundColor(AppDbUtils.stripAlpha(themeAttributes.defaultBackgroundSolid));
        }
        if (getToolbarView() != null) {
            getToolbarView().setBackgroundColor(themeAttributes.defaultToolbarBackground);
        }
        if (this.folderMode)
        {
            Window window = getWindow();
            // Window flags are changed before the status bar color is set; that color is the
            // toolbar background passed through darkenColorHsv with factor 0.8.
            window.addFlags(-2147483648);
            window.clearFlags(67108864);
            window.setStatusBarColor(AppDbUtils.darkenColorHsv(themeAttributes.defaultToolbarBackground, 0.8F));
        }
        // Listens only on the in-app LocalBroadcastManager for MOBEE_CLOSE_SETTINGS; pairs with
        // the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.closeReceiver, new IntentFilter("MOBEE_CLOSE_SETTINGS"));
    }

    @Override
    protected void onDestroy()
    {
        // Failures while unregistering or dismissing are swallowed, so super.onDestroy always
        // runs.
        try
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.closeReceiver);
            if ((this.restartDialog != null) && (this.restartDialog.isShowing())) {
                this.restartDialog.dismiss();
            }
        }
        catch (Exception ex) {}
        super.onDestroy();
    }


    /**
     * Called from onCreate with either the intent's attributes or defaults; keeps the activity's
     * copy and the helper's in step.
     */
    protected void setThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes)
    {
        this.themeAttributes = themeAttributes;
        SettingsActions helper = this.themeHelper;
        if (helper != null) {
            helper.setThemeAttributes(themeAttributes);
        }
    }

    public void showRestartDialog(final Intent paramIntent)
    {
        // No dialog is built while the activity is finishing.
        if (isFinishing())
        {
            Log.d(LogTags.TAG, String.format("SettingsBaseActivity.showRestartDialog: skipped because finishing", new Object[0]));
            return;
        }
        try
        {
            // An earlier dialog is dismissed first, so one restart dialog from this activity shows
            // at a time; a failure there is logged and a new dialog is still built.
            if ((this.restartDialog != null) && (this.restartDialog.isShowing())) {
                this.restartDialog.dismiss();
            }
        }
        catch (Exception localException)
        {
            Log.e(LogTags.TAG, "Error in showRestartDialog", localException);
        }
        this.restartDialog = new AlertDialog.Builder(this).create();
        this.restartDialog.setCanceledOnTouchOutside(false);
        // Picks the Q message on SDK levels above P, or when the codename is Q on preview builds.
        this.restartDialog.setMessage(getString(Build.VERSION.SDK_INT > Build.VERSION_CODES.P || "Q".equals(Build.VERSION.CODENAME) ? R.string.restart_warning_msg_q : R.string.restart_warning_msg));
        this.restartDialog.setButton(-1, getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
                // The intent passed to showRestartDialog is captured and handed to restartApp when
                // OK is pressed.
                JustInstalledApplication.getInstance().restartApp(paramIntent);
            }
        });
        // After the themed styling, the message text and the positive button get textColorPrimary;
        // a failure fetching the button is caught and logged.
        DialogUtils.showThemed(this.restartDialog, themeAttributes.colorAccent, true, false, true, true);
        DialogUtils.setDialogTextColor(this.restartDialog, themeAttributes.textColorPrimary);
        try
        {
            this.restartDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(themeAttributes.textColorPrimary);
        }
        catch (Exception localException)
        {
            Log.e(LogTags.TAG, "Error in showEditFolderDialog", localException);
        }
    }
}
