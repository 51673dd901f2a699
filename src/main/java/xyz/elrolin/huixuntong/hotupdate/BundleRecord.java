/*
 * Describes one installed bundle and converts it to and from JSON. fromJson is the checked way
 * back in. It returns null for a null object, a missing or mistyped field, or any value outside
 * the limits BundleManifest applies, and it requires the directory name to be exactly the one
 * directoryFor derives. sameRelease compares only sequence and package hash.
 */
package xyz.elrolin.huixuntong.hotupdate;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class BundleRecord {
    /**
     * A sequence without leading zeros, up to 16 digits (enough for MAX_SEQUENCE), then a hyphen
     * and 12 lowercase hex digits.
     */
    private static final Pattern DIRECTORY = Pattern.compile("[1-9][0-9]{0,15}-[0-9a-f]{12}");
    final long sequence;
    final String bundleId;
    final String runtimeVersion;
    final String packageSha256;
    final String bundleSha256;
    final long bundleBytes;
    final long mandatorySequence;
    final String notes;
    final String directory;
    final long installedAt;

    BundleRecord(long sequence, String bundleId, String runtimeVersion, String packageSha256,
                 String bundleSha256, long bundleBytes, long mandatorySequence, String notes,
                 String directory, long installedAt) {
        this.sequence = sequence;
        this.bundleId = bundleId;
        this.runtimeVersion = runtimeVersion;
        this.packageSha256 = packageSha256;
        this.bundleSha256 = bundleSha256;
        this.bundleBytes = bundleBytes;
        this.mandatorySequence = mandatorySequence;
        this.notes = notes;
        this.directory = directory;
        this.installedAt = installedAt;
    }

    static String directoryFor(long sequence, String packageSha256) {
        // Sequence 42 and a hash starting 0123456789ab give 42-0123456789ab; the hash needs at
        // least 12 characters or substring throws.
        return sequence + "-" + packageSha256.substring(0, 12);
    }

    boolean sameRelease(BundleRecord other) {
        // bundleId and all other fields are ignored; a null other gives false.
        return other != null && other.sequence == sequence
                && other.packageSha256.equals(packageSha256);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("sequence", sequence)
                .put("bundleId", bundleId)
                .put("runtimeVersion", runtimeVersion)
                .put("packageSha256", packageSha256)
                .put("bundleSha256", bundleSha256)
                .put("bundleBytes", bundleBytes)
                .put("mandatorySequence", mandatorySequence)
                .put("notes", notes)
                .put("directory", directory)
                .put("installedAt", installedAt);
    }

    static BundleRecord fromJson(JSONObject object) {
        if (object == null) return null;
        try {
            BundleRecord record = new BundleRecord(
                    object.getLong("sequence"), object.getString("bundleId"),
                    object.getString("runtimeVersion"), object.getString("packageSha256"),
                    object.getString("bundleSha256"), object.getLong("bundleBytes"),
                    object.getLong("mandatorySequence"), object.getString("notes"),
                    object.getString("directory"), object.getLong("installedAt"));
            // The SHA256 checks come before directoryFor in this short-circuit chain, so substring
            // never receives a short hash here.
            if (record.sequence < 1 || record.sequence > BundleManifest.MAX_SEQUENCE
                    || !BundleManifest.BUNDLE_ID.matcher(record.bundleId).matches()
                    || !BundleManifest.RUNTIME_VERSION.matcher(record.runtimeVersion).matches()
                    || !BundleManifest.SHA256.matcher(record.packageSha256).matches()
                    || !BundleManifest.SHA256.matcher(record.bundleSha256).matches()
                    || record.bundleBytes <= 0
                    || record.mandatorySequence < 0
                    || record.mandatorySequence > record.sequence
                    || !BundleManifest.validNotes(record.notes)
                    || !DIRECTORY.matcher(record.directory).matches()
                    || !record.directory.equals(directoryFor(record.sequence, record.packageSha256))) {
                return null;
            }
            return record;
        } catch (JSONException corruption) {
            return null;
        }
    }
}
