/*
 * ORMLite entity for the categories_transcod table, pairing a personal category name with a market
 * category name and a game flag. Instances come from ORMLite through the empty constructor, from a
 * raw Cursor read by column name, or from the two names with the id left for generation.
 */
package com.dalrovo.android.justinstalled.db;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "categories_transcod")
public class CategoriesTranscod implements Serializable {
    /**
     * ORMLite generates the id when it is null on insert, and allowGeneratedIdInsert lets an id
     * set through setId or the Cursor constructor be written as given.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @DatabaseField
    protected String personalCategoryName;

    @DatabaseField
    protected String marketCategoryName;

    @DatabaseField
    protected boolean isGame;

    public CategoriesTranscod() {}

    /**
     * Each column is looked up by name, and getColumnIndexOrThrow throws IllegalArgumentException
     * when one is missing, for example isGame in a table from before that column was added.
     */
    public CategoriesTranscod(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        this.personalCategoryName = cursor.getString(cursor.getColumnIndexOrThrow("personalCategoryName"));
        this.marketCategoryName = cursor.getString(cursor.getColumnIndexOrThrow("marketCategoryName"));
        // SQLite keeps the flag as an integer, so only 1 yields true, and 0 or any other value
        // yields false.
        this.isGame = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("isGame")));
    }

    /**
     * The id stays null, so ORMLite assigns one on insert, and isGame keeps its false default.
     */
    public CategoriesTranscod(String personalCategoryName, String marketCategoryName) {
        this.personalCategoryName = personalCategoryName;
        this.marketCategoryName = marketCategoryName;
    }

    public Integer getId() {
        return id;
    }

    public String getMarketCategoryName() {
        return marketCategoryName;
    }

    public String getPersonalCategoryName() {
        return personalCategoryName;
    }

    public boolean isGame() {
        return isGame;
    }

    public void setGame(boolean game) {
        isGame = game;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setMarketCategoryName(String marketCategoryName) {
        this.marketCategoryName = marketCategoryName;
    }

    public void setPersonalCategoryName(String personalCategoryName) {
        this.personalCategoryName = personalCategoryName;
    }
}
