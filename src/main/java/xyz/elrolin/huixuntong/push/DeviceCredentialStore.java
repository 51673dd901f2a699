/*
 * Generates a random 32-byte device credential once and encrypts it with AES-GCM under a key held
 * in the Android Keystore. Only the IV and the ciphertext, Base64-encoded, are kept in private
 * SharedPreferences. getOrCreateCredential returns the stored value or makes and stores a new one,
 * getCredential decrypts and validates it, and clear wipes both the preferences and the key. Every
 * instance method that touches storage locks on the instance. A corrupt, undecryptable or
 * malformed stored value is wiped and treated as absent, so the next getOrCreateCredential issues
 * a new credential.
 */
package xyz.elrolin.huixuntong.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the independent device credential with an AndroidKeyStore key that is non-exportable. */
final class DeviceCredentialStore {
    private static final String PREFERENCES = "push_credential_v1";
    private static final String KEY_IV = "iv";
    private static final String KEY_CIPHERTEXT = "ciphertext";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "huixuntong_push_credential_v1";
    /**
     * Bound into the GCM tag, so a ciphertext decrypted with any other AAD fails authentication.
     */
    private static final byte[] AAD = "xyz.elrolin.huixuntong/self-hosted-push/v1"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * 32 bytes encode to 43 Base64 characters without padding, the length isValidCredential
     * requires.
     */
    private static final int CREDENTIAL_BYTES = 32;

    private final SharedPreferences preferences;
    private final SecureRandom secureRandom = new SecureRandom();

    DeviceCredentialStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    String getOrCreateCredential() {
        synchronized (this) {
            String existing = getCredential();
            if (existing != null) {
                return existing;
            }
            byte[] bytes = new byte[CREDENTIAL_BYTES];
            secureRandom.nextBytes(bytes);
            String credential = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // The raw bytes are zeroed once the encoded string exists.
            Arrays.fill(bytes, (byte) 0);
            // If storing fails, null is returned; store has already cleared any partial state.
            if (!isValidCredential(credential) || !store(credential)) {
                return null;
            }
            return credential;
        }
    }

    String getCredential() {
        synchronized (this) {
            String encodedIv = preferences.getString(KEY_IV, null);
            String encodedCiphertext = preferences.getString(KEY_CIPHERTEXT, null);
            if (encodedIv == null || encodedCiphertext == null) {
                return null;
            }
            try {
                byte[] iv = Base64.decode(encodedIv, Base64.NO_WRAP);
                byte[] ciphertext = Base64.decode(encodedCiphertext, Base64.NO_WRAP);
                // A credential of 43 bytes plus a 16-byte tag gives 59 ciphertext bytes, so values
                // outside 16 to 256 bytes, or IVs outside 12 to 16 bytes, are treated as corrupt.
                if (iv.length < 12 || iv.length > 16
                        || ciphertext.length < 16 || ciphertext.length > 256) {
                    clear();
                    return null;
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
                cipher.updateAAD(AAD);
                // A mismatched key, IV, AAD or ciphertext makes doFinal throw a
                // GeneralSecurityException, which lands in the catch below.
                String credential = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
                if (!isValidCredential(credential)) {
                    clear();
                    return null;
                }
                return credential;
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                clear();
                return null;
            }
        }
    }

    /**
     * Performs a full decryption, so as a side effect it can wipe corrupt state.
     */
    synchronized boolean hasCredential() {
        return getCredential() != null;
    }

    void clear() {
        synchronized (this) {
            // commit writes synchronously, so the ciphertext is gone before the key is deleted.
            preferences.edit().clear().commit();
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                keyStore.load(null);
                if (keyStore.containsAlias(KEY_ALIAS)) {
                    keyStore.deleteEntry(KEY_ALIAS);
                }
            } catch (GeneralSecurityException | IOException ignored) {
                // Best effort: clearing the ciphertext has already removed access to the credential.
            }
        }
    }

    private boolean store(String credential) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed; the key requires randomized encryption, so the cipher picks a fresh
            // IV, which getIV reads back for storage.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            cipher.updateAAD(AAD);
            byte[] ciphertext = cipher.doFinal(credential.getBytes(StandardCharsets.UTF_8));
            return preferences.edit()
                    .putString(KEY_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .commit();
        } catch (GeneralSecurityException | RuntimeException e) {
            // Any encryption failure drops the stored values and the key, leaving no credential.
            clear();
            return false;
        }
    }

    private SecretKey getOrCreateKey() throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            // Keystore secret keys have no password, hence null.
            Key existing = keyStore.getKey(KEY_ALIAS, null);
            if (existing instanceof SecretKey) {
                return (SecretKey) existing;
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false)
                    .build();
            generator.init(spec);
            return generator.generateKey();
        } catch (IOException e) {
            // A load IOException is wrapped so callers handle only GeneralSecurityException.
            throw new GeneralSecurityException("Unable to load AndroidKeyStore", e);
        }
    }

    static boolean isValidCredential(String credential) {
        // A 256-bit URL-safe value without padding, as generated above.
        return credential != null && credential.matches("^[A-Za-z0-9_-]{43}$");
    }
}
