package xyz.elrolin.huixuntong.push;

import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import xyz.elrolin.huixuntong.BuildConfig;

/** Tracks whether the foreground receiver service is active and healthy. */
final class ReceiverStatus {
    /**
     * Default window within which the last health check counts as fresh. begin() and every
     * connectionChanged restore it; livenessWindow can override it for one generation.
     */
    static final long HEALTH_FRESHNESS_MILLIS = 45_000L;
    /**
     * Minimum spacing, in elapsedRealtime, between durable alive writes made by receiverAlive.
     */
    static final long ALIVE_WRITE_MILLIS = 5 * 60_000L;

    // The generation is bumped on every service start. Callbacks from an older
    // service instance compare their captured generation before mutating state.
    private static final Lifecycle lifecycle = new Lifecycle();

    private static volatile String status = "消息接收服务尚未启动";
    private static volatile long changedAt;
    private static volatile long lastMessageAt;
    private static volatile long lastConnectedAt;
    private static volatile long lastKeepAliveAt;
    private static volatile int catchUpRuns;
    private static volatile int catchUpDelivered;
    private static volatile ReceiverDiagnostics diagnostics;
    // A random per-process token; together with the boot wall clock it
    // identifies this process in the durable diagnostics.
    private static final long PROCESS_TOKEN = new Random().nextLong() | 1L;
    private static final Object attachLock = new Object();
    /**
     * Read and written only under attachLock, so it need not be volatile.
     */
    private static boolean previousProcessChecked;
    /**
     * -1 means nothing written yet, so the next receiverAlive call always writes.
     */
    private static volatile long lastAliveWrite = -1L;

    private ReceiverStatus() {}

