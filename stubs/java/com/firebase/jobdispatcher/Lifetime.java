package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's lifetimes; jobs here live as long as the process.
 */
public final class Lifetime {
    public static final int FOREVER = 2;
}
