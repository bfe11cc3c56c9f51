/*
 * Shows Folders objects as rows with a label, an icon and an optional delete button. getView
 * inflates or reuses a row that carries a FolderViewHolder in its tag, then binds the folder.
 * Orphaned non-root folders are struck through and faded. The icon comes from a file path, the
 * root drawable, or the default folder drawable tinted with the folder color. A delete tap is
 * routed to the ListView's item click, so the list's own listener handles it. setEditMode takes
 * effect at the next getView.
 */
package app.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import logging.LogTags;

import java.util.HashMap;
import java.util.List;

public class FoldersListAdapter extends ArrayAdapter {

    protected HashMap positionMap = new HashMap();
    protected boolean checkable = false;
    private boolean editMode = false;
    private final ThemeUtils.ThemeAttributes theme;
    private boolean showHidden;

    public FoldersListAdapter(Context context, List objects, boolean showHidden, ThemeUtils.ThemeAttributes theme) {
        super(context, R.layout.row_folders_list, objects);
        this.showHidden = showHidden;
        this.theme = theme;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FolderViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(R.layout.row_folders_list, null);
            holder = new FolderViewHolder();
            holder.row = view.findViewById(R.id.rowContainer);
            holder.nameView = (TextView) view.findViewById(R.id.folderName);
            // The text color comes from the theme and does not depend on the folder, so it is set
            // once per inflated row.
            holder.nameView.setTextColor(theme.textColorPrimaryLight);
            holder.iconView = (ImageView) view.findViewById(R.id.folderIcon);
            holder.deleteView = (ImageView) view.findViewById(R.id.folderDelete);
            holder.checkView = (CheckedTextView) view.findViewById(R.id.folderChecked);
            view.setTag(holder);
        } else {
            holder = (FolderViewHolder) view.getTag();
        }

        final Folders folder = (Folders) this.getItem(position);
        // A null item is only logged, and the row keeps whatever a recycled view last showed.
        if (null == folder) {
            Log.d(LogTags.TAG, String.format("FoldersListDbAdapter.getView: FOLDER NULL!!!"));
        } else {
            holder.folderId = folder.getId();
            holder.position = position;
            // && binds tighter than ||, so TAG folders show the delete button even outside edit
            // mode, while user folders show it only in edit mode.
            if (editMode && folder.getTypeAsEnum() == Folders.FOLDER_TYPE.USER_FOLDER || folder.getTypeAsEnum() == Folders.FOLDER_TYPE.TAG) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.bringToFront();
                holder.deleteView.setTag(folder.getId());
                // The delete tap is forwarded to the list's item click handler
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ListView)(holder.row.getParent())).performItemClick(view, position, holder.folderId);
                    }
                });
            } else {
                holder.deleteView.setVisibility(View.GONE);
            }
            // Both branches set the flag and the alpha explicitly, because a recycled row may
            // still carry the previous folder's strike-through and fading.
            if (!folder.isRoot() && DatabaseHelper.isFolderOrphan(getContext(), folder)) {
                holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.nameView.setAlpha(0.4f);
                holder.iconView.setAlpha(0.4f);
            } else {
                holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.nameView.setAlpha(1.0f);
                holder.iconView.setAlpha(1.0f);
            }

            holder.nameView.setText(folder.getFolderLabel());
            if (StringUtils2.isNotEmpty(folder.getFolderIconPath())) {
                // A custom icon is decoded from its file on each bind, and any tint left from an
                // earlier row is cleared.
                holder.iconView.setImageBitmap(BitmapFactory.decodeFile(folder.getFolderIconPath()));
                holder.iconView.setColorFilter(null);
            } else if (folder.isRoot()) {
                holder.iconView.setImageResource(R.drawable.icon_root_folder);
            } else {
                holder.iconView.setImageResource(R.drawable.icon_folder);
                // A folder color of 0 falls back to light gray; MULTIPLY tints the default
                // drawable with that color.
                holder.iconView.setColorFilter(folder.getFolderColor() == 0 ? Color.LTGRAY : folder.getFolderColor(), PorterDuff.Mode.MULTIPLY);
            }
        }
        return view;
    }

    public static class FolderViewHolder {
        View row;
        TextView nameView;
        ImageView iconView;
        ImageView deleteView;
        CheckedTextView checkView;
        Integer folderId;
        Integer position;
    }
}
