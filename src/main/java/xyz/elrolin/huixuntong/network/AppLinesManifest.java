/*
 * Checks a signed JSON manifest that lists network lines, and decides whether it should replace
 * the manifest already stored. parseEnvelope takes an envelope with exactly keyId, payload and
 * signature, then hands off to verify. verify picks a key through Trust and checks the P-256
 * signature over the payload bytes before it parses the payload. It then enforces exact field
 * sets, the target channel and package, a positive sequence, the timestamp shape and the line
 * rules. Only a payload signed by the recovery key may carry onlineKey, the replacement online
 * key. Failures are reported as Rejected, and freshness compares a checked manifest with the
 * stored one by sequence and payload text.
 */
package xyz.elrolin.huixuntong.network;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import xyz.elrolin.huixuntong.security.P256Signature;
import xyz.elrolin.huixuntong.security.SignedDataException;
import xyz.elrolin.huixuntong.security.StrictJsonParser;

final class AppLinesManifest {

    /**
     * Byte cap of 16384 for a whole envelope; AppLinesUpdater also uses it as the download limit.
     */
    static final int MAX_ENVELOPE_BYTES = 16 * 1024;
    /**
     * MAX_LINES counts built-in and added entries together, and MAX_ADDED_LINES caps the added
     * ones among them, so a list can hold up to 5 added entries in at most 8.
     */
    static final int MAX_LINES = 8;
    static final int MAX_ADDED_LINES = 5;
    /**
     * Key id under which AppLinesStore trusts its pinned online key until a recovery manifest
     * stores a different one.
     */
    static final String BUILT_IN_ONLINE_KEY_ID = "online-1";
    /**
     * The only key id that may sign a payload containing onlineKey; Trust maps it to the pinned
     * recovery key.
     */
    static final String RECOVERY_KEY_ID = "recovery-1";

    private static final String PACKAGE_NAME = "xyz.elrolin.huixuntong";
    private static final String CHANNEL = "app-lines";
    /**
     * isValidHost uses a plain suffix test against this, so any host ending in these characters is
     * refused as an added line, even one where the suffix is not preceded by a dot.
     */
    private static final String RETIRED_DOMAIN = "retired-domain.example";
    /**
     * OnlineKey.parse requires the decoded key to have exactly this many bytes and to begin with
     * P256_SPKI_PREFIX.
     */
    private static final int P256_SPKI_BYTES = 91;

