/*
 * Tests the notification settings screen opened from the More tab against the stub server.
 * openNotifications waits for a new read of the settings and for the progress bar to hide. Each
 * change is made inside Harness.postedSettings, which returns the form the screen posted; the test
 * checks single fields of it. Reopening the screen shows what the server kept. The time picker
 * lives in a DialogFragment tagged "fragment.dialog.TIME", so the recreate test can find it again
 * after the activity is rebuilt.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.stub.ApiServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test signs in its own account, so the server's stored settings do not leak between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final ApiServer server = Harness.server();

    /** The More tab's Notifications row; the screen's progress ends with the server's answer. */
    private MainActivity openNotifications(MainActivity main) {
        // Counts the earlier reads first, so the wait below needs a new request and does not pass
        // on one from before.
        int requests = server.requests("/m/5/reception.json").size();
        main.onMenuItemSelected(MoreTabAction.NOTIFICATION);
        // The screen counts as loaded only once the request has arrived and the progress bar is
        // gone.
        Harness.idleUntil(() -> server.requests("/m/5/reception.json").size() > requests
                && main.findViewById(R.id.main_host_progress).getVisibility() == View.GONE);
        return main;
    }

    @Test
    public void switchesAndTimeArePostedAndReadBack() {
        Harness.signIn("notifications.time@mail.example");
        MainActivity main = openNotifications(Harness.launch(MainActivity.class));
        Switch push = main.findViewById(R.id.reception_switch_push), mail = main.findViewById(R.id.reception_switch_mail),
                reminder = main.findViewById(R.id.reception_switch_time);
        TextView time = main.findViewById(R.id.reception_push_time);
        // A new account starts with push and mail on and the reminder off, with the reminder
        // switch shown.
        assertTrue(push.isChecked());
        assertTrue(mail.isChecked());
        assertFalse(reminder.isChecked());
        assertTrue(reminder.isShown());

        // The reminder switch on, then a time picked: each posts the whole form.
        assertEquals("0", Harness.postedSettings(reminder::performClick).get("reminder_reset"));
        assertTrue(time.isShown());
        Map<String, String> form = Harness.postedSettings(() -> {
            time.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The time field opens the picker as a tagged DialogFragment; its dialog is the
            // TimePickerDialog to set.
            TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment.dialog.TIME")).getDialog();
            picker.updateTime(8, 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // 8 and 30 are posted as "08:30", hours padded to two digits, along with both switches as
        // "1".
        assertEquals("08:30", form.get("reminder_time"));
        assertEquals("1", form.get("receive_push_notification"));
        assertEquals("1", form.get("receive_mail_notification"));

        // Push off: posted, and the reminder hidden.
        assertEquals("0", Harness.postedSettings(push::performClick).get("receive_push_notification"));
        assertFalse(reminder.isShown());

        // Opened again, the screen shows what the server kept.
        main.onBackPressed();
        openNotifications(main);
        // Push off, mail on, the reminder on and 08:30 come back from the server.
        assertFalse(((Switch) main.findViewById(R.id.reception_switch_push)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.reception_switch_mail)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.reception_switch_time)).isChecked());
        assertEquals("08:30", ((TextView) main.findViewById(R.id.reception_push_time)).getText().toString());
    }

    @Test
    public void timePickedAfterTheScreenIsRecreatedIsShownAndPosted() {
        Harness.signIn("notifications.recreated@mail.example");
        // Built through a controller so Harness.recreate can rebuild the activity.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = openNotifications(app.get());
        // The reminder must be on before the time field can open the picker.
        Harness.postedSettings(main.findViewById(R.id.reception_switch_time)::performClick);
        main.findViewById(R.id.reception_push_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The screen is recreated, as on rotation, with the picker open; a time is then picked.
        MainActivity recreated = Harness.recreate(app);
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) recreated.getSupportFragmentManager().findFragmentByTag("fragment.dialog.TIME")).getDialog();
        Map<String, String> form = Harness.postedSettings(() -> {
            picker.updateTime(7, 15);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // The time is both posted and shown on the recreated screen.
        assertEquals("07:15", form.get("reminder_time"));
        assertEquals("07:15", ((TextView) recreated.findViewById(R.id.reception_push_time)).getText().toString());
    }

    @Test
    public void mailOffWithPushOffTurnsPushOn() {
        Harness.signIn("notifications.mail@mail.example");
        // Push starts off on the server while mail is on.
        server.user("notifications.mail@mail.example").receivePush = 0;
        MainActivity main = openNotifications(Harness.launch(MainActivity.class));
        Switch push = main.findViewById(R.id.reception_switch_push), mail = main.findViewById(R.id.reception_switch_mail);
        assertFalse(push.isChecked());

        // Turning mail off while push is off also turns push on, so at least one of the two stays
        // on.
        Map<String, String> form = Harness.postedSettings(mail::performClick);
        assertTrue(push.isChecked());
        assertEquals("0", form.get("receive_mail_notification"));
        assertEquals("1", form.get("receive_push_notification"));
        // The server keeps both new values: mail 0, push 1.
        assertEquals(0, server.user("notifications.mail@mail.example").receiveMail);
        assertEquals(1, server.user("notifications.mail@mail.example").receivePush);
    }
}
