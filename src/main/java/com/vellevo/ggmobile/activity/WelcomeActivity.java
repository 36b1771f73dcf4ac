/*
 * Runs the start screen for whatever product settings hold as current. onCreate reads that product
 * once, sets up a close toolbar on isA9mobile builds for a chosen product, builds the pager, wires
 * both buttons and the login receiver, and offers the disclaimer on the first launch. Product 0 is
 * a separate mode: the adapter is built for it, and the indicator and page listener are skipped.
 * In that mode, on an isA9mobile build, free test opens the course list. Otherwise free test asks
 * for a language, registers the stored email through a Volley POST in addNewProduct, or opens
 * sign-up. With a product chosen, dragging past the last page also opens sign-up.
 */
package com.vellevo.ggmobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.adapter.WelcomeFragmentAdapter;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.OrderLangFormJson;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;
import com.vellevo.ggmobile.view.pager.IconPageIndicator;

import java.util.List;
import java.util.Locale;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Start screen for a product. It shows the intro pager and buttons for a free test and sign in. It
 * closes itself when a "com.vellevo.action.LOGIN" broadcast arrives.
 */
@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key in the "vellevo_pref" preferences. It defaults to true, so the first launch shows the
     * disclaimer once.
     */
    public static final String IS_FIRST_START = "is_first_start";

    /**
     * Supplies the supported languages, the registration URL and the product family used when
     * adding a product.
     */
    @Inject
    private VellevoConfig config;

    /**
     * Shared with CoursesAdapter; it holds the current and previous product and the stored login
     * read here.
     */
    @Inject
    private VellevoSettings settings;

    /**
     * Created on first use by getAdapter and reused afterwards.
     */
    private WelcomeFragmentAdapter adapter;

    @InjectView(R.id.btn_sign_in)
    private Button mSignInButton;

    @InjectView(R.id.toolbar)
    private Toolbar toolbar;

    @InjectView(R.id.toolbar_container)
    private View toolbarContainer;

    @InjectView(R.id.toolbar_shadow)
    private View toolbarShadow;

    /**
     * Set only in onCreate, and only inside the isA9mobile branch with a nonzero product, so it
     * stays false in every other case; onBackPressed relies on it.
     */
    private boolean isLoggedIn;

    /**
     * Read once in onCreate. 0 means no product is selected, and it switches the adapter, the
     * pager indicator and the free test button to their course-list behaviour.
     */
    private int currentProduct;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as this
     * activity.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Turns off the transition animation for this screen's entry.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        currentProduct = settings.getCurrentProduct();

        // Only a chosen product on an isA9mobile build gets the transparent toolbar with a close
        // button. Otherwise the toolbar views keep their layout visibility and isLoggedIn stays
        // false.
        if (Utils.isA9mobile() && currentProduct != 0) {
            toolbarShadow.setVisibility(View.GONE);
            toolbarContainer.setVisibility(View.VISIBLE);
            toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // The toolbar has to be installed as the support action bar before getSupportActionBar
            // can return it for the settings below.
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The close icon replaces the up arrow. Its taps arrive in onOptionsItemSelected
                // as android.R.id.home and go to onBackPressed.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_intro);
                actionBar.setElevation(0);
            }
            Utils.refreshToolbar(toolbar);

            // A stored login hides sign in and is remembered for onBackPressed, which then leaves
            // the current product alone.
            isLoggedIn = When.notNull(settings.getLogin());
            if (isLoggedIn) {
                mSignInButton.setVisibility(View.GONE);
            }
        }

        // Runs after currentProduct is read, because both the adapter and the indicator setup
        // depend on it.
        initPager();
        mSignInButton.setOnClickListener(this);
        final Button freeTestButton = findViewById(R.id.btn_free_test);
        freeTestButton.setOnClickListener(this);

        final IntentFilter filter = new IntentFilter("com.vellevo.action.LOGIN");
        Utils.registerAppReceiver(this, finishReceiver, filter);

        // The flag is cleared before the dialog is offered, so the check happens on the first
        // creation only, even when the build or language means no dialog appears.
        final SharedPreferences sharedPreferences = getSharedPreferences("vellevo_pref", MODE_PRIVATE);
        if (sharedPreferences.getBoolean(IS_FIRST_START, true)) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean(IS_FIRST_START, false);
            editor.apply();

            showGymscribeDisclaimer(this);
        }
    }

    /**
     * Shown only when Utils.isFTQ holds and the device language is French. The positive button
     * sends the user to the store page of "com.vellevo.ftqmobile". The negative button only
     * closes the dialog.
     */
    private void showGymscribeDisclaimer(final Context context) {
        if (Utils.isFTQ(this)) {
            final Locale language = Locale.getDefault();
            // Only the language parts are compared, so a French region such as fr_CA matches as
            // well as plain fr.
            if (language.getLanguage().equals(new Locale("fr").getLanguage())) {
                new MaterialDialog.Builder(this)
                        .title(R.string.gs_disclaimer_title)
                        .content(R.string.gs_disclaimer_text)
                        .positiveText(R.string.gs_disclaimer_gs)
                        .negativeText(R.string.gs_disclaimer_fle)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Utils.sendToMarketOurApps(context, "com.vellevo.ftqmobile");
                            }
                        }).stackingBehavior(StackingBehavior.ADAPTIVE)
                        .show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_free_test:
                // With no product chosen on an isA9mobile build, free test leads to the course
                // list instead of signing up.
                if (Utils.isA9mobile() && currentProduct == 0) {
                    final Intent intent = new Intent(this, CoursesActivity.class);
                    startActivity(intent);
                } else if (Utils.isA9mobile() && settings.getLogin() != null && settings.getLogin().getEmail() != null) {
                    // When Utils.needToShowSpinner asks for it, the language is chosen first on
                    // ChooseLanguageActivity. Otherwise the device language is used at once
                    // through addNewProduct and getLangCode.
                    if (Utils.needToShowSpinner(v.getContext(), config.getSupportedLangs())) {
                        final Intent intent = new Intent(this, ChooseLanguageActivity.class);
                        final Bundle b = new Bundle();

                        b.putString("EMAIL", settings.getLogin().getEmail());
                        b.putInt("SOCIAL_SIGNUP", AuthenticationActivity.USER_SOCIALSIGNUP_NONE);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else {
                        addNewProduct();
                    }
                } else {
                    // Every remaining case opens sign-up, including an isA9mobile user without a
                    // stored email.
                    final Intent intent = new Intent(this, AuthenticationActivity.class);
                    intent.putExtra("Authentication_Type", "SignUp");
                    startActivity(intent);
                }
                break;
            case R.id.btn_sign_in:
                // Sign in passes an empty type where every sign-up path passes "SignUp".
                final Intent intent = new Intent(this, AuthenticationActivity.class);
                intent.putExtra("Authentication_Type", "");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the registration POST for the stored email. A response with a true status resets the
     * previous product to 0, opens BuildingLessonActivity and closes this screen. A null response,
     * a false status or a Volley error only prints a message and leaves the user here.
     * dismissDialog runs first in both callbacks.
     */
    private void addNewProduct() {
        final RequestBuilder<Login> builder = new RequestBuilder<>(Login.class);
        builder.setUrl(config.getRegistrationURL());
        builder.setVolleyListener(new VolleyListener<Login>() {
            @Override
            public void onResponse(final Login response) {
                dismissDialog();
                if (When.notNull(response) && response.getStatus()) {
                    settings.setPreviousProduct(0);
                    startActivity(BuildingLessonActivity.class);
                    finish();
                } else {
                    System.out.println("Failure to login");
                }
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                dismissDialog();
                System.out.println(error.getLocalizedMessage());
            }
        });
        // Parameters are attached to the built request before it is queued, so the form is
        // complete when it is sent.
        API.getRequestQueue().add(attachParams(builder.buildPOST()));
    }

    /**
     * Fills the registration form. The email comes from settings.getLogin(), so this must only run
     * once a login with an email is known, as onClick checks. The country comes from the resource
     * locale, for example "CA" for fr_CA, and is empty when the locale has none.
     */
    private VolleyGsonRequest<Login> attachParams(final VolleyGsonRequest<Login> request) {
        // The family is turned into text, so 3 becomes "3". A family of 0 gives "0", and the
        // parameter is left out.
        final String productFamily = String.valueOf(config.getConf().getProductFamily());
        if (When.isUsable(productFamily) && !productFamily.equals("0")) {
            request.addParam("product_family", productFamily);
        }
        request.addParam("firstname", "");
        request.addParam("lastname", "");
        request.addParam("emailaddress", settings.getLogin().getEmail());
        request.addParam("countrycode", getResources().getConfiguration().locale.getCountry());
        request.addParam("userlang", getLangCode());
        request.addParam("social_signup", "0");
        return request;
    }

    /**
     * Picks the first supported code, taken from the first entry of each choice, that appears
     * inside the lower-cased device language. For example, device "fr" with choices
     * [["en",...],["fr",...]] returns "fr", and choice order decides ties. With no match it
     * records a non-fatal exception in Crashlytics and returns the first choice's code, so the
     * list must hold at least one choice.
     */
    private String getLangCode() {
        final OrderLangFormJson supportedLangs = config.getSupportedLangs();
        for (final List<String> lang : supportedLangs.getChoices()) {
            if (Locale.getDefault().getLanguage().toLowerCase().contains(lang.get(0))) {
                return lang.get(0);
            }
        }

        FirebaseCrashlytics.getInstance().recordException(
                new Exception("User has an unsupported language and the spinner didn't show")
        );
        return supportedLangs.getChoices().get(0).get(0);
    }

    /**
     * The adapter is attached in every mode. Only a chosen product gets the indicator, no
     * overscroll glow, and the page listener.
     */
    private void initPager() {
        final ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(getAdapter());

        final IconPageIndicator indicator = findViewById(R.id.indicator);
        if (currentProduct != 0) {
            pager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);

            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(pager);
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Last scroll state seen. It starts at -1 so the very first event cannot look like
                // the end of a drag.
                int oldState = -1;
                @Override
                public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                    if (position == 0 && !Utils.isFTQ(getApplicationContext())) {
                        final Point size = new Point();
                        getWindowManager().getDefaultDisplay().getSize(size);

                        final int width = size.x;
                    }

                    if (position == pager.getAdapter().getCount() - 2) {
                        Utils.isRMS(getApplicationContext());
                    }
                }

                @SuppressWarnings("ConstantConditions")
                @Override
                public void onPageScrollStateChanged(final int state) {
                    // Sign-up opens when a drag on the last page goes straight to idle, which
                    // happens when the user pulls past the end. A drag that lands on another page
                    // passes through SCROLL_STATE_SETTLING first and does not match.
                    if (pager.getCurrentItem() == (pager.getAdapter().getCount() - 1)) {
                        if (oldState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_IDLE) {
                            final Intent intent = new Intent(WelcomeActivity.this, AuthenticationActivity.class);
                            intent.putExtra("Authentication_Type", "SignUp");
                            startActivity(intent);
                        }
                    }
                    // Stores the state for the comparison on the next call.
                    if (state != oldState) {
                        oldState = state;
                    }
                }

                @Override
                public void onPageSelected(final int position) {

                }
            });
        }
    }

    /**
     * The flag tells the adapter whether this is the no-product mode.
     */
    private WelcomeFragmentAdapter getAdapter() {
        if (When.isNull(adapter)) {
            adapter = new WelcomeFragmentAdapter(getSupportFragmentManager(), currentProduct == 0, settings);
        }
        return adapter;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Without a login seen at creation, leaving resets the current product to 0. A visitor who
        // came here from CoursesAdapter.viewProduct therefore returns with no product selected.
        if (Utils.isA9mobile() && !isLoggedIn) {
            settings.setCurrentProduct(0);
        }
        super.onBackPressed();
        finish();
    }
}
