/*
 * Lets the user confirm their account, showing the stored login's email, by tapping a button or by
 * opening a link. Both paths end in verify, which queues a string request to the config's
 * action-required URL. onResponse routes to a lesson screen when the JSON "status" is true.
 * Otherwise it marks the login valid with no active offer, broadcasts a login action and restarts
 * MainActivity in a fresh task. A link is first fetched with a plain GET on an AsyncTask, and
 * verify runs after it whatever the outcome; Back or pausing cancels an undelivered request.
 */
package com.vellevo.ggmobile.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.VolleyStringRequest;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.NetworkUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_verify)
public class VerifyActivity extends BaseActivity implements View.OnClickListener, Response.ErrorListener, VolleyListener<String>
{
	@Inject
	private VellevoSettings settings;

	@Inject
	private VellevoConfig config;

	protected Toolbar toolbar;
	private VolleyStringRequest verifyRequest;

	@InjectView(R.id.product_image)
	private ImageView productImage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		overridePendingTransition(R.anim.long_exit, R.anim.long_exit);

		setSupportProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// A missing login or email leaves the field empty instead of failing the screen.
		try {
			((TextView)findViewById(R.id.verify_email)).setText(settings.getLogin().getEmail());
		} catch (NullPointerException e) {
			((TextView)findViewById(R.id.verify_email)).setText("");
		}

		findViewById(R.id.verify_btn).setOnClickListener(this);
		findViewById(R.id.verify_feedback_link).setOnClickListener(this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setHomeAsUpIndicator(R.drawable.ic_close_intro);
        	actionBar.setTitle("");
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setElevation(0.0f);
        }

		if (Utils.isA9mobile()) {
			// The product image is looked up by name from the current product, so each product
			// needs a drawable named with the "vellevo_" prefix and its product key.
			int drawableId = getResources().getIdentifier("vellevo_" + settings.getCurrentProduct(), "drawable", getPackageName());
			productImage.setImageDrawable(getResources().getDrawable(drawableId));
		}

		// These variants, outside the multi-product build, use one shared logo instead.
		if ((Utils.isHotelBorbollon(this) || Utils.isWunderbla(this)) && !Utils.isA9mobile()) {
			productImage.setImageResource(getResources().getIdentifier("app_logo_verify_activity", "drawable", getPackageName()));
		}

		// Opened from a link: the link's URL is requested before verifying.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			verifyFromLink(intent.getData().toString());
		}
	}

	@Override
	public void onBackPressed()
	{
		stopRequest();
		// Backing out of an account not marked valid drops the stored login, so the user must sign
		// in again.
		if (!settings.getIsValid())
			settings.clearLogin();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing drops an in-flight check; the user has to tap again after returning.
		stopRequest();
	}

	public void onClick(View view)
	{
		if (view.getId() == R.id.verify_btn) {
			verify();
		}
		if (view.getId() == R.id.verify_feedback_link) {
			Utils.showLoginProblemDialog(this, settings, config);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onResponse(String response)
	{
		setSupportProgressBarIndeterminateVisibility(false);
		try
		{
			JSONObject json = new JSONObject(response);
			// optBoolean yields false when "status" is absent or not a boolean, so such replies
			// take the second branch.
			if (json.optBoolean("status")) {
				// success
				Class activity = settings.getLogin().isActionRequired() ? ActionBeforeLessonWebViewActivity.class : BuildingLessonActivity.class;
				startActivity(new Intent(this, activity));
				finish();
			} else {
				settings.setUserHasAnActiveOffer(false);
				settings.setIsValid(true);
				Intent i = new Intent();
				i.setAction("com.vellevo.action.LOGIN");
				sendBroadcast(i);

				Intent main = new Intent(this, MainActivity.class);
				// NEW_TASK with CLEAR_TASK discards the current back stack, so MainActivity
				// becomes the only activity.
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(main);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON shows the same alert as a network error, skipped if the activity is
			// already closing.
			if (!isFinishing()) DialogUtils.alert(this, getString(R.string.alert), getString(R.string.verify_error));
		}
	}

	public void onErrorResponse(VolleyError error)
	{
		setSupportProgressBarIndeterminateVisibility(false);
		if (!isFinishing()) DialogUtils.alert(this, getString(R.string.alert), getString(R.string.verify_error));
	}

	private void verify()
	{
		setSupportProgressBarIndeterminateVisibility(true);
		verifyRequest = RequestBuilder.buildStringRequest(this, config.getActionRequired());
		API.getRequestQueue().add(verifyRequest);
	}

	private void stopRequest()
	{
		// Only an unanswered request is cancelled; a delivered one is left as is.
		if (When.notNull(verifyRequest) && !verifyRequest.hasHadResponseDelivered())
			verifyRequest.cancel();
	}

	private void verifyFromLink(final String url)
	{
		if (!NetworkUtils.hasNetworkConnection(getApplicationContext())) {
			// With no connection a dialog offers retrying this same link or doing nothing.
			DialogUtils.networkError(this,
				new Runnable()
				{
					public void run()
					{
						verifyFromLink(url);
					}
				},
				new Runnable()
				{
					public void run()
					{
					}
				});
		} else {
			new VerifyTask().execute(url);
		}
	}

	class VerifyTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			HttpURLConnection connection;

			try {
				// A malformed URL or failed open is reported to Crashlytics and skips the request
				// entirely.
				connection = (HttpURLConnection) new URL(params[0]).openConnection();
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				return "";
			}

			try {
				connection.setRequestMethod("GET");
				connection.connect();

				// Any status other than 200 becomes an exception so it is handled with the other
				// failures.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(connection.getResponseMessage());
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				if (!isFinishing()) DialogUtils.alert(getApplicationContext(), getString(R.string.simple_notify_error));
			} finally {
				// Reached only when a connection object exists, since the first try returns early
				// otherwise.
				connection.disconnect();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Verification runs whether or not the link request succeeded.
			verify();
		}
	}
}
