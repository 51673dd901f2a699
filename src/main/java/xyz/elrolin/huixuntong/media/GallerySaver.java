package xyz.elrolin.huixuntong.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Writes a finished file into the Android public media collections.
 *
 * <p>On Android 10 and later the file is registered through {@link MediaStore};
 * on older versions it is copied into the public directory and handed to the
 * media scanner.
 */
final class GallerySaver {

  static final String FOLDER = "微信通";

  /** The ways JS names a destination collection. */
  enum Kind {
    /** An image. */
    IMAGE(Environment.DIRECTORY_PICTURES),
    /** A video. */
    VIDEO(Environment.DIRECTORY_MOVIES),
    /** Anything else. */
    DOWNLOAD(Environment.DIRECTORY_DOWNLOADS);

    final String directory;

    Kind(String directory) {
      this.directory = directory;
    }

    /** Resolves the name JS passes, throwing rather than guessing on anything unknown. */
    static Kind fromJs(String name) {
      switch (name) {
        case "Image":
          return IMAGE;
        case "Video":
          return VIDEO;
        case "Download":
          return DOWNLOAD;
        default:
          throw new IllegalArgumentException("Unknown collection " + name);
      }
    }
  }

  private GallerySaver() {}

  /**
   * Saves {@code source} and returns the content Uri or the absolute path it was
   * stored under.
   *
   * <p>{@code source} is left where it is.
   */
  static String save(
      Context context,
      File source,
      Kind kind,
      String displayName,
      String mimeType)
      throws IOException {
    if (!source.isFile()) {
      throw new IOException("Nothing to save");
    }
    String name = safeName(displayName);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return saveToMediaStore(context.getContentResolver(), source, kind, name, mimeType);
    }
    File target =
        legacyTarget(
            new File(Environment.getExternalStoragePublicDirectory(kind.directory), FOLDER), name);
    try {
      copy(source, target);
    } catch (IOException failure) {
      // A half-written target must not be left to look like a real file.
      //noinspection ResultOfMethodCallIgnored
      target.delete();
      throw failure;
    }
    MediaScannerConnection.scanFile(
        context.getApplicationContext(),
        new String[] {target.getAbsolutePath()},
        new String[] {mimeType},
        null);
    return target.getAbsolutePath();
  }

  /** Picks the first free name, appending " (n)" before the extension on clashes. */
  static File legacyTarget(File directory, String name) throws IOException {
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Cannot create " + directory);
    }
    File target = new File(directory, name);
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    for (int copy = 1; target.exists(); copy++) {
      if (copy > 999) {
        throw new IOException("Too many copies of " + name);
      }
      target = new File(directory, String.format(Locale.ROOT, "%s (%d)%s", base, copy, extension));
    }
    return target;
  }

  static String safeName(String name) {
    String cleaned =
        name == null ? "" : name.replaceAll("[\\u0000-\\u001f\\u007f/\\\\]", "_").trim();
    while (cleaned.startsWith(".")) {
      cleaned = cleaned.substring(1);
    }
    return cleaned.isEmpty() ? "微信通文件" : cleaned;
  }

  private static String saveToMediaStore(
      ContentResolver resolver,
      File source,
      Kind kind,
      String displayName,
      String mimeType)
      throws IOException {
    Uri collection;
    switch (kind) {
      case IMAGE:
        collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        break;
      case VIDEO:
        collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        break;
      default:
        collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        break;
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind.directory + "/" + FOLDER);
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);

    Uri uri = resolver.insert(collection, values);
    if (uri == null) {
      throw new IOException("MediaStore refused the item");
    }
    try {
      try (InputStream input = new FileInputStream(source);
          OutputStream output = resolver.openOutputStream(uri, "w")) {
        if (output == null) {
          throw new IOException("MediaStore gave no stream");
        }
        pipe(input, output);
      }
      ContentValues done = new ContentValues();
      done.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(uri, done, null, null);
      return uri.toString();
    } catch (IOException | RuntimeException failure) {
      // A pending row that is never published lingers invisibly; drop it outright.
      try {
        resolver.delete(uri, null, null);
      } catch (RuntimeException ignored) {
        // Nothing more can be done; the original failure is what matters.
      }
      throw failure instanceof IOException ? (IOException) failure : new IOException(failure);
    }
  }

  private static void copy(File source, File target) throws IOException {
    try (InputStream input = new FileInputStream(source);
        OutputStream output = new FileOutputStream(target)) {
      pipe(input, output);
    }
  }

  private static void pipe(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[64 * 1024];
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
    }
    output.flush();
  }
}
