package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (not runnable here): hands out one random token for this
 * install, made on first use.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        // Token lasts only for the process, unlike Firebase, which keeps it.
        if (token == null)
            token = UUID.randomUUID().toString();
        return new Task<>(new InstanceIdResult(token));
    }
}
