/*
 * Coordinates push registration, the self-hosted receiving service and recovery scheduling through
 * one process-wide instance. Lifecycle callbacks update persisted state, bump a session generation
 * counter, stop the receiver and hand registration to the network executor, which is
 * single-threaded by default. Registration reads the generation, installation id and credential
 * under the instance lock, makes the network call outside it, and re-checks the generation
 * afterwards, so a logout or preference change in between discards the result. Incoming deliveries
 * carry a DeliverySession captured earlier and are acted on only while it still matches the
 * current generation, installation id and credential.
 */
package xyz.elrolin.huixuntong.push;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import xyz.elrolin.huixuntong.AppUserAgent;
import xyz.elrolin.huixuntong.BuildConfig;
import xyz.elrolin.huixuntong.network.AppEndpoints;
import xyz.elrolin.huixuntong.network.SessionCookies;

public final class PushCoordinator {
    /**
     * Twelve hours, 12 × 60 × 60 × 1000 = 43,200,000 ms; a registration younger than this, with a
     * valid credential, lets the register call be skipped.
     */
    private static final long REGISTRATION_REFRESH_MILLIS = 12L * 60L * 60L * 1000L;
    /**
     * Volatile so the unsynchronized fast path in get sees a fully constructed instance.
     */
    private static volatile PushCoordinator instance;

    private final Context context;
    private final PushStateStore state;
    private final DeviceCredentialStore credentials;
    private final PushRegistrationClient registrationClient;
    private final Executor networkExecutor;
    private final NotificationHelper notificationHelper;
    private final String origin;
    /**
     * Incremented on login, logout, preference changes and credential rejection; queued work
     * carries the value it saw and abandons itself once the counter has moved on.
     */
    private final AtomicInteger sessionGeneration = new AtomicInteger();
    /**
     * Guarded by the instance lock; true from queuing a background registration until its task
     * finishes, and passed to PushRecoveryPolicy to throttle further attempts.
     */
    private boolean backgroundRegistrationQueued;
    /**
     * SystemClock.elapsedRealtime of the last background attempt, -1 before the first; being
     * monotonic, it is unaffected by wall-clock changes.
     */
    private long lastBackgroundRegistrationAttempt = -1L;
    /**
     * Set only by onAuthenticated in this process, so persisted authenticated state alone never
     * makes onActivityResumed register.
     */
    private volatile boolean sessionConfirmed;
    private volatile boolean receiverSettingsVisible;

    private PushCoordinator(Context appContext) {
        // The production path uses the configured origin and a single-thread executor, so network
        // tasks run one at a time in submission order.
        this(appContext, AppEndpoints.current().origin(), Executors.newSingleThreadExecutor());
    }

    PushCoordinator(Context appContext, String origin, Executor networkExecutor) {
        // The application context is kept so the long-lived singleton does not hold an Activity.
        this.context = appContext.getApplicationContext();
        this.origin = origin;
        state = new PushStateStore(context);
        credentials = new DeviceCredentialStore(context);
        registrationClient = new PushRegistrationClient(new OkHttpClient(), origin, AppUserAgent.value());
        this.networkExecutor = networkExecutor;
        notificationHelper = new NotificationHelper(context);
    }

    static void replaceInstance(PushCoordinator replacement) {
        instance = replacement;
    }

    public static PushCoordinator get(Context context) {
        PushCoordinator current = instance;
        if (current != null) return current;
        // Double-checked locking: the second null check inside the lock stops two threads from
        // each constructing an instance.
        synchronized (PushCoordinator.class) {
            if (instance == null) {
                instance = new PushCoordinator(context);
            }
            return instance;
        }
    }

    /**
     * Only re-arms the catch-up job and keep-alive alarm from persisted state; it neither
     * registers nor starts the receiver.
     */
    public void initializeFromStoredState() {
        notificationHelper.createChannels();
        ReceiverStatus.attach(new ReceiverDiagnostics(context));
        if (shouldMaintainRecovery(context)) {
            PushCatchUpScheduler.ensureScheduled(context);
            KeepAliveAlarm.schedule(context);
        }
    }

    public synchronized void onAuthenticated() {
        sessionConfirmed = true;
        state.setAuthenticated(true);
        // The generation is bumped before anything is queued, so tasks from an earlier session
        // fail their generation check.
        int generation = sessionGeneration.incrementAndGet();
        SelfHostedMessagingService.stop(context);
        if (isRegistrationEligible()) {
            registerAndStartForGeneration(generation);
        } else {
            SelfHostedMessagingService.stop(context);
        }
    }