    /**
     * exact() compares a map's key set with one of these sets for equality, so both a missing
     * field and an extra field reject.
     */
    private static final Set<String> ENVELOPE_FIELDS = fields("keyId", "payload", "signature");
    private static final Set<String> PAYLOAD_FIELDS = fields("schemaVersion", "channel",
            "packageName", "sequence", "issuedAt", "lines");
    /**
     * Used instead of PAYLOAD_FIELDS when the payload contains onlineKey.
     */
    private static final Set<String> RECOVERY_PAYLOAD_FIELDS = fields("schemaVersion", "channel",
            "packageName", "sequence", "issuedAt", "lines", "onlineKey");
    private static final Set<String> LINE_FIELDS = fields("id", "host");
    private static final Set<String> ONLINE_KEY_FIELDS = fields("id", "spki");
    /**
     * "l" followed by 1 to 9 digits with no leading zero: "l1" and "l42" match, "l0", "l01" and
     * "L1" do not.
     */
    private static final Pattern ADDED_ID = Pattern.compile("^l[1-9][0-9]{0,8}$");
    private static final Pattern ONLINE_KEY_ID = Pattern.compile("^online-[1-9][0-9]{0,8}$");
    private static final Pattern HOST = Pattern.compile(
            "^(?=.{4,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$");
    /**
     * Checks only digit counts and the trailing Z with an optional 1 to 9 digit fraction, not
     * value ranges, so a month of 13 still matches.
     */
    private static final Pattern ISSUED_AT = Pattern.compile(
            "^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"
                    + "(?:\\.[0-9]{1,9})?Z$");
    /**
     * Checks only the shape of 1 to 200 Base64 characters plus up to two padding signs; the exact
     * key length is checked after decoding.
     */
    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/]{1,200}={0,2}$");
    private static final byte[] P256_SPKI_PREFIX = {
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce,
            0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d,
            0x03, 0x01, 0x07, 0x03, 0x42, 0x00, 0x04
    };

    /**
     * keyId, payload and signature are kept verbatim so that AppLinesStore can save them and
     * verify them again later; freshness compares the payload text directly.
     */
    private final String keyId;
    private final String payload;
    private final String signature;
    private final long sequence;
    private final List<Line> lines;
    /**
     * Null unless the payload was a recovery payload.
     */
    private final OnlineKey onlineKey;

    private AppLinesManifest(String keyId, String payload, String signature, long sequence,
            List<Line> lines, OnlineKey onlineKey) {
        this.keyId = keyId;
        this.payload = payload;
        this.signature = signature;
        this.sequence = sequence;
        this.lines = lines;
        this.onlineKey = onlineKey;
    }

    /**
     * Size is checked before any parsing, so an empty envelope or one over 16384 bytes never
     * reaches the JSON parser.
     */
    static AppLinesManifest parseEnvelope(byte[] value, Trust trust) throws Rejected {
        if (value == null || value.length == 0 || value.length > MAX_ENVELOPE_BYTES) {
            throw new Rejected("Invalid manifest size");
        }
        Map<?, ?> root;
        root = object(parse(value));
        exact(root, ENVELOPE_FIELDS);
        return verify(string(root, "keyId"), string(root, "payload"), string(root, "signature"), trust);
    }

    /**
     * Called both for downloaded envelopes and for the fields AppLinesStore reads back from
     * preferences, so a missing stored field arrives here as null and is rejected.
     */
    static AppLinesManifest verify(String keyId, String payload, String signature, Trust trust)
            throws Rejected {
        if (keyId == null || payload == null || signature == null || trust == null) {
            throw new Rejected("Incomplete manifest");
        }
        // Trust returns null for an unknown id, and also for the online id when no online key is
        // held.
        PublicKey key = trust.keyFor(keyId);
        if (key == null) throw new Rejected("Untrusted manifest key");
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        try {
            // The signature is checked over the payload's exact UTF-8 bytes before the payload is
            // parsed, so an unverified payload never reaches the JSON checks below.
            P256Signature.verify(bytes, signature.getBytes(StandardCharsets.US_ASCII), key);
        } catch (SignedDataException error) {
            throw new Rejected("Manifest signature does not verify", error);
        }
        Map<?, ?> map;
        map = object(parse(bytes));
        // The recovery path is chosen by the presence of onlineKey; a recovery-signed payload
        // without onlineKey is still checked against PAYLOAD_FIELDS and accepted as a plain
        // manifest.
        boolean recovery = map.containsKey("onlineKey");
        if (recovery && !RECOVERY_KEY_ID.equals(keyId)) {
            throw new Rejected("Only the recovery key can name an online key");
        }
        exact(map, recovery ? RECOVERY_PAYLOAD_FIELDS : PAYLOAD_FIELDS);
        if (integer(map, "schemaVersion") != 1 || !CHANNEL.equals(string(map, "channel"))
                || !PACKAGE_NAME.equals(string(map, "packageName"))) {
            throw new Rejected("Wrong manifest target");
        }
        // Sequences start at 1, which leaves 0 free for AppLinesStore's "nothing stored" default.
        long sequence = integer(map, "sequence");
        if (sequence < 1) throw new Rejected("Invalid manifest sequence");
        if (!ISSUED_AT.matcher(string(map, "issuedAt")).matches()) {
            throw new Rejected("Invalid manifest time");
        }
        List<Line> lines = lines(map.get("lines"));
        OnlineKey onlineKey = null;
        if (recovery) {
            Map<?, ?> source = object(map.get("onlineKey"));
            exact(source, ONLINE_KEY_FIELDS);
            onlineKey = OnlineKey.parse(string(source, "id"), string(source, "spki"));
        }
        return new AppLinesManifest(keyId, payload, signature, sequence, lines, onlineKey);
    }

    /**
     * A null stored manifest or a higher sequence gives NEWER, and a lower one gives OLDER; at
     * equal sequences, identical payload text gives SAME and different text gives CONFLICTING, so
     * a second stored manifest numbered 7 with other content is CONFLICTING.
     */
    Freshness freshness(AppLinesManifest stored) {
        if (stored == null || sequence > stored.sequence) return Freshness.NEWER;
        if (sequence < stored.sequence) return Freshness.OLDER;
        return payload.equals(stored.payload) ? Freshness.SAME : Freshness.CONFLICTING;
    }

    static boolean isValidHost(String value) {
        return value != null && HOST.matcher(value).matches() && !value.endsWith(RETIRED_DOMAIN);
    }

    String keyId() { return keyId; }
    String payload() { return payload; }
    String signature() { return signature; }
    long sequence() { return sequence; }
    List<Line> lines() { return lines; }

    /**
     * Keeps the manifest order and drops the entries whose ids named a built-in endpoint.
     */
    List<Line> addedLines() {
        List<Line> value = new ArrayList<>(lines.size());
        for (Line line : lines) {
            if (!line.builtIn) value.add(line);
        }
        return Collections.unmodifiableList(value);
    }

    OnlineKey onlineKey() { return onlineKey; }

    /**
     * Needs a list of 1 to 8 objects with exactly id and host, and both must be unique across the
     * list. An id naming a built-in endpoint must carry that endpoint's own host. Any other entry
     * needs an ADDED_ID id and a valid host that is not a built-in host. Only valid added entries
     * are counted, so a sixth valid added entry throws.
     */
    private static List<Line> lines(Object value) throws Rejected {
        if (!(value instanceof List)) throw new Rejected("Invalid manifest lines");
        List<?> source = (List<?>) value;
        if (source.isEmpty() || source.size() > MAX_LINES) throw new Rejected("Invalid line count");
        List<Line> result = new ArrayList<>(source.size());
        Set<String> ids = new HashSet<>();
        Set<String> hosts = new HashSet<>();
        int added = 0;
        for (Object item : source) {
            Map<?, ?> map = object(item);
            exact(map, LINE_FIELDS);
            String id = string(map, "id");
            String host = string(map, "host");
            // With short-circuiting, a repeated id rejects before its host is recorded; either
            // kind of repeat ends the parse.
            if (!ids.add(id) || !hosts.add(host)) throw new Rejected("Duplicate line");
            AppEndpoints.Endpoint builtIn = AppEndpoints.builtInById(id);
            if (builtIn != null) {
                if (!builtIn.host().equals(host)) {
                    throw new Rejected("Built-in line on another host");
                }
            } else if (!ADDED_ID.matcher(id).matches() || !isValidHost(host)
                    || AppEndpoints.isBuiltInHost(host)) {
                throw new Rejected("Invalid added line");
            } else if (++added > MAX_ADDED_LINES) {
                throw new Rejected("Too many added lines");
            }
            result.add(new Line(id, host, builtIn != null));
        }
        return Collections.unmodifiableList(result);
    }

    private static Object parse(byte[] value) throws Rejected {
        try {
            return StrictJsonParser.parse(value);
        } catch (SignedDataException error) {
            throw new Rejected("Invalid manifest JSON", error);
        }
    }

    private static Set<String> fields(String... names) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(names)));
    }

    private static Map<?, ?> object(Object value) throws Rejected {
        if (!(value instanceof Map)) throw new Rejected("Expected a manifest object");
        return (Map<?, ?>) value;
    }

    /**
     * Relies on Set.equals, which compares contents regardless of the set implementation the
     * parser returned.
     */
    private static void exact(Map<?, ?> map, Set<String> fields) throws Rejected {
        if (!map.keySet().equals(fields)) throw new Rejected("Missing or unknown manifest fields");
    }

    private static String string(Map<?, ?> map, String name) throws Rejected {
        Object value = map.get(name);
        if (!(value instanceof String)) throw new Rejected("Invalid manifest string");
        return (String) value;
    }

    private static long integer(Map<?, ?> map, String name) throws Rejected {
        Object value = map.get(name);
        // Only Long values pass, so a number the parser produces as any other type is rejected as
        // not an integer.
        if (!(value instanceof Long)) throw new Rejected("Invalid manifest integer");
        return (Long) value;
    }

    enum Freshness {
        NEWER, SAME, OLDER, CONFLICTING
    }

    /**
     * builtIn is true when the id matched a built-in endpoint, whose host was then required to
     * match.
     */
    static final class Line {
        private final String id;
        private final String host;
        private final boolean builtIn;

        private Line(String id, String host, boolean builtIn) {
            this.id = id;
            this.host = host;
            this.builtIn = builtIn;
        }

        String id() { return id; }
        String host() { return host; }
        boolean isBuiltIn() { return builtIn; }
    }

    /**
     * spki holds the original Base64 text, so AppLinesStore can save it and later rebuild the same
     * key through parse.
     */
    static final class OnlineKey {
        private final String id;
        private final String spki;
        private final PublicKey key;

        private OnlineKey(String id, String spki, PublicKey key) {
            this.id = id;
            this.spki = spki;
            this.key = key;
        }

        /**
         * Used both for a recovery manifest's onlineKey and for the key AppLinesStore reads back.
         * The id and the Base64 shape are checked first. The decoded bytes must then be exactly
         * P256_SPKI_BYTES long and start with P256_SPKI_PREFIX before a PublicKey is built from
         * them.
         */
        static OnlineKey parse(String id, String spki) throws Rejected {
            if (id == null || spki == null || !ONLINE_KEY_ID.matcher(id).matches()
                    || !BASE64.matcher(spki).matches()) {
                throw new Rejected("Invalid online key");
            }
            try {
                byte[] bytes = P256Signature.decodeBase64(spki, P256_SPKI_BYTES);
                if (bytes.length != P256_SPKI_BYTES
                        || !Arrays.equals(Arrays.copyOf(bytes, P256_SPKI_PREFIX.length),
                                P256_SPKI_PREFIX)) {
                    throw new Rejected("Online key is not P-256");
                }
                return new OnlineKey(id, spki, P256Signature.p256PublicKey(bytes));
            } catch (SignedDataException error) {
                throw new Rejected("Invalid online key", error);
            }
        }

        String id() { return id; }
        String spki() { return spki; }
        PublicKey key() { return key; }
    }

    /**
     * Holds the recovery key and at most one online key with its id; onlineKeyId() reports null
     * whenever the online key itself is absent.
     */
    static final class Trust {
        private final String onlineKeyId;
        private final PublicKey onlineKey;
        private final PublicKey recoveryKey;

        Trust(String onlineKeyId, PublicKey onlineKey, PublicKey recoveryKey) {
            this.onlineKeyId = onlineKeyId;
            this.onlineKey = onlineKey;
            this.recoveryKey = recoveryKey;
        }

        String onlineKeyId() { return onlineKey == null ? null : onlineKeyId; }

        /**
         * The recovery id maps to the recovery key, which may be null, in which case verify
         * rejects. The online id maps to its key only when that key is present, and every other id
         * maps to null.
         */
        PublicKey keyFor(String keyId) {
            if (RECOVERY_KEY_ID.equals(keyId)) return recoveryKey;
            if (onlineKey != null && keyId != null && keyId.equals(onlineKeyId)) return onlineKey;
            return null;
        }
    }

    static final class Rejected extends Exception {
        Rejected(String message) {
            super(message);
        }

        Rejected(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