    /**
     * Attach the durable diagnostics, register the stuck-connection signal and
     * run the one-shot previous-process check for this process.
     */
    static void attach(ReceiverDiagnostics store) {
        // The store and the trouble source are replaced on every call; only the check below is
        // once per process.
        diagnostics = store;
        BackgroundDelivery.setReceiverTrouble(ReceiverStall.INSTANCE);
        synchronized (attachLock) {
            if (previousProcessChecked) return;
            // The flag is set before the check runs, so a check that throws is not retried in this
            // process.
            previousProcessChecked = true;
        }
        // A failing durable check must not break attach; the registrations above are already done.
        try {
            long stuckAt = store.checkPreviousProcess(PROCESS_TOKEN, bootWallTime(),
                    BuildConfig.VERSION_CODE, System.currentTimeMillis());
            if (stuckAt > 0) {
                // The value is logged in whole minutes, e.g. 150_000 logs as receiver_killed_2m.
                Log.i("HxtReceiver", "receiver_killed_" + (stuckAt / 60_000L) + "m");
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static long bootWallTime() {
        // Wall-clock time of boot, e.g. now 1_000_000 and elapsed 400_000 give 600_000.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Lifecycle's synchronized methods lock the same monitor, so update can be called from inside
     * runIfActive or runIfOwner actions (monitors are reentrant).
     */
    static void update(String nextStatus, String logEvent) {
        synchronized (lifecycle) {
            status = nextStatus;
            changedAt = SystemClock.elapsedRealtime();
            Log.i("HxtReceiver", logEvent);
        }
    }

    /**
     * The new generation and its starting status are published under one lock. Callers must
     * capture the returned generation for later callbacks.
     */
    static long serviceCreated() {
        synchronized (lifecycle) {
            long generation = lifecycle.begin();
            update("消息接收服务正在启动…", "service_created");
            return generation;
        }
    }

    static boolean isCurrentService(long generation) {
        return lifecycle.isActive(generation);
    }

    static boolean runForCurrentService(long generation, Runnable action) {
        return lifecycle.runIfActive(generation, action);
    }

    /** Run cleanup that must execute even when the generation is no longer active. */
    static boolean runForServiceOwner(long generation, Runnable action) {
        return lifecycle.runIfOwner(generation, action);
    }

    static void foregroundStarted(long generation) {
        // A stale foreground callback does nothing; it never re-promotes an
        // inactive generation.
        lifecycle.started(generation);
        ReceiverDiagnostics store = diagnostics;
        if (store != null && lifecycle.isActive(generation)) {
            store.markRunning(PROCESS_TOKEN, bootWallTime(),
                    BuildConfig.VERSION_CODE, System.currentTimeMillis());
            // The five-minute alive rate limit counts from this write.
            lastAliveWrite = SystemClock.elapsedRealtime();
        }
    }

    /** Publish a service notification only while this generation still owns FGS. */
    static void publishReceiverNotification(long generation, Runnable action) {
        // The action runs while holding the lifecycle lock, so the generation cannot stop
        // mid-publish. Keep the action short and non-blocking.
        lifecycle.runIfActive(generation, () -> {
            if (lifecycle.hasForegroundService()) action.run();
        });
    }

    /** Terminalize a generation.
     *  Only an active generation updates the displayed status; an inactive
     *  owner still gets its cleanup. */
    static void serviceStopped(long generation, String nextStatus, String logEvent, Runnable cleanup) {
        // Order matters: the status is updated while the generation is still active, then the
        // generation is stopped, and cleanup runs last, after the state is terminal.
        lifecycle.runIfOwner(generation, () -> {
            if (lifecycle.isActive(generation)) update(nextStatus, logEvent);
            lifecycle.stop(generation);
            cleanup.run();
        });
    }

    static void receiverDestroyed() {
        ReceiverDiagnostics store = diagnostics;
        // Not generation-gated: any receiver destruction clears the running mark.
        if (store != null) store.clearRunning();
    }

    static boolean isServiceRunning() {
        return lifecycle.hasForegroundService();
    }

    /**
     * User-initiated stop: finish the active generation, record the deliberate
     * stop and run the cleanup under one lifecycle lock.
     */
    static void stopCurrentService(Runnable cleanup) {
        synchronized (lifecycle) {
            // Records the generation so that shouldRecoverAfterStop returns false for it.
            lifecycle.stopExplicitly();
            update("消息接收已停止", "service_stop_requested");
            ReceiverDiagnostics store = diagnostics;
            if (store != null) store.recordStoppedDeliberately(System.currentTimeMillis());
            cleanup.run();
        }
    }

    static boolean shouldRecoverAfterStop(long generation, boolean deviceWantsService) {
        // Recovery happens only for the latest generation, once it is inactive, not stopped by the
        // user, and when the device still wants the service.
        return lifecycle.shouldRecoverAfterStop(generation, deviceWantsService);
    }

    static void startRejected(Runnable cleanup) {
        // If the receiver already owns FGS, the rejected start does not affect
        // the running generation.
        synchronized (lifecycle) {
            if (lifecycle.hasForegroundService()) {
                Log.i("HxtReceiver", "start_blocked_receiver_running");
                return;
            }
            // Stops the latest generation even if it is active but not yet foreground.
            lifecycle.stop(lifecycle.generation);
            update("系统暂时限制后台接收，请检查接收设置", "start_blocked");
            ReceiverDiagnostics store = diagnostics;
            if (store != null) store.recordOffline(System.currentTimeMillis());
            cleanup.run();
        }
    }

    static void healthCheckCompleted(long generation, long elapsedRealtime) {
        lifecycle.healthChecked(generation, elapsedRealtime, System.currentTimeMillis());
    }

    /**
     * The refresh only takes effect while the generation is active and foreground; the alive write
     * stays rate-limited.
     */
    static void frameReceived(long generation, long elapsedRealtime) {
        // A received frame proves the transport works.
        lifecycle.healthChecked(generation, elapsedRealtime, System.currentTimeMillis());
        receiverAlive(elapsedRealtime);
    }

    /**
     * Non-positive windows are ignored. The next connectionChanged resets the window to the
     * default, so set it after connecting.
     */
    static void livenessWindow(long generation, long freshnessMillis) {
        lifecycle.freshness(generation, freshnessMillis);
    }

    /**
     * Write the durable "the process is alive" timestamp, rate-limited to one
     * write per five minutes regardless of how many callbacks fire.
     */
    static void receiverAlive(long nowElapsedRealtime) {
        long last = lastAliveWrite;
        // A negative difference is not treated as recent and leads to a write. Example: last
        // 1_000_000 and now 1_200_000 are 200_000 apart, under 300_000, so the write is skipped;
        // at 1_300_000 it writes.
        if (last >= 0 && nowElapsedRealtime - last >= 0
                && nowElapsedRealtime - last < ALIVE_WRITE_MILLIS) return;
        lastAliveWrite = nowElapsedRealtime;
        ReceiverDiagnostics store = diagnostics;
        if (store != null) store.touchAlive(System.currentTimeMillis());
    }

    static void connectAttempted() {
        ReceiverDiagnostics store = diagnostics;
        if (store != null) store.recordConnectAttempt();
    }

    static void networkUnavailable() {
        ReceiverDiagnostics store = diagnostics;
        if (store != null) store.recordNetworkUnavailable();
    }

    static void disconnectedWithNetwork() {
        ReceiverDiagnostics store = diagnostics;
        if (store != null) store.recordOffline(System.currentTimeMillis());
    }

    /**
     * Not generation-gated; a message from a stale service instance is still counted.
     */
    static void messageReceived() {
        lastMessageAt = SystemClock.elapsedRealtime();
        ReceiverDiagnostics store = diagnostics;
        if (store != null) store.recordMessage(System.currentTimeMillis());
        Log.i("HxtReceiver", "message_received");
    }

    static void connectionChanged(long generation, boolean connected) {
        // The generation check and the mutation happen atomically under the
        // lifecycle lock.
        lifecycle.runIfActive(generation, () -> {
                // On connect, the health check gives an immediate baseline, so isConnected can be
                // true at once for a foreground generation. On disconnect, the connected flag
                // alone makes isConnected false.
                lifecycle.connectionChanged(generation, connected);
                ReceiverDiagnostics store = diagnostics;
                if (connected) {
                    long now = SystemClock.elapsedRealtime();
                    lastConnectedAt = now;
                    lifecycle.healthChecked(generation, now, System.currentTimeMillis());
                    if (store != null) store.recordConnected(System.currentTimeMillis());
                    receiverAlive(now);
                } else if (store != null) {
                    store.recordOffline(System.currentTimeMillis());
                }
        }
        );
    }

    /** Record a detected suspension of the given length. */
    static void suspensionDetected(long suspendedMillis) {
        ReceiverDiagnostics store = diagnostics;
        if (store != null) store.recordSuspension(System.currentTimeMillis(), suspendedMillis);
        Log.i("HxtReceiver", "suspension_detected_" + (suspendedMillis / 1000L) + "s");
    }

    /**
     * True only while the current service lifecycle still has foreground
     * ownership, is connected and its latest health check is fresh.
     */
    static boolean isConnected() {
        return lifecycle.isConnected(SystemClock.elapsedRealtime());
    }

    static String get() {
        synchronized (lifecycle) {
            if (lifecycle.active && lifecycle.connected) {
                // SimpleDateFormat is not thread-safe, so a new instance is built per call.
                String checked = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                        .format(new Date(lifecycle.lastHealthWallTime));
                return lifecycle.isConnected(SystemClock.elapsedRealtime())
                        ? "连接已建立，最近检查 " + checked
                        : "连接状态待确认，最近检查 " + checked;
            }
            // Otherwise the last status set by update is shown.
            return status;
        }
    }

    static long changedAt() {
        return changedAt;
    }

    static long lastMessageAt() {
        return lastMessageAt;
    }

    static long lastConnectedAt() {
        return lastConnectedAt;
    }

    static long lastKeepAliveAt() {
        return lastKeepAliveAt;
    }

    static int catchUpRuns() {
        return catchUpRuns;
    }

    static int catchUpDelivered() {
        return catchUpDelivered;
    }

    static void keepAliveFired() {
        lastKeepAliveAt = SystemClock.elapsedRealtime();
        ReceiverDiagnostics store = diagnostics;
        if (store != null) store.recordKeepAlive(System.currentTimeMillis());
        Log.i("HxtReceiver", "keepalive_alarm");
    }

    static void catchUpCompleted(int delivered) {
        // In-memory counters covering this process only.
        catchUpRuns++;
        catchUpDelivered += delivered;
        ReceiverDiagnostics store = diagnostics;
        if (store != null) store.recordCatchUp(System.currentTimeMillis(), delivered);
        Log.i("HxtReceiver", "catch_up_delivered_" + delivered);
    }

    /**
     * Lifecycle state guarded as one object. Generation identifies a service
     * instance; last-health metadata is only recorded for an active foreground
     * generation.
     */
    static final class Lifecycle {
        /**
         * Starts at 0, so the first begin returns 1. The -1 in explicitlyStoppedGeneration
         * therefore never matches a real generation.
         */
        private long generation;
        private boolean active;
        private boolean foreground;
        private long explicitlyStoppedGeneration = -1;
        /**
         * -1 means there is no health baseline yet.
         */
        private long lastHealthElapsed = -1;
        private long lastHealthWallTime;
        private long freshnessMillis = HEALTH_FRESHNESS_MILLIS;
        private boolean connected;

        /**
         * Resets all per-generation state. explicitlyStoppedGeneration is kept, but it cannot
         * equal the new, higher generation.
         */
        synchronized long begin() {
            generation++;
            active = true;
            foreground = false;
            connected = false;
            lastHealthElapsed = -1;
            lastHealthWallTime = 0;
            freshnessMillis = HEALTH_FRESHNESS_MILLIS;
            return generation;
        }

        synchronized boolean isActive(long candidate) {
            return active && generation == candidate;
        }

        synchronized boolean owns(long candidate) {
            return generation == candidate;
        }

        synchronized boolean hasForegroundService() {
            return active && foreground;
        }

        /**
         * The check and the action share the monitor, so the generation cannot change while the
         * action runs.
         */
        boolean runIfActive(long candidate, Runnable action) {
            synchronized (this) {
                if (!isActive(candidate)) return false;
                action.run();
                return true;
            }
        }

        boolean runIfOwner(long candidate, Runnable action) {
            synchronized (this) {
                if (!owns(candidate)) return false;
                action.run();
                return true;
            }
        }

        /**
         * Calls for anything but the latest generation are ignored. The freshness window and
         * lastHealthWallTime are not reset here.
         */
        synchronized void stop(long candidate) {
            if (!owns(candidate)) return;
            active = false;
            foreground = false;
            connected = false;
            lastHealthElapsed = -1;
        }

        synchronized void stopExplicitly() {
            explicitlyStoppedGeneration = generation;
            stop(generation);
        }

        synchronized boolean wasExplicitlyStopped(long candidate) {
            return explicitlyStoppedGeneration == candidate;
        }

        synchronized boolean shouldRecoverAfterStop(long candidate, boolean deviceWantsService) {
            return owns(candidate) && !active && !wasExplicitlyStopped(candidate)
                    && deviceWantsService;
        }

        synchronized void healthChecked(long candidate, long elapsedRealtime, long wallTime) {
            // Ignored until foregroundStarted has marked the generation foreground.
            if (!isActive(candidate) || !foreground) return;
            lastHealthElapsed = elapsedRealtime;
            lastHealthWallTime = wallTime;
        }

        synchronized void freshness(long candidate, long millis) {
            // A delayed callback from an old generation must not change the
            // current generation's freshness window.
            if (!isActive(candidate) || millis <= 0) return;
            freshnessMillis = millis;
        }

        synchronized boolean isConnected(long elapsedRealtime) {
            // Example: baseline 100_000 and now 140_000 give age 40_000, which is fresh under
            // 45_000. At 145_000 or later it is stale.
            long age = elapsedRealtime - lastHealthElapsed;
            return hasForegroundService() && connected
                    // A missing baseline or a negative age never counts as fresh.
                    && lastHealthElapsed >= 0 && age >= 0 && age < freshnessMillis;
        }

        synchronized void started(long candidate) {
            if (isActive(candidate)) foreground = true;
        }

        synchronized void connectionChanged(long candidate, boolean newConnected) {
            if (!isActive(candidate)) return;
            connected = newConnected;
            // Every connection change resets the freshness window to the default.
            freshnessMillis = HEALTH_FRESHNESS_MILLIS;
        }
    }
}
