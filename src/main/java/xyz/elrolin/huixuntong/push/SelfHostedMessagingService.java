/*
 * Runs a foreground Android service that keeps one OkHttp WebSocket open to the push endpoint,
 * hands incoming text frames to PushCoordinator, and reconnects with backoff when the link drops.
 * The static entry points start, kick or stop the service and count foreground starts that are
 * still pending, so onStartCommand knows whether startForeground is owed. All connection state is
 * changed on the main thread: socket-thread callbacks post through mainHandler and carry a
 * connection generation, so callbacks from a replaced socket are dropped. A health loop, a
 * default-network callback, screen and idle broadcasts, and an alarm armed by rescheduleWakeup
 * drive handshake timeouts, heartbeat checks and due reconnects. Every step first checks that this
 * instance's ReceiverStatus token is still current, so a stopped or replaced instance stays inert.
 */
package xyz.elrolin.huixuntong.push;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import xyz.elrolin.huixuntong.AppUserAgent;
import xyz.elrolin.huixuntong.network.AppEndpoints;

/**
 * 前台消息接收服务。
 */
public final class SelfHostedMessagingService extends Service {
    private static final String TAG = "HxtReceiver";
    /**
     * A start runs the full setup, while a kick on an instance that is already in the foreground
     * only re-arms the keep-alive alarm and reruns the health check.
     */
    private static final String ACTION_START = "xyz.elrolin.huixuntong.action.START_MESSAGE_RECEIVER";
    private static final String ACTION_KICK = "xyz.elrolin.huixuntong.action.KICK_MESSAGE_RECEIVER";

    /**
     * Bounds how long the connect wake lock is held for a handshake; it is also added to a
     * reconnect delay when the lock is kept across the wait.
     */
    static final long CONNECT_WAKE_LOCK_MILLIS = 20_000L;
    /**
     * Bounds the frame wake lock, and is also the grace period before the connect lock is released
     * after a socket opens.
     */
    static final long FRAME_WAKE_LOCK_MILLIS = 3_000L;

    /**
     * Counts startForegroundService calls made on Android 8.0 and later that onStartCommand has
     * not yet consumed. While it is above zero, stop() does not call stopService, and
     * onStartCommand treats the start as one that owes a startForeground call.
     */
    private static final AtomicInteger PENDING_STARTS = new AtomicInteger();
    /**
     * Set in onCreate and cleared in onDestroy, so that onWakeupAlarm, which is called from
     * outside the service, can reach the running instance.
     */
    private static volatile SelfHostedMessagingService liveInstance;
    /**
     * Static, so the heartbeat-client restart in handleFrame happens at most once per process, not
     * once per service instance.
     */
    private static boolean heartbeatClientRetried;
    /**
     * Arming and cancelling both build the PendingIntent with this code, component and action, so
     * the cancel matches the alarm that was armed.
     */
    private static final int WAKEUP_REQUEST_CODE = 21079;

