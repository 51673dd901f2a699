/*
 * Holds the immutable result of one line test and converts it to and from JSON. The constructor
 * and Line clamp every numeric field, so both freshly built and stored reports stay inside the
 * same ranges. toJson produces the wire payload with an age in seconds. toStored writes the same
 * payload plus testedAt, attempts and localId, and fromStored reverses it, returning null on any
 * malformed input. withAttempts produces a copy that differs only in its attempt count.
 */
package xyz.elrolin.huixuntong.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of one line test.
 *
 * <p>A report is built out of typed ids and enums; the fields map one-to-one
 * onto the version 1 wire payload.
 */
public final class LineTestReport {
    /** The only wire schema version. */
    static final int SCHEMA_VERSION = 1;
    /** A stored report with more lines than this is refused. */
    static final int MAX_LINES = 8;
    /** Upper bound for a reported latency. */
    static final long MAX_LATENCY_MILLIS = 10_000;
    /** Upper bound for a reported test duration: ten minutes. */
    static final long MAX_ELAPSED_MILLIS = 10 * 60 * 1000L;
    /** Upper bound for a reported age: one day. */
    static final long MAX_AGE_SECONDS = 24 * 60 * 60;
    /** Upper bound for a reported manifest sequence. */
    private static final long MAX_SEQUENCE = (1L << 31) - 1;

    public enum Trigger {
        STARTUP, PICKER;

        /**
         * The wire form is the lowercase name, so PICKER becomes "picker"; fromStored reverses
         * this with upper() and valueOf.
         */
        String wire() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Why a line was chosen; NONE when no decision ran. */
    public enum Reason {
        UNREACHABLE, FASTER, PREFERRED, KEEP, MANUAL, NONE;

