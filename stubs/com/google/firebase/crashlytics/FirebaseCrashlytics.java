// Stand-in for Firebase Crashlytics (the served library needs google-services configuration and a backend): a log kept on the device, with the members this app calls.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Nothing is sent anywhere: while collection is on, log lines go to the device log.
 */
public class FirebaseCrashlytics {

    private static final String LOG_TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance;

    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void log(String message) {
        if (collectionEnabled) {
            Log.d(LOG_TAG, message);
        }
    }
}
