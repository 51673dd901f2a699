/*
 * Authenticates and parses a signed release description for downloadable bundles. verify bounds
 * the envelope size and requires an object holding exactly a payload string and a signature
 * string. It checks the signature over the payload's UTF-8 bytes and only then parses that
 * payload. parseVerified insists on an exact field set at each level, a fixed schema, channel and
 * package name, and range and format limits on every value, throwing SignedDataException at the
 * first failure. The resulting immutable fields carry the release identity and the package's
 * location, size and hash, and BundleRecord reuses the patterns and limits defined here.
 */
package xyz.elrolin.huixuntong.hotupdate;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import xyz.elrolin.huixuntong.security.P256Signature;
import xyz.elrolin.huixuntong.security.SignedDataException;
import xyz.elrolin.huixuntong.security.StrictJsonParser;

public final class BundleManifest {
    static final int MAX_ENVELOPE_BYTES = 16 * 1024;
    static final long MIN_PACKAGE_BYTES = 1024;
    /**
     * A package may be 1 KiB to 32 MiB inclusive; unpacked content may be 1 byte to 64 MiB.
     */
    static final long MAX_PACKAGE_BYTES = 32L * 1024 * 1024;
    static final long MAX_UNPACKED_BYTES = 64L * 1024 * 1024;
    /**
     * 2^53 - 1 (9,007,199,254,740,991) is the largest integer a double holds exactly, so sequences
     * stay exact as JSON numbers.
     */
    static final long MAX_SEQUENCE = (1L << 53) - 1;
    static final int MAX_NOTES_CHARS = 500;
    /**
     * Starts with a letter or digit, followed by up to 31 letters, digits, dots, underscores or
     * hyphens. It contains no slash, so manifestPath and packagePath each get one path segment for
     * it.
     */
    static final Pattern RUNTIME_VERSION = Pattern.compile("[0-9A-Za-z][0-9A-Za-z._-]{0,31}");
    static final Pattern BUNDLE_ID = Pattern.compile("[0-9A-Za-z][0-9A-Za-z._-]{0,63}");
    static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final String CHANNEL = "android-bundle";
    private static final String PACKAGE_NAME = "xyz.elrolin.huixuntong";
    /**
     * Checks shape only, digits in the form YYYY-MM-DDThh:mm:ssZ, so out-of-range values such as
     * month 13 still pass.
     */
    private static final Pattern CREATED_AT = Pattern.compile(
            "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z");

    public final String runtimeVersion;
    public final long sequence;
    public final String bundleId;
    public final String createdAt;
    public final long mandatorySequence;
    public final String notes;
    public final String packagePath;
    public final long packageBytes;
    public final String packageSha256;
    public final long unpackedBytes;

    private BundleManifest(String runtimeVersion, long sequence, String bundleId,
                           String createdAt, long mandatorySequence, String notes,
                           String packagePath, long packageBytes,
                           String packageSha256, long unpackedBytes) {
        this.runtimeVersion = runtimeVersion;
        this.sequence = sequence;
        this.bundleId = bundleId;
        this.createdAt = createdAt;
        this.mandatorySequence = mandatorySequence;
        this.notes = notes;
        this.packagePath = packagePath;
        this.packageBytes = packageBytes;
        this.packageSha256 = packageSha256;
        this.unpackedBytes = unpackedBytes;
    }

    static String manifestPath(String runtimeVersion) {
        // For runtime 1.2 this yields /app-bundles/android/1.2/manifest.json.
        return "/app-bundles/android/" + runtimeVersion + "/manifest.json";
    }

    static String packagePath(String runtimeVersion, String packageSha256) {
        return "/app-bundles/android/" + runtimeVersion + "/packages/" + packageSha256 + ".zip";
    }

    public static BundleManifest verify(byte[] envelopeBytes, PublicKey publicKey)
            throws SignedDataException {
        if (envelopeBytes == null || envelopeBytes.length == 0
                || envelopeBytes.length > MAX_ENVELOPE_BYTES) {
            throw new SignedDataException("Invalid bundle manifest size");
        }
        // Envelope keys must be exactly payload and signature; any extra or missing key throws
        // before the signature is checked.
        Map<?, ?> envelope = object(StrictJsonParser.parse(envelopeBytes));
        exact(envelope, "payload", "signature");
        byte[] payload = string(envelope, "payload").getBytes(StandardCharsets.UTF_8);
        // The signature covers the payload string's UTF-8 bytes as received; the payload is parsed
        // only after this call returns without throwing.
        P256Signature.verify(payload, string(envelope, "signature").getBytes(StandardCharsets.US_ASCII),
                publicKey);
        return parseVerified(payload);
    }

