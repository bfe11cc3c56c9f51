package com.dalrovo.android.justinstalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import settings.SettingsLauncher;


/**
 * The settings screens, the look-and-feel panel, themes and the first-run intro, opened as a user
 * does from the drawer's navigation menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final long WEEK_AGO = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;

    private Context context;

    /** Each test is a new device: no helper open on another test's database, no consent given. */
    @Before
    @After
    public void newDevice() throws Exception {
        Start.newDevice();
        JustInstalledApplication.privacyAccepted = false;
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theFirstRunAsksForTheDataConsentBeforeTheDrawer() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", WEEK_AGO, WEEK_AGO, "4.2.1");
        Activity main = Start.launch(new Intent(context, JinaMainActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ThemeChooserActivity.class.getName(), next.getComponent().getClassName());

        Activity intro = Start.launch(next);
        View done = intro.findViewById(R.id.btnIntroDone);
        done.performClick();
        Start.settle();
        // On the statement slide, going on without accepting keeps the user there
        done.performClick();
        Start.settle();
        assertFalse(intro.isFinishing());
        assertFalse(consentStored());

        intro.findViewById(R.id.btnOkCookies).performClick();
        done.performClick();
        Start.settle();
        assertTrue(intro.isFinishing());
        assertTrue(consentStored());
        assertTrue(JustInstalledApplication.cookiesAccepted);
        assertEquals(JinaMainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // The navigation drawer shows the statement again, with its close button only
        Activity drawer = Start.startApp(context, false);
        navigate(drawer, R.id.nav_data_protection);
        Intent statement = shadowOf(drawer).getNextStartedActivity();
        assertTrue(statement.getBooleanExtra("STATEMENT", false));
        Activity shown = Start.launch(statement);
        assertTrue(shown.findViewById(R.id.btnCloseCookies).isShown());
        assertFalse(shown.findViewById(R.id.btnOkCookies).isShown());
    }

    @Test
    public void theLookAndFeelPanelRestylesTheList() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", WEEK_AGO, WEEK_AGO, "4.2.1");
        JinaMainActivity main = (JinaMainActivity) Start.startApp(context, false);
        // In the list view, where the rows show the app details
        ((AppListFragment) main.getSupportFragmentManager().findFragmentByTag("101")).switchToDetailView();
        Start.settle();
        assertTrue(shows(main.getWindow().getDecorView(), "Mail"));

        navigate(main, R.id.nav_look_and_feel);
        DialogFragment panel = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("drawer_settings_dialog");
        assertNotNull(panel);
        panel.getDialog().findViewById(R.id.switchShowAppName).performClick();
        Start.settle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("drw_show_appname", true));
        assertFalse(shows(main.getWindow().getDecorView(), "Mail"));

        // The icon pack button with no pack installed only says so
        panel.getDialog().findViewById(R.id.imgApplyIconPack).performClick();
        Start.settle();
        assertEquals(context.getString(R.string.no_icon_pack_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePreferenceScreensOpenAndTheirKeysTakeEffect() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", WEEK_AGO, WEEK_AGO, "4.2.1");
        JinaMainActivity main = (JinaMainActivity) Start.startApp(context, false);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);

        navigate(main, R.id.nav_settings);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsCommonActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(R.xml.pref_drawer, open.getIntExtra("extra_header_res", 0));
        Activity settings = Start.launch(open);
        PreferenceFragment screen = preferenceFragment(settings);
        assertTrue(screen instanceof DrawerPreferenceFragment);

        // A default filter is told to the lists
        final boolean[] told = {false};
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        told[0] = true;
                    }
                }, new IntentFilter("MOBEE_DEF_FILTERS_CHANGED"));
        TwoStatePreference includeHidden = (TwoStatePreference) screen.findPreference("include_hidden");
        includeHidden.setChecked(!includeHidden.isChecked());
        Start.settle();
        assertTrue(told[0]);

        // The export path asks for storage first, then goes through the in-app explorer, which
        // returns the folder in its action
        Preference exportPath = screen.findPreference("export_path");
        exportPath.getOnPreferenceClickListener().onPreferenceClick(exportPath);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(settings).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        exportPath.getOnPreferenceClickListener().onPreferenceClick(exportPath);
        Intent explorer = shadowOf(settings).getNextStartedActivity();
        assertEquals(com.dalrovo.android.getdirectory.FileExplorerActivity.class.getName(), explorer.getComponent().getClassName());
        assertNotNull(explorer.getStringExtra("START_PATH"));
        java.io.File chosen = new java.io.File(context.getExternalFilesDir(null), "exports");
        chosen.mkdirs();
        shadowOf(settings).receiveResult(explorer, Activity.RESULT_OK, new Intent(chosen.getAbsolutePath()));
        assertEquals(chosen.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(context).getString("export_path", null));
        assertEquals(chosen.getAbsolutePath(), PrefsManager.exportPath);

        // Usage access opens the system screen
        Preference usage = screen.findPreference("usage_stats_permission");
        usage.getOnPreferenceClickListener().onPreferenceClick(usage);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        // A new language asks for a restart
        ((ListPreference) screen.findPreference("user_lang")).setValue("it");
        Start.settle();
        Dialog restart = ShadowDialog.getLatestDialog();
        assertNotNull(restart);
        assertTrue(restart.isShowing());
        assertEquals("it", PrefsManager.userLang);

        // A theme is applied to the next screens
        ListPreference theme = (ListPreference) screen.findPreference("app_theme");
        String other = theme.getEntryValues()[0].toString().equals(theme.getValue()) ? theme.getEntryValues()[1].toString() : theme.getEntryValues()[0].toString();
        theme.setValue(other);
        Start.settle();
        assertEquals(Integer.parseInt(other), PrefsManager.appTheme);
        assertEquals("the screens opened next take it", Integer.parseInt(other), ThemeUtils.themeId);

        // The other screens that the drawer opens
        navigate(main, R.id.nav_drawer_everywhere);
        Activity overlays = Start.launch(shadowOf(main).getNextStartedActivity());
        assertTrue(preferenceFragment(overlays) instanceof SidebarSettingsFragment);
        // without usage access the blacklist row asks for it; the quick-access row opens its dialog
        shadowOf((AppOpsManager) overlays.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        Preference blacklist = preferenceFragment(overlays).findPreference("sidebar_blacklist");
        blacklist.getOnPreferenceClickListener().onPreferenceClick(blacklist);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult usageAccess = shadowOf(overlays).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usageAccess.intent.getAction());
        assertEquals(12, usageAccess.requestCode);
        Preference quickAccess = preferenceFragment(overlays).findPreference("slim_sidebar_quick_access");
        quickAccess.getOnPreferenceClickListener().onPreferenceClick(quickAccess);
        Dialog quick = ShadowDialog.getLatestDialog();
        assertTrue(quick.isShowing());
        // a slot opens the app picker; the picked app fills it in the open dialog
        quick.findViewById(R.id.imgShortcut1).performClick();
        Activity picker = Start.launch(shadowOf(overlays).getNextStartedActivity());
        OverlaysTest.clickRow(Start.find(picker.getWindow().getDecorView(), v -> v instanceof TextView && "Mail".contentEquals(((TextView) v).getText())));
        Start.settle();
        assertEquals(com.dalrovo.android.justinstalled.db.DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail").getId(),
                PrefsManager.getInternalPref(context, "SLIM_SIDEBAR_QUICK1", -1));
        assertNull(((android.widget.ImageView) quick.findViewById(R.id.imgShortcut1)).getColorFilter());
        main.openFoldersSettings();
        Activity folders = Start.launch(shadowOf(main).getNextStartedActivity());
        assertNotNull(preferenceFragment(folders).findPreference("folders_default_sortby"));
        SettingsLauncher.launch(R.xml.pref_folder, "", true, main, SettingsCommonActivity.class,
                FolderSettingsFragment.class, true, "FOLDER", null);
        Activity folder = Start.launch(shadowOf(main).getNextStartedActivity());
        assertTrue(preferenceFragment(folder) instanceof FolderSettingsFragment);
        assertNotNull(preferenceFragment(folder).findPreference("export_path"));
        navigate(main, R.id.nav_appdb);
        app.picker.ApkSettingsFragment appDb = (app.picker.ApkSettingsFragment) main.getSupportFragmentManager().findFragmentByTag("314");
        assertTrue(appDb.isAdded());
        // retrieving the categories now queues a scrape of all apps; while one runs, it asks to stop it
        Preference retrieve = appDb.findPreference("retrieve_market_category_now");
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(context);
        int queued = work.getWorkInfosByTag("MARKET_SCRAPER_SERVICE_WORKER_INIT_TAG").get().size();
        app.scrape.MarketScraperDelegate.scraping = false;
        retrieve.getOnPreferenceClickListener().onPreferenceClick(retrieve);
        assertEquals(queued + 1, work.getWorkInfosByTag("MARKET_SCRAPER_SERVICE_WORKER_INIT_TAG").get().size());
        app.scrape.MarketScraperDelegate.scraping = true;
        retrieve.getOnPreferenceClickListener().onPreferenceClick(retrieve);
        app.scrape.MarketScraperDelegate.scraping = false;
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.dalrovo.android.justinstalled.action.CONFIRM_STOP_SCRAPE".equals(i.getAction())));
    }

    @Test
    public void anInstalledIconPackIsOfferedAndApplied() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", WEEK_AGO, WEEK_AGO, "4.2.1");
        Start.installApp(context, "org.example.icons", "Round Icons", WEEK_AGO, WEEK_AGO, "1.0");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("org.example.icons", "org.example.icons.MainActivity"), new IntentFilter("org.adw.launcher.THEMES"));
        JinaMainActivity main = (JinaMainActivity) Start.startApp(context, false);

        navigate(main, R.id.nav_look_and_feel);
        DialogFragment panel = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("drawer_settings_dialog");
        panel.getDialog().findViewById(R.id.imgApplyIconPack).performClick();
        Start.settle();
        android.app.AlertDialog chooser = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.Spinner packs = chooser.findViewById(R.id.spinIconPacks);
        assertEquals("org.example.icons", ((java.util.Map.Entry) packs.getSelectedItem()).getKey());
        chooser.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(chooser, confirm);
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertEquals("org.example.icons", PrefsManager.getInternalPref(context, "CURRENT_ICONPACK", ""));
    }

    @Test
    public void theIconPickerReturnsTheChosenIcon() throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", WEEK_AGO, WEEK_AGO, "4.2.1");
        Start.startApp(context, false);
        Activity picker = Start.launch(new Intent(context, IconPickerActivity.class).putExtra("PACKAGE_NAME", "org.example.mail"));
        GridView grid = picker.findViewById(R.id.iconPickerGrid);
        assertTrue(grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(shadowOf(picker).getResultIntent().getParcelableExtra("icon") instanceof Bitmap);
    }

    @Test
    public void theNavigationExtrasOpenTheirIntents() throws Exception {
        JinaMainActivity main = (JinaMainActivity) Start.startApp(context, false);

        navigate(main, R.id.nav_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof app.picker.AboutDialog);
        assertTrue(about.isShowing());

        navigate(main, R.id.nav_rate);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + context.getPackageName(), rate.getDataString());

        navigate(main, R.id.nav_share_jina);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(context.getPackageName()));

        navigate(main, R.id.nav_how_to);
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertNotNull(help.getData());
    }

    private boolean consentStored() {
        SharedPreferences cookies = context.getSharedPreferences("coockiesPreferences", Context.MODE_PRIVATE);
        return cookies.getBoolean("cookiesAccepted", false);
    }

    /** Picks an entry of the navigation drawer's menu, as a tap on it does. */
    static void navigate(Activity main, int item) throws InterruptedException {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        Start.settle();
    }

    /** The preference page that a settings screen shows. */
    static PreferenceFragment preferenceFragment(Activity settings) {
        for (android.app.Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) {
                return (PreferenceFragment) f;
            }
        }
        return null;
    }

    /** Whether a view on the screen shows the text. */
    static boolean shows(View v, String text) {
        return Start.find(v, w -> w instanceof TextView && w.isShown() && text.contentEquals(((TextView) w).getText())) != null;
    }
}
