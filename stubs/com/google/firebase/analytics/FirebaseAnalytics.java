// Stand-in for Firebase Analytics (the served library needs google-services configuration and a backend): collection state and user properties kept on the device and written to the log, with the members this app calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Nothing is sent anywhere: the collection switch and user properties are kept here, and user
 * properties are only taken while collection is on.
 */
public class FirebaseAnalytics {

    private static final String LOG_TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;
    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        if (collectionEnabled != enabled) {
            Log.i(LOG_TAG, "Analytics collection " + (enabled ? "enabled" : "disabled"));
        }
        collectionEnabled = enabled;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (!collectionEnabled) {
            return;
        }
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
        Log.d(LOG_TAG, "User property " + name + " = " + value);
    }
}
