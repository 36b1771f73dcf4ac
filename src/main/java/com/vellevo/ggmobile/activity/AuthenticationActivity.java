/*
 * Screen for signing up or signing in by email or with a Google account, picked by the
 * CLASS_TYPE_FIELD extra (SIGN_UP or anything else). The email button validates the typed address,
 * or a Google sign-in result supplies it. Both routes end in setupAuthentication, which sends some
 * sign-ups to ChooseLanguageActivity and otherwise posts to the registration or login URL through
 * the base class. attachParams fills the form for the mode, and the base listener then calls
 * startNextActivity, userAlreadyExists or onError. eMail and social_signup are set before a
 * request and read both when it is built and when analytics are logged.
 */
package com.vellevo.ggmobile.activity;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.api.json.OrderLangFormJson;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.NetworkUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_authentication)
public class AuthenticationActivity extends AuthActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Extra key read in onCreate; the intent must carry extras, since getExtras is dereferenced
     * directly.
     */
    public static final String CLASS_TYPE_FIELD = "Authentication_Type";
    public static final String SIGN_UP = "SignUp";
    /**
     * Request code that onActivityResult matches to the Google sign-in result.
     */
    private static final int SIGN_IN_CODE = 9001;
    /**
     * Sent as the social_signup form value and mapped to the analytics label mail or Google.
     */
    public static final int USER_SOCIALSIGNUP_NONE = 0;
    public static final int USER_SOCIALSIGNUP_GOOGLE = 1;

    @InjectView(R.id.mail_input)
    private EditText mailInput;

    @InjectView(R.id.authentication_email_btn)
    private Button emailButton;

    @InjectView(R.id.authentication_google_btn)
    private ImageButton googleButton;

    @InjectView(R.id.social_layout)
    private RelativeLayout socialLayout;

    @InjectView(R.id.step_desc)
    private TextView stepDesc;

    @InjectView(R.id.authentication_policy)
    private LinearLayout policyView;

    @InjectView(R.id.toolbar_shadow)
    private View toolbarShadow;

    @InjectView(R.id.title_layout)
    private RelativeLayout titleLayout;

    @InjectView(R.id.toolbar)
    private Toolbar toolbar;

    @Inject
    private VellevoConfig config;

    private int social_signup = USER_SOCIALSIGNUP_NONE;

    private Context ctx;
    private GoogleApiClient mGoogleApiClient;
    private FirebaseAnalytics mFirebaseAnalytics;
    private OrderLangFormJson supportedLanguages;
    /**
     * Filled from the typed address or the Google account before each request; getEmail exposes it
     * to the base listener.
     */
    private String intentType, eMail = null;

    /**
     * One builder is reused for every attempt; setupAuthentication resets its URL and listener
     * before each build.
     */
    private final RequestBuilder<Login> builder = new RequestBuilder<>(Login.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Marks this subclass so the base listener applies the new-user check.
        mCallingChild = this;
        ctx = this;
        setSupportActionBar(toolbar);
        toolbarShadow.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_intro);
            actionBar.setElevation(0);
        }

        supportedLanguages = config.getSupportedLangs();

        ViewGroup rootView = findViewById(R.id.root_view);
        // CHANGING animates size changes of the layout, such as hiding the intro text when the
        // keyboard opens.
        rootView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // get intent type
        intentType = getIntent().getExtras().getString(CLASS_TYPE_FIELD);

        final TextView page1Text = findViewById(R.id.page_1_text);
        // The number_of_users property must be numeric text for Long.valueOf. It is formatted with
        // locale grouping; for example, 1234567 shows as 1,234,567 in an English locale.
        page1Text.setText(getResources().getString(R.string.page_1_text, NumberFormat.getInstance().format(Long.valueOf(config.getGlobalProperty("number_of_users")))));
        setupPage();

        emailButton.setOnClickListener(this);
        findViewById(R.id.terms_of_use).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        googleButton.setOnClickListener(this);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Example: a 1920 px window root with this view at 1100 px gives 820, above 300,
                // so the text fades out. When the keyboard closes the difference shrinks and the
                // text fades back in.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > 300.0F) { // if more than 300 px, it's probably a keyboard...
                    page1Text.animate()
                            .alpha(0f)
                            .setDuration(100)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    page1Text.setVisibility(View.GONE);
                                }
                            });
                } else {
                    page1Text.setVisibility(View.VISIBLE);
                    page1Text.animate()
                            .alpha(1f)
                            .setDuration(100);
                }
            }
        });
    }

    @Override public void onConnectionFailed(ConnectionResult result) {
        Log.d(getClass().getSimpleName(), "onConnectionFailed:" + result);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.authentication_email_btn:
                // Disabled to stop double submission; onError, invalid input and onResume enable
                // it again.
                v.setEnabled(false);
                checkEmailValidity();
                break;
            case R.id.authentication_google_btn:
                intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(intent, SIGN_IN_CODE);
                break;
            case R.id.privacy_policy:
                 intent = new Intent(this, SimpleWebViewActivity.class);
                Bundle privacyBundle = new Bundle();
                privacyBundle.putSerializable("item", MoreTabAction.PRIVACY_POLICY);
                intent.putExtras(privacyBundle);
                startActivity(intent);
                break;
            case R.id.terms_of_use:
                intent = new Intent(this, SimpleWebViewActivity.class);
                Bundle termsBundle = new Bundle();
                termsBundle.putSerializable("item", MoreTabAction.TERMS_OF_USE);
                intent.putExtras(termsBundle);
                startActivity(intent);
                break;
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SIGN_IN_CODE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed or cancelled Google sign-in is ignored without a message.
            if (result.isSuccess()) {
                GoogleSignInAccount acc = result.getSignInAccount();
                eMail = acc.getEmail();
                social_signup = USER_SOCIALSIGNUP_GOOGLE;
                // Only the email is kept, so the Google session is ended right away once
                // connected.
                if (mGoogleApiClient.isConnected()) {
                    // Now we have the data we needed, so sign out of the Google account
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }
                setupAuthentication();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void startNextActivity() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getBaseContext());
        Intent proceed;
        Bundle params = new Bundle();
        // Any value other than NONE is logged as Google.
        params.putString("social", social_signup == USER_SOCIALSIGNUP_NONE? "mail" : "Google");
        // Sign-up logs the event, opens the action page when the stored login requires an action
        // and otherwise BuildingLessonActivity, then finishes. Sign-in opens VerifyActivity and
        // keeps this screen on the back stack.
        if (intentType.equals(SIGN_UP)) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
            if (settings.getLogin().isActionRequired()) {
                proceed = new Intent(this,ActionBeforeLessonWebViewActivity.class);
            } else {
                proceed = new Intent(this,BuildingLessonActivity.class);
            }
            startActivity(proceed);
            finish();
        } else {
            Intent verification = new Intent(this, VerifyActivity.class);
            startActivity(verification);
        }
    }

    @Override
    protected void onError() {
        emailButton.setEnabled(true);
    }

    @Override
    protected void userAlreadyExists() {
        // An existing account on sign-up is routed to verification, as for sign-in.
        Intent verification = new Intent(this, VerifyActivity.class);
        startActivity(verification);
    }

    @Override
    protected String getEmail() {
        return eMail;
    }

    @Override
    protected VolleyGsonRequest<Login> attachParams(VolleyGsonRequest<Login> request) {
        // Sign-up sends blank names plus email, country, language and social flag; sign-in sends
        // only the email. super then adds product_family.
        if(intentType.equals(SIGN_UP)) {
            request.addParam("firstname", "");
            request.addParam("lastname", "");
            request.addParam("emailaddress", eMail);
            // Country of the current locale, for example FR for a French locale.
            request.addParam("countrycode", getResources().getConfiguration().locale.getCountry());
            request.addParam("userlang", getLangCode());
            request.addParam("social_signup", String.valueOf(social_signup));
        } else {
            request.addParam("email", eMail);
        }

        return super.attachParams(request);
    }

    private void checkEmailValidity() {
        // The address must be non-empty and pass When.isEmail; otherwise the field shows an error
        // and the button is enabled again.
        if (!When.isEmpty(mailInput.getText().toString()) && When.isEmail(mailInput.getText().toString()))
            validateEmailAndAuthenticate();
        else {
            showEditError(mailInput, R.string.please_enter_a_valid_email_address);
            emailButton.setEnabled(true);
        }
    }

    private void validateEmailAndAuthenticate() {
        eMail = mailInput.getText().toString();
        // check for internet connection
        if (!NetworkUtils.hasNetworkConnection(getApplicationContext())) {
            DialogUtils.networkError(AuthenticationActivity.this,
                    new Runnable() {
                        @Override
                        public void run() {
                            validateEmailAndAuthenticate();
                        }
                    }, null);
        }
        setupAuthentication();
    }

    /**
     * prepare the authentication request
     */
    protected void setupAuthentication() {
        // The language picker opens only for a sign-up with a known address when
        // Utils.needToShowSpinner says so. It receives the email and social flag, and no request
        // is sent from here.
        if (eMail != null && intentType.equals(SIGN_UP) && Utils.needToShowSpinner(this, supportedLanguages)) {
            Intent intent = new Intent(this, ChooseLanguageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("EMAIL", eMail);
            bundle.putInt("SOCIAL_SIGNUP", social_signup);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            // The URL follows the mode, the listener comes from the base class, and
            // startAuthProcess adds the parameters and queues the POST.
            builder.setUrl(intentType.equals(SIGN_UP) ? config.getRegistrationURL() : config.getLoginURL());
            builder.setVolleyListener(authListener);
            startAuthProcess(builder.buildPOST());
        }
    }

    private String getLangCode() {
        // Returns the first choice code contained in the device language; for example, device
        // language de matches a choice whose first entry is de.
        for (List<String> lang : supportedLanguages.getChoices()) {
            if (Locale.getDefault().getLanguage().toLowerCase().contains(lang.get(0)))
                return lang.get(0);
        }

        // With no match, a non-fatal report is recorded and the first choice is used, so at least
        // one choice must exist.
        FirebaseCrashlytics.getInstance().recordException(new Exception("User has an unsupported language and the spinner didn't show"));
        return supportedLanguages.getChoices().get(0).get(0);
    }

    private void setupPage() {
        // Sign-up shows the server's free-test intro when it is non-empty, and otherwise a
        // template filled with the test days and the app name.
        if (intentType != null && intentType.equals(SIGN_UP)) {
            emailButton.setText(getString(R.string.free_test));
            String freeTestTextFromServer = config.getConf().getFreeTestIntroText();
            if (When.notNull(freeTestTextFromServer) && When.notEmpty(freeTestTextFromServer)) {
                stepDesc.setText(freeTestTextFromServer);
            } else {
                stepDesc.setText(getString(R.string.authentication_text_sign_up, config.getGlobalProperty("number_of_days_for_testing"), getString(R.string.app_name)));
            }
            policyView.setVisibility(View.VISIBLE);
        } else {
            emailButton.setText(getString(R.string.sign_in));
            stepDesc.setText(getString(R.string.authentication_text_sign_in));
            policyView.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Enables the button again on return, for example from the language picker or the Google
        // sign-in screen.
        emailButton.setEnabled(true);
    }
}
