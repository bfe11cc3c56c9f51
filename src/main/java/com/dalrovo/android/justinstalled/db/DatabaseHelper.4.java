package com.dalrovo.android.justinstalled.db;
import android.content.Context;
import android.util.Log;
import applog.LogTags;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.BlacklistUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private RuntimeExceptionDao<FolderItems, Integer> daoFolderItems;

    /**
     * Returns apps whose activityName starts with "{{", the same prefix the WORK view and
     * getDualAppsPackageNames use. On a query error it logs and returns an empty list, never null.
     */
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

    /**
     * Each result row is {packageName, activityName} as strings. Unlike getDualApps, this also
     * drops uninstalled and non-launchable apps, and it catches every exception, so any failure
     * yields an empty list.
     */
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

    /**
     * OrmLite's queryForId gives null when no folder has this id, so callers must handle null.
     */
    public static Folders getFolder(Context context, Integer folderId){
        return getHelper(context)
                .getDaoFolders()
                .queryForId(folderId);
    }

    /**
     * Every branch of every union below must yield the same 20 columns in the same order, matching
     * dataTypes and the mapper. In order: id, origId, type, color, auxKey, label, iconPath,
     * sortIdx, separator, updateDate, installDate, lastUsed, launchCnt, totalFgTime, sort label,
     * lastEventTime, excludeFromStatsSort, total size, isGame, isFavorite. Non-app rows pad the
     * app-only columns with 0. Adding or moving a column means changing all branches, dataTypes
     * and the positional ORDER BY numbers together.
     */
    public static List<FolderItems> getFolderItems(Context context, Folders f, boolean useFolderHeaders, SearchFilters.SortOrder sortOrder){
        // In the root folder, also list folders not contained in any other folder
        String useFolderHeaderStr = (useFolderHeaders && f.isRoot())
                ? "select 0, fo.id, case when fo.type=100 then 100 else 3 end, fo.folderColor, fo.auxKey, fo.folderLabel, fo.folderIconPath, -9999999, 0, 0, 0, 0, 0, 0, fo.folderLabel, 0, 0, 0, 0, 0 from folders fo\n" +
                        "where fo.id > 0 and not exists(select 1 from folder_items fi where fi.origId=fo.id and fi.type in (100, 3))\n" +
                        "union\n"
                : "";

        // Stays null for a folder type with no case below.
        String sql = null;
        switch (f.getTypeAsEnum()) {
            case USER_FOLDER:
                // Binds three "?" in order, all set to the folder id in the USER_FOLDER call
                // below. UNION, not UNION ALL, also drops rows that are identical in all 20
                // columns.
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
                // App rows use -a.id as their id. This keeps them apart from folder_items ids,
                // since these rows have no folder_items entry, while origId keeps the real app id.
                // The first "?" is the tag id, bound from f.getAuxKey(). The other two are the
                // folder id.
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
                // With PrefsManager.disableAutoTags set, only non-automatic tags count, so an app
                // with only automatic tags still counts as untagged. Otherwise any enabled tag
                // link counts. This branch has no "?", so only two parameters are bound.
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
                // The first "?" is the isGame value: "0" for ALL_APPS and "1" for ALL_GAMES, so
                // the two cases share one statement.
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
                // Uses sortIdx2 rather than sortIdx in the sortIdx column, so the ALL view keeps
                // its own manual order.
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
                // Lists only the "{{"-prefixed activities, as in getDualApps, without the
                // uninstalled or launchable filters.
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
                // Puts a.rating in the sortIdx column, so a sort on that column orders favourites
                // by rating.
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
                // Positional ORDER BY: column 17 (excludeFromStatsSort) ascending puts excluded
                // apps last. Then column 13 (launchCnt) or 14 (totalFgTime) descending, chosen by
                // PrefsManager.launchCntAsUsage. The folder branch passes '' as the sort label
                // here.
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
                // Runs while the SQL is being built, so it always comes before the query executes
                // below.
                BlacklistUtils.updateAppStats(context, null);
                break;

            case LAST_USED:
                BlacklistUtils.updateAppStats(context, null);
                // Stats are refreshed before ordering by column 12 (lastUsed) descending, with
                // column 17 ascending first as in MOST_USED.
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
                BlacklistUtils.updateAppStats(context, null);
                // The app branch keeps only games. The ordering is the same as LAST_USED.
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

    // If building the filter statement fails, the error is only logged and the SQL runs against
    // the unfiltered installedappinfo table.
    try {
        // Restrict the app rows to the currently filtered app list
        String installedAppInfoQueryStmt = "(" + DatabaseHelper.getCurrentFilteredAppListQueryBuilder(
                context,
                SearchFilters.getCurrentInstance(),
                true
        ).prepare().getStatement().toString() + ") a";
        // Every "installedappinfo a" in the SQL becomes the filtered app subquery aliased "a", so
        // the a.* column names must exist in that subquery. Text written differently, such as
        // another alias or case, is not replaced.
        sql = sql.replace("installedappinfo a", installedAppInfoQueryStmt);

        Log.d("MLT_JUST_DB", String.format("DatabaseHelper.getFolderItems: %d\n%s", f.getId(), sql));

    } catch (SQLException e) {
        String msgError = "Error in getFolderItems";
        Log.e("MLT_JUST_DB", msgError, e);
    }

    // Stays empty and is returned as is when the query fails or no case matched.
    List<FolderItems> list = new ArrayList<>(20);
    RuntimeExceptionDao<FolderItems, Integer> dao = DatabaseHelper.getHelper(context).getDaoFolderItems();
    try {
            GenericRawResults<FolderItems> results = null;
            // Must line up one-to-one with the 20 selected columns. For example, column 12
            // (lastUsed) is LONG and column 13 (launchCnt) is INTEGER.
            DataType dataTypes[] = new DataType[]{
                    DataType.INTEGER, DataType.INTEGER,DataType.INTEGER, DataType.STRING, DataType.INTEGER, DataType.STRING, DataType.STRING,
                    DataType.INTEGER, DataType.INTEGER, DataType.LONG, DataType.LONG, DataType.LONG, DataType.INTEGER, DataType.LONG, DataType.STRING,
                    DataType.LONG, DataType.INTEGER, DataType.LONG, DataType.INTEGER, DataType.INTEGER};
            RawRowObjectMapper<FolderItems> mapper = buildFolderItemsDefaultMapper(f.getId());
            // The number and order of the String arguments must match the "?" placeholders of the
            // statement built above for the same type.
            switch (f.getTypeAsEnum()) {
                case USER_FOLDER:
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            String.valueOf(f.getId()), String.valueOf(f.getId()), String.valueOf(f.getId()));
                    break;

                case TAG:
                    // The first argument, the tag id, is the auxKey of the tag folder, not its own
                    // id.
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            String.valueOf(f.getAuxKey()),
                            String.valueOf(f.getId()),
                            String.valueOf(f.getId()));
                    break;

                case UNTAGGED:
                    // Two parameters: the folder id for the folder-item and shortcut branches. The
                    // app branch has no "?".
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            String.valueOf(f.getId()), String.valueOf(f.getId()));
                    break;

                case ALL_APPS:
                    results = dao.queryRaw(sql, dataTypes, mapper,
                            "0", String.valueOf(f.getId()), String.valueOf(f.getId()));
                    break;

                case ALL_GAMES:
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

}
