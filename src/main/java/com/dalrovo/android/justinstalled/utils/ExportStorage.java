/*
 * Backs up, restores, exports and shares the app's data as files under an app-specific external
 * folder named "Jina". A full backup writes one semicolon-separated CSV per database table, plus
 * icon, note, bitmap and preference folders, into a staging folder. It then zips that folder into
 * one archive and deletes the staging folder. Restore unzips the archive into the base folder,
 * finds the staging folder by name and replays each CSV into the database; a second "jinafs" v2
 * layout, matched by names instead of ids, is handled by its own restore and tag-import path. The
 * perform* methods run restore or tag import on an AsyncTask and then show a restart dialog on the
 * UI thread, while APK saving and deleting target PrefsManager.exportPath, which may be a plain
 * path or a content tree URI.
 */
package com.dalrovo.android.justinstalled.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JinaAuthHelperActivity;
import com.dalrovo.android.justinstalled.JinaBaseActivity;
import com.dalrovo.android.justinstalled.JinaMainActivity;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.SideBarActivity;
import com.dalrovo.android.justinstalled.ThemeChooserActivity;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.FolderItems;
import com.dalrovo.android.justinstalled.db.Folders;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.db.InstalledAppsTags;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.db.ShortcutIntent;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.services.LoadDbService;

import csv.CsvReader;
import csv.CsvWriter;
import csv.RowHandler;
import androidx.documentfile.provider.DocumentFile;
import logging.LogTags;
import app.scraper.AppType;
import app.folders.ShareIntents;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Every member is static or a nested type, so the class carries no instance state and is used
 * through its name.
 */
public abstract class ExportStorage {
    /**
     * Archive name used by backupData when no filename is given, and the only name getBackupFile
     * resolves for existence checks and restore; it holds the zipped staging folder despite the
     * .dat extension.
     */
    public static final String BACKUP_FILENAME = "jina3_bck.dat";

    /**
     * Staging folder name for full backups; after unzipping, getBackupFolder expects this folder,
     * holding jina3_apps.csv, directly under the base folder.
     */
    public static final String JINA_BCK_TMP_FOLDER = "jina3_bck.tmp001";
    public static final String JINA_TMP_FOLDER = "jina_tmp.tmp001";
    /**
     * Staging folder for the v2 layout, used by backupTagsV2 when no folder name is given and
     * looked up by getV2BackupFolder during a v2 restore.
     */
    public static final String JINA_V2_BCK_TMP_FOLDER = "jina_bck.tmp001";
    /**
     * Scratch folder that exportTags fills and zips; it is emptied before each export so files
     * from an earlier run are not packed again.
     */
    public static final String JINA_EXP_TMP_FOLDER = "jina3_exp.tmp001";
    public static final String JINA_SHARE_TMP_FOLDER_EXT = "jina3_share.tmp001";
    /**
     * Default archive name for backupTagsV2, and the only v2 archive that restoreV2Data unzips and
     * existsV2Backup checks.
     */
    public static final String V2_BACKUP_FILENAME = "jina2_bck.dat";
    /**
     * Name of the app-list CSV written by exportAppList; shareExport also uses it as the name of a
     * cache subfolder holding the copy it shares.
     */
    public static final String EXPORT_APPLIST_FILENAME = "jina3_exp.csv";
    /**
     * Name of the zipped tag export produced by exportTags in the base folder.
     */
    public static final String EXP_TAGS_FILENAME = "jina3_tags.datj2";

    /**
     * Imports tags from a zipped stream: the stream is unpacked into the base folder and the
     * folder named by filename is replayed in TAGS_ONLY mode, which updates tags, tag links and
     * bitmaps but leaves app records, icons and notes as they are. Returns false for a null
     * stream, when both unzip attempts fail, or when the unpacked folder is not found.
     */
    public static boolean applyTags(Context context, String filename, InputStream inputStream) throws IOException, InterruptedException {
        if (inputStream == null) {
            return false;
        }

        try {
            AppFileUtils.unzipStream(inputStream, getBaseFolder());
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in restoreData", e);
            // A first failure removes the partly unpacked folder and waits 500 ms before one more
            // attempt; if that fails too, the folder is removed again and false is returned.
            AppFileUtils.deleteDirSafely(getGenericBackupFolder(context, filename));
            Thread.sleep(500);
            try {
                AppFileUtils.unzipStream(inputStream, getBaseFolder());
            } catch (IOException e2) {
                Log.e(LogTags.TAG, "Error in restoreData", e);
                AppFileUtils.deleteDirSafely(getGenericBackupFolder(context, filename));
                return false;
            }
        }

        // getGenericBackupFolder gives null when the folder named filename is missing, and
        // restoreV2FromFolder then returns false; restorePrefs is false, so the importing device
        // keeps its own settings.
        return restoreV2FromFolder(context, getGenericBackupFolder(context, filename), BackupMode.TAGS_ONLY, false);
    }

    /**
     * Moves an existing default archive aside by appending the current millisecond clock value to
     * its path, then copies the stream into a fresh file under the default name. With a null
     * stream only the move happens and true is returned.
     */
    public static boolean archiveBackupFile(Context context, InputStream is) throws InterruptedException {
        File fData = getBackupFile(context);
        if (fData != null && fData.exists()) {
            File fNewArch = new File(fData.getAbsolutePath() + System.currentTimeMillis());
            fData.renameTo(fNewArch);
            Thread.sleep(100);
        }
        // Returns the result of the copy; a null stream counts as success because there is nothing
        // to write.
        return is != null ? AppFileUtils.copyStreamToFile(is, getBackupFile(context)) : true;
    }


