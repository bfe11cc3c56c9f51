/*
 * Gathers static file helpers for the app: moving stored app icons between internal and external
 * app storage and rewriting their paths in the database, zipping and unzipping directories and
 * streams, reading files, streams and raw resources into strings, copying and linking files, and
 * resolving cache, files and icon directories that are created on first use. The icon directory in
 * use hangs on the shared flag PrefsManager.useExtIconPath, which moveAppIcons sets and
 * getAppIconsDirFor reads, so moving icons also changes where later lookups point. Several helpers
 * report failure by logging and returning false, null or an empty string rather than throwing,
 * while zip and deleteDirSafely rethrow any error unchecked through sneakyThrow.
 */
package com.dalrovo.android.justinstalled.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.system.Os;
import android.util.Log;
import android.widget.Toast;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.squareup.picasso.Picasso;

import androidx.documentfile.provider.DocumentFile;
import logging.LogTags;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Declared abstract and holds only static members; it is used through its static methods.
 */
public abstract class AppFileUtils {

	/**
	 * Characters that sanitizeFileName turns into underscores: both path separators, wildcard and
	 * redirection characters, the double quote, the colon and the hash sign.
	 */
	public static final char INVALID_FILENAME_CHARS[] = {
			'|','\\','?','*','<','\"',':','>','/','#'};

	/**
	 * Copies every icon from the current icon directory into the other one, checks that each app
	 * with a stored icon path has its file in the target, then rewrites each path in the database
	 * and deletes the source entries. The preference and the static flag are set before any
	 * copying, so getAppIconsDirFor already points at the new location even if the move returns
	 * early. Passing true to getAppIconsDirFor yields the internal folder whatever the flag says.
	 */
	public static boolean moveAppIcons(Context ctx, boolean toExternalStorage) throws FileNotFoundException, SQLException {
		PrefsManager.savePref(ctx,"useExtIconPath", toExternalStorage);
		PrefsManager.useExtIconPath = toExternalStorage;

		File srcDir, tgtDir;
		if(toExternalStorage) {
			srcDir = AppFileUtils.getAppIconsDirFor(ctx, true);
			tgtDir = AppFileUtils.getExternalAppIconsDir(ctx);
		} else {
			srcDir = AppFileUtils.getExternalAppIconsDir(ctx);
			tgtDir = AppFileUtils.getAppIconsDirFor(ctx, true);
		}

		File src[] = srcDir.listFiles();
		for (File f : src) {
			// Flattens one level: files inside a subdirectory are copied straight into the target
			// directory, not into a matching subdirectory.
			if (f.isDirectory()) {
				for (File ff : f.listFiles()) {
					StringUtils2.copyFile(ff, new File(tgtDir, ff.getName()));
				}
			} else {
				StringUtils2.copyFile(f, new File(tgtDir, f.getName()));
			}
		}



		List<InstalledAppInfo> apps = DatabaseHelper.getAllInstalledAppsInfo(ctx, false);

		boolean res = true;
		// First pass only verifies, matching by file name in the target directory; returning false
		// here leaves every database record and every source file untouched.
		for(InstalledAppInfo app : apps) {
			if(StringUtils2.isNullOrEmpty(app.getAppIconPath())) {
				Log.d(LogTags.TAG, String.format("MobeeFileUtils.moveAppIconsToExt: empty %s", app.getAppName()));
				continue;
			}
			File orgIcon = new File(app.getAppIconPath());
			File targetIcon = new File(tgtDir, orgIcon.getName());
			if (!targetIcon.exists()) {
				return false;
			}
		}

		// Second pass repoints each record at the same-named file in the target, saves it, and
		// evicts the old path from Picasso's cache so views load the icon from its new location.
		for(InstalledAppInfo app : apps) {
			if(StringUtils2.isNullOrEmpty(app.getAppIconPath())) {
				Log.d(LogTags.TAG, String.format("MobeeFileUtils.moveAppIconsToExt: empty %s", app.getAppName()));
				continue;
			}
			File orgIcon = new File(app.getAppIconPath());
			File targetIcon = new File(tgtDir, orgIcon.getName());
			if (!targetIcon.exists()) {
				res = false;
			}
			app.setAppIconPath(targetIcon.getPath());
			DatabaseHelper.updateInstalledAppInfoLightSync(ctx, app);
			Picasso.with(ctx).invalidate(orgIcon);
			Log.d(LogTags.TAG, String.format("MobeeFileUtils.moveAppIconsToExt: %s -> %s", orgIcon.getPath(), targetIcon.getPath()));
		}

		// Removes the top-level source entries only after all records point at the copies.
		for(File f : src) {
			f.delete();
		}

		return res;
	}

