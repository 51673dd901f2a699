/*
 * Refreshes the signed line manifest in the background when screens are created or restarted. One
 * instance per process throttles attempts to one minute after a screen is created and ten minutes
 * after a restart, and allows none while one is running. The worker tries the line endpoints with
 * the current line first and offers each response to AppLinesStore. The added lines that result
 * are handed to AppEndpoints.adopt on the main thread. The search stops at the first stored
 * manifest, or when a built-in line returns the manifest already stored.
 */
package xyz.elrolin.huixuntong.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import xyz.elrolin.huixuntong.AppUserAgent;

public final class AppLinesUpdater {

    /**
     * Appended to each endpoint's origin to form the download URL.
     */
    static final String PATH = "/api/v1/app/lines";
    /**
     * Applied as OkHttp's call timeout, which bounds the whole call rather than each single read.
     */
    static final long TIMEOUT_MILLIS = 5_000L;
    static final long CREATED_INTERVAL_MILLIS = 60_000L;
    static final long RESTARTED_INTERVAL_MILLIS = 600_000L;

    private final Clock clock;
    private final Executor worker;
    private final Handler main;

    /**
     * Created lazily on first use and then shared by both screen entry points.
     */
    private static AppLinesUpdater process;
    /**
     * attempted and lastAttemptAt throttle attempts, and inFlight stays true from start until
     * finish runs on the main thread.
     */
    private boolean attempted;
    private long lastAttemptAt;
    private boolean inFlight;

    AppLinesUpdater(Clock clock, Executor worker, Handler main) {
        this.clock = clock;
        this.worker = worker;
        this.main = main;
    }

    public static void onScreenCreated(Context context) {
        process().request(context, CREATED_INTERVAL_MILLIS);
    }

    public static void onScreenRestarted(Context context) {
        process().request(context, RESTARTED_INTERVAL_MILLIS);
    }

    private static AppLinesUpdater process() {
        if (process == null) {
            process = new AppLinesUpdater(() -> SystemClock.elapsedRealtime(),
                    AppLinesUpdater::startWorker, new Handler(Looper.getMainLooper()));
        }
        return process;
    }

    /**
     * Development builds and attempts that are not yet due return early. A failure to open the
     * store returns without recording an attempt, so the next screen event may try again.
     */
    private void request(Context context, long minInterval) {
        if (AppEndpoints.isDevelopment() || !due(minInterval)) return;
        AppLinesStore store;
        try {
            store = AppLinesStore.open(context);
        } catch (RuntimeException e) {
            // Without private storage there is nothing to update.
            return;
        }
        String userAgent = AppUserAgent.minimal();
        start(minInterval, endpoints -> refresh(store, endpoints, userAgent));
    }

    /**
     * With a 60000 interval and the last attempt at 100000, a call at 150000 is not due (50000 <
     * 60000) and one at 160000 is; the first call is due whenever nothing is in flight.
     */
    boolean due(long minInterval) {
        return !inFlight && (!attempted || clock.elapsedMillis() - lastAttemptAt >= minInterval);
    }

    /**
     * The endpoint order is fixed on the calling thread before the worker runs. If the executor
     * throws, only inFlight is reset, so the recorded attempt still delays the next try by the
     * interval.
     */
    boolean start(long minInterval, Fetch fetch) {
        if (!due(minInterval)) return false;
        List<AppEndpoints.Endpoint> endpoints = order(AppEndpoints.current(), AppEndpoints.lines());
        inFlight = true;
        attempted = true;
        lastAttemptAt = clock.elapsedMillis();
        try {
            worker.execute(() -> {
                // A null list means nothing new; the finally block posts finish whether fetch
                // returned or threw, so inFlight is cleared either way.
                List<AppLinesManifest.Line> added = null;
                try {
                    added = fetch.run(endpoints);
                } catch (RuntimeException e) {
                    // A failed fetch finishes without new lines.
                } finally {
                    List<AppLinesManifest.Line> result = added;
                    main.post(() -> finish(result));
                }
            });
        } catch (RuntimeException e) {
            inFlight = false;
            return false;
        }
        return true;
    }

    /**
     * Runs on the main thread through the Handler, so AppEndpoints.adopt is called there.
     */
    private void finish(List<AppLinesManifest.Line> added) {
        inFlight = false;
        if (added != null) AppEndpoints.adopt(added);
    }

