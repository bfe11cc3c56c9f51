/*
 * Backs up an installed app's code to the export location in PrefsManager.exportPath, and restores
 * or installs it again. The export path is either a plain directory or a storage-access document
 * tree, chosen by whether it is a content URI string. A split app is first packed into a zip, and
 * an icon (.png) and a JSON metadata file (.jina) are written beside the copy under the same base
 * name. The restore side looks those names up and builds an intent for the backup package's
 * receiver that carries a signed base name and a read grant. The install side unzips a split
 * bundle into a scratch folder, streams each split into one PackageInstaller session and commits
 * it with a service PendingIntent as the status receiver.
 */
package com.dalrovo.android.justinstalled.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.services.SplitAPKInstallService;
import app.sidebar.prefs.AppInfoLibrary;
import androidx.documentfile.provider.DocumentFile;
import logging.LogTags;
import signing.SignatureHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers to back up APKs (plain, or split APKs packed in a zip) to a folder or a document tree,
 * to build restore intents for the JApkBackup companion app and to install split APKs
 * through a PackageInstaller session.
 */
public abstract class ApkBackupUtils {

	/**
	 * Action of the restore intents; together with the two strings below it addresses the receiver
	 * in the backup package.
	 */
	public static String restoreAction = "com.dalrovo.android.RESTORE_APK";
	public static String backupPackage = "com.dalrovo.android.japkbackup";
    public static String receiverClass = "com.dalrovo.android.japkbackup.ApkReceiver";

    /**
     * Built once at class load from backupPackage and receiverClass, so assigning new values to
     * those fields later does not change it.
     */
    public static ComponentName receiverComponent = new ComponentName(backupPackage, receiverClass);


    /**
     * Carries the session params from createSessionParams to createSession.
     */
    private static class SessionHolder {
        PackageInstaller.SessionParams sessionParams;
    }

	/**
	 * A null result means the document-tree copy failed. The app record is flagged as backed up
	 * and saved through DatabaseHelper only for a non-null result, which is the backup's file name
	 * relative to the export location.
	 */
	public static String backupApk(Context context, InstalledAppInfo appInfo) throws FileNotFoundException {
        String res = null;

        if (AppFileUtils.isContentUriString(PrefsManager.exportPath))
            res = backupToDocumentTree(context, appInfo);
        else
            res = backupToDirectory(context, appInfo);

        if (res!=null) {
            appInfo.sethasBackup(true);
            DatabaseHelper.updateInstalledAppInfoLightSync(context, appInfo);
        }

		return res;

	}

    /**
     * For a split app, exportApkFile builds the zip under exportPath/Splits, and that zip becomes
     * the copy source; otherwise the installed APK file itself is copied.
     */
    public static String backupToDirectory(Context context, InstalledAppInfo appInfo) throws FileNotFoundException {
        File destPath;
        boolean isSplit = false;
        String extension = ".apk";
        String baseName = appInfo.getBaseName();
        if (isSplitApk(context, appInfo)) {
            destPath = exportApkFile(context, PrefsManager.exportPath, appInfo, false);
            baseName = appInfo.getBaseName();
            isSplit = true;
            extension = ".zip";
        } else {
            destPath = new File(AppUtils.getApkPath(context, appInfo));
            // Example: an installed file named "base.apk" with base name "app_1" gives the stem
            // "app_1", so the copy is "app_1.apk" and the icon and info files become "app_1.png"
            // and "app_1.jina".
            baseName = destPath.getName().replace("base.apk", appInfo.getBaseName());
            extension = ".apk";
        }

        File backupDir = new File(PrefsManager.exportPath);
        // Creates the whole directory chain on first use.
        if (!backupDir.exists()) backupDir.mkdirs();
        File destFile = new File(backupDir, baseName + extension);
        AppUtils.copyFile(destPath, destFile);

        File iconFile = new File(backupDir, baseName+".png");
        AppUtils.copyFile(new File(appInfo.getAppIconPath()), iconFile);

        // The JSON points at the icon copy in the backup folder through its file URI, not at the
        // installed icon.
        String apkInfo = buildApkInfoJson(appInfo, Uri.fromFile(iconFile), isSplit);
        File infoFile = new File(backupDir, baseName+".jina");
        try {
            FileUtils.write(infoFile, apkInfo, "UTF-8");
        } catch (IOException e) {
            // The IOException is rethrown unchecked because the method declares only
            // FileNotFoundException.
            throw sneakyThrow(e);
        }


        return baseName + extension;
    }

