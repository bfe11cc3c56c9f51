/*
 * Shows a dialog where the user names a shortcut and picks its icon, then hands a finished intent
 * back to a ConversionListener. createDialog inflates the view, shows the dialog themed from
 * themeIndex and styleRes, and returns it. The name and icon fields track the user's edits and are
 * read when OK is pressed. Tapping the icon opens IconPickerActivity with a result receiver, and
 * onResult passes the picked bitmap to setIcon. OK builds the intent through ShortcutUtils and
 * marks it NO_EDIT; cancel reports onCancelled.
 */
package app.folders;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.IconPickerActivity;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import logging.LogTags;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ShortcutDialog implements JinaResultReceiver.ResultListener {

    protected Activity activity;
    /**
     * Taken from the fragment's activity at construction, so the fragment must already be
     * attached.
     */
    protected Context context;
    private int themeIndex;
    private int styleRes;
    protected View dialogView;
    /**
     * Current icon and name choices; both change while the dialog is open and are read by the OK
     * handler.
     */
    protected Bitmap icon;
    protected String name;
    protected JinaResultReceiver resultReceiver;
    protected Fragment fragment;

    public ShortcutDialog(Fragment fragment, int themeIndex, int styleRes) {
        this.fragment = fragment;
        this.themeIndex = themeIndex;
        this.styleRes = styleRes;
        this.activity = null;
        this.context = fragment.getActivity();
    }
    /**
     * Ignores null and keeps the previous icon; it needs dialogView, so it works only after
     * createDialog.
     */
    public void setIcon(Bitmap bmp) {
        if (bmp != null) {
            this.icon = bmp;
            ((ImageView) dialogView.findViewById(R.id.dialog_img_shortcut_icon)).setImageBitmap(this.icon);
        }
    }

    /**
     * additionalIcons is passed on as an integer list extra, and only when it is non-empty.
     * newTask is handed to ShortcutUtils along with the current name and icon.
     */
    public AlertDialog createDialog(Bitmap icon, String name, final Intent intent, final ArrayList additionalIcons, final boolean newTask, final ConversionListener listener) {
        // Request code 301 must match the check in onResult.
        resultReceiver = new JinaResultReceiver(301, new Handler());
        resultReceiver.setListener(this);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_create_generic_shortcut, null);

        this.icon = icon;
        this.name = name;
        // Without an icon a placeholder image is shown, but the icon field stays null.
        if (icon != null) {
            ((ImageView) dialogView.findViewById(R.id.dialog_img_shortcut_icon)).setImageBitmap(this.icon);
        } else {
            ((ImageView) dialogView.findViewById(R.id.dialog_img_shortcut_icon))
                    .setImageResource(R.drawable.ic_question_placeholder_alpha2);
        }
        ((EditText)dialogView.findViewById(R.id.dialog_shortcut_name)).setText(this.name);
        ((EditText)dialogView.findViewById(R.id.dialog_shortcut_name)).selectAll();

        AlertDialog dialog = new AlertDialog.Builder(context, ThemeUtils.dialogThemeRes)
                .setTitle(R.string.new_shortcut)
                .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Reads the fields at click time, so later renames and picked
                                // icons are included. A null intent is still passed on to the
                                // listener.
                                Intent verifiedIntent = ShortcutUtils.withNewTaskFlag(context, intent, ShortcutDialog.this.name, ShortcutDialog.this.icon, newTask);
                                if (verifiedIntent != null) verifiedIntent.putExtra("NO_EDIT", true);
                                if (listener != null) listener.onShortcutResult(verifiedIntent, null);
                                // Dismissed explicitly after the listener has run.
                                dialog.dismiss();
                            } catch (Exception e) {
                                // Any failure shows a toast and skips the listener.
                                Toast.makeText(context, context.getString(R.string.scraping_error_title), Toast.LENGTH_SHORT).show();
                                Log.e(LogTags.TAG, "Error in onClick", e);
                            }
                        }
                    })
                .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                if (listener != null) listener.onCancelled();
                            }
                    })
                    .setView(dialogView)
                    .create();

        dialogView.findViewById(R.id.dialog_img_shortcut_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the application context, which is not an Activity, so
                // FLAG_ACTIVITY_NEW_TASK is required.
                Intent intent = new Intent(context, IconPickerActivity.class);
                if (additionalIcons != null && additionalIcons.size() > 0) {
                    intent.putIntegerArrayListExtra("ADDITIONAL_ICONS", additionalIcons);
                }
                intent.putExtra(JinaResultReceiver.RECEIVER_TAG, resultReceiver);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
            }
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        try {
            // Background color is derived from themeIndex and made opaque; a failure is logged and
            // the dialog is still shown.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(AppDbUtils.makeOpaque(themeIndex)));
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showDialog", e);
        }

        DialogUtils.showThemed(dialog, styleRes, false, false, true, false);

        // Buttons exist only after show, so they are colored here; any failure is logged.
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppDbUtils.getContrastTextColor(themeIndex));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(AppDbUtils.getContrastTextColor(themeIndex));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppDbUtils.getContrastTextColor(themeIndex));
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showDialog", e);
        }

        AppUtils.addSingleQuoteFilter((EditText) dialog.findViewById(R.id.dialog_shortcut_name));
        ((EditText)dialog.findViewById(R.id.dialog_shortcut_name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int len = text.length();
                if (len > 0) {
                    // Same apostrophe rule as the name field in EditTagDialog: the last character
                    // is dropped and a toast shown.
                    if (!Pattern.matches("[^']*$", text)) {
                        s.delete(len-1, len);
                        Toast.makeText(context,
                                context.getString(R.string.character_not_allowed),Toast.LENGTH_SHORT).show();
                    }
                }
                // Updated on every edit, so OK uses the text as typed.
                ShortcutDialog.this.name = s.toString();
            }
        });

        return dialog;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Bundle resultData) {
        // Only a successful result for request 301 is used; the bitmap under the icon key goes to
        // setIcon, which ignores null.
        if (requestCode == 301 && resultCode == Activity.RESULT_OK) {
            setIcon( (Bitmap) resultData.getParcelable("icon"));
        }
    }
}
