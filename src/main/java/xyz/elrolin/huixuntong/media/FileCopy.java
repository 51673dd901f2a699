package xyz.elrolin.huixuntong.media;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Streams a content Uri into a file under a hard byte cap.
 *
 * <p>The cap is enforced as the bytes arrive. Going over it throws rather than
 * silently truncating, so a partial file is never reported as success.
 */
final class FileCopy {

  private static final int BUFFER = 64 * 1024;

  /** Called with the running byte count, so callers can surface progress. */
  interface Progress {
    void onCopied(long copied);
  }

  private FileCopy() {}

  static long copy(
      ContentResolver resolver,
      Uri source,
      File target,
      long maxBytes,
      AtomicBoolean canceled,
      Progress progress)
      throws IOException {
    try (InputStream input = resolver.openInputStream(source)) {
      if (input == null) {
        throw new IOException("Cannot open " + source);
      }
      return copy(input, target, maxBytes, canceled, progress);
    }
  }

  static long copy(
      InputStream input,
      File target,
      long maxBytes,
      AtomicBoolean canceled,
      Progress progress)
      throws IOException {
    byte[] buffer = new byte[BUFFER];
    long copied = 0;
    try (OutputStream output = new FileOutputStream(target)) {
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Cancellation is checked after each read, before that chunk is written. A canceled copy
        // leaves the partly written target in place, and deleting it is up to the caller. Both the
        // flag and the progress callback may be null.
        if (canceled != null && canceled.get()) {
          throw new CanceledException();
        }
        copied += read;
        // The cap is tested before the write, so the target never holds more than maxBytes. A
        // stream of exactly maxBytes succeeds, but with maxBytes 100 a 64 KiB first read throws
        // with nothing written.
        if (copied > maxBytes) {
          throw new LimitExceededException();
        }
        output.write(buffer, 0, read);
        if (progress != null) {
          progress.onCopied(copied);
        }
      }
      output.flush();
    }
    return copied;
  }

  /** The stream exceeded the byte cap. */
  static final class LimitExceededException extends IOException {
    LimitExceededException() {
      super("too_large");
    }
  }

  /** The copy was canceled through the caller's flag. */
  static final class CanceledException extends IOException {
    CanceledException() {
      super("canceled");
    }
  }
}