    /**
     * Replays a v2-layout folder by matching on names instead of ids: tags by original name, apps
     * by package and activity, links by tag name plus package and activity. Existing rows are
     * updated and missing ones created, and nothing is deleted first. In FULL mode the apps CSV is
     * required, and its absence returns false before links, files and preferences are touched; in
     * TAGS_ONLY mode the apps CSV is ignored. On success the folder is deleted and true is
     * returned; a null or missing folder gives false.
     */
    private static boolean restoreV2FromFolder(Context context, File backupFolder, BackupMode backupMode,
                                               boolean restorePrefs) throws IOException {
        if (backupFolder!=null && backupFolder.exists()) {
            Log.d(LogTags.TAG, String.format("BackupManager.restoreV2Data: TAGS"));
            File personalTagsFile = new File(backupFolder, "jinafs_personal_tags.csv");
            if (personalTagsFile.exists()) {
                // Column order matches the header backupTagsV2 writes: tagName, color, sortIdx,
                // isAutomatic, iconPath, originalName; row 0 is that header and is skipped below.
                CsvReader reader1 = new CsvReader(new java.io.FileReader(personalTagsFile), ';');
                reader1.read(new RowHandler() {
                    @Override
                    public void handleRow(int rowIdx, String... strings) {
                        try {
                            if (rowIdx > 0) {
                                // Lookup by originalName (column 5) matches a tag even after the
                                // user renamed it; when none matches, a new tag is built from the
                                // row.
                                PersonalTags myPersonalTags = DatabaseHelper.findPersonalTagByOriginalName(context, strings[5]);
                                if (myPersonalTags==null) {
                                    myPersonalTags = new PersonalTags();
                                }
                                myPersonalTags.setTagName(strings[0]);
                                myPersonalTags.setTagColor(Integer.valueOf(strings[1]));
                                myPersonalTags.setSortIdx(Integer.valueOf(strings[2]));
                                myPersonalTags.setAutomatic(Boolean.valueOf(strings[3]));
                                myPersonalTags.setTagIconPath(strings[4]);
                                myPersonalTags.setOriginalName(strings[5]);
                                DatabaseHelper.createPersonalTagLight(context, myPersonalTags);

                                // Picasso caches images by URI, so the icon path is invalidated to
                                // make the restored file appear instead of a cached image for the
                                // same path.
                                if (!AppUtils.isNullOrEmpty(myPersonalTags.getTagIconPath())) {
                                    com.squareup.picasso.Picasso.with(context)
                                            .invalidate("file:///" + myPersonalTags.getTagIconPath());
                                }

                                Log.d(LogTags.TAG, String.format("BackupManager.procRow: %s, %s", strings[0], strings[1]));
                            }

                        } catch (SQLException sqlEx ) {
                            Log.e(LogTags.TAG, "Error in procRow", sqlEx);
                        }
                    }}
                );
                DatabaseHelper.repairTagIconsNames(context);
            }

            Log.d(LogTags.TAG, String.format("BackupManager.restoreV2Data: APPS"));
            File installedAppsFile = new File(backupFolder, "jinafs_apps.csv");
            // App records are only restored in FULL mode; in that mode a missing apps file ends
            // the restore at the else branch below.
            if (backupMode==BackupMode.FULL && installedAppsFile.exists()) {
                CsvReader reader2 = new CsvReader(new java.io.FileReader(installedAppsFile), ';');
                reader2.read(new RowHandler() {
                    @Override
                    public void handleRow(int rowIdx, String... strings) {
                        try {
                            // The existing record is looked up for every row, header included,
                            // before the rowIdx check; for row 0 the result is simply discarded.
                            InstalledAppInfo myAppInfo = DatabaseHelper.getInstalledAppInfo(context, strings[0], strings[1]);
                            if (myAppInfo ==null) {
                                myAppInfo = new InstalledAppInfo();
                            }
                            if (rowIdx > 0) {
                                myAppInfo.setPackageName(strings[0]);
                                myAppInfo.setActivityName(strings[1]);
                                myAppInfo.setAppName(strings[2]);
                                myAppInfo.setAppVersion(strings[3]);
                                // Column 4 holds the AppType name: "GAME" sets isGame true and any
                                // other valid name sets it false, while an unknown name makes
                                // valueOf throw and the catch below skips the row.
                                myAppInfo.setIsGame(AppType.valueOf(strings[4]) == AppType.GAME);
                                if (AppUtils.isNotEmpty(strings[5])) {
                                    myAppInfo.setMarketCategory(strings[5]);
                                }
                                if (AppUtils.isNotEmpty(strings[6])) {
                                    myAppInfo.setMarketCategoryENG(strings[6]);
                                }
                                if (AppUtils.isNotEmpty(strings[7])) {
                                    myAppInfo.setPersonalCategory(strings[7]);
                                }
                                // An empty origin column is stored as null, and that same null
                                // feeds calcStoreOriginCode together with the isSystem flag from
                                // column 12.
                                myAppInfo.setStoreOrigin(("".equals(strings[8]) ? null : strings[8]));
                                myAppInfo.setStoreOriginCode(InstalledAppInfo.calcStoreOriginCode(("".equals(strings[8]) ? null : strings[8]),
                                        Boolean.parseBoolean(strings[12])));

                                myAppInfo.setPrice( Float.parseFloat(strings[9]) );

                                // v2 dates are parsed with the device's default date-time format;
                                // a value not in that format raises ParseException and the whole
                                // row is skipped by the catch.
                                DateFormat sdf = DateFormat.getDateTimeInstance();

                                myAppInfo.setInstallDate(sdf.parse(strings[10]).getTime());
                                myAppInfo.setUpdateDate(sdf.parse(strings[11]).getTime());
                                myAppInfo.setSystem(Boolean.parseBoolean(strings[12]));
                                myAppInfo.setIsLaunchable(Boolean.parseBoolean(strings[13]));
                                myAppInfo.setRating(Float.parseFloat(strings[14]));
                                // Favorite is derived from the rating: any non-zero value, e.g.
                                // 3.5, marks the app as favorite, and 0.0 clears it.
                                myAppInfo.setFavorite(myAppInfo.getRating() != 0);

                                myAppInfo.setLaunchCnt(Long.parseLong(strings[15]));
                                myAppInfo.setLastUsed(sdf.parse(strings[16]).getTime());
                                myAppInfo.setUninstalled(Boolean.parseBoolean(strings[17]));
                                myAppInfo.setHidden(Boolean.parseBoolean(strings[18]));
                                myAppInfo.setAppIconPath(strings[19]);
                                myAppInfo.setUninstallDate(sdf.parse(strings[20]).getTime());
                                myAppInfo.setCustomIcon(Boolean.parseBoolean(strings[21]));

                                myAppInfo.setSortIdx(Integer.parseInt(strings[22]));
                                myAppInfo.setTotalFgTime(Long.parseLong(strings[23]));
                                myAppInfo.setLaunchCntSysPrev(Long.parseLong(strings[24]));
                                myAppInfo.setExcludeFromStatsSort(Boolean.parseBoolean(strings[25]));
                                myAppInfo.setAuthor(strings[26]);

                                myAppInfo.setTotalCodeSize(Long.parseLong(strings[27]));
                                myAppInfo.setTotalCacheSize(Long.parseLong(strings[28]));
                                myAppInfo.setTotalDataSize(Long.parseLong(strings[29]));
                                myAppInfo.setTotalMediaSize(Long.parseLong(strings[30]));

                                // Uses createOrUpdate, matching the lookup-then-modify pattern
                                // above, rather than the plain create used by the jina3 restore
                                // after its table wipe.
                                DatabaseHelper.createOrUpdateInstalledAppInfo(context, myAppInfo);

                                if (!AppUtils.isNullOrEmpty(myAppInfo.getAppIconPath())) {
                                    com.squareup.picasso.Picasso.with(context)
                                            .invalidate("file:///" + myAppInfo.getAppIconPath());
                                }

                                Log.v(LogTags.TAG, String.format("BackupManager.procRow: %s, %s", strings[1], strings[2]));
                            }

                        } catch (Exception sqlEx ) {
                            Log.e(LogTags.TAG, "Error in procRow", sqlEx);
                        }
                    }}
                );
            } else if (backupMode==BackupMode.FULL) {
                return false;
            }

            Log.d(LogTags.TAG, String.format("BackupManager.restoreV2Data: APP_TAGS"));
            File appTagsFile = new File(backupFolder, "jinafs_tags_mapping.csv");
            if (appTagsFile.exists()) {
                CsvReader reader6 = new CsvReader(new java.io.FileReader(appTagsFile), ';');
                reader6.read(new RowHandler() {
                    @Override
                    public void handleRow(int rowIdx, String... strings) {
                        try {
                            if (rowIdx > 0) {
                                // Both ends of the link are resolved by name against the rows just
                                // restored; a row whose tag or app is not found is skipped without
                                // error. Columns are tagName, packageName, activityname, sortIdx,
                                // isAutomatic, isDisabled.
                                PersonalTags personalTag = DatabaseHelper.findPersonalTag(context, strings[0]);
                                InstalledAppInfo installedApp = DatabaseHelper.getInstalledAppInfo(context, strings[1], strings[2]);
                                if (personalTag!=null && installedApp!=null) {
                                    InstalledAppsTags myAppsTags = DatabaseHelper.getInstalledAppTag(context,
                                            installedApp.getId(), personalTag.getId());
                                    // The sort index from column 3 is applied only when a new link
                                    // is created; an existing link keeps its sort index and only
                                    // its automatic and disabled flags are updated.
                                    if (myAppsTags == null) {
                                        myAppsTags = new InstalledAppsTags(context,
                                                installedApp.getId(), personalTag.getId(),
                                                Integer.parseInt(strings[3]));
                                    }
                                    myAppsTags.setAutomatic(Boolean.valueOf(strings[4]));
                                    myAppsTags.setDisabled(Boolean.valueOf(strings[5]));
                                    DatabaseHelper.createOrUpdateInstalledAppTag(context, myAppsTags);
                                }

                                Log.v(LogTags.TAG, String.format("BackupManager.procRow IAT: %s, %s, %s", strings[0], strings[1], strings[2]));
                            }
                        } catch (Exception e ) {
                            Log.e(LogTags.TAG, "Error in procRow APP_TAGS", e);
                        }
                    }}
                );
            }
            // Icons and notes go with the app records, so like them they are copied only in FULL
            // mode, whereas the bitmap cache below is copied in both modes.
            if (backupMode==BackupMode.FULL && (new File(backupFolder, "appicons")).exists()) {
                AppUtils.copyDirectory(new File(backupFolder, "appicons"), AppFileUtils.getAppIconsDir(context));
            }

            if (backupMode==BackupMode.FULL && (new File(backupFolder, "appnotes")).exists()) {
                AppUtils.copyDirectory(new File(backupFolder, "appnotes"), AppFileUtils.getFilesSubDir(context, "appnotes"));
            }
            if ((new File(backupFolder, "bitmaps")).exists()) {
                AppUtils.copyDirectory(new File(backupFolder, "bitmaps"), AppDbUtils.getIconCacheDir(context));
            }
            // Preferences are restored only when restorePrefs is true: restoreV2Data passes true
            // and applyTags passes false.
            if (restorePrefs) {
                File prefsFolder = new File(backupFolder, "prefs");
                if (prefsFolder.exists()) {
                    AppUtils.restorePreferencesFromFile(context, null, new File(prefsFolder, "DEFAULT"), false);
                    for (String suffix : PrefsManager.prefFileNames) {
                        AppUtils.restorePreferencesFromFile(context, suffix, new File(prefsFolder, suffix), false);
                    }
                }
            }
            // The unpacked folder is deleted only on this success path.
            AppFileUtils.deleteDirSafely(backupFolder);

            return true;
        }

        return false;
    }

    /**
     * Writes the v2 tag layout: personal tags and name-based tag links as CSV plus a copy of the
     * icon-cache bitmaps. It then zips the staging folder into the base folder and deletes it.
     * folderName and fileName fall back to JINA_V2_BCK_TMP_FOLDER and V2_BACKUP_FILENAME, and a
     * failure in one CSV section is logged while the next still runs. Returns the archive file.
     */
    public static File backupTagsV2(Context context, String folderName, String fileName) throws IOException, InterruptedException {
        File baseFolder = getBaseFolder();
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }
        File tmpFolder = new File(baseFolder, folderName==null ? JINA_V2_BCK_TMP_FOLDER : folderName);
        if (!tmpFolder.exists()) {
            tmpFolder.mkdirs();
        }

        // The current search filters are captured here and put back with SearchFilters.restore
        // once the archive is written.
        SearchFilters.SearchFiltersInstance f = SearchFilters.currentSnapshot();

        // Tags
        try {
            File myFile2 = new File(tmpFolder, "jinafs_personal_tags.csv");
            myFile2.createNewFile();
            CsvWriter writer2 = new CsvWriter(new FileWriter(myFile2), ';');
            List<PersonalTags> myPersonalTags = DatabaseHelper.getAllTags(context);
            Log.d(LogTags.TAG, String.format("BackupManager.backupData: %s ", "tags"));
            // This header order is the column order restoreV2FromFolder reads by index.
            writer2.writeRow("tagName", "color", "sortIdx", "isAutomatic", "iconPath", "originalName");
            for (PersonalTags pt : myPersonalTags) {
                writer2.writeRow(  pt.getTagName(), Integer.toString(pt.getTagColor()),
                        Integer.toString(pt.getSortIdx()), Boolean.toString(pt.isAutomatic()),
                        pt.getTagIconPath(), pt.getOriginalName());
            }
            writer2.close();
        } catch (Exception e2) {
            Log.e(LogTags.TAG, e2.getMessage(), e2);
        }

        // Tags Mapping

        try {
            File myFile6 = new File(tmpFolder, "jinafs_tags_mapping.csv");
            myFile6.createNewFile();
            CsvWriter writer6 = new CsvWriter(new FileWriter(myFile6), ';');
            // Tags are read again and each tag's app links are walked; apps are written by package
            // and activity name rather than id, so the v2 restore can match them by name.
            List<PersonalTags> myTags = DatabaseHelper.getAllTags(context);
            writer6.writeRow("tagName","packageName", "activityname", "sortIdx", "isAutomatic", "isDisabled");
            for (PersonalTags tag : myTags) {
                Log.d(LogTags.TAG, String.format("BackupManager.backupData: tag %s", tag.getTagName()));
                for (InstalledAppsTags appTag : tag.getAppsTags()) {
                    InstalledAppInfo app = DatabaseHelper.getInstalledAppInfo(context, appTag.getApp().getId());
                    // A link whose app record is no longer found is logged and left out of the
                    // file.
                    if (app!=null) {
                        String[] values = new String[]{tag.getTagName(),
                                app.getPackageName(), app.getActivityName(),
                                String.valueOf(appTag.getSortIdx()), Boolean.toString(appTag.isAutomatic()),
                                Boolean.toString(appTag.isDisabled())};
                        Log.d(LogTags.TAG, String.format("BackupManager.backupData:         apptag %s", values.toString()));
                        writer6.writeRow(values);
                    } else {
                        Log.d(LogTags.TAG, String.format("BackupManager.backupData:         apptag skippe %s", appTag.getId()));
                    }
                }
            }
            writer6.close();
        } catch (Exception e6) {
            Log.e(LogTags.TAG, e6.getMessage(), e6);
        }

        AppUtils.copyDirectory(AppDbUtils.getIconCacheDir(context),
                new File(tmpFolder, "bitmaps"));

        // The zip target and the returned File use the same fallback name, so the caller gets the
        // archive just written; the 100 ms pause comes before the staging folder is deleted.
        AppFileUtils.zip(tmpFolder, new File(baseFolder, fileName==null ? V2_BACKUP_FILENAME : fileName));
        Thread.sleep(100);
        AppFileUtils.deleteDirSafely(tmpFolder);

        SearchFilters.restore(f);

