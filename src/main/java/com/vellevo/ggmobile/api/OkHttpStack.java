package com.vellevo.ggmobile.api;

import com.android.volley.toolbox.HurlStack;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import okhttp3.OkHttpClient;

/**
 * Volley stack holding an OkHttp client configured to follow redirects.
 */
public class OkHttpStack extends HurlStack {
    private final OkHttpClient client;

    public OkHttpStack() throws NoSuchAlgorithmException, KeyManagementException {
        this(new OkHttpClient());
    }

    /**
     * The given client is not used directly; a copy built from it with redirects enabled is kept
     * instead.
     */
    public OkHttpStack(OkHttpClient client) throws KeyManagementException, NoSuchAlgorithmException {
        // Rejects null explicitly so the failure has a clear message instead of surfacing later.
        if (client == null) {
            throw new NullPointerException("Client must not be null.");
        }
        OkHttpClient.Builder builder = client.newBuilder();
        builder.followRedirects(true);
        this.client = builder.build();
    }
}
