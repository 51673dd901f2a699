/*
 * Handles the keep-alive alarm broadcast. It records the firing and reports any suspension
 * measured from the alarm's extras. It then either cancels the alarm when recovery is no longer
 * wanted, or re-arms it and runs catch-up on a background thread. goAsync keeps the broadcast open
 * and a time-bounded partial wake lock keeps the CPU awake while the single executor thread works.
 * The finally block finishes the broadcast and then releases the lock, whatever the catch-up
 * outcome.
 */
package xyz.elrolin.huixuntong.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the keep-alive alarm as a bounded background-work opportunity.
 */
public final class KeepAliveReceiver extends BroadcastReceiver {
    /**
     * The wake lock expires after 25 seconds even if release is never reached, which bounds how
     * long one alarm can hold the CPU.
     */
    static final long WAKE_LOCK_TIMEOUT_MILLIS = 25_000L;
    /**
     * One shared thread runs catch-up tasks one after another, so alarms arriving close together
     * queue instead of overlapping.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hxt-keepalive");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null ||
                !KeepAliveAlarm.ACTION.equals(intent.getAction())) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        ReceiverStatus.keepAliveFired();
        // The punctual flag, the scheduled trigger time (-1 when absent) and the current elapsed
        // realtime go into the calculation; only a positive result is reported.
        long frozenFor = ReceiverSchedule.frozenFor(
                intent.getBooleanExtra(KeepAliveAlarm.EXTRA_PUNCTUAL, false),
                intent.getLongExtra(KeepAliveAlarm.EXTRA_TRIGGER_AT, -1L),
                SystemClock.elapsedRealtime()
        );
        if (frozenFor > 0L) ReceiverStatus.suspensionDetected(frozenFor);
        // When recovery is no longer wanted, the alarm is cancelled and not re-armed, which ends
        // the chain of keep-alive alarms.
        if (!PushCoordinator.shouldMaintainRecovery(applicationContext)) {
            KeepAliveAlarm.cancel(applicationContext);
            return;
        }

        // Re-arm before doing any work so the heartbeat continues even if catch-up fails.
        KeepAliveAlarm.schedule(applicationContext);
        // The lock is taken before the work is queued so the device stays awake until the task
        // runs; it may be null, which release accepts.
        PowerManager.WakeLock lock = acquireWakeLock(applicationContext);
        PushCoordinator coordinator = PushCoordinator.get(applicationContext);
        coordinator.requestBackgroundRecovery();
        // After goAsync the broadcast stays pending past onReceive, so the task itself must call
        // finish.
        PendingResult result = goAsync();
        executor.execute(() -> {
            try {
                // Catch-up is skipped while a connection is already reported.
                if (!ReceiverStatus.isConnected()) {
                    PushCatchUp.run(applicationContext);
                }
            } catch (RuntimeException ignored) {
                // Catch-up failures are left to the next keep-alive.
            } finally {
                try {
                    result.finish();
                } catch (RuntimeException ignored) {
                    // The broadcast may already have been finished by the platform.
                }
                // Release runs last, after finish, so the CPU stays awake until the broadcast has
                // been completed.
                release(lock);
            }
        });
    }

    private static PowerManager.WakeLock acquireWakeLock(Context context) {
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power == null) return null;
            PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "huixuntong:keepalive");
            // Without reference counting, a single release drops the lock no matter how often it
            // was acquired.
            lock.setReferenceCounted(false);
            lock.acquire(WAKE_LOCK_TIMEOUT_MILLIS);
            return lock;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void release(PowerManager.WakeLock lock) {
        try {
            if (lock != null && lock.isHeld()) lock.release();
        } catch (RuntimeException ignored) {
            // A timeout already bounded the lock if the platform released it first.
        }
    }
}
