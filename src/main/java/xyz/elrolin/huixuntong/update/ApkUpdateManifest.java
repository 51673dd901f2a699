/*
 * Turns a signed update response into a strictly validated release description. verify requires an
 * outer JSON object with exactly the string fields payload and signature, checks the signature
 * over the payload's UTF-8 bytes with the given key, and only then parses the payload.
 * parseVerified requires an exact field set, a fixed schema, channel and package, and tight
 * formats for version, path, hash, version code and size. The resulting immutable fields drive the
 * download and requiresUpdate.
 */
package xyz.elrolin.huixuntong.update;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import xyz.elrolin.huixuntong.security.P256Signature;
import xyz.elrolin.huixuntong.security.SignedDataException;
import xyz.elrolin.huixuntong.security.StrictJsonParser;

/** Exact description of a signed APK update. */
public final class ApkUpdateManifest {
    public static final String PACKAGE_NAME = "xyz.elrolin.huixuntong";
    /**
     * 128 MiB, that is 134_217_728 bytes, the upper bound accepted for the bytes field.
     */
    public static final long MAX_APK_BYTES = 128L * 1024L * 1024L;

    public final String version;
    public final int versionCode;
    public final String path;
    public final String sha256;
    public final long bytes;

    private ApkUpdateManifest(
            String version, int versionCode, String path, String sha256, long bytes) {
        this.version = version;
        this.versionCode = versionCode;
        this.path = path;
        this.sha256 = sha256;
        this.bytes = bytes;
    }

    public static ApkUpdateManifest verify(byte[] response, PublicKey key) throws SignedDataException {
        // The 16_384-byte cap matches the limit applied when the manifest is downloaded.
        if (response == null || response.length > 16_384) {
            throw new SignedDataException("Invalid update size");
        }
        Map<?, ?> envelope = object(StrictJsonParser.parse(response));
        exact(envelope, "payload", "signature");
        byte[] payload = string(envelope, "payload").getBytes(StandardCharsets.UTF_8);
        // The signature is verified before the payload is parsed, so unsigned content never
        // reaches field validation.
        P256Signature.verify(payload, string(envelope, "signature").getBytes(StandardCharsets.US_ASCII), key);
        return parseVerified(payload);
    }

    /**
     * Package-private and skips signature checking; it expects a payload whose signature has
     * already been verified.
     */
    static ApkUpdateManifest parseVerified(byte[] payload) throws SignedDataException {
        Map<?, ?> value = object(StrictJsonParser.parse(payload));
        exact(value, "schemaVersion", "channel", "packageName", "version",
                "versionCode", "path", "sha256", "bytes");
        if (number(value, "schemaVersion") != 1 || !"android-apk".equals(string(value, "channel"))
                || !PACKAGE_NAME.equals(string(value, "packageName"))) {
            throw new SignedDataException("Wrong update target");
        }
        String version = string(value, "version");
        String path = string(value, "path");
        String sha256 = string(value, "sha256");
        long code = number(value, "versionCode");
        long bytes = number(value, "bytes");
        // Example: version "1.2.3" requires the path
        // "/downloads/huixuntong-android-1.2.3-test.apk". The versionCode bound keeps the int cast
        // below lossless, and bytes must lie between 100_000 and MAX_APK_BYTES.
        if (!version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")
                || !path.equals("/downloads/huixuntong-android-" + version + "-test.apk")
                || !sha256.matches("[0-9a-f]{64}")
                || code < 1 || code > Integer.MAX_VALUE
                || bytes < 100_000 || bytes > MAX_APK_BYTES) {
            throw new SignedDataException("Invalid APK release");
        }
        return new ApkUpdateManifest(version, (int) code, path, sha256, bytes);
    }

    public boolean requiresUpdate(int installedVersionCode) {
        // Strictly greater, so an equal version code reports no update.
        return versionCode > installedVersionCode;
    }

    private static Map<?, ?> object(Object value) throws SignedDataException {
        if (!(value instanceof Map)) throw new SignedDataException("Expected update object");
        return (Map<?, ?>) value;
    }

    private static void exact(
            Map<?, ?> value, String... names) throws SignedDataException {
        // Fails on any missing or extra key; key order does not matter.
        if (!value.keySet().equals(new HashSet<>(Arrays.asList(names)))) {
            throw new SignedDataException("Unknown update fields");
        }
    }

    private static String string(Map<?, ?> value, String name) throws SignedDataException {
        Object found = value.get(name);
        if (!(found instanceof String)) throw new SignedDataException("Invalid update string");
        return (String) found;
    }

    private static long number(Map<?, ?> value, String name) throws SignedDataException {
        Object found = value.get(name);
        // Only values parsed as Long pass, so other numeric forms are rejected as invalid
        // integers.
        if (!(found instanceof Long)) throw new SignedDataException("Invalid update integer");
        return (Long) found;
    }
}
