package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's trigger: an execution window in seconds from scheduling;
 * the job runs at the window's start.
 */
public class Trigger {
    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    /**
     * windowEnd is ignored; the library may run the job anywhere in the window.
     */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
