package xyz.elrolin.huixuntong.network;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EndpointRace {

    public interface Prober {
        boolean reachable(AppEndpoints.Endpoint endpoint);
    }

    public interface Listener {
        void onResult(AppEndpoints.Endpoint endpoint, Result result);
    }

    /** Reachability and measured latency of one line's probe. */
    public static final class Result {
        private final boolean reachable;
        private final long latencyMillis;

        public Result(boolean reachable, long latencyMillis) {
            this.reachable = reachable;
            // Negative durations are clamped to 0.
            this.latencyMillis = Math.max(0L, latencyMillis);
        }

        public boolean reachable() {
            return reachable;
        }

        public long latencyMillis() {
            return latencyMillis;
        }
    }

    public enum Reason {
        /** The current route failed and only reachable routes may win. */
        UNREACHABLE,
        /** Automatic optimization found a materially faster route. */
        FASTER,
        /** The first configured route is also fast enough and is preferred. */
        PREFERRED
    }

    /**
     * Probes run on a shared daemon pool. Results are recorded on the main looper.
     * The run is complete once every line has either answered or reached the deadline.
     */
    public static final class Run {
        /**
         * A cached pool, so every line's probe gets its own thread at once and a slow line never
         * delays another's start.
         */
        private static final ExecutorService PROBES = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "endpoint-race");
            thread.setDaemon(true);
            return thread;
        });

        private final List<AppEndpoints.Endpoint> lines;
        private final Listener listener;
        private final LinkedHashMap<AppEndpoints.Endpoint, Result> results = new LinkedHashMap<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        private final long startedAt = SystemClock.elapsedRealtime();
        private boolean cancelled;

        private Run(List<AppEndpoints.Endpoint> lines, Listener listener) {
            this.lines = lines;
            this.listener = listener;
        }

        public static Run start(List<AppEndpoints.Endpoint> lines, Prober prober, long deadlineMillis,
                Listener listener) {
            Run run = new Run(lines, listener);
            for (AppEndpoints.Endpoint line : lines) {
                PROBES.execute(() -> {
                    long started = SystemClock.elapsedRealtime();
                    boolean reachable = false;
                    try {
                        reachable = prober.reachable(line);
                    } catch (RuntimeException exception) {
                        reachable = false;
                    }
                    Result result = new Result(reachable, SystemClock.elapsedRealtime() - started);
                    // Results are handed to the main looper, so the map and listener are only
                    // touched there.
                    run.main.post(() -> run.record(line, result));
                });
            }
            // At the deadline every line still missing gets an unreachable result whose latency
            // equals the deadline, which makes the run complete.
            run.main.postDelayed(() -> {
                for (AppEndpoints.Endpoint line : lines) {
                    run.record(line, new Result(false, deadlineMillis));
                }
            }, deadlineMillis);
            return run;
        }

        private void record(AppEndpoints.Endpoint line, Result result) {
            // The first result for a line wins. A probe answering after the deadline filler, or
            // the filler after a probe, is ignored, and nothing is recorded after cancel.
            if (cancelled || results.containsKey(line)) {
                return;
            }
            results.put(line, result);
            if (listener != null) {
                listener.onResult(line, result);
            }
        }

        public Map<AppEndpoints.Endpoint, Result> results() {
            return Collections.unmodifiableMap(results);
        }

        public long elapsedMillis() {
            return SystemClock.elapsedRealtime() - startedAt;
        }

        public boolean complete() {
            return results.size() == lines.size();
        }

        public void cancel() {
            cancelled = true;
            // Probe threads are not interrupted. Results they post after this point are dropped by
            // the cancelled check in record.
            main.removeCallbacksAndMessages(null);
        }
    }

    public static final class Decision {
        static final Decision WAIT = new Decision(false, null, null);
        static final Decision KEEP = new Decision(true, null, null);

        private final boolean settled;
        private final AppEndpoints.Endpoint target;
        private final Reason reason;

        private Decision(boolean settled, AppEndpoints.Endpoint target, Reason reason) {
            this.settled = settled;
            this.target = target;
            this.reason = reason;
        }

        static Decision moveTo(AppEndpoints.Endpoint endpoint, Reason reason) {
            return new Decision(true, endpoint, reason);
        }

        public boolean settled() {
            return settled;
        }

        public AppEndpoints.Endpoint target() {
            return target;
        }

        public Reason reason() {
            return reason;
        }
    }

    /** Smallest latency margin a faster line must beat the current one by. */
    static final long MIN_MARGIN_MILLIS = 300L;

    private EndpointRace() {
    }

    /** The advantage required to leave the startup line: one half the latency, with a 300ms floor. */
    static long margin(long optimalLatencyMillis) {
        // For example, a 200ms fastest line gives a 300ms margin, and a 1000ms fastest line gives
        // 500ms.
        return Math.max(MIN_MARGIN_MILLIS, optimalLatencyMillis / 2L);
    }

    /**
     * Decides whether to wait, keep the startup line or move. An unreachable startup line is left for the
     * fastest reachable one. When optimizing, a reachable startup line is left only if it is slower than the
     * fastest line's latency plus the margin; the first configured line wins when it is within that bound.
     */
    public static Decision decide(AppEndpoints.Endpoint startup, List<AppEndpoints.Endpoint> lines,
            Map<AppEndpoints.Endpoint, Result> results, long elapsedMillis, boolean allowOptimize) {
        // The first configured line. An empty list throws here.
        AppEndpoints.Endpoint primary = lines.get(0);
        Result startupResult = results.get(startup);
        AppEndpoints.Endpoint fastestOverall = fastestReachable(startup, lines, results);
        boolean complete = results.keySet().containsAll(lines);

        // With an unreachable startup line, move as soon as any line is reachable, without waiting
        // for a faster one. Keep only once every line has answered and none is reachable.
        if (startupResult != null && !startupResult.reachable) {
            if (fastestOverall != null) {
                return Decision.moveTo(fastestOverall, Reason.UNREACHABLE);
            }
            return complete ? Decision.KEEP : Decision.WAIT;
        }
        if (!allowOptimize) {
            // Without optimization, a reachable startup line is kept as soon as it answers.
            return startupResult != null || complete ? Decision.KEEP : Decision.WAIT;
        }
        if (fastestOverall == null) {
            return complete ? Decision.KEEP : Decision.WAIT;
        }

        long selectedMargin = margin(results.get(fastestOverall).latencyMillis);
        // For example, a fastest line at 400ms gives a 300ms margin and a 700ms deadline, so a
        // startup line slower than 700ms is left.
        long deadline = results.get(fastestOverall).latencyMillis + selectedMargin;
        if (startupResult == null) {
            // Until the elapsed time passes the deadline, the unanswered startup line could still
            // come in within it. After that it is treated as too slow.
            if (elapsedMillis < deadline) {
                return Decision.WAIT;
            }
            return Decision.moveTo(preferPrimary(primary, fastestOverall, results, deadline), Reason.FASTER);
        }
        if (startupResult.latencyMillis > deadline) {
            return Decision.moveTo(preferPrimary(primary, fastestOverall, results, deadline), Reason.FASTER);
        }
        if (startup == primary) {
            return Decision.KEEP;
        }

        Result primaryResult = results.get(primary);
        if (primaryResult == null) {
            // The current line is usable but not yet proven fast enough to avoid the primary. Continue waiting
            // until the same best-line deadline instead of choosing per-host completion order.
            return elapsedMillis < deadline ? Decision.WAIT : Decision.KEEP;
        }
        // A non-first startup line within the bound still yields to the first configured line when
        // that line is reachable within the same bound.
        if (primaryResult.reachable && primaryResult.latencyMillis <= deadline) {
            return Decision.moveTo(primary, Reason.PREFERRED);
        }
        return Decision.KEEP;
    }

    private static AppEndpoints.Endpoint fastestReachable(AppEndpoints.Endpoint startup,
            List<AppEndpoints.Endpoint> lines, Map<AppEndpoints.Endpoint, Result> results) {
        AppEndpoints.Endpoint best = null;
        for (AppEndpoints.Endpoint line : lines) {
            Result result = results.get(line);
            if (result == null || !result.reachable) {
                continue;
            }
            if (best == null) {
                best = line;
                continue;
            }
            long delta = result.latencyMillis - results.get(best).latencyMillis;
            // An exact tie goes to the startup line unless the best so far is the first configured line.
            if (delta < 0L || delta == 0L && best != lines.get(0) && line == startup) {
                best = line;
            }
        }
        return best;
    }

    private static AppEndpoints.Endpoint preferPrimary(AppEndpoints.Endpoint primary, AppEndpoints.Endpoint fastest,
            Map<AppEndpoints.Endpoint, Result> results, long deadline) {
        Result primaryResult = results.get(primary);
        // The first configured line beats the fastest whenever it answered reachable within the
        // same deadline.
        return primaryResult != null && primaryResult.reachable && primaryResult.latencyMillis <= deadline
                ? primary : fastest;
    }
}
