/*
 * Base for the sign-in and sign-up screens. A subclass builds a Login request and passes it to
 * startAuthProcess, which adds parameters through the overridable attachParams, queues the request
 * on the shared Volley queue and shows the progress view. The response reaches authListener,
 * created in onCreate. On success it stores the login, cancels the pending local-notification job,
 * sets the current product, schedules a notification when Utils.isMemorable is false, and hands
 * control to the subclass through startNextActivity or userAlreadyExists. Every failure path
 * alerts the user and calls onError so the subclass can re-enable its input.
 */
package com.vellevo.ggmobile.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.UserCheckerUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.net.URLEncoder;

/**
 * Common authentication activity class common to registration and verification
 */
public abstract class AuthActivity extends BaseActivity {

    /**
     * Created in onCreate and cleared in onDestroy; subclasses attach it to their requests.
     */
    protected VolleyListener<Login> authListener;

    @Inject
    protected VellevoSettings settings;

    @Inject
    protected VellevoConfig config;

    protected Toolbar toolbar;

    /**
     * Set by the subclass to itself. Its class decides whether the server's new-user flag is
     * checked, and a refused login reads it without a null check, so it must be set before any
     * response arrives.
     */
    protected AuthActivity mCallingChild;

    /**
     * Built in onCreate on the Google Play driver; used only to cancel the job tagged
     * JOB_LOCAL_NOTIFICATION.
     */
    FirebaseJobDispatcher dispatcher;

    private static final String JOB_LOCAL_NOTIFICATION = "JOB_LOCAL_NOTIFICATION";

    public static final String JOB_ID = JOB_LOCAL_NOTIFICATION + "_2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

        // callback:
        this.authListener = new VolleyListener<Login>() {
            @Override
            public void onResponse(Login login) {

                // The dialog and progress view are hidden before any branch, so they never outlive
                // the response.
                dismissDialog();
                findViewById(R.id.progress).setVisibility(View.GONE);
                // A refusal or a null login is told and lets the subclass take the input again.
                if (When.notNull(login)) {
                    if (login.getStatus()) {

                        // email address uses query-string format, so escape
                        // before storing
                        if (When.isUsable(getEmail())) {
                            // Example: an address with a plus sign, such as a+b@c, is stored as
                            // a%2Bb%40c.
                            login.setEmail(URLEncoder.encode(getEmail()));
                        }

                        settings.setLogin(login);

                        // For AuthenticationActivity, the server's new-user flag decides the
                        // route: a new user proceeds, an existing one goes to userAlreadyExists.
                        // Every other caller proceeds directly.
                        if (mCallingChild != null && mCallingChild.getClass().equals(AuthenticationActivity.class)) {
                            // Unschedule any previously scheduled local notification
                            if (login.getIsNewUser()) {
                                UserCheckerUtils.checkUserOffer(config);
                                dispatcher.cancel(JOB_LOCAL_NOTIFICATION);

                                if (login.getProductFamily() != null) {
                                    // The product family arrives as text and must be numeric, or
                                    // parseInt throws.
                                    settings.setCurrentProduct(Integer.parseInt(login.getProductFamily()));
                                }

                                if (!Utils.isMemorable()) {
                                    scheduleNotification();
                                }

                                startNextActivity();
                            } else {
                                userAlreadyExists();
                            }
                        } else {

                            UserCheckerUtils.checkUserOffer(config);
                            dispatcher.cancel(JOB_LOCAL_NOTIFICATION);

                            if (login.getProductFamily() != null) {
                                settings.setCurrentProduct(Integer.parseInt(login.getProductFamily()));
                            }

                            if (!Utils.isMemorable()) {
                                scheduleNotification();
                            }

                            startNextActivity();
                        }
                    } else if (mCallingChild.getClass().equals(AuthenticationActivity.class)) {
                        alert(getString(R.string.email_not_found_alert_message));
                        onError();
                    } else {
                        alert(Html.fromHtml(login.getErrors().replace("__all__", "")));
                        onError();
                    }
                } else {
                    alert(getString(R.string.simple_notify_error));
                    onError();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog();
                // The error is printed to standard output only; the user sees the generic message.
                System.out.println(error.getLocalizedMessage());
                findViewById(R.id.progress).setVisibility(View.GONE);
                alert(getString(R.string.simple_notify_error));
                onError();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up in onStart, after the subclass has set its content view.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (When.notNull(getSupportActionBar())) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        this.authListener = null;
        super.onDestroy();
    }

    /**
     * Helper method to start schedule a notification
     */
    private void scheduleNotification() {
        Utils.scheduleNotification(this);
    }

    /**
     * Configure the dialog behaviour.
     *
     * Make sure the dialog will not be shown if the activity is finishing.
     */
    protected void alert(CharSequence text) {
        // Showing a dialog on a finishing activity can fail with a bad window token, so the alert
        // is dropped then.
        if ( ! isFinishing() )
            DialogUtils.alert(this, text);
    }

    /**
     * attachParams must run before the request is queued; once queued, Volley may send it at any
     * time.
     */
    protected void startAuthProcess(VolleyGsonRequest<Login> request) {
        // special parameters
        request = attachParams(request); // append needed parameters

        // add it to the RequestQueue
        API.getRequestQueue().add(request);

        // display progress bar
        this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    /**
     * Subclasses override this and call super last, so product_family is always included.
     */
    protected VolleyGsonRequest<Login> attachParams(VolleyGsonRequest<Login> request) {
        request.addParam("product_family", String.valueOf(config.getConf().getProductFamily()));
        return request;
    }

    /**
     * Returning null skips the email encoding in the listener and leaves the login's own email as
     * received.
     */
    protected String getEmail() {
        return null;
    }

    // method abstract for extra-handling needs
    protected abstract void onError();
    /**
     * Called by the listener after a login is stored, so settings.getLogin is already set.
     */
    protected abstract void startNextActivity();
    protected abstract void userAlreadyExists();
}
