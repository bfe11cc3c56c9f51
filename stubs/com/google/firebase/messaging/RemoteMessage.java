// Stand-in for Firebase Cloud Messaging (the served firebase-messaging needs google-services configuration and a backend): a received message read from its extras bundle, with the members this app calls.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the bundle the way a cloud message arrives: "from" is the sender, keys under
 * "gcm.notification." (or "gcm.n.") make up the notification, and the other keys that are not
 * reserved ("google.", "gcm.", "from", "message_type", "collapse_key") are the data payload.
 */
public class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !isReserved(key)) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (notification == null && hasNotification(bundle)) {
            notification = new Notification(bundle);
        }
        return notification;
    }

    private static boolean isReserved(String key) {
        return key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("message_type") || key.equals("collapse_key");
    }

    private static boolean hasNotification(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                return true;
            }
        }
        return false;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(Bundle bundle) {
            this.title = read(bundle, "title");
            this.body = read(bundle, "body");
        }

        private static String read(Bundle bundle, String name) {
            String value = bundle.getString("gcm.n." + name);
            return value != null ? value : bundle.getString("gcm.notification." + name);
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
