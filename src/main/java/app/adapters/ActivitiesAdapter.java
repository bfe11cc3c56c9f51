/*
 * Lists the activities of one installed package in a ListView. The constructor asks the
 * PackageManager once for the package's ACTION_MAIN activities, drops the one whose class name
 * equals the app's stored activity name, and keeps the rest. getView inflates or reuses a row,
 * keeps its child views in an ActivityViewHolder stored as the view tag, and bindRow fills icon,
 * label and class name from each ResolveInfo. The list is built only in the constructor.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.utils.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesAdapter extends BaseAdapter {
    private final PackageManager packageManager;
    private final LayoutInflater inflater;
    private final Context context;
    private final InstalledAppInfo appInfo;
    /**
     * Holds ResolveInfo entries. It stays empty when the adapter is built with a null appInfo, so
     * getCount then returns 0.
     */
    private List activities = new ArrayList();

    public ActivitiesAdapter(Context context, InstalledAppInfo appInfo) {
        this.context = context;
        packageManager = context.getPackageManager();
        this.appInfo = appInfo;
        inflater = LayoutInflater.from(context);
        if (null != this.appInfo) {
            loadActivities();
        }
    }

    @Override
    public int getCount() {
        return activities.size();
    }

    @Override
    public ResolveInfo getItem(int location) {
        return (ResolveInfo) activities.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id of their own, so the position is used as the id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a freshly inflated row gets a new holder. Recycled rows already carry theirs as the
        // tag, so findViewById runs once per inflated row.
        if (view == null) {
            view = inflater.inflate(R.layout.row_app_details_activities, null);
            ActivityViewHolder holder = new ActivityViewHolder(view);
            view.setTag(holder);
        }
        ResolveInfo activity = getItem(position);
        ActivityViewHolder holder = (ActivityViewHolder) view.getTag();
        bindRow(activity, holder, view);
        return view;
    }

    private void bindRow(ResolveInfo activity, ActivityViewHolder holder, View view) {
        holder.iconView.setImageDrawable(activity.activityInfo.loadIcon(packageManager));
        holder.labelView.setText(activity.activityInfo.loadLabel(packageManager));
        holder.classView.setText(activity.activityInfo.name);
        // rowContainer is looked up again on every bind, not in the holder constructor.
        holder.rowContainer = (ViewGroup) view.findViewById(R.id.rowContainer);
    }

    /**
     * Collects the package's launcher activities, skipping the app's own main activity.
     */
    protected void loadActivities() {
        // No category is added, so every activity in the package that declares an ACTION_MAIN
        // filter matches, not only a launcher entry.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.setPackage(this.appInfo.getPackageName());

        final List apps = packageManager.queryIntentActivities(mainIntent, 0);

        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo info = (ResolveInfo) apps.get(i);

            // Results whose class name equals the stored activity name are skipped; every other
            // match is kept in query order.
            if (!StringUtils2.equals(this.appInfo.getActivityName(), info.activityInfo.name)) activities.add(info);
        }
    }

    /**
     * Caches the views of one row. rowContainer is filled by bindRow, not by this constructor.
     */
    protected class ActivityViewHolder {
        private ImageView iconView;
        private TextView labelView;
        private TextView classView;
        private ViewGroup rowContainer;

        public ActivityViewHolder(View vwBase) {
            this.iconView = (ImageView) vwBase.findViewById(R.id.imgActIcon);
            this.labelView = (TextView) vwBase.findViewById(R.id.txtActName);
            this.classView = (TextView) vwBase.findViewById(R.id.txtActClass);
        }
    }
}
