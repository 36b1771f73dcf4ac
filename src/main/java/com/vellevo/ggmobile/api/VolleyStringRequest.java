/*
 * A GET request that returns the response body as a String, decoded with the charset taken from
 * the response headers, together with its cache headers.
 */
package com.vellevo.ggmobile.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * For String call
 */
public class VolleyStringRequest extends VolleyRequest<String> {

    VolleyStringRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> responseListener) {
        super(Request.Method.GET, url, errorListener, responseListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> result;

        try {
            result = Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any exception here becomes a ParseError that wraps the response, so the error
            // listener receives it.
            result = Response.error(new ParseError(response));
        }

        return result;
    }
}
