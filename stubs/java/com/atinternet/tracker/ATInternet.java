package com.atinternet.tracker;

/**
 * Stand-in for the AT Internet SDK (not served): one default tracker that accepts the calls.
 */
public final class ATInternet {
    private static final ATInternet INSTANCE = new ATInternet();
    private final Tracker tracker = new Tracker();

    public static ATInternet getInstance() {
        return INSTANCE;
    }

    public Tracker getDefaultTracker() {
        return tracker;
    }
}
