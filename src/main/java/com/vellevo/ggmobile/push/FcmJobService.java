/*
 * Runs the jobs scheduled for incoming push messages and for the local notification tags. When a
 * job carries an "alert" text, it shows that text as a notification that opens MainActivity. The
 * work finishes within onStartJob, so no job stays pending. Every notification shares one id, so a
 * new notification replaces the one already showing.
 */
package com.vellevo.ggmobile.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.MainActivity;

public class FcmJobService extends JobService {

	public static final String KEY_FCM_MESSAGE = "alert";

	private static final String NOTIFICATION_CHANNEL_ID = "com.vellevo.hotelborbollon";
	/**
	 * Uses a string resource id as the notification id, so every notification posted here reuses
	 * the same slot.
	 */
	private static final int NOTIFICATION_ID = R.string.app_name;

	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		Bundle myExtrasBundle = jobParameters.getExtras();
		// A job without extras has no message, so it ends at once.
		if (myExtrasBundle == null)
			return false;

		// Only the four known tags are handled, and only when the extra exists. Returning false
		// tells the dispatcher there is no pending work.
		if ((jobParameters.getTag().equals(FcmBroadcastReceiver.JOB_ID) || jobParameters.getTag().equals(
				"JOB_LOCAL_NOTIFICATION") || jobParameters.getTag().equals(
				"JOB_LOCAL_NOTIFICATION_2") || jobParameters.getTag().equals(
				"JOB_LOCAL_NOTIFICATION_3"))
				&& myExtrasBundle.containsKey(KEY_FCM_MESSAGE)) {
			String message = myExtrasBundle.getString(KEY_FCM_MESSAGE);
			showNotification(message);
		}

		// The notification is posted synchronously above, so the job is finished by the time this
		// returns.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// Returning false asks the dispatcher not to reschedule a stopped job.
		return false;
	}

	private void showNotification(String message) {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Brings an existing MainActivity to the top and clears the activities above it, instead
		// of starting a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		final PendingIntent contentIntent;
		// the "try our apps" message gets its own action and a back stack
		if (message.equals(getResources().getString(R.string.try_our_apps))) {
			// The message text becomes the intent action, which lets MainActivity tell this case
			// apart.
			notificationIntent.setAction(message);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(notificationIntent);
			// The current time, cast to int, serves as the request code, so each of these pending
			// intents is distinct. FLAG_UPDATE_CURRENT refreshes the extras on a matching one.
			contentIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager == null)
			return;

		// Notification channels exist only from Android O onward. Creating a channel that already
		// exists again is allowed, so this runs on every notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					"Notifications", NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// From Lollipop onward, the notification gets a tint color, the launcher image as a large
		// icon, and a separate small icon. Older versions use the launcher image as the small
		// icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setColor(getResources().getColor(R.color.logo_color));
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch_rounded));
			mBuilder.setSmallIcon(R.drawable.ic_notification_small);
		} else
			mBuilder.setSmallIcon(R.mipmap.ic_launch_rounded);

		mBuilder.setContentTitle(getString(R.string.app_name));
		// BigTextStyle lets a long message expand beyond the single line that setContentText
		// shows.
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		mBuilder.setAutoCancel(true);
		mBuilder.setContentText(message);
		mBuilder.setContentIntent(contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