    /**
     * Uses the same source selection as backupToDirectory, but writes through DocumentFile and the
     * ContentResolver. A split zip is built with a null folder, so packageSplitsZip places it
     * under the external storage root.
     */
    public static String backupToDocumentTree(Context context, InstalledAppInfo appInfo) throws FileNotFoundException {
        File destPath;
        boolean isSplit = false;
        String extension = ".apk";
        DocumentFile docTree = DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath));
        String baseName = appInfo.getBaseName();
        if (isSplitApk(context, appInfo)) {
            destPath = exportApkFile(context, null, appInfo, false);
            baseName = appInfo.getBaseName();
            isSplit = true;
            extension = ".zip";
        } else {
            destPath = new File(AppUtils.getApkPath(context, appInfo));
            baseName = destPath.getName().replace("base.apk", appInfo.getBaseName());
            extension = ".apk";
        }

        // keep the previous backup under a ".save" name until the new copy is written
        DocumentFile oldDest;
        oldDest = docTree.findFile(baseName+extension);
        if (oldDest!=null) {
            oldDest.renameTo(baseName+extension + ".save");
        }

        DocumentFile dest;
        // Creating a document whose name is still taken may give it a changed name, which is why
        // the old copy has been moved aside first.
        dest = docTree.createFile("application/octet-stream", baseName + extension);
        // The copy result decides the old file's fate: on success the ".save" copy is deleted; on
        // failure the new document is removed and the old one gets its name back.
        boolean ret = AppFileUtils.copyStream(new FileInputStream(destPath), context.getContentResolver().openOutputStream(dest.getUri()));
        if (oldDest!=null) {
            if (ret) {
                oldDest.delete();
            } else {
                dest.delete();
                oldDest.renameTo(baseName+extension);
            }
        }

        // A failed copy returns null, so backupApk leaves the flag unset, and no icon or info file
        // is written.
        if (!ret) return null;

        // The old icon and info file are renamed and then deleted before the new ones are created;
        // unlike the APK, they are not brought back if a later step fails.
        DocumentFile oldIconFile = docTree.findFile(baseName+".png");
        if (oldIconFile!=null) {
            oldIconFile.renameTo(oldIconFile.getName() + ".save");
            oldIconFile.delete();
        }
        DocumentFile iconFile = docTree.createFile("application/octet-stream", baseName +".png");

        ret = AppFileUtils.copyStream(new FileInputStream(appInfo.getAppIconPath()), context.getContentResolver().openOutputStream(iconFile.getUri()));
        // A failed icon copy only shows a toast; the backup still counts as done.
        if (!ret) {
            Toast.makeText(context, R.string.unable_backup_icon, Toast.LENGTH_SHORT).show();
        }

        String apkInfo = buildApkInfoJson(appInfo, iconFile.getUri(), isSplit);
        DocumentFile oldInfoFile = docTree.findFile(baseName+".jina");
        if (oldInfoFile!=null) {
            oldInfoFile.renameTo(oldInfoFile.getName() + ".save");
            oldInfoFile.delete();
        }
        DocumentFile infoFile = docTree.createFile("application/octet-stream", baseName +".jina");
        // The PrintWriter wraps the raw stream, so it encodes with the platform default charset,
        // while the directory path writes UTF-8 explicitly.
        PrintWriter pw = new PrintWriter(context.getContentResolver().openOutputStream(infoFile.getUri()));
        pw.print(apkInfo);
        pw.flush();
        pw.close();
        return baseName + extension;
    }

    /**
     * uninstall_date is the current time in milliseconds when the JSON is built. A JSONException
     * is only logged, and whatever keys were already put are returned.
     */
    public static String buildApkInfoJson(InstalledAppInfo appInfo, Uri iconUri, boolean isSplit) {
        JSONObject o = new JSONObject();
        try {
            o.put("pname", appInfo.getPackageName());
            o.put("isSplit", isSplit);
            o.put("label", appInfo.getAppName());
            o.put("iconUri", iconUri.toString());
            o.put("version", appInfo.getAppVersion());
            o.put("uninstall_date", new Date().getTime());
        } catch (JSONException e) {
            Log.e(LogTags.TAG, "Error in buildApkInfoJSON", e);
        }
        return o.toString();
    }

    public static boolean isBackupAppInstalled(Context ctx) {
        return AppSettings.isPackageInstalled(ctx, backupPackage);
    }
	

	/**
	 * Copies in 1 KB chunks until read returns 0 or -1; dst is created or truncated, and
	 * try-with-resources closes the output before the input.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src)) {
			try (OutputStream out = new FileOutputStream(dst)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
	}

    /**
     * A null appInfo returns false. Only when ExportStorage reports a deletion is the flag
     * cleared, the record saved and the change announced.
     */
    public static boolean deleteBackup(Context context, InstalledAppInfo appInfo) {
        boolean deleted = false;
        if (appInfo != null) {
            deleted = ExportStorage.deleteApkBackup(context, appInfo.getBaseName(), true);
        }
        if (deleted) {
            appInfo.sethasBackup(false);
            DatabaseHelper.updateInstalledAppInfoLightSync(context, appInfo);
            AppSettings.notifyAppChanged(context, appInfo);
        }
        return deleted;
    }

    /**
     * Writes one split into an existing session under splitName and returns 0 on success or 1
     * after an IOException. The path "-" is mapped to no file. For a regular file its real length
     * replaces the sizeBytes passed in, so the session is told the exact byte count. Each call
     * opens its own handle on the same session id and closes it in finally; closing a handle
     * releases it without abandoning the session.
     */
    private static int streamToSession(Context context, int sessionParentId,
                                String splitPath, long sizeBytes, String splitName, boolean verbose) {

        InputStream in = null;
        if ("-".equals(splitPath)) {
            splitPath = null;
        } else if (splitPath != null) {
            final File file = new File(splitPath);
            if (file.isFile()) {
                sizeBytes = file.length();
            }
        }

        PackageInstaller.Session session = null;
        OutputStream out = null;
        try {
            session = context.getPackageManager().getPackageInstaller().openSession(sessionParentId);
            if (splitPath != null) {
                in = new FileInputStream(splitPath);
            }

            // The stream starts at offset 0 and declares the length found above.
            out = session.openWrite(splitName, 0, sizeBytes);

            int total = 0;
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                total += c;
                out.write(buffer, 0, c);
            }
            // fsync makes the written bytes durable before the handle is closed and the session
            // committed.
            session.fsync(out);
            if (verbose) {
                System.out.println("Success: streamed " + total + " bytes");
            }
        } catch (IOException e) {
            System.err.println("Error: failed to write; " + e.getMessage());
            return 1;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (session != null) session.close();
        }
        return 0;
    }

    /**
     * Opens the session by id and commits it, returning -1 if it cannot be opened. The outcome is
     * reported through a PendingIntent for SplitAPKInstallService.
     */
    private static int commitSession(Context context, int sessionParentId, boolean verbose) {

        PackageInstaller.Session session = null;
        try {
            try {
                session = context.getPackageManager().getPackageInstaller().openSession(sessionParentId);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            final IntentSender statusReceiver;
            {
                Intent intent = new Intent(context, SplitAPKInstallService.class);

                // Request code 0 with the same intent yields the same PendingIntent on each
                // commit. It is mutable so the installer can add its status extras when it sends
                // it.
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE);
                statusReceiver = pendingIntent.getIntentSender();
            }
            session.commit(statusReceiver);
            session.close();
            Log.d(LogTags.TAG, String.format("ApkUtils.doCommitSession: sent installation request"));
            Log.d(LogTags.TAG, "doCommitSession: " + context.getPackageManager().getPackageInstaller().getMySessions());
            Log.d(LogTags.TAG, "doCommitSession: committed ");
        } finally {
            if (session != null) session.close();
        }


        // Returns 1 once committed (-1 if the session cannot be opened); the install result
        // arrives asynchronously at the status receiver.
        return 1;
    }

    /**
     * MODE_FULL_INSTALL makes the session carry the whole app. setSize gives the installer the
     * summed size of all splits so it can check free space before the writes.
     */
    private static SessionHolder createSessionParams(long totalSize) {
        final PackageInstaller.SessionParams params;
        {
            params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        }
        SessionHolder sessionHolder = new SessionHolder();
        sessionHolder.sessionParams = params;

        params.setSize(totalSize);
        return sessionHolder;
    }

    private static int createSession(Context context, SessionHolder sessionParams) throws RemoteException {
        int sessionId = createSession2(context, sessionParams.sessionParams);
        System.out.println("Success: created install session [" + sessionId + "]");
        return sessionId;
    }

    /**
     * Returns 0 when createSession throws an IOException, and the caller carries on with that id.
     */
    private static int createSession2(Context context, PackageInstaller.SessionParams sessionParams) {
        int sessionId = 0;
        try {
            if (sessionParams==null)
                Log.d(LogTags.TAG, "doCreateSession: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!param is null");
            sessionId = context.getPackageManager().getPackageInstaller().createSession(sessionParams);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sessionId;
    }

    /**
     * The value returned is streamToSession's 0/1 status, not a session id.
     */
    private static int writeSplitToSession(Context context, long totalSize, int sessionParentId, String splitName, String splitPath) {
        int sessionId = streamToSession(context, sessionParentId, splitPath, totalSize, splitName, true);
        return sessionId;
    }

    /**
     * The scratch folder "split_tmp" is per-app in both cases: the app's external files area when
     * external storage is mounted, otherwise a private internal directory.
     */
    public static int installApkStream(Context context, InputStream inputStream) {
        int result = 0;
        File outDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
            outDir = context.getExternalFilesDir("split_tmp");
        else
            outDir = context.getDir("split_tmp", Context.MODE_PRIVATE);
        result = installFromDirectory(context, inputStream, outDir);

        return result;
    }

    /**
     * Expects the zip to unpack into one top folder: the first listed entry plus "/" becomes the
     * splits directory. Any exception, including an empty listing, is logged and gives -1.
     */
    public static int installFromDirectory(Context context, InputStream inputStream, File outDir) {
        try {
            // Each pass deletes the scratch folder recursively and pauses 100 ms; an empty folder
            // skips the loop.
            for (File inFile : outDir.listFiles()) {
                AppFileUtils.deleteRecursive(outDir);
                Thread.sleep(100);
            }

            AppFileUtils.unzipStream(inputStream, outDir);
            int result = installSplitsFromDirectory(context, outDir.listFiles()[0].getAbsolutePath() + "/");
            return result;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in installApk", e);
            return -1;
        }
    }

    /**
     * Returns the session id, or -1 if listing the directory fails. The per-split and commit
     * statuses are not checked here.
     */
    public static int installSplitsFromDirectory(Context context, String splitsDirectory) {
        Map<String, Long> splits = new HashMap<>();
        long totalSize = 0;
        File[] fileArray = new File(splitsDirectory).listFiles();
        int sessionId = 0;

        try {
            for (File file : fileArray) {
                if (file.isFile()) {
                    // Skips the "appicon.png" that packageSplitsZip adds and any text files.
                    // Example: a 10 MB base.apk and a 2 MB config split give a totalSize of 12 MB
                    // for the session.
                    if (file.getName() != null && !file.getName().endsWith(".png") && !file.getName().endsWith(".txt")) {
                        Log.d(LogTags.TAG, "installApk: " + file.getName());
                        splits.put(file.getName(), file.length());
                        totalSize += file.length();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        SessionHolder sessionParams = createSessionParams(totalSize);
        try {
            sessionId = createSession(context, sessionParams);
            for (Map.Entry<String, Long> split : splits.entrySet()) {
                // splitsDirectory must end with "/", because each split path is built by string
                // concatenation. HashMap order is unspecified, which is harmless since the session
                // keys each write by name.
                writeSplitToSession(context, split.getValue(), sessionId, split.getKey(), splitsDirectory+String.valueOf(split.getKey()));
            }

            commitSession(context, sessionId, false);
            System.out.println("Success");
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return sessionId;
    }



    /**
     * True when the companion package is installed or enabled as a plugin in AppInfoLibrary; uses
     * the application singleton as context.
     */
    public static boolean isBackupAvailable() {
        Context ctx = JustInstalledApplication.getInstance();
        return (isBackupAppInstalled(ctx) || AppInfoLibrary.isPluginEnabled(backupPackage));
    }

    /**
     * Looks the package up by name; a package that is not installed is logged and counts as not
     * split.
     */
    public static boolean isSplitApk(Context context, InstalledAppInfo info) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo fullInfo = packageManager.getPackageInfo(info.getPackageName(), 0);
            return hasSplits(context, fullInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LogTags.TAG, "Error in isSplitApk", e);
        }
        return false;
    }

    /**
     * Only a non-empty splitNames array counts as split.
     */
    public static boolean hasSplits(Context context, PackageInfo fullInfo) {
        if (fullInfo==null) return false;
        String[] splits = fullInfo.splitNames;
        if (splits!=null && splits.length>0)
            return true;
        else
            return false;
    }


    /**
     * A split app goes to exportSplits and returns the zip. Otherwise the installed APK is copied,
     * or linked when linkOnly is set, into backupDir, which is created if missing. Example:
     * "base.apk" becomes "<apk base name>.apk". NameNotFoundException is rethrown unchecked.
     */
    public static File exportApkFile(Context ctx, String backupDir, InstalledAppInfo appInfo, boolean linkOnly) throws FileNotFoundException {

        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo fullInfo = packageManager.getPackageInfo(appInfo.getPackageName(), 0);
            if (isSplitApk(ctx, appInfo))
                return exportSplits(ctx, backupDir, fullInfo, appInfo, linkOnly);

            File srcApkFile = new File(AppUtils.getApkPath(ctx, appInfo));

            File destDirFile = new File(backupDir);
            if (!destDirFile.exists()) destDirFile.mkdirs();
            String destName;
            if (srcApkFile.getName().contains("base.apk"))
                destName = srcApkFile.getName().replace("base.apk", AppUtils.getApkBaseName(ctx, appInfo)+".apk");
            else
                destName = AppUtils.getApkBaseName(ctx, appInfo) + ".apk";


            File destApkFile = new File(destDirFile, destName);

            if (linkOnly) {
                AppFileUtils.createLink(srcApkFile.getPath(), destApkFile.getPath());
            } else {
                AppUtils.copyFile(srcApkFile, destApkFile);
            }
            return destApkFile;
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    public static File exportSplits(Context ctx, String backupDir, PackageInfo fullInfo, InstalledAppInfo appInfo, boolean linkOnly) throws FileNotFoundException {
        // The split paths come first, and the base APK path is appended last.
        List<String> splits = new ArrayList<String>(Arrays.asList(fullInfo.applicationInfo.splitPublicSourceDirs));
        splits.add(fullInfo.applicationInfo.publicSourceDir);
        return packageSplitsZip(appInfo.getPackageName(), appInfo.getAppIconPath(), backupDir, splits);
    }

    /**
     * Copies each path into baseDir/Splits/<package>/, keeping its file name, and adds the icon as
     * appicon.png. It then zips that folder to Splits/<package>_split.zip and deletes the folder.
     * A null baseDir means the external storage root. A failed split copy is rethrown, while a
     * failed icon copy is only logged.
     */
    public static File packageSplitsZip(String packageName, String iconPath, String baseDir, List<String> splits) throws FileNotFoundException {

        File destDir = (baseDir == null ? Environment.getExternalStorageDirectory() : new File(baseDir));
        File destBaseDir = new File(destDir, "Splits");
        // mkdir creates a single level, so destDir must already exist.
        destBaseDir.mkdir();
        File destPkgDir = new File(destBaseDir, packageName);
        destPkgDir.mkdir();
        for (String splitPath : splits) {
            File srcFile = new File(splitPath);
            Log.d(LogTags.TAG, "extractSplits: src " + srcFile);
            // The substring keeps the leading slash, for example "/a/b/base.apk" gives
            // "/base.apk", which File(parent, child) still resolves inside destPkgDir.
            File destFile = new File(destPkgDir, splitPath.substring(splitPath.lastIndexOf("/")));
            Log.d(LogTags.TAG, "extractSplits: dst " + destFile);

            try {
                copyFile(srcFile, destFile);
            } catch (IOException e) {
                Log.e(LogTags.TAG, "Error in extractSplits", e);
                throw sneakyThrow(e);
            }
        }
        try {
            copyFile(new File(iconPath), new File(destPkgDir, "appicon.png"));
        } catch (IOException e) {
            Log.e(LogTags.TAG, "Error in extractSplits icon", e);
        }
        File splitsZip = AppFileUtils.zip(destPkgDir, new File(destBaseDir, packageName + "_split.zip"));
        AppFileUtils.deleteRecursive(destPkgDir);
        return splitsZip;
    }

    /**
     * Checks "<baseName>.apk" first and then "<baseName>.zip", in the tree or the directory
     * according to the form of exportPath. If neither exists, or info is null, it falls back to
     * findApkByAppName. Each tree check rebuilds the DocumentFile and repeats findFile.
     */
    public static String findBackupApkName(Context context, InstalledAppInfo info) {
        if (info!=null) {

            if (AppFileUtils.isContentUriString(PrefsManager.exportPath)) {
                if (DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(info.getBaseName() + ".apk") !=null) {
                    return DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(info.getBaseName() + ".apk").getName();
                } else if (DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(info.getBaseName() + ".zip") !=null) {
                    return DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(info.getBaseName() + ".zip").getName();
                }
            } else {
                File backupDir = new File(PrefsManager.exportPath);
                File backupFile = new File(backupDir, info.getBaseName() + ".apk");
                if (backupFile.exists()) return backupFile.getName();
                backupFile = new File(backupDir, info.getBaseName() + ".zip");
                if (backupFile.exists()) return backupFile.getName();
            }
        }
        return findApkByAppName(context, info);
    }

    /**
     * The fallback matches only "<appName>.apk", never a zip, and returns null when nothing is
     * found or info is null.
     */
    public static String findApkByAppName(Context context, InstalledAppInfo info) {
        String apkName = null;

        if (info!=null) {
            if (AppFileUtils.isContentUriString(PrefsManager.exportPath)) {
                {
                    if (DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(info.getAppName() + ".apk") !=null) {
                        apkName = DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(info.getAppName() + ".apk").getName();
                    }

                }
            } else {
                File backupDir = new File(PrefsManager.exportPath);
                File backupFile = new File(backupDir, info.getAppName() + ".apk");
                if (backupFile.exists()) return backupFile.getName();
            }
        }
        return apkName;
    }

    /**
     * Describes the companion app to AppInfoLibrary by its package, an icon address and a false
     * flag.
     */
    public static AppInfoLibrary.AppInfoEntry buildAppInfo() {
        return new AppInfoLibrary.AppInfoEntry("JApkBackup",
                backupPackage, "https://www.appicons.example/icons/ic_apkbackup.png", false);
    }

    public static Intent buildRestoreIntent(Context context, InstalledAppInfo appInfo) {
        return buildRestoreIntentForName(context, appInfo.getBaseName(), appInfo.getAppName());
    }

    /**
     * From API 24 (N) on, delegates to the grant variant. Below that, for a tree it looks for the
     * zip, then the base-name APK, then the app-name APK, and returns null if none exists. In the
     * directory case it picks the zip through FileProvider, else the file URI of the base-name APK
     * without checking that it exists.
     */
    public static Intent buildRestoreIntentForName(Context context, String baseName, String appName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return buildRestoreIntentWithGrant(context, baseName, appName);
        }
        android.net.Uri apkUri = null;

        Intent intent = new Intent(restoreAction);
        intent.setComponent(receiverComponent);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The SIG extra pairs the base name with its signature under a key made of the device name
        // and a fixed suffix, which the receiver can recompute on the same device.
        SignatureHelper h = new SignatureHelper();
        h.setKey(Build.DEVICE + "JUST");
        intent.putExtra("SIG", new String[]{baseName, h.sign(baseName)});

        if (AppFileUtils.isContentUriString(PrefsManager.exportPath)) {
            Uri src;
            if (DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(baseName + ".zip") != null) {
                src = DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(baseName + ".zip").getUri();
            } else if (DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(baseName + ".apk") != null) {
                src = DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(baseName + ".apk").getUri();
            } else if (DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(appName + ".apk") != null) {
                src = DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(appName + ".apk").getUri();
            } else {
                return null;
            }

            // copy the document to a plain file so it can be passed as a file uri
            try {
                File destDir;
                if (AppFileUtils.isExternalStorageMounted())
                    destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "temp_apk_to_restore.apk");
                else
                    destDir = new File(Environment.getDownloadCacheDirectory(), "temp_apk_to_restore.apk");
                if (destDir.exists()) destDir.delete();
                // Any earlier temp file was deleted just above, so each restore from a tree
                // overwrites the single fixed temp file.
                AppFileUtils.copyStreamToFile(context.getContentResolver().openInputStream(src), destDir);
                apkUri = Uri.fromFile(destDir);
            } catch (FileNotFoundException e) {
                Log.e(LogTags.TAG, "Error in getRestoreApkIntent", e);
                return null;
            }

        } else {
            if (new File(PrefsManager.exportPath, baseName + ".zip").exists()) {
                apkUri = FileProvider.getUriForFile(context, "com.dalrovo.android.jinaFS.fileprovider",
                        new File(PrefsManager.exportPath, baseName + ".zip"));
            } else {
                apkUri = Uri.fromFile(new File(PrefsManager.exportPath, baseName + ".apk"));
            }
        }

        // Whatever URI was chosen has its authority replaced with "<package>.fileprovider", and
        // the type is set to the package-archive MIME type.
        intent.setDataAndType(apkUri.buildUpon().authority(context.getPackageName() + ".fileprovider").build(),
                "application/vnd.android.package-archive");

        return intent;
    }

    /**
     * Uses the same lookup order (zip, base-name APK, app-name APK) in both modes and returns null
     * when none is found. A tree document URI is passed on as is, and directory files go through
     * FileProvider. Unlike the older path, it sets no MIME type and adds an explicit grant.
     */
    public static Intent buildRestoreIntentWithGrant(Context context, String baseName, String appName) {
        android.net.Uri apkUri = null;

        Intent intent = new Intent(restoreAction);
        intent.setComponent(receiverComponent);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        SignatureHelper h = new SignatureHelper();
        h.setKey(Build.DEVICE + "JUST");
        intent.putExtra("SIG", new String[]{baseName, h.sign(baseName)});

        if (AppFileUtils.isContentUriString(PrefsManager.exportPath)) {
            Uri src;
            if (DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(baseName + ".zip") != null) {
                src = DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(baseName + ".zip").getUri();
            } else if (DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(baseName + ".apk") != null) {
                src = DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(baseName + ".apk").getUri();
            } else if (DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(appName + ".apk") != null) {
                src = DocumentFile.fromTreeUri(context, Uri.parse(PrefsManager.exportPath)).findFile(appName + ".apk").getUri();
            } else {
                return null;
            }
            apkUri = src;
        } else {
            if (new File(PrefsManager.exportPath, baseName + ".zip").exists()) {
                apkUri = FileProvider.getUriForFile(context, "com.dalrovo.android.jinaFS.fileprovider",
                        new File(PrefsManager.exportPath, baseName + ".zip"));
            } else {
                if (new File(PrefsManager.exportPath, baseName + ".apk").exists()) {
                    apkUri = FileProvider.getUriForFile(context, "com.dalrovo.android.jinaFS.fileprovider",
                            new File(PrefsManager.exportPath, baseName + ".apk"));
                } else if (new File(PrefsManager.exportPath, appName + ".apk").exists()) {
                    apkUri = FileProvider.getUriForFile(context, "com.dalrovo.android.jinaFS.fileprovider",
                            new File(PrefsManager.exportPath, appName + ".apk"));
                } else {
                    return null;
                }
            }
        }
        Uri retUri = apkUri.buildUpon()
                .authority(context.getPackageName() + ".fileprovider")
                .build();

        // Grants read access to the backup package directly, in addition to the read flag already
        // on the intent.
        context.grantUriPermission(backupPackage, retUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setData(retUri);

        return intent;
    }

    /**
     * True when any of the names findBackupApkName or its fallback checks exists.
     */
    public static boolean hasBackup(Context context, InstalledAppInfo info) {
        return (info != null && findBackupApkName(context, info)!=null);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable leaves unchecked. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)"; the method
        // never returns.
        throw (T) thrown;
    }

}
