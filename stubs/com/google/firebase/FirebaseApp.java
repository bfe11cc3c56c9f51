// Stand-in for Firebase's FirebaseApp (the served firebase-common needs google-services configuration): the app-wide Firebase instance, with the members this app calls.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * There is no backend here: initialising only keeps the application context, once.
 */
public class FirebaseApp {

    private static final String LOG_TAG = "FirebaseApp";

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context applicationContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            defaultApp = new FirebaseApp(applicationContext);
            Log.i(LOG_TAG, "Default FirebaseApp initialized for "
                    + applicationContext.getPackageName());
        }
        return defaultApp;
    }
}
