/*
 * Tests the lesson tab of the main screen for a signed-in user with one delivered lesson. The
 * tests cover what the tab shows from the server's home answer, the trial banner's link to the
 * shop, pull to refresh, the copy shown while the home request fails, and the sign-out after the
 * server signs the user out. Each test uses its own email, so the run's single server keeps the
 * users apart. Requests are counted before and after each step because the server's log spans the
 * whole run.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.WelcomeActivity;
import com.vellevo.ggmobile.fragment.SelectedLessonFragment;
import com.vellevo.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeLessonTest {

    private final ApiServer server = Harness.server();

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void lessonTabShowsTheHomeLessonFromTheServer() {
        // Counted before the app starts, since other tests of the run have already fetched this
        // image.
        int images = server.requests("/img/lesson-1.png").size();
        MainActivity main = Harness.home("home.lesson@mail.example", 1);

        assertEquals("Lesson 1: At the hotel", text(main, R.id.lesson_title));
        assertEquals("Welcome!", text(main, R.id.welcome_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lesson_btn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lesson_vocabulary_btn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.correction_layout).getVisibility());
        // The image request is waited for rather than checked at once: startApp returns as soon as
        // the title is set.
        Harness.idleUntil(() -> server.requests("/img/lesson-1.png").size() > images);

        // The trial banner counts the days left and leads to the shop.
        assertEquals("7 days of free trial left", text(main, R.id.bottom_banner));
        main.findViewById(R.id.bottom_banner).performClick();
        // The banner opens the shop page on the server's domain through a view intent, not a
        // screen of the app.
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(server.domain + "/shop.html", shop.getDataString());
    }

    @Test
    public void pullToRefreshAsksAgain() {
        MainActivity main = Harness.home("home.refresh@mail.example", 1);
        // Counted after the first home answer, so only the refresh's request makes it grow.
        int homes = server.requests("/m/6/home.json").size();
        SelectedLessonFragment fragment = (SelectedLessonFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_host);
        // The refresh listener is called directly instead of a swipe. The wait ends once a new
        // home request has come and the spinner has stopped.
        fragment.onRefresh();
        Harness.idleUntil(() -> server.requests("/m/6/home.json").size() > homes
                && !((SwipeRefreshLayout) main.findViewById(R.id.lesson_pull_to_refresh_view)).isRefreshing());
    }

    @Test
    public void cachedHomeLessonShowsBeforeTheAnswer() {
        Harness.home("home.cache@mail.example", 1);
        // With the home request failing, the title shown right after launch can come only from
        // what the first launch stored.
        server.failingPaths.add("/m/6/home.json");
        try {
            MainActivity offline = Harness.launch(MainActivity.class);
            assertEquals("Lesson 1: At the hotel", text(offline, R.id.lesson_title));
        } finally {
            // Removed in finally so that a failed assertion still leaves the path working for the
            // later tests of the run.
            server.failingPaths.remove("/m/6/home.json");
        }
    }

    @Test
    public void refusedKeyLogsOutToTheWelcomeScreen() {
        Harness.home("home.lost@mail.example", 1);
        // The device keeps its stored login while the server signs the user out. The main screen
        // then finishes, opens the welcome screen and clears the login.
        server.signOutEverywhere("home.lost@mail.example");
        MainActivity main = Harness.launch(MainActivity.class);
        Harness.idleUntil(() -> main.isFinishing());
        assertTrue(Harness.next(main) instanceof WelcomeActivity);
        assertNull(new VellevoSettings(main).getLogin());
    }
}
