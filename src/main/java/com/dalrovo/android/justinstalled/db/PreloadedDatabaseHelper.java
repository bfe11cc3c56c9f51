/*
 * Serves a read-only SQLite database of preloaded app records, shipped zipped in the app's assets
 * and read through ORMLite. Callers share one helper from getHelper. createDataBase unpacks the
 * zip into the app's database path only when no openable file is there, while overwriteDataBase
 * always unpacks it. Lookups go through a DAO that is created on first use, and getPreloadAppInfo
 * filters rows by package name and currency. close clears the shared instance and the DAO, so the
 * next getHelper builds a new helper.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppSettings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PreloadedDatabaseHelper  extends OrmLiteSqliteOpenHelper {
	// name of the database file
	public static final String DATABASE_NAME   = "preloaded_apps.db";
	private static final int DATABASE_VERSION = 1;

    /**
     * Holds the bare file name until the constructor replaces it with the full path; being static,
     * every instance and every copy or check step uses the last value set.
     */
    private static String DB_PATH = DATABASE_NAME;
    private static String DB_ABSOLUTE_PATH = "/data/data/com.dalrovo.android.jinaFS/databases/";

    /**
     * Set only by openDataBase and closed in close.
     */
    private SQLiteDatabase myDataBase;
	// define data access objects
	private RuntimeExceptionDao<PreloadedAppInfo, Integer> daoPreloadedAppInfo = null;

	protected Context mContext;

    private static PreloadedDatabaseHelper helper;

    public PreloadedDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        this.mContext = context;
        // Resolves the platform database path, which is the file that checkDataBase opens and the
        // copy methods write.
        DB_PATH = context.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * Only the context passed on the first call is kept; later contexts are ignored until close
     * clears the instance.
     */
    public static synchronized PreloadedDatabaseHelper getHelper(Context context) {
        if (helper==null) {
            helper = new PreloadedDatabaseHelper(context);
        }
        return helper;
    }
		
	/**
	 * onCreate is exclusively called on fresh install
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// No tables are created here, so the schema comes entirely from the copied file.
		try {
			Log.i("MLT_JUST", "PreloadedDbHelper onCreate");
		} catch (Exception e) {
			Log.e(PreloadedDatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * onUpgrade is called whenever the database Version code is incremented
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		try {
            Log.i("MLT_JUST", "PreloadedDbHelper onUpgrade oldVersion = "+oldVer+" newVersion = "+newVer);
		} catch (Exception e) {
			Log.e(PreloadedDatabaseHelper.class.getName(), "Can't update database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		Log.i("MLT_JUST", "PreloadedDbHelper database opened");

	}

    public RuntimeExceptionDao<PreloadedAppInfo, Integer> getDaoPreloadedAppInfo() {
		// The DAO is cached; close sets it back to null so a new helper builds its own.
		if (null == daoPreloadedAppInfo) {
			daoPreloadedAppInfo = getRuntimeExceptionDao(PreloadedAppInfo.class);
		}
		return daoPreloadedAppInfo;
	}

    public void createDataBase() {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // Opening through the helper makes the platform create the databases directory and an
            // empty file, so the FileOutputStream in the copy has a directory to write into; the
            // copy then overwrites that file.
            this.getReadableDatabase().close();
            try {
                copyZippedDatabase();
            } catch (Exception e) {
                // A failed copy is only logged, so the database can remain the empty file created
                // above.
                Log.e("MLT_JUST", "Error in copying database", e);
            }
        }
    }

    public void overwriteDataBase() {
        try {
            copyZippedDatabase();
        } catch (Exception e) {
            Log.e("MLT_JUST", "Error in copying database", e);
        }
    }

    /**
     * Returns true only when the file at DB_PATH opens read-only; any Throwable counts as missing.
     * The empty corruption handler replaces the default one, which would delete a corrupt file.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null,
                    SQLiteDatabase.OPEN_READONLY, new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(SQLiteDatabase dbObj) {
                        }
                    });
        } catch (Throwable e) {
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    private void copyDataBase() throws IOException {
        OutputStream myOutput = null;
        InputStream myInput = null;
        myInput = mContext.getAssets().open(DATABASE_NAME);
        myOutput = new FileOutputStream(DB_PATH);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    private void copyZippedDatabase() throws IOException {
        OutputStream myOutput = null;
        InputStream myInput = null;
        String destPath = DB_PATH;
        // Reads the asset named after the database plus ".zip", for example preloaded_apps.db.zip.
        myInput = mContext.getAssets().open(DATABASE_NAME+".zip");

        ZipInputStream zipin = new ZipInputStream(myInput);
        ZipEntry ze = null;
        // every entry in the archive is written to the database path
        while((ze = zipin.getNextEntry())!=null) {
            Log.v("Decompress", "Unzipping " + ze.getName());
            // Every entry reopens and truncates the same path, so with several entries only the
            // last one's bytes remain.
            myOutput = new FileOutputStream(destPath);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the current entry, which ends this inner loop; data is
            // copied in 1024-byte chunks.
            while ((length = zipin.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            zipin.closeEntry();
            myOutput.flush();
            myOutput.close();
        }
        zipin.close();
        myInput.close();
    }

    public void openDataBase() {
        // Opens a second read-only handle beside ORMLite's own connection; it fails if the file
        // does not exist.
        myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
    }

    public void createIndex() {
        try {
            // The composite index matches the currency and packageName filters in
            // getPreloadAppInfo; "if not exists" makes repeated calls do nothing.
            getDaoPreloadedAppInfo().executeRawNoArgs("CREATE INDEX if not exists preloadedappinfo_pname_idx ON preloadedappinfo (currency, packageName)");
        } catch (Exception e) {
            Log.e("MLT_JUST", "Error in openDataBase", e);
        }
    }

    /**
     * Overriding this skips the platform default, which throws when the stored version is newer
     * than DATABASE_VERSION.
     */
    @Override
    public void onDowngrade(
            SQLiteDatabase db, int oldVersion, int newVersion) {
        // NOP, but don't delete data
    }

    @Override
    public void close() {
        super.close();
        helper = null;
        daoPreloadedAppInfo = null;
        if (myDataBase!=null) {
            myDataBase.close();
        }
    }

    /**
     * With packageName "a.b" and currencyCode "EUR", this matches rows for "a.b" whose currency is
     * "EUR" or NULL and returns the first one. It returns null when nothing matches or when a
     * SQLException is caught.
     */
    public static PreloadedAppInfo getPreloadAppInfo(Context context, String packageName) {
        PreloadedAppInfo result = null;

        try {
            PreloadedDatabaseHelper dbHelper = PreloadedDatabaseHelper.getHelper(context);
            QueryBuilder<PreloadedAppInfo, Integer> qb = dbHelper.getDaoPreloadedAppInfo().queryBuilder();
            Where where = qb.where();
            where.and(
                    where.eq("packageName", packageName),
                    where.or(
                            where.eq("currency", AppSettings.currencyCode),
                            where.isNull("currency")
                    )
            ).queryForFirst();

            // The where clause is attached to qb, so this query gets the match for packageName
            // whose currency equals AppSettings.currencyCode or is null; only the first row comes back, and null when
            // nothing matches.
            result = qb.queryForFirst();

        } catch (SQLException e) {
            Log.v("MLT_JUST", "Skiupped preloadAppInfo");
        }
        return result;
    }

}
