package xyz.elrolin.huixuntong.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the startup race between the configured lines and reports the chosen line to the caller.
 *
 * <p>All lines are probed concurrently; the race is re-evaluated on every result and on a short tick
 * until a decision is settled.</p>
 */
public final class EndpointAutoSelector {

    /**
     * Deadline of the startup race. Lines that have not answered by then are recorded as unreachable.
     */
    static final long RACE_DEADLINE_MILLIS = 9_000L;
    /**
     * Applied to connect and read separately, so one probe may run for about 8s. Anything
     * unanswered at the 9s deadline is recorded as unreachable.
     */
    static final int PROBE_TIMEOUT_MILLIS = 4_000;
    static final long OPTIMIZE_COOLDOWN_MILLIS = 30 * 60_000L;
    static final long QUIET_AFTER_SWITCH_MILLIS = 60_000L;
    private static final long TICK_MILLIS = 100L;

    public interface Callback {
        void onDecided(AppEndpoints.Endpoint selected, EndpointRace.Reason reason,
                Map<AppEndpoints.Endpoint, EndpointRace.Result> results);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(tick) drops any pending tick and at most one
     * tick is ever queued.
     */
    private final Runnable tick = this::evaluate;
    private final AppEndpoints.Endpoint current;
    private final List<AppEndpoints.Endpoint> lines;
    private final Callback callback;
    private LineTestRecorder recorder;
    private EndpointRace.Run run;
    private boolean optimize;
    private boolean finished;

    private EndpointAutoSelector(AppEndpoints.Endpoint current, List<AppEndpoints.Endpoint> lines,
                                 boolean optimize, Callback callback) {
        this.current = current;
        this.lines = lines;
        this.optimize = optimize;
        this.callback = callback;
    }

    /**
     * Start this launch's race, or return {@code null} when it isn't due. It does not suppress a
     * line test merely because manual selection or the 30-minute cooldown forbids a switch; in that case
     * the race only moves away from an unreachable current line.
     */
    public static EndpointAutoSelector startIfDue(Context context, AppEndpoints.Endpoint currentEndpoint,
            String transportUserAgent, Callback callback) {
        long now = System.currentTimeMillis();
        long lastSwitch = AppEndpoints.lastSwitchAt(context);
        List<AppEndpoints.Endpoint> lines = AppEndpoints.lines();
        // Racing needs at least two lines. A switch within the last 60s skips the test entirely.
        if (lines.size() < 2 || !shouldTest(now, lastSwitch)) {
            return null;
        }
        boolean optimize = mayOptimize(AppEndpoints.isManualSelection(context), now, lastSwitch);
        LineTestRecorder recorder = LineReports.begin(context, LineTestReport.Trigger.STARTUP,
                currentEndpoint, lines, RACE_DEADLINE_MILLIS);
        return start(currentEndpoint, lines, optimize,
                recorder.prober(endpoint -> EndpointProbe.probe(
                        endpoint,
                        null,
                        transportUserAgent,
                        PROBE_TIMEOUT_MILLIS
                )),
                recorder,
                callback);
    }

    static EndpointAutoSelector start(AppEndpoints.Endpoint current,
                                             List<AppEndpoints.Endpoint> lines,
                                             boolean optimize,
                                             EndpointRace.Prober prober,
                                             Callback callback) {
        return start(current, lines, optimize, prober, null, callback);
    }

    static EndpointAutoSelector start(AppEndpoints.Endpoint current,
                                             List<AppEndpoints.Endpoint> lines,
                                             boolean optimize,
                                             EndpointRace.Prober prober,
                                             LineTestRecorder recorder,
                                             Callback callback) {
        EndpointAutoSelector selector = new EndpointAutoSelector(current, lines, optimize, callback);
        selector.recorder = recorder;
        // Each probe result re-runs evaluate on the main looper. The tick covers decisions that
        // depend only on elapsed time, such as waiting out the fastest line's deadline before
        // leaving a startup line that has not answered.
        selector.run = EndpointRace.Run.start(lines, prober, RACE_DEADLINE_MILLIS,
                (endpoint, probe) -> selector.evaluate());
        selector.main.postDelayed(selector.tick, TICK_MILLIS);
        return selector;
    }

    /**
     * Determine whether this launch should test the lines.
     * It is allowed only when no line switch was recorded within the last 60s.
     */
    static boolean shouldTest(long now, long lastSwitchAt) {
        return !recent(now, lastSwitchAt, QUIET_AFTER_SWITCH_MILLIS);
    }

    /**
     * Whether the current launch allows switching to a faster line (optimization mode).
     * A manually chosen line is never optimized away; otherwise a switch within the last
     * 30 minutes blocks another optimizing switch.
     */
    static boolean mayOptimize(boolean manualSelection, long now, long lastSwitchAt) {
        return !manualSelection && !recent(now, lastSwitchAt, OPTIMIZE_COOLDOWN_MILLIS);
    }

    /** Restricts this race to moving away from an unreachable current line. */
    public void failoverOnly() {
        // Takes effect at the next evaluation and has no effect once the race has decided.
        optimize = false;
    }

    /** Stops the timer and the race; no callback follows. */
    public void cancel() {
        // Only a race that has not decided yet is reported as ended.
        if (!finished && recorder != null && run != null) {
            recorder.ended(run.elapsedMillis());
        }
        finished = true;
        main.removeCallbacks(tick);
        if (run != null) {
            run.cancel();
        }
    }

    private void evaluate() {
        if (finished || run == null) {
            return;
        }
        main.removeCallbacks(tick);
        EndpointRace.Decision decision = EndpointRace.decide(
                current, lines, run.results(), run.elapsedMillis(), optimize);
        if (!decision.settled()) {
            main.postDelayed(tick, TICK_MILLIS);
            return;
        }
        // Set before the run is cancelled and the callback runs, so a later result, tick or
        // cancel() neither decides again nor records a second ending.
        finished = true;
        // Copied because run.results() is a read-only view over the run's live map.
        Map<AppEndpoints.Endpoint, EndpointRace.Result> results = new HashMap<>(run.results());
        run.cancel();
        AppEndpoints.Endpoint selected = decision.target();
        if (recorder != null) {
            // A null target means the current line stays, and the report records it as KEEP.
            recorder.decided(selected != null ? selected : current,
                    selected != null ? LineTestReport.reasonOf(decision.reason()) : LineTestReport.Reason.KEEP,
                    run.elapsedMillis(), optimize);
        }
        callback.onDecided(selected, decision.reason(), results);
    }

    private static boolean recent(long now, long since, long windowMillis) {
        // A since of 0 means no switch was recorded. A switch time later than now never counts as
        // recent.
        return since > 0L && now >= since && now - since < windowMillis;
    }
}
