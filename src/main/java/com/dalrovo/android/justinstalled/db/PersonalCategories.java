/*
 * Represents a user category stored in the personalcategories table, with a name, a game flag and
 * a sort index, plus market and dummy flags kept only in memory. It can be loaded by ORMLite or
 * from a Cursor. createNewTag turns it into a PersonalTags and reuses a tag of the same name when
 * one exists; icons are read and written through DatabaseHelper.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import app.scraper.AppType;

@DatabaseTable(tableName = "personalcategories")
public class PersonalCategories implements Serializable {
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @DatabaseField
    protected String categoryName;

    @DatabaseField
    protected boolean isGame;

    @DatabaseField(columnName = "sortIdx")
    protected int sortIdx;

    /**
     * Neither this flag nor isDummy is a column, so both reset on every load.
     */
    protected boolean isMarketCategory = false;

    public static final String PATTERN = "[^']*$";

    public static final String PATTERN_REPLACEMENT = "[^']*$";

    protected boolean isDummy = false;

    /**
     * isGame is stored as 1 for true; sortIdx is not read and stays 0.
     */
    public PersonalCategories(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow ( "id" ));
        this.categoryName = cursor.getString(cursor.getColumnIndexOrThrow("categoryName"));
        this.isGame = 1 == cursor.getInt(cursor.getColumnIndexOrThrow("isGame"));
    }

    public PersonalCategories() {
    }

    public String getCategoryName() {
        return categoryName;
    }

    public PersonalCategories(String categoryName, boolean isGame) {
        this.categoryName = categoryName;
        this.isGame = isGame;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public boolean isGame() {
        return isGame;
    }

    public AppType getGender() {
        return isGame()?AppType.GAME:AppType.APP;
    }

    public void setGame(boolean game) {
        this.isGame = game;
    }

    public boolean isMarketCategory() {
        return isMarketCategory;
    }

    public void setMarketCategory(boolean marketCategory) {
        this.isMarketCategory = marketCategory;
    }

    public boolean isDummy() {
        return isDummy;
    }

    public void setIsDummy(boolean isDummy) {
        this.isDummy = isDummy;
    }

    /**
     * A sort index of -1 means unset and falls back to the id, so a category with id 7 and sortIdx
     * -1 sorts as 7.
     */
    public int getSortIdx() {
        return this.sortIdx == -1?this.id:this.sortIdx;
    }

    public void setSortIdx(int sortIdx) {
        this.sortIdx = sortIdx;
    }

    /**
     * An existing tag with this name is returned unchanged. Otherwise a new manual tag is built
     * with the category's icon, red for games and blue for apps, and it is not saved here.
     */
    public PersonalTags createNewTag(Context ctx) {
        PersonalTags result = DatabaseHelper.findPersonalTag(ctx, this.getCategoryName());
        int gameCategoryBackground = this.getGender() == AppType.APP ? Color.BLUE : Color.WHITE;
        int forcedColor = this.getGender() == AppType.GAME ? Color.RED : gameCategoryBackground;
        if(result == null) {
            result = new PersonalTags(this.getCategoryName());
            result.setAutomatic(false);
            result.setTagColor(forcedColor);
            result.setTagIcon(this.getIcon(ctx));
        }

        return result;
    }

    public byte[] getIcon(Context ctx) {
        return DatabaseHelper.getCategoryIcon(ctx, this);
    }

    public void setIcon(Context ctx, byte[] buffer) {
        DatabaseHelper.setCategoryIcon(ctx, this, buffer);
    }
}
