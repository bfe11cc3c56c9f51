/*
 * Shows a dialog where the user names a shortcut and picks its icon, then hands the resulting
 * launch intent to a ConversionListener. buildDialog loads the tag record, inflates the view, and
 * wires up the name field, the overlay check box and the icon picker. All three write into the
 * shared currentTags record and the raw icon field. applyIcon rebuilds the preview from the raw
 * icon whenever the icon or the overlay choice changes. onResult feeds it the bitmap that the icon
 * picker returns through the result receiver, and the OK handler reads the final name and bitmap
 * from currentTags.
 */
package app.folders;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.IconPickerActivity;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import logging.LogTags;

import java.util.regex.Pattern;

public class CreateShortcutDialog implements JinaResultReceiver.ResultListener {
    protected Context context;
    protected int dialogColor;
    protected PersonalTags currentTags;
    /**
     * The icon as chosen, before any overlay; it is kept so that toggling the overlay redraws from
     * it instead of merging a second indicator onto an already merged bitmap.
     */
    protected Bitmap icon;
    protected View dialogView;
    protected JinaResultReceiver resultReceiver;
    /**
     * Starts from the preference and then follows the check box; it decides whether applyIcon
     * merges the indicator onto the icon.
     */
    private boolean overlayEnabled;
    private int shortcutType;
    /**
     * Picks the indicator drawable, the dialog title and whether OK builds an intent at all; only
     * the four-argument constructor sets it.
     */
    private boolean legacyShortcut = false;
    /**
     * Only changes which confirmation toast OK shows; the intent is built the same way either way.
     */
    public boolean alreadyExists = false;

    public CreateShortcutDialog(Context context, int shortcutType, int dialogColor) {
        this.context = context;
        this.shortcutType = shortcutType;
        this.dialogColor = dialogColor;
        this.overlayEnabled = PrefsManager.folderShortcutsArrow;
    }

    public CreateShortcutDialog(Context context, int shortcutType, int dialogColor, boolean legacyShortcut) {
        this.context = context;
        this.shortcutType = shortcutType;
        this.dialogColor = dialogColor;
        this.legacyShortcut = legacyShortcut;
        this.overlayEnabled = PrefsManager.folderShortcutsArrow;
    }

    /**
     * Precondition: currentTags and dialogView must already be set, so this is usable only once
     * buildDialog has assigned both. A null bitmap leaves the previous preview untouched. With the
     * overlay on, the indicator drawable is decoded on each call and merged onto the raw bitmap.
     * The merged result, not the raw bitmap, goes into currentTags.tmpBitmap, which is what the
     * shortcut intent receives.
     */
    public void applyIcon(Bitmap bitmap) {
        if (bitmap == null) return;

        icon = bitmap;
        if (overlayEnabled) {
            Bitmap tagIcon = BitmapFactory.decodeResource(context.getResources(),
                    legacyShortcut ?
                            R.drawable.icon_sidebar_base_shortcut :
                            R.drawable.shortcut_indicator_folders);
            currentTags.tmpBitmap = AppDbUtils.mergeBitmaps(bitmap, tagIcon);
        } else {
            currentTags.tmpBitmap = bitmap;
        }
        ((ImageView)dialogView.findViewById(R.id.dialog_img_shortcut_icon)).setImageBitmap(currentTags.tmpBitmap);
    }

    /**
     * Always passes legacy as true; the legacyShortcut field still decides the title and the OK
     * guard.
     */
    public AlertDialog createDialog(PersonalTags tags, ShortcutUtils.FolderType folderType, ConversionListener listener) {
       return buildDialog(tags, folderType, true, listener);
    }

