package com.vellevo.ggmobile.api;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's Volley requests: headers set with addHeader go on the wire, and parameters set
 * with addParam are sent as the form body of a POST.
 * @param <T>: type of the parsed response
 */
public abstract class VolleyRequest<T> extends Request<T> {

    private final Response.Listener<T> listener;
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> params = new HashMap<>();

    /**
     * Package-private: only request classes of this package build one.
     */
    VolleyRequest(int method, String url, Response.ErrorListener errorListener, Response.Listener<T> listener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** A parameter without a name (an account row the server marks as not editable has no key) is not sent. */
    public void addParam(String name, String value) {
        if (name != null)
            params.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        // The live map is returned, so headers added before the request is sent still go out.
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes these into the body of requests that have one, such as POST; a GET
        // ignores them.
        return params;
    }

    @Override
    protected void deliverResponse(T response) {
        // A request built without a listener (the push registration) ignores its answer.
        if (listener != null)
            listener.onResponse(response);
    }
}
