package xyz.elrolin.huixuntong.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import xyz.elrolin.huixuntong.MainActivity;
import xyz.elrolin.huixuntong.R;

/**
 * A short-lived foreground service that keeps media work alive while the app is in the
 * background.
 *
 * <p>The notification is silent, low-priority, ongoing and has no actions.
 */
public final class MediaWorkService extends Service {

  /** Notification channel id. */
  static final String CHANNEL_ID = "media_work";

  private static final int NOTIFICATION_ID = 2407;

  /**
   * Both fields are written by the static calls and by service callbacks. They are volatile so
   * each side sees the other's writes across threads.
   */
  private static volatile MediaWorkService running;
  private static volatile boolean wanted;

  /**
   * Starts the service and records that media work is wanted, so a stop that arrives before the
   * service first runs still ends it then. Returns false when the service cannot start.
   */
  static boolean start(Context context) {
    wanted = true;
    // When an instance is already running and not stopping, only the flag changes. No new start
    // command is sent, and the existing notification stays.
    if (running != null) {
      return true;
    }
    Intent intent = new Intent(context, MediaWorkService.class);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
      return true;
    } catch (IllegalStateException | SecurityException ignored) {
      // API 31+ can reject background starts.
      wanted = false;
      return false;
    }
  }

  /** Marks the media work as finished and dismisses the notification. */
  static void stop() {
    wanted = false;
    MediaWorkService service = running;
    if (service != null) {
      service.finish();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The instance is published here, before startForeground, so a stop() arriving from now on
    // reaches this instance directly.
    running = this;
    Notification notification = buildNotification(this);
    // startForeground runs before the wanted check. A service started with startForegroundService
    // must call it even when the work is already over, or the platform treats the start as failed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    // Reconcile against a stop that arrived before this service ran: with wanted already false it
    // drops the notification again now.
    if (!wanted) {
      finish();
    }
    // NOT_STICKY: after the process is killed, the service is not recreated without a new start().
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    // The platform expects the service to stop on timeout.
    finish();
  }

  @Override
  public void onDestroy() {
    // The field is cleared only if it still points at this instance, so a newer instance is not
    // forgotten.
    if (running == this) {
      running = null;
    }
    super.onDestroy();
  }

  private void finish() {
    // An instance that is stopping is no longer the running one, so a start() from now on sends a
    // new start command instead of relying on it.
    if (running == this) {
      running = null;
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private static Notification buildNotification(Context context) {
    PendingIntent contentIntent =
        PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            new Intent(context, MainActivity.class)
                .setAction("xyz.elrolin.huixuntong.OPEN_APP")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager != null) {
        NotificationChannel channel =
            new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.media_work_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.media_work_channel_description));
        channel.setSound(null, null);
        channel.enableVibration(false);
        // Once a channel exists, re-creating it does not reset its sound, vibration or importance.
        // These settings apply only the first time.
        manager.createNotificationChannel(channel);
      }
      builder = new Notification.Builder(context, CHANNEL_ID);
    } else {
      // Before channels existed, this priority plays the role of the channel's low importance.
      builder = new Notification.Builder(context).setPriority(Notification.PRIORITY_LOW);
    }

    return builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(context.getString(R.string.media_work_text))
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .build();
  }
}
