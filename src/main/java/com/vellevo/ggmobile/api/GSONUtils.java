/*
 * Lazily creates one Gson under the class lock and routes toJson and fromJson through it, so every
 * caller shares a single default-configured instance.
 */
package com.vellevo.ggmobile.api;

import com.google.gson.Gson;
import com.vellevo.ggmobile.utils.When;

/**
 * Singleton in charge of building a GSon object.
 */
public class GSONUtils {
    private static Gson gson;

    public static synchronized Gson getGson() {
        if (When.isNull(gson)) {
            gson = new Gson();
        }
        return gson;
    }

    public static <T> String toJson(T data) {
        return getGson().toJson(data);
    }

    public static <T> T fromJson(String json, Class<? extends T> entityClass) {
        return getGson().fromJson(json, entityClass);
    }
}
