package xyz.elrolin.huixuntong.push;

final class PushRecoveryPolicy {
    /**
     * One minute between registration attempts.
     */
    static final long REGISTRATION_RETRY_MILLIS = 60_000L;

    private PushRecoveryPolicy() {}

    /**
     * True only when both the generation and the credential are unchanged since the session was
     * captured. A null session credential never matches, even against a null current one.
     */
    static boolean matches(int sessionGeneration, int currentGeneration, String sessionCredential,
            String currentCredential) {
        return sessionGeneration == currentGeneration
                && sessionCredential != null
                && sessionCredential.equals(currentCredential);
    }

    /**
     * Allows an attempt when none is in progress and either no previous attempt is known,
     * the clock went backwards, or the retry interval has passed.
     */
    static boolean registrationAttemptAllowed(
            boolean registrationInProgress,
            long lastAttemptAtMillis,
            long nowMillis
    ) {
        return !registrationInProgress
                && (lastAttemptAtMillis < 0
                || nowMillis < lastAttemptAtMillis
                || nowMillis - lastAttemptAtMillis >= REGISTRATION_RETRY_MILLIS);
    }

    static boolean shouldMaintain(boolean authenticated, boolean notificationsEnabled, boolean permissionGranted) {
        return authenticated && notificationsEnabled && permissionGranted;
    }
}
