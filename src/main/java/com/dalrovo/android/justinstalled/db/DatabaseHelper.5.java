package com.dalrovo.android.justinstalled.db;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;
import logging.LogTags;
import app.scraper.AppType;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final AtomicInteger usageCounter = new AtomicInteger(0);
	private static DatabaseHelper helper = null;

	/**
	 * All callers share one instance. The counter counts every call, including the static helpers
	 * in this class, and nothing shown here decrements it.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	public static List<InstalledAppInfo> getInstalledAppInfo(Context context, String packageName) {
		RuntimeExceptionDao<InstalledAppInfo, Integer> daoInstalledAppInfoRuntime =
				getHelper(context).getDaoInstalledAppInfoRuntime();
		return daoInstalledAppInfoRuntime.queryForEq("packageName", packageName);
	}

	public static InstalledAppInfo getInstalledAppInfoByPackage(Context context, String pkgName) {
		RuntimeExceptionDao<InstalledAppInfo, Integer> daoInstalledAppInfoRuntime = getHelper(context).getDaoInstalledAppInfoRuntime();
		List<InstalledAppInfo> result = daoInstalledAppInfoRuntime.queryForEq("packageName", pkgName);
		// If several rows share the package name, this returns the first one the DAO yields.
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

	public static boolean isShortcutIntentUsed(Context context, ShortcutIntent sc) {
		StatementBuilder<FolderItems, Integer> qb = DatabaseHelper.getHelper(context).getDaoFolderItems().queryBuilder();
		Where<FolderItems, Integer> where = qb.where();
		try {
			where.eq("origId", sc.getId());
			where.and();
			where.eq("type", 1);
			long cnt = where.countOf();
			// With the type fixed at 1, only folder items of that type that point at this shortcut
			// are counted.
			return (cnt>0?true:false);
		} catch (SQLException e) {
			Log.e(LogTags.TAG,  "Error in isShortcutIntentUsed", e);
		}
		// When the query fails, the shortcut is reported as used, so callers err toward keeping
		// it.
		return true;
	}

	public static boolean isFolderOrphan(Context context, int folderId) {
		Folders folder = getFolder(context, Integer.valueOf(folderId));
		if (folder == null) {
			return false;
		}
		return isFolderOrphan(context, folder);
	}

	public static boolean isFolderReferenced(Context context, int folderId, int skipId) {
		QueryBuilder<FolderItems, Integer> queryBuilder = DatabaseHelper.getHelper(context).getDaoFolderItems().queryBuilder();
		try {
			// Item types at or above LIVE_FOLDER all count as folder references. skipId excludes
			// one item, such as the reference that is being removed. A failed query is treated as
			// referenced.
			List<FolderItems> liveFolders = queryBuilder.where().ge("type", FolderItems.ITEM_TYPE.LIVE_FOLDER.value).and().eq("origId", folderId).and().ne("id", skipId).query();
			return (liveFolders.size() > 0);
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in isFolderReferenced", e);
		}
		return true;
	}

	public static int getFolderReferences(Context context, int folderId, Folders f) {
		QueryBuilder<FolderItems, Integer> queryBuilder = DatabaseHelper.getHelper(context).getDaoFolderItems().queryBuilder();
		try {
			// When f is given, references that sit inside f itself are left out of the count. On
			// error the method returns -1, which callers must tell apart from 0.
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

	public static Folders getRootFolder(Context context) {
		// The root folder is stored under id 0 and is created the first time it is looked up.
		Folders rootF = (Folders) getHelper(context).getDaoFolders().queryForId(Integer.valueOf(0));
		if (rootF == null) {
			rootF = createRootFolder(context);
		}
		return rootF;
	}

	/**
	 * This method never returns null; when the id is missing, it returns an unsaved Folders
	 * object.
	 */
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
		return prepareCachedAppsListCursor(context, SearchFilters.getCurrent(), false);
	}

	public static PreparedQuery<InstalledAppInfo> getPreparedQueryManualCategoriesAppsList (Context context, boolean inlineMode, String... categories) throws SQLException {

		Log.d("MLT_JUST_DB",  "getPreparedQueryManualCategoriesAppsList");
		long start = System.currentTimeMillis();

		QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
		Where<InstalledAppInfo, Integer> w = qb.where();

		// A null or empty categories argument selects apps with no personal category. In inline
		// mode, the apps must also have no market category.
		if (categories != null && categories.length > 0) {
			w.in("personalCategory", (Object[]) categories);
		} else {
			w.isNull("personalCategory");
			if (inlineMode) {
				w.and().isNull("marketCategory");
			}
		}

		// The preference filters are applied to the same Where, so they must add their own and()
		// before any clause of their own.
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

	@SneakyThrows
	public static List<InstalledAppInfo> getInstalledAppsByCategory(Context context, PersonalCategories cat) {
		QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
		// The five calls push clauses onto the where stack, and the and/or calls then combine the
		// top two each time. The result is uninstalled=false AND (personalCategory=name OR
		// (marketCategory=name AND personalCategory IS NULL)). Reordering these calls changes
		// which clauses get grouped together.
		Where<InstalledAppInfo, Integer> where = qb.where();
		where.eq("uninstalled", false);
		where.eq("personalCategory", cat.getCategoryName());
		where.eq("marketCategory", cat.getCategoryName());
		where.isNull("personalCategory");
		where.and(2);
		where.or(2);
		where.and(2);
		// At most six apps are returned for the category.
		qb.limit(6L);

		return qb.query();
	}

	public static int getMaxFolderItemsSortIdx(Context context, Integer folderId) {
		RuntimeExceptionDao<FolderItems, Integer> dao = getHelper(context).getDaoFolderItems();
		StringBuilder queryString = new StringBuilder();
		// The outer max collapses the two branch maxima into one value, and IFNULL maps an empty
		// branch to 0, so a folder with no tagged apps and no shortcuts yields 0 rather than null.
		// With one branch max of 3 and the other null, the result is 3.
		queryString.append(
			"select max(IFNULL(sidx,0)) from (\nselect max(a.sortIdx) as sidx from installedapps_tags a\nleft join personal_tags t on t.id=a.tagId\nand t.id = ?\nunion\nselect max(b.sortIdx) as sidx from shortcut_intents b\nwhere parentFolderId=?)");

		String[] selArgs = new String[] { String.valueOf(folderId), String.valueOf(folderId) };
		GenericRawResults<String[]> result = dao.queryRaw(queryString.toString(), selArgs);
		try {
			// Only SQLException is caught here; a null or non-numeric first column raises
			// NumberFormatException, which propagates to the caller.
			int sortIdx = Integer.parseInt(result.getFirstResult()[0]);
			Log.v("MLT_JUST_DB",  String.format("DatabaseHelper.getMaxFolderItemsSortIdx: %d = %d", folderId, sortIdx));
			return sortIdx;
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in getMaxFolderItemsSortIdx", e);
			return 0;
		}
	}

	public static int getMaxInstalledAppTagSortIdx(Context context, Integer tagId) {
		RuntimeExceptionDao<FolderItems, Integer> dao = getHelper(context).getDaoFolderItems();
		StringBuilder queryString = new StringBuilder();
		queryString.append(
				"select max(a.sortIdx) from installedapps_tags a\nwhere a.tagID = ?\n"
				);

		String[] selArgs = new String[] { tagId.toString() };
		GenericRawResults<String[]> result = dao.queryRaw(queryString.toString(), selArgs);
		try {
			// max() over a tag with no rows returns SQL null, so parseInt throws
			// NumberFormatException here and the catch below does not handle it.
			int sortIdx = Integer.parseInt(result.getFirstResult()[0]);
			Log.d("MLT_JUST_DB",  String.format("DatabaseHelper.getMaxInstalledAppTagSortIdx: %d, %d", tagId, sortIdx));
			return sortIdx;
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in getMaxInstalledAppTagSortIdx", e);
			return 0;
		}
	}

	public static int getMaxShortcutIntentSortIdx(Context context, String parentFolder) {
		RuntimeExceptionDao<FolderItems, Integer> dao = getHelper(context).getDaoFolderItems();
		StringBuilder queryString = new StringBuilder("select max(a.sortIdx) from shortcut_intents a\nwhere a.parentFolder = ?\n");

		String[] selArgs = new String[] { parentFolder };
		GenericRawResults<String[]> result = dao.queryRaw(queryString.toString(), selArgs);
		try {
			// An empty parentFolder group gives a null max and the parse throws instead of
			// returning 0; the catch covers only SQLException.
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

	public static List<InstalledAppInfo> getInstalledAppInfoLastLaunched(Context context, int maxApps) {
		QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
		List<InstalledAppInfo> results = null;
		qb.limit(Long.valueOf(maxApps));
		try {
			// Ordering by excludeFromStatsSort ascending first places rows with the lower flag
			// value ahead of the rest, and lastUsed descending then sorts within each group. On
			// SQLException the method returns null rather than an empty list.
			qb.orderBy("excludeFromStatsSort", true).orderBy("lastUsed", false);
			results = qb.where().eq("isLaunchable", Boolean.valueOf(true))
					.and().eq("hidden", Boolean.valueOf(false)).query();
		} catch (SQLException e) {
			Log.e("MLT_JUST_DB",  "Error in getInstalledAppInfoLaunchable", e);
		}
		return results;
	}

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

	/**
	 * The returned strings are ordinal column references into the cached apps list query, so
	 * changing its select list shifts every sort. Column 17 leads the usage-based orders as a
	 * primary key, which places those rows before the usage column is compared.
	 */
	static String getSortbyCol(SearchFilters.SortOrder sortBy) {
		if (sortBy == null) return "8";
		switch (sortBy) {
			case UPDATED:
				return "10 DESC";
			case NAME:
				return "15 COLLATE LOCALIZED ASC";
			case FIRSTINSTALLED:
				return "11 ASC";
			case INSTALLED:
				return "11 DESC";
			case LASTUSED:
				return "17 ASC, 12 DESC";
			case MOSTUSED:
				// The launchCntAsUsage preference is read on every call, so a change takes effect
				// on the next query that is built without restarting.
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

	public static List<PersonalTags> getPersonalTags(Context context, int type) {
		return getPersonalTags(context, type, false);
	}

	public static ArrayList<String> getPersonalCategories(Context context, String packageName,
	    AppType appType) {
    String sql = null;

    // An AppType outside these three cases leaves sql null, and getCategoriesInternal receives
    // that null.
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

  public static ArrayList<String> getUsedPersonalCategories(Context context, String packageName) {
    String sql = "SELECT DISTINCT personalCategory FROM installedappinfo where personalCategory is not null";
    return getCategoriesInternal(context, sql, packageName);
  }
  
  public static ArrayList<String> getUsedAppsCategories(Context context, String packageName, boolean fromGooglePlay) {
    
    String sql;
    // With fromGooglePlay set, the result joins market categories of apps that have no personal
    // category with the personal categories in use. UNION removes names that appear on both sides.
    if (fromGooglePlay) {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where isGame = 0 and marketCategory is not null and personalCategory is null UNION SELECT DISTINCT personalCategory FROM installedappinfo where isGame = 0 and personalCategory is not null";
    } else {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where isGame = 0 and marketCategory is not null";
    }
    return getCategoriesInternal(context, sql, packageName);

  }
  
  public static ArrayList<String> getUsedGamesCategories(Context context, String packageName, boolean fromGooglePlay) {
    
    String sql;
    if (fromGooglePlay) {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where isGame = 1 and marketCategory is not null and personalCategory is null UNION SELECT DISTINCT personalCategory FROM installedappinfo where isGame = 1 and personalCategory is not null";
    } else {
      sql = "SELECT DISTINCT marketCategory FROM installedappinfo where isGame = 1 and marketCategory is not null";
    }
    return getCategoriesInternal(context, sql, packageName);

  }
  
  public static ArrayList<String> getUsedCategories(Context context, String packageName,
	    boolean fromGooglePlay, AppType appType) {
    
    String sql;
    if (fromGooglePlay) {
      // Any appType other than GAME is treated as an app, which includes UNKNOWN.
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

	public static void moveFolderItem(Context context, FolderItems item, int folderId) {
		// Moving an item to its current folder, or passing a null item, skips the update and only
		// writes a log entry.
		if (item != null && !item.isThisFolder(folderId)) {
			item.setFolderId(folderId);
			updateFolderItems(context, item);
		} else {
			Log.d(LogTags.TAG, String.format("DatabaseHelper.moveFolderItem: SKIPPED SELF MOVE"));
		}
	}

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
				// The entries are flattened "package/activity" component strings, which let a
				// caller test component membership directly.
				cmpList.add(new ComponentName(curr[0], curr[1]).flattenToString());
			}
		} catch (Exception e) {
			Log.e("MLT_JUST_DB",  "Error in getInstalledPackageNames", e);
		}
		return cmpList;
	}

}
