// Stand-in for the ColorPickerPreference library's ColorPickerDialog (not served): a hue/saturation/value picker with optional alpha slider and hex field, with the members this app calls.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the starting colour beside the picked one, sliders for hue, saturation, value and (when
 * enabled) alpha, and (when enabled) a hex field that takes #RRGGBB or #AARRGGBB on "done".
 * OK reports the picked colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    private final float[] hsv = new float[3];
    private int alpha;

    private final View newColorPanel;
    private final SeekBar hueBar;
    private final SeekBar saturationBar;
    private final SeekBar valueBar;
    private final SeekBar alphaBar;
    private final LinearLayout alphaRow;
    private final EditText hexField;
    private boolean alphaSliderVisible = false;

    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        root.setPadding(padding, padding, padding, padding);

        LinearLayout panels = new LinearLayout(context);
        panels.setOrientation(LinearLayout.HORIZONTAL);
        View oldColorPanel = new View(context);
        oldColorPanel.setBackgroundColor(initialColor);
        // Tapping the starting colour goes back to it.
        oldColorPanel.setOnClickListener(v -> setColor(initialColor));
        newColorPanel = new View(context);
        panels.addView(oldColorPanel, new LinearLayout.LayoutParams(0, dp(48), 1f));
        panels.addView(newColorPanel, new LinearLayout.LayoutParams(0, dp(48), 1f));
        root.addView(panels);

        hueBar = addSlider(root, "H", 360);
        saturationBar = addSlider(root, "S", 100);
        valueBar = addSlider(root, "V", 100);
        alphaBar = addSlider(root, "A", 255);
        alphaRow = (LinearLayout) alphaBar.getParent();
        alphaRow.setVisibility(View.GONE);

        hexField = new EditText(context);
        hexField.setSingleLine(true);
        hexField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hexField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        hexField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applyHex();
            }
            return false;
        });
        hexField.setVisibility(View.GONE);
        root.addView(hexField);

        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> {
            if (hexField.getVisibility() == View.VISIBLE && hexField.hasFocus()) {
                applyHex();
            }
            if (listener != null) {
                listener.onColorChanged(getColor());
            }
            dismiss();
        });
        root.addView(okButton);

        setContentView(root);
        setColor(initialColor);
    }

    private SeekBar addSlider(LinearLayout root, String label, int max) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        row.addView(labelView, new LinearLayout.LayoutParams(dp(24),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    readSliders();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(row);
        return bar;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        alphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateHexField();
    }

    public void setHexValueEnabled(boolean enable) {
        hexField.setVisibility(enable ? View.VISIBLE : View.GONE);
        updateHexField();
    }

    private int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    private void setColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        alphaBar.setProgress(alpha);
        showColor();
    }

    private void readSliders() {
        hsv[0] = hueBar.getProgress();
        hsv[1] = saturationBar.getProgress() / 100f;
        hsv[2] = valueBar.getProgress() / 100f;
        alpha = alphaBar.getProgress();
        showColor();
    }

    private void showColor() {
        newColorPanel.setBackgroundColor(getColor());
        updateHexField();
    }

    private void updateHexField() {
        int color = getColor();
        if (alphaSliderVisible) {
            hexField.setText(String.format(Locale.US, "#%08X", color));
        } else {
            hexField.setText(String.format(Locale.US, "#%06X", color & 0xFFFFFF));
        }
    }

    /**
     * A text that is no colour is replaced by the current colour's code.
     */
    private void applyHex() {
        String text = hexField.getText().toString().trim();
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        try {
            int color = Color.parseColor(text);
            // Without the alpha slider a six-digit code keeps the current alpha.
            if (text.length() == 7) {
                color = (color & 0xFFFFFF) | (alpha << 24);
            }
            setColor(color);
        } catch (IllegalArgumentException e) {
            updateHexField();
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
