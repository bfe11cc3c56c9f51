/*
 * Lists icon themes as rows, each showing the theme's label and an icon. The constructor copies
 * the map's entries into a list. When showResetIconsItem is set, it appends one extra entry keyed
 * by the default package, whose theme is labelled with the reset-icons string. getView draws the
 * default theme with a built-in logo and a visible separator. Every other theme gets the icon
 * bitmap of the installed app named by the theme's package, looked up in the database.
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

import logging.LogTags;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.utils.IconPackUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class IconEntryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds Map.Entry objects in the order of the source map's entrySet iteration, with the reset
     * entry, when added, last.
     */
    private final ArrayList entries;

    public IconEntryAdapter(Context context, Map<String, IconPackUtils.ThemeInfo> entries, boolean showResetIconsItem) {
        this.context = context;
        this.entries = new ArrayList();
        this.entries.addAll(entries.entrySet());

        if(showResetIconsItem)
            this.entries.add(new AbstractMap.SimpleEntry(IconPackUtils.defaultPackage, IconPackUtils.getInstance(context).newTheme(context.getString(R.string.reset_icons))));
    }

    @Override public Map.Entry getItem(int i) {
        return (Map.Entry) entries.get(i);
    }

    @Override public long getItemId(int i) {
        return 0;
    }

    @Override public int getCount() {
        return entries.size();
    }

    @Override public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.row_simple_icon_list, viewGroup, false);
        }

        Map.Entry item = getItem(position);

        // The default theme row shows the separator and a fixed drawable. The else branch hides
        // the separator again so a recycled row does not keep it.
        if (IconPackUtils.isDefaultTheme((IconPackUtils.ThemeInfo) item.getValue())){
            view.findViewById(R.id.dummySeparator).setVisibility(View.VISIBLE);
            ((AppCompatImageView) view.findViewById(R.id.imgIcon)).setImageResource(R.drawable.android_logo);
        }else{
            view.findViewById(R.id.dummySeparator).setVisibility(View.GONE);
            try {
                // Takes the first database record for the theme's package and decodes its stored
                // icon file. A lookup that returns no record or throws is caught and logged, and
                // the image view is left unchanged.
                InstalledAppInfo app = (InstalledAppInfo) DatabaseHelper.getInstalledAppInfo(context, ((IconPackUtils.ThemeInfo) item.getValue()).packageName).get(0);
                ((AppCompatImageView) view.findViewById(R.id.imgIcon)).setImageBitmap(BitmapFactory.decodeFile(app.getAppIconPath()));
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in getView", e);
            }
        }
        ((TextView) view.findViewById(R.id.txtLabel)).setText(((IconPackUtils.ThemeInfo) item.getValue()).label);

        return view;
    }
}
