/*
 * Shows the sidebar settings as a DialogFragment on top of a host SideBarActivity, and applies
 * each change to that host at once. onCreateView inflates the layout and routes almost every
 * switch and section header to the single onClick dispatcher, and onViewCreated fills the switches
 * from the static fields of PrefsManager and SidebarSettings. Each handler writes one preference,
 * reloads those static fields (reloadPreferences or SidebarSettings.loadSettings), reads the
 * result back and calls the host to apply it, in some cases by restarting the host activity.
 * onStart suspends the sidebar overlay service and onStop resumes it only if it was running. The
 * label-size, icon-size and color sub-dialogs hide this dialog's view by setting its alpha to 0,
 * and their dismiss paths set it back to 1.
 */
package com.dalrovo.android.justinstalled;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.SeekbarList;
import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.views.expandablelayout.ExpandableLayout;

import app.folders.IconSizeHelper;
import app.folders.NotificationHelper;
import app.sidebar.prefs.SidebarSettings;
import logging.LogTags;

import app.swipe.UninstallSwipeHelper;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class SidebarSettingsDialog extends DialogFragment implements View.OnClickListener, IconSizeHelper.IconSizeListener {

    /**
     * Holds the result of SidebarOverlayService.suspendIfActive() from onStart; onStop calls
     * resumeIfActive only when this is true, so a service that was not running is not resumed by
     * this dialog.
     */
    private boolean serviceRunning;
    private Spinner themeSpinner;
    protected View rootView;
    /**
     * Becomes true only when the user drags the transparency seek bar, and onCreate resets it to
     * false. Closing through imgCloseSidebarDetails restarts the host activity only when it is
     * true.
     */
    public boolean settingsChanged = false;
    /**
     * Set by newInstance and again by onAttach when the context is a SideBarActivity. Some onClick
     * branches call it without a null check, so they need the dialog to be attached to that
     * activity.
     */
    protected SideBarActivity sideBarActivity;
    /**
     * Set only in newInstance and passed to IconSizeHelper; onAttach does not set it.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;

    /**
     * Paints the sender view with the picked color. Only when the color differs from
     * PrefsManager.sidebarMenuTint does it store the new value in that field, save it under
     * "sidebarMenuTint" and refresh the preview, so repeated callbacks with the same color write
     * nothing.
     */
    private void setViewTint(View view1, int i) {
        view1.setBackgroundColor(i);
        if (i != PrefsManager.sidebarMenuTint) {
            PrefsManager.sidebarMenuTint = i;
            PrefsManager.savePref(sideBarActivity, "sidebarMenuTint", i);
            updateTextColorPreview();
        }
        Log.d(LogTags.TAG, String.format("DialogSettingsSideBar.onColorChanged: "));
    }

    /**
     * Runs when the color picker closes; only then is the new tint pushed to the host's menu,
     * while each color change along the way only saves it and updates the preview.
     */
    private void onTintDismissed(DialogInterface dialog) {
        sideBarActivity.applyMenuTint();
    }

    /**
     * The host activity and theme attributes go straight into fields of the new instance, and the
     * arguments Bundle stays empty. Because onCreate retains the instance, these fields outlive
     * configuration changes.
     */
    public static SidebarSettingsDialog newInstance(SideBarActivity sideBarActivity, ThemeUtils.ThemeAttributes themeAttributes) {
        SidebarSettingsDialog dialog = new SidebarSettingsDialog();
        dialog.setSideBarActivity(sideBarActivity);
        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.themeAttributes = themeAttributes;
        return dialog;
    }

    /**
     * Opens a small seek-bar dialog for the full sidebar's label zoom, starting from
     * PrefsManager.fullSidebarZoomLabels and using the current theme's text and accent colors.
     * While it is open this dialog's view is invisible (alpha 0), and it reappears once the seek
     * dialog is dismissed.
     */
    private void showLabelsSizeDialog() {
        ViewGroup seekView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_seekbar_labels, null);
        SeekbarList labelseekbarList = (SeekbarList) seekView.findViewById(R.id.seekLabelsSizeDialog);
        labelseekbarList.setProgress(PrefsManager.fullSidebarZoomLabels);
        labelseekbarList.setTextColor(ThemeUtils.textColorPrimary);
        labelseekbarList.setSeekColor(ThemeUtils.colorAccent);

        labelseekbarList.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the preference. The label text is refreshed from
                // PrefsManager.fullSidebarZoomLabels, so it relies on setPref updating that field as
                // well.
                if ((fromUser) && (sideBarActivity!=null)) {
                    // The progress is stored as a string under "full_sidebar_zoom_labels".
                    // refreshLabelsZoom(true) then applies it to the host while the user is still
                    // dragging.
                    PrefsManager.savePref(getContext(), "full_sidebar_zoom_labels", String.valueOf(progress));
                    sideBarActivity.refreshLabelsZoom(true);

                    ((TextView) rootView.findViewById(R.id.txtCurrentLabelSize)).setText(
                            StringUtils2.getZoomLevelName(getContext(), PrefsManager.fullSidebarZoomLabels));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The dismiss listener sets the alpha back to 1 however the dialog closes: the apply
        // button, back, or a touch outside.
        final AlertDialog dialog = new AlertDialog.Builder(sideBarActivity)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        rootView.setAlpha(1);
                    }
                })
                .setView(seekView)
                .create();

        // The apply button only dismisses, because every value was already saved while dragging.
        seekView.findViewById(R.id.imgApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // With the dim flag cleared, the sidebar behind the dialog keeps its full brightness, so
        // the label size change shows as it is made.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        // The view is hidden after show(); the dismiss listener above is the only place in this
        // method that makes it visible again.
        rootView.setAlpha(0);
    }

    /**
     * IconSizeHelper reads the current icon zoom from here when it opens.
     */
    @Override
    public int getIconSize() {
        return PrefsManager.sidebarNewZoomIcons;
    }

    @Override
    public void onLabelSizeChanged(int size) {
        // An unchanged size returns at once. For example, with 3 stored, a callback of 3 neither
        // saves nor re-applies zoom levels.
        if (size == PrefsManager.sidebarNewZoomLabels) return;

        // The value is saved as a string, and the static field is then set by hand so that
        // applyZoomLevels reads the new size without reloading preferences.
        PrefsManager.savePref(getContext(), "sidebarNewZoomLabels", String.valueOf(size));
        PrefsManager.sidebarNewZoomLabels = size;
        if (sideBarActivity != null) sideBarActivity.applyZoomLevels();
    }

    @Override
    public int getLabelSize() {
        return PrefsManager.sidebarNewZoomLabels;
    }

    /**
     * Called when the IconSizeHelper opened from the layIconsSize branch closes. It shows this
     * dialog again and re-applies the zoom levels once more.
     */
    @Override
    public void onDismissed() {
        if (rootView != null) rootView.setAlpha(1);
        if (sideBarActivity != null) sideBarActivity.applyZoomLevels();
    }

    @Override
    public void onIconSizeChanged(int size) {
        // The same early return on an unchanged value as for labels, so only a real change is
        // saved and re-applied.
        if (size == PrefsManager.sidebarNewZoomIcons) return;

        PrefsManager.savePref(getContext(), "sidebarNewZoomIcons", String.valueOf(size));
        PrefsManager.sidebarNewZoomIcons = size;
        if (sideBarActivity != null) sideBarActivity.applyZoomLevels();
    }

    /**
     * Saves the spinner position as the theme index and reloads preferences, so that
     * PrefsManager.sidebarTheme already holds the new index when recreateWithTheme reads it.
     * Swapping these steps would restart with the old theme. Overlays are restarted only when an
     * overlay service instance exists.
     */
    public void applyTheme(int themeIndex) {
        PrefsManager.savePref(sideBarActivity, "sidebar_theme", String.valueOf(themeIndex));
        PrefsManager.reloadPreferences(sideBarActivity);

        recreateWithTheme();
        if (SidebarOverlayService.getInstance() != null) {
            JustInstalledApplication.getInstance().restartOverlays();
        }
    }

    /**
     * An initial color of 0 is replaced by opaque black, 0xFF000000, so the picker never opens on
     * a fully transparent value. Each color change goes to setViewTint for the sender, and
     * dismissal goes to onTintDismissed. The alpha slider and hex entry are turned on, so the
     * picked color may carry transparency.
     */
    protected void showColorPicker(int initialColor, View sender) {
        final ColorPickerDialog colorPicker = new ColorPickerDialog(
                getActivity(),
                initialColor != 0 ? initialColor : 0xFF000000);
        colorPicker.setOnColorChangedListener((int newColor) ->
                setViewTint(sender, newColor));
        colorPicker.setOnDismissListener(dialog ->
                onTintDismissed(dialog));
        colorPicker.setAlphaSliderVisible(true);
        colorPicker.setHexValueEnabled(true);
        colorPicker.show();
    }

    /**
     * A null tint clears the color filter, so the preview icon shows its own colors.
     */
    protected void updateTextColorPreview() {
        if (PrefsManager.sidebarMenuTint != null) {
            ((AppCompatImageView) rootView.findViewById(R.id.imgTextColor)).setColorFilter(PrefsManager.sidebarMenuTint);
        } else
            ((AppCompatImageView) rootView.findViewById(R.id.imgTextColor)).setColorFilter(null);
    }

    /**
     * This dismisses itself first and then restarts the host activity using the theme index in
     * PrefsManager.sidebarTheme.
     */
    public void recreateWithTheme() {
        dismiss();
        ThemeUtils.changeTheme(getActivity(), PrefsManager.sidebarTheme);
    }

    /**
     * invalidateViews only redraws the visible rows, which is enough for the show-* flags that
     * rows read from SidebarSettings; the app list itself is not reloaded.
     */
    protected void refreshSidebarViews() {
        if ((sideBarActivity!=null) && (sideBarActivity.appsListView!=null)) {
            sideBarActivity.appsListView.invalidateViews();
        }
    }

    /**
     * The activity reference is replaced only when the context is a SideBarActivity; otherwise the
     * one given to newInstance stays.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SideBarActivity) {
            sideBarActivity = (SideBarActivity) context;
        }
    }

    /**
     * One dispatcher for every registered view, keyed by view id. For switches, isChecked()
     * already holds the new state when the click arrives. Keys saved with savePref are read back
     * through PrefsManager.reloadPreferences; keys saved with saveInternalPref are read back
     * through SidebarSettings.loadSettings. Each branch reloads through the matching path before
     * it reads a static field. Ids without a case do nothing.
     */
    @Override
    public void onClick(View v) {
        CompoundButton cb;
        switch (v.getId()) {
            case R.id.switchUseBkg:
                cb = (SwitchCompat) v;

                // The visibility below is read from PrefsManager.sidebarUseBkgImage, not from cb.
                // This relies on setPref or commitPrefs updating that static field.
                PrefsManager.savePref(sideBarActivity, "sidebar_use_bkg_image", cb.isChecked());
                PrefsManager.reloadPreferences(sideBarActivity);
                // This branch reads the value back only after reloadPreferences, as the comment
                // above requires.
                if (PrefsManager.sidebarUseBkgImage) {
                    rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.VISIBLE);
                }
                else {
                    rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.GONE);
                    // Turning the option off also removes the image from the host right away, not
                    // just the chooser row.
                    sideBarActivity.removeBackgroundImage();
                }
                break;

            case R.id.layChooseBackgroundImage:
                // The host's chooser opens and the settings panel closes, so the picker is not
                // shown under this dialog.
                sideBarActivity.chooseBackgroundImage();
                sideBarActivity.closeSettingsPanel();
                break;

            case R.id.imgApplyIconPack:
                sideBarActivity.chooseIconPack();
                sideBarActivity.closeSettingsPanel();
                break;

            case R.id.layIconsSize:
                // This dialog is passed as the IconSizeListener, so size changes come back through
                // onIconSizeChanged and closing comes back through onDismissed, which makes the
                // hidden view visible again.
                IconSizeHelper ish = new IconSizeHelper(getActivity(), themeAttributes, this);
                ish.show(true);
                rootView.setAlpha(0);
                break;

            case R.id.layLabelsSize:
                showLabelsSizeDialog();
                break;

            case R.id.switchClearAfterLaunch:
                // These behaviour flags are only saved and reloaded into SidebarSettings; the host
                // reads them when it next acts, so nothing is redrawn here.
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_CLEAR_AFTER_LAUNCH", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                break;
            case R.id.switchClearSearchOnStart:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_CLEAR_SEARCH_ON_START", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                break;
            case R.id.switchCloseAfterLaunch:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_CLOSE_AFTER_LAUNCH", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                break;
            case R.id.switchAlwaysScrollToTop:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_ALWAYS_SCROLL_TO_TOP", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                break;
            case R.id.switchCloseOnSwipe:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_HIDE_ON_SWIPE", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                break;
            // The activity's swipe helper, if one exists, is made active or inactive to match the
            // uninstall-on-swipe setting.
            case R.id.switchUninstallOnSwipe:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_UNINSTALL_ON_SWIPE", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                if (sideBarActivity != null) {
                    UninstallSwipeHelper swipeHelper = sideBarActivity.uninstallSwipeHelper;
                    if (swipeHelper != null) {
                        swipeHelper.setActive(SidebarSettings.uninstallOnSwipe);
                    }
                }
                break;
            case R.id.switchUseFK:
                // The floating keyboard is hidden before the setting changes. The reset row's
                // click listener is attached here as well, because onCreateView attaches it only
                // when the keyboard was already on when the dialog opened.
                sideBarActivity.hideFloatingKeyboard();

                PrefsManager.savePref(sideBarActivity, "use_floating_keyboard", ((SwitchCompat) v).isChecked());
                PrefsManager.reloadPreferences(sideBarActivity);
                if (PrefsManager.useFloatingKeyboard) {
                    rootView.findViewById(R.id.layResetFloatingKeyboard).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.imgResetFk).setOnClickListener(this);
                }
                else {
                    rootView.findViewById(R.id.layResetFloatingKeyboard).setVisibility(View.GONE);
                }
                break;

            case R.id.imgResetFk:
                // Resets the floating keyboard through the host with a null argument.
                sideBarActivity.resetFloatingKeyboard(null);
                break;

            // Turning the tint on shows the color row and refreshes its preview. applyMenuTint
            // runs in both branches, so turning it off clears the tint on the host's menu as well.
            case R.id.switchColorText:
                PrefsManager.savePref(sideBarActivity, "sidebarMenuTintEnabled", ((SwitchCompat) v).isChecked());
                PrefsManager.reloadPreferences(sideBarActivity);
                if (PrefsManager.sidebarMenuTintEnabled) {
                    rootView.findViewById(R.id.layColorText).setVisibility(View.VISIBLE);
                    updateTextColorPreview();
                }
                else {
                    rootView.findViewById(R.id.layColorText).setVisibility(View.GONE);
                }

                sideBarActivity.applyMenuTint();
                break;
            case R.id.layColorText:
                // The preview image is passed as the sender, so setViewTint paints that view's
                // background as colors are picked.
                showColorPicker(PrefsManager.sidebarMenuTint, (AppCompatImageView)rootView.findViewById(R.id.imgTextColor));
                break;

            case R.id.switchSmartLetterbar:
                cb = (SwitchCompat) v;
                // This key is saved and the static field is set directly, with no reload, before
                // the letter bar is refreshed.
                PrefsManager.savePref(getActivity(), "letterbar_on_exp_sidebar", cb.isChecked());
                PrefsManager.letterbarOnExpSidebar = cb.isChecked();
                if (sideBarActivity!=null) sideBarActivity.refreshLetterbar();
                break;

            case R.id.imgCloseSidebarDetails:
                // Dismiss first, then restart the host only if the user changed the transparency.
                // For example, one drag of the alpha bar sets settingsChanged, and closing then
                // restarts the sidebar.
                dismiss();
                if (settingsChanged) restartSideBar();
                break;

            case R.id.imgDialogSettings:
                dismiss();
                sideBarActivity.openSettings();
                break;

            case R.id.switchHideToolbars:
                // The warning snackbar appears only when toolbars become hidden while
                // SidebarSettings.showFab, as last loaded, is false.
                PrefsManager.savePref(sideBarActivity, "sidebar_hide_toolbars", ((SwitchCompat) v).isChecked());
                PrefsManager.reloadPreferences(sideBarActivity);
                if (PrefsManager.sidebarHideToolbars) {
                    if (!SidebarSettings.showFab) showSnackbarResource(R.string.fab_to_bottom_warning);
                    sideBarActivity.hideToolbars(false);
                }
                else sideBarActivity.showToolbars(false);
                break;

            case R.id.switchHideStatusBar:
                PrefsManager.savePref(sideBarActivity, "sidebar_hide_status", ((SwitchCompat) v).isChecked());
                PrefsManager.reloadPreferences(sideBarActivity);
                // The status bar is shown or hidden on the host right away, after the flag is read
                // back.
                if (PrefsManager.sidebarHideStatus) sideBarActivity.hideStatusBar();
                else sideBarActivity.showStatusBar();
                break;

            case R.id.switchShowTags:
                // Turning tags off also saves categories as off, unchecks that switch and disables
                // it. Categories only take effect together with tags, as onViewCreated shows by
                // checking showCategory && showTags. Turning tags back on enables the switch again
                // but leaves it unchecked.
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_TAGS", ((SwitchCompat) v).isChecked());
                if (!((SwitchCompat) v).isChecked()) {
                    PrefsManager.saveInternalPref(getActivity(),
                            "SIDEBAR_CATEGORY", Boolean.FALSE);
                    ((SwitchCompat) rootView.findViewById(R.id.switchShowCategories)).setChecked(false);
                    ((SwitchCompat) rootView.findViewById(R.id.switchShowCategories)).setEnabled(false);
                }
                else {
                    ((SwitchCompat) rootView.findViewById(R.id.switchShowCategories)).setEnabled(true);
                }
                // Both keys are saved before this one reload, so tags and categories change
                // together before the rows are redrawn.
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchShowCategories:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_CATEGORY", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchShowAppIcon:
                // Each column switch below follows the same order: save the flag, reload
                // SidebarSettings, then redraw the visible rows.
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_ICON", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchShowAppName:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_NAME", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchShowGender:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_GENDER", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchShowDate:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_DATE", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchShowOrigin:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_ORIGIN", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchShowPrice:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_PRICE", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchShowAppVersion:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_VERSION", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchShowSize:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_SIZE", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                refreshSidebarViews();
                break;
            case R.id.switchToggleHandler:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_HANDLER", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                // The handle's visibility changes only when the host and its handlerView both
                // exist; otherwise the setting is saved but no view changes until the host reads
                // it again.
                if (SidebarSettings.showHandler && (sideBarActivity!=null) && (sideBarActivity.handlerView!=null))
                    sideBarActivity.handlerView.setVisibility(View.VISIBLE);
                else if ((sideBarActivity!=null) && (sideBarActivity.handlerView!=null))
                    sideBarActivity.handlerView.setVisibility(View.GONE);
                break;
            case R.id.switchSmallHandler:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_SMALL_HANDLER", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                // The small and transparent handle options are not applied live; the whole host
                // activity is restarted to pick them up.
                restartSideBar();
                break;

            case R.id.switchTransparentHandler:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_TRANSPARENT_HANDLER", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                restartSideBar();
                break;
            case R.id.switchStartTagsPinned:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_START_TAGS_PINNED", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                break;
            case R.id.switchStartSearchMode:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_START_IN_SEARCH_MODE", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                break;
            case R.id.switchShowFab:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_SHOW_FAB", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                // With the FAB off, the user gets a hint about swipe search: on Oreo or later as a
                // notification message shown for 3000 ms, before that as a long toast. The host is
                // restarted whether the FAB was turned on or off.
                if (!SidebarSettings.showFab) {
                    if (sideBarActivity!=null) {
                        if (StringUtils2.isOreoOrLater()) {
                            NotificationHelper.showLightbulbMessage(sideBarActivity, R.string.info, R.string.swipe_search_hint, 3000L);
                        }
                        else {
                            Toast.makeText(sideBarActivity, R.string.swipe_search_hint, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                restartSideBar();
                break;

            case R.id.switchToggleSpeedDial:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_USE_SPEED_DIAL", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                break;
            case R.id.switchToggleStackFromBottom:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_STACK_FROM_BOTTOM", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                // The new stacking order goes straight to the host's list, with true as the second
                // argument.
                if (sideBarActivity!=null) sideBarActivity.setStackFromBottom(SidebarSettings.stackFromBottom, true);
                break;
            case R.id.switchFavouritesOnly:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_FAVOURITES_ONLY", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                // The search filter's currentSidebarFavoritesOnly is kept equal to favouritesOnly before the
                // app list is reloaded.
                SearchFilters.currentSidebarFavoritesOnly = SidebarSettings.favouritesOnly;
                // The app list is reloaded so the filter takes effect at once.
                if (sideBarActivity!=null) sideBarActivity.reloadApps();
                break;
            case R.id.switchFavouritesOnTop:
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_FAVOURITES_ON_TOP", ((SwitchCompat) v).isChecked());
                SidebarSettings.loadSettings(getActivity());
                // Reloading the apps reorders the list to match the new favourites-on-top flag.
                if (sideBarActivity!=null) sideBarActivity.reloadApps();
                break;
            case R.id.switchResetWidth:
                // This branch ignores the switch state and always writes the default width in
                // pixels: the large or normal sidebar width dimension, chosen by useLargeWidth and
                // rounded. For example, a dimension of 280.4 px is stored as 280.
                PrefsManager.saveInternalPref(getActivity(),
                        "SIDEBAR_CONTAINER_ZOOM", Math.round(getResources().getDimension(
                                PrefsManager.useLargeWidth? R.dimen.sidebarWidth_r:R.dimen.sidebarWidth)));
                if (sideBarActivity!=null) sideBarActivity.applyContainerWidth(false);
                break;

            case R.id.expandable_layout_toggle:
                ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout)).expand(true);
                break;
            case R.id.expandable_layout_toggle_0:
                ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout_0)).expand(true);
                break;
            case R.id.expandable_layout_toggle_1a:
                ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout_1a)).expand(true);
                break;
            case R.id.expandable_layout_toggle_2:
                ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout_2)).expand(true);
                break;
            case R.id.expandable_layout_toggle_3:
                ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout_3)).expand(true);
                break;
            case R.id.expandable_layout_toggle_search:
                ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout_search)).expand(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the fields set by newInstance across configuration changes,
        // because the fragment object is reused rather than rebuilt.
        setRetainInstance(true);

        settingsChanged = false;
        // The dialog has no title bar and uses the app's main theme resource.
        setStyle(STYLE_NO_TITLE, ThemeUtils.mainThemeRes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the theme spinner, the floating-keyboard reset row and the background-image switch
        // get their values here; onViewCreated fills the other switches.
        rootView = inflater.inflate(R.layout.dialog_sidebar_settings, container, false);

        ArrayAdapter<CharSequence> adapter;
        themeSpinner = (Spinner) rootView.findViewById(R.id.sidebarSpinnerTheme);
        // The entries come from R.array.app_themes, and a spinner position is used directly as the
        // theme index stored in PrefsManager.sidebarTheme.
        adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.app_themes, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        themeSpinner.setAdapter(adapter);
        try {
            themeSpinner.setSelection(PrefsManager.sidebarTheme);
        } catch (NumberFormatException e) {
            Log.e(LogTags.TAG, "Error in onCreateView", e);
        }

        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The comparison with the stored index keeps an unchanged selection, such as the
                // one made above with setSelection, from applying the theme again.
                if (position != PrefsManager.sidebarTheme) {
                    try {
                        applyTheme(position);
                    } catch (Throwable t) {
                        // Any failure while switching theme is logged and shown as a short toast.
                        // The toast uses the application context, which stays usable after this
                        // dialog has been dismissed.
                        Log.e(LogTags.TAG, "Error in onItemSelected", t);
                        if (JustInstalledApplication.getInstance()!=null) {
                            Toast.makeText(JustInstalledApplication.getInstance(),
                                R.string.generic_error, Toast.LENGTH_SHORT).show();
                        }
                    }


                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        rootView.findViewById(R.id.layPropertiesSection).setOnClickListener(this);
        rootView.findViewById(R.id.imgCloseSidebarDetails).setOnClickListener(this);
        rootView.findViewById(R.id.imgApplyIconPack).setOnClickListener(this);
        rootView.findViewById(R.id.switchHideToolbars).setOnClickListener(this);
        rootView.findViewById(R.id.switchHideStatusBar).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowAppIcon).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowAppName).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowCategories).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowGender).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowTags).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowDate).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowOrigin).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowAppVersion).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowPrice).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowSize).setOnClickListener(this);

        rootView.findViewById(R.id.switchToggleHandler).setOnClickListener(this);
        rootView.findViewById(R.id.switchSmallHandler).setOnClickListener(this);
        rootView.findViewById(R.id.switchCloseAfterLaunch).setOnClickListener(this);
        rootView.findViewById(R.id.switchAlwaysScrollToTop).setOnClickListener(this);
        rootView.findViewById(R.id.switchCloseOnSwipe).setOnClickListener(this);
        rootView.findViewById(R.id.switchUninstallOnSwipe).setOnClickListener(this);
        rootView.findViewById(R.id.switchStartSearchMode).setOnClickListener(this);
        rootView.findViewById(R.id.switchSmartLetterbar).setOnClickListener(this);
        rootView.findViewById(R.id.switchToggleSpeedDial).setOnClickListener(this);
        rootView.findViewById(R.id.switchToggleStackFromBottom).setOnClickListener(this);
        rootView.findViewById(R.id.switchStartTagsPinned).setOnClickListener(this);
        rootView.findViewById(R.id.switchFavouritesOnly).setOnClickListener(this);
        rootView.findViewById(R.id.switchFavouritesOnTop).setOnClickListener(this);
        rootView.findViewById(R.id.switchResetWidth).setOnClickListener(this);
        rootView.findViewById(R.id.switchClearAfterLaunch).setOnClickListener(this);
        rootView.findViewById(R.id.switchClearSearchOnStart).setOnClickListener(this);
        rootView.findViewById(R.id.switchShowFab).setOnClickListener(this);
        rootView.findViewById(R.id.switchTransparentHandler).setOnClickListener(this);

        rootView.findViewById(R.id.expandable_layout_toggle).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_search).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_0).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_1a).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_2).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_3).setOnClickListener(this);

        rootView.findViewById(R.id.switchColorText).setOnClickListener(this);
        rootView.findViewById(R.id.layColorText).setOnClickListener(this);

        ((SeekBar) rootView.findViewById(R.id.sidebarAlpha)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(LogTags.TAG, String.format("DialogSettingsSideBar.onProgressChanged: "));
                if (fromUser)
                    settingsChanged = true;
                // Without the host or its container view nothing is applied or saved, although
                // settingsChanged may still have been set.
                if (sideBarActivity!=null && sideBarActivity.containerView!=null) {
                    sideBarActivity.containerView.getBackground().setAlpha(progress);
                    if (ThemeUtils.alphaTheme)
                        PrefsManager.saveInternalPref(getActivity(), "SIDEBAR_ALPHA2", progress);
                    else
                        PrefsManager.saveInternalPref(getActivity(), "SIDEBAR_ALPHA", progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rootView.findViewById(R.id.switchUseBkg).setOnClickListener(this);
        rootView.findViewById(R.id.layChooseBackgroundImage).setOnClickListener(this);

        rootView.findViewById(R.id.imgDialogSettings).setOnClickListener(this);

        rootView.findViewById(R.id.layLabelsSize).setOnClickListener(this);

        rootView.findViewById(R.id.switchUseFK).setOnClickListener(this);
        // The reset row is shown, and its listener attached, only when the floating keyboard is on
        // at open time; the switchUseFK branch of onClick keeps the row in step later.
        if (PrefsManager.useFloatingKeyboard) {
            rootView.findViewById(R.id.layResetFloatingKeyboard).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.imgResetFk).setOnClickListener(this);
        }
        else {
            rootView.findViewById(R.id.layResetFloatingKeyboard).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.layIconsSize).setOnClickListener(this);

        ((SwitchCompat) rootView.findViewById(R.id.switchUseBkg)).setChecked(PrefsManager.sidebarUseBkgImage);
        // The chooser row is visible only while the background-image option is on, the same rule
        // the switchUseBkg branch applies on click.
        if (PrefsManager.sidebarUseBkgImage)
            rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Clear the dismiss message of a retained dialog
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The result is stored so that onStop resumes only a service this dialog actually
        // suspended.
        serviceRunning = SidebarOverlayService.suspendIfActive();
    }

    @Override
    public void onStop() {
        // The host is told that settings closed before the overlay service is resumed and before
        // super.onStop().
        if (sideBarActivity!=null) sideBarActivity.onSettingsClosed();
        if (serviceRunning) SidebarOverlayService.resumeIfActive();

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fragment that is not shown as a dialog has no Dialog, so the window flag is cleared
        // only when it is one.
        if (getShowsDialog()) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // With the dark transparent theme, the properties section gets a solid background: the
        // default solid background lightened in HSV with a factor of 0.95.
        if (ThemeUtils.alphaTheme && ThemeUtils.darkTheme) {
            rootView.findViewById(R.id.propertiesSection)
                    .setBackgroundColor(AppDbUtils.lightenColorHsv(ThemeUtils.defaultBackgroundSolid, 0.95f));
        }

        if (getActivity() != null) {
            // Settings are reloaded first so every SidebarSettings field read below holds the
            // stored values.
            SidebarSettings.loadSettings(getActivity());
            ((SwitchCompat) rootView.findViewById(R.id.switchHideStatusBar)).setChecked(PrefsManager.sidebarHideStatus);
            ((SwitchCompat) rootView.findViewById(R.id.switchHideToolbars)).setChecked(PrefsManager.sidebarHideToolbars);
            ((SwitchCompat) rootView.findViewById(R.id.switchShowAppIcon)).setChecked(SidebarSettings.showIcon);
            ((SwitchCompat) rootView.findViewById(R.id.switchShowAppName)).setChecked(SidebarSettings.showName);
            ((SwitchCompat) rootView.findViewById(R.id.switchShowCategories)).setChecked((SidebarSettings.showCategory) && (SidebarSettings.showTags));
            ((SwitchCompat) rootView.findViewById(R.id.switchShowTags)).setChecked(SidebarSettings.showTags);
            ((SwitchCompat) rootView.findViewById(R.id.switchShowGender)).setChecked(SidebarSettings.showGender);
            ((SwitchCompat) rootView.findViewById(R.id.switchShowDate)).setChecked(SidebarSettings.showDate);
            ((SwitchCompat) rootView.findViewById(R.id.switchShowOrigin)).setChecked(SidebarSettings.showOrigin);
            ((SwitchCompat) rootView.findViewById(R.id.switchShowAppVersion)).setChecked(SidebarSettings.showVersion);
            ((SwitchCompat) rootView.findViewById(R.id.switchShowPrice)).setChecked(SidebarSettings.showPrice);
            ((SwitchCompat) rootView.findViewById(R.id.switchShowSize)).setChecked(SidebarSettings.showSize);
            ((SwitchCompat) rootView.findViewById(R.id.switchToggleHandler)).setChecked(SidebarSettings.showHandler);
            ((SwitchCompat) rootView.findViewById(R.id.switchSmallHandler)).setChecked(SidebarSettings.smallHandler);
            ((SwitchCompat) rootView.findViewById(R.id.switchCloseAfterLaunch)).setChecked(SidebarSettings.closeAfterLaunch);
            ((SwitchCompat) rootView.findViewById(R.id.switchAlwaysScrollToTop)).setChecked(SidebarSettings.alwaysScrollToTop);
            ((SwitchCompat) rootView.findViewById(R.id.switchCloseOnSwipe)).setChecked(SidebarSettings.hideOnSwipe);
            ((SwitchCompat) rootView.findViewById(R.id.switchUninstallOnSwipe)).setChecked(SidebarSettings.uninstallOnSwipe);
            ((SwitchCompat) rootView.findViewById(R.id.switchStartSearchMode)).setChecked(SidebarSettings.startInSearchMode);
            ((SwitchCompat) rootView.findViewById(R.id.switchSmartLetterbar)).setChecked(PrefsManager.letterbarOnExpSidebar);
            ((SwitchCompat) rootView.findViewById(R.id.switchToggleStackFromBottom)).setChecked(SidebarSettings.stackFromBottom);
            ((SwitchCompat) rootView.findViewById(R.id.switchToggleSpeedDial)).setChecked(SidebarSettings.useSpeedDial);
            ((SwitchCompat) rootView.findViewById(R.id.switchFavouritesOnly)).setChecked(SidebarSettings.favouritesOnly);
            ((SwitchCompat) rootView.findViewById(R.id.switchFavouritesOnTop)).setChecked(SidebarSettings.favouritesOnTop);
            ((SwitchCompat) rootView.findViewById(R.id.switchClearAfterLaunch)).setChecked(SidebarSettings.clearAfterLaunch);
            ((SwitchCompat) rootView.findViewById(R.id.switchClearSearchOnStart)).setChecked(SidebarSettings.clearSearchOnStart);
            ((SwitchCompat) rootView.findViewById(R.id.switchStartTagsPinned)).setChecked(SidebarSettings.startTagsPinned);

            ((SwitchCompat) rootView.findViewById(R.id.switchShowCategories)).setEnabled(SidebarSettings.showTags);

            ((SwitchCompat) rootView.findViewById(R.id.switchShowFab)).setChecked(SidebarSettings.showFab);
            ((SwitchCompat) rootView.findViewById(R.id.switchTransparentHandler)).setChecked(SidebarSettings.transparentHandler);

            ((TextView) rootView.findViewById(R.id.txtCurrentLabelSize)).setText(
                    StringUtils2.getZoomLevelName(getContext(), PrefsManager.fullSidebarZoomLabels));

            ((SwitchCompat) rootView.findViewById(R.id.switchUseFK)).setChecked(PrefsManager.useFloatingKeyboard);

            ((SwitchCompat) rootView.findViewById(R.id.switchColorText)).setChecked(PrefsManager.sidebarMenuTintEnabled);
            // The color row is shown only while the tint is on, the same rule the switchColorText
            // branch applies.
            if (PrefsManager.sidebarMenuTintEnabled) {
                rootView.findViewById(R.id.layColorText).setVisibility(View.VISIBLE);
            }
            else {
                rootView.findViewById(R.id.layColorText).setVisibility(View.GONE);
            }
            updateTextColorPreview();

            // setProgress also runs the seek-bar listener, which saves the same value again and
            // applies it. fromUser is false then, so settingsChanged stays false. The alpha is
            // also set on the container directly.
            if (ThemeUtils.alphaTheme) {
                ((SeekBar) rootView.findViewById(R.id.sidebarAlpha)).setProgress(SidebarSettings.alpha2);
                if (sideBarActivity!=null) sideBarActivity.containerView.getBackground().setAlpha(SidebarSettings.alpha2);
            }
            else {
                ((SeekBar) rootView.findViewById(R.id.sidebarAlpha)).setProgress(SidebarSettings.alpha);
                if (sideBarActivity!=null) sideBarActivity.containerView.getBackground().setAlpha(SidebarSettings.alpha);
            }
        }

    }

    /**
     * The host finishes and starts again with its own intent, so it rebuilds and reads the saved
     * settings. If there is no host reference, nothing happens.
     */
    protected void restartSideBar() {
        if (sideBarActivity != null) {
            sideBarActivity.finish();
            sideBarActivity.startActivity(sideBarActivity.getIntent());
        }
    }

    public void setSideBarActivity(SideBarActivity cs) {
        sideBarActivity = cs;
    }

    public void showSnackbarResource(int id) {
        // The string is resolved through the host activity, so this needs sideBarActivity to be
        // set.
        showSnackbar(sideBarActivity.getString(id));
    }

    public void showSnackbar(String message) {
        // The snackbar is anchored to this dialog's root view and shows for the long duration.
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.ok, null);
        snackbar.show();
    }
}
