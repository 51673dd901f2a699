/*
 * Gathers a read-only picture of what affects background message delivery and builds intents that
 * open the matching settings screens. snapshot and checkup each read notification,
 * battery-optimization and device-brand state through helper classes and freeze it into an
 * immutable result object. checkup also adds an install marker and the receiver-stuck time taken
 * from the ReceiverTrouble bridge, which setReceiverTrouble swaps in as static state shared by all
 * callers. vendorScreens turns a VendorScreen into a list of candidate intents. reconnect starts
 * the self-hosted messaging service only when PushCoordinator allows a restore from the
 * background.
 */
package xyz.elrolin.huixuntong.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/** Read-only checkup plus settings shortcuts for background delivery. */
public final class BackgroundDelivery {
    /**
     * Preferences file and key that record whether takeSetupOffer has already been taken once.
     */
    static final String HELP_PREFERENCES = "background_delivery_help_v1";
    static final String KEY_OFFERED = "offered";

    /**
     * Volatile, so a bridge set on one thread is seen by checkup on another; while it is NONE,
     * checkup attaches its own diagnostics.
     */
    private static volatile ReceiverTrouble receiverTrouble = ReceiverTrouble.NONE;
    private BackgroundDelivery() {
    }
    public static void setReceiverTrouble(ReceiverTrouble trouble) {
        // Null maps to NONE, so the field is never null and receiverStuckAt can call it without a
        // check.
        receiverTrouble = trouble == null ? ReceiverTrouble.NONE : trouble;
    }
    public static Snapshot snapshot(Context context) {
        // A fresh diagnostics object is attached before ReceiverStatus is read, and it is
        // described at the current wall-clock time.
        ReceiverDiagnostics diagnostics = new ReceiverDiagnostics(context);
        ReceiverStatus.attach(diagnostics);
        return new Snapshot(ReceiverStatus.get(), ReceiverStatus.isServiceRunning(), ReceiverStatus.isConnected(),
                NotificationPermission.allowed(context), PushCatchUp.isIgnoringBatteryOptimizations(context),
                OemSettings.isVivo(), diagnostics.describe(System.currentTimeMillis()));
    }
    public static Checkup checkup(Context context) {
        // Every reading below goes through the application context rather than the caller's
        // context.
        Context app = context.getApplicationContext();
        // Diagnostics are attached only when no receiver trouble bridge is set.
        if (receiverTrouble == ReceiverTrouble.NONE) {
            ReceiverStatus.attach(new ReceiverDiagnostics(app));
        }
        return new Checkup(NotificationPermission.appNotificationsEnabled(app),
                NotificationPermission.messageChannel(app),
                PushCatchUp.isIgnoringBatteryOptimizations(app), isBackgroundRestricted(app),
                OemSettings.brand(), installMarker(app), receiverStuckAt(app));
    }

