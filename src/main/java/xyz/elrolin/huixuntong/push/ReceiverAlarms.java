/*
 * Schedules and cancels wake-up alarms on the elapsed-realtime clock, choosing between exact and
 * inexact delivery. From API 31 the mode follows AlarmManager.canScheduleExactAlarms(), and set()
 * tries an exact alarm when the mode is EXACT. If the system refuses that with a
 * SecurityException, set() falls back to an inexact alarm. The caller supplies a factory so the
 * PendingIntent can differ by mode and learns which mode was actually used. System errors are
 * turned into INEXACT, null or no-op results.
 */
package xyz.elrolin.huixuntong.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.function.Function;

/** Selects an exact receiver alarm only after Android grants exact-alarm access. */
final class ReceiverAlarms {

    enum Mode {
        EXACT,
        INEXACT
    }

    private ReceiverAlarms() {
    }

    /**
     * Below API 31 the result is always EXACT; for example, mode(30, false) is EXACT, while
     * mode(33, false) is INEXACT.
     */
    static Mode mode(int sdkInt, boolean canScheduleExactAlarms) {
        return sdkInt >= 31 && !canScheduleExactAlarms ? Mode.INEXACT : Mode.EXACT;
    }

    static Mode currentMode(Context context) {
        AlarmManager alarmManager = alarmManager(context);
        if (alarmManager == null) {
            // Without a usable manager, exact alarms cannot be relied on.
            return Mode.INEXACT;
        }
        return currentMode(alarmManager);
    }

    private static Mode currentMode(AlarmManager alarmManager) {
        boolean canScheduleExact = true;
        // canScheduleExactAlarms exists only from Android S, so it is not called on older
        // releases; if it throws, access is treated as denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                canScheduleExact = alarmManager.canScheduleExactAlarms();
            } catch (RuntimeException ignored) {
                canScheduleExact = false;
            }
        }
        return mode(Build.VERSION.SDK_INT, canScheduleExact);
    }

    /** Returns the mode of the scheduled alarm, or null when no alarm could be set. */
    static Mode set(
            Context context,
            long triggerAtMillis,
            Function<Mode, PendingIntent> intentFactory
    ) {
        AlarmManager alarmManager = alarmManager(context);
        if (alarmManager == null) {
            return null;
        }

        // triggerAtMillis is read on the elapsed-realtime clock, not wall-clock time. After a
        // SecurityException the factory is called again with INEXACT; any other error returns null
        // without trying the fallback.
        if (currentMode(alarmManager) == Mode.EXACT) {
            try {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAtMillis,
                        intentFactory.apply(Mode.EXACT)
                );
                return Mode.EXACT;
            } catch (SecurityException ignored) {
                // Exact access refused; fall back to an inexact alarm.
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        try {
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    intentFactory.apply(Mode.INEXACT)
            );
            return Mode.INEXACT;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Only exact alarms while battery optimizations are ignored count as punctual. */
    static boolean isPunctual(Context context, Mode mode) {
        return mode == Mode.EXACT && PushCatchUp.isIgnoringBatteryOptimizations(context);
    }

    static void cancel(Context context, PendingIntent intent) {
        AlarmManager alarmManager = alarmManager(context);
        if (alarmManager == null) {
            return;
        }
        try {
            alarmManager.cancel(intent);
        } catch (RuntimeException ignored) {
            // Cancellation failures are ignored.
        }
    }

    /**
     * Uses the application context; a failed lookup gives null, which every caller checks before
     * use.
     */
    private static AlarmManager alarmManager(Context context) {
        try {
            return (AlarmManager) context.getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
