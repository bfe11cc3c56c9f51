/*
 * Lists the entries of a map whose values are ThemeInfo objects, showing for each an app's stored
 * icon beside its icon-pack version. The constructor copies the map's entries into a list, which
 * fixes the row order. getView looks up the installed app for the entry's package through
 * DatabaseHelper. When a pack package name was given, it shows the stored icon in imgIcon and the
 * pack's image in imgAppIcon; otherwise it shows only the stored icon. Every row gets the
 * ThemeInfo label.
 */
package app.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.IconPackUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import logging.LogTags;

import java.util.ArrayList;
import java.util.Map;

public class IconPackAdapter extends BaseAdapter {
    private final IconPackTag listener;
    private Context context;
    private ArrayList entries;
    private final String packageName;
    private String themeId;

    public IconPackAdapter(Context context, String packageName, String themeId, Map iconTags, IconPackTag listener) {
        this.context = context;
        this.packageName = packageName;
        this.themeId = themeId;
        this.entries = new ArrayList();
        entries.addAll(iconTags.entrySet());
        this.listener = listener;
    }

    private boolean hasIconPack() {
        return !StringUtils2.isNullOrEmpty (packageName);
    }

    @Override
    public Map.Entry getItem(int position) {
        return (Map.Entry)entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // The parent supplies layout params, but the row is not attached here, because the
            // list attaches the rows it gets from an adapter.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_icons_pack, parent, false);
        }

        Map.Entry item = getItem(position);

        try {
            // Takes the first InstalledAppInfo found for the entry's package. A failed lookup or
            // an empty result is caught below, and the row then only gets its label.
            InstalledAppInfo app = (InstalledAppInfo) DatabaseHelper.getInstalledAppInfo(context, ((IconPackUtils.ThemeInfo)item.getValue()).packageName).get(0);
            // The pack image comes from ThemeInfo.getIcon, which receives the pack name, the theme
            // id and a bitmap from AppDbUtils for that pack and theme.
            if (hasIconPack()) {
                ((AppCompatImageView)convertView.findViewById(R.id.imgIcon)).setVisibility(View.VISIBLE);
                ((AppCompatImageView) convertView.findViewById(R.id.imgIcon)).setImageBitmap(BitmapFactory.decodeFile(app.getAppIconPath()));
                ((AppCompatImageView) convertView.findViewById(R.id.imgAppIcon)).setImageBitmap(((IconPackUtils.ThemeInfo)item.getValue()).getIcon(packageName,
                        themeId, AppDbUtils.getActivityIconBitmap(context, packageName, themeId)));
            } else {
                ((AppCompatImageView) convertView.findViewById(R.id.imgAppIcon)).setImageBitmap(BitmapFactory.decodeFile(app.getAppIconPath()));
                ((AppCompatImageView)convertView.findViewById(R.id.imgIcon)).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // The error is logged and swallowed, so the label below is still set.
            Log.e(LogTags.TAG, "Error in getView", e);
        }

        ((TextView)convertView.findViewById(R.id.txtLabel)).setText(((IconPackUtils.ThemeInfo)item.getValue()).label);

        return convertView;
    }

    public static interface IconPackTag {

    }
}
