/*
 * Fetches the update manifest body and downloads the APK it describes into a local directory,
 * verifying both length and SHA-256 before handing back the file. download first reuses a cached
 * "<sha256>.apk" if it already verifies. Otherwise it drives fetch, which opens an HTTPS request
 * (resumed with a Range header when a "<sha256>.partial" exists) and passes the response to
 * receive and copyVerified to append or rewrite the partial file. Only after a complete,
 * hash-matching copy is the partial renamed to the final ".apk" name. Hash or size failures delete
 * the partial, while short reads keep it so a later attempt can resume.
 */
package xyz.elrolin.huixuntong.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import xyz.elrolin.huixuntong.AppUserAgent;
import xyz.elrolin.huixuntong.network.AppEndpoints;
import xyz.elrolin.huixuntong.security.SignedDataException;

public final class ApkUpdateDownload {
    /**
     * Called after each written chunk with the byte count held so far, including any resumed
     * prefix, and manifest.bytes as the total.
     */
    public interface Progress { void update(long read, long total); }

    /**
     * Total attempts per download; a retry happens only when the failed attempt changed the
     * partial file's length.
     */
    static final int ATTEMPTS = 4;

    private ApkUpdateDownload() {}

    /**
     * Returns the raw manifest bytes unparsed; the finally clause disconnects even when
     * getInputStream throws on an error status.
     */
    public static byte[] policy() throws IOException {
        HttpsURLConnection connection = open("/app-update/android", "application/json", true);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            requireOk(connection);
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // Caps the body at 16_384 bytes: with 16_000 bytes buffered, a further 4_096-byte
                // read throws instead of growing the buffer.
                if (output.size() + read > 16_384) throw new IOException("Update manifest too large");
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    public static File download(
            File directory, ApkUpdateManifest manifest, Progress progress) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create update directory");
        File destination = new File(directory, manifest.sha256 + ".apk");
        // A cached file with matching length and hash is returned without any network request.
        if (valid(destination, manifest)) return destination;
        File partial = new File(directory, manifest.sha256 + ".partial");
        // Deletes partials left by other releases and keeps the current one so it can be resumed.
        removeOtherPartials(directory, partial);
        // Example: attempt 1 drops after writing 1 MB, so the length changed and the loop retries;
        // an attempt that leaves the length unchanged rethrows at once. An interrupt or the fourth
        // failure also stops the loop.
        for (int attempt = 1; ; attempt++) {
            long before = partial.length();
            try {
                fetch(partial, manifest, progress);
                break;
            } catch (IOException error) {
                boolean madeProgress = partial.length() != before;
                if (attempt == ATTEMPTS || !madeProgress || Thread.currentThread().isInterrupted()) throw error;
            }
        }
        // File.renameTo is not guaranteed to replace an existing target, so any stale destination
        // is removed first.
        if (destination.exists() && !destination.delete()) throw new IOException("Cannot replace cached update");
        if (!partial.renameTo(destination)) throw new IOException("Cannot finish update download");
        return destination;
    }

