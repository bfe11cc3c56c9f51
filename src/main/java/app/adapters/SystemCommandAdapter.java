/*
 * Shows settings shortcut entries in a list, each row with a title string and an icon taken from
 * the entry's resource ids. Row views are inflated once and their children cached in a
 * SystemCommandViewHolder tag. Colors come from one of two sources, chosen by the constructor. One
 * is a ThemeAttributes object. The other is explicit default, title and icon filter colors, with
 * ThemeAttributes left null.
 */
package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.folders.SettingsShortcutRegistry;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

public class SystemCommandAdapter extends ArrayAdapter {

    private boolean compact;
    private LayoutInflater inflater;
    private ThemeUtils.ThemeAttributes themeAttributes;
    /**
     * These are read only when themeAttributes is null, and each may be null, which selects a
     * fallback in getView.
     */
    private Integer titleColor, iconFilterColor, defaultColor;

    public SystemCommandAdapter(Context context, boolean compact, ThemeUtils.ThemeAttributes attributes) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // superclass's.
        super(context, 0);

        themeAttributes = attributes;

        this.compact = compact;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    public SystemCommandAdapter(Context context, boolean compact, Integer defaultColor, Integer titleColor, Integer iconFilterColor){
        this(context, compact, null);
        this.titleColor = titleColor;
        this.iconFilterColor = iconFilterColor;
        this.defaultColor = defaultColor;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        SystemCommandViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.lay_system_command_item, null, false);
            holder = new SystemCommandViewHolder();
            holder.title = (TextView) view.findViewById(R.id.sys_command_title);
            holder.icon = (AppCompatImageView) view.findViewById(R.id.sys_command_icon);
            view.setTag(holder);
        }else{
            holder = (SystemCommandViewHolder) view.getTag();
        }


        if(themeAttributes == null) {
            // The title falls back to the contrast color of defaultColor when no explicit title
            // color was given.
            holder.title.setTextColor(titleColor != null ? titleColor : AppDbUtils.getContrastTextColor(defaultColor));
            // When defaultColor is set and no icon colour is given, the icon uses the contrast
            // text colour at 60% alpha; otherwise iconFilterColor is used, or no filter if it is null.
            if(AppDbUtils.isColorSet(defaultColor) && iconFilterColor == null) {
                holder.icon.setColorFilter(
                        AppDbUtils.getTextColorWithAlpha(defaultColor, 0.6f),
                        PorterDuff.Mode.SRC_ATOP);
            }else if(iconFilterColor != null){
                holder.icon.setColorFilter(iconFilterColor, PorterDuff.Mode.SRC_ATOP);
            }else{
                holder.icon.clearColorFilter();
            }
        }else{
            holder.title.setTextColor(themeAttributes.textColorPrimary);
            // On a dark theme the icon takes the text color derived from the theme background at
            // 60% alpha. Otherwise it takes the theme's list overlay color. Both use SRC_ATOP.
            if(themeAttributes.darkTheme) {
                holder.icon.setColorFilter(
                        AppDbUtils.getTextColorWithAlpha(themeAttributes.defaultBackground, 0.6f),
                        PorterDuff.Mode.SRC_ATOP);
            }else{
                holder.icon.setColorFilter(themeAttributes.listMenuColorOverlay, PorterDuff.Mode.SRC_ATOP);
            }

        }
        // Items must be SettingsShortcutEntry instances; anything else added to the adapter fails
        // this cast.
        SettingsShortcutRegistry.SettingsShortcutEntry entry = (SettingsShortcutRegistry.SettingsShortcutEntry) getItem(position);
        holder.title.setText(entry.labelResId);
        holder.icon.setImageResource(entry.iconResId);


        return view;
    }

    public static class SystemCommandViewHolder{
        TextView title;
        AppCompatImageView icon;
    }
}
