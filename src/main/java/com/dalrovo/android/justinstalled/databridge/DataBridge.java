/*
 * Exports the launcher's tags, favorites, folders and folder items to a zipped JSON backup and
 * restores them from one. Export builds an ExportContainer over a work folder under the export
 * base folder, writes it as exp.json beside any copied icon files, zips the folder and deletes it.
 * Import unzips a stream into the base folder, reads exp.json from the subfolder named by
 * tmpFname, wipes the tag and folder tables and recreates the rows. The two static maps translate
 * ids from the backup to the ids the database assigns. Tags must be imported before folders, and
 * folders before folder items, because each step reads ids recorded by the step before;
 * performImportJSON runs all of this on a background task with a progress dialog and then asks for
 * a restart.
 */
package com.dalrovo.android.justinstalled.databridge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaAuthHelperActivity;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.SideBarActivity;
import com.dalrovo.android.justinstalled.ThemeChooserActivity;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.services.LoadDbService;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.ExportStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;

import com.squareup.picasso.Picasso;

import org.apache.commons.io.FileUtils;

import logging.LogTags;

public class DataBridge extends ExportStorage {

    /**
     * Name of the JSON entry inside each backup folder; export writes it at the top of the work
     * folder and import reads it back from the same relative place.
     */
    public static final String EXP_JSON_FILE = "exp.json";
    /**
     * Maps a backup tag id to the new database tag id. It is reset at the start of each data
     * import, filled by importJSONTags and read by importJSONFolder for TAG folders; being static,
     * it is shared by every caller.
     */
    public static HashMap<Integer, Integer> tagKeysTranscod = new HashMap<>();
    /**
     * Maps a backup folder id to the new folder id; filled as folders are created and read when
     * folder items resolve their parent and target folders.
     */
    public static HashMap<Integer, Integer> foldersIdTranscod = new HashMap<>();

    /**
     * Returns the zip file. withIcons decides whether icons go into the backup, and because the
     * container is given a work folder they are copied there as files rather than embedded as
     * strings; folderName names both the work folder and the zip.
     */
    public static File exportJSON(Context context, boolean withIcons, String folderName) throws FileNotFoundException {
        File r = null;
        File backupFolder = ExportStorage.getBaseFolder();
        if (!backupFolder.exists())
            backupFolder.mkdirs();
        // With a null name the work folder falls back to a fixed temporary name.
        File newBakFolder = new File(backupFolder, folderName == null ? "jina_tmp.tmp001" : folderName);
        if ( !newBakFolder.exists() ) {
            newBakFolder.mkdirs();
        } else {
            // An existing folder of that name is emptied, so files from an earlier export are not
            // zipped again; a failure to clean is ignored.
            try {
                FileUtils.cleanDirectory(newBakFolder);
            } catch (IOException e) {
                // ignored
            }
        }
        // Passing the work folder makes the DTOs copy icon files into it and record only their
        // file names.
        ExportContainer ec = new ExportContainer(context, withIcons, newBakFolder);
        ec.fillAll();
        String exportedJSON = ec.toJson();
        Log.d(LogTags.TAG, String.format("DataBridge.exportJSON: %s", exportedJSON));
        File outJson;
        // A failed JSON write is only logged; the zip is still built from whatever the folder
        // holds.
        try {
            outJson = new File(newBakFolder, EXP_JSON_FILE);
            outJson.createNewFile();
            FileUtils.write(outJson, exportedJSON, "UTF-8");
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error in exportJSON", e);
        }
        // The zip sits next to the work folder in the base folder, and the work folder is removed
        // once zipped, so only the zip remains.
        File zipFile = new File(backupFolder, folderName + ".zip");
        AppFileUtils.zip(newBakFolder, zipFile);
        AppFileUtils.deleteDirSafely(newBakFolder);
        r = zipFile;
        return r;
    }

