package app.scanning;

/**
 * Follows a scan of the installed packages: receives progress and status strings, and is asked
 * whether the scan should stop.
 */
public interface AppScanListener {

    void notifyUpdates(String... items);

    boolean isTaskCancelled();
}
