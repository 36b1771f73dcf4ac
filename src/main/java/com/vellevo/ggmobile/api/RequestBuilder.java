/*
 * Builds Volley requests for the app's API and puts a shared set of headers on each one. On the
 * instance side, fluent setters store the result class, listeners and url. buildGET, buildPOST and
 * buildPOSTwithKey then call the private build, which checks the url and adds the language,
 * product-family and user-agent headers. The static factories either wrap that path for fixed
 * endpoints, or create string, list and body requests directly and add the same headers through
 * loadHeaders or inline copies. Every path reads the statically injected config and settings, so
 * injection must be done before any build call.
 */
package com.vellevo.ggmobile.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.api.json.ConfigJson;
import com.vellevo.ggmobile.api.json.MessageResponseJson;
import com.vellevo.ggmobile.guice.Config;
import com.vellevo.ggmobile.guice.Settings;
import com.vellevo.ggmobile.module.Dessert;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.module.ModuleCategory;
import com.vellevo.ggmobile.utils.When;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * T is the parsed result type that the listeners receive; clss tells the GSON parsing which class
 * to create at runtime.
 */
public class RequestBuilder<T> {

    private final Class<? extends T> clss;
    private Response.ErrorListener errorListener;
    private Response.Listener<T> responseListener;
    private String url;

    /**
     * These static fields are shared by all builders and all static factories. Until Guice fills
     * them, any call that reads config or settings throws NullPointerException.
     */
    @Inject
    @Config
    private static VellevoConfig config;

    @Inject
    @Settings
    private static VellevoSettings settings;

    private byte[] body;

    public RequestBuilder(Class<? extends T> clss){
        this.clss = clss;
        // A null class throws here, so no builder that escapes the constructor holds a null clss.
        if (When.isNull(clss)) throw new NullPointerException("The clss object must not be null");
    }

    public RequestBuilder<T> setErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    public RequestBuilder<T> setResponseListener(Response.Listener<T> responseListener) {
        this.responseListener = responseListener;
        return this;
    }

    /**
     * One VolleyListener fills both slots because it implements both the success and error
     * interfaces, so one object gets every outcome.
     */
    public RequestBuilder<T> setVolleyListener (VolleyListener<T> responseListener) {
        this.responseListener = responseListener;
        this.errorListener = responseListener;
        return this;
    }

    public RequestBuilder<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * type is a Request.Method constant; the url is checked only here, so the setters can be
     * called in any order before building.
     */
    private VolleyGsonRequest<T> build(int type){
        if (! When.isUsable(url)) throw new IllegalArgumentException("The url for the request must be set");
        VolleyGsonRequest<T> request = new VolleyGsonRequest<T>(type, url, errorListener, responseListener, clss);
        request.addHeader("X-A9-DEVICE-LANGUAGE", Locale.getDefault().toString());
        // A product value of 0 means no product-family header is sent; a value of 3 sends the
        // header as "3".
        if (settings.getCurrentProduct() != 0)
            request.addHeader("A9_MOBILE_PRODUCT_FAMILY", String.valueOf(settings.getCurrentProduct()));
        request.addHeader("User-Agent", settings.getUserAgent());

        return request;
    }

    /**
     * On top of build's headers, the app key is added whenever a login exists, without checking
     * whether its key is null.
     */
    public VolleyGsonRequest<T> buildGET(){
        VolleyGsonRequest<T> request = build(Request.Method.GET);

        if (When.notNull(settings.getLogin())) {
            request.addHeader("A9_APP_KEY", settings.getLogin().getAppKey());
        }

        // On the test server, Volley caching is turned off, so each GET goes to the network
        // instead of using a cached response.
        if (config.isTestServer())
            request.setShouldCache(false);

        return request;
    }

    /**
     * Adds no app key header and no body, unlike buildPOSTwithKey.
     */
    public VolleyGsonRequest<T> buildPOST(){
        return build(Request.Method.POST);
    }

    public VolleyGsonRequest<T> buildPOSTwithKey() {
        VolleyGsonRequest<T> request = buildPOST();
        // Both the login and its app key must be non-null before the header is added.
        if (When.notNull(settings.getLogin()) && settings.getLogin().getAppKey() != null)
            request.addHeader("A9_APP_KEY", settings.getLogin().getAppKey());
        return request;
    }

    /**
     * Takes separate success and error listeners; the overload below takes one VolleyListener for
     * the same home GET.
     */
    public static VolleyGsonRequest<Lesson> buildHomeRequest(Response.Listener<Lesson> listener, Response.ErrorListener errorListener){
        RequestBuilder<Lesson> builder = new RequestBuilder<Lesson>(Lesson.class);
        builder.setUrl(config.getHomeURL());
        builder.setResponseListener(listener);
        builder.setErrorListener(errorListener);

        return builder.buildGET();
    }

    /**
     * Builds a plain-text GET outside the builder path, so the same headers are added here by
     * hand.
     */
    public static VolleyStringRequest buildStringRequest(VolleyListener<String> listener, String url) {
        VolleyStringRequest request = new VolleyStringRequest(url, listener, listener);
        request.addHeader("User-Agent", settings.getUserAgent());
        request.addHeader("X-A9-DEVICE-LANGUAGE", Locale.getDefault().toString());
        if (settings.getLogin() != null)
            request.addHeader("A9_APP_KEY", settings.getLogin().getAppKey());
        if (settings.getCurrentProduct() != 0)
            request.addHeader("A9_MOBILE_PRODUCT_FAMILY", String.valueOf(settings.getCurrentProduct()));
        return request;
    }

