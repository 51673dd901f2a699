package xyz.elrolin.huixuntong.push;

final class PushRecoveryPolicy {
    /**
     * One minute between registration attempts.
     */
    static final long REGISTRATION_RETRY_MILLIS = 60_000L;

    private PushRecoveryPolicy() {}

    /**
     * True only when both the generation and the URL are unchanged since the attempt began. A null
     * current URL never matches, even against a null started URL.
     */
    static boolean matches(int currentGeneration, int startedGeneration, String currentUrl, String startedUrl) {
        return currentGeneration == startedGeneration
                && currentUrl != null
                && currentUrl.equals(startedUrl);
    }

    /**
     * Allows an attempt when none is in progress and either no previous attempt is known,
     * the clock went backwards, or the retry interval has passed.
     */
    static boolean registrationAttemptAllowed(
            boolean registrationInProgress,
            long registeredAtMillis,
            long nowMillis
    ) {
        return !registrationInProgress
                && (registeredAtMillis < 0
                || nowMillis < registeredAtMillis
                || nowMillis - registeredAtMillis >= REGISTRATION_RETRY_MILLIS);
    }

    static boolean shouldMaintain(boolean notificationsEnabled, boolean authenticated, boolean permissionGranted) {
        return notificationsEnabled && authenticated && permissionGranted;
    }
}
