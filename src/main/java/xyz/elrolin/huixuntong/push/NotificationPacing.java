package xyz.elrolin.huixuntong.push;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Paces notifications: coalesces arrivals per conversation, limits audible alerts per
 * conversation and per burst, and derives an enqueue delay from smoothed interarrival times.
 */
final class NotificationPacing {
    /** A replacement inside this window of any arrival coalesces under the same tag. */
    static final long COALESCE_MILLIS = 1_000L;

    /** At most one audible or heads-up alert per conversation key inside this window. */
    static final long CONVERSATION_ALERT_GAP_MILLIS = 5_000L;

    /** Arrivals closer together than this belong to the same burst. */
    static final long BURST_GAP_MILLIS = COALESCE_MILLIS;

    /** At most one sound or heads-up alert per burst inside this window. */
    static final long BURST_ALERT_GAP_MILLIS = CONVERSATION_ALERT_GAP_MILLIS;

    /** An arrival this soon after an alert is treated as muted by the platform. */
    static final long PLATFORM_MUTE_WINDOW_MILLIS = 700L;

    /** Arrivals inside a burst are held until at least this long after the burst began. */
    static final long BATCH_DELAY_MILLIS = 600L;

    /** Target enqueue rate per second. */
    static final double TARGET_RATE = 4.0;

    /** Smoothing factors of the modelled interarrival averages. */
    private static final double[] PLATFORM_ALPHAS = {0.8, 0.7};

    /**
     * Marks an unset time. within() is always false for it.
     */
    private static final long NONE = Long.MIN_VALUE;
    /** Lower bound on one interarrival sample. */
    private static final double MINIMUM_DT_SECONDS = 0.0005;
    /** Interarrival assumed before any enqueue has been seen. */
    private static final double INITIAL_INTERARRIVAL_SECONDS = 1000.0;
    /**
     * Pruning runs only above 64 entries, so small maps are never scanned.
     */
    private static final int PRUNE_ABOVE = 64;

    private static final class Conversation {
        long postedAt = NONE;
        long alertedAt = NONE;
    }

    private final Map<String, Conversation> conversations = new HashMap<>();
    /** One smoothed interarrival time per alpha. */
    private final double[] interarrival = new double[PLATFORM_ALPHAS.length];
    private long lastArrivalAt = NONE;
    private long burstStartedAt = NONE;
    private long burstAlertedAt = NONE;
    private long lastAlertAt = NONE;
    private long lastEnqueueAt = NONE;

    /**
     * The first interarrival averages start at 1000 s, so the first enqueues get no delay.
     */
    NotificationPacing() {
        resetRate();
    }

    /**
     * Coalescing only: {@code arrivedAt} if isolated; {@code postedAt + COALESCE_MILLIS} under an
     * unexpired replacement; never earlier than the burst floor inside a burst.
     */
    long arrival(String conversationKey, long arrivedAt) {
        // A burst spans all conversations. An arrival 1000 ms or more after the previous one
        // starts a new burst.
        boolean coalesces = within(lastArrivalAt, arrivedAt, BURST_GAP_MILLIS);
        lastArrivalAt = arrivedAt;
        if (!coalesces) {
            burstStartedAt = arrivedAt;
            burstAlertedAt = NONE;
        }
        if (conversations.size() > PRUNE_ABOVE) prune(arrivedAt);
        Conversation state = conversations.get(conversationKey);
        if (state != null && within(state.postedAt, arrivedAt, COALESCE_MILLIS)) {
            // A replacement is pushed past the coalescing window, e.g. posted at 10 000 and
            // arriving at 10 300 gives 11 000.
            arrivedAt = state.postedAt + COALESCE_MILLIS;
        }
        // Inside a burst nothing goes out before the burst start plus 600 ms, e.g. a start of 10
        // 000 and an arrival at 10 200 give 10 600.
        if (coalesces) arrivedAt = Math.max(arrivedAt, burstStartedAt + BATCH_DELAY_MILLIS);
        return arrivedAt;
    }

