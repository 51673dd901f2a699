/*
 * Computes jittered reconnect delays whose ceiling doubles from 1 s with each failure, up to 60 s.
 */
package xyz.elrolin.huixuntong.push;

import java.util.Random;

/** Exponential reconnect schedule with jitter, capped at 60 seconds. */
final class ReconnectBackoff {
    private static final long MAX_DELAY_MILLIS = 60_000L;
    private static final long INITIAL_DELAY_MILLIS = 1_000L;

    private ReconnectBackoff() {}

    static long maxDelayForAttempt(int failureCount) {
        int attempt = Math.max(0, Math.min(failureCount, 30));
        long multiplier = 1L << Math.min(attempt, 16);
        return Math.min(MAX_DELAY_MILLIS, INITIAL_DELAY_MILLIS * multiplier);
    }

    static long nextDelayMillis(int failureCount, Random random) {
        long max = maxDelayForAttempt(failureCount);
        long min = Math.max(1L, max / 2L);
        double fraction = random == null ? 0.5d : random.nextDouble();
        // fraction is below 1, so the result spans min to max inclusive. For example, failureCount
        // 3 gives max 8000 and min 4000, and a null random yields 6000.
        return min + (long) (fraction * (max - min + 1L));
    }
}
