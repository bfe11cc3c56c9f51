/*
 * Supplies search suggestions by scraping an app market for the typed text. Each result becomes a
 * row with an id, app name, author and URL in the standard suggestion columns. The latest result
 * set is kept in a field and returned again when a query has empty text. All four registered paths
 * map to one code, so every recognised URI is treated as a suggestion query. Writes are not
 * supported.
 */
package com.dalrovo.android.justinstalled.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.dalrovo.android.justinstalled.utils.AppUtils;

import java.util.List;

import org.json.JSONException;

import app.scraper.MarketScraper;
import app.scraper.SearchResult;

import logging.LogTags;

public class SearchAppstoreProvider extends ContentProvider {
    /**
     * Column names follow the SearchManager suggestion contract: the second text line holds the
     * author, and suggest_text_2_url holds the app URL.
     */
    public static final String[] PROJECTION = {
            "_id", "suggest_text_1", "suggest_text_2", "suggest_text_2_url"
    };
    public static final Uri CONTENT_URI = Uri.parse("content://com.dalrovo.android.jinaFS.appstore_content_provider/search");
    private static final UriMatcher URI_MATCHER;

    /**
     * Holds the most recent result set. It starts empty in onCreate and is replaced whole by
     * fillCursor.
     */
    private MatrixCursor cursor;

    public SearchAppstoreProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Every recognised path reports the search-suggestion directory MIME type; anything else
        // throws.
        if (SearchAppstoreProvider.URI_MATCHER.match(uri) != 1) {
            throw new IllegalArgumentException((new StringBuilder()).append("Unknown URL ").append(uri).toString());
        }
        else {
            return "vnd.android.cursor.dir/vnd.android.search.suggest";
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        throw new UnsupportedOperationException();
    }

    private void fillCursor(List<SearchResult> ret) {
        // 10 is only the starting capacity; more rows can be added.
        MatrixCursor cursor = new MatrixCursor(PROJECTION, 10);
        // Ids are assigned in result order from 0, so three results get ids 0, 1 and 2.
        int _id = 0;
        for(SearchResult item : ret) {
            cursor.addRow(new String[]{String.valueOf(_id), item.appName, item.appAuthor, item.appUrl});
            _id++;
        }
        // The field is swapped only after all rows are added, so query never returns a half-filled
        // cursor.
        this.cursor = cursor;
    }

    @Override
    public boolean onCreate() {
        cursor = new MatrixCursor(PROJECTION, 10);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] args, String s1) {
        if (URI_MATCHER.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        // The search text is taken from the first selection argument; the uri path and selection
        // are not read.
        String text = args != null? args[0] : "";
        // an empty query keeps the results of the previous search
        try {
            if (!AppUtils.isNullOrEmpty(text)) {
                List<SearchResult> ret = MarketScraper.scrapeSearch(text);
                fillCursor(ret);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in query", e);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        throw new UnsupportedOperationException();
    }

    static {
        // Code 1 is the only code used; a URI that fails to match gets -1, which getType and query
        // reject.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.dalrovo.android.jinaFS.appstore_content_provider", "search_suggest_query", 1);
        URI_MATCHER.addURI("com.dalrovo.android.jinaFS.appstore_content_provider", "search_suggest_query/*", 1);
        URI_MATCHER.addURI("com.dalrovo.android.jinaFS.appstore_content_provider", "search/*", 1);
        URI_MATCHER.addURI("com.dalrovo.android.jinaFS.appstore_content_provider", "search", 1);
    }

}
