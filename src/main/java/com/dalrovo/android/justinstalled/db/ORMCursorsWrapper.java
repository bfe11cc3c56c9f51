/*
 * Wraps a Cursor so that a lookup of the column _id, in any letter case, resolves to the table's
 * own id column, "id" unless another name is given; requery is only logged and passed through.
 */
package com.dalrovo.android.justinstalled.db;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import logging.LogTags;

public class ORMCursorsWrapper extends CursorWrapper {
    protected String idColumnName = "id";

    public ORMCursorsWrapper(Cursor cursor) {
        super(cursor);
    }

    public ORMCursorsWrapper(String idColumnName, Cursor cursor) {
        super(cursor);
        this.idColumnName = idColumnName;
    }

    public int getColumnIndexOrThrow(String name) {
        return super.getColumnIndexOrThrow(name.compareToIgnoreCase("_id") == 0?idColumnName:name);
    }

    public boolean requery() {
        Log.v(LogTags.TAG, String.format("ORMCursorsWrapper.requery: "));
        return super.requery();
    }
}
