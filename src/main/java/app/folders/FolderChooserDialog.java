package app.folders;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.LogTags;

/**
 * Lets the user pick a folder from the folder database: a name field narrows the list, an
 * optional check box asks to keep a copy, and a tap hands the folder to the listener together
 * with the tag given at creation (it tells the caller's flows apart).
 */
public class FolderChooserDialog extends Dialog {

    /**
     * Told the picked folder, the caller's tag and, when the keep-copy box is shown, its state
     * (null otherwise).
     */
    public interface FolderPickListener {
        void onFolderPicked(Folders folder, Object arg, Boolean keepCopy);
    }

    private final ThemeUtils.ThemeAttributes themeAttributes;
    private final FolderPickListener listener;
    private final Object tag;
    private final Set<Integer> filterIds = new HashSet<>();
    private Folders.FOLDER_TYPE[] folderTypes = null;
    private boolean includeHidden = false;
    private boolean hideAutomatic = false;
    private boolean showKeepCopy = false;
    private String title;
    private String hint;

    private List<Folders> folders = new ArrayList<>();
    private ArrayAdapter<Folders> adapter;
    private CheckBox keepCopyBox;

    public FolderChooserDialog(Context context, ThemeUtils.ThemeAttributes themeAttributes, FolderPickListener listener, Object tag) {
        super(context);
        this.themeAttributes = themeAttributes;
        this.listener = listener;
        this.tag = tag;
    }

    /**
     * Folders with these ids are not offered (the source folder, a folder being moved).
     */
    public void setFilterIds(Integer... ids) {
        filterIds.clear();
        filterIds.addAll(Arrays.asList(ids));
    }

    /**
     * Only folders of these types are offered.
     */
    public void setFolderTypes(Folders.FOLDER_TYPE[] types) {
        this.folderTypes = types;
    }

    /**
     * Also offers the root folder, which the list leaves out otherwise.
     */
    public void setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    /**
     * Leaves out the automatic folders, whose content the app fills itself.
     */
    public void setHideAutomatic(boolean hideAutomatic) {
        this.hideAutomatic = hideAutomatic;
    }

    public void setShowKeepCopy(boolean showKeepCopy) {
        this.showKeepCopy = showKeepCopy;
    }

    public void setTitleAndHint(String title, String hint) {
        this.title = title;
        this.hint = hint;
    }

    /**
     * Shows the chooser; with includeAutomatic the automatic folders are offered as well.
     */
    public void showInternal(boolean includeAutomatic) {
        this.hideAutomatic = !includeAutomatic;
        show();
    }

    @Override
    public void show() {
        buildContent();
        super.show();
    }

    protected List<Folders> loadFolders() {
        List<Folders> result = new ArrayList<>();
        List<Folders> all = DatabaseHelper.getAllFoldersFiltered(getContext(), null, false, false);
        for (Folders folder : all) {
            if (folder == null || filterIds.contains(folder.getId())) continue;
            if (folder.isRoot() && !includeHidden) continue;
            if (hideAutomatic && folder.getTypeAsEnum() != null && folder.getTypeAsEnum().isAutoMaticFolder()) continue;
            if (folderTypes != null && !folder.isRoot() && !Arrays.asList(folderTypes).contains(folder.getTypeAsEnum())) continue;
            result.add(folder);
        }
        return result;
    }

    private void buildContent() {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        try {
            folders = loadFolders();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in FolderChooserDialog.loadFolders", e);
            folders = new ArrayList<>();
        }

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding / 2);
        if (themeAttributes != null) {
            content.setBackgroundColor(themeAttributes.defaultBackgroundSolid);
        }

        TextView titleView = new TextView(context);
        titleView.setText(title != null ? title : context.getString(R.string.choose_folder));
        titleView.setTextSize(20);
        if (themeAttributes != null) titleView.setTextColor(themeAttributes.textColorPrimary);
        content.addView(titleView);

        final EditText nameFilter = new EditText(context);
        nameFilter.setSingleLine(true);
        nameFilter.setHint(hint);
        nameFilter.setVisibility(hint == null || hint.length() == 0 ? View.GONE : View.VISIBLE);
        content.addView(nameFilter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        keepCopyBox = new CheckBox(context);
        keepCopyBox.setText(R.string.keep_a_copy);
        keepCopyBox.setVisibility(showKeepCopy ? View.VISIBLE : View.GONE);
        if (themeAttributes != null) keepCopyBox.setTextColor(themeAttributes.textColorPrimary);
        content.addView(keepCopyBox);

        ListView list = new ListView(context);
        adapter = new ArrayAdapter<Folders>(context, android.R.layout.simple_list_item_1, new ArrayList<>(folders)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Folders folder = getItem(position);
                row.setText(folder.isRoot() ? getContext().getString(R.string.root_folder) : folder.getFolderLabel());
                if (themeAttributes != null) row.setTextColor(themeAttributes.textColorPrimary);
                return row;
            }
        };
        list.setAdapter(adapter);
        TextView empty = new TextView(context);
        empty.setText(R.string.no_folders_found);
        empty.setPadding(0, padding, 0, padding);
        content.addView(empty);
        list.setEmptyView(empty);
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Folders folder = adapter.getItem(position);
                dismiss();
                if (listener != null) {
                    listener.onFolderPicked(folder, tag, showKeepCopy ? Boolean.valueOf(keepCopyBox.isChecked()) : null);
                }
            }
        });

        nameFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim().toLowerCase();
                adapter.clear();
                for (Folders folder : folders) {
                    String label = folder.getFolderLabel() != null ? folder.getFolderLabel().toLowerCase() : "";
                    if (query.length() == 0 || label.contains(query)) {
                        adapter.add(folder);
                    }
                }
            }
        });

        setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (420 * density)));
    }
}
