package fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.dalrovo.android.jinaFS.R;
import com.sa90.onepreference.widgets.CustomPreferenceCategory;

import java.util.ArrayList;
import java.util.List;

import app.settings.header.LayoutResources;

/**
 * One page of a header settings screen. It shows the preferences of an XML resource: all of them,
 * or, for a page of a two-pane screen built from the categories, only the category at its position.
 */
public class HeaderPageFragment extends PreferenceFragment {

    /**
     * XML of the preferences. When a subclass leaves it at 0, the header resource of the hosting
     * activity is used.
     */
    protected int preferencesResId = 0;
    protected int position = 0;
    protected String summary;
    protected boolean automatic = false;
    protected boolean toolbarVisible = true;
    protected CharSequence pageTitle;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public void setToolbarVisible(boolean toolbarVisible) {
        this.toolbarVisible = toolbarVisible;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (preferencesResId == 0 && context instanceof Activity && ((Activity) context).getIntent() != null) {
            preferencesResId = ((Activity) context).getIntent().getIntExtra("extra_header_res", 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutResources.LAYOUT_HEADER_PAGE, container, false);
        Toolbar toolbar = view.findViewById(R.id.headerPageToolbar);
        if (toolbar != null) {
            if (toolbarVisible) {
                toolbar.setTitle(pageTitle != null ? pageTitle : summary);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        expandList();
    }

    /**
     * Reads the preferences again, so the page shows the current values and settings.
     */
    public void refresh() {
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().removeAll();
        }
        loadPreferences();
        expandList();
    }

    /**
     * Called for each category that the page shows, once its preferences are in place.
     */
    public void onCategoryAttached(CustomPreferenceCategory category) {
        if (pageTitle == null) {
            pageTitle = category.getTitle();
        }
    }

    /**
     * Inflates the XML and keeps the categories this page shows: a page of a two-pane screen built
     * from the categories keeps only the one at its position.
     */
    protected void loadPreferences() {
        if (preferencesResId == 0) {
            return;
        }
        addPreferencesFromResource(preferencesResId);
        PreferenceScreen screen = getPreferenceScreen();
        List<CustomPreferenceCategory> categories = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (preference instanceof CustomPreferenceCategory) {
                categories.add((CustomPreferenceCategory) preference);
            }
        }
        boolean singleCategory = automatic && toolbarVisible && position >= 0 && position < categories.size();
        for (int i = 0; i < categories.size(); i++) {
            if (singleCategory && i != position) {
                screen.removePreference(categories.get(i));
            }
        }
        for (int i = 0; i < categories.size(); i++) {
            if (!singleCategory || i == position) {
                onCategoryAttached(categories.get(i));
            }
        }
    }

    /**
     * The pages are stacked in a scrolling container, so the list takes the height of all its rows.
     */
    protected void expandList() {
        final View view = getView();
        if (view == null) {
            return;
        }
        final ListView list = view.findViewById(android.R.id.list);
        if (list == null || !(list.getParent() instanceof ViewGroup)) {
            return;
        }
        list.post(new Runnable() {
            @Override
            public void run() {
                ListAdapter adapter = list.getAdapter();
                if (adapter == null) {
                    return;
                }
                int widthSpec = View.MeasureSpec.makeMeasureSpec(list.getWidth(), list.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
                int height = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    View item = adapter.getView(i, null, list);
                    item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    height += item.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = list.getLayoutParams();
                params.height = height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
                list.setLayoutParams(params);
            }
        });
    }
}
