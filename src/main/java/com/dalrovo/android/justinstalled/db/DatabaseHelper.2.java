package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.FolderSettings;
import com.dalrovo.android.justinstalled.dto.FolderSettings2;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.BitmapUtils;
import com.dalrovo.android.justinstalled.utils.ShortcutUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;

import app.scraper.AppType;
import logging.LogTags;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	protected Context mContext;

	// Strips the legacy "#TAG#" prefix and "true"/"false" suffixes, then links the shortcut to its tag
	private void convertShortcutIntents(Context context) {
		for (ShortcutIntent shortcutIntent : DatabaseHelper.getAllShortcutIntents(context)) {
			PersonalTags tag = null;
			if (shortcutIntent.getParentFolder().startsWith("#TAG#")) {
				shortcutIntent.setParentFolder(shortcutIntent.getParentFolder().replace("#TAG#", ""));
				if (shortcutIntent.getParentFolder().endsWith("true"))
					shortcutIntent.setParentFolder(shortcutIntent.getParentFolder().substring(0, shortcutIntent.getParentFolder().length()-4));
			} else if (shortcutIntent.getParentFolder().endsWith("false")) {
				shortcutIntent.setParentFolder(shortcutIntent.getParentFolder().substring(0, shortcutIntent.getParentFolder().length()-5));
			}
			// The lookup runs on the normalised name. If no tag has that name, the parent id is
			// stored as 0.
			tag = findPersonalTag(context, shortcutIntent.getParentFolder());
			shortcutIntent.setParentFolderId(tag!=null ? tag.getId():0);
			DatabaseHelper.updateShortcutIntent(context, shortcutIntent);
		}
	}

	/**
	 * Tags are built first from each app's final category, then from personal categories that have
	 * no tag of that name yet. After that, every tag's sort index is reset to 0 and its icon is
	 * written to a file if only the binary is stored.
	 */
	public static void convertCategoriesToTags(Context context) {
        //Crea tag da home app categories, creando le icone se necessario
        AppSettings.loadCategories(context);
        List<InstalledAppInfo> mInstalledAppList = getAllInstalledAppsInfo(context, false);
        for (InstalledAppInfo ai : mInstalledAppList) {
            // A null category is skipped. An empty one still produces a tag, using the default
            // icon bytes.
            if (ai.getFinalCategory() == null)
                continue;

            byte[] bytes = !StringUtils2.isNullOrEmpty(ai.getFinalCategory()) ? DatabaseHelper.getCategoryIcon(context, ai.getFinalCategory(), ai.isGame()) : null;

            PersonalTags tag = new PersonalTags(ai.getFinalCategory());
            tag.setTagColor(ai.isGame ? Color.RED : Color.BLUE);
            tag.setTagIcon(bytes!=null ? bytes : StringUtils2.getDefaultCatIconBytes(context, ai.getFinalCategory()));
            // A tag counts as automatic only when the final category equals the market category,
            // and the app link inherits that flag.
            tag.setAutomatic(ai.getFinalCategory()!=null && StringUtils2.equals(ai.getFinalCategory(), ai.getMarketCategory()));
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
                final int tagColor;
                if (pc.getGender() == AppType.APP) {
                    tagColor = Color.BLUE;
                } else {
                    tagColor = Color.WHITE;
                }
                // GAME maps to red, APP to blue, and any other gender to white.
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
            pt.setSortIdx(0);
			//Se non ha l'icona la estrae dal binario
			if (StringUtils2.isNullOrEmpty(pt.getTagIconPath()) && pt.getTagIcon()!=null) {
				pt.extractAndSaveIcon(context, true);
			}
            DatabaseHelper.updateTag(context, pt);
        }
    }

	/**
	 * Folders are converted in three passes, and the order matters. Folder rows are fixed and
	 * collected first. Legacy shortcuts are then turned into links and recorded in currentLinks.
	 * Last, every collected folder that received no link is attached to the root, so none is left
	 * without a parent.
	 */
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
			// A missing "type" extra yields -1, and such folders keep their current type and
			// auxKey. The "tag_id" extra defaults to 0 and is still passed to copySettings.
			int oldType = fIntent.getIntExtra("type", -1);
			int oldTagId= fIntent.getIntExtra("tag_id", 0);
			if (oldType >= 0) {
				f.setType(oldType);
				f.setAuxKey(oldTagId);
			}
			byte[] iconData = f.getFolderIcon();
			if (iconData!=null) {
				f.saveIconToFile(context, BitmapUtils.decodeBitmap(iconData));
			}
			// The creation uri is cleared before saving. The folder is then identified only by
			// type and auxKey.
			f.setCreationUri(null);
			try {
				// The returned instance may be an existing folder with the same type and auxKey.
				// Its id, not the original one, is used for settings and for linking.
				f = createFolderNoDuplicates(context, f);
				FolderSettings2.copySettings(context, oldTagId, f.getId());
				allCreated.add(f);
			} catch (SQLException e) {
				Log.e("MLT_JUST_DB", "Error in convertOldFolders "+ f.getId(), e);
				// A folder that fails to save is removed, so it is never added to allCreated.
				deleteFolder(context, f);
			}
		}

		folders = getAllShortcutIntents(context);
		for (ShortcutIntent sc : folders) {
			// Basic legacy shortcuts become folders linked under their old parent. The shortcut
			// row is deleted even when no folder or parent could be resolved.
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

		// Only folders that got no parent from the shortcut pass reach this point, and each is
		// placed in the root.
		for (Folders f : allCreated) {
			if (!currentLinks.contains(f.getId())) {
				FolderItems fi = new FolderItems(rootFolder, f);
				createFolderItem(context, fi);
			}
		}
	}

	public static Folders convertTagToLiveFolder(Context context, PersonalTags tag, Folders parentFolder) {
		Folders f = createFolder(context, new Folders(context, tag));
		if (!PrefsManager.foldersUseTagIcon)
			f.buildAndUpdateAutomaticIcon(context);
		Folders parent = parentFolder!=null ? parentFolder : Folders.getRoot(context);
		FolderItems fi = new FolderItems(parent, f);
		createFolderItem(context, fi);
		return f;
	}

	/**
	 * Clearing the id asks for a new row in the target folder. If the target already holds the
	 * same item, createFolderItem updates that row instead. Copying into the item's own folder is
	 * skipped.
	 */
	public static void copyFolderItem(Context context, FolderItems fi, int targetFolderId) {
		if (fi != null && !fi.isThisFolder(targetFolderId)) {
			fi.setFolderId(targetFolderId);
			fi.setId(null);
			createFolderItem(context, fi);
		} else {
			Log.d(LogTags.TAG, String.format("DatabaseHelper.moveFolderItem: SKIPPED SELF MOVE"));
		}
	}

	public static long countApps(Context context) {
		return getHelper(context).getDaoInstalledAppInfoRuntime().queryRawValue("select count(*) from installedappinfo");
	}

	/**
	 * An existing mapping for the market category is updated instead of duplicated. When
	 * updateInstalledApps is set, the mapping and the apps' personalCategory change together in
	 * one batch.
	 */
	public static CategoriesTranscod createCategoriesTranscod(final Context context, String catName, String personalCategoryName, final boolean updateInstalledApps) {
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

	public static Folders createFolder(Context context, Folders f) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		helper.getDaoFolders().createOrUpdate(f);
		return f;
	}

	/**
	 * A row with the same folderId, origId and type is reused. Its id makes createOrUpdate update
	 * the row instead of inserting a second one, and its stored sortIdx replaces the caller's
	 * value. A SQLException is only logged, and the item is returned either way.
	 */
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

	/**
	 * At most one folder exists per type and auxKey. Callers must use the returned object, because
	 * the argument is not saved when a match exists.
	 */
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

	public static MasterShortcutIntent createMasterShortcutIntentUniqueUri(Context context, ShortcutIntent shortcutIntent) {
		return createMasterShortcutIntentUniqueUri(context, new MasterShortcutIntent(context, shortcutIntent));
	}

	public static void createOrUpdateInstalledAppInfo(Context context, InstalledAppInfo info) {
		getHelper(context).getDaoInstalledAppInfoRuntime().createOrUpdate(info);
	}

	public static void createOrUpdateInstalledAppTag(Context context, InstalledAppsTags tag) {
		getHelper(context).getDaoInstalledAppsTags().createOrUpdate(tag);
	}

    /**
     * The existing category is matched with LIKE on the name. A new one is marked as a game only
     * when the gender is GAME.
     */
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

	public static PersonalTags createPersonalTag(Context context, PersonalTags tag) {
		return createPersonalTag(context, tag, false);
	}

	/**
	 * Crea un tag con le informazioni minime
	 */
	public static void createPersonalTagLight(Context context, PersonalTags tag) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		helper.getDaoPersonalTags().createOrUpdate(tag);
	}

	public static Folders createRootFolder(Context context) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		// The root is inserted with the fixed id 0 and type 100, and getFolder reads it back by
		// that id. The root starts with manual sort order.
		helper.getDaoFolders().executeRaw("insert into folders(id, type, folderLabel) values(0, 100, ?)", context.getResources().getString(R.string.root_folder));
		Folders rootFolder= getFolder(context, 0);
		FolderSettings.applySortOrder(context, SearchFilters.SortOrder.MANUAL_SORT, rootFolder.getId());
		return rootFolder;
	}

	public static ShortcutIntent createShortcutIntent(Context context, ShortcutIntent shortcut) {
		getHelper(context).getDaoShortcutIntents().createOrUpdate(shortcut);
		return shortcut;
	}

	public static void deleteAllCategoriesIcons(Context context) {
		for (CategoriesIcons ci : getAllCategoriesIcons(context)) {
			deleteCategoryIcon(context, ci);
		}
	}

	public static void deleteAllPersonalCategories(Context context) {
		for (PersonalCategories pc : getPersonalCategoriesAsObjects(context, null)) {
			deletePersonalCategory(context, pc);
		}
	}

	public static void deleteAllPersonalTags(Context context) {
		for (PersonalTags pt : getAllTags(context)) {
			deletePersonalTag(context, pt);
		}
	}

	public static void deleteAllPersonalTagsFromApp(Context context, InstalledAppInfo ai) {
		List<PersonalTags> appTags = ai.getTags(context, false);
		for (PersonalTags tag: appTags) {
			deletePersonalTagFromApp(context, tag, ai, false);
		}
	}

	/**
	 * With resetInstalledApps set, every app's personalCategory is cleared together with the
	 * mappings. Otherwise the apps keep their current values.
	 */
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

	/**
	 * Apps and their tag links are emptied together, so no link is left pointing at a removed app.
	 */
	public static void deleteAppInfos(Context context) {
		getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw("delete from installedappinfo");
		getHelper(context).getDaoInstalledAppInfoRuntime().executeRaw("delete from installedapps_tags");
	}

	public static void deleteCategoryIcon(Context context, CategoriesIcons ci) {
		getHelper(context).getDaoCategoriesIcons().delete(ci);
	}

	public static void deleteFolder(Context context, Integer folderId) {
		Folders folder = getFolder(context, folderId);
		if (folder!=null) {
			deleteFolder(context, folder);
		}
	}

	/**
	 * The folder that an item points to is deleted only when no other item references it; the
	 * item's own id is excluded from that check. The item and the folder are removed in one batch.
	 */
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

    /**
     * Apps are unassigned from the category before it is deleted, in the same batch.
     */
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

	public static void deletePersonalTag(final Context context, PersonalTags tag) {
		final PersonalTags storedTag = getPersonalTag(context, tag.getId());
		getHelper(context).getDaoInstalledAppInfoRuntime().callBatchTasks(new Callable<Object>() {
			@Override
			public Object call() {
				// The tag's app links are cleared before the tag row is deleted, within the same
				// batch.
				storedTag.appsTags.clear();
				getHelper(context).getDaoPersonalTags().delete(storedTag);
				return null;
			}
		});
	}

	/**
	 * Nothing happens if either the tag or the app is not found. The tag's automatic flag is
	 * passed along.
	 */
	public static void deletePersonalTagFromApp(Context context, int tagId, int appId) {
		PersonalTags tag = getPersonalTag(context, tagId);
		InstalledAppInfo ai = getInstalledAppInfo(context, Integer.valueOf(appId));
		if (tag!=null && ai != null)
			deletePersonalTagFromApp(context, tag, ai, tag.isAutomatic());
	}

	public static void deleteShortcutIntent(Context context, ShortcutIntent shortcut) {
		getHelper(context).getDaoShortcutIntents().delete(shortcut);
	}

	/**
	 * Both the mappings to this personal category and the apps' references to it are cleared in
	 * one batch.
	 */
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

	/**
	 * Every link between this tag and the app is re-enabled. A failure on one link is logged and
	 * the loop continues with the rest.
	 */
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

	public static void extractAppIcons(Context context) {
		extractAppIcons(context, false);
	}

	/**
	 * Custom icons are moved out of the blob into their own storage. The blob is then cleared for
	 * every app, custom or not.
	 */
	public static void extractCustomAppIcons(Context context) {
		for (InstalledAppInfo ai : getAllInstalledAppsInfo(context, false)) {
			if (ai.isCustomIcon() && ai.getAppIcon()!=null) {
				ai.setCustomAppIcon(BitmapUtils.decodeBitmap(ai.getAppIcon()), context);
			}
			ai.setAppIcon(null);
			updateInstalledAppInfo(context, ai, false);
		}
	}


	/**
	 * Only shortcut uris without a master entry get one, so running this again adds no duplicates.
	 */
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

	/**
	 * Each shortcut's icon is saved to a file and the row is then stored again with
	 * createOrUpdate.
	 */
	public static void extractShortcutIcons(Context context) {
		List<ShortcutIntent> shortcuts = getAllShortcutIntents(context);
		for (ShortcutIntent shortcut : shortcuts) {
			shortcut.extractAndSaveIcon(context, true);
			createShortcutIntent(context, shortcut);
		}
	}

}