    public synchronized void onUnauthenticated() {
        // Cookies, the authenticated flag and the installation id are captured before state is
        // cleared, because the unregister task runs later on the executor.
        CookieJar logoutCookies = SessionCookies.snapshot(installationsUrl());
        boolean wasAuthenticated = state.isAuthenticated();
        String installationId = state.getInstallationId();
        state.setAuthenticated(false);
        state.clearRegistrationTimestamp();
        state.clearMessageWatermarks();
        sessionConfirmed = false;
        sessionGeneration.incrementAndGet();
        SelfHostedMessagingService.stop(context);
        PushCatchUpScheduler.cancel(context);
        KeepAliveAlarm.cancel(context);
        notificationHelper.cancelAll();
        // Running on the executor orders credential clearing and unregistering after any
        // registration task already queued.
        networkExecutor.execute(() -> {
            credentials.clear();
            if (wasAuthenticated && logoutCookies != null) {
                registrationClient.unregister(installationId, logoutCookies);
            }
        });
    }

    public void onConversationSeen(long conversationId) {
        // The accepted range matches what PushPayload.parse allows for conversation ids.
        if (conversationId > 0L && conversationId <= PushContract.MAX_JAVASCRIPT_SAFE_INTEGER) {
            notificationHelper.cancelConversation(conversationId);
        }
    }

    public synchronized void onNotificationPreferences(boolean enabled, boolean messagesEnabled) {
        // Example: enabled=true, messagesEnabled=false while still eligible cancels message
        // notifications, then re-registers under a new generation.
        if (!messagesEnabled) {
            notificationHelper.cancelMessageNotifications();
        }
        state.setNotificationPreferences(enabled, messagesEnabled);
        int generation = sessionGeneration.incrementAndGet();
        SelfHostedMessagingService.stop(context);
        if (isRegistrationEligible()) {
            registerAndStartForGeneration(generation);
            return;
        }
        String installationId = state.getInstallationId();
        SelfHostedMessagingService.stop(context);
        PushCatchUpScheduler.cancel(context);
        KeepAliveAlarm.cancel(context);
        notificationHelper.cancelAll();
        // When notifications stay enabled but posting is not permitted, the credential and server
        // registration are kept.
        if (!enabled) {
            CookieJar cookies = SessionCookies.snapshot(installationsUrl());
            state.clearRegistrationTimestamp();
            networkExecutor.execute(() -> {
                credentials.clear();
                // Unlike logout, authentication is read when the task runs, not captured
                // beforehand.
                if (cookies != null && state.isAuthenticated()) {
                    registrationClient.unregister(installationId, cookies);
                }
            });
        }
    }

    public synchronized void onPermissionResult() {
        if (isRegistrationEligible()) {
            // The current generation is reused, so in-flight work is not invalidated.
            registerAndStartForGeneration(sessionGeneration.get());
        } else {
            SelfHostedMessagingService.stop(context);
        }
    }

    public synchronized void onActivityResumed() {
        if (!sessionConfirmed) return;
        if (isRegistrationEligible()) {
            registerAndStartForGeneration(sessionGeneration.get());
        } else {
            SelfHostedMessagingService.stop(context);
        }
    }

    public synchronized void onReceiverSettingsVisibilityChanged(boolean visible) {
        receiverSettingsVisible = visible;
        if (visible && isRegistrationEligible()) {
            // A stored credential with a registration under twelve hours old starts the service
            // directly instead of registering again.
            if (credentials.hasCredential()
                    && state.hasRecentRegistration(System.currentTimeMillis(), REGISTRATION_REFRESH_MILLIS)) {
                SelfHostedMessagingService.start(context);
            } else {
                registerAndStartForGeneration(sessionGeneration.get());
            }
        }
    }

    /**
     * Immutable snapshot of the generation, installation id and credential a delivery path was
     * started with.
     */
    static final class DeliverySession {
        final int generation;
        final String installationId;
        final String credential;

        private DeliverySession(int generation, String installationId, String credential) {
            this.generation = generation;
            this.installationId = installationId;
            this.credential = credential;
        }
    }

    /**
     * Returns null unless registration is eligible, not required, and the stored credential is
     * valid.
     */
    synchronized DeliverySession captureDeliverySession() {
        String credential = credentials.getCredential();
        if (!isRegistrationEligible() || state.isRegistrationRequired()
                || !DeviceCredentialStore.isValidCredential(credential)) {
            return null;
        }
        return new DeliverySession(sessionGeneration.get(), state.getInstallationId(), credential);
    }

