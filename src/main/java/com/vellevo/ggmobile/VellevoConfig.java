/*
 * Supplies per-context configuration from three sources: server URLs built from a domain in
 * bundled property files, product-level values from a product properties asset, and a ConfigJson
 * stored in SharedPreferences. The constructor reads the stored configuration first, then loads
 * global.properties and a product file. Both the asset name and the preference layout depend on
 * Utils.isA9mobile() and on the CURRENT_PRODUCT integer kept in the app preference file.
 * Configuration responses are written back through the copy methods, and getConf rereads
 * preferences when its cached object has no app codename, so newly saved data is picked up lazily.
 */
package com.vellevo.ggmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.vellevo.ggmobile.api.json.ConfigJson;
import com.vellevo.ggmobile.api.json.OrderLangFormJson;
import com.vellevo.ggmobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class VellevoConfig {

    /**
     * Relative endpoint paths. Each URL getter prefixes one with getDomain(), and PRODUCTS_JSON
     * keeps a %s placeholder that getProductsUrl fills.
     */
    private static final class Paths {
        private static final String ACCOUNT = "/m/6/account.json",
            HOME = "/m/6/home.json",
            PREVIOUS_LESSON = "/m/6/lessons.json",
            DESSERTS = "/m/6/desserts.json",
            REGISTRATION = "/m/6/registration.json",
            RECEPTION = "/m/5/reception.json",
            WORKBOOK_VOCAB = "/m/5/workbook-vocab.json",
            WORKBOOK_GRAMMAR = "/m/5/workbook-grammar.json",
            GET_PORTFOLIO_AND_DIPLOMAS = "/m/3/diplomas.json",
            REFERRAL_URL = "/m/2/get-referral-link.json",
            OWNED_PRODUCTS_JSON = "/m/7/products-owned.json",
            PRODUCTS_JSON = "/m/7/products%s.json?auth_key=YOUR_AUTH_KEY",
            PERFORMANCE = "/m/5/statistics.html",
            PUSH = "/m/2/register-push.json",
            INTERESTS = "/m/5/interests.html",
            ACTION_FIRST_LESSON = "/m/6/action-required-before-first-lesson.html",
            ACTION_REQUIRED_JSON = "/m/6/is-action-required-before-first-lesson.json",
            UPDATE_THEME_SELECTION_HTML = "/m/6/update-themes-selection.html",
            POST_URL = "/cbin/posttorfmail.cgi",
            LOGIN = "/m/6/login.json";
    }

    private final Context context;
    /**
     * The global set holds the domains and the dev and test switches. The product set holds
     * product_family and product-level keys. Both stay empty if loading fails.
     */
    private final Properties globalProperties, productProperties;
    private final String TAG = "VellevoConfig";
    /**
     * Not null after construction, because initConfig falls back to a ConfigJson built from this
     * object.
     */
    private ConfigJson config;

    @Inject
    public VellevoConfig(Context context) {
        super();
        this.context = context;
        this.globalProperties = new Properties();
        this.productProperties = new Properties();

        initConfig();

        try {
            // Global properties load first, so if that asset is missing the IOException also skips
            // the product file and every property getter returns null.
            try (InputStream global = context.getAssets().open("global.properties")) {
                this.globalProperties.load(global);
            }
            // With isA9mobile the asset name carries the current product index, e.g. product 3
            // reads product_3.properties; otherwise the single product.properties is used.
            try (InputStream product = context.getAssets().open("product" + ((Utils.isA9mobile()) ? "_" + getCurrentProduct() : "") + ".properties")) {
                this.productProperties.load(product);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to load properties", e);
        }
    }

    private void initConfig() {
        String json;
        // There are two layouts: one shared .configs file keyed by configuration-<product>, or one
        // file per product with a fixed key.
        if (Utils.isA9mobile()) {
            SharedPreferences p = context.getSharedPreferences(VellevoSettings.getPackageName() + ".configs", Context.MODE_PRIVATE);
            json = p.getString("configuration-" + getCurrentProduct(), null);
        } else {
            SharedPreferences p = context.getSharedPreferences(VellevoSettings.getPackageName() + ".config-" + getCurrentProduct(), Context.MODE_PRIVATE);
            json = p.getString("configurationJson", null);
        }

        // Gson yields null for a null string, which is what comes back when nothing was stored;
        // the default below then applies.
        this.config = new Gson().fromJson(json, ConfigJson.class);

        if (this.config == null)
            this.config = new ConfigJson(this);
    }

    public ConfigJson getConf() {
        // A configuration without an app codename counts as unloaded and is reread, so responses
        // saved after construction show up on the next call.
        if (this.config == null || this.config.getAppCodename() == null) {
            initConfig();
        }
        return config;
    }

    /**
     * Deserialises every entry of the .configs file; no order is imposed on the result.
     */
    public ArrayList<ConfigJson> getConfs() {
        ArrayList<ConfigJson> values = new ArrayList<>();
        SharedPreferences p = context.getSharedPreferences(VellevoSettings.getPackageName() + ".configs", Context.MODE_PRIVATE);
        Map<String,?> keys = p.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()) {
            String json = p.getString(entry.getKey(),null);
            ConfigJson j = new Gson().fromJson(json, ConfigJson.class);
            values.add(j);
        }
        return values;
    }

    public String getProperty(String key) {
        return this.productProperties.getProperty(key);
    }

    public String getGlobalProperty(String key) {
        return this.globalProperties.getProperty(key);
    }

    /**
     * Writes the per-product-file layout, taking the file suffix from the product_family property
     * rather than the current product index.
     */
    public void copyResponseToConf(ConfigJson response, Context context) {
        SharedPreferences sp = context.getSharedPreferences(VellevoSettings.getPackageName() + ".config-" + getProperty("product_family"), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("configurationJson", new Gson().toJson(response));
        e.apply();
    }

    /**
     * Each response is stored under configuration-<productFamily>, so a later response with the
     * same family overwrites an earlier one. Each entry is applied asynchronously on its own.
     */
    public void copyResponsesToConf(List<ConfigJson> responses, Context context) {
        SharedPreferences sp = context.getSharedPreferences(VellevoSettings.getPackageName() + ".configs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e;
        for (ConfigJson response : responses) {
            e = sp.edit();
            e.putString("configuration-" + response.getProductFamily(), new Gson().toJson(response));
            e.apply();
        }
    }

    /**
     * Only the word true, in any letter case, selects the test server; a missing key counts as
     * false.
     */
    public Boolean isTestServer() {
        return "true".equalsIgnoreCase(this.globalProperties.getProperty("test", "false"));
    }

    /**
     * When the global dev switch is true the key comes from global.properties, otherwise from the
     * product file; the secret getter below uses the same rule.
     */
    public String getApsalarApiKey() {
        if ("true".equalsIgnoreCase(this.globalProperties.getProperty("dev", "false")))
            return this.globalProperties.getProperty("APSALAR_API_KEY");
        else return this.productProperties.getProperty("APSALAR_API_KEY");
    }

    public String getApsalarApiSecret() {
        if ("true".equalsIgnoreCase(this.globalProperties.getProperty("dev", "false")))
            return this.globalProperties.getProperty("APSALAR_API_SECRET");
        else return this.productProperties.getProperty("APSALAR_API_SECRET");
    }

    /**
     * If the chosen domain key is absent, the result is null and every URL getter returns text
     * starting with "null".
     */
    public String getDomain() {
        if (this.isTestServer())
            return this.globalProperties.getProperty("domain_test");
        else return this.globalProperties.getProperty("domain");
    }

    public String getLoginURL() { return getDomain() + Paths.LOGIN; }

    public String getAccountURL() {
        return getDomain() + Paths.ACCOUNT;
    }

    public String getPerformanceURL() {
        return getDomain() + Paths.PERFORMANCE;
    }

    public String getHomeURL() {
        return getDomain() + Paths.HOME;
    }

    public String getPreviousLessonURL() { return getDomain() + Paths.PREVIOUS_LESSON; }

    public String getDessertsURL() { return getDomain() + Paths.DESSERTS; }

    public String getRegistrationURL() { return getDomain() + Paths.REGISTRATION; }

    public String getReceptionURL() { return getDomain() + Paths.RECEPTION; }

    public String getRegisterPushURL() { return getDomain() + Paths.PUSH; }

    public String getPedagogicalInterests() {
        return getDomain() + Paths.INTERESTS;
    }

    public String getActionFirstLesson() { return getDomain() + Paths.ACTION_FIRST_LESSON; }

    public String getActionRequired() {return getDomain() + Paths.ACTION_REQUIRED_JSON;}

    public String getWorkbookVocab() { return getDomain() + Paths.WORKBOOK_VOCAB; }

    public String getPortfolioAndDiploma() {
        return getDomain() + Paths.GET_PORTFOLIO_AND_DIPLOMAS;
    }

    public String getReferralUrl() { return getDomain() + Paths.REFERRAL_URL; }

    public String getWorkbookGrammar() { return getDomain() + Paths.WORKBOOK_GRAMMAR; }

    public String getUpdateThemeUrl() {
        return getDomain() + Paths.UPDATE_THEME_SELECTION_HTML;
    }

    /**
     * For the product family, e.g. family abc, the URL becomes <domain>/m/7/products/abc.json?….
     * Owned products use a fixed path. Otherwise %s is replaced by an empty string, giving
     * /m/7/products.json?….
     */
    public String getProductsUrl(boolean forProductFamily, boolean owned) {
        if (forProductFamily)
            return String.format(getDomain() + Paths.PRODUCTS_JSON,
                    "/" + getProperty("product_family"));
        else {
            if (owned)
                return getDomain() + Paths.OWNED_PRODUCTS_JSON;
            else
                return String.format(getDomain() + Paths.PRODUCTS_JSON, "");
        }
    }

    public String getUpdateThemeSelectionHtml() {
        return getDomain() + Paths.UPDATE_THEME_SELECTION_HTML;
    }

    /**
     * Reads the cached configuration directly, skipping the reload check that getConf performs.
     */
    public OrderLangFormJson getSupportedLangs() { return this.config.getOrderLangForm(); }

    /**
     * Reads the same CURRENT_PRODUCT key that VellevoSettings writes in its .preference-app file;
     * it is 0 when never set.
     */
    private int getCurrentProduct() {
        SharedPreferences p = this.context.getSharedPreferences(VellevoSettings.getPackageName() + ".preference-app", Context.MODE_PRIVATE);
        return p.getInt("CURRENT_PRODUCT", 0);
    }

    /**
     * Unlike the other getters, this returns the bare path with no domain.
     */
    public String getPostUrl() {
        return Paths.POST_URL;
    }
}
