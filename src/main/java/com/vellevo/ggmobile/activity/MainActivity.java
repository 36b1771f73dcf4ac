/*
 * Routes each launch of the app's main screen and then hosts the logged-in home UI. onCreate fixes
 * the current product, migrates an old stored login, and then does one of four things: it sends
 * the user to the store, opens a lesson from a VIEW link, sends a user without a valid login to
 * the welcome screen, or calls onPostLogin to build the fragment host and bottom navigation. Tab
 * taps, "more" menu actions and message shortcuts all end in replaceSlideFragments, which swaps
 * fragments in main_fragment_host and sets shouldUseBackStack; back and up navigation read and
 * reset that flag. A Handler runnable is created in onPostLogin, posted from onResume and removed
 * in onPause. It polls the account-offer check every 500 ms until it can show a rate-us or shop
 * dialog over the lesson fragment. The private preferences file named by PREF_NAME holds an
 * opening counter and per-email read flags that drive the messages badge.
 */
package com.vellevo.ggmobile.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.apsalar.sdk.Apsalar;
import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Tracker;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.UrlBuilder;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.fragment.AccountFragment;
import com.vellevo.ggmobile.fragment.CoursesFragment;
import com.vellevo.ggmobile.fragment.DessertsFragment;
import com.vellevo.ggmobile.fragment.GenericVellevoFragment;
import com.vellevo.ggmobile.fragment.HelpFragment;
import com.vellevo.ggmobile.fragment.LessonListFragment;
import com.vellevo.ggmobile.fragment.LibsFragment;
import com.vellevo.ggmobile.fragment.MessagesFragment;
import com.vellevo.ggmobile.fragment.ModuleCategoriesListFragment;
import com.vellevo.ggmobile.fragment.MoreTabFragment;
import com.vellevo.ggmobile.fragment.NotificationsFragment;
import com.vellevo.ggmobile.fragment.OnFragmentProgressListener;
import com.vellevo.ggmobile.fragment.PortfolioAndDiplomaFragment;
import com.vellevo.ggmobile.fragment.ReceptionFragment;
import com.vellevo.ggmobile.fragment.RecommendFragment;
import com.vellevo.ggmobile.fragment.SelectedLessonFragment;
import com.vellevo.ggmobile.fragment.WebViewFragment;
import com.vellevo.ggmobile.lesson.DetailOptions;
import com.vellevo.ggmobile.lesson.LessonSaver;
import com.vellevo.ggmobile.menu.MenuItemSelectedListener;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.old.OldPrefs;
import com.vellevo.ggmobile.push.FcmHandler;
import com.vellevo.ggmobile.push.FcmJobService;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.GGIcons;
import com.vellevo.ggmobile.utils.UserCheckerUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;
import com.joanzapata.iconify.IconDrawable;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The layout is inflated from activity_main through the ContentView annotation, and the InjectView
 * fields are bound from it. The activity is its own listener for the more-tab menu, fragment
 * progress and bottom-tab selection.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity implements MenuItemSelectedListener, OnFragmentProgressListener, AHBottomNavigation.OnTabSelectedListener {
    /**
     * Private SharedPreferences file that holds both the opening counter and the per-email message
     * read flags.
     */
    public static final String PREF_NAME = "vellevo_pref";
    /**
     * Counts post-login launches that start without saved state, so recreating the activity does
     * not add to it.
     */
    public static final String OPENING_COUNT = "opening_count";
    /**
     * A RecommendFragment is shown when the counter is a multiple of this value, for example on
     * the 50th, 100th and 150th opening.
     */
    public static final int RECOMMEND_INTERVAL = 50;
    /**
     * Made visible by onStartProgress and hidden by onFinishProgress, which fragments call through
     * the progress listener set on them.
     */
    @InjectView(R.id.main_host_progress)
    private ProgressBar progressView;
    @Inject
    private VellevoConfig config;
    @Inject
    private VellevoSettings settings;
    /**
     * Stays null until setUpBottomNavigationMenu runs, so setMessagesNotification and
     * onRestoreInstanceState check it first.
     */
    private AHBottomNavigation bottomNavigation;
    /**
     * Assigned only when Utils.isMemorable() is true; the screen hits in onMenuItemSelected and
     * onTabSelected use the same check before touching it.
     */
    private Tracker tracker;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Used both as the icon size in dp and as the tab title text size in sp.
     */
    private int ICON_SIZE = 12;

    private String route;
    /**
     * Set to true by replaceSlideFragments. While it is false, onBackPressed returns to a fresh
     * lesson fragment instead of popping the stack; the up button resets it to false.
     */
    public Boolean shouldUseBackStack = false;

    @InjectView(R.id.toolbar)
    public Toolbar toolbar;

    /**
     * Shared tag of both reminder jobs built in scheduleNotification, and the tag
     * cancelSignUpNotification cancels.
     */
    public static final String JOB_ID = "JOB_LOCAL_NOTIFICATION";

    /**
     * Created in onPostLogin; it runs the account-check runnable on the main thread.
     */
    private Handler mAccountRequestHandler;

    /**
     * Reposts itself every 500 ms until the account check completes while the lesson fragment is
     * visible.
     */
    private Runnable mAccountRequestRunnable;

    /**
     * Closes this activity when the LOGOUT broadcast arrives. It is registered in onCreate and
     * unregistered in onDestroy, and it also catches the LOGOUT that onCreate sends itself for a
     * mismatched link.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Turns off the entry animation; it is called before super.onCreate.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        FcmHandler.fireFcmRegister(getApplicationContext());
        Utils.setPortrait(this, false);
        // The three branches are checked in order. If this is not the isA9mobile build and no
        // product is set, the product comes from the product_family config value, parsed as an int
        // (a non-numeric value throws NumberFormatException). Otherwise, if a previous product is
        // stored, it is restored and cleared. Otherwise, in the isA9mobile build, a set product is
        // reset to 0 when there is no valid login.
        if (!Utils.isA9mobile() && (settings.getCurrentProduct() == 0)) {
            settings.setCurrentProduct(Integer.parseInt(config.getProperty("product_family")));
        } else
        if (settings.getPreviousProduct() != 0) {
            settings.setCurrentProduct(settings.getPreviousProduct());
            settings.setPreviousProduct(0);
        } else
        if (Utils.isA9mobile() && (settings.getCurrentProduct() != 0) && (When.isNull(settings.getLogin()) || !settings.getIsValid())) {
            settings.setCurrentProduct(0);
        }

        // Runs before every login check below, so a login kept only in the old preferences still
        // counts as logged in.
        tryToReadLoginFromOldPrefs();

        IntentFilter filter = new IntentFilter("com.vellevo.action.LOGOUT");
        Utils.registerAppReceiver(this, this.finishReceiver, filter);
        // Apsalar is unregistered in onDestroy under the same co-branded condition.
        if (Utils.appIsCoBranded()) {
            Apsalar.startSession(this, config.getApsalarApiKey(), config.getApsalarApiSecret());
        }

        // The tracker is configured only for the isMemorable build; the map values are passed to
        // it as given.
        if(Utils.isMemorable()){
            tracker = ATInternet.getInstance().getDefaultTracker();
            tracker.setConfig(new HashMap<String, Object>() {
                {
                    put("log", "YOURLOG");
                    put("logSSL", "logc2");
                    put("domain", "logs13");
                    put("pixelPath", "/hit.xiti");
                    put("site", "YOUR_SITE_ID");
                    put("secure", true);
                }
            }, null, new boolean[]{false});
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        // Clears the login once while the flush flag is set and no full lesson response is stored.
        // The flag is cleared at once, so the login checks below send the user to the welcome
        // screen only on this launch.
        if (settings.getFlushData() && !settings.getFullLessonResponse()) {
            settings.clearLogin();
            settings.setFlushData(false);
        }
        // A launch whose action equals the try_our_apps string skips all login handling and goes
        // straight to the store.
        if ((action != null) && action.equals(this.getResources().getString(R.string.try_our_apps))) {
            sendToStore();
        } else {
            // Deep link: e is the email, s is the lesson id and t is the view type. A missing t
            // becomes an empty string because a switch on a null String throws
            // NullPointerException.
            if (Intent.ACTION_VIEW.equals(action)) {
                String lessonId = null;
                String type = null;
                Uri uri = intent.getData();
                String email = uri.getQueryParameter("e");
                lessonId = uri.getQueryParameter("s");
                type = uri.getQueryParameter("t");
                if (When.isNull(type))
                    type = "";
                // The check lowercases only the stored email, so the e parameter must already be
                // lowercase to match. A missing email, a missing or invalid login, or a different
                // address logs the user out, broadcasts LOGOUT to close open activities, and opens
                // the welcome screen.
                if (When.isNull(email) || When.isNull(settings.getLogin()) || !settings.getIsValid() || !email.equals(settings.getLogin().getEmail().toLowerCase())) {
                    logFirebaseStartSignEvent();
                    settings.clearLogin();

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.vellevo.action.LOGOUT");
                    this.sendBroadcast(broadcastIntent);

                    startWelcomeActivity();
                    finish();
                } else {
                    // The saved home lesson is reused only when no previous lessons are stored and
                    // its id equals s. In every other case LessonActivity gets a null lesson and
                    // must work from lessonId alone.
                    Lesson lesson = null;
                    if (!When.isNull(settings.getLogin()) && !When.isNull(settings.getLogin().getAppKey()))
                        FirebaseCrashlytics.getInstance().setUserId(settings.getLogin().getAppKey());

                    if (When.isNull(LessonSaver.readPreviousLessons(this))) {
                        lesson = LessonSaver.readHomeLesson(this);
                        if (lesson == null || When.isNull(lesson.getId()) || !lesson.getId().equals(lessonId)) {
                            // we dont have the lesson
                            lesson = null;
                        }
                    }

                    // Options are built from the configured domain. The detail URL comes from the
                    // link's lesson id and type, and posting goes to the configured post URL.
                    final DetailOptions.Builder opt = new DetailOptions.Builder(config.getDomain());
                    opt.setDetailUrl(UrlBuilder.showLessonUrlBuilder(lessonId, type));
                    opt.setPostUrl(config.getPostUrl());
                    // Types L, F and FOFF map to lesson, correction and vocabulary views. Any
                    // other value, or none, runs the normal logged-in setup and calls finish(); no
                    // lesson is started.
                    switch (type) {
                        case "L":
                            opt.setType(DetailOptions.Type.LESSON);
                            break;
                        case "F":
                            opt.setType(DetailOptions.Type.CORRECTION);
                            break;
                        case "FOFF":
                            opt.setType(DetailOptions.Type.VOCABULARY);
                            break;
                        default:
                            this.onPostLogin(savedInstanceState);
                            finish();
                            return;
                    }

                    // Records the opened lesson id, so crash reports show which lesson link was in
                    // use.
                    FirebaseCrashlytics.getInstance().setCustomKey("lessonId", lessonId);

                    // The built options, the lesson (which may be null) and the raw lesson id
                    // travel together in one extras bundle.
                    Intent lessonActivityIntent = new Intent(this, LessonActivity.class);
                    Bundle b = new Bundle();
                    b.putParcelable("com.vellevo.ggmobile.lesson.OptWrapper", opt.build());
                    b.putParcelable("com.vellevo.ggmobile.module.LESSON", lesson);
                    b.putString("lessonId", lessonId);
                    lessonActivityIntent.putExtras(b);

                    // addParentStack places the parent activities declared for LessonActivity
                    // beneath the lesson, so Back from the lesson returns to them rather than
                    // leaving the app.
                    TaskStackBuilder.create(getApplicationContext())
                            .addParentStack(LessonActivity.class)
                            .addNextIntent(lessonActivityIntent)
                            .startActivities();

                    finish();
                }
            } else {
                // An ordinary launch without a valid login queues the sign-up reminder jobs before
                // showing the welcome screen. A logged-in user gets the full home setup.
                if (When.isNull(settings.getLogin()) || !settings.getIsValid()) {
                    logFirebaseStartSignEvent();
                    scheduleNotification(this);
                    startWelcomeActivity();
                    finish();
                } else {
                    onPostLogin(savedInstanceState);
                }
            }
        }
    }

    /**
     * Every caller calls finish() right after this, so the welcome screen replaces this activity.
     */
    private void startWelcomeActivity(){
        if (Utils.isA9mobile() && (settings.getCurrentProduct() == 0)) {
            settings.setCurrentProduct(0);
        }
        startActivity(WelcomeActivity.class);
    }

    /**
     * Logs start_sign_process with an empty bundle; it is called on each path that leads to the
     * welcome screen.
     */
    public void logFirebaseStartSignEvent(){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("start_sign_process",bundle);
    }

    /**
     * Creates a WebView that is never added to the layout and fetches the URL through the shared
     * Volley queue. On success the HTML body is loaded into that view; on failure only the error
     * message is logged to Crashlytics.
     */
    public void preloadWebView(String url){
        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAppCacheEnabled(true);

        API.getRequestQueue().add(RequestBuilder.buildStringRequest(new VolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                webView.loadData(response, "text/html; charset=UTF-8", null);
            }

            @Override
            public void onErrorResponse(VolleyError e){
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
        }, url));
    }

    /**
     * Callers reach this only with a non-null, valid login, because it reads settings.getLogin()
     * without a null check. The order matters: fragments and navigation are built first, then the
     * sign-up reminders are cancelled, and the account-check state is reset so the runnable starts
     * a fresh request.
     */
    private void onPostLogin(Bundle savedInstanceState) {
        Apsalar.event("app_open_logged_in");
        setUp(savedInstanceState);
        cancelSignUpNotification();
        if (!When.isNull(settings.getLogin().getAppKey()))
            FirebaseCrashlytics.getInstance().setUserId(settings.getLogin().getAppKey());
        UserCheckerUtils.resetRequest();
        // Counting only when there is no saved state keeps rotations out of the total. For
        // example, a stored 49 becomes 50, 50 % 50 is 0, and a RecommendFragment with code AP
        // slides in.
        if (When.isNull(savedInstanceState)) {
            SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            int count = prefs.getInt(OPENING_COUNT, 0);
            ++count;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(OPENING_COUNT, count);
            editor.apply();
            if ((count % RECOMMEND_INTERVAL) == 0) {
                RecommendFragment fr = new RecommendFragment();
                fr.setCode("AP");
                replaceSlideFragments(fr);
            }
        }

        mAccountRequestHandler = new Handler();
        // checkUserAccount returns false while the request is unsent or pending. It also waits
        // while the hosted fragment is missing, hidden or not a SelectedLessonFragment. In those
        // cases the runnable reposts after 500 ms; once shown, the dialog choice follows the
        // stored active-offer flag and polling stops.
        mAccountRequestRunnable = new Runnable() {
            @Override
            public void run() {
                if (checkUserAccount() && getHostedFragment().isVisible() && isLessonFragment(getHostedFragment())) {
                    if (settings.getUserHasAnActiveOffer()) {
                        tryToShowRateUsDialog();
                    } else {
                        tryToShowGoToShopDialog();
                    }
                    mAccountRequestHandler.removeCallbacks(this);
                }
                else
                    mAccountRequestHandler.postDelayed(this, 500);
            }
        };

        // Fetches the performance page that tab position 1 shows inside a WebViewFragment.
        preloadWebView(config.getPerformanceURL());
    }

    /**
     * setUpHostedFragment may already have built the navigation for an account redirection, so it
     * is built here only if still null.
     */
    private void setUp(Bundle savedInstanceState){
        setUpHostedFragment(savedInstanceState);
        if (bottomNavigation == null) {
            setUpBottomNavigationMenu();
        }
    }

    /**
     * Posts the runnable for immediate execution; later runs schedule themselves.
     */
    public void launchRunnable(){
        mAccountRequestHandler.post(mAccountRequestRunnable);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Restarts the account polling each time the activity returns to the foreground.
        launchRunnable();
    }

    @Override
    public void onPause(){
        // Removes the pending runnable, so no dialog check runs while the activity is paused.
        mAccountRequestHandler.removeCallbacks(mAccountRequestRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Utils.appIsCoBranded())
            Apsalar.unregisterApsalarReceiver();
        // Matches the receiver registration made in onCreate.
        this.unregisterReceiver(this.finishReceiver);
    }

    @Override
    public void onBackPressed() {
        // When no slide fragment was pushed, Back calls finish() if the lesson fragment is
        // showing. finish() does not return, so the host is still replaced by a new
        // SelectedLessonFragment and the home tab is selected: index 2 in the isA9mobile layout, 0
        // otherwise. Once a slide fragment has been pushed, the default back-stack handling
        // applies.
        if (!shouldUseBackStack) {
            if (getHostedFragment().getClass() == SelectedLessonFragment.class)
                finish();
            SelectedLessonFragment lessonFragment = new SelectedLessonFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.main_fragment_host, lessonFragment);
            ft.addToBackStack(null);
            ft.commit();
            bottomNavigation.setCurrentItem(Utils.isA9mobile() ? 2 : 0);
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow pops through the default back handling, not the override above. The arrow
        // is then shown according to the flag's value before it is reset to false; the reset
        // happens only when an action bar exists.
        if (id == android.R.id.home) {
            super.onBackPressed();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(shouldUseBackStack);
                shouldUseBackStack = false;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each more-tab action either to a direct action (shop, market, our apps) or to a
     * fragment. Actions without a case leave the fragment null and do nothing. Most fragments get
     * this activity as their progress listener.
     */
    @Override
    public void onMenuItemSelected(MoreTabAction item) {
        Fragment fragment = null;

        switch (item) {
            case SHOP:
                Utils.goToShop(config, this, settings.getShopLink());
                break;
            case ACCOUNT:
                fragment = new AccountFragment();
                ((GenericVellevoFragment)fragment).setFragmentProgressListener(this);
                break;
            case HELP:
                // The help screen hit is sent only in the isMemorable build, the only build where
                // tracker is set.
                if(Utils.isMemorable())
                    tracker.Screens().add("help").setLevel2(92).setChapter1("help").sendView();
                fragment = new HelpFragment();
                break;
            case RECEPTION:
                fragment = new ReceptionFragment();
                ((GenericVellevoFragment)fragment).setFragmentProgressListener(this);
                break;
            case NOTIFICATION:
                fragment = new NotificationsFragment();
                ((GenericVellevoFragment)fragment).setFragmentProgressListener(this);
                break;
            case PORTFOLIO_AND_DIPLOMA:
                fragment = new PortfolioAndDiplomaFragment();
                ((GenericVellevoFragment)fragment).setFragmentProgressListener(this);
                break;
            case FAQ:
            case THE_SCIENCE:
            case USER_STORIES:
            case PRIVACY_POLICY:
            case TERMS_OF_USE:
            case INTERESTS:
            case ABOUT_US:
            case THEME: {
                // Every web-page action shares WebViewFragment; the chosen action goes in the
                // arguments under "item" so the fragment knows which page to load.
                fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                ((GenericVellevoFragment)fragment).setFragmentProgressListener(this);
                break;
            }
            case MODULES:
                fragment = new ModuleCategoriesListFragment();
                break;
            case RECOMMEND:
                fragment = new RecommendFragment();
                ((RecommendFragment)fragment).setCode("AM");
                break;
            case LIBS_WE_USE:
                fragment = new LibsFragment();
                break;
            case RATING:
                Utils.sendToMarket(this);
                break;
            case OUR_APPS:
                Utils.sendToMarketOurApps(this, null);
                break;
            case DESSERTS:
                fragment = new DessertsFragment();
                break;
            case PREVIOUS_LESSONS:
                fragment = new LessonListFragment();
                break;
        }
        // Only the class is compared with the hosted fragment. Picking the same screen, or another
        // web page while a WebViewFragment is hosted, is ignored. The exception is a lesson
        // fragment over a previous lesson: that entry is popped and the home lesson is pushed.
        boolean enable = When.notNull(fragment);
        if (enable && When.not(isSameClass(fragment))) {
            replaceSlideFragments(fragment);
        } else if (enable && isLessonFragment(fragment)){
            if(When.not(isHomeFragment())) {
                getSupportFragmentManager().popBackStack();
                replaceSlideFragments(fragment);
            }
        }
    }

    @Override
    public void onStartProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Titles go to the injected toolbar, which setUpBottomNavigationMenu installs as the action
     * bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    /**
     * After recreation the fragment already in the host is reused; on a fresh start a
     * SelectedLessonFragment is created. The cast requires the hosted fragment to extend
     * GenericVellevoFragment.
     */
    private void setUpHostedFragment(Bundle savedInstanceState) {
        Fragment hostedFragment = When.notNull(savedInstanceState) ? getHostedFragment() : null;
        if (When.isNull(hostedFragment)) {
            hostedFragment = new SelectedLessonFragment();
        }

        // A restored fragment is already added, so the method returns early and redirection extras
        // are handled only when the first fragment is added.
        if (!hostedFragment.isAdded()) {
            ((GenericVellevoFragment)hostedFragment).setFragmentProgressListener(this);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_fragment_host, hostedFragment);
            ft.addToBackStack(null);
            ft.commit();
        } else
            return;

        Intent intent = getIntent();
        // The account redirection builds the navigation first and removes the extra, so the same
        // intent does not redirect again. The account fragment is committed after the lesson
        // fragment and ends up on top of it.
        if (intent.getExtras() != null) {
            String redirection = intent.getExtras().getString("redirection");
            if (redirection != null) {
                switch(redirection){
                    case "account":
                        if (bottomNavigation == null) {
                            setUpBottomNavigationMenu();
                        }
                        intent.removeExtra("redirection");
                        AccountFragment accountFragment = new AccountFragment();
                        accountFragment.setFragmentProgressListener(this);
                        replaceSlideFragments(accountFragment);
                        break;
                }
            }
        }
    }

    /**
     * Cancels by the shared JOB_ID tag, which covers the reminders queued in scheduleNotification.
     */
    private void cancelSignUpNotification(){
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));
        dispatcher.cancel(JOB_ID);
    }

    /**
     * Icons are chosen per build. The isA9mobile layout has five tabs with home at index 2,
     * isMemorable has three, and the rest have four; in each, the home tab starts white and the
     * others use the inactive text color.
     */
    private void setUpBottomNavigationMenu(){
        setSupportActionBar(toolbar);
        Resources resources = getResources();
        int[] tabColors = resources.getIntArray(R.array.tab_colors);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        AHBottomNavigationAdapter navigationAdapter = new AHBottomNavigationAdapter(this, R.menu.bottom_navigation_main);
        navigationAdapter.setupWithBottomNavigation(bottomNavigation, tabColors);

        if(Utils.isA9mobile()) {
            bottomNavigation.getItem(0).setDrawable(new IconDrawable(this, GGIcons.ggicon_stacks).colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE));
            bottomNavigation.getItem(1).setDrawable(new IconDrawable(this, GGIcons.ggicon_chart_bar).colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE));
            bottomNavigation.getItem(2).setDrawable(new IconDrawable(this, GGIcons.ggicon_home).colorRes(android.R.color.white).sizeDp(ICON_SIZE));
            bottomNavigation.getItem(3).setDrawable(new IconDrawable(this, GGIcons.ggicon_bell).colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE));
            bottomNavigation.getItem(4).setDrawable(new IconDrawable(this, GGIcons.ggicon_bars).colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE));
        } else if (Utils.isMemorable()) {
            bottomNavigation.getItem(0).setDrawable(new IconDrawable(this, GGIcons.ggicon_home).colorRes(android.R.color.white).sizeDp(ICON_SIZE));
            bottomNavigation.getItem(1).setDrawable(new IconDrawable(this, GGIcons.ggicon_chart_bar).colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE));
            bottomNavigation.getItem(2).setDrawable(new IconDrawable(this, GGIcons.ggicon_bars).colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE));
        } else {
            bottomNavigation.getItem(0).setDrawable(new IconDrawable(this, GGIcons.ggicon_home).colorRes(android.R.color.white).sizeDp(ICON_SIZE));
            bottomNavigation.getItem(1).setDrawable(new IconDrawable(this, GGIcons.ggicon_chart_bar).colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE));
            bottomNavigation.getItem(2).setDrawable(new IconDrawable(this, GGIcons.ggicon_bell).colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE));
            bottomNavigation.getItem(3).setDrawable(new IconDrawable(this, GGIcons.ggicon_bars).colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE));
        }
        bottomNavigation.setNotificationBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        bottomNavigation.setNotificationTextColor(getResources().getColor(R.color.bottom_bar_color));
        bottomNavigation.setAccentColor(ContextCompat.getColor(this, android.R.color.white));
        bottomNavigation.setInactiveColor(ContextCompat.getColor(this, R.color.bottom_bar_text_color));
        // The badge is set before the listener is attached, as is the initial selection, so this
        // setup does not run onTabSelected.
        setMessagesNotification();

        bottomNavigation.setCurrentItem(Utils.isA9mobile() ? 2 : 0);
        bottomNavigation.setOnTabSelectedListener(this);

        AssetManager am = resources.getAssets();
        // The title font asset depends on the build: MarrSans for isMemorable, OpenSans otherwise.
        String font = new StringBuilder("fonts/").append((Utils.isMemorable()) ? "MarrSans-Regular.otf" : "OpenSans-Regular.ttf").toString();
        Typeface typeface = Typeface.createFromAsset(am,font);

        bottomNavigation.setTitleTypeface(typeface);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setTitleTextSizeInSp(ICON_SIZE, ICON_SIZE);
        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.bottom_bar_color));
    }

    public void hideAHBottomNavigationVisibility(Boolean hide){
        bottomNavigation.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs pending framework transactions and looks up a framework fragment with the new
     * fragment's tag. Only when none is found does it commit a support replace with a back-stack
     * entry and set shouldUseBackStack. The commit is asynchronous, so getHostedFragment returns
     * the old fragment until it executes.
     */
    public void replaceSlideFragments(Fragment fragment){
        FragmentManager fm = getFragmentManager();
        fm.executePendingTransactions();
        android.app.Fragment fragmentToReplace = fm.findFragmentByTag(fragment.getTag());
        if (fragmentToReplace == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            shouldUseBackStack = true;
            ft.addToBackStack(null);
            ft.replace(R.id.main_fragment_host, fragment);
            ft.commit();
        }
    }

    /**
     * Returns false if either fragment is null; otherwise the classes must match exactly, so a
     * subclass counts as different.
     */
    private boolean isSameClass(Fragment fragment) {
        boolean result = When.notNull(getHostedFragment()) && When.notNull(fragment);
        return result ? getHostedFragment().getClass().equals(fragment.getClass()) : result;
    }

    private boolean isLessonFragment(final Fragment fragment) {
        return fragment instanceof SelectedLessonFragment;
    }

    /**
     * True only when the hosted fragment is a SelectedLessonFragment that is not showing a
     * previous lesson. For example, a hosted fragment with isPreviousLesson true yields false, and
     * callers pop it before pushing the home lesson.
     */
    private boolean isHomeFragment() {
        boolean isHomeFragment = When.notNull(getHostedFragment());
        if(isHomeFragment)
            isHomeFragment = isLessonFragment(getHostedFragment());
        isHomeFragment = isHomeFragment ? !((SelectedLessonFragment) getHostedFragment()).isPreviousLesson() : isHomeFragment;
        return isHomeFragment;
    }

    /**
     * Reads through the support manager and returns null before the first host transaction has
     * executed.
     */
    private Fragment getHostedFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_fragment_host);
    }

    private void tryToShowRateUsDialog() {
        // Whether the dialog may appear is decided by the settings flag alone.
        if (settings.isShowRateUsDialog()) {
            DialogUtils.showRateUsDialog(MainActivity.this, settings);
        }
    }

    private void tryToShowGoToShopDialog() {
        //Show the Offer popUp once
        if (!settings.getUserSawOfferPopUp() && UserCheckerUtils.getRequestCounter() >= 1 && config.getConf().getShopSupported()) {
            DialogUtils.showGoToShopDialog(MainActivity.this, config, settings);
            settings.setUserSawOfferPopUp(true);
        }
    }

    private void tryToReadLoginFromOldPrefs() {
        // Copies the old login only when no current one exists and then clears it from the old
        // store, so the migration happens once.
        if (When.isNull(settings.getLogin())) {
            OldPrefs op = new OldPrefs(this);
            Login l = op.getLoginResponse();
            if (When.notNull(l)) {
                settings.setLogin(l);
                op.clearLoginResponse();
            }
        }
    }

    /**
     * Returns true for every status except NULL and PENDING. NULL starts the request and waits.
     * FINISHED stores the offer status and increments the request counter. ERROR only records the
     * failure, so the dialog choice then uses the previously stored offer flag.
     */
    private boolean checkUserAccount() {
        switch (UserCheckerUtils.getRequestStatus()) {
            case NULL:
                UserCheckerUtils.checkUserOffer(config);
                return false;
            case PENDING:
                return false;
            case FINISHED:
                settings.setUserHasAnActiveOffer(UserCheckerUtils.getUserAccountStatus());
                UserCheckerUtils.incrementRequestCounter();
                FirebaseCrashlytics.getInstance().setCustomKey("AccountRequest", true);
                break;
            case ERROR:
                FirebaseCrashlytics.getInstance().setCustomKey("AccountRequest", false);
                break;
        }
        return true;
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        // The previous tab's icon is set to the inactive color and the tapped tab's icon to white
        // before any fragment checks, so the icons change even when the method returns false
        // below.
        IconDrawable iconDrawable = (IconDrawable)bottomNavigation.getItem(bottomNavigation.getCurrentItem()).getDrawable(this);
        iconDrawable.colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE);

        IconDrawable iconDrawable2 = (IconDrawable)bottomNavigation.getItem(position).getDrawable(this);
        iconDrawable2.colorRes(android.R.color.white).sizeDp(ICON_SIZE);
        Fragment fragment = null;
        boolean enable = false;

        // Position mapping in the isA9mobile layout: 0 courses, 1 performance, 2 lesson, 3
        // messages, 4 more. In the others, 0 is lesson and 1 is performance; 2 is messages, except
        // in isMemorable where it is more; 3 is more.
        if (Utils.isA9mobile() && position == 0) {
            fragment = new CoursesFragment();
            enable = true;
        } else if ((Utils.isA9mobile() && position == 2) || position == 0) {
            fragment = new SelectedLessonFragment();
            enable = true;
        } else if (position == 1) {
            fragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("item", MoreTabAction.PERFORMANCE);
            fragment.setArguments(bundle);
            fragment.setRetainInstance(true);
            ((GenericVellevoFragment)fragment).setFragmentProgressListener(this);
            if(Utils.isMemorable()) {
                tracker.Screens().add("stats").setLevel2(92).setChapter1("workbook").sendView();
            }
            enable = true;
        } else if ((Utils.isA9mobile() && position == 3) || (!Utils.isMemorable() && position == 2)) {
            fragment = new MessagesFragment();
            enable = true;
        } else if ((Utils.isA9mobile() && position == 4) || (Utils.isMemorable() && position == 2) || position == 3) {
            fragment = new MoreTabFragment();
            enable = true;
        }

        // A WebViewFragment counts as the same screen only when its "item" argument is the
        // identical enum value; any other fragment counts as the same when its class matches.
        // Either case returns false and leaves the host unchanged.
        if (When.notNull(fragment)) {
            if (fragment.getClass() == WebViewFragment.class
                    && getHostedFragment().getArguments().getSerializable("item") == fragment.getArguments().getSerializable("item")) {
                return false;
            } else if (!(fragment.getClass() == WebViewFragment.class) && (fragment.getClass() == getHostedFragment().getClass())) {
                return false;
            }

            // Both branches push the lesson fragment; over a previous lesson, the previous-lesson
            // entry is popped first.
            if (isLessonFragment(fragment)) {
                if(When.not(isHomeFragment())) {
                    getSupportFragmentManager().popBackStack();
                    replaceSlideFragments(fragment);
                } else
                    replaceSlideFragments(fragment);
            } else
                replaceSlideFragments(fragment);
        }

        return enable;
    }

    /**
     * The switch covers message indexes 0 to 10, the same range as the read flags written in
     * setMessagesNotification. Indexes 2 and 5 open user stories. That is why those flags are
     * stored as read when no stories URL is configured.
     */
    public void startMessageFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case 2:
            case 5:
                onMenuItemSelected(MoreTabAction.USER_STORIES);
                break;
            case 3:
                Utils.sendToMarket(this);
                break;
            case 0:
            case 6:
            case 8:
            case 10:
                fragment = new RecommendFragment();
                ((RecommendFragment)fragment).setCode("AN");
                break;
            case 1:
            case 9:
                Utils.sendToMarketOurApps(this, null);
                break;
            case 4:
                onMenuItemSelected(MoreTabAction.THE_SCIENCE);
                break;
            case 7:
                showFeedbackDialog();
                break;
            default:
        }
        if(fragment != null){
            replaceSlideFragments(fragment);
        }
    }

    /**
     * Needs a non-null login, since its email goes into the subject. Utils.feedbackUri builds the
     * mail URI for a support address that includes the mail-safe app name, and the user picks the
     * mail app from a chooser.
     */
    public void showFeedbackDialog() {
        String subject = "Feedback - " + getString(R.string.app_name) + " Android OS" + " - "+ settings.getLogin().getEmail();
        Uri uri = Utils.feedbackUri(this, "support" + "+" + Utils.getMailSafeAppName(this) + "-android@mailer.example",
                subject, "");
        Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
        emailIntent.setData(uri);
        startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
    }

    /**
     * Flags are keyed by the login's email plus an index. The deletedMessage_ keys carry only the
     * index, so deletions are shared by every account on the device.
     */
    public void setMessagesNotification() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        int numberEmails = prefs.getInt("numberemailsdone", 0);
        numberEmails = MessagesFragment.displayedMessagesCount(numberEmails);
        String unreadMessageKey = this.settings.getLogin().getEmail() + "_" + MessagesFragment.UNREAD_MESSAGES_KEY;
        int notificationCount = 0;

        SharedPreferences.Editor editor = prefs.edit();
        // The first call writes all 11 read flags for this email as unread. Messages 2 and
        // 5 are written as read when the stories URL is empty, so they never add to the badge.
        for (int i=0; i<11 && !prefs.contains(unreadMessageKey + i); i++) {
            if (i != 2 && i != 5 || !config.getConf().getUrlStories().equals("")) {
                editor.putBoolean(unreadMessageKey+ i, true);
            } else {
                editor.putBoolean(unreadMessageKey+ i, false);
            }
            // apply() updates the in-memory preferences at once, so the counting loop below sees
            // flags written on this same call.
            editor.apply();
        }
        // Counts only the displayed messages that are unread and not deleted. For example, with
        // three displayed, index 1 read and index 2 deleted, the badge shows 1.
        for(int i= 0; i< numberEmails; i++) {
            boolean unread = prefs.getBoolean(unreadMessageKey+ i, true); //an unknown status counts as unread
            boolean deleted = prefs.getBoolean("deletedMessage_" + i, false);
            if (unread && !deleted) {
                notificationCount++;
            }
        }
        if(bottomNavigation != null)
            bottomNavigation.setNotification(notificationCount, Utils.isA9mobile() ? 3 : 2);
    }

    private void sendToStore() {
        // Clears the stored intent before opening the store listing and closing the activity.
        this.setIntent(null);
        Utils.sendToMarketOurApps(this, null);
        this.finish();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance){
        super.onRestoreInstanceState(savedInstance);
        // With navigation present, item 0 is set to the inactive color and the current item to
        // white. Without it, the whole menu is built.
        if(bottomNavigation != null){
            IconDrawable iconDrawable = (IconDrawable)bottomNavigation.getItem(0).getDrawable(this);
            iconDrawable.colorRes(R.color.bottom_bar_text_color).sizeDp(ICON_SIZE);
            IconDrawable iconDrawable2 = (IconDrawable)bottomNavigation.getItem(bottomNavigation.getCurrentItem()).getDrawable(this);
            iconDrawable2.colorRes(android.R.color.white).sizeDp(ICON_SIZE);
        } else {
            setUpBottomNavigationMenu();
        }
    }

    private void scheduleNotification(Context context) {
        // Both values are 3600 seconds. The first reminder runs between one and two hours from
        // now; the weekly one runs between 604800 and 608400 seconds and then repeats.
        int period = (int) TimeUnit.HOURS.toSeconds(1);
        int toleranceInterval = (int) TimeUnit.HOURS.toSeconds(1);

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Bundle myExtrasBundle = new Bundle();
        // Builds that satisfy isGG, isFTQ or isRMS get the long text, which includes the app name
        // and the configured number of testing days. Other builds get the short text.
        myExtrasBundle.putString("alert",
                (Utils.isGG(context) || Utils.isFTQ(context) || Utils.isRMS(context)) ?
                        getString(R.string.sign_up_notification, getString(R.string.app_name), config.getGlobalProperty("number_of_days_for_testing")) :
                        getString(R.string.sign_up_notification_short));

        // Prepare JobDispatcher for one hour
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(FcmJobService.class)
                .setTag(JOB_ID)
                .setTrigger(Trigger.executionWindow(
                        period,
                        period + toleranceInterval))
                .setLifetime(Lifetime.FOREVER)
                .setRecurring(false)
                .setExtras(myExtrasBundle)
                .build();

        // Prepare JobDispatcher for one week
        int oneWeek = (int) TimeUnit.HOURS.toSeconds(168);
        Job weekJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(FcmJobService.class)
                .setTag(JOB_ID)
                .setTrigger(Trigger.executionWindow(
                        oneWeek,
                        oneWeek + toleranceInterval))
                .setLifetime(Lifetime.FOREVER)
                .setRecurring(true)
                .setExtras(myExtrasBundle)
                .build();

        // mustSchedule throws if scheduling fails instead of returning a result code.
        dispatcher.mustSchedule(myJob);
        dispatcher.mustSchedule(weekJob);
    }

    /**
     * Index 2 is the lesson tab only in the isA9mobile layout; in the others it is the messages or
     * more tab.
     */
    public void goToLessonTab(){ bottomNavigation.setCurrentItem(2);}
}
