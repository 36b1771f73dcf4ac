/*
 * Lets a user choose a lesson language and sends a registration POST built from the email and
 * social sign-up flag passed in the launching intent. onCreate reads those extras and the language
 * choices from the config, creates the response listener and fills the spinner. The validate
 * button builds the request, attachParams adds the form fields, and the request goes on the shared
 * queue. A successful response reaches continueSignUp, which stores the login and opens the next
 * screen; failures show an alert and enable the button again.
 */
package com.vellevo.ggmobile.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.UserCheckerUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_choose_language)
public class ChooseLanguageActivity extends BaseActivity implements View.OnClickListener {
	@Inject
	protected VellevoSettings settings;
	@Inject
	private VellevoConfig config;
	@InjectView(R.id.toolbar)
	private Toolbar toolbar;
	@InjectView(R.id.choose_lang_validate_btn)
	private Button langSignUpButton;

	String email;
	@InjectView(R.id.iwant)
	private TextView iWant;
	@InjectView(R.id.language_spinner)
	private Spinner languageSpinner;
	int social_signup;

	/**
	 * Each entry is a list whose element 0 is the language code sent to the server and element 1
	 * is the label shown in the spinner. Spinner positions index this list directly.
	 */
	private List<List<String>> supportedLangs;

	protected VolleyListener<Login> authListener;

	@InjectView(R.id.lang_spinner_button)
	private Button langSpinnerButton;
	
	@InjectView(R.id.progress)
	private ProgressBar progress;
	FirebaseJobDispatcher dispatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_intro);
			actionBar.setElevation(0);
		}

		// The launching intent must carry extras, or this line fails; a missing SOCIAL_SIGNUP key
		// reads as 0.
		Bundle infos = getIntent().getExtras();
		email = infos.getString("EMAIL");
		social_signup = infos.getInt("SOCIAL_SIGNUP");
		iWant.setText(config.getSupportedLangs().getLabel());
		supportedLangs = config.getSupportedLangs().getChoices();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
		langSpinnerButton.setOnClickListener(this);
		langSignUpButton.setOnClickListener(this);
		
		dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

		// Both callbacks hide the progress bar. Only the error path enables the button here,
		// because continueSignUp enables it itself.
		authListener = new VolleyListener<Login>() {
			@Override
			public void onResponse(Login response) {
				dismissDialog();
				progress.setVisibility(View.GONE);
				continueSignUp(response);

			}

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissDialog();
				System.out.println(error.getLocalizedMessage());
				progress.setVisibility(View.GONE);
				if (!isFinishing())
					DialogUtils.alert(ChooseLanguageActivity.this, getString(R.string.simple_notify_error));
				langSignUpButton.setEnabled(true);
			}
		};
		// Needs supportedLangs, which is assigned above.
		setupAuthentication();
	}

	/**
	 * A null response and a response with a false status each show an alert and keep this screen
	 * open. Only a true status stores the login, and the email from the extras replaces the
	 * response's email only when it is usable.
	 */
	private void continueSignUp(Login resp) {
		if (When.notNull(resp)) {
			if (resp.getStatus()) {
				if (When.isUsable(email))
					resp.setEmail(email);
				settings.setLogin(resp);

				UserCheckerUtils.checkUserOffer(config);
				dispatcher.cancel("JOB_LOCAL_NOTIFICATION");
				if(!Utils.isMemorable())
					Utils.scheduleNotification(this);

				// Screen choice: a required action opens the web view. Otherwise, on A9 with a
				// previous product set, the product is reset to 0 and the lesson is built. In the
				// remaining case new users go to BuildingLessonActivity and returning users go to
				// VerifyActivity.
				if (resp.isActionRequired()){
					startActivity(new Intent(this, ActionBeforeLessonWebViewActivity.class));
				}
				else {
					if(Utils.isA9mobile() && settings.getPreviousProduct() != 0) {
						settings.setPreviousProduct(0);
						startActivity(new Intent(this, BuildingLessonActivity.class));
					}
					else
						startActivity(new Intent(this, resp.getIsNewUser() ? BuildingLessonActivity.class : VerifyActivity.class));
				}
				finish();
			} else {
				if (!isFinishing())
					DialogUtils.alert(this, getString(R.string.email_not_found_alert_message));
			}
		} else {
			if (!isFinishing())
				DialogUtils.alert(this, getString(R.string.simple_notify_error));
		}
		// Runs on every path, so the button disabled in onClick can be used again after any alert.
		langSignUpButton.setEnabled(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_lang_validate_btn:
			// Disabled until a response arrives, so one tap sends one registration request.
			v.setEnabled(false);
			RequestBuilder<Login> builder = new RequestBuilder<Login>(Login.class);
			builder.setUrl(config.getRegistrationURL());
			builder.setVolleyListener(authListener);
			startAuthProcess(builder.buildPOST());

			break;
			
	        case R.id.lang_spinner_button:
	            languageSpinner.performClick();
	            break;
		}

	}

	/**
	 * Spinner position n shows the label at supportedLangs.get(n).get(1).
	 */
	private void setupAuthentication() {
		ArrayList<String> langListArray = new ArrayList<String>();
		for (List<String> lang : supportedLangs)
			langListArray.add(lang.get(1));

		ArrayAdapter<String> langAdapter = new ArrayAdapter<>(this, R.layout.vellevo_spinner_dropdown_item, langListArray);

		langAdapter.setDropDownViewResource(R.layout.vellevo_spinner_dropdown_item);

		languageSpinner.setAdapter(langAdapter);
	    languageSpinner.setSelection(0);
	}

	private void startAuthProcess(VolleyGsonRequest<Login> auth_request) {
		auth_request = attachParams(auth_request);

		API.getRequestQueue().add(auth_request);
		progress.setVisibility(View.VISIBLE);

	}

	private VolleyGsonRequest<Login> attachParams(VolleyGsonRequest<Login> request) {
		// A product family of 0 sends no product_family parameter.
		String productFamily = String.valueOf(config.getConf().getProductFamily());
		if (When.isUsable(productFamily) && !productFamily.equals("0"))
			request.addParam("product_family", productFamily);
		
		request.addParam("firstname", "");
		request.addParam("lastname", "");
		request.addParam("emailaddress", email);
		// The country code comes from the device locale, not from the chosen language.
		request.addParam("countrycode", getResources().getConfiguration().locale.getCountry());
		request.addParam("userlang", getLangCode());
		request.addParam("social_signup", String.valueOf(social_signup));
		return request;
	}
	
	/**
	 * Returns the code at the selected spinner position, for example position 1 sends
	 * supportedLangs.get(1).get(0). If the spinner is missing or hidden, it records an exception,
	 * enables the button and falls back to position 0.
	 */
	private String getLangCode() {
		int lang = 0;
		if (When.notNull(languageSpinner) && languageSpinner.getVisibility() == View.VISIBLE) {
			lang = languageSpinner.getSelectedItemPosition();
		} else {
			langSignUpButton.setEnabled(true);
			FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to get language from spinner"));
			return supportedLangs.get(lang).get(0);
		}
		return supportedLangs.get(lang).get(0);
	}
}
