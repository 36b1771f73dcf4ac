/*
 * Runs the main activity's account screen under Robolectric against the stub API server from
 * Harness. Each test signs a user in, launches the activity and opens the screen through
 * openAccount, which waits for the logout button to show before any view is read. One test edits,
 * saves and reopens the account. One logs out and checks push unregistration, the stored login,
 * the cache and the welcome screen. One checks the network message when the account request fails.
 */
package com.vellevo.ggmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.WelcomeActivity;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.utils.UserCheckerUtils;
import com.vellevo.stub.ApiServer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final ApiServer server = Harness.server();

    /**
     * Robolectric's spinner calls its listener at once on every setSelection, even to the same
     * item, which the country listener itself calls; a device's spinner doesn't.
     */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelectionAndAsyncTasks() {
        // Cleared so that later tests in the same run get Robolectric's default spinner again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Robolectric keeps the overridden executor for the next tests.
        ShadowPausedAsyncTask.reset();
    }

    /** The More tab's Account row, then the account check's answer shown. */
    private static void openAccount(MainActivity main) {
        main.onMenuItemSelected(MoreTabAction.ACCOUNT);
        // isShown needs the button and every ancestor to be visible and attached, so a button that
        // is inflated but still hidden doesn't end the wait. The null check covers the screen not
        // being inflated yet.
        Harness.idleUntil(() -> main.findViewById(R.id.account_logout) != null && main.findViewById(R.id.account_logout).isShown());
    }

    private static MaterialDialog dialogAfter(Dialog previous) {
        // Keeps waiting while the latest dialog is still previous or has been dismissed, so an
        // older dialog still recorded as latest is never returned.
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private ApiServer.Request lastPost() {
        // The same path also records the account check's requests, so the list is walked back from
        // its end to the newest POST. At least one POST must have been recorded.
        List<ApiServer.Request> requests = server.requests("/m/6/account.json");
        for (int i = requests.size() - 1; ; i--)
            if (requests.get(i).method.equals("POST"))
                return requests.get(i);
    }

    @Test
    public void accountIsShownEditedSavedAndReadBack() {
        Login login = Harness.signIn("account.edit@mail.example");
        // Set on the stub's user before launch so that the account answer carries this country
        // code.
        server.user("account.edit@mail.example").country = "ES";
        MainActivity main = Harness.launch(MainActivity.class);
        openAccount(main);

        // Personal fields, the editable ones tagged with their key; the country in the spinner.
        LinearLayout rows = main.findViewById(R.id.account_container);
        // Three rows, first name at 0 and email at 2. Editable rows carry the field's parameter
        // key as their EditText's tag, and the email row's EditText has no tag.
        assertEquals(3, rows.getChildCount());
        assertEquals("First name", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("prenom", rows.getChildAt(0).findViewById(R.id.edit_value).getTag());
        assertEquals("account.edit@mail.example", ((EditText) rows.getChildAt(2).findViewById(R.id.edit_value)).getText().toString());
        assertNull(rows.getChildAt(2).findViewById(R.id.edit_value).getTag());
        Spinner countries = main.findViewById(R.id.country_spinner);
        // Four countries, and the stub's ES code is shown as Spain.
        assertEquals(4, countries.getCount());
        assertEquals("Spain", countries.getSelectedItem());

        // The current subscription with its end date, and the previous ones.
        long registered = server.user("account.edit@mail.example").registered;
        // Both dates are formatted in English. The end is registration plus 7 days, which is 7 ×
        // 86,400,000 = 604,800,000 ms, written as day, full month name and year. The previous
        // range starts with the registration day in yyyy-MM-dd.
        String begin = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(registered));
        String end = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(new Date(registered + TimeUnit.DAYS.toMillis(7)));
        assertEquals("Free trial, valid until " + end, ((TextView) main.findViewById(R.id.my_current_sub)).getText().toString());
        LinearLayout previous = main.findViewById(R.id.my_previous_sub);
        assertEquals("Free trial", ((TextView) previous.getChildAt(0)).getText().toString());
        assertEquals(begin + " - " + end, ((TextView) previous.getChildAt(1)).getText().toString());

        // An edited field turns Save on; Save posts the editable fields and the country with the key.
        View save = main.findViewById(R.id.account_save);
        // Save is not clickable before any edit, and setting the tagged field's text alone makes
        // it clickable.
        assertFalse(save.isClickable());
        ((EditText) rows.findViewWithTag("prenom")).setText("Ada");
        assertTrue(save.isClickable());
        // Taken before the click so that dialogAfter can tell the saved dialog from any older one.
        Dialog before = ShadowDialog.getLatestDialog();
        save.performClick();
        assertFalse(save.isClickable());
        MaterialDialog saved = dialogAfter(before);
        assertEquals("Your account has been updated.", saved.getContentView().getText().toString());
        // The POST carries the login's app key header, the edited first name and the ES code. The
        // untagged email is not among its values.
        assertEquals(login.getAppKey(), lastPost().headers.get("a9_app_key"));
        assertEquals("Ada", lastPost().params.get("prenom"));
        assertEquals("ES", lastPost().params.get("countrycode"));
        assertFalse(lastPost().params.containsValue("account.edit@mail.example"));

        // So does another country.
        countries.setSelection(1);
        // With the real spinner behaviour the selection listener is posted rather than called at
        // once, so the main looper is idled before Save is checked. Index 1 is the entry sent as
        // GB.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(save.isClickable());
        save.performClick();
        dialogAfter(saved);
        assertEquals("GB", lastPost().params.get("countrycode"));

        // The country info dialog.
        main.findViewById(R.id.info_country).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.country_info_title), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // Opened again, the account comes from the server with the new values.
        main.onBackPressed();
        openAccount(main);
        assertEquals("Ada", ((EditText) ((LinearLayout) main.findViewById(R.id.account_container)).findViewWithTag("prenom")).getText().toString());
        assertEquals("United Kingdom", ((Spinner) main.findViewById(R.id.country_spinner)).getSelectedItem());
    }

    @Test
    public void logoutReachesTheWelcomeScreenWithTheLoginGone() throws IOException {
        Harness.signIn("account.logout@mail.example");
        // AsyncTasks run at once: on a thread of their own, the push unregistration may read the
        // login while the logout clears it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Counted before launch, so the wait below needs a registration made by this launch.
        int registrations = server.requests("/m/2/register-push.json").size();
        MainActivity main = Harness.launch(MainActivity.class);
        // A one-element array lets the success listener's lambda store the token.
        String[] token = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> token[0] = result.getToken());
        // Waits until the activity has sent a new push registration and the stub reports this
        // token as registered.
        Harness.idleUntil(() -> server.requests("/m/2/register-push.json").size() > registrations && Boolean.TRUE.equals(server.pushToken(token[0])));
        File cached = new File(main.getCacheDir(), "lesson.html");
        // A file in the cache directory, which must be gone after logout.
        assertTrue(cached.createNewFile());
        openAccount(main);

        main.findViewById(R.id.account_logout).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirmation), confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        // Waits until the stub reports this token as unregistered.
        Harness.idleUntil(() -> Boolean.FALSE.equals(server.pushToken(token[0])));
        // The stored login, its validity flag and the checked account are all cleared.
        assertNull(new VellevoSettings(main).getLogin());
        assertFalse(new VellevoSettings(main).getIsValid());
        assertNull(UserCheckerUtils.getAccount());
        assertFalse(cached.exists());
        assertEquals("com.vellevo.action.LOGOUT", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(main.isFinishing());
        // The activity finishes, and the next activity started is the welcome screen.
        assertTrue(Harness.next(main) instanceof WelcomeActivity);
    }

    @Test
    public void withoutNetworkTheAccountCheckGivesTheNetworkMessage() {
        Harness.signIn("account.offline@mail.example");
        // No network: the account check fails.
        server.failingPaths.add("/m/6/account.json");
        try {
            MainActivity main = Harness.launch(MainActivity.class);
            // Both network types are set to null so the app sees no connection at all.
            ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
            connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
            connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
            openAccount(main);
            // The failure is shown as the network toast, and no account row is added.
            assertEquals(main.getString(R.string.network_error_msg), ShadowToast.getTextOfLatestToast());
            assertEquals(0, ((LinearLayout) main.findViewById(R.id.account_container)).getChildCount());
        } finally {
            // Runs even when an assertion fails, so the path answers normally again.
            server.failingPaths.remove("/m/6/account.json");
        }
    }
}
