package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.scraper.AppType;
import logging.LogTags;

// Manages the local database and its queries for installed apps, folders, tags and categories.
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private RuntimeExceptionDao<PersonalCategories, Integer> daoPersonalCategories = null;

    //------------------------------------------------------------------------------
    // STATIC METHODS
    //------------------------------------------------------------------------------
    public static PersonalCategories findCategoryByName(Context context, String catName, AppType gender) {
        PersonalCategories ret = null;
        ArrayList<PersonalCategories> cats = getAllCategoriesAsObjects(context, null, gender);
        for (PersonalCategories cat : cats) {
            // The gender is compared again although the query is already filtered by it; returns
            // null when no name matches exactly (case-sensitive).
            if (cat.getCategoryName().equals(catName) && cat.getGender() == gender) {
                ret = cat;
                break;
            }
        }
        return ret;
    }

    public static Folders findFolder(Context context, Integer auxKey, Folders.FOLDER_TYPE folderType, boolean count) {
        Folders ret = null;
        try {
            Where<Folders, Integer> qb = getHelper(context).getDaoFolders().
                    queryBuilder().
                    orderBy("id", count).
                    where();
            switch(folderType) {
                // Only TAG folders are also matched on auxKey; other types return the first folder
                // of that type regardless of auxKey.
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

    public static Folders findLiveFolder(Context context, Folders.FOLDER_TYPE folderType, Integer auxkey) {
        Folders ret = null;
        Where<Folders, Integer> qb = getHelper(context).getDaoFolders().queryBuilder().where();

        qb.eq("type", folderType.value);

        // A null auxkey with TAG matches any tag folder. The column name here is "auxkey", while
        // findFolder uses "auxKey".
        if (folderType == Folders.FOLDER_TYPE.TAG && (auxkey != null)) {
            qb.and().eq("auxkey", auxkey);
        }
        ret = qb.queryForFirst();

        return ret;
    }

	public static Folders findLiveFolderRte(Context context, Folders.FOLDER_TYPE folderType, boolean bNoEmpty, Integer auxKey) {
		return findLiveFolderRte(context, folderType, bNoEmpty, auxKey, false);
	}

    public static PersonalCategories findPersonalCategoryByName(Context context,
			String pcatName, AppType gender) {
		PersonalCategories ret = null;
		QueryBuilder<PersonalCategories, Integer> qb = getHelper(context).getDaoPersonalCategories().queryBuilder();
		Where<PersonalCategories, Integer> qbWhere = qb.where();
        try {
            qbWhere.eq("categoryName", pcatName);
            qbWhere = qbWhere.and();
            // Any gender other than GAME is matched as non-game, including UNKNOWN.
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

    public static CategoriesTranscod findReverseTranscod(Context context, String personalCategory) {
		CategoriesTranscod ret = null;

		QueryBuilder<CategoriesTranscod, Integer> qb = getHelper(context).getDaoCategoriesTranscod().queryBuilder();
		Where<CategoriesTranscod, Integer> qbRet = qb.where();
        try {
			// Apostrophes are stored as the right single quotation mark (U+2019), so the lookup
			// key must be converted the same way or a name containing "'" never matches. A null
			// personalCategory throws NullPointerException here, which the SQLException handler
			// does not catch.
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

    public static Folders findTagFolderRT(Context ctx,
			int auxKey, boolean createIfNotExists) {
		Folders ret = null;
		try {
			ret = DatabaseHelper.findLiveFolder(ctx,
					Folders.FOLDER_TYPE.TAG, auxKey);
			// A missing tag folder is created from the PersonalTags row only when that tag exists;
			// otherwise null is returned.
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

	public static CategoriesTranscod findTranscod(Context context,
			String marketCategory) {
		CategoriesTranscod ret = null;

		QueryBuilder<CategoriesTranscod, Integer> qb = getHelper(context)
				.getDaoCategoriesTranscod().queryBuilder();
		Where<CategoriesTranscod, Integer> qbRet = qb.where();
		// Same apostrophe rule as findReverseTranscod: "'" becomes U+2019 before comparing. Unlike
		// that method, SQLException from the query propagates to the caller, and a null
		// marketCategory throws.
		marketCategory = marketCategory.replaceAll("'", "\u2019"); //"’"
		qbRet.eq("marketCategoryName", marketCategory);
		List<CategoriesTranscod> results = qb.query();
		if (results.size()>0) {
			ret = results.get(0);
		}
		return ret;
	}

	public static ArrayList<String> getAllCategories(Context context, String custom, AppType gender) {
        String query = "SELECT DISTINCT marketCategory FROM installedappinfo where marketCategory is not null and personalCategory is null ";
        // Games add isGame=1, any other known type adds isGame=0, and UNKNOWN adds no condition,
        // so both kinds are listed.
        query += (gender==AppType.GAME) ? " and isGame=1 " : (gender!=AppType.UNKNOWN) ? " and isGame=0 " : "";
		// UNION also removes duplicates across the two selects, so a market category equal to a
		// personal category name appears once. Market categories are taken only from apps without
		// a personal category.
		query += "UNION SELECT DISTINCT categoryName FROM personalCategories ";
        // The WHERE keyword is written here because the personalCategories select has no other
        // condition; the spacing differences inside the SQL are harmless.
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

    public static List<ShortcutIntent> getAllDistincShortcutIntents(Context context) {
        List<ShortcutIntent> ret;

        // Keyed by intent URI, so for duplicate URIs the last intent in query order wins. The
        // result order then comes from the sort below, not from the map.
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
                        // Any null shortcut or name compares as "less than", so the ordering of
                        // such entries is not consistent; exceptions thrown by the sort are caught
                        // below, and the unsorted distinct list is returned.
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

    public static List<FolderItems> getAllFolderItems(Context context) {
        List<FolderItems> ret = new ArrayList<>();
        // Every row is copied into memory; closeQuietly releases the cursor but is skipped if
        // iteration throws.
        CloseableIterator<FolderItems> fIterator = getHelper(context).getDaoFolderItems().iterator();
        while (fIterator.hasNext()) {
            FolderItems fi = fIterator.next();
            ret.add(fi);
        }
        fIterator.closeQuietly();
        return ret;
    }

    public static List<Folders> getAllFolders(Context context, boolean distinctByCreationUri) {
        Log.d("MLT_JUST_DB", String.format("DatabaseHelper.getAllFolders"));
        List<Folders> ret = null;
        if (distinctByCreationUri) {
            // One folder per creationUri; when several share a URI the last one returned by
            // queryForAll is kept, and the map order is not defined.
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

    public static List<Folders> getAllFoldersFiltered(Context context, Integer exceptFolderId, boolean reversed, boolean disableSubfolders) {
        Log.d("MLT_JUST_DB", String.format("DatabaseHelper.getAllFolders"));
        // A null Folders.mWork yields 0, the id of the root folder, which the queries below
        // already exclude, so the extra ne("id", ...) filter is then harmless.
        int workProfibleId = ((Folders.mWork == null)?0:Folders.mWork.getId());
        List<Folders> ret = new ArrayList<>();
        // The root folder (id 0) is put first unless the list is reversed or id 0 is the folder
        // being excluded; a null exceptFolderId still adds it.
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
                // Folders whose id is among the excluded folder's subfolder ids are dropped, so a
                // folder cannot be offered as a target inside its own subtree. If the parent
                // folder is not found, nothing extra is removed.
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

    public static List<InstalledAppInfo> getAllGames(Context context, boolean proposedUsed) {
        List<InstalledAppInfo> ret;
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();

        qb.where().
                eq("isGame", Boolean.TRUE).
                and().
                eq("uninstalled", Boolean.FALSE);

        if (proposedUsed) {
            // Least-proposed games come first, then least recently used; otherwise the most
            // recently proposed come first. At most 50 rows are returned.
            qb = qb.orderBy("proposedCnt", true).orderBy("lastUsed", true);
        } else {
            qb = qb.orderBy("lastProposed", false);
        }
        ret = qb.limit(50L).query();
        return ret;

    }

    public static List<InstalledAppInfo> getAllInstalledAppsInfo(Context context, boolean scrapable) {
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        // With scrapable set, apps marked dontScrape are left out.
        if (scrapable) {
            qb.where().eq("dontScrape", Boolean.FALSE);
        }
        applySorts(qb, SearchFilters.currentLabelQuery());
        return qb.query();
    }

    public static List<InstalledAppInfo> getAllInstalledAppsInfoForSize(Context context, boolean withCodeSize) {
        // The current filter instance is saved before the static SearchFilters state is changed,
        // and restored before the query runs; dropping the restore would leave currentTrackedOnly
        // and the flag filter set for later queries.
        SearchFilters.SearchFiltersInstance searchFilters = SearchFilters.currentLabelQuery();
        SearchFilters.currentWithFlag();
        SearchFilters.currentTrackedOnly = true;
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        if (withCodeSize) {
            // When not-launchable apps may be scraped, only the code size is checked; otherwise
            // launchability is also required.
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
        SearchFilters.currentWithUpdates(searchFilters);

        return qb.query();
    }

    public static List<InstalledAppInfo> getAllInstalledAppsInfoWithoutMarketCategory(Context context, boolean scrapable) throws SQLException {
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        Where<InstalledAppInfo, Integer> qbWhere = qb.where();
        qbWhere.isNull("marketCategory");
        if (scrapable) {
            qbWhere.and().eq("dontScrape", Boolean.FALSE);
        }
        applyPreferencesFilters(qbWhere, context);
        applySorts(qb, SearchFilters.currentLabelQuery());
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

	public static List<InstalledAppInfo> getAllLaunchableAppsInfo(Context context, SearchFilters.SortOrder sortOrder) {
		return getAllLaunchableAppsInfo(context, sortOrder, false);
	}

    public static List<MasterShortcutIntent> getAllMasterShortcutIntents(Context context) {
        List<MasterShortcutIntent> ret;
        RuntimeExceptionDao<MasterShortcutIntent, Integer> dao = getHelper(context).getDaoMasterShortcutIntents();
        ret = dao.queryForAll();
        return ret;

    }

    public static List<InstalledAppInfo> getAllPayedAppsInfo(Context context) {
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        // Only apps with a price above zero are returned.
        qb.where().gt("price", 0f);
        applySorts(qb, SearchFilters.currentLabelQuery());
        return qb.query();
    }

	public static List<ShortcutIntent> getAllShortcutIntents(Context context) {
		return getShortcutIntents(context, null);
	}

	public static List<PersonalTags> getAllTags(Context context) {
        return getAllTags(context, PrefsManager.sidebarCommandsLabels(context, false));
	}

    public static List<PersonalTags> getAllTagsAndCount(Context context, boolean allowAnchoredEmpty) {
        return getAllTagsAndCount(context, allowAnchoredEmpty, false);
    }

	public static List<CategoriesTranscod> getAllTranscods(Context context) {
		List<CategoriesTranscod> ret = getHelper(context).
				getDaoCategoriesTranscod().queryForAll();
		return ret;
	}

    public static List<InstalledAppInfo> getAllUninstalledAppsInfo(Context context, long refDate) {
        QueryBuilder<InstalledAppInfo, Integer> qb = getHelper(context).getDaoInstalledAppInfoRuntime().queryBuilder();
        qb.where().
                eq("uninstalled", Boolean.TRUE).
                and().
                lt("uninstallDate", refDate);
        return qb.query();
    }

    public static float getAppsValue(Context context) {
        float ret = 0;
        try {
            GenericRawResults<String[]> rawResults =
                    getHelper(context).
                            getDaoInstalledAppInfoRuntime().
                            queryRaw("SELECT sum(s.mp) from (select max(price) as mp FROM installedappinfo group by packageName) as s");

            // Any failure, including a null sum on an empty table that makes parseFloat throw, is
            // logged and returns 0.
            ret = Float.parseFloat(rawResults.getFirstResult()[0]);
        } catch (Exception e) {
            Log.e("MLT_JUST_DB", "Unable to calculate apps value", e);
        }
        return ret;
    }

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

    private static ArrayList<String> getCategoriesInternal(Context context,
			String query, String custom) {
        ArrayList<String> ret = null;
        try {
            GenericRawResults<String[]> rawResults =
                    getHelper(context).getDaoInstalledAppInfo().queryRaw(query);

            List<String[]> results = rawResults.getResults();

            ret = new ArrayList<>();
            // A non-null custom entry always comes first, ahead of the query results. On
            // SQLException the method returns null, not an empty list.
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

	/**
	 * The DAO is created on first use and then reused; there is no synchronisation, so concurrent
	 * first calls may each create one.
	 */
	private RuntimeExceptionDao<PersonalCategories, Integer> getDaoPersonalCategories() {
        if (daoPersonalCategories == null) {
            daoPersonalCategories = getRuntimeExceptionDao(PersonalCategories.class);
        }
        return daoPersonalCategories;
    }

}
