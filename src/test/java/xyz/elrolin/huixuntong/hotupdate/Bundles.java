/*
 * Shared helpers for the hot-update tests. zip builds a package whose index.android.bundle carries
 * a bytecode header, followed by other entries. Environment is a mutable test environment, and
 * engine builds a HotUpdates wired like HotUpdateBoot but verifying with the test's Signer key.
 * await turns an engine callback into a return value by driving the main looper through
 * JsSide.await, and select runs one cold-start BootSelector pass inside a store update.
 */
package xyz.elrolin.huixuntong.hotupdate;

import com.facebook.react.bridge.PromiseImpl;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import xyz.elrolin.huixuntong.JsSide;
import xyz.elrolin.huixuntong.standin.Signer;

/** Test bundles, and an engine built as HotUpdateBoot builds it but with the test's own key. */
final class Bundles {
    private Bundles() {
    }

    /** A zip and its unpacked size. */
    static final class Zip {
        final byte[] bytes;
        /**
         * The sum of the raw entry lengths, which extract's exact-size check is compared against.
         */
        final long unpacked;

        Zip(byte[] bytes, long unpacked) {
            this.bytes = bytes;
            this.unpacked = unpacked;
        }
    }

    /**
     * The bundle is always the first entry, followed by the given entries in insertion order; an
     * entry named index.android.bundle would replace the bundle's bytes while keeping its first
     * place.
     */
    static Zip zip(int bundleBytes, Map<String, byte[]> entries) throws IOException {
        byte[] bundle = new byte[bundleBytes];
        // Seeding with the length makes the bundle's bytes the same for the same length.
        new Random(bundleBytes).nextBytes(bundle);
        // Writes the magic at 0 (8 bytes), version 96 at 8 and the bundle's own length at 32 (4
        // bytes each); bundleBytes below 36 would overrun the array.
        putLittleEndian(bundle, 0, HermesBytecode.MAGIC, 8);
        putLittleEndian(bundle, 8, 96, 4);
        putLittleEndian(bundle, 32, bundleBytes, 4);
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("index.android.bundle", bundle);
        all.putAll(entries);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For example, zip(3000) with its default drawable gives 3000 + 40 = 3040.
        long unpacked = 0;
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : all.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
                unpacked += entry.getValue().length;
            }
        }
        return new Zip(out.toByteArray(), unpacked);
    }

    /** A 96-version Hermes bundle of that length and one drawable. */
    static Zip zip(int bundleBytes) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Together with the bundle this makes two files, the count the rules test expects from
        // extract.
        entries.put("drawable-mdpi/logo.png", new byte[40]);
        return zip(bundleBytes, entries);
    }

    private static void putLittleEndian(byte[] bytes, int offset, long value, int length) {
        // Takes the value's low byte first, so 96 over 4 bytes is written as 0x60, 0, 0, 0.
        for (int i = 0; i < length; i++) bytes[offset + i] = (byte) (value >>> (8 * i));
    }

    static final class Environment implements HotUpdates.Environment {
        /**
         * Volatile so that when the test thread switches the network, engine worker threads see
         * the change.
         */
        volatile NetworkKind network = NetworkKind.UNMETERED;

        @Override public String baseUrl() { return "https://line-one.example"; }
        @Override public String userAgent() { return "HuixuntongAndroid/1.0.2"; }
        @Override public NetworkKind network() { return network; }
        @Override public long now() { return System.currentTimeMillis(); }
        /**
         * Matches the version that zip writes into every bundle header.
         */
        @Override public int expectedBytecodeVersion() { return 96; }
    }

    /**
     * With no loaded record the engine's running sequence is the built-in one; otherwise it is the
     * loaded record's. Each engine gets its own client and its own check and download workers.
     */
    static HotUpdates engine(BundleStore store, Signer key, Environment environment, BundleRecord loaded) {
        return new HotUpdates(store, loaded,
                loaded == null ? HotUpdateBuild.BUILT_IN_SEQUENCE : loaded.sequence, key.publicKey,
                environment, HotUpdates.newClient(), HotUpdates.worker("hot-update-check"),
                HotUpdates.worker("hot-update-download"));
    }

    /** Starts an engine call and runs the main looper until its callback came. */
    static <T> T await(Consumer<HotUpdates.Callback<T>> start) throws InterruptedException {
        // The promise serves only as a settled flag for JsSide.await; the value is stored before
        // resolve, so result.get() sees it once the wait ends.
        PromiseImpl promise = new PromiseImpl();
        AtomicReference<T> result = new AtomicReference<>();
        start.accept(value -> {
            result.set(value);
            promise.resolve(null);
        });
        JsSide.Companion.await(promise, 20_000);
        return result.get();
    }

    /** One cold start's selection, as HotUpdateBoot makes it. */
    static BundleRecord select(BundleStore store) throws IOException {
        // Mirrors the boot environment: the runtime version and built-in sequence come from
        // HotUpdateBuild, the intact check is left to the store, and nanoTime keeps report ids
        // distinct.
        BootSelector.Environment environment = new BootSelector.Environment() {
            @Override public String runtimeVersion() { return HotUpdateBuild.RUNTIME_VERSION; }
            @Override public long builtInSequence() { return HotUpdateBuild.BUILT_IN_SEQUENCE; }
            @Override public boolean intact(BundleRecord record) { return store.intact(record); }
            @Override public long now() { return System.currentTimeMillis(); }
            @Override public String newReportId() { return "report-" + System.nanoTime(); }
        };
        // The selection runs as one store update, with its changed flag telling the store whether
        // the new state must be kept.
        return store.update(state -> {
            BootSelector.Selection selection = BootSelector.select(state, environment);
            return new BundleStore.Result<>(selection.load, selection.changed);
        }, false);
    }

    static BundleStore newStore(File root) {
        return new BundleStore(root);
    }
}
