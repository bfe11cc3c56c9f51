/*
 * Shows a full-screen dialog with a horizontal and a vertical seek bar for scaling a floating
 * keyboard's width and height, starting from the keyboard's current scales. User drags report one
 * dimension at a time to the SizeChangeListener, with the other argument null. The reset button
 * sets both bars to 100 and reports both values in one call. The width bar is hidden for a
 * full-width keyboard, and the dialog's window type depends on whether the keyboard is a floating
 * window.
 */
package app.folders;

import android.view.WindowManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.components.SeekbarList;
import com.dalrovo.android.justinstalled.components.floatingkb.FloatingKeyboard;
import com.dalrovo.android.justinstalled.components.verticalseekbar.VerticalSeekBar;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import logging.LogTags;

public class FkResizeHelper {
    private Context context;
    protected VerticalSeekBar heightSeekBar;
    /**
     * Width and height scales copied from the keyboard each time the dialog opens; 100 is both the
     * initial value and the reset value.
     */
    int scaleH = 100;
    int scaleW = 100;
    protected SeekbarList widthSeekBar;
    private ThemeUtils.ThemeAttributes themeAttributes;

    public interface SizeChangeListener {
        /**
         * Either argument may be null, meaning that dimension did not change in this event.
         */
        void onSizeChanged(Integer w, Integer h);
    }


    public FkResizeHelper() {
    }

    public void showDialog(Context ctx, FloatingKeyboard floatingKeyboard, ThemeUtils.ThemeAttributes taInput, final SizeChangeListener listener) {
        View vRoot = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.dialog_fk_size, null);
        this.context = ctx;
        // Falls back to the current theme's attributes when the caller passes none.
        this.themeAttributes = taInput != null ? taInput : ThemeUtils.ThemeAttributes.fromThemeUtils();
        this.scaleW = floatingKeyboard.getScaleW();
        this.scaleH = floatingKeyboard.getScaleH();
        vRoot.findViewById(R.id.layToolbar).setBackgroundColor(AppDbUtils.stripAlpha(this.themeAttributes.defaultToolbarBackground));
        this.widthSeekBar = (SeekbarList) vRoot.findViewById(R.id.seekHoriz);
        this.widthSeekBar.setProgress(this.scaleW);
        this.widthSeekBar.setTextColor(0);
        this.widthSeekBar.setSeekColor(this.themeAttributes.colorAccent);
        this.widthSeekBar.getSeekbar().setThumb(ctx.getResources().getDrawable(R.drawable.seek_medium_thumb));
        this.widthSeekBar.getSeekbar().setProgressDrawable(ctx.getResources().getDrawable(R.drawable.seek_medium_progress));
        this.widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Only user drags are reported, so programmatic setProgress calls such as the
                // reset do not produce extra single-dimension reports.
                if (fromUser) {
                    if (listener != null) {
                        // Height is passed as null, so only the new width is reported; for
                        // example, dragging to 80 sends (80, null).
                        listener.onSizeChanged(Integer.valueOf(progressValue), null);
                    }
                    Log.d(LogTags.TAG, String.format("FkResizeHelper.onProgressChanged: W = %d", new Object[]{Integer.valueOf(progressValue)}));
                }
            }
        });
        // A full-width keyboard has no width to scale, so the bar is disabled and made invisible
        // while it keeps its layout space.
        if (floatingKeyboard.isFullWidth()) {
            this.widthSeekBar.setEnabled(false);
            this.widthSeekBar.setVisibility(View.INVISIBLE);
        }
        this.heightSeekBar = (VerticalSeekBar) vRoot.findViewById(R.id.seekVert);
        this.heightSeekBar.setProgress(this.scaleH);
        this.heightSeekBar.setThumb(ctx.getResources().getDrawable(R.drawable.seek_medium_thumb));
        this.heightSeekBar.setProgressDrawable(ctx.getResources().getDrawable(R.drawable.seek_medium_progress));
        this.heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser) {
                    if (listener != null) {
                        // Width is passed as null, so only the new height is reported.
                        listener.onSizeChanged(null, Integer.valueOf(i));
                    }
                    Log.d(LogTags.TAG, String.format("FkResizeHelper.onProgressChanged: H = %d", new Object[]{Integer.valueOf(i)}));
                }
            }
        });
        // The dismiss listener does nothing, and closing the dialog sends no size change.
        final AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.Theme_AppFS_DialogFullScreen).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        }).setView(vRoot).create();
        vRoot.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        vRoot.findViewById(R.id.imgReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These setProgress calls fire onProgressChanged with fromUser false, so the
                // listener receives exactly one call for a reset, the combined (100, 100) below.
                FkResizeHelper.this.widthSeekBar.setProgress(100);
                FkResizeHelper.this.heightSeekBar.setProgress(100);
                if (listener != null) {
                    listener.onSizeChanged(Integer.valueOf(100), Integer.valueOf(100));
                }
            }
        });
        // An overlay keyboard needs an overlay window type: TYPE_APPLICATION_OVERLAY (2038) from
        // API 26, TYPE_PHONE (2002) before it. Otherwise the dialog uses an attached-dialog type (1003)
        // tied to the host window.
        if (floatingKeyboard.isFloatingWindow()) {
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
        }
        dialog.requestWindowFeature(1);
        dialog.getWindow().setLayout(-1, -1);
        dialog.show();
        dialog.getWindow().clearFlags(2);
    }
}