    /**
     * tags must not be null, because the icon step and the name field both read it. The name
     * watcher is attached only after the dialog has been handed to DialogUtils.showThemed, and the
     * same dialog is then returned.
     */
    public AlertDialog buildDialog(final PersonalTags tags, ShortcutUtils.FolderType folderType, final boolean legacy, ConversionListener listener) {
        // The receiver travels inside the picker intent, and its request code 301 is the only one
        // onResult accepts.
        resultReceiver = new JinaResultReceiver(301, new Handler());
        resultReceiver.setListener(this);

        // A saved tag (non-null, non-zero id) is reloaded from the database, so later name and
        // icon changes go to the loaded record rather than the caller's object; an unsaved tag is
        // edited in place.
        if (tags != null && tags.getId() != null && tags.getId() != 0) {
            currentTags = DatabaseHelper.getPersonalTag(context, tags.getId());
        } else {
            currentTags = tags;
        }
        LayoutInflater li = LayoutInflater.from(context);
        // Must be inflated before applyIcon, which writes the preview into this view.
        dialogView = li.inflate(R.layout.dialog_create_shortcut, null);
        if (tags != null && tags.getId() != null && tags.getId() != 0) {
            // Saved tags take their icon from the stored file path; if the decode returns null,
            // applyIcon does nothing and the fallback below is shown.
            applyIcon(BitmapFactory.decodeFile(tags.getTagIconPath()));
        } else {
            applyIcon(tags.tmpBitmap);
        }
        // With no bitmap, the generic tag drawable is shown instead, tinted with the tag color.
        if (currentTags.tmpBitmap != null) {
            ((ImageView)dialogView.findViewById(R.id.dialog_img_shortcut_icon)).setImageBitmap(currentTags.tmpBitmap);
        } else {
            ((ImageView)dialogView.findViewById(R.id.dialog_img_shortcut_icon)).setImageResource(R.drawable.tag);
            ((ImageView)dialogView.findViewById(R.id.dialog_img_shortcut_icon)).setColorFilter(currentTags.getTagColor(), PorterDuff.Mode.SRC_ATOP);
        }
        ((EditText)dialogView.findViewById(R.id.dialog_shortcut_name)).setText(tags.getTagName());
        ((EditText)dialogView.findViewById(R.id.dialog_shortcut_name)).selectAll();
        ((AppCompatCheckBox)dialogView.findViewById(R.id.dialog_chk_overlay)).setChecked(this.overlayEnabled);
        ((AppCompatCheckBox)dialogView.findViewById(R.id.dialog_chk_overlay)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Redraws from the raw icon so the indicator is added or removed rather than
                // merged twice.
                overlayEnabled = isChecked;
                applyIcon(icon);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context, ThemeUtils.dialogThemeRes)
                .setTitle(legacyShortcut ? R.string.new_shortcut : R.string.tag_shortcut)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (!legacyShortcut) {
                                Toast.makeText(context, "Unable to create legacy shortcut", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                return;
                            }

                            // The id comes from the caller's tags, while name, bitmap and color
                            // come from currentTags, which the name watcher and applyIcon keep up
                            // to date. A folder type other than TAG opens that live folder.
                            Intent i = folderType != null && folderType != ShortcutUtils.FolderType.TAG
                                    ? ShortcutUtils.withNewTaskFlag(context, ShortcutUtils.filterFolderIntent(context, folderType, tags.getId(), currentTags.getTagName()),
                                            currentTags.getTagName(), currentTags.tmpBitmap, legacy)
                                    : ShortcutUtils.tagShortcutIntent(context, tags.getId(), currentTags.getTagName(), currentTags.tmpBitmap,
                                    currentTags.getTagColor(), overlayEnabled, legacy);

                            if (alreadyExists)
                                Toast.makeText(context, context.getString(R.string.action_done), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, context.getString(R.string.shortcut_created_or_replaced), Toast.LENGTH_SHORT).show();
                            i.putExtra("NO_EDIT", true);
                            if (listener != null)
                                listener.onShortcutResult(i, tags.getId());

                            dialog.dismiss();
                        } catch (Exception e) {
                            // Any exception while building the intent is shown as a toast and
                            // logged, and the listener is not called.
                            Toast.makeText(context, context.getString(R.string.scraping_error_title), Toast.LENGTH_SHORT).show();
                            Log.e(LogTags.TAG, "Error in onClick", e);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancelled();
                            listener.onCancelled();
                        }
                    }
                })
                .setView(dialogView).create();

        dialogView.findViewById(R.id.dialog_img_shortcut_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is started from the application context, which is not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is required. Its result comes back through resultReceiver
                // into onResult.
                Intent intent = new Intent(context, IconPickerActivity.class);
                intent.putExtra(JinaResultReceiver.RECEIVER_TAG, resultReceiver);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
            }
        });

        // Pans the window instead of resizing it when the keyboard opens over the name field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        DialogUtils.showThemed(dialog, dialogColor, false, false, true, false);
        AppUtils.addSingleQuoteFilter((EditText)dialog.findViewById(R.id.dialog_shortcut_name));
        ((EditText)dialog.findViewById(R.id.dialog_shortcut_name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pattern.matches needs the whole text to match, so any apostrophe fails it and
                // the last character is removed; for example, typing ab' leaves ab. That delete
                // fires this watcher again, so the name stored in currentTags is the text after
                // the removal.
                String newVal = s.toString();
                int len = s.length();
                if (len > 0) {
                    if (!Pattern.matches("[^']*$", newVal)) {
                        s.delete(len - 1, len);
                        Toast.makeText(context, context.getString(R.string.character_not_allowed), Toast.LENGTH_SHORT).show();
                    }
                }
                currentTags.setTagName(s.toString());
            }
        });
        return dialog;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Bundle data) {
        // Only results with request code 301 and RESULT_OK are used. The bitmap is read from the
        // icon extra and goes through applyIcon, so the overlay setting applies to it as well.
        if ((requestCode == 301) && (resultCode == Activity.RESULT_OK)) {
            Bitmap bitmap = data.getParcelable("icon");
            applyIcon(bitmap);
        }
    }
}
