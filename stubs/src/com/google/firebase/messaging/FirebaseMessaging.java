/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. The messaging service cannot be had
 * here (and FirebaseApp has no project settings to start from), so the registration token is an
 * id that this stand-in makes once per process; getToken hands it out as a completed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();
    private boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Task.forResult(token);
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }
}
