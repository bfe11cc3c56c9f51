/*
 * Builds and shows a themed dialog in which the user picks a tag from a searchable list,
 * optionally creating a new one. A create entry point builds the tag list with
 * buildTagListExcluding, createDialog inflates the layout and wires the adapter, search filter and
 * new-tag button, and configureDialog wraps that view in an AlertDialog and shows it. A list
 * click, or a tag reported back through onTagAdded, is passed to callback.onTagSelected together
 * with extra, and the dialog is then dismissed. setTitleAndHint and setShowNewTag only take effect
 * if called before a create method, because createDialog and configureDialog read those fields.
 */
package app.folders;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.adapters.TagGridAdapter;
import navigation.BackHandler;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.DialogUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;

import logging.LogTags;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the views of the last dialog created, so the click handlers act on whichever dialog was
 * built most recently.
 */
public class TagChooserHelper implements AdapterView.OnItemClickListener, EditTagDialog.TagListener {
    /**
     * Read only in createDialog; it decides whether the new-tag icon is visible and clickable.
     */
    private boolean showNewTag = true;
    protected BackHandler callback;
    protected Context context;
    protected View dialogView;
    protected AlertDialog dialog;
    protected ThemeUtils.ThemeAttributes theme;
    protected TagGridAdapter adapter;
    protected ListView tagList;
    /**
     * Set only when the new-tag icon is clicked, so setIconBitmap can forward a picked icon to
     * that open dialog.
     */
    protected EditTagDialog newTagDialog = null;

    private String title;
    private String hint;
    private EditText searchField;
    /**
     * Opaque value handed back unchanged with every selected tag, letting the caller tell apart
     * what the choice was for.
     */
    private Object extra;

    /**
     * Title and hint default to the string resources and can be replaced with setTitleAndHint
     * before a dialog is created.
     */
    public TagChooserHelper(Context context, ThemeUtils.ThemeAttributes theme, BackHandler callback, Object extra) {
        this.context = context;
        this.callback = callback;
        this.extra = extra;
        title = context.getResources().getString(R.string.choose_tag);
        hint = context.getResources().getString(R.string.tag_name);
        showNewTag = true;
        this.theme = theme;
    }

