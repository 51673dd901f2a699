/*
 * Deletes the resource-pack directory under the no-backup files directory, along with its
 * preferences file.
 */
package xyz.elrolin.huixuntong;

import android.content.Context;

import java.io.File;

/** Removes leftover resource-pack files and preferences. */
final class LegacyShellCleanup {
  static final String RESOURCE_PACK_DIRECTORY = "web-resource-packs-v1";
  static final String RESOURCE_PACK_PREFERENCES = "resource_pack_state_v1";

  private LegacyShellCleanup() {}

  static void run(Context context) {
    deleteRecursively(new File(context.getNoBackupFilesDir(), RESOURCE_PACK_DIRECTORY));
    context.deleteSharedPreferences(RESOURCE_PACK_PREFERENCES);
  }

  /**
   * Children are removed depth-first, so each directory is already empty when its own delete is
   * tried.
   */
  private static void deleteRecursively(File target) {
    File[] children = target.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursively(child);
      }
    }
    // A failed delete is queued with deleteOnExit instead of throwing.
    if (target.exists() && !target.delete()) {
      target.deleteOnExit();
    }
  }
}
