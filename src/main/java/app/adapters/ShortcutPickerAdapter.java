/*
 * Backs a picker list of mixed items: a web bookmark entry, ResolveInfoWrapper activities, saved
 * ShortcutIntents and settings shortcuts. It supports filtering by text and deleting unused
 * shortcuts. The constructor keeps a copy of all items in allItems, while the ArrayAdapter's own
 * list holds what is shown; each applyFilter call rebuilds the shown list from allItems. getView
 * picks the label and icon by the item's runtime type. Before that, it resets padding, tint and
 * the trash button, because rows are recycled across types.
 */
package app.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.ResolveInfoWrapper;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import logging.LogTags;

import java.util.ArrayList;
import java.util.List;

import app.folders.PickerItems;
import app.folders.SettingsShortcutRegistry;

public class ShortcutPickerAdapter extends ArrayAdapter {

    private PackageManager packageManager;
    protected ThemeUtils.ThemeAttributes theme;
    protected int layoutRes;
    public int selectedPosition = -1;
    /**
     * The unfiltered item list. applyFilter always starts from it, and the trash handler removes
     * items from it as well as from the shown list.
     */
    protected List allItems;

    public ShortcutPickerAdapter(Context context, ThemeUtils.ThemeAttributes theme, List items) {
        this(context, theme, R.layout.row_shortcut_rich_picker, items);
    }

    public void applyFilter ( CharSequence constraint ) {
        ArrayList filteredItems = new ArrayList();

        // A null or empty constraint restores every item. Otherwise only ShortcutIntents whose
        // name contains the text, ignoring case, are kept, so every other item type is hidden
        // while filtering. For example, "map" keeps "Maps" and "My map".
        if (constraint != null && !StringUtils2.isNullOrEmpty(constraint.toString())) {
            for (Object item : allItems) {
                if (item instanceof ShortcutIntent) {
                    try {
                        if (((ShortcutIntent) item).getShortcutName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            filteredItems.add(item);
                        }
                    } catch (Exception e) {
                        // A shortcut whose name check throws is logged and left out of the
                        // filtered list.
                        Log.e(LogTags.TAG, "Error in applyCustomFilter", e);
                    }
                }
            }
        } else {
            filteredItems.addAll(allItems);
        }

        // These calls replace only the shown list; allItems is left as it is.
        super.clear();
        super.addAll(filteredItems);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Object item = getItem(position);
        Drawable icon = null;
        ShortcutViewHolder holder;

        // A recycled view is reused only if its tag is a ShortcutViewHolder; any other view is
        // inflated anew.
        if (view == null || !(view.getTag() instanceof ShortcutViewHolder)) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(layoutRes, parent, false);
            holder = new ShortcutViewHolder();
            holder.labelView = (TextView) view.findViewById(R.id.txtShortcutName);
            if (null != theme) holder.labelView.setTextColor(theme.textColorPrimaryLight);
            holder.iconView = (AppCompatImageView) view.findViewById(R.id.imgShortcutIcon);
            holder.trashView = (AppCompatImageView) view.findViewById(R.id.imgShortcutTrash);
            holder.trashView.setVisibility(View.GONE);
            holder.position = position;
            view.setTag(holder);
        } else {
            holder = (ShortcutViewHolder)view.getTag();
        }

        // These defaults are restored on every bind, because a recycled row may still hold a
        // padded, tinted icon or a visible trash button from another item.
        holder.iconView.setPadding(5,5,5,5);
        holder.iconView.setColorFilter(null);
        holder.trashView.setVisibility(View.GONE);
        if (item instanceof PickerItems.CreateShortcutItem) {
            holder.labelView.setText(R.string.web_bookmark);
            icon = getContext().getResources().getDrawable (R.drawable.chromelogo256px);
        } else if (item instanceof ResolveInfoWrapper) {
            ResolveInfoWrapper resInfo = (ResolveInfoWrapper) item;
            holder.labelView.setText(resInfo.getLabel());
            icon = resInfo.getIcon();
        } else if (item instanceof ShortcutIntent) {
            // Unused shortcuts can be deleted from the picker
            if (!DatabaseHelper.isShortcutIntentUsed(getContext(), (ShortcutIntent) item)) {
                holder.trashView.setVisibility(View.VISIBLE);
                // For ShortcutIntents, theme must be non-null, because the trash tint reads it
                // here, unlike the guarded label color set at inflation.
                holder.trashView.setColorFilter(theme.getBackgroundColor());
                holder.trashView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removed from the shown list and from allItems, so a later
                        // applyFilter leaves it out.
                        remove(item);
                        allItems.remove(item);
                        DatabaseHelper.deleteShortcutIntent(getContext(), (ShortcutIntent) item);
                        notifyDataSetChanged();
                        // Hides the trash button on the clicked row; a row reused later is reset
                        // at the top of getView in any case.
                        holder.trashView.setVisibility(View.GONE);
                    }
                });
            }
            ShortcutIntent shortcutIntent = (ShortcutIntent) item;
            holder.labelView.setText(shortcutIntent.getShortcutName());
            // Icons marked for tinting get extra padding and the theme's background color.
            if (shortcutIntent.shouldTintIcon()) {
                holder.iconView.setPadding(15,15,15,15);
                holder.iconView.setColorFilter(theme.getBackgroundColor());
            }
            // The icon is loaded from its file on each bind. If this yields null, the generic
            // shortcut icon is used below.
            icon = Drawable.createFromPath(shortcutIntent.getShortcutIconPath());
        } else if (item instanceof SettingsShortcutRegistry.SettingsShortcutEntry) {
            holder.labelView.setText(getContext().getString(((SettingsShortcutRegistry.SettingsShortcutEntry) item).labelResId));
        }

        // Settings entries always use their resource icon, padded and tinted, and never read icon.
        // Other types use the drawable found above or fall back to shortcut_white.
        if (item instanceof SettingsShortcutRegistry.SettingsShortcutEntry) {
            holder.iconView.setImageResource(((SettingsShortcutRegistry.SettingsShortcutEntry) item).iconResId);
            holder.iconView.setPadding(15,15,15,15);
            holder.iconView.setColorFilter(theme.getBackgroundColor());
        } else if (null != icon) {
            holder.iconView.setImageDrawable(icon);
        } else {
            holder.iconView.setImageResource(R.drawable.shortcut_white);
        }

        return view;
    }

    /**
     * The list passed in backs the adapter, while allItems holds its own copy of the entries, so
     * removing an item from one list leaves it in the other. layoutRes is the row layout that
     * getView inflates.
     */
    public ShortcutPickerAdapter(Context context, ThemeUtils.ThemeAttributes theme, int resourceId, List items) {
        super(context, resourceId, items);
        allItems = new ArrayList();
        allItems.addAll(items);
        this.layoutRes = resourceId;
        this.packageManager = context.getPackageManager();
        this.theme = theme;
    }

    public static class ShortcutViewHolder {
        TextView labelView;
        AppCompatImageView iconView;
        AppCompatImageView trashView;
        Integer position;
    }
}
