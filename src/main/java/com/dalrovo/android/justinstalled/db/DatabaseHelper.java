/*
 * Provides the app's one SQLite database through an OrmLite open helper, plus many static methods
 * that read and write installed apps, personal categories and their market-category mappings, tags
 * and app-tag links, folders and folder items, shortcuts and category icons. Each static method
 * calls getHelper(context) for the shared instance and then a DAO that the instance creates on
 * first use, so callers never keep a helper themselves. Changes to several rows run inside
 * callBatchTasks or TransactionManager so they apply as one batch. App list queries are built from
 * the static SearchFilters state and PrefsManager flags by getCurrentFilteredAppListQueryBuilder,
 * applyPreferencesFilters and applySorts. The SQL of that filtered query is then spliced into the
 * raw folder and tag queries in place of the text "installedappinfo a". onCreate builds the tables
 * and indexes, and onUpgrade runs schema alters followed by data migrations chosen by the stored
 * version number.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.FolderSettings2;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppListManager;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;

import logging.LogTags;
import app.folders.ApkManagerUtils;
import app.scraper.AppType;
import app.sidebar.prefs.AppEvent;
import app.sidebar.prefs.AppStatistics;
import logging.LogTags;
import logging.LogTags;
import lombok.SneakyThrows;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides the DAOs used by the other classes.
 * Static data-access helpers over the app database. Each method obtains its DAOs through
 * getHelper(ctx), so callers pass a Context instead of holding a helper instance.
 */