        String wire() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Failure {
        /** No success inside the bounded probe window. */
        TIMEOUT,
        /** A local failure the report does not split any further. */
        ERROR,
        /** The report was built before this line answered. */
        UNFINISHED;

        String wire() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** One ordered line result. */
    public static final class Line {
        private final String lineId;
        private final boolean reachable;
        private final long latencyMillis;
        private final Failure failure;

        private Line(String lineId, boolean reachable, long latencyMillis, Failure failure) {
            this.lineId = lineId;
            this.reachable = reachable;
            // Latency is kept only for reachable lines and clamped to 0..10000, so 12000 becomes
            // 10000 and -5 becomes 0; failed lines always carry 0, and only failed lines carry a
            // failure.
            this.latencyMillis = reachable ? clamp(latencyMillis, MAX_LATENCY_MILLIS) : 0;
            this.failure = reachable ? null : failure;
        }

        static Line reachable(String lineId, long latencyMillis) {
            return new Line(lineId, true, latencyMillis, null);
        }

        static Line failed(String lineId, Failure failure) {
            // A null failure becomes ERROR, so toJson can always call failure.wire() on an
            // unreachable line without a null check.
            return new Line(lineId, false, 0, failure != null ? failure : Failure.ERROR);
        }

        public String lineId() {
            return lineId;
        }

        public boolean reachable() {
            return reachable;
        }

        public long latencyMillis() {
            return latencyMillis;
        }

        public Failure failure() {
            return failure;
        }

        JSONObject toJson() throws JSONException {
            JSONObject out = new JSONObject();
            out.put("lineId", lineId);
            out.put("reachable", reachable);
            // Reachable lines write only latencyMs and failed lines write only failure; fromStored
            // uses the reachable flag to decide which of the two keys to read.
            if (reachable) {
                out.put("latencyMs", latencyMillis);
            } else {
                out.put("failure", failure.wire());
            }
            return out;
        }
    }

    private final Trigger trigger;
    private final String appVersion;
    private final long manifestSequence;
    private final String network;
    private final String currentLineId;
    private final String chosenLineId;
    private final Reason reason;
    private final boolean optimize;
    private final long elapsedMillis;
    private final List<Line> lines;
    private final long testedAt;
    private final int attempts;
    private final String localId;

    LineTestReport(
        Trigger trigger,
        String appVersion,
        long manifestSequence,
        String network,
        String currentLineId,
        String chosenLineId,
        Reason reason,
        boolean optimize,
        long elapsedMillis,
        List<Line> lines,
        long testedAt,
        int attempts,
        String localId) {
        this.trigger = trigger;
        this.appVersion = appVersion;
        // The sequence is clamped into 0..2^31-1; a negative sequence becomes 0.
        this.manifestSequence = clamp(manifestSequence, MAX_SEQUENCE);
        this.network = network;
        this.currentLineId = currentLineId;
        this.chosenLineId = chosenLineId;
        this.reason = reason;
        this.optimize = optimize;
        // Elapsed time is clamped into 0..600000 ms, so a 700000 ms test is reported as 600000.
        this.elapsedMillis = clamp(elapsedMillis, MAX_ELAPSED_MILLIS);
        // Copies the lines into a new unmodifiable list, so later changes to the caller's list do
        // not reach the report.
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        this.testedAt = testedAt;
        // A negative attempt count becomes 0.
        this.attempts = Math.max(0, attempts);
        this.localId = localId;
    }

    public Trigger trigger() {
        return trigger;
    }

    public String currentLineId() {
        return currentLineId;
    }

    public String chosenLineId() {
        return chosenLineId;
    }

    public Reason reason() {
        return reason;
    }

    public boolean optimize() {
        return optimize;
    }

    public long elapsedMillis() {
        return elapsedMillis;
    }

    public List<Line> lines() {
        return lines;
    }

    /** When the test ran, in milliseconds. */
    long testedAt() {
        return testedAt;
    }

    int attempts() {
        return attempts;
    }

    String localId() {
        return localId;
    }

    LineTestReport withAttempts(int attempts) {
        // Passes every other field through the constructor again; clamping an already clamped
        // value leaves it unchanged.
        return new LineTestReport(
            trigger, appVersion, manifestSequence, network, currentLineId, chosenLineId,
            reason, optimize, elapsedMillis, lines, testedAt, attempts, localId);
    }

    long ageSeconds(long nowMillis) {
        // Integer division truncates, so 90500 ms since testedAt gives 90 seconds; a testedAt in
        // the future gives 0, and anything over a day gives 86400.
        return clamp((nowMillis - testedAt) / 1000, MAX_AGE_SECONDS);
    }

    /** The wire payload carrying the given age in seconds. */
    public JSONObject toJson(long ageSeconds) {
        try {
            // The age is clamped to at least 0 first, so wire() always writes ageSeconds on this
            // path.
            return wire(clamp(ageSeconds, MAX_AGE_SECONDS));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Everything, including the local bookkeeping a wire payload never carries. */
    String toStored() {
        try {
            // Passing -1 makes wire() omit ageSeconds; the stored form keeps testedAt instead, and
            // ageSeconds can derive the age from it later.
            JSONObject out = wire(-1);
            out.put("testedAt", testedAt);
            out.put("attempts", attempts);
            out.put("localId", localId);
            return out.toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static LineTestReport fromStored(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            JSONObject in = new JSONObject(stored);
            // getInt throws when the key is missing, and that lands in the catch below; a report
            // with a different schema version is ignored.
            if (in.getInt("schemaVersion") != SCHEMA_VERSION) {
                return null;
            }
            JSONArray lineArray = in.getJSONArray("lines");
            // A stored report must hold between 1 and 8 lines.
            if (lineArray.length() < 1 || lineArray.length() > MAX_LINES) {
                return null;
            }
            List<Line> parsed = new ArrayList<>(lineArray.length());
            for (int i = 0; i < lineArray.length(); i++) {
                JSONObject raw = lineArray.getJSONObject(i);
                String lineId = text(raw, "lineId");
                // An unknown failure name makes valueOf throw IllegalArgumentException, which the
                // RuntimeException catch turns into null.
                parsed.add(raw.getBoolean("reachable")
                    ? Line.reachable(lineId, raw.getLong("latencyMs"))
                    : Line.failed(lineId, Failure.valueOf(upper(text(raw, "failure")))));
            }
            return new LineTestReport(
                Trigger.valueOf(upper(text(in, "trigger"))),
                text(in, "appVersion"),
                in.getLong("manifestSequence"),
                text(in, "network"),
                text(in, "currentLineId"),
                text(in, "chosenLineId"),
                Reason.valueOf(upper(text(in, "reason"))),
                in.getBoolean("optimize"),
                in.getLong("elapsedMs"),
                parsed,
                in.getLong("testedAt"),
                in.getInt("attempts"),
                text(in, "localId"));
        } catch (JSONException | RuntimeException invalid) {
            // Any missing key, wrong type or unknown enum name yields null instead of an
            // exception.
            return null;
        }
    }

    private JSONObject wire(long ageSeconds) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("schemaVersion", SCHEMA_VERSION);
        out.put("trigger", trigger.wire());
        out.put("appVersion", appVersion);
        out.put("manifestSequence", manifestSequence);
        out.put("network", network);
        out.put("currentLineId", currentLineId);
        out.put("chosenLineId", chosenLineId);
        out.put("reason", reason.wire());
        out.put("optimize", optimize);
        out.put("elapsedMs", elapsedMillis);
        if (ageSeconds >= 0) {
            out.put("ageSeconds", ageSeconds);
        }
        JSONArray lineArray = new JSONArray();
        for (Line line : lines) {
            lineArray.put(line.toJson());
        }
        out.put("lines", lineArray);
        return out;
    }

    private static String text(JSONObject in, String name) throws JSONException {
        // get throws JSONException for a missing key, and the instanceof check rejects numbers and
        // booleans, so only real JSON strings are accepted.
        Object value = in.get(name);
        if (!(value instanceof String)) {
            throw new JSONException(name + " is not a string");
        }
        return (String) value;
    }

    private static String upper(String value) {
        // Locale.ROOT keeps the mapping back to enum names the same on every device locale.
        return value.toUpperCase(Locale.ROOT);
    }

    private static long clamp(long value, long max) {
        // Bounds a value to 0..max: clamp(-3, 10) gives 0 and clamp(15, 10) gives 10.
        return Math.max(0, Math.min(max, value));
    }

    /** Maps the race's internal reason onto the wire vocabulary. */
    static Reason reasonOf(EndpointRace.Reason reason) {
        if (reason == null) {
            // With no race reason the current line was kept, so the result is KEEP.
            return Reason.KEEP;
        }
        switch (reason) {
            case UNREACHABLE:
                return Reason.UNREACHABLE;
            case FASTER:
                return Reason.FASTER;
            // Any race reason other than UNREACHABLE or FASTER is reported as PREFERRED.
            default:
                return Reason.PREFERRED;
        }
    }
}