    /**
     * Returns false for a null stream, for a stream that fails to unzip on two tries, or when
     * importJSONData throws. tmpFname must match the top folder inside the archive, since
     * importJSONData reads exp.json from base/tmpFname.
     */
    public static boolean importJSON(Context context, String tmpFname, InputStream inputStream) throws IOException, InterruptedException {

        if (inputStream != null) {
            boolean r = true;
            try {
                // Unzipping into the base folder recreates the archive's top folder there; an
                // archive made by exportJSON with folderName "b1" unpacks to base/b1/exp.json.
                AppFileUtils.unzipStream(inputStream, ExportStorage.getBaseFolder());
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in importJSONData", e);
                // After a failed unzip the partly extracted folder is removed and, after a
                // half-second pause, the unzip is tried once more on the same stream; an
                // IOException on that try ends the import with false.
                AppFileUtils.deleteDirSafely(ExportStorage.getGenericBackupFolder(context, tmpFname));
                Thread.sleep(500);

                try {
                    AppFileUtils.unzipStream(inputStream, ExportStorage.getBaseFolder());
                } catch (IOException e2) {
                    Log.e(LogTags.TAG, "Error in importJSONData", e);
                    AppFileUtils.deleteDirSafely(ExportStorage.getGenericBackupFolder(context, tmpFname));
                    return false;
                }
            }
            // A failure inside the data import is logged there and makes this method return false.
            try {
                importJSONData(context, tmpFname);
            } catch (IOException e) {
                Log.e(LogTags.TAG, "Error in importJSONData", e);
                r = false;
            }

            // The extracted folder is removed whatever the outcome of the data import; a failure
            // here is only logged.
            try {
                AppFileUtils.deleteDirSafely(ExportStorage.getGenericBackupFolder(context, tmpFname));
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in importJSONData", e);
            }
            // The refresh flags are set on both outcomes, so the app reloads from whatever the
            // database now holds.
            AppSettings.notifyNeedRefresh(context);
            AppSettings.notifyShouldRefreshTags(context);
            AppSettings.notifyShouldRefreshFolders(context);
            // Overlays are restarted only when the application instance exists and reports the
            // sidebar running.
            if (JustInstalledApplication.getInstance() != null && JustInstalledApplication.getInstance().isSidebarRunning()) {
                JustInstalledApplication.getInstance().restartOverlays();
            }
            return r;
        }
        return false;
    }

    /**
     * Replaces tags, tag assignments, folders, folder items and shortcut intents with the backup's
     * contents. Any Throwable in the sequence is logged and rethrown as an IOException; rows
     * deleted before the error are not put back here.
     */
    protected static void importJSONData(Context context, String tmpFname) throws IOException {

        File importedDataFolder = new File(ExportStorage.getBaseFolder(), tmpFname);
        File exportedJSONFile = new File(importedDataFolder, DataBridge.EXP_JSON_FILE);
        String exportedJSON = FileUtils.readFileToString(exportedJSONFile, "UTF-8");
        ExportContainer container = ExportContainer.fromJson(context, exportedJSON);

        try {
            // New maps for each import, so ids from an earlier import are not looked up by
            // mistake.
            tagKeysTranscod = new HashMap<>(); //[old]->new
            foldersIdTranscod = new HashMap<>(); //[old]->new
            DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from personal_tags");
            DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from installedapps_tags");

            // Tags come first so tagKeysTranscod is filled before TAG folders need it; favorites
            // only flag existing app rows and need no mapping.
            importJSONTags(context, importedDataFolder, container.tags);
            importJSONFavorites(context, importedDataFolder, container.favoriteApps);

            // Folder tables are cleared only once tags and favorites have been processed.
            DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from folders");
            DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from folder_items");
            DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from shortcut_intents");

            // Every folder is created before any item, since items resolve their parent and, for
            // folder entries, their target through foldersIdTranscod. For example, backup folder 7
            // recreated as id 12 records 7→12, and an item with parentId 7 is then attached to
            // folder 12.
            for (FolderDto folderDto : container.folders) {
                Folders folder = DataBridge.importJSONFolder(context, importedDataFolder, folderDto);
                foldersIdTranscod.put(folderDto.id, folder.getId());
            }

            // The returned item is not used; an app that is not installed here gives null and is
            // simply not stored.
            for (FolderItemDto folderItemDto : container.folderItems) {
                FolderItems folderItem = DataBridge.importJSONFolderItem(context, importedDataFolder, folderItemDto);
            }
        } catch (Throwable e) {
            Log.e(LogTags.TAG, "Error in importJSONData", e);
            throw new IOException(e);
        }
    }

