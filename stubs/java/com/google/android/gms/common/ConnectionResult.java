package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: the status code the app compares with.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
