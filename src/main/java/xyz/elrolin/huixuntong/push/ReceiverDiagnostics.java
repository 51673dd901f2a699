/*
 * Keeps a persistent log of receiver events in a private SharedPreferences file: connections,
 * messages, suspensions, keep-alive wakeups, catch-up checks, offline episodes and process runs.
 * Most record methods first call rollWindow, which starts a new one-day period and clears the
 * counters, so any count read afterwards belongs to the current period. An offline episode opens
 * in recordOffline, counts attempts in recordConnectAttempt and closes in recordConnected or
 * recordStoppedDeliberately, which store it only when ReceiverStall.offlineStuck holds. A running
 * marker from markRunning, refreshed by touchAlive, lets checkPreviousProcess on the next start
 * spot a process that ended without clearRunning.
 */
package xyz.elrolin.huixuntong.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 记录接收服务的运行痕迹：连接、消息、被系统暂停、被系统结束与长时间未能连接等，
 * 计数按一天为一个统计周期翻新；据此给出人可读的诊断文本与最近一次故障。
 */
final class ReceiverDiagnostics {

    /** 统计窗口：一天翻一次，避免计数无限累加。 */
    private static final long WINDOW_MILLIS = 24L * 60L * 60L * 1000L;

    /** 距上次存活记录超过此值，才判定上一次进程是被系统结束。 */
    static final long KILL_GAP_MILLIS = 20L * 60L * 1000L;

    /** 比对启动时刻判定"同一次开机"时允许的墙钟误差。 */
    static final long BOOT_TOLERANCE_MILLIS = 2L * 60L * 1000L;

    /**
     * Every key below lives in this one file, and clear() wipes all of them at once.
     */
    private static final String PREFERENCES = "receiver_diagnostics_v1";

    /**
     * Last-event timestamps and per-period counters; rollWindow clears the counters and the
     * last-suspension fields but keeps the connected, message, keep-alive and catch-up timestamps.
     */
    private static final String KEY_LAST_CONNECTED = "last_connected_at";
    private static final String KEY_LAST_MESSAGE = "last_message_at";
    private static final String KEY_WINDOW_STARTED_AT = "window_started_at";
    private static final String KEY_SUSPENSIONS = "suspension_count";
    private static final String KEY_LONGEST_SUSPENSION = "longest_suspension_millis";
    private static final String KEY_LAST_SUSPENSION_AT = "last_suspension_at";
    private static final String KEY_LAST_SUSPENSION_MILLIS = "last_suspension_millis";
    private static final String KEY_LAST_KEEP_ALIVE = "last_keep_alive_at";
    private static final String KEY_KEEP_ALIVE_COUNT = "keep_alive_count";
    private static final String KEY_LAST_CATCH_UP = "last_catch_up_at";
    private static final String KEY_CATCH_UP_COUNT = "catch_up_count";
    private static final String KEY_CATCH_UP_DELIVERED = "catch_up_delivered";

    // 可靠性故障的留证。
    private static final String KEY_OFFLINE_SINCE = "offline_since";
    /**
     * Both offline keys exist only while an episode is open: recordOffline sets them, and
     * endOfflineEpisode or recordNetworkUnavailable removes them.
     */
    private static final String KEY_OFFLINE_ATTEMPTS = "offline_attempts";
    /**
     * The fault evidence from here down to killed_millis is not touched by rollWindow, so stall()
     * can still report a fault from an earlier period; only the long-offline and kill counters are
     * reset.
     */
    private static final String KEY_STUCK_OFFLINE_SINCE = "stuck_offline_since";
    private static final String KEY_STUCK_OFFLINE_MILLIS = "stuck_offline_millis";
    private static final String KEY_LONG_OFFLINE_COUNT = "long_offline_count";
    private static final String KEY_FROZEN_AT = "frozen_at";
    private static final String KEY_FROZEN_MILLIS = "frozen_millis";
    private static final String KEY_KILL_COUNT = "kill_count";
    private static final String KEY_KILLED_AT = "killed_at";
    private static final String KEY_KILLED_MILLIS = "killed_millis";

