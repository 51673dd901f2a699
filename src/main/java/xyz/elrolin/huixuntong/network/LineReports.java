/*
 * Keeps line-test reports in SharedPreferences and posts them to the current line's report path.
 * One process-wide instance holds the open recorder and writes its snapshots under KEY_OPEN. A
 * closed report goes first into the in-memory unsaved map and then into a JSON outbox of at most
 * three reports. Disk and network work runs on one worker thread: the storage lock serializes
 * preference writes, and the state lock guards closedIds and unsaved. Sends are requested on the
 * main thread and held back while a move runs; flush writes everything synchronously before a
 * restart, after which sendDue does nothing.
 */
package xyz.elrolin.huixuntong.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import xyz.elrolin.huixuntong.AppUserAgent;

/**
 * Keeps the line tests' reports on the device and uploads them to the
 * current line once that is allowed.
 */
public final class LineReports {
    static final String PREFERENCES = "line_reports_v1";
    static final String KEY_OPEN = "open";
    static final String KEY_OUTBOX = "outbox";
    /**
     * Appended to the current line's origin when each send is requested.
     */
    static final String PATH = "/api/v1/app/line-reports";

    /**
     * When a fourth report is added, the oldest one is evicted.
     */
    static final int MAX_OUTBOX = 3;
    /**
     * Posts per report across runs. A report is posted at most once per process because of
     * attempted, so any second try comes in a later run.
     */
    static final int MAX_ATTEMPTS = 2;
    /**
     * Bodies larger than this are dropped, never sent.
     */
    static final int MAX_BODY_BYTES = 4096;
    static final long BACKLOG_DELAY_MILLIS = 5_000L;
    static final long TIMEOUT_MILLIS = 5_000L;
    /**
     * 24 hours; older reports, or ones stamped more than that in the future, are discarded.
     */
    static final long MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Executor WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "line-reports");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Created lazily by the first call that has a Context; until then moveStarted and moveEnded do
     * nothing.
     */
    private static LineReports process;

    private final SharedPreferences preferences;
    private final Clock clock;
    private final Executor worker;
    private final Handler main;
    private final Destination destination;

    /**
     * The storage lock is always taken before the state lock, never the other way round.
     */
    private final Object storage = new Object();
    private final Object state = new Object();
    /**
     * Ids of closed reports, so a snapshot still queued behind the close cannot write the report
     * back under KEY_OPEN.
     */
    private final Set<String> closedIds = new HashSet<>();
    /**
     * Closed reports still waiting for store to run; flush takes whatever is left here.
     */
    private final Map<String, LineTestReport> unsaved = new LinkedHashMap<>();
    /**
     * Reports claimed by a send in progress; flush leaves them out of the outbox it writes.
     */
    private final Set<String> sending = new HashSet<>();
    /**
     * Reports already posted in this process; they stay stored but are not sent again until the
     * next run.
     */
    private final Set<String> attempted = new HashSet<>();
    /**
     * Ids of reports whose tests started in this process. These are sent before the backlog is
     * released, and flush does not mistake their snapshot for one left by an earlier run.
     */
    private final Set<String> begunHere = new HashSet<>();
    private final LineTestRecorder.Listener recorderListener = new LineTestRecorder.Listener() {
        @Override
        public void onChoice(LineTestRecorder recorder, LineTestReport report) {
            // Ignores callbacks from a recorder that has since been closed or replaced.
            if (recorder != open) return;
            execute(() -> saveOpen(report));
        }

        @Override
        public void onComplete(LineTestRecorder recorder, LineTestReport report) {
            if (recorder != open) return;
            open = null;
            handOver(report);
        }
    };
    private LineTestRecorder open;
    private String appVersion;
    private boolean screenCreated;
    private boolean backlogReleased;
    private boolean moving;
    private boolean flushed;
    private boolean recovered;

    LineReports(
            SharedPreferences preferences,
            Clock clock,
            Executor worker,
            Handler main,
            Destination destination
    ) {
        this.preferences = preferences;
        this.clock = clock;
        this.worker = worker;
        this.main = main;
        this.destination = destination;
    }

    public static void onScreenCreated(Context context, String appVersion) {
        process(context).screenCreated(appVersion);
    }

    public static LineTestRecorder begin(
            Context context,
            LineTestReport.Trigger trigger,
            AppEndpoints.Endpoint origin,
            List<AppEndpoints.Endpoint> lines,
            long deadlineMillis
    ) {
        return process(context).start(context, trigger, origin, lines, deadlineMillis);
    }

    public static void moveStarted() {
        LineReports reporter = process;
        if (reporter != null) reporter.startMove();
    }

    public static void moveEnded() {
        LineReports reporter = process;
        if (reporter != null) reporter.endMove();
    }

    public static void flushBeforeRestart(Context context) {
        process(context).flush();
    }

    private static LineReports process(Context context) {
        if (process == null) {
            Context application = context.getApplicationContext();
            process = new LineReports(
                    application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
                    () -> System.currentTimeMillis(),
                    WORKER,
                    new Handler(Looper.getMainLooper()),
                    currentLine()
            );
        }
        return process;
    }

    static Destination currentLine() {
        return () -> AppEndpoints.current().origin() + PATH;
    }

    void screenCreated(String appVersion) {
        // A null version keeps whatever was set before.
        if (appVersion != null) this.appVersion = appVersion;
        recoverOnce();
        // Only the first screen schedules the backlog release.
        if (screenCreated) return;
        screenCreated = true;
        // Reports from earlier runs are released only after the first screen's delay.
        main.postDelayed(() -> {
            backlogReleased = true;
            requestSend();
        }, BACKLOG_DELAY_MILLIS);
    }

    LineTestRecorder start(
            Context context,
            LineTestReport.Trigger trigger,
            AppEndpoints.Endpoint origin,
            List<AppEndpoints.Endpoint> lines,
            long deadlineMillis
    ) {
        recoverOnce();
        // Only one test is open at a time; starting a new one closes the previous one and hands
        // its report over.
        closeOpen();
        LineTestRecorder recorder = new LineTestRecorder(
                trigger,
                version(),
                storedSequence(context),
                NetworkTransport.current(context),
                origin,
                lines,
                clock.nowEpochMillis(),
                deadlineMillis,
                main,
                recorderListener
        );
        open = recorder;
        begunHere.add(recorder.localId());
        LineTestReport pending = recorder.snapshot();
        // On a single-thread worker this runs after recoverStored, so a report left by an earlier
        // run is moved out of KEY_OPEN before the new snapshot overwrites it.
        execute(() -> saveOpen(pending));
        return recorder;
    }

    void startMove() {
        moving = true;
    }

    void endMove() {
        moving = false;
        requestSend();
    }

    /**
     * Runs synchronously on the calling thread: it closes the open recorder and merges the stored
     * outbox, an earlier run's parked report, any unsaved reports and the just-closed one into a
     * single commit. Setting flushed makes any later sendDue return.
     */
    void flush() {
        LineTestRecorder recorder = open;
        LineTestReport closed = null;
        if (recorder != null) {
            open = null;
            closed = recorder.close();
        }
        try {
            synchronized (storage) {
                flushed = true;
                List<LineTestReport> pending;
                synchronized (state) {
                    if (closed != null) closedIds.add(closed.localId());
                    pending = new ArrayList<>(unsaved.values());
                    unsaved.clear();
                }
                List<LineTestReport> outbox = new ArrayList<>();
                for (LineTestReport stored : readOutbox()) {
                    if (!sending.contains(stored.localId())) outbox.add(stored);
                }
                LineTestReport parked = LineTestReport.fromStored(
                        preferences.getString(KEY_OPEN, null));
                // A parked snapshot from this process is skipped, because that test's report
                // arrives through pending or closed instead.
                if (parked != null && !begunHere.contains(parked.localId())) {
                    add(outbox, parked);
                }
                for (LineTestReport report : pending) add(outbox, report);
                add(outbox, closed);
                SharedPreferences.Editor edit = preferences.edit().remove(KEY_OPEN);
                writeOutbox(edit, outbox);
                // commit, not apply: the process may be gone the moment the
                // replacement starts.
                edit.commit();
            }
        } catch (RuntimeException ignored) {
            // A failed preference write must not break the restart.
        }
    }

    private String version() {
        return appVersion != null
                ? appVersion
                : AppUserAgent.version();
    }

    private static long storedSequence(Context context) {
        try {
            return AppLinesStore.open(context).storedSequence();
        } catch (RuntimeException ignored) {
            // Falls back to 0 when the stored line list cannot be read.
            return 0L;
        }
    }

    private void recoverOnce() {
        if (recovered) return;
        recovered = true;
        // Runs once per process: a KEY_OPEN value still present means a test from an earlier run
        // never closed, so its snapshot is moved into the outbox.
        execute(this::recoverStored);
    }

    private void closeOpen() {
        LineTestRecorder current = open;
        if (current == null) return;
        open = null;
        LineTestReport report = current.close();
        // close may return nothing, and then nothing is handed over.
        if (report != null) handOver(report);
    }

    private void handOver(LineTestReport report) {
        // The id is marked closed and the report kept in unsaved before store is queued, so queued
        // snapshots are dropped and a flush in between still finds the report.
        synchronized (state) {
            closedIds.add(report.localId());
            unsaved.put(report.localId(), report);
        }
        execute(() -> store(report));
        requestSend();
    }

    private void requestSend() {
        // Runs on the main thread, where moving and backlogReleased are set.
        main.post(this::sendIfIdle);
    }

    private void sendIfIdle() {
        // Sending waits while a move runs; endMove asks again.
        if (moving) return;
        String url;
        try {
            // If the destination URL cannot be built, this round is skipped.
            url = destination.url();
        } catch (RuntimeException ignored) {
            return;
        }
        String userAgent = "HuixuntongAndroid/" + version();
        boolean releaseBacklog = backlogReleased;
        // Copied here so the worker does not read the set while the main thread changes it.
        Set<String> begins = new HashSet<>(begunHere);
        execute(() -> sendDue(url, userAgent, releaseBacklog, begins));
    }

    /**
     * Every worker task goes through here, so reporting errors and rejected submissions never
     * reach the caller.
     */
    private void execute(Runnable work) {
        try {
            worker.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException ignored) {
                    // Reporting failures never reach the caller.
                }
            });
        } catch (RuntimeException ignored) {
            // A rejected submission is ignored as well.
        }
    }

    private void recoverStored() {
        synchronized (storage) {
            String open = preferences.getString(KEY_OPEN, null);
            if (open == null) return;
            List<LineTestReport> outbox = readOutbox();
            add(outbox, LineTestReport.fromStored(open));
            SharedPreferences.Editor edit = preferences.edit().remove(KEY_OPEN);
            writeOutbox(edit, outbox);
            edit.commit();
        }
    }

    private void saveOpen(LineTestReport report) {
        synchronized (storage) {
            synchronized (state) {
                // A snapshot of a report that has already closed is discarded.
                if (closedIds.contains(report.localId())) return;
            }
            preferences.edit().putString(KEY_OPEN, report.toStored()).commit();
        }
    }

    private void store(LineTestReport report) {
        synchronized (storage) {
            synchronized (state) {
                // Nothing is done if flush already took the report or another store call already
                // saved it.
                if (unsaved.remove(report.localId()) == null) return;
            }
            List<LineTestReport> outbox = readOutbox();
            add(outbox, report);
            SharedPreferences.Editor edit = preferences.edit();
            LineTestReport open = LineTestReport.fromStored(preferences.getString(KEY_OPEN, null));
            // KEY_OPEN is cleared only if it still holds this report's own snapshot.
            if (open != null && open.localId().equals(report.localId())) edit.remove(KEY_OPEN);
            writeOutbox(edit, outbox);
            edit.commit();
        }
    }

    private void sendDue(String url, String userAgent, boolean releaseBacklog, Set<String> begins) {
        List<LineTestReport> due = new ArrayList<>();
        synchronized (storage) {
            // A flushed outbox is final: the process is about to be replaced.
            if (flushed) return;
            long now = clock.nowEpochMillis();
            List<LineTestReport> outbox = readOutbox();
            List<LineTestReport> kept = new ArrayList<>(outbox.size());
            for (LineTestReport report : outbox) {
                // Expired reports and ones that used up their attempts are removed from storage,
                // not just skipped.
                if (expired(report, now) || report.attempts() >= MAX_ATTEMPTS) continue;
                kept.add(report);
                if (attempted.contains(report.localId())) continue;
                // Reports from earlier runs are sent only after the backlog is released; reports
                // from this run are sent at once.
                if (releaseBacklog || begins.contains(report.localId())) due.add(report);
            }
            // Rewritten only when something was removed.
            if (kept.size() != outbox.size()) save(kept);
            // Claimed while still holding the lock, so a flush landing now
            // leaves these reports out instead of racing the send.
            for (LineTestReport report : due) sending.add(report.localId());
        }
        if (due.isEmpty()) return;
        OkHttpClient client = client();
        try {
            for (LineTestReport report : due) {
                // Marked before posting, so a later send wave in this process skips the report
                // whatever the outcome.
                attempted.add(report.localId());
                settle(report.localId(), post(client, url, userAgent, report, clock.nowEpochMillis()));
            }
        } finally {
            // The client is per wave; drop its idle connections.
            client.connectionPool().evictAll();
        }
    }

    private void settle(String localId, Delivery delivery) {
        synchronized (storage) {
            sending.remove(localId);
            List<LineTestReport> outbox = readOutbox();
            for (int i = 0; i < outbox.size(); i++) {
                LineTestReport report = outbox.get(i);
                if (!report.localId().equals(localId)) continue;
                int attempts = report.attempts() + 1;
                // A retry is kept only while attempts stays below the maximum. For example, 0
                // stored attempts plus a RETRY gives 1 and the report is kept; the next run's
                // RETRY gives 2 and it is removed. DELIVERED and DROP always remove it. A report
                // no longer in the outbox is left alone.
                if (delivery == Delivery.RETRY && attempts < MAX_ATTEMPTS) {
                    outbox.set(i, report.withAttempts(attempts));
                } else {
                    outbox.remove(i);
                }
                save(outbox);
                return;
            }
        }
    }

    static boolean expired(LineTestReport report, long nowMillis) {
        // The age can be negative if testedAt lies ahead of now; either way, beyond 24 hours the
        // report counts as expired.
        long age = nowMillis - report.testedAt();
        return age > MAX_AGE_MILLIS || age < -MAX_AGE_MILLIS;
    }

    /**
     * A new client is built for each send wave. It follows no redirects and sends no stored
     * cookies.
     */
    static OkHttpClient client() {
        return new OkHttpClient.Builder()
                // One deadline for the whole call.
                .callTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                // Never the login cookies.
                .cookieJar(CookieJar.NO_COOKIES)
                .build();
    }

    static Delivery post(
            OkHttpClient client,
            String url,
            String userAgent,
            LineTestReport report,
            long nowMillis
    ) {
        try {
            // The report's age is computed at send time, not when it was stored.
            byte[] body = report.toJson(report.ageSeconds(nowMillis)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            if (body.length > MAX_BODY_BYTES) return Delivery.DROP;
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .header("Accept", "application/json")
                    .post(RequestBody.create(body, JSON))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                int code = response.code();
                if (code >= 200 && code < 300) return Delivery.DELIVERED;
                // Only timeouts (408), rate limits (429) and server errors are retried. Redirects
                // are not followed, so a 3xx response, like any 4xx, drops the report.
                if (code == 408 || code == 429 || code >= 500) return Delivery.RETRY;
                return Delivery.DROP;
            } catch (IOException ignored) {
                // Network failure: worth another attempt.
                return Delivery.RETRY;
            }
        } catch (RuntimeException ignored) {
            // Any runtime failure while building the body or the request drops the report rather
            // than retrying it.
            return Delivery.DROP;
        }
    }

    private List<LineTestReport> readOutbox() {
        List<LineTestReport> result = new ArrayList<>();
        String json = preferences.getString(KEY_OUTBOX, null);
        if (json == null) return result;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Entries that fail to parse are skipped. On malformed JSON, the entries parsed so
                // far are returned.
                add(result, LineTestReport.fromStored(array.optString(i, null)));
            }
        } catch (JSONException ignored) {
            return result;
        }
        return result;
    }

    /**
     * Ignores null and a repeat of an id already present; over the cap, the oldest entries are
     * removed from the front. For example, adding d to [a, b, c] gives [b, c, d].
     */
    private static void add(List<LineTestReport> outbox, LineTestReport incoming) {
        if (incoming == null) return;
        for (LineTestReport existing : outbox) {
            if (existing.localId().equals(incoming.localId())) return;
        }
        outbox.add(incoming);
        while (outbox.size() > MAX_OUTBOX) outbox.remove(0);
    }

    private void save(List<LineTestReport> outbox) {
        SharedPreferences.Editor edit = preferences.edit();
        writeOutbox(edit, outbox);
        edit.commit();
    }

    private static void writeOutbox(SharedPreferences.Editor edit, List<LineTestReport> outbox) {
        // An empty outbox removes the key instead of storing an empty array.
        if (outbox.isEmpty()) {
            edit.remove(KEY_OUTBOX);
            return;
        }
        JSONArray array = new JSONArray();
        for (LineTestReport report : outbox) array.put(report.toStored());
        edit.putString(KEY_OUTBOX, array.toString());
    }

    /**
     * How settle treats a report after a post: DELIVERED removes it, RETRY keeps it while attempts
     * remain, DROP removes it.
     */
    enum Delivery {
        DELIVERED,
        RETRY,
        DROP
    }

    /**
     * Gives the upload URL; LineReports asks for it each time a send is requested.
     */
    interface Destination {
        String url();
    }

    /**
     * Wall-clock milliseconds, used for report timestamps, age checks and expiry.
     */
    interface Clock {
        long nowEpochMillis();
    }
}
