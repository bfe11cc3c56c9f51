/*
 * Shows an edit dialog for one shortcut that lets the user rename it, pick a new icon or delete
 * it, and reports the outcome to the caller. The constructor derives a Context from whichever kind
 * of caller it receives. showDialog loads or adopts the shortcut, inflates the layout, wires the
 * icon, delete and text listeners, then builds and shows the AlertDialog. Tapping the icon starts
 * IconPickerActivity with a result receiver pointing back here; onResult, for request code 301,
 * hands the returned bitmap to updateIconPreview, which keeps it as a temporary bitmap on the
 * shortcut until Save writes it to a file. The shortcutIntent, dialogView and dialog fields are
 * set by showDialog, so onResult and updateIconPreview rely on showDialog having run first.
 */
package app.folders;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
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
import com.dalrovo.android.justinstalled.ContextHost;
import com.dalrovo.android.justinstalled.IconPickerActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.components.FolderContainerView;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.MasterShortcutIntent;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.db.ShortcutIntentIntf;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.squareup.picasso.Picasso;

import java.util.regex.Pattern;

import logging.LogTags;

public class ShortcutEditHelper implements JinaResultReceiver.ResultListener {

    /**
     * The edit dialog built by the latest showDialog call; the delete confirmation and the text
     * watcher close over this field, not a local.
     */
    protected AlertDialog dialog;
    protected View dialogView;
    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected Context context;
    protected ShortcutEditCaller caller;
    /**
     * Recreated on every showDialog call with request code 301, the code that onResult checks for.
     */
    protected JinaResultReceiver resultReceiver;
    /**
     * The shortcut being edited; for ShortcutIntent this is the copy reloaded from the database,
     * not the object passed to showDialog.
     */
    private ShortcutIntentIntf shortcutIntent;
    /**
     * Nullable; when set, it drives the button text colour, the delete icon tint and the dialog
     * background.
     */
    protected final Integer iconColor;
    /**
     * Nullable; when set, the dialog is shown through DialogUtils.showThemed instead of a plain
     * show.
     */
    protected final Integer dialogColor;

    /**
     * The checks run in order, so a Fragment caller uses its host activity, which is null if the
     * fragment is not attached. Any caller matching none of the five kinds throws
     * IllegalStateException.
     */
    public ShortcutEditHelper(ShortcutEditCaller caller, ThemeUtils.ThemeAttributes themeAttributes, Integer iconColor, Integer targetColor) {
        if (caller instanceof Fragment) {
            this.context = ((Fragment) caller).getActivity();
        } else if (caller instanceof Activity) {
            this.context = (Context) caller;
        } else if (caller instanceof ContextWrapper) {
            this.context = (ContextWrapper) caller;
        } else if (caller instanceof ContextHost) {
            this.context = ((ContextHost) caller).getContext2();
        } else if (caller instanceof FolderContainerView) {
            this.context = ((FolderContainerView) caller).getContext();
        } else {
            throw new IllegalStateException("Caller must be activity or fragment");
        }
        this.themeAttributes = themeAttributes;
        this.iconColor = iconColor;
        this.dialogColor = targetColor;
        this.caller = caller;
    }

    /**
     * Needs showDialog to have set shortcutIntent first. Turning tinting off keeps the picked icon
     * in its own colours; the preview is updated only while a dialog view exists.
     */
    public void updateIconPreview(Bitmap bitmap) {
        shortcutIntent.setTmpBitmap(bitmap);
        shortcutIntent.setShouldTintIcon(false);
        if (dialogView!=null) {
            ((ImageView) dialogView.findViewById(R.id.imgNewShortcutIntentIcon)).setImageBitmap(shortcutIntent.getTmpBitmap());
        }
    }

    /**
     * A null argument does nothing. Only ShortcutIntent instances are reloaded from the database
     * by id. For any other type, the field is set to the argument as given. If the field ends up
     * null, a toast is shown and no dialog opens.
     */
    public void showDialog(ShortcutIntentIntf shortcutIntent, boolean isMasterSI) {
        if (shortcutIntent == null) return;

        resultReceiver = new JinaResultReceiver(301, new Handler());
        resultReceiver.setListener(this);

        // Reloading by id means edits land on the stored copy, and callbacks later receive that
        // reloaded object, not the argument.
        if (shortcutIntent instanceof ShortcutIntent) {
            this.shortcutIntent = DatabaseHelper.getShortcutIntent(context, shortcutIntent.getId());
        } else {
            this.shortcutIntent = shortcutIntent;
        }


        if (this.shortcutIntent == null) {
            Toast.makeText(context, "Shortcut not found in DB",Toast.LENGTH_SHORT).show();
            return;
        }


        //When the dialog is constructed inflate the layout and edit the textview and set the image
        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialog_edit_si, null);

