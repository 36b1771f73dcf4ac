package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for Firebase JobDispatcher (not served): a scheduler on the main looper. A job runs
 * when its execution window opens, by starting its JobService; a recurring job is then scheduled
 * again. Jobs live as long as the process.
 */
public class FirebaseJobDispatcher {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(final Job job) {
        // Runs at the window start on the main looper, not through Google Play services.
        HANDLER.postAtTime(new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, job.service).setAction("com.firebase.jobdispatcher.ACTION_EXECUTE")
                        .putExtra(JobService.EXTRA_TAG, job.tag).putExtra(JobService.EXTRA_JOB, job.extras));
                if (job.recurring)
                    mustSchedule(job);
            }
        }, job.tag.intern(), SystemClock.uptimeMillis() + job.trigger.windowStart * 1000L);
    }

    /**
     * Removes every pending job with this tag.
     */
    public void cancel(String tag) {
        HANDLER.removeCallbacksAndMessages(tag.intern());
    }
}
