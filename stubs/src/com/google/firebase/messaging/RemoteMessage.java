/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message read from the extras of
 * the intent that brought it. Extras named "google.*", "gcm.*", "from", "collapse_key" and
 * "message_type" are the message's envelope; the other string extras are its data. An extra
 * "gcm.notification.body" (or "gcm.n.body") makes a notification part.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        String body = bundle.getString("gcm.notification.body", bundle.getString("gcm.n.body"));
        boolean hasNotification = false;
        for (String key : bundle.keySet()) {
            hasNotification |= key.startsWith("gcm.notification.") || key.startsWith("gcm.n.");
        }
        return hasNotification ? new Notification(body) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