	/**
	 * Returns null or empty input unchanged; otherwise each character in INVALID_FILENAME_CHARS
	 * becomes an underscore, so "a/b:c" becomes "a_b_c".
	 */
	public static String sanitizeFileName(String incomeName) {
		if (StringUtils2.isNullOrEmpty(incomeName)) {
			return incomeName;
		}
		for (int i=0;i< INVALID_FILENAME_CHARS.length;i++) {
			incomeName = incomeName.replace(INVALID_FILENAME_CHARS[i], '_');
		}
		return incomeName;
	}

	/**
	 * Rebuilds the text with a newline after every line, so a file without a trailing newline
	 * gains one and CRLF endings become LF. On any IOException, including a missing file, it logs
	 * and returns the empty string; partial content is never returned because res is set only
	 * after the last line is read.
	 */
	public static String readFileToString(File appNoteFile) {
		String res = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(appNoteFile));
			try {
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();

				while (line != null) {
					sb.append(line);
					sb.append("\n");
					line = br.readLine();
				}
				res = sb.toString();
			} finally {
				// Closed in finally so the reader is released even when readLine throws.
				br.close();
			}
		} catch (IOException e) {
            Log.e(LogTags.TAG, "Error in readAppNote", e);
		}
		return res;
	}

    /**
     * Appends the lines with no separator between them, so a resource holding "a" and "b" on two
     * lines comes back as "ab". Returns null if reading fails.
     */
    public static String readRawResource(Context ctx, int resId){

        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * Looks up the app record by package name and starts the restore intent built by
     * ApkBackupUtils. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is
     * not an Activity. A toast is shown and false returned when no record exists or building or
     * starting the intent throws.
     */
    public static boolean restoreApk (String packageName) {
        Context context = JustInstalledApplication.getInstance();
        boolean res = false;
        InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfoByPackage(context, packageName);

        if (appInfo!=null ) {
            try {
                Intent intent = ApkBackupUtils.buildRestoreIntent(context, appInfo);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                res = true;
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in restoreApk", e);
            }
        }
        if(!res) {
            Toast.makeText(context, R.string.error_restore_apk, Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    /**
     * Unzips a zip file into the given destination directory.
     *
     * The archive file MUST only contain regular file entries with paths
     * that begin with the destination directory path. That is, you cannot
     * use a zip file to arbitrarily overwrite any file on the file system
     * that the running process has access to (or exploit some bug in a zip
     * extractor with ".." entries).
     *
     * @param archive  the .zip file
     * @param destinationDir directory for unzipped files to be stored
     * @throws IOException if the archive cannot be read
     */
    public static boolean unzip(File archive, File destinationDir) throws IOException {
        // The FileInputStream is closed by unzipStream, whose finally block closes the wrapping
        // ZipInputStream.
        return unzipStream(new FileInputStream(archive), destinationDir);
    }

    /**
     * Extracts each entry under destinationDir. An entry whose canonical path lies outside it
     * throws SecurityException and aborts the whole extraction, and a folder that cannot be
     * created throws FileNotFoundException. A file that fails to write is logged, deleted and
     * skipped; later entries still extract and the method then returns false.
     */
    public static boolean unzipStream(InputStream zipStream, File destinationDir)
            throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(zipStream));
        boolean res = true;
        try {
            byte[] buffer = new byte[8192];
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File destinationFile = new File(destinationDir, zipEntry.getName());
                String canonicalPath = destinationFile.getCanonicalPath();
                String destinationPath = destinationDir.getCanonicalPath();
                // Canonical paths resolve ".." and symbolic links; the added separator stops a
                // sibling such as /data/out2 from passing as inside /data/out. An entry naming the
                // destination itself is allowed.
                if (!canonicalPath.equals(destinationPath) && !canonicalPath.startsWith(destinationPath + File.separator)) {
                    throw new SecurityException("Non-Path traversal assertion failed");
                }
                if (!destinationFile.canWrite()) {
                    destinationFile = new File(destinationDir, zipEntry.getName() );
                }
                // Directory entries create themselves and file entries create their parent, so
                // archives that omit directory entries still extract.
                File ensureDirectory = zipEntry.isDirectory() ? destinationFile : destinationFile.getParentFile();
                if (!ensureDirectory.isDirectory() && !ensureDirectory.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + ensureDirectory.getAbsolutePath());
                }
                if (zipEntry.isDirectory()) {
                    continue;
                }
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(destinationFile);
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one entry.
                    for (int n; (n = zipInputStream.read(buffer)) != -1; ) {
                        fileOutputStream.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    Log.v(LogTags.TAG, String.format("MobeeFileUtils.unzip: skipped file %s (%s)", destinationFile.getName(), e.getMessage()));
                    destinationFile.delete();
                    res = false;
                } finally {
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                }
            }
        } finally {
            zipInputStream.close();
        }

        return res;
    }

	/**
	 * Writes srcDir into a zip archive at the targetDir path, which is used as the archive file;
	 * anything already at that path is removed first. Entries are prefixed with the source
	 * folder's name: zipping /x/photos holding a.jpg and sub/b.txt gives photos/a.jpg and
	 * photos/sub/b.txt. Empty folders produce no entry. Any failure is rethrown unchecked.
	 */
	public static File zip(File srcDir, File targetDir) throws FileNotFoundException {
		try {
			if (targetDir.exists()) {
	            deleteDirSafely(targetDir);
			}
			FileOutputStream fos = new FileOutputStream(targetDir);
			ZipOutputStream zipOut = new ZipOutputStream(fos);

	        addDirToZip("", srcDir.getPath(), zipOut);

	        zipOut.flush();
			zipOut.close();
			fos.close();

	        return targetDir;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Recurses into directories; for a file it writes one entry named zipFilePath/name and copies
	 * its bytes. The entry is closed implicitly by the next putNextEntry or by closing the
	 * ZipOutputStream.
	 */
	private static void addToZip(String zipFilePath, String fileName,
								 ZipOutputStream zipOut) throws IOException {
		File file = new File(fileName);
		if (file.isDirectory()) {
			addDirToZip(zipFilePath, fileName, zipOut);
		} else {
			byte[] buffer = new byte[1024];
			FileInputStream fis = new FileInputStream(fileName);
			zipOut.putNextEntry(new ZipEntry(zipFilePath+"/"+file.getName()));
			int length;
			while((length = fis.read(buffer)) > 0) {
				zipOut.write(buffer, 0, length);
			}
			fis.close();
		}
	}

	/**
	 * Builds the entry prefix for the children of folderPath: at the top level it is the folder's
	 * own name, deeper it is the parent prefix plus the folder name, so prefix photos and folder
	 * sub give photos/sub.
	 */
	private static void addDirToZip(String zipFileName, String folderPath,
									ZipOutputStream zipOut) throws IOException {
		File folder = new File(folderPath);
		for (String fileName : folder.list()) {
			if (zipFileName.equals("")) {
				addToZip(folder.getName(), folderPath + "/" + fileName, zipOut);
			} else {
				addToZip(zipFileName + "/" + folder.getName(), folderPath + "/" + fileName, zipOut);
			}
		}
	}

	public static String buildIconFileName(InstalledAppInfo appInfo, String suffix) {
		return buildFileName(appInfo.getPackageName(), appInfo.getActivityName(), suffix);
	}

	public static String buildPngName(String packageName, String activityName) {
		return buildFileName(packageName, activityName, ".png");
	}

	/**
	 * Joins the package, the activity after a double underscore, and the suffix: ("com.ex",
	 * "Main", ".png") gives "com.ex__Main.png", and a null activity gives "com.ex.png".
	 */
	public static String buildFileName(String packageName, String activityName, String suffix) {
		String res = packageName + (activityName!=null ? "__"+activityName : "") + suffix;
		return res;
	}

	/**
	 * Picks the same tmp folder as getTmpCacheDir and deletes its direct children with
	 * File.delete, which leaves subdirectories that still hold files in place.
	 */
	public static void clearTmpDir(Context ctx) {
		File cacheDir = ctx.getExternalCacheDir();
		if (cacheDir==null) {
			cacheDir = ctx.getCacheDir();
		}
		String rootPath = cacheDir.getPath();
		File tmpDir = new File(rootPath + File.separator + "tmp");
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		tmpDir.listFiles();
		for (File  f : tmpDir.listFiles()) {
			f.delete();
		}
	}

	/**
	 * Copies until read returns 0 or -1, then closes both streams and returns true; any exception
	 * is logged and yields false. The caller's input stream is closed here and cannot be reused.
	 */
	public static boolean copyStreamToFile(InputStream stream, File destFile) {
		boolean res = false;
		try {
			OutputStream output = new FileOutputStream(destFile);
			byte[] buffer = new byte[1024]; // or other buffer size
			int read;

			while ((read = stream.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}

			output.close();
			stream.close();
			res = true;
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in copyInputStreamToFile", e);
		}

		return res;
	}

    /**
     * Same loop as copyStreamToFile but into a caller-supplied output, which is closed here
     * together with the input.
     */
    public static boolean copyStream(InputStream stream, OutputStream output) {
        boolean res = false;
        try {
            byte[] buffer = new byte[1024]; // or other buffer size
            int read;

            while ((read = stream.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }

            output.close();
            stream.close();
            res = true;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in copyInputStreamToFile", e);
        }

        return res;
    }

    public static boolean deleteApkBackup(String packageName) {
        return ExportStorage.deleteApkBackup(JustInstalledApplication.getInstance(), packageName, true);
	}

    /**
     * Children are deleted before their directory, since File.delete removes only empty
     * directories.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        Log.v(LogTags.TAG, String.format("MobeeFileUtils.deleteRecursive: %s", fileOrDirectory.getAbsolutePath()));
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Renames the target to its own path followed by the digits of the current time in
     * milliseconds, waits 100 ms, then deletes the renamed tree, so the original path is free for
     * reuse as soon as the rename completes. Errors are rethrown unchecked.
     */
    public static void deleteDirSafely(File fileOrDirectory) {
        try {
            File delPluginDir = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
            fileOrDirectory.renameTo(delPluginDir);
            Thread.sleep(100);
            deleteRecursive(delPluginDir);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

	/**
	 * Internal cache appicons folder, created with its parents on first use.
	 */
	public static File getAppIconsCacheDir(Context ctx) {
		String rootDir = ctx.getCacheDir().getPath();
		File appIconsDir = new File(rootDir + File.separator + "appicons");
		if (!appIconsDir.exists()) {
			appIconsDir.mkdirs();
		}
		return appIconsDir;
	}

	/**
	 * Same folder that clearTmpDir empties; the external cache is preferred and the internal cache
	 * used when getExternalCacheDir returns null.
	 */
	public static File getTmpCacheDir(Context ctx) {
		File cacheDir = ctx.getExternalCacheDir();
		if (cacheDir==null) {
			cacheDir = ctx.getCacheDir();
		}
		String rootPath = cacheDir.getPath();
		File tmpDir = new File(rootPath + File.separator + "tmp");
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		return tmpDir;
	}

	/**
	 * Returns the named folder under the internal files directory, creating it and any missing
	 * parents; a name holding separators gives nested folders.
	 */
	public static File getFilesSubDir(Context ctx, String name) {
		String baseDir = ctx.getFilesDir().getPath();
		File subDir = new File(baseDir + File.separator + name);
		if (!subDir.exists()) {
			subDir.mkdirs();
		}
		return subDir;
	}

	/**
	 * Falls back to the internal files directory when getExternalFilesDir returns null; in that
	 * case the result is the same folder getAppIconsDirFor returns for internal storage.
	 */
	public static File getExternalAppIconsDir(Context ctx) {
		File extDirBase = ctx.getExternalFilesDir(null);
		if (extDirBase==null) {
			extDirBase = ctx.getFilesDir();
		}
		String rootPath = extDirBase.getPath();
		File appIconsDir = new File(rootPath + File.separator + "appicons");
		if (!appIconsDir.exists()) {
			appIconsDir.mkdirs();
		}
		return appIconsDir;
	}

	public static File getAppIconsDir(Context ctx) {
		return getAppIconsDirFor(ctx, false);
	}

	/**
	 * Returns the external folder only when the flag is set and isSyncOp is false; every other
	 * case gives the internal files appicons folder.
	 */
	public static File getAppIconsDirFor(Context ctx, boolean isSyncOp) {
		if (PrefsManager.useExtIconPath && !isSyncOp) {
			return getExternalAppIconsDir(ctx);
		}

		String rootDir = ctx.getFilesDir().getPath();
		File appIconsDir = new File(rootDir + File.separator + "appicons");
		if (!appIconsDir.exists()) {
			appIconsDir.mkdirs();
		}
		return appIconsDir;
	}

	/**
	 * Decodes the whole stream with the named charset in 4096-char chunks and leaves the stream
	 * open. An unknown charset name throws UnsupportedEncodingException.
	 */
	public static String readStream(InputStream inputStream, String encoding) throws IOException {
		char[] buffer = new char[4096];
		Reader in = new InputStreamReader(inputStream, encoding);
		int read;
		StringWriter writer = new StringWriter();

		do {
			read = in.read(buffer);
			if (read==-1) {
				return writer.toString();
			} else {
				writer.write(buffer, 0, read);
			}
		} while (true);
	}

    /**
     * Returns whether ApkBackupUtils reports a backup for this package's app record; false when no
     * record exists or the lookup throws.
     */
    public static boolean buildBackupName(String packageName) {
        Context ctx = JustInstalledApplication.getInstance();
        boolean res = false;
        try {
            InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfoByPackage(ctx, packageName);
            if (appInfo!=null) {
                res = ApkBackupUtils.hasBackup(ctx, appInfo);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in buildBackupName", e);
        }
        return res;
    }


	/**
	 * True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and returns
	 * false.
	 */
	static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Checks PrefsManager.exportPath and creates it if absent; the fileName argument is not used.
	 */
	public static boolean isPathWritable(String fileName) {
		boolean res = false;
		try {
			File outputFolder = new File(PrefsManager.exportPath);
			// The mkdirs result is ignored and canWrite decides the answer; a null exportPath
			// makes the File constructor throw, which is caught and gives false.
			outputFolder.mkdirs();
			res = outputFolder.canWrite();
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in isPathWritable", e);
		}
		return res;
	}

    public static boolean isContentUri(Uri uri) {
        return (uri!=null && uri.toString().startsWith("content://"));
    }
    public static boolean isContentUriString(String uri) {
        return (uri!=null && uri.startsWith("content://"));
    }

    /**
     * Tries the URL first as a document tree and then as a single document, returning true if
     * either is readable. fromTreeUri throws IllegalArgumentException for a non-tree URI, which is
     * logged and falls through to the single-document check. Strings without the content scheme
     * return false at once.
     */
    public static boolean hasContentAccess(Context ctx, String url) {
        if (!isContentUriString(url)) {
            return false;
        }
        try {
            DocumentFile dfe = DocumentFile.fromTreeUri(ctx, Uri.parse(url));
            if (dfe.canRead()) {
                return true;
            }
        } catch (IllegalArgumentException e) {
            Log.v(LogTags.TAG, "hasContentAccess: not a tree uri " + url);
        }
        DocumentFile dfe2 = DocumentFile.fromSingleUri(ctx, Uri.parse(url));
        if (dfe2.canRead()) {
            return true;
        }

        return false;
    }

	/**
	 * Replaces any existing target with a hard link made by Os.link; if linking throws, for
	 * example when the two paths are on different filesystems, it falls back to a full copy and
	 * returns that copy's result.
	 */
	public static boolean createLink(String orgFile, String targetFile) {
		boolean res;
		try {
			if (new File(targetFile).exists()) {
				new File(targetFile).delete();
			}

			Os.link(orgFile, targetFile);
			res = true;
		} catch (Exception e) {
            Log.w(LogTags.TAG, "Unable to create link, fallback to file copy: " + e.getMessage());
			res = copyFile(orgFile, targetFile);
		}
		return res;
	}

	/**
	 * Copies with commons-io FileUtils.copyFile, which creates missing parent folders of the
	 * target; any failure is logged and gives false.
	 */
	public static boolean copyFile(String orgFile, String targetFile) {
		boolean res;
		try {
			FileUtils.copyFile(new File(orgFile), new File(targetFile));
			res = true;
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error in makeSymLink", e);
			res = false;
		}
		return res;
	}

	// Rethrows any throwable without declaring it as checked.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