    /**
     * Only apps already present in the installed-apps table are marked favorite; an error on one
     * component is logged and the loop goes on.
     */
    protected static void importJSONFavorites(Context context, File importedDataFolder, Collection<ComponentName> favoriteApps) {
        for (ComponentName componentName : favoriteApps) {
            try {
                InstalledAppInfo installedAppInfo = DatabaseHelper.getInstalledAppInfo(context, componentName);
                if (installedAppInfo != null) {
                    installedAppInfo.setFavorite(true);
                    DatabaseHelper.updateInstalledAppInfoLightSync(context, installedAppInfo);
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in importJSONFavorites SKIPPED " + componentName, e);
            }
        }
    }

    /**
     * Backup id 0 stands for the root folder, which starts from the object Folders.getRoot returns
     * instead of a new Folders; any other id gets a new object. Returns the stored folder, whose
     * id the caller records in foldersIdTranscod.
     */
    protected static Folders importJSONFolder(Context context, File importedDataFolder, FolderDto folderDto) {
        Folders folder = null;
        if ( folderDto.id == 0 ) {
            folder = Folders.getRoot(context, true);
        } else {
            folder = new Folders();
        }
        folder.setFolderColor(folderDto.color);
        // For TAG folders the aux key holds a tag id, so it is translated through tagKeysTranscod;
        // other types keep the stored value as is.
        if (Folders.FOLDER_TYPE.decode(folderDto.type) == Folders.FOLDER_TYPE.TAG) {
            folder.setAuxKey(tagKeysTranscod.get(folderDto.auxkey));
        } else {
            folder.setAuxKey(folderDto.auxkey);
        }
        folder.setType(folderDto.type);
        folder.setFolderLabel(folderDto.itemLabel);
        // An inline Base64 icon takes precedence over an icon file; a file path is resolved inside
        // the import folder and ignored if it leads outside it.
        if ( folderDto.icon != null ) {
            folder.saveIconToFile(context, AppDbUtils.decodeBase64Bitmap(folderDto.icon));
        } else if (folderDto.iconPath != null ) {
            File folderIconFile = resolveImportedFile(importedDataFolder, folderDto.iconPath);
            if (folderIconFile != null) {
                folder.saveIconToFile(context, BitmapFactory.decodeFile(folderIconFile.getAbsolutePath()));
            }
        }
        Folders folder1 = DatabaseHelper.createFolder(context, folder);
        return folder1;
    }

    /**
     * Creates one folder item under the parent found through foldersIdTranscod, first creating a
     * shortcut row for SHORTCUT items. Returns null for an APP item whose component is not in the
     * installed-apps table.
     */
    protected static FolderItems importJSONFolderItem(Context context, File importedDataFolder, FolderItemDto folderItemDto) {
        FolderItems folderItem = null;
        Folders parentFolder = DatabaseHelper.getFolder(context, foldersIdTranscod.get(folderItemDto.parentId));
        switch (FolderItems.ITEM_TYPE.decode(folderItemDto.type)) {
            case SHORTCUT:
                // Shortcuts get their own rows; the item then points to the new shortcut id
                // through origId.
                ShortcutIntent shortcutIntent = new ShortcutIntent();
                shortcutIntent.setParentFolderId(parentFolder.getId());
                shortcutIntent.setShortcutIntentUri(folderItemDto.absoluteId);
                if ( folderItemDto.icon != null ) {
                    shortcutIntent.saveIconToFile(context, AppDbUtils.decodeBase64Bitmap(folderItemDto.icon));
                } else if (folderItemDto.iconPath != null ) {
                    File iconFile = resolveImportedFile(importedDataFolder, folderItemDto.iconPath);
                    if (iconFile != null) {
                        shortcutIntent.saveIconToFile(context, BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
                    }
                }
                shortcutIntent.setShortcutName(folderItemDto.itemLabel);
                shortcutIntent.setSortIdx(folderItemDto.sortIdx);
                ShortcutIntent si = DatabaseHelper.createShortcutIntent(context, shortcutIntent);
                folderItem = new FolderItems(parentFolder, si);
                folderItem.setOrigId(si.getId());
                break;
            case APP:
                // absoluteId holds the flattened component name written on export.
                InstalledAppInfo installedAppInfo = DatabaseHelper.getInstalledAppInfo(context, ComponentName.unflattenFromString(folderItemDto.absoluteId));
                if ( installedAppInfo == null ) {
                    Log.d(LogTags.TAG, String.format("DataBridge.importJSONFolderItem: SKIPPED APP %s", folderItemDto.absoluteId));
                    return null;
                }
                folderItem = new FolderItems(parentFolder, installedAppInfo);
                folderItem.setOrigId(installedAppInfo.getId());
                break;
            case FOLDER:
            case LIVE_FOLDER:
                // Folder entries point at the new id of their target folder, found by mapping the
                // backup's origID.
                Folders originFolder = DatabaseHelper.getFolder(context, foldersIdTranscod.get(folderItemDto.origID));
                folderItem = new FolderItems(parentFolder, originFolder);
                folderItem.setOrigId(originFolder.getId());
                break;
            default:
                break;
        }
        // These fields are copied for every type once the type-specific link is in place.
        folderItem.setType(folderItemDto.type);
        folderItem.setFolderKey(folderItemDto.itemKey);
        folderItem.setLabel(folderItemDto.itemLabel);
        folderItem.setSeparator(folderItemDto.separator);
        folderItem.setHidden(folderItemDto.hidden);
        folderItem.setSortIdx(folderItemDto.sortIdx);
        return DatabaseHelper.createFolderItem(context, folderItem);
    }

    /**
     * Returns the file only when its canonical path lies inside the canonical base folder:
     * "icon.png" resolves to base/icon.png and is kept, while "../x.png" resolves beside base and
     * is logged and dropped. Adding the separator keeps a sibling like base2/x from matching base;
     * an error while resolving also gives null.
     */
    private static File resolveImportedFile(File baseFolder, String relativePath) {
        try {
            File base = baseFolder.getCanonicalFile();
            File file = new File(baseFolder, relativePath).getCanonicalFile();
            if (file.getPath().startsWith(base.getPath() + File.separator)) {
                return file;
            }
            Log.w(LogTags.TAG, "Icon path outside import folder skipped: " + relativePath);
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error resolving imported file " + relativePath, e);
        }
        return null;
    }

    /**
     * Each tag is matched by original name to an existing row or else created, overwritten with
     * the backup values, saved, entered in tagKeysTranscod and linked to each listed app that
     * exists here. An error on one tag is logged and the loop moves on, so that tag may stay
     * unmapped.
     */
    protected static void importJSONTags(Context context, File importedDataFolder, Collection<PersonalTagDto> personalTagDtos) {
        for (PersonalTagDto ptDto : personalTagDtos) {
            PersonalTags pt = null;
            try {
                pt = DatabaseHelper.findPersonalTagByOriginalName(context, ptDto.originalName);
                if (pt == null) {
                    pt = new PersonalTags();
                }
                pt.setTagName(ptDto.name);
                pt.setTagColor(ptDto.color);
                pt.setSortIdx(ptDto.sortIdx);
                pt.setAutomatic(ptDto.automatic);
                pt.setOriginalName(ptDto.originalName);
                if ( ptDto.icon != null ) {
                    pt.saveIconToFile(context, AppDbUtils.decodeBase64Bitmap(ptDto.icon));
                } else if ( ptDto.iconPath != null ) {
                    File tagIconFile = resolveImportedFile(importedDataFolder, ptDto.iconPath);
                    if (tagIconFile != null) {
                        pt.saveIconToFile(context, BitmapFactory.decodeFile(tagIconFile.getAbsolutePath()));
                    }
                }
                DatabaseHelper.createPersonalTagLight(context, pt);
                tagKeysTranscod.put(ptDto.id, pt.getId());

                for (InstalledAppInfoDto instAppInfoDto : ptDto.apps) {
                    Log.v(LogTags.TAG, String.format("DataBridge.importJSONTags: %s", instAppInfoDto.componentName));
                    InstalledAppInfo iai = DatabaseHelper.getInstalledAppInfo(context, ComponentName.unflattenFromString(instAppInfoDto.componentName));
                    if ( iai != null ) {
                        DatabaseHelper.createInstalledAppTag(context, iai, pt);
                    }
                }
            } catch (Exception e3) {
                Log.e(LogTags.TAG, "Error in importJSONTags: " + ptDto.name, e3);
            }
            // Drops Picasso's cached image for the tag icon path so a replaced icon file is shown
            // afresh; this runs even after an error, as long as a tag object was obtained.
            if (pt != null && !AppUtils.isNullOrEmpty(pt.getTagIconPath()))
                Picasso.with(context).invalidate("file:///" + pt.getTagIconPath());
        }
    }

    /**
     * Returns false at once, with a toast, for a null stream; otherwise starts the import task and
     * returns true, and the real outcome reaches asyncResponse through onFinished. formattedName
     * is passed on as the tmpFname of importJSON.
     */
    public static boolean performImportJSON(Context context,
                                            ProgressDialog modalProgress0,
                                            ExportStorage.RestoreCallback asyncResponse,
                                            InputStream inputStream,
                                            String formattedName,
                                            boolean autoConfirm) {
        if (inputStream == null) {
            Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            Log.d(LogTags.TAG, String.format("BackupManager.performApplyTags: inputstream is null"));
            return false;
        }

        // Dialogs are shown and dismissed on the main thread in onPreExecute and onPostExecute,
        // while the import itself runs in doInBackground.
        AsyncTask<Void, Void, Boolean> unzipJob = new AsyncTask<Void, Void, Boolean>() {
            public ProgressDialog modalProgress = null;

            @Override
            protected void onPreExecute() {
                try {
                    // The database is released and a stop broadcast is sent to the app's own
                    // package before importing; errors here are logged and the import still goes
                    // ahead.
                    LoadDbService.releaseDb();
                    Intent loadDBIntent = new Intent("com.dalrovo.android.justinstalled.action.STOP_SCRAPE");
                    loadDBIntent.setPackage("com.dalrovo.android.jinaFS");
                    context.sendBroadcast(loadDBIntent);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onPreExecute", e);
                }
                // A dialog supplied by the caller is reused; without one a new dialog is made and
                // given the application panel window type.
                if ( modalProgress0 == null ) {
                    modalProgress = new ProgressDialog(context);
                } else {
                    modalProgress = modalProgress0;
                }
                modalProgress.setTitle("Import in progress...");
                modalProgress.setMessage("Please wait.");
                modalProgress.setCancelable(false);
                modalProgress.setIndeterminate(true);
                if ( modalProgress0 == null ) {
                    modalProgress.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                }
                modalProgress.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Any exception from the import turns into a false result.
                    boolean r = importJSON(context, formattedName, inputStream);
                    AppSettings.notifyNeedRefresh(context);
                    return r;
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in performImportJSON", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (modalProgress != null) {
                    modalProgress.dismiss();
                }
                modalProgress = null;
                if ( result) {
                    AppSettings.notifyNeedRefresh(context);
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setTitle(context.getString(R.string.restart_required_title));
                    // Picks the restart message by platform: the older text up to Android P unless
                    // the build codename is "Q", otherwise the Q variant.
                    alertDialog.setMessage(context.getString(
                            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !"Q".equals(Build.VERSION.CODENAME)?
                                R.string.restart_warning_msg:R.string.restart_warning_msg_q));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On OK, preferences are reloaded, helper activities are
                                    // finished and whichever main screen is open is restarted, the
                                    // sidebar if present and otherwise the main activity; with
                                    // neither open nothing is started.
                                    dialog.dismiss();
                                    com.dalrovo.android.justinstalled.dto.PrefsManager.reloadPreferences(context);
                                    if (JinaAuthHelperActivity.instance != null) {
                                        JinaAuthHelperActivity.instance.finish();
                                    }
                                    if (ThemeChooserActivity.instance != null) {
                                        ThemeChooserActivity.instance.finish();
                                    }
                                    if ( JustInstalledApplication.getInstance() != null ) {
                                        JustInstalledApplication.getInstance().drawerChecked = true;
                                    }
                                    if (SideBarActivity.getInstance() != null) {
                                        SideBarActivity.getInstance().finish();
                                        if (JinaMainActivity.getInstance() != null) {
                                            JinaMainActivity.getInstance().finish();
                                        }
                                        Intent intentMainActivity = new Intent(context, SideBarActivity.class);
                                        context.startActivity(intentMainActivity);
                                    } else if (JinaMainActivity.getInstance() != null) {
                                        JinaMainActivity.getInstance().finish();
                                        if (SideBarActivity.getInstance() != null) {
                                            SideBarActivity.getInstance().finish();
                                        }
                                        Intent intentMainActivity = new Intent(context, JinaMainActivity.class);
                                        context.startActivity(intentMainActivity);
                                    }
                                }
                            });
                    if ( modalProgress0 == null ) {
                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                    }
                    alertDialog.show();
                    // The callback hears of success as soon as the dialog is shown, not after the
                    // restart.
                    if ( asyncResponse != null) {
                        asyncResponse.onFinished(true);
                    }
                } else {
                    Toast.makeText(context, R.string.unable_to_import, Toast.LENGTH_SHORT).show();
                    if ( asyncResponse != null) {
                        asyncResponse.onFinished(false);
                    }
                }
            }
        };
        unzipJob.execute((Void) null);
        return true;
    }
}