    /**
     * Expects payload bytes that were already verified; it checks content only, not authenticity.
     */
    static BundleManifest parseVerified(byte[] payload) throws SignedDataException {
        Object parsed = StrictJsonParser.parse(payload);
        Map<?, ?> root = object(parsed);
        exact(root, "schemaVersion", "channel", "packageName", "runtimeVersion", "sequence",
                "bundleId", "createdAt", "mandatorySequence", "notes", "package");
        // schemaVersion must be the integer 1, so any other version is rejected rather than read.
        if (number(root, "schemaVersion") != 1
                || !CHANNEL.equals(string(root, "channel"))
                || !PACKAGE_NAME.equals(string(root, "packageName"))) {
            throw new SignedDataException("Wrong bundle manifest target");
        }
        String runtimeVersion = string(root, "runtimeVersion");
        long sequence = number(root, "sequence");
        String bundleId = string(root, "bundleId");
        String createdAt = string(root, "createdAt");
        long mandatorySequence = number(root, "mandatorySequence");
        String notes = string(root, "notes");
        // sequence must lie between 1 and MAX_SEQUENCE, and mandatorySequence may not exceed the
        // release's own sequence.
        if (!RUNTIME_VERSION.matcher(runtimeVersion).matches()
                || sequence < 1 || sequence > MAX_SEQUENCE
                || !BUNDLE_ID.matcher(bundleId).matches()
                || !CREATED_AT.matcher(createdAt).matches()
                || mandatorySequence > sequence
                || !validNotes(notes)) {
            throw new SignedDataException("Invalid bundle release");
        }
        Map<?, ?> artifact = object(root.get("package"));
        exact(artifact, "path", "bytes", "sha256", "unpackedBytes");
        String packageSha = string(artifact, "sha256");
        String path = string(artifact, "path");
        long packageBytes = number(artifact, "bytes");
        long unpackedBytes = number(artifact, "unpackedBytes");
        if (!SHA256.matcher(packageSha).matches()
                || !path.equals(packagePath(runtimeVersion, packageSha))
                || packageBytes < MIN_PACKAGE_BYTES || packageBytes > MAX_PACKAGE_BYTES
                || unpackedBytes < 1 || unpackedBytes > MAX_UNPACKED_BYTES) {
            throw new SignedDataException("Invalid bundle package");
        }
        return new BundleManifest(runtimeVersion, sequence, bundleId, createdAt,
                mandatorySequence, notes, path, packageBytes, packageSha, unpackedBytes);
    }

    /**
     * Limits notes to 500 UTF-16 units. It rejects control characters other than newline (tab and
     * carriage return included), C1 controls, bidirectional marks, embeddings and isolates, line
     * and paragraph separators, and the byte order mark.
     */
    static boolean validNotes(String notes) {
        if (notes.length() > MAX_NOTES_CHARS) return false;
        for (int i = 0; i < notes.length(); i++) {
            char character = notes.charAt(i);
            if (character < 0x20 && character != '\n'
                    || character >= 0x7f && character <= 0x9f
                    || character == 0x200e || character == 0x200f
                    || character >= 0x202a && character <= 0x202e
                    || character == 0x2028 || character == 0x2029
                    || character >= 0x2066 && character <= 0x2069
                    || character == 0xfeff) {
                return false;
            }
        }
        return true;
    }

    private static Map<?, ?> object(Object value) throws SignedDataException {
        if (!(value instanceof Map<?, ?>)) {
            throw new SignedDataException("Expected a manifest object");
        }
        return (Map<?, ?>) value;
    }

    private static void exact(Map<?, ?> object, String... names) throws SignedDataException {
        // Key sets must be equal, so a missing field and an unexpected field are both errors.
        if (!object.keySet().equals(new HashSet<>(Arrays.asList(names)))) {
            throw new SignedDataException("Unknown or missing manifest fields");
        }
    }

    private static String string(Map<?, ?> object, String name) throws SignedDataException {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new SignedDataException("Invalid manifest string");
        return (String) value;
    }

    private static long number(Map<?, ?> object, String name) throws SignedDataException {
        Object value = object.get(name);
        // Integers must come from the parser as Long; any other value type is rejected.
        if (!(value instanceof Long)) throw new SignedDataException("Invalid manifest integer");
        return (Long) value;
    }
}
