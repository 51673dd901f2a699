/*
 * Makes one authenticated GET to the pending-push path of the configured origin and turns the
 * reply into an Outcome: delivered payloads, a rejected credential, invalid local state, or retry.
 * Local inputs are checked before any request is built, and the body is capped in size before it
 * is read as UTF-8 and passed through StrictJson and PushPayload.parse. Every network, size or
 * parse failure becomes retry instead of an exception.
 */
package xyz.elrolin.huixuntong.push;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

/** One-shot fetch of pending pushes for device-credential receivers. */
final class PushCatchUpClient {
    /**
     * This is passed to StrictJson.parsePendingEvents as its event limit, while
     * CALL_TIMEOUT_MILLIS bounds the whole call.
     */
    static final int MAX_EVENTS = 512;
    static final long CALL_TIMEOUT_MILLIS = 20_000L;
    /**
     * The cap is 1 MiB: a body of exactly 1,048,576 bytes is accepted, and one byte more leads to
     * retry.
     */
    static final long MAX_BODY_BYTES = 1_048_576L;

    enum Status {
        DELIVERED,
        CREDENTIAL_REJECTED,
        LOCAL_STATE_INVALID,
        RETRY
    }

    static final class Outcome {
        private final Status status;
        private final List<PushPayload> payloads;

        private Outcome(Status status, List<PushPayload> payloads) {
            this.status = status;
            this.payloads = payloads;
        }

        static Outcome delivered(List<PushPayload> payloads) {
            return new Outcome(Status.DELIVERED, Collections.unmodifiableList(payloads));
        }

        static Outcome credentialRejected() {
            return new Outcome(Status.CREDENTIAL_REJECTED, Collections.emptyList());
        }

        static Outcome localStateInvalid() {
            return new Outcome(Status.LOCAL_STATE_INVALID, Collections.emptyList());
        }

        static Outcome retry() {
            return new Outcome(Status.RETRY, Collections.emptyList());
        }

        Status status() {
            return status;
        }

        List<PushPayload> payloads() {
            return payloads;
        }
    }

    private final OkHttpClient client;
    private final HttpUrl endpoint;
    private final String userAgent;

    PushCatchUpClient(OkHttpClient baseClient, String origin, String userAgent) {
        // Redirects are disabled so the bearer credential is never sent elsewhere.
        client = baseClient.newBuilder()
            .callTimeout(CALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
        // Only the path of the origin is replaced, so an origin with path /app still ends up at
        // /api/push/pending on the same scheme, host and port; an origin that cannot be parsed
        // fails construction.
        HttpUrl base = HttpUrl.parse(origin);
        if (base == null) {
            throw new IllegalArgumentException("Invalid origin");
        }
        endpoint = base.newBuilder()
            .encodedPath("/api/push/pending")
            .build();
        this.userAgent = userAgent;
    }

    Outcome fetch(String installationId, String credential) {
        // Bad local values return before any request is made, so they never reach the network.
        if (!DeviceCredentialStore.isValidCredential(credential) || !validInstallationId(installationId)) {
            return Outcome.localStateInvalid();
        }
        Request request = new Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer " + credential)
            .header(PushContract.INSTALLATION_HEADER, installationId)
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
            .build();
        try (Response response = client.newCall(request).execute()) {
            // A revoked credential or installation ends in re-registration, as on the WebSocket.
            if (response.code() == 401 || response.code() == 403) {
                return Outcome.credentialRejected();
            }
            // Any other status is treated as transient, including a 3xx, since redirects are not
            // followed.
            if (response.code() != 200) {
                return Outcome.retry();
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the length is unknown, so this check catches only bodies
            // that declare an oversize length; the next check covers the rest.
            if (body == null || body.contentLength() > MAX_BODY_BYTES) {
                return Outcome.retry();
            }
            BufferedSource source = body.source();
            // request returns true once MAX_BODY_BYTES + 1 bytes are buffered, for example with a
            // 1,048,577-byte body, which proves the body is over the cap without reading further.
            if (source.request(MAX_BODY_BYTES + 1)) {
                return Outcome.retry();
            }
            return parse(source.readUtf8());
        } catch (IOException | RuntimeException ignored) {
            return Outcome.retry();
        }
    }

    private static boolean validInstallationId(String value) {
        // Requiring length 36 and a matching round trip through UUID accepts only the canonical
        // 8-4-4-4-12 hex form, in either letter case.
        if (value == null || value.length() != 36) {
            return false;
        }
        try {
            return UUID.fromString(value).toString().equalsIgnoreCase(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static Outcome parse(String json) {
        // A null result rejects the whole body and leads to retry. Events that PushPayload.parse
        // rejects are dropped one by one, so DELIVERED may hold fewer payloads than there were
        // events, or none at all.
        List<Map<String, String>> events = StrictJson.parsePendingEvents(json, MAX_EVENTS);
        if (events == null) {
            return Outcome.retry();
        }
        List<PushPayload> payloads = new ArrayList<>(events.size());
        for (Map<String, String> event : events) {
            PushPayload payload = PushPayload.parse(event);
            if (payload != null) {
                payloads.add(payload);
            }
        }
        return Outcome.delivered(payloads);
    }
}