        //set listeners
        ((ImageView) dialogView.findViewById(R.id.imgNewShortcutIntentIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The picker is started from the application context, which requires
                    // FLAG_ACTIVITY_NEW_TASK; the receiver extra is how the chosen icon comes back
                    // to onResult.
                    Intent iconPackIntent = new Intent(ShortcutEditHelper.this.context, IconPickerActivity.class);
                    iconPackIntent.putExtra(JinaResultReceiver.RECEIVER_TAG, resultReceiver);
                    iconPackIntent.putExtra("THEME_ATTRS", themeAttributes);
                    iconPackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ShortcutEditHelper.this.context.getApplicationContext().startActivity(iconPackIntent);

                } catch (Exception ex) {
                    // A failure to launch the picker is only logged; the dialog stays open.
                    Log.e(LogTags.TAG, "Error in onClick", ex);
                }
            }
        });

        dialogView.findViewById(R.id.layDeleteShortcutIntent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion waits for this separate confirmation; cancelling it leaves the edit
                // dialog open.
                final AlertDialog confirmDlg = new AlertDialog.Builder(context).create();
                confirmDlg.setTitle(context.getString(R.string.confirm_delete_shortcut_title));
                confirmDlg.setMessage(context.getString(R.string.confirm_delete_shortcut_detail));
                confirmDlg.setButton(DialogInterface.BUTTON1, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // MasterShortcutIntent is checked first; a shortcut of neither type is not
                        // deleted, yet the caller is still notified and the edit dialog closes.
                        if (ShortcutEditHelper.this.shortcutIntent instanceof MasterShortcutIntent) {
                            DatabaseHelper.deleteMasterShortcutIntent(context, (MasterShortcutIntent) ShortcutEditHelper.this.shortcutIntent);
                        } else if (ShortcutEditHelper.this.shortcutIntent instanceof ShortcutIntent) {
                            DatabaseHelper.deleteShortcutIntent(context, (ShortcutIntent) (ShortcutEditHelper.this.shortcutIntent));
                        }
                        // The confirmation closes first, then the caller is notified, then the
                        // edit dialog is closed.
                        dialog.dismiss();
                        caller.onShortcutItemSelected(ShortcutEditHelper.this.shortcutIntent);
                        ShortcutEditHelper.this.dialog.dismiss();
                    }
                });
                confirmDlg.setButton(DialogInterface.BUTTON2, context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                confirmDlg.show();
            }
        });

        //Read labels of shortcutintent and set it
        final EditText textBox = (EditText) dialogView.findViewById(R.id.dialog_new_shortcut_intent);
        // The current name is preset and selected so typing replaces it; a selection failure is
        // ignored, leaving the text unselected.
        textBox.setText(this.shortcutIntent.getShortcutName());
        try {
            textBox.selectAll();
        } catch (final Exception e) {
            // selection failures are ignored
        }


        //set image
        if (this.shortcutIntent.shouldTintIcon()) {
            // The tint colour depends on context: a master shortcut on a light theme uses
            // listMenuColorOverlay, and every other case uses defaultToolbarBackground. For
            // example, isMasterSI true with darkTheme true still takes defaultToolbarBackground.
            boolean isActionTinted = isMasterSI && !themeAttributes.darkTheme;
            int labelColor = isActionTinted ? themeAttributes.listMenuColorOverlay : themeAttributes.defaultToolbarBackground;
            // decodeFile returns null when the file is missing or cannot be decoded.
            Bitmap iconBitmap = BitmapFactory.decodeFile(this.shortcutIntent.getShortcutIconPath());
            Bitmap bmp = AppDbUtils.tintBitmap(iconBitmap, labelColor);
            ((ImageView) dialogView.findViewById(R.id.imgNewShortcutIntentIcon)).setImageBitmap(bmp);
        } else {
            // Untinted icons load asynchronously from the stored path, showing the tag drawable
            // until the file arrives.
            Picasso.with(context)
                    .load("file:///" + this.shortcutIntent.getShortcutIconPath())
                    .placeholder(R.drawable.tag)
                    .into(((ImageView) dialogView.findViewById(R.id.imgNewShortcutIntentIcon)));
        }


        //Create alert dialog builder
        this.dialog = new AlertDialog.Builder(context, ThemeUtils.dialogThemeRes)
                .setTitle(context.getString(R.string.edit_shortcut_label))
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name is read back from the dialog's own view at click time, so it
                        // reflects whatever the text watcher left in place.
                        EditText editText = (EditText) (((AlertDialog) dialog).findViewById(R.id.dialog_new_shortcut_intent));

                        ShortcutEditHelper.this.shortcutIntent.setShortcutName(editText.getText().toString());
                        // A temporary bitmap exists only after an icon was picked; it is written
                        // to a file only on Save, so Cancel leaves the stored icon untouched.
                        if (ShortcutEditHelper.this.shortcutIntent.getTmpBitmap() != null) {
                            ShortcutEditHelper.this.shortcutIntent.saveIconToFile(context, ShortcutEditHelper.this.shortcutIntent.getTmpBitmap());
                        }
                        // Only ShortcutIntent is written to the database here; other types receive
                        // the new name and icon file and are passed to the caller unsaved.
                        if (ShortcutEditHelper.this.shortcutIntent instanceof ShortcutIntent) {
                            DatabaseHelper.updateShortcutIntent(context, (ShortcutIntent) ShortcutEditHelper.this.shortcutIntent);
                        }
                        caller.onShortcutSelected(ShortcutEditHelper.this.shortcutIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel changes nothing and only asks the caller to refresh.
                        if (caller != null) caller.refresh();
                    }
                })
                .setView(dialogView)
                .create();

        // Panning keeps the text field visible above the keyboard without resizing the dialog.
        this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Outside an activity the dialog needs an overlay window type: TYPE_SYSTEM_ALERT before
        // Android O and TYPE_APPLICATION_OVERLAY from O on, either of which needs the
        // draw-over-other-apps permission.
        if (!AppSettings.isActivityContext(context)) {
            Log.v(LogTags.TAG, String.format("SIEditHelper.showDialog: NOT ACTIVITY"));
            this.dialog.getWindow().setType(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        // Buttons can only be fetched and recoloured after the dialog is shown, so the colour
        // steps below come after this.
        if (dialogColor !=null) {
            DialogUtils.showThemed(this.dialog, dialogColor, false, false, true, false);
        } else {
            this.dialog.show();
        }

        // Button text uses a colour chosen to contrast with iconColor, so it stays readable on the
        // background set further down.
        if (this.iconColor!= null) {
            AppDbUtils.setDialogButtonsColor(this.dialog, AppDbUtils.getContrastTextColor(iconColor, true));
        }
        //Set icon color
        if (iconColor != null) {
            ((ImageView) dialogView.findViewById(R.id.imgDeleteShortcutIntentIcon)).setColorFilter(AppDbUtils.withAlpha(AppDbUtils.getContrastTextColor(iconColor, true), 0.5), PorterDuff.Mode.SRC_ATOP);
        } else {
            ((ImageView) dialogView.findViewById(R.id.imgDeleteShortcutIntentIcon)).setColorFilter(AppDbUtils.withAlpha(Color.BLACK, 0.5), PorterDuff.Mode.SRC_ATOP);
        }

        // Alpha is stripped so the dialog background is opaque.
        if (iconColor != null) {
            dialogView.getRootView().setBackgroundColor(AppDbUtils.stripAlpha(iconColor));
        }


        // Single quotes are blocked twice: by the input filter and again by the text watcher
        // below.
        AppUtils.addSingleQuoteFilter((EditText) this.dialog.findViewById(R.id.dialog_new_shortcut_intent));
        //add text watcher to disable ok button
        ((EditText) this.dialog.findViewById(R.id.dialog_new_shortcut_intent)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int position = text.length();

                // matches needs the whole text to fit, so the check fails whenever a quote appears
                // anywhere, and the last character is then dropped. For example, "Bob'" has length
                // 4, so delete(3, 4) leaves "Bob" and a toast is shown.
                if (position > 0 && !Pattern.matches("[^']*$", text)) {
                    s.delete(position - 1, position);
                    Toast.makeText(context, context.getString(R.string.character_not_allowed), Toast.LENGTH_SHORT).show();
                }

                // BUTTON1 is the positive Save button, so an empty name cannot be saved.
                if (text.length() > 0) {
                    ShortcutEditHelper.this.dialog.getButton(DialogInterface.BUTTON1).setEnabled(true);

                } else {
                    ShortcutEditHelper.this.dialog.getButton(DialogInterface.BUTTON1).setEnabled(false);
                }
            }

        });

        // Focus goes to the name field before the keyboard is toggled, so typing starts there.
        this.dialog.findViewById(R.id.dialog_new_shortcut_intent).requestFocus();
        JustInstalledApplication.toggleKeyboard(context);
    }

    /**
     * Other request codes and any non-OK result are ignored; the picked bitmap arrives under the
     * "icon" key.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Bundle resultData) {
        if (requestCode == 301 && resultCode == Activity.RESULT_OK) {
            Bitmap icon = resultData.getParcelable("icon");
            updateIconPreview(icon);
        }
    }

}
