package xyz.elrolin.huixuntong.voice;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Manages kept voice clip files. */
public final class VoiceClips {
    /**
     * Matches only names built by newClip: a lowercase UUID between "voice-" and ".m4a".
     */
    private static final Pattern NAME =
            Pattern.compile("^voice-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.m4a$");

    private VoiceClips() {}

    /** Private directory holding kept voice clips. */
    public static File directory(Context context) {
        return new File(context.getFilesDir(), "voice-clips");
    }

    static File newClip(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Voice clips unavailable");
        }
        return new File(directory, "voice-" + UUID.randomUUID() + ".m4a");
    }

    /** Deletes only a generated clip that is a direct child of the clip directory. */
    public static boolean delete(File directory, String path) {
        if (path == null) {
            return false;
        }
        final File target = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
        final File parent = target.getParentFile();
        // The parent is compared as an absolute path string, so the file must sit directly in the
        // clip directory.
        if (parent == null || !NAME.matcher(target.getName()).matches()
                || !parent.getAbsolutePath().equals(directory.getAbsolutePath())) {
            return false;
        }
        return target.delete();
    }

    /**
     * Deletes generated clips that are not in the retained list and are at least minAgeMs old
     * relative to now. Returns the number of deleted files.
     */
    public static int sweep(File directory, Collection<String> retained, long minAgeMs, long now) {
        // Retained paths are normalised the same way as in delete(), so URI and plain forms match.
        final Set<String> kept = new HashSet<>();
        for (String path : retained) {
            if (path == null) continue;
            if (path.startsWith("file://")) path = path.substring("file://".length());
            kept.add(new File(path).getAbsolutePath());
        }
        int deleted = 0;
        final File[] files = directory.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isFile() && NAME.matcher(file.getName()).matches()
                    && !kept.contains(file.getAbsolutePath())
                    && now - file.lastModified() >= minAgeMs
                    && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    /** Deletes all generated clips regardless of age. */
    public static int deleteAll(File directory) {
        // With now at Long.MAX_VALUE and minAgeMs 0, every clip passes the age check.
        // lastModified() is never negative, so the subtraction cannot overflow.
        return sweep(directory, Collections.emptyList(), 0L, Long.MAX_VALUE);
    }
}
