/*
 * Shows one lesson screen, either the current home lesson fetched from the server or a previous
 * lesson passed in the arguments, with title, welcome text, image, action buttons, a trial banner
 * and, on extra-large screens, stats and reception days. onViewCreated seeds the arguments from
 * the LessonSaver cache and draws at once. onResume then sends a home request whose response goes
 * through updateLesson and back into initViews. onPause cancels that request and nulls the
 * listener, so the next onResume fetches again. State shared across these steps is the lesson
 * field, the arguments bundle (keyed LESSON or LESSON_HOME by isPreviousLesson), the hasLoaded
 * flag that gates redraws, and the in-flight lessonRequest.
 */
package com.vellevo.ggmobile.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Screen;
import com.atinternet.tracker.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.activity.LessonActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.activity.WelcomeActivity;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.VolleyRequest;
import com.vellevo.ggmobile.api.json.ReceptionDaysJson;
import com.vellevo.ggmobile.api.json.StatCacheJson;
import com.vellevo.ggmobile.fragment.dialog.DialogBoxSelectedLessonFragment;
import com.vellevo.ggmobile.fragment.dialog.ErrorDialogFragment;
import com.vellevo.ggmobile.lesson.DetailOptions;
import com.vellevo.ggmobile.lesson.LessonSaver;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.reception.ReceptionViewHandler;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;
import com.squareup.picasso.Picasso;

import roboguice.inject.InjectView;

/**
 * The fragment is its own listener for the buttons, the banner, the pull-to-refresh gesture and
 * every layout pass of its view tree.
 */
