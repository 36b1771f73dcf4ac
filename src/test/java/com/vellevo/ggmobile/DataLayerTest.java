/*
 * Checks the data layer without opening a screen: how the login is stored, which requests carry
 * the app key and product headers, and the statuses the account check ends in. setUp builds the
 * app's injector and resets the account check before each test. sent() puts a request on the app's
 * Volley queue and returns it as the stub server recorded it.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.utils.UserCheckerUtils;
import com.vellevo.stub.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private VellevoConfig config;
    private VellevoSettings settings;

    @Before
    public void setUp() {
        server = Harness.server();
        // The app's injector gives RequestBuilder its static config and settings.
        RoboGuice.getOrCreateBaseApplicationInjector(app);
        config = new VellevoConfig(app);
        settings = new VellevoSettings(app);
        // The account check's state belongs to the class rather than an instance, so it is reset
        // here before each test.
        UserCheckerUtils.resetRequest();
    }

    @Test
    public void loginIsStoredEncrypted() {
        Login login = Harness.signIn("data.reg@mail.example");
        assertEquals(login.getAppKey(), new VellevoSettings(app).getLogin().getAppKey());
        // getLogin gives the key back, yet the raw dump of the private preferences file (mode 0)
        // doesn't contain it, so the key is not stored as plain text.
        assertFalse(app.getSharedPreferences("com.vellevo.ggmobile.preference-additional", 0).getAll().toString().contains(login.getAppKey()));
    }

    @Test
    public void appKeyAndProductHeadersGoOnlyWhereTheCodeSaysSo() {
        // No sign-in has happened in this test yet, and the request must carry neither header.
        ApiServer.Request anonymous = sent("/m/6/home.json", RequestBuilder.buildHomeRequest(lesson -> { }, error -> { }));
        assertNull(anonymous.headers.get("a9_app_key"));
        assertNull(anonymous.headers.get("a9_mobile_product_family"));
        assertTrue(anonymous.headers.get("user-agent").contains("Vellevo"));
        // Sent through the stack's OkHttp client, which asks for compressed answers.
        assertEquals("gzip", anonymous.headers.get("accept-encoding"));

        Login login = Harness.signIn("data.headers@mail.example");
        // The product id set here comes back as the header's decimal text.
        settings.setCurrentProduct(1021);
        ApiServer.Request signed = sent("/m/6/home.json", RequestBuilder.buildHomeRequest(lesson -> { }, error -> { }));
        assertEquals(login.getAppKey(), signed.headers.get("a9_app_key"));
        assertEquals("1021", signed.headers.get("a9_mobile_product_family"));

        RequestBuilder<Login> builder = new RequestBuilder<Login>(Login.class).setUrl(config.getLoginURL());
        // Same builder and same signed-in user: buildPOST sends no key and buildPOSTwithKey does,
        // so the key follows the build method, not the login.
        assertNull(sent("/m/6/login.json", builder.buildPOST()).headers.get("a9_app_key"));
        assertEquals(login.getAppKey(), sent("/m/6/login.json", builder.buildPOSTwithKey()).headers.get("a9_app_key"));
    }

    /** Sends the request and returns it as the server received it. */
    private ApiServer.Request sent(String path, VolleyGsonRequest<?> request) {
        // Counts the path's requests first and returns the one at that index, which is the first
        // recorded after this add. With 2 before, it waits for a third and returns index 2.
        int before = server.requests(path).size();
        API.getRequestQueue().add(request);
        Harness.idleUntil(() -> server.requests(path).size() > before);
        return server.requests(path).get(before);
    }

    @Test
    public void accountCheckFinishesWithTheServersOfferStatusOrFails() {
        Harness.signIn("data.account@mail.example");
        UserCheckerUtils.checkUserOffer(config);
        // Still PENDING right after the call, because the check is answered later through the
        // queue.
        assertEquals(UserCheckerUtils.RequestStatus.PENDING, UserCheckerUtils.getRequestStatus());
        Harness.idleUntil(() -> UserCheckerUtils.getRequestStatus() != UserCheckerUtils.RequestStatus.PENDING);
        assertEquals(UserCheckerUtils.RequestStatus.FINISHED, UserCheckerUtils.getRequestStatus());
        // A good answer leaves the status FINISHED, the offer status true and the account of the
        // signed-in user.
        assertTrue(UserCheckerUtils.getUserAccountStatus());
        assertEquals("data.account@mail.example", UserCheckerUtils.getAccount().getMail());

        server.failingPaths.add("/m/6/account.json");
        try {
            UserCheckerUtils.checkUserOffer(config);
            Harness.idleUntil(() -> UserCheckerUtils.getRequestStatus() != UserCheckerUtils.RequestStatus.PENDING);
            // A failing server path ends the check in ERROR instead.
            assertEquals(UserCheckerUtils.RequestStatus.ERROR, UserCheckerUtils.getRequestStatus());
        } finally {
            server.failingPaths.remove("/m/6/account.json");
        }
    }
}
