/*
 * Lets an adapter expose its AlphabetIndexer, as AppListCursorAdapter does.
 */
package app.adapters;

import app.widget.AlphabetIndexer;

public interface IndexerProvider {
    AlphabetIndexer getIndexer();
}
