package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.util.Log;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.dalrovo.android.justinstalled.utils.ApkBackupUtils;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.IconPaths;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import app.scraper.AppType;
import logging.LogTags;
import app.sidebar.prefs.AppEvent;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static Cursor preparePersonalCategoriesCursor(Context context, AppType gender) {
        DatabaseHelper helper = getHelper(context);
        QueryBuilder<PersonalCategories, Integer> builder = helper.getDaoPersonalCategories().queryBuilder();
        try {
            if (gender != null) {
                // A null gender returns categories of both kinds; otherwise only games or only
                // non-games are selected.
                builder.where().eq("isGame", (gender == AppType.GAME));
            }
            builder.orderBy("categoryName", true);
            PreparedQuery<PersonalCategories> query = builder.prepare();
            // The query is compiled on a read-only connection to get a raw Android Cursor, wrapped
            // so that the "id" column can be exposed under the name cursor adapters expect.
            AndroidCompiledStatement isAssistant = (AndroidCompiledStatement) query
                    .compile(helper.getConnectionSource().getReadOnlyConnection(null), StatementBuilder.StatementType.SELECT);
            Cursor cursor = isAssistant.getCursor();
            return new ORMCursorsWrapper("id", cursor);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void removeCategoryFromApps(Context context, final List<Integer> appIds) {
        DatabaseHelper helper = getHelper(context);
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = helper.getDaoInstalledAppInfoRuntime();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer appId : appIds) {
                    // Each id must exist: a missing row gives a null appInfo and a
                    // NullPointerException. Running this inside callBatchTasks lets all the
                    // updates share one batch.
                    InstalledAppInfo appInfo = getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(appId);
                    appInfo.setPersonalCategory(null);
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
                    Log.d("MLT_JUST_DB", "Removed category from " + appInfo.getAppName());
                }
                return null;
            }
        });
    }

    public static void removeFromFolder(Context context, Folders group, FolderItems folderItem) {
        // Folder and shortcut items have no backing app row, so they are always deleted outright.
        if (folderItem.getTypeAsEnum().isFolder() || folderItem.getTypeAsEnum() == FolderItems.ITEM_TYPE.SHORTCUT) {
            deleteFolderItem(context, folderItem);
        } else {
            InstalledAppInfo appInfo = getInstalledAppInfo(context, folderItem.getOrigId());

            // folder types are told apart by their position in the folder type enum
            switch (group.getTypeAsEnum().ordinal()) {
                case 0: // tag folder: the tag is removed from the app, the item stays
                    if (appInfo != null) {
                        PersonalTags tag = getPersonalTag(context, group.getAuxKey());
                        // The tag row is fetched by the folder's aux key; a missing tag makes this
                        // line throw on tag.isAutomaticForCurrentApp().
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
                    // Unlike the tag and favourites cases, usage folders both flag the app and
                    // delete the folder item row.
                    deleteFolderItem(context, folderItem);
                    break;
                default:
                    deleteFolderItem(context, folderItem);
            }
        }
    }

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

    private void repairAppTags(Context context) {
        List<InstalledAppsTags> all = getAllInstalledAppsTags(context);
        for (InstalledAppsTags tag : all) {
            if (!tag.isAutomatic() && !tag.isDisabled()) {
                PersonalTags oldtag = getPersonalTag(context, tag.getTag().getId());
                // A manual, enabled link whose tag is itself automatic is marked automatic so the
                // two flags agree. getPersonalTag returning null would throw here.
                if (oldtag.isAutomatic()) {
                    tag.setAutomatic(true);
                    getDaoInstalledAppsTags().update(tag);
                }
            }
        }

        List<PersonalTags> oldTags = getAllTags(context, true);
        for (PersonalTags tag : oldTags) {
            // Tags that still hold an inline icon but have no icon path get the icon extracted to
            // a file and the path saved.
            if (StringUtils2.isNullOrEmpty(tag.getTagIconPath()) && tag.getTagIcon() != null) {
                tag.extractAndSaveIcon(context, true);
                updateTag(context, tag);
            }
        }
    }

    public static void repairTagIconsNames(Context context) {
        List<PersonalTags> tags = getHelper(context).getDaoPersonalTags().queryForAll();
        String iconsPath = AppDbUtils.getIconCacheDir(context) + "/";
        for (PersonalTags tag : tags) {
            // Only paths longer than the cache dir prefix are rewritten. The prefix length is cut
            // off blindly, so a path stored under another directory is still rewritten as if it
            // were under the cache dir.
            if (StringUtils2.isNotEmpty(tag.getTagIconPath()) && tag.getTagIconPath().length() > iconsPath.length()) {
                tag.setTagIconPath(iconsPath + IconPaths.sanitizeFileName(tag.getTagIconPath().substring(iconsPath.length())));
                updateTag(context, tag);
            }
        }
    }

    public static void resetAllTranscod(final Context context) {
        RuntimeExceptionDao<CategoriesTranscod, Integer> categoriesTranscodDao = getHelper(context).getDaoCategoriesTranscod();
        categoriesTranscodDao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                getHelper(context).getDaoCategoriesTranscod().executeRawNoArgs("delete from categories_transcod");
                // Only apps with a market category lose their personal category, because only
                // those could have received one through transcoding.
                getHelper(context).getDaoCategoriesTranscod().executeRawNoArgs("update installedappinfo set personalCategory=null where marketCategory is not null");
                return null;
            }
        });
    }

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

            // installedappinfo is cleared after the tables that refer to apps. The favourites and
            // untagged folders are then recreated so those defaults exist again after the wipe.
            getHelper(context).getDaoDbVersion().executeRaw("delete from installedappinfo");

            Folders.getFavorites(context, true);
            Folders.getUntagged(context, true);
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in resetDB", e);
        }
    }

    public static void resetInstalledAppInfoStats(Context context) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = 0, lastUsed = 0, totalFgTime = 0, launchCntSysPrev=0");
    }

    public static void resetNormalizedNames(Context context) {
        List<InstalledAppInfo> list = getAllInstalledAppsInfo(context, false);
        for (InstalledAppInfo app : list) {
            // Setting the name to itself makes the setter recompute the fields it derives, which
            // updateInstalledAppInfo then saves without transcoding.
            app.setAppName(app.getAppName());
            updateInstalledAppInfo(context, app, false);
        }
    }

    public static void resetSysStats(Context context) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRawNoArgs("update installedappinfo set totalFgTime = 0, launchCntSysPrev = 0");
    }

    public static void resetT9Names(Context context) {
        List<InstalledAppInfo> list = getAllInstalledAppsInfo(context, false);
        for (InstalledAppInfo app : list) {
            app.setAppName(app.getAppName());
            updateInstalledAppInfo(context, app, false);
        }
    }

    public static void resetTranscod(final Context context, final String marketCategory) {
        final CategoriesTranscod transcod = findTranscod(context, marketCategory);
        RuntimeExceptionDao<CategoriesTranscod, Integer> dao = getHelper(context).getDaoCategoriesTranscod();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                if (transcod != null) {
                    getHelper(context).getDaoCategoriesTranscod().delete(transcod);
                }
                // The category reset runs even when no transcod row exists for the market
                // category.
                getHelper(context).getDaoCategoriesTranscod().executeRaw(
                        "update installedappinfo set personalCategory=null where marketCategory = ?", marketCategory);
                return null;
            }
        });
    }

    public static void setAppInfoUninstalled(Context context, String packageName) {
        try {
            // The uninstall time is concatenated as epoch milliseconds, while the package name is
            // bound as a parameter. Any exception is logged and swallowed.
            String sql = "update installedappinfo set uninstalled=1, uninstallDate=" + new Date().getTime()
                    + " where packageName=?";
            getHelper(context).getDaoInstalledAppsTags().executeRaw(sql, packageName);
        } catch (Exception e) {
            Log.e("MLT_JUST_DB", "Error in setAppInfoUninstalled", e);
        }
    }

    public static void setCategoryIcon(Context context, PersonalCategories cat, byte[] bitmap2byte) {
        QueryBuilder<CategoriesIcons, Integer> builder;
        try {
            builder = getHelper(context).getDaoCategoriesIcons().queryBuilder();
            builder.where().eq("categoryName", cat.getCategoryName()).and().eq("isGame", cat.isGame);
            List<CategoriesIcons> list = builder.query();
            CategoriesIcons catIcon;
            // An existing icon row for the same name and game flag is reused, so only one row
            // exists per category.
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

    public static void toggleBatchActionFavourite(final Context context, final List<Integer> checkedIds) {
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = getHelper(context).getDaoInstalledAppInfoRuntime();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer id : checkedIds) {
                    // The flag is inverted per app, so mixed selections flip each one individually
                    // rather than setting them all to the same value.
                    InstalledAppInfo appInfo = getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(id);
                    appInfo.setFavorite(!appInfo.isFavorite());
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
                }
                return null;
            }
        });
    }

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

    public static boolean toggleFolderItemsSeparator(Context context, FolderItems resultObj) {
        boolean ret;
        try {
            UpdateBuilder<FolderItems, Integer> folderUpdate = getHelper(context).getDaoFolderItems().updateBuilder();
            folderUpdate.where().idEq(resultObj.getId());
            // This writes the separator value already held by resultObj; the caller is expected to
            // have toggled it before the call. It returns false on any failure.
            folderUpdate.updateColumnValue("separator", resultObj.isSeparator());
            folderUpdate.update();
            ret = true;
        } catch (Exception e) {
            Log.e("MLT_JUST_DB", "Error in toggleFolderItemsSeparator", e);
            ret = false;
        }
        return ret;
    }

    public static void updateAppVersion(Context context, int currentVersion) {
        try {
            DatabaseHelper helper = getHelper(context);
            Dao<DbVersion, Integer> dao = helper.getDaoDbVersion();
            DbVersion dbVersion = dao.queryForId(1);
            // Both version fields are set from AppSettings.columnCount, not from the
            // currentVersion argument. queryForId(1) returning null makes the next line throw a
            // NullPointerException that the SQLException catch does not handle.
            dbVersion.setAppversion(AppSettings.columnCount);
            dbVersion.setOldappversion(AppSettings.columnCount);
            dao.update(dbVersion);
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Unable to update version", e);
        }
    }

    public static void updateAppsWithBackup (Context context) {
        try {
            // Long.MAX_VALUE is passed as the cutoff so that every uninstalled app is checked.
            // Only apps found with a backup are updated, and the flag is never cleared.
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

    public static void updateCurrencies(final Context context) {
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = getHelper(context).getDaoInstalledAppInfoRuntime();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws SQLException {
                QueryBuilder<InstalledAppInfo, Integer> builder = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
                Where<InstalledAppInfo, Integer> whereClauses = builder.where();
                // Rows are picked when price > 0 OR currency is set, so free apps with a currency
                // are relabelled too.
                whereClauses.gt("price", 0);
                whereClauses.or().isNotNull("currency");
                List<InstalledAppInfo> update = builder.query();
                for (InstalledAppInfo appInfo : update) {
                    // Prices already in euro are kept; any other currency is converted with that
                    // currency's exchange rate. Every matched row then gets the configured
                    // currency code, so a second run sees the new code and may convert again.
                    if (!"€".equals(appInfo.getCurrency())) {
                        appInfo.setPrice(AppSettings.getInstance().convertPrice(AppSettings.getInstance().getExchangeRate(appInfo.getCurrency()), appInfo.getPrice()));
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

    public static int updateFolderItems(Context context, FolderItems folderItem) {
        int errors = 0;
        RuntimeExceptionDao<FolderItems, Integer> dao = getHelper(context).getDaoFolderItems();
        Dao.CreateOrUpdateStatus status = dao.createOrUpdate(folderItem);
        // createOrUpdate reports created or updated; an update is counted as one "error", so the
        // result is 0 after an insert and 1 after an update of an existing row.
        if (!status.isCreated()) //vuol dire updated
            errors++;

        return errors;
    }

    public static void updateInstalledAppInfo(final Context context, final InstalledAppInfo appInfo, final boolean applyTranscod) {
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = getHelper(context).getDaoInstalledAppInfoRuntime();
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                // An explicit personal category wins: the category is created if needed, and its
                // stored name is written back. Transcoding from the market category is used only
                // when no personal category is set and applyTranscod is true.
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
                    // A null appInfo is tolerated: the batch runs and nothing is written.
                    getHelper(context).getDaoInstalledAppInfoRuntime().update(appInfo);
                }
                return null;
            }
        });
    }

    public static void updateInstalledAppInfoLastUsedDate(Context context, long lastUsed, String packageName) {
        // The "lastUsed < ?" guard makes this monotonic: an older timestamp leaves the row
        // untouched. All values are bound as strings and compared by SQLite's type affinity on the
        // column.
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set lastUsed = ? where packageName = ? and lastUsed < ?", "" + lastUsed, "" + packageName, "" + lastUsed);
    }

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

    public static boolean updateInstalledAppInfoSize(Context context, InstalledAppInfo appInfo, PackageStats pStats) {
        boolean ret;
        RuntimeExceptionDao<InstalledAppInfo, Integer> dao = getHelper(context).getDaoInstalledAppInfoRuntime();
        UpdateBuilder<InstalledAppInfo, Integer> updateBuilder = dao.updateBuilder();
        try {
            Where<InstalledAppInfo, Integer> whereClause = updateBuilder.where();
            whereClause.idEq(appInfo.getId());
            // Each size column sums the internal and external parts reported by PackageStats, e.g.
            // codeSize 10 MB plus externalCodeSize 2 MB stores 12 MB.
            updateBuilder.updateColumnValue("totalCodeSize", pStats.codeSize + pStats.externalCodeSize);
            updateBuilder.updateColumnValue("totalCacheSize", pStats.cacheSize + pStats.externalCacheSize);
            updateBuilder.updateColumnValue("totalDataSize", pStats.dataSize + pStats.externalDataSize);
            updateBuilder.updateColumnValue("totalMediaSize", pStats.externalObbSize + pStats.externalMediaSize);
            updateBuilder.update();
            ret = true;

            // The in-memory object is updated only after the database write succeeded, so a failed
            // update leaves it unchanged.
            appInfo.setPackageStatsInfo(pStats);
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in updateInstalledAppInfoSize", e);
            ret = false;
        }
        return ret;
    }

    public static void updateInstalledAppInfoStats(Context context, long appEvents, long tsUsed, long totalFgDuration,
                                                   String packageName) {
        // launchCnt and lastUsed only move forward: a lower count or older timestamp is ignored.
        // totalFgTime is taken as launchCntSysPrev plus the new duration, so with
        // launchCntSysPrev=500 and totalFgDuration=120 the value becomes at least 620, and it
        // never drops below what is stored.
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = max(launchCnt, ?), lastUsed = max(lastUsed, ?), totalFgTime = max(totalFgTime, launchCntSysPrev + ?) where packageName = ?",
                String.valueOf(appEvents), String.valueOf(tsUsed), String.valueOf(totalFgDuration), packageName);
    }

    public static void updateInstalledAppInfoStatsAccessibilityEnded(Context context, String packageName, long totalFgDuration) {
        // ifnull treats a never-set total as 0; without it, adding to a NULL column would leave it
        // NULL.
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set totalFgTime = ifnull(totalFgTime, 0) + ? where packageName = ?",
                String.valueOf(totalFgDuration), packageName);
    }

    public static void updateInstalledAppInfoStatsAccessibilityStarted(Context context, long tsUsed, String packageName) {
        // Each accessibility start counts one launch and sets both lastUsed and lastEventTime to
        // the same timestamp, unconditionally, unlike the max-based stats update.
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = ifnull(launchCnt ,0) + 1, lastUsed = ?, lastEventTime = ? where packageName = ?",
                String.valueOf(tsUsed), String.valueOf(tsUsed), packageName);
    }

    public static void updateInstalledAppInfoStatsFull(Context context, AppEvent event) {
        // Launch count and foreground time are added to the stored values, while lastUsed is
        // overwritten even if it is older than the stored one.
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = ifnull(launchCnt ,0) + ?, lastUsed = ?, totalFgTime = ifnull(totalFgTime, 0) + ? where packageName = ?",
                String.valueOf(event.launchCount), String.valueOf(event.lastUsed), String.valueOf(event.foregroundTime), event.packageName);
    }

    /**
     * This stores the history baseline and zeroes totalFgTime; a later updateInstalledAppInfoStats
     * adds the baseline back through launchCntSysPrev, so the two must run in this order.
     */
    public static void updateInstalledAppInfoStatsHistory(Context context, long appEvents, String packageName) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCntSysPrev = ?, totalFgTime = 0 where packageName = ?",
                String.valueOf(appEvents), packageName);
    }

    public static void updateInstalledAppInfoUsageCnt(Context context, long appEvents, String packageName) {
        getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw(
                "update installedAppInfo set launchCnt = ? where packageName = ?", "" + appEvents, "" + packageName);
    }
}