    /**
     * Returns false when the platform refuses the start by throwing. ReceiverStatus is then told,
     * and the receiver notification is cancelled.
     */
    public static boolean start(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, SelfHostedMessagingService.class).setAction(ACTION_START);
        try {
            startPromisingForeground(appContext, intent);
            return true;
        } catch (RuntimeException ignored) {
            ReceiverStatus.startRejected(new NotificationHelper(appContext)::cancelReceiverNotification);
            return false;
        }
    }

    /**
     * The counter is raised before the call so it is already positive when onStartCommand runs. It
     * is lowered again if the call throws, so a refused start leaves no promise behind. Before
     * Android 8.0 a plain startService is used and the counter is not touched.
     */
    private static void startPromisingForeground(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PENDING_STARTS.incrementAndGet();
            try { context.startForegroundService(intent); }
            catch (RuntimeException start) {
                PENDING_STARTS.decrementAndGet();
                throw start;
            }
        } else {
            context.startService(intent);
        }
    }

    /**
     * stopService is skipped while a foreground start is still pending, because Android requires a
     * service started with startForegroundService to call startForeground. That pending
     * onStartCommand keeps the promise and then stops itself once this instance is no longer
     * current.
     */
    public static void stop(final Context context) {
        final Context appContext = context.getApplicationContext();
        ReceiverStatus.stopCurrentService(() -> {
            new NotificationHelper(appContext).cancelReceiverNotification();
            if (PENDING_STARTS.get() <= 0) {
                try { appContext.stopService(new Intent(appContext, SelfHostedMessagingService.class)); }
                catch (RuntimeException ignored) {}
            }
        });
    }

    public static boolean kick(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, SelfHostedMessagingService.class).setAction(ACTION_KICK);
        try {
            startPromisingForeground(appContext, intent);
            return true;
        } catch (RuntimeException ignored) {
            ReceiverStatus.startRejected(new NotificationHelper(appContext)::cancelReceiverNotification);
            return false;
        }
    }

    /**
     * If a running instance exists, its alarm handler does the work. Otherwise the coordinator is
     * asked to recover in the background, and only when it says recovery should be kept. Failures
     * are swallowed because there is nothing to fall back to here.
     */
    static void onWakeupAlarm(Context context) {
        SelfHostedMessagingService service = liveInstance;
        if (service != null && service.isRunning()) {
            service.handleWakeup();
            return;
        }
        try {
            if (PushCoordinator.shouldMaintainRecovery(context)) {
                PushCoordinator.get(context).requestBackgroundRecovery();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * WebSocket close codes from RFC 6455: normal closure, going away, protocol error and
     * unsupported data.
     */
    private static final int NORMAL_CLOSE = 1000;
    private static final int GOING_AWAY = 1001;
    private static final int PROTOCOL_ERROR = 1002;
    private static final int UNSUPPORTED_DATA = 1003;

    private Handler mainHandler;
    private PushStateStore state;
    private NotificationHelper notifications;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver wakeReceiver;
    private OkHttpClient legacyClient;
    private OkHttpClient heartbeatClient;
    private PushHeartbeat liveness;
    private HeartbeatIntervals heartbeatIntervals;
    private String originKey;
    /**
     * connectNetwork and networkChangedSinceConnect are a snapshot taken in connectIfNeeded.
     * noteConnectionLost uses them to count a drop as an idle cut only if the device stayed on the
     * same network.
     */
    private Network connectNetwork;
    private boolean networkChangedSinceConnect;
    private PowerManager power;

    private WebSocket webSocket;
    private ReceiverWebSocketListener socketListener;

    private Network activeNetwork;
    private boolean networkValidated;

    private boolean foregroundStarted;
    private boolean socketConnected;
    private boolean stopping;

    /**
     * Incremented by every connect and every closeCurrentSocket. Each listener keeps the value it
     * was created with, and a callback whose value differs from this one is ignored.
     */
    private long connectionGeneration;
    /**
     * Index passed to ReconnectBackoff. It is reset to 0 on a successful open, on a network
     * recovery and on a restart.
     */
    private int reconnectAttempt;
    /**
     * elapsedRealtime at which the armed reconnect fires, or -1 when none is armed.
     * refreshActiveNetwork does not connect while this is set.
     */
    private long reconnectDueAt = -1L;
    /**
     * Kept as one Runnable instance so that removeCallbacks in cancelReconnect can find and remove
     * it.
     */
    private final Runnable dueReconnect = this::runDueReconnect;
    private PowerManager.WakeLock connectWakeLock;
    /**
     * Volatile because the socket reader thread reads it in holdFrameWakeLock, while teardown on
     * the main thread sets it to null.
     */
    private volatile PowerManager.WakeLock frameWakeLock;
    private Runnable pendingWakeLockRelease;
    /**
     * A version counter that lets a delayed release know whether anything touched the connect lock
     * in the meantime. renew and invalidate both bump the generation, so a snapshot taken with
     * current() passes isCurrent only if neither ran since. For example, a release snapshots 3,
     * then holdWakeLock renews to 4, and isCurrent(3) is now false, so the release does nothing.
     */
    static final class WakeLockLease {
        private long generation;
        private boolean active;

        long renew() { active = true; return ++generation; }
        long current() { return generation; }
        boolean isCurrent(long expected) { return active && generation == expected; }
        void invalidate() { active = false; ++generation; }
    }

    private final WakeLockLease wakeLockLease = new WakeLockLease();
    private ReceiverAlarms.Mode wakeupMode;
    private boolean wakeupPunctual;

    /**
     * elapsedRealtime trigger time of the armed alarm, or -1 when none is armed. handleWakeup
     * compares it with the actual arrival time to detect that the device was frozen.
     */
    private long wakeupArmedAt = -1L;
    private long lastHealthCheck = -1L;
    private long connectionStartedAt = -1L;
    private final Random reconnectRandom = new Random();
    private long serviceToken;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Both wake locks are created as not reference counted, so one release frees the lock however
     * often it was acquired, and each acquire carries a timeout. If a lock cannot be created the
     * field stays null and every user skips it.
     */
    @Override public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        state = new PushStateStore(this);
        notifications = new NotificationHelper(this);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        legacyClient = ReceiverTransport.newClient();
        heartbeatClient = ReceiverTransport.heartbeatClient(legacyClient);
        heartbeatIntervals = HeartbeatIntervals.forContext(this);
        ReceiverStatus.attach(new ReceiverDiagnostics(this));
        serviceToken = ReceiverStatus.serviceCreated();
        power = (PowerManager) getSystemService(POWER_SERVICE);
        if (power != null) {
            try {
                connectWakeLock = power.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "huixuntong:receiver-connect");
                connectWakeLock.setReferenceCounted(false);
            } catch (RuntimeException failure) { connectWakeLock = null; }
            try {
                frameWakeLock = power.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "huixuntong:receiver-frame");
                frameWakeLock.setReferenceCounted(false);
            } catch (RuntimeException failure) { frameWakeLock = null; }
        }
        liveInstance = this;
    }

    /**
     * The pending-start counter is lowered in finally, so it also drops if handling throws. A
     * sticky result returned after this instance lost ownership is turned into START_NOT_STICKY,
     * so the system will not recreate a service that should be stopped.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean promisedForeground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && PENDING_STARTS.get() > 0;
        int result;
        try {
            result = handleStartCommand(intent, promisedForeground);
        } finally {
            if (promisedForeground) decrementPendingStart();
        }
        if (result != START_NOT_STICKY && !isRunning()) {
            stopSafely();
            return START_NOT_STICKY;
        }
        return result;
    }

    /**
     * The checks run in a fixed order: ownership first, then whether a background restore is
     * allowed, then the kick shortcut, then the full start. Each early exit keeps the foreground
     * promise before stopping, so a startForegroundService call is never left unanswered.
     */
    private int handleStartCommand(Intent intent, boolean promisedForeground) {
        if (!isRunning()) {
            keepForegroundPromise(promisedForeground);
            stopSafely();
            return START_NOT_STICKY;
        }
        if (!PushCoordinator.canRestoreFromBackground(this)) {
            keepForegroundPromise(promisedForeground);
            boolean retainGuardian = PushCoordinator.shouldMaintainRecovery(this);
            stopSafely();
            // When recovery should be kept, a keep-alive alarm in 60 s, a catch-up job and a
            // background recovery request take the place of this stopped instance. Otherwise both
            // schedulers are cancelled.
            if (retainGuardian) {
                KeepAliveAlarm.scheduleAfter(this, 60_000L);
                PushCatchUpScheduler.ensureScheduled(this);
                PushCoordinator.get(this).requestBackgroundRecovery();
            } else {
                KeepAliveAlarm.cancel(this);
                PushCatchUpScheduler.cancel(this);
            }
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_KICK.equals(intent.getAction())
                && foregroundStarted && isRunning()) {
            KeepAliveAlarm.schedule(this);
            mainHandler.removeCallbacks(healthLoop);
            mainHandler.post(healthLoop);
            return START_STICKY;
        }

        // Listeners and alarms are registered only after the service is in the foreground. Both
        // register calls return at once if already registered, so a repeated start adds nothing
        // twice.
        if (!startForegroundSafely()) {
            keepForegroundPromise(promisedForeground);
            stopSafely();
            return START_NOT_STICKY;
        }
        registerNetworkCallback();
        registerWakeReceiver();
        KeepAliveAlarm.schedule(this);
        // The pending run is removed before posting, so at most one health-loop run is queued at a
        // time.
        mainHandler.removeCallbacks(healthLoop);
        mainHandler.post(healthLoop);
        refreshActiveNetwork();
        return START_STICKY;
    }

    /**
     * The time is read when the loop runs, not when it is posted.
     */
    private final Runnable healthLoop = () -> runHealthCheck(SystemClock.elapsedRealtime());

    /**
     * A compare-and-set loop that never takes the counter below zero, even when several starts
     * finish at once. It returns whether it actually decremented.
     */
    private static boolean decrementPendingStart() {
        while (true) {
            int current = PENDING_STARTS.get();
            if (current <= 0) return false;
            if (PENDING_STARTS.compareAndSet(current, current - 1)) return true;
        }
    }

    /**
     * Enters the foreground and leaves it at once, which satisfies the startForegroundService
     * contract for a start that will do no work. Android 14 and later need the remote-messaging
     * service type. Nothing is done if no promise is owed or the service is already in the
     * foreground.
     */
    private void keepForegroundPromise(boolean promisedForeground) {
        if (!promisedForeground || foregroundStarted) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NotificationHelper.RECEIVER_NOTIFICATION_ID,
                        notifications.buildReceiverNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(NotificationHelper.RECEIVER_NOTIFICATION_ID,
                        notifications.buildReceiverNotification());
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) {
            // There is no legitimate foreground work to perform in this rejected start.
        }
        notifications.cancelReceiverNotification();
    }

    /**
     * Screen-on, unlock and device-idle changes each trigger an immediate health check, so a
     * connection that died while the screen was off is noticed quickly. On Android 13 and later
     * the receiver is registered as not exported. If registration fails the field goes back to
     * null, so a later start can try again.
     */
    private void registerWakeReceiver() {
        if (wakeReceiver != null) return;
        wakeReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (!isRunning()) return;
                mainHandler.removeCallbacks(healthLoop);
                mainHandler.post(healthLoop);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(wakeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(wakeReceiver, filter);
            }
        } catch (RuntimeException ignored) {
            wakeReceiver = null;
        }
    }

    private long currentServiceToken() { return serviceToken; }

    /**
     * Runs only while this token still owns ReceiverStatus and the service is not stopping. The
     * notification is refreshed only once startForeground has succeeded.
     */
    private void updateStatus(String status, String diagnostic) {
        final long owner = currentServiceToken();
        ReceiverStatus.runForCurrentService(owner, () -> {
            if (stopping) return;
            ReceiverStatus.update(status, diagnostic);
            if (foregroundStarted) notifications.updateReceiverNotification(owner);
        });
    }

    private boolean isRunning() {
        return !stopping && ReceiverStatus.isCurrentService(currentServiceToken());
    }

    /**
     * Returns true only if ReceiverStatus ran the block for this owner and the service ended up in
     * the foreground; an instance already in the foreground also returns true. If startForeground
     * throws, the stop is reported with a diagnostic and the notification is removed.
     */
    private boolean startForegroundSafely() {
        final long owner = currentServiceToken();
        boolean committed = ReceiverStatus.runForCurrentService(owner, () -> {
            if (stopping || foregroundStarted) return;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NotificationHelper.RECEIVER_NOTIFICATION_ID,
                            notifications.buildReceiverNotification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
                } else {
                    startForeground(NotificationHelper.RECEIVER_NOTIFICATION_ID,
                            notifications.buildReceiverNotification());
                }
                foregroundStarted = true;
                ReceiverStatus.foregroundStarted(owner);
            } catch (RuntimeException ignored) {
                ReceiverStatus.serviceStopped(owner,
                        "系统暂时限制后台接收，请检查接收设置",
                        "foreground_start_blocked", this::removeReceiverNotification);
            }
        });
        return committed && foregroundStarted;
    }

    /**
     * Callbacks arrive on a ConnectivityManager thread, so each one posts to the main thread.
     * refreshActiveNetwork then reads the current default network again instead of trusting the
     * network passed in.
     */
    private void registerNetworkCallback() {
        if (networkCallback != null || connectivityManager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { mainHandler.post(() -> refreshActiveNetwork()); }
            @Override public void onLost(Network network) { mainHandler.post(() -> refreshActiveNetwork()); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                mainHandler.post(() -> refreshActiveNetwork());
            }
        };
        try { connectivityManager.registerDefaultNetworkCallback(networkCallback); }
        catch (RuntimeException ignored) { networkCallback = null; }
    }

    /**
     * Used only when a loss is recorded, to compare the current default network with the one the
     * socket was opened on.
     */
    private Network currentDefaultNetwork() {
        try { return connectivityManager == null ? null : connectivityManager.getActiveNetwork(); }
        catch (RuntimeException ignored) { return null; }
    }

    /**
     * Records the default network and whether it is validated, then decides through ReceiverHealth
     * whether the current socket must be replaced. It ends by connecting if nothing is pending,
     * and always re-arms the alarm.
     */
    private void refreshActiveNetwork() {
        if (!isRunning()) return;
        Network network = null;
        boolean validated = false;
        try {
            if (connectivityManager != null) {
                Network candidate = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = candidate == null ? null
                        : connectivityManager.getNetworkCapabilities(candidate);
                // Only a network with internet capability counts as available.
                if (capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    network = candidate;
                    validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Network.equals compares network identity, so switching from Wi-Fi to mobile counts as a
        // change even if both have internet.
        boolean changed = !Objects.equals(activeNetwork, network);
        boolean recovered = ReceiverHealth.networkRecovered(changed, networkValidated, validated, socketConnected);
        activeNetwork = network;
        networkValidated = validated;
        if (changed) {
            networkChangedSinceConnect = true;
            // Interval knowledge learned on the previous network does not carry over.
            if (originKey != null) heartbeatIntervals.networkChanged(originKey);
        }

        // On recovery the old socket is dropped, the backoff is reset and pooled idle connections
        // are evicted, so the next connect starts fresh on the new network.
        if (recovered) {
            cancelReconnect();
            closeCurrentSocket(GOING_AWAY, "network recovered or changed");
            reconnectAttempt = 0;
            evictIdleConnections(legacyClient);
        }

        if (network == null && connectivityManager != null) {
            ReceiverStatus.networkUnavailable();
            // Comparing with the current status text avoids rewriting the status and notification
            // on every callback while the device is offline.
            if (!"网络未连接，联网后自动恢复接收".equals(ReceiverStatus.get())) {
                updateStatus("网络未连接，联网后自动恢复接收", "network_unavailable");
            }
        }

        // With no ConnectivityManager the device is treated as always online. A connect is not
        // made while a backoff wait is armed; runDueReconnect makes it when the wait ends.
        if (network != null || connectivityManager == null) {
            if (!socketConnected) ReceiverStatus.disconnectedWithNetwork();
            if (reconnectDueAt < 0L) connectIfNeeded();
        }
        rescheduleWakeup();
    }

    /**
     * Returns true only when a new socket was created. It does nothing if a socket already exists
     * or the user is not signed in or has notifications off. A missing delivery session or a
     * failure to build the request stops the whole service, since retrying would fail the same
     * way.
     */
    private boolean connectIfNeeded() {
        if (!isRunning() || webSocket != null || !state.isAuthenticated() || !state.isNotificationsEnabled()) return false;
        PushCoordinator.DeliverySession session = PushCoordinator.get(this).captureDeliverySession();
        if (session == null) {
            stopSafely();
            return false;
        }
        final Request request;
        final int heartbeat;
        final boolean preferLegacy;
        final String origin;
        try {
            AppEndpoints.Endpoint endpoint = AppEndpoints.current();
            origin = HeartbeatIntervals.originKey(endpoint.origin());
            heartbeat = heartbeatIntervals.requestedSeconds(origin);
            preferLegacy = heartbeatIntervals.prefersLegacy(origin);
            request = ReceiverTransport.handshakeRequest(endpoint.pushWebSocketUrl(),
                    session.credential, session.installationId, endpoint.pushHandshakeOrigin(),
                    AppUserAgent.value(), heartbeat);
        } catch (RuntimeException invalid) {
            stopSafely();
            return false;
        }

        // The new generation, the fresh PushHeartbeat and the network snapshot all belong to this
        // attempt. Callbacks from earlier sockets carry an older generation and are ignored.
        final long generation = ++connectionGeneration;
        connectionStartedAt = SystemClock.elapsedRealtime();
        socketConnected = false;
        originKey = origin;
        liveness = new PushHeartbeat(heartbeat, preferLegacy);
        connectNetwork = activeNetwork;
        networkChangedSinceConnect = false;
        // Bound the handshake with a timed wake lock.
        holdWakeLock(CONNECT_WAKE_LOCK_MILLIS);
        ReceiverStatus.connectAttempted();
        updateStatus(reconnectAttempt == 0 ? "正在连接消息服务…" : "消息连接暂不可用，正在自动重试…",
                "connecting");
        final ReceiverWebSocketListener listener = new ReceiverWebSocketListener(generation, session);
        socketListener = listener;
        // Origins known to prefer legacy liveness use legacyClient; all others use
        // heartbeatClient, which ReceiverTransport builds from legacyClient.
        webSocket = (preferLegacy ? legacyClient : heartbeatClient).newWebSocket(request, listener);
        rescheduleWakeup();
        return true;
    }

    /**
     * Cancels any delayed release and renews the lease first, so a release scheduled earlier
     * cannot drop this new hold. The lock frees itself after the timeout even if no release comes.
     */
    private void holdWakeLock(long timeout) {
        cancelPendingWakeLockRelease();
        wakeLockLease.renew();
        if (connectWakeLock != null) {
            try { connectWakeLock.acquire(timeout); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Evicts the client's idle pooled connections on a daemon thread, off the main thread.
     */
    private static void evictIdleConnections(OkHttpClient client) {
        Thread evictor = new Thread(() -> {
            try { client.connectionPool().evictAll(); } catch (RuntimeException ignored) {}
        }, "hxt-receiver-evict");
        // A daemon thread never holds up the end of the process.
        evictor.setDaemon(true);
        evictor.start();
    }

    /**
     * Invalidating the lease turns any delayed release still queued into a no-op. isHeld is
     * checked first because a timed lock may already have expired.
     */
    private void releaseConnectWakeLock() {
        cancelPendingWakeLockRelease();
        wakeLockLease.invalidate();
        if (connectWakeLock != null) {
            try {
                if (connectWakeLock.isHeld()) connectWakeLock.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Keeps the CPU awake briefly while a frame is handed to the main thread. */
    private void holdFrameWakeLock() {
        // The field is copied to a local because this runs on the reader thread while teardown may
        // set the field to null.
        PowerManager.WakeLock lock = frameWakeLock;
        if (lock == null) return;
        try {
            lock.acquire(FRAME_WAKE_LOCK_MILLIS);
        } catch (RuntimeException ignored) {}
    }

    /** Called from service teardown. */
    private void releaseFrameWakeLock() {
        PowerManager.WakeLock lock = frameWakeLock;
        // The field is set to null before the release, so reader-thread calls made afterwards find
        // no lock and acquire nothing.
        frameWakeLock = null;
        if (lock == null) return;
        try { if (lock.isHeld()) lock.release(); } catch (RuntimeException ignored) {}
    }

    private void cancelPendingWakeLockRelease() {
        if (pendingWakeLockRelease == null) return;
        mainHandler.removeCallbacks(pendingWakeLockRelease);
        pendingWakeLockRelease = null;
    }

    /**
     * Keeps the connect lock for FRAME_WAKE_LOCK_MILLIS after an open, then releases it, but only
     * if the same connection is still current and nobody renewed or invalidated the lease. For
     * example, an open on generation 5 snapshots lease 7; if a restart calls holdWakeLock within
     * that time, the lease becomes 8 and this release does nothing.
     */
    private void releaseConnectWakeLockAfterReplay(long generation) {
        cancelPendingWakeLockRelease();
        final long leaseGeneration = wakeLockLease.current();
        pendingWakeLockRelease = () -> {
            if (isRunning() && generation == connectionGeneration && wakeLockLease.isCurrent(leaseGeneration)) {
                pendingWakeLockRelease = null;
                releaseConnectWakeLock();
            }
        };
        mainHandler.postDelayed(pendingWakeLockRelease, FRAME_WAKE_LOCK_MILLIS);
    }

    private void handleOpen(long generation, WebSocket socket, Response response,
                            PushCoordinator.DeliverySession session) {
        // A stale open belongs to a socket that has been replaced, so that socket is cancelled
        // rather than left running.
        if (!isRunning() || generation != connectionGeneration || socket != webSocket) {
            socket.cancel();
            return;
        }
        if (!PushCoordinator.get(this).isCurrentSession(session)) {
            stopSafely();
            return;
        }
        // The fields are cleared before close, so the onClosed that follows fails the socket ==
        // webSocket check and does not schedule a second reconnect. This method schedules the
        // reconnect itself.
        if (!PushContract.PUSH_WEBSOCKET_PROTOCOL.equals(response.header("Sec-WebSocket-Protocol"))) {
            webSocket = null;
            socketListener = null;
            liveness = null;
            socket.close(PROTOCOL_ERROR, "subprotocol required");
            scheduleReconnect();
            return;
        }
        // A confirmed open resets the backoff and starts the heartbeat clock at the moment of
        // opening.
        reconnectAttempt = 0;
        cancelReconnect();
        socketConnected = true;
        PushHeartbeat current = liveness;
        if (current != null) current.opened(SystemClock.elapsedRealtime());
        ReceiverStatus.connectionChanged(currentServiceToken(), true);
        releaseConnectWakeLockAfterReplay(generation);
        updateStatus("消息连接已建立", "connected");
        rescheduleWakeup();
    }

    /** Handles a text frame on the main thread. */
    private void handleFrame(long generation, WebSocket socket, long at, int seconds,
                             PushPayload payload, PushCoordinator.DeliverySession session) {
        // A positive seconds value marks a heartbeat frame. It widens the liveness window in
        // ReceiverStatus and postpones the keep-alive alarm by that window.
        if (!isRunning() || generation != connectionGeneration || socket != webSocket) return;
        PushHeartbeat current = liveness;
        if (current != null) {
            boolean confirmed = current.frame(at, seconds);
            if (seconds > 0) {
                heartbeatIntervals.rememberHeartbeat(originKey);
                ReceiverStatus.livenessWindow(currentServiceToken(), current.windowMillis());
                KeepAliveAlarm.deferWhileHealthy(this, current.windowMillis());
                if (confirmed) {
                    Log.i(TAG, "heartbeat_mode_" + current.seconds() + "s");
                    // The pinging client is restarted once per process.
                    if (current.pingingClient() && !heartbeatClientRetried) {
                        heartbeatClientRetried = true;
                        restartConnection("heartbeat client", "heartbeat_client");
                        rescheduleWakeup();
                        return;
                    }
                }
            }
        }
        ReceiverStatus.frameReceived(currentServiceToken(), at);
        // A message is delivered only if its session is still the coordinator's current one, so
        // frames from a replaced session are counted but not delivered.
        if (payload != null) {
            PushCoordinator coordinator = PushCoordinator.get(this);
            if (coordinator.isCurrentSession(session)) {
                ReceiverStatus.messageReceived();
                coordinator.onIncomingMessage(session, payload);
            }
        }
        rescheduleWakeup();
    }

    private void handleDisconnected(long generation, WebSocket socket, int closeCode, int failureCode,
                                    PushCoordinator.DeliverySession session) {
        // A loss is recorded only for a connection that had opened. closeCode > 0 means a close
        // frame arrived (onClosed), while onFailure passes 0.
        if (!isRunning() || generation != connectionGeneration || socket != webSocket) return;
        if (socketConnected && liveness != null) {
            noteConnectionLost(SystemClock.elapsedRealtime(), closeCode > 0);
        }
        webSocket = null;
        socketListener = null;
        liveness = null;
        socketConnected = false;
        ReceiverStatus.connectionChanged(currentServiceToken(), false);
        connectionStartedAt = -1L;
        // HTTP 401/403 on the upgrade, or close code 4401/4403, means the device credential was
        // refused. The coordinator is told, the service stops, and there is no reconnect. Any
        // other loss is retried; for example, a failed upgrade with HTTP 502 gives the diagnostic
        // disconnected_close_0_http_502.
        if (isCredentialRejected(closeCode, failureCode)) {
            releaseConnectWakeLock();
            PushCoordinator.get(this).onDeviceCredentialRejected(session);
            stopSafely();
            return;
        }
        updateStatus("连接中断，正在自动重连…", "disconnected_close_" + closeCode + "_http_" + failureCode);
        scheduleReconnect();
    }

    /**
     * Reports an established session's loss to the interval store; the loss counts
     * as an idle cut only if the default network stayed the same since connecting.
     */
    private void noteConnectionLost(long now, boolean sawCloseFrame) {
        // Callers check that liveness is not null. The listener's latest frame time is folded in
        // first, because frames are stamped on the reader thread before the main thread handles
        // them.
        PushHeartbeat current = liveness;
        ReceiverWebSocketListener listener = socketListener;
        if (listener != null) current.frameSeen(listener.lastFrameAt);
        boolean sameNetwork = !networkChangedSinceConnect
                && Objects.equals(connectNetwork, currentDefaultNetwork());
        boolean idleCut = sameNetwork && current.lossLooksLikeIdleCut(now, sawCloseFrame);
        int halved = heartbeatIntervals.connectionLost(originKey, current.requestedSeconds(), idleCut);
        if (halved > 0) {
            Log.i(TAG, "heartbeat_interval_halved_" + halved + "s");
        }
    }

    /**
     * With no network, no wait is armed and the connect lock is dropped. The network callback
     * reconnects once a network appears, since reconnectAttempt is left unchanged and
     * reconnectDueAt stays -1.
     */
    private void scheduleReconnect() {
        // Only one reconnect wait may be armed at a time.
        if (reconnectDueAt >= 0L) return;
        if (!isRunning() || activeNetwork == null) {
            releaseConnectWakeLock();
            rescheduleWakeup();
            return;
        }
        // Post-increment, so the first retry uses attempt 0.
        long delay = ReconnectBackoff.nextDelayMillis(reconnectAttempt++, reconnectRandom);
        reconnectDueAt = SystemClock.elapsedRealtime() + delay;
        mainHandler.postDelayed(dueReconnect, delay);
        // When ReceiverSchedule allows it for this delay, the lock covers the wait plus one
        // handshake. Otherwise it is released, and the alarm armed by rescheduleWakeup, which
        // includes reconnectDueAt, wakes the device instead.
        if (ReceiverSchedule.holdWakeLockAcrossWait(delay, CONNECT_WAKE_LOCK_MILLIS)) {
            holdWakeLock(delay + CONNECT_WAKE_LOCK_MILLIS);
        } else {
            releaseConnectWakeLock();
        }
        rescheduleWakeup();
    }

    /** Runs a reconnect whose wait has elapsed. */
    private void runDueReconnect() {
        // Guards against a run that fires after the wait was cancelled. The wait is cleared before
        // connecting, because refreshActiveNetwork and scheduleReconnect both treat an armed wait
        // as blocking.
        if (reconnectDueAt < 0L) return;
        cancelReconnect();
        // If no connect started and there is no socket, the lock held across the wait is released.
        if (!connectIfNeeded() && webSocket == null) releaseConnectWakeLock();
        rescheduleWakeup();
    }

    private void cancelReconnect() {
        if (reconnectDueAt < 0L) return;
        mainHandler.removeCallbacks(dueReconnect);
        reconnectDueAt = -1L;
    }

    /** Advance the epoch before cancel(): a stale listener can already be queued if the socket opened first. */
    private void closeCurrentSocket(int code, String reason) {
        // cancel() drops the socket at once with no close handshake. The generation bump makes any
        // callbacks already queued for it be ignored.
        ++connectionGeneration;
        WebSocket socket = webSocket;
        webSocket = null;
        socketListener = null;
        liveness = null;
        socketConnected = false;
        ReceiverStatus.connectionChanged(currentServiceToken(), false);
        releaseConnectWakeLock();
        connectionStartedAt = -1L;
        if (socket != null) socket.cancel();
    }

    /**
     * The order matters: close, clear the pending wait, reset the backoff, then refresh, which
     * reconnects at once if a network is present.
     */
    private void restartConnection(String reason, String diagnostic) {
        closeCurrentSocket(GOING_AWAY, reason);
        cancelReconnect();
        reconnectAttempt = 0;
        updateStatus("正在恢复消息连接…", diagnostic);
        refreshActiveNetwork();
    }

    /**
     * Pending loop runs are removed first, because this is also called from the alarm and the
     * broadcast receiver.
     */
    private void runHealthCheck(long now) {
        if (!isRunning()) return;
        mainHandler.removeCallbacks(healthLoop);
        lastHealthCheck = now;
        if (webSocket != null
                && ReceiverHealth.handshakeExpired(socketConnected, connectionStartedAt, now)) {
            restartConnection("health recovery", "health_recovery");
        } else if (webSocket != null && socketConnected && liveness != null) {
            checkLiveness(now);
        }
        refreshActiveNetwork();
        // Checked again because the refresh or restart above can call stopSafely.
        if (!isRunning()) return;
        // A heartbeat-managed session reports its health through its frames, so the timed
        // completion is recorded only otherwise.
        if (!heartbeatLiveness()) ReceiverStatus.healthCheckCompleted(currentServiceToken(), now);
        ReceiverStatus.receiverAlive(now);
        if (socketConnected) notifications.updateReceiverNotification(currentServiceToken());
        // The main-thread loop is re-posted only when ReceiverSchedule asks for it, depending on
        // whether the screen is on and whether liveness is legacy. Otherwise the alarm takes over.
        if (ReceiverSchedule.runsHealthLoop(isInteractive(), usesLegacyLiveness())) {
            mainHandler.postDelayed(healthLoop, ReceiverHealth.CHECK_INTERVAL_MILLIS);
        }
        rescheduleWakeup();
    }

    private void checkLiveness(long now) {
        PushHeartbeat current = liveness;
        ReceiverWebSocketListener listener = socketListener;
        if (listener != null) current.frameSeen(listener.lastFrameAt);
        // FALL_BACK and DEAD both reconnect: FALL_BACK after marking the origin as legacy, DEAD
        // after recording a loss that is not an idle cut. LEGACY only records the preference and
        // keeps the connection.
        switch (current.check(now)) {
            case FALL_BACK:
                heartbeatIntervals.rememberLegacy(originKey);
                restartConnection("legacy liveness", "heartbeat_unsupported");
                break;
            case DEAD:
                // A cycle went unanswered: record the loss and reconnect.
                heartbeatIntervals.connectionLost(originKey, current.requestedSeconds(), false);
                restartConnection("heartbeat timeout", "heartbeat_timeout");
                break;
            case LEGACY:
                heartbeatIntervals.rememberLegacy(originKey);
                Log.i(TAG, "heartbeat_unsupported_legacy_client");
                break;
            default:
                break;
        }
    }

    /** True while the connected session is heartbeat-managed. */
    private boolean heartbeatLiveness() {
        return socketConnected && liveness != null && liveness.mode() == PushHeartbeat.Mode.HEARTBEAT;
    }

    /** Whether liveness relies on the client's own pings. */
    private boolean usesLegacyLiveness() {
        if (liveness != null) return liveness.pingingClient();
        return originKey != null && heartbeatIntervals.prefersLegacy(originKey);
    }

    private boolean isInteractive() {
        try { return power == null || power.isInteractive(); }
        catch (RuntimeException ignored) { return true; }
    }

    /**
     * The armed-alarm fields are cleared first, so the calls below arm a fresh alarm. A punctual
     * alarm that arrives late is reported as a suspension of the given length.
     */
    private void handleWakeup() {
        long now = SystemClock.elapsedRealtime();
        long expected = wakeupArmedAt;
        boolean punctual = wakeupPunctual;
        wakeupArmedAt = -1L;
        wakeupMode = null;
        wakeupPunctual = false;
        long frozen = ReceiverSchedule.frozenFor(punctual, expected, now);
        if (frozen > 0L) ReceiverStatus.suspensionDetected(frozen);
        if (reconnectDueAt >= 0L && now >= reconnectDueAt) runDueReconnect();
        runHealthCheck(now);
    }

    private void rescheduleWakeup() {
        if (!isRunning()) { cancelWakeup(); return; }
        // Three candidate deadlines: the reconnect wait, the handshake timeout of a socket not yet
        // open, and the next liveness check of an open one. Each is -1 when it does not apply.
        long deadline = webSocket != null && !socketConnected && connectionStartedAt >= 0L
                ? connectionStartedAt + ReceiverHealth.HANDSHAKE_TIMEOUT_MILLIS : -1L;
        long livenessDue = webSocket != null && socketConnected && liveness != null
                ? liveness.nextCheckAt() : -1L;
        long nextDue = ReceiverSchedule.earliest(reconnectDueAt, deadline, livenessDue);
        if (nextDue < 0L) { cancelWakeup(); return; }
        // Grant the OS a small batching grace.
        long triggerAt = nextDue + ReceiverSchedule.WAKEUP_SLACK_MILLIS;
        // An alarm already armed is left in place when ReceiverSchedule sees no need to move it. A
        // null mode means no alarm could be set, so the state reads as unarmed.
        if (!ReceiverSchedule.shouldMoveWakeup(wakeupArmedAt, triggerAt)) return;
        PendingIntent operation = wakeupIntent();
        ReceiverAlarms.Mode mode = ReceiverAlarms.set(this, triggerAt, launchMode -> operation);
        wakeupArmedAt = mode == null ? -1L : triggerAt;
        wakeupMode = mode;
        wakeupPunctual = mode != null && ReceiverAlarms.isPunctual(this, mode);
    }

    private void cancelWakeup() {
        if (wakeupArmedAt < 0L) return;
        wakeupArmedAt = -1L;
        wakeupMode = null;
        wakeupPunctual = false;
        ReceiverAlarms.cancel(this, wakeupIntent());
    }

    private PendingIntent wakeupIntent() {
        Context appContext = getApplicationContext();
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT reuses the matching intent.
        return PendingIntent.getBroadcast(appContext, WAKEUP_REQUEST_CODE,
                new Intent(appContext, ReceiverWakeupReceiver.class)
                        .setAction(ReceiverWakeupReceiver.ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void stopSafely() {
        // stopping is set first, so isRunning is false for anything triggered during teardown.
        // stopSelf leaves unregistering and releasing locks to onDestroy.
        stopping = true;
        mainHandler.removeCallbacks(healthLoop);
        cancelReconnect();
        closeCurrentSocket(GOING_AWAY, "receiver stopped");
        cancelWakeup();
        ReceiverStatus.serviceStopped(currentServiceToken(), "消息接收已停止，等待系统允许恢复",
                "service_stopped", this::removeReceiverNotification);
        stopSelf();
    }

    private void removeReceiverNotification() {
        // The flag is cleared before stopForeground, so a second call does not try to leave the
        // foreground again.
        boolean removeForeground = foregroundStarted;
        foregroundStarted = false;
        if (removeForeground) {
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (RuntimeException ignored) {}
        }
        notifications.cancelReceiverNotification();
    }

    @Override public void onDestroy() {
        stopping = true;
        if (liveInstance == this) liveInstance = null;
        // Drops every queued runnable, including posted listener callbacks, the health loop and
        // the delayed wake-lock release.
        mainHandler.removeCallbacksAndMessages(null);
        cancelReconnect();
        closeCurrentSocket(NORMAL_CLOSE, "service destroyed");
        cancelWakeup();
        releaseConnectWakeLock();
        releaseFrameWakeLock();
        if (connectivityManager != null && networkCallback != null) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); } catch (RuntimeException ignored) {}
        }
        networkCallback = null;
        if (wakeReceiver != null) {
            try { unregisterReceiver(wakeReceiver); } catch (RuntimeException ignored) {}
            wakeReceiver = null;
        }
        if (legacyClient != null) {
            legacyClient.dispatcher().executorService().shutdown();
            // Close the pool's idle sockets as well.
            evictIdleConnections(legacyClient);
        }
        // Once ownership is resolved, recovery that should be kept is handed to a keep-alive alarm
        // in 60 s and a catch-up job, because this instance is gone.
        ReceiverStatus.serviceStopped(currentServiceToken(), "消息接收已停止，等待系统允许恢复",
                "service_destroyed", this::removeReceiverNotification);
        ReceiverStatus.receiverDestroyed();
        ReceiverStatus.runForServiceOwner(currentServiceToken(), () -> {
            if (ReceiverStatus.shouldRecoverAfterStop(currentServiceToken(),
                    PushCoordinator.shouldMaintainRecovery(this))) {
                KeepAliveAlarm.scheduleAfter(this, 60_000L);
                PushCatchUpScheduler.ensureScheduled(this);
            }
        });
        super.onDestroy();
    }

    /**
     * Prints diagnostics for dumpsys. Times are elapsedRealtime values, and -1 means unset.
     */
    @Override protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("receiverStatus=" + ReceiverStatus.get());
        writer.println("connected=" + socketConnected + " foreground=" + foregroundStarted);
        writer.println("serviceToken=" + currentServiceToken()
                + " current=" + ReceiverStatus.isCurrentService(currentServiceToken())
                + " connectedFresh=" + ReceiverStatus.isConnected());
        writer.println("networkAvailable=" + (activeNetwork != null));
        writer.println("networkValidated=" + networkValidated);
        writer.println("connectionGeneration=" + connectionGeneration);
        writer.println("handshakeAgeMillis=" + (connectionStartedAt < 0L
                ? -1L : SystemClock.elapsedRealtime() - connectionStartedAt));
        PushHeartbeat current = liveness;
        if (current != null) {
            writer.println("heartbeatMode=" + current.mode()
                    + " intervalSeconds=" + current.seconds()
                    + " requestedSeconds=" + current.requestedSeconds()
                    + " pingingClient=" + current.pingingClient());
            writer.println("lastFrameElapsed=" + current.lastFrameAt()
                    + " nextCheckElapsed=" + current.nextCheckAt());
        } else {
            writer.println("heartbeatMode=none");
        }
        writer.println("reconnectScheduled=" + (reconnectDueAt >= 0L)
                + " reconnectDueElapsed=" + reconnectDueAt);
        writer.println("reconnectAttempt=" + reconnectAttempt);
        writer.println("wakeupArmedElapsed=" + wakeupArmedAt
                + " wakeupMode=" + wakeupMode
                + " punctual=" + wakeupPunctual);
        writer.println("interactive=" + isInteractive());
        writer.println("lastHealthCheckElapsed=" + lastHealthCheck);
        writer.println("statusChangedElapsed=" + ReceiverStatus.changedAt());
        writer.println("lastMessageElapsed=" + ReceiverStatus.lastMessageAt());
        writer.println("lastConnectedElapsed=" + ReceiverStatus.lastConnectedAt());
        writer.println("lastKeepAliveElapsed=" + ReceiverStatus.lastKeepAliveAt());
        writer.println("catchUpRuns=" + ReceiverStatus.catchUpRuns()
                + " delivered=" + ReceiverStatus.catchUpDelivered());
        writer.println("connectWakeLockHeld=" + (connectWakeLock != null && connectWakeLock.isHeld()));
    }

    private boolean isCredentialRejected(int closeCode, int failureCode) {
        // failureCode is the HTTP status of a failed upgrade, and closeCode comes from the
        // server's close frame; either may be 0. For example, (0, 403) and (4401, 0) both count as
        // rejected.
        return failureCode == 401 || failureCode == 403 || closeCode == 4401 || closeCode == 4403;
    }

    /**
     * Runs on OkHttp threads. It fixes its generation and session when created and posts
     * everything to the main thread, where the generation check filters out replaced sockets.
     */
    private final class ReceiverWebSocketListener extends WebSocketListener {
        private final long generation;
        private final PushCoordinator.DeliverySession deliverySession;
        /** Written on the reader thread, read on the main thread. */
        volatile long lastFrameAt = -1L;

        ReceiverWebSocketListener(long generation, PushCoordinator.DeliverySession session) {
            this.generation = generation;
            this.deliverySession = session;
        }

        @Override public void onOpen(WebSocket socket, Response response) {
            mainHandler.post(() -> handleOpen(generation, socket, response, deliverySession));
        }

        @Override public void onMessage(WebSocket socket, String text) {
            // The frame is stamped and the wake lock taken on the reader thread, so liveness
            // checks see the latest frame even when the main thread lags. Parsing also happens
            // here, off the main thread.
            long at = lastFrameAt = SystemClock.elapsedRealtime();
            holdFrameWakeLock();
            int seconds = PushHeartbeat.parseFrame(text);
            // Heartbeat frames carry no payload, so they are not parsed as JSON.
            PushPayload payload = seconds > 0 ? null : PushPayload.parseJson(text);
            mainHandler.post(() -> handleFrame(
                    generation, socket, at, seconds, payload, deliverySession));
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            // A binary frame closes the socket with 1003, and the resulting onClosed leads to a
            // reconnect.
            socket.close(UNSUPPORTED_DATA, "text payload required");
        }
        /**
         * Echoing the close code completes the close handshake, after which onClosed reports the
         * disconnect.
         */
        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }

        @Override public void onClosed(WebSocket socket, int code, String reason) {
            holdFrameWakeLock();
            mainHandler.post(() -> handleDisconnected(generation, socket, code, 0, deliverySession));
        }

        @Override public void onFailure(WebSocket socket, Throwable cause, Response response) {
            holdFrameWakeLock();
            // A failed upgrade yields its HTTP code, otherwise 0. The response is closed to
            // release its resources before posting.
            int code = response == null ? 0 : response.code();
            if (response != null) response.close();
            mainHandler.post(() -> {
                if (isRunning() && generation == connectionGeneration
                        && socket == webSocket) {
                    Log.i(TAG, "transport_failure_" + cause.getClass().getSimpleName());
                }
                handleDisconnected(generation, socket, 0, code, deliverySession);
            });
        }
    }
}
