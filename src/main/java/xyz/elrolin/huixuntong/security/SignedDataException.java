package xyz.elrolin.huixuntong.security;

/**
 * Signed data that fails to parse, decode or verify. Checked, and neither an IOException nor a
 * RuntimeException, so callers can tell it apart from both.
 */
public final class SignedDataException extends Exception {
    public SignedDataException(String message) {
        super(message);
    }

    public SignedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
