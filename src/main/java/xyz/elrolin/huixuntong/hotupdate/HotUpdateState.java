/*
 * Holds the hot-update bookkeeping: the current, previous and pending bundle records, their
 * confirmation and launch counter, the last offered release, and two bounded histories of failed
 * releases and rollback reports. hasFailed and newestInstalledSequence answer the questions asked
 * when a manifest is evaluated. toJson writes everything as one JSON object tagged schema 1.
 * fromJson reverses it, clamping numbers and skipping entries it cannot recognise, and returns a
 * fresh empty state when the text is empty, has another schema, or is malformed anywhere.
 */
package xyz.elrolin.huixuntong.hotupdate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable update and rollback state, encoded without a serialization framework. */
final class HotUpdateState {
    /**
     * Upper bounds for the failed and reports lists, which addFailed and addReport enforce by
     * evicting from the front, so the oldest entries go first.
     */
    static final int MAX_FAILED = 16;
    static final int MAX_REPORTS = 8;

    /**
     * The wire string is what JSON stores, so the stored form does not depend on the constant
     * names.
     */
    enum Reason {
        LAUNCH_FAILED("launchFailed"),
        DAMAGED("damaged");

        final String wire;
        Reason(String wire) { this.wire = wire; }

        /**
         * Linear lookup that returns null for an unknown string; fromJson uses that null to skip
         * the report instead of failing.
         */
        static Reason fromWire(String value) {
            for (Reason reason : values()) if (reason.wire.equals(value)) return reason;
            return null;
        }
    }

    /**
     * A release is identified by its sequence and package digest together, so the same sequence
     * with a different package counts as a distinct release.
     */
    static final class FailedRelease {
        final long sequence;
        final String packageSha256;
        FailedRelease(long sequence, String packageSha256) {
            this.sequence = sequence;
            this.packageSha256 = packageSha256;
        }
    }

    static final class RollbackReport {
        final String id;
        final long at;
        final Reason reason;
        final long fromSequence;
        final String fromBundleId;
        final long toSequence;
        final String toBundleId;
        final int launches;

        RollbackReport(
            String id,
            long at,
            Reason reason,
            long fromSequence,
            String fromBundleId,
            long toSequence,
            String toBundleId,
            int launches
        ) {
            this.id = id;
            this.at = at;
            this.reason = reason;
            this.fromSequence = fromSequence;
            this.fromBundleId = fromBundleId;
            this.toSequence = toSequence;
            this.toBundleId = toBundleId;
            this.launches = launches;
        }
    }

    BundleRecord current;
    BundleRecord previous;
    BundleRecord pending;
    /**
     * fromJson keeps these two values only when a current record exists; otherwise they load as
     * false and 0.
     */
    boolean currentConfirmed;
    int launchesWithoutReady;
    /**
     * The last offered release: its sequence, when it was first seen, and its digest. On load the
     * numbers are clamped to at least 0, and a digest that fails the SHA256 pattern becomes null.
     */
    long offerSequence;
    long offerFirstSeenAt;
    String offerPackageSha256;
    long restartedFor;
    final List<FailedRelease> failed = new ArrayList<>();
    final List<RollbackReport> reports = new ArrayList<>();

    boolean hasFailed(long sequence, String packageSha256) {
        for (FailedRelease item : failed) {
            if (item.sequence == sequence && item.packageSha256.equals(packageSha256)) return true;
        }
        return false;
    }

    /**
     * Ignores a pair that is already present, then trims from the front: adding a 17th distinct
     * entry removes the one at index 0.
     */
    void addFailed(BundleRecord record) {
        if (hasFailed(record.sequence, record.packageSha256)) return;
        failed.add(new FailedRelease(record.sequence, record.packageSha256));
        while (failed.size() > MAX_FAILED) failed.remove(0);
    }

    /**
     * No duplicate check is made here; once eight reports are stored, each new one pushes out the
     * oldest.
     */
    void addReport(RollbackReport report) {
        reports.add(report);
        while (reports.size() > MAX_REPORTS) reports.remove(0);
    }

    /**
     * Highest of the base value, the current sequence and the pending sequence; previous is
     * ignored. Base 5, current 7 and pending 9 give 9, and with neither record the base comes back
     * unchanged.
     */
    long newestInstalledSequence(long baseSequence) {
        long value = baseSequence;
        if (current != null) value = Math.max(value, current.sequence);
        if (pending != null) value = Math.max(value, pending.sequence);
        return value;
    }

