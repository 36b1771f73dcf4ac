package com.vellevo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.vellevo.ggmobile.activity.SplashActivity;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The device here (the README's start command): starts the API replacement unless one already
 * listens on the domain's port, launches SplashActivity under Robolectric as the launcher would,
 * follows the activities started, and prints each screen reached (class, title, visible texts).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws IOException {
        ApiServer server = null;
        try {
            server = new ApiServer(ApiServer.port("src/main/assets/global.properties"));
            server.start();
        } catch (BindException alreadyRunning) {
            System.out.println("Using the API replacement already running.");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity activity = start(SplashActivity.class, intent);
        // Unlike a device, which follows any number of screens, this stops after ten, or once a
        // screen starts no activity within 5 s.
        for (int screens = 0; activity != null && screens < 10; screens++) {
            print(activity);
            Intent next = waitForNextActivity(activity);
            activity = next == null ? null : start(activityClass(next), next);
        }
        if (server != null)
            server.stop();
    }

    /** As Android does, an activity that finishes in onCreate is neither started nor shown. */
    private static Activity start(Class<? extends Activity> activityClass, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /** Lets the app run (its answers arrive on the main looper) until it starts an activity, for 5 s at most. */
    private static Intent waitForNextActivity(Activity activity) {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
                return next;
            // Unlike on a device, the main looper here runs posted work only when idled, so each
            // pass idles it, and the sleep gives background threads time to post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        Toolbar toolbar = activity.findViewById(com.vellevo.ggmobile.R.id.toolbar);
        CharSequence title = toolbar != null && toolbar.isShown() && toolbar.getTitle() != null ? toolbar.getTitle() : activity.getTitle();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                + "\n   title: " + title + "\n   texts: " + String.join(" | ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views out of the window, such as the pager's next page, are not on screen.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
