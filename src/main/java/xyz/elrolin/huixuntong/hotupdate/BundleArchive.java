/*
 * Unpacks a bundle ZIP stream into a destination folder while limiting what it may contain. It
 * reports the JS bundle's SHA-256, the bundle's size and the count of files. Entries are read in
 * order, and each file is streamed to disk, hashed and synced. Size, entry count and interrupt
 * checks fire mid-copy by throwing IOException. The JS bundle entry is also checked against its
 * Hermes header, and after the last entry the combined size of all files must match the given
 * total exactly.
 */
package xyz.elrolin.huixuntong.hotupdate;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class BundleArchive {
    /**
     * Once 2,048 files are recorded, any further entry, folder or file, is rejected before it is
     * read.
     */
    static final int MAX_ENTRIES = 2_048;
    /**
     * Allows one folder level only: a density folder such as drawable-xxhdpi or drawable-480dpi,
     * then a lowercase name of letters, digits and underscores with an image extension, e.g.
     * drawable-xxhdpi/icon_2.png.
     */
    private static final Pattern DRAWABLE = Pattern.compile(
            "drawable-(?:ldpi|mdpi|hdpi|xhdpi|xxhdpi|xxxhdpi|[1-9][0-9]{1,3}dpi)/"
                    + "[a-z0-9_]{1,200}\\.(?:gif|heic|heif|jpeg|jpg|ktx|png|webp|xml)");
    /**
     * Matches raw/ plus a lowercase name and a lowercase extension of up to 10 characters, e.g.
     * raw/chime.mp3.
     */
    private static final Pattern RAW = Pattern.compile("raw/[a-z0-9_]{1,200}\\.[a-z0-9]{1,10}");

    /**
     * bundleSha256 and bundleBytes describe the JS bundle file only; files counts every accepted
     * file entry.
     */
    static final class Extracted {
        final String bundleSha256;
        final long bundleBytes;
        final int files;
        Extracted(String bundleSha256, long bundleBytes, int files) {
            this.bundleSha256 = bundleSha256;
            this.bundleBytes = bundleBytes;
            this.files = files;
        }
    }

    private BundleArchive() { }

    static boolean allowedPath(String path) {
        // Only the JS bundle, drawables and raw resources may be shipped.
        return BundleStore.BUNDLE_FILE.equals(path)
                || DRAWABLE.matcher(path).matches()
                || RAW.matcher(path).matches();
    }

    /**
     * maxBundleBytes bounds the summed size of every file, not just the JS bundle, and must also
     * be met exactly at the end. A negative expectedHermesVersion skips the version check.
     */
    static Extracted extract(InputStream input, File destination, long maxBundleBytes,
                             int expectedHermesVersion)
            throws IOException {
        Set<String> seen = new HashSet<>();
        String bundleSha = null;
        long bundleBytes = 0;
        // Running total across all entries, while copied counts only the current one.
        long entryBytes = 0;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (seen.size() >= MAX_ENTRIES) throw new IOException("Too many files in the bundle");
                String name = entry.getName();
                if (entry.isDirectory()) {
                    // Only raw and drawable-* folder entries are accepted.
                    String directory = name.substring(0, name.length() - 1);
                    if (!directory.equals("raw") && !directory.matches("drawable-[a-z0-9]{3,8}")) {
                        throw new IOException("Unexpected folder in the bundle");
                    }
                    continue;
                }
                if (!allowedPath(name) || !seen.add(name)) {
                    throw new IOException("Unexpected or duplicate file in the bundle");
                }
                File output = new File(destination, name);
                File parent = output.getParentFile();
                if (parent == null) throw new IOException("Cannot create bundle folder");
                // mkdirs creates any missing folder level; a plain file already at that path makes
                // both checks fail.
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create bundle folder");
                }
                long copied = 0;
                MessageDigest digest = sha256();
                byte[] header = new byte[HermesBytecode.HEADER_BYTES];
                int headerFilled = 0;
                try (FileOutputStream fileOutput = new FileOutputStream(output);
                     BufferedOutputStream out = new BufferedOutputStream(fileOutput, 64 * 1024)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        copied += read;
                        entryBytes += read;
                        // The limit is checked per read, so an oversized archive stops before the
                        // chunk that crosses the limit is written.
                        if (entryBytes > maxBundleBytes) throw new IOException("Bundle is larger than declared");
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Interrupted");
                        // A read may return fewer bytes than the header needs, so the header is
                        // filled across reads; each read's data starts at buffer offset 0.
                        if (headerFilled < header.length) {
                            int count = Math.min(read, header.length - headerFilled);
                            System.arraycopy(buffer, 0, header, headerFilled, count);
                            headerFilled += count;
                        }
                        digest.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                    // Syncing forces the file contents to storage before the next entry is
                    // handled.
                    fileOutput.getFD().sync();
                }
                if (BundleStore.BUNDLE_FILE.equals(name)) {
                    // Check the Hermes header once the whole entry has been written.
                    HermesBytecode hermes = headerFilled == header.length
                            ? HermesBytecode.read(new ByteArrayInputStream(header)) : null;
                    // The header's declared file length must equal the bytes actually written, and
                    // a file shorter than the header fails at once.
                    if (hermes == null || hermes.fileLength != copied
                            || (expectedHermesVersion >= 0 && hermes.version != expectedHermesVersion)) {
                        throw new IOException("The bundle is not Hermes bytecode for this app");
                    }
                    bundleSha = hex(digest.digest());
                    bundleBytes = copied;
                }
            }
        }
        if (bundleSha == null) throw new IOException("The package has no bundle");
        // A shortfall is caught here, e.g. 9,999 bytes extracted against 10,000 expected; an
        // excess was already caught during the copy.
        if (entryBytes != maxBundleBytes) throw new IOException("Bundle size does not match the manifest");
        return new Extracted(bundleSha, bundleBytes, seen.size());
    }

    static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff turns a negative byte such as -1 into
     * ff.
     */
    static String hex(byte[] input) {
        StringBuilder builder = new StringBuilder(input.length * 2);
        for (byte b : input) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return builder.toString();
    }
}
