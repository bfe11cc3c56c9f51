/*
 * A DialogFragment panel that edits one folder's look and behaviour inside FolderActivity. Each
 * control writes a preference, either a per-folder key built from "NF2_PR_" plus the folder id or
 * a global one. It then reloads folderSettings from prefs or from the activity and asks the
 * activity to redraw, and onClick always ends by re-binding the views. commitPendingChanges runs
 * before many per-folder writes: while the folder still uses personal defaults, it saves them for
 * this folder and clears the flag. applyColors re-themes the activity, tints every view from the
 * current colours and re-binds. Helper dialogs handle colour picking, label size, icon size and
 * the make-default confirmation.
 */
package com.dalrovo.android.justinstalled;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import app.folders.IconSizeHelper;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.SeekbarList;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.views.expandablelayout.ExpandableLayout;
import logging.LogTags;
import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * Acts as the click listener for every view wired in onCreateView and as the IconSizeHelper
 * listener. The helper callbacks read and write the activity's settings object rather than this
 * fragment's folderSettings.
 */
public class FolderSettingsDialog extends DialogFragment
        implements View.OnClickListener, IconSizeHelper.IconSizeListener {
    /**
     * Set by attachActivity, and set again by onAttach when the fragment is recreated. Most
     * handlers dereference it without a null check.
     */
    protected FolderActivity activity;
    protected ViewGroup rootView;
    /**
     * Becomes false 500 ms after onViewCreated, but only when an activity is present at that time.
     */
    protected boolean showIntro = true;
    /**
     * The last frame-thickness toast. It is cancelled before the next one is shown, so fast drags
     * show only the current value.
     */
    protected Toast toast = null;
    /**
     * Working copy of this folder's settings. It is replaced after most preference writes, either
     * by reloading from prefs or by taking the activity's result, so edits made directly to its
     * fields last only until the next reload.
     */
    protected FolderSettings folderSettings;
    /**
     * Set only when the background or title-bar colour really changes. Its value is reported to
     * the activity's onSettingsDialogDismissed.
     */
    protected boolean colorChanged = false;
    /**
     * Copied from the activity in attachActivity. Per-folder keys are built as "NF2_PR_" +
     * folderId + suffix, for example "NF2_PR_7_ALPHA" for id 7.
     */
    protected Integer folderId;
    /**
     * Taken from the activity in newInstance and replaced when the drawer theme is enabled.
     * onCreate uses it for the dialog style, and commitPendingChanges passes it to
     * saveDefaultsForFolder.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;

    /**
     * Positive handler of the apply-zoom prompt raised in onDismissed. The AlertDialog button
     * closes the prompt by itself.
     */
    private void onApplyZoomYes(DialogInterface dlg, int which) {
        // This folder's zoom becomes the default, and the other folders drop their own zoom for it.
        applyDefaultsToAllFolders(false, false, true, false);
        // After the activity, the arguments are a leading false and then the colors, center, zoom
        // and size flags, the same order ApplyDefaultsTask uses. Only zoom is true here.
        FolderSettings.clearFolderPrefs(activity, false, false, false, true, false);
        activity.resetFolderSettings();
    }

    /**
     * Negative handler of the apply-zoom prompt. It closes the prompt and saves nothing.
     */
    private static void onApplyZoomNo(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Chooses which setting the pickColor listener writes. Each value has its own per-folder key
     * and its own rules for saving.
     */
    public enum ColorTarget {
        TITLE_BAR,
        BACKGROUND,
        FRAME,
        TEXT
    }

    /**
     * Creates the fragment and binds it to the activity before it is shown. attachActivity first
     * loads settings from prefs, and the activity's folderSettings field then replaces them, along
     * with its theme attributes.
     */
    public static FolderSettingsDialog newInstance(FolderActivity activity) {
        FolderSettingsDialog frag = new FolderSettingsDialog();
        frag.attachActivity(activity);
        if (activity != null) {
            frag.themeAttributes = activity.themeAttributes2;
            frag.folderSettings = activity.folderSettings;
        }

        // The argument bundle stays empty; all state is carried in the fields set above.
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Negative button of the make-default dialog. It closes that dialog only and leaves the
     * settings panel open.
     */
    private static void onMakeDefaultCancel(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * Back press on the make-default dialog. Nothing needs undoing, because nothing is saved
     * before OK.
     */
    private static void onMakeDefaultCancelled(DialogInterface dlg) {
    }

    // Stores the current folder's settings as the defaults for all folders
    final void applyDefaultsToAllFolders(boolean colors, boolean center, boolean zoom, boolean size) {
        // Takes the settings the activity reports now, so the defaults written below are the
        // values in effect and not an older copy held by this fragment.
        folderSettings = activity.resetFolderSettings();
        // Each group is written only when its flag is set, so a false flag leaves the existing
        // default keys of that group untouched.
        if (center) {
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_CENTER_ON_SCREEN", folderSettings.centerOnScreen);
        }
        // The colour group writes 13 default keys: alpha, title-bar and background colours,
        // background-image use and URI, the two dominant colours, frame colour, thickness and
        // rounding, corner size, and custom text colour.
        if (colors) {
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_ALPHA", folderSettings.alpha);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_TITLE_BAR_COLOR", folderSettings.titleBarColor);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_BACKGROUND_COLOR", folderSettings.backgroundColor);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_USE_BKG", folderSettings.useBkg);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_BKG_IMAGE_URI", folderSettings.bkgImageUri);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_DOMINANT_BKG", folderSettings.dominantBkg);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_DOMINANT_TEXT", folderSettings.dominantText);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_FRAME_COLOR", folderSettings.frameColor);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_FRAME_THICKNESS", folderSettings.frameThickness);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_FRAME_ROUNDED", folderSettings.frameRounded);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_CORNERS_SIZE", folderSettings.cornersSize);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_USE_CUSTOM_TEXT_COLOR", folderSettings.useCustomTextColor);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_CUSTOM_TEXT_COLOR", folderSettings.customTextColor);
        }
        if (zoom) {
            // Zoom is stored twice. It goes into the plain prefs folders_zoom_icons and
            // folders_zoom_label as strings, and into the internal default keys, which also cover
            // the list-view values zoomList and zoomLabelsList.
            PrefsManager.savePref(getActivity(), "folders_zoom_icons", String.valueOf(folderSettings.zoom));
            PrefsManager.savePref(getActivity(), "folders_zoom_label", String.valueOf(folderSettings.zoomLabels));
            // Some keys use FolderSettings.globalPrefix and others the literal "NF2_PR_" prefix.
            // Any code that reads them must build each key the same way.
            PrefsManager.saveInternalPref(getActivity(), FolderSettings.globalPrefix + "##DEFAULT##_ZOOM", folderSettings.zoom);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_ZOOM_LABELS", folderSettings.zoomLabels);
            PrefsManager.saveInternalPref(getActivity(), FolderSettings.globalPrefix + "##DEFAULT##_ZOOM_LIST", folderSettings.zoomList);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_##DEFAULT##_ZOOM_LABELS_LIST", folderSettings.zoomLabelsList);
        }
        if (size) {
            PrefsManager.saveInternalPref(getActivity(), FolderSettings.globalPrefix + "##DEFAULT##_WIDTH", folderSettings.width);
            PrefsManager.saveInternalPref(getActivity(), FolderSettings.globalPrefix + "##DEFAULT##_HEIGHT", folderSettings.height);
        }
        // Runs after the default writes. It only acts while the settings just taken from the
        // activity still have usePersonalDefaults set.
        commitPendingChanges();
        Toast.makeText(activity, R.string.action_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the confirmation from a layout with one switch per default group and an apply-to-all
     * check box. Switches are tinted with the title-bar colour, and text uses a colour that
     * contrasts with the theme's solid background. ConfirmApplyListener receives the switch views
     * themselves and reads them when OK is pressed.
     */
    private void showMakeDefaultDialog() {
        final View layDlg = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm_folders_template, null);
        final int contrastTextColor = AppDbUtils.getContrastTextColor(themeAttributes.defaultBackgroundSolid);
        final SwitchCompat switchDefColors = (SwitchCompat) layDlg.findViewById(R.id.switchDefColors);
        ColorUtils.tintSwitch(switchDefColors, contrastTextColor, folderSettings.titleBarColor);
        final SwitchCompat switchDefCenter = (SwitchCompat) layDlg.findViewById(R.id.switchDefCenter);
        ColorUtils.tintSwitch(switchDefCenter, contrastTextColor, folderSettings.titleBarColor);
        final SwitchCompat switchDefZoomIcons = (SwitchCompat) layDlg.findViewById(R.id.switchDefZoomIcons);
        ColorUtils.tintSwitch(switchDefZoomIcons, contrastTextColor, folderSettings.titleBarColor);
        final SwitchCompat switchDefZoomL = (SwitchCompat) layDlg.findViewById(R.id.switchDefZoomL);
        ColorUtils.tintSwitch(switchDefZoomL, contrastTextColor, folderSettings.titleBarColor);
        final SwitchCompat switchDefSize = (SwitchCompat) layDlg.findViewById(R.id.switchDefSize);
        ColorUtils.tintSwitch(switchDefSize, contrastTextColor, folderSettings.titleBarColor);
        final AppCompatCheckBox chkApplyToAllFolders = (AppCompatCheckBox) layDlg.findViewById(R.id.chkApplyToAllFolders);
        chkApplyToAllFolders.setTextColor(contrastTextColor);
        final TextView txtTitle = (TextView) layDlg.findViewById(R.id.txtTitle);
        txtTitle.setTextColor(contrastTextColor);

        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setView(layDlg)
                .create();

        // Touching outside does not close it. Back still cancels, which runs the empty cancel
        // handler.
        dlg.setCanceledOnTouchOutside(false);

        // Switch order here is colors, center, zoom icons, size, matching the listener's
        // constructor.
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new ConfirmApplyListener(this,
                switchDefColors, switchDefCenter, switchDefZoomIcons, switchDefSize, chkApplyToAllFolders));
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> onMakeDefaultCancel(dialog, which));
        dlg.setOnCancelListener(dialog -> onMakeDefaultCancelled(dialog));

        // AlertDialog creates its buttons only during show(), so they can be recoloured only after
        // this call. A failure is logged and the dialog stays up.
        dlg.show();
        try {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(contrastTextColor);
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(contrastTextColor);
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in showConfirmUninstallDialog", ex);
        }
    }

    /**
     * Opens the folder picker for the widget linked to this folder, passing the id
     * findWidgetFolderId returns as the app-widget extra. It then closes this dialog and finishes
     * the activity. onCreateView wires this row only when that id is not negative.
     */
    private void openWidgetSettings() {
        Intent intent = new Intent(activity, JinaFolderPickerActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, PrefsManager.findWidgetFolderId(activity, folderId));
        activity.startActivity(intent);
        dismiss();
        // The activity is told false here before it is finished.
        activity.onSettingsDialogDismissed(false);
        activity.finish();
    }

    /**
     * Shows a seek-bar list for label size. Each move by the user saves this folder's label size
     * at once and redraws the folder live. The settings panel is hidden with alpha 0 so the folder
     * stays in view, and dismissing the dialog shows the panel again and refreshes the size
     * caption.
     */
    private void showLabelsSizeDialog() {
        ViewGroup layDlg = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_seekbar_labels, null);
        SeekbarList seekbarList = (SeekbarList) layDlg.findViewById(R.id.seekLabelsSizeDialog);
        // The seek bar starts at the label zoom this fragment loaded.
        seekbarList.setProgress(folderSettings.zoomLabels);
        seekbarList.setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
        // On a light background the seek bar takes the contrast colour; on a dark one it takes the
        // title-bar colour.
        if (AppDbUtils.isLightColor(folderSettings.backgroundColor)) {
            seekbarList.setSeekColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
        }
        else {
            seekbarList.setSeekColor(folderSettings.titleBarColor);
        }

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Undoes the alpha 0 set after show() below, then writes the zoom-level
                        // name for the new size into the caption.
                        rootView.setAlpha(1);
                        ((TextView) rootView.findViewById(R.id.txtCurrentLabelSize)).setText(AppUtils.getZoomLevelName(getContext(), folderSettings.zoomLabels));
                    }
                })
                .setView(layDlg)
                .create();

        seekbarList.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Only user moves (b true) save, and only while an activity is attached.
                // Programmatic progress changes report false and are ignored.
                if (b && activity != null) {
                    // Personal defaults are committed before the per-folder key is written.
                    // Settings are then reloaded so folderSettings holds the saved size when the
                    // dismiss listener builds the caption.
                    commitPendingChanges();
                    PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_ZOOM_LABELS", progress);
                    folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(getActivity(), folderId);
                    activity.resetFolderSettings();
                    activity.refreshFolder();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The apply icon only closes the dialog, because every move has already been saved.
        layDlg.findViewById(R.id.imgApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Dimming is turned off so the folder behind stays fully visible while it previews the
        // size.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        // Set after show() so only the label dialog and the folder remain visible; the dismiss
        // listener above restores it.
        rootView.setAlpha(0);
    }

    /**
     * Writes false to this folder's personal-defaults key, takes fresh settings from the activity,
     * then recolours with null theme attributes.
     */
    private void disablePersonalDefaults() {
        PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_USE_PERSONAL_DEFAULTS", false);
        folderSettings = activity.resetSettings();
        refreshColors();
    }

    /**
     * Enabling applies the main theme, re-reads its attributes, turns off the background image,
     * sets the drawer-theme key and disables personal defaults. Disabling only writes false to the
     * drawer-theme key. Either way, settings are reloaded and colours are applied with
     * themeAttributes, which keeps its earlier value when disabling.
     */
    private void setDrawerThemeEnabled(boolean useDrawerTheme) {
        if (useDrawerTheme) {
            ThemeUtils.applyMainTheme(activity);
            themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_USE_BKG", false);
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_USE_DRAWER_THEME", true);
            // This already reloads settings and recolours once with null attributes. The two lines
            // after the if repeat the reload and apply the new theme attributes.
            disablePersonalDefaults();
        }
        else {
            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_USE_DRAWER_THEME", false);
        }
        folderSettings = activity.resetSettings();
        applyColors(themeAttributes);
    }

    /**
     * applyColors is given null here; setDrawerThemeEnabled is the only caller that passes real
     * theme attributes.
     */
    private void refreshColors() {
        applyColors(null);
    }

    /**
     * Does nothing until both the activity and rootView exist, so calls made before onCreateView
     * have no effect. Otherwise it passes the attributes to the activity, overrides its theme and
     * reloads its items (failures are logged, and tinting continues). It then colours each label,
     * switch, icon and seek bar from folderSettings and ends with the text-colour preview and a
     * full re-bind.
     */
    private void applyColors(ThemeUtils.ThemeAttributes tempThemeAttributes) {
        if (activity != null && rootView != null) {
            activity.applyThemeAttributes(tempThemeAttributes);
            try {
                activity.overrideTheme();
                activity.reloadFolderItems();
            } catch (Exception ex) {
                Log.e(LogTags.TAG, "Error in applyColors", ex);
            }
            final float[] hslValues = new float[3];
            androidx.core.graphics.ColorUtils.colorToHSL(folderSettings.titleBarColor, hslValues);
            hslValues[2] /= 1.3f;
            androidx.core.graphics.ColorUtils.HSLToColor(hslValues);

            final int contrastTextColor = AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true);
            final int contrastTextMidColor = AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5);
            // Switch accent colour: the contrast colour on a light background, the title-bar
            // colour on a dark one. This is the same rule the label-size seek bar uses.
            int contrastTextLightColor = contrastTextColor;
            if (!AppDbUtils.isLightColor(folderSettings.backgroundColor)) {
                contrastTextLightColor = folderSettings.titleBarColor;
            }
            ((TextView)rootView.findViewById(R.id.txtLblColorText)).setTextColor(contrastTextColor);
            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchColorText), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);
            ((AppCompatImageView)rootView.findViewById(R.id.imgTextColor)).setColorFilter(folderSettings.customTextColor, PorterDuff.Mode.SRC_ATOP);

            ((TextView)rootView.findViewById(R.id.catFolderTitle)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.titleBarColor));
            // The container uses getEffectiveBackground(), while the value boxes and swatches
            // below use backgroundColor directly.
            rootView.findViewById(R.id.extSettingsContainer).setBackgroundColor(folderSettings.getEffectiveBackground());
            rootView.findViewById(R.id.layPropertiesSection).setBackgroundColor(folderSettings.titleBarColor);
            ((AppCompatImageView)rootView.findViewById(R.id.imgCatFolderBackgroundColor)).setColorFilter(folderSettings.backgroundColor, PorterDuff.Mode.SRC_ATOP);
            // The background swatch sits on a frame filled with the colour that contrasts with the
            // background.
            rootView.findViewById(R.id.frameCatFolderBackground).setBackgroundColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((AppCompatImageView)rootView.findViewById(R.id.imgCatFolderTitleBarColor)).setColorFilter(folderSettings.titleBarColor, PorterDuff.Mode.SRC_ATOP);
            ((TextView)rootView.findViewById(R.id.txtFrameThicknessValue)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((TextView)rootView.findViewById(R.id.txtFrameThicknessValue)).setBackgroundColor(folderSettings.backgroundColor);
            ((TextView)rootView.findViewById(R.id.txtCornerSizeValue)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((TextView)rootView.findViewById(R.id.txtCornerSizeValue)).setBackgroundColor(folderSettings.backgroundColor);
            ((TextView)rootView.findViewById(R.id.txtAlphaImageValue)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((TextView)rootView.findViewById(R.id.txtAlphaImageValue)).setBackgroundColor(folderSettings.backgroundColor);

            ((TextView)rootView.findViewById(R.id.txtLblApplyIconPack)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((AppCompatImageView)rootView.findViewById(R.id.imgApplyIconPack)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            ((AppCompatImageView)rootView.findViewById(R.id.imgIconsSize)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            ((AppCompatImageView)rootView.findViewById(R.id.imgEditLabelsSize)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            ((AppCompatImageView)rootView.findViewById(R.id.imgResetZoom)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            ((AppCompatImageView)rootView.findViewById(R.id.imgAdvancedSettings)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);

            ((TextView)rootView.findViewById(R.id.txtLblAdvancedSettings)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((TextView)rootView.findViewById(R.id.txtLblIconsSize)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((TextView)rootView.findViewById(R.id.txtCurrentLabelSize)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((TextView)rootView.findViewById(R.id.txtCurrentLabelSizeLabel)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchSingleLineLabels), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);

            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchHideStatusBar), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);
            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchHideToolbars), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);
            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchUseFK), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);

            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchStartSearchMode), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);
            ((AppCompatImageView)rootView.findViewById(R.id.toggleUseDefault)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchUseDrawerTheme), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);
            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchShowlabels), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);

            ((TextView)rootView.findViewById(R.id.txtLblTitleBarColor)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));

            ((TextView)rootView.findViewById(R.id.txtLblResetZoom)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchCentered), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);
            ((TextView)rootView.findViewById(R.id.txtLblBackgroundColor)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((TextView)rootView.findViewById(R.id.txtLblMakeDefault)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((AppCompatImageView)rootView.findViewById(R.id.toggleMakeDefault)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            ((TextView)rootView.findViewById(R.id.txtFolderFrame)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((AppCompatImageView)rootView.findViewById(R.id.imgFolderFrameExpand)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            ((TextView)rootView.findViewById(R.id.txtLblFrameThickness)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((TextView)rootView.findViewById(R.id.txtLblCornersSize)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((TextView)rootView.findViewById(R.id.txtLblFrameColor)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            // The frame-colour swatch sits on a contrast-coloured frame, the same way as the
            // background swatch above.
            rootView.findViewById(R.id.frameCatFolderFrameBackground).setBackgroundColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((AppCompatImageView)rootView.findViewById(R.id.imgCatFolderFrameColor)).setColorFilter(folderSettings.frameColor, PorterDuff.Mode.SRC_ATOP);
            ((TextView)rootView.findViewById(R.id.txtLblAlphaImage)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));

            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchFrameRounded), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);
            ((TextView)rootView.findViewById(R.id.tvText0)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((AppCompatImageView)rootView.findViewById(R.id.tvImg0)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            ((TextView)rootView.findViewById(R.id.tvText1)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((AppCompatImageView)rootView.findViewById(R.id.tvImg1)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            ((TextView)rootView.findViewById(R.id.tvTextTemp)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((AppCompatImageView)rootView.findViewById(R.id.tvImgTemp)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
            // mutate() gives each seek bar its own drawable state, so the filter is not shared
            // with other views that use the same drawable.
            final int contrastTextIPColor = AppDbUtils.getContrastTextColor(folderSettings.backgroundColor);
            ((AppCompatSeekBar)rootView.findViewById(R.id.seekFrameThickness)).getThumb().mutate().setColorFilter(contrastTextIPColor, PorterDuff.Mode.SRC_IN);
            ((AppCompatSeekBar)rootView.findViewById(R.id.seekFrameThickness)).getProgressDrawable().mutate().setColorFilter(contrastTextIPColor, PorterDuff.Mode.SRC_IN);
            ((AppCompatSeekBar)rootView.findViewById(R.id.seekCornerSize)).getThumb().mutate().setColorFilter(contrastTextIPColor, PorterDuff.Mode.SRC_IN);
            ((AppCompatSeekBar)rootView.findViewById(R.id.seekCornerSize)).getProgressDrawable().mutate().setColorFilter(contrastTextIPColor, PorterDuff.Mode.SRC_IN);

            ((AppCompatSeekBar)rootView.findViewById(R.id.seekAlphaImage)).getThumb().mutate().setColorFilter(contrastTextIPColor, PorterDuff.Mode.SRC_IN);
            ((AppCompatSeekBar)rootView.findViewById(R.id.seekAlphaImage)).getProgressDrawable().mutate().setColorFilter(contrastTextIPColor, PorterDuff.Mode.SRC_IN);
            ColorUtils.tintSwitch((SwitchCompat)rootView.findViewById(R.id.switchUseBkg), AppDbUtils.getContrastTextColor(folderSettings.backgroundColor), contrastTextLightColor);
            ((TextView)rootView.findViewById(R.id.txtLblChooseBackgroundImage)).setTextColor(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor));
            ((AppCompatImageView)rootView.findViewById(R.id.imgCatFolderBackgroundImage)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(folderSettings.backgroundColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);

            // Re-binding last keeps checked states, values and row visibility in step with the
            // settings the colours were taken from.
            updateTextColorPreview();
            bindSettingsToViews();
        }
    }

    /**
     * Removes this folder's prefs with all four group flags true and a null last argument. It then
     * takes fresh settings from the activity, recolours and confirms with a toast.
     */
    private void resetToDefaults() {
        FolderSettings.removeFolderPrefs(activity, folderId, true, true, true, true, null);
        folderSettings = activity.resetSettings();
        refreshColors();
        Toast.makeText(activity, R.string.action_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the activity's current settings object on every call, so the icon-size callbacks
     * change the activity's copy directly.
     */
    private FolderSettings getActivitySettings() {
        return activity.getCurrentSettings();
    }

    /**
     * Colour changes are saved while the picker is open; the full recolour waits until it closes.
     */
    private void onColorPickerDismissed(DialogInterface dialogInterface) {
        refreshColors();
    }

    /**
     * Yes on the reset-zoom prompt: adopts the settings returned by resetFolderItems(true),
     * without committing personal defaults first.
     */
    private void onResetZoomYes(DialogInterface dialog, int which) {
        folderSettings = activity.resetFolderItems(true);
    }

    /**
     * No on the reset-zoom prompt: commits personal defaults first, then adopts the result of
     * resetFolderItems(false).
     */
    private void onResetZoomNo(DialogInterface dialog, int which) {
        commitPendingChanges();
        folderSettings = activity.resetFolderItems(false);
    }

    /**
     * The neutral button on the reset-zoom prompt only closes it.
     */
    private static void onResetZoomCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public int getIconSize() {
        return getActivitySettings().zoom;
    }

    /**
     * The size is written into the activity's settings, and personal defaults are committed, only
     * when the size differs. The grid height is updated in every case.
     */
    @Override
    public void onLabelSizeChanged(int size) {
        if (getActivitySettings().zoomLabels != size) {
            getActivitySettings().zoomLabels = size;
            commitPendingChanges();
        }
        activity.setGridHeight(size);
    }

    /**
     * Copies state into the views. setChecked does not fire click listeners, so no handler runs
     * again. setProgress does fire the seek listeners, but with b false, so they only refresh
     * their value text. Global switches read PrefsManager statics. With a null folderSettings,
     * switches show unchecked (labels checked), frame and corner sizes show 0, and image alpha
     * shows 255.
     */
    protected void bindSettingsToViews() {
        ((SwitchCompat)rootView.findViewById(R.id.switchSingleLineLabels)).setChecked(PrefsManager.singleLineLabels);
        ((SwitchCompat)rootView.findViewById(R.id.switchHideStatusBar)).setChecked(PrefsManager.foldersHideStatus);
        ((SwitchCompat)rootView.findViewById(R.id.switchHideToolbars)).setChecked(PrefsManager.foldersHideToolbars);
        ((SwitchCompat)rootView.findViewById(R.id.switchUseFK)).setChecked(PrefsManager.useFloatingKeyboard);
        if (folderSettings != null) {
            ((SwitchCompat) rootView.findViewById(R.id.switchStartSearchMode)).setChecked(folderSettings.startInSearchMode);
        }
        ((SwitchCompat)rootView.findViewById(R.id.switchUseDrawerTheme)).setChecked(folderSettings != null && folderSettings.useDrawerTheme);
        // These rows are dimmed to 0.9 alpha while the drawer theme or personal defaults are on,
        // and set back to 1 otherwise. They stay clickable either way.
        if (folderSettings != null && (folderSettings.useDrawerTheme || folderSettings.usePersonalDefaults)) {
            rootView.findViewById(R.id.layCatFolderTitleBarColor).setAlpha(0.9f);
            rootView.findViewById(R.id.layCatFolderBackgroundColor).setAlpha(0.9f);
            rootView.findViewById(R.id.switchUseBkg).setAlpha(0.9f);
        }
        else {
            rootView.findViewById(R.id.layCatFolderTitleBarColor).setAlpha(1f);
            rootView.findViewById(R.id.layCatFolderBackgroundColor).setAlpha(1f);
            rootView.findViewById(R.id.switchUseBkg).setAlpha(1f);
        }
        // Personal defaults alone also dim the drawer-theme switch, the frame section and the
        // centring switch.
        if (folderSettings != null && folderSettings.usePersonalDefaults) {
            rootView.findViewById(R.id.switchUseDrawerTheme).setAlpha(0.9f);
            rootView.findViewById(R.id.layCatFolderFrame).setAlpha(0.9f);
            rootView.findViewById(R.id.switchCentered).setAlpha(0.9f);
        }
        else {
            rootView.findViewById(R.id.switchUseDrawerTheme).setAlpha(1f);
            rootView.findViewById(R.id.layCatFolderFrame).setAlpha(1f);
            rootView.findViewById(R.id.switchCentered).setAlpha(1f);
        }
        // The corner-size row is shown only for rounded frames.
        if (folderSettings != null && folderSettings.frameRounded) {
            rootView.findViewById(R.id.layFolderCornersSize).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.layFolderCornersSize).setVisibility(View.GONE);
        }
        ((SwitchCompat)rootView.findViewById(R.id.switchCentered)).setChecked(folderSettings != null && folderSettings.centerOnScreen);
        ((SwitchCompat)rootView.findViewById(R.id.switchFrameRounded)).setChecked(folderSettings != null && folderSettings.frameRounded);
        ((AppCompatSeekBar)rootView.findViewById(R.id.seekFrameThickness)).setProgress(folderSettings != null ? folderSettings.frameThickness : 0);
        ((TextView)rootView.findViewById(R.id.txtFrameThicknessValue)).setText(folderSettings != null ? String.valueOf(folderSettings.frameThickness) : String.valueOf(0));
        ((AppCompatSeekBar)rootView.findViewById(R.id.seekCornerSize)).setProgress(folderSettings != null ? folderSettings.cornersSize : 0);
        ((TextView)rootView.findViewById(R.id.txtCornerSizeValue)).setText(folderSettings != null ? String.valueOf(folderSettings.cornersSize) : String.valueOf(0));
        ((AppCompatSeekBar)rootView.findViewById(R.id.seekAlphaImage)).setProgress(folderSettings != null ? folderSettings.alphaImage : 255);
        ((TextView)rootView.findViewById(R.id.txtAlphaImageValue)).setText(folderSettings != null ? String.valueOf(folderSettings.alphaImage) : String.valueOf(255));
        ((SwitchCompat)rootView.findViewById(R.id.switchUseBkg)).setChecked(folderSettings != null && folderSettings.useBkg);
        // With a background image, the colour row is hidden only on API 22 (LOLLIPOP_MR1) and
        // later. On older versions it stays visible next to the image controls.
        if (folderSettings != null && folderSettings.useBkg) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                rootView.findViewById(R.id.layCatFolderBackgroundColor).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layAlphaImage).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.layCatFolderBackgroundColor).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layChooseBackgroundImage).setVisibility(View.GONE);
            rootView.findViewById(R.id.layAlphaImage).setVisibility(View.GONE);
        }

        ((SwitchCompat)rootView.findViewById(R.id.switchShowlabels)).setChecked((folderSettings == null || folderSettings.showLabels));
        // The make-default row is always shown.
        rootView.findViewById(R.id.layChkMakeDefault).setVisibility(View.VISIBLE);

        ((SwitchCompat)rootView.findViewById(R.id.switchColorText)).setChecked((folderSettings != null && folderSettings.useCustomTextColor));
        // The custom text-colour row is shown only while custom text colour is on.
        if (folderSettings != null && folderSettings.useCustomTextColor) {
            rootView.findViewById(R.id.layColorText).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.layColorText).setVisibility(View.GONE);
        }
    }

    /**
     * Works once per loaded copy. While usePersonalDefaults is set, it saves the folder's defaults
     * and clears the flag on folderSettings, so later calls do nothing until folderSettings is
     * replaced by a copy with the flag set. Call it before writing a per-folder key.
     */
    protected void commitPendingChanges() {
        if (folderSettings.usePersonalDefaults) {
            FolderSettings.saveDefaultsForFolder(activity, themeAttributes, folderId);
            folderSettings.usePersonalDefaults = false;
        }
    }

    /**
     * Needs a non-null activity, because it reads folderId from it before loading the folder's
     * settings from prefs.
     */
    public void attachActivity(final FolderActivity activity) {
        this.activity = activity;
        this.folderId = activity.folderId;
        this.folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(activity, folderId);
    }

    @Override
    public int getLabelSize() {
        return getActivitySettings().zoomLabels;
    }

    /**
     * IconSizeListener callback. It restores the panel that layIconsSize hid, refreshes the
     * activity, then asks every time whether this zoom should apply to all folders.
     */
    @Override
    public void onDismissed() {
        if (rootView != null) {
            rootView.setAlpha(1);
        }
        if (activity != null) {
            activity.refreshFragment();
        }
        FolderSettingsDialog dialog = this;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.apply_zoom_to_all_folders)
                .setTitle(" ")
                .setIcon(R.drawable.ic_lightbulb_outline_white_36dp)
                .setPositiveButton(R.string.yes, (dlg, which) -> dialog.onApplyZoomYes(dlg, which))
                .setNegativeButton(R.string.no, (dialog1, which1) -> onApplyZoomNo(dialog1,which1))
                .create()
                .show();

    }

    /**
     * Same pattern as onLabelSizeChanged. The size is written and personal defaults are committed
     * only when it differs, and the grid width is updated in every case.
     */
    @Override
    public void onIconSizeChanged(int size) {
        if (getActivitySettings().zoom != size) {
            getActivitySettings().zoom = size;
            commitPendingChanges();
        }
        activity.setGridWidth(size);
    }

    /**
     * On recreation, newInstance did not run, so the activity is taken from the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FolderActivity)
            activity = (FolderActivity) context;
    }

    /**
     * Dispatches by view id. Each branch saves its setting and refreshes what it affects, and the
     * bindSettingsToViews call after the switch brings every view back in line with
     * folderSettings.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Commits personal defaults but saves nothing else; it only shows a toast.
            case R.id.switchAutosize: {
                commitPendingChanges();
                Toast.makeText(activity, "Not yet implemented", Toast.LENGTH_SHORT).show();
                break;
            }
            // The panel is hidden while the helper is open and onDismissed restores it. The helper
            // is told whether the folder is in detail view.
            case R.id.layIconsSize: {
                new IconSizeHelper(getActivity(), themeAttributes, FolderSettingsDialog.this)
                        .show((folderSettings.viewAs == PrefsManager.ViewMode.DETAIL));
                rootView.setAlpha(0);
                break;
            }
            case R.id.layLabelsSize: {
                showLabelsSizeDialog();
                break;
            }
            case R.id.imgAdvancedSettings: {
                activity.openFolderSettings();
                break;
            }
            // The reload after the write lets the bindSettingsToViews call below show or hide the
            // image and colour rows for the new value.
            case R.id.switchUseBkg: {
                commitPendingChanges();
                PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_USE_BKG", ((SwitchCompat)v).isChecked());
                folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(getActivity(), folderId);
                bindSettingsToViews();
                break;
            }
            // Clears this folder's overrides and recolours.
            case R.id.layUseDefault:
                resetToDefaults();
                break;
            // These three toggles only ever expand their sections; no branch collapses them.
            case R.id.expandable_layout_toggle_0:
                ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout_0)).setExpanded(true);
                break;
            case R.id.expandable_layout_toggle_1:
                ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout_1)).setExpanded(true);
                break;
            case R.id.expandable_layout_toggle_temp:
                ((ExpandableLayout) rootView.findViewById(R.id.expandable_layout_temp)).setExpanded(true);
                break;
            // This key uses the "NF2_" prefix, not "NF2_PR_", and personal defaults are not
            // committed first.
            case R.id.switchShowlabels:
                PrefsManager.saveInternalPref(getActivity(), "NF2_" + folderId + "_SHOW_LABELS", ((SwitchCompat)v).isChecked());
                folderSettings = activity.resetFolderSettings();
                activity.refreshFolder();
                break;
            // Commits first, because enabling the drawer theme also disables personal defaults.
            case R.id.switchUseDrawerTheme:
                commitPendingChanges();
                setDrawerThemeEnabled(((SwitchCompat)v).isChecked());
                break;
            // After the reload, positionFolder moves the folder straight away.
            case R.id.switchCentered:
                commitPendingChanges();
                PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_CENTER_ON_SCREEN", ((SwitchCompat)v).isChecked());
                folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(getActivity(), folderId);
                activity.resetFolderSettings();
                activity.positionFolder();
                break;
            // The picker starts at the current colour; saving happens in the pickColor listener.
            case R.id.layCatFolderTitleBarColor:
                pickColor(folderSettings.titleBarColor, (AppCompatImageView) rootView.findViewById(R.id.imgCatFolderTitleBarColor), ColorTarget.TITLE_BAR);
                break;
            case R.id.layCatFolderBackgroundColor:
                pickColor(folderSettings.backgroundColor, (AppCompatImageView) rootView.findViewById(R.id.imgCatFolderBackgroundColor), ColorTarget.BACKGROUND);
                break;
            // Refreshes the activity's settings, then closes the panel and reports colorChanged.
            case R.id.imgCloseCatFolderDetails:
                activity.resetFolderSettings();
                dismissSettings();
                break;

            // A global pref. reloadPreferences refreshes the PrefsManager statics that
            // bindSettingsToViews reads.
            case R.id.switchSingleLineLabels:
                PrefsManager.savePref(activity, "singleLineLabels", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(activity);
                activity.refreshFragment();
                break;

            // After the reload, the static value chooses between hiding and showing, so the action
            // follows the saved value.
            case R.id.switchHideStatusBar:
                 PrefsManager.savePref(activity, "folders_hide_status", ((SwitchCompat)v).isChecked());
                 PrefsManager.reloadPreferences(activity);
                 if (PrefsManager.foldersHideStatus) {
                     activity.hideStatusBar();
                 }
                 else {
                     activity.showStatusBar();
                 }
                 activity.refreshFragment();
                break;

            case R.id.switchUseFK:
                PrefsManager.savePref(activity, "use_floating_keyboard", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(activity);
                break;

            case R.id.switchHideToolbars:
                PrefsManager.savePref(activity, "folders_hide_toolbars", ((SwitchCompat)v).isChecked());
                PrefsManager.reloadPreferences(activity);
                activity.refreshFragment();
                // The toolbar is shown when the switch is off and hidden when it is on.
                activity.setToolbarState(!((SwitchCompat)v).isChecked());
                break;

            // Saved without committing personal defaults; the activity supplies the new settings.
            case R.id.switchStartSearchMode:
                PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_START_IN_SEARCH_MODE", ((SwitchCompat)v).isChecked());
                folderSettings = activity.resetFolderSettings();
                break;

            // Toggles the frame section open or closed.
            case R.id.layCatFolderFrame:
                if (((ExpandableLayout)rootView.findViewById(R.id.expLayFrame)).isExpanded()) {
                    ((ExpandableLayout)rootView.findViewById(R.id.expLayFrame)).collapse();
                }
                else {
                    ((ExpandableLayout)rootView.findViewById(R.id.expLayFrame)).expand();
                }
                break;

            // show() does not wait for a choice, so resetFolderSettings here runs before any
            // colour is picked.
            case R.id.layCatFolderFrameColor:
                pickColor(folderSettings.frameColor, (AppCompatImageView) rootView.findViewById(R.id.imgCatFolderFrameColor), ColorTarget.FRAME);
                activity.resetFolderSettings();
                break;
            // Turning rounding on with a thickness of 0 stores a thickness of 1. Turning it off
            // writes back frameThicknessUser, the last thickness the user dragged to. Example:
            // thickness 0 and switch on means the key is set to 1; switch off with a saved user
            // value of 4 sets the key to 4.
            case R.id.switchFrameRounded:
                commitPendingChanges();
                PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_FRAME_ROUNDED", ((SwitchCompat)v).isChecked());
                if (((SwitchCompat)v).isChecked() && folderSettings.frameThickness == 0) {
                    PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_FRAME_THICKNESS", 1);
                }
                else if (!((SwitchCompat)v).isChecked()) {
                    PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_FRAME_THICKNESS", folderSettings.frameThicknessUser);
                }
                // Reloads after both writes so folderSettings and the activity see the new
                // rounding and thickness.
                folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(getActivity(), folderId);
                activity.resetFolderSettings();
                break;

            // A three-way prompt: yes and no both reset via resetFolderItems with different flags,
            // and cancel closes it.
            case R.id.imgResetZoom:
                final FolderSettingsDialog dialog1 = this;
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.reset_all_folders_zoom)
                        .setPositiveButton(R.string.yes, (dialog, which) -> dialog1.onResetZoomYes(dialog, which))
                        .setNegativeButton(R.string.no, (dialog12, which12) -> onResetZoomNo(dialog12, which12))
                        .setNeutralButton(R.string.cancel, (dialog13, which13) -> onResetZoomCancel(dialog13, which13))
                        .create()
                        .show();
                break;
            // The reloaded value decides the row's visibility. refreshColors then recolours and
            // re-binds, which makes the same visibility choice again.
            case R.id.switchColorText:
                PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_USE_CUSTOM_TEXT_COLOR", ((SwitchCompat)v).isChecked());
                folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(getActivity(), folderId);
                if (folderSettings.useCustomTextColor) {
                    rootView.findViewById(R.id.layColorText).setVisibility(View.VISIBLE);
                    updateTextColorPreview();
                }
                else {
                    rootView.findViewById(R.id.layColorText).setVisibility(View.GONE);
                }
                refreshColors();
                break;
            // Saved directly in the picker listener, without committing personal defaults.
            case R.id.layColorText:
                pickColor(folderSettings.customTextColor, (AppCompatImageView) rootView.findViewById(R.id.imgTextColor), ColorTarget.TEXT);
                break;
            // Both branches hand off to the activity and close the panel.
            case R.id.imgApplyIconPack:
                activity.applyIconPack2();
                dismissSettings();
                break;
            case R.id.layChooseBackgroundImage:
                activity.requestImagePermission();
                dismissSettings();
                break;
            // The row is wired only when a widget id is found for this folder.
            case R.id.layCatFolderWidgetsSetting:
                openWidgetSettings();
                break;
            // Nothing is saved until OK in the confirmation.
            case R.id.layChkMakeDefault:
                showMakeDefaultDialog();
                break;
            default:
                break;
        }
        // Runs after every branch, including those that dismissed the panel.
        bindSettingsToViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the fields set in newInstance survive.
        setRetainInstance(true);
        // Falls back to ThemeUtils.mainThemeRes when no theme attributes were set on this
        // instance.
        setStyle(DialogFragment.STYLE_NO_TITLE, themeAttributes != null ? themeAttributes.mainThemeRes : ThemeUtils.mainThemeRes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // folderSettings is null when onAttach alone supplied the activity; attachActivity then
        // loads it along with folderId.
        if (folderSettings == null) {
            attachActivity(activity);
        }
        rootView = (ViewGroup) inflater.inflate(R.layout.dialog_folder_settings, container, false);
        // Bound before any listener is attached. The later refreshColors call binds again with the
        // listeners in place.
        bindSettingsToViews();
        rootView.findViewById(R.id.layPropertiesSection).setOnClickListener(this);
        rootView.findViewById(R.id.imgCloseCatFolderDetails).setOnClickListener(this);
        rootView.findViewById(R.id.imgResetZoom).setOnClickListener(this);
        rootView.findViewById(R.id.imgAdvancedSettings).setOnClickListener(this);
        rootView.findViewById(R.id.layUseDefault).setOnClickListener(this);
        rootView.findViewById(R.id.switchUseDrawerTheme).setOnClickListener(this);
        rootView.findViewById(R.id.layChkMakeDefault).setOnClickListener(this);
        rootView.findViewById(R.id.switchAutosize).setOnClickListener(this);
        rootView.findViewById(R.id.switchCentered).setOnClickListener(this);
        rootView.findViewById(R.id.layCatFolderTitleBarColor).setOnClickListener(this);
        rootView.findViewById(R.id.layCatFolderBackgroundColor).setOnClickListener(this);
        rootView.findViewById(R.id.layCatFolderFrame).setOnClickListener(this);
        rootView.findViewById(R.id.layCatFolderFrameColor).setOnClickListener(this);
        rootView.findViewById(R.id.switchFrameRounded).setOnClickListener(this);
        // The widget row appears, and is wired, only when findWidgetFolderId is not negative for
        // this folder.
        if (PrefsManager.findWidgetFolderId(activity, folderId) < 0) {
            rootView.findViewById(R.id.layCatFolderWidgetsSetting).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.layCatFolderWidgetsSetting).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layCatFolderWidgetsSetting).setOnClickListener(this);
        }

        ((AppCompatSeekBar)rootView.findViewById(R.id.seekFrameThickness)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar progressBar, int progress, boolean b) {
                // For user drags only: shows the value in a centred toast moved 200 px up and
                // commits personal defaults. It then saves the value to both the thickness key and
                // the _USER key that switchFrameRounded restores when rounding is turned off.
                if (b) {
                    if (toast != null) {
                        toast.cancel();

                    }
                    /* Rounded frames use a minimum thickness of 1 */
                    if (folderSettings.frameRounded && (progress == 0)) {
                        progress = 1;
                        progressBar.setProgress(1);
                    }
                    toast = Toast.makeText(getContext(), String.valueOf(progress),  Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, -200);
                    toast.show();

                    commitPendingChanges();
                    // The reload below replaces this object, so the saved prefs are what the next
                    // steps see.
                    folderSettings.frameThickness = progress;
                    PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_FRAME_THICKNESS", progress);
                    PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_FRAME_THICKNESS_USER", progress);
                    folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(getActivity(), folderId);
                    activity.resetFolderSettings();
                }
                ((TextView)rootView.findViewById(R.id.txtFrameThicknessValue)).setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar progressBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar progressBar) {

            }
        });

        ((AppCompatSeekBar)rootView.findViewById(R.id.seekCornerSize)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar progressBar, int progress, boolean b) {
                // Same pattern for corner size: user moves commit, save and reload, and the value
                // text updates on every change.
                if (b) {
                    commitPendingChanges();
                    folderSettings.cornersSize = progress;
                    PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_CORNERS_SIZE", progress);
                    folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(getActivity(), folderId);
                    activity.resetFolderSettings();
                }
                ((TextView)rootView.findViewById(R.id.txtCornerSizeValue)).setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar progressBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar progressBar) {

            }
        });

        ((AppCompatSeekBar)rootView.findViewById(R.id.seekAlphaImage)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar progressBar, int progress, boolean b) {
                // Same pattern for the image alpha, range 0 to 255 as bound by
                // bindSettingsToViews.
                if (b) {
                    commitPendingChanges();
                    folderSettings.alphaImage = progress;
                    PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_ALPHA_IMAGE", progress);
                    folderSettings = FolderSettings.loadFolderSettingsDefaultTheme(getActivity(), folderId);
                    activity.resetFolderSettings();
                }
                ((TextView)rootView.findViewById(R.id.txtAlphaImageValue)).setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar progressBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar progressBar) {

            }
        });

        rootView.findViewById(R.id.imgApplyIconPack).setOnClickListener(this);

        rootView.findViewById(R.id.switchShowlabels).setOnClickListener(this);

        rootView.findViewById(R.id.switchSingleLineLabels).setOnClickListener(this);
        rootView.findViewById(R.id.switchHideStatusBar).setOnClickListener(this);
        rootView.findViewById(R.id.switchHideToolbars).setOnClickListener(this);
        rootView.findViewById(R.id.switchUseFK).setOnClickListener(this);
        rootView.findViewById(R.id.switchStartSearchMode).setOnClickListener(this);
        rootView.findViewById(R.id.layLabelsSize).setOnClickListener(this);
        rootView.findViewById(R.id.switchUseBkg).setOnClickListener(this);
        rootView.findViewById(R.id.layChooseBackgroundImage).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_0).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_temp).setOnClickListener(this);
        rootView.findViewById(R.id.expandable_layout_toggle_1).setOnClickListener(this);
        rootView.findViewById(R.id.layIconsSize).setOnClickListener(this);
        rootView.findViewById(R.id.switchColorText).setOnClickListener(this);
        rootView.findViewById(R.id.layColorText).setOnClickListener(this);

        ((TextView)rootView.findViewById(R.id.txtCurrentLabelSize)).setText(AppUtils.getZoomLevelName(getContext(), folderSettings.zoomLabels));

        // rootView now exists, so applyColors does its work here, tinting and re-binding with
        // every listener attached.
        refreshColors();

        return rootView;
    }

    /**
     * Every dismissal reports colorChanged to the activity, including those started by dismiss().
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        activity.onSettingsDialogDismissed(colorChanged);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dimming is removed so the folder behind the panel stays fully visible.
        if (getShowsDialog()) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (getActivity() != null) {
            // new Handler() uses the looper of the calling thread, here the main thread, to clear
            // showIntro after 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showIntro = false;
                }
            }, 500);
        }
    }

    /**
     * Opens a picker with an alpha slider and hex entry, starting at initialColor or at black when
     * it is 0. Because 0 is transparent black, a fully transparent colour opens as opaque black.
     * Every change is saved at once, and the full recolour waits for the dismiss listener.
     */
    protected void pickColor(int initialColor, final View view, final ColorTarget colorTarget) {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(
                getActivity(),
                (initialColor == 0 ? Color.BLACK : initialColor));
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // The swatch passed in shows the picked colour straight away.
                view.setBackgroundColor(color);
                switch (colorTarget) {
                    case BACKGROUND: {
                        // Saves only on a real change. It writes the colour and its alpha
                        // (0x80FF0000 stores 128), removes the drawer-theme key, updates the local
                        // fields and marks colorChanged.
                        if (color != folderSettings.backgroundColor) {
                            commitPendingChanges();
                            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_BACKGROUND_COLOR", color);
                            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_ALPHA", Color.alpha(color));
                            PrefsManager.removeInternalPref(getActivity(), "NF2_PR_" + folderId + "_USE_DRAWER_THEME");
                            folderSettings.useDrawerTheme = false;
                            folderSettings.backgroundColor = color;
                            colorChanged = true;
                        }
                        break;
                    }
                    case TITLE_BAR: {
                        // Same rule for the title bar, without a separate alpha key.
                        if (color != folderSettings.titleBarColor) {
                            commitPendingChanges();
                            PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_TITLE_BAR_COLOR", color);
                            PrefsManager.removeInternalPref(getActivity(), "NF2_PR_" + folderId + "_USE_DRAWER_THEME");
                            folderSettings.useDrawerTheme = false;
                            folderSettings.titleBarColor = color;
                            colorChanged = true;
                        }
                        break;
                    }
                    // The frame colour is saved on every change without a comparison and does not
                    // set colorChanged.
                    case FRAME: {
                        commitPendingChanges();
                        PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_FRAME_COLOR", color);
                        folderSettings.frameColor = color;
                        break;
                    }
                    // The text colour is saved without committing personal defaults, and its
                    // preview updates at once.
                    case TEXT: {
                        PrefsManager.saveInternalPref(getActivity(), "NF2_PR_" + folderId + "_CUSTOM_TEXT_COLOR", color);
                        folderSettings.customTextColor = color;
                        updateTextColorPreview();
                        break;
                    }
                }
                Log.d(LogTags.TAG, String.format("AppsListTagsFragment.onColorChanged: "));
            }
        });
        colorPickerDialog.setOnDismissListener(dialog -> onColorPickerDismissed(dialog));
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(true);
        colorPickerDialog.show();
    }

    /**
     * Closes the panel, then reports colorChanged to the activity.
     */
    protected void dismissSettings() {
        dismiss();
        activity.onSettingsDialogDismissed(colorChanged);
    }

    /**
     * Needs rootView. setColorFilter(int) uses SRC_ATOP, the same mode applyColors passes
     * explicitly.
     */
    protected void updateTextColorPreview() {
        if (folderSettings != null) {
            ((AppCompatImageView)rootView.findViewById(R.id.imgTextColor)).setColorFilter(folderSettings.customTextColor);
        }
    }
}
