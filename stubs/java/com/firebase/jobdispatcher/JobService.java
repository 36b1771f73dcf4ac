package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher's JobService: started by the dispatcher when a job is due,
 * it hands the job's tag and extras to onStartJob.
 */
public abstract class JobService extends Service {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_JOB = "com.firebase.jobdispatcher.EXTRAS";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Jobs come by startService here; the library binds to its JobService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A job that has no more work to do (false) ends its service at once.
        if (intent == null || !onStartJob(new JobParameters(intent.getStringExtra(EXTRA_TAG), intent.<Bundle>getParcelableExtra(EXTRA_JOB))))
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