// Manages the local database and its queries for installed apps, folders, tags and categories.
@SuppressWarnings({"unchecked"})
public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
    // Log tag used by some of the database messages; many others pass the same text as a literal
    // or use tags from LogTags.
    public static final String LOG_TAG_DB = "MLT_JUST_DB";
    public static final String DATABASE_NAME = "justinstalled.db";
    // getInstalledAppInfo(Context, ComponentName, boolean) compares an activity class name against
    // this same literal. On a match it looks the app up by package only, with no activity.
    public static final String EMPTY_CLASS_PLACEHOLDER = "###";

    // Schema version handed to the open helper; a stored lower version makes OrmLite call
    // onUpgrade with it as oldVersion. onCreate writes "92" into dbversion as its own literal, so
    // the two values are only equal while both are changed together.
    private static final int DATABASE_VERSION = 92;

    // DAOs for the app tables
    private Dao<InstalledAppInfo, Integer> daoInstalledAppInfo = null;
    // Same table as daoInstalledAppInfo, but SQLException is wrapped in a runtime exception, which
    // is why most static methods use this one without try blocks.
    private RuntimeExceptionDao<InstalledAppInfo, Integer> daoInstalledAppInfoRuntime = null;
    // Checked DAO. resetDB and onCreate send raw statements for many tables through it, not only
    // for dbversion.
    private Dao<DbVersion, Integer> daoDbVersion;

    // Like the other DAO fields, this is filled on first use by its getter. close clears only the
    // installed-app, personal-category, transcod and version DAOs, so this one stays cached after
    // a real close.
    private RuntimeExceptionDao<Folders, Integer> daoFolders;
    private RuntimeExceptionDao<PersonalCategories, Integer> daoPersonalCategories = null;
    private RuntimeExceptionDao<CategoriesTranscod, Integer> daoCategoriesTranscod = null;
    private RuntimeExceptionDao<InstalledAppsTags, Integer> daoInstalledAppsTags;
    private RuntimeExceptionDao<PersonalTags, Integer> daoPesonalTags;
    private RuntimeExceptionDao<ShortcutIntent, Integer> daoShortcutIntents;
    private RuntimeExceptionDao<MasterShortcutIntent, Integer> daoMasterShortcutIntents;
    private RuntimeExceptionDao<FolderItems, Integer> daoFolderItems;
    private RuntimeExceptionDao<CategoriesIcons, Integer> daoCategoriesIcons;
    // Context given at construction; onCreate, onOpen, onUpgrade and initDbAndVersioning read
    // package info and default preferences through it.
    protected Context mContext;

    // Process-wide instance returned by getHelper; it is built with the first Context passed in,
    // and nothing in this class sets it back to null.
    private static DatabaseHelper helper = null;
    // number of users of the helper; it is really closed only when this drops to zero
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    // R.raw.ormlite_config makes OrmLite read the table configuration from that raw resource
    // rather than from annotations at runtime.
    public DatabaseHelper(Context mContext) {
        super(mContext, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        this.mContext = mContext;
    }


    // Re-applies every stored market-to-personal mapping: for each transcod row, all apps whose
    // marketCategory equals the row's market name get its personal name. Each row is one raw
    // update, and there is no batch in this method itself; renameCategory calls it from inside
    // one.
    public static void applyAllTranscod(final Context context) throws SQLException {
        List<CategoriesTranscod> transcods = DatabaseHelper.getHelper(context).getDaoCategoriesTranscod().queryBuilder().query();
        for (CategoriesTranscod item : transcods) {
            DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().updateRaw(
                    "update installedappinfo set personalCategory=? where marketCategory = ?",
                    item.getPersonalCategoryName(), item.getMarketCategoryName());
        }
    }

    // Gives each listed app the category's name and game flag in one batch. Every id is loaded
    // with queryForId before it is changed, so every id must name an existing row.
    public static void applyBatchCategory(final Context context, final List<Integer> checkedIds, final PersonalCategories pc) {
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

    // Same change as applyBatchCategory but on objects already loaded, so the caller's objects are
    // changed in memory too and no lookup per id is needed.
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

    // Like applyBatchCategory, but after each update it also calls
    // AppSettings.notifyAppChangedByPackage for that app, still inside the batch.
    public static void applyCategory(final Context context, final List<Integer> appIds, final PersonalCategories pc) {
        DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer id : appIds) {
                    InstalledAppInfo itemSelected = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(id);
                    itemSelected.setPersonalCategory(pc.getCategoryName());
                    itemSelected.setIsGame(pc.isGame());
                    DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().update(itemSelected);
                    AppSettings.notifyAppChangedByPackage(context, itemSelected.getPackageName());
                }
                return null;
            }
        });
    }


    // Applies the preference filters of the current SearchFilters snapshot to an existing Where,
    // which must already hold a clause because every added filter starts with and().
    private static void applyPreferencesFilters(Where<InstalledAppInfo, Integer> builder,Context context) throws SQLException {
        applyPreferencesFilters(SearchFilters.currentSnapshot(), builder, context);
    }


    // Adds ORDER BY terms to qb from the filter instance and PrefsManager flags. Terms pile up in
    // the order they are added, so the first one is the main sort key and later ones only break
    // ties.
    protected static void applySorts(QueryBuilder<InstalledAppInfo, Integer> qb, SearchFilters.SearchFiltersInstance filtersInstance) {
        // Every orderBy below passes this flag or its negation as the ascending argument. With
        // false, date and count columns sort descending (newest or most first) and the name sorts
        // ascending; true reverses all of them.
        boolean isFolder = filtersInstance.sortFlag;
        // Sorted ascending first in the usage orders when sortFlag is false, so rows with
        // excludeFromStatsSort 1 come after those with 0.
        String f0 = "excludeFromStatsSort";
        // Favourites go first unless the order is manual or by name. With sortFlag false,
        // isFavorite sorts descending (favourites first) and rating then sorts ascending.
        if (PrefsManager.favoritesOnTop &&
                (filtersInstance.sortOrder != SearchFilters.SortOrder.MANUAL_SORT) &&
                (filtersInstance.sortOrder != SearchFilters.SortOrder.NAME)  ) {
            qb.orderBy("isFavorite", isFolder);
            qb.orderBy("rating", !isFolder);
        }
        // While a name or text search is active and both search preferences are on, the chosen
        // sort order is ignored: results rank by launch count and then by install date, or by
        // update date when updated apps are included.
        if (PrefsManager.searchModeMostUsed &&
                PrefsManager.legacyFlagH &&
                (AppUtils.isNotEmpty(filtersInstance.nameQuery) || AppUtils.isNotEmpty(filtersInstance.textQuery)) ) {

            // query by most used
            qb.orderBy("launchCnt", isFolder);
            qb.orderBy(!filtersInstance.includeUpdated ? "installDate" : "updateDate", isFolder);
        }
        else {
            // Only the usage orders put excluded apps last; the plain date, name and size orders
            // ignore excludeFromStatsSort.
            switch (filtersInstance.sortOrder) {
                case MANUAL_SORT:
                    qb.orderBy("sortIdx2", !isFolder);
                    break;

                // COLLATE LOCALIZED is the locale-aware collator that Android registers in SQLite,
                // so accented names sort by the device language.
                case NAME:
                    qb.orderByRaw("appName COLLATE LOCALIZED " + (!isFolder ? "ASC" : "DESC"));
                    break;

                // The direction test here is not negated, so with sortFlag false the largest total
                // of code, data and media size comes first.
                case SIZE:
                    qb.orderByRaw("(totalCodeSize + totalDataSize + totalMediaSize) " + (isFolder ? "ASC" : "DESC"));
                    break;

                // launchCntAsUsage picks launch count instead of foreground time as the measure of
                // use. The LESSUSED terms added after these can only matter for rows that tie on
                // every column already listed.
                case MOSTUSED: // most used

                    if (PrefsManager.launchCntAsUsage) {
                        qb.orderBy(f0, !isFolder);
                        qb.orderBy("launchCnt", isFolder);
                        qb.orderBy(filtersInstance.includeUpdated ? "updateDate" : "installDate", isFolder);
                    } else {
                        qb.orderBy(f0, !isFolder);
                        qb.orderBy("totalFgTime", isFolder);
                        qb.orderBy(filtersInstance.includeUpdated ? "updateDate" : "installDate", isFolder);
                    }
                    // falls through: the less-used ordering is appended as well

                case LESSUSED: // less used
                    // With sortFlag false the usage column sorts ascending here, so least used
                    // apps come first, while the date used to break ties still sorts descending.
                    if (PrefsManager.launchCntAsUsage) {
                        qb.orderBy("launchCnt", !isFolder);
                        qb.orderBy(filtersInstance.includeUpdated ? "updateDate" : "installDate", isFolder);
                    } else {
                        qb.orderBy(f0, !isFolder);
                        qb.orderBy("totalFgTime", !isFolder);
                        qb.orderBy(filtersInstance.includeUpdated ? "updateDate" : "installDate", isFolder);
                    }
                    break;

                case UPDATED:
                    qb.orderBy("updateDate", isFolder);
                    break;

                case INSTALLED:
                    qb.orderBy("installDate", isFolder);
                    break;

                // Excluded apps go last, then the most recent lastUsed, then install or update
                // date to break ties.
                case LASTUSED:
                    qb.orderBy(f0, !isFolder);
                    qb.orderBy("lastUsed", isFolder);
                    qb.orderBy(filtersInstance.includeUpdated ? "updateDate" : "installDate", isFolder);
                    break;

                // Same exclusion rule, then the most recent lastEventTime, with no date to break
                // ties.
                case LASTEVENT:
                    qb.orderBy(f0, !isFolder);
                    qb.orderBy("lastEventTime", isFolder);
                    break;

                // Oldest install first when sortFlag is false, the reverse of INSTALLED.
                case FIRSTINSTALLED:
                    qb.orderBy("installDate", !isFolder);
                    break;
            }
        }
    }

    // Looks the tag up by exact name and does nothing when no tag has that name.
    public static void applyTag(Context context, List<Integer> checkedIds, String tagName) {
        PersonalTags tag = DatabaseHelper.findPersonalTag(context, tagName);
        if (tag!=null)
            DatabaseHelper.applyTag(context, checkedIds, tag);
    }


    // Maps rows of the 20-column unions built in getFolderItems into FolderItems by position, so
    // the column order of every branch of those queries must match the indexes read here. A null
    // column leaves the field at its default. Column 12 (launch count) and column 14 (the name
    // copy used for sorting) are not copied, and column 13 (foreground time) becomes usageD.
    private static RawRowObjectMapper<FolderItems> buildFolderItemsDefaultMapper(final int folderId) {
        return new RawRowObjectMapper<FolderItems>() {
            @Override
            public FolderItems mapRow(String columnNames[], DataType[] dataTypes, Object[] resultColumns) {
                FolderItems fi = new FolderItems();
                // For app rows of tag and list folders the SQL selects -a.id here, so those items
                // carry negative ids while their origId holds the real app id.
                if (resultColumns[0] != null) {
                    fi.setId(Integer.valueOf(resultColumns[0].toString()));
                }
                if (resultColumns[1] != null) {
                    fi.setOrigId(Integer.valueOf(resultColumns[1].toString()));
                }
                if (resultColumns[2] != null) {
                    fi.setType(Integer.valueOf(resultColumns[2].toString()));
                }
                // Folder rows carry folderColor here; app and shortcut rows select 0.
                if (resultColumns[3] != null)
                    fi.setColor(Integer.valueOf(resultColumns[3].toString()));
                // Holds the folder's auxKey for folder rows and the containing folderId for app
                // and shortcut rows.
                if (resultColumns[4] != null)
                    fi.setFolderKey(resultColumns[4].toString());
                if (resultColumns[5] != null)
                    fi.setLabel(resultColumns[5].toString());
                if (resultColumns[6] != null)
                    fi.setIconPath(resultColumns[6].toString());
                if (resultColumns[7] != null)
                    fi.sortIdx = Integer.valueOf(resultColumns[7].toString());
                // separator comes back as 0 or 1 and counts as set only for 1.
                if (resultColumns[8] != null)
                    fi.setSeparator(Integer.valueOf(resultColumns[8].toString()) == 1);
                if (resultColumns[9] != null)
                    fi.updateD = Long.valueOf(resultColumns[9].toString());
                if (resultColumns[10] != null)
                    fi.installD = Long.valueOf(resultColumns[10].toString());
                if (resultColumns[11] != null)
                    fi.usedD = Long.valueOf(resultColumns[11].toString());

                // Column 13 is totalFgTime for app rows and 0 for folder and shortcut rows.
                if (resultColumns[13] != null)
                    fi.usageD = Long.valueOf(resultColumns[13].toString());
                if (resultColumns[15] != null)
                    fi.eventD = Long.valueOf(resultColumns[15].toString());
                if (resultColumns[16] != null) //excludeFromStatsSort
                    fi.excludeFromSort = Integer.valueOf(resultColumns[16].toString()).compareTo(1)==0;

                // Column 17 is the sum of code, data and media size computed inside the SQL.
                if (resultColumns[17] != null)
                    fi.size = Long.valueOf(resultColumns[17].toString());

                if (resultColumns[18] != null) //isGame
                    fi.isGame = Integer.valueOf(resultColumns[18].toString())==1;

                if (resultColumns[19] != null) //isFavorite
                    fi.isFavorite = Integer.valueOf(resultColumns[19].toString())==1;

                // Set from the folder being listed, not from the row, so apps pulled in from a tag
                // or an app list also report this folder as their parent.
                fi.setFolderId(folderId);
                return fi;
            }
        };
    }

    // Maps the nine columns selected in getAllTagsAndCount into PersonalTags by position; the
    // ninth column is the app count from count(a.id).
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
                // tagIcon is cast straight to bytes, matching the BYTE_ARRAY data type given for
                // this column.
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
                // The count is 0 for tags that the left joins in getAllTagsAndCount keep without
                // any app.
                if (resultColumns[8] != null)
                    fi.setCount(Integer.valueOf(resultColumns[8].toString()));

                return fi;
            }
        };
    }



    // Counts distinct packages for each calendar month of updateDate. updateDate holds
    // milliseconds, so it is divided by 1000 for SQLite's unixepoch modifier; each row holds the
    // year-month text and its count, and rows with a null updateDate group together under a null
    // month.
    public static List<String[]> calcUpdatesOverTime(Context context) throws SQLException {
        GenericRawResults<String []> entries = getHelper(context).getDaoInstalledAppInfoRuntime().queryRaw(
        "SELECT strftime('%Y-%m', updateDate/1000, 'unixepoch'), count(distinct packageName) FROM installedappinfo GROUP BY strftime('%Y-%m', updateDate/1000, 'unixepoch')" );
        return entries.getResults();

    }

    // Fills the static AppStatistics fields from raw count and sum queries. @SneakyThrows lets an
    // SQLException from the early queries escape unchecked, while the most-used and least-used
    // lookups each have their own catch that only logs. calculated is set to true before any query
    // runs, so it is already true if a later query throws.
    @SneakyThrows
    public static void calculateAppStats(Context context) {
        AppStatistics.calculated = true;
        // Counts rows of the tag table and distinct apps that have at least one link, whether the
        // link is enabled or not.
        AppStatistics.tagsCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(DISTINCT id) FROM personal_tags");
        AppStatistics.taggedAppsCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(DISTINCT appId) FROM installedapps_tags");
        AppStatistics.paidAppsCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(distinct packageName) FROM installedappinfo where price > 0");
        // Each package counts once at its highest price, so a paid package with several activity
        // rows is not added twice. IFNULL turns the sum over zero rows into 0.
        String[] totalPriceRow = getHelper(context).getDaoInstalledAppInfoRuntime().queryRaw("SELECT IFNULL(sum(s.mp),0) from (select max(price) as mp FROM installedappinfo group by packageName) as s").getFirstResult();
        String totalPrice = totalPriceRow[0] == null ? "0" : totalPriceRow[0];
        AppStatistics.totalPrice = Float.parseFloat(totalPrice);
        AppStatistics.gamesCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(distinct packageName) FROM installedappinfo where isGame=1");
        // Counts every row, so a package with several activities counts more than once here,
        // unlike the distinct-package counts around it.
        AppStatistics.totalAppsCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(*) FROM installedappinfo");
        AppStatistics.uninstalledCount = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT count(distinct packageName) FROM installedappinfo where uninstalled=1");
        AppStatistics.totalLaunches = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT IFNULL(sum(launchCnt),0) FROM installedappinfo");
        try {
            // Only launchable apps not excluded from stats qualify. When usage ties, the most
            // recent install wins.
            if (!PrefsManager.launchCntAsUsage)
                AppStatistics.mostUsedAppId = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT id FROM installedappinfo where isLaunchable = 1 and excludeFromStatsSort = 0 order by totalFgTime desc, installDate desc limit 1");
            else
                AppStatistics.mostUsedAppId = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT id FROM installedappinfo where isLaunchable = 1 and excludeFromStatsSort = 0 order by launchCnt desc, installDate desc limit 1");
        } catch (Exception e) {
            Log.e(LOG_TAG_DB, "Error in calculateAppStats", e);
        }
        try {
            // Mirror of the most-used query with ascending order, so on a usage tie the oldest
            // install wins.
            if (!PrefsManager.launchCntAsUsage)
                AppStatistics.leastUsedAppId = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT id FROM installedappinfo where isLaunchable = 1 and excludeFromStatsSort = 0 order by totalFgTime asc, installDate asc limit 1");
            else
                AppStatistics.leastUsedAppId = DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("SELECT id FROM installedappinfo where isLaunchable = 1 and excludeFromStatsSort = 0 order by launchCnt asc, installDate asc limit 1");
        } catch (Exception e) {
            Log.e(LogTags.LOGTAG, "Error in calculateAppStats: "+e.getMessage());
        }
        AppStatistics.currencySymbol = AppSettings.currencySymbol;
    }

    // Removes repeated entries inside each folder: an item whose type and origId were already seen
    // in the same folder is deleted, so the first one in getContent order is kept. Returns the
    // number of deletions, -1 when nothing was deleted but some deletion failed, and 0 otherwise.
    public static int cleanupAppFolders(Context context) {
        int fixesCount = 0;
        boolean error = false;
        List<Folders> folders = DatabaseHelper.getAllFolders(context, false);
        for (Folders folder: folders) {
            List<FolderItems> folderItems = folder.getContent(context);
            // Keys join type and id, e.g. "0-42" for an app item and "1-42" for a shortcut item
            // with the same id, so different kinds of item never count as repeats of each other.
            Set<String> foundApps = new HashSet<String>();
            boolean fixedFolder = false;
            for (FolderItems fi: folderItems) {
                Integer id = fi.getOrigId();
                Integer type = fi.getType();

                // Items with a null origId are never treated as repeats and are never added to the
                // set.
                if (id != null && foundApps.contains(type + "-" + id )) {
                    try {
                        DatabaseHelper.getHelper(context).getDaoFolderItems().deleteById(fi.getId());
                        fixesCount++;
                        fixedFolder = true;
                        Log.d(LogTags.LOGTAG, String.format("DatabaseHelper.cleanupAppFolders: delete id %d, origId %d", fi.getId(), id));
                    } catch (Exception ex ) {
                        Log.e(LogTags.LOGTAG,"Error in cleanupAppFolders", ex);
                        error = true;
                    }
                }
                else {
                    if (id != null)
                        foundApps.add(type + "-" + id );
                }
            }
            // Only folders that actually lost an item are asked to refresh.
            if (fixedFolder)
                AppSettings.notifyShouldRefreshFolder(context, folder.getId(),-1);

        }
        // When some deletions worked and some failed, the number that worked is still returned.
        if (fixesCount>0)
            return fixesCount;
        else if (fixesCount==0 && error)
            return -1;
        else
            return 0;

    }



    // First deletes tag links whose app row no longer exists, then rebuilds installedapps_tags so
    // each (appId, tagId) pair appears once. The rebuild copies grouped rows into a scratch table,
    // empties the original and copies them back.
    public static void cleanupAppTags(final Context context) {
        Log.d(LOG_TAG_DB, String.format("DatabaseHelper.cleanupAppTags: "));
        List<InstalledAppsTags> appsTags = getHelper(context).getDaoInstalledAppsTags().queryForAll();
        for (InstalledAppsTags at: appsTags) {
            // Each link needs its own lookup by app id; a link whose app lookup returns null is
            // deleted.
            if (DatabaseHelper.getInstalledAppInfo(context, at.getApp().getId())==null) {
                getHelper(context).getDaoInstalledAppsTags().delete(at);
            }
        }
        final ArrayList<String> statements = new ArrayList<String>();
        statements.add("drop table if EXISTS installedapps_tags_bck");
        // For repeated pairs the highest id survives with the lowest sortIdx (null counted as 0);
        // isDisabled and isAutomatic are plain columns in the grouped select, so SQLite takes them
        // from one row of the group.
        statements.add(
                "create table installedapps_tags_bck as select max(id) as id, appID, tagId, min(ifnull(sortIdx,0)) as sortIdx, isDisabled, isAutomatic from installedapps_tags\n" +
                        "group by appId, tagID");
        statements.add(
                "delete from installedapps_tags");
        statements.add(
                "insert into installedapps_tags(id, appID, tagId, sortIdx, isDisabled, isAutomatic) select id, appID, tagId, sortIdx, isDisabled, isAutomatic from installedapps_tags_bck");

        // The four statements run in one transaction on the helper's connection source, so a
        // failure rolls back the empty-and-refill and leaves the table as it was.
        try {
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

	// Strips the legacy "#TAG#" prefix and "true"/"false" suffixes, then links the shortcut to its tag
	private void convertShortcutIntents(Context context) {
		// E.g. "#TAG#Worktrue" loses the prefix and then "true", becoming "Work"; a name without
		// the prefix only loses a trailing "false", e.g. "Toolsfalse" becomes "Tools". Called by
		// onUpgrade for stored versions up to 62.
		for (ShortcutIntent shortcutIntent : DatabaseHelper.getAllShortcutIntents(context)) {
			PersonalTags tag = null;
			if (shortcutIntent.getParentFolder().startsWith("#TAG#")) {
				shortcutIntent.setParentFolder(shortcutIntent.getParentFolder().replace("#TAG#", ""));
				if (shortcutIntent.getParentFolder().endsWith("true"))
					shortcutIntent.setParentFolder(shortcutIntent.getParentFolder().substring(0, shortcutIntent.getParentFolder().length()-4));
			} else if (shortcutIntent.getParentFolder().endsWith("false")) {
				shortcutIntent.setParentFolder(shortcutIntent.getParentFolder().substring(0, shortcutIntent.getParentFolder().length()-5));
			}
			// The cleaned name is looked up as a tag; a shortcut whose name matches no tag gets
			// parent id 0.
			tag = findPersonalTag(context, shortcutIntent.getParentFolder());
			shortcutIntent.setParentFolderId(tag!=null ? tag.getId():0);
			DatabaseHelper.updateShortcutIntent(context, shortcutIntent);
		}
	}

	// Turns categories into tags in three passes. First, each installed app's final category
	// becomes a tag linked to that app, with createPersonalTag reusing a matching tag. Second,
	// each personal category still without a tag of the same name gets one. Third, every tag's
	// sortIdx is reset and its icon written to a file where it has bytes but no path. Called by
	// onUpgrade for versions up to 59.
	public static void convertCategoriesToTags(Context context) throws SQLException {
        //Crea tag da home app categories, creando le icone se necessario
        AppSettings.loadCategories(context);
        List<InstalledAppInfo> mInstalledAppList = getAllInstalledAppsInfo(context, false);
        for (InstalledAppInfo ai : mInstalledAppList) {
            if (ai.getFinalCategory() == null)
                continue;

            // An empty category name skips the stored-icon lookup and falls back to the default
            // category icon bytes below.
            byte[] bytes = !StringUtils2.isNullOrEmpty(ai.getFinalCategory()) ? DatabaseHelper.getCategoryIcon(context, ai.getFinalCategory(), ai.isGame()) : null;

            PersonalTags tag = new PersonalTags(ai.getFinalCategory());
            tag.setTagColor(ai.isGame ? Color.RED : Color.BLUE);
            tag.setTagIcon(bytes!=null ? bytes : StringUtils2.getDefaultCatIconBytes(context, ai.getFinalCategory()));
            // The tag is automatic only when the final category equals the market category, that
            // is when no personal category replaced it.
            tag.setAutomatic(ai.getFinalCategory()!=null && StringUtils2.equals(ai.getFinalCategory(), ai.getMarketCategory()));
            // createPersonalTag returns null when an automatic tag meets a stored manual tag with
            // that originalName, and then no link is made for this app.
            tag = DatabaseHelper.createPersonalTag(context, tag);
            if (tag!=null) {
                DatabaseHelper.createInstalledAppTag(context, ai, tag, tag.isAutomatic());
            }
        }

        //Crea tag da categorie personalizzate
		List<PersonalCategories> mPersonalCategories = DatabaseHelper.getPersonalCategoriesAsObjects(context, null, AppType.UNKNOWN);
		for ( PersonalCategories pc :mPersonalCategories) {
            PersonalTags tag = DatabaseHelper.findPersonalTag(context, pc.getCategoryName());
            if (tag == null) {
                // Personal categories of type APP get blue, GAME red, and any other type white.
                final int tagColor;
                if (pc.getGender() == AppType.APP) {
                    tagColor = Color.BLUE;
                } else {
                    tagColor = Color.WHITE;
                }
                final int tagColor2 = pc.getGender() == AppType.GAME ? Color.RED : tagColor;

                tag = new PersonalTags(pc.getCategoryName());
                tag.setAutomatic(false);
                tag.setTagColor(tagColor2);
				tag.setTagIcon(pc.getIcon(context));
                DatabaseHelper.createPersonalTag(context, tag);
            }
        }

		//Ricalcola gli indici
        for (PersonalTags pt : DatabaseHelper.getAllTags(context, true)) {
            // Every tag gets position 0, so afterwards their order falls back to whatever else the
            // tag queries sort on, e.g. id in getAllTagsAndCount.
            pt.setSortIdx(0);
			//Se non ha l'icona la estrae dal binario
			if (StringUtils2.isNullOrEmpty(pt.getTagIconPath()) && pt.getTagIcon()!=null) {
				pt.extractAndSaveIcon(context, true);
			}
            DatabaseHelper.updateTag(context, pt);
        }
    }

	// Moves old data into the folder model. Stored folders take their type and aux key from their
	// saved intent, and their icon bytes move to a file. Old shortcut rows then become folder
	// items: basic shortcuts that describe a folder are linked under their old parent and deleted,
	// while plain shortcuts are linked under their parent and kept. Each converted folder that no
	// shortcut linked anywhere is finally placed in the root folder.
	public static void convertOldFolders(Context context) {
		List<ShortcutIntent> folders = null;
		List<Folders> liveFolders = getAllFolders(context, false);
		HashSet<Integer> currentLinks = new HashSet<Integer>();
		List<Folders> allCreated = new ArrayList<Folders>();
		Folders rootFolder = Folders.getRoot(context, true);

		for (Folders f : liveFolders) {
			Intent fIntent = f.getIntent();
			if (fIntent==null)
				continue;
			// Folders whose intent has no "type" extra keep their current type and aux key.
			int oldType = fIntent.getIntExtra("type", -1);
			int oldTagId= fIntent.getIntExtra("tag_id", 0);
			if (oldType >= 0) {
				f.setType(oldType);
				f.setAuxKey(oldTagId);
			}
			byte[] iconData = f.getFolderIcon();
			if (iconData!=null) {
				f.saveIconToFile(context, AppDbUtils.decodeBitmap(iconData));
			}
			// Cleared so the converted folder no longer carries its old creation URI.
			f.setCreationUri(null);
			try {
				// createFolderNoDuplicates may return an existing folder of the same type and aux
				// key instead of f, and the old settings are copied to whichever id comes back.
				f = createFolderNoDuplicates(context, f);
				FolderSettings2.copySettings(context, oldTagId, f.getId());
				allCreated.add(f);
			} catch (SQLException e) {
				Log.e("MLT_JUST_DB", "Error in convertOldFolders "+ f.getId(), e);
				// On failure the folder being converted is deleted, together with its items and
				// any subfolders that nothing else references.
				deleteFolder(context, f);
			}
		}

		folders = getAllShortcutIntents(context);
		for (ShortcutIntent sc : folders) {
			if (sc.getType().isBasic()) {
				Intent fIntent = sc.buildIntent();
				Folders f = ShortcutIntent.legacyToFolder(context, fIntent);
				if (f!=null) {
					Folders t = sc.legacyParentFolderToParent(context);
					if (t!=null) {
						FolderItems fi = new FolderItems(t, f);
						fi.setSortIdx(sc.getSortIdx());
						createFolderItem(context, fi);
						currentLinks.add(f.getId());
					}
				}
				// Basic shortcuts are deleted even when no folder or parent could be built from
				// them.
				deleteShortcutIntent(context, sc);
			} else if (sc.getType() == ShortcutUtils.FolderType.OTHER) {
				//Tratta i puri shortcut vecchi
				Folders t = sc.legacyParentFolderToParent(context);
				if (t!=null) {
					FolderItems fi = new FolderItems(t, sc);
					fi.setSortIdx(sc.getSortIdx());
					createFolderItem(context, fi);
				}
			}
		}

		// currentLinks holds only folders that some legacy shortcut linked; every other converted
		// folder is given an item in the root.
		for (Folders f : allCreated) {
			if (!currentLinks.contains(f.getId())) {
				FolderItems fi = new FolderItems(rootFolder, f);
				createFolderItem(context, fi);
			}
		}
	}

	// Saves a new folder for the tag, gives it a generated icon unless folders are set to use tag
	// icons, and places it in parentFolder or, when that is null, in the root.
	public static Folders convertTagToLiveFolder(Context context, PersonalTags tag, Folders parentFolder) {
		Folders f = createFolder(context, new Folders(context, tag));
		if (!PrefsManager.foldersUseTagIcon)
			f.buildAndUpdateAutomaticIcon(context);
		Folders parent = parentFolder!=null ? parentFolder : Folders.getRoot(context);
		FolderItems fi = new FolderItems(parent, f);
		createFolderItem(context, fi);
		return f;
	}

	// Clearing the id makes createFolderItem insert a new row, unless the target folder already
	// holds an item with the same origId and type, in which case that row is reused with its own
	// sortIdx. Copying into the item's own folder is skipped with a log line.
	public static void copyFolderItem(Context context, FolderItems fi, int targetFolderId) {
		if (fi != null && !fi.isThisFolder(targetFolderId)) {
			fi.setFolderId(targetFolderId);
			fi.setId(null);
			createFolderItem(context, fi);
		} else {
			Log.d(LogTags.TAG, String.format("DatabaseHelper.moveFolderItem: SKIPPED SELF MOVE"));
		}
	}

	// Counts every row, uninstalled apps and extra activity rows included.
	public static long countApps(Context context) {
		return getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("select count(*) from installedappinfo");
	}

	// Inserts or updates the mapping from a market category to a personal one and, when
	// updateInstalledApps is set, writes the personal name onto every app of that market category.
	// Both steps share one batch.
	public static CategoriesTranscod createCategoriesTranscod(final Context context, String catName, String personalCategoryName, final boolean updateInstalledApps) throws SQLException {
		CategoriesTranscod transcod = DatabaseHelper.findTranscod(context, catName);
		if (transcod == null) {
			transcod = new CategoriesTranscod(personalCategoryName, catName);
		} else {
			transcod.setPersonalCategoryName(personalCategoryName);
		}
		final CategoriesTranscod finalTranscod = transcod;
		getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() {
				getHelper(context).getDaoCategoriesTranscod().createOrUpdate(finalTranscod);
				if (updateInstalledApps) {
					getHelper(context).getDaoInstalledAppInfoRuntime().updateRaw("update installedappinfo set personalCategory = ? where marketCategory = ?",
							finalTranscod.getPersonalCategoryName(),
							finalTranscod.getMarketCategoryName());
				}

				return null;
			}
		});
		return transcod;
	}

	// createOrUpdate inserts when f has no id and updates otherwise; the same object, now carrying
	// its id, is returned.
	public static Folders createFolder(Context context, Folders f) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		helper.getDaoFolders().createOrUpdate(f);
		return f;
	}

	// An existing row with the same folderId, origId and type lends its id and sortIdx, so adding
	// the same app to a folder twice updates that row and keeps its position. Errors are logged
	// and fi is returned as it is.
	public static FolderItems createFolderItem(Context context, FolderItems fi) {
        try {
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            FolderItems currentFolderItem = helper.getDaoFolderItems()
                    .queryBuilder()
                    .where().eq("folderId", fi.getFolderId())
                    .and().eq("origId", fi.getOrigId())
                    .and().eq("type", fi.getType())
                    .queryForFirst();
            if (currentFolderItem != null) {
                fi.setId(currentFolderItem.getId());
                fi.setSortIdx(currentFolderItem.getSortIdx());
            }
            helper.getDaoFolderItems().createOrUpdate(fi);
            Log.d("MLT_JUST_DB", String.format("DatabaseHelper.createFolderItem: %d", fi.getId()));
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in createFolderItem", e);
        }
		return fi;
	}

	// Returns the stored folder of the same type if there is one; tag folders also need the same
	// aux key when it is not null. Only when none exists is f saved and returned.
	public static Folders createFolderNoDuplicates(Context context, Folders f) throws SQLException {
		Folders existingF = findLiveFolder(context, f.getTypeAsEnum(), f.getAuxKey());
		if (existingF==null) {
			DatabaseHelper helper = DatabaseHelper.getHelper(context);
			helper.getDaoFolders().createOrUpdate(f);
			return f;
		} else {
			return existingF;
		}
	}

	public static void createInstalledAppInfo(Context context, InstalledAppInfo info) {
		getHelper(context).getDaoInstalledAppInfoRuntime().create(info);
	}

	public static void createInstalledAppTag(Context context, InstalledAppsTags tag) {
		getHelper(context).getDaoInstalledAppsTags().create(tag);
	}

	public static MasterShortcutIntent createMasterShortcutIntent(Context context, MasterShortcutIntent msi) {
		getHelper(context).getDaoMasterShortcutIntents().createOrUpdate(msi);
		return msi;
	}

	// Builds a master entry from the shortcut and stores it only when no master with the same
	// intent URI exists.
	public static MasterShortcutIntent createMasterShortcutIntentUniqueUri(Context context, ShortcutIntent shortcutIntent) {
		return createMasterShortcutIntentUniqueUri(context, new MasterShortcutIntent(context, shortcutIntent));
	}

	public static void createOrUpdateInstalledAppInfo(Context context, InstalledAppInfo info) {
		getHelper(context).getDaoInstalledAppInfoRuntime().createOrUpdate(info);
	}

	public static void createOrUpdateInstalledAppTag(Context context, InstalledAppsTags tag) {
		getHelper(context).getDaoInstalledAppsTags().createOrUpdate(tag);
	}

    // Finds a category whose name matches through SQL LIKE, which in SQLite ignores ASCII case and
    // treats % and _ as wildcards; when none matches, a new one is created and flagged as a game
    // only for AppType.GAME.
    public static PersonalCategories createPersonalCategory(Context context, String categoryName, AppType gender) throws SQLException {
        QueryBuilder<PersonalCategories, Integer> qb = getHelper(context).getDaoPersonalCategories().queryBuilder();
        qb.where().like("categoryName", categoryName);
        PersonalCategories pc = (PersonalCategories)qb.queryForFirst();
        if (pc == null) {
            pc = new PersonalCategories(categoryName, gender == AppType.GAME);
            getHelper(context).getDaoPersonalCategories().create(pc);
        }
        return pc;
    }

	// Non-forced: an automatic tag is never allowed to overwrite a stored manual one.
	public static PersonalTags createPersonalTag(Context context, PersonalTags tag) throws SQLException {
		return createPersonalTag(context, tag, false);
	}

	/**
	 * Crea un tag con le informazioni minime
	 */
	public static void createPersonalTagLight(Context context, PersonalTags tag) throws SQLException {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		helper.getDaoPersonalTags().createOrUpdate(tag);
	}

	// Raw SQL gives the root the fixed id 0, which getRootFolder and getAllFoldersFiltered look
	// up. Its label comes from the root_folder string, and the root then starts with manual sort
	// order.
	public static Folders createRootFolder(Context context) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		helper.getDaoFolders().executeRaw("insert into folders(id, type, folderLabel) values(0, 100, ?)", context.getResources().getString(R.string.root_folder));
		Folders rootFolder= getFolder(context, 0);
		FolderSettings.saveSortOrder(context, SearchFilters.SortOrder.MANUAL_SORT, rootFolder.getId());
		return rootFolder;
	}

	public static ShortcutIntent createShortcutIntent(Context context, ShortcutIntent shortcut) {
		getHelper(context).getDaoShortcutIntents().createOrUpdate(shortcut);
		return shortcut;
	}

	// Deletes icons one by one through deleteCategoryIcon.
	public static void deleteAllCategoriesIcons(Context context) {
		for (CategoriesIcons ci : getAllCategoriesIcons(context)) {
			deleteCategoryIcon(context, ci);
		}
	}

	// Each category goes through deletePersonalCategory, so its apps also lose that
	// personalCategory.
	public static void deleteAllPersonalCategories(Context context) {
		for (PersonalCategories pc : getPersonalCategoriesAsObjects(context, null)) {
			deletePersonalCategory(context, pc);
		}
	}

	// Each tag goes through deletePersonalTag, which reloads it and clears its app links before
	// deleting it.
	public static void deleteAllPersonalTags(Context context) {
		for (PersonalTags pt : getAllTags(context)) {
			deletePersonalTag(context, pt);
		}
	}

	// Passes disable=false, so every tag returned by ai.getTags is removed from the app rather
	// than disabled.
	public static void deleteAllPersonalTagsFromApp(Context context, InstalledAppInfo ai) {
		List<PersonalTags> appTags = ai.getTags(context, false);
		for (PersonalTags tag: appTags) {
			deletePersonalTagFromApp(context, tag, ai, false);
		}
	}

	// Drops all mappings and, when resetInstalledApps is set, clears personalCategory on every
	// app, including values that were set by hand.
	public static void deleteAllTranscods(final Context context, final boolean resetInstalledApps) {
		getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
				getHelper(context).getDaoInstalledAppInfoRuntime().updateRaw("delete from categories_transcod");
				if (resetInstalledApps) {
					getHelper(context).getDaoInstalledAppInfoRuntime().updateRaw("update installedappinfo set personalCategory=null");
				}

				return null;
			}
		});

	}

	// Empties the app table and the link table as two statements with no batch, so a failure on
	// the second leaves links to apps that are gone.
	public static void deleteAppInfos(Context context) {
		getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw("delete from installedappinfo");
		getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw("delete from installedapps_tags");
	}

	public static void deleteCategoryIcon(Context context, CategoriesIcons ci) {
		getHelper(context).getDaoCategoriesIcons().delete(ci);
	}

	// A missing id is ignored.
	public static void deleteFolder(Context context, Integer folderId) {
		Folders folder = getFolder(context, folderId);
		if (folder!=null) {
			deleteFolder(context, folder);
		}
	}

	// When the item points at a folder that no other folder item references, that folder is
	// deleted first, with its own unreferenced subfolders; then the item itself goes. Both steps
	// run in one batch.
	public static void deleteFolderItem(final Context context, final FolderItems folderItem) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        helper.getDaoFolders().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                if (folderItem.getTypeAsEnum().isFolder()) {
                    if (!isFolderReferenced(context, folderItem.getOrigId(), folderItem.getId())) {
                        deleteFolder(context, getFolder(context, folderItem.getOrigId()));
                    }
                }
                DatabaseHelper helper = DatabaseHelper.getHelper(context);
                helper.getDaoFolderItems().delete(folderItem);
                return null;
            }
        });
	}

	public static void deleteInstalledAppInfo(Context context, InstalledAppInfo info) {
		deleteInstalledAppInfo(context, info, true);
	}

	public static void deleteMasterShortcutIntent(Context context, MasterShortcutIntent msi) {
		getHelper(context).getDaoMasterShortcutIntents().delete(msi);
	}

    // Clears the name from apps before deleting the row, so no app keeps a category that no longer
    // exists; both steps share one batch.
    public static void deletePersonalCategory(final Context context, final PersonalCategories pc) {
		getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                getHelper(context).getDaoInstalledAppInfoRuntime()
                        .updateRaw("update installedappinfo set personalCategory=null where personalCategory=?",
                                pc.getCategoryName());
                getHelper(context).getDaoPersonalCategories().delete(pc);
                return null;
            }
        });
    }

	// Reloads the tag by id so its link collection is current, clears that collection and then
	// deletes the tag, in one batch. The reloaded tag is used without a null test, so the id must
	// exist.
	public static void deletePersonalTag(final Context context, PersonalTags tag) {
		final PersonalTags storedTag = getPersonalTag(context, tag.getId());
		getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() {
				storedTag.appsTags.clear();
				getHelper(context).getDaoPersonalTags().delete(storedTag);
				return null;
			}
		});
	}

	// Resolves both ids and passes the tag's isAutomatic as the disable flag, so an automatic tag
	// is disabled for the app while a manual one is removed.
	public static void deletePersonalTagFromApp(Context context, int tagId, int appId) {
		PersonalTags tag = getPersonalTag(context, tagId);
		InstalledAppInfo ai = getInstalledAppInfo(context, Integer.valueOf(appId));
		if (tag!=null && ai != null)
			deletePersonalTagFromApp(context, tag, ai, tag.isAutomatic());
	}

	public static void deleteShortcutIntent(Context context, ShortcutIntent shortcut) {
		getHelper(context).getDaoShortcutIntents().delete(shortcut);
	}

	// Deletes mappings that target this category and clears it from apps, so it disappears from
	// apps that got it through a mapping or were given it directly.
	public static void deleteTranscod(final Context context, final PersonalCategories pc) {
		getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() {
				getHelper(context).getDaoInstalledAppInfoRuntime().updateRaw("delete from categories_transcod where personalCategoryName = ?", pc.getCategoryName());
				getHelper(context).getDaoInstalledAppInfoRuntime().updateRaw("update installedappinfo set personalCategory=null where personalCategory=?", pc.getCategoryName());
				return null;
			}
		});

	}

	// Walks the tag's loaded link collection and enables the link that belongs to this app. Each
	// link is saved alone, and an error on one link is logged before the walk goes on.
	public static void enablePersonalTagFromApp(final Context context, final PersonalTags pTag, final InstalledAppInfo ai) {
		getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                Iterator<InstalledAppsTags> iterator = pTag.appsTags.iterator();
                while (iterator.hasNext()) {
                    try {
                        InstalledAppsTags pt = iterator.next();
                        if (pt.getApp().getId().intValue() == ai.getId().intValue()) {
                            Log.d("MLT_JUST_DB", String.format("DatabaseHelper.call: disabled %d", ai.getId()));
                            pt.setDisabled(false);
                            updateInstalledAppTag(context, pt);
                        }
                    } catch (Exception e) {
						Log.e(LogTags.TAG, "Error in call", e);
                    }
                }
                return null;
            }
        });

	}

	// Processes uninstalled apps as well.
	public static void extractAppIcons(Context context) throws SQLException {
		extractAppIcons(context, false);
	}

	// Moves each custom icon from the appIcon blob to the custom icon store, then clears the blob
	// for every app, custom or not, and saves without applying mappings.
	public static void extractCustomAppIcons(Context context) throws SQLException {
		for (InstalledAppInfo ai : getAllInstalledAppsInfo(context, false)) {
			if (ai.isCustomIcon() && ai.getAppIcon()!=null) {
				ai.setCustomAppIcon(AppDbUtils.decodeBitmap(ai.getAppIcon()), context);
			}
			ai.setAppIcon(null);
			updateInstalledAppInfo(context, ai, false);
		}
	}


	// Creates one master row for each distinct intent URI that has none yet. Called by onUpgrade
	// for versions up to 78.
	private void extractMasterShortcutIntents(Context context) {
		for (ShortcutIntent si : getAllDistincShortcutIntents(mContext)) {
			try {
				if (getMasterShortcutIntent(context, si.getShortcutIntentUri())==null) {
					createMasterShortcutIntent(context, new MasterShortcutIntent(context, si));
				}
			} catch (SQLException e) {
				Log.e("MLT_JUST_DB", "Error in extractMasterShortcutIntents", e);
			}
		}
	}

	// Each shortcut is saved again after its icon is written out.
	public static void extractShortcutIcons(Context context) {
		List<ShortcutIntent> shortcuts = getAllShortcutIntents(context);
		for (ShortcutIntent shortcut : shortcuts) {
			shortcut.extractAndSaveIcon(context, true);
			createShortcutIntent(context, shortcut);
		}
	}

    //------------------------------------------------------------------------------
    // STATIC METHODS
    //------------------------------------------------------------------------------
    public static PersonalCategories findCategoryByName(Context context, String catName, AppType gender) {
        // Linear scan of the merged list from getAllCategoriesAsObjects; the first entry with
        // exactly the same name (case-sensitive) and gender wins, otherwise null.
        PersonalCategories ret = null;
        ArrayList<PersonalCategories> cats = getAllCategoriesAsObjects(context, null, gender);
        for (PersonalCategories cat : cats) {
            if (cat.getCategoryName().equals(catName) && cat.getGender() == gender) {
                ret = cat;
                break;
            }
        }
        return ret;
    }

    // Returns the first folder of folderType in id order, ascending when count is true and
    // descending otherwise; auxKey only narrows TAG folders. SQL errors give null.
    public static Folders findFolder(Context context, Integer auxKey, Folders.FOLDER_TYPE folderType, boolean count) {
        Folders ret = null;
        try {
            Where<Folders, Integer> qb = getHelper(context).getDaoFolders().
                    queryBuilder().
                    orderBy("id", count).
                    where();
            switch(folderType) {
                case TAG:
                    qb.eq("type", folderType.value);
                    qb = qb.and();
                    qb.eq("auxKey", auxKey);
                    break;
                default:
                    qb.eq("type", folderType.value);
                    break;
            }
            ret = qb.queryForFirst();

        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in findFolder", e);
        }
        return ret;
    }

    // Without an aux key, or for types other than TAG, any folder of the type matches and the
    // first row found is returned.
    public static Folders findLiveFolder(Context context, Folders.FOLDER_TYPE folderType, Integer auxkey) throws SQLException {
        Folders ret = null;
        Where<Folders, Integer> qb = getHelper(context).getDaoFolders().queryBuilder().where();

        qb.eq("type", folderType.value);

        if (folderType == Folders.FOLDER_TYPE.TAG && (auxkey != null)) {
            qb.and().eq("auxkey", auxkey);
        }
        ret = qb.queryForFirst();

        return ret;
    }

	// Passes bNoEmpty on as the create flag and auxKey as the id of the folder to link a new
	// folder under, with hidden set to false.
	public static Folders findLiveFolderRte(Context context, Folders.FOLDER_TYPE folderType, boolean bNoEmpty, Integer auxKey) {
		return findLiveFolderRte(context, folderType, bNoEmpty, auxKey, false);
	}

    // Exact name match plus game flag; any gender other than GAME searches non-game categories.
    // The first match or null is returned, and SQL errors also give null.
    public static PersonalCategories findPersonalCategoryByName(Context context,
			String pcatName, AppType gender) {
		PersonalCategories ret = null;
		QueryBuilder<PersonalCategories, Integer> qb = getHelper(context).getDaoPersonalCategories().queryBuilder();
		Where<PersonalCategories, Integer> qbWhere = qb.where();
        try {
            qbWhere.eq("categoryName", pcatName);
            qbWhere = qbWhere.and();
            qbWhere.eq("isGame", (gender==AppType.GAME));
            List<PersonalCategories> qbRet = qb.query();
            if (qbRet != null) {
                if (qbRet.size()>0) {
                    ret = qbRet.get(0);
                }
            }
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in findPersonalCategoryByName", e);
        }
        return ret;
	}

	// Exact, case-sensitive match on tagName; the first match or null, and an SQL error also gives
	// null.
	public static PersonalTags findPersonalTag(Context context, String personalTagName) {
		PersonalTags ret = null;
		QueryBuilder<PersonalTags, Integer> qb = getHelper(context).getDaoPersonalTags().queryBuilder();
		Where<PersonalTags, Integer> qbWhere = qb.where();
        try {
            qbWhere.eq("tagName", personalTagName);
            List<PersonalTags> qbRet = qb.query();
            if (qbRet != null) {
                if (qbRet.size()>0) {
                    ret = qbRet.get(0);
                }
            }
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in findPersonalTag", e);
        }
        return ret;
	}

    // Same as findPersonalTag but matching originalName.
    public static PersonalTags findPersonalTagByOriginalName(Context context, String originalName) {
        PersonalTags ret = null;
        QueryBuilder<PersonalTags, Integer> qb = getHelper(context).getDaoPersonalTags().queryBuilder();
        Where<PersonalTags, Integer> qbWhere = qb.where();
        try {
            qbWhere.eq("originalName", originalName);
            List<PersonalTags> qbRet = qb.query();
            if (qbRet != null) {
                if (qbRet.size()>0) {
                    ret = qbRet.get(0);
                }
            }
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in findPersonalTag", e);
        }
        return ret;
    }

    // Straight apostrophes become U+2019 before matching, e.g. "Kid's" is looked up as "Kid’s".
    // Errors give null; a null name throws on the replace before the try can help.
    public static CategoriesTranscod findReverseTranscod(Context context, String personalCategory) {
		CategoriesTranscod ret = null;

		QueryBuilder<CategoriesTranscod, Integer> qb = getHelper(context).getDaoCategoriesTranscod().queryBuilder();
		Where<CategoriesTranscod, Integer> qbRet = qb.where();
        try {
			personalCategory = personalCategory.replaceAll("'", "\u2019"); //"’"
			qbRet.eq("personalCategoryName", personalCategory);
			List<CategoriesTranscod> results = qb.query();
			if (results.size()>0) {
				ret = results.get(0);
			}
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB", "Error in findReverseTranscod", e);
		}
		return ret;
	}

    // Finds the folder for tag auxKey and, when asked, creates it from the tag if that tag exists.
    // A new folder is saved without being placed in any parent folder.
    public static Folders findTagFolderRT(Context ctx,
			int auxKey, boolean createIfNotExists) {
		Folders ret = null;
		try {
			ret = DatabaseHelper.findLiveFolder(ctx,
					Folders.FOLDER_TYPE.TAG, auxKey);
			if ((ret == null) && createIfNotExists) {
				PersonalTags pTag = getPersonalTag(ctx, auxKey);
				if (pTag != null) {
					ret = new Folders(ctx, pTag);
					ret = createFolder(ctx, ret);
				}
			}
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB", "Error in findLiveFolderRT", e);
		}
		return ret;
	}

	// Same apostrophe handling as findReverseTranscod, but SQLException reaches the caller and a
	// null marketCategory throws on the replace.
	public static CategoriesTranscod findTranscod(Context context,
			String marketCategory) throws SQLException {
		CategoriesTranscod ret = null;

		QueryBuilder<CategoriesTranscod, Integer> qb = getHelper(context)
				.getDaoCategoriesTranscod().queryBuilder();
		Where<CategoriesTranscod, Integer> qbRet = qb.where();
		marketCategory = marketCategory.replaceAll("'", "\u2019"); //"’"
		qbRet.eq("marketCategoryName", marketCategory);
		List<CategoriesTranscod> results = qb.query();
		if (results.size()>0) {
			ret = results.get(0);
		}
		return ret;
	}

	// Lists market categories with no personal override together with all personal category names,
	// joined by UNION so a name present in both appears once. GAME limits both halves to games,
	// UNKNOWN adds no filter, and any other type limits them to non-games; custom, when given,
	// comes first.
	public static ArrayList<String> getAllCategories(Context context, String custom, AppType gender) {
        String query = "SELECT DISTINCT marketCategory FROM installedappinfo where marketCategory is not null and personalCategory is null ";
        query += (gender==AppType.GAME) ? " and isGame=1 " : (gender!=AppType.UNKNOWN) ? " and isGame=0 " : "";
		query += "UNION SELECT DISTINCT categoryName FROM personalCategories ";
        query += (gender==AppType.GAME) ? "where  isGame=1 " : (gender!=AppType.UNKNOWN) ? " where  isGame=0 " : "";

        ArrayList<String> ret = getCategoriesInternal(context, query, custom);
		return ret;
	}

	public static ArrayList<PersonalCategories> getAllCategoriesAsObjects(Context context, String custom) {
        return getAllCategoriesAsObjects(context, custom, null);
    }

    public static List<CategoriesIcons> getAllCategoriesIcons(Context context) {
        RuntimeExceptionDao<CategoriesIcons, Integer> dao = getHelper(context).getDaoCategoriesIcons();
        return dao.queryForAll();
    }

    // Keeps one shortcut per intent URI, the last one listed winning, then sorts by name. If
    // anything throws, the full list without that filtering is returned.
    public static List<ShortcutIntent> getAllDistincShortcutIntents(Context context) {
        List<ShortcutIntent> ret;

        HashMap<String,ShortcutIntent> hMap = new HashMap<>();

        List<ShortcutIntent> lst = getAllShortcutIntents(context);
        ret = lst;
        try {
            for (ShortcutIntent shortcutIntent : lst) {
                String key = shortcutIntent.getShortcutIntentUri();
                hMap.put(key, shortcutIntent);
            }
            ret = new ArrayList<>(hMap.values());
            Collections.sort(ret, new Comparator<ShortcutIntent>() {
                @Override
                public int compare(ShortcutIntent o1, ShortcutIntent o2) {
                    try {
                        if (o1 == null || o1.getShortcutName()==null || o2 == null || o2.shortcutName==null) {
                            return -1;
                        } else {
                            return o1.getShortcutName().compareTo(o2.shortcutName);
                        }
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in compare", e);
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in getAllDistincShortcutIntents", e);
        }
        return ret;
    }

    // Folder items of types 3 and 100, the kinds that getFolderItems joins to the folders table,
    // which sit in any folder other than the root (id 0).
    public static List<FolderItems> getAllFolderFolderItemsNotRoot(Context context) {
        List<FolderItems> ret = new ArrayList<>();
        QueryBuilder<FolderItems, Integer> qb = getHelper(context).getDaoFolderItems().queryBuilder();
        try {
            qb.where().
                    in("type", 3, 100).
                    and().
                    ne("folderId", 0);

            ret.addAll(qb.query());
        } catch (SQLException e) {
            Log.e(LogTags.TAG, "Error in getAllFolderFolderItems", e);
        }
        return ret;
    }

    // Reads every row through a closeable iterator and closes it quietly after the last one.
    public static List<FolderItems> getAllFolderItems(Context context) {
        List<FolderItems> ret = new ArrayList<>();
        CloseableIterator<FolderItems> fIterator = getHelper(context).getDaoFolderItems().iterator();
        while (fIterator.hasNext()) {
            FolderItems fi = fIterator.next();
            ret.add(fi);
        }
        fIterator.closeQuietly();
        return ret;
    }

    // With distinctByCreationUri, keeps one folder per creationUri, the last in query order
    // winning; folders with a null URI collapse into a single entry because HashMap accepts a null
    // key.
    public static List<Folders> getAllFolders(Context context, boolean distinctByCreationUri) {
        Log.d("MLT_JUST_DB", String.format("DatabaseHelper.getAllFolders"));
        List<Folders> ret = null;
        if (distinctByCreationUri) {
            HashMap<String, Folders> foldersUri = new HashMap<>();
            List<Folders> allFolders = getHelper(context).getDaoFolders().queryForAll();
            for (Folders f : allFolders) {
                foldersUri.put(f.creationUri, f);
            }
            ret = new ArrayList<>(foldersUri.values());
        } else {
            ret = getHelper(context).getDaoFolders().queryForAll();
        }
        return ret;
    }

    // Builds a folder list for picking a target: the root first, unless reversed or the excluded
    // folder is the root, then the other folders by label. The excluded folder is left out, the
    // work folder too unless the work profile is managed, and optionally the excluded folder's
    // subfolders.
    public static List<Folders> getAllFoldersFiltered(Context context, Integer exceptFolderId, boolean reversed, boolean disableSubfolders) {
        Log.d("MLT_JUST_DB", String.format("DatabaseHelper.getAllFolders"));
        // Id of the work folder, or 0 when none is loaded; 0 is the root id, which is already
        // excluded, so the extra condition then removes nothing more.
        int workProfibleId = ((Folders.mWork == null)?0:Folders.mWork.getId());
        List<Folders> ret = new ArrayList<>();
        if (!reversed && ((exceptFolderId==null) || (exceptFolderId!=0))) {
            ret.add(getHelper(context).getDaoFolders().queryForId(0));
        }
        QueryBuilder<Folders, Integer> qb = getHelper(context).getDaoFolders().queryBuilder();
        try {
            if (exceptFolderId == null) {
                if (PrefsManager.manageWorkProfile) {
                    ret.addAll(qb.orderBy("folderLabel", true).where().ne("id", 0).query());
                } else {
                    ret.addAll(qb.orderBy("folderLabel", true).where().
                            ne("id", 0).
                            and().ne("id", workProfibleId).query());
                }
            } else {
                List<Folders> tmp;
                if (PrefsManager.manageWorkProfile) {
                    tmp = qb.orderBy("folderLabel", true).where().
                            ne("id", 0).
                            and().ne("id", exceptFolderId).
                            query();
                } else {
                    tmp = qb.orderBy("folderLabel", true).where().
                            ne("id", 0).
                            and().ne("id", exceptFolderId).
                            and().ne("id", workProfibleId).
                            query();
                }
                // Subfolder ids come from the excluded folder itself; if that folder no longer
                // exists, none are removed.
                if (disableSubfolders) {
                    Folders parentFolder = getFolder(context, exceptFolderId);
                    List<Integer> possibleSubfolderIds = new ArrayList<>();
                    if (parentFolder != null) {
                        possibleSubfolderIds.addAll(parentFolder.getSubFoldersId(context));
                    }
                    for (Folders fd : tmp) {
                        if (!possibleSubfolderIds.contains(fd.getId())) {
                            ret.add(fd);
                        }
                    }
                } else {
                    ret.addAll(tmp);
                }
            }
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in getAllFoldersFiltered", e);
        }
        return ret;
    }

    // At most 50 installed games. With proposedUsed the least proposed come first, then the least
    // recently used; otherwise the most recently proposed come first.
    public static List<InstalledAppInfo> getAllGames(Context context, boolean proposedUsed) throws SQLException {
        List<InstalledAppInfo> ret;
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();

        qb.where().
                eq("isGame", Boolean.TRUE).
                and().
                eq("uninstalled", Boolean.FALSE);

        if (proposedUsed) {
            qb = qb.orderBy("proposedCnt", true).orderBy("lastUsed", true);
        } else {
            qb = qb.orderBy("lastProposed", false);
        }
        ret = qb.limit(50L).query();
        return ret;

    }

    // Applies only the current sort order, none of the preference or search filters.
    public static List<InstalledAppInfo> getAllInstalledAppsInfo(Context context, boolean scrapable) throws SQLException {
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        if (scrapable) {
            qb.where().eq("dontScrape", Boolean.FALSE);
        }
        applySorts(qb, SearchFilters.currentSnapshot());
        return qb.query();
    }

    public static List<InstalledAppInfo> getAllInstalledAppsInfoForSize(Context context, boolean withCodeSize) throws SQLException {
        // The current filter instance is saved before the static SearchFilters state is changed,
        // and restored before the query runs; dropping the restore would leave currentIgnorePreferenceFilters
        // and the flag filter set for later queries.
        SearchFilters.SearchFiltersInstance searchFilters = SearchFilters.currentSnapshot();
        SearchFilters.resetAll();
        SearchFilters.currentIgnorePreferenceFilters = true;
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        if (withCodeSize) {
            if (PrefsManager.scrapeNotLaunchable) {
                qb.where().gt("totalCodeSize", 0);
            } else {
                qb.where().
                        gt("totalCodeSize", 0).
                        and().eq("isLaunchable", Boolean.TRUE);
            }

        } else if (!PrefsManager.scrapeNotLaunchable) {
            qb.where().eq("isLaunchable", Boolean.TRUE);
        }

        // restore the filters saved before the query
        SearchFilters.restore(searchFilters);

        // The where clauses above never read SearchFilters, so restoring the state before the
        // query runs does not change its result.
        return qb.query();
    }

    // Apps still lacking a market category, narrowed by the current preference filters and ordered
    // by the current sort.
    public static List<InstalledAppInfo> getAllInstalledAppsInfoWithoutMarketCategory(Context context, boolean scrapable) throws SQLException {
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        Where<InstalledAppInfo, Integer> qbWhere = qb.where();
        qbWhere.isNull("marketCategory");
        if (scrapable) {
            qbWhere.and().eq("dontScrape", Boolean.FALSE);
        }
        // isNull already sits in the Where, so the and() calls inside applyPreferencesFilters have
        // a left side to join.
        applyPreferencesFilters(qbWhere, context);
        applySorts(qb, SearchFilters.currentSnapshot());
        return qb.query();
    }

    public static List<InstalledAppsTags> getAllInstalledAppsTags(Context context) {
        List<InstalledAppsTags> ret = new ArrayList<>();
        CloseableIterator<InstalledAppsTags> fIterator = getHelper(context).getDaoInstalledAppsTags().iterator();
        while (fIterator.hasNext()) {
            InstalledAppsTags fi = fIterator.next();
            ret.add(fi);
        }
        fIterator.closeQuietly();
        return ret;
    }

	public static List<InstalledAppInfo> getAllLaunchableAppsInfo(Context context, SearchFilters.SortOrder sortOrder) throws SQLException {
		return getAllLaunchableAppsInfo(context, sortOrder, false);
	}

    public static List<MasterShortcutIntent> getAllMasterShortcutIntents(Context context) {
        List<MasterShortcutIntent> ret;
        RuntimeExceptionDao<MasterShortcutIntent, Integer> dao = getHelper(context).getDaoMasterShortcutIntents();
        ret = dao.queryForAll();
        return ret;

    }

    // Any price above zero, in the current sort order.
    public static List<InstalledAppInfo> getAllPayedAppsInfo(Context context) throws SQLException {
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        qb.where().gt("price", 0f);
        applySorts(qb, SearchFilters.currentSnapshot());
        return qb.query();
    }

	public static List<ShortcutIntent> getAllShortcutIntents(Context context) {
		return getShortcutIntents(context, null);
	}

	// Whether to sort by name comes from the user's tag sort preference.
	public static List<PersonalTags> getAllTags(Context context) {
        return getAllTags(context, PrefsManager.getTagsSort(context, false));
	}

    // allowAnchoredEmpty is passed on as showAppCount, with automatic tags and categories both
    // kept.
    public static List<PersonalTags> getAllTagsAndCount(Context context, boolean allowAnchoredEmpty) {
        return getAllTagsAndCount(context, allowAnchoredEmpty, false);
    }

	public static List<CategoriesTranscod> getAllTranscods(Context context) {
		List<CategoriesTranscod> ret = getHelper(context).
				getDaoCategoriesTranscod().queryForAll();
		return ret;
	}

    // Uninstalled apps whose uninstallDate is strictly before refDate; updateAppsWithBackup passes
    // Long.MAX_VALUE to get all of them.
    public static List<InstalledAppInfo> getAllUninstalledAppsInfo(Context context, long refDate) throws SQLException {
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        qb.where().
                eq("uninstalled", Boolean.TRUE).
                and().
                lt("uninstallDate", refDate);
        return qb.query();
    }

    // Same per-package highest-price sum as calculateAppStats but without IFNULL; with no rows the
    // sum is null, parsing fails, and 0 is returned after a log line.
    public static float getAppsValue(Context context) {
        float ret = 0;
        try {
            GenericRawResults<String[]> rawResults =
                    getHelper(context).
                            getDaoInstalledAppInfoRuntime().
                            queryRaw("SELECT sum(s.mp) from (select max(price) as mp FROM installedappinfo group by packageName) as s");

            ret = Float.parseFloat(rawResults.getFirstResult()[0]);
        } catch (Exception e) {
            Log.e("MLT_JUST_DB", "Unable to calculate apps value", e);
        }
        return ret;
    }

    // Tags flagged automatic; errors give an empty list.
    public static List<PersonalTags> getAutomaticTags(Context context) {
        QueryBuilder<PersonalTags, Integer> qb = getHelper(context).getDaoPersonalTags().queryBuilder();
        List<PersonalTags> ret = new ArrayList<>();
        try {
            qb.where().eq("isAutomatic", Boolean.TRUE);
            ret = qb.query();
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in getPersonalTags", e);
        }
        return ret;
    }

    // Runs a single-column query and collects its first column, with custom placed first when
    // given. On an SQL error it returns null rather than a list.
    private static ArrayList<String> getCategoriesInternal(Context context,
			String query, String custom) {
        ArrayList<String> ret = null;
        try {
            GenericRawResults<String[]> rawResults =
                    getHelper(context).getDaoInstalledAppInfo().queryRaw(query);

            List<String[]> results = rawResults.getResults();

            ret = new ArrayList<>();
            if (custom != null) {
                ret.add(custom);
            }
            for (String[] resultArray : results) {
                ret.add(resultArray[0]);
            }
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in getUsedCategories : ", e);
        }
        return ret;
    }

    // First stored icon for the category's name and game flag, or null.
    public static byte[] getCategoryIcon(Context context, PersonalCategories pCategory) {
        byte[] ret = null;
        try {
            QueryBuilder<CategoriesIcons, Integer> qb = getHelper(context).getDaoCategoriesIcons().queryBuilder();
            Where<CategoriesIcons, Integer> qbWhere = qb.where();
            qbWhere.eq("categoryName", pCategory.getCategoryName());
            qbWhere = qbWhere.and();
            qbWhere.eq("isGame", pCategory.isGame);
            List<CategoriesIcons> qbRet = qb.query();
            if (qbRet != null) {
                if (qbRet.size()>0) {
                    ret = qbRet.get(0).getCategoryIcon();
                }
            }
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in getCategoryIcon", e);
        }
        return ret;
    }

	protected static QueryBuilder<InstalledAppInfo, Integer> getCurrentFilteredAppListQueryBuilder(
			Context context, SearchFilters.SearchFiltersInstance searchFilters) throws SQLException {
		return getCurrentFilteredAppListQueryBuilder(context, searchFilters, false);
	}

	// DAO created on first use; it is private, so only code inside this class reaches it.
	private RuntimeExceptionDao<PersonalCategories, Integer> getDaoPersonalCategories() {
        if (daoPersonalCategories == null) {
            daoPersonalCategories = getRuntimeExceptionDao(PersonalCategories.class);
        }
        return daoPersonalCategories;
    }

    // Uses the same "{{" activity prefix as the workProfileOnly filter, with no installed or
    // launchable condition, so uninstalled copies are returned too.
    public static List<InstalledAppInfo> getDualApps(Context context){
        List<InstalledAppInfo> list = new ArrayList<>();
        try {
            DatabaseHelper helper = getHelper(context);
            QueryBuilder<InstalledAppInfo,Integer> queryBuilder = helper.getDaoInstalledAppInfoRuntime().queryBuilder();
            queryBuilder.where().
                    like("activityName", "{{%");
            list = queryBuilder.query();
        } catch (SQLException e) {
            String msgError = "Error in getDualApps";
            Log.e(LogTags.TAG, msgError, e);
        }
        return list;
    }

    // Adds the installed and launchable conditions that getDualApps leaves out, and returns
    // [packageName, activityName] pairs.
    public static List<String[]> getDualAppsPackageNames(Context context){
        List<String[]> lst = new ArrayList<>();
        try {
            DatabaseHelper helper = getHelper(context);
            lst = helper.getDaoInstalledAppInfoRuntime().queryRaw("select packageName, activityName from installedAppInfo " +
                    "where activityName like '{{%' and uninstalled=0 and isLaunchable=1").getResults();
        } catch (Exception e) {
            String msgError = "Error in getDualAppsPackageNames";
            Log.e("MLT_JUST_DB", msgError, e);
        }
        return lst;
    }

    public static Folders getFolder(Context context, Integer folderId){
        return getHelper(context)
                .getDaoFolders()
                .queryForId(folderId);
    }

    // Builds one raw UNION query per folder type, every branch yielding the same 20 columns that
    // buildFolderItemsDefaultMapper reads by position: stored subfolder and shortcut items of this
    // folder plus app rows picked by the folder type. The bare "installedappinfo a" is then
    // replaced with the current filtered app query, so app rows obey the active filters. The
    // number of ? in each SQL must match the values bound for that type in the second switch.
    public static List<FolderItems> getFolderItems(Context context, Folders f, boolean useFolderHeaders, SearchFilters.SortOrder sortOrder){
        // In the root folder, also list folders not contained in any other folder
        String useFolderHeaderStr = (useFolderHeaders && f.isRoot())
                ? "select 0, fo.id, case when fo.type=100 then 100 else 3 end, fo.folderColor, fo.auxKey, fo.folderLabel, fo.folderIconPath, -9999999, 0, 0, 0, 0, 0, 0, fo.folderLabel, 0, 0, 0, 0, 0 from folders fo\n" +
                        "where fo.id > 0 and not exists(select 1 from folder_items fi where fi.origId=fo.id and fi.type in (100, 3))\n" +
                        "union\n"
                : "";

        String sql = null;
        switch (f.getTypeAsEnum()) {
            case USER_FOLDER:
                // Three parameters, all the folder id: stored folder items, stored app items and
                // stored shortcut items. The optional root header adds no parameter; its rows
                // carry sortIdx -9999999, so under the default ORDER BY on column 8 those folders
                // come first.
                sql = "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel, fo.folderIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, fo.folderLabel, 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.hidden=0 and fi.folderId = ?\n" +
                        "union\n"
                        +useFolderHeaderStr
                        +"select fi.id, fi.origId, fi.type, 0, fi.folderId, a.appName, a.appIconPath, fi.sortIdx, fi.separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from folder_items fi\n" +
                        "inner join installedappinfo a on a.id=fi.origId and fi.type=0\n" +
                        "where fi.folderId = ?\n" +
                        "union\n" +
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by " + getSortbyCol(sortOrder);
                break;

            case TAG:
                // App rows here are the tag's enabled links, using the link's sortIdx and
                // separator; the first parameter is the tag id taken from auxKey, the other two
                // the folder id.
                sql = "select -a.id, a.id, 0 as type, 0, b.id, a.appName, a.appIconPath, at.sortIdx, at.separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from installedappinfo a\n" +
                        "inner join installedapps_tags at on at.appid=a.id and at.isDisabled=0\n" +
                        "inner join personal_tags b on b.id=at.tagid\n" +
                        "where b.id = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel as label, fo.folderIconPath as iconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, fo.folderLabel, 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.folderId = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by " + getSortbyCol(sortOrder);
                break;

            case UNTAGGED:
                // An app counts as untagged when no link matches the condition: with auto tags
                // disabled, any link to a manual tag, even a disabled one, makes it tagged;
                // otherwise any enabled link does. Two parameters, both the folder id.
                sql = "select -a.id, a.id, 0 as type, 0, 0, a.appName, a.appIconPath, a.sortIdx, 0 as separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from installedappinfo a\n" +
                        "where not exists (select 1 from installedapps_tags at inner join personal_tags pt on pt.id=at.tagId where " +
                        (PrefsManager.disableAutoTags ? "pt.isAutomatic=0" : "at.isDisabled=0 ") + " and at.appID=a.id)\n"+
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel as label, fo.folderIconPath as iconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, fo.folderLabel, 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.folderId = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by " + getSortbyCol(sortOrder);
                break;

            case ALL_APPS:
            case ALL_GAMES:
                // isGame is bound as "0" for ALL_APPS or "1" for ALL_GAMES in the second switch,
                // so one SQL text serves both.
                sql = "select -a.id, a.id, 0 as type, 0, 0, a.appName, a.appIconPath, a.sortIdx, 0 as separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from installedappinfo a\n" +
                        "where a.isGame = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel as label, fo.folderIconPath as iconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, fo.folderLabel, 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.folderId = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by " + getSortbyCol(sortOrder);
                break;

            case ALL:
                // Every app that passes the filters, using sortIdx2 as the position column, as
                // WORK also does.
                sql = "select -a.id, a.id, 0 as type, 0, 0, a.appName, a.appIconPath, a.sortIdx2, 0 as separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from installedappinfo a\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel as label, fo.folderIconPath as iconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, fo.folderLabel, 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.folderId = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by " + getSortbyCol(sortOrder);
                break;

            case WORK:
                // Work apps are the rows whose activityName starts with "{{".
                sql = "select -a.id, a.id, 0 as type, 0, 0, a.appName, a.appIconPath, a.sortIdx2, 0 as separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from installedappinfo a\n" +
                        "where a.activityName like '{{%'\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel as label, fo.folderIconPath as iconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, fo.folderLabel, 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.folderId = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by " + getSortbyCol(sortOrder);
                break;

            case FAVOURITES:
                // Uses rating as the position column and the app's own separator flag.
                sql = "select -a.id, a.id, 0 as type, 0, 0, a.appName, a.appIconPath, a.rating, a.separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from installedappinfo a\n" +
                        "where a.isFavorite = 1\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel as label, fo.folderIconPath as iconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, fo.folderLabel, 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.folderId = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by "+ getSortbyCol(sortOrder);
                break;

            case MOST_USED:
                // sortOrder is not used here: rows always sort excluded-last, then by usage
                // descending, column 13 for launches or 14 for foreground time. Folder rows get an
                // empty sort name. App stats are refreshed after the SQL text is built and before
                // it runs.
                sql = "select -a.id, a.id, 0 as type, 0, 0, a.appName, a.appIconPath, a.sortIdx, 0 as separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from installedappinfo a\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel as label, fo.folderIconPath as iconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, '', 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.folderId = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by "+17 + " ASC, " + (PrefsManager.launchCntAsUsage ? "13 DESC" : "14 DESC");
                AppListManager.updateAppStats(context, null);
                break;

            case LAST_USED:
                AppListManager.updateAppStats(context, null);
                // Stats are refreshed first, then rows sort excluded-last and by lastUsed (column
                // 12) descending.
                sql = "select -a.id, a.id, 0 as type, 0, 0, a.appName, a.appIconPath, a.sortIdx, 0 as separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from installedappinfo a\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel as label, fo.folderIconPath as iconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, '', 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.folderId = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by 17 ASC, 12 DESC";
                break;

            case LAST_USED_GAMES:
                AppListManager.updateAppStats(context, null);
                // Same as LAST_USED, limited to games.
                sql = "select -a.id, a.id, 0 as type, 0, 0, a.appName, a.appIconPath, a.sortIdx, 0 as separator, a.updateDate, a.installDate, a.lastUsed, a.launchCnt, a.totalFgTime, a.appName, a.lastEventTIme, a.excludeFromStatsSort, (a.totalCodeSize + a.totalDataSize + a.totalMediaSize), a.isGame, a.isFavorite from installedappinfo a\n" +
                        "where isGame = 1\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, fo.folderColor, fo.auxKey, fo.folderLabel as label, fo.folderIconPath as iconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, '', 0, 0, 0, 0, 0 from folder_items fi\n" +
                        "inner join folders fo on fo.id=fi.origId and fi.type in (3,100)\n" +
                        "where fi.folderId = ?\n" +
                        "union\n"+
                        "select fi.id, fi.origId, fi.type, 0, fi.folderId, si.shortcutName, si.shortcutIconPath, fi.sortIdx, fi.separator, 0, 0, 0, 0, 0, si.shortcutName, 0, 0, 0, 0, 0  from folder_items fi\n" +
                        "inner join shortcut_intents si on si.id=fi.origId and fi.type=1\n" +
                        "where fi.folderId = ?\n" +
                        "order by 17 ASC, 12 DESC";
                break;
        }

    // Every occurrence of "installedappinfo a" is replaced, so the app branches all see the same
    // filtered set; the splice depends on the queries spelling that alias exactly this way.
    // Passing true skips the tag filter, because tag folders join their tag themselves.
    try {
        // Restrict the app rows to the currently filtered app list
        String installedAppInfoQueryStmt = "(" + DatabaseHelper.getCurrentFilteredAppListQueryBuilder(
                context,
                SearchFilters.currentSnapshot(),
                true
        ).prepare().getStatement().toString() + ") a";
        sql = sql.replace("installedappinfo a", installedAppInfoQueryStmt);

        Log.d("MLT_JUST_DB", String.format("DatabaseHelper.getFolderItems: %d\n%s", f.getId(), sql));

    } catch (SQLException e) {
        String msgError = "Error in getFolderItems";
        Log.e("MLT_JUST_DB", msgError, e);
    }

    // Initial size only; on an error the empty list is returned.
    List<FolderItems> list = new ArrayList<>(20);
    RuntimeExceptionDao<FolderItems, Integer> dao = DatabaseHelper.getHelper(context).getDaoFolderItems();
    try {
            GenericRawResults<FolderItems> results = null;
            // One DataType per selected column, in the same order as the SQL.
            DataType dataTypes[] = new DataType[]{
                    DataType.INTEGER, DataType.INTEGER,DataType.INTEGER, DataType.STRING, DataType.INTEGER, DataType.STRING, DataType.STRING,
                    DataType.INTEGER, DataType.INTEGER, DataType.LONG, DataType.LONG, DataType.LONG, DataType.INTEGER, DataType.LONG, DataType.STRING,
                    DataType.LONG, DataType.INTEGER, DataType.LONG, DataType.INTEGER, DataType.INTEGER};
            RawRowObjectMapper<FolderItems> mapper = buildFolderItemsDefaultMapper(f.getId());
            switch (f.getTypeAsEnum()) {
                case USER_FOLDER:
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            String.valueOf(f.getId()), String.valueOf(f.getId()), String.valueOf(f.getId()));
                    break;

                case TAG:
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            String.valueOf(f.getAuxKey()),
                            String.valueOf(f.getId()),
                            String.valueOf(f.getId()));
                    break;

                case UNTAGGED:
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            String.valueOf(f.getId()), String.valueOf(f.getId()));
                    break;

                case ALL_APPS:
                    // "0" selects non-games for ALL_APPS.
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            "0", String.valueOf(f.getId()), String.valueOf(f.getId()));
                    break;

                case ALL_GAMES:
                    // "1" selects games for ALL_GAMES.
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            "1", String.valueOf(f.getId()), String.valueOf(f.getId()));
                    break;

                case WORK:
                case ALL:
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            String.valueOf(f.getId()), String.valueOf(f.getId()));
                    break;

                case FAVOURITES:
                case MOST_USED:
                case LAST_USED:
                case LAST_USED_GAMES:
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            String.valueOf(f.getId()), String.valueOf(f.getId()));
                    break;
            }

            if (results != null) {
                list = results.getResults();
            }

        } catch (SQLException e) {
            String msgError = "Error in getFolderItems";
            Log.e("MLT_JUST_DB", msgError, e);
        }

        return list;
    }

	// Synchronized so two threads making the first call still create only one instance. Every
	// call, including the many inside this class, adds one to usageCounter, and close subtracts
	// one per call.
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	// All rows for the package, one per stored activity.
	public static List<InstalledAppInfo> getInstalledAppInfo(Context context, String packageName) {
		RuntimeExceptionDao<InstalledAppInfo, Integer> daoInstalledAppInfoRuntime =
				getHelper(context).getDaoInstalledAppInfoRuntime();
		return daoInstalledAppInfoRuntime.queryForEq("packageName", packageName);
	}

	// The first row for the package, whatever its activity, or null.
	public static InstalledAppInfo getInstalledAppInfoByPackage(Context context, String pkgName) {
		RuntimeExceptionDao<InstalledAppInfo, Integer> daoInstalledAppInfoRuntime = getHelper(context).getDaoInstalledAppInfoRuntime();
		List<InstalledAppInfo> result = daoInstalledAppInfoRuntime.queryForEq("packageName", pkgName);
		if (result.size() > 0) {
			return result.get(0);
		}
		return null;
	}

	public static boolean isAppUninstalled(Context context, int appId) {
		InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfo(context, appId);
		return (appInfo != null && appInfo.isUninstalled());
	}

	public static boolean isFolderValid(Context context, int folderId) {
		return (DatabaseHelper.getFolder(context, folderId) != null);
	}

	// includeCategories is passed on as ignoreAutoTags and onlyOnVisibleFolders as ignoreSystem;
	// any failure is logged and answered with false.
	public static boolean isAppTagged(Context context, String packageName, boolean includeCategories, boolean onlyOnVisibleFolders) {
		try {
			return isAppTagged(context, DatabaseHelper.getInstalledAppInfoByPackage(context, packageName), includeCategories, onlyOnVisibleFolders);
		} catch (Exception e) {
			Log.e(LogTags.TAG,  "Error in isAppTagged", e);
		}
		return false;
	}

	public static ShortcutIntent getShortcutIntent(Context context, Integer id) {
		return (ShortcutIntent) getHelper(context).getDaoShortcutIntents().queryForId(id);
	}

	public static MasterShortcutIntent getMasterShortcutIntent(Context context, Integer id) {
		return (MasterShortcutIntent) getHelper(context).getDaoMasterShortcutIntents().queryForId(id);
	}

	public static List<ShortcutIntent> getShortcutIntents(Context context, String parentFolder) {
		List<ShortcutIntent> result = new ArrayList<ShortcutIntent>();
		QueryBuilder<ShortcutIntent, Integer> queryBuilder = DatabaseHelper.getHelper(context).getDaoShortcutIntents().queryBuilder();
		try {
			if (parentFolder != null) {
				queryBuilder.where().eq("parentFolder", parentFolder);
			}
			result = queryBuilder.query();
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in getShortcutIntents", e);
		}
		return result;
	}

	public static PersonalTags getPersonalTag(Context context, Integer id) {
		return (PersonalTags) getHelper(context).getDaoPersonalTags().queryForId(id);
	}

	// Counts type 1 folder items (the shortcut kind in getFolderItems) that point at sc; on an SQL
	// error it answers true.
	public static boolean isShortcutIntentUsed(Context context, ShortcutIntent sc) {
		StatementBuilder<FolderItems, Integer> qb = DatabaseHelper.getHelper(context).getDaoFolderItems().queryBuilder();
		Where<FolderItems, Integer> where = qb.where();
		try {
			where.eq("origId", sc.getId());
			where.and();
			where.eq("type", 1);
			long cnt = where.countOf();
			return (cnt>0?true:false);
		} catch (SQLException e) {
			Log.e(LogTags.TAG,  "Error in isShortcutIntentUsed", e);
		}
		return true;
	}

	// A missing folder is reported as not orphaned.
	public static boolean isFolderOrphan(Context context, int folderId) {
		Folders folder = getFolder(context, Integer.valueOf(folderId));
		if (folder == null) {
			return false;
		}
		return isFolderOrphan(context, folder);
	}

	// True when any folder-like item (type at least LIVE_FOLDER's value) other than skipId points
	// at folderId. On an error it answers true, which stops deleteFolder and deleteFolderItem from
	// deleting the target.
	public static boolean isFolderReferenced(Context context, int folderId, int skipId) {
		QueryBuilder<FolderItems, Integer> queryBuilder = DatabaseHelper.getHelper(context).getDaoFolderItems().queryBuilder();
		try {
			List<FolderItems> liveFolders = queryBuilder.where().ge("type", FolderItems.ITEM_TYPE.LIVE_FOLDER.value).and().eq("origId", folderId).and().ne("id", skipId).query();
			return (liveFolders.size() > 0);
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in isFolderReferenced", e);
		}
		return true;
	}

	// Counts those references, leaving out items stored inside f when f is given; -1 on error.
	public static int getFolderReferences(Context context, int folderId, Folders f) {
		QueryBuilder<FolderItems, Integer> queryBuilder = DatabaseHelper.getHelper(context).getDaoFolderItems().queryBuilder();
		try {
			Where<FolderItems, Integer> where = queryBuilder.where().ge("type", FolderItems.ITEM_TYPE.LIVE_FOLDER.value).and().eq("origId", folderId);
			if (f != null) {
				where.and().ne("folderId", f.getId());
			}
			return where.query().size();
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in isFolderReferenced", e);
		}
		return -1;
	}

	public static boolean isGame(Context context, String packageName) {
		InstalledAppInfo appInfo = DatabaseHelper.getInstalledAppInfoByPackage(context, packageName);
		return (appInfo!=null && appInfo.isGame());
	}

	// Creates the root folder the first time it is asked for.
	public static Folders getRootFolder(Context context) {
		Folders rootF = (Folders) getHelper(context).getDaoFolders().queryForId(Integer.valueOf(0));
		if (rootF == null) {
			rootF = createRootFolder(context);
		}
		return rootF;
	}

	// Never returns null: a missing id yields a new, unsaved Folders.
	public static Folders getFolderSafe(Context context, Integer folderId) {
		RuntimeExceptionDao<Folders, Integer> dao = getHelper(context).getDaoFolders();
		Folders folder = (Folders) dao.queryForId(folderId);
		if (folder == null) {
			folder = new Folders();
		}
		return folder;
	}

	public static Cursor prepareCachedAppsListCursor(Context context)
			throws SQLException {
		return prepareCachedAppsListCursor(context, SearchFilters.currentSnapshot(), false);
	}

	// With categories, returns apps whose personalCategory is one of them; without, apps with no
	// personal category and, in inline mode, with no market category either. The preference
	// filters are added and the result is sorted by name.
	public static PreparedQuery<InstalledAppInfo> getPreparedQueryManualCategoriesAppsList (Context context, boolean inlineMode, String... categories) throws SQLException {

		Log.d("MLT_JUST_DB",  "getPreparedQueryManualCategoriesAppsList");
		long start = System.currentTimeMillis();

		QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
		Where<InstalledAppInfo, Integer> w = qb.where();

		if (categories != null && categories.length > 0) {
			w.in("personalCategory", (Object[]) categories);
		} else {
			w.isNull("personalCategory");
			if (inlineMode) {
				w.and().isNull("marketCategory");
			}
		}

		DatabaseHelper.applyPreferencesFilters(w, context);

		qb.orderBy("appName", true);
		PreparedQuery<InstalledAppInfo> result = qb.prepare();
		Log.d("MLT_JUST_DB",  qb.prepareStatementString());
		long stop = System.currentTimeMillis();
		Log.d("MLT_JUST_DB",  "getPreparedQueryManualCategoriesAppsList ms."+(stop - start));
		return result;
	}

	public static List<PersonalCategories> getPersonalCategoriesAsObjects (
			Context context, String orderBy) {
			return getPersonalCategoriesAsObjects(context, orderBy, null);
	}

	// Matches vendorName as a substring of activityName or packageName among launchable, installed
	// apps. The clauses handed to and() and or() are combined there, and @SneakyThrows lets
	// SQLException escape unchecked.
	@SneakyThrows
	public static List<InstalledAppInfo> getInstalledAppsByVendor(Context context, String vendorName) {
		QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
		Where where = qb.where();
		where.and(
				where.eq("isLaunchable", Boolean.TRUE),
				where.eq("uninstalled", Boolean.FALSE),
				where.or(
						where.like("activityName", "%"+vendorName+"%"),
						where.like("packageName", "%"+vendorName+"%")
				)
		);
		Log.v(LogTags.TAG,  String.format("DatabaseHelper.getInstalledAppsByVendor: %s", qb.prepareStatementString()));
		return qb.query();
	}

	// The clauses sit on a stack: and(2) joins marketCategory with isNull, or(2) joins that with
	// personalCategory, and the last and(2) joins the group with the uninstalled test. The result
	// is installed AND (personal = name OR (market = name AND personal IS NULL)), at most six
	// apps.
	@SneakyThrows
	public static List<InstalledAppInfo> getInstalledAppsByCategory(Context context, PersonalCategories cat) {
		QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
		Where<InstalledAppInfo, Integer> where = qb.where();
		where.eq("uninstalled", false);
		where.eq("personalCategory", cat.getCategoryName());
		where.eq("marketCategory", cat.getCategoryName());
		where.isNull("personalCategory");
		where.and(2);
		where.or(2);
		where.and(2);
		qb.limit(6L);

		return qb.query();
	}

	// Takes the larger of the highest link sortIdx and the highest shortcut sortIdx for the folder
	// id, nulls counting as 0, so a folder with no entries gives 0.
	public static int getMaxFolderItemsSortIdx(Context context, Integer folderId) {
		RuntimeExceptionDao<FolderItems, Integer> dao = getHelper(context).getDaoFolderItems();
		StringBuilder queryString = new StringBuilder();
		queryString.append(
			"select max(IFNULL(sidx,0)) from (\nselect max(a.sortIdx) as sidx from installedapps_tags a\nleft join personal_tags t on t.id=a.tagId\nand t.id = ?\nunion\nselect max(b.sortIdx) as sidx from shortcut_intents b\nwhere parentFolderId=?)");

		// The same id is bound twice, once for each half of the union.
		String[] selArgs = new String[] { String.valueOf(folderId), String.valueOf(folderId) };
		GenericRawResults<String[]> result = dao.queryRaw(queryString.toString(), selArgs);
		try {
			int sortIdx = Integer.parseInt(result.getFirstResult()[0]);
			Log.v("MLT_JUST_DB",  String.format("DatabaseHelper.getMaxFolderItemsSortIdx: %d = %d", folderId, sortIdx));
			return sortIdx;
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in getMaxFolderItemsSortIdx", e);
			return 0;
		}
	}

	// Highest sortIdx among the tag's links; the FolderItems DAO only serves to send the raw
	// query.
	public static int getMaxInstalledAppTagSortIdx(Context context, Integer tagId) {
		RuntimeExceptionDao<FolderItems, Integer> dao = getHelper(context).getDaoFolderItems();
		StringBuilder queryString = new StringBuilder();
		queryString.append(
				"select max(a.sortIdx) from installedapps_tags a\nwhere a.tagID = ?\n"
				);

		String[] selArgs = new String[] { tagId.toString() };
		GenericRawResults<String[]> result = dao.queryRaw(queryString.toString(), selArgs);
		try {
			int sortIdx = Integer.parseInt(result.getFirstResult()[0]);
			Log.d("MLT_JUST_DB",  String.format("DatabaseHelper.getMaxInstalledAppTagSortIdx: %d, %d", tagId, sortIdx));
			return sortIdx;
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in getMaxInstalledAppTagSortIdx", e);
			return 0;
		}
	}

	// Highest sortIdx among shortcuts with this parent folder name.
	public static int getMaxShortcutIntentSortIdx(Context context, String parentFolder) {
		RuntimeExceptionDao<FolderItems, Integer> dao = getHelper(context).getDaoFolderItems();
		StringBuilder queryString = new StringBuilder("select max(a.sortIdx) from shortcut_intents a\nwhere a.parentFolder = ?\n");

		String[] selArgs = new String[] { parentFolder };
		GenericRawResults<String[]> result = dao.queryRaw(queryString.toString(), selArgs);
		try {
			Integer sortIdx = Integer.parseInt(result.getFirstResult()[0]);
			Log.d("MLT_JUST_DB",  String.format("DatabaseHelper.getMaxShortcutIntentSortIdx: %s, %d", parentFolder, sortIdx));
			return sortIdx;
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in getMaxShortcutIntentSortIdx", e);
			return 0;
		}
	}

	public static InstalledAppInfo getInstalledAppInfoRT(Context context, String packageName, String activityName) {
		return DatabaseHelper.getInstalledAppInfo(context, packageName, activityName);
	}

	// The most recently used launchable, visible apps, excluded ones last, at most maxApps; null
	// on an SQL error.
	public static List<InstalledAppInfo> getInstalledAppInfoLastLaunched(Context context, int maxApps) {
		QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
		List<InstalledAppInfo> results = null;
		qb.limit(Long.valueOf(maxApps));
		try {
			qb.orderBy("excludeFromStatsSort", true).orderBy("lastUsed", false);
			results = qb.where().eq("isLaunchable", Boolean.valueOf(true))
					.and().eq("hidden", Boolean.valueOf(false)).query();
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in getInstalledAppInfoLaunchable", e);
		}
		return results;
	}

	// The first launchable row of the package, or null.
	public static InstalledAppInfo getInstalledAppInfoLaunchable(Context context, String packageName) {
		QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
		InstalledAppInfo result = null;
		try {
			Where<InstalledAppInfo, Integer> where = qb.where();
			result = where.eq("packageName", packageName)
					.and().eq("isLaunchable", Boolean.valueOf(true)).queryForFirst();
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in getInstalledAppInfoLaunchable", e);
		}
		return result;
	}

	// Turns a sort order into ORDER BY terms using 1-based column positions of the getFolderItems
	// selects: 8 sortIdx, 10 updateDate, 11 installDate, 12 lastUsed, 13 launchCnt, 14
	// totalFgTime, 15 sort name, 16 lastEventTime, 17 excludeFromStatsSort, 18 total size. The
	// usage orders sort 17 ascending first so excluded apps fall to the end; null and unlisted
	// orders fall back to 8.
	static String getSortbyCol(SearchFilters.SortOrder sortBy) {
		if (sortBy == null) return "8";
		switch (sortBy) {
			case UPDATED:
				return "10 DESC";
			case NAME:
				// Column 15 is the name copy kept for sorting; folder rows in the usage folders
				// put an empty string there.
				return "15 COLLATE LOCALIZED ASC";
			case FIRSTINSTALLED:
				return "11 ASC";
			case INSTALLED:
				return "11 DESC";
			case LASTUSED:
				return "17 ASC, 12 DESC";
			case MOSTUSED:
				if (PrefsManager.launchCntAsUsage) {
					return "17 ASC, 13 DESC";
				} else {
					return "17 ASC, 14 DESC";
				}
			case LESSUSED:
				if (PrefsManager.launchCntAsUsage) {
					return "17 ASC, 13 ASC";
				} else {
					return "17 ASC, 14 ASC";
				}
			case LASTEVENT:
				return "17 ASC, 16 DESC";
			case SIZE:
				return "18 DESC";
			default:
				return "8";
		}
	}

	// The int is passed on as the app id whose tags are wanted, with disabled links left out.
	public static List<PersonalTags> getPersonalTags(Context context, int type) {
		return getPersonalTags(context, type, false);
	}

	// packageName is passed on as the custom entry placed first in the list.
	public static ArrayList<String> getPersonalCategories(Context context, String packageName,
	    AppType appType) {
    String sql = null;

    switch (appType) {
	    case APP:
	    	sql = "SELECT categoryName FROM personalCategories where isGame=0";
	    	break;
	    case GAME:
	    	sql = "SELECT categoryName FROM personalCategories where isGame=1";
	    	break;
	    case UNKNOWN:
	    	sql = "SELECT categoryName FROM personalCategories";
	    	break;
    }
    return getCategoriesInternal(context, sql, packageName);
  }

  // Personal categories in actual use by apps; packageName again becomes the first entry.
  public static ArrayList<String> getUsedPersonalCategories(Context context, String packageName) {
    String sql = "SELECT DISTINCT personalCategory FROM installedappinfo where personalCategory is not null";
    return getCategoriesInternal(context, sql, packageName);
  }
  
  // With fromGooglePlay false, only raw market categories of non-games are listed; with true,
  // market categories with no override are merged with personal categories in use.
  public static ArrayList<String> getUsedAppsCategories(Context context, String packageName, boolean fromGooglePlay) {
    
    String sql;
    if (fromGooglePlay) {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where isGame = 0 and marketCategory is not null and personalCategory is null UNION SELECT DISTINCT personalCategory FROM installedappinfo where isGame = 0 and personalCategory is not null";
    } else {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where isGame = 0 and marketCategory is not null";
    }
    return getCategoriesInternal(context, sql, packageName);

  }
  
  // Same as getUsedAppsCategories, limited to games.
  public static ArrayList<String> getUsedGamesCategories(Context context, String packageName, boolean fromGooglePlay) {
    
    String sql;
    if (fromGooglePlay) {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where isGame = 1 and marketCategory is not null and personalCategory is null UNION SELECT DISTINCT personalCategory FROM installedappinfo where isGame = 1 and personalCategory is not null";
    } else {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where isGame = 1 and marketCategory is not null";
    }
    return getCategoriesInternal(context, sql, packageName);

  }
  
  // Any appType other than GAME selects non-games.
  public static ArrayList<String> getUsedCategories(Context context, String packageName,
	    boolean fromGooglePlay, AppType appType) {
    
    String sql;
    if (fromGooglePlay) {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where marketCategory is not null and personalCategory is null " +
          ((appType == AppType.GAME) ? " and isGame=1 " : " and isGame=0 ")+
          "UNION SELECT DISTINCT personalCategory FROM installedappinfo where personalCategory is not null " +
          ((appType == AppType.GAME) ? " and isGame=1 " : " and isGame=0 ");
    } else {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where marketCategory is not null " + 
          ((appType == AppType.GAME) ? " and isGame=1 " : " and isGame=0 ");
    }
    return getCategoriesInternal(context, sql, packageName);
  }
  
  
  // First link for the app and tag pair, or null on error.
  public static InstalledAppsTags getInstalledAppTag(Context context, Integer appId, Integer tagId) {
    QueryBuilder<InstalledAppsTags, Integer> queryBuilder = DatabaseHelper.getHelper(context).getDaoInstalledAppsTags().queryBuilder();
    try {
      Where<InstalledAppsTags, Integer> where = queryBuilder.where();
      where.eq("appId", appId).and().eq("tagId", tagId);
      return where.queryForFirst();
    } catch (SQLException e) {
      Log.e("MLT_JUST_DB",  "Error in getInstalledAppTag", e);
    }
    return null;
  }

	// Changes only folderId and saves the same row, unlike copyFolderItem, which inserts a copy; a
	// move into the item's current folder is skipped.
	public static void moveFolderItem(Context context, FolderItems item, int folderId) {
		if (item != null && !item.isThisFolder(folderId)) {
			item.setFolderId(folderId);
			updateFolderItems(context, item);
		} else {
			Log.d(LogTags.TAG, String.format("DatabaseHelper.moveFolderItem: SKIPPED SELF MOVE"));
		}
	}

	// [packageName, activityName] pairs of installed, launchable apps, or an empty list on error.
	public static List<String[]> getInstalledPackageNames(Context ctx) {

		RuntimeExceptionDao<InstalledAppInfo, Integer> daoInstalledAppInfoRuntime =
						getHelper(ctx).getDaoInstalledAppInfoRuntime();
		StringBuilder queryString = new StringBuilder();
		queryString.append(
				"select packageName, activityName from installedAppInfo where uninstalled=0 and isLaunchable=1");

		try {
			GenericRawResults<String[]> rawResults = daoInstalledAppInfoRuntime.queryRaw(queryString.toString());
			List<String[]> results = rawResults.getResults();
			return results;
		} catch (Exception e) {
			Log.e("MLT_JUST_DB",  "Error in getInstalledPackageNames", e);
		}
		return new ArrayList<String[]>();
	}

	// Same query as getInstalledPackageNames, each pair turned into a "package/class" string by
	// ComponentName.flattenToString.
	public static Set<String> getInstalledComponents(Context ctx) {

		RuntimeExceptionDao<InstalledAppInfo, Integer> daoInstalledAppInfoRuntime =
				getHelper(ctx).getDaoInstalledAppInfoRuntime();
		StringBuilder queryString = new StringBuilder();
		queryString.append(
				"select packageName, activityName from installedAppInfo where uninstalled=0 and isLaunchable=1");

		Set<String> cmpList = new HashSet<String>();

		try {
			GenericRawResults<String[]> rawResults = daoInstalledAppInfoRuntime.queryRaw(queryString.toString());
			List<String[]> results = rawResults.getResults();
			for (String[] curr : results) {
				cmpList.add(new ComponentName(curr[0], curr[1]).flattenToString());
			}
		} catch (Exception e) {
			Log.e("MLT_JUST_DB",  "Error in getInstalledPackageNames", e);
		}
		return cmpList;
	}

    // Compiles the query on a read-only connection and wraps the raw cursor in ORMCursorsWrapper
    // with "id" as the id column. A null gender lists every category; SQL errors become
    // RuntimeException. The cursor is returned open, so the caller must close it.
    public static Cursor preparePersonalCategoriesCursor(Context context, AppType gender) {
        DatabaseHelper helper = getHelper(context);
        QueryBuilder<PersonalCategories, Integer> builder = helper.getDaoPersonalCategories().queryBuilder();
        try {
            if (gender != null) {
                builder.where().eq("isGame", (gender == AppType.GAME));
            }
            builder.orderBy("categoryName", true);
            PreparedQuery<PersonalCategories> query = builder.prepare();
            AndroidCompiledStatement isAssistant = (AndroidCompiledStatement) query
                    .compile(helper.getConnectionSource().getReadOnlyConnection(null), StatementBuilder.StatementType.SELECT);
            Cursor cursor = isAssistant.getCursor();
            return new ORMCursorsWrapper("id", cursor);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Clears personalCategory for each id in one batch; each row is loaded before the change, so
    // every id must exist.
    public static void removeCategoryFromApps(Context context, final List<Integer> appIds) {
        DatabaseHelper helper = getHelper(context);
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = helper.getDaoInstalledAppInfoRuntime();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer appId : appIds) {
                    InstalledAppInfo appInfo = getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(appId);
                    appInfo.setPersonalCategory(null);
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
                    Log.d("MLT_JUST_DB", "Removed category from " + appInfo.getAppName());
                }
                return null;
            }
        });
    }

    // Folder and shortcut items are simply deleted. For app items the effect depends on what kind
    // of folder holds them, chosen by the enum position below.
    public static void removeFromFolder(Context context, Folders group, FolderItems folderItem) {
        if (folderItem.getTypeAsEnum().isFolder() || folderItem.getTypeAsEnum() == FolderItems.ITEM_TYPE.SHORTCUT) {
            deleteFolderItem(context, folderItem);
        } else {
            // appInfo is null when the app row is gone; tag and favourites folders then leave the
            // item as it is.
            InstalledAppInfo appInfo = getInstalledAppInfo(context, folderItem.getOrigId());

            // folder types are told apart by their position in the folder type enum
            switch (group.getTypeAsEnum().ordinal()) {
                case 0: // tag folder: the tag is removed from the app, the item stays
                    if (appInfo != null) {
                        PersonalTags tag = getPersonalTag(context, group.getAuxKey());
                        // The tag's per-app automatic flag goes through as the disable argument,
                        // so such a link is disabled and any other link is removed.
                        deletePersonalTagFromApp(context, tag, appInfo, tag.isAutomaticForCurrentApp());
                    }
                    break;
                case 3: // favourites folder: only the favourite flag is cleared
                    if (appInfo != null) {
                        appInfo.setFavorite(false);
                        updateInstalledAppInfoLightSync(context, appInfo);
                    }
                    break;
                case 4:
                case 5:
                case 6: // usage based folders: the app is left out of stats sorting
                    if (appInfo != null) {
                        appInfo.setExcludeFromStatsSort(true);
                        updateInstalledAppInfoLightSync(context, appInfo);
                    }
                    deleteFolderItem(context, folderItem);
                    break;
                default:
                    deleteFolderItem(context, folderItem);
            }
        }
    }

    // includeHidden is passed on as the inlineMode argument of
    // getPreparedQueryManualCategoriesAppsList. The query is compiled and wrapped like
    // preparePersonalCategoriesCursor, and the time taken is logged.
    public static Cursor prepareManualCategoriesAppsListCursor(Context context, boolean includeHidden, String... queryParams) throws SQLException {
        Log.d("MLT_JUST_DB", "prepareManualCategoriesAppsListCursor");
        long t1 = System.currentTimeMillis();
        PreparedQuery<InstalledAppInfo> query = getPreparedQueryManualCategoriesAppsList(context, includeHidden, queryParams);
        AndroidCompiledStatement isAssistant = (AndroidCompiledStatement) query
                .compile(getHelper(context).getConnectionSource().getReadOnlyConnection(null), StatementBuilder.StatementType.SELECT);
        Cursor cursor = isAssistant.getCursor();
        ORMCursorsWrapper wrapper = new ORMCursorsWrapper("id", cursor);
        Log.d("MLT_JUST_DB", "prepareManualCategoriesAppsListCursor ms." + (System.currentTimeMillis()-t1) );
        return wrapper;
    }

    public static void renameCategory(Context context, String newCategoryName, PersonalCategories oldcat) {
        renameCategory(context, newCategoryName, oldcat, null);
    }

    // Called by onUpgrade for versions 63 to 70: enabled manual links whose tag is automatic are
    // marked automatic, then tags holding icon bytes but no icon path get their icon written out.
    private void repairAppTags(Context context) {
        List<InstalledAppsTags> all = getAllInstalledAppsTags(context);
        for (InstalledAppsTags tag : all) {
            if (!tag.isAutomatic() && !tag.isDisabled()) {
                PersonalTags oldtag = getPersonalTag(context, tag.getTag().getId());
                if (oldtag.isAutomatic()) {
                    tag.setAutomatic(true);
                    getDaoInstalledAppsTags().update(tag);
                }
            }
        }

        List<PersonalTags> oldTags = getAllTags(context, true);
        for (PersonalTags tag : oldTags) {
            if (StringUtils2.isNullOrEmpty(tag.getTagIconPath()) && tag.getTagIcon() != null) {
                tag.extractAndSaveIcon(context, true);
                updateTag(context, tag);
            }
        }
    }

    // Re-cleans the file-name part of every tag icon path longer than the icon cache prefix: the
    // first prefix-length characters are replaced by the cache directory plus "/", and the rest
    // goes through sanitizeFileName. Shorter paths are left alone.
    public static void repairTagIconsNames(Context context) {
        List<PersonalTags> tags = getHelper(context).getDaoPersonalTags().queryForAll();
        String iconsPath = AppDbUtils.getIconCacheDir(context) + "/";
        for (PersonalTags tag : tags) {
            if (StringUtils2.isNotEmpty(tag.getTagIconPath()) && tag.getTagIconPath().length() > iconsPath.length()) {
                tag.setTagIconPath(iconsPath + AppFileUtils.sanitizeFileName(tag.getTagIconPath().substring(iconsPath.length())));
                updateTag(context, tag);
            }
        }
    }

    // Unlike deleteAllTranscods, this always clears personalCategory, but only on apps that have a
    // market category.
    public static void resetAllTranscod(final Context context) {
        RuntimeExceptionDao<CategoriesTranscod, Integer> categoriesTranscodDao = getHelper(context).getDaoCategoriesTranscod();
        categoriesTranscodDao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                getHelper(context).getDaoCategoriesTranscod().executeRawNoArgs("delete from categories_transcod");
                getHelper(context).getDaoCategoriesTranscod().executeRawNoArgs("update installedappinfo set personalCategory=null where marketCategory is not null");
                return null;
            }
        });
    }

    // Empties the app, category, tag, folder and shortcut tables one statement at a time with no
    // transaction, then asks Folders for the favourites and untagged folders. dbversion is not
    // touched, so the schema record survives; an error is logged and the tables not yet reached
    // keep their rows.
    public static void resetDB(Context context) {
        try {
            getHelper(context).getDaoDbVersion().executeRaw("delete from categories_icons");
            getHelper(context).getDaoDbVersion().executeRaw("delete from categories_transcod");
            getHelper(context).getDaoDbVersion().executeRaw("delete from personalcategories");
            getHelper(context).getDaoDbVersion().executeRaw("delete from installedapps_tags");
            getHelper(context).getDaoDbVersion().executeRaw("delete from personal_tags");
            getHelper(context).getDaoDbVersion().executeRaw("delete from folder_items");
            getHelper(context).getDaoDbVersion().executeRaw("delete from folders");
            getHelper(context).getDaoDbVersion().executeRaw("delete from shortcut_intents");
            getHelper(context).getDaoDbVersion().executeRaw("delete from master_shortcut_intents");

            getHelper(context).getDaoDbVersion().executeRaw("delete from installedappinfo");

            Folders.getFavorites(context, true);
            Folders.getUntagged(context, true);
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in resetDB", e);
        }
    }

    // Zeroes every usage counter, including the launchCntSysPrev baseline.
    public static void resetInstalledAppInfoStats(Context context) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = 0, lastUsed = 0, totalFgTime = 0, launchCntSysPrev=0");
    }

    // Calls setAppName with the current name for every app and saves each row without mappings, so
    // anything the setter derives from the name is written again.
    public static void resetNormalizedNames(Context context) throws SQLException {
        List<InstalledAppInfo> list = getAllInstalledAppsInfo(context, false);
        for (InstalledAppInfo app : list) {
            app.setAppName(app.getAppName());
            updateInstalledAppInfo(context, app, false);
        }
    }

    // Zeroes the system usage figures while keeping launchCnt and lastUsed.
    public static void resetSysStats(Context context) throws SQLException {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRawNoArgs("update installedappinfo set totalFgTime = 0, launchCntSysPrev = 0");
    }

    // Same body as resetNormalizedNames.
    public static void resetT9Names(Context context) throws SQLException {
        List<InstalledAppInfo> list = getAllInstalledAppsInfo(context, false);
        for (InstalledAppInfo app : list) {
            app.setAppName(app.getAppName());
            updateInstalledAppInfo(context, app, false);
        }
    }

    // Deletes the mapping for one market category if there is one, and clears personalCategory on
    // that category's apps even when no mapping existed.
    public static void resetTranscod(final Context context, final String marketCategory) throws SQLException {
        final CategoriesTranscod transcod = findTranscod(context, marketCategory);
        RuntimeExceptionDao<CategoriesTranscod, Integer> dao = getHelper(context).getDaoCategoriesTranscod();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                if (transcod != null) {
                    getHelper(context).getDaoCategoriesTranscod().delete(transcod);
                }
                getHelper(context).getDaoCategoriesTranscod().executeRaw(
                        "update installedappinfo set personalCategory=null where marketCategory = ?", marketCategory);
                return null;
            }
        });
    }

    // Flags every row of the package, one per activity, with the current time as uninstallDate;
    // the time is joined into the SQL text while the package name is bound.
    public static void setAppInfoUninstalled(Context context, String packageName) {
        try {
            String sql = "update installedappinfo set uninstalled=1, uninstallDate=" + new Date().getTime()
                    + " where packageName=?";
            getHelper(context).getDaoInstalledAppsTags().executeRaw(sql, packageName);
        } catch (Exception e) {
            Log.e("MLT_JUST_DB", "Error in setAppInfoUninstalled", e);
        }
    }

    // Inserts or updates the icon for a category name and game flag; errors only print a stack
    // trace.
    public static void setCategoryIcon(Context context, PersonalCategories cat, byte[] bitmap2byte) {
        QueryBuilder<CategoriesIcons, Integer> builder;
        try {
            builder = getHelper(context).getDaoCategoriesIcons().queryBuilder();
            builder.where().eq("categoryName", cat.getCategoryName()).and().eq("isGame", cat.isGame);
            List<CategoriesIcons> list = builder.query();
            CategoriesIcons catIcon;
            if (list != null && list.size() > 0) {
                catIcon = list.get(0);
            } else {
                catIcon = new CategoriesIcons();
                catIcon.setCategoryName(cat.getCategoryName());
                catIcon.setGame(cat.isGame);
            }
            catIcon.setCategoryIcon(bitmap2byte);
            getHelper(context).getDaoCategoriesIcons().createOrUpdate(catIcon);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Flips each app's favourite flag on its own, so a mixed selection ends up mixed the other way
    // rather than all set or all cleared.
    public static void toggleBatchActionFavourite(final Context context, final List<Integer> checkedIds) {
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = getHelper(context).getDaoInstalledAppInfoRuntime();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer id : checkedIds) {
                    InstalledAppInfo appInfo = getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(id);
                    appInfo.setFavorite(!appInfo.isFavorite());
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
                }
                return null;
            }
        });
    }

    // Flips each app's hidden flag on its own, in the same way as toggleBatchActionFavourite.
    public static void toggleBatchActionHide(final Context context, final List<Integer> checkedIds) {
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = getHelper(context).getDaoInstalledAppInfoRuntime();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer id : checkedIds) {
                    InstalledAppInfo appInfo = getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(id);
                    appInfo.setHidden(!appInfo.isHidden());
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
                }
                return null;
            }
        });
    }

    // Writes resultObj's current separator flag as it is; no flip happens here, so the caller sets
    // the new value first.
    public static boolean toggleFolderItemsSeparator(Context context, FolderItems resultObj) {
        boolean ret;
        try {
            UpdateBuilder<FolderItems, Integer> folderUpdate = getHelper(context).getDaoFolderItems().updateBuilder();
            folderUpdate.where().idEq(resultObj.getId());
            folderUpdate.updateColumnValue("separator", resultObj.isSeparator());
            folderUpdate.update();
            ret = true;
        } catch (Exception e) {
            Log.e("MLT_JUST_DB", "Error in toggleFolderItemsSeparator", e);
            ret = false;
        }
        return ret;
    }

    // Stores AppSettings.columnCount, which onCreate, onOpen and onUpgrade fill with the package
    // versionCode, in both version columns of dbversion row 1; currentVersion is not read.
    public static void updateAppVersion(Context context, int currentVersion) {
        try {
            DatabaseHelper helper = getHelper(context);
            Dao<DbVersion, Integer> dao = helper.getDaoDbVersion();
            // Row 1 is the one onCreate inserts.
            DbVersion dbVersion = dao.queryForId(1);
            dbVersion.setAppversion(AppSettings.columnCount);
            dbVersion.setOldappversion(AppSettings.columnCount);
            dao.update(dbVersion);
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Unable to update version", e);
        }
    }

    // Marks each uninstalled app that has an APK backup; apps without a backup keep their flag as
    // it is.
    public static void updateAppsWithBackup (Context context) {
        try {
            List<InstalledAppInfo> notInstalledApps = getAllUninstalledAppsInfo(context, Long.MAX_VALUE);

            for (InstalledAppInfo app: notInstalledApps) {
                if (ApkBackupUtils.hasBackup(context, app)) {
                    app.sethasBackup(true);
                    updateInstalledAppInfoLightSync(context, app);
                }
            }
        }
        catch (Exception e) {
            Log.e(LogTags.DEFAULT_TAG, "Error in updateAppsWithBackup", e);
        }
    }

    // Every app with a positive price or a stored currency has its price converted from the
    // currency of its stored symbol, except when that symbol is the euro sign, and in every case
    // gets AppSettings.currencyCode as its currency. All rows change in one batch.
    public static void updateCurrencies(final Context context) {
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = getHelper(context).getDaoInstalledAppInfoRuntime();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws SQLException {
                QueryBuilder<InstalledAppInfo, Integer> builder = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
                Where<InstalledAppInfo, Integer> whereClauses = builder.where();
                // gt and isNotNull are joined by or(), giving price > 0 OR currency IS NOT NULL.
                whereClauses.gt("price", 0);
                whereClauses.or().isNotNull("currency");
                List<InstalledAppInfo> update = builder.query();
                for (InstalledAppInfo appInfo : update) {
                    if (!"€".equals(appInfo.getCurrency())) {
                        appInfo.setPrice(AppSettings.getInstance().convertCurrency(AppSettings.getInstance().getCurrencyCodeBySymbol(appInfo.getCurrency()), appInfo.getPrice()));
                    }
                    appInfo.setCurrency(AppSettings.currencyCode);
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
                    Log.d("MLT_JUST_DB", "Update currency and price " + appInfo.getPackageName());
                }
                return null;
            }
        });
    }

    public static void updateFolder(Context context, Folders folder) {
        getHelper(context).getDaoFolders().update(folder);
    }

    // Returns 1 when createOrUpdate updated an existing row and 0 when it inserted one;
    // moveFolderItem and updateOldFolderItemsType ignore the value.
    public static int updateFolderItems(Context context, FolderItems folderItem) {
        int errors = 0;
        RuntimeExceptionDao<FolderItems, Integer> dao = getHelper(context).getDaoFolderItems();
        Dao.CreateOrUpdateStatus status = dao.createOrUpdate(folderItem);
        if (!status.isCreated()) //vuol dire updated
            errors++;

        return errors;
    }

    // Before saving, an app with a personal category gets that category created if missing, and
    // its name replaced by the stored spelling found through LIKE. Otherwise, when applyTranscod
    // is set, a mapping for its market category fills personalCategory. A null appInfo does
    // nothing, and everything runs in one batch.
    public static void updateInstalledAppInfo(final Context context, final InstalledAppInfo appInfo, final boolean applyTranscod) {
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = getHelper(context).getDaoInstalledAppInfoRuntime();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws SQLException {
                if (appInfo != null && appInfo.getPersonalCategory() != null) {
                    PersonalCategories cat = createPersonalCategory(context, appInfo.getPersonalCategory(), appInfo.isGame() ? AppType.GAME : AppType.APP);
                    appInfo.setPersonalCategory(cat.getCategoryName());
                } else if (applyTranscod && appInfo != null && appInfo.getMarketCategory() != null) {
                    CategoriesTranscod transcod = findTranscod(context, appInfo.getMarketCategory());
                    if (transcod != null) {
                        appInfo.setPersonalCategory(transcod.getPersonalCategoryName());
                    }
                }
                if (appInfo != null) {
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
                }
                return null;
            }
        });
    }

    // Only moves lastUsed forward: the row changes only when its stored value is older than the
    // new one.
    public static void updateInstalledAppInfoLastUsedDate(Context context, long lastUsed, String packageName) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set lastUsed = ? where packageName = ? and lastUsed < ?", "" + lastUsed, "" + packageName, "" + lastUsed);
    }

    // A plain update wrapped in a batch; updateInstalledAppInfoLightSync does the same without the
    // batch.
    public static void updateInstalledAppInfoLight(final Context context, final InstalledAppInfo appInfo) {
        getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
                return null;
            }
        });
    }

    public static void updateInstalledAppInfoLightSync(Context context, InstalledAppInfo appInfo) {
        getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
    }

    // Writes four totals: code, cache and data each as internal plus external, and media as OBB
    // plus external media; e.g. codeSize 10 MB with externalCodeSize 2 MB stores 12 MB. The stats
    // are copied onto appInfo only after the update succeeds.
    public static boolean updateInstalledAppInfoSize(Context context, InstalledAppInfo appInfo, PackageStats pStats) {
        boolean ret;
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = getHelper(context).getDaoInstalledAppInfoRuntime();
        UpdateBuilder<InstalledAppInfo, Integer> updateBuilder = dao.updateBuilder();
        try {
            Where<InstalledAppInfo, Integer> whereClause = updateBuilder.where();
            whereClause.idEq(appInfo.getId());
            updateBuilder.updateColumnValue("totalCodeSize", pStats.codeSize + pStats.externalCodeSize);
            updateBuilder.updateColumnValue("totalCacheSize", pStats.cacheSize + pStats.externalCacheSize);
            updateBuilder.updateColumnValue("totalDataSize", pStats.dataSize + pStats.externalDataSize);
            updateBuilder.updateColumnValue("totalMediaSize", pStats.externalObbSize + pStats.externalMediaSize);
            updateBuilder.update();
            ret = true;

            appInfo.setPackageStatsInfo(pStats);
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in updateInstalledAppInfoSize", e);
            ret = false;
        }
        return ret;
    }

    // Merges system usage figures without ever lowering them: launchCnt and lastUsed keep the
    // larger of stored and new, and totalFgTime the larger of stored and launchCntSysPrev plus the
    // new duration. E.g. stored launchCnt 5 with appEvents 3 stays 5; launchCntSysPrev 100,
    // duration 20 and stored time 90 give 120.
    public static void updateInstalledAppInfoStats(Context context, long appEvents, long tsUsed, long totalFgDuration,
                                                   String packageName) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = max(launchCnt, cast(? as integer)), lastUsed = max(lastUsed, cast(? as integer)), totalFgTime = max(totalFgTime, launchCntSysPrev + ?) where packageName = ?",
                String.valueOf(appEvents), String.valueOf(tsUsed), String.valueOf(totalFgDuration), packageName);
    }

    // Adds a finished foreground session to totalFgTime, treating null as 0.
    public static void updateInstalledAppInfoStatsAccessibilityEnded(Context context, String packageName, long totalFgDuration) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set totalFgTime = ifnull(totalFgTime, 0) + ? where packageName = ?",
                String.valueOf(totalFgDuration), packageName);
    }

    // Counts one launch and stamps both lastUsed and lastEventTime with tsUsed.
    public static void updateInstalledAppInfoStatsAccessibilityStarted(Context context, long tsUsed, String packageName) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = ifnull(launchCnt ,0) + 1, lastUsed = ?, lastEventTime = ? where packageName = ?",
                String.valueOf(tsUsed), String.valueOf(tsUsed), packageName);
    }

    // Adds the event's count and foreground time, while lastUsed is overwritten rather than kept
    // at the larger value.
    public static void updateInstalledAppInfoStatsFull(Context context, AppEvent event) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = ifnull(launchCnt ,0) + ?, lastUsed = ?, totalFgTime = ifnull(totalFgTime, 0) + ? where packageName = ?",
                String.valueOf(event.cntTimes), String.valueOf(event.launchTimestamp), String.valueOf(event.fgTime), event.packageName);
    }

    // Stores a baseline in launchCntSysPrev and zeroes totalFgTime; updateInstalledAppInfoStats
    // later adds new durations on top of that baseline.
    public static void updateInstalledAppInfoStatsHistory(Context context, long appEvents, String packageName) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCntSysPrev = ?, totalFgTime = 0 where packageName = ?",
                String.valueOf(appEvents), packageName);
    }

    // Overwrites launchCnt with the given count.
    public static void updateInstalledAppInfoUsageCnt(Context context, long appEvents, String packageName) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = ? where packageName = ?", "" + appEvents, "" + packageName);
    }

    // Takes one off the shared usage count and only closes the underlying helper and drops five
    // cached DAOs when it reaches zero. The static helper field keeps this instance, so a later
    // getHelper returns the same object.
    @Override
    public void close() {
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            daoInstalledAppInfoRuntime = null;
            daoInstalledAppInfo = null;
            daoPersonalCategories = null;
            daoCategoriesTranscod = null;
            daoDbVersion = null;
        }
    }

    // Each DAO getter builds its DAO on the first call and caches it in the instance;
    // getRuntimeExceptionDao wraps SQLException in a runtime exception.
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

    // Checked DAO: callers must handle SQLException themselves.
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

    // Checked variant of the installed-app DAO, used by getCategoriesInternal.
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

    // Opening a writable database first runs onCreate or onUpgrade if needed; then the stored
    // APP_VERSION preference is returned, 0 when never stored.
    public int initDbAndVersioning() {
        getWritableDatabase();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getInt("APP_VERSION", 0);
    }

    // Creates every entity table, a copy table holding the apps' category and price columns, and
    // the indexes, then records schema 92 and the package versionCode in dbversion row 1 with
    // oldappversion -1. Any failure is rethrown as RuntimeException, so creation does not finish.
    // columnCount and iconSize in AppSettings are used here to hold the new and old app version.
    @Override
    public void onCreate(SQLiteDatabase arg0, ConnectionSource connectionSource) {
        try {
            Log.i("MLT_JUST_DB", "DbHelper onCreate");

            AppSettings.columnCount = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            AppSettings.iconSize = preferences.getInt("APP_VERSION", 0);

            Log.d("MLT_JUST_DB", "-->OLD VERSION = "+AppSettings.iconSize+" new version = "+AppSettings.columnCount);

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
            // Package-name indexes back lookups by packageName in the copy and preloaded tables.
            getDaoDbVersion().executeRawNoArgs("create index preloadedappinfo_pname_idx on preloadedappinfo(packageName)");

            getDaoDbVersion().executeRawNoArgs("create index installedapps_tags_tagid_idx on installedapps_tags(tagID)");
            getDaoDbVersion().executeRawNoArgs("create index installedapps_tags_appid_idx on installedapps_tags(appID)");
            getDaoDbVersion().executeRawNoArgs("create index categories_icons_catname_idx on categories_icons(categoryName)");
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_appName_idx on installedappinfo(appName)");
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_appNameT9_idx on installedappinfo(appNameT9)");
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_packageName_idx on installedappinfo(packageName)");
            getDaoDbVersion().executeRawNoArgs("create index installedappinfo_appNameNorm_idx on installedappinfo(appNameNormalized)");

            // Matches the "order by b.sortidx, b.id" used by the tag count queries.
            getDaoDbVersion().executeRawNoArgs("create index personal_tags_idx on personal_tags(sortIdx, id)");

            getDaoDbVersion().executeRawNoArgs("create index personalcategories_idx on personalcategories(sortIdx, id)");

            // folder_items_idx2 below covers lookups by folderId and sortIdx, which the folder
            // queries here use.
            getDaoDbVersion().executeRawNoArgs("create index folder_items_idx on folder_items(folderKey, sortIdx)");
            getDaoDbVersion().executeRawNoArgs("CREATE INDEX shortcut_intents_idx1 ON shortcut_intents (parentFolder, sortIdx ASC)");

            getDaoDbVersion().executeRawNoArgs("CREATE INDEX installedappinfo_idx_sort ON installedappinfo (sortIdx ASC)");
            // These composite indexes match the usage sorts, which order by excludeFromStatsSort
            // ascending and then by totalFgTime or lastUsed descending.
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

        // Reached only when creation succeeded, since the catch rethrows.
        AppSettings.hideIcons = true;

    }

    // Refreshes the same two AppSettings version fields on every open; a missing package only
    // prints a stack trace.
    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        Log.i("MLT_JUST_DB","DbHelper database opened");

        try {
            AppSettings.columnCount = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            AppSettings.iconSize = preferences.getInt("APP_VERSION", 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("MLT_JUST_DB","-->OLD VERSION = "+AppSettings.iconSize+" new version = "+AppSettings.columnCount);
    }

    // Runs the ALTER statements DbVersion.getAlters returns for oldVersion, then data migrations.
    // Each step is guarded by a test on oldVersion, so a database several versions behind runs
    // every step it missed, in ascending order. Any failure becomes RuntimeException and the
    // upgrade does not finish.
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connSrc, int oldVersion, int newVersion) {
        try {
            Log.i("MLT_JUST_DB","DbHelper onUpgrade oldVersion = "+oldVersion+" newVersion = "+newVersion);

            AppSettings.columnCount = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            AppSettings.iconSize = preferences.getInt("APP_VERSION", 0);

            Log.d("MLT_JUST_DB","-->OLD VERSION = "+AppSettings.iconSize+" new version = "+AppSettings.columnCount);

            List<String> alters = DbVersion.getAlters(oldVersion, connSrc);
            for (String s : alters) {
                getDaoDbVersion().executeRaw(s);
            }

            // E.g. upgrading from 60 runs the steps for up to 62, up to 73, up to 78, below 79 and
            // below 83, but not those for up to 47, 52 or 59, nor repairAppTags, which needs 63 to
            // 70.
            if ((oldVersion <= 47)) {
                Log.d("MLT_JUST_DB",String.format("DatabaseHelper.onUpgrade: %d", oldVersion));
                resetNormalizedNames(mContext);
            }

            if (oldVersion <= 52) {
                // The icon cache is emptied before every app icon is extracted again.
                AppDbUtils.clearIconCache(mContext);
                extractAppIcons(mContext);
            }

            if (oldVersion <= 59) {
                convertCategoriesToTags(mContext);
            }

            if (oldVersion <= 62) {
                extractCustomAppIcons(mContext);
                extractShortcutIcons(mContext);

                // Renames this app's own main activity entry and gives its sidebar activity entry
                // the main entry's market category and, when a tag of that name exists, an
                // automatic link to it.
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

            // Only databases from 63 to 70 inclusive run the tag repair.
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

            if (oldVersion < 83) {
                // Folder conversion runs before names are computed again; resetT9Names has also
                // run above for versions up to 73.
                convertOldFolders(mContext);
                resetT9Names(mContext);
            }
        } catch (Exception e) {
            Log.e(DatabaseHelper.class.getName(), "Can't update database", e);
            throw new RuntimeException(e);
        }

        // Reached only after a successful upgrade.
        AppSettings.ignoreSystemApps = true;
    }

    public static void updateInstalledAppInfosMarketCategory( final Context context, final List<InstalledAppInfo> lst ) {
        // retrieve the RuntimeExceptionDao (so we don't have to worry about catching SQLException)
        RuntimeExceptionDao<InstalledAppInfo, Integer> simpleDao = getHelper(context).getDaoInstalledAppInfoRuntime();
        // Saves every app in the list in one batch, as given, without any category handling.
        simpleDao.callBatchTasks(new Callable<Object>() {
            public Object call() {
                for (InstalledAppInfo ai : lst) {
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(ai);
                }
                return null;
            }
        });
    }

    // Single-app variant with no batch and no change notice; the id must exist.
    public static void applyCategory(Context context, int ids, PersonalCategories pc) {
        InstalledAppInfo ai = getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(ids);
        ai.setPersonalCategory(pc.getCategoryName());
        ai.setIsGame(pc.isGame());
        getHelper(context).getDaoInstalledAppInfoRuntime().update(ai);
    }

    public static int updateInstalledAppTag(Context context, InstalledAppsTags tag) {
        return getHelper(context).getDaoInstalledAppsTags().update(tag);
    }

    // Lets each app compute its last event again and saves it without mappings; used by onUpgrade
    // for versions below 79.
    public static void updateLastEventTime(Context context) throws SQLException {
        List<InstalledAppInfo> installedAppInfos = getAllInstalledAppsInfo(context, false);
        for (InstalledAppInfo ai : installedAppInfos) {
            ai.updateLastEvent();
            updateInstalledAppInfo(context, ai, false);
        }
    }

    public static int updateMasterShortcutIntent(Context context, MasterShortcutIntent msi) {
        return getHelper(context).getDaoMasterShortcutIntents().update(msi);
    }

    // Gives folder items that point at live folders the LIVE_FOLDER type. The origin folder is
    // used without a null test, so every folder item must point at an existing folder.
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

    // Matches by package and, when ai has an activity, by activity too; without an activity any
    // row of the package matches. An existing match lends its id so createOrUpdate updates that
    // row. Returns 1 when a new row was created and 0 when one was updated, passed out of the
    // Callable through a one-element array.
    public static int updateOrCreateInstalledAppInfo(Context context, final InstalledAppInfo ai) {
        int[] ret = {0};

        RuntimeExceptionDao<InstalledAppInfo, Integer> simpleDao = getHelper(context).getDaoInstalledAppInfoRuntime();
        simpleDao.callBatchTasks(new Callable<Object>() {
            public Object call() throws SQLException {
                QueryBuilder<InstalledAppInfo, Integer> ab = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
                Where<InstalledAppInfo, Integer> ww = ab.where();
                ww.eq("packageName", ai.getPackageName());
                if (AppUtils.isNotEmpty(ai.getActivityName())) {
                    ww.and().eq("activityName", ai.getActivityName());
                }
                InstalledAppInfo existingData = ab.queryForFirst();

                if (existingData != null) {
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

    // Renames in one batch: the apps, the mapping targets and finally the category row itself; p
    // is changed in memory to carry the new name.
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

    // Runs any SQL string given through the app info DAO.
    public static void updateRaw(final Context context, String sql) {
        getHelper(context).getDaoInstalledAppInfoRuntime().updateRaw(sql);
    }

    public static int updateShortcutIntent(Context context, ShortcutIntent msi) {
        return getHelper(context).getDaoShortcutIntents().update(msi);
    }

    public static void updateTag(Context context, PersonalTags pt) {
        getHelper(context).getDaoPersonalTags().update(pt);
    }

    // Appends AND clauses from the filter snapshot to a Where that must already hold a clause,
    // since each step starts with and(). Returns at once when ignorePreferenceFilters is set.
    private static void applyPreferencesFilters(SearchFilters.SearchFiltersInstance cache, Where<InstalledAppInfo, Integer> where, Context ctx) throws SQLException {
        if (cache.ignorePreferenceFilters)
            return;

        if ((cache.launchableOnlyPref || cache.launchableOnly) &&
                !cache.notLaunchableOnly && !cache.ignorePreferenceFilters) {
            where.and().eq("isLaunchable", true);
        }

        // Keeps only apps that have at least one disabled tag link.
        if (cache.disabledTagsOnly) {
            QueryBuilder<InstalledAppsTags, Integer> dontScrapeQb = getHelper(ctx).getDaoInstalledAppsTags().queryBuilder();
            dontScrapeQb.selectColumns("appID").where()
                    .eq("isDisabled", true);
            where.and().in("id", dontScrapeQb);
        }

        if (cache.favoritesOnly || cache.sidebarFavoritesOnly) {
            where.and().eq("isFavorite", true);
        }

        // Keeps only rows whose activityName starts with "{{", which is how work-profile (dual)
        // apps are stored in that column.
        if (cache.workProfileOnly)
            where.and().like("activityName", "{{%");

        // Hidden apps are dropped unless requested, except during a name or text search with
        // includeHiddenInSearch on. E.g. nameQuery "cam" with that preference on adds no hidden
        // clause; with it off, hidden apps are dropped.
        if (!cache.includeHidden && !cache.hiddenAppsOnly &&
                (AppUtils.isNullOrEmpty(cache.nameQuery) && AppUtils.isNullOrEmpty(cache.textQuery) || !PrefsManager.includeHiddenInSearch))
            where.and().eq("hidden", false);

        // When no uninstalled or backup filter is set, uninstalled apps are dropped, unless
        // backed-up apps are included and an APK manager is available; then the hasBackup test and
        // the uninstalled test are combined instead.
        if (!cache.backedUpOnly && !cache.includeUninstalled && !cache.uninstalledOnly) {
            if (cache.includeBackedUp && ApkManagerUtils.isApkManagerAvailable())
                where.and(where.eq("hasBackup", true),
                        where.or().eq("uninstalled", false));
            else
                where.and().eq("uninstalled", false);
        }

        // System apps are dropped unless includeSystemApps is set.
        if (!cache.includeSystemApps)
            where.and().eq("isSystem", false);
    }

    // Resolves both ids, then creates or enables a manual link.
    public static InstalledAppsTags createInstalledAppTag(Context ctx, int idApp, int idTag) {
        InstalledAppInfo appInfo = getInstalledAppInfo(ctx, idApp);
        PersonalTags personalTag = getPersonalTag(ctx, idTag);

        return createInstalledAppTag(ctx, appInfo, personalTag, false);
    }

    // Returns the master that already has the same URI if there is one; otherwise saves the given
    // one. Lookup errors are logged and the unsaved object is returned.
    public static MasterShortcutIntent createMasterShortcutIntentUniqueUri(Context ctx, MasterShortcutIntent masterShortcutIntent) {
        try {
            MasterShortcutIntent c = getMasterShortcutIntent(ctx, masterShortcutIntent.getShortcutIntentUri());
            if (c != null) {
                return c;
            } else {
                getHelper(ctx).getDaoMasterShortcutIntents().createOrUpdate(masterShortcutIntent);
            }
        } catch (java.sql.SQLException e) {
            Log.e("MLT_JUST_DB", "Error in createMasterShortcutIntentUniqueUri", e);
        }
        return masterShortcutIntent;
    }

    // Returns null for a null tag or one with neither id nor name. A stored tag is found by id,
    // else by originalName for automatic tags or tagName for manual ones, through LIKE with
    // apostrophes turned into U+2019. When none matches, a new tag is created.
    public static PersonalTags createPersonalTag(Context ctx, PersonalTags tag, boolean forced) throws SQLException {

        if (tag == null || (tag.getId() == null && tag.getTagName() == null))
            return null;

        QueryBuilder<PersonalTags, Integer> qb = getHelper(ctx).getDaoPersonalTags().queryBuilder();
        if (tag.getId() == null)
            if (tag.isAutomatic())
                qb.where().like("originalName", tag.getTagName().replaceAll("\'", "’"));
            else
                qb.where().like("tagName", tag.getTagName().replaceAll("\'", "’"));
        else
            qb.where().eq("id", tag.getId());

        PersonalTags returned = qb.queryForFirst();
        if (returned == null) {
            returned = new PersonalTags(tag.getTagName());

            // A color of 0 counts as no color given, and the default is kept.
            if (tag.getTagColor() != 0)
                returned.setTagColor(tag.getTagColor());
            returned.setTagIconPath(tag.getTagIconPath());
            // Icon bytes are written to a file and the blob cleared, so only the path is stored in
            // the row.
            if (tag.getTagIcon() != null) {
                returned.saveIconToFile(ctx, AppDbUtils.decodeBitmap(tag.getTagIcon()));
                returned.setTagIcon(null);
            }
            // Integer.MAX_VALUE places new tags after every positioned tag in sortIdx order.
            returned.setSortIdx(Integer.MAX_VALUE);
            returned.setAutomatic(tag.isAutomatic());

            getHelper(ctx).getDaoPersonalTags().create(returned);
        } else {
            // Non-forced automatic requests never change a stored manual tag; they return null
            // instead.
            if (!forced && tag.isAutomatic() && !returned.isAutomatic()) {
                Log.d("MLT_JUST_DB", String.format("DatabaseHelper.createPersonalTag: skipped %s-%s", returned.getTagName(), returned.getOriginalName()));
                return null;
            }

            // Forced requests overwrite the name, color, icon and automatic flag of the stored
            // tag.
            if (forced) {
                returned.setTagName(tag.getTagName());

                if (tag.getTagColor() != 0)
                    returned.setTagColor(tag.getTagColor());
                returned.setTagIconPath(tag.getTagIconPath());
                if (tag.getTagIcon() != null) {
                    returned.saveIconToFile(ctx, AppDbUtils.decodeBitmap(tag.getTagIcon()));
                    returned.setTagIcon(null);
                }
                returned.setAutomatic(tag.isAutomatic());
            }
            // The stored tag is saved again even when nothing on it changed.
            getHelper(ctx).getDaoPersonalTags().update(returned);
        }

        return returned;
    }

    // deleteIcon decides both whether the app's tag links are deleted and whether its icon file is
    // removed; with false only the app row is deleted.
    public static void deleteInstalledAppInfo(Context ctx, final InstalledAppInfo installedAppInfo, boolean deleteIcon) {
        try {
            if (installedAppInfo.appsTags != null) {
                if (deleteIcon) {
                    for (InstalledAppsTags rel : installedAppInfo.appsTags) {
                        getHelper(ctx).getDaoInstalledAppsTags().delete(rel);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MLT_JUST_DB", "Error in deleteInstalledAppInfo", e);
        }

        getHelper(ctx).getDaoInstalledAppInfoRuntime().delete(installedAppInfo);

        if (deleteIcon) {
            try {
                File fileToDelete = new File(installedAppInfo.getAppIconPath());
                if (fileToDelete.exists())
                    fileToDelete.delete();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in deleteInstalledAppInfo", e);
            }
        }
    }

    // Resets each app's icon from its current source, putting a stored custom icon back afterwards
    // from the saved bytes, and saves without mappings.
    public static void extractAppIcons(Context ctx, boolean skipUninstalled) throws SQLException {
        List<InstalledAppInfo> installedAppInfoList = getAllInstalledAppsInfo(ctx,false);
        for(InstalledAppInfo appInfo : installedAppInfoList) {
            if (skipUninstalled && appInfo.isUninstalled())
                continue;

            boolean backupCustomIcon = false;
            byte[] backupIcon = null;
            if (appInfo.isCustomIcon() && appInfo.getAppIcon() != null) {
                backupCustomIcon = true;
                backupIcon = appInfo.getAppIcon();
            }
            // The custom bytes were saved first because this reset replaces them.
            appInfo.resetAppIcon(ctx);
            if (backupCustomIcon) {
                appInfo.setCustomAppIcon(AppDbUtils.decodeBitmap(backupIcon), ctx);
            }
            updateInstalledAppInfo(ctx, appInfo, false);
        }
    }

    // Finds any folder of the type. If none exists and creation is allowed, builds one from a live
    // tag for the type, gives favourites a manual sort, and when rootId is given places it under
    // that folder, or uses the FolderItems(Folders, Context) constructor when that folder is
    // missing. Returns null on an SQL error.
    public static Folders findLiveFolderRte(Context ctx, Folders.FOLDER_TYPE folderType, boolean createIfNotExist, Integer rootId, boolean hidden) {
        Folders retValue = null;
        try {
            retValue = findLiveFolder(ctx, folderType, null);

            if (retValue == null && createIfNotExist) {
                PersonalTags tag = PersonalTags.buildLiveTag(ctx, ShortcutUtils.FolderType.fromCode(folderType.value));
                Folders newFolder = new Folders(ctx, tag);
                retValue = createFolder(ctx, newFolder);

                if (folderType == Folders.FOLDER_TYPE.FAVOURITES) {
                    FolderSettings.saveSortOrder(ctx, SearchFilters.SortOrder.MANUAL_SORT, retValue.getId());
                }

                if (rootId != null) {
                    FolderItems fi;
                    Folders rootFolder = getFolder(ctx, rootId);
                    if (rootFolder != null)
                        fi = new FolderItems(rootFolder, retValue);
                    else
                        fi = new FolderItems(retValue, ctx);
                    if (hidden)
                        fi.setHidden(hidden);
                    createFolderItem(ctx, fi);
                }
            }
        } catch (java.sql.SQLException e) {
            Log.e("MLT_JUST_DB", "Error in findLiveFolderRte", e);
            return null;
        }

        return retValue;
    }

    // Merges the stored personal categories with the distinct market categories of apps without a
    // personal override. A market name that matches a personal entry with the same game flag only
    // marks that entry as a market category; any other becomes a new unsaved entry. The result is
    // sorted by name with defaultCategory first.
    public static ArrayList<PersonalCategories> getAllCategoriesAsObjects(Context ctx, String defaultCategory, AppType appType) {
        String query;
        if (appType != null && appType != AppType.UNKNOWN)
            query = "SELECT DISTINCT marketCategory, isGame FROM installedappinfo where marketCategory is not null and isGame = "
                    + (appType == AppType.GAME ? "1" : "0") + " and personalCategory is null";
        else
            query = "SELECT DISTINCT marketCategory, isGame FROM installedappinfo where marketCategory is not null and personalCategory is null";

        List<PersonalCategories> retornata;

        if (appType != null && appType != AppType.UNKNOWN)
            retornata = getPersonalCategoriesAsObjects(ctx, defaultCategory, appType);
        else
            retornata = getPersonalCategoriesAsObjects(ctx, defaultCategory);

        try {
            List<String[]> distinctCatList =
                    getHelper(ctx).getDaoInstalledAppInfoRuntime().
                            queryRaw(query).getResults();
            for (String[] distinctCat : distinctCatList) {
                boolean found = false;
                for (PersonalCategories rec : retornata) {
                    if (rec.categoryName.equals(distinctCat[0]) &&
                            (rec.isGame() ? "1" : "0").equals(distinctCat[1])) {
                        rec.setMarketCategory(true);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    PersonalCategories pcItem = new PersonalCategories(distinctCat[0],
                            "1".equals(distinctCat[1]));
                    pcItem.setMarketCategory(true);
                    retornata.add(pcItem);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Collections.sort(retornata, new Comparator<PersonalCategories>() {
            @Override
            public int compare(PersonalCategories o1, PersonalCategories o2) {
                // When defaultCategory is null, equals(null) is false for every name, so plain
                // name order applies.
                if (o2.categoryName.equals(defaultCategory))
                    return 1;
                else if (o1.categoryName.equals(defaultCategory))
                    return -1;
                else
                    return o1.categoryName.compareTo(o2.categoryName);
            }
        });

        // Copied because getPersonalCategoriesAsObjects is declared to return a plain List.
        return new ArrayList<>(retornata);
    }

    // Saves the SearchFilters state, resets it with preference filters off and sets the requested
    // order, so applySorts sees only that order; the saved state is restored before the query
    // runs. With ignoreDoNotScrape true, the query also requires dontScrape = false.
    public static List<InstalledAppInfo> getAllLaunchableAppsInfo(Context ctx, SearchFilters.SortOrder order,
                                                                  boolean ignoreDoNotScrape) throws SQLException {
        SearchFilters.SearchFiltersInstance cache = SearchFilters.currentSnapshot();
        SearchFilters.resetAll();
        SearchFilters.currentIgnorePreferenceFilters = true;

        if (order != null)
            SearchFilters.currentSortOrder = order;

        QueryBuilder<InstalledAppInfo, Integer> qb =
                getHelper(ctx).getDaoInstalledAppInfoRuntime().queryBuilder();
        if (ignoreDoNotScrape) {
            qb.where().eq("isLaunchable", true).and().eq("dontScrape", false);
        } else {
            qb.where().eq("isLaunchable", true);
        }

        if (order != null) {
            // With a null order no ORDER BY is added, so rows come back in whatever order SQLite
            // returns.
            applySorts(qb, SearchFilters.currentSnapshot());
        }

        SearchFilters.restore(cache);

        return qb.query();
    }

    // Sorted by tagName ascending when sort is set, otherwise in table order; an error on the
    // sorted path gives an empty list.
    public static List<PersonalTags> getAllTags(Context ctx, boolean sort) {
        if (sort) {
            try {
                return getHelper(ctx).getDaoPersonalTags().queryBuilder()
                        .orderBy("tagName", true)
                        .query();
            } catch (SQLException e) {
                Log.e("MLT_JUST_DB", "Error in getAllTags", e);
                return new ArrayList<>();
            }
        } else {
            return getHelper(ctx).getDaoPersonalTags().queryForAll();
        }
    }

    // sort is passed on as showAppCount and countApps as ignoreAutomaticTags, with categories
    // kept.
    public static List<PersonalTags> getAllTagsAndCount(Context ctx, boolean sort, boolean countApps) {
        return getAllTagsAndCount(ctx, sort, countApps, false);
    }

    protected static QueryBuilder<InstalledAppInfo, Integer> getCurrentFilteredAppListQueryBuilder(Context ctx, boolean applyCondition) throws SQLException {
        return getCurrentFilteredAppListQueryBuilder(ctx, SearchFilters.currentSnapshot(), applyCondition);
    }

    // Folders whose label equals the given text exactly.
    public static List<Folders> getFolder(Context ctx, String folderLabelRate) {
        return getHelper(ctx).getDaoFolders().queryForEq("folderLabel", folderLabelRate);
    }

    public static InstalledAppInfo getInstalledAppInfo(Context context, ComponentName componentName) {
        return getInstalledAppInfo(context, componentName, false);
    }

    // First master entry with exactly this URI, or null.
    public static MasterShortcutIntent getMasterShortcutIntent(Context ctx, String shortcutIntentUri) throws SQLException {
        QueryBuilder<MasterShortcutIntent, Integer> qb = getHelper(ctx).getDaoMasterShortcutIntents().queryBuilder();
        qb.where().eq("shortcutIntentUri", shortcutIntentUri);
        return qb.queryForFirst();
    }

    // defaultCategory, when given, is placed first as an unsaved non-game entry. Stored rows
    // follow ordered by isGame ascending, so non-games first, then by name. Returns null only when
    // the type filter cannot be built.
    public static List<PersonalCategories> getPersonalCategoriesAsObjects(Context ctx, String defaultCategory, AppType appType) {
        List<PersonalCategories> retornata = new ArrayList<>();
        if (defaultCategory != null)
            retornata.add(new PersonalCategories(defaultCategory, false));

        QueryBuilder<PersonalCategories, Integer> qb =
                getHelper(ctx).getDaoPersonalCategories().queryBuilder();

        if (appType != null && appType != AppType.UNKNOWN) {
            try {
                qb.where().eq("isGame", appType == AppType.GAME);
            } catch (SQLException e) {
                return null;
            }
        }
        qb.orderBy("isGame", true);
        qb.orderBy("categoryName", true);

        try {
            retornata.addAll(qb.query());
        } catch (java.sql.SQLException e) {
            Log.e("MLT_JUST_DB", "Error retrieving categoriese", e);
        }

        return retornata;
    }

    // mode is passed on as the app id and skipAutomatic as the flag for including disabled links;
    // whether automatic tags are skipped comes from the disableAutoTags preference.
    public static List<PersonalTags> getPersonalTags(Context ctx, int mode, boolean skipAutomatic) {
        return getPersonalTags(ctx, mode, skipAutomatic, PrefsManager.disableAutoTags);
    }

    // Builds the filtered app query for the given filter, sorts it unless skipSort is set, caps
    // the rows at AppSettings.selectedIndex, and returns an open cursor from a read-only
    // connection wrapped in ORMCursorsWrapper on "id".
    public static Cursor prepareCachedAppsListCursor(Context ctx, SearchFilters.SearchFiltersInstance filter, boolean skipSort) throws SQLException {
        Log.d("MLT_JUST_DB", "prepareCachedAppsListCursor");
        long elapsed = System.currentTimeMillis();

        QueryBuilder<InstalledAppInfo, Integer> qb = getCurrentFilteredAppListQueryBuilder(ctx, filter);

        if (!skipSort)
            applySorts(qb, filter);

        qb.limit((long) AppSettings.selectedIndex);

        PreparedQuery<InstalledAppInfo> stmt = qb.prepare();
        AndroidCompiledStatement cs =
                (AndroidCompiledStatement) stmt.compile(
                        getHelper(ctx).getConnectionSource().getReadOnlyConnection(null),
                        StatementBuilder.StatementType.SELECT);
        Cursor cursor = cs.getCursor();
        Cursor cursor2 = new ORMCursorsWrapper("id", cursor);

        Log.d("MLT_JUST_DB", qb.prepareStatementString());
        Log.d("MLT_JUST_DB", "prepareCachedAppsListCursor ms." + (System.currentTimeMillis() - elapsed));

        return cursor2;
    }

    // When the old name is a stored personal category, its apps and mappings move to newName and
    // the old row is deleted. Otherwise the name is treated as a market category, and only a
    // mapping to newName is added and applied to apps. newName becomes a personal category if
    // missing; appType, when given, also sets the game flag of the new category and of the moved
    // apps.
    public static void renameCategory(final Context ctx, final String newName, final PersonalCategories personalCategory, final AppType appType) {
        final PersonalCategories existingCategory = findPersonalCategoryByName(ctx, personalCategory.getCategoryName(), personalCategory.isGame() ? AppType.GAME : AppType.APP);

        /**** Create new category, if need ****/
        PersonalCategories newCategory = findPersonalCategoryByName(ctx, newName, appType == null ? (personalCategory.isGame() ? AppType.GAME : AppType.APP) : appType);

        if (newCategory == null) {
            newCategory = new PersonalCategories(newName, appType == null ? personalCategory.isGame : appType == AppType.GAME);

            // The old icon is copied only when renaming a market category, which has no stored row
            // of its own.
            if (existingCategory == null) {
                if (personalCategory.getIcon(ctx) != null)
                    newCategory.setIcon(ctx, personalCategory.getIcon(ctx));
            }

            Log.d("MLT_JUST_DB", "createPersonalCategory: " + newName);
            getHelper(ctx).getDaoPersonalCategories().createOrUpdate(newCategory);
        }

        if (existingCategory == null) {
            // caso semplice: nuova categoria. Solo trascodifica
            getHelper(ctx).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws SQLException {
                    createCategoriesTranscod(ctx, personalCategory.getCategoryName(), newName, true);
                    return null;
                }
            });
        } else {
            // caso avanzato: rinomina categoria esistente. Deve gestire record collegati
            getHelper(ctx).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws SQLException {
                    // Also maps the old name, as a market category, to newName without touching
                    // apps here; applyAllTranscod below then applies every mapping.
                    createCategoriesTranscod(ctx, personalCategory.getCategoryName(), newName, false);

                    // Mappings that pointed at the old personal name now point at newName.
                    getHelper(ctx).getDaoCategoriesTranscod().executeRaw("update categories_transcod set personalCategoryName=? where personalCategoryName=?", newName, existingCategory.getCategoryName());

                    if (appType == null)
                        getHelper(ctx).getDaoInstalledAppInfoRuntime().executeRaw("update installedappinfo set personalCategory=? where personalCategory=?", newName, existingCategory.getCategoryName());
                    else
                        getHelper(ctx).getDaoInstalledAppInfoRuntime().executeRaw("update installedappinfo set personalCategory=?, isGame=? where personalCategory=?", newName, appType == AppType.GAME ? "1" : "0", existingCategory.getCategoryName());

                    applyAllTranscod(ctx);
                    return null;
                }
            });
        }

        /**** Delete old category ****/
        getHelper(ctx).getDaoPersonalCategories().delete(existingCategory);
    }

    // Links each app to the tag, enabling links that were disabled, and sends a change notice per
    // package, all in one batch; every id must exist.
    public static void applyTag(Context ctx, final List<Integer> appIds, PersonalTags tag) {
        getHelper(ctx).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer appId : appIds) {
                    InstalledAppInfo app = getHelper(ctx).getDaoInstalledAppInfoRuntime().queryForId(appId);
                    createInstalledAppTag(ctx, app, tag);
                    AppSettings.notifyAppChangedByPackage(ctx, app.getPackageName());
                }
                return null;
            }
        });
    }

    // In one batch, deletes the folder's items, first deleting subfolders of type FOLDER that no
    // other item references, then deletes the folder row. If the deleted folder was the favourites
    // or untagged folder, Folders.getFavorites or getUntagged is called afterwards, and its errors
    // are only logged.
    public static void deleteFolder(Context ctx, final Folders folder) {
        if (folder != null) {
            getHelper(ctx).getDaoFolders().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws SQLException {
                    QueryBuilder<FolderItems, Integer> qb = getHelper(ctx).getDaoFolderItems().queryBuilder();
                    qb.where().eq("folderId", folder.getId());
                    List<FolderItems> items = qb.query();
                    for (FolderItems fi : items) {
                        int folderId = fi.getOrigId();
                        // The test against the folder's own id stops an item that points back at
                        // its own folder from recursing without end.
                        if (fi.getTypeAsEnum() == FolderItems.ITEM_TYPE.FOLDER && !isFolderReferenced(ctx, folderId, fi.getId()) && folderId != folder.getId()) {
                            deleteFolder(ctx, getFolder(ctx, folderId));
                        }

                        getHelper(ctx).getDaoFolderItems().delete(fi);
                    }
                    getHelper(ctx).getDaoFolders().delete(folder);
                    try {
                        if (folder.getTypeAsEnum() == Folders.FOLDER_TYPE.FAVOURITES)
                            Folders.getFavorites(ctx);
                        if (folder.getTypeAsEnum() == Folders.FOLDER_TYPE.UNTAGGED)
                            Folders.getUntagged(ctx);
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in call", e);
                    }
                    return null;
                }
            });
        }
    }

    // Builds the app list WHERE from a filter snapshot, or the current one when p_filters is null.
    // In order it adds store-origin flags, the text or name search, state flags, game or app type,
    // one tag, exclusion or folder condition, the preference filters and finally the category.
    // getFolderItems and getAllTagsAndCount pass buildTagsAndCountQuery as true, which skips the
    // tag filter.
    protected static QueryBuilder<InstalledAppInfo, Integer> getCurrentFilteredAppListQueryBuilder(Context context, SearchFilters.SearchFiltersInstance p_filters, boolean buildTagsAndCountQuery) throws SQLException {
        SearchFilters.SearchFiltersInstance filters = (p_filters == null) ? SearchFilters.currentSnapshot() : p_filters;

        QueryBuilder<InstalledAppInfo, Integer> query = DatabaseHelper.getHelper(context).
                getDaoInstalledAppInfoRuntime().queryBuilder();

        final Where<InstalledAppInfo, Integer> where = query.where();

        // Each checked store flag pushes an equality on storeOriginCode; two or more are joined by
        // or(numTrue), e.g. two flags give (code = 1 OR code = 2). The trailing and() then joins
        // that group with the next clause.
        if (filters.hasFlagGroup()) {
            int numTrue = 0;
            if (filters.marketGoogle) {  where.eq("storeOriginCode", 1); numTrue++; }
            if (filters.marketAmazon) {  where.eq("storeOriginCode", 2); numTrue++; }
            if (filters.marketSamsung) { where.eq("storeOriginCode", 3); numTrue++; }
            if (filters.marketUnknown) { where.eq("storeOriginCode", -1); numTrue++; }
            if (filters.marketSystem) { where.eq("storeOriginCode", 0); numTrue++; }
            if (filters.marketFdroid) { where.eq("storeOriginCode", 4); numTrue++; }
            if (numTrue > 1) { where.or(numTrue ); }
            where.and();
        }

        // useFullWildcard picks one of two search variants. Both use %...% patterns with quotes
        // turned into %: text search on the T9 columns, accented names on appName, names with
        // spaces on appNameNormalized, others on appNameNormalizedNoSp. The full variant uses the
        // escaped name for the main column and may add packageName, where LIKE '' only matches an
        // empty name when includePackagesInSearch is off. With no search, isNotNull("packageName")
        // still pushes a clause so the later and() calls have a left side.
        if (PrefsManager.useFullWildcard) {
            if (filters.textQuery != null) {
                where.or(  where.like("appNameT9", "%" +  filters.textQuery + "%"),
                           where.like("auxNameT9", "%" +  filters.textQuery + "%"));
            } else if ((filters.nameQuery != null) && filters.hasAccents()) {
                where.or( where.like("appName", String.format("%%%s%%", filters.escapedName().replace('\'', '%').replace("\"", "%"))),
                          where.like("auxName", String.format("%%%s%%", filters.nameQuery.replace('\'', '%').replace("\"", "%"))));
            } else if (filters.nameQuery != null && !filters.hasAccents() && filters.hasSpaces()) {
                where.or( where.like("appNameNormalized", String.format("%%%s%%", filters.escapedName().replace('\'', '%').replace("\"", "%"))),
                          where.like("auxNameNoSp", String.format("%%%s%%", filters.nameQuery.replace('\'', '%').replace("\"", "%"))),
                          where.like("packageName", PrefsManager.includePackagesInSearch ? String.format("%%%s%%", filters.nameQuery) : ""));
            } else if (filters.nameQuery != null && !filters.hasAccents() && !filters.hasSpaces()) {
                where.or( where.like("appNameNormalizedNoSp", String.format("%%%s%%", filters.escapedName().replace('\'', '%').replace("\"", "%"))),
                          where.like("auxNameNoSp", String.format("%%%s%%", filters.nameQuery.replace('\'', '%').replace("\"", "%"))),
                          where.like("packageName", PrefsManager.includePackagesInSearch ? String.format("%%%s%%", filters.nameQuery) : ""));
            } else {
                where.isNotNull("packageName");
            }
        } else {
            if (filters.textQuery != null) {
                where.or(  where.like("appNameT9", "%" +  filters.textQuery + "%"),
                           where.like("auxNameT9", "%" +  filters.textQuery + "%"));
            } else if (filters.nameQuery != null && filters.hasAccents()) {
                where.or( where.like("appName", String.format("%%%s%%", filters.nameQuery.replace('\'', '%').replace("\"", "%"))),
                          where.like("auxName", String.format("%%%s%%", filters.nameQuery.replace('\'', '%').replace("\"", "%"))));
            } else if (filters.nameQuery != null && !filters.hasAccents() && filters.hasSpaces()) {
                where.or( where.like("appNameNormalized", String.format("%%%s%%", filters.nameQuery.replace('\'', '%').replace("\"", "%"))),
                          where.like("auxNameNoSp", String.format("%%%s%%", filters.nameQuery.replace('\'', '%').replace("\"", "%"))));
            } else if (filters.nameQuery != null && !filters.hasAccents() && !filters.hasSpaces()) {
                where.or( where.like("appNameNormalizedNoSp", String.format("%%%s%%", filters.nameQuery.replace('\'', '%').replace("\"", "%"))),
                          where.like("auxNameNoSp", String.format("%%%s%%", filters.nameQuery.replace('\'', '%').replace("\"", "%"))));
            } else {
                where.isNotNull("packageName");
            }
        }

        // State filters narrow with AND and add up, so uninstalledOnly together with
        // hiddenAppsOnly needs both.
        if (filters.uninstalledOnly) where.and().eq("uninstalled", Boolean.TRUE);
        if (filters.backedUpOnly) where.and().eq("hasBackup", Boolean.TRUE);
        if (filters.hiddenAppsOnly) where.and().eq("hidden", Boolean.TRUE);

        if (filters.notLaunchableOnly) where.and().eq("isLaunchable", Boolean.FALSE);

        if (filters.paidOnly) where.and().gt("price", 0);

        // GAME in appType or sourceKind wins over APP when both are set.
        if (filters.appType == AppType.GAME || filters.sourceKind == AppType.GAME) {
            where.and().eq("isGame", Boolean.TRUE);
        } else if (filters.appType == AppType.APP || filters.sourceKind == AppType.APP) {
            where.and().eq("isGame", Boolean.FALSE);
        }

        // Only one of tagFilter, packageFilter, limit and noCategoryOnly applies, in that order of
        // precedence; a tagFilter skipped because of buildTagsAndCountQuery lets the later
        // branches be tried.
        if (filters.tagFilter != null && !buildTagsAndCountQuery) {
            PersonalTags t = findPersonalTag(context, filters.tagFilter);
            if (t != null) {
                QueryBuilder<InstalledAppsTags, Integer> subQuery = DatabaseHelper.getHelper(context).getDaoInstalledAppsTags().queryBuilder();
                subQuery.selectColumns("appID").where().eq("tagID", t.getId()).and().eq("isDisabled", Boolean.FALSE);
                where.and().in("id", subQuery);
            }

        } else if (AppUtils.isNotEmpty(filters.packageFilter)) {
            // exclude the apps carrying the excluded tag
            PersonalTags t = findPersonalTag(context, filters.packageFilter);
            // An unknown tag name adds no exclusion.
            if (t != null) {
                QueryBuilder<InstalledAppsTags, Integer> subQuery = DatabaseHelper.getHelper(context).getDaoInstalledAppsTags().queryBuilder();
                subQuery.selectColumns("appID").where().eq("tagID", t.getId()).and().eq("isDisabled", Boolean.FALSE);
                where.and().notIn("id", subQuery);
            }

        } else if (filters.limit != null) {
            // A negative limit of -3 adds isFavorite = false and other negatives add nothing. A
            // non-negative limit is a folder id, and apps already in that folder as type 0 items
            // are left out.
            if (filters.limit < 0) {
                if ((-filters.limit) == 3) {
                    where.and().eq("isFavorite", Boolean.FALSE);
                }

            }  else  {
                QueryBuilder<FolderItems, Integer> subQuery = DatabaseHelper.getHelper(context).getDaoFolderItems().queryBuilder();
                subQuery.selectColumns("origId").where().eq("folderId", filters.limit).and().eq("type", 0);
                where.and().notIn("id", subQuery);
            }

        } else if (filters.noCategoryOnly) {
            // With auto tags disabled, an app counts as having no category when it has no enabled
            // link to a manual tag; otherwise, when it has no enabled link at all.
            if (PrefsManager.disableAutoTags) {
                where.and().raw("NOT EXISTS (SELECT 1 FROM `installedapps_tags` WHERE (`isDisabled` <> 1 AND installedappinfo.id=appID AND `tagID` NOT IN (SELECT `id` FROM `personal_tags` WHERE `isAutomatic` = 1 )))");

            } else {
                where.and().raw("(NOT exists (SELECT 1 FROM `installedapps_tags` WHERE `isDisabled` <> 1 AND `installedappinfo`.id = appID))");
            }
        }

        // Keeps apps that sit in no folder as app items and carry no tag that has a folder,
        // meaning a folders row of type 0 whose auxKey is that tag's id.
        if (filters.notInFolderOnly) {
            where.and().raw("(NOT EXISTS (SELECT 1 FROM `folder_items` WHERE installedappinfo.id=origId AND `type` = 0) AND NOT EXISTS (SELECT 1 FROM `installedapps_tags` WHERE installedappinfo.id=appID AND `tagID` IN (SELECT `auxKey` FROM `folders` WHERE `type` = 0 )))" );
        }

        // Preference filters are added after the search and state clauses and are joined onto them
        // with AND.
        applyPreferencesFilters(filters, where, context);

        // Skipped when noCategoryOnly is set. The three pushed clauses are combined in stack order:
        // and(2) joins marketCategory with isNull, or(2) joins that with personalCategory, and the
        // last and(2) joins the group with everything before it.
        if (filters.category != null && !filters.noCategoryOnly) {
            // (personalCategory = category OR (marketCategory = category AND personalCategory IS NULL)), and-ed with the clauses above
            where.eq("personalCategory", filters.category);
            where.eq("marketCategory", filters.category);
            where.isNull("personalCategory");
            where.and(2);
            where.or(2);
            where.and(2);
        }
        return query;
    }


    // A class name equal to "###" means no activity: the lookup is by package, and ignoreB chooses
    // the first row of the package over the row whose activity is NULL. Any other class name needs
    // an exact activity match.
    public static InstalledAppInfo getInstalledAppInfo(Context context, ComponentName cmpName, boolean ignoreB) {
        String activity = cmpName.getClassName();
        if (!AppUtils.safeEquals("###", activity)) {
            return getInstalledAppInfo(context, cmpName.getPackageName(), cmpName.getClassName());
        }

        return getInstalledAppInfo(context, cmpName.getPackageName(), null, ignoreB);
    }

    public static InstalledAppInfo getInstalledAppInfo(Context context, String packageName, String activityName) {
        return getInstalledAppInfo(context, packageName, activityName, false);
    }

    // With an empty activity, returnFirstByPackageName takes the first row of the package;
    // otherwise only a row whose activityName is NULL matches. SQL errors become RuntimeException.
    public static InstalledAppInfo getInstalledAppInfo(Context context, String packageName, String activityName, boolean returnFirstByPackageName) {
        InstalledAppInfo ii = null;
        StatementBuilder<InstalledAppInfo, Integer> stmt = DatabaseHelper.getHelper(context).
                getDaoInstalledAppInfoRuntime().queryBuilder();

        try {
            if (AppUtils.isEmpty(activityName)) {
                if (returnFirstByPackageName) {
                    ii = (InstalledAppInfo) stmt.where().eq("packageName", packageName).queryForFirst();
                } else {
                    ii = (InstalledAppInfo) stmt.where().eq("packageName", packageName).and().isNull("activityName").queryForFirst();
                }

            } else {
                ii = (InstalledAppInfo) stmt.where().eq("packageName", packageName).and().eq("activityName", activityName).queryForFirst();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return ii;
    }

    // Null-safe lookup by primary key.
    public static InstalledAppInfo getInstalledAppInfo(Context context, Integer pk) {
        if (pk == null) return null;

        return (InstalledAppInfo) DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(pk);
    }

    public static List<InstalledAppInfo> getAllLaunchableAppsInfo(Context context) throws SQLException {
        return getAllLaunchableAppsInfo(context, (SearchFilters.SortOrder) null );
    }


    public static List<PersonalTags> getAllTagsAndCount(Context context, boolean showAppCount, boolean ignoreAutomaticTags, boolean filterOutCategories) {
        return getAllTagsAndCount(context, showAppCount, ignoreAutomaticTags, filterOutCategories, null);
    }

    // Returns tags with a count of the currently filtered apps. Without showAppCount every tag is
    // listed, even those without apps (count 0 via the left joins), unless filterOutCategories,
    // which lists only tags with filtered apps and with no type 3 item pointing at a folder made
    // for the tag. With showAppCount only tags having at least one filtered app appear, and that
    // branch reads the current snapshot rather than filters.
    public static List<PersonalTags> getAllTagsAndCount(Context context, boolean showAppCount, boolean ignoreAutomaticTags, boolean filterOutCategories, SearchFilters.SearchFiltersInstance filters) {
        String sql = "";
        DatabaseHelper helper = getHelper(context);
        if (!showAppCount) {

            if (!filterOutCategories) {
                sql = "select DISTINCT b.id, b.tagName, b.tagColor, b.tagIcon, b.sortIdx, b.tagIconPath, b.isAutomatic, b.originalName, count(a.id) from personal_tags b\n" +
                        "left join installedapps_tags at on b.id = at.tagId and at.isDisabled=0\n" +
                        "left join installedappinfo a on at.appId = a.id\n" +
                        (ignoreAutomaticTags ? "where b.isAutomatic = 0\n" : "") +
                        "group by b.id\n" +
                        "order by b.sortidx, b.id";

            } else {
                sql = "select DISTINCT b.id, b.tagName, b.tagColor, b.tagIcon, b.sortIdx, b.tagIconPath, b.isAutomatic, b.originalName, count(a.id) from installedappinfo a\n" +
                        "inner join installedapps_tags at on at.appid=a.id and at.isDisabled=0\n" +
                        "inner join personal_tags b on b.id=at.tagid\n" +
                        (ignoreAutomaticTags ? "where b.isAutomatic = 0 and \n" : "where ") +
                        "not exists (select 1 from folder_items fi inner join folders fo on (fi.origId=fo.id and fo.type=0 and fo.auxkey=b.id) where fi.type=3)\n" +
                        "group by b.id\n" +
                        "order by b.sortidx, b.id";
            }

            try {
                final String appsQueryStmt = "(" + getCurrentFilteredAppListQueryBuilder(context, filters, true).prepare().
                        getStatement().toString() + ") a";

                // The filtered app query replaces the alias, so counts cover only apps that pass
                // the current filters.
                sql = sql.replace("installedappinfo a", appsQueryStmt );

                Log.d("MLT_JUST_DB", String.format("DatabaseHelper.getAllTagsUsed: \n%s", sql));

            } catch (SQLException e) {
                Log.e("MLT_JUST_DB", "Error in getAllTags", e );
            }

        } else {
            sql = "select DISTINCT b.id, b.tagName, b.tagColor, b.tagIcon, b.sortIdx, b.tagIconPath, b.isAutomatic, b.originalName, count(a.id) from installedappinfo a\n" +
                    "inner join installedapps_tags at on at.appid=a.id and at.isDisabled=0\n" +
                    "inner join personal_tags b on b.id=at.tagid\n" +
                    (ignoreAutomaticTags ? "where b.isAutomatic = 0\n" : "") +
                    "group by b.id\n" +
                    "order by b.sortidx, b.id";

            try {

                final String appsQueryStmt = "(" + getCurrentFilteredAppListQueryBuilder(context, true).prepare().
                        getStatement().toString() + ") a";

                sql = sql.replace("installedappinfo a", appsQueryStmt );

                Log.d("MLT_JUST_DB", String.format("DatabaseHelper.getAllTagsUsed: \n%s", sql));

            } catch (SQLException e) {
                Log.e("MLT_JUST_DB", "Error in getAllTagsUsed", e );
            }
        }

        List<PersonalTags> list = new ArrayList<>();
        try {
            // The nine data types follow the select list in the same order that
            // buildTagsDefaultMapper reads.
            list = helper.getDaoPersonalTags().queryRaw(sql,
                    new DataType[] {
                            DataType.INTEGER,
                            DataType.STRING,
                            DataType.INTEGER,
                            DataType.BYTE_ARRAY,
                            DataType.INTEGER,
                            DataType.STRING,
                            DataType.BOOLEAN,
                            DataType.STRING,
                            DataType.INTEGER
                    },

                    buildTagsDefaultMapper()).getResults();

        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in getAllTagsUsed", e );
        }

        return list;
    }


    // Loads the app's tag links, disabled ones last, and returns each linked tag with its per-app
    // automatic and disabled flags copied from the link. With ignoreDisabled true, disabled links
    // are kept as well; with false, only enabled ones are read.
    public static List<PersonalTags> getPersonalTags(Context context, int appId, boolean ignoreDisabled, boolean ignoreAutomatic) {
        List<PersonalTags> personalTags = new ArrayList<PersonalTags>();

        QueryBuilder<InstalledAppsTags, Integer> stmt = DatabaseHelper.getHelper(context).
                getDaoInstalledAppsTags().queryBuilder();
        stmt.orderBy("isDisabled", true);

        try {
            Where<InstalledAppsTags, Integer> where = stmt.where().eq("appID", appId);
            if (!ignoreDisabled) {
                where.and().eq("isDisabled", Boolean.FALSE);
            }

            List<InstalledAppsTags> tagsForApp = where.query();
            PersonalTags personalTag;
            for (InstalledAppsTags appsTag : tagsForApp) {
                // Each tag is loaded with its own query by the id held in the link.
                personalTag = (PersonalTags) DatabaseHelper.getHelper(context).
                    getDaoPersonalTags().queryForId(appsTag.getTag().getId());

                if (ignoreAutomatic && personalTag.isAutomatic()) {
                    continue;
                }

                if (appsTag.isAutomatic()) {
                    personalTag.isAutomaticForCurrentApp = true;
                }

                if (appsTag.isDisabled()) {
                    personalTag.isDisabledForCurrentApp = true;
                }

                personalTags.add(personalTag);
            }
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in getPersonalTags", e );
        }
        return personalTags;
    }


    // True when no folder-like item references the folder; an SQL error also gives true.
    public static boolean isFolderOrphan(Context context, Folders folder) {
        boolean result = true;
        StatementBuilder<FolderItems, Integer> stmt = DatabaseHelper.getHelper(context).
                getDaoFolderItems().queryBuilder();
        Where<FolderItems, Integer> where = stmt.where();

        try {
            where.eq("origId", folder.getId()).and().ge("type", FolderItems.ITEM_TYPE.LIVE_FOLDER.value);
            List<FolderItems> items = where.query();

            result = (items.size()==0);

        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in isFolderOrphan", e );
        }
        return result;
    }

    // With ignoreSystem, a non-launchable app is reported as tagged; otherwise the answer is
    // whether ai.getTags returns any tag. A null app is not tagged.
    public static boolean isAppTagged(Context context, InstalledAppInfo ai, boolean ignoreAutoTags, boolean ignoreSystem) {
        if (ai != null) {
            if (ignoreSystem && !ai.isLaunchable()) {
                return true;
            }

            return ai.getTags(context, ignoreAutoTags).size() > 0;
        }

        return false;
    }


    // Creates or enables a manual link, loading the tag by id first.
    public static InstalledAppsTags createInstalledAppTag(Context context, InstalledAppInfo appInfo, int tagId) {
        return createInstalledAppTag(context, appInfo, getPersonalTag(context, Integer.valueOf(tagId)), false);
    }

    public static InstalledAppsTags createInstalledAppTag(Context context, InstalledAppInfo appInfo, PersonalTags tag) {
        return createInstalledAppTag(context, appInfo, tag, false);
    }

    // Returns the stored link for the pair, enabled again if it was disabled, or a new one; a
    // stored enabled link comes back as it is, and isAutomatic only applies to new links. Errors
    // are logged and give null or the link already found.
    public static InstalledAppsTags createInstalledAppTag(Context context, InstalledAppInfo appInfo, PersonalTags tag, boolean isAutomatic) {
        StatementBuilder<InstalledAppsTags, Integer> stmt = DatabaseHelper.getHelper(context).
                getDaoInstalledAppsTags().queryBuilder();
        InstalledAppsTags appsTags = null;
        try {
            appsTags = (InstalledAppsTags) stmt.where().eq("tagID", tag.getId()).and().eq("appID", appInfo.getId()).queryForFirst();

            if (appsTags == null) {
                appsTags = new InstalledAppsTags(context, appInfo, tag, isAutomatic);
                DatabaseHelper.getHelper(context).getDaoInstalledAppsTags().createOrUpdate(appsTags);

            } else {
                if (appsTags.isDisabled()) {
                    appsTags.setDisabled(false);
                    DatabaseHelper.getHelper(context).getDaoInstalledAppsTags().createOrUpdate(appsTags);
                }
            }
        } catch (Exception e) {
            Log.e("MLT_JUST_DB", "Error in createInstalledAppTag", e);
        }
        return appsTags;
    }

    // First icon for the name and game flag, or null.
    public static byte[] getCategoryIcon(Context context, String categoryName, boolean isGame) {
        try {
            QueryBuilder<CategoriesIcons, Integer> query = DatabaseHelper.getHelper(context).
                    getDaoCategoriesIcons().queryBuilder();

            query.where().eq("categoryName", categoryName).and().eq("isGame", isGame);
            List<CategoriesIcons> cIcons = query.query();

            if (cIcons != null && cIcons.size() > 0) {
                return cIcons.get(0).getCategoryIcon();
            }
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in getCategoryIcon", e);
        }

        return null;

    }

    // Removes the link rather than disabling it.
    public static void deletePersonalTagFromApp(Context context, PersonalTags pTag, InstalledAppInfo ai) {
        deletePersonalTagFromApp(context, pTag, ai, false);
    }

    // Works on the tag's loaded link collection. With disable, the app's link is flagged disabled,
    // saved, and tag listeners are told to refresh; otherwise it is removed through the
    // collection's iterator and the tag is saved afterwards. A null tag or app is logged and
    // ignored.
    public static void deletePersonalTagFromApp(final Context context, final PersonalTags p, final InstalledAppInfo ai, final boolean disable) {
        if (ai == null || p == null) {
            Log.d("MLT_JUST_DB", String.format("DatabaseHelper.deletePersonalTagFromApp: NULL PASSED"));
            return;
        }

        DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                // Every link of the tag is visited, and an error on one is logged before moving on
                // to the next.
                Iterator<InstalledAppsTags> it = p.appsTags.iterator();
                while (it.hasNext()) {
                    try {
                        InstalledAppsTags appsTag = it.next();
                        if (appsTag.getApp().getId().intValue() == ai.getId().intValue()) {
                            if (disable) {
                                appsTag.setDisabled(true);
                                updateInstalledAppTag(context, appsTag);
                                AppSettings.notifyShouldRefreshTags(context);
                            } else {
                                it.remove();
                            }

                            Log.d("MLT_JUST_DB", String.format("DatabaseHelper.call: disabled %d", ai.getId()));
                        }
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in call", e );
                    }
                }

                if (!disable) {
                    DatabaseHelper.updateTag(context, p);
                }

                return null;
            }
        });

    }

}
