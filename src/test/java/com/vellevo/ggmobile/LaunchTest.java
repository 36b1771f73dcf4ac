/*
 * Tests where a launch leads. On a new install the splash stores the server's product config and
 * opens a main screen, which finishes at once and sends on to the welcome pages. A stored valid
 * login keeps the main screen open on the lesson tab, with nothing else started.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.SplashActivity;
import com.vellevo.ggmobile.activity.WelcomeActivity;
import com.vellevo.ggmobile.fragment.SelectedLessonFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void newInstallGoesFromSplashToTheWelcomePages() {
        Harness.server();
        SplashActivity splash = Harness.launch(SplashActivity.class);
        // The preferences are read only once the splash has started its next screen, so the config
        // must be stored by then.
        Harness.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        // The product config from the server is stored where the app reads it.
        Context app = RuntimeEnvironment.getApplication();
        // The preference file is named after product family 1021, the family that Harness.register
        // posts; the key holds the config as JSON text.
        assertTrue(app.getSharedPreferences("com.vellevo.ggmobile.config-1021", 0).getString("configurationJson", "").contains("\"app_codename\":\"hotelborbollon\""));

        MainActivity main = (MainActivity) Harness.next(splash);
        // With no login stored, the main screen finishes in onCreate, so Harness.launch neither
        // started nor resumed it.
        assertTrue(main.isFinishing());
        WelcomeActivity welcome = (WelcomeActivity) Harness.next(main);
        ViewPager pager = welcome.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.indicator).getVisibility());
    }

    @Test
    public void storedValidLoginStaysOnTheLessonTab() {
        // signIn stores the login as valid without going through the splash, so this launch goes
        // straight to the main screen.
        Harness.signIn("launch.returning@mail.example");
        MainActivity main = Harness.launch(MainActivity.class);

        assertTrue(!main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_host) instanceof SelectedLessonFragment);
    }
}
