/*
 * Registers or removes this installation's push token with the server over HTTP. Each public call
 * turns the installation id into a URL and binds the caller's cookie jar to a copy of the client.
 * It then fetches a CSRF header name and token from the server and sends a PUT (register) or
 * DELETE (unregister) that carries that header. Every failure becomes false instead of an
 * exception: bad input, a non-200 CSRF reply, oversized or malformed JSON, or a network error.
 * Redirects are not followed, so a 3xx reply counts as a failure.
 */
package xyz.elrolin.huixuntong.push;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

final class PushRegistrationClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Upper bound, 16 KiB, on a CSRF response body that readLimited will accept.
     */
    private static final int MAX_RESPONSE_BYTES = 16 * 1024;

    private final OkHttpClient client;
    private final String origin;
    private final String userAgent;

    PushRegistrationClient(OkHttpClient client, String origin, String userAgent) {
        // Builds a derived client with its own timeouts and redirects turned off; the client
        // passed in keeps its own settings.
        this.client = client.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        this.origin = origin;
        this.userAgent = userAgent;
    }

    /**
     * Returns true only when the PUT gets a 2xx reply; a token shorter than 8 or longer than 4096
     * characters is rejected before any network call.
     */
    boolean register(String installationId, String registrationToken, String appVersion, CookieJar cookieJar) {
        if (registrationToken == null || registrationToken.length() < 8 || registrationToken.length() > 4096) {
            return false;
        }
        try {
            String url = installationUrl(installationId);
            // The CSRF fetch and the PUT must use this same bound client so both requests share
            // the caller's cookie session.
            OkHttpClient boundClient = client.newBuilder().cookieJar(cookieJar).build();
            Csrf csrf = fetchCsrf(boundClient);
            if (csrf == null) {
                return false;
            }
            JSONObject body = new JSONObject()
                    .put("provider", "SELF_HOSTED")
                    .put("token", registrationToken)
                    .put("appVersion", appVersion);
            return execute(boundClient, new Request.Builder()
                    .url(url)
                    .put(RequestBody.create(body.toString(), JSON)), csrf);
        } catch (IOException | JSONException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Follows the same CSRF-then-request flow as register, but sends a DELETE with no body and
     * does no token check.
     */
    boolean unregister(String installationId, CookieJar cookieJar) {
        try {
            String url = installationUrl(installationId);
            OkHttpClient boundClient = client.newBuilder().cookieJar(cookieJar).build();
            Csrf csrf = fetchCsrf(boundClient);
            if (csrf == null) {
                return false;
            }
            return execute(boundClient, new Request.Builder().url(url).delete(), csrf);
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * The header name and token become a request header in execute, so the name is limited to 1–64
     * letters, digits or hyphens and the token must be non-empty, at most 4096 characters and free
     * of CR and LF; anything else yields null.
     */
    private Csrf fetchCsrf(OkHttpClient boundClient) throws IOException {
        Request request = new Request.Builder()
                .url(origin + "/api/v1/auth/csrf")
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .build();
        try (Response response = boundClient.newCall(request).execute()) {
            if (response.code() != 200) {
                return null;
            }
            // An IOException from readLimited is not caught here and propagates to register or
            // unregister, which return false.
            JSONObject body = new JSONObject(readLimited(response.body()));
            String headerName = body.optString("headerName", "");
            String token = body.optString("token", "");
            if (!headerName.matches("^[A-Za-z0-9-]{1,64}$")
                    || token.isEmpty()
                    || token.length() > 4096
                    || token.indexOf('\r') >= 0
                    || token.indexOf('\n') >= 0) {
                return null;
            }
            return new Csrf(headerName, token);
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * The CSRF header is added last, and header() replaces any earlier value of the same name;
     * try-with-resources closes the response after its status is read.
     */
    private boolean execute(OkHttpClient boundClient, Request.Builder requestBuilder, Csrf csrf) throws IOException {
        Request request = requestBuilder
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .header(csrf.headerName, csrf.token)
                .build();
        try (Response response = boundClient.newCall(request).execute()) {
            return response.isSuccessful();
        }
    }

    /**
     * Accepts only a lowercase canonical UUID of versions 1–5 with variant 8, 9, a or b, such as
     * the output of UUID.randomUUID().toString(); the IOException makes the callers return false.
     */
    private String installationUrl(String installationId) throws IOException {
        if (installationId == null || !installationId.matches(
                "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")) {
            throw new IOException("Invalid installation id");
        }
        return origin + "/api/v1/push/installations/" + installationId;
    }

    private static String readLimited(ResponseBody body) throws IOException {
        if (body == null) {
            throw new IOException("Empty response");
        }
        BufferedSource source = body.source();
        // request(16385) is true only if the body holds more than the cap; for example, a
        // 16384-byte body returns false here and is read in full, while a 16385-byte body is
        // rejected.
        if (source.request(MAX_RESPONSE_BYTES + 1L)) {
            throw new IOException("Response is too large");
        }
        return source.readUtf8();
    }

    private static final class Csrf {
        final String headerName;
        final String token;

        Csrf(String headerName, String token) {
            this.headerName = headerName;
            this.token = token;
        }
    }
}
