package listeners;

import android.database.Cursor;

/**
 * Registered with JustInstalledApplication to hear about app database loads: the start, partial
 * results with progress messages, the finished cursor, and a cancelled load.
 */
public interface AppDbListener {

    void onRefresh();

    void onQueryResult(Cursor cursor, String... messages);

    void onCursorLoaded(Cursor cursor, boolean reloading);

    void onReadCancelled();
}
