package xyz.elrolin.huixuntong.hotupdate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import xyz.elrolin.huixuntong.AppUserAgent;
import xyz.elrolin.huixuntong.BuildConfig;
import xyz.elrolin.huixuntong.network.AppEndpoints;
import xyz.elrolin.huixuntong.network.EndpointRestartActivity;

/**
 * Wiring for hot updates: bundle selection at first access, one shared
 * service, warm-start restarts and the restart gesture.
 * <p>
 * {@link #bundleFile} returns the path of a verified hot update bundle, or
 * null for the APK's built-in {@code index.android.bundle}. Selection happens
 * at most once per process.
 */
public final class HotUpdateBoot {
    private static final String BUILT_IN_ASSET = "index.android.bundle";
    private static final String MAIN_ACTIVITY = "xyz.elrolin.huixuntong.MainActivity";

    /**
     * How long the main screen must have been closed before a launcher start
     * restarts into a waiting update.
     */
    static final long WARM_RESTART_QUIET_MILLIS = 60L * 1000L;

    private static final Object LOCK = new Object();

    private static boolean selected;
    private static BundleRecord loaded;
    private static HotUpdates updates;
    private static BundleStore store;
    private static boolean restarting;
    private static long screenClosedAt;
    /** The APK's bytecode version, read from its own asset once per process. */
    private static int builtInBytecodeVersion = Integer.MIN_VALUE;

    private HotUpdateBoot() {
    }

    /**
     * A verified hot update bundle path, or null for the APK built-in.
     */
    public static String bundleFile(Context context) {
        synchronized (LOCK) {
            if (!selected) {
                // selected is set before select runs, so a failed selection (null) is final and
                // the process keeps the built-in bundle.
                selected = true;
                loaded = select(context.getApplicationContext());
            }
            // A non-null loaded implies store was created, since select returns a record only
            // after store(context) succeeded.
            return loaded == null ? null : store.bundleFileOf(loaded).getAbsolutePath();
        }
    }

    private static BundleRecord select(Context context) {
        try {
            BundleStore store = store(context);
            BootSelector.Environment environment = new BootSelector.Environment() {
                @Override
                public String runtimeVersion() {
                    return HotUpdateBuild.RUNTIME_VERSION;
                }

                @Override
                public boolean intact(BundleRecord record) {
                    return store.intact(record);
                }

                @Override
                public long now() {
                    return System.currentTimeMillis();
                }

                @Override
                public String newReportId() {
                    return UUID.randomUUID().toString();
                }

                @Override
                public long builtInSequence() {
                    return HotUpdateBuild.BUILT_IN_SEQUENCE;
                }
            };
            // install is false, so the selection's state write is not fsynced.
            return store.update(state -> {
                BootSelector.Selection selection = BootSelector.select(state, environment);
                return new BundleStore.Result<>(selection.load, selection.changed);
            }, false);
        } catch (IOException | RuntimeException e) {
            // Fail safe: the APK built-in always runs.
            return null;
        }
    }

    /** The sequence this process runs; the APK build until selection ran. */
    static long runningSequence() {
        synchronized (LOCK) {
            // Before bundleFile runs, this reports the built-in sequence even if a bundle is
            // selected later.
            return loaded == null ? HotUpdateBuild.BUILT_IN_SEQUENCE : loaded.sequence;
        }
    }

    /** The manifest bundle id this process runs, or null for the APK built-in. */
    static String runningBundleId() {
        synchronized (LOCK) {
            return loaded == null ? null : loaded.bundleId;
        }
    }

