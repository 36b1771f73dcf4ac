/*
 * Posts lesson answers that were stored in settings and clears them once the server accepts them.
 * sendSavedLesson reads the stored URL and JSON and queues a request with this object as both
 * listeners. onResponse then empties both stored values. onErrorResponse only logs, so the answers
 * stay stored for a later call.
 */
package com.vellevo.ggmobile.lesson;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.json.MessageResponseJson;
import com.vellevo.ggmobile.utils.When;

import java.io.UnsupportedEncodingException;

public class AnswersSender implements Response.Listener<MessageResponseJson>, Response.ErrorListener {

	/**
	 * Context used when a response arrives; when it is null, nothing is cleared.
	 */
	private Context context;

	public AnswersSender(final Context ctx) {
		this.context = ctx;
	}

	@Override
	public void onErrorResponse(final VolleyError error) {
		if (When.notNull(error) && When.notNull(error.getMessage())) {
            FirebaseCrashlytics.getInstance().log("onErrorResponse from AnswersSender: " + error.getMessage());
		}
	}

	@Override
	public void onResponse(final MessageResponseJson response) {
		if (context != null) {
			final VellevoSettings settings = new VellevoSettings(context);
			settings.setLessonAnswersJson("");
			settings.setLessonAnswersPostUrl("");
		}
	}

	public void sendSavedLesson(final Context ctx) {
		final VellevoSettings settings = new VellevoSettings(ctx);
		final String postUrl = settings.getLessonAnswersPostUrl();
		final String payload = settings.getLessonAnswersJson();

		// Sends only when neither stored value is the empty string; the request body is the stored
		// JSON encoded as UTF-8.
		if ( ! "".equalsIgnoreCase(postUrl) && ! "".equalsIgnoreCase(payload)) {
			try {
				API.getRequestQueue().add(
					RequestBuilder.buildLessonAnswersRequest(
						ctx, settings.getLessonAnswersPostUrl(), settings.getLessonAnswersJson().getBytes("UTF-8"), this, this
					)
				);
			} catch (UnsupportedEncodingException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}
}
