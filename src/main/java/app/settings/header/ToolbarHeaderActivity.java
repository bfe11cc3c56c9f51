/*
 * Adds a toolbar with a title, an optional back arrow and a progress seek bar to the header list
 * activity. onCreate inflates the layout, reads the header resource id from the intent, and finds
 * the left pane, right pane and list. Those views are returned by the overridden getters, so
 * whichever pane exists decides which layout the parent picks in onPostCreate. Seek-bar moves
 * update a label from a string array and the static selectedIndex. Only user moves call
 * applyProgress and refresh any HeaderPageFragment in either pane.
 */
package app.settings.header;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import adapter.HeaderListAdapter;
import fragments.HeaderPageFragment;
import java.util.List;

public abstract class ToolbarHeaderActivity extends HeaderListActivity {

    /**
     * Static, so all instances share it; it always holds the last progress value reported by the
     * seek bar.
     */
    public static int selectedIndex;
    /**
     * Stays 0 until onCreate and becomes -1 when the intent lacks the extra.
     */
    protected int headerRes = 0;
    LinearLayout leftPane;
    ListView headerList;
    FrameLayout rightPane;
    protected Toolbar toolbar;

    public abstract void applyProgress(int progress);

    public abstract int getInitialProgress();

    /**
     * Returns early without a toolbar, and skips all setup when no action bar results.
     */
    private void setupToolbar() {

        this.toolbar = findViewById(ViewIds.TOOLBAR);
        if (this.toolbar == null) return;
        this.setSupportActionBar(this.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final TextView toolbarTitle =
                    this.toolbar.findViewById(ViewIds.TOOLBAR_TITLE);
            toolbarTitle.setText(this.getIntent().getStringExtra("extra_title"));
            actionBar.setDisplayShowTitleEnabled(false);
            boolean showBack = this.getIntent().getBooleanExtra("extra_show_back", false);
            if (showBack) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // mutate gives this icon its own drawable state so the tint does not spread to
                // other users of the same drawable. The icon exists here because home-as-up was
                // just enabled.
                this.toolbar.getNavigationIcon().mutate().setColorFilter(
                        this.getNavigationColor(), PorterDuff.Mode.SRC_IN);
                int overrideBack = this.getIntent().getIntExtra("extra_override_back_icon", -1);
                // -1 is the extra's default, meaning the standard up indicator is kept.
                if (overrideBack != -1) actionBar.setHomeAsUpIndicator(overrideBack);
            }

            final TextView progressLabel = this.toolbar.findViewById(ViewIds.PROGRESS_LABEL);
            // selectedIndex must be a valid position in the label array. It starts at the initial
            // progress, as setProgress below calls no listener when the bar is already there.
            selectedIndex = this.getInitialProgress();
            progressLabel.setText(this.getResources().getStringArray
                    (ArrayResources.PROGRESS_LABELS)[selectedIndex]);
            AppCompatSeekBar seekBar =
                    this.toolbar.findViewById(ViewIds.PROGRESS_SEEKBAR);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    try {
                        progressLabel.setText
                                (ToolbarHeaderActivity.this.getResources().getStringArray
                                        (ArrayResources.PROGRESS_LABELS)[progress]);
                        // Updated for every change, including programmatic ones, so it tracks the
                        // label shown.
                        selectedIndex = progress;
                        // Programmatic changes such as the initial setProgress only update the
                        // label, not the settings or fragments.
                        if (fromUser) {
                            applyProgress(progress);
                            // Both panes are checked because either may be absent; only
                            // HeaderPageFragment instances are refreshed.
                            if (leftPane != null) {
                                Fragment fragment1 = ToolbarHeaderActivity.this.
                                        getFragmentManager().findFragmentById(leftPane.getId());
                                if (fragment1 != null && fragment1 instanceof HeaderPageFragment)
                                    ((HeaderPageFragment) fragment1).refresh();

                            }
                            if (rightPane != null) {
                                Fragment fragment1 = ToolbarHeaderActivity.this.
                                        getFragmentManager().findFragmentById(rightPane.getId());
                                if (fragment1 != null && fragment1 instanceof HeaderPageFragment)
                                    ((HeaderPageFragment) fragment1).refresh();
                            }
                        }
                    } catch (Resources.NotFoundException e) {
                        // A missing label array is logged rather than thrown, leaving the label
                        // and selectedIndex unchanged.
                        Log.e(this.getClass().getSimpleName(), "Error in onProgressChanged", e);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) { /* interface method */ }

                public void onStopTrackingTouch(SeekBar seekBar) { /* interface method */ }
            });
            // Runs after the listener is attached, so a different initial progress also sets the
            // label and selectedIndex, with fromUser false.
            AppCompatSeekBar progressBar = (AppCompatSeekBar)
                    this.toolbar.findViewById(ViewIds.PROGRESS_SEEKBAR);
            progressBar.setProgress(this.getInitialProgress());
        }
    }

    @Override public ListView getListView() {
        return this.headerList;
    }

    @Override public ArrayAdapter createAdapter(List headers) {
        return new HeaderListAdapter(this, headers);
    }

    @Override public FrameLayout getFrameLayout() {
        return this.rightPane;
    }

    @Override public int getItemLayoutId() {
        return this.headerRes;
    }

    public Toolbar getToolbar() {
        return this.toolbar;
    }

    @Override public LinearLayout getContainer() {
        // A non-null left pane makes the parent choose the single layout over the right pane.
        return leftPane;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, or they find nothing.
        this.setContentView(LayoutResources.LAYOUT_TOOLBAR_HEADER);
        this.headerRes = this.getIntent().getIntExtra("extra_header_res", -1);
        leftPane = findViewById(ViewIds.LEFT_PANE);
        rightPane = findViewById(ViewIds.RIGHT_PANE);
        headerList = findViewById(ViewIds.LIST_VIEW);
        this.getInitialProgress();
        this.setupToolbar();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