        return new File(baseFolder, fileName!=null ? fileName : V2_BACKUP_FILENAME);
    }

    /**
     * Writes a full jina3 backup of six CSV files (apps, tags, app-tag links, shortcut intents,
     * folders, folder items), keyed by database ids. It adds the icon, note and bitmap folders,
     * one file per preference set and a raw copy of the database file, then zips the staging
     * folder and deletes it. Each section has its own try/catch, so one failing section or row is
     * logged and the rest still run. Returns the archive, named filename or BACKUP_FILENAME.
     */
    public static File backupData(Context context, String folderName, String filename) throws IOException, InterruptedException {
        StringBuffer logBuff = new StringBuffer();
        // Set to 1 by any failing section or row; decides at the end whether the BCK_ERRS internal
        // preference is cleared or set to the messages collected in logBuff.
        int err = 0;

        File baseFolder = getBaseFolder();
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }
        File tmpFolder = new File(baseFolder, folderName!=null ? folderName : JINA_BCK_TMP_FOLDER);
        if (!tmpFolder.exists()) {
            tmpFolder.mkdirs();
        }

        // The apps section changes the global search filters (flag mode, ignorePreferenceFilters). The current
        // query is saved here so it can be reinstated at the end.
        SearchFilters.SearchFiltersInstance f = SearchFilters.currentSnapshot();

        // Applications
        try {
            File myFile = new File(tmpFolder, "jina3_apps.csv");
            myFile.createNewFile();
            CsvWriter writer = new CsvWriter(new FileWriter(myFile), ';');
            // Clearing every filter and ignoring preference filters makes the cursor cover all app
            // records rather than the view the user has filtered.
            SearchFilters.resetAll();
            SearchFilters.currentIgnorePreferenceFilters = true;
            Cursor c = DatabaseHelper.prepareCachedAppsListCursor(context);
            Log.v(LogTags.TAG, String.format("BackupManager.backupData Headers: %s ", c.getColumnNames().toString()));
            // 38 columns; restoreFromBackupFolder reads them by index, 0 to 31 always and 32 to 37
            // only when present, so a new column must be appended at the end to keep shorter rows
            // readable.
            writer.writeRow("packageName", "activityName", "appName", "appVersion", "gender", "marketCategory", "marketCategoryID", "personalCategory",
                    "appOrigin", "appPrice", "installDate", "updateDate", "isSystem", "isLaunchable", "rating", "launchCnt", "lastLaunched",
                    "uninstalled", "isHidden", "iconPath", "uninstallDate", "isCustomIcon", "sortIdx", "totalFgTime", "launchCntSysPrev",
                    "excludeFromStatsSort", "author", "totalCodeSize", "totalCacheSize", "totalDataSize", "totalMediaSize", "id", "sortIdx2", "isFavorite", "isSeparator", "auxName", "hasBackup", "manualPicked");
            // Each pass converts the row the cursor is on before advancing, so the cursor must
            // already sit on its first row when returned. A row that fails to convert or write is
            // logged, sets err and is skipped; the loop ends when moveToNext returns false.
            while (true) {
                InstalledAppInfo myAppInfo = null;
                try {
                    myAppInfo = new InstalledAppInfo(c);
                    Log.v(LogTags.TAG, String.format("Utils.backupData: %s", myAppInfo.getAppName()));
                    writer.writeRow(
                            myAppInfo.getPackageName(), myAppInfo.getActivityName(), myAppInfo.getAppName(),
                            myAppInfo.getAppVersion(), myAppInfo.getGender().toString(), myAppInfo.getMarketCategory(),
                            myAppInfo.getMarketCategoryENG(), myAppInfo.getPersonalCategory(), myAppInfo.getStoreOrigin(),
                            Float.toString(myAppInfo.getPrice()), Long.toString(myAppInfo.getInstallDate()), Long.toString(myAppInfo.getUpdateDate()),
                            Boolean.toString(myAppInfo.isSystem()), Boolean.toString(myAppInfo.isLaunchable()), Float.toString(myAppInfo.getRating()),
                            Long.toString(myAppInfo.getLaunchCnt()), Long.toString(myAppInfo.getLastUsed()),
                            Boolean.toString(myAppInfo.isUninstalled()), Boolean.toString(myAppInfo.isHidden()),
                            myAppInfo.getAppIconPath(), Long.toString(myAppInfo.getUninstallDate()), Boolean.toString(myAppInfo.isCustomIcon()),
                            Long.toString(myAppInfo.getSortIdx()), Long.toString(myAppInfo.getTotalFgTime()), Long.toString(myAppInfo.getLaunchCntSysPrev()),
                            Boolean.toString(myAppInfo.isExcludeFromStatsSort()), myAppInfo.getAuthor(), Long.toString(myAppInfo.getTotalCodeSize()),
                            Long.toString(myAppInfo.getTotalCacheSize()), Long.toString(myAppInfo.getTotalDataSize()), Long.toString(myAppInfo.getTotalMediaSize()),
                            Integer.toString(myAppInfo.getId()), Integer.toString(myAppInfo.getSortIdx2()),
                            Boolean.toString(myAppInfo.isFavorite()), Boolean.toString(myAppInfo.isSeparator()),
                            myAppInfo.getAuxName(), Boolean.toString(myAppInfo.hasBackup()), Boolean.toString(myAppInfo.isManualPicked()));
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in backupData skipped app " + myAppInfo, e);
                    err = 1;
                    logBuff.append("apps -> " + e.getMessage() + System.lineSeparator());
                }

                if (!c.moveToNext()) break;
            }
            writer.flush();
            writer.close();
            c.close();
        } catch (Exception e) {
            Log.e(LogTags.TAG, e.getMessage(), e);
            err = 1;
            logBuff.append("apps ext -> " + e.getMessage() + System.lineSeparator());
        }

        // Tags
        try {
            // The trailing id column lets the restore reinsert each tag under its original id,
            // which the link file refers to.
            File myFile2 = new File(tmpFolder, "jina3_personal_tags.csv");
            myFile2.createNewFile();
            CsvWriter writer2 = new CsvWriter(new FileWriter(myFile2), ';');
            List<PersonalTags> myPersonalTags = DatabaseHelper.getAllTags(context);
            Log.v(LogTags.TAG, String.format("BackupManager.backupData: %s ", "tags"));
            writer2.writeRow("tagName", "color", "sortIdx", "isAutomatic", "iconPath", "originalName", "id");
            for (PersonalTags pt : myPersonalTags) {
                try {
                    writer2.writeRow(pt.getTagName(), Integer.toString(pt.getTagColor()),
                            Integer.toString(pt.getSortIdx()), Boolean.toString(pt.isAutomatic()),
                            pt.getTagIconPath(), pt.getOriginalName(), Integer.toString(pt.getId()));
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in backupData skipped tag " + pt, e);
                    err = 1;
                    logBuff.append("tags -> " + e.getMessage() + System.lineSeparator());
                }
            }
            writer2.flush();
            writer2.close();
        } catch (Exception e2) {
            Log.e(LogTags.TAG, e2.getMessage(), e2);
            err = 1;
            logBuff.append("tags ext -> " + e2.getMessage() + System.lineSeparator());
        }

        // Apps Tags
        try {
            File myFile6 = new File(tmpFolder, "jina3_tags_mapping.csv");
            myFile6.createNewFile();
            CsvWriter writer6 = new CsvWriter(new FileWriter(myFile6), ';');
            List<InstalledAppsTags> myAppsTagsMapping = DatabaseHelper.getAllInstalledAppsTags(context);
            // Links are stored as raw app and tag ids, not names, so they only make sense together
            // with the apps and tags files of the same archive.
            writer6.writeRow("appId", "tagId", "sortIdx", "isAutomatic", "isDisabled", "id", "isSeparator");
            for (InstalledAppsTags myAppsTags : myAppsTagsMapping) {
                try {
                    Log.v(LogTags.TAG, String.format("BackupManager.backupData: appTag %d/%d", myAppsTags.getApp().getId(), myAppsTags.getTag().getId()));
                    String[] row = new String[]{ Integer.toString(myAppsTags.getApp().getId()),
                            Integer.toString(myAppsTags.getTag().getId()),
                            String.valueOf(myAppsTags.getSortIdx()), Boolean.toString(myAppsTags.isAutomatic()),
                            Boolean.toString(myAppsTags.isDisabled()), Integer.toString(myAppsTags.getId()), Boolean.toString(myAppsTags.isSeparator())};
                    Log.v(LogTags.TAG, String.format("BackupManager.backupData:         apptag %s", row));
                    writer6.writeRow(row);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in backupData skipped apptag " + myAppsTags, e);
                    err = 1;
                    logBuff.append("apps_tags -> " + e.getMessage() + System.lineSeparator());
                }
            }
            writer6.flush();
            writer6.close();
        } catch (Exception e6) {
            Log.e(LogTags.TAG, e6.getMessage(), e6);
            err = 1;
            logBuff.append("apps_tags ext -> " + e6.getMessage() + System.lineSeparator());
        }

        // Shortcut Intents
        try {
            File myFileSC = new File(tmpFolder, "jina3_shortcut_intents.csv");
            myFileSC.createNewFile();
            CsvWriter writer7 = new CsvWriter(new FileWriter(myFileSC), ';');
            List<ShortcutIntent> myShortcutIntents = DatabaseHelper.getAllShortcutIntents(context);
            Log.v(LogTags.TAG, String.format("BackupManager.backupData: %s ", "shortcutIntents"));
            writer7.writeRow("parentFolder","shortcutIconPath","shortcutIntentUri","shortcutName", "sortIdx", "id");
            for (ShortcutIntent shortcutIntent : myShortcutIntents) {
                try {
                    // A null sort index is written as 0 so the restore's Integer.parseInt always
                    // gets a number.
                    writer7.writeRow(shortcutIntent.getParentFolder(), shortcutIntent.getShortcutIconPath(), shortcutIntent.getShortcutIntentUri(), shortcutIntent.getShortcutName(),
                            Integer.toString(shortcutIntent.getSortIdx()!=null ? shortcutIntent.getSortIdx() : 0), Integer.toString(shortcutIntent.getId()));
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in backupData skipper shortcut "+shortcutIntent, e);
                    err = 1;
                    logBuff.append("si -> " + e.getMessage() + System.lineSeparator());
                }
            }
            writer7.flush();
            writer7.close();
        } catch (Exception e7) {
            Log.e(LogTags.TAG, e7.getMessage(), e7);
            err = 1;
            logBuff.append("si ext -> " + e7.getMessage() + System.lineSeparator());
        }

        // Custom Folders
        try {
            File myFile8 = new File(tmpFolder, "jina3_folders.csv");
            myFile8.createNewFile();
            CsvWriter writer8 = new CsvWriter(new FileWriter(myFile8), ';');
            List<Folders> myCustomFolders = DatabaseHelper.getAllFolders(context, false);
            Log.v(LogTags.TAG, String.format("BackupManager.backupData: %s ", "folders"));
            writer8.writeRow("type","auxkey","label","color","iconPath","backgroundPath","id");
            for (Folders folder : myCustomFolders) {
                try {
                    writer8.writeRow(Integer.toString(folder.getType()), Integer.toString(folder.getAuxKey()),
                            folder.getFolderLabel(), Integer.toString(folder.getFolderColor()),
                            folder.getFolderIconPath(), folder.getFolderBackgroundPath(), Integer.toString(folder.getId()));
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in backupData skipper folder "+folder, e);
                    err = 1;
                    logBuff.append("fo -> " + e.getMessage() + System.lineSeparator());
                }
            }
            writer8.flush();
            writer8.close();
        } catch (Exception e8) {
            Log.e(LogTags.TAG, e8.getMessage(), e8);
            err = 1;
            logBuff.append("fo ext -> " + e8.getMessage() + System.lineSeparator());
        }

        // Custom Folders Items
        try {
            File myFile9 = new File(tmpFolder, "jina3_folder_items.csv");
            myFile9.createNewFile();
            CsvWriter writer9 = new CsvWriter(new FileWriter(myFile9), ';');
            List<FolderItems> myCustomFolderItems = DatabaseHelper.getAllFolderItems(context);
            Log.v(LogTags.TAG, String.format("BackupManager.backupData: %s ", "folder_items"));
            writer9.writeRow("folderId","folderKey","origId","type","sortIdx","id","hidden","isSeparator");
            for (FolderItems folderItem : myCustomFolderItems) {
                try {
                    writer9.writeRow( Integer.toString(folderItem.getFolderId()), folderItem.getFolderKey(),
                            Integer.toString(folderItem.getOrigId()), Integer.toString(folderItem.getType()),
                            Integer.toString(folderItem.getSortIdx()), Integer.toString(folderItem.getId()),
                            Boolean.toString(folderItem.isHidden()), Boolean.toString(folderItem.isSeparator())
                    );
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in backupData skipped folder item "+folderItem, e);
                    err = 1;
                    logBuff.append("fi -> " + e.getMessage() + System.lineSeparator());
                }
            }
            writer9.flush();
            writer9.close();
        } catch (Exception e9) {
            Log.e(LogTags.TAG, e9.getMessage(), e9);
            err = 1;
            logBuff.append("fi ext -> " + e9.getMessage() + System.lineSeparator());
        }

        // copyDirectory returns the files it could not copy; any are listed in a long toast but do
        // not set err or BCK_ERRS.
        List<File> skipped = AppUtils.copyDirectory(AppFileUtils.getAppIconsDir(context),
                new File(tmpFolder, "appicons"));
        if (skipped!=null && skipped.size() > 0) {
            Toast.makeText(context, "Unable to copy some icons: skipped " + skipped.toString(), Toast.LENGTH_LONG).show();
        }

        AppUtils.copyDirectory(AppFileUtils.getFilesSubDir(context, "appnotes"),
                new File(tmpFolder, "appnotes"));

        AppUtils.copyDirectory(AppDbUtils.getIconCacheDir(context),
                new File(tmpFolder, "bitmaps"));

        // Preferences are saved as one file per preference set: DEFAULT for the default set, plus
        // one file per name in PrefsManager.prefFileNames. The restore reads the same names.
        File prefsFolder = new File(tmpFolder, "prefs");
        if (!prefsFolder.exists()) {
            prefsFolder.mkdir();
        }
        AppUtils.backupPreferences(context, null, new File(prefsFolder, "DEFAULT"));
        for (String suffix : PrefsManager.prefFileNames) {
            AppUtils.backupPreferences(context, suffix, new File(prefsFolder, suffix));
        }

        try {
            // The live database file is copied into the staging folder as "bck." followed by its
            // file name.
            File fDb = context.getDatabasePath("justinstalled.db");
            AppUtils.copyFile(fDb, new File(tmpFolder, "bck."+fDb.getName()));
            // With every section successful BCK_ERRS is removed, otherwise it holds the collected
            // messages; a failing database copy adds its own message and stores the log even when
            // err is 0.
            if (err==0) {
                PrefsManager.removeInternalPref(context, "BCK_ERRS");
            } else {
                PrefsManager.saveInternalPref(context, "BCK_ERRS", logBuff.toString());
            }
        } catch (Throwable t) {
            Log.e(LogTags.TAG, "Error in backupData", t);
            logBuff.append("db copy -> " + t.getMessage() + System.lineSeparator());
            PrefsManager.saveInternalPref(context, "BCK_ERRS", logBuff.toString());
        }

        File backupFile = new File(baseFolder, filename!=null ? filename : BACKUP_FILENAME);
        Log.d(LogTags.TAG, String.format("BackupManager.backupData: destFile = %s", backupFile.getCanonicalPath()));

        // The archive is written before the staging folder is deleted, with a 100 ms pause between
        // the two.
        AppFileUtils.zip(tmpFolder, backupFile);
        Thread.sleep(100);
        AppFileUtils.deleteDirSafely(tmpFolder);

        Log.d(LogTags.TAG, String.format("BackupManager.backupData: deleted folder = %s", tmpFolder.getCanonicalPath()));

        // Reinstates the filter state captured before the apps section changed it.
        SearchFilters.restore(f);

        return backupFile;
    }


    /**
     * With a null filename the default base folder is searched; otherwise filename is taken as a
     * directory path. Either way the v2 staging folder inside it is returned only when it exists
     * and holds jinafs_apps.csv; any other case gives null.
     */
    protected static File getV2BackupFolder(Context context, String filename) {
        File baseFolder = filename==null ? getBaseFolder() : new File(filename);
        File tmpFolder;
        if (baseFolder.exists()) {
            tmpFolder = new File(baseFolder, JINA_V2_BCK_TMP_FOLDER);
            if (!tmpFolder.exists())
                return null;
        } else {
            return null;
        }

        if (!(new File(tmpFolder, "jinafs_apps.csv").exists())) return null;

        return tmpFolder;
    }


    /**
     * Builds the path only and does not check existence, so existsV2Backup and restoreV2Data test
     * it themselves.
     */
    protected static File getV2BackupFile(Context context, String fileName) {
        return new File(getBaseFolder(), fileName!=null ? fileName : V2_BACKUP_FILENAME);
    }

    /**
     * Replaces database contents with a jina3 backup folder: each table is emptied with a raw
     * delete and rows are reinserted with the ids stored in the CSVs, so the id-based app-tag
     * links still point at the right rows. Tags and apps are inserted before the links that refer
     * to them. Links, shortcuts, folders, preferences and file folders are handled only when
     * jina3_apps.csv exists, and only then is true returned; tags may already be replaced when it
     * returns false.
     */
    private static boolean restoreFromBackupFolder(Context context, String filename) throws IOException, SQLException {
        File backupFolder = getBackupFolder(context, filename);
        if (backupFolder!=null && backupFolder.exists()) {
            Log.d(LogTags.TAG, String.format("BackupManager.restoreData: TAGS"));
            File personalTagsFile = new File(backupFolder, "jina3_personal_tags.csv");
            if (personalTagsFile.exists()) {
                // Deleting before reading makes this a full replacement: a tag absent from the
                // file does not survive the restore.
                DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from personal_tags");

                CsvReader reader1 = new CsvReader(new java.io.FileReader(personalTagsFile), ';');
                reader1.read(new RowHandler() {
                    @Override
                    public void handleRow(int rowIdx, String... strings) {
                        try {
                            if (rowIdx > 0) {
                                PersonalTags myPersonalTags = new PersonalTags();
                                myPersonalTags.setTagName(strings[0]);
                                myPersonalTags.setTagColor(Integer.valueOf(strings[1]));
                                myPersonalTags.setSortIdx(Integer.valueOf(strings[2]));
                                myPersonalTags.setAutomatic(Boolean.valueOf(strings[3]));
                                myPersonalTags.setTagIconPath(strings[4]);
                                myPersonalTags.setOriginalName(strings[5]);
                                // Column 6 restores the original id, which rows of the tag-link
                                // file refer to.
                                myPersonalTags.setId(Integer.valueOf(strings[6]));
                                DatabaseHelper.createPersonalTagLight(context, myPersonalTags);

                                if (!AppUtils.isNullOrEmpty(myPersonalTags.getTagIconPath())) {
                                    com.squareup.picasso.Picasso.with(context)
                                            .invalidate("file:///" + myPersonalTags.getTagIconPath());
                                }

                                Log.d(LogTags.TAG, String.format("BackupManager.procRow: %s, %s", strings[0], strings[1]));
                            }

                        } catch (SQLException sqlEx ) {
                            Log.e(LogTags.TAG, "Error in procRow", sqlEx);
                        }
                    }}
                );

            }

            Log.d(LogTags.TAG, String.format("BackupManager.restoreData: APPS"));
            File installedAppsFile = new File(backupFolder, "jina3_apps.csv");
            if (installedAppsFile.exists()) {
                // The whole table is cleared before reinsertion, so apps missing from the file are
                // gone after the restore.
                DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from installedappinfo");

                CsvReader reader2 = new CsvReader(new java.io.FileReader(installedAppsFile), ';');
                reader2.read(new RowHandler() {
                    @Override
                    public void handleRow(int rowIdx, String... strings) {
                        try {
                            // Built for every row, header included; only rows after the header are
                            // filled and saved.
                            InstalledAppInfo myAppInfo = new InstalledAppInfo();
                            if (rowIdx > 0) {
                                myAppInfo.setPackageName(strings[0]);
                                myAppInfo.setActivityName(strings[1]);
                                myAppInfo.setAppName(strings[2]);
                                myAppInfo.setAppVersion(strings[3]);
                                myAppInfo.setIsGame(AppType.valueOf(strings[4]) == AppType.GAME);
                                if (AppUtils.isNotEmpty(strings[5])) {
                                    myAppInfo.setMarketCategory(strings[5]);
                                }
                                if (AppUtils.isNotEmpty(strings[6])) {
                                    myAppInfo.setMarketCategoryENG(strings[6]);
                                }
                                if (AppUtils.isNotEmpty(strings[7])) {
                                    myAppInfo.setPersonalCategory(strings[7]);
                                }
                                myAppInfo.setStoreOrigin(("".equals(strings[8]) ? null : strings[8]));
                                myAppInfo.setStoreOriginCode(InstalledAppInfo.calcStoreOriginCode(("".equals(strings[8]) ? null : strings[8]),
                                        Boolean.parseBoolean(strings[12])));

                                myAppInfo.setPrice( Float.parseFloat(strings[9]) );

                                // Timestamps here are the raw millisecond values backupData
                                // writes, read with AppUtils.parseTimestamp rather than the locale
                                // date format used for v2 files.
                                myAppInfo.setInstallDate(AppUtils.parseTimestamp(strings[10]));
                                myAppInfo.setUpdateDate(AppUtils.parseTimestamp(strings[11]));
                                myAppInfo.setSystem(Boolean.parseBoolean(strings[12]));
                                myAppInfo.setIsLaunchable(Boolean.parseBoolean(strings[13]));
                                myAppInfo.setRating(Float.parseFloat(strings[14]));
                                myAppInfo.setFavorite(myAppInfo.getRating() != 0);

                                myAppInfo.setLaunchCnt(Long.parseLong(strings[15]));
                                myAppInfo.setLastUsed(AppUtils.parseTimestamp(strings[16]));
                                myAppInfo.setUninstalled(Boolean.parseBoolean(strings[17]));
                                myAppInfo.setHidden(Boolean.parseBoolean(strings[18]));
                                myAppInfo.setAppIconPath(strings[19]);
                                myAppInfo.setUninstallDate(AppUtils.parseTimestamp(strings[20]));
                                myAppInfo.setCustomIcon(Boolean.parseBoolean(strings[21]));

                                myAppInfo.setSortIdx(Integer.parseInt(strings[22]));
                                myAppInfo.setTotalFgTime(Long.parseLong(strings[23]));
                                myAppInfo.setLaunchCntSysPrev(Long.parseLong(strings[24]));
                                myAppInfo.setExcludeFromStatsSort(Boolean.parseBoolean(strings[25]));
                                myAppInfo.setAuthor(strings[26]);

                                myAppInfo.setTotalCodeSize(Long.parseLong(strings[27]));
                                myAppInfo.setTotalCacheSize(Long.parseLong(strings[28]));
                                myAppInfo.setTotalDataSize(Long.parseLong(strings[29]));
                                myAppInfo.setTotalMediaSize(Long.parseLong(strings[30]));

                                // Column 31 carries the original id so link rows keep pointing at
                                // this app.
                                myAppInfo.setId(Integer.parseInt(strings[31]));
                                // Columns 32 to 37 are read only if the row has them, so shorter
                                // rows still restore; e.g. a 32-field row keeps defaults for
                                // sortIdx2, separator, auxName, hasBackup and manualPicked, and
                                // its favorite flag stays derived from the rating.
                                if (strings.length > 32) {
                                    myAppInfo.setSortIdx2(Integer.parseInt(strings[32]));
                                }
                                if (strings.length > 33) {
                                    // When present, column 33 overrides the rating-based favorite
                                    // flag set above, e.g. rating 0.0 with isFavorite true ends up
                                    // as a favorite.
                                    myAppInfo.setFavorite(Boolean.parseBoolean(strings[33]));
                                }
                                if (strings.length > 34) {
                                    myAppInfo.setSeparator(Boolean.parseBoolean(strings[34]));
                                }
                                if (strings.length > 35) {
                                    myAppInfo.setAuxName(strings[35]);
                                }
                                if (strings.length > 36) {
                                    myAppInfo.sethasBackup(Boolean.parseBoolean(strings[36]));
                                }
                                if (strings.length > 37) {
                                    myAppInfo.setManualPicked(Boolean.parseBoolean(strings[37]));
                                }

                                // Unless the install check is skipped, an app whose package is not
                                // found on this device is stored as uninstalled, so the stored
                                // state reflects this device.
                                if (!PrefsManager.skipInstallCheck) {
                                    if (!AppListManager.isPackageInstalledLight(context, myAppInfo.getPackageName())) {
                                        myAppInfo.setUninstalled(true);
                                    }
                                }

                                DatabaseHelper.createInstalledAppInfo(context, myAppInfo);

                                if (!AppUtils.isNullOrEmpty(myAppInfo.getAppIconPath())) {
                                    com.squareup.picasso.Picasso.with(context)
                                            .invalidate("file:///" + myAppInfo.getAppIconPath());
                                }

                                Log.v(LogTags.TAG, String.format("BackupManager.procRow: %s, %s", strings[1], strings[2]));
                            }

                        } catch (Exception sqlEx ) {
                            Log.e(LogTags.TAG, "Error in procRow", sqlEx);
                        }
                    }}
                );

                Log.d(LogTags.TAG, String.format("BackupManager.restoreData: APP_TAGS"));
                File appTagsFile = new File(backupFolder, "jina3_tags_mapping.csv");
                if (appTagsFile.exists()) {
                    // Being nested in the apps branch, links are restored only when the apps file
                    // was present.
                    DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from installedapps_tags");

                    CsvReader reader6 = new CsvReader(new java.io.FileReader(appTagsFile), ';');
                    reader6.read(new RowHandler() {
                        @Override
                        public void handleRow(int rowIdx, String... strings) {
                            try {
                                if (rowIdx > 0) {
                                    // Arguments are the app id, tag id and sort index from columns
                                    // 0 to 2, taken as stored; column 6 (separator) is optional
                                    // for shorter rows.
                                    InstalledAppsTags myAppsTags = new InstalledAppsTags(context,
                                            Integer.parseInt(strings[0]), Integer.parseInt(strings[1]), Integer.parseInt(strings[2]));
                                    myAppsTags.setAutomatic(Boolean.valueOf(strings[3]));
                                    myAppsTags.setDisabled(Boolean.valueOf(strings[4]));
                                    myAppsTags.setId(Integer.valueOf(strings[5]));
                                    if (strings.length > 6) {
                                        myAppsTags.setSeparator(Boolean.parseBoolean(strings[6]));
                                    }
                                    DatabaseHelper.createInstalledAppTag(context, myAppsTags);

                                    Log.v(LogTags.TAG, String.format("BackupManager.procRow IAT: %s, %s, %s", strings[0], strings[1], strings[2]));
                                }
                            } catch (Exception e ) {
                                Log.e(LogTags.TAG, "Error in procRow APP_TAGS", e);
                            }
                        }}
                    );
                }

                Log.d(LogTags.TAG, String.format("BackupManager.restoreData: SI"));
                File sIntentsFile = new File(backupFolder, "jina3_shortcut_intents.csv");
                if (sIntentsFile.exists()) {
                    // Shortcuts, folders and folder items each wrap their delete and read in their
                    // own try, so a failure in one table is logged and the others still restore.
                    try {
                        DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from shortcut_intents");
                        CsvReader reader7 = new CsvReader(new java.io.FileReader(sIntentsFile), ';');
                        reader7.read(new RowHandler() {
                            @Override
                            public void handleRow(int rowIdx, String... strings) {
                                try {
                                    if (rowIdx > 0) {
                                        ShortcutIntent myShortcut = new ShortcutIntent();

                                        myShortcut.setParentFolder(strings[0]);
                                        myShortcut.setShortcutIconPath(strings[1]);
                                        myShortcut.setShortcutIntentUri(strings[2]);
                                        myShortcut.setShortcutName(strings[3]);
                                        myShortcut.setSortIdx(Integer.parseInt(strings[4]));
                                        myShortcut.setId(Integer.parseInt(strings[5]));

                                        DatabaseHelper.createShortcutIntent(context, myShortcut);
                                    }
                                } catch (Exception e ) {
                                    Log.e(LogTags.TAG, "Error in procRow SI", e);
                                }
                            }}
                        );
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in restoreData SHORTCUT INTENTS", e);
                    }
                }

                Log.d(LogTags.TAG, String.format("BackupManager.restoreData: FO"));
                File foldersFile = new File(backupFolder, "jina3_folders.csv");
                if (foldersFile.exists()) {
                    try {
                        DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from folders");
                        // getRoot(context, true) runs right after the folders table is emptied and
                        // before the saved folder rows are inserted.
                        Folders.getRoot(context, true);
                        CsvReader reader8 = new CsvReader(new java.io.FileReader(foldersFile), ';');
                        reader8.read(new RowHandler() {
                            @Override
                            public void handleRow(int rowIdx, String... strings) {
                                try {
                                    if (rowIdx > 0) {
                                        Folders myFolder = new Folders();

                                        myFolder.setType(Integer.parseInt(strings[0]));
                                        myFolder.setAuxKey(Integer.parseInt(strings[1]));
                                        myFolder.setFolderLabel(strings[2]);
                                        myFolder.setFolderColor(Integer.parseInt(strings[3]));
                                        myFolder.setFolderIconPath(strings[4]);
                                        myFolder.setFolderBackgroundPath(strings[5]);
                                        myFolder.setId(Integer.parseInt(strings[6]));

                                        DatabaseHelper.createFolder(context, myFolder);
                                    }
                                } catch (Exception e) {
                                    Log.e(LogTags.TAG, "Error in procRow FO", e);
                                }
                            }}
                        );
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in restoreData FOLDERS", e);
                    }
                }

                Log.d(LogTags.TAG, String.format("BackupManager.restoreData: FI"));
                File foldersItemsFile = new File(backupFolder, "jina3_folder_items.csv");
                if (foldersItemsFile.exists()) {
                    try {
                        DatabaseHelper.getHelper(context).getDaoDbVersion().executeRaw("delete from folder_items");

                        CsvReader reader9 = new CsvReader(new java.io.FileReader(foldersItemsFile), ';');
                        reader9.read(new RowHandler() {
                            @Override
                            public void handleRow(int rowIdx, String... strings) {
                                try {
                                    if (rowIdx > 0) {
                                        FolderItems myFolderItem = new FolderItems();
                                        myFolderItem.setFolderId(Integer.parseInt(strings[0]));
                                        myFolderItem.setFolderKey(strings[1]);
                                        myFolderItem.setOrigId(Integer.parseInt(strings[2]));
                                        myFolderItem.setType(Integer.parseInt(strings[3]));
                                        myFolderItem.setSortIdx(Integer.parseInt(strings[4]));
                                        myFolderItem.setId(Integer.parseInt(strings[5]));
                                        // Hidden and separator columns (6 and 7) are optional, so
                                        // six-field rows restore with those flags at their
                                        // defaults.
                                        if (strings.length > 6) {
                                            myFolderItem.setHidden(Boolean.parseBoolean(strings[6]));
                                        }
                                        if (strings.length > 7) {
                                            myFolderItem.setSeparator(Boolean.parseBoolean(strings[7]));
                                        }
                                        DatabaseHelper.createFolderItem(context, myFolderItem);
                                    }

                                } catch (Exception e) {
                                    Log.e(LogTags.TAG, "Error in procRow FI", e);
                                }
                            }}
                        );
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in restoreData FOLDER_ITEMS", e);
                    }
                }

                // Unlike the v2 path, every preference set found is restored here, then
                // preferences are reloaded after a 300 ms pause.
                File prefsFolder = new File(backupFolder, "prefs");
                if (prefsFolder.exists()) {
                    AppUtils.restorePreferences(context, null, new File(prefsFolder, "DEFAULT"));
                    for (String suffix : PrefsManager.prefFileNames) {
                        AppUtils.restorePreferences(context, suffix, new File(prefsFolder, suffix));
                    }
                }

                try { Thread.sleep(300); } catch (Exception exit) { Log.e(LogTags.TAG, "Error in restoreDataInternal", exit); }
                PrefsManager.reloadPreferences(context);

                // File folders are copied after all database work; the unpacked folder is then
                // deleted, located again through getBackupFolder.
                if ((new File(backupFolder, "appicons")).exists()) {
                    AppUtils.copyDirectory(new File(backupFolder, "appicons"), AppFileUtils.getAppIconsDir(context));
                }
                if ((new File(backupFolder, "appnotes")).exists()) {
                    AppUtils.copyDirectory(new File(backupFolder, "appnotes"), AppFileUtils.getFilesSubDir(context, "appnotes"));
                }
                if ((new File(backupFolder, "bitmaps")).exists()) {
                    AppUtils.copyDirectory(new File(backupFolder, "bitmaps"), AppDbUtils.getIconCacheDir(context));
                }

                AppFileUtils.deleteDirSafely(getBackupFolder(context, filename));

                // Reads APP_VERSION from the just-restored default preferences, falling back to
                // 1000 when absent, and hands it to migratePrefs.
                JustInstalledApplication.migratePrefs(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("APP_VERSION", 1000));
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the folder named filename under the base folder, or null when either is missing;
     * unlike getBackupFolder, no content check is made.
     */
    protected static File getGenericBackupFolder(Context context, String filename) {
        File baseFolder = getBaseFolder();
        File tmpFolder;
        if (baseFolder.exists()) {
            tmpFolder = new File(baseFolder, filename);
            if (!tmpFolder.exists())
                return null;
        } else {
            return null;
        }

        return tmpFolder;
    }

    /**
     * Returns the staging folder (filename or JINA_BCK_TMP_FOLDER) under the base folder only when
     * it exists and holds jina3_apps.csv; otherwise null, which restoreFromBackupFolder treats as
     * nothing to restore.
     */
    protected static File getBackupFolder(Context context, String filename) {
        File baseFolder = getBaseFolder();
        File tmpFolder;
        if (baseFolder.exists()) {
            tmpFolder = new File(baseFolder, filename==null ? JINA_BCK_TMP_FOLDER : filename);
            if (!tmpFolder.exists())
                return null;
        } else {
            return null;
        }

        if (!(new File(tmpFolder, "jina3_apps.csv").exists())) return null;

        return tmpFolder;
    }

    /**
     * Resolves the default archive; when it is missing but a file with an extra .zip suffix
     * (jina3_bck.dat.zip) exists, that file is renamed to the current name. If the rename fails
     * the old file is returned so it can still be read, and when neither exists the missing
     * default path is returned.
     */
    public static File getBackupFile(Context context) {
        File backupFile = new File(getBaseFolder(), BACKUP_FILENAME);
        if (!backupFile.exists()) {
            //Migration from ZIP
            File oldZipFile = new File(getBaseFolder(), BACKUP_FILENAME.replace(".dat", ".dat.zip"));
            if (oldZipFile.exists()) {
                if (oldZipFile.renameTo(backupFile)) {
                    return backupFile;
                }
                return oldZipFile;
            }
        }

        return backupFile;
    }


    /**
     * Shares a file as application/octet-stream through the system chooser, with a short toast
     * when no activity can take it.
     */
    public static void shareFile(Context context, String fPath) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File f = new File(fPath);
        Uri writableFileUri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            writableFileUri = Uri.fromFile(f);
        } else {
            writableFileUri = FileProvider.getUriForFile(context, "com.dalrovo.android.jinaFS.fileprovider", f);
        }
        i.setType("application/octet-stream");
        i.putExtra(Intent.EXTRA_STREAM, writableFileUri);
        try {
            context.startActivity(Intent.createChooser(i, context.getString(R.string.share_tags_export)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText( context, "There are no app installed to share your export.", Toast.LENGTH_SHORT ).show();
        }


    }


    /**
     * Shares the CSV written by exportAppList after copying it into a cache subfolder named after
     * the file itself, giving a path ending in jina3_exp.csv/jina3_exp.csv; if the copy fails, the
     * original in the base folder is shared.
     */
    public static void shareExport(Context context) {
        Intent i = new Intent(Intent.ACTION_SEND);

        File baseFolder = getBaseFolder();
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }
        File fOri = new File(baseFolder, EXPORT_APPLIST_FILENAME);

        File tmpFolder = new File (AppFileUtils.getTmpCacheDir(context) + File.separator + EXPORT_APPLIST_FILENAME);
        if(!tmpFolder.exists()) tmpFolder.mkdir();

        File f = new File(tmpFolder, EXPORT_APPLIST_FILENAME);
        Uri writableFileUri = null;

        try {
            AppUtils.copyFile(fOri, f);
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error in copyFile", e);
            // share the original export when the copy failed
            f = fOri;
        }

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            writableFileUri = Uri.fromFile(f);
        } else {
            writableFileUri = FileProvider.getUriForFile(context, "com.dalrovo.android.jinaFS.fileprovider", f);
        }

        i.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_STREAM, writableFileUri);
        try {
            // From a JinaBaseActivity the share goes through ShareIntents with request code 400
            // for the activity result; any other context gets the plain text chooser built above.
            if (context instanceof JinaBaseActivity) {
                ((JinaBaseActivity)context).startActivityForResult(ShareIntents.createSingleShareIntent(context, writableFileUri), 400);
            } else {
                context.startActivity(Intent.createChooser(i, "Share JINA select apps list"));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText( context, "There are no apps installed to share your export.", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Writes the currently filtered app list, taken from a snapshot of the search filters, as a
     * readable CSV in the base folder, overwriting any earlier one. Dates are formatted as
     * yyyy-MM-dd HH:mm:ss and foreground time goes through getTotalFgTimeAsString, so the file is
     * meant for reading, not for restore. Returns the folder path, not the file path.
     */
    public static String exportAppList(Context context, String defaultDir) throws IOException, SQLException {
        File baseFolder = getBaseFolder();
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }
        File myFile = new File(baseFolder, EXPORT_APPLIST_FILENAME);
        myFile.createNewFile();

        CsvWriter writer = new CsvWriter(new FileWriter(myFile), ';');
        Cursor c = DatabaseHelper.prepareCachedAppsListCursor(context, SearchFilters.currentSnapshot(), false);
        Log.d(LogTags.TAG, String.format("BackupManager.exportAppList: %s ", c.getColumnNames().toString()));
        writer.writeRow("packageName", "activityName", "appName", "appVersion", "gender", "marketCategory", "marketCategoryID", "personalCategory",
                "appOrigin", "appPrice", "installDate", "updateDate", "isSystem", "isLaunchable", "rating", "launchCnt", "lastLaunched",
                "uninstalled", "totalFgTime", "author", "totalSize", "sortIdx2", "isFavorite", "isSeparator", "auxName", "hasBackup");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The do-while converts the current row before moving on, so the cursor must already be on
        // its first row.
        do {
            InstalledAppInfo myAppInfo = new InstalledAppInfo(c);
            writer.writeRow(myAppInfo.getPackageName(), myAppInfo.getActivityName(), myAppInfo.getAppName(),
                    myAppInfo.getAppVersion(), myAppInfo.getGender().toString(), myAppInfo.getMarketCategory(),
                    myAppInfo.getMarketCategoryENG(), myAppInfo.getPersonalCategory(), myAppInfo.getStoreOrigin(),
                    Float.toString(myAppInfo.getPrice()), sdf.format(new Date(myAppInfo.getInstallDate())), sdf.format(new Date(myAppInfo.getUpdateDate())),
                    Boolean.toString(myAppInfo.isSystem()), Boolean.toString(myAppInfo.isLaunchable()), Float.toString(myAppInfo.getRating()),
                    Long.toString(myAppInfo.getLaunchCnt()), sdf.format(new Date(myAppInfo.getLastUsed())),
                    Boolean.toString(myAppInfo.isUninstalled()), myAppInfo.getTotalFgTimeAsString(), myAppInfo.getAuthor(), Long.toString(myAppInfo.getTotalSize()),
                    Integer.toString(myAppInfo.getSortIdx2()), Boolean.toString(myAppInfo.isFavorite()), Boolean.toString(myAppInfo.isSeparator()),
                    myAppInfo.getAuxName(), Boolean.toString(myAppInfo.hasBackup()));
        } while (c.moveToNext());
        writer.close();
        c.close();

        return baseFolder.getCanonicalPath();
    }

    /**
     * Packs the given tags into the EXP_TAGS_FILENAME zip: tags.csv lists name, original name,
     * automatic flag and color, and each tag gets a tgapps_<name>.csv of its apps with their
     * market URI. Copies of the tag icon and app icons are added as PNG files, and the base folder
     * path is returned.
     */
    public static String exportTags(Context context, List<PersonalTags> personalTags) throws IOException {
        File baseFolder = getBaseFolder();
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }
        File zipFolder = new File(baseFolder, JINA_EXP_TMP_FOLDER);
        if (!zipFolder.exists()) {
            zipFolder.mkdirs();
        }
        if (zipFolder.exists()) {
            // Emptying the folder right after creating it keeps stale files from an earlier export
            // out of this zip.
            FileUtils.cleanDirectory(zipFolder);
        }

        File tagsFile = new File(zipFolder, "tags.csv");
        tagsFile.createNewFile();

        CsvWriter writer = new CsvWriter(new FileWriter(tagsFile), ';');
        writer.writeRow("name","originalName","isAutomatic","color");

        for (PersonalTags tag : personalTags) {
            Log.d(LogTags.TAG, String.format("BackupManager.exportTags: %s ", tag.getTagName()));
            writer.writeRow(tag.getTagName(), tag.getOriginalName(), String.valueOf(tag.isAutomatic()), Integer.toString(tag.getTagColor()));

            // A tag without its own icon has no icon file to copy.
            if (!AppUtils.isNullOrEmpty(tag.getTagIconPath()))
                AppUtils.copyFile(new File(tag.getTagIconPath()), new File(zipFolder, "tg_"+tag.getTagName()+".png"));

            File appsTagsFile = new File(zipFolder, "tgapps_"+tag.getTagName()+".csv");
            appsTagsFile.createNewFile();
            CsvWriter writerApps = new CsvWriter(new FileWriter(appsTagsFile), ';');
            writerApps.writeRow("appName","packageName","activityName","marketUrl");
            for (InstalledAppInfo app : tag.getActualApps(context)) {
                // firstNonEmpty with "" keeps every column filled even when a value is missing, so
                // each row has four fields.
                writerApps.writeRow(AppUtils.firstNonEmpty(app.getAppName(), ""), AppUtils.firstNonEmpty(app.getPackageName(), ""), AppUtils.firstNonEmpty(app.getActivityName(), ""), AppUtils.firstNonEmpty(app.buildMarketUri(), ""));
                if (!AppUtils.isNullOrEmpty(app.getAppIconPath())) {
                    // App icons are named after the app name, so apps sharing a name, in any tag,
                    // map to the same PNG file name.
                    AppUtils.copyFile(new File(app.getAppIconPath()), new File(zipFolder, "tgapps_"+app.getAppName()+".png"));
                }
            }
            writerApps.close();
        }

        writer.close();

        AppFileUtils.zip(zipFolder, new File(baseFolder, EXP_TAGS_FILENAME));
        AppFileUtils.deleteDirSafely(zipFolder);

        return baseFolder.getCanonicalPath();
    }

    //region RESTORE

    public static boolean restoreData(Context context, String filename) throws IOException, InterruptedException, SQLException {
        // The archive is always the one getBackupFile resolves; filename only names the folder
        // expected after unzipping, defaulting to JINA_BCK_TMP_FOLDER. Returns false at once when
        // no archive exists.
        if (!existsNewBackup(context)) return false;

        try {
            AppFileUtils.unzip(getBackupFile(context), getBaseFolder());
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error in restoreData", e);
            // On a failed unzip the partial folder is removed and, after a 500 ms pause, the unzip
            // is tried once more; a second failure removes the folder again and returns false.
            AppFileUtils.deleteDirSafely(getBackupFolder(context, filename));
            Thread.sleep(500);
            try {
                AppFileUtils.unzip(getBackupFile(context), getBaseFolder());
            } catch (IOException e2) {
                Log.e(LogTags.TAG, "Error in restoreData", e);
                AppFileUtils.deleteDirSafely(getBackupFolder(context, filename));
                return false;
            }

        }

        return restoreFromBackupFolder(context, filename);
    }

    /**
     * Same flow as the file-based restore, but the archive comes from a stream supplied by the
     * caller; filename again names only the extracted folder. A null stream returns false.
     */
    public static boolean restoreData(Context context, InputStream inputStream, String filename) throws IOException, InterruptedException, SQLException {
        if (inputStream == null) {
            return false;
        }

        try {
            AppFileUtils.unzipStream(inputStream, getBaseFolder());
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error in restoreData", e);
            // Waits 200 ms before and after removing a partly unpacked folder, then retries
            // unpacking from the same stream once.
            Thread.sleep(200);
            File f = getBackupFolder(context, filename);
            if (f!=null) {
                AppFileUtils.deleteDirSafely(f);
            }
            Thread.sleep(200);
            try {
                AppFileUtils.unzipStream(inputStream, getBaseFolder());
            } catch (IOException e2) {
                Log.e(LogTags.TAG, "Error in restoreData", e);
                AppFileUtils.deleteDirSafely(getBackupFolder(context, filename));
                return false;
            }
        }

        return restoreFromBackupFolder(context, filename);
    }

    /**
     * Restores the v2 archive in FULL mode, preferences included. The archive is always the
     * default V2_BACKUP_FILENAME, while filename goes to getV2BackupFolder, which treats a
     * non-null value as the directory to search.
     */
    public static boolean restoreV2Data(Context context, String filename) throws IOException, InterruptedException {
        if (!existsV2Backup(context)) return false;

        try {
            AppFileUtils.unzip(getV2BackupFile(context, null), getBaseFolder());
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error in restoreData", e);
            AppFileUtils.deleteDirSafely(getV2BackupFolder(context, filename));
            Thread.sleep(500);
            try {
                AppFileUtils.unzip(getV2BackupFile(context, null), getBaseFolder());
            } catch (IOException e2) {
                Log.e(LogTags.TAG, "Error in restoreData", e);
                AppFileUtils.deleteDirSafely(getV2BackupFolder(context, filename));
                return false;
            }
        }

        return restoreV2FromFolder(context, getV2BackupFolder(context, filename), BackupMode.FULL, true);
    }
    //endregion

    public static String saveUri(Context context, String filename, Uri uri) throws FileNotFoundException, URISyntaxException {
        if (AppFileUtils.isContentUriString(PrefsManager.exportPath)) {
            return saveUriSAF(context, filename, uri);
        }
        if (AppUtils.safeEquals("file", uri.getScheme())) {
            return saveUriLocal(context, filename, uri);
        }
        return saveUriLocalIS(context, filename, uri);
    }

    /**
     * The URI string becomes a java.io.File, which needs an absolute file: URI; the export folder
     * is created when missing and the target name is checked by resolveInExportDir before the
     * copy. Returns filename.
     */
    public static String saveUriLocal(Context context, String filename, Uri uri) throws FileNotFoundException, URISyntaxException {
        // file: Uri, copy the file directly
        File apkFile = new File(new java.net.URI(uri.toString()));
        File exportDirFile = new File(PrefsManager.exportPath);
        if (!exportDirFile.exists()) {
            exportDirFile.mkdirs();
        }
        AppUtils.copyFile(apkFile, resolveInExportDir(exportDirFile, filename));
        return filename;
    }

    /**
     * Rejects names that resolve outside the export folder: both paths are canonicalized and the
     * output must start with the folder path plus a separator. With folder /data/exp, "a.apk"
     * gives /data/exp/a.apk and passes, while "../b.apk" gives /data/b.apk and throws
     * FileNotFoundException. The added separator stops /data/export2/c from passing as a prefix of
     * /data/exp; a failure to canonicalize also throws.
     */
    private static File resolveInExportDir(File exportDirFile, String filename) throws FileNotFoundException {
        File outFile = new File(exportDirFile, filename);
        String basePath;
        String outPath;
        try {
            basePath = exportDirFile.getCanonicalPath();
            outPath = outFile.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(filename);
        }
        // A base path already ending in the separator, such as a root, is used as is so the
        // separator is not doubled.
        if (!outPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new FileNotFoundException(filename);
        }
        return outFile;
    }

    /**
     * Checks the name, then streams the source through the content resolver into a file in the
     * export folder; returns filename when copyStream reports success, otherwise null.
     */
    public static String saveUriLocalIS(Context context, String filename, Uri uri) throws FileNotFoundException {
        File exportDirFile = new File(PrefsManager.exportPath);
        if (!exportDirFile.exists()) {
            exportDirFile.mkdirs();
        }
        File outFile = resolveInExportDir(exportDirFile, filename);
        InputStream is = context.getContentResolver().openInputStream(uri);
        OutputStream os = new FileOutputStream(outFile);

        return AppFileUtils.copyStream(is, os) ? filename : null;
    }

    /**
     * Creates a new document named filename in the tree granted for the export path and copies the
     * source into it through the content resolver; returns filename on success and null when
     * copyStream fails.
     */
    public static String saveUriSAF(Context context, String filename, Uri uri) throws FileNotFoundException {
        Uri exportDirFile = Uri.parse(PrefsManager.exportPath);
        DocumentFile exportDirectory = DocumentFile.fromTreeUri(context, exportDirFile);
        final String mimeType = "application/octet-stream";
        DocumentFile createdFile = exportDirectory.createFile(mimeType, filename);
        InputStream is = context.getContentResolver().openInputStream(uri);
        OutputStream os = context.getContentResolver().openOutputStream(createdFile.getUri());
        return AppFileUtils.copyStream(is, os) ? filename : null;
    }

    /**
     * Restores from the default archive, with no callback and no stream.
     */
    public static void performRestore(Context context, ProgressDialog progressDialog, String filename, boolean acceptCookies) {
        performRestore(context, progressDialog, null, null, filename, acceptCookies);
    }

    /**
     * Runs a jina3 restore on an AsyncTask, so it must be called on the UI thread. onPreExecute
     * releases the database, asks the scraper to stop and shows a progress dialog. doInBackground
     * restores from inputStream if given, otherwise from the default archive, and onPostExecute
     * shows a restart dialog or an error toast and reports the result to restoreCallback.
     */
    public static void performRestore(Context context, ProgressDialog progressDialog, RestoreCallback restoreCallback, InputStream inputStream, String filename, boolean acceptCookies) {
        // Read once on the calling thread before the task starts; a missing key counts as
        // accepted.
        boolean cookiesAccepted = context.getSharedPreferences("coockiesPreferences", Context.MODE_PRIVATE)
                .getBoolean("cookiesAccepted", true);
        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progress;

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean retval;
                try {
                    // A null stream selects the file-based restore; any exception from either
                    // restore is caught below and becomes false.
                    retval = inputStream==null ? ExportStorage.restoreData(context, filename) : ExportStorage.restoreData(context, inputStream, filename);
                    // Runs whether or not the restore succeeded: the flag is stored as true when
                    // either the caller's acceptCookies or the value read earlier is true, and
                    // commit writes it synchronously on this background thread.
                    if (acceptCookies || cookiesAccepted) {
                        context.getSharedPreferences("coockiesPreferences", Context.MODE_PRIVATE)
                                .edit().putBoolean("cookiesAccepted", true).commit();
                    }
                    AppSettings.notifyNeedRefresh(context);
                } catch (Exception exit ) {
                    Log.e(LogTags.TAG, "Error in restoreData", exit);
                    retval = false;
                }

                return retval;
            }

            @Override
            protected void onPostExecute(Boolean retval) {
                showResult(retval);
            }

            @Override
            protected void onPreExecute() {
                try {
                    // The database is released and the scrape stop broadcast sent before any
                    // restore work starts; setPackage limits delivery to the named package.
                    LoadDbService.releaseDb();
                    Intent stopScrape = new Intent("com.dalrovo.android.justinstalled.action.STOP_SCRAPE");
                    stopScrape.setPackage("com.dalrovo.android.jinaFS");
                    context.sendBroadcast(stopScrape);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onPreExecute", e);
                }

                progress = progressDialog!=null ? progressDialog : new ProgressDialog(context);
                progress.setTitle("Performing restore...");
                progress.setMessage("Please wait.");
                progress.setCancelable(false);
                progress.setIndeterminate(true);
                // Only a dialog created here gets the TYPE_APPLICATION_PANEL window type; a
                // caller-supplied dialog keeps its own.
                if (progressDialog == null) {
                    progress.getWindow().setType
                            (WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                }
                progress.show();
            }

            // Runs on the UI thread from onPostExecute; the progress dialog is dismissed and
            // cleared first, so it is gone whichever branch follows.
            protected void showResult(Boolean retval) {
                if (progress!=null) progress.dismiss();
                progress = null;
                if (retval) {
                    AppSettings.notifyNeedRefresh(context);

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setTitle(context.getString(R.string.restart_required_title));
                    // The first restart message is chosen only for API level P or lower when the
                    // codename is not "Q"; every other device gets the _q text.
                    alertDialog.setMessage(context.getString(
                            (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                                    && !"Q".equals(Build.VERSION.CODENAME) ? R.string.restart_warning_msg : R.string.restart_warning_msg_q)));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            PrefsManager.reloadPreferences(context);
                            // Overlays are restarted only when the application instance exists and
                            // reports the sidebar running.
                            if (JustInstalledApplication.getInstance()!=null && JustInstalledApplication.getInstance().isSidebarRunning())
                                JustInstalledApplication.getInstance().restartOverlays();

                            Activity jInstance = JinaAuthHelperActivity.instance;
                            if (jInstance!=null) jInstance.finish();

                            jInstance = com.dalrovo.android.justinstalled.ThemeChooserActivity.instance;
                            if (jInstance!=null) jInstance.finish();

                            // restartPending is set on the application before the running screen
                            // is finished and relaunched.
                            if (JustInstalledApplication.getInstance()!=null) {
                                JustInstalledApplication.getInstance().restartPending = true;
                            }

                            // Whichever screen is running is restarted: if the sidebar activity
                            // exists, it and any main activity are finished and the sidebar is
                            // started; otherwise a running main activity is finished and started
                            // again. With neither running, nothing is relaunched.
                            if (SideBarActivity.getInstance()!=null) {
                                SideBarActivity.getInstance().finish();
                                if (JinaMainActivity.getRunningInstance()!=null) {
                                    JinaMainActivity.getRunningInstance().finish();
                                }
                                context.startActivity(new Intent(context, SideBarActivity.class));
                            } else if (JinaMainActivity.getRunningInstance()!=null) {
                                JinaMainActivity.getRunningInstance().finish();
                                if (SideBarActivity.getInstance()!=null) {
                                    SideBarActivity.getInstance().finish();
                                }
                                context.startActivity(new Intent(context, JinaMainActivity.class));
                            }
                        }
                    });
                    if (progressDialog == null) {
                        alertDialog.getWindow().setType
                                (WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                    }

                    alertDialog.show();

                    // The callback fires right after the dialog is shown, not after the user
                    // confirms it.
                    if (restoreCallback!=null) restoreCallback.onFinished(true);
                } else {
                    Toast.makeText( context, R.string.unable_to_import, Toast.LENGTH_SHORT ).show();

                    if (restoreCallback!=null) restoreCallback.onFinished(false);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Applies a tag-import stream on an AsyncTask, with the same progress, restart and callback
     * flow as performRestore. Returns false with a toast only for a null stream; true means the
     * task was started, and the import result reaches restoreCallback.
     */
    public static boolean performApplyTags(Context context, ProgressDialog progressDialog, RestoreCallback restoreCallback, InputStream inputStream, String filename) {
        if (inputStream == null) {
            Toast.makeText( context, R.string.generic_error, Toast.LENGTH_SHORT ).show();
            Log.d(LogTags.TAG, String.format("BackupManager.performApplyTags: inputstream is null"));
            return false;
        }
        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progress;

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean retval;
                try {
                    retval = ExportStorage.applyTags(context, filename, inputStream);
                    // notifyNeedRefresh runs whenever applyTags returns without throwing, whether
                    // it reported true or false.
                    AppSettings.notifyNeedRefresh(context);
                } catch (Exception exit ) {
                    Log.e(LogTags.TAG, "Error in performApplyTags", exit);
                    retval = false;
                }

                return retval;
            }

            @Override
            protected void onPostExecute(Boolean retval) {
                showResult(retval);
            }

            @Override
            protected void onPreExecute() {
                try {
                    LoadDbService.releaseDb();
                    Intent stopScrape = new Intent("com.dalrovo.android.justinstalled.action.STOP_SCRAPE");
                    stopScrape.setPackage("com.dalrovo.android.jinaFS");
                    context.sendBroadcast(stopScrape);
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in onPreExecute", e);
                }

                progress = progressDialog!=null ? progressDialog : new ProgressDialog(context);
                progress.setTitle("Applying tags...");
                progress.setMessage("Please wait.");
                progress.setCancelable(false);
                progress.setIndeterminate(true);
                if (progressDialog == null) {
                    progress.getWindow().setType
                            (WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                }
                progress.show();
            }

            // Same restart handling as the restore dialog, except overlays are not restarted here.
            protected void showResult(Boolean retval) {
                if (progress!=null) progress.dismiss();
                progress = null;
                if (retval) {
                    AppSettings.notifyNeedRefresh(context);

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setTitle(context.getString(R.string.restart_required_title));
                    alertDialog.setMessage(context.getString(
                            (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                                    && !"Q".equals(Build.VERSION.CODENAME) ? R.string.restart_warning_msg : R.string.restart_warning_msg_q)));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    PrefsManager.reloadPreferences(context);

                                    Activity jInstance = JinaAuthHelperActivity.instance;
                                    if (jInstance!=null) jInstance.finish();

                                    jInstance = ThemeChooserActivity.instance;
                                    if (jInstance!=null) jInstance.finish();

                                    if (JustInstalledApplication.getInstance()!=null) {
                                        JustInstalledApplication.getInstance().restartPending = true;
                                    }

                                    if (SideBarActivity.getInstance()!=null) {
                                        SideBarActivity.getInstance().finish();
                                        if (JinaMainActivity.getRunningInstance()!=null) {
                                            JinaMainActivity.getRunningInstance().finish();
                                        }
                                        context.startActivity(new Intent(context, SideBarActivity.class));
                                    } else if (JinaMainActivity.getRunningInstance()!=null) {
                                        JinaMainActivity.getRunningInstance().finish();
                                        if (SideBarActivity.getInstance()!=null) {
                                            SideBarActivity.getInstance().finish();
                                        }
                                        context.startActivity(new Intent(context, JinaMainActivity.class));
                                    }
                                }
                            });
                    if (progressDialog == null) {
                        alertDialog.getWindow().setType
                                (WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                    }

                    alertDialog.show();

                    if (restoreCallback!=null) restoreCallback.onFinished(true);
                } else {
                    Toast.makeText( context, R.string.unable_to_import, Toast.LENGTH_SHORT ).show();

                    if (restoreCallback!=null) restoreCallback.onFinished(false);
                }
            }
        }.execute(null, null, null);

        return true;
    }

    /**
     * Deletes a saved APK from the export location, using Storage Access Framework lookups for a
     * content tree URI and plain files otherwise; with asWell set, the .png and .jina files of the
     * same base name go too. The result tracks only the main file: in the file branch a same-named
     * .zip is checked after the .apk and its result replaces the .apk one, e.g. .apk deleted but
     * .zip delete failing returns false. The SAF branch does not look for a .zip.
     */
    public static boolean deleteApkBackup(Context context, String baseApkName, boolean asWell) {
        boolean deleted = false;
        if (AppFileUtils.isContentUriString(PrefsManager.exportPath)) {
            // Each findFile call rebuilds the tree DocumentFile and searches again, once for the
            // existence check and once more for the delete.
            if (DocumentFile.fromTreeUri(context,
                    Uri.parse(PrefsManager.exportPath)).findFile(baseApkName + ".apk") != null) {
                deleted = DocumentFile.fromTreeUri(context,
                        Uri.parse(PrefsManager.exportPath)).findFile(baseApkName + ".apk").delete();
            }
            if (asWell && DocumentFile.fromTreeUri(context,
                    Uri.parse(PrefsManager.exportPath)).findFile(baseApkName + ".png") != null) {
                DocumentFile.fromTreeUri(context,
                        Uri.parse(PrefsManager.exportPath)).findFile(baseApkName + ".png").delete();
            }
            if (asWell && DocumentFile.fromTreeUri(context,
                    Uri.parse(PrefsManager.exportPath)).findFile(baseApkName + ".jina") != null) {
                DocumentFile.fromTreeUri(context,
                        Uri.parse(PrefsManager.exportPath)).findFile(baseApkName + ".jina").delete();
            }

        } else {
            if ((new File(PrefsManager.exportPath, baseApkName+".apk")).exists()) {
                deleted = new File(PrefsManager.exportPath, baseApkName+".apk").delete();
            }
            if ((new File(PrefsManager.exportPath, baseApkName+".zip")).exists()) {
                deleted = new File(PrefsManager.exportPath, baseApkName+".zip").delete();
            }
            if (asWell && (new File(PrefsManager.exportPath, baseApkName+".png")).exists()) {
                new File(PrefsManager.exportPath, baseApkName+".png").delete();
            }
            if (asWell && (new File(PrefsManager.exportPath, baseApkName+".jina")).exists()) {
                new File(PrefsManager.exportPath, baseApkName+".jina").delete();
            }
        }

        return deleted;
    }

    /**
     * Chooses how much restoreV2FromFolder applies: FULL also writes app records, icons and notes
     * and fails without an apps file, while TAGS_ONLY limits the restore to tags, tag links and
     * the bitmap cache.
     */
    public enum BackupMode {
        FULL,
        TAGS_ONLY,
        ;
    }

    /**
     * App-specific external files directory "Jina", created on demand; the backup, restore and
     * export archives of this class are built under it.
     */
    public static File getBaseFolder() {
        File baseFolder = JustInstalledApplication.getInstance().getExternalFilesDir("Jina");
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }

        return baseFolder;
    }

    /**
     * The shared public external directory "Jina", created when missing.
     */
    public static File getLegacyBaseFolder() {
        File baseFolder = Environment.getExternalStoragePublicDirectory("Jina");
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }

        return baseFolder;
    }

    /**
     * An apks subfolder of the base folder, created when missing.
     */
    public static File getDefaultApkExportFolder() {
        File baseFolder = getBaseFolder();
        File apkFolder = new File(baseFolder, "apks");
        if (!apkFolder.exists()) {
            apkFolder.mkdirs();
        }
        return apkFolder;
    }

    /**
     * Reports whether the jina3 archive resolved by getBackupFile exists; any error gives false.
     */
    public static boolean existsBackup(Context context) {
        try {
            return existsNewBackup(context);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in existsBackup", e);
        }

        return false;
    }

    public static boolean existsV2Backup(Context context) {
        try {
            return getV2BackupFile(context, null).exists();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in existsBackup", e);
        }

        return false;
    }

    /**
     * Goes through getBackupFile, so a leftover .dat.zip archive may be renamed as a side effect
     * of this check.
     */
    public static boolean existsNewBackup(Context context) {
        try {
            return getBackupFile(context).exists();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in existsBackup", e);
        }

        return false;
    }

    /**
     * Last-modified time in milliseconds of the default jina3 archive, or 0 when it does not
     * exist.
     */
    public static long retrieveBackupDate(Context context, String filename) {
        File backupFile = getBackupFile(context);
        if (backupFile!=null && backupFile.exists()) {
            return backupFile.lastModified();
        }

        return 0L;
    }

    /**
     * Last-modified time in milliseconds of the default v2 archive, or 0 when it does not exist.
     */
    public static long retrieveV2BackupDate(Context context, String filename) {
        File backupFile = getV2BackupFile(context, null);
        if (backupFile!=null && backupFile.exists()) {
            return backupFile.lastModified();
        }

        return 0L;
    }

    /**
     * For a content tree URI, writable means holding access to that URI; for a plain path it is a
     * write check on the folder.
     */
    public static boolean isDefaultApkExportFolderWritable(Context context) {
        if (AppFileUtils.isContentUriString(PrefsManager.exportPath)) {
            return AppFileUtils.hasContentAccess(context, PrefsManager.exportPath);
        }

        return AppFileUtils.isPathWritable(PrefsManager.exportPath);
    }

    /**
     * Receives the outcome of performRestore or performApplyTags on the UI thread; executed is the
     * value the background restore or import returned.
     */
    public interface RestoreCallback {
        void onFinished(boolean executed);
    }
}
