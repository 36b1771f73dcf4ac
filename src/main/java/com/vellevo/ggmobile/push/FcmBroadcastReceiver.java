/*
 * Receives Firebase Cloud Messaging messages and hands each one to FcmJobService as a scheduled
 * job rather than handling it here. The message's data map is copied into the job's extras, and
 * the job is tagged with JOB_ID. FcmJobService checks that tag before it shows a notification. New
 * tokens are stored in the injected settings.
 */
package com.vellevo.ggmobile.push;

import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.guice.Settings;

import java.util.Map;

public class FcmBroadcastReceiver extends FirebaseMessagingService {

	public static final String JOB_ID = "JOB_REMOTE_NOTIFICATION";

	@Inject
	@Settings
	private VellevoSettings settings;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// build necessary objects for setting up the job
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));

		Bundle myExtrasBundle = new Bundle();
		// Copies each data entry as a string extra. FcmJobService only shows a notification when
		// the "alert" key is present.
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet())
			myExtrasBundle.putString(entry.getKey(), entry.getValue());

		Job myJob = dispatcher.newJobBuilder()
				// the JobService that will be called
				.setService(FcmJobService.class)
				// uniquely identifies the job
				.setTag(JOB_ID)
				// pass the message data to the job
				.setExtras(myExtrasBundle).build();
		// mustSchedule throws if the dispatcher cannot schedule the job, instead of returning a
		// result code.
		dispatcher.mustSchedule(myJob);
	}

	@Override
	public void onNewToken(String token) {
		// If the settings were not injected, the new token is silently dropped.
		if (settings != null)
			settings.setFcmRegistrationId(token);
	}
}
