/*
 * Shows a dialog for creating or editing a folder's label, color and icon, and saves the result.
 * showEditFolderDialog loads the folder (a new one, or a fresh copy from the database by id),
 * inflates the layout and wires the handlers: color picker, automatic icon, icon picker activity
 * and long-press reset. It then builds the AlertDialog, whose Save button writes the folder and
 * either tells the listener or attaches a new folder to the root. The handlers share the folder
 * field, dialogView and a one-element color array. The icon picker reports back through the
 * JinaResultReceiver to onResult, which calls setTemporaryIcon. showEditFolderDialog must run
 * before any other instance method, because folder and dialogView are only set there.
 */
package app.folders;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.IconPickerActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.squareup.picasso.Picasso;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.util.regex.Pattern;

import static logging.LogTags.TAG;

public class FolderEditHelper implements JinaResultReceiver.ResultListener {

    protected Context context;
    protected AlertDialog dialog;
    protected View dialogView;
    protected FolderEditListener listener;
    protected JinaResultReceiver receiver;
    /**
     * Reset for each dialog in showEditFolderDialog. It chooses between onFolderCreated and
     * onFolderUpdated on Save, and it lets a color pick overwrite the name.
     */
    protected boolean isNewFolder = false;
    /**
     * Set only by the first constructor. When it is null, the styling falls back to themeResId and
     * themeBackgroundColor, which only the second constructor sets.
     */
    protected ThemeUtils.ThemeAttributes themeAttributes;
    /**
     * The working copy edited by the dialog. Its tmpBitmap holds an unsaved icon until Save writes
     * it to a file.
     */
    private Folders folder;
    protected Integer themeResId;
    protected Integer themeBackgroundColor;

    public FolderEditHelper(Context ctx, ThemeUtils.ThemeAttributes attributes, FolderEditListener foldersAdapter) {
        context = ctx;
        listener = foldersAdapter;
        themeAttributes = attributes;
    }

    /**
     * yi is the same one-element array that the Save handler reads, so a color chosen here is the
     * one saved. A value of 0 opens the picker on black.
     */
    protected void showColorPicker(final int[] yi, final AppCompatImageView imgColor) {
        final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, yi[0] == 0 ? Color.BLACK: yi[0]);

        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

