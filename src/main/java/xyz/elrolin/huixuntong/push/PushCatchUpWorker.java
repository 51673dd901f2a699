/*
 * Runs one catch-up pass per WorkManager invocation and maps the result: only RETRY asks
 * WorkManager to retry with backoff, and every other result, including NOT_ELIGIBLE and
 * CREDENTIAL_REJECTED, reports success.
 */
package xyz.elrolin.huixuntong.push;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class PushCatchUpWorker extends Worker {
    public PushCatchUpWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        PushCatchUp.Result result = PushCatchUp.run(getApplicationContext());
        return result == PushCatchUp.Result.RETRY
            ? ListenableWorker.Result.retry()
            : ListenableWorker.Result.success();
    }
}
