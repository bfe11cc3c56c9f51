package com.dalrovo.android.justinstalled.updates;

/**
 * A component that runs an update on request and tells whether one is running.
 */
public interface Updatable {

    boolean isRunning();

    void runUpdate(String... params);
}
