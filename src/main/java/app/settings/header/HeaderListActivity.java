/*
 * Builds a preference header list and shows it in one of two layouts, chosen after creation from
 * which view the subclass supplies. onPostCreate calls applyLayout, which uses the single layout
 * when getContainer returns a view and the two-pane layout when only getFrameLayout does. Both
 * paths call buildHeaders, which parses getItemLayoutId either as a preference screen or as
 * headers, depending on an intent extra. It then passes the result through the onHeadersBuilt
 * hook. In two-pane mode, a list click routes through showHeaderFragment to the fragment helper.
 */
package app.settings.header;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.sa90.onepreference.helper.PreferenceScreenSetup;
import com.sa90.onepreference.helper.HeaderReplacer;
import com.sa90.onepreference.model.Header;

import app.prefs.PreferenceHeaderParser;
import java.util.ArrayList;
import java.util.List;
import prefs.ContainerProvider;
import prefs.ListSettingsView;

public abstract class HeaderListActivity extends AppCompatActivity
        implements ContainerProvider, ListSettingsView, AdapterView.OnItemClickListener {

    HeaderReplacer fragmentHelper;
    ArrayAdapter headerAdapter;
    PreferenceScreenSetup listHelper;

    /**
     * The container is checked first, so the single layout wins when both views exist; when
     * neither exists, nothing is set up.
     */
    private void applyLayout() {
        LinearLayout container = this.getContainer();
        FrameLayout frameLayout = this.getFrameLayout();
        if (container != null) showSingleLayout();
        else if (frameLayout != null) showTwoPaneLayout();
    }

    private String getFragmentToUse() {
        return this.getIntent().getStringExtra("extra_fragment_to_use");
    }

    /**
     * The helper is created once and reused, but the headers are rebuilt and the screen set up
     * again on every call.
     */
    private void showSingleLayout() {
        if (listHelper == null)
            listHelper = new PreferenceScreenSetup(this, this,
                    this.getFragmentToUse(), this.isAutomaticHeaders());
        listHelper.setupScreen(this.buildHeaders());
    }

    /**
     * The first call creates the helper and adapter and wires the list; later calls swap the
     * adapter's contents in place. Either way, item 0 is shown and checked, so at least one header
     * is expected.
     */
    private void showTwoPaneLayout() {
        final ListView listView = getListView();
        if (fragmentHelper == null) {
            fragmentHelper = new HeaderReplacer(this,
                    this, this.getFragmentToUse(), this.isAutomaticHeaders());
            headerAdapter = this.createAdapter(this.buildHeaders());
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(headerAdapter);
            listView.setOnItemClickListener(this);
        } else {
            headerAdapter.clear();
            headerAdapter.addAll(this.buildHeaders());
            headerAdapter.notifyDataSetChanged();
        }
        showHeaderFragment(((Header) headerAdapter.getItem(0)), 0);
        listView.setItemChecked(0, true);
    }

    /**
     * A fresh list is filled on each call, so repeated layouts never accumulate duplicate headers.
     */
    protected List buildHeaders() {
        List<Header> cache = new ArrayList<>();
        if (this.isAutomaticHeaders())
            PreferenceHeaderParser.loadPreferenceScreen(this.getItemLayoutId(),
                    cache, this);
        else
            PreferenceHeaderParser.loadPreferenceHeaders(this.getItemLayoutId(),
                    cache, this);
        this.onHeadersBuilt(cache);
        return cache;
    }

    /**
     * Callback method to show a fragment
     * @param header clicked header
     */
    public void showHeaderFragment(Header header, int index) {
        // fragmentHelper is assigned only in showTwoPaneLayout; index is unused here but passed on
        // for overriders.
        this.fragmentHelper.replaceFragment(header);
    }

    public boolean isAutomaticHeaders() {
        // The extra key is read exactly as spelled; when it is absent, the value is false and
        // headers are parsed instead of a screen.
        return this.getIntent().getBooleanExtra("extra_automatic_heders", false);
    }

    public void onHeadersBuilt(List<Header> cache) {
        // no-op by default; subclasses may adjust the built headers
    }

    @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
        this.showHeaderFragment(((Header) this.headerAdapter.getItem(position)), position);
    }

    /**
     * Runs after onCreate, so views found there are available when the layout is chosen.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.applyLayout();
    }

    /**
     * Colour used by subclasses, such as the back-icon tint in ToolbarHeaderActivity.
     */
    public abstract int getNavigationColor();
}
