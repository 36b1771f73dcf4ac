/*
 * Registers and unregisters this device's Firebase token with the server, using static settings
 * and config that are injected into the static fields. Both entry points first check for Google
 * Play services. Registering fetches the current token, stores it in settings, and posts it with
 * active set to "1" when logged in. Unregistering uses the stored token, or fetches one if none is
 * stored. It posts with active set to "0" and then clears the stored token. The posts are built in
 * fireApiRequest and added to the shared API request queue from an AsyncTask.
 */
package com.vellevo.ggmobile.push;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.api.json.ResponseJson;
import com.vellevo.ggmobile.guice.Config;
import com.vellevo.ggmobile.guice.Settings;
import com.vellevo.ggmobile.utils.When;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

public final class FcmHandler {
	@Inject
	@Settings
	private static VellevoSettings settings;
	@Inject
	@Config
	private static VellevoConfig config;
	private static AtomicInteger counter = new AtomicInteger();

	private FcmHandler() {
	}

	/**
	 * Does nothing when Play services are unavailable. The token arrives asynchronously, and a
	 * failed token lookup is not handled here.
	 */
	public static void fireFcmRegister(final Context context) {
		if (checkPlayServices(context))
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult) {
					String regid = instanceIdResult.getToken();
					settings.setFcmRegistrationId(regid);
					registerFcm(context, regid);
				}
			});
	}

	public static void fireFcmUnRegister(final Context context) {
		if (checkPlayServices(context)) {
			// Prefers the stored token, so the server is told to deactivate the same token it was
			// given at registration.
			String oldRegistrationId = settings.getFcmRegistrationId();
			if (When.notNull(oldRegistrationId))
				unregisterFcm(context, oldRegistrationId);
			else
				FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						String regid = instanceIdResult.getToken();
						settings.setFcmRegistrationId(regid);
						unregisterFcm(context, regid);
					}
				});
		}
	}

	/**
	 * Moves request building off the main thread. The task's String result is always null.
	 */
	private static void registerFcm(final Context context, final String regid) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				fireApiRequest(regid, true, context);
				return null;
			}

			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
			}

		}.execute(null, null, null);
	}

	private static void unregisterFcm(final Context context, final String regid) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				fireApiRequest(regid, false, context);
				return null;
			}

			@Override
			protected void onPostExecute(Void msg) {
				super.onPostExecute(msg);
				// Runs after the request has been queued, not after the server replies. The stored
				// token is cleared whether or not the server accepted the call.
				settings.clearFcmRegistrationId();
			}

		}.execute(null, null, null);
	}

	private static void fireApiRequest(final String regid, boolean active, final Context context) {
		RequestBuilder<ResponseJson> builder = new RequestBuilder<ResponseJson>(ResponseJson.class);
		builder.setUrl(config.getRegisterPushURL());
		// With no listener, this class never sees the server's response.
		builder.setVolleyListener(null);
		// Counts as logged in if a login is stored or the settings report a valid state. That
		// choice decides whether the keyed POST is built.
		boolean isAuthenticated = When.notNull(settings.getLogin()) || settings.getIsValid();
		VolleyGsonRequest request = isAuthenticated ? builder.buildPOSTwithKey() : builder.buildPOST();
		request.addParam("token", regid);
		request.addParam("type", "fcm");
		// product_family is sent only when a current product is set. A value of 0 means none.
		if (settings.getCurrentProduct() != 0){
			request.addParam("product_family", String.valueOf(settings.getCurrentProduct()));
		}
		// Removes ".huawei" from the package name. For example, "a.b.app.huawei" is sent as
		// "a.b.app", so both builds report the same app name.
		request.addParam("app_name", settings.getContext().getPackageName().replace(".huawei", ""));
        // "1" only when registering while logged in. Unregistering always sends "0", and so does
        // registering while logged out.
        request.addParam("active", active && isAuthenticated ? "1" : "0");
		// If API.init fails, the error is printed and the request is still added to the queue.
		try {
			API.init(context);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		API.getRequestQueue().add(request);
	}

	private static boolean checkPlayServices(Context context) {
		final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		// Any result other than SUCCESS counts as unavailable, including states that an update
		// could resolve.
		return apiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
}
