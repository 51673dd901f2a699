/*
 * Runs one line-picker session and any move it leads to. startTest starts a probe race over the
 * configured lines, with every probe logged by a LineReports recorder, and returns a Test handle.
 * cancel, chooseLine and chooseAutomatic each end that Test through finish, which cancels the race
 * and any queued poll. chooseAutomatic re-checks EndpointRace.decide on the main thread until the
 * race settles, then tells the caller to keep the line or move. move copies the current line's
 * login cookies to the target on the background thread, then persists the new line on the main
 * thread and restarts the app.
 */
package xyz.elrolin.huixuntong.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import xyz.elrolin.huixuntong.AppUserAgent;

/** The running-session decisions behind the line picker. */
public final class EndpointSwitcher {
    /**
     * One daemon thread shared by every instance, so a move and a login clearing run one after
     * another, never at once, and neither keeps the process alive.
     */
    private static final ExecutorService MOVES = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "endpoint-switch");
        thread.setDaemon(true);
        return thread;
    });
    private static final long DECISION_POLL_MILLIS = 100L;
    /**
     * Each line's probe may take up to 4 s, and the whole race and its report are capped at 9 s.
     */
    static final int PICKER_PROBE_TIMEOUT_MILLIS = 4_000;
    static final long PICKER_RACE_DEADLINE_MILLIS = 9_000L;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AppEndpoints.Endpoint current;
    /**
     * Set when a move begins and cleared only by fail; a successful move leaves it set because the
     * app restarts next.
     */
    private boolean moving;

    public EndpointSwitcher(Context context) {
        this.context = context.getApplicationContext();
        // Snapshot of the active line at construction; every later check compares against this
        // exact instance.
        this.current = AppEndpoints.current();
    }

    /** Probes the whole configured set. */
    public Test startTest(EndpointRace.Listener listener) {
        // Probes send the minimal user agent, while move sends the full one from
        // AppUserAgent.value.
        String userAgent = AppUserAgent.minimal();
        return startTest(listener, endpoint -> EndpointProbe.probe(
                endpoint, null, userAgent, PICKER_PROBE_TIMEOUT_MILLIS));
    }

    /** Test seam: the real race machinery with a supplied probe beneath the recorder. */
    Test startTest(EndpointRace.Listener listener, LineTestRecorder.Probe probe) {
        List<AppEndpoints.Endpoint> lines = AppEndpoints.lines();
        LineTestRecorder recorder = LineReports.begin(
                context,
                LineTestReport.Trigger.PICKER,
                current,
                lines,
                PICKER_RACE_DEADLINE_MILLIS);
        // recorder.prober wraps the supplied probe, so each result reaches the report as well as
        // the race listener.
        EndpointRace.Run race = EndpointRace.Run.start(
                lines, recorder.prober(probe), PICKER_RACE_DEADLINE_MILLIS, listener);
        return new Test(lines, race, recorder);
    }

    public void cancel(Test test) {
        // Records only the elapsed time, with no decision, before stopping the race.
        test.report.ended(test.race.elapsedMillis());
        finish(test);
    }

    /** Lets the race settle under its own rules before deciding. */
    public void chooseAutomatic(Test test, AutomaticChoice choice) {
        // Clears any manual pin before waiting, so even a keep outcome leaves the app on automatic
        // selection.
        AppEndpoints.persistManual(context, false);
        awaitDecision(test, choice);
    }

    public LineChoice chooseLine(Test test, AppEndpoints.Endpoint target) {
        // The manual decision is recorded and the race stopped before the target is judged. A pick
        // of the current line pins it (FIXED), a live other line needs confirming (CONFIRM), and
        // anything else (GONE) is null or no longer listed.
        test.report.decided(target, LineTestReport.Reason.MANUAL, test.race.elapsedMillis(), false);
        finish(test);
        if (target == current) {
            AppEndpoints.persistManual(context, true);
            return LineChoice.FIXED;
        }
        if (isOtherLine(target)) return LineChoice.CONFIRM;
        return LineChoice.GONE;
    }

    public void move(AppEndpoints.Endpoint target, boolean manual, MoveResult result) {
        // A second move while one is running, or a target that is not a live other line, fails at
        // once without touching any state.
        if (moving || !isOtherLine(target)) {
            result.onFailed();
            return;
        }
        moving = true;
        LineReports.moveStarted();
        String userAgent = AppUserAgent.value();
        MOVES.execute(() -> {
            // Reads the current line's cookies at its READ_PATH URL.
            Map<String, String> session = SessionCookieTransfer.parse(SessionCookies.header(
                    current.origin() + SessionCookieTransfer.READ_PATH));
            // Times the arrival check with the monotonic clock; the wall-clock time is stored
            // beside it only as a timestamp.
            long arrivalStarted = SystemClock.elapsedRealtime();
            EndpointProbe.Outcome outcome = EndpointProbe.check(
                    target, SessionCookieTransfer.sessionValue(session), userAgent);
            long arrivalElapsed = SystemClock.elapsedRealtime() - arrivalStarted;
            // An unreachable target skips the cookie copy entirely and counts as not logged in.
            boolean loggedIn = outcome != EndpointProbe.Outcome.UNREACHABLE
                    && copyLogin(session, outcome, target);
            // Persistence, the moving flag and the caller's callbacks are all handled back on the
            // main thread.
            main.post(() -> {
                if (!loggedIn) {
                    fail(result);
                    return;
                }
                AppEndpoints.persistArrivalLatency(
                        context, target, arrivalElapsed, System.currentTimeMillis());
                if (!AppEndpoints.persistSelection(context, target, manual, System.currentTimeMillis())) {
                    fail(result);
                    return;
                }
                // Reports are written synchronously before the restart so they survive the process
                // being replaced.
                LineReports.flushBeforeRestart(context);
                result.onRestarting();
                // Posted separately so whatever onRestarting queued runs before the restart.
                main.post(() -> EndpointRestartActivity.restart(context));
            });
        });
    }

    public static void clearOtherLineLogins() {
        // The list is built on the calling thread; the clearing runs on the move thread after any
        // work already queued there.
        List<AppEndpoints.Endpoint> otherLines = otherLines();
        MOVES.execute(() -> clearLogins(otherLines));
    }

    static List<AppEndpoints.Endpoint> otherLines() {
        AppEndpoints.Endpoint current = AppEndpoints.current();
        List<AppEndpoints.Endpoint> result = new ArrayList<>();
        // Dropped lines are included, so their leftover logins are cleared too.
        for (AppEndpoints.Endpoint endpoint : AppEndpoints.linesIncludingDropped()) {
            if (endpoint != current) result.add(endpoint);
        }
        return result;
    }

    static void clearLogins(List<AppEndpoints.Endpoint> otherLines) {
        for (AppEndpoints.Endpoint line : otherLines) {
            write(SessionCookieTransfer.clear(line.origin()));
        }
    }

    /** Mirrors the current line's login onto the target line and checks that it reads back unchanged. */
    static boolean copyLogin(
            Map<String, String> session,
            EndpointProbe.Outcome outcome,
            AppEndpoints.Endpoint target) {
        // When the target turned the session down, everything except the session value is
        // mirrored.
        if (outcome == EndpointProbe.Outcome.SESSION_REJECTED) {
            session = SessionCookieTransfer.withoutSession(session);
        }
        if (!write(SessionCookieTransfer.mirror(session, target.origin()))) return false;
        Map<String, String> roundTrip = SessionCookieTransfer.parse(
                SessionCookies.header(target.origin() + SessionCookieTransfer.READ_PATH));
        // True only if every write succeeded and the target reads back exactly the map that was
        // written.
        return roundTrip.equals(session);
    }

    private static boolean write(List<SessionCookieTransfer.CookieWrite> writes) {
        boolean allWritten = true;
        for (SessionCookieTransfer.CookieWrite write : writes) {
            List<String> cookies = new ArrayList<>(1);
            cookies.add(write.value);
            // Uses &= so later writes are still tried after one fails, but the result stays false.
            allWritten &= SessionCookies.write(write.url, cookies);
        }
        return allWritten;
    }

    private void awaitDecision(Test test, AutomaticChoice choice) {
        // Stops a poll that was already queued when the Test was ended some other way.
        if (test.finished) return;
        EndpointRace.Decision decision = EndpointRace.decide(
                current,
                test.lines,
                test.race.results(),
                test.race.elapsedMillis(),
                true
        );
        if (!decision.settled()) {
            // Kept on the Test so finish can remove it. The check repeats every 100 ms until
            // decide reports settled.
            test.pendingDecision = () -> awaitDecision(test, choice);
            main.postDelayed(test.pendingDecision, DECISION_POLL_MILLIS);
            return;
        }
        AppEndpoints.Endpoint target = decision.target();
        // A null target, the current line or a line no longer listed all count as keep.
        boolean moveTo = target != null && isOtherLine(target);
        test.report.decided(
                moveTo ? target : current,
                moveTo ? LineTestReport.reasonOf(decision.reason()) : LineTestReport.Reason.KEEP,
                test.race.elapsedMillis(),
                true
        );
        // Read before finish cancels the race.
        EndpointRace.Result currentResult = test.race.results().get(current);
        finish(test);
        if (moveTo) {
            choice.moveTo(target, decision.reason());
        } else {
            // confirm is true when the current line has no result yet or was reachable.
            choice.keep(currentResult == null || currentResult.reachable());
        }
    }

    /**
     * Safe to call more than once. The finished flag also stops any awaitDecision call that is
     * already running.
     */
    private void finish(Test test) {
        test.finished = true;
        if (test.pendingDecision != null) {
            main.removeCallbacks(test.pendingDecision);
            test.pendingDecision = null;
        }
        test.race.cancel();
    }

    private void fail(MoveResult result) {
        moving = false;
        LineReports.moveEnded();
        result.onFailed();
    }

    private boolean isOtherLine(AppEndpoints.Endpoint endpoint) {
        // The byId lookup must return this same instance, so a line that has been replaced or
        // removed from the list counts as gone.
        return endpoint != null
                && endpoint != current
                && AppEndpoints.byId(endpoint.id()) == endpoint;
    }

    /**
     * Ties together one test's line list, its race, its report and its pending poll. It is ended
     * by cancel, chooseLine or chooseAutomatic.
     */
    public static final class Test {
        public final List<AppEndpoints.Endpoint> lines;
        private final EndpointRace.Run race;
        private final LineTestRecorder report;
        private Runnable pendingDecision;
        private boolean finished;

        private Test(List<AppEndpoints.Endpoint> lines, EndpointRace.Run race, LineTestRecorder report) {
            this.lines = lines;
            this.race = race;
            this.report = report;
        }
    }

    public enum LineChoice {
        FIXED,
        CONFIRM,
        GONE
    }

    public interface AutomaticChoice {
        void keep(boolean confirm);

        void moveTo(AppEndpoints.Endpoint target, EndpointRace.Reason reason);
    }

    public interface MoveResult {
        void onFailed();

        void onRestarting();
    }
}