    /**
     * Called only from synchronized methods; a null session never matches, and generation and
     * credential comparison is delegated to PushRecoveryPolicy.
     */
    private boolean matchesSession(DeliverySession session) {
        return session != null
                && isRegistrationEligible()
                && !state.isRegistrationRequired()
                && session.installationId.equals(state.getInstallationId())
                && PushRecoveryPolicy.matches(session.generation, sessionGeneration.get(),
                session.credential, credentials.getCredential());
    }

    synchronized boolean isCurrentSession(DeliverySession session) {
        return matchesSession(session);
    }

    synchronized void onIncomingMessage(DeliverySession session, PushPayload payload) {
        if (matchesSession(session)) {
            onIncomingMessage(payload);
        }
    }

    private synchronized void onIncomingMessage(PushPayload payload) {
        // Returns early unless markEventIfNew and then markMessageIfNewest both report true; a
        // notification is shown only while the app is not visible.
        if (payload == null || !state.isAuthenticated() || !state.isNotificationsEnabled()) return;
        if (!state.markEventIfNew(payload.getEventId())) return;
        if (!state.markMessageIfNewest(payload.getConversationId(), payload.getMessageId())) return;
        if (!AppVisibility.isVisible()) {
            notificationHelper.showNewMessage(
                    payload,
                    state.isMessagePreviewEnabled());
        }
    }

    synchronized void onDeviceCredentialRejected(DeliverySession session) {
        if (matchesSession(session)) {
            onDeviceCredentialRejected();
        }
    }

    private synchronized void onDeviceCredentialRejected() {
        // Bumping the generation and clearing the timestamp ensure the next registration neither
        // reuses stale work nor takes the recent-registration shortcut.
        sessionGeneration.incrementAndGet();
        state.clearRegistrationTimestamp();
        SelfHostedMessagingService.stop(context);
        ReceiverStatus.update("\u6d88\u606f\u63a5\u6536\u8eab\u4efd\u9700\u8981\u91cd\u65b0\u786e\u8ba4\uff0c\u6b63\u5728\u5c1d\u8bd5\u6062\u590d",
                "registration_required");
        // The keep-alive alarm is set 60,000 ms out only when recovery should be maintained.
        if (shouldMaintainRecovery(context)) {
            KeepAliveAlarm.scheduleAfter(context, 60_000L);
        }
        requestBackgroundRecovery();
    }

    /**
     * Static and built from fresh stores, so it works without the singleton instance.
     */
    static boolean shouldMaintainRecovery(Context context) {
        Context app = context.getApplicationContext();
        PushStateStore recoveryState = new PushStateStore(app);
        return PushRecoveryPolicy.shouldMaintain(
                recoveryState.isAuthenticated(),
                recoveryState.isNotificationsEnabled(),
                new NotificationHelper(app).canPostNotifications());
    }

    /**
     * True only when the receiver could restart without a network registration: signed in,
     * enabled, able to post, registration not required and a credential stored.
     */
    static boolean canRestoreFromBackground(Context context) {
        Context app = context.getApplicationContext();
        PushStateStore restoreState = new PushStateStore(app);
        if (!restoreState.isAuthenticated() || !restoreState.isNotificationsEnabled()) return false;
        if (!new NotificationHelper(app).canPostNotifications()) return false;
        return !restoreState.isRegistrationRequired()
                && new DeviceCredentialStore(app).hasCredential();
    }

