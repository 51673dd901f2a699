package xyz.elrolin.huixuntong.hotupdate;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import xyz.elrolin.huixuntong.security.SignedDataException;

/**
 * The hot update engine: checks the signed manifest, downloads and stages a
 * newer bundle for the next cold start, confirms the running bundle and keeps
 * the rollback reports. One instance per process (HotUpdateBoot.updates).
 */
final class HotUpdates {
    interface Environment {
        String baseUrl();

        String userAgent();

        NetworkKind network();

        long now();

        int expectedBytecodeVersion();
    }

    interface Listener {
        void onChanged(Snapshot snapshot);
    }

    interface Callback<T> {
        void done(T value);
    }

    enum Phase { IDLE, CHECKING, DOWNLOADING, INSTALLING, FAILED }

    enum CheckOutcome { AVAILABLE, UP_TO_DATE, FAILED, DISABLED }

    enum DownloadOutcome { INSTALLED, PAUSED, FAILED, NONE, BUSY }

    static final class Offer {
        final long sequence;
        final String bundleId;
        final long bytes;
        final boolean mandatory;
        final String notes;
        final double firstSeenAt;

        Offer(long sequence, String bundleId, long bytes, boolean mandatory, String notes,
              double firstSeenAt) {
            this.sequence = sequence;
            this.bundleId = bundleId;
            this.bytes = bytes;
            this.mandatory = mandatory;
            this.notes = notes;
            this.firstSeenAt = firstSeenAt;
        }
    }

    static final class CheckResult {
        final CheckOutcome outcome;
        final NetworkKind network;
        /** Present only with AVAILABLE. */
        final Offer offer;

        CheckResult(CheckOutcome outcome, NetworkKind network, Offer offer) {
            this.outcome = outcome;
            this.network = network;
            this.offer = offer;
        }
    }

    static final class Pending {
        final long sequence;
        final String bundleId;
        final boolean mandatory;
        final String notes;
        /** A restart was already made for this very bundle, and it is still waiting. */
        final boolean restartRepeated;

        Pending(long sequence, String bundleId, boolean mandatory, String notes,
                boolean restartRepeated) {
            this.sequence = sequence;
            this.bundleId = bundleId;
            this.mandatory = mandatory;
            this.notes = notes;
            this.restartRepeated = restartRepeated;
        }
    }

    static final class Snapshot {
        final Phase phase;
        final int progress;
        final double lastCheckAt;
        final Pending pending;

        Snapshot(Phase phase, int progress, double lastCheckAt, Pending pending) {
            this.phase = phase;
            this.progress = progress;
            this.lastCheckAt = lastCheckAt;
            this.pending = pending;
        }
    }

    private final BundleStore store;
    private final BundleRecord loaded;
    private final long runningSequence;
    private final PublicKey publicKey;
    private final Environment environment;
    private final OkHttpClient client;
    private final Executor checkWorker;
    private final Executor downloadWorker;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final Object lock = new Object();
    private Phase phase = Phase.IDLE;
    private int progress;
    private long lastCheckAt;
    /** The verified AVAILABLE manifest of the last check in this process. */
    private BundleManifest offered;
    private boolean downloading;
    private Listener listener;

    HotUpdates(BundleStore store, BundleRecord loaded, long runningSequence, PublicKey publicKey,
               Environment environment, OkHttpClient client, Executor checkWorker,
               Executor downloadWorker) {
        this.store = store;
        this.loaded = loaded;
        this.runningSequence = runningSequence;
        this.publicKey = publicKey;
        this.environment = environment;
        this.client = client;
        this.checkWorker = checkWorker;
        this.downloadWorker = downloadWorker;
    }

