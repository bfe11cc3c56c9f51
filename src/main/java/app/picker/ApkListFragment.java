/*
 * Builds a list of backup records found in the export folder set in PrefsManager.exportPath, then
 * offers actions for each record in a bottom sheet. On each resume, loadApkList reads every .jina
 * file as a JSON record on a background task. It reads through the storage access framework when
 * the path is a content URI and through java.io.File otherwise, attaching matching .apk/.zip and
 * .jina URIs, sorting by label and flagging matching database rows as backed up. The resulting
 * appList is bound to a RecyclerView by updateList, which a local broadcast can also trigger while
 * the fragment is between onResume and onPause.
 */
package app.picker;

import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.InstalledAppsAdapter;

import app.folders.PermissionHelper;

import settings.SettingsLauncher;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.DrawerPreferenceFragment;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.SettingsCommonActivity;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import logging.LogTags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click listener: a tap on a row arrives in onItemClick and opens that
 * entry's bottom sheet.
 */
public class ApkListFragment extends Fragment
        implements InstalledAppsAdapter.ItemClickListener {

    private boolean loaded = false;

    /**
     * Lets the host supply colors when no THEME_ATTRS argument is passed; showEntryMenu reads
     * fields of themeAttributes directly, so one of the two sources has to set it before a row is
     * tapped.
     */
    public void setThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
    }

    protected ThemeUtils.ThemeAttributes themeAttributes;

    enum SortOrder {
        NAME, DATE
    }

    /**
     * Keeps one sort order in a static field, so the value is shared by every instance in the
     * process; onCreate puts it back to NAME whenever a fragment is created.
     */
    public abstract static class SortPrefs {
        public static SortOrder sortOrder = SortOrder.NAME;

        public static void resetSortOrder () {
            SortPrefs.sortOrder = SortOrder.NAME;
        }
    }

    /**
     * The dialog last opened by showProgressDialog; it stays null until the first load starts,
     * which is why dismissProgress checks it.
     */
    private ProgressDialog progressDialog;

    private void dismissProgress() {
        if(this.progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected RecyclerView recyclerView;
    /**
     * Raw list of JSONObject records, one per .jina file that parsed; each loader assigns a fresh
     * list instead of clearing this one, and updateList hands it to a new adapter.
     */
    private ArrayList appList;

    protected View rootView;


    public ApkListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps appList, themeAttributes and the dialog reference across
        // configuration changes instead of recreating the fragment.
        setRetainInstance(true);

        ApkListFragment.SortPrefs.resetSortOrder();
        // THEME_ATTRS is optional; without it themeAttributes keeps whatever setThemeAttributes
        // stored, including a value kept by the retained instance.
        if (getArguments()!=null && getArguments().containsKey("THEME_ATTRS")) {
            themeAttributes = (ThemeUtils.ThemeAttributes)getArguments().getParcelable("THEME_ATTRS");
        }

        // Asks for storage permission with request code 99; onRequestPermissionsResult only
        // forwards to the superclass, so the folder loader's canRead check is what copes with a
        // missing grant.
        PermissionHelper.requestStoragePermissionFragment(this, 99, true);
    }

    protected void loadApkList() {
        // The dialog opens on the calling main thread before the task starts and is closed in
        // onPostExecute, whatever the result.
        showProgress(getString(R.string.building_apk_list));
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // A content-URI export path means a tree chosen through the storage access
                    // framework, read with DocumentFile; any other string is treated as a
                    // file-system path.
                    if (AppFileUtils.isContentUriString(PrefsManager.exportPath.toString())) {
                        loadApkFilesFromSaf();
                    } else {
                        loadApkFilesFromFolder();
                    }

                    // For each record the database row with the same package name, if one exists,
                    // is marked as having a backup; a record without a pname key throws
                    // JSONException, which ends the loop and reports failure.
                    for (JSONObject appEntry : (ArrayList<JSONObject>)appList) {
                        InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(getContext(), appEntry.getString("pname"), null, true);
                        if ( appInfo!=null ) {
                            appInfo.sethasBackup(true);
                            DatabaseHelper.updateInstalledAppInfoLightSync(getContext(), appInfo);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in loadData", e);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread: the list is rebound even after a failure, so records
                // already loaded still appear, and only then is the error toast shown.
                dismissProgress();
                updateList();
                if ( !result ) {
                    Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Reads the export folder through java.io.File; if the folder is unreadable it returns with
     * appList left empty, so the screen shows zero entries.
     */
    protected void loadApkFilesFromFolder() {
        appList = new ArrayList<>();


        String jinaPathStr = PrefsManager.exportPath.toString();
        if ( !jinaPathStr.startsWith("file://")) {
            jinaPathStr = "file://"+jinaPathStr;
        }

        File jinaDir = new File(URI.create(jinaPathStr));
        if ( !jinaDir.canRead()) {
            return;
        }
        File[] children = jinaDir.listFiles();
        for ( File jinaEntry : children) {
            // Only .jina records are parsed; the payload is found by swapping the extension,
            // preferring .apk over .zip: for "Foo.jina" it tries "Foo.apk" then "Foo.zip", and if
            // neither exists the record gets no apkuri key.
            if ( jinaEntry.getName().endsWith(".jina")) {
                // A record that fails to read or parse, or has no iconUri key, is logged and
                // skipped, and the scan goes on with the next file.
                try {
                    JSONObject jsonToImport = new JSONObject(AppFileUtils.readStream(getContext().getContentResolver().openInputStream(Uri.fromFile(jinaEntry)), "utf-8"));

                    String iconUriStr = AppUtils.firstNonEmpty(jsonToImport.getString("iconUri"), "");
                    jsonToImport.put("iconUri", iconUriStr.startsWith("file://") ? iconUriStr : "file://"+iconUriStr);
                    if ( new File(jinaDir, jinaEntry.getName().replace(".jina", ".apk")).exists() ) {
                        jsonToImport.put("apkuri", Uri.fromFile(new File(jinaDir, jinaEntry.getName().replace(".jina", ".apk"))));
                    } else if (new File(jinaDir, jinaEntry.getName().replace(".jina", ".zip")).exists()) {
                        jsonToImport.put("apkuri", Uri.fromFile(new File(jinaDir, jinaEntry.getName().replace(".jina", ".zip"))));
                    }
                    // basename is the file name without its extension, e.g. "Foo" for "Foo.jina";
                    // the delete action passes the entry's basename to deleteApkBackup.
                    jsonToImport.put("basename", jinaEntry.getName().replace(".jina", ""));
                    jsonToImport.put("jinauri", Uri.fromFile(jinaEntry));
                    appList.add(jsonToImport);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in loadDataSAF: " + jinaEntry.getName(), e);
                }
            }

            // Logged for every child of the folder, including files that are not .jina records.
            Log.d(LogTags.TAG, String.format("MainActivity.onResume: %s", jinaEntry.getName()));
        }

        // Sorted by label with String.compareTo, which is case-sensitive: "Zoom" comes before
        // "alpha" because uppercase letters sort first. A record whose label can't be read
        // compares as equal.
        Collections.sort(appList, new Comparator<JSONObject>(){

            @Override
            public int compare(JSONObject a1, JSONObject a2) {
                try {
                    return (a1.getString("label").compareTo(a2.getString("label")));
                } catch (JSONException e) {
                    Log.e(LogTags.TAG, "Error in compare", e);
                    return 0;
                }
            }
        });


    }

    /**
     * Same scan as loadApkFilesFromFolder, but over a DocumentFile tree built from the saved tree
     * URI; companion files are located with findFile, which looks up a child of the tree by name.
     */
    protected void loadApkFilesFromSaf() {
        appList = new ArrayList<>();


        final String prefApkReposDir = PrefsManager.exportPath;

        final DocumentFile jinaDirFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(prefApkReposDir));
        final DocumentFile[] children = jinaDirFile.listFiles();
        for (DocumentFile jinaEntry : children) {
            if (jinaEntry.getName().endsWith(".jina")) {
                try {

                    JSONObject jsonToImport = new JSONObject(AppFileUtils.readStream(getContext().getContentResolver().openInputStream(jinaEntry.getUri()), "utf-8"));
                    // apkuri prefers the .apk document over the .zip one, as the folder loader
                    // does; findFile is called again to fetch the URI once the null check passes.
                    if ( jinaDirFile.findFile(jinaEntry.getName().replace(".jina", ".apk")) != null ) {
                        jsonToImport.put("apkuri", jinaDirFile.findFile(jinaEntry.getName().replace(".jina", ".apk")).getUri());
                    } else if ( jinaDirFile.findFile(jinaEntry.getName().replace(".jina", ".zip")) != null ) {
                        jsonToImport.put("apkuri", jinaDirFile.findFile(jinaEntry.getName().replace(".jina", ".zip")).getUri());
                    }
                    jsonToImport.put("basename", jinaEntry.getName().replace(".jina", ""));
                    jsonToImport.put("jinauri", jinaEntry.getUri());

                    final String iconUriStr = AppUtils.firstNonEmpty(jsonToImport.getString("iconUri"), "");
                    // If the icon location cannot be accessed, requestDirectoryAccess is called
                    // with code 3344 and the method returns at once: this record is not added,
                    // later files are not read and the sort below does not run.
                    if ( !AppFileUtils.hasContentAccess(getContext(), iconUriStr)) {
                        requestDirectoryAccess(Uri.parse(iconUriStr), 3344);
                        return;
                    }
                    if (!AppFileUtils.isContentUriString(iconUriStr) && !iconUriStr.startsWith("file://")) {
                        jsonToImport.put("iconUri", "file://"+iconUriStr);
                    }


                    appList.add(jsonToImport);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in loadDataSAF: " + jinaEntry.getName(), e);
                }
            }

            Log.d(LogTags.TAG, String.format("MainActivity.onResume: %s", jinaEntry.getName()));
        }

        // Orders by label the same way as the folder loader, case-sensitively and with unreadable
        // labels comparing as equal.
        Collections.sort(appList, new Comparator<JSONObject>(){

            @Override
            public int compare(JSONObject a1, JSONObject a2) {
                try {
                    return (a1.getString("label").compareTo(a2.getString("label")));
                } catch (JSONException e) {
                    Log.e(LogTags.TAG, "Error in compare", e);
                    return 0;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only builds the empty list and the settings button; rows are bound later by updateList
        // once loadApkList has filled appList.
        rootView = inflater.inflate(R.layout.fs_fragment_apk_list, container, false);

        Context context = rootView.getContext();

        recyclerView = rootView.findViewById(R.id.lstContent);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        rootView.findViewById(R.id.imgSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the APK manager preference screen from pref_apk_manager in
                // SettingsCommonActivity, passing this fragment's themeAttributes along.
                SettingsLauncher.launch(
                        R.xml.pref_apk_manager,
                        ApkListFragment.this.getString(R.string.settings),
                        true,
                        ApkListFragment.this.getActivity(),
                        SettingsCommonActivity.class,
                        DrawerPreferenceFragment.class,
                        true,
                        "APKMANAGER",
                        themeAttributes);
            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before the reload starts; onPause removes the receiver, so the two calls stay
        // paired across each resume and pause.
        registerUpdateReceiver();

        // Reloading on every resume picks up backups added or deleted while the fragment was not
        // visible.
        loadApkList();

    }

    public void onEntryClick(View v, InstalledAppsAdapter.AppViewHolder entry, int position) {
        showEntryMenu(entry);
    }

    protected void showEntryMenu(final InstalledAppsAdapter.AppViewHolder entry) {
        // Builds the menu off-screen with MenuBuilder so the bottom sheet can read it; the first
        // item serves as a header showing the entry's label.
        Menu menu = new MenuBuilder(this.getContext());
        SupportMenuInflater menuInflater = new SupportMenuInflater(this.getContext());
        menuInflater.inflate(R.menu.apk_entry_menu, menu);
        (menu.getItem(0)).setTitle(entry.getLabel());

        try {

            // Backup actions start hidden and are shown only when buildBackupName returns true for
            // the package; if any step throws, the items keep the visibility set so far and the
            // sheet still opens.
            menu.findItem(R.id.bck_restore_apk).setVisible(false);
            menu.findItem(R.id.bck_install_apk).setVisible(false);
            menu.findItem(R.id.bck_delete_apk).setVisible(false);

            if ( AppFileUtils.buildBackupName(entry.getPname())) {
                // Restore is offered when the package is not installed and install when it is;
                // both lead to the same restoreApk call below.
                if (!AppListManager.isPackageInstalled(getContext(), entry.getPname())) {
                    menu.findItem(R.id.bck_restore_apk).setVisible(true);
                    menu.findItem(R.id.bck_install_apk).setVisible(false);
                } else {
                    menu.findItem(R.id.bck_restore_apk).setVisible(false);
                    menu.findItem(R.id.bck_install_apk).setVisible(true);
                }
                menu.findItem(R.id.bck_delete_apk).setVisible(true);
            }

        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in showBottomSheet", e);
        }

        // Reads four colors from themeAttributes, so this call depends on themeAttributes having
        // been set from THEME_ATTRS or setThemeAttributes.
        BottomSheetBuilder builder = new BottomSheetBuilder(getContext())
                .setMode(BottomSheetBuilder.MODE_LIST)
                .expandOnStart(true)
                .setMenu(menu)
                .setBackgroundColor(themeAttributes.defaultBackgroundSolid)
                .setTitleTextColor(themeAttributes.textColorPrimaryLight)
                .setIconTintColor(themeAttributes.listMenuColorOverlay)
                .setItemTextColor(themeAttributes.textColorPrimary)
                .setItemClickListener(new BottomSheetItemClickListener() {
                    @Override
                    public void onBottomSheetItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.bck_view_in_jina:
                                try {

                                    // The detail view opens only while the main activity instance
                                    // exists; otherwise the tap does nothing.
                                    if (JinaMainActivity.getInstance() != null) {
                                        JinaMainActivity.getInstance().showAppDetail(DatabaseHelper.getInstalledAppInfo(getContext(), entry.getPname(), null, true), false);
                                    }
                                } catch (Exception e) {
                                    Log.e(LogTags.TAG, "Error in view_in_jina", e);
                                    Toast.makeText(getContext(), "Unable to show app details", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case R.id.bck_install_apk:
                            case R.id.bck_restore_apk:
                                try {
                                    // Install and restore share this branch; the list is reloaded
                                    // only when restoreApk returns without throwing.
                                    AppFileUtils.restoreApk(entry.getPname());
                                    loadApkList();
                                } catch (Exception e) {
                                    Log.e(LogTags.TAG, "Error in onBottomSheetItemClick", e);
                                }
                                break;
                            case R.id.bck_delete_apk:
                                try {
                                    // Removes the backup files by basename, clears the database
                                    // flag that loadApkList set, confirms with a toast and
                                    // reloads; a failure at any step is only logged and the later
                                    // steps are skipped.
                                    AppFileUtils.deleteApkBackup(entry.getBasename());
                                    InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(getContext(), entry.getPname(), null, true);
                                    appInfo.sethasBackup(false);
                                    DatabaseHelper.updateInstalledAppInfoLightSync(getContext(), appInfo);
                                    Toast.makeText(getContext(), R.string.action_done, Toast.LENGTH_SHORT).show();
                                    loadApkList();
                                } catch (Exception e) {
                                    Log.e(LogTags.TAG, "Error in onBottomSheetItemClick", e);
                                }
                                break;
                            case R.id.bck_extract_icon:
                                // An icon URI without a scheme is taken as a file name inside the
                                // temp cache's backups/appicons folder, e.g. "icon.png" resolves
                                // to backups/appicons/icon.png there.
                                File cache = new File(AppFileUtils.getTmpCacheDir(getContext()), "backups");
                                File iconsFolder = new File(cache, "appicons");

                                String iconUriStr = entry.getIconUri();
                                Uri imageUri = Uri.parse(iconUriStr).getScheme() != null ? Uri.parse(iconUriStr) : Uri.fromFile(new File(iconsFolder, iconUriStr));
                                // Other apps can't open a file uri: a file is shared through the app's file provider.
                                if (ContentResolver.SCHEME_FILE.equals(imageUri.getScheme())) {
                                    imageUri = FileProvider.getUriForFile(getContext(), "com.dalrovo.android.jinaFS.fileprovider", new File(imageUri.getPath()));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                // The read grant lets the receiving app open the content URI that
                                // the file provider produced.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.setDataAndType(imageUri,getActivity().getContentResolver().getType(imageUri));
                                shareIntent.setType("image/png");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                try {
                                    startActivity(Intent.createChooser(shareIntent, "Share Image"));
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(getContext(), "Sorry, no activities available to share the app icon", Toast.LENGTH_SHORT).show();
                                    Log.e(LogTags.TAG, "Error in onClick", ex);
                                }
                                break;
                            case R.id.bck_playstore:

                                try {
                                // The market: scheme needs an installed store app to handle it;
                                // with none, startActivity throws and the toast is shown instead.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + entry.getPname())));
                                } catch (Exception e) {
                                    Log.e(LogTags.TAG, "Error in openPlaystore", e);
                                    Toast.makeText(getContext(), "Unable to connect to Google Play", Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }

                });

        // A fresh dialog is built on each tap, with the menu and listener bound to this entry.
        builder.createDialog().show();
    }

    /**
     * Handles the local MOBEE_APK_UPDATED broadcast by rebinding the current appList, without
     * rescanning the folder.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LogTags.TAG, String.format("FragApkList.onReceive: "));

            updateList();
        }
    };

    /**
     * Does nothing until both the view exists and a load has assigned appList. Each call sets a
     * new adapter, writes the entry count into txtAppsFound and notifies AppSettings that a
     * refresh is needed.
     */
    public void updateList() {
        if (recyclerView != null && appList != null) {
            recyclerView.setAdapter(new InstalledAppsAdapter(appList, this));
            ((TextView)rootView.findViewById(R.id.txtAppsFound)).setText(String.valueOf(appList.size()));

            AppSettings.notifyNeedRefresh(getActivity());
        }
    }

    public void registerUpdateReceiver() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver,
                new IntentFilter("MOBEE_APK_UPDATED"));
    }

    public void unregisterUpdateReceiver() {
        try {
            // Any exception here is swallowed, so unregistering cannot interrupt onPause.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
        } catch (Exception e) {}
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterUpdateReceiver();
    }

    @Override
    public void onItemClick(View view, Object viewHolder, int position) {
        // The adapter hands back an untyped holder; the cast expects every row to be bound as an
        // AppViewHolder.
        onEntryClick(view, (InstalledAppsAdapter.AppViewHolder)viewHolder, position);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestDirectoryAccess(Uri uri, int requestCode) {
        // Intentionally a no-op: no directory picker is launched from here
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // 3344 is the code the SAF loader passes to requestDirectoryAccess; on success the chosen
        // tree is granted and its read/write permission persisted so access survives restarts.
        if ( (requestCode==3343 || requestCode==3344) ) {
            if (resultCode == Activity.RESULT_OK) {
                Uri storageRoot = resultData.getData();
                DocumentFile dir = DocumentFile.fromTreeUri(getContext(), storageRoot);
                getContext().grantUriPermission(
                        getContext().getPackageName(), storageRoot, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContext().getContentResolver().takePersistableUriPermission(storageRoot,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // The grant is kept even when the folder turns out unreadable; only a toast
                // reports it.
                if (!dir.canRead() ) {
                    Toast.makeText(getContext(), "Unable to access the Jina apk repository, are you sure you have selected the correct folder?", Toast.LENGTH_LONG).show();
                }
                Log.d(LogTags.TAG, String.format("Open Directory result Uri : %s", resultData.getData()));
            }
        }
    }

    /**
     * Shows an indeterminate dialog titled with the given text; the reference is stored in
     * progressDialog so onPostExecute can close it.
     */
    private void showProgress(String mex) {
        showProgressDialog(mex, "Please wait...");
    }

    private void showProgressDialog(String title, String message) {
        this.progressDialog = ProgressDialog.show(getContext(),
                title, message, true);
    }
}
