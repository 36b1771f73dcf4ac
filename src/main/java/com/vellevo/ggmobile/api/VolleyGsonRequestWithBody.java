/*
 * A GSON-parsed request that sends a raw byte body, used for POSTs such as lesson answers. The
 * body comes from the six-argument constructor or from setBody.
 */
package com.vellevo.ggmobile.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

/**
 * For requests carrying a body
 * @param <T>: type of the JSon bean
 */
public class VolleyGsonRequestWithBody<T> extends VolleyGsonRequest<T> {

    private byte[] body;

    /**
     * This constructor leaves body null until setBody is called.
     */
    VolleyGsonRequestWithBody(int type, String url, Response.ErrorListener errorListener, Response.Listener<T> responseListener, Class<? extends T> clss) {
        super(type, url, errorListener, responseListener, clss);
    }

    public VolleyGsonRequestWithBody(int method, String url, byte[] body, Response.ErrorListener errorListener,
                              Response.Listener<T> responseListener, Class<? extends T> clss) {
        super(method, url, errorListener, responseListener, clss);
        this.body = body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Volley reads this when it sends the request; the stored array is returned as is.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        return body;
    }
}
