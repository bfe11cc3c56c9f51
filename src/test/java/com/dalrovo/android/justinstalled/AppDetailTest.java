package com.dalrovo.android.justinstalled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.receivers.IntentReceiver;
import com.dalrovo.android.justinstalled.utils.ExportStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AppDetailTest extends DeviceTest {

    @Test
    public void theDetailsOpenFromTheListAndFromTheShowDetailsExtraWithTheAppsData() throws Exception {
        installDevice();
        Activity main = Start.startApp(context, false);
        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        mail.setMarketCategory("Communication");
        mail.setPrice(1.5f);
        mail.setAuthor("Example Ltd");
        DatabaseHelper.updateInstalledAppInfo(context, mail, false);

        // from the list: the row's "more" button
        View row = rowOf(main.getWindow().getDecorView(), "Maps");
        assertNotNull("Maps is listed", row);
        row.findViewById(R.id.layoutImgMore).performClick();
        Start.settle();
        assertNotNull(AppDetailFragment.current);
        assertEquals("org.example.maps", AppDetailFragment.current.appInfo.getPackageName());

        // from the extra
        View detail = openDetails(mail.getId());
        assertTrue(shows(detail, "Mail"));
        assertTrue(text(detail, R.id.action_bar_detail_app_subtitle).startsWith("org.example.mail   v4.2.1"));
        assertEquals("Example Ltd", text(detail, R.id.action_bar_detail_app_subtitle2));
        assertEquals("Communication", text(detail, R.id.txtCategoryName));
        assertEquals(String.format("%.2f", 1.5f), text(detail, R.id.txtAppDetailPrice));

        // the entry points tab lists the app's other activity
        selectTab(detail, AppDetailFragment.DetailTab.ENTRYPOINTS);
        ListView activities = detail.findViewById(R.id.lstActivities);
        assertEquals(1, activities.getAdapter().getCount());
        assertEquals("org.example.mail.ComposeActivity", ((android.content.pm.ResolveInfo) activities.getItemAtPosition(0)).activityInfo.name);
    }

    @Test
    public void theActionsOnOneAppAreSavedInTheDb() throws Exception {
        installDevice();
        Start.startApp(context, false);
        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        mail.setLaunchCnt(7);
        mail.setTotalFgTime(5000);
        DatabaseHelper.updateInstalledAppInfo(context, mail, false);
        View detail = openDetails(mail.getId());

        click(detail, R.id.layFavourite);
        assertTrue(reload(mail).isFavorite());
        assertEquals(context.getString(R.string.remove_favourite), text(detail, R.id.txtFavourite));
        click(detail, R.id.layHide);
        assertTrue(reload(mail).isHidden());

        click(detail, R.id.layRename);
        ((EditText) latestDialog().findViewById(R.id.txtDialogRenameApp)).setText("Post");
        confirm();
        assertEquals("Post", reload(mail).getAppName());

        click(detail, R.id.layPrice);
        ((EditText) latestDialog().findViewById(R.id.txtDialogUpdatePrice)).setText("2.5");
        confirm();
        assertEquals(2.5f, reload(mail).getPrice(), 0.001f);

        click(detail, R.id.layResetStats);
        confirm();
        assertEquals(0, reload(mail).getLaunchCnt());
        assertEquals(0, reload(mail).getTotalFgTime());

        // a new icon from the icon picker
        detail = openDetails(mail.getId());
        Activity host = AppDetailFragment.current.getActivity();
        click(detail, R.id.layChangeIcon);
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(IconPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("org.example.mail", pick.intent.getStringExtra("PACKAGE_NAME"));
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("icon", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        Start.settle();
        assertTrue(reload(mail).isCustomIcon());

        // the store origin, from the store chooser of the pencil next to the store row
        click(detail, R.id.imgEditMarket);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) chooser).getListView();
        items.performItemClick(null, 3, items.getItemIdAtPosition(3));
        Start.settle();
        assertEquals(3, reload(mail).getStoreOriginCode());
        assertEquals(context.getString(R.string.show_samsung_market_info), text(detail, R.id.txtShowMarket));

        // the note is saved when the field loses focus
        selectTab(detail, AppDetailFragment.DetailTab.NOTE);
        EditText note = detail.findViewById(R.id.editNote);
        note.requestFocus();
        note.setText("Call the bank back");
        note.clearFocus();
        assertEquals("Call the bank back", reload(mail).getNotes(context).trim());
        detail = openDetails(mail.getId());
        assertEquals("Call the bank back", text(detail, R.id.editNote).trim());
    }

    @Test
    public void theActionsOnOneAppHandTheirIntentsToTheSystem() throws Exception {
        installDevice();
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails");
        spm.addActivityIfNotPresent(settings).exported = true;
        IntentFilter appDetails = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appDetails.addCategory(Intent.CATEGORY_DEFAULT);
        appDetails.addDataScheme("package");
        spm.addIntentFilterForActivity(settings, appDetails);
        Activity main = Start.startApp(context, false);
        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        View detail = openDetails(mail.getId());
        drainStarted();

        click(detail, R.id.layCopyMarketLink);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mail.buildMarketUri(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(detail, R.id.layShareApp);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(mail.buildMarketUri(), share.getStringExtra(Intent.EXTRA_TEXT));

        click(detail, R.id.layExportIcon);
        Intent icon = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = icon.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalrovo.android.jinaFS.fileprovider", stream.getAuthority());
        assertTrue(new File(ExportStorage.getBaseFolder(), "exp/Mail.png").exists());

        click(detail, R.id.layShortcut);
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals("Mail", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());

        click(detail, R.id.layShowAppInfo);
        Intent dummy = nextStarted();
        assertEquals(JinaDummyActivity.class.getName(), dummy.getComponent().getClassName());
        Start.launch(dummy);
        Intent appInfo = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:org.example.mail", appInfo.getDataString());

        // an exported activity, after a confirmation
        selectTab(detail, AppDetailFragment.DetailTab.ENTRYPOINTS);
        ListView activities = detail.findViewById(R.id.lstActivities);
        activities.performItemClick(null, 0, 0);
        confirm();
        assertEquals("org.example.mail.ComposeActivity", nextStarted().getComponent().getClassName());

        // uninstall, after the options are confirmed
        detail = openDetails(mail.getId());
        drainStarted();
        AppDetailFragment shown = AppDetailFragment.current;
        click(detail, R.id.layUninstall);
        confirm();
        Intent delete = nextStarted();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:org.example.mail", delete.getDataString());
        assertFalse("the detail closes", shown.isAdded());
    }

    @Test
    public void anAppNoLongerInstalledCanOnlyBeRemovedFromTheList() throws Exception {
        installDevice();
        Start.startApp(context, false);
        InstalledAppInfo maps = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.maps");
        shadowOf(context.getPackageManager()).removePackage("org.example.maps");
        new IntentReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.maps")));
        Start.settle();
        assertTrue(reload(maps).isUninstalled());

        View detail = openDetails(maps.getId());
        assertEquals(context.getString(R.string.remove_from_list), text(detail, R.id.txtUninstall));
        assertEquals(View.GONE, detail.findViewById(R.id.layShowAppInfo).getVisibility());
        assertFalse(detail.findViewById(R.id.layShareApk).isEnabled());
        assertFalse(detail.findViewById(R.id.layShortcut).isEnabled());

        click(detail, R.id.layUninstall);
        confirm();
        assertNull(DatabaseHelper.getInstalledAppInfo(context, maps.getId()));
    }

    @Test
    public void anEmptyNoteOrABadPriceLeaveNoTrace() throws Exception {
        installDevice();
        Start.startApp(context, false);
        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        View detail = openDetails(mail.getId());
        selectTab(detail, AppDetailFragment.DetailTab.NOTE);
        EditText note = detail.findViewById(R.id.editNote);
        note.requestFocus();
        note.setText("Old note");
        note.clearFocus();
        note.requestFocus();
        note.setText("");
        note.clearFocus();
        assertEquals("", reload(mail).getNotes(context).trim());

        // a price that is no number keeps the old one; an empty one is free
        click(detail, R.id.layPrice);
        ((EditText) latestDialog().findViewById(R.id.txtDialogUpdatePrice)).setText("abc");
        confirm();
        assertEquals(0f, reload(mail).getPrice(), 0.001f);
        assertEquals("Error during price update", ShadowToast.getTextOfLatestToast());

        // an empty name is not taken
        click(detail, R.id.layRename);
        ((EditText) latestDialog().findViewById(R.id.txtDialogRenameApp)).setText("");
        confirm();
        assertEquals("Mail", reload(mail).getAppName());
    }

    /** Two apps; Mail also has a second exported entry point, and both have an icon. */
    private void installDevice() {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 300 * DAY, NOW - 4 * DAY, "4.2.1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 900 * DAY, NOW - 80 * DAY, "7.9");
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        for (String pkg : new String[]{"org.example.mail", "org.example.maps"}) {
            spm.getInternalMutablePackageInfo(pkg).applicationInfo.icon = android.R.drawable.sym_def_app_icon;
            spm.addActivityIfNotPresent(new ComponentName(pkg, pkg + ".MainActivity")).icon = android.R.drawable.sym_def_app_icon;
        }
        ComponentName compose = new ComponentName("org.example.mail", "org.example.mail.ComposeActivity");
        spm.addActivityIfNotPresent(compose).exported = true;
        spm.addIntentFilterForActivity(compose, new IntentFilter(Intent.ACTION_MAIN));
    }

    private View openDetails(int appId) throws Exception {
        Start.launch(new Intent(context, JinaMainActivity.class).putExtra("SHOW_DETAILS", appId));
        return AppDetailFragment.current.getView();
    }

    private InstalledAppInfo reload(InstalledAppInfo app) {
        return DatabaseHelper.getInstalledAppInfo(context, app.getId());
    }

    private static void click(View root, int id) throws Exception {
        assertTrue(root.findViewById(id).performClick());
        Start.settle();
    }

    private static void selectTab(View root, AppDetailFragment.DetailTab tab) throws Exception {
        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(tab.ordinal());
        Start.settle();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm() throws Exception {
        Dialog d = latestDialog();
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Start.settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(View v, String s) {
        return Start.find(v, w -> w instanceof TextView && ((TextView) w).getText().toString().equals(s)) != null;
    }

    /** The list row (a child of the list) that shows the label. */
    private static View rowOf(View v, String label) {
        return Start.find(v, w -> w.getParent() instanceof android.widget.AbsListView && shows(w, label));
    }

    private Intent nextStarted() {
        Intent i = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertNotNull("an activity was started", i);
        return i;
    }

    private void drainStarted() {
        while (shadowOf((android.app.Application) context).getNextStartedActivity() != null) {
            // the launches before the action under test
        }
    }
}
