package xyz.elrolin.huixuntong.network;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Collects probe answers for one line test and seals them into a report
 * exactly once.
 *
 * <p>A line that has not answered by the deadline is recorded as a timeout,
 * so completion never waits on the slowest line.
 */
public final class LineTestRecorder {
    /** Receives the report once a line is chosen and once the test completes. */
    interface Listener {
        /** A line was chosen while some lines are still unanswered. */
        void onChoice(LineTestRecorder recorder, LineTestReport pending);

        /** A line was chosen and every line answered or timed out; {@code finished} is final. */
        void onComplete(LineTestRecorder recorder, LineTestReport finished);
    }

    private final LineTestReport.Trigger trigger;
    private final String appVersion;
    private final long manifestSequence;
    private final String network;
    private final String currentId;
    private final List<String> lineIds;
    private final long testedAt;
    private final long startedAt = SystemClock.elapsedRealtime();
    private final String localId = UUID.randomUUID().toString();
    private final Handler main;
    private final Listener listener;
    /**
     * Kept as fields so removeCallbacks gets the same instance that was posted; a fresh method
     * reference would be a different object.
     */
    private final Runnable deadline = this::deadlinePassed;
    private final Runnable answered = this::completeIfDone;
    private final Map<String, LineTestReport.Line> answers = new HashMap<>();

    private boolean chosen;
    private boolean closed;
    private String chosenId;
    private LineTestReport.Reason reason;
    private boolean optimize;
    private long elapsedMillis;

    LineTestRecorder(
        LineTestReport.Trigger trigger,
        String appVersion,
        long manifestSequence,
        String network,
        AppEndpoints.Endpoint current,
        List<AppEndpoints.Endpoint> candidates,
        long testedAt,
        long deadlineMs,
        Handler main,
        Listener listener) {
        this.trigger = trigger;
        this.appVersion = appVersion;
        this.manifestSequence = manifestSequence;
        this.network = network;
        this.currentId = current.id();
        List<String> ids = new ArrayList<>(candidates.size());
        for (AppEndpoints.Endpoint candidate : candidates) {
            ids.add(candidate.id());
        }
        this.lineIds = Collections.unmodifiableList(ids);
        this.testedAt = testedAt;
        this.main = main;
        this.listener = listener;
        // The deadline counts from construction, not from the first probe.
        main.postDelayed(deadline, deadlineMs);
    }

    /**
     * The probe the race runs, instrumented. A probe that throws or returns
     * null is recorded as an error.
     */
    public EndpointRace.Prober prober(Probe inner) {
        // Only RuntimeException is turned into an ERROR answer; an Error still propagates and
        // nothing is recorded for that line.
        return endpoint -> {
            long started = SystemClock.elapsedRealtime();
            EndpointProbe.Answer answer;
            try {
                answer = inner.probe(endpoint);
            } catch (RuntimeException exception) {
                answer = null;
            }
            if (answer == null) {
                answer = EndpointProbe.Answer.failed(EndpointProbe.Failure.ERROR);
            }
            // The latency covers the inner probe call only, including time spent failing.
            record(endpoint.id(), answer, SystemClock.elapsedRealtime() - started);
            return answer.outcome() == EndpointProbe.Outcome.REACHABLE;
        };
    }

    /** A line was chosen; a null endpoint keeps the current line. */
    public void decided(
        AppEndpoints.Endpoint chosen, LineTestReport.Reason reason, long elapsedMillis, boolean optimize) {
        synchronized (this) {
            // Whichever of decided and ended runs first wins; later calls, and calls after
            // sealing, are ignored.
            if (closed || this.chosen) {
                return;
            }
            this.chosen = true;
            this.chosenId = chosen == null ? currentId : chosen.id();
            this.reason = reason;
            this.elapsedMillis = elapsedMillis;
            this.optimize = optimize;
        }
        // Called outside the lock so the listener never runs while this monitor is held.
        afterChoice();
    }

    /** The test ended without a decision: the current line is kept with reason NONE. */
    public void ended(long elapsedMillis) {
        synchronized (this) {
            if (closed || chosen) {
                return;
            }
            chosen = true;
            chosenId = currentId;
            reason = LineTestReport.Reason.NONE;
            optimize = false;
            this.elapsedMillis = elapsedMillis;
        }
        afterChoice();
    }