    /**
     * A daemon thread, so a pending refresh does not keep the process from exiting.
     */
    private static void startWorker(Runnable task) {
        Thread thread = new Thread(task, "app-lines");
        thread.setDaemon(true);
        thread.start();
    }

    /** Puts the current line first, when it is among the lines, followed by all others. */
    static List<AppEndpoints.Endpoint> order(AppEndpoints.Endpoint current,
            List<AppEndpoints.Endpoint> lines) {
        List<AppEndpoints.Endpoint> result = new ArrayList<>(lines.size());
        // With lines [a, b, c] and current b, the result is [b, a, c]; with a current line that is
        // not listed, it is [a, b, c].
        if (lines.contains(current)) result.add(current);
        for (AppEndpoints.Endpoint endpoint : lines) {
            if (endpoint != current) result.add(endpoint);
        }
        return result;
    }

    /**
     * Redirects and cookies are both off, so each answer comes from the requested origin alone.
     */
    static OkHttpClient client() {
        return new OkHttpClient.Builder()
                .callTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .build();
    }

    /**
     * Returns null for a status other than 200, a missing body, a type other than
     * application/json, a declared length over the limit, an oversized body or any failure. An
     * unknown length of -1 passes the first check. source.request(16385) is then false only when
     * the stream ends first, so a body of 16384 bytes or less is read and a longer one gives null.
     */
    static byte[] download(OkHttpClient client, String url, String userAgent) {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .header("User-Agent", userAgent)
                .build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.code() != 200 || body == null || !isJson(body.contentType())
                    || body.contentLength() > AppLinesManifest.MAX_ENVELOPE_BYTES) {
                return null;
            }
            BufferedSource source = body.source();
            // Bodies longer than the envelope limit are refused.
            if (!source.request(AppLinesManifest.MAX_ENVELOPE_BYTES + 1L)) {
                return source.readByteArray();
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * One client serves a whole refresh, and its pooled connections are evicted afterwards even if
     * the refresh throws.
     */
    private static List<AppLinesManifest.Line> refresh(AppLinesStore store,
            List<AppEndpoints.Endpoint> lines, String userAgent) {
        OkHttpClient client = null;
        try {
            client = client();
            OkHttpClient requestClient = client;
            return refresh(store, lines,
                    endpoint -> download(requestClient, endpoint.origin() + PATH, userAgent));
        } finally {
            if (client != null) client.connectionPool().evictAll();
        }
    }

    /**
     * Endpoints are tried in order, and those that return no body are skipped. A STORED outcome
     * returns the added lines read back from the store. REJECTED, or UNCHANGED from an added line,
     * moves on to the next endpoint, and null means nothing new was stored.
     */
    static List<AppLinesManifest.Line> refresh(AppLinesStore store,
            List<AppEndpoints.Endpoint> lines, Source source) {
        for (AppEndpoints.Endpoint endpoint : lines) {
            byte[] body = source.download(endpoint);
            if (body == null) continue;
            AppLinesStore.Outcome outcome = store.offer(body);
            if (outcome == AppLinesStore.Outcome.STORED) return store.addedLines();
            if (endsSearch(endpoint, outcome)) break;
        }
        return null;
    }

    /**
     * The search ends once a manifest is stored, or when a built-in line serves
     * the manifest that is already stored.
     */
    static boolean endsSearch(AppEndpoints.Endpoint endpoint, AppLinesStore.Outcome outcome) {
        // builtInById(id) == endpoint holds only when the endpoint is the very object registered
        // as the built-in line under that id.
        return outcome == AppLinesStore.Outcome.STORED
                || (outcome == AppLinesStore.Outcome.UNCHANGED
                        && AppEndpoints.builtInById(endpoint.id()) == endpoint);
    }

    /**
     * Only type and subtype are compared, so "application/json; charset=utf-8" passes while
     * "application/problem+json" does not.
     */
    private static boolean isJson(MediaType type) {
        return type != null && "application".equals(type.type())
                && "json".equals(type.subtype());
    }

    /**
     * Clock, Fetch and Source are the points where time, the background work and the per-endpoint
     * download are supplied; process() and the private refresh supply the real ones.
     */
    interface Clock {
        long elapsedMillis();
    }

    interface Fetch {
        List<AppLinesManifest.Line> run(List<AppEndpoints.Endpoint> lines);
    }

    interface Source {
        byte[] download(AppEndpoints.Endpoint endpoint);
    }

}
