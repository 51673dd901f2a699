/*
 * Downloads a release package into a directory, resuming from a partial file and checking its
 * length and SHA-256 before accepting it. download returns an existing valid archive at once;
 * otherwise it calls fetch repeatedly. fetch builds a ranged request from the partial file's
 * length and passes the response to receive. receive checks the status and range, streams the
 * bytes into the partial file while hashing them, and consults the gate every 256 KiB. A closed
 * gate raises Paused and keeps the partial file, while corrupt data deletes it.
 */
package xyz.elrolin.huixuntong.hotupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Resumable package download with SHA-256 verification. */
final class PackageDownload {
    interface Progress {
        void update(long downloaded, long total);
    }

    /**
     * Polled before each attempt and during streaming; returning false ends the download with
     * Paused.
     */
    interface Gate {
        boolean open();
    }

    static final class Paused extends IOException {
        Paused() {
            super("Waiting for another network");
        }
    }

    /**
     * Marks bytes that cannot belong to the package, so receive deletes the partial file before
     * rethrowing.
     */
    static final class Corrupt extends IOException {
        Corrupt(String message) {
            super(message);
        }
    }

    static final int ATTEMPTS = 4;
    /**
     * 262,144 bytes between gate checks, so a closed gate is noticed after at most about that much
     * data rather than on every 32 KiB read.
     */
    private static final long GATE_INTERVAL_BYTES = 256 * 1024;
    private static final Pattern CONTENT_RANGE =
        Pattern.compile("bytes ([0-9]{1,18})-([0-9]{1,18})/([0-9]{1,18})");

    private PackageDownload() {}