    /** Decides whether this arrival may alert and, if so, records the alert. */
    boolean alert(String conversationKey, long committedAt, long notifyAt) {
        Conversation state = conversation(conversationKey);
        // No alert if this conversation alerted within 5 s, if notifyAt falls before the burst
        // began, or if the burst alerted less than 5 s before notifyAt.
        if (within(state.alertedAt, committedAt, CONVERSATION_ALERT_GAP_MILLIS) ||
                (burstStartedAt != NONE && notifyAt < burstStartedAt) ||
                (burstAlertedAt != NONE && notifyAt - burstAlertedAt < BURST_ALERT_GAP_MILLIS)) {
            return false;
        }
        state.alertedAt = committedAt;
        burstAlertedAt = committedAt;
        lastAlertAt = committedAt;
        return true;
    }

    /** Whether an alert was recorded within the platform mute window. */
    boolean platformMutes(long arrivedAt) {
        return within(lastAlertAt, arrivedAt, PLATFORM_MUTE_WINDOW_MILLIS);
    }

    /** Records a posted notification and feeds the enqueue rate. */
    void posted(String conversationKey, long notifyAt) {
        conversation(conversationKey).postedAt = notifyAt;
        enqueued(notifyAt);
    }

    /** Updates the smoothed enqueue rate; a clock going backwards resets it. */
    void enqueued(long notifyAt) {
        // The reset also clears lastEnqueueAt, so no sample is taken and this time becomes the new
        // baseline.
        if (lastEnqueueAt != NONE && notifyAt < lastEnqueueAt) resetRate();
        if (lastEnqueueAt != NONE) {
            // The sample is floored at 0.5 ms, so identical timestamps still pull the averages
            // down.
            double dt = Math.max((notifyAt - lastEnqueueAt) / 1_000.0, MINIMUM_DT_SECONDS);
            for (int i = 0; i < PLATFORM_ALPHAS.length; i++) {
                double alpha = PLATFORM_ALPHAS[i];
                // This is an exponential average, e.g. alpha 0.8, prior 1000 s and dt 0.1 s give
                // 800.02 s.
                interarrival[i] = interarrival[i] * alpha + (1.0 - alpha) * dt;
            }
        }
        lastEnqueueAt = notifyAt;
    }

    /**
     * The delay needed so that, for every alpha, the next smoothed interarrival would not drop
     * below 0.25 seconds.
     */
    long updateDelay(long notifyAt) {
        // No delay before the first enqueue, or when the clock has gone back; enqueued() then
        // resets.
        if (lastEnqueueAt == NONE || notifyAt < lastEnqueueAt) return 0;
        long required = 0;
        for (int i = 0; i < PLATFORM_ALPHAS.length; i++) {
            double alpha = PLATFORM_ALPHAS[i];
            // This solves interarrival*alpha + (1−alpha)*dt ≥ 0.25 (1/TARGET_RATE) for dt. For
            // example, alpha 0.8 and an average of 0.2 give 0.45 s, so 450 ms after the last
            // enqueue.
            double interval = (1.0 / TARGET_RATE - interarrival[i] * alpha) / (1.0 - alpha);
            long firstAllowedAt = lastEnqueueAt + (long) Math.ceil(interval * 1_000.0);
            required = Math.max(required, firstAllowedAt - notifyAt);
        }
        return Math.max(0, required);
    }

    void forget(String conversationKey) {
        conversations.remove(conversationKey);
    }

    void forgetConversations() {
        conversations.clear();
    }

    private Conversation conversation(String conversationKey) {
        Conversation state = conversations.get(conversationKey);
        if (state == null) {
            state = new Conversation();
            conversations.put(conversationKey, state);
        }
        return state;
    }

    private void prune(long arrivedAt) {
        // Keeps the longer window, 5000 ms, so a pruned entry could no longer affect coalescing or
        // alert gaps.
        long retention = Math.max(COALESCE_MILLIS, CONVERSATION_ALERT_GAP_MILLIS);
        Iterator<Conversation> states = conversations.values().iterator();
        while (states.hasNext()) {
            Conversation state = states.next();
            if (!within(state.postedAt, arrivedAt, retention) &&
                    !within(state.alertedAt, arrivedAt, retention)) {
                states.remove();
            }
        }
    }

    private void resetRate() {
        for (int i = 0; i < interarrival.length; i++) interarrival[i] = INITIAL_INTERARRIVAL_SECONDS;
        lastEnqueueAt = NONE;
    }

    private static boolean within(long start, long now, long window) {
        // The window is half-open: a gap of exactly window, or a time before start, lies outside.
        return start != NONE && now >= start && now - start < window;
    }
}