    synchronized void requestBackgroundRecovery() {
        if (!isRegistrationEligible()) return;
        PushCatchUpScheduler.ensureScheduled(context);
        if (canRestoreFromBackground(context)) {
            startReceiverIfAllowed();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The queued flag and last attempt time let PushRecoveryPolicy refuse a duplicate or
        // too-early attempt.
        if (!PushRecoveryPolicy.registrationAttemptAllowed(
                backgroundRegistrationQueued, lastBackgroundRegistrationAttempt, now)) return;
        lastBackgroundRegistrationAttempt = now;
        backgroundRegistrationQueued = true;
        int generation = sessionGeneration.get();
        networkExecutor.execute(() -> {
            try {
                if (!SessionCookies.present(installationsUrl())) {
                    ReceiverStatus.update("\u6d88\u606f\u63a5\u6536\u9700\u8981\u786e\u8ba4\u767b\u5f55\uff0c\u8bf7\u6253\u5f00\u5e94\u7528",
                            "recovery_login_required");
                    return;
                }
                // False disables the recent-registration shortcut, so this path reaches the
                // register call unless generation, eligibility or credential checks stop it.
                registerForGeneration(generation, false);
            } finally {
                // The finally block clears the flag even when cookies are missing or register
                // throws, so recovery cannot stay blocked.
                synchronized (PushCoordinator.this) {
                    backgroundRegistrationQueued = false;
                }
            }
        });
    }

    private void registerAndStartForGeneration(int generation) {
        networkExecutor.execute(() -> {
            if (SessionCookies.present(installationsUrl())) {
                registerForGeneration(generation, true);
                return;
            }
            // Without session cookies this falls back to throttled background recovery, which
            // takes the lock again from the executor thread.
            requestBackgroundRecovery();
        });
    }

    private void registerForGeneration(int generation, boolean allowRecentRegistrationSkip) {
        String installationId;
        String credential;
        synchronized (PushCoordinator.this) {
            // Phase one, under the lock: abandon stale work, then read or create the credential.
            if (generation != sessionGeneration.get() || !isRegistrationEligible()) return;
            installationId = state.getInstallationId();
            String existingCredential = credentials.getCredential();
            // Example: with skipping allowed, a valid credential and a registration three hours
            // old, no network call is made.
            if (allowRecentRegistrationSkip && !state.isRegistrationRequired()
                    && DeviceCredentialStore.isValidCredential(existingCredential)
                    && state.hasRecentRegistration(System.currentTimeMillis(), REGISTRATION_REFRESH_MILLIS)) {
                PushCatchUpScheduler.ensureScheduled(context);
                KeepAliveAlarm.schedule(context);
                startReceiverIfAllowed();
                return;
            }
            // An invalid or missing credential means any recorded registration time cannot
            // describe the credential about to be used.
            if (!DeviceCredentialStore.isValidCredential(existingCredential)) {
                state.clearRegistrationTimestamp();
            }
            credential = credentials.getOrCreateCredential();
            if (!DeviceCredentialStore.isValidCredential(credential)) return;
        }

        // The network call runs outside the lock so lifecycle callbacks are not blocked while it
        // waits.
        boolean registered = registrationClient.register(
                installationId, credential, BuildConfig.VERSION_NAME,
                SessionCookies.readOnly());

        synchronized (PushCoordinator.this) {
            // A generation that changed during the call, for example through logout, discards the
            // outcome.
            if (generation != sessionGeneration.get() || !isRegistrationEligible()) return;
            if (!registered) {
                // The status is overwritten only while the receiver is not connected, so a working
                // connection keeps its status.
                if (!ReceiverStatus.isConnected()) {
                    ReceiverStatus.update("\u6d88\u606f\u8eab\u4efd\u786e\u8ba4\u6682\u672a\u6210\u529f\uff0c\u5c06\u81ea\u52a8\u91cd\u8bd5\uff1b\u4ecd\u5931\u8d25\u8bf7\u6253\u5f00\u5e94\u7528",
                            "registration_retry");
                }
                // Native alarm/job recovery exists for failed registration even
                // when the receiving service is temporarily stopped.
                PushCatchUpScheduler.ensureScheduled(context);
                KeepAliveAlarm.scheduleAfter(context, PushRecoveryPolicy.REGISTRATION_RETRY_MILLIS);
                return;
            }
            // Wall-clock time is stored because hasRecentRegistration is checked against
            // System.currentTimeMillis.
            state.markRegistrationSucceeded(System.currentTimeMillis());
            PushCatchUpScheduler.ensureScheduled(context);
            KeepAliveAlarm.schedule(context);
            startReceiverIfAllowed();
        }
    }

    private void startReceiverIfAllowed() {
        // The receiver is only started while the app or the receiver settings are visible,
        // or when battery optimizations are ignored; otherwise alarm/job recovery takes over.
        if (!AppVisibility.isVisible()
                && !receiverSettingsVisible
                && !PushCatchUp.isIgnoringBatteryOptimizations(context)) {
            return;
        }
        SelfHostedMessagingService.kick(context);
    }

    private boolean isRegistrationEligible() {
        // Notification permission is checked each call, so revoking it outside the app takes
        // effect immediately.
        return state.isAuthenticated()
                && state.isNotificationsEnabled()
                && notificationHelper.canPostNotifications();
    }

    private String installationsUrl() {
        // Used only to look up session cookies; registration requests take the origin from the
        // client.
        return origin + "/api/v1/push/installations";
    }
}
