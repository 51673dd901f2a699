/*
 * Schedules and cancels the keepalive broadcast to KeepAliveReceiver through ReceiverAlarms, timed
 * on the elapsed-realtime clock. Every pending intent uses the same request code, action and
 * target with FLAG_UPDATE_CURRENT, so each call refers to one PendingIntent and only its extras
 * are refreshed. The extras carry the planned trigger time and whether the alarm mode chosen was
 * punctual.
 */
package xyz.elrolin.huixuntong.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

final class KeepAliveAlarm {
    static final long INTERVAL_MILLIS = 5L * 60L * 1_000L;
    static final long MIN_DELAY_MILLIS = 60L * 1_000L;
    static final String ACTION = "xyz.elrolin.huixuntong.action.KEEP_ALIVE";
    static final String EXTRA_TRIGGER_AT = "xyz.elrolin.huixuntong.extra.KEEP_ALIVE_TRIGGER_AT";
    static final String EXTRA_PUNCTUAL = "xyz.elrolin.huixuntong.extra.KEEP_ALIVE_PUNCTUAL";
    private static final int REQUEST_CODE = 19265;

    private KeepAliveAlarm() {
    }

    static void schedule(Context context) {
        scheduleAfter(context, INTERVAL_MILLIS);
    }

    static void scheduleAfter(Context context, long delayMillis) {
        // The delay has a floor of one minute, so scheduleAfter with 10 000 ms fires after 60 s;
        // elapsed realtime ignores changes to the wall clock.
        long triggerAt = SystemClock.elapsedRealtime()
                + Math.max(MIN_DELAY_MILLIS, delayMillis);
        ReceiverAlarms.set(context, triggerAt,
                mode -> pendingIntent(context, triggerAt, ReceiverAlarms.isPunctual(context, mode)));
    }

    /** While the connection is healthy, schedules the next keepalive after the deferral. */
    static void deferWhileHealthy(Context context, long windowMillis) {
        scheduleAfter(context, ReceiverSchedule.keepAliveDeferral(windowMillis));
    }

    static void cancel(Context context) {
        // The placeholder extras do not matter here, because PendingIntent matching ignores
        // extras, so this refers to the scheduled alarm.
        ReceiverAlarms.cancel(context, pendingIntent(context, -1, false));
    }

    private static PendingIntent pendingIntent(Context context, long triggerAt,
            boolean punctual) {
        Context appContext = context.getApplicationContext();
        Intent operation = new Intent(appContext, KeepAliveReceiver.class)
                .setAction(ACTION)
                .putExtra(EXTRA_TRIGGER_AT, triggerAt)
                .putExtra(EXTRA_PUNCTUAL, punctual);
        return PendingIntent.getBroadcast(appContext, REQUEST_CODE, operation,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
