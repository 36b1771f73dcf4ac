package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.vellevo.ggmobile.activity.AuthenticationActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.SplashActivity;
import com.vellevo.ggmobile.activity.WelcomeActivity;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.stub.ApiServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: the API replacement (one per run, on the port of the app's domain
 * setting), waiting for Volley's answers on the main looper, starting activities as Android does,
 * and a signed-in user.
 */
final class Harness {

    /**
     * One server for the whole run: the static field outlives the test instances, and every test
     * reaches it through server().
     */
    private static ApiServer server;

    private Harness() {
    }

    /** The API replacement, and a device on Wi-Fi. */
    static synchronized ApiServer server() {
        // The Wi-Fi state is set on every call, not only the first, because Robolectric resets the
        // shadowed system services between tests.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        if (server == null) {
            try {
                // The port comes from the app's own domain setting, so the app's requests reach
                // this server unchanged.
                server = new ApiServer(ApiServer.port("src/main/assets/global.properties"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.start();
        }
        return server;
    }

    /** Runs the main looper until the condition holds; Volley delivers its answers there. */
    static void idleUntil(BooleanSupplier condition) {
        // About 10 seconds of real time. Each pass idles 100 ms of looper time but sleeps only 10
        // ms, so the looper clock runs roughly ten times faster than the wall clock.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            // Delayed work (polls, retries) runs as the clock moves on, faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The sleep gives threads outside the main looper, such as the server and Volley's
                // network threads, time to produce the answer that idling then delivers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    /** Like Android, an activity that finishes in onCreate is not started nor resumed. */
    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).create();
        // Robolectric's controller would otherwise start and resume an activity that already
        // finished in onCreate.
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /** Starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        try {
            // The class is read from the intent's component, so only explicit intents can be
            // followed; an intent without a component fails here with a NullPointerException.
            return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new install: the splash fetches the product config, and the main screen sends to the welcome screen. */
    static WelcomeActivity welcome() {
        server();
        SplashActivity splash = launch(SplashActivity.class);
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Two hops: the splash starts the main screen, which hands a new install on to the welcome
        // screen.
        return (WelcomeActivity) next(next(splash));
    }

    /** A new install's welcome screen, then its button (free test or sign in): the authentication screen. */
    static AuthenticationActivity authentication(int welcomeButton) {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(welcomeButton).performClick();
        return (AuthenticationActivity) next(welcome);
    }

    /** The authentication screen from the welcome screen's button, then the email typed and sent. */
    static AuthenticationActivity sendEmail(int welcomeButton, String email) {
        AuthenticationActivity auth = authentication(welcomeButton);
        ((EditText) auth.findViewById(R.id.mail_input)).setText(email);
        auth.findViewById(R.id.authentication_email_btn).performClick();
        return auth;
    }

    /**
     * Throws ClassCastException if the latest dialog is of another kind, and returns null if none
     * was shown.
     */
    static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the action while the server fails the path; returns the error dialog that it shows. */
    static MaterialDialog errorWhileFailing(String path, Runnable action) {
        // The dialog shown before the action is kept, so an older error dialog is not taken for
        // the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        server.failingPaths.add(path);
        try {
            action.run();
            idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // The path is removed in finally, so a timeout does not leave it failing for later
            // tests on the shared server.
            server.failingPaths.remove(path);
        }
        return latestDialog();
    }

    /** Makes the change of a settings screen and waits for the server's message; returns the form last posted. */
    static Map<String, String> postedSettings(Runnable change) {
        // Toasts are counted rather than checked for, because toasts from earlier steps stay
        // counted.
        int toasts = ShadowToast.shownToastCount();
        change.run();
        idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Your settings have been saved.", ShadowToast.getTextOfLatestToast());
        // Earlier posts, from this test or others, remain in the shared log; the last one is the
        // change just made.
        List<ApiServer.Request> requests = server.requests("/m/5/reception.json");
        return requests.get(requests.size() - 1).params;
    }

    /** Waits until the activity starts another one, and starts that one. */
    static Activity nextWhenStarted(Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** Plays the browser: fetches the page with the headers given as name, value pairs. */
    static String browse(String url, String... headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Headers come in name, value pairs. An odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < headers.length; i += 2)
                connection.setRequestProperty(headers[i], headers[i + 1]);
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The delimiter \A matches only at the start of the input, so next() returns the
                // whole body as one token. An empty body throws NoSuchElementException.
                return in.useDelimiter("\\A").next();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The browser's request for a page (main frame) or for one of its images or scripts. */
    static WebResourceRequest webRequest(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Registers the email on the server, as a new user would from another device. */
    static Login register(String email) {
        server();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.domain + "/m/6/registration.json").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The same form a new user's registration posts. The email is URL-encoded, so
                // "a+b@x" is sent as "a%2Bb%40x".
                out.write(("product_family=1021&emailaddress=" + URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            return new Gson().fromJson(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), Login.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A registered user, signed in on the device as the app stores it. */
    static Login signIn(String email) {
        Login login = register(email);
        VellevoSettings settings = new VellevoSettings(RuntimeEnvironment.getApplication());
        settings.setLogin(login);
        settings.setIsValid(true);
        // The product family arrives as a string; a non-numeric value makes parseInt throw.
        settings.setCurrentProduct(Integer.parseInt(login.getProductFamily()));
        return login;
    }

    /**
     * A signed-in user who received this many lessons starts the app: the splash fetches the
     * product config and opens the main screen.
     */
    static MainActivity home(String email, int lessons) {
        signIn(email);
        server.deliverLessons(email, lessons);
        return startApp();
    }

    /** The launcher starts the app of a signed-in user: the lesson tab, once the lesson has come. */
    static MainActivity startApp() {
        MainActivity main = (MainActivity) nextWhenStarted(launch(SplashActivity.class));
        // The main screen opens before the lesson arrives; an empty title means the home answer is
        // not shown yet.
        idleUntil(() -> ((TextView) main.findViewById(R.id.lesson_title)).length() > 0);
        return main;
    }

    static Fragment hosted(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_host);
    }

    /** Recreates the main screen, as on rotation, and waits until its screen has loaded the reception settings again. */
    static MainActivity recreate(ActivityController<MainActivity> app) {
        int requests = server.requests("/m/5/reception.json").size();
        MainActivity recreated = app.recreate().get();
        // Both conditions are needed: a request counted after the recreation, so the old
        // instance's request does not end the wait, and the progress gone, so the answer has been
        // shown.
        idleUntil(() -> server.requests("/m/5/reception.json").size() > requests
                && recreated.findViewById(R.id.main_host_progress).getVisibility() == View.GONE);
        return recreated;
    }

    /** Waits until the main screen hosts a fragment of that class. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForHosted(MainActivity main, Class<T> fragment) {
        // The fragment can be swapped in after a server answer, so it is polled rather than read
        // once.
        idleUntil(() -> fragment.isInstance(hosted(main)));
        return (T) hosted(main);
    }
}
