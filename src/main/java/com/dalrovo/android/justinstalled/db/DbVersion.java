/*
 * Maps the dbversion table and produces schema upgrade SQL. The version column records the schema
 * number the database has reached. Given that stored number, getAlters returns the ordered
 * statements that bring the schema up to VERSION, ending with an update of that column. The result
 * is one static buffer shared by all callers: it is cleared at each call and guarded by
 * synchronized, so a caller should run or copy it before calling again. Some steps also change app
 * settings while the list is being built, not when the SQL later runs.
 */
package com.dalrovo.android.justinstalled.db;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.dalrovo.android.justinstalled.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

import logging.LogTags;

@DatabaseTable(tableName = "dbversion")
public class DbVersion {
    /**
     * Raising this number needs the old value added as a new case just above the case VERSION
     * label, because that label must equal this constant. Otherwise a database at the old value
     * matches no case and gets only the version update.
     */
    public final static transient int VERSION = 92;

    /**
     * Output buffer reused by every call to getAlters, so its contents are replaced on the next
     * call.
     */
    private static transient List<String> allSql = new ArrayList<String>();

    /**
     * The primary key is supplied by the caller, not generated by ORMLite.
     */
    @DatabaseField(id = true)
    private Long id;

    /**
     * Schema number the database has reached, rewritten in every row by the last statement
     * getAlters adds.
     */
    @DatabaseField
    private int version;

    /**
     * This column and oldappversion exist in older databases only after the step at case 27 adds
     * them.
     */
    @DatabaseField
    private int appversion;

    @DatabaseField
    private int oldappversion;

    public DbVersion(Long id, int version, int oldappversion, int appversion) {
        this.id = id;
        this.version = version;
        this.appversion = appversion;
    }

