/*
 * Handles OK on the make-defaults confirmation. It saves the checked setting groups of the current
 * folder as defaults and refreshes the activity's settings. If the apply-to-all box is ticked, it
 * also starts a background task that clears those groups from folder prefs. It then closes both
 * the confirmation and the settings dialog.
 */
package com.dalrovo.android.justinstalled;

import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

class ConfirmApplyListener implements DialogInterface.OnClickListener {
    final FolderSettingsDialog dialog;
    final SwitchCompat colorsSwitch;
    final SwitchCompat centerSwitch;
    final SwitchCompat zoomSwitch;
    final SwitchCompat sizeSwitch;
    final AppCompatCheckBox applyAllBox;

    ConfirmApplyListener(FolderSettingsDialog dialog, SwitchCompat colorsSwitch, SwitchCompat centerSwitch, SwitchCompat zoomSwitch, SwitchCompat sizeSwitch, AppCompatCheckBox applyAllBox) {
        this.dialog = dialog;
        this.colorsSwitch = colorsSwitch;
        this.centerSwitch = centerSwitch;
        this.zoomSwitch = zoomSwitch;
        this.sizeSwitch = sizeSwitch;
        this.applyAllBox = applyAllBox;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        // Switch order is colors, center, zoom, size, matching the parameters of
        // applyDefaultsToAllFolders and the flags ApplyDefaultsTask passes.
        dialog.applyDefaultsToAllFolders(colorsSwitch.isChecked(), centerSwitch.isChecked(), zoomSwitch.isChecked(), sizeSwitch.isChecked());
        dialog.activity.resetFolderSettings();
        if (applyAllBox.isChecked()) {
            // The task holds this listener and reads the switches inside doInBackground, so it
            // sees their states at the moment it runs.
            new ApplyDefaultsTask(this).execute();
        }
        dialog1.dismiss();
        dialog.dismissSettings();
    }
}
