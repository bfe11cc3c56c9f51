package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.BitmapUtils;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // DAO
    private Dao<DbVersion, Integer> daoDbVersion;

    private Dao<InstalledAppInfo, Integer> daoInstalledAppInfo = null;
    private RuntimeExceptionDao<InstalledAppInfo, Integer> daoInstalledAppInfoRuntime = null;

    private RuntimeExceptionDao<PersonalCategories, Integer> daoPersonalCategories = null;
    private RuntimeExceptionDao<PersonalTags, Integer> daoPesonalTags = null;
    private RuntimeExceptionDao<CategoriesTranscod, Integer> daoCategoriesTranscod = null;
    private RuntimeExceptionDao<CategoriesIcons, Integer> daoCategoriesIcons;
    private RuntimeExceptionDao<InstalledAppsTags, Integer> daoInstalledAppsTags;

    private RuntimeExceptionDao<ShortcutIntent, Integer> daoShortcutIntents;
    private RuntimeExceptionDao<FolderItems, Integer> daoFolderItems;
    private RuntimeExceptionDao<MasterShortcutIntent, Integer> daoMasterShortcutIntents;

    private RuntimeExceptionDao<Folders, Integer> daoFolders;

    // number of users of the helper; it is really closed only when this drops to zero
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    protected Context mContext;

    @Override
    public void close() {
        // The real close and the clearing of cached DAOs happen only when the last user releases
        // the helper; an extra close drops the counter below zero and later closes never reach
        // zero again.
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            // Only these DAOs are cleared; the other cached DAOs stay set after close and are not
            // fetched again by their getters.
            daoInstalledAppInfoRuntime = null;
            daoInstalledAppInfo = null;
            daoPersonalCategories = null;
            daoCategoriesTranscod = null;
            daoDbVersion = null;
        }
    }

    public RuntimeExceptionDao<CategoriesIcons, Integer> getDaoCategoriesIcons() {
        if (daoCategoriesIcons == null) {
            daoCategoriesIcons = getRuntimeExceptionDao(CategoriesIcons.class);
        }
        return daoCategoriesIcons;
    }

    public RuntimeExceptionDao<CategoriesTranscod, Integer> getDaoCategoriesTranscod() {
        if (daoCategoriesTranscod == null) {
            daoCategoriesTranscod = getRuntimeExceptionDao(CategoriesTranscod.class);
        }
        return daoCategoriesTranscod;
    }

    public Dao<DbVersion, Integer> getDaoDbVersion() throws SQLException {
        if (daoDbVersion == null) {
            daoDbVersion = getDao(DbVersion.class);
        }
        return daoDbVersion;
    }

    public RuntimeExceptionDao<FolderItems, Integer> getDaoFolderItems() {
        if (daoFolderItems == null) {
            daoFolderItems = getRuntimeExceptionDao(FolderItems.class);
        }
        return daoFolderItems;
    }

    public RuntimeExceptionDao<Folders, Integer> getDaoFolders() {
        if (daoFolders == null) {
            daoFolders = getRuntimeExceptionDao(Folders.class);
        }
        return daoFolders;
    }

    public Dao<InstalledAppInfo, Integer> getDaoInstalledAppInfo() throws SQLException {
        if (daoInstalledAppInfo == null) {
            daoInstalledAppInfo = getDao(InstalledAppInfo.class);
        }
        return daoInstalledAppInfo;
    }

    public RuntimeExceptionDao<InstalledAppInfo, Integer> getDaoInstalledAppInfoRuntime() {
        if (daoInstalledAppInfoRuntime == null) {
            daoInstalledAppInfoRuntime = getRuntimeExceptionDao(InstalledAppInfo.class);
        }
        return daoInstalledAppInfoRuntime;
    }

    public RuntimeExceptionDao<InstalledAppsTags, Integer> getDaoInstalledAppsTags() {
        if (daoInstalledAppsTags == null) {
            daoInstalledAppsTags = getRuntimeExceptionDao(InstalledAppsTags.class);
        }
        return daoInstalledAppsTags;
    }

    public RuntimeExceptionDao<MasterShortcutIntent, Integer> getDaoMasterShortcutIntents() {
        if (daoMasterShortcutIntents == null) {
            daoMasterShortcutIntents = getRuntimeExceptionDao(MasterShortcutIntent.class);
        }
        return daoMasterShortcutIntents;
    }

    public RuntimeExceptionDao<PersonalTags, Integer> getDaoPersonalTags() {
        if (daoPesonalTags == null) {
            daoPesonalTags = getRuntimeExceptionDao(PersonalTags.class);
        }
        return daoPesonalTags;
    }

    public RuntimeExceptionDao<ShortcutIntent, Integer> getDaoShortcutIntents() {
        if (daoShortcutIntents == null) {
            daoShortcutIntents = getRuntimeExceptionDao(ShortcutIntent.class);
        }
        return daoShortcutIntents;
    }

    /**
     * Opening a writable database runs onCreate or onUpgrade first if needed, so the stored app
     * version is read only after any migration has finished. Returns 0 when no version was saved.
     */
    public int initDbAndVersioning() {
        getWritableDatabase();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getInt("APP_VERSION", 0);
    }

    @Override
    public void onCreate(SQLiteDatabase arg0, ConnectionSource connectionSource) {
        try {
            Log.i("MLT_JUST_DB", "DbHelper onCreate");

            // The current versionCode and the version saved in preferences are kept in AppUtils2
            // static fields for code that runs after creation.
            AppUtils2.columnCount = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            AppUtils2.iconSize = preferences.getInt("APP_VERSION", 0);

            Log.d("MLT_JUST_DB", "-->OLD VERSION = "+AppUtils2.iconSize+" new version = "+AppUtils2.columnCount);

            TableUtils.createTable(connectionSource, DbVersion.class);

            TableUtils.createTable(connectionSource, InstalledAppInfo.class);
            TableUtils.createTable(connectionSource, PersonalCategories.class);
            TableUtils.createTable(connectionSource, CategoriesTranscod.class);
            TableUtils.createTable(connectionSource, PreloadedAppInfo.class);

            TableUtils.createTable(connectionSource, CategoriesIcons.class);
            TableUtils.createTable(connectionSource, InstalledAppsTags.class);
            TableUtils.createTable(connectionSource, PersonalTags.class);

            TableUtils.createTable(connectionSource, ShortcutIntent.class);
            TableUtils.createTable(connectionSource, FolderItems.class);
            TableUtils.createTable(connectionSource, MasterShortcutIntent.class);
            TableUtils.createTable(connectionSource, Folders.class);

            //installedappinfo_bck
            getDaoDbVersion().executeRawNoArgs("create table installedappinfo_bck as select id, packageName, marketCategory, marketCategoryENG, personalCategory, price, rating from installedappinfo");

            //indexes
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_bck_pname_idx on installedappinfo_bck(packageName)");
            getDaoDbVersion().executeRawNoArgs("create index preloadedappinfo_pname_idx on preloadedappinfo(packageName)");

            getDaoDbVersion().executeRawNoArgs("create index installedapps_tags_tagid_idx on installedapps_tags(tagID)");
            getDaoDbVersion().executeRawNoArgs("create index installedapps_tags_appid_idx on installedapps_tags(appID)");
            getDaoDbVersion().executeRawNoArgs("create index categories_icons_catname_idx on categories_icons(categoryName)");
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_appName_idx on installedappinfo(appName)");
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_appNameT9_idx on installedappinfo(appNameT9)");
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_packageName_idx on installedappinfo(packageName)");
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_appNameNorm_idx on installedappinfo(appNameNormalized)");

            getDaoDbVersion().executeRawNoArgs("create index personal_tags_idx on personal_tags(sortIdx, id)");

            getDaoDbVersion().executeRawNoArgs("create index personalcategories_idx on personalcategories(sortIdx, id)");

            getDaoDbVersion().executeRawNoArgs("create index folder_items_idx on folder_items(folderKey, sortIdx)");
            getDaoDbVersion().executeRawNoArgs("CREATE INDEX shortcut_intents_idx1 ON shortcut_intents (parentFolder, sortIdx ASC)");

            getDaoDbVersion().executeRawNoArgs("CREATE INDEX installedappinfo_idx_sort ON installedappinfo (sortIdx ASC)");
            getDaoDbVersion().executeRawNoArgs("CREATE INDEX installedappinfo_idx_totalFg ON installedappinfo (excludeFromStatsSort ASC, totalFgTime DESC)");
            getDaoDbVersion().executeRawNoArgs("CREATE INDEX installedappinfo_idx_lastused ON installedappinfo (excludeFromStatsSort ASC, lastUsed DESC)");

            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_appNameNormNoSp_idx on installedappinfo(appNameNormalizedNoSp)");
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_author_idx on installedappinfo(author)");

            getDaoDbVersion().executeRawNoArgs("create index folder_items_idx2 on folder_items(folderId, sortIdx)");
            getDaoDbVersion().executeRawNoArgs("CREATE INDEX installedappinfo_idx_sort2 ON installedappinfo (sortIdx2 ASC)");
            getDaoDbVersion().executeRawNoArgs("CREATE INDEX installedappinfo_idx_favorite2 ON installedappinfo (isFavorite ASC)");

            //save version
            getDaoDbVersion().updateRaw("insert into dbversion (id, version, appversion, oldappversion)"
                    + " values(1, ?, ?,-1)", "92", "" + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);

        } catch (Exception e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }

        // Reached only when creation completed without an exception.
        AppUtils2.hideIcons = true;

    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        // super.onOpen must run first so the base helper finishes its own open handling before the
        // version fields are refreshed.
        super.onOpen(database);
        Log.i("MLT_JUST_DB","DbHelper database opened");

        try {
            AppUtils2.columnCount = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            AppUtils2.iconSize = preferences.getInt("APP_VERSION", 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("MLT_JUST_DB","-->OLD VERSION = "+AppUtils2.iconSize+" new version = "+AppUtils2.columnCount);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connSrc, int oldVersion, int newVersion) {
        try {
            Log.i("MLT_JUST_DB","DbHelper onUpgrade oldVersion = "+oldVersion+" newVersion = "+newVersion);

            AppUtils2.columnCount = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            AppUtils2.iconSize = preferences.getInt("APP_VERSION", 0);

            Log.d("MLT_JUST_DB","-->OLD VERSION = "+AppUtils2.iconSize+" new version = "+AppUtils2.columnCount);

            // Column changes run before any data migration below, because those steps read and
            // write columns that the alters add.
            List<String> alters = DbVersion.getAlters(oldVersion, connSrc);
            for (String s : alters) {
                getDaoDbVersion().executeRaw(s);
            }

            // Each threshold is inclusive and the checks are independent, so a very old database
            // runs every matching step in this order; moving a block can make a step read data a
            // later step has not yet converted.
            if ((oldVersion <= 47)) {
                Log.d("MLT_JUST_DB",String.format("DatabaseHelper.onUpgrade: %d", oldVersion));
                resetNormalizedNames(mContext);
            }

            if (oldVersion <= 52) {
                BitmapUtils.clearIconCache(mContext);
                extractAppIcons(mContext);
            }

            if (oldVersion <= 59) {
                convertCategoriesToTags(mContext);
            }

            // The main activity row is renamed and refreshed first, and the sidebar activity is
            // then given the same market category and, when a matching tag exists, the same tag.
            if (oldVersion <= 62) {
                extractCustomAppIcons(mContext);
                extractShortcutIcons(mContext);

                InstalledAppInfo ai1 = getInstalledAppInfo(mContext, "com.dalrovo.android.jinaFS", "com.dalrovo.android.justinstalled.JinaMainActivity");
                if (ai1 != null) {
                    ai1.setAppName( mContext.getString(R.string.title_activity_jina_main) );
                    updateInstalledAppInfoLightSync(mContext, ai1);
                    AppListManager.refreshSinglePackage(mContext, "com.dalrovo.android.jinaFS", null);

                    InstalledAppInfo ai2 = getInstalledAppInfo(mContext, "com.dalrovo.android.jinaFS", "com.dalrovo.android.justinstalled.SideBarActivity");
                    if (ai2 != null) {
                        PersonalTags pt = findPersonalTag(mContext, ai1.getMarketCategory());
                        ai2.setMarketCategory(ai1.getMarketCategory());
                        updateInstalledAppInfoLightSync(mContext, ai2);
                        if (pt != null) {
                            createInstalledAppTag(mContext, ai2, pt, true);
                        }
                    }
                }
            }

            if (oldVersion <= 62) {
                convertShortcutIntents(mContext);
            }

            // Only databases that passed the version 62 steps above get their tags repaired; older
            // ones have tags built fresh by convertCategoriesToTags and the 62 block, so they skip
            // this.
            if (oldVersion > 62 && oldVersion <= 70) {
                repairAppTags(mContext);
            }

            if (oldVersion <= 73) {
                resetT9Names(mContext);
            }

            if (oldVersion <= 78) {
                extractMasterShortcutIntents(mContext);
            }

            if (oldVersion < 79) {
                updateLastEventTime(mContext);
            }

            // T9 names are reset again here even if the version 73 step already ran, so a database
            // at version 73 or older does it twice; convertOldFolders runs first.
            if (oldVersion < 83) {
                convertOldFolders(mContext);
                resetT9Names(mContext);
            }
        } catch (Exception e) {
            Log.e(DatabaseHelper.class.getName(), "Can't update database", e);
            // Any migration failure aborts the upgrade with an unchecked exception, so the open
            // that started it fails as well.
            throw new RuntimeException(e);
        }

        // Set only after all upgrade steps succeeded.
        AppUtils2.ignoreSystemApps = true;
    }

    /**
     * All updates run in one batch, so the list is written together instead of row by row with
     * separate commits. An empty list does nothing.
     */
    public static void updateInstalledAppInfosMarketCategory( final Context context, final List<InstalledAppInfo> lst ) {
        // retrieve the RuntimeExceptionDao (so we don't have to worry about catching SQLException)
        RuntimeExceptionDao<InstalledAppInfo, Integer> simpleDao = getHelper(context).getDaoInstalledAppInfoRuntime();
        simpleDao.callBatchTasks(new Callable<Object>() {
            public Object call() {
                for (InstalledAppInfo ai : lst) {
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(ai);
                }
                return null;
            }
        });
    }

    public static void applyCategory(Context context, int ids, PersonalCategories pc) {
        // queryForId returns null for an unknown id, and the next line then throws
        // NullPointerException.
        InstalledAppInfo ai = getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(ids);
        ai.setPersonalCategory(pc.getCategoryName());
        ai.setIsGame(pc.isGame());
        getHelper(context).getDaoInstalledAppInfoRuntime().update(ai);
    }

    public static int updateInstalledAppTag(Context context, InstalledAppsTags tag) {
        return getHelper(context).getDaoInstalledAppsTags().update(tag);
    }

    /**
     * Every installed app row is read, its last event recalculated and written back one at a time,
     * outside any batch.
     */
    public static void updateLastEventTime(Context context) {
        List<InstalledAppInfo> installedAppInfos = getAllInstalledAppsInfo(context, false);
        for (InstalledAppInfo ai : installedAppInfos) {
            ai.updateLastEvent();
            updateInstalledAppInfo(context, ai, false);
        }
    }

    public static int updateMasterShortcutIntent(Context context, MasterShortcutIntent msi) {
        return getHelper(context).getDaoMasterShortcutIntents().update(msi);
    }

    /**
     * Folder items that point at a live folder are changed to the LIVE_FOLDER type; rows already
     * of that type are not written again. getFolder must find a folder for every origId, or the
     * chained call throws.
     */
    public static void updateOldFolderItemsType(Context context) {
        List<FolderItems> items = getAllFolderItems(context);
        for (FolderItems fi : items) {
            if (fi.isFolder()) {
                if (getFolder(context, fi.getOrigId()).getTypeAsEnum().isLiveFolder()) {
                    if (fi.getTypeAsEnum() != FolderItems.ITEM_TYPE.LIVE_FOLDER) {
                        fi.setType(FolderItems.ITEM_TYPE.LIVE_FOLDER.value);
                        updateFolderItems(context, fi);
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when a new row was created and 0 when an existing row was updated. The one-element
     * array lets the inner callable set the result.
     */
    public static int updateOrCreateInstalledAppInfo(Context context, final InstalledAppInfo ai) {
        int[] ret = {0};

        RuntimeExceptionDao<InstalledAppInfo, Integer> simpleDao = getHelper(context).getDaoInstalledAppInfoRuntime();
        simpleDao.callBatchTasks(new Callable<Object>() {
            public Object call() {
                QueryBuilder<InstalledAppInfo, Integer> ab = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
                Where<InstalledAppInfo, Integer> ww = ab.where();
                ww.eq("packageName", ai.getPackageName());
                // With an empty activity name the match is on package name alone, so the first row
                // of that package is updated whatever its activity.
                if (AppUtils.isNotEmpty(ai.getActivityName())) {
                    ww.and().eq("activityName", ai.getActivityName());
                }
                InstalledAppInfo existingData = ab.queryForFirst();

                if (existingData != null) {
                    // Taking the existing id makes createOrUpdate update that row instead of
                    // inserting a duplicate.
                    ai.setId(existingData.getId());
                } else {
                    ret[0] = 1;
                }
                getHelper(context).getDaoInstalledAppInfoRuntime().createOrUpdate(ai);
                return null;
            }
        });

        return ret[0];
    }

    /**
     * The app rows, the transcoding rows and the category itself are renamed in one batch, so all
     * three names change together. The old name is read before setCategoryName overwrites it.
     */
    public static void updatePersonalCategory(Context context, final String newCat, final PersonalCategories p) {
        RuntimeExceptionDao<InstalledAppInfo, Integer> simpleDao = getHelper(context).getDaoInstalledAppInfoRuntime();
        simpleDao.callBatchTasks(new Callable<Object>() {
            public Object call() {
                getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw("update installedappinfo set personalCategory=? where personalCategory=?", newCat, p.getCategoryName());
                getHelper(context).getDaoCategoriesTranscod().executeRaw("update categories_transcod set personalCategoryName=? where personalCategoryName=?", newCat, p.getCategoryName());
                p.setCategoryName(newCat);
                getHelper(context).getDaoPersonalCategories().update(p);
                return null;
            }
        });

    }

    /**
     * The SQL runs as given with no arguments; the DAO only supplies the connection, so any table
     * can be the target.
     */
    public static void updateRaw(final Context context, String sql) {
        getHelper(context).getDaoInstalledAppInfoRuntime().updateRaw(sql);
    }

    public static int updateShortcutIntent(Context context, ShortcutIntent msi) {
        return getHelper(context).getDaoShortcutIntents().update(msi);
    }

    public static void updateTag(Context context, PersonalTags pt) {
        getHelper(context).getDaoPersonalTags().update(pt);
    }
}
