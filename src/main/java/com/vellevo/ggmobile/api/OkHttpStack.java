/*
 * Adapts Volley's HurlStack to OkHttp: each Volley request becomes an OkHttp call, and the reply
 * becomes a Volley HttpResponse. The constructor stores a redirect-following copy of the given
 * client. executeRequest derives from that copy a client carrying the request's own timeout.
 */
package com.vellevo.ggmobile.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Volley stack holding an OkHttp client configured to follow redirects.
 */
public class OkHttpStack extends HurlStack {
    private final OkHttpClient client;

    public OkHttpStack() throws NoSuchAlgorithmException, KeyManagementException {
        this(new OkHttpClient());
    }

    public OkHttpStack(OkHttpClient client) throws KeyManagementException, NoSuchAlgorithmException {
        if (client == null) {
            throw new NullPointerException("Client must not be null.");
        }
        // newBuilder leaves the passed client unchanged; the built copy shares its connection pool
        // and dispatcher.
        OkHttpClient.Builder builder = client.newBuilder();
        builder.followRedirects(true);
        this.client = builder.build();
    }

    /**
     * Sends the request through the client, with the request's timeout and the same headers and
     * body as HurlStack: the request's headers win over the additional ones, and only POST, PUT
     * and PATCH carry a body.
     */
    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // One value serves as both the connect and read timeout, e.g. 2500 ms for each. The
        // derived client still shares client's pool.
        OkHttpClient requestClient = client.newBuilder().connectTimeout(timeoutMs, TimeUnit.MILLISECONDS).readTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        Map<String, String> headers = new HashMap<>(additionalHeaders);
        headers.putAll(request.getHeaders());
        for (Map.Entry<String, String> header : headers.entrySet())
            builder.header(header.getKey(), header.getValue());
        byte[] body = request.getBody();
        String[] methods = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
        // Volley's Method constants 0 to 7 index this array, e.g. Method.PUT (2) gives "PUT".
        // DEPRECATED_GET_OR_POST (-1) would be out of range, so it is mapped by whether a body
        // exists.
        String method = request.getMethod() == Request.Method.DEPRECATED_GET_OR_POST ? (body != null ? "POST" : "GET") : methods[request.getMethod()];
        boolean hasBody = method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
        // OkHttp rejects POST, PUT and PATCH without a body and GET or HEAD with one. So a missing
        // body becomes an empty array, and other methods get none.
        builder.method(method, hasBody ? RequestBody.create(MediaType.parse(request.getBodyContentType()), body != null ? body : new byte[0]) : null);

        Response response = requestClient.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<>();
        for (int i = 0; i < response.headers().size(); i++)
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        // contentLength is -1 when the length is unknown. The body stream is handed to Volley
        // unread.
        return new HttpResponse(response.code(), responseHeaders, (int) response.body().contentLength(), response.body().byteStream());
    }
}
