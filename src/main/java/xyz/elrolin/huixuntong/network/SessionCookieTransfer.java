package xyz.elrolin.huixuntong.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses and mirrors the session and accounts cookies.
 *
 * <p>Parsing and mirroring are pure and allowlist-only, so an unrelated cookie
 * can never ride along.
 */
public final class SessionCookieTransfer {
    private SessionCookieTransfer() {}

    /** Session cookie name; the {@code __Host-} prefix requires Secure and Path=/. */
    static final String SESSION_COOKIE = "__Host-HXT_SESSION";

    /** Path of the accounts read endpoint. */
    public static final String READ_PATH = "/api/v1/auth/accounts";

    /** The only allowlisted cookie besides the session. */
    static final String ACCOUNTS_COOKIE = "HXT_ACCOUNTS";
    /**
     * Scopes the accounts cookie to the auth subtree, which covers READ_PATH.
     */
    private static final String ACCOUNTS_PATH = "/api/v1/auth";
    // Lifetime of a written cookie; a cleared cookie gets Max-Age=0.
    private static final long MAX_AGE_SECONDS = 15552000L;

    /**
     * Accepted cookie values: base64-style characters including '=';
     * ';' ',' whitespace and quoting are not.
     */
    private static final Pattern VALUE =
        Pattern.compile("^[A-Za-z0-9._~+/=-]{1,4096}$");

    /**
     * Extracts every allowlisted cookie from a Cookie header. A value outside
     * the accepted alphabet is skipped, and a name seen twice with different
     * values is dropped.
     */
    public static Map<String, String> parse(String header) {
        Map<String, String> found = new LinkedHashMap<>();
        // Oversized headers yield no cookies.
        if (header == null || header.length() > 16 * 1024) {
            return found;
        }
        Set<String> ambiguous = new HashSet<>();
        for (String pair : header.split(";")) {
            int equals = pair.indexOf('=');
            // Skips pairs with no '=' or with nothing before it.
            if (equals <= 0) {
                continue;
            }
            // Names match exactly and case-sensitively after trimming.
            String name = pair.substring(0, equals).trim();
            String value = pair.substring(equals + 1).trim();
            if (!isAllowlisted(name)) {
                continue;
            }
            // A rejected or empty value is skipped before the duplicate check, so it cannot make a
            // name ambiguous.
            if (!VALUE.matcher(value).matches()) {
                continue;
            }
            String previous = found.put(name, value);
            // Repeating the same value is harmless, and LinkedHashMap keeps first-seen order.
            if (previous != null && !previous.equals(value)) {
                ambiguous.add(name);
            }
        }
        // Removed only after the scan, so "A=1; A=2; A=1" still drops A.
        for (String name : ambiguous) {
            found.remove(name);
        }
        return found;
    }

    /** The session value, or null when absent. */
    public static String sessionValue(Map<String, String> cookies) {
        return cookies.get(SESSION_COOKIE);
    }

    /** A copy of the cookies with the session removed. */
    public static Map<String, String> withoutSession(Map<String, String> cookies) {
        Map<String, String> remaining = new LinkedHashMap<>(cookies);
        remaining.remove(SESSION_COOKIE);
        return remaining;
    }

    /** One cookie write, with the URL it is written for. */
    public static final class CookieWrite {
        public final String url;
        public final String value;

        CookieWrite(String url, String value) {
            this.url = url;
            this.value = value;
        }
    }

    /**
     * Writes for the session and the accounts cookie. Always two writes, so an
     * absent or invalid member is actively cleared, not merely not added.
     */
    public static List<CookieWrite> mirror(Map<String, String> cookies, String server) {
        List<CookieWrite> writes = new ArrayList<>(2);
        writes.add(write(server, SESSION_COOKIE, cookies.get(SESSION_COOKIE)));
        writes.add(write(server, ACCOUNTS_COOKIE, cookies.get(ACCOUNTS_COOKIE)));
        return Collections.unmodifiableList(writes);
    }

    /** Writes that clear both cookies. */
    public static List<CookieWrite> clear(String server) {
        return mirror(Collections.<String, String>emptyMap(), server);
    }

    private static boolean isAllowlisted(String name) {
        return SESSION_COOKIE.equals(name) || ACCOUNTS_COOKIE.equals(name);
    }

    private static CookieWrite write(String server, String cookieName, String value) {
        boolean session = SESSION_COOKIE.equals(cookieName);
        String path = session ? "/" : ACCOUNTS_PATH;
        // An absent or invalid value is written empty with Max-Age=0, which deletes the cookie;
        // otherwise Max-Age is 15552000 s, 180 days. No Domain attribute is written, which the
        // __Host- prefix also requires. The value pattern excludes ';', so a value cannot add
        // attributes.
        String cookie = cookieName + "=" + (value != null && VALUE.matcher(value).matches() ? value : "")
            + "; Path=" + path + "; Secure; HttpOnly; SameSite=Lax"
            + "; Max-Age=" + (value != null && VALUE.matcher(value).matches() ? MAX_AGE_SECONDS : 0);
        return new CookieWrite(server + (!session ? ACCOUNTS_PATH : "/"), cookie);
    }
}
