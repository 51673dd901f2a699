/*
 * Turns the fault evidence kept by ReceiverDiagnostics into one Report: whichever of an open or
 * closed long offline episode, a suspension or a process kill happened latest. offlineStuck is
 * also used by ReceiverDiagnostics to decide whether a closed offline episode is stored at all.
 * recent() limits the choice to the last day and returns NONE when recovery upkeep is off or
 * reading fails; lastStuckAt looks back without a limit.
 */
package xyz.elrolin.huixuntong.push;

import android.content.Context;

/**
 * 依据接收服务留下的故障痕迹（长时间未能连接、被系统暂停、被系统结束），
 * 得出最近一次推送中断。
 */
public final class ReceiverStall implements ReceiverTrouble {

    /** "近期"的范围。 */
    public static final long RECENT_MILLIS = 24L * 60L * 60L * 1000L;

    /** 连续这么久无法连通才算"长时间未能连接"。 */
    public static final long STUCK_OFFLINE_MILLIS = 15L * 60L * 1000L;

    /** 每次连接尝试折算的间隔。 */
    static final long ATTEMPT_SPACING_MILLIS = 5L * 60L * 1000L;

    /**
     * The sole instance, since the constructor is private; it serves the ReceiverTrouble
     * interface.
     */
    public static final ReceiverStall INSTANCE = new ReceiverStall();

    private ReceiverStall() {
    }

    public enum Reason {
        NONE,
        /** 长时间无法连通。 */
        DISCONNECTED,
        /** 接收任务被系统暂停。 */
        FROZEN,
        /** 接收服务被系统结束。 */
        KILLED;

        public String wire() {
            switch (this) {
                case DISCONNECTED:
                    return "disconnected";
                case FROZEN:
                    return "frozen";
                case KILLED:
                    return "killed";
                default:
                    return "none";
            }
        }
    }

    /** 一次推送中断。 */
    public static final class Report {
        /**
         * Time 0 lets any candidate with a positive time replace it in later().
         */
        public static final Report NONE = new Report(Reason.NONE, 0L, 0L);

        public final Reason reason;
        /** 中断的时刻。 */
        public final long atEpochMillis;
        /** 中断持续多久。 */
        public final long durationMillis;

        Report(Reason reason, long atEpochMillis, long durationMillis) {
            this.reason = reason;
            this.atEpochMillis = atEpochMillis;
            this.durationMillis = durationMillis;
        }

        public boolean stuck() {
            return reason != Reason.NONE;
        }
    }

    /** 发生于 {@link #RECENT_MILLIS} 内的最近一次推送中断。 */
    public static Report recent(Context context) {
        // Any RuntimeException while reading becomes NONE, and NONE is also returned whatever is
        // stored when PushCoordinator.shouldMaintainRecovery is false.
        try {
            Context app = context.getApplicationContext();
            if (!PushCoordinator.shouldMaintainRecovery(app)) {
                return Report.NONE;
            }
            return new ReceiverDiagnostics(app).stall(System.currentTimeMillis(), true);
        } catch (RuntimeException ignored) {
            return Report.NONE;
        }
    }

    @Override
    public long lastStuckAt(Context context) {
        try {
            // recent is false, so a fault of any age counts; 0 means none was found or reading
            // failed.
            return new ReceiverDiagnostics(context).stall(System.currentTimeMillis(), false).atEpochMillis;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * 是否构成"长时间未能连接"：离线至少 {@link #STUCK_OFFLINE_MILLIS}，
     * 且连接尝试次数按 {@link #ATTEMPT_SPACING_MILLIS} 折算后仍短于离线时长。
     */
    static boolean offlineStuck(long offlineSince, long now, int attempts) {
        if (offlineSince <= 0L) {
            return false;
        }
        long offline = now - offlineSince;
        if (offline < STUCK_OFFLINE_MILLIS) {
            return false;
        }
        // The int count times a long constant is computed in long, so large counts do not
        // overflow; more attempts make the episode less likely to count as stuck.
        long attemptSpan = Math.max(0, attempts) * ATTEMPT_SPACING_MILLIS;
        return attemptSpan < offline;
    }

    /** 在各类留证中取发生时刻最晚的一次；recent 为真时只看近期的。 */
    static Report decide(long now, boolean recent, long offlineSince, int attempts,
                         long stuckOfflineSince, long stuckOfflineMillis,
                         long frozenAt, long frozenMillis,
                         long killedAt, long killedMillis) {
        Report best = Report.NONE;
        if (offlineStuck(offlineSince, now, attempts)) {
            // An open episode is dated at the moment it passed the 15-minute mark, with its length
            // so far; e.g. offline since 09:00, now 09:40, gives 09:15 and 40 min.
            best = later(best, new Report(Reason.DISCONNECTED, offlineSince + STUCK_OFFLINE_MILLIS,
                    now - offlineSince), now, recent);
        }
        if (stuckOfflineSince > 0L) {
            // A stored episode is dated the same way, with the length saved when it closed.
            best = later(best, new Report(Reason.DISCONNECTED, stuckOfflineSince + STUCK_OFFLINE_MILLIS,
                    stuckOfflineMillis), now, recent);
        }
        if (frozenAt > 0L) {
            best = later(best, new Report(Reason.FROZEN, frozenAt, frozenMillis), now, recent);
        }
        if (killedAt > 0L) {
            best = later(best, new Report(Reason.KILLED, killedAt, killedMillis), now, recent);
        }
        return best;
    }

    private static Report later(Report current, Report candidate, long now, boolean recent) {
        if (recent && now - candidate.atEpochMillis > RECENT_MILLIS) {
            return current;
        }
        // Only a strictly later time wins, so on a tie the candidate checked earlier stays; with
        // recent set, a candidate dated 25 h ago is skipped.
        return candidate.atEpochMillis > current.atEpochMillis ? candidate : current;
    }
}
