package xyz.elrolin.huixuntong.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Known server lines and the remembered choice between them. */
public final class AppEndpoints {
    /**
     * Window within which takeArrivalLatency still returns a recorded latency.
     */
    static final long ARRIVAL_FRESH_MILLIS = 60_000;

    public static final class Endpoint {
        private final String id;
        private final String host;
        private final String origin;
        private final String pushHandshakeOrigin;

        private Endpoint(
                String id,
                String host,
                String origin,
                String pushHandshakeOrigin) {
            this.id = id;
            this.host = host;
            this.origin = origin;
            this.pushHandshakeOrigin = pushHandshakeOrigin;
        }

        static Endpoint https(String id, String host) {
            String origin = "https://" + host;
            return new Endpoint(id, host, origin, origin);
        }

        public String id() {
            return id;
        }

        public String host() {
            return host;
        }

        public String origin() {
            return origin;
        }

        public String pushWebSocketUrl() {
            StringBuilder builder = new StringBuilder();
            builder.append(origin.startsWith("https:") ? "wss" : "ws")
                    .append(origin.substring(origin.indexOf(':')))
                    .append("/api/push/ws");
            return builder.toString();
        }

        public String pushHandshakeOrigin() {
            return pushHandshakeOrigin;
        }

        /**
         * A null candidate never matches.
         */
        public boolean matchesHost(String candidate) {
            return host.equalsIgnoreCase(candidate);
        }
    }

    private static final String PREFERENCES = "app_endpoints_v1";
    private static final String KEY_SELECTED = "selected_endpoint";
    private static final String KEY_SWITCHED_AT = "switched_at_epoch_ms";
    private static final String KEY_MANUAL = "selection_manual";

    // Order is the preference order.
    private static final Endpoint PRIMARY =
            Endpoint.https("primary", "line-one.example");
    private static final Endpoint BACKUP = Endpoint.https("backup", "line-two.example");
    private static final Endpoint WXTONG =
            Endpoint.https("wxtong", "line-three.example");
    private static final List<Endpoint> BUILT_IN =
            Collections.unmodifiableList(
                    Arrays.asList(PRIMARY, BACKUP, WXTONG));

    // The host machine's loopback as seen from the Android emulator.
    private static final Endpoint DEVELOPMENT =
            new Endpoint("dev", "10.0.2.2",
                    "http://10.0.2.2:18080", "https://10.0.2.2:18080");

    /**
     * These fields are always replaced whole and never mutated; every list assigned is
     * unmodifiable or a singleton.
     */
    private static volatile boolean development;
    private static volatile List<Endpoint> lines = BUILT_IN;
    private static volatile Endpoint current = PRIMARY;
    /**
     * Lines removed by the last adopt, kept so a later offer can reuse their Endpoint instances.
     */
    private static volatile List<Endpoint> dropped = Collections.emptyList();
    private static final List<Runnable> LINES_LISTENERS = new ArrayList<>();

    private AppEndpoints() {
    }

    /** Loads the persisted lines the server added and the remembered selection. */
    public static void initialize(Context context) {
        AppLinesStore store;
        try {
            store = AppLinesStore.open(context);
        } catch (RuntimeException ignored) {
            store = null;
        }
        initialize(context, store);
    }

    static void initialize(Context context, AppLinesStore store) {
        // Resets any development state, so a later call starts again from the built-in and
        // persisted lines.
        development = false;
        List<AppLinesManifest.Line> persisted = Collections.emptyList();
        boolean usableStore = store != null;
        if (store != null) {
            try {
                persisted = store.addedLines();
            } catch (RuntimeException ignored) {
                // The built-in lines below still work.
                usableStore = false;
            }
        }
        // No reuse pool is passed, so every server line gets a new Endpoint instance here.
        lines = compose(persisted, Collections.emptyList());
        dropped = Collections.emptyList();
        String stored = null;
        try {
            stored = preferences(context).getString(KEY_SELECTED, null);
        } catch (RuntimeException ignored) {
            // Built-in lines still provide a usable start without the remembered choice.
        }
        // byId searches the composed list, so a remembered server-added line resolves once it has
        // been persisted.
        Endpoint selected = byId(stored);
        current = selected != null ? selected : PRIMARY;
        // A missing endpoint is evidence only when the persisted line list was actually read.
        if (stored != null && selected == null && usableStore) {
            forgetSelection(context);
        }
    }