    /** 运行中标记：进程未经正常清理就结束时会留下它，据此识别"被系统结束"。 */
    private static final String KEY_RUNNING_TOKEN = "running_process";
    /**
     * Boot time, app version and last-alive time stored beside the token; checkPreviousProcess
     * compares them with the new process's values.
     */
    private static final String KEY_RUNNING_BOOT = "running_boot_at";
    private static final String KEY_RUNNING_VERSION = "running_version";
    private static final String KEY_RUNNING_ALIVE_AT = "running_alive_at";

    private final SharedPreferences preferences;

    ReceiverDiagnostics(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Rolls the period first so a long-offline count added by endOfflineEpisode starts from the
     * current period; the timestamp and the episode close share one editor and are applied
     * together.
     */
    void recordConnected(long now) {
        rollWindow(now);
        SharedPreferences.Editor editor = preferences.edit().putLong(KEY_LAST_CONNECTED, now);
        endOfflineEpisode(editor, now);
        editor.apply();
    }

    /** 结束这一段离线：够得上"长时间未能连接"才登记，其余直接丢弃。 */
    private void endOfflineEpisode(SharedPreferences.Editor editor, long now) {
        // 0 means no episode is open, so a connect with no prior recordOffline changes nothing
        // here.
        long since = preferences.getLong(KEY_OFFLINE_SINCE, 0L);
        if (since <= 0L) {
            return;
        }
        int attempts = preferences.getInt(KEY_OFFLINE_ATTEMPTS, 0);
        // Example: offline for 30 min with 3 attempts gives an attempt span of 15 min, under 30,
        // so it is stored; with 6 attempts the span is 30 min and the episode is dropped.
        if (ReceiverStall.offlineStuck(since, now, attempts)) {
            editor.putLong(KEY_STUCK_OFFLINE_SINCE, since)
                    .putLong(KEY_STUCK_OFFLINE_MILLIS, now - since)
                    .putInt(KEY_LONG_OFFLINE_COUNT,
                            preferences.getInt(KEY_LONG_OFFLINE_COUNT, 0) + 1);
        }
        // The open episode is removed whether or not it counted, so the next recordOffline starts
        // a fresh one.
        editor.remove(KEY_OFFLINE_SINCE).remove(KEY_OFFLINE_ATTEMPTS);
    }

    /** 标记离线开始；已在离线中则不重置，时长从这段离线的起点算。 */
    void recordOffline(long now) {
        // Later calls in the same episode keep the first start time and the attempt count, so the
        // duration covers the whole episode.
        if (preferences.contains(KEY_OFFLINE_SINCE)) {
            return;
        }
        preferences.edit()
                .putLong(KEY_OFFLINE_SINCE, now)
                .putInt(KEY_OFFLINE_ATTEMPTS, 0)
                .apply();
    }

    /** 离线期间每发起一次连接就记一笔。 */
    void recordConnectAttempt() {
        // Attempts outside an episode are ignored; each counted attempt widens the span
        // offlineStuck allows by five minutes.
        if (!preferences.contains(KEY_OFFLINE_SINCE)) {
            return;
        }
        preferences.edit()
                .putInt(KEY_OFFLINE_ATTEMPTS, preferences.getInt(KEY_OFFLINE_ATTEMPTS, 0) + 1)
                .apply();
    }

    /** 当前无可用网络：丢弃进行中的离线段，免得被记成"长时间未能连接"。 */
    void recordNetworkUnavailable() {
        if (!preferences.contains(KEY_OFFLINE_SINCE)) {
            return;
        }
        // Removing both keys means time without any network never reaches offlineStuck; the next
        // recordOffline starts a new episode.
        preferences.edit().remove(KEY_OFFLINE_SINCE).remove(KEY_OFFLINE_ATTEMPTS).apply();
    }

    /** 正常停止：清掉运行标记，免得被误判成被系统结束。 */
    void recordStoppedDeliberately(long now) {
        rollWindow(now);
        // With the token gone, checkPreviousProcess on the next start finds no marker and reports
        // nothing; an open offline episode closes as in recordConnected.
        SharedPreferences.Editor editor = preferences.edit()
                .remove(KEY_RUNNING_TOKEN)
                .remove(KEY_RUNNING_BOOT)
                .remove(KEY_RUNNING_VERSION);
        endOfflineEpisode(editor, now);
        editor.apply();
    }

    void recordMessage(long now) {
        rollWindow(now);
        preferences.edit().putLong(KEY_LAST_MESSAGE, now).apply();
    }

    void recordSuspension(long now, long frozenMillis) {
        rollWindow(now);
        // The counters are read after rollWindow, so in a new period the count restarts at 1 and
        // the longest equals this one; frozen_at and frozen_millis repeat the last suspension but
        // outlive the period roll.
        preferences.edit()
                .putInt(KEY_SUSPENSIONS, preferences.getInt(KEY_SUSPENSIONS, 0) + 1)
                .putLong(KEY_LONGEST_SUSPENSION, Math.max(
                        preferences.getLong(KEY_LONGEST_SUSPENSION, 0L), frozenMillis))
                .putLong(KEY_LAST_SUSPENSION_AT, now)
                .putLong(KEY_LAST_SUSPENSION_MILLIS, frozenMillis)
                .putLong(KEY_FROZEN_AT, now)
                .putLong(KEY_FROZEN_MILLIS, frozenMillis)
                .apply();
    }

    /** 记录一次定时唤醒。 */
    void recordKeepAlive(long now) {
        rollWindow(now);
        preferences.edit()
                .putLong(KEY_LAST_KEEP_ALIVE, now)
                .putInt(KEY_KEEP_ALIVE_COUNT, preferences.getInt(KEY_KEEP_ALIVE_COUNT, 0) + 1)
                .apply();
    }

    /** 记录一次补收检查及取得的候选通知条数。 */
    void recordCatchUp(long now, int delivered) {
        rollWindow(now);
        // Negative delivered counts add nothing, so the total never drops.
        preferences.edit()
                .putLong(KEY_LAST_CATCH_UP, now)
                .putInt(KEY_CATCH_UP_COUNT, preferences.getInt(KEY_CATCH_UP_COUNT, 0) + 1)
                .putInt(KEY_CATCH_UP_DELIVERED,
                        preferences.getInt(KEY_CATCH_UP_DELIVERED, 0) + Math.max(0, delivered))
                .apply();
    }

    /** 登记当前进程的运行标记。 */
    void markRunning(long token, long bootAt, int version, long now) {
        // Overwrites any earlier marker, so checkPreviousProcess has to run before this;
        // afterwards it would find this same token and return 0.
        preferences.edit()
                .putLong(KEY_RUNNING_TOKEN, token)
                .putLong(KEY_RUNNING_BOOT, bootAt)
                .putInt(KEY_RUNNING_VERSION, version)
                .putLong(KEY_RUNNING_ALIVE_AT, now)
                .apply();
    }

    /** 仅在运行标记存在时更新存活时刻。 */
    void touchAlive(long now) {
        // Without a token nothing will be compared later, so no alive time is written after
        // clearRunning or a deliberate stop.
        if (!preferences.contains(KEY_RUNNING_TOKEN)) {
            return;
        }
        preferences.edit().putLong(KEY_RUNNING_ALIVE_AT, now).apply();
    }

    void clearRunning() {
        // Leaves running_alive_at in place; it is only read while a token exists.
        if (!preferences.contains(KEY_RUNNING_TOKEN)) {
            return;
        }
        preferences.edit()
                .remove(KEY_RUNNING_TOKEN)
                .remove(KEY_RUNNING_BOOT)
                .remove(KEY_RUNNING_VERSION)
                .apply();
    }

    /**
     * 判定上一次进程是否被系统结束：留下了别的进程的运行标记，且同一次开机、同一版本、
     * 距上次存活已超过 {@link #KILL_GAP_MILLIS}。记录时返回中断时长，否则返回 0。
     */
    long checkPreviousProcess(long token, long bootAt, int version, long now) {
        // 0 means no marker, and an equal token is this process's own marker, so neither counts as
        // a kill.
        long previous = preferences.getLong(KEY_RUNNING_TOKEN, 0L);
        if (previous == 0L || previous == token) {
            return 0L;
        }
        // Example: stored boot 1,000,000 ms and bootAt 1,090,000 ms differ by 90 s, within 120 s,
        // so they count as the same boot.
        boolean sameBoot = Math.abs(preferences.getLong(KEY_RUNNING_BOOT, 0L) - bootAt)
                <= BOOT_TOLERANCE_MILLIS;
        boolean sameVersion = preferences.getInt(KEY_RUNNING_VERSION, -1) == version;
        // A missing alive time reads as 0 and is excluded below, so a marker with no heartbeat
        // never counts as a kill.
        long lastAlive = preferences.getLong(KEY_RUNNING_ALIVE_AT, 0L);
        long gap = now - lastAlive;
        // Example: last alive at 10:00, now 10:25, gap 25 min is at least 20 min, so with the same
        // boot and version this returns 25 min in milliseconds.
        boolean killed = sameBoot
                && sameVersion
                && lastAlive > 0L
                && gap >= KILL_GAP_MILLIS;
        // The marker is removed in every case from here on, so a second call for the same start
        // returns 0.
        SharedPreferences.Editor editor = preferences.edit()
                .remove(KEY_RUNNING_TOKEN)
                .remove(KEY_RUNNING_BOOT)
                .remove(KEY_RUNNING_VERSION);
        if (killed) {
            // rollWindow applies its own edit first, so the kill count below is read from the
            // current period.
            rollWindow(now);
            editor.putLong(KEY_KILLED_AT, now)
                    .putLong(KEY_KILLED_MILLIS, gap)
                    .putInt(KEY_KILL_COUNT, preferences.getInt(KEY_KILL_COUNT, 0) + 1);
        }
        editor.apply();
        return killed ? gap : 0L;
    }

    /** 依据留证得出最近一次故障。 */
    ReceiverStall.Report stall(long now, boolean recent) {
        // Passes the open episode and the stored evidence as they are; decide picks the latest,
        // and recent limits it to the last day.
        return ReceiverStall.decide(
                now,
                recent,
                preferences.getLong(KEY_OFFLINE_SINCE, 0L),
                preferences.getInt(KEY_OFFLINE_ATTEMPTS, 0),
                preferences.getLong(KEY_STUCK_OFFLINE_SINCE, 0L),
                preferences.getLong(KEY_STUCK_OFFLINE_MILLIS, 0L),
                preferences.getLong(KEY_FROZEN_AT, 0L),
                preferences.getLong(KEY_FROZEN_MILLIS, 0L),
                preferences.getLong(KEY_KILLED_AT, 0L),
                preferences.getLong(KEY_KILLED_MILLIS, 0L));
    }

    void clear() {
        // Removes every key, including an open offline episode and the running marker.
        preferences.edit().clear().apply();
    }

    /** 人可读的诊断摘要。 */
    String describe(long now) {
        // Rolls first so that a period ended since the last record shows zero counts instead of
        // the previous day's.
        rollWindow(now);
        StringBuilder builder = new StringBuilder();
        builder.append("最近一次连接成功：").append(relative(preferences.getLong(KEY_LAST_CONNECTED, 0L), now));
        builder.append("\n最近一次收到消息：").append(relative(preferences.getLong(KEY_LAST_MESSAGE, 0L), now));

        int suspensions = preferences.getInt(KEY_SUSPENSIONS, 0);
        if (suspensions == 0) {
            builder.append("\n本次统计周期：未发现接收任务被系统暂停");
        } else {
            builder.append("\n本次统计周期：接收任务被系统暂停 ").append(suspensions)
                    .append(" 次，最长 ").append(duration(preferences.getLong(KEY_LONGEST_SUSPENSION, 0L)))
                    .append("，最近一次 ").append(relative(preferences.getLong(KEY_LAST_SUSPENSION_AT, 0L), now))
                    .append("（晚了 ").append(duration(preferences.getLong(KEY_LAST_SUSPENSION_MILLIS, 0L)))
                    .append("）。多与系统省电或手机管家的后台管理有关。");
        }

        // The kill and long-offline lines appear only when their counter in this period is
        // positive, even though their detail fields outlive the period.
        int kills = preferences.getInt(KEY_KILL_COUNT, 0);
        if (kills > 0) {
            builder.append("\n接收服务被系统结束：").append(kills)
                    .append(" 次，最近一次 ").append(relative(preferences.getLong(KEY_KILLED_AT, 0L), now))
                    .append("（中断约 ").append(duration(preferences.getLong(KEY_KILLED_MILLIS, 0L))).append("）");
        }
        int longOffline = preferences.getInt(KEY_LONG_OFFLINE_COUNT, 0);
        if (longOffline > 0) {
            builder.append("\n长时间未能连接：").append(longOffline)
                    .append(" 次，最近一次持续 ").append(duration(preferences.getLong(KEY_STUCK_OFFLINE_MILLIS, 0L)));
        }

        int keepAlives = preferences.getInt(KEY_KEEP_ALIVE_COUNT, 0);
        builder.append("\n定时唤醒：").append(keepAlives)
                .append(" 次，最近 ").append(relative(preferences.getLong(KEY_LAST_KEEP_ALIVE, 0L), now));
        int catchUps = preferences.getInt(KEY_CATCH_UP_COUNT, 0);
        builder.append("\n补收检查：").append(catchUps).append(" 次，取得候选通知 ")
                .append(preferences.getInt(KEY_CATCH_UP_DELIVERED, 0)).append(" 条（去重后按通知设置提醒）");
        return builder.toString();
    }

    private void rollWindow(long now) {
        // No start (0), more than 24 h elapsed, or now before the start after a clock change all
        // fall through; e.g. started 08:00, now 08:00:01 the next day is 24 h plus 1 s, so a new
        // period begins at now.
        long startedAt = preferences.getLong(KEY_WINDOW_STARTED_AT, 0L);
        // 尚无窗口、超过一天或时钟回拨时开始新周期。
        if (startedAt != 0L && now - startedAt <= WINDOW_MILLIS && now >= startedAt) {
            return;
        }
        // Only counters and last-suspension fields go; last-event timestamps and fault evidence
        // stay.
        preferences.edit()
                .putLong(KEY_WINDOW_STARTED_AT, now)
                .remove(KEY_SUSPENSIONS)
                .remove(KEY_LONGEST_SUSPENSION)
                .remove(KEY_LAST_SUSPENSION_AT)
                .remove(KEY_LAST_SUSPENSION_MILLIS)
                .remove(KEY_KEEP_ALIVE_COUNT)
                .remove(KEY_CATCH_UP_COUNT)
                .remove(KEY_CATCH_UP_DELIVERED)
                .remove(KEY_KILL_COUNT)
                .remove(KEY_LONG_OFFLINE_COUNT)
                .apply();
    }

    /** 相对描述，并附上具体时刻。 */
    static String relative(long at, long now) {
        // Zero or negative means the event was never recorded.
        if (at <= 0L) {
            return "暂无记录";
        }
        // Future timestamps clamp to 0 and read as just now; e.g. 90 s ago gives duration(90000),
        // which is 1 minute.
        long ago = Math.max(0L, now - at);
        // SimpleDateFormat instances hold mutable state, so one is made per call rather than
        // shared between callers.
        String when = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(at));
        if (ago < 60_000L) {
            return "刚刚（" + when + "）";
        }
        return duration(ago) + "前（" + when + "）";
    }

    static String duration(long millis) {
        // Examples: 500 ms gives 1 second because of the floor, 45 s gives 45 seconds, 90 min
        // gives 1 hour 30 minutes, 3000 min gives 2 days 2 hours; negative input also yields 1
        // second.
        long minute = millis / 60_000L;
        if (minute < 1L) {
            return Math.max(1L, millis / 1_000L) + " 秒";
        }
        if (minute < 60L) {
            return minute + " 分钟";
        }
        long hour = minute / 60L;
        if (hour < 24L) {
            return hour + " 小时 " + (minute % 60L) + " 分钟";
        }
        return (hour / 24L) + " 天 " + (hour % 24L) + " 小时";
    }
}
