package com.dalrovo.android.justinstalled.db;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils2;
import com.dalrovo.android.justinstalled.utils.BitmapUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;

import app.folders.ApkManagerUtils;
import logging.LogTags;
import app.scraper.AppType;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Static data-access helpers over the app database. Each method obtains its DAOs through
 * getHelper(ctx), so callers pass a Context instead of holding a helper instance.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Adds AND clauses to an existing Where, so the caller must already have started at least one
     * condition on it. When skipPreferenceFilters is set, the query is left exactly as the caller
     * built it.
     */
    private static void applyPreferencesFilters(SearchFilters.SearchFiltersInstance cache, Where<InstalledAppInfo, Integer> where, Context ctx) throws SQLException {
        if (cache.skipPreferenceFilters)
            return;

        // Launchable-only filtering is dropped whenever the caller asks to include non-launchable
        // entries or to ignore launchability, even if launchableOnly is set.
        if ((cache.launchableOnly || cache.launchableIncluded) &&
                !cache.includeNonLaunchable && !cache.ignoreLaunchable) {
            where.and().eq("isLaunchable", true);
        }

        if (cache.excludeDisabled) {
            // Builds a subquery of appID values from tag relations marked isDisabled, then
            // restricts apps to ids in that set.
            QueryBuilder<InstalledAppsTags, Integer> dontScrapeQb = getHelper(ctx).getDaoInstalledAppsTags().queryBuilder();
            dontScrapeQb.selectColumns("appID").where()
                    .eq("isDisabled", true);
            where.and().in("id", dontScrapeQb);
        }

        if (cache.favoritesOnly || cache.favoritesIncluded) {
            where.and().eq("isFavorite", true);
        }

        // Keeps only rows whose activityName starts with "{{", which is how legacy shortcuts are
        // stored in that column.
        if (cache.legacyShortcutsOnly)
            where.and().like("activityName", "{{%");

        // Hidden apps are excluded unless a show-hidden flag is set. When a search text or label
        // is present and PrefsManager.includeHiddenInSearch is on, hidden apps stay visible in the
        // results.
        if (!cache.showHidden && !cache.showHiddenAlways &&
                (AppUtils.isNullOrEmpty(cache.searchText) && AppUtils.isNullOrEmpty(cache.searchLabel) || !PrefsManager.includeHiddenInSearch))
            where.and().eq("hidden", false);

        if (!cache.skipUninstalledFilter && !cache.showUninstalled && !cache.showUninstalledAlt) {
            // With the backup-only option and the APK manager present, the clause is meant to
            // admit apps that have a backup or are still installed. Without those conditions, only
            // installed apps pass.
            if (cache.withBackupOnly && ApkManagerUtils.isApkManagerAvailable())
                where.and(where.eq("hasBackup", true),
                        where.or().eq("uninstalled", false));
            else
                where.and().eq("uninstalled", false);
        }

        if (!cache.showSystemApps)
            where.and().eq("isSystem", false);
    }

    public static InstalledAppsTags createInstalledAppTag(Context ctx, int idApp, int idTag) {
        InstalledAppInfo appInfo = getInstalledAppInfo(ctx, idApp);
        PersonalTags personalTag = getPersonalTag(ctx, idTag);

        return createInstalledAppTag(ctx, appInfo, personalTag, false);
    }

    /**
     * Returns the stored intent with the same shortcutIntentUri if one exists, so each URI is kept
     * once. Otherwise the given object is stored. It is also returned when the lookup or store
     * throws, and in that case it may not have been saved.
     */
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

    /**
     * Finds a tag by id when one is set, otherwise by name, and creates it when absent. Returns
     * null for a null tag or one with neither id nor name. Returns null when an automatic tag
     * would overwrite an existing manual one and forced is false.
     */
    public static PersonalTags createPersonalTag(Context ctx, PersonalTags tag, boolean forced) {

        if (tag == null || (tag.getId() == null && tag.getTagName() == null))
            return null;

        QueryBuilder<PersonalTags, Integer> qb = getHelper(ctx).getDaoPersonalTags().queryBuilder();
        // Automatic tags are matched on originalName and manual ones on tagName. ASCII apostrophes
        // are swapped for U+2019 before matching, which assumes names are stored with that
        // character.
        if (tag.getId() == null)
            if (tag.isAutomatic())
                qb.where().like("originalName", tag.getTagName().replaceAll("\'", "’"));
            else
                qb.where().like("tagName", tag.getTagName().replaceAll("\'", "’"));
        else
            qb.where().eq("id", tag.getId());

        // The name lookup uses LIKE, so '%' or '_' in a tag name act as wildcards, and the first
        // match is taken.
        PersonalTags returned = qb.queryForFirst();
        if (returned == null) {
            returned = new PersonalTags(tag.getTagName());

            if (tag.getTagColor() != 0)
                returned.setTagColor(tag.getTagColor());
            returned.setTagIconPath(tag.getTagIconPath());
            // Inline icon bytes are written to a file and then cleared, so the database row keeps
            // only the icon path.
            if (tag.getTagIcon() != null) {
                returned.saveIconToFile(ctx, BitmapUtils.decodeBitmap(tag.getTagIcon()));
                returned.setTagIcon(null);
            }
            // New tags get Integer.MAX_VALUE as sortIdx so they sort after all existing tags.
            returned.setSortIdx(Integer.MAX_VALUE);
            returned.setAutomatic(tag.isAutomatic());

            getHelper(ctx).getDaoPersonalTags().create(returned);
        } else {
            if (!forced && tag.isAutomatic() && !returned.isAutomatic()) {
                Log.d("MLT_JUST_DB", String.format("DatabaseHelper.createPersonalTag: skipped %s-%s", returned.getTagName(), returned.getOriginalName()));
                return null;
            }

            // Only a forced call copies the incoming name, colour, icon and automatic flag onto
            // the existing row. A non-forced call just re-saves the row unchanged.
            if (forced) {
                returned.setTagName(tag.getTagName());

                if (tag.getTagColor() != 0)
                    returned.setTagColor(tag.getTagColor());
                returned.setTagIconPath(tag.getTagIconPath());
                if (tag.getTagIcon() != null) {
                    returned.saveIconToFile(ctx, BitmapUtils.decodeBitmap(tag.getTagIcon()));
                    returned.setTagIcon(null);
                }
                returned.setAutomatic(tag.isAutomatic());
            }
            getHelper(ctx).getDaoPersonalTags().update(returned);
        }

        return returned;
    }

    /**
     * Tag relations are removed only when deleteIcon is true; otherwise they are left pointing at
     * the deleted app. Failures removing relations are logged and do not stop the app row from
     * being deleted.
     */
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
                // A null icon path makes the File constructor throw, which the catch below
                // absorbs.
                File fileToDelete = new File(installedAppInfo.getAppIconPath());
                if (fileToDelete.exists())
                    fileToDelete.delete();
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Error in deleteInstalledAppInfo", e);
            }
        }
    }

    /**
     * Regenerates the stored icon of every app. A custom icon is saved before the reset and
     * reapplied afterwards, so the reset does not discard it.
     */
    public static void extractAppIcons(Context ctx, boolean skipUninstalled) {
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
            appInfo.resetAppIcon(ctx);
            if (backupCustomIcon) {
                appInfo.setCustomAppIcon(BitmapUtils.decodeBitmap(backupIcon), ctx);
            }
            updateInstalledAppInfo(ctx, appInfo, false);
        }
    }

    /**
     * Returns the live folder of the given type, creating it on demand. When rootId is given, the
     * new folder is also linked as an item, into that root folder or a default parent if the root
     * is not found. Returns null on a database error.
     */
    public static Folders findLiveFolderRte(Context ctx, Folders.FOLDER_TYPE folderType, boolean createIfNotExist, Integer rootId, boolean hidden) {
        Folders retValue = null;
        try {
            retValue = findLiveFolder(ctx, folderType, null);

            if (retValue == null && createIfNotExist) {
                PersonalTags tag = PersonalTags.buildLiveTag(ctx, ShortcutUtils.FolderType.fromCode(folderType.value));
                Folders newFolder = new Folders(ctx, tag);
                retValue = createFolder(ctx, newFolder);

                // A newly created favourites folder defaults to manual sort order.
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

    /**
     * Merges personal categories with the distinct market categories of uncategorised apps. A
     * market category that matches a personal category by name and isGame only flags it. An
     * unmatched one is added as a new entry. The default category is sorted first and the rest by
     * name.
     */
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
                    // Raw query results are strings, so isGame is compared as "1" or "0" text.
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
                // The default-category check runs before comparing names, keeping that entry at
                // the head. With defaultCategory null, equals is always false and plain name order
                // applies.
                if (o2.categoryName.equals(defaultCategory))
                    return 1;
                else if (o1.categoryName.equals(defaultCategory))
                    return -1;
                else
                    return o1.categoryName.compareTo(o2.categoryName);
            }
        });

        return new ArrayList<>(retornata);
    }

    /**
     * Temporarily replaces the global SearchFilters state with a tracked-only filter, so
     * applySorts sees only the requested order. The caller's state is restored before the query
     * runs.
     */
    public static List<InstalledAppInfo> getAllLaunchableAppsInfo(Context ctx, SearchFilters.SortOrder order,
                                                                  boolean ignoreDoNotScrape) {
        SearchFilters.SearchFiltersInstance cache = SearchFilters.getCurrent();
        SearchFilters.clearCurrent();
        SearchFilters.currentTrackedOnly = true;

        if (order != null)
            SearchFilters.currentSortOrder = order;

        QueryBuilder<InstalledAppInfo, Integer> qb =
                getHelper(ctx).getDaoInstalledAppInfoRuntime().queryBuilder();
        // When ignoreDoNotScrape is true, apps marked dontScrape are excluded.
        if (ignoreDoNotScrape) {
            qb.where().eq("isLaunchable", true).and().eq("dontScrape", false);
        } else {
            qb.where().eq("isLaunchable", true);
        }

        if (order != null) {
            applySorts(qb, SearchFilters.getCurrent());
        }

        SearchFilters.setCurrent(cache);

        return qb.query();
    }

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

    public static List<PersonalTags> getAllTagsAndCount(Context ctx, boolean sort, boolean countApps) {
        return getAllTagsAndCount(ctx, sort, countApps, false);
    }

    protected static QueryBuilder<InstalledAppInfo, Integer> getCurrentFilteredAppListQueryBuilder(Context ctx, boolean applyCondition) throws SQLException {
        return getCurrentFilteredAppListQueryBuilder(ctx, SearchFilters.getCurrent(), applyCondition);
    }

    public static List<Folders> getFolder(Context ctx, String folderLabelRate) {
        return getHelper(ctx).getDaoFolders().queryForEq("folderLabel", folderLabelRate);
    }

    public static InstalledAppInfo getInstalledAppInfo(Context context, ComponentName componentName) {
        return getInstalledAppInfo(context, componentName, false);
    }

    public static MasterShortcutIntent getMasterShortcutIntent(Context ctx, String shortcutIntentUri) {
        QueryBuilder<MasterShortcutIntent, Integer> qb = getHelper(ctx).getDaoMasterShortcutIntents().queryBuilder();
        qb.where().eq("shortcutIntentUri", shortcutIntentUri);
        return qb.queryForFirst();
    }

    /**
     * The default category, when given, is always placed first, ahead of the sorted database rows.
     * A failure building the where clause returns null, while a failing query returns just the
     * default entry.
     */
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

    public static List<PersonalTags> getPersonalTags(Context ctx, int mode, boolean skipAutomatic) {
        return getPersonalTags(ctx, mode, skipAutomatic, PrefsManager.disableAutoTags);
    }

    /**
     * Builds a raw Android cursor over the filtered app list instead of loading entity objects.
     * The row limit is taken from AppUtils2.selectedIndex. The wrapper exposes the "id" column
     * under the name cursor adapters expect.
     */
    public static Cursor prepareCachedAppsListCursor(Context ctx, SearchFilters.SearchFiltersInstance filter, boolean skipSort) throws SQLException {
        Log.d("MLT_JUST_DB", "prepareCachedAppsListCursor");
        long elapsed = System.currentTimeMillis();

        QueryBuilder<InstalledAppInfo, Integer> qb = getCurrentFilteredAppListQueryBuilder(ctx, filter);

        if (!skipSort)
            applySorts(qb, filter);

        qb.limit((long) AppUtils2.selectedIndex);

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

    /**
     * Renames a personal category, merging into an existing category when the new name is already
     * used. Apps and transcoding rows that point at the old category are moved in one batch, and
     * the old category row is then deleted.
     */
    public static void renameCategory(final Context ctx, final String newName, final PersonalCategories personalCategory, final AppType appType) {
        final PersonalCategories existingCategory = findPersonalCategoryByName(ctx, personalCategory.getCategoryName(), personalCategory.isGame() ? AppType.GAME : AppType.APP);

        /**** Create new category, if need ****/
        PersonalCategories newCategory = findPersonalCategoryByName(ctx, newName, appType == null ? (personalCategory.isGame() ? AppType.GAME : AppType.APP) : appType);

        if (newCategory == null) {
            // With no appType given, the new category keeps the game or app kind of the source
            // category.
            newCategory = new PersonalCategories(newName, appType == null ? personalCategory.isGame : appType == AppType.GAME);

            // The icon is copied only when the source is not a stored category.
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
                public Object call() {
                    createCategoriesTranscod(ctx, personalCategory.getCategoryName(), newName, true);
                    return null;
                }
            });
        } else {
            // caso avanzato: rinomina categoria esistente. Deve gestire record collegati
            getHelper(ctx).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    createCategoriesTranscod(ctx, personalCategory.getCategoryName(), newName, false);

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

    /**
     * Tags every listed app in one batch and notifies listeners per package. Every id must exist,
     * because a missing row yields null and the package lookup then fails.
     */
    public static void applyTag(Context ctx, final List<Integer> appIds, PersonalTags tag) {
        getHelper(ctx).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() {
                for (Integer appId : appIds) {
                    InstalledAppInfo app = getHelper(ctx).getDaoInstalledAppInfoRuntime().queryForId(appId);
                    createInstalledAppTag(ctx, app, tag);
                    AppUtils2.notifyAppChangedByPackage(ctx, app.getPackageName());
                }
                return null;
            }
        });
    }

    /**
     * Deletes a folder, its items and, recursively, subfolders that no other folder references.
     * The whole deletion runs in one batch.
     */
    public static void deleteFolder(Context ctx, final Folders folder) {
        if (folder != null) {
            getHelper(ctx).getDaoFolders().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    QueryBuilder<FolderItems, Integer> qb = getHelper(ctx).getDaoFolderItems().queryBuilder();
                    qb.where().eq("folderId", folder.getId());
                    List<FolderItems> items = qb.query();
                    for (FolderItems fi : items) {
                        int folderId = fi.getOrigId();
                        // Skipping self-references and folders that are still referenced elsewhere
                        // prevents endless recursion and the loss of shared folders.
                        if (fi.getTypeAsEnum() == FolderItems.ITEM_TYPE.FOLDER && !isFolderReferenced(ctx, folderId, folder.getId()) && folderId != folder.getId()) {
                            deleteFolder(ctx, getFolder(ctx, folderId));
                        }

                        getHelper(ctx).getDaoFolderItems().delete(fi);
                    }
                    getHelper(ctx).getDaoFolders().delete(folder);
                    try {
                        // Favourites and untagged folders are recreated by their getters right
                        // after deletion, so these built-in folders always exist.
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
}
