/*
 * Shows a bottom-anchored dialog with two sliders that set an icon size and a label size,
 * previewing both and reporting each change to an IconSizeListener. Icon slider positions map
 * linearly to sizes, 60 plus 5 per step. Label slider positions index into a list of sizes read
 * from resources at construction. show builds and themes the window, then refreshViews turns the
 * listener's current sizes into slider positions and applies them. After that, only user drags
 * trigger the apply methods, each of which updates the preview, the value label and the listener.
 */
package app.folders;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import app.widget.SimpleSeekBarListener;
import logging.LogTags;

public class IconSizeHelper {
    protected Context context;
    protected IconSizeListener listener;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected Integer backgroundColor;
    protected Integer accentColor;
    protected View dialogView;
    protected AppCompatSeekBar iconSeekBar;
    protected AppCompatSeekBar labelSeekBar;
    protected AppCompatImageView iconPreview;
    protected AppCompatTextView labelPreview;
    /**
     * Replaced in the constructor by the parsed resource array; label slider positions are indexes
     * into it.
     */
    protected int[] zoomValues = new int[10];
    /**
     * The icon size at slider position 0; each step adds sizeStep, so position 8 means 100.
     */
    static int baseSize = 60;
    static int sizeStep = 5;

    public enum LauncherArea {
        DRAWER,
        DRAWER_FOLDERS,
        SIDEBAR,
        FAV_SIDEBAR,
        FOLDER
    }

    /**
     * Loads zoomValues at construction so the label mapping is ready before show runs.
     */
    private IconSizeHelper(Context context, IconSizeListener listener) {
        this.context = context;
        this.listener = listener;
        loadZoomValues(context);
    }

    public IconSizeHelper(Context context, ThemeUtils.ThemeAttributes themeAttributes, IconSizeListener listener) {
        this(context, listener);
        this.themeAttributes = themeAttributes;
    }

    /**
     * Builds a new view and dialog on each call; isVertical switches the preview frame to a
     * horizontal row.
     */
    public void show(boolean isVertical) {
        this.dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_icon_size, null);

        if (isVertical)
            ((LinearLayout)dialogView.findViewById(R.id.frameIcon)).setOrientation(LinearLayout.HORIZONTAL);
        iconPreview = dialogView.findViewById(R.id.imgIcon);
        labelPreview = dialogView.findViewById(R.id.txtLabel);