    /** Redirects and cookies off; timeouts per read, since packages are up to 32 MiB. */
    static OkHttpClient newClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .build();
    }

    static Executor worker(String threadName) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    boolean enabled() {
        return publicKey != null;
    }

    /** Set and cleared on the main thread; it is told of every change there. */
    void setListener(Listener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    Snapshot snapshot() {
        Phase currentPhase;
        int currentProgress;
        long checkedAt;
        synchronized (lock) {
            currentPhase = phase;
            currentProgress = progress;
            checkedAt = lastCheckAt;
        }
        Pending pending = store.read(state -> {
            BundleRecord record = state.pending;
            if (record == null || record.sequence <= runningSequence) return null;
            return new Pending(record.sequence, record.bundleId,
                    UpdatePolicy.mandatoryFor(runningSequence, record.mandatorySequence),
                    record.notes, state.restartedFor == record.sequence);
        });
        return new Snapshot(currentPhase, currentProgress, checkedAt, pending);
    }

    void check(Callback<CheckResult> callback) {
        if (publicKey == null) {
            deliver(callback, new CheckResult(CheckOutcome.DISABLED, environment.network(), null));
            return;
        }
        checkWorker.execute(() -> {
            CheckResult result;
            try {
                setPhase(Phase.CHECKING, 0, true);
                result = checkNow();
                setPhase(Phase.IDLE, 0, false);
            } catch (IOException | SignedDataException | RuntimeException e) {
                result = new CheckResult(CheckOutcome.FAILED, environment.network(), null);
                setPhase(Phase.FAILED, 0, false);
            }
            deliver(callback, result);
        });
    }

    private CheckResult checkNow() throws IOException, SignedDataException {
        String url = environment.baseUrl()
                + BundleManifest.manifestPath(HotUpdateBuild.RUNTIME_VERSION);
        byte[] envelope;
        Request request = new Request.Builder().url(url)
                .header("User-Agent", environment.userAgent()).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.code() != 200 || body == null) {
                throw new IOException("Manifest HTTP " + response.code());
            }
            envelope = readAtMost(body.byteStream(), BundleManifest.MAX_ENVELOPE_BYTES);
        }
        BundleManifest manifest = BundleManifest.verify(envelope, publicKey);
        UpdatePolicy.Outcome outcome = store.read(state -> UpdatePolicy.evaluate(
                manifest, HotUpdateBuild.RUNTIME_VERSION, HotUpdateBuild.BUILT_IN_SEQUENCE, state));
        NetworkKind network = environment.network();
        switch (outcome) {
            case AVAILABLE:
                break;
            case INCOMPATIBLE:
                return new CheckResult(CheckOutcome.FAILED, network, null);
            default:
                return new CheckResult(CheckOutcome.UP_TO_DATE, network, null);
        }
        long now = environment.now();
        long firstSeenAt = store.update(state -> {
            boolean same = state.offerSequence == manifest.sequence
                    && manifest.packageSha256.equals(state.offerPackageSha256);
            if (!same) {
                state.offerSequence = manifest.sequence;
                state.offerPackageSha256 = manifest.packageSha256;
                state.offerFirstSeenAt = now;
            }
            return new BundleStore.Result<>(state.offerFirstSeenAt, !same);
        }, false);
        synchronized (lock) {
            offered = manifest;
        }
        return new CheckResult(CheckOutcome.AVAILABLE, network, new Offer(
                manifest.sequence, manifest.bundleId, manifest.packageBytes,
                UpdatePolicy.mandatoryFor(runningSequence, manifest.mandatorySequence),
                manifest.notes, firstSeenAt));
    }

    void download(boolean allowMetered, Callback<DownloadOutcome> callback) {
        BundleManifest manifest;
        synchronized (lock) {
            manifest = offered;
            if (manifest != null && downloading) {
                deliver(callback, DownloadOutcome.BUSY);
                return;
            }
            if (manifest != null) downloading = true;
        }
        if (manifest == null) {
            deliver(callback, DownloadOutcome.NONE);
            return;
        }
        PackageDownload.Gate gate = () -> {
            NetworkKind kind = environment.network();
            return kind == NetworkKind.UNMETERED || (allowMetered && kind == NetworkKind.METERED);
        };
        downloadWorker.execute(() -> {
            DownloadOutcome outcome;
            try {
                install(manifest, gate);
                outcome = DownloadOutcome.INSTALLED;
                setPhase(Phase.IDLE, 0, false);
            } catch (PackageDownload.Paused paused) {
                outcome = DownloadOutcome.PAUSED;
                setPhase(Phase.IDLE, 0, false);
            } catch (IOException | RuntimeException e) {
                outcome = DownloadOutcome.FAILED;
                setPhase(Phase.FAILED, 0, false);
            }
            synchronized (lock) {
                downloading = false;
                if (outcome == DownloadOutcome.INSTALLED && offered == manifest) offered = null;
            }
            deliver(callback, outcome);
        });
    }

    private void install(BundleManifest manifest, PackageDownload.Gate gate) throws IOException {
        setPhase(Phase.DOWNLOADING, 0, false);
        File zip = PackageDownload.download(client, environment.baseUrl() + manifest.packagePath,
                environment.userAgent(), store.downloads(), manifest.packageSha256,
                manifest.packageBytes, gate, (downloaded, total) -> setPhase(Phase.DOWNLOADING,
                        total <= 0 ? 0 : (int) (downloaded * 100 / total), false));
        setPhase(Phase.INSTALLING, 100, false);
        File staging = store.newStaging();
        BundleArchive.Extracted extracted;
        try (InputStream input = new FileInputStream(zip)) {
            extracted = BundleArchive.extract(input, staging, manifest.unpackedBytes,
                    environment.expectedBytecodeVersion());
        } catch (IOException | RuntimeException e) {
            BundleStore.deleteTree(staging);
            throw e;
        }
        BundleRecord record = new BundleRecord(manifest.sequence, manifest.bundleId,
                manifest.runtimeVersion, manifest.packageSha256, extracted.bundleSha256,
                extracted.bundleBytes, manifest.mandatorySequence, manifest.notes,
                BundleRecord.directoryFor(manifest.sequence, manifest.packageSha256),
                environment.now());
        store.installPending(staging, record);
        zip.delete();
        store.collectGarbage(loaded, null);
    }

    void markAppReady(String sourceUrl) {
        if (loaded == null) return;
        boolean ran = ReadySignal.ranSelectedBundle(
                store.bundleFileOf(loaded).getAbsolutePath(), sourceUrl);
        try {
            store.update(state -> new BundleStore.Result<>(null, ran
                    ? BootSelector.markReady(state, loaded)
                    : BootSelector.markNotLoaded(state, loaded)), true);
        } catch (IOException e) {
            // The next cold start counts this launch as unconfirmed.
        }
    }

    /** True when a newer bundle waits and nothing is being staged; the choice is made durable first. */
    boolean prepareRestart() {
        synchronized (lock) {
            if (downloading) return false;
        }
        try {
            return store.update(state -> {
                BundleRecord pending = state.pending;
                if (pending == null || pending.sequence <= runningSequence) {
                    return new BundleStore.Result<>(false, false);
                }
                boolean changed = state.restartedFor != pending.sequence;
                state.restartedFor = pending.sequence;
                return new BundleStore.Result<>(true, changed);
            }, true);
        } catch (IOException e) {
            return false;
        }
    }

    List<HotUpdateState.RollbackReport> reports() {
        return store.read(state -> new ArrayList<>(state.reports));
    }

    void acknowledgeReports(List<String> ids) {
        try {
            store.update(state -> new BundleStore.Result<>(null,
                    state.reports.removeIf(report -> ids.contains(report.id))), false);
        } catch (IOException e) {
            // The reports stay and are offered again.
        }
    }

    private void setPhase(Phase newPhase, int newProgress, boolean checking) {
        Listener current;
        synchronized (lock) {
            if (phase == newPhase && progress == newProgress && !checking) return;
            phase = newPhase;
            progress = newProgress;
            if (checking) lastCheckAt = environment.now();
            current = listener;
        }
        if (current == null) return;
        main.post(() -> {
            Listener now;
            synchronized (lock) {
                now = listener;
            }
            if (now != null) now.onChanged(snapshot());
        });
    }

    private <T> void deliver(Callback<T> callback, T value) {
        main.post(() -> callback.done(value));
    }

    private static byte[] readAtMost(InputStream input, int limit) throws IOException {
        byte[] buffer = new byte[limit + 1];
        int length = 0;
        int read;
        while (length < buffer.length
                && (read = input.read(buffer, length, buffer.length - length)) != -1) {
            length += read;
        }
        if (length > limit) throw new IOException("Manifest too large");
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }
}
