/*
 * Picks the public key for a build: null when hot updates are disabled, otherwise the debug or
 * release encoded key, decoded and parsed as a P-256 key.
 */
package xyz.elrolin.huixuntong.hotupdate;

import java.security.PublicKey;

import xyz.elrolin.huixuntong.security.P256Signature;
import xyz.elrolin.huixuntong.security.SignedDataException;

/** Public keys that verify signed hot update data. */
final class HotUpdateKeys {
    static final String RELEASE_KEY_SPKI =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEc7hi1RY7DSHrxguhncjKeutAnehw0t"
                    + "EAnxGv7zacvp7cZZfUm9K+/E8vr916z/OEzh42Q9qOhlsds48xFGBNEw==";
    static final String DEBUG_KEY_SPKI =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2Omz7wBurxpr5nC/tNUTi7bqgziN+n"
                    + "FEaslXEFz8WyHDMbwwImOkbIRUp6QAAGLk24FZ5GTbZP4wgVNbqkuUew==";

    private HotUpdateKeys() {
    }

    static PublicKey forBuild(boolean debug, boolean enabled) {
        if (!enabled) {
            return null;
        }
        String encoded = debug ? DEBUG_KEY_SPKI : RELEASE_KEY_SPKI;
        // A decode or parse failure also yields null, the same result as a disabled build, so
        // callers must handle a missing key.
        try {
            return P256Signature.p256PublicKey(P256Signature.decodeBase64(encoded, 512));
        } catch (SignedDataException e) {
            return null;
        }
    }
}