    static File download(
        OkHttpClient baseClient,
        String url,
        String userAgent,
        File directory,
        String packageSha256,
        long packageSize,
        Gate gate,
        Progress progress
    ) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create download directory");
        }
        File result = new File(directory, packageSha256 + ".zip");
        // A finished archive with the right size and digest is reused without network access;
        // otherwise any stale file with that name is removed.
        if (valid(result, packageSha256, packageSize)) return result;
        result.delete();
        File partial = new File(directory, packageSha256 + ".partial");
        // With ATTEMPTS at 4, at most four fetches run, and an attempt that wrote nothing ends the
        // loop at once.
        for (int attempt = 1; ; attempt += 1) {
            if (!gate.open()) throw new Paused();
            // A missing partial file reads as length 0, so a first attempt that writes nothing is
            // not retried.
            long before = partial.length();
            try {
                fetch(
                    baseClient,
                    url,
                    userAgent,
                    partial,
                    packageSha256,
                    packageSize,
                    gate,
                    progress
                );
            } catch (Paused pause) {
                // A pause is passed straight to the caller and does not use up a retry.
                throw pause;
            } catch (IOException exception) {
                // Retry only while an attempt still made progress.
                if (attempt == ATTEMPTS || partial.length() == before ||
                    Thread.currentThread().isInterrupted()) throw exception;
                continue;
            }
            // The rename is reached only after receive has checked length and digest, so the
            // digest-named archive only ever appears complete.
            if (!partial.renameTo(result)) {
                throw new IOException("Cannot finish the download");
            }
            return result;
        }
    }

    private static void fetch(
        OkHttpClient baseClient,
        String url,
        String userAgent,
        File partial,
        String packageSha256,
        long packageSize,
        Gate gate,
        Progress progress
    ) throws IOException {
        // A partial file at or beyond the declared size is unusable, so it is discarded and the
        // download restarts from byte 0.
        if (partial.length() >= packageSize && !partial.delete()) {
            throw new IOException("Cannot restart the download");
        }
        long offset = partial.length();
        Request.Builder request = new Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "application/zip")
            .header("Accept-Encoding", "identity");
        // Example: a 1,000-byte partial file sends Range: bytes=1000-.
        if (offset > 0) request.header("Range", "bytes=" + offset + "-");
        try (Response response = baseClient.newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            receive(
                partial,
                offset,
                response.code(),
                response.header("Content-Range"),
                body == null ? -1 : body.contentLength(),
                body == null ? null : body.byteStream(),
                packageSha256,
                packageSize,
                gate,
                progress
            );
        }
    }

    /** Appends a response to the partial file, hashing the resumed prefix and the new bytes. */
    static void receive(
        File partial,
        long offset,
        int code,
        String contentRange,
        long contentLength,
        InputStream body,
        String packageSha256,
        long packageSize,
        Gate gate,
        Progress progress
    ) throws IOException {
        boolean resumed;
        // 200 means the whole package was sent, so the file is rewritten from the start even if a
        // range was requested; a known length must equal packageSize.
        if (code == 200) {
            resumed = false;
            if (contentLength >= 0 && contentLength != packageSize) {
                throw new IOException("Unexpected package length");
            }
        } else if (code == 206 && offset > 0) {
            resumed = true;
            if (!rangeMatches(contentRange, contentLength, offset, packageSize)) {
                partial.delete();
                throw new IOException("Unexpected package range");
            }
        } else {
            // On 416 the partial file is dropped so the next attempt starts from 0; other statuses
            // keep it.
            if (code == 416) partial.delete();
            throw new IOException("Package unavailable (" + code + ")");
        }
        if (body == null) throw new IOException("Empty package response");
        MessageDigest digest = BundleArchive.sha256();
        // On resume the bytes already on disk are hashed first, so the final digest covers the
        // whole package.
        if (resumed) hash(partial, digest);
        long downloaded = resumed ? offset : 0;
        long nextGate = downloaded + GATE_INTERVAL_BYTES;
        // Appends only when resuming; for a 200 response the partial file is truncated.
        try (FileOutputStream output = new FileOutputStream(partial, resumed)) {
            try {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = body.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Download interrupted");
                    }
                    downloaded += read;
                    // Example: packageSize 5000 with 4900 already counted and a 200-byte read
                    // gives 5100, which is treated as corrupt.
                    if (downloaded > packageSize) {
                        throw new Corrupt("Package exceeds its declared size");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    progress.update(downloaded, packageSize);
                    // The gate is skipped once the last byte has arrived, so a finished download
                    // is never paused; the sync keeps the written bytes for the next resume.
                    if (downloaded >= nextGate && downloaded < packageSize) {
                        nextGate = downloaded + GATE_INTERVAL_BYTES;
                        if (!gate.open()) {
                            output.getFD().sync();
                            throw new Paused();
                        }
                    }
                }
                output.getFD().sync();
            } finally {
                body.close();
            }
            // A short body is a plain IOException, which keeps the partial file for resuming.
            if (downloaded != packageSize) {
                throw new IOException("Package download incomplete");
            }
            if (!BundleArchive.hex(digest.digest()).equals(packageSha256)) {
                throw new Corrupt("Package integrity check failed");
            }
        } catch (Corrupt corrupt) {
            // Corrupt data cannot be resumed from.
            partial.delete();
            throw corrupt;
        }
    }

    /**
     * Accepts only a range that starts at the resume offset and runs to the package's last byte.
     * For offset 1000 and size 5000 it requires bytes 1000-4999/5000 and, when the length is
     * known, a length of 4000.
     */
    static boolean rangeMatches(
        String contentRange,
        long contentLength,
        long offset,
        long packageSize
    ) {
        if (contentRange == null) return false;
        Matcher matcher = CONTENT_RANGE.matcher(contentRange);
        if (!matcher.matches()) return false;
        long start = Long.parseLong(matcher.group(1));
        long end = Long.parseLong(matcher.group(2));
        long complete = Long.parseLong(matcher.group(3));
        return start == offset && complete == packageSize && end == packageSize - 1 &&
            (contentLength < 0 || contentLength == packageSize - offset);
    }

    /**
     * The cheap length test comes first, so a file of the wrong size is never hashed.
     */
    static boolean valid(File archive, String packageSha256, long packageSize)
        throws IOException {
        if (!archive.isFile() || archive.length() != packageSize) return false;
        MessageDigest digest = BundleArchive.sha256();
        hash(archive, digest);
        return BundleArchive.hex(digest.digest()).equals(packageSha256);
    }

    /**
     * Streams the file into the digest without finishing it, so the caller can keep updating the
     * same digest.
     */
    private static void hash(File archive, MessageDigest digest)
        throws IOException {
        byte[] buffer = new byte[32 * 1024];
        try (InputStream input = new FileInputStream(archive)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
    }
}
