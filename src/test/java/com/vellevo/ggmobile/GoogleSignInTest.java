/*
 * Tests the Google button of the authentication screen by answering the account chooser it starts.
 * An answer that carries an account name leads to the building-lesson screen and to a registration
 * posted with that email and the social flag. A cancelled chooser starts nothing and posts
 * nothing. Both tests share the run's one API replacement, so they read the last logged request or
 * compare counts rather than expect an empty log.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.vellevo.ggmobile.activity.AuthenticationActivity;
import com.vellevo.ggmobile.activity.BuildingLessonActivity;
import com.vellevo.stub.ApiServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    private final ApiServer server = Harness.server();

    /** Welcome "free test", then the Google button: the device's account chooser opens. */
    private AuthenticationActivity chooseGoogleAccount(Intent result) {
        AuthenticationActivity auth = Harness.authentication(R.id.btn_free_test);
        auth.findViewById(R.id.authentication_google_btn).performClick();
        // getNextStartedActivity takes the chooser's intent off the queue, so later checks of
        // started activities see only what follows the answer.
        Intent chooser = shadowOf(auth).getNextStartedActivity();
        // A null result stands for backing out of the chooser: it comes back cancelled with no
        // data, and any other intent comes back as RESULT_OK.
        shadowOf(auth).receiveResult(chooser, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        return auth;
    }

    @Test
    public void chosenAccountSignsUpWithTheGoogleFlag() {
        AuthenticationActivity auth = chooseGoogleAccount(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "google.user@mail.example"));
        assertTrue(Harness.nextWhenStarted(auth) instanceof BuildingLessonActivity);
        // The server logs every request of the run, so the last registration is the one read here.
        List<ApiServer.Request> registrations = server.requests("/m/6/registration.json");
        assertEquals("google.user@mail.example", registrations.get(registrations.size() - 1).params.get("emailaddress"));
        assertEquals("1", registrations.get(registrations.size() - 1).params.get("social_signup"));
    }

    @Test
    public void cancelledChooserSendsNothing() {
        // Counted first because earlier tests post to the same server; the count must stay the
        // same.
        int registrations = server.requests("/m/6/registration.json").size();
        AuthenticationActivity auth = chooseGoogleAccount(null);
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals(registrations, server.requests("/m/6/registration.json").size());
    }
}
