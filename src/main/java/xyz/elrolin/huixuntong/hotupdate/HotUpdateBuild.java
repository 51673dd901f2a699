package xyz.elrolin.huixuntong.hotupdate;

/**
 * Build facts for over-the-air bundles.
 */
public final class HotUpdateBuild {
    /** The runtime version bundles must match. */
    public static final String RUNTIME_VERSION = "1";

    /** The sequence the APK's built-in bundle counts as. */
    public static final long BUILT_IN_SEQUENCE = 5L;

    /** Port of the local development server. */
    static final int DEV_SERVER_PORT = 18090;

    /**
     * Constants only; the private constructor prevents instantiation.
     */
    private HotUpdateBuild() {
    }
}
