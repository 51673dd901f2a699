/*
 * Registers and cancels one named periodic job that runs PushCatchUpWorker; both calls swallow
 * runtime failures, so callers never see an error.
 */
package xyz.elrolin.huixuntong.push;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Periodic WorkManager schedule for the offline catch-up path. */
final class PushCatchUpScheduler {
    /**
     * A 15-minute period with a 5-minute flex lets the job run in the last 5 minutes of each
     * period, that is between minute 10 and minute 15.
     */
    static final long INTERVAL_MINUTES = 15L;
    static final long FLEX_MINUTES = 5L;
    static final String UNIQUE_WORK_NAME = "push-catch-up";

    private PushCatchUpScheduler() {
    }

    static void ensureScheduled(Context context) {
        try {
            // The job runs only while a network is connected. When the worker returns retry,
            // WorkManager waits 1 minute and doubles the delay on each later retry.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                PushCatchUpWorker.class,
                INTERVAL_MINUTES,
                TimeUnit.MINUTES,
                FLEX_MINUTES,
                TimeUnit.MINUTES
            )
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build();
            // KEEP leaves an existing job with this name untouched, so calling this again neither
            // resets its timer nor applies changed settings.
            WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                );
        } catch (RuntimeException ignored) {
            // Scheduling is best-effort.
        }
    }

    static void cancel(Context context) {
        try {
            WorkManager.getInstance(context.getApplicationContext())
                .cancelUniqueWork(UNIQUE_WORK_NAME);
        } catch (RuntimeException ignored) {
        }
    }
}