    /**
     * Scalar fields are always written; the offer digest, toBundleId and the three bundle records
     * are written only when non-null.
     */
    String toJson() throws JSONException {
        JSONArray failedArray = new JSONArray();
        for (FailedRelease item : failed) {
            failedArray.put(new JSONObject()
                .put("sequence", item.sequence)
                .put("packageSha256", item.packageSha256));
        }
        JSONArray reportArray = new JSONArray();
        for (RollbackReport report : reports) {
            JSONObject object = new JSONObject()
                .put("id", report.id)
                .put("at", report.at)
                .put("reason", report.reason.wire)
                .put("fromSequence", report.fromSequence)
                .put("fromBundleId", report.fromBundleId)
                .put("toSequence", report.toSequence)
                .put("launches", report.launches);
            if (report.toBundleId != null) object.put("toBundleId", report.toBundleId);
            reportArray.put(object);
        }
        JSONObject state = new JSONObject()
            .put("schema", 1)
            .put("currentConfirmed", currentConfirmed)
            .put("launchesWithoutReady", launchesWithoutReady)
            .put("failed", failedArray)
            .put("reports", reportArray)
            .put("offerSequence", offerSequence)
            .put("offerFirstSeenAt", offerFirstSeenAt)
            .put("restartedFor", restartedFor);
        if (offerPackageSha256 != null) state.put("offerPackageSha256", offerPackageSha256);
        if (current != null) state.put("current", current.toJson());
        if (previous != null) state.put("previous", previous.toJson());
        if (pending != null) state.put("pending", pending.toJson());
        return state.toString();
    }

    /**
     * Every step runs inside one try, so a single bad item, such as a failed entry without
     * packageSha256, throws JSONException and the whole state falls back to empty rather than
     * loading partly.
     */
    static HotUpdateState fromJson(String value) {
        HotUpdateState state = new HotUpdateState();
        if (value == null || value.isEmpty()) return state;
        try {
            JSONObject object = new JSONObject(value);
            // Any schema other than 1 yields an empty state, including a missing field, which
            // optInt reads as 0.
            if (object.optInt("schema") != 1) return new HotUpdateState();
            state.current = BundleRecord.fromJson(object.optJSONObject("current"));
            state.currentConfirmed = state.current != null && object.optBoolean("currentConfirmed");
            state.launchesWithoutReady = state.current == null
                ? 0
                : Math.max(0, object.optInt("launchesWithoutReady"));
            state.previous = BundleRecord.fromJson(object.optJSONObject("previous"));
            state.pending = BundleRecord.fromJson(object.optJSONObject("pending"));

            JSONArray failedArray = object.optJSONArray("failed");
            if (failedArray != null) {
                for (int position = 0; position < failedArray.length(); position += 1) {
                    JSONObject item = failedArray.getJSONObject(position);
                    String digest = item.getString("packageSha256");
                    // An entry whose digest fails the SHA256 pattern is dropped silently instead
                    // of aborting the load.
                    if (BundleManifest.SHA256.matcher(digest).matches()) {
                        state.failed.add(new FailedRelease(
                            item.getLong("sequence"),
                            digest
                        ));
                    }
                }
            }

            JSONArray reportArray = object.optJSONArray("reports");
            if (reportArray != null) {
                for (int position = 0; position < reportArray.length(); position += 1) {
                    JSONObject item = reportArray.getJSONObject(position);
                    Reason reason = Reason.fromWire(item.getString("reason"));
                    // The remaining fields are read only after the reason is recognised, and a
                    // missing one then aborts the whole load.
                    if (reason != null) {
                        state.reports.add(new RollbackReport(
                            item.getString("id"),
                            item.getLong("at"),
                            reason,
                            item.getLong("fromSequence"),
                            item.getString("fromBundleId"),
                            item.getLong("toSequence"),
                            item.has("toBundleId") ? item.getString("toBundleId") : null,
                            item.getInt("launches")
                        ));
                    }
                }
            }
            state.offerSequence = Math.max(0, object.optLong("offerSequence"));
            state.offerFirstSeenAt = Math.max(0, object.optLong("offerFirstSeenAt"));
            String offerDigest = object.optString("offerPackageSha256", "");
            state.offerPackageSha256 = BundleManifest.SHA256.matcher(offerDigest).matches()
                ? offerDigest
                : null;
            state.restartedFor = Math.max(0, object.optLong("restartedFor"));
            return state;
        } catch (JSONException exception) {
            return new HotUpdateState();
        }
    }
}
