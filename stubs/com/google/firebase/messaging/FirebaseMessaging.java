// Stand-in for Firebase Cloud Messaging (the served firebase-messaging needs google-services configuration and a backend): topic subscriptions kept on the device, with the members this app calls.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * There is no server to tell: a subscription is only recorded here and succeeds at once.
 */
public class FirebaseMessaging {

    private static final String LOG_TAG = "FirebaseMessaging";

    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            if (topics.add(topic)) {
                Log.d(LOG_TAG, "Subscribed to topic " + topic + ", topics now " + topics);
            }
        }
        return Tasks.forResult(null);
    }
}
