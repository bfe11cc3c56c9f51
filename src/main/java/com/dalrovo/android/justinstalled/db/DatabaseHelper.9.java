package com.dalrovo.android.justinstalled.db;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.CommonUtils;
import app.scraper.AppType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import logging.LogConfig;

@SuppressWarnings({"unchecked"})
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // Builds the WHERE clause for the app list from a filter set; null filters fall back to the
    // current global instance. With buildTagsAndCountQuery true the tag include/exclude, folder
    // and untagged branches are skipped, so the query can be nested as a subquery by
    // getAllTagsAndCount.
    protected static QueryBuilder<InstalledAppInfo, Integer> getCurrentFilteredAppListQueryBuilder(Context context, SearchFilters.SearchFiltersInstance p_filters, boolean buildTagsAndCountQuery) throws SQLException {
        SearchFilters.SearchFiltersInstance filters = (p_filters == null) ? SearchFilters.getCurrentInstance() : p_filters;

        QueryBuilder<InstalledAppInfo, Integer> query = DatabaseHelper.getHelper(context).
                getDaoInstalledAppInfoRuntime().queryBuilder();

        final Where<InstalledAppInfo, Integer> where = query.where();

        // Each selected store origin pushes one eq clause; or(numTrue) folds them into a single OR
        // group, and the trailing and() joins that group with the search clause that follows. With
        // only one origin selected no OR is needed, so numTrue must stay exact.
        if (filters.hasStoreOriginFilter()) {
            int numTrue = 0;
            if (filters.originGoogle) {  where.eq("storeOriginCode", 1); numTrue++; }
            if (filters.originAmazon) {  where.eq("storeOriginCode", 2); numTrue++; }
            if (filters.originAppLib) { where.eq("storeOriginCode", 3); numTrue++; }
            if (filters.originNull) { where.eq("storeOriginCode", -1); numTrue++; }
            if (filters.originUnknown) { where.eq("storeOriginCode", 0); numTrue++; }
            if (filters.originManual) { where.eq("storeOriginCode", 4); numTrue++; }
            if (numTrue > 1) { where.or(numTrue ); }
            where.and();
        }

        // Every branch below adds exactly one clause (an OR group or isNotNull), which the
        // following and() calls depend on to have a left operand.
        if (PrefsManager.useFullWildcard) {
            // A T9 query takes precedence over free text. Here the app name uses getAppNameQuery()
            // while the aux name uses the raw searchText.
            if (filters.t9Query != null) {
                where.or(  where.like("appNameT9", "%" +  filters.t9Query + "%"),
                           where.like("auxNameT9", "%" +  filters.t9Query + "%"));
            } else if ((filters.searchText != null) && filters.searchOriginalNames()) {
                where.or( where.like("appName", String.format("%%%s%%", filters.getAppNameQuery().replace('\'', '%').replace("\"", "%"))),
                          where.like("auxName", String.format("%%%s%%", filters.searchText.replace('\'', '%').replace("\"", "%"))));
            } else if (filters.searchText != null && !filters.searchOriginalNames() && filters.keepSpaces()) {
                where.or( where.like("appNameNormalized", String.format("%%%s%%", filters.getAppNameQuery().replace('\'', '%').replace("\"", "%"))),
                          where.like("auxNameNoSp", String.format("%%%s%%", filters.searchText.replace('\'', '%').replace("\"", "%"))),
                          where.like("packageName", PrefsManager.includePackagesInSearch ? String.format("%%%s%%", filters.searchText) : ""));
            } else if (filters.searchText != null && !filters.searchOriginalNames() && !filters.keepSpaces()) {
                where.or( where.like("appNameNormalizedNoSp", String.format("%%%s%%", filters.getAppNameQuery().replace('\'', '%').replace("\"", "%"))),
                          where.like("auxNameNoSp", String.format("%%%s%%", filters.searchText.replace('\'', '%').replace("\"", "%"))),
                          where.like("packageName", PrefsManager.includePackagesInSearch ? String.format("%%%s%%", filters.searchText) : ""));
            } else {
                where.isNotNull("packageName");
            }
        } else {
            // Same branch order as above, but every column matches against searchText directly and
            // package names are never searched.
            if (filters.t9Query != null) {
                where.or(  where.like("appNameT9", "%" +  filters.t9Query + "%"),
                           where.like("auxNameT9", "%" +  filters.t9Query + "%"));
            } else if (filters.searchText != null && filters.searchOriginalNames()) {
                where.or( where.like("appName", String.format("%%%s%%", filters.searchText.replace('\'', '%').replace("\"", "%"))),
                          where.like("auxName", String.format("%%%s%%", filters.searchText.replace('\'', '%').replace("\"", "%"))));
            } else if (filters.searchText != null && !filters.searchOriginalNames() && filters.keepSpaces()) {
                where.or( where.like("appNameNormalized", String.format("%%%s%%", filters.searchText.replace('\'', '%').replace("\"", "%"))),
                          where.like("auxNameNoSp", String.format("%%%s%%", filters.searchText.replace('\'', '%').replace("\"", "%"))));
            } else if (filters.searchText != null && !filters.searchOriginalNames() && !filters.keepSpaces()) {
                where.or( where.like("appNameNormalizedNoSp", String.format("%%%s%%", filters.searchText.replace('\'', '%').replace("\"", "%"))),
                          where.like("auxNameNoSp", String.format("%%%s%%", filters.searchText.replace('\'', '%').replace("\"", "%"))));
            } else {
                where.isNotNull("packageName");
            }
        }

        // Each optional flag is and-ed onto the clause built so far, so they narrow the result
        // cumulatively.
        if (filters.onlyUninstalled) where.and().eq("uninstalled", Boolean.TRUE);
        if (filters.onlyWithBackup) where.and().eq("hasBackup", Boolean.TRUE);
        if (filters.onlyHidden) where.and().eq("hidden", Boolean.TRUE);

        if (filters.onlyNotLaunchable) where.and().eq("isLaunchable", Boolean.FALSE);

        // Only rows with a price strictly above zero count as paid; a zero price is excluded.
        if (filters.onlyPaid) where.and().gt("price", 0);

        // A GAME value in either appType or forcedAppType wins over APP, because it is checked
        // first.
        if (filters.appType == AppType.GAME || filters.forcedAppType == AppType.GAME) {
            where.and().eq("isGame", Boolean.TRUE);
        } else if (filters.appType == AppType.APP || filters.forcedAppType == AppType.APP) {
            where.and().eq("isGame", Boolean.FALSE);
        }

        // The tag branches and the folder and untagged branches are mutually exclusive; only the
        // first matching filter is applied. An unknown tag name adds no clause at all.
        if (filters.tagName != null && !buildTagsAndCountQuery) {
            PersonalTags t = findPersonalTag(context, filters.tagName);
            if (t != null) {
                QueryBuilder<InstalledAppsTags, Integer> subQuery = DatabaseHelper.getHelper(context).getDaoInstalledAppsTags().queryBuilder();
                // Only enabled tag assignments count, so an app whose tag is disabled is not
                // matched.
                subQuery.selectColumns("appID").where().eq("tagID", t.getId()).and().eq("isDisabled", Boolean.FALSE);
                where.and().in("id", subQuery);
            }

        } else if (AppUtils.isNotEmpty(filters.excludedTagName)) {
            // exclude the apps carrying the excluded tag
            PersonalTags t = findPersonalTag(context, filters.excludedTagName);
            // An excluded tag that cannot be found leaves the list unfiltered by tag.
            if (t != null) {
                QueryBuilder<InstalledAppsTags, Integer> subQuery = DatabaseHelper.getHelper(context).getDaoInstalledAppsTags().queryBuilder();
                subQuery.selectColumns("appID").where().eq("tagID", t.getId()).and().eq("isDisabled", Boolean.FALSE);
                where.and().notIn("id", subQuery);
            }

        } else if (filters.folderFilter != null) {
            // A negative folderFilter is not a folder id. Only the value -3 adds a clause; other
            // negative values add nothing.
            if (filters.folderFilter < 0) {
                if ((-filters.folderFilter) == 3) {
                    where.and().eq("isFavorite", Boolean.FALSE);
                }

            }  else  {
                // A non-negative folderFilter is a folder id; apps with a type 0 item in that
                // folder are removed from the list.
                QueryBuilder<FolderItems, Integer> subQuery = DatabaseHelper.getHelper(context).getDaoFolderItems().queryBuilder();
                subQuery.selectColumns("origId").where().eq("folderId", filters.folderFilter).and().eq("type", 0);
                where.and().notIn("id", subQuery);
            }

        } else if (filters.onlyUntagged) {
            // With automatic tags disabled, an app that carries only automatic tags still counts
            // as untagged.
            if (PrefsManager.disableAutoTags) {
                where.and().raw("NOT EXISTS (SELECT 1 FROM `installedapps_tags` WHERE (`isDisabled` <> 1 AND installedappinfo.id=appID AND `tagID` NOT IN (SELECT `id` FROM `personal_tags` WHERE `isAutomatic` = 1 )))");

            } else {
                where.and().raw("(NOT exists (SELECT 1 FROM `installedapps_tags` WHERE `isDisabled` <> 1 AND `installedappinfo`.id = appID))");
            }
        }

        // An app counts as inside a folder if it is placed there directly, or if it carries the
        // tag a type 0 folder is linked to through auxKey.
        if (filters.onlyOutsideFolders) {
            where.and().raw("(NOT EXISTS (SELECT 1 FROM `folder_items` WHERE installedappinfo.id=origId AND `type` = 0) AND NOT EXISTS (SELECT 1 FROM `installedapps_tags` WHERE installedappinfo.id=appID AND `tagID` IN (SELECT `auxKey` FROM `folders` WHERE `type` = 0 )))" );
        }

        // Applied after the filter clauses so the preference-based restrictions are and-ed onto
        // the full set.
        applyPreferencesFilters(filters, where, context);

        // Skipped when onlyUntagged is set. The three pushed clauses are combined in stack order:
        // and(2) joins marketCategory with isNull, or(2) joins that with personalCategory, and the
        // last and(2) joins the group with everything before it.
        if (filters.category != null && !filters.onlyUntagged) {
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


    // A class name of "###" means no specific activity, so the lookup goes by package alone and
    // ignoreB selects the first-by-package mode.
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

    // With an empty activityName the match is on the package row whose activityName is NULL,
    // unless returnFirstByPackageName accepts any row of that package. Returns null when nothing
    // matches; SQL errors are rethrown unchecked.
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

    public static InstalledAppInfo getInstalledAppInfo(Context context, Integer pk) {
        // A null key returns null without querying.
        if (pk == null) return null;

        return (InstalledAppInfo) DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().queryForId(pk);
    }

    public static List<InstalledAppInfo> getAllLaunchableAppsInfo(Context context) {
        return getAllLaunchableAppsInfo(context, (SearchFilters.SortMode) null );
    }


    public static List<PersonalTags> getAllTagsAndCount(Context context, boolean showAppCount, boolean ignoreAutomaticTags, boolean filterOutCategories) {
        return getAllTagsAndCount(context, showAppCount, ignoreAutomaticTags, filterOutCategories, null);
    }

    // Returns the tags together with the number of apps per tag. The literal "installedappinfo a"
    // in the SQL is textually replaced by the filtered app query as a subquery, so that alias text
    // must stay exactly as written in each SQL string.
    public static List<PersonalTags> getAllTagsAndCount(Context context, boolean showAppCount, boolean ignoreAutomaticTags, boolean filterOutCategories, SearchFilters.SearchFiltersInstance filters) {
        String sql = "";
        DatabaseHelper helper = getHelper(context);
        if (!showAppCount) {

            // A left join keeps tags that have no matching apps, and they report a count of 0.
            if (!filterOutCategories) {
                sql = "select DISTINCT b.id, b.tagName, b.tagColor, b.tagIcon, b.sortIdx, b.tagIconPath, b.isAutomatic, b.originalName, count(a.id) from personal_tags b\n" +
                        "left join installedapps_tags at on b.id = at.tagId and at.isDisabled=0\n" +
                        "left join installedappinfo a on at.appId = a.id\n" +
                        (ignoreAutomaticTags ? "where b.isAutomatic = 0\n" : "") +
                        "group by b.id\n" +
                        "order by b.sortidx, b.id";

            } else {
                // The inner joins keep only tags that have apps. Tags whose linked type 0 folder
                // has a type 3 item are dropped.
                sql = "select DISTINCT b.id, b.tagName, b.tagColor, b.tagIcon, b.sortIdx, b.tagIconPath, b.isAutomatic, b.originalName, count(a.id) from installedappinfo a\n" +
                        "inner join installedapps_tags at on at.appid=a.id and at.isDisabled=0\n" +
                        "inner join personal_tags b on b.id=at.tagid\n" +
                        (ignoreAutomaticTags ? "where b.isAutomatic = 0 and \n" : "where ") +
                        "not exists (select 1 from folder_items fi inner join folders fo on (fi.origId=fo.id and fo.type=0 and fo.auxkey=b.id) where fi.type=3)\n" +
                        "group by b.id\n" +
                        "order by b.sortidx, b.id";
            }

            // If building the subquery fails, the unfiltered SQL is still run against the whole
            // table.
            try {
                final String appsQueryStmt = "(" + getCurrentFilteredAppListQueryBuilder(context, filters, true).prepare().
                        getStatement().toString() + ") a";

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
            // The column types must match the order of the select list, ending with the count, so
            // that buildTagsDefaultMapper reads each field correctly.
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
            // A failed query yields an empty list rather than an exception.
            Log.e("MLT_JUST_DB", "Error in getAllTagsUsed", e );
        }

        return list;
    }


    // Disabled assignments are ordered last. ignoreDisabled=true includes them, and each returned
    // tag is marked with whether it is automatic or disabled for this app.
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
                personalTag = (PersonalTags) DatabaseHelper.getHelper(context).
                    getDaoPersonalTags().queryForId(appsTag.getTag().getId());

                // Skips tags that are automatic on the tag itself, whatever the per-app assignment
                // says.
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


    // A folder counts as orphaned when no item of type LIVE_FOLDER or higher refers to it. On a
    // SQL error it is also reported as orphaned.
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

    public static boolean isAppTagged(Context context, InstalledAppInfo ai, boolean ignoreAutoTags, boolean ignoreSystem) {
        if (ai != null) {
            // Non-launchable apps are reported as tagged when ignoreSystem is set, so they never
            // show as untagged.
            if (ignoreSystem && !ai.isLaunchable()) {
                return true;
            }

            return ai.getTags(context, ignoreAutoTags).size() > 0;
        }

        return false;
    }


    public static InstalledAppsTags createInstalledAppTag(Context context, InstalledAppInfo appInfo, int tagId) {
        return createInstalledAppTag(context, appInfo, getPersonalTag(context, Integer.valueOf(tagId)), false);
    }

    public static InstalledAppsTags createInstalledAppTag(Context context, InstalledAppInfo appInfo, PersonalTags tag) {
        return createInstalledAppTag(context, appInfo, tag, false);
    }

    // Reuses an existing assignment and re-enables it if it was disabled; otherwise creates one.
    // Errors are logged and can leave a null return.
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

    public static byte[] getCategoryIcon(Context context, String categoryName, boolean isGame) {
        try {
            QueryBuilder<CategoriesIcons, Integer> query = DatabaseHelper.getHelper(context).
                    getDaoCategoriesIcons().queryBuilder();

            query.where().eq("categoryName", categoryName).and().eq("isGame", isGame);
            List<CategoriesIcons> cIcons = query.query();

            // When several icons match, only the first row is used.
            if (cIcons != null && cIcons.size() > 0) {
                return cIcons.get(0).getCategoryIcon();
            }
        } catch (SQLException e) {
            Log.e("MLT_JUST_DB", "Error in getCategoryIcon", e);
        }

        return null;

    }

    public static void deletePersonalTagFromApp(Context context, PersonalTags pTag, InstalledAppInfo ai) {
        deletePersonalTagFromApp(context, pTag, ai, false);
    }

    // Runs as one batch. disable=true keeps the assignment but marks it disabled; otherwise it is
    // removed from the tag's collection and the tag is saved afterwards.
    public static void deletePersonalTagFromApp(final Context context, final PersonalTags p, final InstalledAppInfo ai, final boolean disable) {
        if (ai == null || p == null) {
            Log.d("MLT_JUST_DB", String.format("DatabaseHelper.deletePersonalTagFromApp: NULL PASSED"));
            return;
        }

        DatabaseHelper.getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                Iterator<InstalledAppsTags> it = p.appsTags.iterator();
                while (it.hasNext()) {
                    try {
                        InstalledAppsTags appsTag = it.next();
                        // Compares the int values rather than the Integer objects, so equal ids
                        // still match when they are different Integer instances.
                        if (appsTag.getApp().getId().intValue() == ai.getId().intValue()) {
                            if (disable) {
                                appsTag.setDisabled(true);
                                updateInstalledAppTag(context, appsTag);
                                CommonUtils.notifyShouldRefreshTags(context);
                            } else {
                                it.remove();
                            }

                            Log.d("MLT_JUST_DB", String.format("DatabaseHelper.call: disabled %d", ai.getId()));
                        }
                    } catch (Exception e) {
                        Log.e(LogConfig.TAG, "Error in call", e );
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