    /** The one shared hot update service for the process. */
    static HotUpdates updates(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            if (updates == null) {
                BundleStore store = store(app);
                // The service captures the loaded record at first use, so calling this before
                // bundleFile fixes it to the built-in bundle.
                updates = new HotUpdates(
                        store,
                        loaded,
                        loaded == null ? HotUpdateBuild.BUILT_IN_SEQUENCE : loaded.sequence,
                        HotUpdateKeys.forBuild(BuildConfig.DEBUG, BuildConfig.HOT_UPDATES),
                        new DeviceEnvironment(app),
                        HotUpdates.newClient(),
                        HotUpdates.worker("hot-update-check"),
                        HotUpdates.worker("hot-update-download"));
            }
            return updates;
        }
    }

    /** Marks the process as restarting and restarts the app. */
    static void restart(Activity activity) {
        // Blocks the warm-start check from triggering a second restart in this process.
        restarting = true;
        EndpointRestartActivity.restart(activity);
    }

    /**
     * Watches launcher starts of the main screen and restarts the app when a
     * pending bundle newer than the running one is waiting.
     */
    public static void watchWarmStarts(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (!MAIN_ACTIVITY.equals(activity.getClass().getName()) || restarting) {
                    return;
                }
                // A zero screenClosedAt means the main screen has not been destroyed in this
                // process. elapsedRealtime keeps counting through sleep. Closed at 100000 ms and
                // relaunched at 170000 ms gives 70000 ≥ 60000, so the app restarts.
                if (savedInstanceState == null && isLauncherStart(activity.getIntent()) &&
                        screenClosedAt != 0L &&
                        SystemClock.elapsedRealtime() - screenClosedAt >= WARM_RESTART_QUIET_MILLIS &&
                        updateWaiting()) {
                    // Restored screens, non-launcher starts and screens closed
                    // for less than the quiet window never reach here.
                    restarting = true;
                    EndpointRestartActivity.restart(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Recreation for a configuration change does not count as closing the screen.
                if (MAIN_ACTIVITY.equals(activity.getClass().getName()) &&
                        !activity.isChangingConfigurations()) {
                    screenClosedAt = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
    }

    /**
     * A fresh launch from the home screen.
     * <p>
     * {@code FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY} marks a {@code MAIN}/{@code
     * LAUNCHER} intent that relaunches from the recents screen; such starts do
     * not count.
     */
    static boolean isLauncherStart(Intent intent) {
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction()) ||
                !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            return false;
        }
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    private static boolean updateWaiting() {
        synchronized (LOCK) {
            if (!selected || store == null) {
                // No bundle has been selected in this process yet.
                return false;
            }
            long runningSequence = loaded == null ? HotUpdateBuild.BUILT_IN_SEQUENCE : loaded.sequence;
            // Strictly greater, so a pending bundle with the running sequence never triggers a
            // restart.
            return store.read(state -> state.pending != null && state.pending.sequence > runningSequence);
        }
    }

    /**
     * Both callers hold LOCK. The no-backup directory keeps the store out of automatic backup.
     */
    private static BundleStore store(Context context) {
        if (store == null) {
            store = new BundleStore(new File(context.getNoBackupFilesDir(), BundleStore.DIRECTORY));
        }
        return store;
    }

    /**
     * The APK build's own Hermes bytecode version, read from its built-in
     * bundle; -1 when it cannot be read.
     */
    static int builtInBytecodeVersion(Context context) {
        synchronized (LOCK) {
            if (builtInBytecodeVersion == Integer.MIN_VALUE) {
                // Stays -1 for a missing asset, a short or non-Hermes header, or a read failure.
                // The result is cached either way.
                int version = -1;
                try (InputStream in = context.getAssets().open(BUILT_IN_ASSET)) {
                    HermesBytecode header = HermesBytecode.read(in);
                    if (header != null) {
                        version = header.version;
                    }
                } catch (IOException | RuntimeException e) {
                    // The version stays unknown (-1).
                }
                builtInBytecodeVersion = version;
            }
            return builtInBytecodeVersion;
        }
    }

    private static final class DeviceEnvironment implements HotUpdates.Environment {
        private final Context context;

        DeviceEnvironment(Context context) {
            this.context = context;
        }

        @Override
        public String baseUrl() {
            AppEndpoints.Endpoint endpoint = AppEndpoints.current();
            // Development builds use plain HTTP to the endpoint host on the dev server port.
            if (AppEndpoints.isDevelopment()) {
                return "http://" + endpoint.host() + ":" + HotUpdateBuild.DEV_SERVER_PORT;
            }
            return endpoint.origin();
        }

        @Override
        public String userAgent() {
            return AppUserAgent.minimal();
        }

        @Override
        public NetworkKind network() {
            return NetworkKind.current(context);
        }

        @Override
        public long now() {
            return System.currentTimeMillis();
        }

        @Override
        public int expectedBytecodeVersion() {
            // The Hermes version of the bundle this APK ships with, or -1 if unreadable.
            return builtInBytecodeVersion(context);
        }
    }
}
