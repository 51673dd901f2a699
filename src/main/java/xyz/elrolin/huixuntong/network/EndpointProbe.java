/*
 * Sends one GET to an endpoint and sorts the reply into an Outcome. probe builds the request and
 * reads a body capped at 64 KiB, taking the error stream for statuses of 400 and above. It then
 * hands status, content type and body to classifySession when a session id is given, otherwise to
 * classifyAnonymous. Any IOException or RuntimeException becomes UNREACHABLE, marked TIMEOUT or
 * ERROR. The check overloads keep only the Outcome and default to a 6-second timeout.
 */
package xyz.elrolin.huixuntong.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class EndpointProbe {

    private static final int TIMEOUT_MILLIS = 6_000;
    /**
     * When readLimited passes this cap it throws a plain IOException, which probe reports as
     * Failure.ERROR rather than TIMEOUT.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    public enum Outcome {
        SESSION_VALID, SESSION_REJECTED, REACHABLE, UNREACHABLE
    }

    public enum Failure {
        NONE, TIMEOUT, ERROR
    }

    /** Probe result plus a structured, inspectable failure classification. */
    public static final class Answer {
        private final Outcome outcome;
        private final Failure failure;

        private Answer(Outcome outcome, Failure failure) {
            this.outcome = outcome;
            this.failure = failure;
        }

        /**
         * An UNREACHABLE produced by classification, such as a 500 status or a non-JSON body, is
         * marked ERROR; every other outcome gets NONE.
         */
        static Answer of(Outcome outcome) {
            return new Answer(outcome, outcome == Outcome.UNREACHABLE ? Failure.ERROR : Failure.NONE);
        }

        /**
         * Any failure other than TIMEOUT, including NONE, is stored as ERROR, so a failed answer
         * never carries NONE.
         */
        static Answer failed(Failure failure) {
            return new Answer(Outcome.UNREACHABLE,
                    failure == Failure.TIMEOUT ? Failure.TIMEOUT : Failure.ERROR);
        }

        public Outcome outcome() {
            return outcome;
        }

        /** {@link Failure#NONE} means no failure occurred. */
        public Failure failure() {
            return failure;
        }
    }

    private EndpointProbe() {
    }

    public static Outcome check(AppEndpoints.Endpoint endpoint, String sessionId, String userAgent) {
        return check(endpoint, sessionId, userAgent, TIMEOUT_MILLIS);
    }

    public static Outcome check(AppEndpoints.Endpoint endpoint, String sessionId,
                                String userAgent, int timeoutMillis) {
        return probe(endpoint, sessionId, userAgent, timeoutMillis).outcome;
    }

    public static Answer probe(AppEndpoints.Endpoint endpoint, String sessionId,
                               String userAgent, int timeoutMillis) {
        // A null or empty session id selects the anonymous probe, which sends no Cookie header.
        boolean sessionProbe = sessionId != null && !sessionId.isEmpty();
        String path = sessionProbe ? "/api/v1/users/me" : "/api/v1/auth/registration-options";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint.origin() + path).openConnection();
            // Redirects are not followed, so a 3xx status reaches the classifiers and comes back
            // as UNREACHABLE.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            if (sessionProbe) {
                connection.setRequestProperty("Cookie", SessionCookieTransfer.SESSION_COOKIE + "=" + sessionId);
            }
            // A user agent containing line breaks is not sent as a header.
            if (userAgent != null && !userAgent.isEmpty()
                    && userAgent.indexOf('\r') < 0 && userAgent.indexOf('\n') < 0) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int status = connection.getResponseCode();
            // Reading the error stream lets a 401 or 403 JSON body be parsed; a null stream yields
            // an empty body.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = stream == null ? "" : readLimited(stream);
            Outcome outcome = sessionProbe
                    ? classifySession(status, connection.getContentType(), body)
                    : classifyAnonymous(status, connection.getContentType(), body);
            return Answer.of(outcome);
        } catch (IOException exception) {
            return Answer.failed(failureOf(exception));
        } catch (RuntimeException exception) {
            return Answer.failed(Failure.ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static Failure failureOf(IOException exception) {
        return exception instanceof SocketTimeoutException ? Failure.TIMEOUT : Failure.ERROR;
    }

    /**
     * Content type is checked before status, so a 401 with an HTML body is UNREACHABLE, not
     * SESSION_REJECTED. A 200 needs a JSON object with a positive "id": {"id":0} or a missing id
     * is UNREACHABLE.
     */
    static Outcome classifySession(int status, String contentType, String body) {
        if (!isJson(contentType)) {
            return Outcome.UNREACHABLE;
        }
        if (status == 401 || status == 403) {
            return Outcome.SESSION_REJECTED;
        }
        if (status != 200) {
            return Outcome.UNREACHABLE;
        }
        try {
            JSONObject object = new JSONObject(body);
            return object.optLong("id", 0L) > 0L ? Outcome.SESSION_VALID : Outcome.UNREACHABLE;
        } catch (JSONException exception) {
            return Outcome.UNREACHABLE;
        }
    }

    /**
     * Only the body's syntax is checked: any JSON object with status 200 is REACHABLE, while a
     * JSON array or empty body fails to parse and is UNREACHABLE.
     */
    static Outcome classifyAnonymous(int status, String contentType, String body) {
        if (status != 200 || !isJson(contentType)) {
            return Outcome.UNREACHABLE;
        }
        try {
            new JSONObject(body);
            return Outcome.REACHABLE;
        } catch (JSONException exception) {
            return Outcome.UNREACHABLE;
        }
    }

    private static boolean isJson(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.toLowerCase(Locale.ROOT);
        // Matches on a lowercased prefix, so "Application/JSON; charset=utf-8" counts as JSON.
        return type.startsWith("application/json") || type.startsWith("application/problem+json");
    }

    private static String readLimited(InputStream input) throws IOException {
        try (InputStream closeable = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = closeable.read(buffer)) != -1) {
                // The total is checked before writing, so a body of exactly 65536 bytes is
                // accepted and 65537 bytes throws.
                total += count;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException("Probe response is too large");
                }
                output.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the content type names.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
