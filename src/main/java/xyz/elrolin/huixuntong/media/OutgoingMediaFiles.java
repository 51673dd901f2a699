package xyz.elrolin.huixuntong.media;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The app-private staging area for an outgoing message's media.
 *
 * <pre>
 * filesDir/outgoing-media/staged/      newly created files
 * filesDir/outgoing-media/committed/   files moved over by {@link #commit}
 * cacheDir/rn_image_picker_lib_temp_*  the picker's output (may be deleted here; never moved)
 * </pre>
 *
 * {@link #commit} verifies the source is a staged file of ours and refuses anything else, so an
 * arbitrary cache file can never enter the managed tree.
 */
public final class OutgoingMediaFiles {

  static final String ROOT = "outgoing-media";
  static final String STAGED = "staged";
  static final String COMMITTED = "committed";

  /** The picker's temp copies live in the cache directory, not ours. */
  static final String PICKER_PREFIX = "rn_image_picker_lib_temp_";

  /** Legacy directory of forwarded copies in the cache; purge still removes it. */
  static final String LEGACY_FORWARD = "forward";

  /** Managed names: a UUID plus an optional lowercase extension — nothing else. */
  private static final Pattern NAME =
      Pattern.compile(
          "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}(\\.[a-z0-9]{1,8})?$");

  /** Accepted extensions; anything else is dropped. */
  private static final Pattern EXTENSION = Pattern.compile("^[a-z0-9]{1,8}$");

  private final File staged;
  private final File committed;
  private final File cache;

  public OutgoingMediaFiles(File filesRoot, File cacheRoot) {
    File root = new File(filesRoot, ROOT);
    this.staged = new File(root, STAGED);
    this.committed = new File(root, COMMITTED);
    this.cache = cacheRoot;
  }

  public static OutgoingMediaFiles of(Context context) {
    return new OutgoingMediaFiles(context.getFilesDir(), context.getCacheDir());
  }

  /** Clears the staging area; committed files survive. Returns how many files were deleted. */
  public int resetStaging() {
    // Only UUID-shaped files are removed. Any other file in staged stays.
    return deleteChildren(staged, null, 0, Long.MAX_VALUE);
  }

  /**
   * Returns a new file path in the staging area. The extension of the given name is kept only
   * as `.` + 1–8 lowercase letters/digits.
   */
  public File newStagedFile(String originalName) throws IOException {
    if (!ensureDirectory(staged)) {
      throw new IOException("Staging directory unavailable");
    }
    return new File(staged, UUID.randomUUID() + extensionSuffix(originalName));
  }

  /**
   * Moves a staged file into the committed directory and returns its new location. An
   * already-committed file is returned unchanged.
   */
  public File commit(File source) throws IOException {
    File parent = source.getParentFile();
    // This is checked first so that committing the same file twice returns the committed path
    // instead of failing.
    if (isOwned(source, committed)) {
      return source;
    }
    // The file must have a UUID name, its canonical parent must be the staged directory, and it
    // must be a regular file.
    if (parent == null || !isOwned(source, staged) || !source.isFile()) {
      throw new IOException("Not a staged file");
    }
    if (!ensureDirectory(committed)) {
      throw new IOException("Committed directory unavailable");
    }
    File target = new File(committed, source.getName());
    // On failure the file stays in staged under its old name.
    if (!source.renameTo(target)) {
      throw new IOException("Could not commit the file");
    }
    return target;
  }

  /** Whether the directory exists, creating it if needed. */
  static boolean ensureDirectory(File directory) {
    // The second isDirectory catches a directory created by someone else between the first check
    // and mkdirs. mkdirs returns false when the directory already exists.
    return directory.isDirectory() || directory.mkdirs() || directory.isDirectory();
  }

  /**
   * Returns the file a path or `file://` URI names when it is one of ours, in staged or
   * committed; otherwise null.
   */
  public File resolveOwned(String uri) {
    File file = toFile(uri);
    if (file == null) {
      return null;
    }
    return isOwned(file, staged) || isOwned(file, committed) ? file : null;
  }

  /** Deletes a file inside the managed tree OR one of the picker's temp files in the cache. */
  public boolean delete(String uri) {
    File file = toFile(uri);
    if (file == null) {
      return false;
    }
    boolean managed = isOwned(file, staged) || isOwned(file, committed);
    boolean picker =
        file.getName().startsWith(PICKER_PREFIX)
            && sameDirectory(file.getParentFile(), cache);
    // Picker files need only the prefix and the cache directory itself as their canonical parent.
    // Files in subdirectories of the cache are refused.
    return (managed || picker) && file.delete();
  }

  /**
   * Deletes committed files that are not named in keepUris and are at least maxAgeMillis old
   * at nowMillis. Returns how many files were deleted.
   */
  public int sweepCommitted(Collection<String> keepUris, long maxAgeMillis, long nowMillis) {
    Set<String> keep = new HashSet<>();
    // Keep entries are matched by exact absolute-path string. An entry only protects a file if it
    // is spelled the way the committed directory's own listing spells it.
    for (String uri : keepUris) {
      File file = toFile(uri);
      if (file != null) {
        keep.add(file.getAbsolutePath());
      }
    }
    return deleteChildren(committed, keep, maxAgeMillis, nowMillis);
  }

  /**
   * Deletes the staged and committed files, the picker's temp files and the legacy forward
   * copies. Returns how many files were deleted.
   */
  public int purgeAll() {
    int removed = deleteChildren(staged, null, 0, Long.MAX_VALUE);
    removed += deleteChildren(committed, null, 0, Long.MAX_VALUE);
    File[] temps = cache.listFiles();
    if (temps != null) {
      for (File file : temps) {
        // Only regular files at the top level of the cache are matched. Prefixed directories are
        // left alone.
        if (file.isFile() && file.getName().startsWith(PICKER_PREFIX) && file.delete()) {
          removed++;
        }
      }
    }
    return removed + deleteTree(new File(cache, LEGACY_FORWARD));
  }

  /**
   * Only files are counted. Directories are emptied and then removed, and a failed removal is
   * ignored.
   */
  private static int deleteTree(File directory) {
    int removed = 0;
    File[] children = directory.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          removed += deleteTree(child);
        } else if (child.delete()) {
          removed++;
        }
      }
    }
    if (directory.exists()) {
      directory.delete();
    }
    return removed;
  }

  File stagedDirectory() {
    return staged;
  }

  File committedDirectory() {
    return committed;
  }

  /**
   * Deletes the files matching the NAME shape, skipping `keep` paths. A null keep set skips
   * nothing; unless nowMillis is Long.MAX_VALUE, only files at least minAgeMillis old (by
   * {@link File#lastModified}) are deleted. Files with other names are left alone.
   */
  private static int deleteChildren(
      File directory, Set<String> keep, long minAgeMillis, long nowMillis) {
    File[] children = directory.listFiles();
    if (children == null) {
      return 0;
    }
    int removed = 0;
    for (File child : children) {
      if (!child.isFile() || !NAME.matcher(child.getName()).matches()) {
        continue;
      }
      if (keep != null && keep.contains(child.getAbsolutePath())) {
        continue;
      }
      // When nowMillis is Long.MAX_VALUE the age test is skipped. Otherwise, with minAge 3,600,000
      // a file modified 1,000 ms ago is kept. lastModified() returns 0 for a vanished file, so
      // that file counts as old.
      if (nowMillis != Long.MAX_VALUE && nowMillis - child.lastModified() < minAgeMillis) {
        continue; // too new
      }
      if (child.delete()) {
        removed++;
      }
    }
    return removed;
  }

  static String extensionSuffix(String originalName) {
    if (originalName == null) {
      return "";
    }
    int dot = originalName.lastIndexOf('.');
    // A leading dot (".jpg") or a trailing dot yields no extension. "Photo.JPG" gives ".jpg",
    // "a.tar.gz" gives ".gz", and "x.jpeg~" gives none.
    if (dot <= 0 || dot == originalName.length() - 1) {
      return "";
    }
    String extension = originalName.substring(dot + 1).toLowerCase(Locale.ROOT);
    return EXTENSION.matcher(extension).matches() ? "." + extension : "";
  }

  static File toFile(String uri) {
    if (uri == null || uri.isEmpty()) {
      return null;
    }
    String path = uri;
    if (uri.startsWith("file://")) {
      path = Uri.parse(uri).getPath();
    } else if (uri.contains("://")) {
      return null; // a URL or content URI is not a file we own
    }
    // Any ".." substring is refused, even inside a name such as "a..b".
    if (path == null || path.contains("..")) {
      return null;
    }
    return new File(path);
  }

  private static boolean isOwned(File file, File directory) {
    return NAME.matcher(file.getName()).matches() && sameDirectory(file.getParentFile(), directory);
  }

  private static boolean sameDirectory(File a, File b) {
    if (a == null || b == null) {
      return false;
    }
    try {
      return a.getCanonicalPath().equals(b.getCanonicalPath());
    } catch (IOException ignored) {
      return false;
    }
  }
}
