package xyz.elrolin.huixuntong.hotupdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * The authoritative single-file state store plus all records' directories.
 * <p>
 * {@link #update} serializes every transaction: the mutator reads the current
 * state and stages its changes in memory, and only when it reports a change is
 * the whole state written to a fresh temporary file that is renamed over
 * {@code state.json}.
 */
final class BundleStore {
    /**
     * Directory name under the app's no-backup files dir; HotUpdateBoot builds the store root from
     * it.
     */
    static final String DIRECTORY = "hot-update-v1";
    static final String BUNDLE_FILE = "index.android.bundle";

    private static final String STATE_FILE = "state.json";
    /**
     * 256 * 1024 = 262144 bytes; readState returns null for any larger state file.
     */
    private static final int MAX_STATE_BYTES = 256 * 1024;

    private final File root;
    private final File bundles;
    private final File downloads;
    private HotUpdateState state;

    BundleStore(File root) {
        this.root = root;
        bundles = new File(root, "bundles");
        downloads = new File(root, "downloads");
        // State is read from disk once; every later read and write goes through this in-memory
        // copy.
        state = HotUpdateState.fromJson(readState());
    }

    File root() {
        return root;
    }

    File downloads() {
        return downloads;
    }

    File directoryOf(BundleRecord record) {
        return new File(bundles, record.directory);
    }

    File bundleFileOf(BundleRecord record) {
        return new File(directoryOf(record), BUNDLE_FILE);
    }

    /** Runs a mutation under the lock and persists it only when it changed. */
    synchronized <T> T update(Change<T> change, boolean install) throws IOException {
        // The mutator edits the live state in place; when it reports no change, nothing is
        // written.
        Result<T> result = change.apply(state);
        if (result.changed) {
            // install decides whether the temporary file is fsynced before the rename.
            try {
                save(install);
            } catch (IOException e) {
                // A failed save leaves state.json as it was, so the in-memory copy goes back to it.
                state = HotUpdateState.fromJson(readState());
                throw e;
            }
        }
        return result.value;
    }

    /** A consistent snapshot, safe to read off the mutating thread. */
    synchronized <T> T read(Reader<T> reader) {
        return reader.read(state);
    }

    /**
     * Whether the loadable record still has its bytes on disk.
     * <p>
     * The file must have exactly the record's byte count, and its Hermes
     * header must carry the magic and the same file length, so a truncated or
     * overwritten directory is caught without hashing the whole file.
     */
    boolean intact(BundleRecord record) {
        File file = bundleFileOf(record);
        // The cheap size check runs first, so a wrong-sized file is rejected without being opened.
        if (!(file.isFile() && file.length() == record.bundleBytes)) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            HermesBytecode header = HermesBytecode.read(in);
            // The header's 32-bit length must equal both the record's byte count and the on-disk
            // size.
            return header != null && header.fileLength == record.bundleBytes;
        } catch (IOException e) {
            return false;
        }
    }

    /** A fresh unpublished directory under the storage root for staging. */
    synchronized File newStaging() throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create hot update storage");
        }
        // The nanoTime suffix gives each call its own name, and mkdir fails on an existing path.
        // collectGarbage deletes every staging- entry, so a staging directory must be installed
        // before a sweep runs.
        File dir = new File(root, "staging-" + System.nanoTime());
        if (!dir.mkdir()) {
            throw new IOException("Cannot create staging directory");
        }
        return dir;
    }

    /**
     * Moves a verified staging directory into {@code bundles/{directory}} and
     * records it as pending, in one state transaction.
     * <p>
     * A caller whose record is not newer than the current pending one is
     * rejected before it touches the filesystem. When two builds collide on a
     * directory name the on-disk copy only survives if the state already
     * points at it, so an unreferenced collision always makes way for the new
     * bytes.
     */
    synchronized void installPending(File staging, BundleRecord record) throws IOException {
        // An equal sequence is rejected too. Every failure path below deletes staging, so callers
        // never clean it up.
        if (state.pending != null && state.pending.sequence >= record.sequence) {
            deleteTree(staging);
            throw new IOException("A newer bundle is already pending");
        }
        if (!bundles.isDirectory() && !bundles.mkdirs()) {
            throw new IOException("Cannot create bundle storage");
        }
        File target = directoryOf(record);
        if (target.exists()) {
            if (isReferenced(record.directory)) {
                deleteTree(staging);
                throw new IOException("Bundle directory in use");
            }
            // An unreferenced directory with the same name is cleared so the rename lands on a
            // free path.
            deleteTree(target);
        }
        if (!staging.renameTo(target)) {
            deleteTree(staging);
            throw new IOException("Cannot move the bundle into place");
        }
        BundleRecord superseded = state.pending;
        state.pending = record;
        try {
            save(true);
        } catch (IOException e) {
            // Rolling back is possible because target was unreferenced before this record took it.
            state.pending = superseded;
            deleteTree(target);
            throw e;
        }
        // Only a record nothing else points at may be deleted, and only once
        // the state that stops using it is durable. `superseded` may still be
        // the confirmed current build after a rollback.
        if (superseded != null && !isReferenced(superseded.directory)) {
            deleteTree(directoryOf(superseded));
        }
    }

    /**
     * Reclaims storage: keeps only the given bundle directory plus the
     * records still pointed at by {@code current}/{@code previous}/{@code
     * pending}, and sweeps abandoned staging directories, temporary state
     * files and downloads other than the active download.
     */
    synchronized void collectGarbage(BundleRecord alsoKeep, String activeDownloadId) {
        Set<String> keep = new HashSet<>();
        // alsoKeep may be null or repeat a state record; the set removes duplicates.
        for (BundleRecord record : new BundleRecord[]{
                state.current, state.previous, state.pending, alsoKeep}) {
            if (record != null) {
                keep.add(record.directory);
            }
        }
        File[] children = bundles.listFiles();
        if (children != null) {
            for (File dir : children) {
                if (!keep.contains(dir.getName())) {
                    deleteTree(dir);
                }
            }
        }
        File[] leftovers = root.listFiles();
        if (leftovers != null) {
            for (File entry : leftovers) {
                // The state.json. prefix matches temporary saves such as state.json.123.tmp but
                // never state.json itself.
                if (entry.getName().startsWith("staging-") ||
                        entry.getName().startsWith(STATE_FILE + ".")) {
                    deleteTree(entry);
                }
            }
        }
        File[] downloadEntries = downloads.listFiles();
        if (downloadEntries != null) {
            for (File entry : downloadEntries) {
                // Only entries named with the active id plus a dot survive; a null id sweeps the
                // whole downloads directory.
                if (activeDownloadId == null || !entry.getName().startsWith(activeDownloadId + ".")) {
                    deleteTree(entry);
                }
            }
        }
    }

    private boolean isReferenced(String directory) {
        // alsoKeep is deliberately not consulted; only records in the persisted state count as
        // references.
        for (BundleRecord ref : new BundleRecord[]{state.current, state.previous, state.pending}) {
            if (ref != null && ref.directory.equals(directory)) {
                return true;
            }
        }
        return false;
    }

    /** Null when absent, unreadable or implausibly large. */
    private String readState() {
        File file = new File(root, STATE_FILE);
        if (!file.isFile() || file.length() > MAX_STATE_BYTES) {
            return null;
        }
        try (InputStream in = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length())) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                // Catches a file that grew after the length check, so more than 262144 bytes are
                // never buffered.
                if (out.size() + read > MAX_STATE_BYTES) {
                    return null;
                }
                out.write(buf, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private void save(boolean install) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create hot update storage");
        }
        final byte[] bytes;
        try {
            bytes = state.toJson().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException("Cannot encode hot update state", e);
        }
        // The temporary file sits beside state.json so the rename stays within one directory.
        File temp = new File(root, STATE_FILE + "." + System.nanoTime() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
            out.flush();
            if (install) {
                out.getFD().sync();
            }
        }
        File target = new File(root, STATE_FILE);
        // On failure the temporary file is removed and the previous state.json stays untouched.
        if (!temp.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            throw new IOException("Cannot save hot update state");
        }
    }

    /**
     * A null or missing node does nothing. Delete failures are ignored, so part of a tree may
     * remain.
     */
    static void deleteTree(File node) {
        if (node == null || !node.exists()) {
            return;
        }
        // If listFiles returns null, the directory is not emptied and its own delete fails
        // silently.
        File[] children = node.isDirectory() ? node.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        node.delete();
    }

    interface Change<T> {
        Result<T> apply(HotUpdateState state) throws IOException;
    }

    interface Reader<T> {
        T read(HotUpdateState state);
    }

    /**
     * changed alone decides whether update persists the state; value is returned either way.
     */
    static final class Result<T> {
        final T value;
        final boolean changed;

        Result(T value, boolean changed) {
            this.value = value;
            this.changed = changed;
        }
    }
}
