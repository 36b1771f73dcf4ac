package com.vellevo.ggmobile.api;

import com.android.volley.Response;

/**
 * Interface for a VolleyListener, helps to simplify the code
 * @param <T>: type of the JSon bean
 */
public interface VolleyListener<T> extends Response.Listener<T>, Response.ErrorListener {
}
