package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' task listener.
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
