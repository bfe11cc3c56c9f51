package com.dalrovo.android.justinstalled.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Icon stored for a category name; the table is created by the migration for old version 39 in
 * DbVersion, and the game flag is added by the one for version 41. One row is kept per category
 * name and game flag.
 */
@DatabaseTable(tableName = "categories_icons")
public class CategoriesIcons implements Serializable {
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @DatabaseField(columnName = "categoryName")
    protected String categoryName;

    @DatabaseField(columnName = "isFavourite")
    protected boolean isFavourite;

    @DatabaseField(columnName = "categoryIcon", dataType = DataType.BYTE_ARRAY)
    protected byte[] categoryIcon;

    @DatabaseField(columnName = "isGame")
    protected boolean isGame;

    public CategoriesIcons() {}

    public byte[] getCategoryIcon() {
        return categoryIcon;
    }

    public void setCategoryIcon(byte[] categoryIcon) {
        this.categoryIcon = categoryIcon;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setGame(boolean game) {
        isGame = game;
    }
}
