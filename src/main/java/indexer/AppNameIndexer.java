package indexer;

import android.database.Cursor;

import app.widget.AlphabetIndexer;

/**
 * Section indexer over the normalized app names of the list cursor: one section per character of
 * the given alphabet, in the same order.
 */
public class AppNameIndexer extends AlphabetIndexer {

    public AppNameIndexer(Cursor cursor, int nameColumn, CharSequence alphabet) {
        super(cursor, nameColumn, alphabet);
    }
}
