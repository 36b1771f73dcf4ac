package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.stub.ApiServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Once the account check has answered, the lesson tab asks for a rating or offers the shop. */
@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {

    private final ApiServer server = Harness.server();
    private final SharedPreferences appPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("com.vellevo.ggmobile.preference-app", 0);

    private static MaterialDialog dialogTitled(MainActivity main, int title) {
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && main.getString(title).equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateUsComesAfterEnoughOpeningsWithAnActiveOffer() {
        appPreferences.edit().putInt("com.vellevo.ggmobile.reate.COUNTER", 9).apply();
        MainActivity main = Harness.home("dialogs.rate@mail.example", 1);
        dialogTitled(main, R.string.rate_us_title).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.vellevo.ggmobile", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(appPreferences.getBoolean("com.vellevo.ggmobile.reate.DONT_SHOW", true));
    }

    @Test
    public void endedSubscriptionOffersTheShop() {
        new VellevoSettings(RuntimeEnvironment.getApplication()).setUserSawOfferPopUp(false);
        Harness.signIn("dialogs.shop@mail.example");
        server.deliverLessons("dialogs.shop@mail.example", 1);
        server.user("dialogs.shop@mail.example").registered -= TimeUnit.DAYS.toMillis(8);
        MainActivity main = Harness.startApp();
        dialogTitled(main, R.string.title_go_to_shop).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(server.domain + "/shop.html", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