    /** Drops a remembered selection that no longer resolves to a line. */
    private static void forgetSelection(Context context) {
        try {
            preferences(context).edit()
                    .remove(KEY_SELECTED).putBoolean(KEY_MANUAL, false).apply();
        } catch (RuntimeException ignored) {
            // The next launch repeats the lookup.
        }
    }

    /** Fixes the line list to the development server. */
    public static void initializeDevelopment() {
        development = true;
        lines = Collections.singletonList(DEVELOPMENT);
        dropped = Collections.emptyList();
        current = DEVELOPMENT;
    }

    /** True after initializeDevelopment(), where the line list is fixed rather than discovered. */
    public static boolean isDevelopment() {
        return development;
    }

    public static Endpoint current() {
        return current;
    }

    /** The built-in primary line, regardless of the remembered choice. */
    public static Endpoint primary() {
        return PRIMARY;
    }

    public static List<Endpoint> lines() {
        return lines;
    }

    /**
     * Current lines first, then dropped ones; used as the pool of instances compose may reuse.
     */
    static List<Endpoint> linesIncludingDropped() {
        List<Endpoint> full = new ArrayList<>(lines);
        full.addAll(dropped);
        return full;
    }

    /** Replaces the list with the one the server offered and reports whether anything changed. */
    static boolean adopt(List<AppLinesManifest.Line> fromServer) {
        // The development line list is fixed.
        if (development) {
            return false;
        }
        // Endpoint does not override equals, so the comparisons below are by instance. That is why
        // compose reuses known instances.
        List<Endpoint> previous = lines;
        List<Endpoint> known = linesIncludingDropped();
        List<Endpoint> updated = compose(fromServer, known);
        // An offer that leaves out the current line is refused whole, so current always stays in
        // lines.
        if (updated.equals(previous) || !updated.contains(current)) {
            return false;
        }
        List<Endpoint> removed = new ArrayList<>();
        for (Endpoint endpoint : known) {
            if (!updated.contains(endpoint)) {
                removed.add(endpoint);
            }
        }
        dropped = Collections.unmodifiableList(removed);
        lines = updated;
        // Iterates over a copy so a listener may register or unregister during the callback.
        for (Runnable listener : new ArrayList<>(LINES_LISTENERS)) {
            listener.run();
        }
        return true;
    }

    /** Runs the listener whenever the offered line list changes. The caller unregisters it. */
    public static void addLinesListener(Runnable listener) {
        // Null and repeated registrations are ignored.
        if (listener != null && !LINES_LISTENERS.contains(listener)) {
            LINES_LISTENERS.add(listener);
        }
    }

    public static void removeLinesListener(Runnable listener) {
        LINES_LISTENERS.remove(listener);
    }

    /**
     * Only current lines are searched, not dropped ones; a null id finds nothing.
     */
    public static Endpoint byId(String id) {
        for (Endpoint endpoint : lines) {
            if (endpoint.id.equals(id)) {
                return endpoint;
            }
        }
        return null;
    }

    /** Looks only at the built-in lines. */
    static Endpoint builtInById(String id) {
        for (Endpoint endpoint : BUILT_IN) {
            if (endpoint.id.equals(id)) {
                return endpoint;
            }
        }
        return null;
    }

    /** Keeps the built-in lines in their order, then appends the server's lines that are not
        built in, up to eight lines in total. A server line matching a known one by id and host
        reuses that Endpoint instance. */
    private static List<Endpoint> compose(
            List<AppLinesManifest.Line> fromServer,
            List<Endpoint> known) {
        List<Endpoint> offered = new ArrayList<>(BUILT_IN);
        for (AppLinesManifest.Line line : fromServer) {
            // Server entries for built-in lines are skipped; at most five server lines are
            // appended.
            if (line.isBuiltIn() || offered.size() >= BUILT_IN.size() + 5) {
                continue;
            }
            Endpoint endpoint = null;
            for (Endpoint existing : known) {
                if (existing.id.equals(line.id()) && existing.host.equals(line.host())) {
                    endpoint = existing;
                }
            }
            if (endpoint == null) {
                endpoint = Endpoint.https(line.id(), line.host());
            }
            offered.add(endpoint);
        }
        return Collections.unmodifiableList(offered);
    }

