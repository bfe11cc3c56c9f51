/*
 * Binds rows of an installed-apps cursor into views with a name, an id line and an icon. newView
 * inflates the row and stores its three child views in an AppViewHolder set as the view's tag.
 * bindView reads that holder back instead of searching the layout again, so it only works on views
 * made by newView.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.squareup.picasso.Picasso;

public class InstalledAppsCursorAdapter extends CursorAdapter {

    public static class AppViewHolder {
        TextView name;
        TextView id;
        ImageView icon;
    }

    public InstalledAppsCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override public void bindView(View view, Context context, Cursor cursor) {

        AppViewHolder holder =(AppViewHolder) view.getTag();

        // Column indexes are fixed: 3 is the icon location passed to Picasso, 1 the id text and 2
        // the name, so the cursor's projection must keep this order.
        Picasso.with(context).load(cursor.getString(3)).into(holder.icon);

        holder.id.setText(cursor.getString(1));
        holder.name.setText(cursor.getString(2));

        holder.name.setTextColor(ThemeUtils.textColorPrimary);
        holder.id.setTextColor(ThemeUtils.textColorPrimary);

    }

    @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_simple_apps_icon, null);

        AppViewHolder holder = new AppViewHolder();
        holder.name = (TextView) view.findViewById(R.id.appName);
        holder.id = (TextView) view.findViewById(R.id.appID);
        holder.icon = (ImageView) view.findViewById(R.id.appIcon);

        view.setTag(holder);

        return view;
    }
}