    /**
     * Returns the SQL needed to move a database from oldversion up to VERSION. The cases fall
     * through on purpose: execution enters at the old version and runs every later step in order.
     * For example, oldversion 89 adds the separator columns, the aux name columns and hasBackup.
     * Each new step must therefore go after the last case and before case VERSION, with no break.
     * An oldversion that has no case label, such as anything below 4, matches nothing and
     * produces only the version update. A null oldversion throws on unboxing.
     */
    public synchronized static List<String> getAlters(final Integer oldversion, ConnectionSource cs) {
        // Emptying the buffer first keeps statements from an earlier call out of this result.
        allSql.clear();
        switch (oldversion) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Versions 4 to 11 share one entry point, so each of them starts with the
                // updateDate column and its index.
                allSql.add("alter table installedappinfo add updateDate INTEGER");
                allSql.add("create index installedappinfo_updateDate_idx on installedappinfo(updateDate)");

            case 12:
                allSql.add("alter table installedappinfo add hidden INTEGER default 0");
                allSql.add("alter table installedappinfo add isSystem INTEGER default 0");
                allSql.add("create index installedappinfo_hidden_idx on installedappinfo(hidden)");
                allSql.add("create index installedappinfo_isSystem_idx on installedappinfo(isSystem)");
                allSql.add("alter table installedappinfo add uninstalled INTEGER default 0");
                allSql.add("alter table installedappinfo add uninstallDate INTEGER default 0");
                allSql.add("alter table installedappinfo add launchCnt INTEGER default 0");
                allSql.add("create index installedappinfo_uninstalled_idx on installedappinfo(uninstalled)");
                allSql.add("drop table apptohide");
            case 13:
                allSql.add("alter table installedappinfo add storeOrigin TEXT");
            case 14:
                allSql.add("alter table installedappinfo add storeOriginCode INTEGER default 0");
            case 15:
            case 16:
                // This is not SQL: the showSystemApps flag on the shared AppSettings instance is
                // set as soon as this line runs, whether or not the statements later succeed. Any
                // entry from 4 to 16 passes through here.
                AppSettings.getInstance().showSystemApps = true;
            case 17:
                allSql.add("alter table installedappinfo add marketCategory TEXT");
                allSql.add("create index installedappinfo_category_idx on installedappinfo(marketCategory)");
            case 18:
                allSql.add("alter table installedappinfo add personalCategory TEXT");
                allSql.add("create index installedappinfo_pers_category_idx on installedappinfo(personalCategory)");
            case 19:
                allSql.add("alter table installedappinfo add isLaunchable INTEGER default 0");
                allSql.add("create index installedappinfo_launch_idx on installedappinfo(isLaunchable)");
            case 20:
                // The flag is set again, which covers entries from 17 to 20; entries at 16 or
                // below set it twice to the same value.
                AppSettings.getInstance().showSystemApps = true;
            case 21:
                allSql.add("alter table installedappinfo add marketCategoryENG TEXT");
                allSql.add("alter table installedappinfo add price REAL default 0");
                allSql.add("alter table installedappinfo add rating REAL default 0");
                // Case 23 later adds isGame to this table and to categories_transcod, which gives
                // categories_transcod the four columns the CategoriesTranscod entity maps.
                allSql.add("create table personalcategories(id INTEGER primary key, categoryName TEXT)");
                // Dropping first lets the create below succeed even when categories_transcod
                // already exists.
                allSql.add("drop table if exists categories_transcod");
                allSql.add("create table categories_transcod(id INTEGER primary key, personalCategoryName TEXT, marketCategoryName TEXT)");
                allSql.add("drop table if exists installedappinfo_bck");
                // Copies the id, package name, category, price and rating of every app into
                // installedappinfo_bck, which is indexed by packageName on the next line.
                allSql.add("create table installedappinfo_bck as select id, packageName, marketCategory, marketCategoryENG, personalCategory, price, rating from installedappinfo");
                allSql.add("create index installedappinfo_bck_pname_idx on installedappinfo_bck(packageName)");

            case 22:
                allSql.add("alter table installedappinfo add isGame INTEGER default 0");
            case 23:
                allSql.add("alter table personalcategories add isGame INTEGER default 0");
                allSql.add("alter table categories_transcod add isGame INTEGER default 0");
            case 24:
                allSql.add("alter table installedappinfo add lastUsed INTEGER default 0");
            case 25:
                // Entering at 25 empties both category tables and the two category columns;
                // entering at 26 clears only the columns.
                allSql.add("delete from personalcategories");
                allSql.add("delete from categories_transcod");
                allSql.add("update installedappinfo set marketCategory = null, personalCategory=null");
            case 26:
                allSql.add("update installedappinfo set marketCategory = null, personalCategory=null");
            case 27:
                allSql.add("alter table dbversion add appversion INTEGER default 0");
                allSql.add("alter table dbversion add oldappversion INTEGER default 0");
            case 28:
                allSql.add("alter table installedappinfo add currency TEXT");
            case 29:
            case 30:
            case 31:
            case 32:
                allSql.add("alter table installedappinfo add dontScrape INTEGER default 0");
            case 33:
                allSql.add("drop table if exists preloadedappinfo");
                // preloadedappinfo is recreated empty each time this step runs, and the drop lets
                // the create succeed if the table exists.
                allSql.add("create table preloadedappinfo (id INTEGER primary key, packageName TEXT, marketCategoryENG TEXT, isGame INTEGER default 0, price REAL default 0, currency TEXT)");
                allSql.add("create index preloadedappinfo_pname_idx on preloadedappinfo(packageName)");
            case 34:
            case 35:
            case 36:
                allSql.add("alter table installedappinfo add appNameT9 TEXT");
                allSql.add("create index installedappinfo_t9 on installedappinfo(appNameT9)");
            case 37:
            case 38:
            case 39:
                // installedapps_tags links installedappinfo ids to personal_tags ids, with an
                // index on each side so lookups work in either direction.
                allSql.add("create table categories_icons (id INTEGER primary key, categoryName TEXT, isFavourite INTEGER default 0, categoryIcon BLOB)");
                allSql.add("create table personal_tags (id INTEGER primary key, tagName TEXT, tagIcon BLOB)");
                allSql.add("create table installedapps_tags (id INTEGER primary key, appID INTEGER REFERENCES installedappinfo ( id ), tagID INTEGER REFERENCES personal_tags ( id ))");
                allSql.add("create index installedapps_tags_tagid_idx on installedapps_tags(tagID)");
                allSql.add("create index installedapps_tags_appid_idx on installedapps_tags(appID)");
            case 40:
                allSql.add("create index categories_icons_catname_idx on categories_icons(categoryName)");
            case 41:
                allSql.add("alter table categories_icons add isGame INTEGER default 0");
            case 42:
                allSql.add("alter table installedappinfo add isCustomIcon INTEGER default 0");
            case 43:
                allSql.add("alter table installedappinfo add activityName TEXT");
            case 44:
                allSql.add("alter table installedappinfo add appVersion TEXT");
            case 45:
            case 46:
                allSql.add("alter table installedappinfo add appNameNormalized TEXT");
            case 47:
                allSql.add("create index installedappinfo_appName_idx on installedappinfo(appName)");
                allSql.add("create index installedappinfo_appNameT9_idx on installedappinfo(appNameT9)");
                allSql.add("create index installedappinfo_packageName_idx on installedappinfo(packageName)");
                allSql.add("create index installedappinfo_appNameNorm_idx on installedappinfo(appNameNormalized)");
            case 48:
            case 49:
                allSql.add("alter table installedappinfo add lastProposed INTEGER default 0");
                allSql.add("alter table installedappinfo add proposedCnt INTEGER default 0");
                allSql.add("alter table installedappinfo add manualPicked INTEGER default 0");
            case 50:
                allSql.add("alter table personal_tags add tagColor INTEGER default 0");
            case 51:
                allSql.add("alter table installedappinfo add appIconPath TEXT");
            case 52:
            case 53:
                allSql.add("create table shortcut_intents(id INTEGER primary key, shortcutName TEXT, shortcutIntentUri TEXT, shortcutIcon BLOB, parentFolder TEXT)");
            case 54:
                // Existing rows receive -1 in these sort columns, unlike the 0 default used by
                // later sortIdx columns, and the two composite indexes order rows by sortIdx and
                // then id.
                allSql.add("alter table personal_tags add sortIdx INTEGER default -1");
                allSql.add("alter table personalcategories add sortIdx INTEGER default -1");
                allSql.add("create index personal_tags_idx on personal_tags(sortIdx, id)");
                allSql.add("create index personalcategories_idx on personalcategories(sortIdx, id)");
            case 55:
            case 56:
            case 57:
            case 58:
                // This is a data step, not a schema change: storeorigincode goes from 1 to 0 only
                // for system apps whose storeorigin is the empty string.
                allSql.add("update installedappinfo set storeorigincode=0 where storeorigincode=1 and isSystem=1 and storeorigin=''");
            case 59:
                allSql.add("alter table personal_tags add isAutomatic INTEGER default 0");
            case 60:
                allSql.add("alter table personal_tags add tagIconPath TEXT");
            case 61:
            case 62:
                allSql.add("alter table shortcut_intents add shortcutIconPath TEXT");
            case 63:
                allSql.add("alter table personal_tags add originalName TEXT");
            case 64:
                allSql.add("create table folder_items(id INTEGER primary key, origId INTEGER default 0, type INTEGER default 0, folderKey TEXT, label TEXT, iconPath TEXT, sortIdx INTEGER default 0)");
                allSql.add("create index folder_items_idx on folder_items(folderKey, sortIdx)");
            case 65:
                allSql.add("alter table installedapps_tags add sortIdx INTEGER default 0");
                allSql.add("alter table shortcut_intents add sortIdx INTEGER default 0");
            case 66:
                allSql.add("alter table installedapps_tags add isAutomatic INTEGER default 0");
                // Backfills originalName from tagName for tags that have none, using the column
                // added at case 63.
                allSql.add("update personal_tags set originalName=tagName where originalName is null");
            case 67:
                allSql.add("alter table installedapps_tags add isDisabled INTEGER default 0");
                allSql.add("CREATE INDEX shortcut_intents_idx1 ON shortcut_intents (parentFolder, sortIdx ASC)");
            case 68:
                allSql.add("alter table shortcut_intents add parentFolderId INTEGER default 0");
                allSql.add("alter table folder_items add folderId INTEGER default 0");
            case 69:
                allSql.add("alter table installedappinfo add sortIdx INTEGER default 0");
                allSql.add("CREATE INDEX installedappinfo_idx_sort ON installedappinfo (sortIdx ASC)");
            case 70:
            case 71:
                allSql.add("alter table installedappinfo add launchCntSysPrev INTEGER default 0");
                allSql.add("alter table installedappinfo add totalFgTime INTEGER default 0");
                allSql.add("CREATE INDEX installedappinfo_idx_totalFg ON installedappinfo (totalFgTime DESC)");
            case 72:
                allSql.add("alter table installedappinfo add excludeFromStatsSort INTEGER default 0");
                // The index is dropped and rebuilt because its key now leads with
                // excludeFromStatsSort, and if exists lets the drop run whether or not the index
                // is present.
                allSql.add("DROP INDEX if exists installedappinfo_idx_totalFg");
                allSql.add("CREATE INDEX installedappinfo_idx_totalFg ON installedappinfo (excludeFromStatsSort ASC, totalFgTime DESC)");
                allSql.add("CREATE INDEX installedappinfo_idx_lastused ON installedappinfo (excludeFromStatsSort ASC, lastUsed DESC)");
            case 73:
                allSql.add("alter table installedappinfo add appNameNormalizedNoSp TEXT");
                allSql.add("create index installedappinfo_appNameNormNoSp_idx on installedappinfo(appNameNormalizedNoSp)");
            case 74:
                allSql.add("alter table installedappinfo add author TEXT");
                allSql.add("create index installedappinfo_author_idx on installedappinfo(author)");
            case 75:
            case 76:
            case 77:
                allSql.add("alter table preloadedappinfo add author TEXT");
            case 78:
                allSql.add("create table master_shortcut_intents(id INTEGER primary key, shortcutName TEXT, shortcutIntentUri TEXT, shortcutIcon BLOB, shortcutIconPath TEXT)");
            case 79:
                allSql.add("alter table installedappinfo add lastEventTime INTEGER default 0");
                allSql.add("alter table installedappinfo add totalCodeSize INTEGER default 0");
                allSql.add("alter table installedappinfo add totalCacheSize INTEGER default 0");
                allSql.add("alter table installedappinfo add totalDataSize INTEGER default 0");
                allSql.add("alter table installedappinfo add totalMediaSize INTEGER default 0");
            case 80:
                // IF NOT EXISTS makes this a no-op for entries at 79 or below, which created the
                // table at case 78 earlier in the same list, and creates the table if it is absent
                // for entries at 80.
                allSql.add("create table IF NOT EXISTS master_shortcut_intents(id INTEGER primary key, shortcutName TEXT, shortcutIntentUri TEXT, shortcutIcon BLOB, shortcutIconPath TEXT)");
            case 81:
                allSql.add("create table IF NOT EXISTS folders(id INTEGER primary key, folderLabel TEXT, folderIcon BLOB, folderIconPath TEXT, posX INTEGER default 0, posY INTEGER default 0, page INTEGER default 0, creationUri TEXT)");
            case 82:
                // Full copies of the three folder tables are taken before the folders table gains
                // its four new columns.
                allSql.add("create table folders_bck as select * from folders");
                allSql.add("create table shortcut_intents_bck as select * from shortcut_intents");
                allSql.add("create table folder_items_bck as select * from folder_items");
                allSql.add("alter table folders add folderColor INTEGER default 0");
                allSql.add("alter table folders add folderBackgroundPath TEXT");
                allSql.add("alter table folders add type INTEGER default 0");
                allSql.add("alter table folders add auxKey INTEGER default 0");
            case 83:
                allSql.add("create index folder_items_idx2 on folder_items(folderId, sortIdx)");
            case 84:
                allSql.add("alter table shortcut_intents add shouldTintIcon INTEGER default 0");
            case 85:
                allSql.add("alter table installedappinfo add sortIdx2 INTEGER default 0");
                allSql.add("alter table installedappinfo add isFavorite INTEGER default 0");
                allSql.add("CREATE INDEX installedappinfo_idx_sort2 ON installedappinfo (sortIdx2 ASC)");
            case 86:
                allSql.add("alter table folder_items add hidden INTEGER default 0");
            case 87:
                // Data step that marks every app with a non-zero rating as a favourite, filling
                // the isFavorite column added at case 85.
                allSql.add("update installedappinfo set isFavorite=1 where rating != 0");
                allSql.add("CREATE INDEX installedappinfo_idx_favorite2 ON installedappinfo (isFavorite ASC)");
            case 88:
                allSql.add("alter table folder_items add separator INTEGER default 0");
            case 89:
                allSql.add("alter table installedappinfo add separator INTEGER default 0");
                allSql.add("alter table installedapps_tags add separator INTEGER default 0");
            // Example: oldversion 90 enters here and collects auxName, auxNameT9, auxNameNoSp and
            // hasBackup, and the version update is then appended below, giving five statements.
            case 90:
                allSql.add("alter table installedappinfo add auxName TEXT");
                allSql.add("alter table installedappinfo add auxNameT9 TEXT");
                allSql.add("alter table installedappinfo add auxNameNoSp TEXT");
            case 91:
                allSql.add("alter table installedappinfo add hasBackup INTEGER default 0");
            // Entering at VERSION matches this empty label and adds nothing, so an up-to-date
            // database gets an empty list back.
            case VERSION: // note: must be actual version number
        }

        // Any other value, including ones with no label such as 3 or values above VERSION, gets
        // the version set to VERSION.
        if (oldversion != VERSION) {
            // Appended last, so if the caller runs the list in order, the stored version changes
            // only after every alter before it has run.
            allSql.add("update dbversion set version = " + VERSION);
            // The list is logged while it is being built; none of the statements has run at this
            // point.
            Log.d(LogTags.TAG, "Istruzioni SQL eseguite (oldversion = " + oldversion + " newversion = " + VERSION + ")");
            for (String item : allSql)
                Log.d(LogTags.TAG, "\t" + item);
        }

        // The shared static list itself is returned, not a copy.
        return allSql;
    }

    /**
     * No-argument constructor that ORMLite needs to create instances when it reads rows.
     */
    public DbVersion() {}

    public int getAppversion() {
        return appversion;
    }

    public Long getId() {
        return id;
    }

    public int getOldappversion() {
        return oldappversion;
    }

    public int getVersion() {
        return version;
    }

    public void setAppversion(int appversion) {
        this.appversion = appversion;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOldappversion(int oldappversion) {
        this.oldappversion = oldappversion;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