    public long elapsedMillis() {
        // Live time since construction; build uses it until a choice supplies its own figure.
        return SystemClock.elapsedRealtime() - startedAt;
    }

    /** The id that identifies this report locally. */
    String localId() {
        return localId;
    }

    /** The current report, unsealed. */
    synchronized LineTestReport snapshot() {
        return build();
    }

    /**
     * Seals the recorder without firing the listener; returns null if it was
     * already sealed.
     */
    LineTestReport close() {
        LineTestReport report;
        synchronized (this) {
            if (closed) {
                return null;
            }
            closed = true;
            report = build();
        }
        main.removeCallbacks(deadline);
        return report;
    }

    private void record(String lineId, EndpointProbe.Answer answer, long latencyMs) {
        synchronized (this) {
            // Only the first answer per line counts, and ids outside the candidate list are
            // ignored.
            if (closed || answers.containsKey(lineId) || !lineIds.contains(lineId)) {
                return;
            }
            // Any failure other than TIMEOUT is reported as ERROR.
            LineTestReport.Line line = answer.outcome() == EndpointProbe.Outcome.REACHABLE
                ? LineTestReport.Line.reachable(lineId, latencyMs)
                : LineTestReport.Line.failed(lineId,
                    answer.failure() == EndpointProbe.Failure.TIMEOUT
                        ? LineTestReport.Failure.TIMEOUT
                        : LineTestReport.Failure.ERROR);
            answers.put(lineId, line);
        }
        // The completion check runs on the main handler.
        main.post(answered);
    }

    /**
     * Runs on the main handler. Lines still unanswered become TIMEOUT. Completion still needs a
     * choice, but once one arrives afterChoice completes at once.
     */
    private void deadlinePassed() {
        synchronized (this) {
            if (closed) {
                return;
            }
            for (String lineId : lineIds) {
                if (!answers.containsKey(lineId)) {
                    answers.put(lineId, LineTestReport.Line.failed(lineId, LineTestReport.Failure.TIMEOUT));
                }
            }
        }
        completeIfDone();
    }

    /**
     * Runs on the caller's thread. Fires onChoice now and onComplete later unless sealed first, or
     * only onComplete when every line had already answered.
     */
    private void afterChoice() {
        if (completeIfDone()) {
            return;
        }
        LineTestReport pending;
        synchronized (this) {
            // The recorder may have been sealed between the completion check and this lock.
            if (closed) {
                return;
            }
            pending = build();
        }
        listener.onChoice(this, pending);
    }

    /** Completes only when a choice is recorded and every line has an answer. */
    private boolean completeIfDone() {
        LineTestReport finished;
        synchronized (this) {
            // Setting closed under the lock makes onComplete fire at most once, though this runs
            // from every posted answer, the deadline and afterChoice.
            if (closed || !chosen || answers.size() < lineIds.size()) {
                return false;
            }
            closed = true;
            finished = build();
        }
        main.removeCallbacks(deadline);
        listener.onComplete(this, finished);
        return true;
    }

    /**
     * Callers hold the lock. Lines follow candidate order, and a line without an answer shows as
     * UNFINISHED. Attempts start at zero.
     */
    private LineTestReport build() {
        List<LineTestReport.Line> lines = new ArrayList<>(lineIds.size());
        for (String lineId : lineIds) {
            LineTestReport.Line answer = answers.get(lineId);
            lines.add(answer != null
                ? answer
                : LineTestReport.Line.failed(lineId, LineTestReport.Failure.UNFINISHED));
        }
        return new LineTestReport(
            trigger,
            appVersion,
            manifestSequence,
            network,
            currentId,
            chosen ? chosenId : currentId,
            chosen ? reason : LineTestReport.Reason.NONE,
            chosen && optimize,
            chosen ? elapsedMillis : elapsedMillis(),
            lines,
            testedAt,
            0,
            localId);
    }

    /** Checks one endpoint's reachability. */
    public interface Probe {
        EndpointProbe.Answer probe(AppEndpoints.Endpoint endpoint);
    }
}
