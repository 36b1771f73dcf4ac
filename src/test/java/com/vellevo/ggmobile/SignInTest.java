/*
 * Robolectric tests of the sign-in path: the welcome screen's sign-in button, the email sent to
 * /m/6/login.json, then VerifyActivity. They cover a key that is not verified yet, verification
 * through the mailed link, the support mail offer, leaving without a valid login, an unknown
 * email, and a failing server followed by a second send. Users are made on the stub with
 * Harness.register before sending, except in the unknown-email case.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.vellevo.ggmobile.activity.AuthenticationActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.VerifyActivity;
import com.vellevo.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final ApiServer server = Harness.server();

    /** Welcome "sign in", then the email typed and sent. */
    private static AuthenticationActivity signIn(String email) {
        // The button id picks the path; the free-test button gives the sign-up path in SignUpTest.
        return Harness.sendEmail(R.id.btn_sign_in, email);
    }

    @Test
    public void knownUserIsVerifiedThroughTheMailedLink() {
        Harness.register("signin.known@mail.example");
        // A registered email leads to VerifyActivity, which shows that email.
        VerifyActivity verify = (VerifyActivity) Harness.nextWhenStarted(signIn("signin.known@mail.example"));
        assertEquals("signin.known@mail.example", ((TextView) verify.findViewById(R.id.verify_email)).getText().toString());

        // Not verified yet: the server refuses the key and the user is told so.
        verify.findViewById(R.id.verify_btn).performClick();
        // The key check's answer comes back asynchronously, so the test waits for the dialog to
        // show.
        Harness.idleUntil(() -> Harness.latestDialog() != null && Harness.latestDialog().isShowing());
        assertEquals(verify.getString(R.string.verify_error), Harness.latestDialog().getContentView().getText().toString());

        // The mailed link opens the app, which calls it and verifies again.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.verificationLink("signin.known@mail.example")))
                .setClass(RuntimeEnvironment.getApplication(), VerifyActivity.class);
        VerifyActivity fromLink = Harness.launch(VerifyActivity.class, link);
        // Opening the link leads on to MainActivity, and the stored login is now valid.
        assertTrue(Harness.nextWhenStarted(fromLink) instanceof MainActivity);
        assertTrue(new VellevoSettings(fromLink).getIsValid());
    }

    @Test
    public void troubleLoggingInOffersASupportMail() {
        Harness.register("signin.trouble@mail.example");
        VerifyActivity verify = (VerifyActivity) Harness.nextWhenStarted(signIn("signin.trouble@mail.example"));
        verify.findViewById(R.id.verify_feedback_link).performClick();
        assertEquals(verify.getString(R.string.trouble_logging_in), Harness.latestDialog().getTitleView().getText().toString());

        // The negative button offers mail: the started intent is a chooser whose EXTRA_INTENT is a
        // mailto that includes the user's email.
        Harness.latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Intent chooser = shadowOf(verify).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getData().toString().startsWith("mailto:"));
        assertTrue(mail.getData().toString().contains("signin.trouble@mail.example"));
    }

    @Test
    public void backWithoutAValidLoginForgetsIt() {
        Harness.register("signin.back@mail.example");
        VerifyActivity verify = (VerifyActivity) Harness.nextWhenStarted(signIn("signin.back@mail.example"));
        // Backing out before verifying finishes the screen and removes the stored login.
        verify.onBackPressed();
        assertTrue(verify.isFinishing());
        assertNull(new VellevoSettings(verify).getLogin());
    }

    @Test
    public void unknownEmailGetsTheServersAnswer() {
        AuthenticationActivity auth = signIn("signin.nobody@mail.example");
        Harness.idleUntil(() -> Harness.latestDialog() != null && Harness.latestDialog().isShowing());
        // The server's message is shown as it is, no screen is started, and the send button is
        // enabled again.
        assertEquals("We could not find an account with this email address.", Harness.latestDialog().getContentView().getText().toString());
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertTrue(auth.findViewById(R.id.authentication_email_btn).isEnabled());
    }

    @Test
    public void serverErrorIsToldAndTheEmailCanBeSentAgain() {
        Harness.register("signin.error@mail.example");
        // The login path fails only while the first send is in flight; finally removes it, so the
        // second send at the end succeeds.
        server.failingPaths.add("/m/6/login.json");
        AuthenticationActivity auth;
        try {
            auth = signIn("signin.error@mail.example");
            Harness.idleUntil(() -> Harness.latestDialog() != null && Harness.latestDialog().isShowing());
        } finally {
            server.failingPaths.remove("/m/6/login.json");
        }
        assertEquals(auth.getString(R.string.simple_notify_error), Harness.latestDialog().getContentView().getText().toString());
        // The progress view is hidden again after the error.
        assertEquals(View.GONE, auth.findViewById(R.id.progress).getVisibility());

        auth.findViewById(R.id.authentication_email_btn).performClick();
        assertTrue(Harness.nextWhenStarted(auth) instanceof VerifyActivity);
    }
}
