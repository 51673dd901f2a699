/*
 * Runs one catch-up pass for the self-hosted push channel. It stops early when recovery is not
 * wanted or the live receiver is already connected; otherwise it fetches pending pushes under the
 * current delivery session and hands each one to the PushCoordinator. The session is captured
 * before the network call and checked again after it, so results fetched under a replaced session
 * are dropped. RETRY tells the caller to try again later.
 */
package xyz.elrolin.huixuntong.push;

import android.content.Context;
import android.os.PowerManager;

import xyz.elrolin.huixuntong.AppUserAgent;
import xyz.elrolin.huixuntong.network.AppEndpoints;

/** Shared catch-up backstop, also run from WorkManager. */
final class PushCatchUp {
    enum Result {
        NOT_ELIGIBLE,
        RECEIVER_CONNECTED,
        DELIVERED,
        CREDENTIAL_REJECTED,
        RETRY
    }

    private PushCatchUp() {
    }

    static Result run(Context appContext) {
        Context context = appContext.getApplicationContext();
        if (!PushCoordinator.shouldMaintainRecovery(context)) {
            return Result.NOT_ELIGIBLE;
        }
        PushCoordinator coordinator = PushCoordinator.get(context);
        // This is called before the connection check, so recovery is requested even when the pass
        // ends early with RECEIVER_CONNECTED.
        coordinator.requestBackgroundRecovery();
        if (ReceiverStatus.isConnected()) {
            return Result.RECEIVER_CONNECTED;
        }

        PushCoordinator.DeliverySession session = coordinator.captureDeliverySession();
        if (session == null) {
            return Result.RETRY;
        }

        PushCatchUpClient.Outcome outcome = new PushCatchUpClient(
            ReceiverTransport.newClient(),
            AppEndpoints.current().origin(),
            AppUserAgent.value()
        ).fetch(session.installationId, session.credential);
        // fetch blocks, so the session may have changed in the meantime; in that case both the
        // payloads and the verdict on the credential belong to the old session and are discarded.
        if (!coordinator.isCurrentSession(session)) {
            return Result.RETRY;
        }

        switch (outcome.status()) {
            case CREDENTIAL_REJECTED:
                coordinator.onDeviceCredentialRejected(session);
                return Result.CREDENTIAL_REJECTED;
            case LOCAL_STATE_INVALID:
                coordinator.requestBackgroundRecovery();
                return Result.RETRY;
            case RETRY:
                coordinator.requestBackgroundRecovery();
                return Result.RETRY;
            case DELIVERED:
            default:
                break;
        }

        for (PushPayload payload : outcome.payloads()) {
            coordinator.onIncomingMessage(session, payload);
        }
        ReceiverStatus.catchUpCompleted(outcome.payloads().size());
        restoreReceiverIfAllowed(context);
        return Result.DELIVERED;
    }

    /**
     * The long-lived receiver is restarted only when the coordinator allows a restore from the
     * background and the app is also exempt from battery optimizations.
     */
    static void restoreReceiverIfAllowed(Context context) {
        if (PushCoordinator.canRestoreFromBackground(context) && isIgnoringBatteryOptimizations(context)) {
            SelfHostedMessagingService.start(context);
        }
    }

    /**
     * A missing PowerManager or a lookup that throws counts as not exempt.
     */
    static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            return powerManager != null
                && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
