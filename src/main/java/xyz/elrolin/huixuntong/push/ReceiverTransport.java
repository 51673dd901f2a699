/*
 * Configures the OkHttp clients and the opening request for the push receiver's WebSocket.
 * newClient builds the base client with fixed timeouts and OkHttp's own ping frames.
 * heartbeatClient derives a copy of that client with pings turned off. handshakeRequest sends the
 * bearer token, installation id, origin, subprotocol, heartbeat interval passed through
 * PushHeartbeat.clamp, and user agent as headers.
 */
package xyz.elrolin.huixuntong.push;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** WebSocket transport policy: timeouts, ping interval and handshake headers. */
final class ReceiverTransport {
    static final long CONNECT_TIMEOUT_MILLIS = 8_000L;
    static final long HANDSHAKE_TIMEOUT_MILLIS = 25_000L;
    static final long READ_TIMEOUT_MILLIS = 15_000L;
    static final long PING_INTERVAL_MILLIS = 30_000L;

    private ReceiverTransport() {}

    /**
     * Reads and writes share the 15 s limit, and the 25 s call timeout bounds the whole call.
     * OkHttp sends a ping every 30 s and fails the socket when no pong comes back before the next
     * ping is due.
     */
    static OkHttpClient newClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .callTimeout(HANDSHAKE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .pingInterval(PING_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /** Same client configuration, but without OkHttp's native ping frames. */
    static OkHttpClient heartbeatClient(OkHttpClient client) {
        // newBuilder keeps every other setting of the given client, and an interval of 0 disables
        // the automatic ping frames.
        return client.newBuilder()
                .pingInterval(0, TimeUnit.MILLISECONDS)
                .build();
    }

    static Request handshakeRequest(
            String receiverUrl,
            String token,
            String installationId,
            String origin,
            String userAgent,
            int heartbeatMillis
    ) {
        return new Request.Builder()
                .url(receiverUrl)
                .header("Authorization", "Bearer " + token)
                .header(PushContract.INSTALLATION_HEADER, installationId)
                .header("Origin", origin)
                .header("Sec-WebSocket-Protocol", PushContract.PUSH_WEBSOCKET_PROTOCOL)
                .header(PushContract.HEARTBEAT_HEADER, Integer.toString(PushHeartbeat.clamp(heartbeatMillis)))
                .header("User-Agent", userAgent)
                .build();
    }
}
