package xyz.elrolin.huixuntong.push;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detection and proof for push stream heartbeats.
 *
 * Three modes:
 *
 * <ul>
 * <li>{@code PENDING} — connection just opened; no heartbeat frame received yet. If none arrives
 *     before the detection deadline (at most {@code DETECTION_LIMIT_MILLIS} after opening), the
 *     stream becomes legacy: {@link Verdict#LEGACY} for a pinging client, otherwise
 *     {@link Verdict#FALL_BACK}.</li>
 * <li>{@code HEARTBEAT} — a valid frame is proven. The stream is dead after 2.5x the interval
 *     without any frame.</li>
 * <li>{@code LEGACY} — no heartbeat; {@link #check} always reports alive.</li>
 * </ul>
 *
 * <p>Not thread-safe. {@link #parseFrame} is a plain function, safe from any thread.
 */
final class PushHeartbeat {
    /** Lower bound for a heartbeat interval (seconds). */
    static final int MIN_SECONDS = 45;
    /** Ceiling for a requested interval (seconds). */
    static final int MAX_SECONDS = 300;
    /** Default heartbeat interval (seconds). */
    static final int DEFAULT_SECONDS = 180;
    /** Minimum wait for a first heartbeat frame after opening. */
    static final long DETECTION_MILLIS = 20_000L;
    /** Heartbeat-frame wait cap before declaring legacy or falling back. */
    static final long DETECTION_LIMIT_MILLIS = 60_000L;
    /** Quiet time required after the last frame before detection may end. */
    static final long DETECTION_QUIET_MILLIS = 5_000L;
    /** Shortest silence that can be an idle cut. */
    static final long MIN_IDLE_CUT_MILLIS = 45_000L;

    enum Mode { PENDING, HEARTBEAT, LEGACY }

    enum Verdict {
        /** Alive: frames still arriving in time. */
        ALIVE,
        /** No heartbeat within detection, pinging client: continue as legacy. */
        LEGACY,
        /** No heartbeat within detection and no client ping: fall back. */
        FALL_BACK,
        /** Silence beyond the current window: abort the call. */
        DEAD
    }

    private static final int MAX_FRAME_LENGTH = 128;
    /**
     * Whole-string match of a flat object with exactly "type":"heartbeat" and "interval", in
     * either order. At most 6 digits, so the value is at most 999,999 before clamping.
     */
    private static final Pattern FRAME = Pattern.compile(
            "\\A\\s*\\{\\s*(?:"
                    + "\"type\"\\s*:\\s*\"heartbeat\"\\s*,\\s*\"interval\"\\s*:\\s*(\\d{1,6})"
                    + "|\"interval\"\\s*:\\s*(\\d{1,6})\\s*,\\s*\"type\"\\s*:\\s*\"heartbeat\""
                    + ")\\s*\\}\\s*\\z");

    private final int requestedSeconds;
    private final boolean pingingClient;

    private int seconds;
    private Mode mode = Mode.PENDING;
    private long openedAt = -1L;
    private long lastFrameAt = -1L;

    /**
     * @param requestedSeconds requested interval (clamped to [{@link #MIN_SECONDS},
     *                         {@link #MAX_SECONDS}]); seeds the adaptive window before the
     *                         server confirms.
     * @param pingingClient    whether the connection sends ping frames
     */
    PushHeartbeat(int requestedSeconds, boolean pingingClient) {
        // 10 -> 45, 600 -> 300, 180 -> 180.
        this.requestedSeconds = clamp(requestedSeconds);
        this.pingingClient = pingingClient;
        this.seconds = this.requestedSeconds;
    }

    static int clamp(int seconds) {
        return Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, seconds));
    }

    /** Client-side dead window for a heartbeat interval: 2.5x the clamped interval. */
    static long deadAfterMillis(int heartbeatSeconds) {
        // 180 s -> 450,000 ms; the range runs from 112,500 ms (45 s) to 750,000 ms (300 s).
        return clamp(heartbeatSeconds) * 2500L;
    }

    /**
     * Parses one frame: {"type":"heartbeat","interval":N} in either key order, strictly.
     *
     * @return clamped interval seconds, or -1 for a non-heartbeat frame
     */
    static int parseFrame(String data) {
        // Cheap rejects before the regex: a 128-character cap and a substring test.
        if (data == null || data.length() > MAX_FRAME_LENGTH || data.indexOf("heartbeat") < 0) {
            return -1;
        }
        Matcher matcher = FRAME.matcher(data);
        if (!matcher.matches()) return -1;
        // Group 1 holds the type-first order, group 2 the interval-first order; exactly one is
        // set.
        String interval = matcher.group(matcher.group(1) == null ? 2 : 1);
        try {
            return clamp(Integer.parseInt(interval));
        } catch (NumberFormatException overflow) {
            return -1;
        }
    }

    /** Connection opened — starts detection. */
    void opened(long at) {
        // Only the first open counts.
        if (openedAt < 0L) openedAt = at;
    }

    /** Records the receive time of any frame for liveness. */
    void frameSeen(long at) {
        // Keeps the latest time; an earlier timestamp never moves it back.
        if (at > lastFrameAt) lastFrameAt = at;
    }

    /**
     * Records a heartbeat frame. Non-positive intervals still keep the stream alive, but
     * they are not proof that the peer speaks the heartbeat protocol.
     *
     * @return {@code true} the first time heartbeat mode is entered
     */
    boolean frame(long at, int heartbeatSeconds) {
        frameSeen(at);
        if (heartbeatSeconds <= 0) return false;
        // Updated on every valid frame, so the server can change the interval mid-stream.
        seconds = clamp(heartbeatSeconds);
        if (mode == Mode.HEARTBEAT) return false; // steady-state frame, not news
        mode = Mode.HEARTBEAT;
        return true;
    }

    /**
     * Judges the stream. Pure state: the caller schedules a timer at {@link #nextCheckAt()}
     * and calls this at that time.
     */
    Verdict check(long at) {
        switch (mode) {
            case HEARTBEAT:
                return at - lastFrameAt >= deadAfterMillis(seconds) ? Verdict.DEAD : Verdict.ALIVE;
            case LEGACY:
                return Verdict.ALIVE;
            case PENDING:
            default:
                // Nothing is decided before open. The switch to LEGACY happens once, so LEGACY or
                // FALL_BACK is reported once and ALIVE afterwards.
                if (openedAt < 0L || at < detectionDueAt()) return Verdict.ALIVE;
                mode = Mode.LEGACY;
                return pingingClient ? Verdict.LEGACY : Verdict.FALL_BACK;
        }
    }

    /** The next instant {@link #check} may change the verdict, or -1. */
    long nextCheckAt() {
        switch (mode) {
            case PENDING:
                return openedAt < 0L ? -1L : detectionDueAt();
            case HEARTBEAT:
                return lastFrameAt + deadAfterMillis(seconds);
            case LEGACY:
            default:
                return -1L;
        }
    }

    /**
     * PENDING detection deadline. Frames received before any heartbeat push the check past
     * the stream's quiet period, capped at the hard detection limit.
     */
    private long detectionDueAt() {
        // Opened at 0 with a frame at 18 s: due = max(20, 23) = 23 s. A frame at 58 s gives 63 s,
        // capped to 60 s.
        long due = openedAt + DETECTION_MILLIS;
        if (lastFrameAt >= 0L) due = Math.max(due, lastFrameAt + DETECTION_QUIET_MILLIS);
        return Math.min(due, openedAt + DETECTION_LIMIT_MILLIS);
    }

    /**
     * Classifies a connection loss: in heartbeat mode, a silence of at least
     * {@link #MIN_IDLE_CUT_MILLIS} but shorter than the heartbeat interval looks like an idle cut.
     */
    boolean lossLooksLikeIdleCut(long at) {
        if (mode != Mode.HEARTBEAT || lastFrameAt < 0L) return false;
        long quiet = at - lastFrameAt;
        // Interval 180 s: silences from 45,000 ms up to but not including 180,000 ms.
        return quiet >= MIN_IDLE_CUT_MILLIS && quiet < seconds * 1000L;
    }

    /** Intent-aware variant: an intentional local abort is never an idle cut. */
    boolean lossLooksLikeIdleCut(long at, boolean intentionalAbort) {
        return !intentionalAbort && lossLooksLikeIdleCut(at);
    }

    /**
     * Quiet span of the current mode: the dead window for HEARTBEAT, 45 seconds otherwise.
     */
    long windowMillis() {
        // The non-heartbeat span is 45 * 1000 = 45,000 ms.
        return mode == Mode.HEARTBEAT ? deadAfterMillis(seconds) : MIN_SECONDS * 1000L;
    }

    Mode mode() { return mode; }

    /** The server-confirmed (or clamped-requested) interval. */
    int seconds() { return seconds; }

    /** The clamped requested interval. */
    int requestedSeconds() { return requestedSeconds; }

    /** Whether this connection sends ping frames. */
    boolean pingingClient() { return pingingClient; }

    /** Receive time of the last frame of any kind. */
    long lastFrameAt() { return lastFrameAt; }
}
