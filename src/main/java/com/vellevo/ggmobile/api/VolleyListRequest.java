/*
 * A GET request whose JSON array response is parsed into a List of the element class given at
 * construction. It reports success with cache headers, or a ParseError when decoding or parsing
 * fails.
 */
package com.vellevo.ggmobile.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.util.List;

public class VolleyListRequest<T> extends VolleyRequest<List<T>> {
    private Class myClass;

    VolleyListRequest(String url, Response.ErrorListener errorListener, Response.Listener<List<T>> responseListener, Class c) {
        super(Request.Method.GET, url, errorListener, responseListener);
        myClass = c;
    }

    @Override
    protected Response<List<T>> parseNetworkResponse(NetworkResponse response) {
        Response<List<T>> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Generics are erased at runtime, so the List type is built from myClass; passing
            // Lesson.class yields List<Lesson> for GSON.
            ParameterizedType type = $Gson$Types.newParameterizedTypeWithOwner(null, List.class, myClass);
            List<T> list = GSONUtils.getGson().fromJson(json, type);
            result = Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            result = Response.error(new ParseError(response));
        }

        return result;
    }
}
