/*
 * Stateless timing rules for the receiver's scheduling: picking the earliest pending time, sizing
 * the keep-alive deferral, measuring how late a punctual wakeup ran, deciding whether a wake lock
 * is held through a wait, and whether an armed wakeup should move. Negative times and waits stand
 * for unset or invalid throughout.
 */
package xyz.elrolin.huixuntong.push;

/** 接收服务调度用的纯计算。 */
final class ReceiverSchedule {
    /** 定时唤醒在间隔之外留出的裕量。 */
    static final long KEEP_ALIVE_MARGIN_MILLIS = 60_000L;

    private ReceiverSchedule() {
    }

    /** 取非负时刻中最早的一个；都为负时返回 -1。 */
    static long earliest(long... times) {
        // Example: earliest(-1, 500, 200) returns 200, and a call with no arguments returns -1.
        long earliest = -1L;
        for (long time : times) {
            if (time < 0L) {
                continue;
            }
            if (earliest < 0L || time < earliest) {
                earliest = time;
            }
        }
        return earliest;
    }

    /** 定时唤醒的推迟量：间隔加裕量，至少 5 分钟。 */
    static long keepAliveDeferral(long intervalMillis) {
        // Adds the margin, then floors at KeepAliveAlarm.INTERVAL_MILLIS; e.g. a 10-minute
        // interval gives 11 minutes unless that floor is larger.
        return Math.max(KeepAliveAlarm.INTERVAL_MILLIS, intervalMillis + KEEP_ALIVE_MARGIN_MILLIS);
    }

    /** 被冻结的时长；不足 {@link #FROZEN_LATENESS_MILLIS} 时返回 0。 */
    static long frozenFor(boolean punctual, long dueAt, long now) {
        if (!punctual || dueAt < 0L) {
            return 0L;
        }
        long frozenFor = now - dueAt;
        // Example: due 10:00 and running 10:04 is 4 min late, under 5, so 0; at 10:06 it returns 6
        // min.
        return frozenFor >= FROZEN_LATENESS_MILLIS ? frozenFor : 0L;
    }

    /** 晚到多久才算被冻结。 */
    static final long FROZEN_LATENESS_MILLIS = 5L * 60_000L;

    static final long WAKEUP_SLACK_MILLIS = 500L;

    /** 恢复期间唤醒锁的最长持有时间。 */
    static final long RECOVERY_WAKE_LOCK_MAX_MILLIS = 30_000L;

    /** 等待时长加上握手时长不超过 {@link #RECOVERY_WAKE_LOCK_MAX_MILLIS} 时，等待期间继续持有唤醒锁。 */
    static boolean holdWakeLockAcrossWait(long waitMillis, long handshakeMillis) {
        // A negative wait never holds. Example: 20 s + 10 s = 30 s holds, and 20 s + 11 s does
        // not.
        return waitMillis >= 0L && waitMillis + handshakeMillis <= RECOVERY_WAKE_LOCK_MAX_MILLIS;
    }

    static boolean runsHealthLoop(boolean interactive, boolean legacyLiveness) {
        // Either flag alone is enough to run the loop.
        return legacyLiveness || interactive;
    }

    /** 唤醒时刻变动达到此值才重新调度。 */
    static final long WAKEUP_MOVE_MILLIS = 30_000L;

    /** 尚未调度、新时刻更早，或推后至少 {@link #WAKEUP_MOVE_MILLIS} 时才移动唤醒。 */
    static boolean shouldMoveWakeup(long armedAt, long triggerAt) {
        // Example: armed at 100 s, a trigger at 90 s moves, 110 s does not, 130 s does.
        return armedAt < 0L || triggerAt < armedAt || triggerAt - armedAt >= WAKEUP_MOVE_MILLIS;
    }
}
