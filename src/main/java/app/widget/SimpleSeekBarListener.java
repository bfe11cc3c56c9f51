/*
 * Leaves the start and stop tracking callbacks empty, so subclasses need implement only
 * onProgressChanged.
 */
package app.widget;

import android.widget.SeekBar;

public abstract class SimpleSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