    public static boolean persistSelection(
            Context context,
            Endpoint selection,
            boolean manual,
            long switchedAtEpochMillis) {
        // Only an instance now in lines is accepted, so an Endpoint from a dropped list or a new
        // Endpoint is refused.
        if (selection == null || byId(selection.id) != selection) {
            return false;
        }
        try {
            // commit writes synchronously, so false means the choice was not stored.
            return preferences(context).edit()
                    .putString(KEY_SELECTED, selection.id)
                    .putBoolean(KEY_MANUAL, manual)
                    .putLong(KEY_SWITCHED_AT, switchedAtEpochMillis)
                    .commit();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Sets the manual flag without touching the selected line. */
    public static boolean persistManual(Context context, boolean manual) {
        try {
            return preferences(context).edit().putBoolean(KEY_MANUAL, manual).commit();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Whether the user set the line rather than discovery electing it. */
    public static boolean isManualSelection(Context context) {
        try {
            return preferences(context).getBoolean(KEY_MANUAL, false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static final String KEY_ARRIVAL_LINE = "arrival_line";
    private static final String KEY_ARRIVAL_LATENCY = "arrival_latency_ms";
    private static final String KEY_ARRIVAL_AT = "arrival_at_epoch_ms";

    /** Records an arrival latency measured on the given line. */
    public static void persistArrivalLatency(
            Context context,
            Endpoint line,
            long milliseconds,
            long atEpochMillis) {
        // Same instance check as persistSelection; a line no longer offered is not recorded.
        if (line == null || byId(line.id) != line) {
            return;
        }
        try {
            preferences(context).edit()
                    .putString(KEY_ARRIVAL_LINE, line.id)
                    .putLong(KEY_ARRIVAL_LATENCY, Math.max(0, milliseconds))
                    .putLong(KEY_ARRIVAL_AT, atEpochMillis)
                    .commit();
        } catch (RuntimeException ignored) {
            // Recording the latency is best effort.
        }
    }

    /** Consumes the stored latency; returns it only if it was recorded for this line within
        ARRIVAL_FRESH_MILLIS, otherwise -1. */
    public static long takeArrivalLatency(
            Context context, Endpoint line, long currentTimeMillis) {
        try {
            SharedPreferences preferences = preferences(context);
            String arrivedVia = preferences.getString(KEY_ARRIVAL_LINE, null);
            long milliseconds = preferences.getLong(KEY_ARRIVAL_LATENCY, -1);
            long atEpochMillis = preferences.getLong(KEY_ARRIVAL_AT, 0);
            // Cleared before any check, so a recorded latency is handed out at most once, even
            // when it is for another line or stale.
            preferences.edit().remove(
                    KEY_ARRIVAL_LINE).remove(KEY_ARRIVAL_LATENCY).remove(KEY_ARRIVAL_AT).apply();
            if (line == null || !line.id.equals(arrivedVia)) {
                return -1;
            }
            // Only a recent figure describes the present.
            if (atEpochMillis <= 0
                    || currentTimeMillis < atEpochMillis
                    || currentTimeMillis - atEpochMillis >= ARRIVAL_FRESH_MILLIS) {
                return -1;
            }
            return milliseconds;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /** Zero when no switch has been recorded. */
    public static long lastSwitchAt(Context context) {
        try {
            return preferences(context).getLong(KEY_SWITCHED_AT, 0);
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    static boolean isBuiltInHost(String host) {
        for (Endpoint endpoint : BUILT_IN) {
            if (endpoint.matchesHost(host)) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences preferences(Context context) {
        // The application context is used, so any Context may be passed.
        return context.getApplicationContext().getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE);
    }
}