    private static void fetch(
            File partial, ApkUpdateManifest manifest, Progress progress) throws IOException {
        // A partial at or beyond the declared size cannot be resumed with a Range request, so it
        // is dropped and the fetch restarts from zero.
        if (partial.length() >= manifest.bytes && !partial.delete()) {
            throw new IOException("Cannot restart update download");
        }
        long resume = partial.length();
        HttpsURLConnection connection = open(manifest.path,
                "application/vnd.android.package-archive", false);
        // Example: a 1_000_000-byte partial requests "bytes=1000000-".
        if (resume > 0) connection.setRequestProperty("Range", "bytes=" + resume + "-");
        try {
            int status = connection.getResponseCode();
            // The body stream is only opened for 200 or 206; any other status passes null, and
            // receive throws before it would read it.
            receive(partial, resume, status, connection.getHeaderField("Content-Range"),
                    connection.getContentLength(), status == HttpsURLConnection.HTTP_OK
                            || status == HttpsURLConnection.HTTP_PARTIAL
                            ? connection.getInputStream() : null, manifest, progress);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Takes the response parts as arguments rather than a connection. A 200 always rewrites the
     * file from the start, even when a resume was requested. A 206 is accepted only when a resume
     * was requested, and only after its Content-Range checks out. announcedBytes of -1 means the
     * length is unknown and skips the 200 length check.
     */
    static void receive(File partial, long resume, int status, String contentRange,
            long announcedBytes, InputStream input,
            ApkUpdateManifest manifest, Progress progress) throws IOException {
        boolean appending;
        if (status == HttpsURLConnection.HTTP_OK) {
            if (announcedBytes >= 0 && announcedBytes != manifest.bytes) {
                throw new IOException("Incorrect APK length");
            }
            appending = false;
        } else if (status == HttpsURLConnection.HTTP_PARTIAL && resume > 0) {
            try {
                ContentRange.validate(contentRange, announcedBytes, resume, manifest.bytes);
            } catch (SignedDataException rejected) {
                // Deleting the partial changes its length, so download counts this as progress and
                // retries from zero if attempts remain.
                partial.delete();
                throw new IOException("Unexpected APK range", rejected);
            }
            appending = true;
        } else {
            // 416: the requested range no longer fits, start over next time
            if (status == 416) partial.delete();
            // Other statuses, including redirects, leave the file untouched, so download does not
            // retry them.
            throw new IOException("Update unavailable");
        }
        MessageDigest digest = digest();
        // When appending, the bytes already on disk are hashed first, so the digest covers the
        // whole file.
        if (appending) hash(partial, digest);
        try (InputStream source = input;
             FileOutputStream output = new FileOutputStream(partial, appending)) {
            // Counting starts at the resume offset, so the size limit and the progress calls refer
            // to the whole file.
            copyVerified(source, output, digest, appending ? resume : 0, manifest, progress);
            // Forces the data to storage before download renames the partial into place.
            output.getFD().sync();
        } catch (Corrupt verifiedBadFile) {
            partial.delete();
            throw verifiedBadFile;
        }
    }

    static void copyVerified(
            InputStream input, FileOutputStream output, ApkUpdateManifest manifest, Progress progress)
            throws IOException {
        // Hashes and counts from zero, for a copy that does not resume.
        copyVerified(input, output, digest(), 0, manifest, progress);
    }

    /**
     * read starts at the number of bytes already in the file and the digest must already cover
     * them. The interrupt is checked after each read.
     */
    private static void copyVerified(InputStream input, FileOutputStream output,
            MessageDigest digest, long read,
            ApkUpdateManifest manifest, Progress progress) throws IOException {
        byte[] buffer = new byte[32_768];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Download interrupted");
            read += count;
            // Example: with 200_000 declared bytes and 190_000 held, a 32_768-byte read reaches
            // 222_768 and is rejected as Corrupt.
            if (read > manifest.bytes) throw new Corrupt("APK exceeds declared size");
            digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
            progress.update(read, manifest.bytes);
        }
        // A stream that ends early is an ordinary IOException, not Corrupt, so the partial
        // survives for resumption.
        if (read != manifest.bytes) throw new IOException("APK download incomplete");
        if (!hex(digest.digest()).equals(manifest.sha256)) throw new Corrupt("APK integrity check failed");
    }

    public static boolean valid(File file, ApkUpdateManifest manifest) throws IOException {
        // The length check avoids hashing files that cannot match.
        if (!file.isFile() || file.length() != manifest.bytes) return false;
        MessageDigest digest = digest();
        hash(file, digest);
        return hex(digest.digest()).equals(manifest.sha256);
    }

    private static void hash(File file, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[32_768];
        try (InputStream input = new FileInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
    }

    private static void removeOtherPartials(File directory, File keep) {
        // listFiles returns null when the directory cannot be listed, and then nothing is removed.
        File[] files = directory.listFiles((file, name) -> name.endsWith(".partial"));
        if (files == null) return;
        for (File file : files) if (!file.equals(keep)) file.delete();
    }

    private static HttpsURLConnection open(
            String path, String accept, boolean uncached) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                AppEndpoints.current().origin() + path).openConnection();
        // Redirects are not followed; a 3xx then fails the status checks in requireOk or receive.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        if (uncached) connection.setRequestProperty("Cache-Control", "no-cache, no-store");
        connection.setRequestProperty("Accept", accept);
        // Requests an unencoded body so the byte counts match the file size and the hash input.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", AppUserAgent.value());
        return connection;
    }

    private static void requireOk(HttpsURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Update unavailable");
        }
    }

    private static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Two lowercase hex digits per byte, matching the lowercase sha256 pattern the manifest
        // requires.
        for (byte current : bytes) value.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        return value.toString();
    }

    /**
     * Marks failures that prove the bytes themselves are wrong, as opposed to transient transfer
     * errors.
     */
    private static final class Corrupt extends IOException {
        Corrupt(String message) { super(message); }
    }
}