    public static VolleyGsonRequest<ConfigJson> buildConfigRequest(VolleyListener<ConfigJson> listener){
        RequestBuilder<ConfigJson> builder = new RequestBuilder<ConfigJson>(ConfigJson.class);
        // The two flags given to getProductsUrl here differ from those used by
        // buildConfigListRequest, so the two requests may target different product urls.
        builder.setUrl(config.getProductsUrl(true, false));
        builder.setVolleyListener(listener);

        return builder.buildGET();
    }

    public static VolleyListRequest buildConfigListRequest(VolleyListener<ArrayList<ConfigJson>> listener) {
        // true when a login exists; it is passed as the second getProductsUrl flag.
        boolean withUserKey = When.notNull(settings.getLogin());
        return loadHeaders(new VolleyListRequest(config.getProductsUrl(false, withUserKey), listener, listener, ConfigJson.class));
    }

    // Returns a VolleyGsonRequest for the lesson home (prochaine leçon)
    public static VolleyGsonRequest<Lesson> buildHomeRequest(VolleyListener<Lesson> listener){
        RequestBuilder<Lesson> builder = new RequestBuilder<Lesson>(Lesson.class);
        builder.setUrl(config.getHomeURL());
        builder.setVolleyListener(listener);

        return builder.buildGET();
    }

    // Build request for post answers of lesson
    public static VolleyGsonRequest<MessageResponseJson> buildLessonAnswersRequest(Context context, String url, byte[] body,
                                                                                   Response.Listener<MessageResponseJson> listener, Response.ErrorListener errorListener) {
        // Built directly rather than through build, because the body has to be given to
        // VolleyGsonRequestWithBody; the headers below copy the usual set.
        VolleyGsonRequestWithBody<MessageResponseJson> request = new VolleyGsonRequestWithBody<MessageResponseJson>(Request.Method.POST,
                url, body, errorListener, listener, MessageResponseJson.class);

        // Reads a fresh VellevoSettings from the context instead of the injected static one.
        VellevoSettings settings = new VellevoSettings(context);
        request.addHeader("User-Agent", settings.getUserAgent());
        request.addHeader("X-A9-DEVICE-LANGUAGE", Locale.getDefault().toString());
        if (When.notNull(settings.getLogin()))
            request.addHeader("A9_APP_KEY", settings.getLogin().getAppKey());
        if (settings.getCurrentProduct() != 0)
            request.addHeader("A9_MOBILE_PRODUCT_FAMILY", String.valueOf(settings.getCurrentProduct()));
        return request;
    }

    /**
     * Returns the whole previous-lesson list parsed as Lesson objects; see the paged variant
     * below.
     */
    public static VolleyListRequest buildPreviousLessonsRequest(VolleyListener<List<Lesson>> listener) {
        return loadHeaders(new VolleyListRequest<Lesson>(config.getPreviousLessonURL(), listener, listener, Lesson.class));
    }

    /**
     * Builds a paged request for the previous lessons
     * @param listener receives the lessons or the error
     * @param nbOfLessons maximum number of lessons to return
     * @param offset offset of the first lesson to return
     * @return the request with its headers set
     */
    public static VolleyListRequest buildPreviousLessonsInfiniteRequest(VolleyListener<List<Lesson>> listener, int nbOfLessons, int offset) {
        // With nbOfLessons 10 and offset 20 this appends "?max_lessons=10&offset=20"; the base URL
        // must not already hold a query.
        String url = config.getPreviousLessonURL() + "?" + "max_lessons" + "=" + nbOfLessons + "&" + "offset" + "=" +offset;
        // Same list request as buildPreviousLessonsRequest, with the paging query appended to the
        // url.
        return loadHeaders(new VolleyListRequest<Lesson>(url, listener, listener, Lesson.class));
    }

    /**
     * The caller supplies the url; the response is parsed as a list of Dessert.
     */
    public static VolleyListRequest buildDessertsRequest(VolleyListener<List<Dessert>> listener, String url) {
        return loadHeaders(new VolleyListRequest<Dessert>(url, listener, listener, Dessert.class));
    }

    /**
     * The caller supplies the url; the response is parsed as a list of ModuleCategory.
     */
    public static VolleyListRequest buildModulesRequest(VolleyListener<List<ModuleCategory>> listener, String url) {
        return loadHeaders(new VolleyListRequest<ModuleCategory>(url, listener, listener, ModuleCategory.class));
    }

    /**
     * Adds build's header set, plus the app key when a login exists, to a list request, then
     * returns the same request so the factories can return it straight away.
     */
    private static VolleyListRequest loadHeaders(VolleyListRequest request) {
        request.addHeader("User-Agent", settings.getUserAgent());
        request.addHeader("X-A9-DEVICE-LANGUAGE", Locale.getDefault().toString());
        if (settings.getCurrentProduct() != 0)
            request.addHeader("A9_MOBILE_PRODUCT_FAMILY", String.valueOf(settings.getCurrentProduct()));
        if (When.notNull(settings.getLogin()))
            request.addHeader("A9_APP_KEY", settings.getLogin().getAppKey());
        return request;
    }
}
