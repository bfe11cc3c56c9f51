/*
 * Gives AsyncTask subclasses a shared cursor field, answers the scan listener's isTaskCancelled
 * from isCancelled, and records in progressPublished whether publishTaskProgress was ever called.
 */
package com.dalrovo.android.justinstalled.utils;

import android.database.Cursor;
import android.os.AsyncTask;

import app.scanning.AppScanListener;

public abstract class AsyncCursorTask extends AsyncTask implements AppScanListener {
    
    protected Cursor cursor;
    protected boolean progressPublished = false;

    @Override
    public boolean isTaskCancelled() {
        return isCancelled();
    }

    public void publishTaskProgress(Object... values) {
        progressPublished = true;
        super.publishProgress(values);
    }
}