    private static long receiverStuckAt(Context context) {
        // A throwing bridge degrades to "nothing flagged".
        try {
            // Math.max keeps the result non-negative, so a bridge reporting -5 yields 0, the same
            // "nothing flagged" value as a failure.
            return Math.max(0L, receiverTrouble.lastStuckAt(context));
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }


    static boolean isBackgroundRestricted(Context context) {
        // The restriction query exists only from API 28 (P); older devices always report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        try {
            ActivityManager activity = context.getSystemService(ActivityManager.class);
            // A missing service or any runtime failure also reports false, so true means the
            // system itself confirmed the restriction.
            return activity != null && activity.isBackgroundRestricted();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Version code and last update time of the installed build, or "unknown". */
    static String installMarker(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // API 28 and later use the long version code; older releases fall back to the
            // deprecated int field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : legacyVersionCode(info);
            // For example, version code 42 and update time 123456 give "42:123456".
            return versionCode + ":" + info.lastUpdateTime;
        } catch (Exception impossibleOwnPackage) {
            return "unknown";
        }
    }

    /**
     * The deprecation warning is suppressed only for this one field read.
     */
    @SuppressWarnings("deprecation")
    private static long legacyVersionCode(PackageInfo info) {
        return info.versionCode;
    }

    /** Returns true only the first time the setup offer is taken. */
    public static boolean takeSetupOffer(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(HELP_PREFERENCES, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk later, so a second
        // call in the same process already sees true and returns false.
        boolean offered = preferences.getBoolean(KEY_OFFERED, false);
        if (offered) {
            return false;
        }
        preferences.edit().putBoolean(KEY_OFFERED, true).apply();
        return true;
    }

    /** Null when the app already ignores battery optimizations. */
    public static Intent batteryOptimizationRequest(Context context) {
        if (PushCatchUp.isIgnoringBatteryOptimizations(context)) {
            return null;
        }
        // The package: URI points the system dialog at this app's own entry.
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
    }

    public static List<Intent> vendorScreens(Context context, VendorScreen screen) {
        // The brand is read once per call, and each case below resolves only that brand's
        // candidate screens.
        OemSettings.Brand brand = OemSettings.brand();
        List<Intent> intents;
        switch (screen) {
            case BACKGROUND_POWER:
                intents = OemSettings.resolve(context, OemSettings.backgroundPower(brand));
                break;
            case AUTO_START:
                intents = OemSettings.resolve(context, OemSettings.autoStart(brand));
                break;
            case POWER_SAVING:
                intents = OemSettings.resolve(context, OemSettings.powerSaving(brand));
                break;
            case BATTERY:
                intents = OemSettings.resolve(context, OemSettings.battery(brand));
                // The generic power-usage screen is appended after the vendor candidates, so
                // BATTERY always yields at least one intent; this relies on resolve returning a
                // modifiable list.
                intents.add(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
                break;
            case APP_DETAILS:
                intents = new ArrayList<>();
                intents.add(NotificationPermission.appDetailsIntent(context));
                break;
            case SYSTEM:
            default:
                intents = new ArrayList<>();
                intents.add(new Intent(Settings.ACTION_SETTINGS));
                break;
        }
        return intents;
    }

    public static boolean reconnect(Context context) {
        // Returns false without starting anything when a restore is not allowed; true means only
        // that a start was requested.
        if (!PushCoordinator.canRestoreFromBackground(context)) {
            return false;
        }
        SelfHostedMessagingService.start(context);
        return true;
    }

    /**
     * Immutable status values read together by snapshot; every field is final and is set only by
     * the constructor.
     */
    public static final class Snapshot {
        public final String receiverStatus;
        public final boolean serviceRunning;
        public final boolean connected;
        public final boolean notificationsAllowed;
        public final boolean ignoringBatteryOptimizations;
        public final boolean vivo;
        public final String diagnostics;
        Snapshot(String receiverStatus, boolean serviceRunning, boolean connected, boolean notificationsAllowed,
                boolean ignoringBatteryOptimizations, boolean vivo, String diagnostics) {
            this.receiverStatus = receiverStatus;
            this.serviceRunning = serviceRunning;
            this.connected = connected;
            this.notificationsAllowed = notificationsAllowed;
            this.ignoringBatteryOptimizations = ignoringBatteryOptimizations;
            this.vivo = vivo;
            this.diagnostics = diagnostics;
        }
    }
    /** Result of one checkup pass. */
    public static final class Checkup {
        public final boolean notificationsAllowed;
        public final NotificationPermission.ChannelState messageChannel;
        public final boolean ignoringBatteryOptimizations;
        public final boolean backgroundRestricted;
        public final OemSettings.Brand brand;
        public final String installMarker;
        /** 0 when nothing is flagged. */
        public final long receiverStuckAt;
        Checkup(boolean notificationsAllowed, NotificationPermission.ChannelState messageChannel,
                boolean ignoringBatteryOptimizations, boolean backgroundRestricted,
                OemSettings.Brand brand, String installMarker, long receiverStuckAt) {
            this.notificationsAllowed = notificationsAllowed;
            this.messageChannel = messageChannel;
            this.ignoringBatteryOptimizations = ignoringBatteryOptimizations;
            this.backgroundRestricted = backgroundRestricted;
            this.brand = brand;
            this.installMarker = installMarker;
            this.receiverStuckAt = receiverStuckAt;
        }
    }
    /**
     * Each constant carries the string name that fromWire matches against.
     */
    public enum VendorScreen {
        BACKGROUND_POWER("backgroundPower"), AUTO_START("autoStart"),
        POWER_SAVING("powerSaving"), BATTERY("battery"),
        APP_DETAILS("appDetails"), SYSTEM("system");

        final String wire;
        VendorScreen(String wire) {
            this.wire = wire;
        }
        /**
         * Matching is exact and case-sensitive, and null is accepted: "battery" gives BATTERY,
         * while "Battery", null or any unknown value gives SYSTEM.
         */
        public static VendorScreen fromWire(String value) {
            for (VendorScreen candidate : values()) {
                if (candidate.wire.equals(value)) {
                    return candidate;
                }
            }
            return SYSTEM;
        }
    }
}
