/*
 * Robolectric tests for the reception screen in MainActivity, run against the stub ApiServer that
 * Harness provides. They check that vacation dates and delivery-day taps are posted to
 * /m/5/reception.json and that the screen shows the server's values when it is read again. Each
 * test uses its own email, so state the server keeps for one user does not leak into another test.
 * The helpers wait on observable signs: request counts rising, the progress view gone, seven day
 * rows bound, or a date dialog found by its fragment tag. Each assertion then reads settled state.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.menu.Days;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.stub.ApiServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceptionTest {

    /**
     * The stub records every request by path, so the tests compare counts taken before and after
     * an action.
     */
    private final ApiServer server = Harness.server();

    /** Opens a screen; its progress ends with the server's answer. */
    private void loaded(MainActivity main, Runnable open) {
        // The count is taken before open runs, so only a request made by this opening can end the
        // wait.
        int requests = server.requests("/m/5/reception.json").size();
        open.run();
        // A request being seen is not enough, because the answer may not be shown yet; the
        // progress view going GONE marks the screen as filled.
        Harness.idleUntil(() -> server.requests("/m/5/reception.json").size() > requests
                && main.findViewById(R.id.main_host_progress).getVisibility() == View.GONE);
    }

    /** Opens the delivery days from the reception screen; they are listed with the server's answer. */
    private static void openDays(MainActivity main) {
        main.findViewById(R.id.recurrence_text_view).performClick();
        // Seven rows, one per weekday, mean the adapter has been bound with the server's week.
        Harness.idleUntil(() -> days(main) != null && days(main).getCount() == 7);
    }

    private static void pickDate(MainActivity main, int id, int year, int month, int day) {
        main.findViewById(id).performClick();
        // Idling lets the date dialog fragment be added, so the lookup by tag does not return
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment.dialog.DATE")).getDialog();
        // The month is zero-based, as in DatePicker, so 6 gives July and the field reads
        // 2030-07-14.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The user with a lesson on the lesson tab, then the More tab's Reception days row. */
    private MainActivity openReception(String email) {
        Harness.signIn(email);
        server.deliverLessons(email, 1);
        MainActivity main = Harness.launch(MainActivity.class);
        // The screen opens only after the stored delivery-day limit reads 5, the value the limit
        // test's message and refusal depend on.
        Harness.idleUntil(() -> main.getSharedPreferences("vellevo_pref", 0).getInt("max_allowed_delivery_days", 0) == 5);
        loaded(main, () -> main.onMenuItemSelected(MoreTabAction.RECEPTION));
        return main;
    }

    private static ListView days(MainActivity main) {
        return main.findViewById(R.id.reception_days_list_view);
    }

    /**
     * Index 0 is Monday and index 5 Saturday, as the deliveronmonday and deliveronsaturday fields
     * of the posts show; index 6 is Sunday.
     */
    private static boolean active(MainActivity main, int day) {
        return ((Days) days(main).getAdapter().getItem(day)).isActive();
    }

    @Test
    public void vacationDatesAndDeliveryDaysArePostedAndReadBack() {
        MainActivity main = openReception("reception.days@mail.example");
        Switch vacation = main.findViewById(R.id.reception_switch_days);
        // The screen starts with vacation off and the date fields hidden.
        assertFalse(vacation.isChecked());
        assertFalse(main.findViewById(R.id.reception_days_layout).isShown());

        // Vacation on, then its dates picked: each date posts both.
        vacation.performClick();
        assertTrue(main.findViewById(R.id.reception_days_layout).isShown());
        // Picking only the start date already posts vacation_start.
        assertEquals("2030-07-14", Harness.postedSettings(() -> pickDate(main, R.id.reception_day_from, 2030, 6, 14)).get("vacation_start"));
        Map<String, String> form = Harness.postedSettings(() -> pickDate(main, R.id.reception_day_to, 2030, 6, 28));
        assertEquals("2030-07-14", form.get("vacation_start"));
        assertEquals("2030-07-28", form.get("vacation_end"));
        // With the switch on, the post carries vacation_reset as "0".
        assertEquals("0", form.get("vacation_reset"));

        // The delivery days: Monday off, Saturday on, each tap posting the week.
        openDays(main);
        // At first Monday is active and Saturday is not, so each tap below flips one day.
        assertTrue(active(main, 0));
        assertFalse(active(main, 5));
        // The first tap's post is only awaited; the second post carries the whole week, Monday off
        // and Saturday on, so it alone is checked.
        Harness.postedSettings(() -> shadowOf(days(main)).performItemClick(0));
        form = Harness.postedSettings(() -> shadowOf(days(main)).performItemClick(5));
        assertEquals("0", form.get("deliveronmonday"));
        assertEquals("1", form.get("deliveronsaturday"));

        // Back and opened again, both screens show what the server kept.
        loaded(main, main::onBackPressed);
        assertTrue(((Switch) main.findViewById(R.id.reception_switch_days)).isChecked());
        assertEquals("2030-07-14", ((TextView) main.findViewById(R.id.reception_day_from)).getText().toString());
        assertEquals("2030-07-28", ((TextView) main.findViewById(R.id.reception_day_to)).getText().toString());
        openDays(main);
        assertFalse(active(main, 0));
        assertTrue(active(main, 5));
    }

    private int posts() {
        // Loads also hit this path, so only POSTs are counted.
        return (int) server.requests("/m/5/reception.json").stream().filter(request -> request.method.equals("POST")).count();
    }

    @Test
    public void aFailedLoadOrPostIsSentAgainByRetry() {
        Harness.signIn("reception.retry@mail.example");
        server.deliverLessons("reception.retry@mail.example", 1);
        MainActivity main = Harness.launch(MainActivity.class);
        Harness.idleUntil(() -> main.getSharedPreferences("vellevo_pref", 0).getInt("max_allowed_delivery_days", 0) == 5);
        // The load fails and is retried: then a date picked is posted once.
        MaterialDialog error = Harness.errorWhileFailing("/m/5/reception.json", () -> main.onMenuItemSelected(MoreTabAction.RECEPTION));
        loaded(main, () -> error.getActionButton(DialogAction.POSITIVE).performClick());
        main.findViewById(R.id.reception_switch_days).performClick();
        int posts = posts();
        Harness.postedSettings(() -> pickDate(main, R.id.reception_day_from, 2030, 6, 14));
        // Half a second of idling gives any second post time to reach the server before the count,
        // which must rise by exactly one.
        long until = System.currentTimeMillis() + 500;
        Harness.idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals(posts + 1, posts());

        // A post fails: the retry sends it again.
        MaterialDialog failed = Harness.errorWhileFailing("/m/5/reception.json", () -> pickDate(main, R.id.reception_day_to, 2030, 6, 28));
        // The retried post carries the earlier start date along with the new end date.
        Map<String, String> form = Harness.postedSettings(() -> failed.getActionButton(DialogAction.POSITIVE).performClick());
        assertEquals("2030-07-14", form.get("vacation_start"));
        assertEquals("2030-07-28", form.get("vacation_end"));
    }

    @Test
    public void datePickedAfterTheScreenIsRecreatedIsPosted() {
        Harness.signIn("reception.recreated@mail.example");
        // An ActivityController is kept, rather than a launched activity, so the same activity can
        // be recreated.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        loaded(app.get(), () -> app.get().onMenuItemSelected(MoreTabAction.RECEPTION));
        app.get().findViewById(R.id.reception_switch_days).performClick();
        // The picker is opened and left open across the recreation.
        app.get().findViewById(R.id.reception_day_from).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The screen is recreated, as on rotation, with the picker open; a date is then picked.
        // Reloaded with no dates, the screen turns the switch off, which posts a reset: its answer
        // is awaited first, so that it is not taken for the date's.
        int toasts = ShadowToast.shownToastCount();
        MainActivity recreated = Harness.recreate(app);
        Harness.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        // The picker is found through the recreated activity's fragment manager under the same
        // tag, so the dialog fragment outlived the old activity.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) recreated.getSupportFragmentManager().findFragmentByTag("fragment.dialog.DATE")).getDialog();
        picker.updateDate(2030, 6, 14);
        assertEquals("2030-07-14", Harness.postedSettings(() -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()).get("vacation_start"));
        // The recreated screen's field also shows the date, not only the post.
        assertEquals("2030-07-14", ((TextView) recreated.findViewById(R.id.reception_day_from)).getText().toString());
    }

    @Test
    public void deliveryDaysAreAtMostTheAllowedNumber() {
        MainActivity main = openReception("reception.limit@mail.example");
        openDays(main);
        // The message uses the limit of 5 stored before the screen opened.
        assertEquals("You can choose up to 5 days.", ((TextView) main.findViewById(R.id.recurrence_maximum_allowed_days_text_view)).getText().toString());

        // A sixth day is posted and refused: read again, the server kept the five.
        int requests = server.requests("/m/5/reception.json").size();
        shadowOf(days(main)).performItemClick(6);
        Harness.idleUntil(() -> server.requests("/m/5/reception.json").size() > requests);
        // Sunday as a sixth day is sent to the server; the reload shows it refused, keeping Monday
        // to Friday as {1, 1, 1, 1, 1, 0, 0}.
        assertEquals("1", server.requests("/m/5/reception.json").get(requests).params.get("deliveronsunday"));
        loaded(main, main::onBackPressed);
        openDays(main);
        assertFalse(active(main, 6));
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 0, 0}, server.user("reception.limit@mail.example").deliveryDays);
    }
}
