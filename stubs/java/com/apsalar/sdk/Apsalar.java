package com.apsalar.sdk;

import android.content.Context;

/**
 * Stand-in for the Apsalar SDK (not served): accepts sessions and events and sends nothing.
 */
public final class Apsalar {

    public static void startSession(Context context, String apiKey, String secret) {
    }

    public static void event(String name) {
    }

    public static void unregisterApsalarReceiver() {
    }
}
