/*
 * A Robolectric test that stores lesson answers and a post URL in VellevoSettings, then calls
 * onCreate on the application again to act as a fresh start. Success shows as both settings being
 * emptied and the server giving lesson 1 a score of 100. In the second case the post path fails:
 * the answers stay stored until a connectivity broadcast triggers another send.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.vellevo.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Answers saved by an earlier run are sent again at start and when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class SavedAnswersTest {

    /**
     * The saved body for lesson 1; the score the server gives after it is sent is what both tests
     * check.
     */
    private static final String ANSWERS = "{\"lesson\":\"1\",\"q1\":\"addition\",\"q2\":\"rue\",\"q3\":\"gauche\"}";
    private final ApiServer server = Harness.server();
    /**
     * The same application object is reused, and onCreate is called on it directly to act as a
     * start.
     */
    private final VellevoApplication app = (VellevoApplication) RuntimeEnvironment.getApplication();
    private VellevoSettings settings;

    /** A signed-in user whose answers to lesson 1 wait on the device. */
    private void saveAnswers(String email) {
        Harness.signIn(email);
        server.deliverLessons(email, 1);
        settings = new VellevoSettings(app);
        settings.setLessonAnswersJson(ANSWERS);
        // The post URL is built from server.domain, so the stored URL reaches the stub.
        settings.setLessonAnswersPostUrl(server.domain + "/cbin/posttorfmail.cgi");
    }

    @Test
    public void sentAtStartThenCleared() {
        saveAnswers("saved.start@mail.example");
        app.onCreate();
        // The emptied JSON is the sign that the send succeeded; the URL is cleared with it.
        Harness.idleUntil(() -> settings.getLessonAnswersJson().isEmpty());
        assertEquals("", settings.getLessonAnswersPostUrl());
        assertEquals(100, server.user("saved.start@mail.example").lessons.get(0).score);
    }

    @Test
    public void keptWhenTheServerFailsAndSentWhenTheNetworkReturns() {
        saveAnswers("saved.network@mail.example");
        server.failingPaths.add("/cbin/posttorfmail.cgi");
        int posts = server.requests("/cbin/posttorfmail.cgi").size();
        // The failing path is removed in finally, so later requests, and other tests, reach a
        // working server even if the wait throws.
        try {
            app.onCreate();
            // Waiting for the request count to rise ensures the failed attempt was made before the
            // answers are checked as kept.
            Harness.idleUntil(() -> server.requests("/cbin/posttorfmail.cgi").size() > posts);
        } finally {
            server.failingPaths.remove("/cbin/posttorfmail.cgi");
        }
        assertEquals(ANSWERS, settings.getLessonAnswersJson());

        // A device with no mobile radio, on Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // This broadcast is what starts the second send; nothing else changes between the failure
        // and the check below.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idleUntil(() -> settings.getLessonAnswersJson().isEmpty());
        assertEquals(100, server.user("saved.network@mail.example").lessons.get(0).score);
    }
}
