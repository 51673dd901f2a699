/*
 * Reads a bundle's leading 36 bytes, checks the 8-byte magic and takes a 4-byte version at offset
 * 8 and a 4-byte file length at offset 32, all little-endian. read fills the buffer and hands it
 * to parse, which returns null for a short header or a wrong magic.
 */
package xyz.elrolin.huixuntong.hotupdate;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytecode version and file length of a Hermes bundle, read from its
 * header.
 */
final class HermesBytecode {
    /** Hermes magic, 0x1F1903C103BC1FC6 read little-endian. */
    static final long MAGIC = 0x1F1903C103BC1FC6L;
    static final int HEADER_BYTES = 36;

    private static final int VERSION_OFFSET = 8;
    private static final int FILE_LENGTH_OFFSET = 32;

    final int version;
    final long fileLength;

    private HermesBytecode(int version, long fileLength) {
        this.version = version;
        this.fileLength = fileLength;
    }

    /** Reads the fields from a bundle's leading bytes, or null if not Hermes. */
    static HermesBytecode read(InputStream in) throws IOException {
        byte[] header = new byte[HEADER_BYTES];
        int filled = 0;
        // One read may return fewer bytes than asked, so this loops; end of stream before 36 bytes
        // returns null.
        while (filled < header.length) {
            int read = in.read(header, filled, header.length - filled);
            if (read < 0) {
                return null;
            }
            filled += read;
        }
        return parse(header);
    }

    static HermesBytecode parse(byte[] header) {
        if (header == null || header.length < HEADER_BYTES) {
            return null;
        }
        if (littleEndian(header, 0, 8) != MAGIC) {
            return null;
        }
        int version = (int) littleEndian(header, VERSION_OFFSET, 4);
        // Four bytes held in a long stay unsigned, up to 4294967295.
        long fileLength = littleEndian(header, FILE_LENGTH_OFFSET, 4);
        return new HermesBytecode(version, fileLength);
    }

    private static long littleEndian(byte[] bytes, int offset, int length) {
        long value = 0L;
        // Goes from the last byte back to the first, so the byte at offset ends up least
        // significant: bytes 01 02 00 00 give 0x0201 = 513. The 0xFF mask stops negative bytes
        // from sign-extending.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFFL);
        }
        return value;
    }
}
