package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (not runnable here): accepts its setup calls.
 */
public final class FacebookSdk {
    public static void setApplicationId(String id) {
    }

    /**
     * Does nothing here; the Facebook SDK initializes itself from this call.
     */
    public static void sdkInitialize(Context context) {
    }
}
