/*
 * Checks two dialogs that the home screen of MainActivity shows once the account check has
 * answered. Each test first sets stored state: the rate counter and its flags in the app's
 * SharedPreferences, or the offer flags in VellevoSettings together with the stub server's account
 * data. It then launches the app through Harness and finds the dialog by its title with
 * dialogTitled. Clicking the dialog's positive button should start an outside activity, whose data
 * string the test checks. The shop test also asks the stub ApiServer directly, through open,
 * whether it still serves the lesson page and accepts answers.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.SplashActivity;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.stub.ApiServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Once the account check has answered, the lesson tab asks for a rating or offers the shop. */
@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {

    /**
     * Stub API server from Harness; its domain is the base of every address this class builds or
     * checks.
     */
    private final ApiServer server = Harness.server();
    /**
     * The same preference file the app writes, so the test can preset the rate counter and read
     * the DONT_SHOW flag back.
     */
    private final SharedPreferences appPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("com.vellevo.ggmobile.preference-app", 0);

    /**
     * Idles the main looper until the newest dialog is a MaterialDialog whose title text equals
     * the given string resource. Matching on the title skips any other dialog that opens first;
     * the idle wait fails through Harness if that dialog never appears.
     */
    private static MaterialDialog dialogTitled(MainActivity main, int title) {
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && main.getString(title).equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateUsComesAfterEnoughOpeningsWithAnActiveOffer() {
        // Presets the opening counter to 9 before the launch, so the test expects the rating
        // dialog on this launch rather than after many openings.
        appPreferences.edit().putInt("com.vellevo.ggmobile.reate.COUNTER", 9).apply();
        // Signs in the account with one lesson delivered and returns its MainActivity.
        MainActivity main = Harness.home("dialogs.rate@mail.example", 1);
        dialogTitled(main, R.string.rate_us_title).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the app's store page through a market: link.
        assertEquals("market://details?id=com.vellevo.ggmobile", shadowOf(main).getNextStartedActivity().getDataString());
        // The default passed is true, so a missing key would fail this check; the flag must have
        // been written as false.
        assertFalse(appPreferences.getBoolean("com.vellevo.ggmobile.reate.DONT_SHOW", true));
    }

    @Test
    public void endedTrialHidesTheLessonAndOffersTheShop() throws IOException {
        // A new process: no offer pop-up seen, no active offer known yet.
        new VellevoSettings(RuntimeEnvironment.getApplication()).setUserSawOfferPopUp(false);
        // Both flags are written before sign-in, so nothing from an earlier test in the same
        // process carries over.
        new VellevoSettings(RuntimeEnvironment.getApplication()).setUserHasAnActiveOffer(false);
        Login login = Harness.signIn("dialogs.shop@mail.example");
        server.deliverLessons("dialogs.shop@mail.example", 1);
        // Moves the account's registration eight days into the past, which the test treats as an
        // ended trial.
        server.user("dialogs.shop@mail.example").registered -= TimeUnit.DAYS.toMillis(8);
        // Starts at SplashActivity and takes the activity it launches next, which must be
        // MainActivity.
        MainActivity main = (MainActivity) Harness.nextWhenStarted(Harness.launch(SplashActivity.class));
        dialogTitled(main, R.string.title_go_to_shop).getActionButton(DialogAction.POSITIVE).performClick();
        // The shop button opens the stub server's shop page.
        assertEquals(server.domain + "/shop.html", shadowOf(main).getNextStartedActivity().getDataString());

        // The home lesson came without its pages: the lesson tab offers none of them.
        Harness.idleUntil(() -> main.findViewById(R.id.lesson_btn).getVisibility() == View.GONE);
        // The vocabulary and correction buttons are hidden along with the main lesson button.
        assertEquals(View.GONE, main.findViewById(R.id.lesson_vocabulary_btn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lesson_correction_btn).getVisibility());
        // Nor does the server give the lesson's page, or take its answers.
        assertEquals(403, open("/m/2/show-lesson/1/L.json", login).getResponseCode());
        // Sending a body with setDoOutput(true) makes HttpURLConnection send a POST instead of a
        // GET.
        HttpURLConnection answers = open("/cbin/posttorfmail.cgi", login);
        answers.setDoOutput(true);
        answers.getOutputStream().write("lesson=1&q1=chambre".getBytes(StandardCharsets.UTF_8));
        // A Scanner with the \A delimiter returns the whole response as one token; the JSON must
        // contain a false status.
        assertTrue(new Scanner(answers.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"status\":false"));
    }

    /**
     * Opens a connection to a path on the stub server, carrying the account's app key in the
     * a9_app_key header; the caller chooses the method and any body.
     */
    private HttpURLConnection open(String path, Login login) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.domain + path).openConnection();
        connection.setRequestProperty("a9_app_key", login.getAppKey());
        return connection;
    }
}