public class SelectedLessonFragment extends GenericVellevoFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Limits how often onResponse re-queues the home request when the lesson comes back without a
     * lesson URL for a user with an active offer: with the counter at 0, 1 and 2 it retries, and
     * at 3 it shows the error dialog instead.
     */
    private static final int MAXRELOADTHRESHOLD = 3;

    @Inject
    private VellevoSettings settings;
    @Inject
    private VellevoConfig config;
    @InjectView(R.id.lesson_title)
    private TextView titleView;
    @InjectView(R.id.welcome_text)
    private TextView welcomeText;
    @InjectView(R.id.lesson_image)
    private ImageView imageView;
    @InjectView(R.id.lesson_btn)
    private Button lessonBtn;
    @InjectView(R.id.lesson_vocabulary_btn)
    private Button vocabularyBtn;
    @InjectView(R.id.lesson_correction_btn)
    private Button correctionBtn;
    @InjectView(R.id.correction_layout)
    private LinearLayout correctionLayout;
    @InjectView(R.id.upgrade)
    private TextView upgrade;
    @InjectView(R.id.lesson_progress)
    private RelativeLayout progress;
    @InjectView(R.id.bottom_banner)
    private Button bottomBanner;
    @InjectView(R.id.logoImageView)
    private ImageView logoImageView;
    @InjectView(R.id.cobranded_logo)
    private ImageView cobrandedLogo;
    @InjectView(R.id.regular_logo)
    private RelativeLayout regularLogo;
    @InjectView(R.id.lesson_pull_to_refresh_view)
    private SwipeRefreshLayout refreshLayout;
    @InjectView(R.id.main)
    private RelativeLayout main;

    /**
     * Lesson being shown. initViews and onClick fill it lazily from the arguments, and
     * updateLesson replaces it on each server response.
     */
    private Lesson lesson;

    private static final String DESCRIPTION_DIALOG_TAG = "desc_dialog";
    private static final String MINI_FAQ_DIALOG_TAG = "mini_faq_dialog";
    private static final String RECEPTION_FAQ_DIALOG_TAG = "reception_faq_dialog";
    private static final String LEVEL_FAQ_DIALOG_TAG = "level_faq_dialog";
    /**
     * Argument flag for previous-lesson mode. It switches getLesson to the "LESSON" key and makes
     * onResponse, the cache seeding and onPause's cancellation skip their home-lesson work.
     */
    private static final String KEY_IS_PREVIOUS = "com.gygmlish.ggmobile.LESSON.IS_PREVIOUS";

    /**
     * onResume uses this pair to redraw 2000 ms after returning from a started lesson; onPause
     * removes any pending run.
     */
    private Handler updateLessonHandler;
    private Runnable updateLessonRunnable;

    /**
     * A null listener is the signal onResume uses to start a new query; onPause and updateViews
     * null it together with cancelling the request.
     */
    private VolleyRequest<Lesson> lessonRequest;
    private VolleyListener<Lesson> lessonListener;

    private Picasso picasso;
    /**
     * URL last given to Picasso. initViews reloads the image only when the newly computed URL
     * differs from it.
     */
    private String oldImageURL;

    /**
     * Retry count compared against MAXRELOADTHRESHOLD; reset to 0 when the view is set up.
     */
    private int mReloadCounter;

    /**
     * Set once the error dialog has been shown, so later empty responses do not open a second one.
     */
    private ErrorDialogFragment errorDialogFragment;

    /**
     * Guards onViewCreated so its setup runs once per fragment instance, even if the view is
     * created again.
     */
    private boolean instanceCalled = false;
    /**
     * True once initViews has filled the views. updateLesson and updateViews clear it so the next
     * initViews draws again.
     */
    private boolean hasLoaded;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (instanceCalled) return;
        instanceCalled = true;
        picasso = Picasso.with(getContext());
        // Casts the host to MainActivity and turns off its back stack use while this screen is
        // shown.
        if (getActivity() != null)
            ((MainActivity) getActivity()).shouldUseBackStack = false;

        Utils.refreshToolbar((Toolbar) getActivity().findViewById(R.id.toolbar));

        BaseActivity activity = getHostActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        // Resolves a drawable by name at runtime. For example, a current product of 3 gives
        // "app_icon_3", which getIdentifier looks up in this package's drawables.
        if (Utils.isA9mobile()) {
            String app_icon_product = "app_icon_" + settings.getCurrentProduct();
            int drawableResourceId = this.getResources().getIdentifier(app_icon_product,
                    "drawable", getActivity().getPackageName());
            logoImageView.setImageDrawable(getResources().getDrawable(drawableResourceId));
        }
        if (Utils.appIsCoBranded()) {
            cobrandedLogo.setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
        }

        updateLessonHandler = new Handler();
        // Skips the refresh while the fragment is being removed, since updateViews writes to the
        // arguments and the views.
        updateLessonRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isRemoving())
                    updateViews();
            }
        };
        // Registers for every layout pass so onGlobalLayout can rescale the image after Picasso
        // replaces the drawable.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        final boolean appIsCoBranded = Utils.appIsCoBranded();
        // In Memorable mode both logos are hidden. Otherwise exactly one of the co-branded and
        // regular logos is visible.
        if (Utils.isMemorable()) {
            cobrandedLogo.setVisibility(View.GONE);
            regularLogo.setVisibility(View.GONE);
        } else {
            cobrandedLogo.setVisibility(appIsCoBranded ? View.VISIBLE : View.GONE);
            regularLogo.setVisibility(appIsCoBranded ? View.GONE : View.VISIBLE);
        }
        mReloadCounter = 0;
        // For the home lesson, copies the cached lesson into the arguments so initViews can draw
        // before the network answers. With no cached lesson the arguments stay as they are.
        if (!isPreviousLesson()) {
            Lesson lesson = LessonSaver.readHomeLesson(getHostActivity());
            if (When.notNull(lesson))
                getArguments().putParcelable("com.vellevo.ggmobile.module.LESSON_HOME", lesson);
        }
        // After a product switch, the previous product is reset to 0 and the image, title and
        // welcome text are blanked after initViews. The old product's lesson therefore does not
        // stay on screen until the new response arrives.
        if (Utils.isA9mobile() && settings.getPreviousProduct() != 0) {
            settings.setPreviousProduct(0);
            initViews();
            picasso
                    .load(R.drawable.transparent_image)
                    .into(imageView);
            titleView.setText("");
            welcomeText.setText("");
        } else
            initViews();

        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void queryHomeData() {
        // A new listener is built on every call. startLoadingLesson, the last step here, reads
        // this field, so the assignment must come first.
        lessonListener = new VolleyListener<Lesson>() {

            @Override
            public void onResponse(final Lesson lesson) {
                // Runs first so the spinner stops and the refresh layout reappears whatever the
                // outcome, even if the fragment is leaving.
                endLoadingLesson();
                if (isRemoving())
                    return;
                // Previous-lesson screens ignore home responses. isAdded is needed because
                // updateLesson reads getActivity and the arguments.
                if (isAdded() && !isPreviousLesson()) {
                    updateLesson(lesson);
                    if (When.notNull(getHostActivity())) {
                        if (When.notNull(lesson)) {
                            // A lesson with a URL is complete. It is cached for the next start,
                            // except on a test server, where another home request is queued and
                            // nothing is cached.
                            if (When.notNull(lesson.getLessonUrl())) {
                                if (config.isTestServer()) {
                                    startLoadingLesson();
                                } else {
                                    LessonSaver.saveHomeLesson(getHostActivity(), lesson);
                                }
                            } else {
                                // No lesson URL: without an active offer the buttons are hidden.
                                // With one, the request is retried up to the threshold, then a
                                // Crashlytics key is set and the error dialog is shown.
                                if (!settings.getUserHasAnActiveOffer())
                                    disableViews();
                                else if (mReloadCounter < MAXRELOADTHRESHOLD) {
                                    mReloadCounter++;
                                    startLoadingLesson();
                                } else if (errorDialogFragment == null) {
                                    FirebaseCrashlytics.getInstance().setCustomKey("ChangeImageURL() bug handler:", "Lesson not found.");
                                    FragmentManager fm = getActivity().getFragmentManager();
                                    errorDialogFragment = ErrorDialogFragment.newInstance();
                                    errorDialogFragment.show(fm, "errorDialogFragment");
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                endLoadingLesson();
                // A not-logged-in error clears the stored login and sends the user to
                // WelcomeActivity, finishing the host. Any other error shows a network dialog
                // offering a retry, or a cancel that hides the progress overlay and draws whatever
                // lesson the arguments hold.
                if (When.not(API.isLoggedIn(error))) {
                    settings.clearLogin();
                    if (getHostActivity() != null) {
                        getHostActivity().startActivity(WelcomeActivity.class);
                        getHostActivity().finish();
                    }
                } else {
                    DialogUtils.networkError(getContext(), new Runnable() {
                        @Override
                        public void run() {
                            queryHomeData();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            initViews();
                        }
                    });
                }
            }
        };
        startLoadingLesson();
    }

    @Override
    public void onResume() {
        // Fullscreen only while this screen is resumed; onPause clears the flag.
        if (getActivity() != null)
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // In Memorable mode, reports a "home" screen view to the AT Internet tracker and locks the
        // screen to portrait. onPause restores full-sensor orientation.
        if (Utils.isMemorable()) {
            Tracker tracker = ATInternet.getInstance().getDefaultTracker();
            Screen screen = tracker.Screens().add("home");
            screen.setLevel2(92);
            screen.setChapter1("workbook");
            screen.sendView();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // onClick sets this flag just before launching LessonActivity. On return a redraw is
        // scheduled 2000 ms later, and the flag is cleared so this happens once per launch.
        if (settings.getHasStartedLesson()) {
            updateLessonHandler.postDelayed(updateLessonRunnable, 2000);
            settings.setHasStartedLesson(false);
        }
        // A null listener means no query has been sent since the last pause. The progress overlay
        // is shown only when the needs-refresh flag was set, and that flag is cleared here.
        if (When.isNull(lessonListener)) {
            if (Utils.isA9mobile() && settings.getNeedsLessonRefresh()) {
                settings.setNeedsLessonRefresh(false);
                progress.setVisibility(View.VISIBLE);
            }
            queryHomeData();
        }
        super.onResume();

    }

    @Override
    public void onPause() {
        updateLessonHandler.removeCallbacks(updateLessonRunnable);
        // Only the home lesson drops its listener and cancels its request. The null listener then
        // makes the next onResume query again.
        if (!isPreviousLesson()) {
            lessonListener = null;
            if (When.notNull(lessonRequest)) {
                lessonRequest.cancel();
                lessonRequest = null;
                endLoadingLesson();
            }
        }
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        super.onPause();

    }

    @Override
    public void onClick(View v) {
        // The banner opens the shop with the stored shop link and needs no lesson, so it is
        // handled before the lesson lookup.
        switch (v.getId()) {
            case R.id.bottom_banner:
                Utils.goToShop(config, getActivity(), settings.getShopLink());
                return;
        }
        // Falls back to the lesson in the arguments, and does nothing if there is none.
        if (When.isNull(lesson) && getLesson() != null) {
            lesson = getLesson();
        } else if (When.isNull(lesson))
            return;
        final DetailOptions.Builder b = new DetailOptions.Builder(lesson.getHtmlHost());
        // Each button picks its URL and detail type. Any other view id returns without launching.
        switch (v.getId()) {

            case R.id.lesson_btn: {
                b.setDetailUrl(lesson.getLessonUrl());
                b.setType(DetailOptions.Type.LESSON);
                break;
            }
            case R.id.lesson_correction_btn: {
                b.setDetailUrl(lesson.getCorrectionUrl());
                b.setType(DetailOptions.Type.CORRECTION);
                break;
            }
            case R.id.lesson_vocabulary_btn: {
                b.setDetailUrl(lesson.getVocabularyUrl());
                b.setType(DetailOptions.Type.VOCABULARY);
                break;
            }
            default:
                return;
        }
        // The intent carries the built DetailOptions and the lesson. hasStartedLesson makes
        // onResume refresh this screen after the lesson closes.
        b.setPostUrl(config.getPostUrl());
        FirebaseCrashlytics.getInstance().setCustomKey("lesson Id", lesson.getId());
        final Intent intent = new Intent(getActivity(), LessonActivity.class);
        final Bundle bun = new Bundle();
        bun.putParcelable("com.vellevo.ggmobile.lesson.OptWrapper", b.build());
        bun.putParcelable("com.vellevo.ggmobile.module.LESSON", lesson);
        intent.putExtras(bun);
        settings.setHasStartedLesson(true);
        getHostActivity().startActivity(intent);
    }

    @Override
    public void onRefresh() {
        updateViews();
    }

    /**
     * Full refresh used by pull-to-refresh and the delayed post-lesson runnable. It reseeds the
     * arguments from the cache, cancels any request in flight, redraws with hasLoaded cleared,
     * then sends a fresh query.
     */
    private void updateViews() {
        hasLoaded = false;
        if (!isPreviousLesson()) {
            Lesson lesson = LessonSaver.readHomeLesson(getHostActivity());
            if (When.notNull(lesson))
                getArguments().putParcelable("com.vellevo.ggmobile.module.LESSON_HOME", lesson);
        }
        lessonListener = null;
        if (When.notNull(lessonRequest)) {
            lessonRequest.cancel();
            lessonRequest = null;
            endLoadingLesson();
        }
        refreshLayout.invalidate();
        initViews();
        queryHomeData();
    }

    private Lesson getLesson() {
        // The same key choice that updateLesson uses to store the lesson.
        return (Lesson) getArguments().getParcelable(isPreviousLesson() ? "com.vellevo.ggmobile.module.LESSON" : "com.vellevo.ggmobile.module.LESSON_HOME");
    }

    public boolean isPreviousLesson() {
        return getArguments().getBoolean(KEY_IS_PREVIOUS, false);
    }

    private void initViews() {
        if (lesson == null)
            lesson = getLesson();
        // Draws only a full lesson, only while attached, and only once per load. A partial lesson
        // leaves the views and the progress overlay as they were.
        if (When.notNull(lesson) && lesson.isFullLesson() && isAdded() && getActivity() != null && !hasLoaded) {
            titleView.setText(lesson.getTitle());
            welcomeText.setText(Utils.isMemorable() ? getString(R.string.welcome_text) : lesson.getWelcomeText());
            welcomeText.setAllCaps(true);
            // Each button is shown only when the lesson is stored and has that part. The
            // correction button goes last because its weight depends on the vocabulary button's
            // visibility, which the line before has just set.
            initButton(lessonBtn, lesson.isStored() && lesson.isFullLesson());
            initButton(vocabularyBtn, lesson.isStored() && lesson.hasVocabulary());
            initButton(correctionBtn, lesson.isStored() && lesson.hasCorrection());
            // With a correction, the correction row replaces the main lesson button, and the
            // upgrade text shows the next lesson's text.
            if (lesson.hasCorrection()) {
                correctionLayout.setVisibility(View.VISIBLE);
                lessonBtn.setVisibility(View.GONE);
                upgrade.setVisibility(View.VISIBLE);
                upgrade.setText(lesson.getNextLesson());

            } else {
                if (!lesson.getCanSuggestUpgrade())
                    upgrade.setVisibility(View.GONE);
                correctionLayout.setVisibility(View.GONE);
                lessonBtn.setVisibility(View.VISIBLE);
            }
            initBottomBanner();

            String imageUrl = null;
            String imageHQUrl = lesson.getImageHQ();
            // The HQ image is requested at screen width, e.g. a 1080 px wide display gives imageHQ
            // + "?w=1080". Otherwise the thumbnail URL is used.
            if (imageHQUrl != null && imageHQUrl.length() > 0) {
                int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                imageUrl = imageHQUrl + "?w=" + screenWidth;
            } else
                imageUrl = lesson.getThumbnailUrl();

            if (!imageUrl.equals(oldImageURL)) {
                picasso
                        .load(imageUrl)
                        .placeholder(R.drawable.transparent_image)
                        .error(R.drawable.transparent_image)
                        .into(imageView);

                oldImageURL = imageUrl;
            }
            // Stats and reception days are filled only on extra-large screens outside Memorable
            // mode.
            if (Utils.isXLargeScreen(getActivity()) && !Utils.isMemorable()) {
                updateStats(lesson.getStatCache());
                updateReceptionDays(lesson.getReceptionDays());
            }
            hasLoaded = true;
            progress.setVisibility(View.GONE);
        }
    }

    private void initBottomBanner() {
        final int days;
        // Chooses the format string by days left. 0 gives the test-over text with the no-days
        // color, 1 and values above 1 get their own strings, and any other value leaves 0.
        if (lesson.getNbDaysLeft() == 0) {
            days = R.string.test_over;
            bottomBanner.setBackgroundColor(getResources().getColor(R.color.bottom_banner_no_days_left_color));
        } else if (lesson.getNbDaysLeft() == 1) {
            days = R.string.days_of_testing_left;
        } else if (lesson.getNbDaysLeft() > 1) {
            days = R.string.day_of_testing_left;
        } else {
            days = 0;
        }
        // With -1 days, a suggested upgrade and a shop-supported config, the upgrade text replaces
        // the day count. For any other count, e.g. 5, the chosen string is formatted with 5.
        if (lesson.getCanSuggestUpgrade() && config.getConf().getShopSupported() && lesson.getNbDaysLeft() == -1) {
            bottomBanner.setText(Html.fromHtml(getString(R.string.next_lesson_upgrade)));
            bottomBanner.setBackgroundColor(getResources().getColor(R.color.bottom_banner_no_days_left_color));
        } else if (lesson.getNbDaysLeft() != -1)
            bottomBanner.setText(Html.fromHtml(getString(days, lesson.getNbDaysLeft())));

        bottomBanner.setOnClickListener(this);
        // Hidden only when days left is -1 and no upgrade is suggested.
        bottomBanner.setVisibility(lesson.getNbDaysLeft() == -1 && !lesson.getCanSuggestUpgrade() ? View.INVISIBLE : View.VISIBLE);
    }

    private void initButton(Button button, boolean enable) {
        button.setOnClickListener(this);
        // The correction button always takes weight 1. The vocabulary button takes weight 0 while
        // visible and 1 otherwise.
        if (button.equals(correctionBtn)) {
            LinearLayout.LayoutParams paramsCorrection = (LinearLayout.LayoutParams) correctionBtn.getLayoutParams();
            LinearLayout.LayoutParams paramsVocabulary = (LinearLayout.LayoutParams) vocabularyBtn.getLayoutParams();
            paramsCorrection.weight = 1;
            paramsVocabulary.weight = vocabularyBtn.getVisibility() == View.VISIBLE ? 0 : 1;
            correctionBtn.setLayoutParams(paramsCorrection);
            vocabularyBtn.setLayoutParams(paramsVocabulary);
        } else if (button.equals(vocabularyBtn) && enable) {
            // When vocabulary is enabled, the correction button text is reset to the
            // correction_btn string.
            correctionBtn.setText(getResources().getString(R.string.correction_btn));
        }
        button.setVisibility(enable ? View.VISIBLE : View.GONE);
        button.refreshDrawableState();
    }

    public void updateLesson(Lesson lesson) {
        this.lesson = lesson;
        final String key;
        if (isPreviousLesson())
            key = "com.vellevo.ggmobile.module.LESSON";
        else
            key = "com.vellevo.ggmobile.module.LESSON_HOME";
        // The arguments keep the first lesson stored under the key, so a response does not
        // overwrite a cached or passed-in lesson there. The field, though, always holds the newest
        // lesson.
        if (When.isNull(getArguments().getParcelable(key)))
            getArguments().putParcelable(key, lesson);

        // The referral link is always overwritten in A9mobile mode and otherwise only filled when
        // empty. The shop link is only filled when empty.
        if (When.isNull(settings.getReferralLink()) || Utils.isA9mobile())
            settings.setReferralLink(lesson.getReferralLink());
        if (When.isNull(settings.getShopLink()))
            settings.setShopLink(lesson.getShopLink());

        // Stores the lesson's maximum delivery days in the "vellevo_pref" preferences under
        // "max_allowed_delivery_days".
        SharedPreferences prefs = getActivity().getSharedPreferences("vellevo_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("max_allowed_delivery_days", lesson.getMaxDeliveryDays());
        editor.apply();

        /** User Attributes **/
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        mFirebaseAnalytics.setUserProperty("is_bounced", String.valueOf(lesson.getIsBounced()));


        // Clears hasLoaded so initViews redraws with the new lesson, but only while the fragment
        // is attached and not being removed.
        if (!isDetached() && !isRemoving()) {
            hasLoaded = false;
            initViews();
        }
    }

    private void startLoadingLesson() {
        // The request is tagged "lessonRequest" and queued on the shared Volley queue.
        lessonRequest = RequestBuilder.buildHomeRequest(lessonListener);
        lessonRequest.setTag("lessonRequest");
        API.getRequestQueue().add(lessonRequest);
        // With no lesson to show yet, the refresh layout is hidden until endLoadingLesson makes it
        // visible again.
        if (When.isNull(getLesson())) {
            refreshLayout.setVisibility(View.GONE);
        }
    }

    private void endLoadingLesson() {
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
        // Clearing the reference tells onPause and updateViews that there is nothing left to
        // cancel.
        lessonRequest = null;
    }

    private void displayFAQDialogs(String tag) {
        FragmentManager fm = getActivity().getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        // An existing dialog with this tag means it is already open, so repeated taps do not stack
        // copies.
        if (When.notNull(fragment))
            return;
        String title = "";
        String message = "";
        switch (tag) {
            case DESCRIPTION_DIALOG_TAG:
                title = lesson.getTitle();
                message = lesson.getDescription();
                break;
            case MINI_FAQ_DIALOG_TAG:
            // The mini and level tags share one text. With levels enabled, the message is
            // formatted with the config's number of trailer lessons.
            case LEVEL_FAQ_DIALOG_TAG:
                title = getResources().getString(R.string.home_faq_level_title);
                if (config.getConf().getHasLevelEnabled())
                    message = getResources().getString(R.string.home_faq_minimalist, config.getConf().getNumberTrailerLessons());
                else
                    message = getResources().getString(R.string.home_faq_minimalist_no_level);
                break;
            case RECEPTION_FAQ_DIALOG_TAG:
                title = getResources().getString(R.string.home_faq_reception_title);
                message = getResources().getString(R.string.home_faq_reception, lesson.getMaxDeliveryDays());
                break;
        }

        DialogBoxSelectedLessonFragment dialog = DialogBoxSelectedLessonFragment.newInstance(title, message);

        // The dialog is not committed if the host is finishing or the fragment is not in a legal
        // state. commitAllowingStateLoss lets the commit proceed even after state has been saved.
        if (getHostActivity().isFinishing() || !isLegalState())
            return;

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, tag);
        ft.commitAllowingStateLoss();
    }

    protected TextView getTextView(int id) {
        // Lookups are limited to the main layout.
        return (TextView) main.findViewById(id);
    }

    private void updateStats(StatCacheJson statCache) {
        TextView levelView = getTextView(R.id.general_level_value);

        String lessonsCompleted = statCache.getLessonsCompleted();

        // Each stat is written only when present, trimmed of surrounding spaces.
        if (statCache.getParticipationRate() != null)
            getTextView(R.id.participation_rate_value).setText(statCache.getParticipationRate().trim());
        if (statCache.getTrainingTime() != null)
            getTextView(R.id.progression_value).setText(statCache.getTrainingTime().trim());
        // The level is preferred when levels are enabled. Otherwise the average score goes into
        // the same view, and both paths reveal the third score line.
        if (config.getConf().getHasLevelEnabled() && statCache.getLevel() != null) {
            levelView.setText(statCache.getLevel().trim());
            getView().findViewById(R.id.line_score_3).setVisibility(View.VISIBLE);
            levelView.setVisibility(View.VISIBLE);
        } else if (statCache.getAverageScore() != null) {
            levelView.setText(statCache.getAverageScore().trim());
            getView().findViewById(R.id.line_score_3).setVisibility(View.VISIBLE);
            levelView.setVisibility(View.VISIBLE);
        }
        if (lessonsCompleted != null && !Utils.isMemorable()) {
            getTextView(R.id.lessons_completed_value).setText(lessonsCompleted.trim());
            SharedPreferences prefs = getActivity().getSharedPreferences("vellevo_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The completed count must be digits after trimming, since Integer.parseInt reads it.
            // For example, " 12 " is stored as 12 under "numberemailsdone". MainActivity's
            // notification and the options menu are then refreshed.
            editor.putInt("numberemailsdone", Integer.parseInt(lessonsCompleted.trim()));
            editor.apply();
            ((MainActivity) getHostActivity()).setMessagesNotification();
            getActivity().invalidateOptionsMenu();
        }
    }

    private void updateReceptionDays(ReceptionDaysJson reception_days) {
        FragmentActivity activity = getActivity();
        ViewGroup reception_days_view = (ViewGroup) activity.findViewById(R.id.reception_days);
        Button level_faq = (Button) activity.findViewById(R.id.faq_level_participation);
        level_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ buttons open their dialog only while the fragment is attached, since
                // displayFAQDialogs reads its host and resources.
                if (isAdded())
                    displayFAQDialogs(LEVEL_FAQ_DIALOG_TAG);
            }
        });
        Button reception_faq = (Button) activity.findViewById(R.id.faq_reception_days);
        reception_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded())
                    displayFAQDialogs(RECEPTION_FAQ_DIALOG_TAG);
            }
        });
        ReceptionViewHandler reception = new ReceptionViewHandler(reception_days_view, getActivity());
        // Clicks are disabled so the reception days are shown read-only.
        reception.disableClicks();
        reception.updateViews(reception_days);
    }

    /**
     * Clears the title and hides all three lesson buttons; the image and banner are left as they
     * are.
     */
    private void disableViews() {
        titleView.setText("");
        lessonBtn.setVisibility(View.GONE);
        vocabularyBtn.setVisibility(View.GONE);
        correctionBtn.setVisibility(View.GONE);
    }

    @Override
    public void onGlobalLayout() {
        // Scale the lesson image depending on its shape and the screen, then center it
        if (imageView.getDrawable() != null && getContext() != null && imageView.getDrawable().getIntrinsicHeight() > 100) {
            Matrix matrix = new Matrix();
            float scale;
            // Wider-than-tall images scale 1.2 in landscape, 1.5 on long screens and 1.25
            // otherwise. Others scale 0.75, except 1 on a long screen in portrait.
            if (imageView.getDrawable().getIntrinsicWidth()
                    > imageView.getDrawable().getIntrinsicHeight()) {
                if (getContext().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                    scale = 1.2f;
                else if (Utils.isLongScreen(getContext()))
                    scale = 1.5f;
                else
                    scale = 1.25f;
            } else {
                if ((getContext().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) ||
                        !Utils.isLongScreen(getContext()))
                    scale = 0.75f;
                else
                    scale = 1f;
            }
            matrix.postScale(scale, scale);
            // Centers the scaled image. For example, a 1080 px wide view with an 800 px drawable
            // at 1.25 gives a width of 1000 and an x offset of (1080 − 1000) / 2 = 40. The matrix
            // is rebuilt on each pass, so scales never accumulate.
            matrix.postTranslate((imageView.getWidth() - (imageView.getDrawable().getIntrinsicWidth() * scale)) / 2
                    , (imageView.getHeight() - (imageView.getDrawable().getIntrinsicHeight() * scale)) / 2);
            imageView.setImageMatrix(matrix);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_selected_lesson;
    }
}
