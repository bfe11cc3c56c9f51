/*
 * Exposes the app database to other apps through a content URI with three paths. The base path
 * returns the cached app list using the current search filters, sorted by name. The "stats" path
 * builds an in-memory table of every launchable app, sorted by most used, where each icon is given
 * as a FileProvider content URI. A caller can be granted read access to those icons by naming a
 * package. Insert, update and delete change no rows; they only notify observers of the URI.
 */
package com.dalrovo.android.justinstalled.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dalrovo.android.justinstalled.db.DatabaseHelper;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.SearchFilters;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import logging.LogTags;

public class AppListProvider extends ContentProvider {

    /**
     * Clients query this base URI. Adding "/stats" to it reaches the statistics table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalrovo.android.jinaFS.dbprovider/jina");
    private static final UriMatcher URI_MATCHER;
    static {
        // Codes: 10 is the list, 20 a numeric id, 30 statistics. "jina/#" matches digits only, so
        // "jina/stats" reaches code 30 and not 20.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.dalrovo.android.jinaFS.dbprovider", "jina", 10);
        URI_MATCHER.addURI("com.dalrovo.android.jinaFS.dbprovider", "jina/#", 20);
        URI_MATCHER.addURI("com.dalrovo.android.jinaFS.dbprovider", "jina/stats", 30);
    }
    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Gets the helper from DatabaseHelper.getHelper, which insert, update and delete use to
        // open the database.
        dbHelper = DatabaseHelper.getHelper(getContext());
        return false;
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        int i = URI_MATCHER.match(uri);
        dbHelper.getWritableDatabase();
        // Only the base and id URIs are accepted. Observers are notified and zero deleted rows are
        // reported; any other URI, including stats, throws.
        switch(i) {
            case 10:
            case 20:
                getContext().getContentResolver().notifyChange(uri, null);
                return 0;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        int i = URI_MATCHER.match(uri);
        dbHelper.getWritableDatabase();
        // Only the base URI is accepted for insert, and observers are notified before returning.
        // Id and stats URIs throw.
        switch(i) {
        case 10:
            long l = 0L;
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.parse((new StringBuilder()).append("jina/").append(l).toString());
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
           String[] selectionArgs, String sortOrder) {
        checkProjection(projection);
        // Projection, selectionArgs and sortOrder are never used to shape the result. Selection is
        // used only by the stats case.
        switch(URI_MATCHER.match(uri)) {
            case 10: {
                try {
                    SearchFilters.SearchFiltersInstance filtersInstance = SearchFilters.currentSnapshot();
                    // The sort is always by name here, whatever sortOrder the caller passes.
                    filtersInstance.sortOrder = SearchFilters.SortOrder.NAME;
                    return DatabaseHelper.prepareCachedAppsListCursor(getContext(), filtersInstance, false);
                } catch(SQLException e) {
                    Log.e(LogTags.TAG, "Error in query", e);
                    return null;
                }
            }
            case 20:
                // Single-app lookups return no cursor.
                return null;
            case 30: {
                try {
                    // The column order here must match the value order in addRow below, because
                    // MatrixCursor maps values by position.
                    MatrixCursor matrixCursor = new MatrixCursor(
                            new String[]{
                                    "id",
                                    "packagename",
                                    "label",
                                    "iconuri",
                                    "usagecnt",
                                    "usageamount",
                                    "usagelast",
                                    "appversion",
                                    "author",
                                    "gender",
                                    "price",
                                    "installdate",
                                    "updatedate",
                                    "uninstalldate",
                                    "sizecache",
                                    "sizecode",
                                    "sizedata",
                                    "sizemedia",
                                    "sortIdx2",
                                    "isfavorite"
                            }
                    );
                    // Rows come out in MOSTUSED order, and that is the only ordering this path
                    // offers.
                    List<InstalledAppInfo> allLaunchable = DatabaseHelper.getAllLaunchableAppsInfo(getContext(), SearchFilters.SortOrder.MOSTUSED);
                    for (InstalledAppInfo i : allLaunchable) {
                        // FileProvider.getUriForFile throws IllegalArgumentException if the icon
                        // path is not under a root configured for that authority. That exception
                        // is not caught here.
                        Uri fileUri = FileProvider.getUriForFile(getContext(), "com.dalrovo.android.jinaFS.fileprovider", new File(i.getAppIconPath()));
                        // the selection argument carries the package that gets read access to the icon
                        if (selection != null)
                            getContext().grantUriPermission(selection, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Values are positional. For example, the fourth value, fileUri, fills
                        // "iconuri" and the last, isFavorite, fills "isfavorite".
                        matrixCursor.addRow(new Object[]{
                                i.getId(),
                                i.getPackageName(),
                                i.getAppName(),
                                fileUri,
                                i.getLaunchCnt(),
                                i.getTotalFgTime(),
                                i.getLastUsed(),
                                i.getAppVersion(),
                                i.getAuthor(),
                                i.getGender(),
                                i.getPrice(),
                                i.getInstallDate(),
                                i.getUpdateDate(),
                                i.getUninstallDate(),
                                i.getTotalCacheSize(),
                                i.getTotalCodeSize(),
                                i.getTotalDataSize(),
                                i.getTotalMediaSize(),
                                i.getSortIdx2(),
                                i.isFavorite()
                        });
                    }
                    return matrixCursor;
                } catch(SQLException e) {
                    Log.e(LogTags.TAG, "Error in query", e);
                    return null;
                }
            }
        }
        // Unmatched URIs (match result -1) fall through to this exception, as do codes with no
        // case.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        int i = URI_MATCHER.match(uri);
        dbHelper.getWritableDatabase();
        switch(i) {
            case 10:
            case 20:
                getContext().getContentResolver().notifyChange(uri, null);
                return 0;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    private void checkProjection(String[] as) {
    }
}
