package xyz.elrolin.huixuntong.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * Per-origin heartbeat memory: repeated idle cuts halve the requested
 * interval, down to 45 s, and an origin can be remembered as preferring the
 * legacy path for a day.
 */
final class HeartbeatIntervals {
    static final String PREFERENCES = "receiver_heartbeat_v1";

    /** Sustained idle cuts required before halving. */
    static final int LOSSES_BEFORE_HALVING = 2;
    /**
     * One day: 24 × 60 × 60 × 1000 ms.
     */
    static final long REMEMBER_MILLIS = 86_400_000L;

    /**
     * Implementations return 0 for a missing key, and 0 is treated as "not set" throughout.
     */
    interface Store {
        long get(String key);
        void put(String key, long value);
        void remove(String key);
    }

    private final Store store;
    private final LongSupplier wallClock;

    HeartbeatIntervals(Store store, LongSupplier wallClock) {
        this.store = store;
        this.wallClock = wallClock;
    }

    static HeartbeatIntervals forContext(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return new HeartbeatIntervals(new Store() {
            @Override
            public long get(String key) {
                return preferences.getLong(key, 0L);
            }

            @Override
            public void put(String key, long value) {
                preferences.edit().putLong(key, value).apply();
            }

            @Override
            public void remove(String key) {
                if (preferences.contains(key)) {
                    preferences.edit().remove(key).apply();
                }
            }
        }, System::currentTimeMillis);
    }

    /** Fixed-width digest key for a normalized origin. */
    static String originKey(String normalizedOrigin) {
        // A null origin hashes as the empty string, and case and surrounding whitespace are
        // ignored.
        String value = normalizedOrigin == null ? "" : normalizedOrigin.trim()
                .toLowerCase(Locale.ROOT);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("o");
            // The first 8 digest bytes give 16 hex digits, so keys are always 17 characters, like
            // the fallback.
            for (int i = 0; i < 8; i++) {
                // %x on a negative byte formats its unsigned value, so -1 becomes "ff".
                builder.append(String.format(Locale.ROOT, "%02x", digest[i]));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException impossibleOnAndroid) {
            return "o0000000000000000";
        }
    }

    int requestedSeconds(String origin) {
        long stored = store.get(secondsKey(origin));
        // Falls back to 180 s when nothing is stored.
        if (stored <= 0) {
            return PushHeartbeat.DEFAULT_SECONDS;
        }
        // An expired deadline, or one more than a day ahead, drops both keys and falls back to the
        // default.
        if (!remembered(store.get(secondsUntilKey(origin)))) {
            store.remove(secondsKey(origin));
            store.remove(secondsUntilKey(origin));
            return PushHeartbeat.DEFAULT_SECONDS;
        }
        // Capped before the cast, so an oversized stored value cannot wrap negative.
        return PushHeartbeat.clamp((int) Math.min(Integer.MAX_VALUE, stored));
    }

    /**
     * Classifies a lost connection and returns the interval the next
     * connection should request (0 = no change). Only consecutive losses of
     * idle-alive connections count; any other loss ends the streak. The
     * halved interval never goes below 45 s and is remembered for a day.
     */
    int connectionLost(String origin, int establishedSeconds, boolean wasIdleAlive) {
        if (!wasIdleAlive) {
            store.remove(streakKey(origin));
            return 0;
        }
        // A negative stored streak counts as 0.
        long streak = Math.max(0, store.get(streakKey(origin))) + 1;
        if (streak < LOSSES_BEFORE_HALVING) {
            store.put(streakKey(origin), streak);
            return 0;
        }
        // The streak restarts after halving, so two more idle cuts are needed before the next
        // halving.
        store.remove(streakKey(origin));
        int current = PushHeartbeat.clamp(establishedSeconds);
        // For example, 180 becomes 90, then 45; when halving cannot go lower, 0 is returned and
        // nothing is stored.
        int halved = Math.max(PushHeartbeat.MIN_SECONDS, current / 2);
        if (halved >= current) {
            return 0;
        }
        store.put(secondsKey(origin), halved);
        store.put(secondsUntilKey(origin), wallClock.getAsLong() + REMEMBER_MILLIS);
        return halved;
    }

    /** A network change resets the idle-cut streak. */
    void networkChanged(String origin) {
        store.remove(streakKey(origin));
    }

    /** Whether this origin is currently remembered as preferring the legacy path. */
    boolean prefersLegacy(String origin) {
        long until = store.get(legacyKey(origin));
        // 0 means never set, so no expiry cleanup is needed.
        if (until == 0) {
            return false;
        }
        if (remembered(until)) {
            return true;
        }
        store.remove(legacyKey(origin));
        return false;
    }

    /** Prefers the legacy path for this origin for a day. */
    void rememberLegacy(String origin) {
        store.put(legacyKey(origin), wallClock.getAsLong() + REMEMBER_MILLIS);
    }

    void rememberHeartbeat(String origin) {
        store.remove(legacyKey(origin));
    }

    private boolean remembered(long until) {
        long remaining = until - wallClock.getAsLong();
        // The upper bound rejects deadlines more than a day ahead, for example after the wall
        // clock was set back.
        return remaining > 0 && remaining <= REMEMBER_MILLIS;
    }

    private static String secondsKey(String key) {
        return "seconds." + key;
    }

    private static String secondsUntilKey(String key) {
        return "seconds_until." + key;
    }

    private static String streakKey(String key) {
        return "idle_cuts." + key;
    }

    private static String legacyKey(String key) {
        return "legacy_until." + key;
    }
}
