/*
 * Keeps the latest accepted manifest in private SharedPreferences together with its signature and
 * key id, and verifies it again on every read instead of trusting the stored fields. trust()
 * builds the accepted keys from pinned raw resources plus any online key saved from a recovery
 * manifest. offer is the write path: it verifies an envelope under that trust, compares it with
 * the stored manifest, and commits only a newer one. addedLines is the read path used after a
 * successful offer.
 */
package xyz.elrolin.huixuntong.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;

import xyz.elrolin.huixuntong.R;
import xyz.elrolin.huixuntong.security.P256Signature;
import xyz.elrolin.huixuntong.security.SignedDataException;

final class AppLinesStore {

    static final String PREFERENCES = "app_lines_v1";

    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_KEY_ID = "key_id";
    private static final String KEY_SEQUENCE = "sequence";
    /**
     * Written only when a stored manifest carried onlineKey, and never removed by offer; once
     * present, they replace the pinned online key in trust().
     */
    private static final String KEY_ONLINE_KEY_ID = "online_key_id";
    private static final String KEY_ONLINE_KEY_SPKI = "online_key_spki";

    private final SharedPreferences preferences;
    private final PinnedKeys pinned;

    AppLinesStore(SharedPreferences preferences, PinnedKeys pinned) {
        this.preferences = preferences;
        this.pinned = pinned;
    }

    /**
     * The anonymous PinnedKeys reads the raw resource again on every call, and readKey turns any
     * read or parse failure into null.
     */
    static AppLinesStore open(Context context) {
        Context application = context.getApplicationContext();
        return new AppLinesStore(
                application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
                new PinnedKeys() {
                    @Override public PublicKey online() {
                        return readKey(application, R.raw.app_lines_online_key);
                    }

                    @Override public PublicKey recovery() {
                        return readKey(application, R.raw.app_lines_recovery_key);
                    }
                });
    }

    /**
     * With no stored online key id, the built-in id is paired with the pinned online key.
     * Otherwise the stored id and spki are parsed again, and the pinned online key is no longer
     * consulted.
     */
    AppLinesManifest.Trust trust() {
        PublicKey recovery = pinned.recovery();
        String onlineKeyId = preferences.getString(KEY_ONLINE_KEY_ID, null);
        if (onlineKeyId == null) {
            return new AppLinesManifest.Trust(AppLinesManifest.BUILT_IN_ONLINE_KEY_ID,
                    pinned.online(), recovery);
        }
        try {
            AppLinesManifest.OnlineKey key = AppLinesManifest.OnlineKey.parse(onlineKeyId,
                    preferences.getString(KEY_ONLINE_KEY_SPKI, null));
            return new AppLinesManifest.Trust(key.id(), key.key(), recovery);
        } catch (AppLinesManifest.Rejected error) {
            // The stored online key is unusable; only the pinned recovery key stays trusted.
            return new AppLinesManifest.Trust(null, null, recovery);
        }
    }

    /**
     * The contains check skips verification when nothing was ever stored; otherwise the stored
     * manifest must verify again before its lines are returned.
     */
    List<AppLinesManifest.Line> addedLines() {
        if (!preferences.contains(KEY_PAYLOAD)) return Collections.emptyList();
        AppLinesManifest stored = stored(trust());
        return stored == null ? Collections.emptyList() : stored.addedLines();
    }

    /**
     * Returns 0 when nothing is stored, which manifest sequences never use since they start at 1.
     */
    long storedSequence() {
        return preferences.getLong(KEY_SEQUENCE, 0);
    }

    /**
     * Takes the trust as a parameter so offer can judge the incoming and stored manifests with one
     * trust. Anything that fails to verify under it, or whose parsed sequence differs from the
     * separately saved KEY_SEQUENCE, yields null.
     */
    AppLinesManifest stored(AppLinesManifest.Trust trust) {
        try {
            AppLinesManifest manifest = AppLinesManifest.verify(
                    preferences.getString(KEY_KEY_ID, null),
                    preferences.getString(KEY_PAYLOAD, null),
                    preferences.getString(KEY_SIGNATURE, null),
                    trust);
            return manifest.sequence() != preferences.getLong(KEY_SEQUENCE, 0) ? null : manifest;
        } catch (AppLinesManifest.Rejected | RuntimeException error) {
            // Missing or corrupted stored data counts as no stored manifest.
            return null;
        }
    }

    /**
     * synchronized serialises the read, compare and write steps of concurrent offers on this
     * instance.
     */
    synchronized Outcome offer(byte[] envelope) {
        AppLinesManifest.Trust trust = trust();
        AppLinesManifest incoming;
        try {
            incoming = AppLinesManifest.parseEnvelope(envelope, trust);
        } catch (AppLinesManifest.Rejected error) {
            return Outcome.REJECTED;
        }
        // A null stored manifest, whether absent or no longer verifying under the current trust,
        // makes any valid incoming manifest NEWER.
        AppLinesManifest.Freshness freshness = incoming.freshness(stored(trust));
        if (freshness == AppLinesManifest.Freshness.SAME) return Outcome.UNCHANGED;
        // OLDER and CONFLICTING manifests are both refused, so equal sequences never overwrite
        // each other.
        if (freshness != AppLinesManifest.Freshness.NEWER) return Outcome.REJECTED;
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_PAYLOAD, incoming.payload())
                .putString(KEY_SIGNATURE, incoming.signature())
                .putString(KEY_KEY_ID, incoming.keyId())
                .putLong(KEY_SEQUENCE, incoming.sequence());
        // The new online key goes into the same commit as the manifest that named it, so both
        // change together.
        AppLinesManifest.OnlineKey key = incoming.onlineKey();
        if (key != null) {
            editor.putString(KEY_ONLINE_KEY_ID, key.id())
                    .putString(KEY_ONLINE_KEY_SPKI, key.spki());
        }
        // commit writes synchronously and returns false on failure, which is reported as REJECTED.
        return editor.commit() ? Outcome.STORED : Outcome.REJECTED;
    }

    private static PublicKey readKey(Context context, int resource) {
        try (InputStream input = context.getResources().openRawResource(resource)) {
            return P256Signature.readP256PublicKey(input);
        } catch (IOException | SignedDataException | RuntimeException error) {
            return null;
        }
    }

    interface PinnedKeys {
        PublicKey online();
        PublicKey recovery();
    }

    enum Outcome {
        STORED, UNCHANGED, REJECTED
    }

}
