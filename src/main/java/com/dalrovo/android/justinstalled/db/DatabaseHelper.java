package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;

import manager.AppManager;
import app.sidebar.prefs.AppStatistics;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides the DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
    public static final String LOG_TAG_DB = "MLT_JUST_DB";
    public static final String DATABASE_NAME = "justinstalled.db";
    public static final String EMPTY_CLASS_PLACEHOLDER = "###";

    private static final int DATABASE_VERSION = 92;

    // DAOs for the app tables
    private Dao<InstalledAppInfo, Integer> daoInstalledAppInfo = null;
    private RuntimeExceptionDao<InstalledAppInfo, Integer> daoInstalledAppInfoRuntime = null;
    private Dao<DbVersion, Integer> daoDbVersion;

    private RuntimeExceptionDao<Folders, Integer> daoFolders;
    private RuntimeExceptionDao<PersonalCategories, Integer> daoPersonalCategories = null;
    private RuntimeExceptionDao<CategoriesTranscod, Integer> daoCategoriesTranscod = null;
    private RuntimeExceptionDao<InstalledAppsTags, Integer> daoInstalledAppsTags;
    private RuntimeExceptionDao<PersonalTags, Integer> daoPesonalTags;
    private RuntimeExceptionDao<ShortcutIntent, Integer> daoShortcutIntents;
    private RuntimeExceptionDao<MasterShortcutIntent, Integer> daoMasterShortcutIntents;
    private RuntimeExceptionDao<FolderItems, Integer> daoFolderItems;
    private RuntimeExceptionDao<CategoriesIcons, Integer> daoCategoriesIcons;
    protected Context mContext;

    private static DatabaseHelper helper = null;
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    public DatabaseHelper(Context mContext) {
        super(mContext, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        this.mContext = mContext;
    }


    /**
     * Each transcoding row overwrites personalCategory for every app whose marketCategory matches.
     * Rows are applied in query order, so a later row for the same market category wins.
     */
    public static void applyAllTranscod(final Context context) {
        List<CategoriesTranscod> transcods = DatabaseHelper.getHelper(context).getDaoCategoriesTranscod().queryBuilder().query();
        for (CategoriesTranscod item : transcods) {
            DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().updateRaw(
                    "update installedappinfo set personalCategory=? where marketCategory = ?",
                    item.getPersonalCategoryName(), item.getMarketCategoryName());
        }
    }

    public static void applyBatchCategory(final Context context, final List<Integer> checkedIds, final PersonalCategories pc) {
        // Batch mode lets all the updates run as one unit instead of one commit each. queryForId
        // returning null for an unknown id would make the setter call throw, which aborts the rest
        // of the batch.
        DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer id : checkedIds) {
                    InstalledAppInfo itemSelected = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(id);
                    itemSelected.setPersonalCategory(pc.getCategoryName());
                    itemSelected.setIsGame(pc.isGame());
                    DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().update(itemSelected);

                }
                return null;
            }
        });
    }

    public static void applyBatchCategoryToApps(final Context context, final List<InstalledAppInfo> itemsSelected, final PersonalCategories pc) {
        DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (InstalledAppInfo itemSelected : itemsSelected) {
                    itemSelected.setPersonalCategory(pc.getCategoryName());
                    itemSelected.setIsGame(pc.isGame());
                    DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().update(itemSelected);
                }
                return null;
            }
        });
    }

    public static void applyCategory(final Context context, final List<Integer> appIds, final PersonalCategories pc) {
        DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer id : appIds) {
                    InstalledAppInfo itemSelected = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(id);
                    itemSelected.setPersonalCategory(pc.getCategoryName());
                    itemSelected.setIsGame(pc.isGame());
                    DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().update(itemSelected);
                    // Unlike the other batch methods, this one also notifies a package change for
                    // every updated app.
                    AppSettings.notifyPackageChanged(context, itemSelected.getPackageName());
                }
                return null;
            }
        });
    }


    private static void applyPreferencesFilters(Where<InstalledAppInfo, Integer> builder,Context context) throws SQLException {
        applyPreferencesFilters(SearchFilters.getInstance(), builder, context);
    }


    protected static void applySorts(QueryBuilder<InstalledAppInfo, Integer> qb, SearchFilters.SearchFiltersInstance filtersInstance) {
        // The reverseSort flag flips every direction below. Most date and usage keys pass it
        // as-is, so the unreversed sort is descending for them. The boolean passed to orderBy
        // means ascending, so false gives the newest or most used first.
        boolean isFolder = filtersInstance.reverseSort;
        String f0 = "excludeFromStatsSort";
        // The favourites-first keys are added before any other ordering, so they dominate.
        // MANUAL_SORT and NAME are excluded so a user's explicit order or alphabetical order is
        // not broken up by favourites.
        if (filtersInstance.favoritesFirst &&
                (filtersInstance.sortOrder != SearchFilters.SortOrder.MANUAL_SORT) &&
                (filtersInstance.sortOrder != SearchFilters.SortOrder.NAME)  ) {
            qb.orderBy("isFavorite", isFolder);
            qb.orderBy("rating", !isFolder);
        }
        // This branch replaces the sortOrder switch entirely, but only while text search is active
        // and both preference flags are set. The favourites keys added above still come first.
        if (PrefsManager.searchModeMostUsed &&
                PrefsManager.legacyFlagH &&
                (AppUtils.isNotEmpty(filtersInstance.searchText) || AppUtils.isNotEmpty(filtersInstance.extraSearchText)) ) {

            // query by most used
            qb.orderBy("launchCnt", isFolder);
            qb.orderBy(!filtersInstance.useUpdateDate ? "installDate" : "updateDate", isFolder);
        }
        else {
            switch (filtersInstance.sortOrder) {
                case MANUAL_SORT:
                    qb.orderBy("sortIdx2", !isFolder);
                    break;

                case NAME:
                    // The LOCALIZED collation sorts names by the device locale rather than by byte
                    // order. Here the ascending direction is the unreversed default, unlike the
                    // date keys.
                    qb.orderByRaw("appName COLLATE LOCALIZED " + (!isFolder ? "ASC" : "DESC"));
                    break;

                case SIZE:
                    // The size is the sum of the three size columns, e.g. 10 + 5 + 2 = 17 for
                    // sorting. Largest first is the default, and reverseSort gives smallest first.
                    qb.orderByRaw("(totalCodeSize + totalDataSize + totalMediaSize) " + (isFolder ? "ASC" : "DESC"));
                    break;

                case MOSTUSED: // most used

                    if (PrefsManager.launchCntAsUsage) {
                        // excludeFromStatsSort is ordered ascending by default, so rows flagged 1
                        // fall to the end whatever their usage.
                        qb.orderBy(f0, !isFolder);
                        qb.orderBy("launchCnt", isFolder);
                        qb.orderBy(filtersInstance.useUpdateDate ? "updateDate" : "installDate", isFolder);
                    } else {
                        qb.orderBy(f0, !isFolder);
                        qb.orderBy("totalFgTime", isFolder);
                        qb.orderBy(filtersInstance.useUpdateDate ? "updateDate" : "installDate", isFolder);
                    }
                    // falls through: the less-used ordering is appended as well

                case LESSUSED: // less used
                    if (PrefsManager.launchCntAsUsage) {
                        qb.orderBy("launchCnt", !isFolder);
                        qb.orderBy(filtersInstance.useUpdateDate ? "updateDate" : "installDate", isFolder);
                    } else {
                        qb.orderBy(f0, !isFolder);
                        qb.orderBy("totalFgTime", !isFolder);
                        qb.orderBy(filtersInstance.useUpdateDate ? "updateDate" : "installDate", isFolder);
                    }
                    break;

                case UPDATED:
                    qb.orderBy("updateDate", isFolder);
                    break;

                case INSTALLED:
                    qb.orderBy("installDate", isFolder);
                    break;

                case LASTUSED:
                    qb.orderBy(f0, !isFolder);
                    qb.orderBy("lastUsed", isFolder);
                    qb.orderBy(filtersInstance.useUpdateDate ? "updateDate" : "installDate", isFolder);
                    break;

                case LASTEVENT:
                    qb.orderBy(f0, !isFolder);
                    qb.orderBy("lastEventTime", isFolder);
                    break;

                case FIRSTINSTALLED:
                    // The same column as INSTALLED but with the direction inverted, so the oldest
                    // installs come first by default.
                    qb.orderBy("installDate", !isFolder);
                    break;
            }
        }
    }

    /**
     * Nothing happens when no tag has this name, and no tag is created.
     */
    public static void applyTag(Context context, List<Integer> checkedIds, String tagName) {
        PersonalTags tag = DatabaseHelper.findPersonalTag(context, tagName);
        if (tag!=null)
            DatabaseHelper.applyTag(context, checkedIds, tag);
    }


    /**
     * The mapper reads columns by fixed position, so the raw SELECT that uses it must return at
     * least 20 columns in this order. Indexes 12 and 14 are not read. Null columns leave the field
     * at its default. The folderId is taken from the caller, not from the row.
     */
    private static RawRowObjectMapper<FolderItems> buildFolderItemsDefaultMapper(final int folderId) {
        return new RawRowObjectMapper<FolderItems>() {
            @Override
            public FolderItems mapRow(String columnNames[], DataType[] dataTypes, Object[] resultColumns) {
                FolderItems fi = new FolderItems();
                if (resultColumns[0] != null) {
                    fi.setId(Integer.valueOf(resultColumns[0].toString()));
                }
                if (resultColumns[1] != null) {
                    fi.setOrigId(Integer.valueOf(resultColumns[1].toString()));
                }
                if (resultColumns[2] != null) {
                    fi.setType(Integer.valueOf(resultColumns[2].toString()));
                }
                if (resultColumns[3] != null)
                    fi.setColor(Integer.valueOf(resultColumns[3].toString()));
                if (resultColumns[4] != null)
                    fi.setFolderKey(resultColumns[4].toString());
                if (resultColumns[5] != null)
                    fi.setLabel(resultColumns[5].toString());
                if (resultColumns[6] != null)
                    fi.setIconPath(resultColumns[6].toString());
                if (resultColumns[7] != null)
                    fi.sortIdx = Integer.valueOf(resultColumns[7].toString());
                if (resultColumns[8] != null)
                    fi.setSeparator(Integer.valueOf(resultColumns[8].toString()) == 1);
                if (resultColumns[9] != null)
                    fi.updateD = Long.valueOf(resultColumns[9].toString());
                if (resultColumns[10] != null)
                    fi.installD = Long.valueOf(resultColumns[10].toString());
                if (resultColumns[11] != null)
                    fi.usedD = Long.valueOf(resultColumns[11].toString());

                if (resultColumns[13] != null)
                    fi.usageD = Long.valueOf(resultColumns[13].toString());
                if (resultColumns[15] != null)
                    fi.eventD = Long.valueOf(resultColumns[15].toString());
                if (resultColumns[16] != null) //excludeFromStatsSort
                    fi.excludeFromSort = Integer.valueOf(resultColumns[16].toString()).compareTo(1)==0;

                if (resultColumns[17] != null)
                    fi.size = Long.valueOf(resultColumns[17].toString());

                if (resultColumns[18] != null) //isGame
                    fi.isGame = Integer.valueOf(resultColumns[18].toString())==1;

                if (resultColumns[19] != null) //isFavorite
                    fi.isFavorite = Integer.valueOf(resultColumns[19].toString())==1;

                fi.setFolderId(folderId);
                return fi;
            }
        };
    }

    /**
     * This is a positional mapper: the query must return nine columns in this order. Column 3 is
     * cast to byte[], so it must come back as a blob. Column 6 goes through Boolean.parseBoolean,
     * so only the text "true", in any case, yields true.
     */
    private static RawRowObjectMapper<PersonalTags> buildTagsDefaultMapper() {
        return new RawRowObjectMapper<PersonalTags>() {
            @Override
            public PersonalTags mapRow(String columnNames[], DataType[] dataTypes, Object[] resultColumns) {
                PersonalTags fi = new PersonalTags();
                if (resultColumns[0] != null)
                    fi.setId(Integer.valueOf(resultColumns[0].toString()));
                if (resultColumns[1] != null)
                    fi.setTagName(resultColumns[1].toString());
                if (resultColumns[2] != null)
                    fi.setTagColor(Integer.valueOf(resultColumns[2].toString()));
                if (resultColumns[3] != null)
                    fi.setTagIcon((byte[])resultColumns[3]);
                if (resultColumns[4] != null)
                    fi.setSortIdx(Integer.valueOf(resultColumns[4].toString()));
                if (resultColumns[5] != null)
                    fi.setTagIconPath(resultColumns[5].toString());
                if (resultColumns[6] != null)
                    fi.setAutomatic(Boolean.parseBoolean(resultColumns[6].toString()));
                if (resultColumns[7] != null)
                    fi.setOriginalName(resultColumns[7].toString());
                if (resultColumns[8] != null)
                    fi.setCount(Integer.valueOf(resultColumns[8].toString()));

                return fi;
            }
        };
    }



    public static List<String[]> calcUpdatesOverTime(Context context) {
        GenericRawResults<String []> entries = getHelper(context).getDaoInstalledAppInfoRuntime().queryRaw(
        "SELECT strftime('%Y-%m', updateDate/1000, 'unixepoch'), count(distinct packageName) FROM installedappinfo GROUP BY strftime('%Y-%m', updateDate/1000, 'unixepoch')" );
        return entries.getResults();

    }

    public static void calculateAppStats(Context context) {
        // The calculated flag is set before the queries run. If a query outside the try blocks
        // throws, the flag is already true while the counts are only partly updated.
        AppStatistics.calculated = true;
        AppStatistics.tagsCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(DISTINCT id) FROM personal_tags");
        AppStatistics.taggedAppsCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(DISTINCT appId) FROM installedapps_tags");
        AppStatistics.paidAppsCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(distinct packageName) FROM installedappinfo where price > 0");
        // Each package counts once, at its highest recorded price, before the prices are summed.
        // IFNULL makes an empty table give 0, and the null check below covers a null result
        // anyway.
        String[] totalPriceRow = getHelper(context).getDaoInstalledAppInfoRuntime().queryRaw("SELECT IFNULL(sum(s.mp),0) from (select max(price) as mp FROM installedappinfo group by packageName) as s").getFirstResult();
        String totalPrice = totalPriceRow[0] == null ? "0" : totalPriceRow[0];
        AppStatistics.totalPrice = Float.parseFloat(totalPrice);
        AppStatistics.gamesCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(distinct packageName) FROM installedappinfo where isGame=1");
        // Unlike the other counts, this counts every row, so duplicate rows for one package are
        // each counted.
        AppStatistics.totalAppsCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(*) FROM installedappinfo");
        AppStatistics.uninstalledCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(distinct packageName) FROM installedappinfo where uninstalled=1");
        AppStatistics.totalLaunches = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT IFNULL(sum(launchCnt),0) FROM installedappinfo");
        // This query throws if no row matches, since queryRawValue has no value to return. The
        // failure is caught and logged so the remaining statistics still get set, and the previous
        // mostUsedAppId is kept.
        try {
            if (!PrefsManager.launchCntAsUsage)
                AppStatistics.mostUsedAppId = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT id FROM installedappinfo where isLaunchable = 1 and excludeFromStatsSort = 0 order by totalFgTime desc, installDate desc limit 1");
            else
                AppStatistics.mostUsedAppId = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT id FROM installedappinfo where isLaunchable = 1 and excludeFromStatsSort = 0 order by launchCnt desc, installDate desc limit 1");
        } catch (Exception e) {
            Log.e(LOG_TAG_DB, "Error in calculateAppStats", e);
        }
        try {
            if (!PrefsManager.launchCntAsUsage)
                AppStatistics.leastUsedAppId = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT id FROM installedappinfo where isLaunchable = 1 and excludeFromStatsSort = 0 order by totalFgTime asc, installDate asc limit 1");
            else
                AppStatistics.leastUsedAppId = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT id FROM installedappinfo where isLaunchable = 1 and excludeFromStatsSort = 0 order by launchCnt asc, installDate asc limit 1");
        } catch (Exception e) {
            Log.e(AppManager.LOG_TAG, "Error in calculateAppStats: "+e.getMessage());
        }
        AppStatistics.currencySymbol = AppSettings.mCurrencySymbol;
    }

    /**
     * This removes repeated entries that share the same type and origId within a folder, keeping
     * the first one found in content order. It returns the number of deletions, -1 if nothing was
     * deleted but a delete failed, or 0 otherwise.
     */
    public static int cleanupAppFolders(Context context) {
        int fixesCount = 0;
        boolean error = false;
        List<Folders> folders = DatabaseHelper.getAllFolders(context, false);
        for (Folders folder: folders) {
            List<FolderItems> folderItems = folder.getContent(context);
            Set<String> foundApps = new HashSet<String>();
            boolean fixedFolder = false;
            for (FolderItems fi: folderItems) {
                Integer id = fi.getOrigId();
                Integer type = fi.getType();

                // The key combines type and id, so an app and a different item kind with the same
                // origId are not treated as duplicates. Items with a null origId are never
                // deduplicated.
                if (id != null && foundApps.contains(type + "-" + id )) {
                    try {
                        DatabaseHelper.getHelper(context).getDaoFolderItems().deleteById(fi.getId());
                        fixesCount++;
                        fixedFolder = true;
                        Log.d(AppManager.LOG_TAG, String.format("DatabaseHelper.cleanupAppFolders: delete id %d, origId %d", fi.getId(), id));
                    } catch (Exception ex ) {
                        Log.e(AppManager.LOG_TAG,"Error in cleanupAppFolders", ex);
                        error = true;
                    }
                }
                else {
                    if (id != null)
                        foundApps.add(type + "-" + id );
                }
            }
            // A refresh is signalled only for folders that actually lost items.
            if (fixedFolder)
                AppSettings.notifyShouldRefreshFolder(context, folder.getId(),-1);

        }
        if (fixesCount>0)
            return fixesCount;
        else if (fixesCount==0 && error)
            return -1;
        else
            return 0;

    }



    public static void cleanupAppTags(final Context context) {
        Log.d(LOG_TAG_DB, String.format("DatabaseHelper.cleanupAppTags: "));
        List<InstalledAppsTags> appsTags = getHelper(context).getDaoInstalledAppsTags().queryForAll();
        for (InstalledAppsTags at: appsTags) {
            // Tag links whose app row no longer exists are deleted one by one first, outside the
            // transaction below.
            if (DatabaseHelper.getInstalledAppInfo(context, at.getApp().getId())==null) {
                getHelper(context).getDaoInstalledAppsTags().delete(at);
            }
        }
        // Duplicates are collapsed by copying into a backup table grouped by (appId, tagId),
        // keeping the highest id and the lowest sortIdx, with null counted as 0. The source is
        // then emptied and refilled from that table. The backup table stays behind and is dropped
        // at the start of the next run.
        final ArrayList<String> statements = new ArrayList<String>();
        statements.add("drop table if EXISTS installedapps_tags_bck");
        statements.add(
                "create table installedapps_tags_bck as select max(id) as id, appID, tagId, min(ifnull(sortIdx,0)) as sortIdx, isDisabled, isAutomatic from installedapps_tags\n" +
                        "group by appId, tagID");
        statements.add(
                "delete from installedapps_tags");
        statements.add(
                "insert into installedapps_tags(id, appID, tagId, sortIdx, isDisabled, isAutomatic) select id, appID, tagId, sortIdx, isDisabled, isAutomatic from installedapps_tags_bck");

        try {
            // All four statements run in one transaction, so a failure part way cannot leave
            // installedapps_tags emptied. An SQLException rolls the whole set back and is only
            // logged.
            TransactionManager.callInTransaction(DatabaseHelper.getHelper(context).getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() {
                    for (String stmt : statements) {
                        DatabaseHelper.getHelper(context).getDaoInstalledAppsTags().executeRaw(stmt);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(LOG_TAG_DB, "Error in cleanupAppTags", e);
        }

    }


}
