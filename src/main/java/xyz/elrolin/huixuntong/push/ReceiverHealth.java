package xyz.elrolin.huixuntong.push;

/** 接收服务健康检查所需的纯判断。 */
final class ReceiverHealth {
    /** 健康检查的间隔。 */
    static final long CHECK_INTERVAL_MILLIS = 15_000L;

    /** 允许的最长握手时间。 */
    static final long HANDSHAKE_TIMEOUT_MILLIS = 30_000L;

    private ReceiverHealth() {
    }

    /** 尚未连接且自 startedAt 起已达 {@link #HANDSHAKE_TIMEOUT_MILLIS} 即算握手超时。 */
    static boolean handshakeExpired(boolean connected, long startedAt, long now) {
        // A negative start means no handshake is timed. Example: start 0, now 30000, so it has
        // expired.
        return !connected
                && startedAt >= 0L
                && now - startedAt >= HANDSHAKE_TIMEOUT_MILLIS;
    }

    /** 判定网络是否已恢复。 */
    static boolean networkRecovered(boolean changed, boolean wasValidated,
                                    boolean validated, boolean connected) {
        // A changed network wins. Otherwise the network must have just become validated while no
        // socket is connected.
        return changed || (!connected && !wasValidated && validated);
    }
}
