package com.vellevo.ggmobile.activity;

import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.fragment.dialog.ErrorDialogFragment;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Waits for the user's first lesson by polling the home page request every TIME_STEP ms until a
 * valid Lesson arrives. A separate timer aborts with an error dialog once TIMEOUT has passed.
 */
@ContentView(R.layout.activity_building_lesson)
public class BuildingLessonActivity extends BaseActivity implements Response.ErrorListener,
		Response.Listener<Lesson> {

	/**
	 * Milliseconds to wait between two home page requests
	 */
	private final long TIME_STEP = 5000;

	/**
	 * Time to wait (ms) before stopping asking for home page.
	 */
	private final long TIMEOUT = 40000;

	/**
	 * Number of Volley retries per home page request. Each attempt uses the 40000 ms timeout set
	 * in verify().
	 */
	private static final int MAXIMUM_RETRY_ATTEMPTS = 5;

	@Inject
	private VellevoSettings settings;

	@InjectView(R.id.product_image)
	private ImageView productImage;

	@InjectView(R.id.building_progress)
	private ProgressBar progressView;

	private VolleyGsonRequest<Lesson> verifyRequest;

	/**
	 * Handler used to schedule the next home page request
	 */
	private Handler mRequestHandler;

	private Handler mTimerHandler;

	/**
	 * Represent the runnable executed every TIME_STEP ms
	 */
	private Runnable mRequestRunnable;

	private Runnable mTimerRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// if the user has an A9 sku, display a different logo
		if (Utils.isA9mobile()) {
			int drawableId = getResources().getIdentifier("vellevo_" + settings.getCurrentProduct(), "drawable", getPackageName());
			this.productImage.setImageDrawable(getResources().getDrawable(drawableId));
		}

		// Sets the maximum for the progressbar
		progressView.setMax(100);
		// Sets the animation object to Progress, set the progress value range
		// (0..100)
		ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressView, "progress", 100);
		// Set the duration for the animation
		progressAnimator.setDuration(TIMEOUT);
		// The bar fills over TIMEOUT (40 s), slowly at first. A successful response replays it to
		// 100 in 500 ms.
		progressAnimator.setInterpolator(new AccelerateInterpolator());
		// start the animation
		progressAnimator.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume schedules a request, and so does a resume after onPause cancelled the
		// one on its way; otherwise polling comes from delayVerify(). The call waits
		// TIME_STEP / 5 = 1000 ms.
		if (When.isNull(verifyRequest) || verifyRequest.isCanceled()) {
			// Short delay before the first home page request
			mRequestRunnable = new Runnable() {

				@Override
				public void run() {
					verify();
				}

			};
			mRequestHandler = new Handler();
			mRequestHandler.postDelayed(mRequestRunnable, TIME_STEP / 5);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Cancels an in-flight request that has not delivered yet, so its response does not reach
		// a paused activity; onResume sends it again.
		stopRequest();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The pending request and the timeout timer end with the activity.
		removeHandlersCallbacks();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Marks the data for flushing whenever state is saved. onResponse clears the flag again on
		// success.
		settings.setFlushData(true);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// A failed request is tried again after TIME_STEP ms, until the timeout.
		delayVerify();
	}

	@Override
	public void onResponse(Lesson response) {
		// If the response is not valid, try again
		if (!isResponseValid(response)) {
			// A null response or a null status is treated as "lesson not built yet", and the
			// request is retried after TIME_STEP ms.
			delayVerify();
		} else {
			// Set boolean to notify the first lesson is ready
            settings.setFullLessonResponse(true);
			// Remove pending requests
			removeHandlersCallbacks();
			// Broadcasts the login action before MainActivity is started with the lesson.
			Intent intent = new Intent();
			intent.setAction("com.vellevo.action.LOGIN");
			sendBroadcast(intent);

			// Finish the animation
			ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressView, "progress", 100);
			progressAnimator.setDuration(500);
			progressAnimator.setInterpolator(new AccelerateInterpolator());
			progressAnimator.start();

			// Hide the progressbar
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
				}
			}, 500);

			// Clears the flush flag set in onSaveInstanceState and marks the session valid before
			// leaving.
			settings.setFlushData(false);
			settings.setIsValid(true);
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("com.vellevo.ggmobile.module.LESSON", response);
			// NEW_TASK | CLEAR_TOP so MainActivity opens without this screen stacked under it.
			// finish() also closes this activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Start a delayed Home Page web service request
	 */
	private void delayVerify() {

		mRequestRunnable = new Runnable() {
			@Override
			public void run() {
				verify();
			}
		};

		mRequestHandler = new Handler();

		mRequestHandler.postDelayed(mRequestRunnable, TIME_STEP);
	}

	/**
	 * Sends the home page request, or closes the activity after an alert when
	 * no login is stored.
	 */
	private void verify() {
		// Without a stored login no request can be built. The alert's button closes the activity,
		// and no timer is started.
		if (When.isNull(settings.getLogin())) {
			if (!isFinishing())
				DialogUtils.confirm(this, getString(R.string.alert), getString(R.string.simple_notify_error),
						new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								BuildingLessonActivity.this.finish();
							}

						});
		} else {
			verifyRequest = RequestBuilder.buildHomeRequest(BuildingLessonActivity.this, BuildingLessonActivity.this);
			// The timeout timer starts once, on the first request. Later polls reuse it, so
			// TIMEOUT counts from the first verify.
			if (When.isNull(mTimerHandler))
				initTimeoutTimer();
			// 40000 ms per attempt, 5 retries. A backoff multiplier of 1 keeps the timeout the
			// same on every retry.
			verifyRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
					MAXIMUM_RETRY_ATTEMPTS, 1));
			API.getRequestQueue().add(verifyRequest);
		}
	}

	/**
	 * @param response
	 * @return true if the response and its status are not null
	 */
	private boolean isResponseValid(Lesson response) {
		return When.notNull(response) && When.notNull(response.getStatus());
	}

	/**
	 * Stop the Home Page web service request
	 */
	private void stopRequest() {
		// A request that has already delivered is left alone, so only a pending one is cancelled.
		if (When.notNull(verifyRequest) && !verifyRequest.hasHadResponseDelivered()) {
			verifyRequest.cancel();
		}
	}

	private void removeHandlersCallbacks() {
		if (When.notNull(mRequestHandler) && When.notNull(mRequestRunnable)) {
			mRequestHandler.removeCallbacks(mRequestRunnable);
		}
		if (When.notNull(mTimerHandler) && When.notNull(mTimerRunnable)) {
			mTimerHandler.removeCallbacks(mTimerRunnable);
		}
	}

	/**
	 * Used to display an error dialog.
	 */
	public void abort() {
		// Stop requests, display error dialog
		removeHandlersCallbacks();
		stopRequest();
		API.getRequestQueue().cancelAll(verifyRequest);
			if (!isFinishing()) {
				ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.add(errorDialogFragment, null);
				// Allows state loss because the timer can fire after onSaveInstanceState has run.
				ft.commitAllowingStateLoss();
			}
	}

	/**
	 * The timeout timer is incremented at each step. If it is superior to
	 * TIMEOUT constant, the timeout dialog is displayed.
	 */
	private void initTimeoutTimer() {
		// Ticks every TIME_STEP. timer reaches 5000, 10000, ... 40000, which is not greater than
		// TIMEOUT. The ninth tick (45000, about 45 s) calls abort().
		mTimerRunnable = new Runnable() {
			private long timer = 0;

			@Override
			public void run() {
				timer += TIME_STEP;
				if (timer > TIMEOUT) {
					abort();
				} else {
					mTimerHandler.postDelayed(this, TIME_STEP);
				}
			}
		};
		mTimerHandler = new Handler();
		mTimerHandler.postDelayed(mTimerRunnable, TIME_STEP);
	}
}
