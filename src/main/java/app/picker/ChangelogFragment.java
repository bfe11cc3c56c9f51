package app.picker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.ChangelogAdapter;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.databridge.GenericAppInfoDto;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.scraping.ChangelogScraper;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import logging.LogTags;

/**
 * Lists the apps monitored for store updates (one record per key in "upd_monitor_pref"), apps
 * with pending updates first, then by name.
 */
public class ChangelogFragment extends Fragment
        implements ChangelogAdapter.ChangelogListener {

    protected ThemeUtils.ThemeAttributes themeAttributes;

    protected RecyclerView recyclerView;
    private ArrayList appList;

    protected View rootView;

    public ChangelogFragment() {
        // Required empty public constructor
    }

    public void setThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments()!=null && getArguments().containsKey("THEME_ATTRS")) {
            themeAttributes = (ThemeUtils.ThemeAttributes)getArguments().getParcelable("THEME_ATTRS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fs_fragment_changelog, container, false);

        recyclerView = rootView.findViewById(R.id.lstContent);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume, so checks that ran in the background show up.
        loadMonitoredApps();
    }

    /**
     * Builds the rows off the main thread: an app still in the database gives a full entry, an
     * app that is not gives one from its monitoring record.
     */
    protected void loadMonitoredApps() {
        final Context context = getContext().getApplicationContext();
        new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void... voids) {
                ArrayList items = new ArrayList();
                try {
                    for (String pname : context.getSharedPreferences("upd_monitor_pref", 0).getAll().keySet()) {
                        ChangelogScraper.MonitoredApp monitoredApp = ChangelogScraper.MonitoredApp.readFromPreference(context, pname);
                        if (monitoredApp == null) {
                            continue;
                        }
                        InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, pname, null, true);
                        items.add(appInfo != null ? new GenericAppInfoDto(appInfo) : new GenericAppInfoDto(monitoredApp));
                    }
                    Collections.sort(items, new Comparator<GenericAppInfoDto>() {
                        @Override
                        public int compare(GenericAppInfoDto a1, GenericAppInfoDto a2) {
                            boolean u1 = ChangelogScraper.hasPendingUpdates(context, a1.appID);
                            boolean u2 = ChangelogScraper.hasPendingUpdates(context, a2.appID);
                            if (u1 != u2) {
                                return u1 ? -1 : 1;
                            }
                            return String.valueOf(a1.appName).compareToIgnoreCase(String.valueOf(a2.appName));
                        }
                    });
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in loadMonitoredApps", e);
                }
                return items;
            }

            @Override
            protected void onPostExecute(ArrayList result) {
                appList = result;
                updateList();
            }
        }.execute();
    }

    /**
     * Does nothing until both the view and the loaded list exist.
     */
    public void updateList() {
        if (recyclerView != null && appList != null) {
            recyclerView.setAdapter(new ChangelogAdapter(appList, this));
            ((TextView)rootView.findViewById(R.id.txtAppsFound)).setText(String.valueOf(appList.size()));
        }
    }

    /**
     * A row opens the app's details, as long as the app is still in the database.
     */
    @Override
    public void onItemClick(View view, Object data, int position) {
        ChangelogAdapter.ChangelogViewHolder holder = (ChangelogAdapter.ChangelogViewHolder) data;
        try {
            InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(getContext(), holder.appInfo.appID, null, true);
            if (appInfo != null && JinaMainActivity.getInstance() != null) {
                JinaMainActivity.getInstance().showAppDetail(appInfo, false);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in onItemClick", e);
            Toast.makeText(getContext(), "Unable to show app details", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An acknowledged update changes the row's state and its place in the order.
     */
    @Override
    public void onIgnore() {
        loadMonitoredApps();
    }
}
