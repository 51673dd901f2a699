package xyz.elrolin.huixuntong.push;

/** Shared wire and UI boundary constants for the self-hosted channel. */
public final class PushContract {
    /**
     * WebSocket subprotocol name for the push channel.
     */
    public static final String PUSH_WEBSOCKET_PROTOCOL = "hxt.push.v1";

    /** Request header carrying the canonical UUID installation identity. */
    public static final String INSTALLATION_HEADER = "X-HXT-Installation-Id";

    public static final String HEARTBEAT_HEADER = "X-HXT-Push-Heartbeat";

    /** Notification tap intent extras. */
    public static final String EXTRA_NOTIFICATION_MESSAGE_ID =
        "xyz.elrolin.huixuntong.extra.NOTIFICATION_MESSAGE_ID";
    public static final String EXTRA_CONVERSATION_ID =
        "xyz.elrolin.huixuntong.extra.CONVERSATION_ID";

    /** Text limits counted in Unicode code points. */
    public static final int MAX_PREVIEW_TEXT_CODE_POINTS = 160;
    public static final int MAX_CONVERSATION_NAME_CODE_POINTS = 80;
    public static final int MAX_SENDER_NAME_CODE_POINTS = 64;
    /**
     * 2^53 − 1, the largest integer a JavaScript number holds exactly.
     */
    public static final long MAX_JAVASCRIPT_SAFE_INTEGER = 9_007_199_254_740_991L;

    public static final int MAX_PUSH_MESSAGE_LENGTH = 8192;

    private PushContract() {
    }
}