        iconSeekBar = dialogView.findViewById(R.id.seekIcon);
        iconSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Only user moves apply sizes here. The setProgress calls in refreshViews report
                // false, which is why refreshViews applies the sizes itself.
                if (b)
                    applyIconSize(currentIconSize());
            }
        });

        labelSeekBar = dialogView.findViewById(R.id.seekLabel);
        labelSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (b)
                    applyLabelSize(currentLabelSize());
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView).create();

        dialogView.findViewById(R.id.btnClose).setOnClickListener(v -> dismissDialog(dialog, v));
        // Without a listener no dismiss callback is set, so onDialogDismissed can rely on one
        // being present.
        if (listener != null)
            dialog.setOnDismissListener(dialog1 -> this.onDialogDismissed(dialog1));
        // The dialog has no dimming and sits at the bottom, so the content behind it stays visible
        // while sizes change.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Outside an activity the dialog needs an overlay window type
        if (!AppSettings.isActivityContext(context)) {
            Log.v(LogTags.TAG, String.format("IconSizeHelper.showDialog: NOT ACTIVITY"));
            // From API 26 (O) on, TYPE_APPLICATION_OVERLAY is the window type for overlays; older
            // versions use TYPE_SYSTEM_ALERT.
            dialog.getWindow().setType((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    :
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        // Gray stays unless a theming branch picks a text color. Theme attributes win over the
        // separate background and accent colors, which are used only when both are set.
        int buttonColor = Color.GRAY;
        if (themeAttributes != null) {
            AppDbUtils.findTextViews((ViewGroup) dialogView,
                    themeAttributes.textColorPrimary);

            DialogUtils.showThemed(dialog,
                    themeAttributes.colorAccent, true, false, true, true);
            DialogUtils.setDialogTextColor(dialog,
                    themeAttributes.textColorPrimary);

            buttonColor = themeAttributes.textColorPrimary;
            dialogView.getRootView().setBackgroundColor(AppDbUtils.withAlpha(themeAttributes.defaultBackgroundSolid, 8.0));
        } else if (backgroundColor != null && accentColor != null) {
            DialogUtils.showThemed(dialog,
                    accentColor, true, false, true, true);
            DialogUtils.setDialogTextColor(dialog,
                    AppDbUtils.getContrastTextColor(backgroundColor, true));
            if (dialogView.getRootView().getBackground() != null)
                dialogView.getRootView().getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC);
            buttonColor = AppDbUtils.getContrastTextColor(backgroundColor, true);
        }
        // A failure while coloring the button is logged and does not stop the rest of the setup.
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(buttonColor);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showDialog", e);
        }

        refreshViews();
    }

    /**
     * Takes a size in percent, not a slider position. At 100 it uses the system app icon size
     * exactly; other values scale that size and round. For example, with a 48 px default, 75 gives
     * 36 px and 105 gives 50 px (50.4 rounded). Width and height stay equal, and the listener
     * receives the percent value.
     */
    private void applyIconSize(int progress) {
        ViewGroup.LayoutParams params = iconPreview.getLayoutParams();
        int defaultIconSizer  = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        float scaleFactor = progress / 100f;

        if (progress == 100) {
            params.width = defaultIconSizer;
            params.height = defaultIconSizer;
            iconPreview.setLayoutParams(params);
        } else {
            params.width = Math.round(defaultIconSizer * scaleFactor);
            params.height = params.width;
            iconPreview.setLayoutParams(params);
        }

        iconPreview.requestLayout();

        if (listener != null)
            listener.onIconSizeChanged(progress);

        ((TextView)dialogView.findViewById(R.id.lblSeekIconsValue)).setText(String.valueOf(progress));
    }

    /**
     * The preview scale is clamped to 0.4 to 4, so 30 previews as 40 percent, but the listener and
     * the value label still get the unclamped 30.
     */
    private void applyLabelSize(int progress) {
        int defaultTextSizer  = context.getResources().getDimensionPixelSize(R.dimen.app_details_name_text_size);

        float scaleFactor = progress / 100f;
        scaleFactor = scaleFactor < .4f ? .4f : (scaleFactor > 4f ? 4f : scaleFactor);
        labelPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSizer * scaleFactor);
        if (listener != null) {
            listener.onLabelSizeChanged(progress);
        }

        ((TextView)dialogView.findViewById(R.id.lblSeekLabelsValue)).setText(String.valueOf(progress));
    }

    protected int currentIconSize() {
        // For example, position 8 gives 60 + 8 × 5 = 100.
        return (baseSize + (this.iconSeekBar.getProgress() * sizeStep));
    }

    protected int currentLabelSize() {
        // Uses the slider position as an index into zoomValues; refreshViews sets the maximum to
        // the last index, which keeps the position in range.
        return zoomValues[this.labelSeekBar.getProgress()];
    }

    protected int iconSizeProgress() {
        // Integer division rounds down; for example, 103 maps to progress 8 (100). The result is
        // clamped to the range 0 to max.
        int v = this.listener != null ? this.listener.getIconSize() : 100;
        return Math.min(iconSeekBar.getMax(), Math.max(0, (v - baseSize) / sizeStep));
    }

    /**
     * Returns the index of the first exact match for the listener's label size; with no listener
     * or no match it falls back to 0, the first entry.
     */
    protected int labelSizeProgress() {
        int labelSize;
        if (this.listener != null) {
            labelSize = this.listener.getLabelSize();
            for (int i=0; i<zoomValues.length;i++) {
                if (zoomValues[i] == labelSize) return i;
            }
        }
        return 0;
    }

    protected void refreshViews() {
        // Without a listener the icon slider keeps its layout default.
        if (this.listener != null)
            iconSeekBar.setProgress(iconSizeProgress());
        ((TextView)dialogView.findViewById(R.id.lblSeekIconsValue)).setText(String.valueOf(currentIconSize()));

        // The maximum must be set before setProgress, which clamps the position to the current
        // maximum.
        labelSeekBar.setMax(zoomValues.length - 1);
        labelSeekBar.setProgress(labelSizeProgress());
        ((TextView)dialogView.findViewById(R.id.lblSeekLabelsValue)).setText(String.valueOf(currentLabelSize()));

        // The sizes are applied explicitly because the programmatic progress changes above do not
        // trigger the slider callbacks; this also reports the current sizes to the listener once.
        applyIconSize(currentIconSize());
        applyLabelSize(currentLabelSize());
    }

    /**
     * getIconSize and getLabelSize seed the sliders. The two changed callbacks receive sizes, not
     * slider positions: a percent for icons and a zoomValues entry for labels.
     */
    public interface IconSizeListener {

        int getIconSize();

        void onIconSizeChanged(int iconSize);

        int getLabelSize();

        void onLabelSizeChanged(int labelSize);

        void onDismissed();
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Each entry must parse as an integer, or Integer.valueOf throws during construction.
     */
    private void loadZoomValues(Context context) {
        String[] zoomLabels = context.getResources().getStringArray(R.array.zoomLabelsNewValues);
        zoomValues = new int[zoomLabels.length];
        for (int j = 0; j < zoomLabels.length; j++) {
            zoomValues[j] = Integer.valueOf(zoomLabels[j]);
        }

    }

    /**
     * Exceptions from the listener are logged, so they do not propagate out of the dismiss
     * callback.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        try {
            listener.onDismissed();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onDismiss", e);
        }
    }

}
