/*
 * Tests push messaging and the local reminder notifications. Registration posts the FCM token to
 * the stub server, and unregistering withdraws it and clears the stored id. A push message starts
 * a job, as do the timed reminders; runStartedJob takes the last started service intent, checks
 * its job tag, runs FcmJobService with it, and returns the notification posted under the id
 * R.string.app_name. waitFor moves the main looper's clock forward, which is how the reminder
 * tests reach the times when their jobs start.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.vellevo.ggmobile.activity.AuthActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.push.FcmBroadcastReceiver;
import com.vellevo.ggmobile.push.FcmHandler;
import com.vellevo.ggmobile.push.FcmJobService;
import com.vellevo.stub.ApiServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Stub API server from Harness; it records token registrations and their state.
     */
    private final ApiServer server = Harness.server();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the job service the dispatcher started last, and returns the notification it posted. */
    private Notification runStartedJob(String tag) {
        Intent job = shadowOf(app).getNextStartedService();
        assertNotNull("no job started", job);
        assertEquals(tag, job.getStringExtra("com.firebase.jobdispatcher.TAG"));
        // Runs the job service once with the started intent, so it posts its notification.
        Robolectric.buildService(FcmJobService.class, job).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id R.string.app_name.
        return shadowOf(notifications).getNotification(R.string.app_name);
    }

    /**
     * Runs the main looper's tasks due within the given time, moving its clock forward.
     */
    private static void waitFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void tokenIsRegisteredAtStartAndUnregistered() {
        // The token is the same for every test of this run: this test's registration is the next one.
        int before = server.requests("/m/2/register-push.json").size();
        Harness.home("push.token@mail.example", 1);
        VellevoSettings settings = new VellevoSettings(app);
        String token = settings.getFcmRegistrationId();
        // Waits until the new registration has arrived and the server marks this token as
        // registered.
        Harness.idleUntil(() -> server.requests("/m/2/register-push.json").size() > before && Boolean.TRUE.equals(server.pushToken(token)));
        ApiServer.Request registration = server.requests("/m/2/register-push.json").get(before);
        // The registration carries product family 1021 and type fcm.
        assertEquals("1021", registration.params.get("product_family"));
        assertEquals("fcm", registration.params.get("type"));

        FcmHandler.fireFcmUnRegister(app);
        // Unregistering marks the token as not registered on the server and clears the stored
        // registration id.
        Harness.idleUntil(() -> Boolean.FALSE.equals(server.pushToken(token)) && settings.getFcmRegistrationId() == null);
    }

    @Test
    public void pushMessageBecomesANotification() {
        // Starts FcmBroadcastReceiver as a service with an intent whose alert extra holds the
        // message.
        Robolectric.buildService(FcmBroadcastReceiver.class, new Intent().putExtra("alert", "Your lesson is here!"))
                .create().startCommand(0, 1);
        // A zero wait runs only what is already due, such as scheduling the job.
        waitFor(Duration.ZERO);
        // The job is tagged with FcmBroadcastReceiver.JOB_ID; the notification shows the alert
        // text, titled with the app name.
        Notification notification = runStartedJob(FcmBroadcastReceiver.JOB_ID);
        assertEquals("Your lesson is here!", shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void signUpReminderComesWhenDueAndLoginCancelsIt() {
        // The welcome screen of a new install schedules a reminder in an hour, then every week.
        Harness.welcome();
        // Two hours pass the one-hour mark, so the sign-up reminder job has started.
        waitFor(Duration.ofHours(2));
        Notification reminder = runStartedJob(MainActivity.JOB_ID);
        assertEquals(app.getString(R.string.sign_up_notification_short), shadowOf(reminder).getContentText());

        Harness.home("push.reminder@mail.example", 1);
        // getNextStartedService removes each intent it returns, so this empty loop drains the jobs
        // queued so far.
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier jobs
        }
        // Eight days pass a whole week; any started job with MainActivity.JOB_ID would mean the
        // reminder was not cancelled.
        waitFor(Duration.ofDays(8));
        Intent job;
        while ((job = shadowOf(app).getNextStartedService()) != null)
            assertFalse(MainActivity.JOB_ID.equals(job.getStringExtra("com.firebase.jobdispatcher.TAG")));
    }

    @Test
    public void signUpSchedulesTheOurAppsReminderWithItsOwnAction() {
        // Signs up through the free-test button and waits for the next activity to start.
        Harness.nextWhenStarted(Harness.sendEmail(R.id.btn_free_test, "push.apps@mail.example"));
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier jobs
        }
        // Ten days after signing up, the app suggests the other apps.
        waitFor(Duration.ofDays(10).plusHours(1));
        Notification notification = runStartedJob(AuthActivity.JOB_ID);
        assertEquals(app.getString(R.string.try_our_apps), shadowOf(notification).getContentText());
        // The notification's intent carries the try_our_apps string as its action.
        assertEquals(app.getString(R.string.try_our_apps), shadowOf(notification.contentIntent).getSavedIntent().getAction());

        // Then every ninety days, under a tag of its own so that it does not clash with the first.
        waitFor(Duration.ofDays(80));
        // The repeat runs under the tag JOB_LOCAL_NOTIFICATION_3, not AuthActivity.JOB_ID.
        notification = runStartedJob("JOB_LOCAL_NOTIFICATION_3");
        assertEquals(app.getString(R.string.try_our_apps), shadowOf(notification).getContentText());
    }
}
