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
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.databridge.DataBridge;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.InstalledAppsTags;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.SplitAPKInstallService;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.ExportStorage;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long NOW = System.currentTimeMillis();

    /** Each test is a new device. */
    @Before
    @After
    public void newDevice() throws Exception {
        Start.newDevice();
    }

    @Test
    public void aBackupRestoredIntoAnEmptiedDbGivesTheSameRows() throws Exception {
        Context context = startWithTwoApps();
        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        mail.setFavorite(true);
        // About 35 days in the foreground: more than an int holds.
        mail.setTotalFgTime(3_000_000_000L);
        DatabaseHelper.updateInstalledAppInfoLightSync(context, mail);
        PersonalTags work = new PersonalTags("Work");
        DatabaseHelper.createPersonalTagLight(context, work);
        DatabaseHelper.createInstalledAppTag(context, mail, work);
        Folders folder = new Folders();
        folder.setType(Folders.FOLDER_TYPE.USER_FOLDER.value);
        folder.setFolderLabel("Office");
        DatabaseHelper.createFolder(context, folder);
        DatabaseHelper.createFolderItem(context, new FolderItems(folder, mail));
        File note = new File(AppFileUtils.getFilesSubDir(context, "appnotes"), AppFileUtils.buildIconFileName(mail, ".txt"));
        Files.write(note.toPath(), "ask IT".getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bck_probe", "kept").commit();
        List<String> before = rows(context);

        Activity backup = Start.launch(new Intent(context, SettingsManagementActivity.class).setAction("BACKUP"));
        assertTrue(new File(ExportStorage.getBaseFolder(), ExportStorage.BACKUP_FILENAME).exists());
        assertTrue(backup.isFinishing());
        Intent share = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        for (String table : new String[]{"installedapps_tags", "personal_tags", "folder_items", "folders", "installedappinfo"}) {
            DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from " + table);
        }
        note.delete();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("bck_probe").commit();
        assertNull(DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail"));

        Start.launch(new Intent(context, SettingsManagementActivity.class).setAction("RESTORE"));
        assertEquals(before, rows(context));
        assertTrue(DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail").isFavorite());
        assertEquals("ask IT", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
        assertEquals("kept", PreferenceManager.getDefaultSharedPreferences(context).getString("bck_probe", null));
    }

    @Test
    public void aMissingBackupOrABrokenExportChangesNothing() throws Exception {
        Context context = startWithTwoApps();
        DatabaseHelper.createPersonalTagLight(context, new PersonalTags("Work"));
        List<String> before = rows(context);

        Activity restore = Start.launch(new Intent(context, SettingsManagementActivity.class).setAction("RESTORE"));
        assertTrue(restore.isFinishing());
        assertEquals(context.getString(R.string.unable_to_import), ShadowToast.getTextOfLatestToast());

        File broken = new File(context.getCacheDir(), "broken.zip");
        Files.write(broken.toPath(), "not an export".getBytes(StandardCharsets.UTF_8));
        ShadowToast.reset();
        Activity importing = Start.launch(new Intent(context, SettingsManagementActivity.class)
                .setAction("IMPORT").setData(Uri.fromFile(broken)));
        assertTrue(importing.isFinishing());
        assertEquals(context.getString(R.string.unable_to_import), ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows(context));
    }

    @Test
    public void anExportImportedAgainGetsItsTagsAndFoldersWithNewIds() throws Exception {
        Context context = startWithTwoApps();
        InstalledAppInfo maps = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.maps");
        PersonalTags travel = new PersonalTags("Travel");
        travel.setOriginalName("Travel");
        // High ids, which the import can't give again, so the imported rows must be remapped.
        travel.setId(50);
        DatabaseHelper.createPersonalTagLight(context, travel);
        DatabaseHelper.createInstalledAppTag(context, maps, travel);
        Folders tagFolder = new Folders(context, travel);
        tagFolder.setType(Folders.FOLDER_TYPE.TAG.value);
        tagFolder.setId(40);
        DatabaseHelper.createFolder(context, tagFolder);
        Folders trips = new Folders();
        trips.setType(Folders.FOLDER_TYPE.USER_FOLDER.value);
        trips.setFolderLabel("Trips");
        trips.setId(41);
        DatabaseHelper.createFolder(context, trips);
        DatabaseHelper.createFolderItem(context, new FolderItems(trips, maps));
        DatabaseHelper.createFolderItem(context, new FolderItems(trips, tagFolder));
        // an item whose app record is gone is left out of the export
        DatabaseHelper.createFolderItem(context, new FolderItems(trips, 999));

        Start.launch(new Intent(context, SettingsManagementActivity.class).setAction("EXPORT"));
        File export = new File(ExportStorage.getBaseFolder(), ExportStorage.JINA_TMP_FOLDER + ".zip");
        assertTrue(export.exists());

        Activity importing = Start.launch(new Intent(context, SettingsManagementActivity.class)
                .setAction("IMPORT").setData(Uri.fromFile(export)));
        assertFalse("the restart dialog waits for the user", importing.isFinishing());
        PersonalTags imported = DatabaseHelper.findPersonalTagByOriginalName(context, "Travel");
        assertNotNull(imported);
        assertNotEquals(50, imported.getId().intValue());
        boolean tagged = false;
        for (InstalledAppsTags link : DatabaseHelper.getAllInstalledAppsTags(context)) {
            tagged |= link.getApp().getId().equals(maps.getId()) && link.getTag().getId().equals(imported.getId());
        }
        assertTrue(tagged);
        Folders newTrips = null;
        Folders newTagFolder = null;
        for (Folders f : DatabaseHelper.getAllFolders(context, false)) {
            if ("Trips".equals(f.getFolderLabel())) newTrips = f;
            if ("Travel".equals(f.getFolderLabel()) && f.getType() == Folders.FOLDER_TYPE.TAG.value) newTagFolder = f;
        }
        assertNotNull(newTrips);
        assertNotNull(newTagFolder);
        assertNotEquals(41, newTrips.getId().intValue());
        assertEquals(imported.getId().intValue(), newTagFolder.getAuxKey());
        List<Integer> inTrips = new ArrayList<>();
        for (FolderItems item : DatabaseHelper.getAllFolderItems(context)) {
            if (newTrips.getId().equals(item.getFolderId())) inTrips.add(item.getOrigId());
        }
        assertTrue(inTrips.contains(maps.getId()));
        assertTrue(inTrips.contains(newTagFolder.getId()));
        assertFalse(inTrips.contains(999));
    }

    @Test
    public void theApkOfAnInstalledPackageIsSavedFromTheDetailScreen() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        startWithApk(context);
        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        assertFalse(mail.hasBackup());

        Activity detail = Start.launch(new Intent(context, JinaMainActivity.class).putExtra("SHOW_DETAILS", mail.getId()));
        View save = findShown(detail, R.id.layShareApk);
        assertNotNull("the detail screen offers saving the APK", save);
        save.performClick();
        Start.settle();

        File saved = new File(PrefsManager.exportPath, mail.getBaseName() + ".apk");
        assertTrue(saved.exists());
        assertEquals("APK-BYTES", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(PrefsManager.exportPath, mail.getBaseName() + ".png").exists());
        JSONObject sidecar = new JSONObject(new String(Files.readAllBytes(
                new File(PrefsManager.exportPath, mail.getBaseName() + ".jina").toPath()), StandardCharsets.UTF_8));
        assertEquals("org.example.mail", sidecar.getString("pname"));
        assertEquals("4.2.1", sidecar.getString("version"));
        assertTrue(DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail").hasBackup());
    }

    @Test
    public void theApkRepositoryStaysHiddenUntilTheCompanionIsInstalled() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Activity main = startWithApk(context);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_apk_repository).isVisible());
        InstalledAppInfo mail = DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail");
        ((JinaBaseActivity) main).runSingleAction(mail.getId(), null);
        Start.settle();

        // The host's ImageView can't decode an image file (its decoder is null there): the list
        // shows the entry without its saved icon.
        assertTrue(new File(PrefsManager.exportPath, mail.getBaseName() + ".png").delete());

        Start.installApp(context, "com.dalrovo.android.JApkManager", "APK manager", NOW, NOW, "1.0");
        main = Start.launch(new Intent(context, JinaMainActivity.class).putExtra("SHOW_APK_REPOSITORY", true));
        nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_apk_repository).isVisible());
        assertEquals("1", ((android.widget.TextView) findShown(main, R.id.txtAppsFound)).getText().toString());

        RecyclerView list = (RecyclerView) findShown(main, R.id.lstContent);
        list.getChildAt(0).performClick();
        clickSheetItem(context.getString(R.string.install_apk));
        Intent restore = shadowOf(context).getNextStartedActivity();
        while (restore != null && !"com.dalrovo.android.RESTORE_APK".equals(restore.getAction())) {
            restore = shadowOf(context).getNextStartedActivity();
        }
        assertNotNull("the restore goes to the backup companion", restore);
        assertEquals("com.dalrovo.android.japkbackup", restore.getComponent().getPackageName());
        assertEquals("com.dalrovo.android.jinaFS.fileprovider", restore.getData().getAuthority());

        // the saved icon is shared through the file provider, as other apps can't open a file uri
        list.getChildAt(0).performClick();
        clickSheetItem(context.getString(R.string.extract_icon));
        Intent chooser = shadowOf(context).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        list.getChildAt(0).performClick();
        clickSheetItem(context.getString(R.string.delete_apk));
        Start.settle();
        assertFalse(new File(PrefsManager.exportPath, mail.getBaseName() + ".apk").exists());
        assertFalse(new File(PrefsManager.exportPath, mail.getBaseName() + ".jina").exists());
        assertFalse(DatabaseHelper.getInstalledAppInfoByPackage(context, "org.example.mail").hasBackup());
        assertEquals("0", ((android.widget.TextView) findShown(main, R.id.txtAppsFound)).getText().toString());
    }

    /** Presses the row of the open bottom sheet that shows the text. */
    private static void clickSheetItem(String text) throws InterruptedException {
        Start.settle();
        View row = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, row);
        ((View) row.getParent()).performClick();
        Start.settle();
    }

    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aSplitApkZipIsInstalledThroughAPackageInstallerSession() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File zip = new File(context.getCacheDir(), "org.example.game_split.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"base.apk", "split_config.arm64_v8a.apk", "appicon.png"}) {
                out.putNextEntry(new ZipEntry("org.example.game/" + name));
                out.write(("bytes of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        Intent install = SplitAPKInstallService.createInstallIntent(context, Uri.fromFile(zip));
        Activity dummy = Start.launch(install);
        assertTrue(dummy.isFinishing());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals("INSTALL_SPLIT_APK", started.getAction());
        Robolectric.buildService(SplitAPKInstallService.class, started).create().startCommand(0, 1);

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        // The host's installer sends the committed session's result without its status extras.
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        Intent status = shadowOf(context).getNextStartedService();
        assertNotNull("the committed session reports back to the service", status);
        assertEquals(SplitAPKInstallService.class.getName(), status.getComponent().getClassName());
        assertNull(status.getAction());
    }

    private static Context startWithTwoApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.installApp(context, "org.example.mail", "Mail", NOW - 300 * DAY, NOW - 4 * DAY, "4.2.1");
        Start.installApp(context, "org.example.maps", "Maps", NOW - 900 * DAY, NOW - 80 * DAY, "7.9");
        Start.startApp(context, false);
        return context;
    }

    /**
     * Starts on a device where org.example.mail's APK file exists, as the package manager reports
     * it, and where the user granted the storage permissions.
     */
    private static Activity startWithApk(Application context) throws Exception {
        Start.installApp(context, "org.example.mail", "Mail", NOW - 30 * DAY, NOW - DAY, "4.2.1");
        File apk = new File(context.getCacheDir(), "org.example.mail/base.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "APK-BYTES".getBytes(StandardCharsets.UTF_8));
        PackageInfo pi = context.getPackageManager().getPackageInfo("org.example.mail", 0);
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(pi);
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        return Start.startApp(context, false);
    }

    private static View findShown(Activity activity, int id) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(id) != null) {
                return f.getView().findViewById(id);
            }
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) {
                View v = ((androidx.fragment.app.DialogFragment) f).getDialog().findViewById(id);
                if (v != null) return v;
            }
        }
        return activity.findViewById(id);
    }

    private static List<String> rows(Context context) {
        List<String> rows = new ArrayList<>();
        for (String pkg : new String[]{"org.example.mail", "org.example.maps"}) {
            InstalledAppInfo app = DatabaseHelper.getInstalledAppInfoByPackage(context, pkg);
            rows.add("app " + app.getId() + " " + pkg + " " + app.isFavorite() + " " + app.getInstallDate() + " " + app.getTotalFgTime());
        }
        for (PersonalTags t : DatabaseHelper.getAllTags(context)) {
            rows.add("tag " + t.getId() + " " + t.getTagName());
        }
        for (InstalledAppsTags l : DatabaseHelper.getAllInstalledAppsTags(context)) {
            rows.add("link " + l.getId() + " " + l.getApp().getId() + " " + l.getTag().getId());
        }
        for (Folders f : DatabaseHelper.getAllFolders(context, false)) {
            rows.add("folder " + f.getId() + " " + f.getType() + " " + f.getFolderLabel());
        }
        for (FolderItems i : DatabaseHelper.getAllFolderItems(context)) {
            rows.add("item " + i.getId() + " " + i.getFolderId() + " " + i.getOrigId() + " " + i.getType());
        }
        return rows;
    }
}
