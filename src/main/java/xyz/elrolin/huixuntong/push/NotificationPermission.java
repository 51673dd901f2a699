package xyz.elrolin.huixuntong.push;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/** Notification permission and channel status, and the routes to change them. */
public final class NotificationPermission {
    private NotificationPermission() {}

    public static boolean allowed(Context context) {
        return new NotificationHelper(context).canPostNotifications();
    }

    /** Distinct from the channel: either switch alone silences notifications. */
    public static boolean appNotificationsEnabled(Context context) {
        // On API 33+ a denied runtime permission means off, whatever the manager reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (RuntimeException ignored) {
            // A failed query is reported as disabled.
            return false;
        }
    }

    /** The importance the OS has actually granted, which the user can set apart from the app-wide switch. */
    public enum ChannelState {ON, OFF, SILENT}

    /** Unknown is treated as on; before API 26 there are no channels. */
    public static ChannelState messageChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return ChannelState.ON;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return ChannelState.ON;
        try {
            // Channels are created first so the lookup can find "messages". A null channel or a
            // failure is reported as ON.
            new NotificationHelper(context).createChannels();
            NotificationChannel channel = manager.getNotificationChannel(
                    NotificationHelper.MESSAGE_CHANNEL_ID);
            return channel == null ? ChannelState.ON : channelState(channel.getImportance());
        } catch (RuntimeException ignored) {
            return ChannelState.ON;
        }
    }

    /** Maps a channel importance to its state: none is off, min and low are silent. */
    static ChannelState channelState(int importance) {
        // IMPORTANCE_DEFAULT, HIGH and any other value count as ON.
        if (importance == NotificationManager.IMPORTANCE_NONE) return ChannelState.OFF;
        return importance == NotificationManager.IMPORTANCE_MIN ||
                importance == NotificationManager.IMPORTANCE_LOW ?
                ChannelState.SILENT : ChannelState.ON;
    }

    /** The one interactive permission route a settings surface may offer. */
    public enum Route {NONE, PROMPT, SETTINGS}

    public static Route route(Activity activity) {
        // No route is offered once posting is already allowed.
        if (allowed(activity)) return Route.NONE;
        return canPrompt(activity) ? Route.PROMPT : Route.SETTINGS;
    }

    /**
     * On API 33+ with the permission missing, prompt unless the explanation was already seen and
     * the system no longer asks for a rationale.
     */
    static boolean canPrompt(Activity activity) {
        // The first request is allowed before the explanation is seen. After that, prompt only
        // while a rationale is still asked for; otherwise the system would show no dialog, so
        // SETTINGS is used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED &&
                (!new PushStateStore(activity).hasSeenPermissionExplanation() ||
                        activity.shouldShowRequestPermissionRationale(
                                Manifest.permission.POST_NOTIFICATIONS));
    }

    /** Records that the permission explanation was shown. */
    public static void promptShown(Context context) {
        new PushStateStore(context).markPermissionExplanationSeen();
    }

    /**
     * Opens the message channel's page when app notifications are enabled, otherwise the app's
     * notification page; before API 26 the app details page.
     */
    public static Intent settingsIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The channel page is useful only when the app-wide switch is on and, on API 33+, the
            // permission is granted. Otherwise the app page opens.
            Intent intent = manager != null && manager.areNotificationsEnabled() &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                            Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED)
                    ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_CHANNEL_ID,
                            NotificationHelper.MESSAGE_CHANNEL_ID)
                    : new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // Both settings pages take the package extra.
            return intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        return appDetailsIntent(context);
    }

    /** The app's system details page. */
    public static Intent appDetailsIntent(Context context) {
        // The "package:" URI selects this app's details page.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }
}
