/*
 * Robolectric tests of the free-test sign-up path: the email is registered through
 * /m/6/registration.json, then BuildingLessonActivity polls /m/6/home.json until the lesson exists
 * and hands over to MainActivity. Other tests cover the building screen's lifecycle, an email
 * refused on the device, an action page that must be shown before the first lesson, a language
 * chooser, and a known email that goes to verification. Settings the tests change on the shared
 * server, such as actionRequiredForNewUsers and shouldChooseLanguage on product 1021, are reset in
 * finally blocks so other tests see the defaults.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.vellevo.ggmobile.activity.ActionBeforeLessonWebViewActivity;
import com.vellevo.ggmobile.activity.AuthenticationActivity;
import com.vellevo.ggmobile.activity.BuildingLessonActivity;
import com.vellevo.ggmobile.activity.ChooseLanguageActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.VerifyActivity;
import com.vellevo.ggmobile.fragment.SelectedLessonFragment;
import com.vellevo.stub.ApiServer;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private final ApiServer server = Harness.server();

    /** Welcome "free test", then the email typed and sent. */
    private static AuthenticationActivity signUp(String email) {
        return Harness.sendEmail(R.id.btn_free_test, email);
    }

    private Map<String, String> lastRegistration() {
        // Several tests and retries register, so the newest registration request is the one this
        // test sent.
        return server.requests("/m/6/registration.json").get(server.requests("/m/6/registration.json").size() - 1).params;
    }

    @Test
    public void newUserGoesThroughTheLessonBuildingToTheLessonTab() {
        AuthenticationActivity auth = signUp("signup.new@mail.example");
        BuildingLessonActivity building = (BuildingLessonActivity) Harness.nextWhenStarted(auth);

        Map<String, String> params = lastRegistration();
        assertEquals("signup.new@mail.example", params.get("emailaddress"));
        // Product family 1021 is the product the language test configures through
        // server.product(1021).
        assertEquals("1021", params.get("product_family"));
        assertEquals("en", params.get("userlang"));
        assertEquals("US", params.get("countrycode"));
        assertEquals("0", params.get("social_signup"));

        // The first poll finds the lesson being built; a later one finds it.
        MainActivity main = (MainActivity) Harness.nextWhenStarted(building);
        // At least two polls: the first finds the lesson still being built.
        assertTrue(server.requests("/m/6/home.json").size() >= 2);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_host) instanceof SelectedLessonFragment);
        assertTrue(new VellevoSettings(main).getIsValid());
    }

    /** A new user's lesson building screen, driven through its lifecycle. */
    private static ActivityController<BuildingLessonActivity> building(String email) {
        AuthenticationActivity auth = signUp(email);
        Harness.idleUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);
        // The building screen is rebuilt from the started intent with a controller, so the tests
        // can pause, resume and destroy it themselves.
        return Robolectric.buildActivity(BuildingLessonActivity.class, shadowOf(auth).getNextStartedActivity()).create().start().postCreate(null).resume();
    }

    @Test
    public void lessonBuildingGoesOnAfterAPause() {
        ActivityController<BuildingLessonActivity> building = building("signup.pause@mail.example");
        // The first request is on its way when the screen pauses (the server, held, has not
        // answered yet); resuming sends it again.
        synchronized (server) {
            // Pausing inside the block, before the monitor is released, makes the pause happen
            // while the first request is still outstanding.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            building.pause();
        }
        building.resume();
        // After the resume, the flow still reaches MainActivity.
        assertTrue(Harness.nextWhenStarted(building.get()) instanceof MainActivity);
    }

    @Test
    public void lessonBuildingLeftAsksNoMore() throws InterruptedException {
        ActivityController<BuildingLessonActivity> building = building("signup.left@mail.example");
        // Counted before leaving, so any poll sent afterwards would show as a difference.
        int polls = server.requests("/m/6/home.json").size();
        // The user leaves before the first request is sent: none is sent after.
        building.get().onBackPressed();
        building.pause().stop().destroy();
        // Fifty rounds move the main looper on by 50 seconds in all; the 20 ms of real sleep each
        // round gives background work time to run. Still no poll is sent and no screen is started.
        for (int second = 0; second < 50; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(polls, server.requests("/m/6/home.json").size());
        assertNull(shadowOf(building.get()).getNextStartedActivity());
    }

    @Test
    public void invalidEmailIsRefusedWithoutAsking() {
        int registrations = server.requests("/m/6/registration.json").size();
        // The email is refused on the device: the field shows an error, the button stays enabled,
        // and no registration request is made.
        AuthenticationActivity auth = signUp("signup.invalid@mail");
        assertNotNull(((EditText) auth.findViewById(R.id.mail_input)).getError());
        assertTrue(auth.findViewById(R.id.authentication_email_btn).isEnabled());
        assertEquals(registrations, server.requests("/m/6/registration.json").size());
    }

    @Test
    public void actionRequiredShowsTheActionPageFirst() {
        // The flag is set on the shared server and reset in finally.
        server.actionRequiredForNewUsers = true;
        try {
            ActionBeforeLessonWebViewActivity action = (ActionBeforeLessonWebViewActivity) Harness.nextWhenStarted(signUp("signup.action@mail.example"));
            WebView webView = action.findViewById(R.id.simple_web_view);
            ShadowWebView browser = shadowOf(webView);
            String appKey = new VellevoSettings(action).getLogin().getAppKey();
            assertEquals(server.domain + "/m/6/action-required-before-first-lesson.html", browser.getLastLoadedUrl());
            // The page is loaded with an A9_APP_KEY header equal to the stored login's app key.
            assertEquals(appKey, browser.getLastAdditionalHttpHeaders().get("A9_APP_KEY"));

            // An image of the page that fails leaves the page; the page that fails is offered again.
            String page = browser.getLastLoadedUrl();
            browser.getWebViewClient().onPageStarted(webView, page, null);
            browser.getWebViewClient().onReceivedError(webView, Harness.webRequest(server.domain + "/img/1.png", false), null);
            // An error for an image leaves the loaded URL unchanged and shows no dialog.
            assertEquals(page, browser.getLastLoadedUrl());
            assertNull(ShadowDialog.getLatestDialog());
            browser.getWebViewClient().onReceivedError(webView, Harness.webRequest(page, true), null);
            browser.getWebViewClient().onPageStarted(webView, "about:blank", null);
            // The page error followed by about:blank does not count as the hand-over, so no screen
            // is started.
            assertNull(shadowOf(action).getNextStartedActivity());
            Harness.latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals(page, browser.getLastLoadedUrl());

            // The browser shows the page, the user sends its form: the next page hands over.
            browser.getWebViewClient().onPageStarted(webView, browser.getLastLoadedUrl(), null);
            String done = server.domain + "/m/6/action-done?theme=travel";
            // Following the done URL loads it again with the key header.
            browser.getWebViewClient().shouldOverrideUrlLoading(webView, done);
            assertEquals(appKey, browser.getLastAdditionalHttpHeaders().get("A9_APP_KEY"));
            // The stub is fetched at the done URL with the key, as a browser would fetch it.
            Harness.browse(done, "A9_APP_KEY", appKey);
            // The page starting at the done URL is what moves the flow on to
            // BuildingLessonActivity.
            browser.getWebViewClient().onPageStarted(webView, done, null);

            BuildingLessonActivity building = (BuildingLessonActivity) Harness.next(action);
            assertTrue(Harness.nextWhenStarted(building) instanceof MainActivity);
        } finally {
            server.actionRequiredForNewUsers = false;
        }
    }

    @Test
    public void languageChooserPostsThePickedLanguage() {
        // With shouldChooseLanguage on, sign-up goes to ChooseLanguageActivity before registering.
        server.product(1021).shouldChooseLanguage = true;
        try {
            ChooseLanguageActivity chooser = (ChooseLanguageActivity) Harness.next(signUp("signup.lang@mail.example"));
            Spinner spinner = chooser.findViewById(R.id.language_spinner);
            // Three languages are offered; index 1 is Français, which is posted as userlang "fr".
            assertEquals(3, spinner.getAdapter().getCount());
            assertEquals("Français", spinner.getAdapter().getItem(1));
            spinner.setSelection(1);
            // A failed registration is told; the button sends it again.
            Harness.errorWhileFailing("/m/6/registration.json", chooser.findViewById(R.id.choose_lang_validate_btn)::performClick);
            // After the failed registration the progress view is hidden and the button works
            // again; the second click registers.
            assertEquals(View.GONE, chooser.findViewById(R.id.progress).getVisibility());
            chooser.findViewById(R.id.choose_lang_validate_btn).performClick();

            assertTrue(Harness.nextWhenStarted(chooser) instanceof BuildingLessonActivity);
            assertEquals("fr", lastRegistration().get("userlang"));
            assertEquals("signup.lang@mail.example", lastRegistration().get("emailaddress"));
        } finally {
            server.product(1021).shouldChooseLanguage = false;
        }
    }

    @Test
    public void knownEmailGoesToVerification() {
        Harness.register("signup.known@mail.example");
        AuthenticationActivity auth = signUp("signup.known@mail.example");
        // A free-test email that is already registered goes to verification, as in sign-in.
        assertTrue(Harness.nextWhenStarted(auth) instanceof VerifyActivity);
    }
}
