/*
 * Gives subclasses a Volley listener that exists from onResume until onStop. It passes responses
 * and errors to the abstract hooks only while isLegalState holds.
 */
package com.vellevo.ggmobile.fragment;

import com.android.volley.VolleyError;
import com.vellevo.ggmobile.api.VolleyListener;

public abstract class GenericVolleyFragment<T> extends GenericVellevoFragment {

    protected VolleyListener<T> requestListener;


    @Override
    public void onResume() {
        super.onResume();
        // A fresh listener is built on every resume.
        requestListener = new VolleyListener<T>() {
            @Override
            public void onResponse(T response) {
                if (!isLegalState()) {
                    return;
                }

                onRequestResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isLegalState()) {
                    return;
                }

                onRequestError(error);
            }
        };
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so getRequestListener returns null from this point until
        // the next resume.
        requestListener = null;
        super.onStop();
    }


    protected abstract void onRequestResponse(T response);


    protected abstract void onRequestError(VolleyError ex);


    /**
     * Null before the first onResume and after onStop.
     */
    protected VolleyListener<T> getRequestListener() {
        return requestListener;
    }
}
