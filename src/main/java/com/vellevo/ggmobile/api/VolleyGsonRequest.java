package com.vellevo.ggmobile.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * The JsonRequest uses the GSon library to retrieve the json response from the server and convert
 * it to Java Beans
 * @param <T>: type of the JSon bean
 */
public class VolleyGsonRequest<T> extends VolleyRequest<T> {



    private final Class<? extends T> clss;

    VolleyGsonRequest(int type, String url, Response.ErrorListener errorListener, Response.Listener<T> responseListener, Class<? extends T> clss) {
        super(type, url, errorListener, responseListener);
        this.clss = clss;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;

        try {
            // Turns the body into a String
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Uses the gson library to convert the json into java beans
            T object = GSONUtils.fromJson(json, clss);
            // Cache headers from the response decide how long Volley keeps the result.
            result =  Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset gives a ParseError built on the response; a JSON syntax error
            // gives one wrapping the exception.
            result = Response.error(new ParseError(response));
        } catch (JsonSyntaxException e) {
            result = Response.error(new ParseError(e));
        }

        return result;
    }
}
