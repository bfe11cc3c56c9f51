/*
 * Builds and runs the dialog that creates a personal tag or edits an existing one: its name,
 * color, optional icon and optional link to an automatic category. showEditTagDialog sets up the
 * shared tag, dialogView and resultReceiver. The other helpers read and write those fields, so
 * they only work after that call. A picked icon comes back from IconPickerActivity through
 * onResult into onIconPicked. Color choices go through a ColorPickerDialog into a one-element
 * array that the Save handler reads. Save writes the tag through DatabaseHelper, creates or
 * relabels its live folder, and notifies the TagListener.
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.IconPickerActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ColorUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.squareup.picasso.Picasso;
import logging.LogTags;
import navigation.BackHandler;
import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.sql.SQLException;
import java.util.regex.Pattern;

public class EditTagDialog implements JinaResultReceiver.ResultListener, BackHandler {

    /**
     * Working tag for the open dialog, set by showEditTagDialog: a new PersonalTags, or the one
     * reloaded from the database by the caller's id.
     */
    private PersonalTags tag;
    /**
     * Chooses which link views and checkbox are shown, and which folder step runs on Save.
     */
    protected boolean isNewTag = false;
    protected Context context;
    protected TagListener listener;
    /**
     * Picker for automatic categories; it gets this dialog as its listener, so a choice returns
     * through onTagSelected.
     */
    private TagChooserHelper autoTagPicker;
    protected ThemeUtils.ThemeAttributes themeAttrs;
    /**
     * Inflated dialog layout; null until showEditTagDialog runs, and most methods here dereference
     * it.
     */
    protected View dialogView;
    protected JinaResultReceiver resultReceiver;

    public EditTagDialog(Context context, ThemeUtils.ThemeAttributes themeAttrs, TagListener listener) {
        this.context = context;
        this.listener = listener;
        this.themeAttrs = themeAttrs;
    }

    /**
     * Opens the category picker with the tag being edited and the list from
     * DatabaseHelper.getAutomaticTags.
     */
    private void showAutomaticTags(final PersonalTags tag) {
        autoTagPicker = new TagChooserHelper(context, ThemeUtils.ThemeAttributes.fromThemeUtils(), this, tag);
        autoTagPicker.createDialog(DatabaseHelper.getAutomaticTags(context));
    }

    /**
     * Only OK clears the automatic flag; the change stays on the in-memory tag until Save writes
     * it.
     */
    private void confirmUnlinkTag(final PersonalTags tag) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.generic_confirm)
                .setMessage(R.string.confirm_unlink_tag_msg)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                tag.setAutomatic(false);
                                updateLinkedCategoryViews(tag);
                            }
                        })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    /**
     * Left empty: this dialog has nothing to reload on this callback.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void onTagSelected(PersonalTags tag, Object selecteeed) {
        PersonalTags selecteed = (PersonalTags) selecteeed;
        selecteed.setOriginalName(tag.getOriginalName());
        selecteed.setAutomatic(true);
        DatabaseHelper.updateTag(context, selecteed);
        updateLinkedCategoryViews(selecteed);
    }

    /**
     * colors is the one-element array also read by the Save handler, so a picked color reaches
     * Save through it. When no color is set (0) the picker opens on black.
     */
    protected void showColorPicker(final int[] colors, final AppCompatImageView colorImgView) {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, colors[0] != 0 ? colors[0] : Color.BLACK);
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                colors[0] = color;
                colorImgView.setColorFilter(color);
                updateIconTint(color);

                // The name is auto-filled from the color only while it is empty or its view tag is
                // null, which means no name has been typed. The TextWatcher marks the field DIRTY
                // during setText, so the tag must be cleared afterwards, or the next color change
                // would stop updating the name.
                if (AppUtils.isNullOrEmpty( ((EditText)dialogView.findViewById(R.id.dialog_new_tag)).getText().toString() ) ||
                        dialogView.findViewById(R.id.dialog_new_tag).getTag() == null) {
                    ((EditText)dialogView.findViewById(R.id.dialog_new_tag)).setText(
                            new ColorUtils().nameOfColor(color));
                    ((EditText)dialogView.findViewById(R.id.dialog_new_tag)).selectAll();
                    dialogView.findViewById(R.id.dialog_new_tag).setTag(null);
                }
                Log.d(LogTags.TAG, String.format("AppsListTagsFragment.onColorChanged: "));
            }
        });
        // Alpha slider and hex entry are enabled, so the chosen color may carry transparency.
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(true);
        colorPickerDialog.show();
    }

    /**
     * A null or non-automatic tag hides all four link views, including the link button. An
     * automatic tag shows the label, its original name and the unlink button.
     */
    protected void updateLinkedCategoryViews(PersonalTags tag) {
        if (tag == null || !tag.isAutomatic()) {
            dialogView.findViewById(R.id.txtLinkedCategoryLbl).setVisibility(View.GONE);
            dialogView.findViewById(R.id.txtLinkedCategory).setVisibility(View.GONE);
            dialogView.findViewById(R.id.imgUnlinkCategory).setVisibility(View.GONE);
            dialogView.findViewById(R.id.imgLinkCategory).setVisibility(View.GONE);
        } else {
            if (tag.isAutomatic()) {
                ((TextView) dialogView.findViewById(R.id.txtLinkedCategoryLbl)).setText(R.string.linked_category);
                dialogView.findViewById(R.id.txtLinkedCategory).setVisibility(View.VISIBLE);
                ((TextView) dialogView.findViewById(R.id.txtLinkedCategory)).setText(tag.getOriginalName());
                dialogView.findViewById(R.id.imgUnlinkCategory).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.imgLinkCategory).setVisibility(View.GONE);
            } else {
                ((TextView) dialogView.findViewById(R.id.txtLinkedCategoryLbl)).setText("No linked category, press to link");
                dialogView.findViewById(R.id.txtLinkedCategory).setVisibility(View.GONE);
                dialogView.findViewById(R.id.imgUnlinkCategory).setVisibility(View.GONE);
                dialogView.findViewById(R.id.imgLinkCategory).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears both the stored icon and any unsaved picked bitmap. It then reloads the preview,
     * which now falls back to the placeholder. It restores the swatch, using light gray when the
     * tag has no color, and re-tints with the color currently chosen.
     */
    protected void resetIcon(int[] colors) {
        tag.setTagIcon(null);
        tag.setTagIconPath(null);
        // Recycled before the reference is dropped; this bitmap can no longer be drawn anywhere
        // after this.
        if ( tag.tmpBitmap != null) tag.tmpBitmap.recycle();
        tag.tmpBitmap = null;
        dialogView.findViewById(R.id.txtResetIcon).setVisibility(View.GONE);
        loadIconPreview();
        ( (AppCompatImageView) dialogView.findViewById(R.id.imgNewTagColor)).setColorFilter( (tag.getTagColor() == 0) ? Color.LTGRAY : tag.getTagColor());
        updateIconTint(colors[0]);
    }

    /**
     * Stores the picked bitmap on the tag for Save to write, and shows it untinted. A null bitmap
     * hides the reset option, and the tint then falls back to the tag's saved color.
     */
    public void onIconPicked(Bitmap tmpBitmap) {
        if (tmpBitmap != null) {
            dialogView.findViewById(R.id.txtResetIcon).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.txtResetIcon).setVisibility(View.GONE);
        }
        tag.tmpBitmap = tmpBitmap;

        if (dialogView != null) {
            ((ImageView) dialogView.findViewById(R.id.imgNewTagIcon)).setImageBitmap(tag.tmpBitmap);
            ((ImageView) dialogView.findViewById(R.id.imgNewTagIcon)).setColorFilter(null);
        }
        if (tmpBitmap == null) updateIconTint(null);
    }

    /**
     * Loads the stored icon file into the preview, showing the tag drawable as placeholder while
     * it loads.
     */
    protected void loadIconPreview() {
        Picasso.with(context)
                .load("file:///" + tag.getTagIconPath())
                .placeholder(R.drawable.tag)
                .into(((ImageView) dialogView.findViewById(R.id.imgNewTagIcon)));
    }

    /**
     * Always passes true, which later reaches onTagAdded as its second argument.
     */
    public void show(PersonalTags tag) {
        showEditTagDialog(tag, true);
    }

    /**
     * Sets up the dialog in a fixed order. It loads or creates the tag, inflates the view, wires
     * the click handlers, then shows the dialog. Only after that does it color the buttons and
     * attach the name watcher, because those look up the dialog's own buttons and views.
     */
    public void showEditTagDialog(PersonalTags tagToEdit, boolean refreshOnChange) {
        // A one-element array lets the final, captured reference be updated by the color picker
        // and read by Save.
        final int[] colors = new int[1];
        // Request code 301 must match the check in onResult, or picked icons are ignored.
        resultReceiver = new JinaResultReceiver(301, new Handler());
        resultReceiver.setListener(this);

        if (tagToEdit == null) {
            tag = new PersonalTags();
            isNewTag = true;
        } else {
            tag = DatabaseHelper.getPersonalTag(context, tagToEdit.getId());
            isNewTag = false;
        }
        // An uncolored tag starts as light gray: getTagColor 0 gives colors[0] = Color.LTGRAY,
        // which Save would then store.
        colors[0] = tag.getTagColor() != 0 ? tag.getTagColor() : Color.LTGRAY;

        dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_edit_tag, null);

        // A new tag starts with no link, so the link views are hidden; the live-folder checkbox is
        // offered only for new tags.
        if (isNewTag) {
            updateLinkedCategoryViews(null);
            dialogView.findViewById(R.id.chkConvertToLiveFolder).setVisibility(View.VISIBLE);
        } else {
            updateLinkedCategoryViews(tag);
            dialogView.findViewById(R.id.chkConvertToLiveFolder).setVisibility(View.GONE);
        }

        // The tag is marked automatic before the picker opens, in memory only until Save.
        dialogView.findViewById(R.id.imgLinkCategory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tag.setAutomatic(true);
                showAutomaticTags(tag);
            }
        });
        dialogView.findViewById(R.id.imgUnlinkCategory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUnlinkTag(tag);
            }
        });
        // With a stored icon file, the color swatch gets a fixed filter instead of the tag color.
        if (tag.getTagIconPath()!=null) {
            ((AppCompatImageView) dialogView.findViewById(R.id.imgNewTagColor)).setColorFilter(Color.parseColor("#44666666"));
        } else {
            ((AppCompatImageView) dialogView.findViewById(R.id.imgNewTagColor)).setColorFilter(colors[0]);
        }
        dialogView.findViewById(R.id.imgNewTagColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(colors, (AppCompatImageView) v);
            }
        });

        // Started from the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed. The result returns through the receiver placed in the
        // extras.
        dialogView.findViewById(R.id.imgNewTagIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(context, IconPickerActivity.class);
                    intent.putExtra(JinaResultReceiver.RECEIVER_TAG, resultReceiver);
                    intent.putExtra("THEME_ATTRS", themeAttrs);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onClickIcon", e);
                }
            }
        });

        // Resets only when there is an icon to drop; returning false otherwise leaves the long
        // press unconsumed.
        dialogView.findViewById(R.id.imgNewTagIcon).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (tag.tmpBitmap != null || tag.getTagIconPath() != null) {
                    resetIcon(colors);
                    return true;
                }
                return false;
            }
        });


        ((EditText)(dialogView.findViewById(R.id.dialog_new_tag))).setText(tag.getTagName());
        // An existing name is marked DIRTY so a later color pick will not overwrite it.
        if (tag.getTagName() != null) {
            dialogView.findViewById(R.id.dialog_new_tag).setTag("DIRTY");
            ((EditText) dialogView.findViewById(R.id.dialog_new_tag)).selectAll();
        }
        Picasso.with(context)
                .load("file:///" + tag.getTagIconPath())
                .placeholder(R.drawable.tag)
                .into(((ImageView) dialogView.findViewById(R.id.imgNewTagIcon)));

        updateIconTint(colors[0]);

        // In color-only mode the icon section is hidden and the prompt text changes.
        if (PrefsManager.tagsOnlyByColor) {
            dialogView.findViewById(R.id.layTagIcon).setVisibility(View.GONE);
            ((TextView) dialogView.findViewById(R.id.txtChooseColor)).setText(R.string.choose_tag_color);
        }

        // Final copy so the Save handler can pass refreshOnChange to onTagAdded.
        final boolean showAppDrawerTags = refreshOnChange;
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setPositiveButton(R.string.save,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EditText edtNewTag = (EditText) ((AlertDialog) dialog).findViewById(R.id.dialog_new_tag);
                            // Duplicate names are checked only for new tags. Returning here saves
                            // nothing, but the dialog still closes, since AlertDialog buttons
                            // dismiss after their click.
                            if (tagToEdit == null && DatabaseHelper.findPersonalTag(context, edtNewTag.getText().toString()) != null) {
                                Toast.makeText(context, R.string.category_already_exists, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                // Kept to detect a rename, which must relabel the tag's live
                                // folder.
                                String oldName = tag.getTagName();
                                tag.setTagName(edtNewTag.getText().toString());
                                tag.setTagColor(colors[0]);
                                if (tagToEdit == null) {
                                    tag.setAutomatic(false);
                                }
                                // A picked, unsaved bitmap is written to a file before the tag row
                                // is saved.
                                if (tag.tmpBitmap != null) {
                                    tag.saveIconToFile(context, tag.tmpBitmap);
                                }
                                // The same call saves both new and existing tags; the returned tag
                                // is used from here on.
                                PersonalTags savedTag = DatabaseHelper.createPersonalTag(context, tag, true);
                                AppSettings.notifyShouldRefreshTags(context);
                                // Folder steps sit in their own try, so a failure there is logged
                                // and the listener is still notified.
                                try {
                                    // A new tag with the checkbox ticked becomes a live folder. An
                                    // existing tag whose name changed gets its matching TAG folder
                                    // relabeled, if one exists.
                                    if (isNewTag && dialogView.findViewById(R.id.chkConvertToLiveFolder) != null && ((AppCompatCheckBox) dialogView.findViewById(R.id.chkConvertToLiveFolder)).isChecked()) {
                                        DatabaseHelper.convertTagToLiveFolder(context, savedTag, null);
                                        AppSettings.notifyShouldRefreshFolders(context);
                                    } else if (!isNewTag && !AppUtils.equals(savedTag.getTagName(), oldName)) {
                                        Folders tagFolder = DatabaseHelper.findLiveFolder(context, Folders.FOLDER_TYPE.TAG, savedTag.getId());
                                        if (tagFolder != null) {
                                            tagFolder.setFolderLabel(savedTag.getTagName());
                                            DatabaseHelper.updateFolder(context, tagFolder);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(LogTags.TAG, "Error in onClick", e);
                                }
                                // onTagAdded fires only for a new tag; every other save reports
                                // onTagChanged.
                                if (tagToEdit == null && listener != null) {
                                    listener.onTagAdded(savedTag, showAppDrawerTags);
                                } else {
                                    if (listener != null) listener.onTagChanged(savedTag);
                                }
                            } catch (SQLException e) {
                                // A failed save skips the listener entirely.
                                Log.e(LogTags.TAG, "Error in save new category", e);
                            }
                        }
                    })
            .setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel still asks the listener to refresh, since onTagSelected may
                        // already have written to the database.
                        if (listener != null) listener.refresh();
                    }
            })
            .setView(dialogView)
            .create();
        // Pan mode keeps the focused name field visible above the soft keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        DialogUtils.showThemed(dialog, themeAttrs.colorAccent, true, false, true, true);

        // Button lookups run after show; any failure while coloring them is logged and the dialog
        // stays usable.
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(themeAttrs.textColorPrimary);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(themeAttrs.textColorPrimary);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(themeAttrs.textColorPrimary);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showEditTagDialog", e);
        }

        // A new tag cannot be saved until a name is typed; the button exists only after show, so
        // this must follow it.
        if (tagToEdit == null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // Besides the filter, the watcher drops the last character whenever the text contains an
        // apostrophe. Typing Bob' removes the apostrophe again and shows a toast.
        AppUtils.addSingleQuoteFilter((EditText) dialog.findViewById(R.id.dialog_new_tag));
        ((EditText)dialog.findViewById(R.id.dialog_new_tag)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int len = text.length();
                if (len > 0) {
                    if (!Pattern.matches("[^']*$", text)) {
                        s.delete(len-1, len);
                        Toast.makeText(context,
                                context.getString(R.string.character_not_allowed),Toast.LENGTH_SHORT).show();
                    }
                }
                // Save is enabled exactly when the field has text.
                if (text.length() > 0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
                // Any edit marks the name as user-typed, which stops color picks from renaming it.
                dialogView.findViewById(R.id.dialog_new_tag).setTag("DIRTY");
            }
        });
        // Delayed by 100 ms so it runs after the dialog is shown. A new tag gets focus and the
        // keyboard, or in color-only mode opens the color picker at once.
        if (isNewTag && !PrefsManager.tagsOnlyByColor) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dialog.findViewById(R.id.dialog_new_tag).requestFocus();
                    JustInstalledApplication.getInstance().showKeyboard();
                }
            }, 100);
        } else if (isNewTag && PrefsManager.tagsOnlyByColor) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dialogView.findViewById(R.id.imgNewTagColor).performClick();
                }
            }, 100);

        }
    }

    /**
     * Tints the default icon with MULTIPLY only when there is no stored icon file and some color
     * exists; an argument wins over the saved color. With no file, a null argument and saved color
     * 0, the filter is cleared.
     */
    protected void updateIconTint(Integer color) {
        if (tag.getTagIconPath()==null && (color != null || tag.getTagColor() != 0)) {
            ((ImageView) dialogView.findViewById(R.id.imgNewTagIcon))
                    .setColorFilter(color!=null?color:tag.getTagColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            ((ImageView) dialogView.findViewById(R.id.imgNewTagIcon)).setColorFilter(null);
        }
    }

    /**
     * Only a successful result for request 301 is used; the bitmap is read from the icon key.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Bundle resultData) {
        if (requestCode == 301 && resultCode == Activity.RESULT_OK) {
            if ( resultData != null ) {
                Bitmap bmp = resultData.getParcelable("icon");
                onIconPicked(bmp);
            }
        }
    }

    /**
     * Extends Refreshable, whose refresh is called on cancel; the second onTagAdded argument
     * receives refreshOnChange.
     */
    public interface TagListener extends Refreshable {
        public void onTagAdded(PersonalTags newTag, boolean polish);
        public void onTagChanged(PersonalTags savedTag);
    }
}
