/*
 * Lets the user choose an icon and returns it as a Bitmap in the "icon" extra of a result intent.
 * The sources are installed icon packs, a grid of built-in drawables, category entries and
 * launchable apps' stored icons, and external image pickers reached through a chooser. onCreate
 * applies the theme, reads the target package and activity, and looks up the app record. It then
 * calls setupViews, which wires every listener and fills the main grid from an AsyncTask, and then
 * setupPager, which binds the layout's existing pages to tabs. Each selection path sends the
 * extras to a ResultReceiver when one was passed in, and otherwise sets the activity result, then
 * finishes. The theme attributes captured at creation are put back in onDestroy.
 */
package com.dalrovo.android.justinstalled;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.adapters.IconPackAdapter;

import com.google.android.material.tabs.TabLayout;
import com.dalrovo.android.common.receivers.JinaResultReceiver;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.IconPackUtils;
import com.dalrovo.android.justinstalled.utils.IconPackUtils.ThemeInfo;
import com.dalrovo.android.justinstalled.utils.LocaleHelper;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.squareup.picasso.Picasso;
import logging.LogTags;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IconPickerActivity extends AppCompatActivity implements IconPackAdapter.IconPackTag {
    /**
     * Request codes for the chooser-based picker and the gallery picker. onActivityResult handles
     * both codes the same way.
     */
    private static final int ICON_PICKING_REQEST = 901;
    private static final int ICON_PICKING_REQEST_GALLERY = 902;

    /**
     * Grid of built-in drawables, category entries and app icons, shown on one tab page.
     */
    protected GridView iconPickerGrid;
    /**
     * Grid of one icon pack's entries. It replaces the pack list while showingPackIcons is true.
     */
    protected GridView iconPackIconsGrid;

    /**
     * When set, the chosen icon goes to this receiver as a Bundle instead of through setResult.
     * Every exit path checks it first.
     */
    protected ResultReceiver resultReceiver;
    /**
     * Loaded in onCreate from PACKAGE_NAME and ACTIVITY_NAME. showIconPacks uses it to name the
     * app in the proposal text. It stays null when no package extra is given.
     */
    private InstalledAppInfo packageAppInfo = null;
    /**
     * An empty value means there is no target app, and setupViews then shows pack browsing instead
     * of per-app pack icons.
     */
    private String packageName = "";
    /**
     * Null means the whole package is targeted. Otherwise the DB lookups and pack icon lookups use
     * this specific activity.
     */
    private String activityName = null;
    /**
     * Raw list of resource ids from the ADDITIONAL_ICONS extra. When it is non-empty, it replaces
     * the default home and category icons in the main grid.
     */
    protected List additionalIcons;

    protected View systemIconPickerButton;

    protected View systemGalleryPickerButton;

    protected IconPackUtils iconPackManager;
    /**
     * Icon packs from getThemes(true). The list listeners read its items as Map.Entry<String,
     * ThemeInfo>. Its size decides whether the packs page and tab exist.
     */
    protected HashMap iconPacks;
    /**
     * True while a pack's icon grid is shown. onBackPressed reads it to go back to the pack list
     * instead of leaving.
     */
    protected boolean showingPackIcons = false;
    /**
     * Theme state captured before any theme is applied in onCreate, and restored in onDestroy.
     */
    private ThemeUtils.ThemeAttributes themeAttributes;
    protected ThemeUtils.ThemeAttributes intentThemeAttributes;

    /**
     * Builds the whole UI from the current intent. It runs from onCreate and again from
     * onNewIntent, and each run resets the content view and every listener.
     */
    private void setupViews() {
        this.additionalIcons = new ArrayList();
        // Copied into a fresh list so that repeated setup does not add the same ids twice.
        if (getIntent().hasExtra("ADDITIONAL_ICONS")) {
            this.additionalIcons.addAll(getIntent().getIntegerArrayListExtra("ADDITIONAL_ICONS"));
        }

        if (getIntent().hasExtra(JinaResultReceiver.RECEIVER_TAG)) {
            this.resultReceiver = (ResultReceiver) getIntent().getParcelableExtra(JinaResultReceiver.RECEIVER_TAG);
        }

        // Must come before every findViewById below, and before showIconPacks, which reads views
        // from this layout.
        setContentView(R.layout.activity_icon_picker);

        showIconPacks();
        iconPickerGrid = (GridView) findViewById(R.id.iconPickerGrid);
        iconPackIconsGrid = (GridView) findViewById(R.id.lstIconPackIcons);

        systemIconPickerButton = findViewById(R.id.btnSystemIconPicker);
        systemIconPickerButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An image PICK intent carrying the extras "picker" and "_shortcut", sent
                        // through a chooser built from matching activities.
                        Intent iconPickerIntent = new Intent("android.intent.action.PICK");
                        iconPickerIntent.setType("image/*");
                        iconPickerIntent.putExtra("picker", 1);
                        iconPickerIntent.putExtra("_shortcut", true);

                        // The helper receives this activity's class name along with the intent.
                        // The first returned intent becomes the chooser target and the rest are
                        // passed as EXTRA_INITIAL_INTENTS.
                        List<Intent> intentList = StringUtils2.buildChooserIntents(
                                IconPickerActivity.this,
                                iconPickerIntent,
                                "com.dalrovo.android.justinstalled.IconPickerActivity");

                        // With an empty list the click does nothing, and no chooser opens.
                        if ( intentList.size() > 0 ) {
                            Intent chooserIntent = Intent.createChooser(
                                    intentList.remove(0),
                                    getString(R.string.intent_chooser_title));

                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                    intentList.toArray(new Parcelable[]{} ));
                            // If no activity can handle the chooser, a toast is shown and this
                            // picker stays open.
                            try {
                                startActivityForResult(
                                        chooserIntent,
                                        IconPickerActivity.ICON_PICKING_REQEST);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(
                                        IconPickerActivity.this,
                                        "Sorry, no activities available to choose icons",
                                        Toast.LENGTH_SHORT).show();
                                Log.e(LogTags.TAG, "Error in onClick", ex);
                            }
                        }
                    }
                }
        );

        systemGalleryPickerButton = findViewById(R.id.btnSystemGalleryPicker);
        systemGalleryPickerButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the button above, the gallery button always opens a chooser for
                        // ACTION_GET_CONTENT with an image type.
                        Intent iconPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        iconPickerIntent.setType("image/*");

                        Intent chooserIntent = Intent.createChooser(
                                iconPickerIntent,
                                getString(R.string.intent_chooser_title));

                        try {
                            startActivityForResult(
                                    chooserIntent,
                                    IconPickerActivity.ICON_PICKING_REQEST_GALLERY);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(
                                    IconPickerActivity.this,
                                    "Sorry, no activities available to choose icons",
                                    Toast.LENGTH_SHORT).show();
                            Log.e(LogTags.TAG, "Error in onClick", ex);
                        }

                    }
                }
        );

        iconPackManager = IconPackUtils.getInstance(this);
        iconPacks = iconPackManager.getThemes(true);
        // There are three modes. With packs and a target package, a tap applies that pack's icon
        // for the target and returns at once, and a long press browses the pack. With packs but no
        // target, a tap browses the pack. With no packs, page1 is hidden, and setupPager also
        // drops its tab.
        if (iconPacks.size() > 0 && !StringUtils2.isNullOrEmpty(packageName)) {
            ((AbsListView) findViewById(R.id.lstIconPacks)).setAdapter(new IconPackAdapter(this, packageName, activityName, iconPacks, null));
            ((AbsListView) findViewById(R.id.lstIconPacks)).setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Map.Entry<String, ThemeInfo> item = ((Map.Entry<String, ThemeInfo>) parent.getAdapter().getItem(position));
                            ThemeInfo iconPack = item.getValue();
                            Bitmap defaultAppIcon = null;
                            // Builds the fallback icon handed to the pack. With no activity name
                            // it takes the first stored record for the package; otherwise it takes
                            // the record for that activity. The stored icon file is decoded in
                            // either case.
                            if (activityName == null) {
                                List<InstalledAppInfo> packageIcons = DatabaseHelper.getInstalledAppInfo(IconPickerActivity.this.getApplicationContext(), packageName);
                                if (packageIcons != null && packageIcons.size() > 0 && !StringUtils2.isNullOrEmpty(packageIcons.get(0).getAppIconPath()))
                                    try {
                                        defaultAppIcon = BitmapFactory.decodeFile(packageIcons.get(0).getAppIconPath());
                                    } catch (Exception e) {
                                        Log.e(LogTags.TAG, "Error in onItemClick", e);
                                    }
                            } else {
                                InstalledAppInfo packageIcon = DatabaseHelper.getInstalledAppInfoRT(IconPickerActivity.this.getApplicationContext(), packageName, activityName);
                                if (packageIcon != null && packageIcon.getAppIconPath() != null) {
                                    defaultAppIcon = BitmapFactory.decodeFile(packageIcon.getAppIconPath());
                                }
                            }
                            // The pack maps package and activity to its themed bitmap.
                            // defaultAppIcon may be null if no stored icon was found.
                            Bitmap icon = iconPack.getIcon(packageName, activityName, defaultAppIcon);
                            // Every result uses this fixed action and URI. A ResultReceiver gets
                            // only the extras bundle, so "icon" is the only data it sees.
                            Intent intent = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON", Uri.parse("content://result_uri"));
                            intent.putExtra("icon", icon);
                            if (resultReceiver != null) {
                                resultReceiver.send(Activity.RESULT_OK, intent.getExtras());
                            } else {
                                setResult(Activity.RESULT_OK, intent);
                            }
                            finish();
                        }
                    }
            );
            ((AbsListView) findViewById(R.id.lstIconPacks)).setOnItemLongClickListener(
                    new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            // A long press opens the pack's icon grid and consumes the event, so
                            // the tap action does not also fire.
                            Map.Entry<String, ThemeInfo> item = ((Map.Entry<String, ThemeInfo>) parent.getAdapter().getItem(position));
                            ThemeInfo iconPack = item.getValue();
                            showPackIcons(iconPack);
                            return true;
                        }
                    }
            );
        } else if (iconPacks.size() > 0) {
            ((AbsListView) findViewById(R.id.lstIconPacks)).setAdapter(new IconPackAdapter(this, null, null, iconPacks, this));
            ((AbsListView) findViewById(R.id.lstIconPacks)).setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Map.Entry<String, ThemeInfo> item = ((Map.Entry<String, ThemeInfo>) parent.getAdapter().getItem(position));
                            ThemeInfo iconPack = item.getValue();
                            showPackIcons(iconPack);
                        }
                    }
            );
        } else {
            // Hides the packs page. setupPager removes its tab as well, because iconPacks is
            // empty.
            findViewById(R.id.page1).setVisibility(View.GONE);
        }

        // The system icon picker button is shown only if some activity handles the
        // ACTION_PICK_ICON action. The button itself launches the image PICK chooser above.
        List systemIntents = StringUtils2.queryFilteredActivities(this, new Intent("org.adw.launcher.icons.ACTION_PICK_ICON"), "com.dalrovo.android.justinstalled.IconPickerActivity");
        if ( systemIntents.size() == 0 ) {
            systemIconPickerButton.setVisibility(View.GONE);
        }

        // Captured so the AsyncTask callbacks can reach activity members and construct the inner
        // adapter.
        final IconPickerActivity that = this;
        new AsyncTask<Void, Void, Void>() {
            List icons;

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread. The copy means the background step never touches the
                // activity's list.
                this.icons = new ArrayList();
                icons.addAll(that.additionalIcons);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Defaults are used only when no ADDITIONAL_ICONS were given: seven home drawables
                // followed by the category entries.
                if (icons.size() == 0) {
                    icons.add(Integer.valueOf(R.drawable.icon_home_untagged));
                    icons.add(Integer.valueOf(R.drawable.icon_home_favourites));
                    icons.add(Integer.valueOf(R.drawable.icon_home_all_apps));
                    icons.add(Integer.valueOf(R.drawable.icon_home_all_games));
                    icons.add(Integer.valueOf(R.drawable.icon_home_last_used));
                    icons.add(Integer.valueOf(R.drawable.icon_home_last_used_games));
                    icons.add(Integer.valueOf(R.drawable.icon_home_most_used));

                    icons.addAll(StringUtils2.getCatIcons(that, true));
                }

                // Adds the launchable apps sorted by name, then nine drawer drawables. An
                // SQLException skips the rest of this block, so the drawer drawables are then
                // missing too.
                try {
                    icons.addAll(DatabaseHelper.getAllLaunchableAppsInfo(that, SearchFilters.SortOrder.NAME));
                    icons.add(Integer.valueOf(R.drawable.jdrawer1));
                    icons.add(Integer.valueOf(R.drawable.jdrawer2));
                    icons.add(Integer.valueOf(R.drawable.jdrawer3));
                    icons.add(Integer.valueOf(R.drawable.jdrawer4));
                    icons.add(Integer.valueOf(R.drawable.jdrawer5));
                    icons.add(Integer.valueOf(R.drawable.jdrawer6));
                    icons.add(Integer.valueOf(R.drawable.jdrawer7));
                    icons.add(Integer.valueOf(R.drawable.jdrawer8));
                    icons.add(Integer.valueOf(R.drawable.jdrawer9));
                } catch (SQLException e) {
                    Log.e(LogTags.TAG, "Error in doInBackground", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The adapter is set on the UI thread once loading ends. Until then the grid has
                // no adapter and shows nothing.
                iconPickerGrid.setAdapter(that.new IconListAdapter(that, R.layout.activity_icon_picker, this.icons));
            }
        }.execute((Void) null);

        iconPickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON", Uri.parse("content://result_uri"));
                // Branches on the three item types that the list can hold. An item of any other
                // type still returns RESULT_OK, but without an "icon" extra.
                if (parent.getItemAtPosition(position) instanceof String) {
                    intent.putExtra("icon", StringUtils2.getSelectedCatIcon(view.getContext(), parent.getItemAtPosition(position).toString()));
                } else if (parent.getItemAtPosition(position) instanceof Integer) {
                    intent.putExtra("icon", BitmapFactory.decodeResource(getResources(), ((Integer) parent.getItemAtPosition(position))));
                } else if (parent.getItemAtPosition(position) instanceof InstalledAppInfo) {
                    intent.putExtra("icon", ((InstalledAppInfo) parent.getItemAtPosition(position)).getCachedAppIcon());
                }
                if (resultReceiver != null) {
                    resultReceiver.send(Activity.RESULT_OK, intent.getExtras());
                } else {
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });

        iconPackIconsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON", Uri.parse("content://result_uri"));
                // Reads the pack from the adapter currently on the grid, so the result comes from
                // whichever pack showPackIcons opened last.
                intent.putExtra("icon", ((IconPackIconAdapter) iconPackIconsGrid.getAdapter()).iconPack.loadBitmap(parent.getItemAtPosition(position).toString()));
                if (resultReceiver != null) {
                    resultReceiver.send(Activity.RESULT_OK, intent.getExtras());
                } else {
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });

    }

    /**
     * Switches the packs page back to list mode. The proposal text names the target app when its
     * record is known, and otherwise shows a generic prompt with the instructions hidden.
     */
    private void showIconPacks() {
        showingPackIcons = false;
        findViewById(R.id.lstIconPacks).setVisibility(View.VISIBLE);
        findViewById(R.id.lstIconPackIcons).setVisibility(View.GONE);
        if (packageAppInfo != null) {
            ((TextView) findViewById(R.id.txtPackProposal)).setText(getString(R.string.icon_packs_proposal, packageAppInfo.getAppName()));
            findViewById(R.id.txtPackInstructions).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txtPackInstructions).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txtPackProposal)).setText(getString(R.string.choose_icon_pack));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the system locale before the activity uses it for resources.
        super.attachBaseContext(LocaleHelper.wrapWithSystemLocale(newBase));
    }

    /**
     * Switches the packs page to grid mode for one pack and titles it with the pack's label. A new
     * adapter is built on each call.
     */
    public void showPackIcons(ThemeInfo iconPack) {
        showingPackIcons = true;
        findViewById(R.id.txtPackInstructions).setVisibility(View.GONE);
        findViewById(R.id.lstIconPacks).setVisibility(View.GONE);
        findViewById(R.id.lstIconPackIcons).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtPackProposal)).setText(iconPack.label);
        iconPackIconsGrid.setAdapter(new IconPackIconAdapter(this, R.layout.activity_icon_picker, iconPack));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, such as the user backing out of an external picker, is passed on and
        // closes this picker too. An OK result with an unknown request code is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ICON_PICKING_REQEST:
                case ICON_PICKING_REQEST_GALLERY:
                    Intent resultIntent = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON", Uri.parse("content://result_uri"));
                    try {
                        Bitmap selectedBitmap = null;
                        // A returned URI is decoded through the content resolver. Otherwise a
                        // Bitmap in the "icon" extra is used. If neither is present, RESULT_OK is
                        // sent with no icon.
                        if (data.getData() != null) {
                            selectedBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
                        } else if (data.getExtras() != null) {
                            selectedBitmap = (Bitmap) data.getExtras().get("icon");
                        }

                        if (selectedBitmap != null) {
                            // External images are scaled to app icon size before being returned.
                            selectedBitmap = AppDbUtils.scaleBitmapToAppIconSize(this, selectedBitmap);
                            resultIntent.putExtra("icon", selectedBitmap);
                        }
                        if (resultReceiver != null) {
                            resultReceiver.send(Activity.RESULT_OK, resultIntent.getExtras());
                        } else {
                            setResult(Activity.RESULT_OK, resultIntent);
                        }
                        finish();
                    } catch (SecurityException ex) {
                        Log.e(LogTags.TAG, "Error in onActivityResult", ex);
                        Toast.makeText(this, "Unable to read icon, Jina is not allowed to access external storage.", Toast.LENGTH_SHORT).show();
                        if (resultReceiver != null) {
                            // The receiver gets code 0, which equals RESULT_CANCELED, together
                            // with a null bundle.
                            resultReceiver.send(0, null);
                        } else {
                            setResult(RESULT_CANCELED, resultIntent);
                        }
                        finish();
                    } catch (Exception ex) {
                        Log.e(LogTags.TAG, "Error in onActivityResult", ex);
                        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();

                        if (resultReceiver != null) {
                            resultReceiver.send(0, null);
                        } else {
                            setResult(RESULT_CANCELED, resultIntent);
                        }
                        finish();
                    }
                    break;
                default:
                    break;
            }
        } else {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While a pack's icons are shown, back returns to the pack list instead of closing the
        // activity.
        if (showingPackIcons) {
            showIconPacks();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before any theme is applied, so onDestroy can put back the state that was in place
        // when the activity started.
        this.themeAttributes = ThemeUtils.ThemeAttributes.fromThemeUtils();

        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it. THEME_ATTRS overrides the preferred theme.
        if (getIntent().hasExtra("THEME_ATTRS") && getIntent().getParcelableExtra("THEME_ATTRS") != null) {
            intentThemeAttributes = getIntent().getParcelableExtra("THEME_ATTRS");
            ThemeUtils.applyTheme(this,
                    intentThemeAttributes.themeId, intentThemeAttributes.sidebarMode, intentThemeAttributes.folderMode);
        } else {
            ThemeUtils.applyPreferredTheme(this, true);
        }

        // Read before PACKAGE_NAME so that the lookup below can choose between the package-level
        // and activity-level record.
        if (getIntent().hasExtra("ACTIVITY_NAME")) {
            activityName = getIntent().getStringExtra("ACTIVITY_NAME");
        }
        if (getIntent().hasExtra("PACKAGE_NAME")) {
            packageName = getIntent().getStringExtra("PACKAGE_NAME");
            if (activityName == null) {
                packageAppInfo = DatabaseHelper.getInstalledAppInfoByPackage(this, packageName);
            } else {
                packageAppInfo = DatabaseHelper.getInstalledAppInfoRT(this, packageName, activityName);
            }
        }

        super.onCreate(savedInstanceState);
        // setupViews must run before setupPager, because the pager reads iconPacks and the page
        // views from the layout that setupViews inflates.
        setupViews();
        setupPager();
    }

    private void setupPager() {
        viewPager = (ViewPager) findViewById(R.id.container);
        // A limit of 3 keeps all pages attached. The pages are views in the activity layout and
        // are never inflated or removed by the adapter.
        viewPager.setOffscreenPageLimit(3); // up to 3 tabs

        // Adds the icon packs tab only when at least one pack was found.
        final TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(iconPacks.size() > 0);
        viewPager.setAdapter(tabPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the theme snapshot from onCreate after the activity is destroyed.
        themeAttributes.applyToThemeUtils();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reapplies THEME_ATTRS from the activity's current intent, then rebuilds all views and
        // the pager.
        if (getIntent().hasExtra("THEME_ATTRS")) {
            intentThemeAttributes = getIntent().getParcelableExtra("THEME_ATTRS");
            ThemeUtils.applyTheme(this,
                    intentThemeAttributes.themeId, intentThemeAttributes.sidebarMode, intentThemeAttributes.folderMode);
        }
        setupViews();
        setupPager();
    }

    private ViewPager viewPager;
    /**
     * Maps tab positions onto the three page views already in the layout. The packs page is
     * optional, and its presence shifts every other position by one.
     */
    class TabPagerAdapter extends PagerAdapter {
        private final boolean hasHeaderPage;

        public TabPagerAdapter(boolean hasHeaderPage) {
            this.hasHeaderPage = hasHeaderPage;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // with icon packs shown, their page sits at -1 after the shift
            if (hasHeaderPage) position--;

            // With the header page, positions 0, 1 and 2 become -1, 0 and 1, giving icon packs,
            // local images and more. Without it, 0 and 1 map directly to local images and more.
            switch (position) {
                case -1:
                    return getString(R.string.icon_packs);
                case 0:
                    return getString(R.string.local_images);
                case 1:
                    return getString(R.string.more);
                default:
                    return "";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (hasHeaderPage) position--;

            // Stays 0 only for a position outside the switch; getCount keeps positions inside it.
            int pageId = 0;

            switch (position) {
                case -1:
                    // The page ids do not follow tab order: -1 shows page1, 0 shows page3 and 1
                    // shows page2.
                    pageId = R.id.page1;
                    break;
                case 0:
                    pageId = R.id.page3;
                    break;
                case 1:
                    pageId = R.id.page2;
                    break;
            }

            // Returns the existing view rather than adding one to the container. isViewFromObject
            // matches it by identity.
            View currentPage = findViewById(pageId);
            return currentPage;
        }

        /**
         * Left empty because the pages belong to the activity layout and must stay in place.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {

        }

        @Override
        public int getCount() {
            if (hasHeaderPage) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * Lists one pack's entry names and loads each drawable only when its row is drawn.
     */
    private class IconPackIconAdapter extends ArrayAdapter {

        private final ThemeInfo iconPack;

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_iconpicker_grid, null, false);
            }

            // Skips rows without the expected image view, and positions that may now be past the
            // end after entries were removed.
            if (convertView != null && convertView.findViewById(R.id.grid_item_image) != null && position < getCount()) {
                try {
                    Drawable icon = iconPack.loadDrawable((String) getItem(position));
                    String entryName = (String) getItem(position);

                    // drop entries whose drawable cannot be loaded
                    while ((icon == null) && position < getCount()) {
                        // Removing the entry shifts the next one into the same position. For
                        // example, with [a, b, c], if a fails at position 0, b is tried at
                        // position 0 next. The loop ends when a drawable loads or the position
                        // reaches the new count.
                        remove((String) getItem(position));
                        notifyDataSetChanged();
                        try {
                            icon = iconPack.loadDrawable((String) getItem(position));
                            entryName = (String) getItem(position);
                        } catch (Exception e) {
                        }
                    }

                    ((ImageView) convertView.findViewById(R.id.grid_item_image)).setImageDrawable(icon);
                    ((TextView) convertView.findViewById(R.id.grid_item_label)).setText(entryName);
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in getView", ex);
                }
            }
            return convertView;
        }

        private IconPackIconAdapter(Context context, int textViewResourceId, ThemeInfo iconPack) {
            // Backs the adapter with the pack's entry names, which getView passes to loadDrawable.
            // The pack is kept for the grid's click listener.
            super(context, textViewResourceId, iconPack.getEntries());
            this.iconPack = iconPack;
        }
    }

    /**
     * Renders the mixed list built in setupViews. Each row branches on the item's type: String,
     * Integer resource id, or InstalledAppInfo.
     */
    private class IconListAdapter extends ArrayAdapter {

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_iconpicker_grid, null, false);
            }

            if (convertView != null && convertView.findViewById(R.id.grid_item_image) != null) {
                String entryName = "";
                if (getItem(position) instanceof String) {
                    Bitmap icon = StringUtils2.getSelectedCatIcon(getContext(), (String) getItem(position));
                    ((ImageView) convertView.findViewById(R.id.grid_item_image)).setImageBitmap(icon);
                    // Derives the label by stripping path parts and markers. For example,
                    // "cat_icons/default/foo.png" becomes "foo", and any "#__#" is removed.
                    entryName = ((String) getItem(position))
                            .replace("cat_icons/", "")
                            .replace("default/", "")
                            .replace(".png", "")
                            .replace("#__#","");
                } else if (getItem(position) instanceof Integer) {
                    ((ImageView) convertView.findViewById(R.id.grid_item_image)).setImageResource((Integer) getItem(position));
                } else if (getItem(position) instanceof InstalledAppInfo) {
                    // Loads the stored icon file asynchronously into the row image, and labels the
                    // row with the app name.
                    Picasso.with(getContext())
                            .load("file://" + ((InstalledAppInfo) getItem(position)).getAppIconPath())
                            .into(((ImageView) convertView.findViewById(R.id.grid_item_image)));
                    entryName = ((InstalledAppInfo) getItem(position)).getAppName();
                }

                ((TextView) convertView.findViewById(R.id.grid_item_label)).setText(entryName);
            }
            return convertView;
        }

        /**
         * The list is passed straight to ArrayAdapter, which serves it through getItem.
         */
        private IconListAdapter(Context context, int textViewResourceId, List iconPack) {
            super(context, textViewResourceId, iconPack);
        }
    }
}