    /**
     * Needs dialogView to be inflated first, which createDialog does; Cancel only asks the
     * callback to refresh and selects nothing.
     */
    private AlertDialog configureDialog() {
        dialog = new AlertDialog.Builder(context)
                .setCustomTitle(AppUtils.createDialogTitleView(context, title, theme.textColorPrimary))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (callback != null) {
                            callback.refresh();
                        }
                    }
                })
                .setView(dialogView)
                .create();
        // Resizes the window when the keyboard opens for the search field, so the list shrinks
        // instead of being covered.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A non-activity context has no activity window to attach to, so the dialog is given an
        // overlay window type: TYPE_APPLICATION_OVERLAY from Android O on, TYPE_SYSTEM_ALERT
        // before.
        if (!AppSettings.isActivityContext(context)) {
            Log.v(LogTags.TAG, String.format("TagChooserHelper.showDialog: NOT ACTIVITY"));
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        // The dialog is displayed here, before the button and background styling below are
        // applied.
        DialogUtils.showThemed(dialog, theme.colorAccent, true,false,true,true);

        Button btnCancel = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnCancel.setTextColor(theme.textColorPrimary);

        // A styling failure is only logged, so the dialog is still returned and usable.
        try {
            // dialog background uses the theme's solid background without alpha
            ColorDrawable divcolor = null;
            if (theme != null)
                divcolor = new ColorDrawable(AppDbUtils.stripAlpha(theme.defaultBackgroundSolid));
            if (divcolor != null) {
                dialog.getWindow().setBackgroundDrawable(divcolor);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in show", e);
        }
        return dialog;
    }

    /**
     * No-op; nothing in this helper needs reloading.
     */
    @Override
    public void refresh() {
    }

    public void setShowNewTag(boolean st) {
        showNewTag = st;
    }

    /**
     * If no new-tag dialog has been opened, the bitmap is dropped.
     */
    public void setIconBitmap(Bitmap iconBitmap) {
        if (newTagDialog != null) {
            newTagDialog.onIconPicked(iconBitmap);
        }
    }

    public void setTitleAndHint(String title, String hint) {
        this.title = title;
        this.hint = hint;
    }

    public AlertDialog createDefaultDialog() {
        return createDialog(buildTagList(context, null));
    }

    /**
     * The type code is turned into a FolderType, and that live folder is left out of the list.
     */
    public AlertDialog createDialogForType(int type) {
        return createDialogForFolderType(ShortcutUtils.FolderType.fromCode(type));
    }

    public AlertDialog createDialogForTypeWithTags(int type, List tags) {
        return createDialogWithTags(ShortcutUtils.FolderType.fromCode(type), tags);
    }

    public AlertDialog createDialogForFolderType(ShortcutUtils.FolderType folderType) {
        return createDialog(buildTagList(context, folderType));
    }

    /**
     * The tags already present as live folders in the given list are removed from the database
     * tags shown.
     */
    public AlertDialog createDialogWithTags(ShortcutUtils.FolderType folderType, List tags) {
        return createDialog(buildTagListExcluding(context, folderType, tags));
    }

    /**
     * Re-inflates the layout on each call, replacing dialogView, tagList, searchField and adapter.
     */
    public AlertDialog createDialog(final List personalTags) {
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_choose_tag, null);

        tagList = (ListView) dialogView.findViewById(R.id.lstChooseTag);
        searchField = (EditText) dialogView.findViewById(R.id.txtTagToSearch);
        searchField.setHint(hint);
        searchField.setTextColor(theme.textColorPrimary);
        searchField.setHintTextColor(theme.textColorPrimary);
        // Tints the field's background, such as its underline, with the text colour so it matches
        // the theme.
        searchField.getBackground().setColorFilter(theme.textColorPrimary, PorterDuff.Mode.SRC_IN);

        adapter = new TagGridAdapter(context, R.layout.row_tag_simple_list, personalTags, theme);
        tagList.setAdapter(adapter);

        tagList.setOnItemClickListener(this);
        if (showNewTag) {
            dialogView.findViewById(R.id.imgNewTag).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.imgNewTag).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JustInstalledApplication.getInstance().trackPageView("/TagChooser.NewTag");
                    // This helper is the listener, so a created tag arrives through onTagAdded and
                    // is treated as the selection.
                    newTagDialog = new EditTagDialog(context, theme, TagChooserHelper.this);
                    newTagDialog.show(null);
                }
            });
        } else {
            dialogView.findViewById(R.id.imgNewTag).setVisibility(View.GONE);
        }

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change refilters the adapter with the current text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return configureDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is read from the clicked list's own adapter at the clicked position, so it is
        // the row that was shown when the list was filtered.
        PersonalTags tag = (PersonalTags) ((TagGridAdapter) parent.getAdapter()).getItem(position);
        callback.onTagSelected(tag, extra);
        dialog.dismiss();
    }

    @Override
    public void onTagAdded(PersonalTags tag, boolean forMove) {
        // A newly created tag counts as chosen immediately, whatever forMove says.
        callback.onTagSelected(tag, extra);
        dialog.dismiss();
    }

    @Override
    public void onTagChanged(PersonalTags tag) {

    }

    /**
     * Without an exclusion list, every database tag is kept.
     */
    public static List buildTagList(Context context, ShortcutUtils.FolderType excludeLiveFolder) {
        return buildTagListExcluding(context, excludeLiveFolder, null);
    }

    /**
     * Returns live tags in the fixed order ALL, ALL_APPS, ALL_GAMES, UNTAGGED, FAVOURITES,
     * MOST_USED, LAST_USED, LAST_USED_GAMES, then WORK, followed by database tags. At most the one
     * live type equal to excludeLiveFolder is skipped, and null skips none. For example,
     * FAVOURITES with manageWorkProfile off gives 7 live tags.
     */
    public static List buildTagListExcluding(Context context, ShortcutUtils.FolderType excludeLiveFolder, List excludeList) {
        List<PersonalTags> liveFolderTagList = new ArrayList<>();
        if (excludeLiveFolder != ShortcutUtils.FolderType.ALL) {liveFolderTagList.add(PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.ALL));}
        if (excludeLiveFolder != ShortcutUtils.FolderType.ALL_APPS) {liveFolderTagList.add(PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.ALL_APPS));}
        if (excludeLiveFolder != ShortcutUtils.FolderType.ALL_GAMES) {liveFolderTagList.add(PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.ALL_GAMES));}
        if (excludeLiveFolder != ShortcutUtils.FolderType.UNTAGGED) {liveFolderTagList.add(PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.UNTAGGED));}
        if (excludeLiveFolder != ShortcutUtils.FolderType.FAVOURITES) {liveFolderTagList.add(PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.FAVOURITES));}
        if (excludeLiveFolder != ShortcutUtils.FolderType.MOST_USED) {liveFolderTagList.add(PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.MOST_USED));}
        if (excludeLiveFolder != ShortcutUtils.FolderType.LAST_USED) {liveFolderTagList.add(PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.LAST_USED));}
        if (excludeLiveFolder != ShortcutUtils.FolderType.LAST_USED_GAMES) {liveFolderTagList.add(PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.LAST_USED_GAMES));}
        // The WORK live tag is added only while work-profile management is enabled.
        if (excludeLiveFolder != ShortcutUtils.FolderType.WORK && PrefsManager.manageWorkProfile) {liveFolderTagList.add(PersonalTags.buildLiveTag(context, ShortcutUtils.FolderType.WORK));}

        // This list is changed in place by removeAll below.
        List<PersonalTags> ret = DatabaseHelper.getAllTagsAndCount(context, true, PrefsManager.showCategoryCount);
        if (excludeList != null) {
            // drop tags already present as live folders in the given list
            List<PersonalTags> alreadySelectedTags = new ArrayList<>();
            // Entries must be Folders; nulls are skipped, and only live-folder entries can remove
            // a tag, matched when the tag id equals the folder's aux key.
            for (Object grpObj : excludeList) {
                if (grpObj != null) {
                    Folders grp = (Folders) grpObj;
                    if (grp.getTypeAsEnum().isLiveFolder()) {
                        for (PersonalTags personalTag : ret) {
                            if (personalTag.getId().equals(grp.getAuxKey())) {
                                alreadySelectedTags.add(personalTag);
                            }
                        }
                    }
                }
            }
            ret.removeAll(alreadySelectedTags);
        }

        // Live tags always come before the database tags in the result.
        liveFolderTagList.addAll(ret);
        return liveFolderTagList;
    }
}
