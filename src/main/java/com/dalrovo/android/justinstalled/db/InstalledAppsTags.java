/*
 * Stores one link between an installed app and a personal tag, together with the app's position
 * inside that tag and its automatic, disabled and separator flags. ORMLite maps the annotated
 * fields to the installedapps_tags table. The constructors that take a Context call
 * DatabaseHelper, either to place a new link after the tag's current items or to load the linked
 * app and tag by id.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "installedapps_tags")
public class InstalledAppsTags implements Serializable {

    @DatabaseField(columnName = "separator")
    protected boolean separator;

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    /**
     * Stored as the app's id in appID; with foreignAutoCreate, ORMLite inserts the referenced app
     * first when it has no id yet.
     */
    @DatabaseField(columnName = "appID", foreign = true, foreignAutoCreate = true)
    protected InstalledAppInfo app;

    public InstalledAppInfo getApp() {
        return app;
    }

    @DatabaseField(columnName = "tagID", foreign = true, foreignAutoCreate = true)
    protected PersonalTags tag;

    /**
     * Position of the app within its tag; new links get one more than the current maximum, so they
     * sort last.
     */
    @DatabaseField(columnName = "sortIdx")
    private Integer sortIdx;

    @DatabaseField(columnName = "isAutomatic")
    private boolean isAutomatic;

    @DatabaseField(columnName = "isDisabled")
    private boolean isDisabled;

    public InstalledAppsTags() {
    }

    public InstalledAppsTags(Context ctx, InstalledAppInfo app, PersonalTags tag, boolean isAutomatic) {
        this.app = app;
        this.tag = tag;
        this.isAutomatic = isAutomatic;
        // The tag must be non-null because its id is read; if DatabaseHelper returns 4, this link
        // gets 5.
        this.sortIdx = DatabaseHelper.getMaxFolderItemsSortIdx(ctx, tag.getId()) + 1;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public PersonalTags getTag() {
        return tag;
    }

    public void setTag(PersonalTags tag) {
        this.tag = tag;
    }

    public Integer getSortIdx() {
        return sortIdx;
    }

    public void setSortIdx(Integer sortIdx) {
        this.sortIdx = sortIdx;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public void setAutomatic(boolean automatic) {
        isAutomatic = automatic;
    }

    public void setApp(InstalledAppInfo app) {
        this.app = app;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
    }

    /**
     * Builds a link from raw ids by loading the app and tag rows, and keeps the given sort
     * position as it is; isAutomatic stays false.
     */
    public InstalledAppsTags(Context ctx, int idCursor, int tagId, Integer sortIdx) {
        this.app = DatabaseHelper.getInstalledAppInfo(ctx, idCursor);
        this.tag = DatabaseHelper.getPersonalTag(ctx, tagId);
        this.sortIdx = sortIdx;
    }

    public boolean isSeparator() {
        return separator;
    }

    public void setSeparator(boolean separator) {
        this.separator = separator;
    }
}
