package xyz.elrolin.huixuntong.push;

/** 接收服务健康检查所需的纯判断。 */
final class ReceiverHealth {
    /** 健康检查的间隔。 */
    static final long CHECK_INTERVAL_MILLIS = 15_000L;

    /** 允许的最长握手时间。 */
    static final long HANDSHAKE_TIMEOUT_MILLIS = 30_000L;

    private ReceiverHealth() {
    }

    /** 未处于 guardActive 且自 guardStartedAt 起已达 {@link #HANDSHAKE_TIMEOUT_MILLIS} 即算握手超时。 */
    static boolean handshakeExpired(boolean guardActive, long guardStartedAt, long now) {
        // A negative start means no handshake is timed. Example: start 0, now 30000, so it has
        // expired.
        return !guardActive
                && guardStartedAt >= 0L
                && now - guardStartedAt >= HANDSHAKE_TIMEOUT_MILLIS;
    }

    /** 判定网络是否已恢复。 */
    static boolean networkRecovered(boolean recovered, boolean lostNetwork,
                                    boolean hasNetwork, boolean waitingUnmetered) {
        // An explicit recovered flag wins. Otherwise a network must be present, not lost, and not
        // held back waiting for an unmetered one.
        return recovered || (!waitingUnmetered && !lostNetwork && hasNetwork);
    }
}