            @Override
            public void onColorChanged(int color) {
                yi[0] = color;
                imgColor.setColorFilter(color);
                updateIconTint(color);
                String currentName = ((EditText) dialogView.findViewById(R.id.dialog_new_tag)).getText().toString();
                // The name is replaced only when it is empty, or when the folder is new and the
                // field's tag is still null. The TextWatcher sets the tag to "DIRTY" on every
                // edit, so once the user types, color picks stop renaming. Example: a new folder
                // where the user picks a color before typing gets that color's name as its label.
                boolean canChangeName =
                        AppUtils.isNullOrEmpty(currentName) ||
                                (isNewFolder && dialogView.findViewById(R.id.dialog_new_tag).getTag()==null);
                if (canChangeName) {
                    ((EditText) dialogView.findViewById(R.id.dialog_new_tag)).setText(new ColorUtils().nameOfColor(color));
                    ((EditText) dialogView.findViewById(R.id.dialog_new_tag)).selectAll();
                    // setText above fires the TextWatcher, which marks the field "DIRTY". Clearing
                    // the tag afterwards keeps auto-naming active for the next color pick.
                    dialogView.findViewById(R.id.dialog_new_tag).setTag(null);
                }
                Log.d(TAG, String.format("FolderEditHelper.onColorChanged: "));

            }
        });
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(true);
        colorPickerDialog.show();
    }

    /**
     * Does nothing when no dialog has been built yet. Any exception from dismiss is logged and not
     * rethrown.
     */
    public void dismissDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in hide", ex);
        }
    }

    /**
     * Drops any custom icon and the automatic flag. For tag folders, it restores the tag's own
     * icon path and bitmap and sets the color to 0, meaning no color. The swatch then shows 0 as
     * light gray.
     */
    protected void resetIcon(int[] yi) {
        folder.automaticIcon = false;
        folder.setFolderIcon(null);
        folder.setFolderIconPath(null);
        // recycle frees the bitmap's pixel memory. The reference is nulled right after, so nothing
        // later draws the recycled bitmap.
        if (folder.tmpBitmap!=null) {
            folder.tmpBitmap.recycle();
        }
        folder.tmpBitmap = null;
        try {
            if (folder.getTypeAsEnum().isTag()) {
                PersonalTags pt = DatabaseHelper.getPersonalTag(context, folder.getAuxKey());
                folder.setFolderIconPath(pt.getTagIconPath());
                folder.tmpBitmap = pt.getFinalIcon(context);
                folder.setFolderColor(0);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in resetIcon", ex);
        }
        updateIconPreview();
        dialogView.findViewById(R.id.txtResetIcon).setVisibility(View.INVISIBLE);
        ((AppCompatImageView) dialogView.findViewById(R.id.imgNewFolderColor)).setColorFilter((folder.getFolderColor() == 0 ? Color.LTGRAY : folder.getFolderColor()));
        // Tints with yi[0], the dialog's pending color, not the stored one. updateIconTint clears
        // the tint instead when a tag icon path was restored above.
        updateIconTint(yi[0]);

    }


    /**
     * Receives the bitmap picked in the icon picker via onResult. automaticIcon is cleared so Save
     * stores it as a custom icon; a null bitmap hides the reset link.
     */
    public void setTemporaryIcon(Bitmap bitmap) {
        if (bitmap!=null) {
            dialogView.findViewById(R.id.txtResetIcon).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.txtResetIcon).setVisibility(View.INVISIBLE);
        }
        folder.tmpBitmap = bitmap;
        folder.automaticIcon = false;
        if (dialogView != null) {
            ((ImageView) dialogView.findViewById(R.id.imgNewFolderIcon)).setImageBitmap(folder.tmpBitmap);
            // Passing null makes updateIconTint fall back to the folder's stored color, but only
            // when no bitmap or icon path is present.
            updateIconTint(null);
            // verifico se il tag e' nuovo, in caso nascondo il bottone applica
            if (folder.getId() == null) {
                dialogView.findViewById(R.id.layAutomaticTagIcon).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Loads the icon file path as a file URI. The folder placeholder shows until the image loads.
     */
    protected void updateIconPreview() {
        Picasso.with(context).load("file:///" + folder.getFolderIconPath()).placeholder(R.drawable.icon_folder)
                .into((ImageView) dialogView.findViewById(R.id.imgNewFolderIcon));
    }

    public void showDialog(Folders app) {
        showEditFolderDialog(app, false);
    }

    /**
     * With keepThemeAttributes, the icon picker gets themeAttributes unchanged. Otherwise it gets
     * attributes rebuilt from the solid background, with a contrasting text color.
     */
    public void showEditFolderDialog(Folders selFolder, boolean keepThemeAttributes) {

        // A new receiver is made for each dialog. Its code, 301, is the one onResult checks. The
        // Handler posts callbacks to the looper of the thread that calls this method.
        receiver = new JinaResultReceiver(301, new Handler());
        receiver.setListener(this);

        // Anonymous classes can only capture effectively final locals. The array gives the picker
        // listener and the Save handler one shared mutable color.
        final int[] yi = new int[1]; // color
        if (selFolder == null) {
            folder = new Folders();
            isNewFolder = true;
        } else {
            folder = DatabaseHelper.getFolder(context, selFolder.getId());
            isNewFolder = false;
        }
        // A stored color of 0 becomes LTGRAY here. Since Save writes yi[0], such a folder is saved
        // with LTGRAY even if no color is picked.
        yi[0] = folder.getFolderColor() == 0 ? Color.LTGRAY : folder.getFolderColor();

        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_folder, null);

        if (isNewFolder) {
            dialogView.findViewById(R.id.layAutomaticTagIcon).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.layAutomaticTagIcon).setVisibility(View.VISIBLE);
        }

        // When an icon file exists, the swatch shows a fixed muted color instead of the folder
        // color.
        if (folder.getFolderIconPath()!=null) {
            ((AppCompatImageView) dialogView.findViewById(R.id.imgNewFolderColor)
            ).setColorFilter(
                    Color.parseColor("#44666666")
            );
        } else {
            ((AppCompatImageView) dialogView.findViewById(R.id.imgNewFolderColor)
            ).setColorFilter(
                    yi[0]
            );
        }

        // Opening the picker also clears automaticIcon, so a bitmap kept in tmpBitmap is saved as
        // a custom icon.
        dialogView.findViewById(R.id.imgNewFolderColor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showColorPicker(yi, (AppCompatImageView) v);
                if (folder != null) {
                    folder.automaticIcon = false;
                }
            }

        });

        // buildAutomaticIcon fills tmpBitmap. The preview, reset link and automatic flag change
        // only when it produced a bitmap.
        dialogView.findViewById(R.id.imgAutomaticTagIcon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                folder.buildAutomaticIcon(context, false, false);
                if (folder.tmpBitmap!=null) {
                    applyAutomaticIcon();
                    folder.automaticIcon = true;
                }
            }

            protected void applyAutomaticIcon() {
                ((ImageView) dialogView.findViewById(R.id.imgNewFolderIcon)).setImageBitmap(folder.tmpBitmap);
                dialogView.findViewById(R.id.txtResetIcon).setVisibility(View.VISIBLE);
                updateIconTint(null);
            }
        });

        // automaticIcon is refreshed from the stored state before the picker opens. The receiver
        // travels in the intent so the picker can call onResult.
        dialogView.findViewById(R.id.imgNewFolderIcon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (folder != null) {
                    folder.automaticIcon = folder.isAutomaticIcon(context);
                }
                try {
                    Intent editIntent = new Intent(context, IconPickerActivity.class);
                    editIntent.putExtra(JinaResultReceiver.RECEIVER_TAG, receiver);
                    if (themeAttributes != null) {
                        if (keepThemeAttributes) {
                            editIntent.putExtra("THEME_ATTRS", themeAttributes);
                        } else {
                            editIntent.putExtra("THEME_ATTRS", new ThemeUtils.ThemeAttributes(
                                    themeAttributes.defaultBackgroundSolid,
                                    AppDbUtils.getContrastTextColor(themeAttributes.defaultBackgroundSolid),
                                    themeAttributes.defaultToolbarBackground
                            ));
                        }
                    } else {
                        editIntent.putExtra("THEME_ATTRS", new ThemeUtils.ThemeAttributes(
                                themeResId,
                                AppDbUtils.getContrastTextColor(themeResId),
                                themeBackgroundColor
                        ));
                    }

                    // The activity is started from the application context, which is not an
                    // Activity, so FLAG_ACTIVITY_NEW_TASK is required.
                    editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(editIntent);
                } catch (Exception ex) {
                    Log.e(TAG, "Error in onClick", ex);
                }
            }
        });
        // Resets only when there is a temporary or stored icon. Returning true consumes the long
        // press, so no click (and no picker) follows.
        dialogView.findViewById(R.id.imgNewFolderIcon).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (folder.tmpBitmap != null || folder.getFolderIconPath() != null) {
                    resetIcon(yi);
                }
                return true;
            }

        });

        // Failures while tinting the automatic-icon button are only logged, so the dialog still
        // opens.
        try {
            ((ImageView) dialogView.findViewById(R.id.imgAutomaticTagIcon)).setColorFilter(themeAttributes != null ? themeAttributes.colorAccent : AppDbUtils.getContrastTextColor(themeResId, true));
        } catch (Exception ex) {
            Log.e(TAG, "Error in showEditFolderDialog", ex);
        }

        ((EditText) dialogView.findViewById(R.id.dialog_new_tag)).setText(folder.getFolderLabel());
        Picasso.with(context).load("file:///" + folder.getFolderIconPath()).placeholder(R.drawable.icon_folder)
                .into((ImageView) dialogView.findViewById(R.id.imgNewFolderIcon));

        updateIconTint(yi[0]);

        if (folder.getFolderIconPath()!=null) {
            dialogView.findViewById(R.id.txtResetIcon).setVisibility(View.VISIBLE);
        }

        // Save order: label and color, then the icon file and flag, then the database write, then
        // the tag rename, then notifications. The icon must be saved before createFolder so the
        // stored record includes it.
        dialog = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Captured before the label is overwritten, so a rename can be detected
                        // below.
                        String oldFolderName = folder.getFolderLabel();
                        EditText editInp = (EditText) ((AlertDialog) dialog).findViewById(R.id.dialog_new_tag);
                        folder.setFolderLabel(editInp.getText().toString());
                        folder.setFolderColor(yi[0]);

                        // In both branches tmpBitmap is written to a file and only the automatic
                        // flag differs. Without a tmpBitmap the stored icon is left untouched.
                        if (folder.tmpBitmap != null && !folder.automaticIcon) {
                            folder.saveIconToFile(context, folder.tmpBitmap);
                            folder.setAutomaticIcon(context, false);
                        } else if (folder.tmpBitmap != null && folder.automaticIcon) {
                            folder.saveIconToFile(context, folder.tmpBitmap);
                            folder.setAutomaticIcon(context, true);
                        }
                        // Used for both new and existing folders. Code after this point works with
                        // the returned savedFolder.
                        Folders savedFolder = DatabaseHelper.createFolder(context, folder);
                        // Only an existing TAG folder whose label changed renames its PersonalTag
                        // as well, then flags the tags for refresh.
                        if (!isNewFolder && savedFolder.getTypeAsEnum() == Folders.FOLDER_TYPE.TAG && !AppUtils.equals(oldFolderName, folder.getFolderLabel())) {
                            PersonalTags pt = DatabaseHelper.getPersonalTag(context, savedFolder.getAuxKey());
                            pt.setTagName(savedFolder.getFolderLabel());
                            DatabaseHelper.updateTag(context, pt);

                            AppSettings.notifyShouldRefreshTags(context);
                        }

                        // The folders refresh flag is always raised. With no listener, a new
                        // folder is linked into the root folder; an edited folder gets nothing
                        // further.
                        AppSettings.notifyShouldRefreshFolders(context);
                        if (isNewFolder && listener != null) {
                            listener.onFolderCreated(savedFolder);
                        } else if (!isNewFolder && listener != null) {
                            listener.onFolderUpdated(savedFolder);
                        } else if (isNewFolder && listener == null) {
                            DatabaseHelper.createFolderItem(context, new FolderItems(Folders.getRoot(context), savedFolder));
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Cancel writes nothing; it only asks the listener to refresh.
                        if (listener != null) {
                            listener.refresh();
                        }
                    }
                })
                .setView(dialogView)
                .create();

        // ADJUST_PAN shifts the window so the focused name field stays visible above the soft
        // keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Text color for the three buttons below. It starts as gray and is replaced by the theme's
        // text color when a theme is known.
        int txtColor = Color.GRAY;
        if (themeAttributes != null) {
            AppDbUtils.findTextViews((ViewGroup) dialogView, themeAttributes.textColorPrimary);
            DialogUtils.showThemed(dialog, themeAttributes.colorAccent, true, false, true, true);
            DialogUtils.setDialogTextColor(dialog, themeAttributes.textColorPrimary);
            txtColor = themeAttributes.textColorPrimary;

        } else {
            if (themeResId!=null && themeBackgroundColor!=null) {
                DialogUtils.showThemed(dialog, themeBackgroundColor, true, false, true, true);
                AppDbUtils.setDialogButtonsColor(dialog, AppDbUtils.getContrastTextColor(themeResId, true));
                if (dialogView.getRootView().getBackground()!=null) {
                    // SRC mode paints the background drawable entirely with the themeResId value.
                    dialogView.getRootView().getBackground().setColorFilter(themeResId, PorterDuff.Mode.SRC);
                }
                txtColor = AppDbUtils.getContrastTextColor(themeResId, true);
            } else {
                dialog.show();
            }
        }
        // The button coloring is wrapped so any failure here is only logged.
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(txtColor); //Set the color of the positive button
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(txtColor); //Set the color of the neutral button
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(txtColor); //Set the color of the negative button
        } catch (Exception ex) {
            Log.e(TAG, "Error in showEditFolderDialog", ex);
        }

        // A new folder cannot be saved until its name has text; the TextWatcher re-enables Save.
        if (selFolder == null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        AppUtils.addSingleQuoteFilter((EditText) dialog.findViewById(R.id.dialog_new_tag));

        ((EditText) dialog.findViewById(R.id.dialog_new_tag)).addTextChangedListener(new TextWatcher() {
            // Enables Save only for non-empty text. Every change also tags the field "DIRTY",
            // which stops the color picker from renaming it. The pattern check only logs.
            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                if (newText.length() > 0 && !Pattern.matches("[^']*$", newText)) {
                    Log.v(TAG, String.format("FolderEditHelper.afterTextChanged: "));
                }
                if (newText.length() > 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
                dialogView.findViewById(R.id.dialog_new_tag).setTag("DIRTY");
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Focus and keyboard are deferred 100 ms so they run after the dialog has been shown in
        // this call.
        if (isNewFolder) {
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    dialog.findViewById(R.id.dialog_new_tag).requestFocus();

                    JustInstalledApplication.getInstance().showKeyboard();
                }
            }, 100);

        }

    }

    /**
     * File or temporary-bitmap icons are shown untinted. The default placeholder is multiplied by
     * the given color, or by the stored color when null. Example: with no icon and red given, the
     * folder placeholder appears red.
     */
    protected void updateIconTint(Integer color) {
        if (folder.getFolderIconPath()!=null || folder.tmpBitmap != null) {
            ((ImageView) dialogView.findViewById(R.id.imgNewFolderIcon)).setColorFilter(null);
        } else {
            ((ImageView) dialogView.findViewById(R.id.imgNewFolderIcon)).setColorFilter(color!=null ? color : folder.getFolderColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Handles only request 301 with RESULT_OK. The bitmap arrives under the "icon" key.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Bundle resultData) {
        if (requestCode == 301 && resultCode == Activity.RESULT_OK) {
            Bitmap bmp = resultData.getParcelable("icon");
            setTemporaryIcon(bmp);
        }
    }

    /**
     * Called from the Save handler with the saved folder; refresh, inherited from Refreshable, is
     * called on Cancel.
     */
    public interface FolderEditListener extends Refreshable {
        void onFolderUpdated(Folders folders);
        void onFolderCreated(Folders folders);
    }

    /**
     * Leaves themeAttributes null, so the icon picker intent and the dialog styling use themeResId
     * and backgroundColor instead.
     */
    public FolderEditHelper(Context ctx, Integer themeResId, Integer backgroundColor, FolderEditListener foldersAdapter) {
        context = ctx;
        listener = foldersAdapter;
        this.themeResId = themeResId;
        this.themeBackgroundColor = backgroundColor;
    }
}
