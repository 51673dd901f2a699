package xyz.elrolin.huixuntong.security;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Pattern;

/**
 * ECDSA P-256 with SHA-256. A signature is the standard Base64 text of the DER ECDSA signature
 * over the payload's bytes; a key is an X.509 SubjectPublicKeyInfo, in PEM in the key files.
 */
public final class P256Signature {
    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/]*={0,2}$");
    private static final int MAX_SIGNATURE_TEXT = 96;
    private static final int MAX_KEY_FILE = 4096;
    /** The order n of P-256, which tells the curve apart from others of the same field size. */
    private static final BigInteger P256_ORDER =
            new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);

    private P256Signature() {
    }

    /** Returns only when the signature is valid; every other outcome throws. */
    public static void verify(byte[] data, byte[] signature, PublicKey key) throws SignedDataException {
        if (data == null || signature == null) throw new SignedDataException("Missing signed data");
        checkP256(key);
        if (signature.length > MAX_SIGNATURE_TEXT) throw new SignedDataException("Signature too long");
        byte[] der = decodeBase64(new String(signature, StandardCharsets.US_ASCII), 72);
        boolean valid;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            valid = verifier.verify(der);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SignedDataException("Signature not readable", e);
        }
        if (!valid) throw new SignedDataException("Signature does not match");
    }

    /** Standard Base64 with padding, at most maxBytes once decoded. */
    public static byte[] decodeBase64(String text, int maxBytes) throws SignedDataException {
        if (text == null || text.isEmpty() || text.length() % 4 != 0 || !BASE64.matcher(text).matches()) {
            throw new SignedDataException("Not Base64");
        }
        if (text.length() / 4 * 3 > maxBytes + 2) throw new SignedDataException("Base64 too long");
        byte[] bytes;
        try {
            bytes = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new SignedDataException("Not Base64", e);
        }
        if (bytes.length > maxBytes) throw new SignedDataException("Base64 too long");
        return bytes;
    }

    public static PublicKey p256PublicKey(byte[] spki) throws SignedDataException {
        if (spki == null) throw new SignedDataException("Missing key");
        PublicKey key;
        try {
            key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SignedDataException("Not an EC public key", e);
        }
        checkP256(key);
        return key;
    }

    /** Reads a PEM "PUBLIC KEY" file; the caller closes the stream. */
    public static PublicKey readP256PublicKey(InputStream in) throws IOException, SignedDataException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
            if (buffer.size() > MAX_KEY_FILE) throw new SignedDataException("Key file too large");
        }
        String pem = buffer.toString("US-ASCII").trim();
        String begin = "-----BEGIN PUBLIC KEY-----";
        String end = "-----END PUBLIC KEY-----";
        if (!pem.startsWith(begin) || !pem.endsWith(end)) throw new SignedDataException("Not a PEM public key");
        String body = pem.substring(begin.length(), pem.length() - end.length()).replaceAll("\\s", "");
        return p256PublicKey(decodeBase64(body, 512));
    }

    private static void checkP256(PublicKey key) throws SignedDataException {
        if (!(key instanceof ECPublicKey)) throw new SignedDataException("Not an EC key");
        ECParameterSpec params = ((ECPublicKey) key).getParams();
        if (params == null || !P256_ORDER.equals(params.getOrder()) || params.getCurve().getField().getFieldSize() != 256) {
            throw new SignedDataException("Not a P-256 key");
        }
    }
}
