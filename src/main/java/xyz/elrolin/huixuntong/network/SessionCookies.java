package xyz.elrolin.huixuntong.network;

import com.facebook.react.modules.network.ForwardingCookieHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;

/**
 * The launcher's shared session cookie store. By default it wraps React
 * Native's {@link ForwardingCookieHandler}; {@link #useStore} replaces it.
 */
public final class SessionCookies {
    private SessionCookies() {
    }

    /**
     * Volatile so the double-checked lazy init and useStore publish the store to every thread.
     */
    private static volatile CookieJar store;

    public static CookieJar store() {
        if (store == null) {
            synchronized (SessionCookies.class) {
                if (store == null) {
                    store = new JavaNetCookieJar(new ForwardingCookieHandler());
                }
            }
        }
        return store;
    }

    public static void useStore(CookieJar replacement) {
        // A single volatile write needs no lock. Passing null makes the next store() build the
        // default again.
        store = replacement;
    }

    /** The store, exposed read-only. */
    public static CookieJar readOnly() {
        return new CookieJar() {
            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // Reads go through store() each time, so a later useStore replacement is seen.
                return SessionCookies.load(url);
            }

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Responses are never allowed to write the store.
            }
        };
    }

    /** A detached read view of the current cookies; returns null when empty. */
    public static CookieJar snapshot(String origin) {
        HttpUrl url = HttpUrl.parse(origin);
        // An unparseable origin counts as empty.
        List<Cookie> cookies = url == null ? Collections.<Cookie>emptyList() : load(url);
        if (cookies.isEmpty()) {
            return null;
        }
        // The list loaded now is kept; the store is not consulted again.
        final List<Cookie> frozen = cookies;
        return new CookieJar() {
            @Override
            public List<Cookie> loadForRequest(HttpUrl target) {
                List<Cookie> matched = new ArrayList<>(frozen.size());
                for (Cookie cookie : frozen) {
                    // Each request gets only the cookies that match its URL, so a snapshot taken
                    // for one origin sends nothing to another host.
                    if (cookie.matches(target)) {
                        matched.add(cookie);
                    }
                }
                return matched;
            }

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // The snapshot is read-only.
            }
        };
    }

    /** Whether any cookie is stored for the server. */
    public static boolean present(String server) {
        HttpUrl url = HttpUrl.parse(server);
        // An unparseable server and a failing store both count as absent.
        return url != null && !load(url).isEmpty();
    }

    /** The Cookie header value for the server, or empty. */
    static String header(String server) {
        HttpUrl url = HttpUrl.parse(server);
        if (url == null) {
            return "";
        }
        StringBuilder header = new StringBuilder();
        for (Cookie cookie : load(url)) {
            if (header.length() > 0) {
                header.append("; ");
            }
            // Names and values are copied as stored, unquoted.
            header.append(cookie.name()).append('=').append(cookie.value());
        }
        return header.toString();
    }

    /**
     * Parses and stores Set-Cookie values; false if any fails to parse or the
     * store rejects them.
     */
    static boolean write(String server, List<String> setCookies) {
        HttpUrl url = HttpUrl.parse(server);
        if (url == null) {
            return false;
        }
        List<Cookie> cookies = new ArrayList<>(setCookies.size());
        // All or nothing: one unparseable value returns false before anything is stored.
        for (String setCookie : setCookies) {
            Cookie parsed = Cookie.parse(url, setCookie);
            if (parsed == null) {
                return false;
            }
            cookies.add(parsed);
        }
        try {
            store().saveFromResponse(url, cookies);
            return true;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    private static List<Cookie> load(HttpUrl url) {
        try {
            return store().loadForRequest(url);
        } catch (RuntimeException unavailable) {
            return Collections.emptyList();
        }
    }
}
