/*
 * Click handler that captures a FolderShortcutCreateHelper, its hue, saturation, value and alpha
 * seek bars and a preview view. On each click it forwards all of them, together with the clicked
 * view, to the static FolderShortcutCreateHelper.resetSettings. It holds nothing beyond these
 * final references.
 */
package app.folders;

import android.view.View;
import android.widget.SeekBar;

public final class ResetSettingsClickListener implements View.OnClickListener {
    public final FolderShortcutCreateHelper owner;
    public final SeekBar hueBar;
    public final SeekBar saturationBar;
    public final SeekBar valueBar;
    public final SeekBar alphaBar;
    public final View preview;

    public ResetSettingsClickListener(FolderShortcutCreateHelper owner, SeekBar hueBar, SeekBar saturationBar, SeekBar valueBar, SeekBar alphaBar, View preview) {
        this.owner = owner;
        this.hueBar = hueBar;
        this.saturationBar = saturationBar;
        this.valueBar = valueBar;
        this.alphaBar = alphaBar;
        this.preview = preview;
    }

    @Override
    public final void onClick(View view) {
        FolderShortcutCreateHelper.resetSettings(owner, hueBar, saturationBar, valueBar, alphaBar, preview, view);
    }
}
