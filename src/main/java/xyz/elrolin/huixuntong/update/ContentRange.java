/*
 * Checks the Content-Range header and Content-Length of a resumed download against the requested
 * start offset and the known total size. Any malformed value or mismatch throws
 * SignedDataException; on success the inclusive end offset is returned.
 */
package xyz.elrolin.huixuntong.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.elrolin.huixuntong.security.SignedDataException;

final class ContentRange {
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("^bytes ([0-9]+)-([0-9]+)/([0-9]+)$");

    private ContentRange() {}

    /**
     * Example: "bytes 100-999/1000" with start 100, total 1000 and length 900 gives 999 - 100 + 1
     * = 900, so it returns 999. A negative length, which marks it unknown, is rejected.
     */
    static long validate(String value, long contentLength, long expectedStart, long expectedTotal)
            throws SignedDataException {
        if (value == null || contentLength < 0) {
            throw new SignedDataException("Resumed download response is missing range metadata");
        }
        Matcher matcher = CONTENT_RANGE.matcher(value);
        if (!matcher.matches()) {
            throw new SignedDataException("Resumed download response has an invalid Content-Range");
        }
        long start = parseLong(matcher.group(1));
        long end = parseLong(matcher.group(2));
        long total = parseLong(matcher.group(3));
        // The end is inclusive, so it must stay below total; the pattern allows only digits, so
        // signs never reach parseLong.
        if (start != expectedStart || total != expectedTotal || start < 0 || end < start || end >= total) {
            throw new SignedDataException("Resumed download range does not match the request");
        }
        long expectedLength;
        try {
            expectedLength = Math.addExact(Math.subtractExact(end, start), 1L);
        } catch (ArithmeticException failure) {
            throw new SignedDataException("Resumed download range overflows", failure);
        }
        if (contentLength != expectedLength) {
            throw new SignedDataException("Resumed download Content-Length is inconsistent");
        }
        return end;
    }

    private static long parseLong(String value) throws SignedDataException {
        // Digit runs too long for a long fail here and are rethrown as SignedDataException.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException failure) {
            throw new SignedDataException("Resumed download range number is invalid", failure);
        }
    }
}
