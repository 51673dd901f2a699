/*
 * Keeps one process-wide update state for the app and drives it from check to install. A
 * background check reads a public key and re-verifies the signed release manifest cached in shared
 * preferences. It then fetches and verifies a fresh one, rejecting it if its versionCode drops or
 * if its identity changes under the same versionCode. Accepted releases are applied through posts
 * to the main thread, and changed() reports each phase to one Listener. proceed downloads the APK
 * on the worker thread, checks its package name, version and signer against the installed app, and
 * then starts the system installer. If installs from this app are not allowed, it opens the
 * settings screen, and onResume retries once the user returns.
 */
package xyz.elrolin.huixuntong.update;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import xyz.elrolin.huixuntong.BuildConfig;
import xyz.elrolin.huixuntong.R;
import xyz.elrolin.huixuntong.network.AppEndpoints;
import xyz.elrolin.huixuntong.security.P256Signature;
import xyz.elrolin.huixuntong.security.SignedDataException;

/** Public state and actions for the app's update prompt. */
public final class AppUpdates {
    /**
     * changed() is the only writer of phase and progress, and each call notifies the listener.
     */
    public enum Phase {
        IDLE, DOWNLOADING, READY, INSTALLING, PERMISSION_REQUIRED, DOWNLOAD_FAILED, INSTALL_FAILED
    }

    /**
     * FAILED comes only from an exception in a check that ran; skipped checks answer REQUIRED if a
     * release is already held, otherwise UP_TO_DATE.
     */
    public enum CheckResult { UP_TO_DATE, REQUIRED, FAILED }
    public interface CheckCallback { void onChecked(CheckResult result); }
    public interface Listener { void onChanged(State state); }

    /**
     * A null release gives a null version and zero versionCode and bytes, which is the state
     * before any update is accepted.
     */
    public static final class State {
        public final String version;
        public final long versionCode;
        public final long bytes;
        public final Phase phase;
        public final int progress;
        State(ApkUpdateManifest release, Phase phase, int progress) {
            this.version = release == null ? null : release.version;
            this.versionCode = release == null ? 0 : release.versionCode;
            this.bytes = release == null ? 0 : release.bytes;
            this.phase = phase;
            this.progress = progress;
        }
    }

    /**
     * The raw signed manifest is stored under KEY_MANIFEST as UTF-8 text and verified again on
     * every check before it is used.
     */
    static final String PREFERENCES = "apk_update_v1";
    static final String KEY_MANIFEST = "manifest";
    /**
     * Appended to the package name, this forms the FileProvider authority that install uses.
     */
    static final String FILE_PROVIDER_SUFFIX = ".apk-updates";
    /**
     * 5 * 60 * 1000 = 300000 ms, compared against elapsedRealtime, so wall-clock changes do not
     * shorten or stretch it.
     */
    static final long CHECK_INTERVAL_MILLIS = 5 * 60 * 1000L;
    /**
     * get wires these to ApkUpdateDownload::policy and a key read from a raw resource; the
     * constructor accepts any implementation.
     */
    interface Policy { byte[] fetch() throws IOException; }
    interface PolicyKey { PublicKey read() throws IOException, SignedDataException; }

    private static AppUpdates instance;
    private final Context context;
    private final SharedPreferences preferences;
    private final File directory;
    private final int installedVersionCode;
    private final boolean policyNamesThisApp;
    private final Policy policy;
    private final PolicyKey policyKey;
    private final Executor worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * Non-null means an update is required; it holds the newest accepted manifest whose
     * versionCode is above the installed one.
     */
    private ApkUpdateManifest release;
    private Phase phase = Phase.IDLE;
    private int progress;
    /**
     * elapsedRealtime of the last started check; 0 means none has run yet.
     */
    private long lastCheck;
    private boolean checking;
    /**
     * Verified APK for the current release; accept clears it whenever release is replaced.
     */
    private File readyApk;
    /**
     * Set when install sent the user to the settings screen; onResume consumes it once.
     */
    private boolean permissionPending;

    AppUpdates(Context context, int installedVersionCode, boolean policyNamesThisApp, Policy policy,
               PolicyKey policyKey, Executor worker) {
        // Keeping only the application context means the singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.installedVersionCode = installedVersionCode;
        this.policyNamesThisApp = policyNamesThisApp;
        this.policy = policy;
        this.policyKey = policyKey;
        this.worker = worker;
        preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        directory = new File(this.context.getCacheDir(), "apk-updates");
    }

    public static AppUpdates get(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            boolean policyNamesThisApp = ApkUpdateManifest.PACKAGE_NAME.equals(app.getPackageName());
            // A single daemon thread runs checks and downloads in submission order, so a download
            // queued behind a check waits for it.
            instance = new AppUpdates(
                    app, BuildConfig.VERSION_CODE, policyNamesThisApp, ApkUpdateDownload::policy,
                    () -> { try (InputStream key = app.getResources().openRawResource(R.raw.resource_pack_public_key)) {
                        return P256Signature.readP256PublicKey(key); } },
                    Executors.newSingleThreadExecutor(r -> {
                        Thread thread = new Thread(r, "app-update");
                        thread.setDaemon(true); return thread; }));
        }
        return instance;
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public State state() { return new State(release, phase, progress); }
    public boolean required() { return release != null; }

    /**
     * Example: with lastCheck at 1000000 ms, an unforced call at 1200000 is skipped (200000 <
     * 300000) and answers from the current release; a call at 1300000 runs.
     */
    public void check(boolean force, CheckCallback callback) {
        boolean disabled = AppEndpoints.isDevelopment() || !policyNamesThisApp;
        boolean due = force || lastCheck == 0 ||
                SystemClock.elapsedRealtime() - lastCheck >= CHECK_INTERVAL_MILLIS;
        if (disabled || checking || phase == Phase.DOWNLOADING || !due) {
            if (callback != null)
                callback.onChecked(disabled
                        ? CheckResult.UP_TO_DATE
                        : release != null ? CheckResult.REQUIRED : CheckResult.UP_TO_DATE);
            return;
        }
        // lastCheck is set before the work starts, so failed checks also count toward the
        // interval, and checking blocks overlapping runs until the result is posted.
        lastCheck = SystemClock.elapsedRealtime();
        checking = true;
        worker.execute(() -> {
            CheckResult result;
            try {
                PublicKey key = policyKey.read();
                String cachedText = preferences.getString(KEY_MANIFEST, "");
                ApkUpdateManifest cached = null;
                if (!cachedText.isEmpty()) {
                    // A cached copy that no longer verifies with the current key is removed, so
                    // later checks do not try it again.
                    try { cached = ApkUpdateManifest.verify(cachedText.getBytes(StandardCharsets.UTF_8), key); }
                    catch (SignedDataException e) { preferences.edit().remove(KEY_MANIFEST).apply(); }
                }
                // The cached release is applied before the network fetch, so a stored update still
                // surfaces when the fetch fails.
                if (cached != null) accept(cached);
                byte[] manifest = policy.fetch();
                ApkUpdateManifest parsed = ApkUpdateManifest.verify(manifest, key);
                // Rollback guard: a cached versionCode of 12 and a fetched one of 11 give FAILED,
                // and the stored manifest is kept.
                if (cached != null && parsed.versionCode < cached.versionCode)
                    throw new IOException("Older update policy");
                // The same versionCode must keep an identical sha256, size and version name; any
                // difference gives FAILED.
                if (cached != null && parsed.versionCode == cached.versionCode &&
                        (!parsed.sha256.equals(cached.sha256) || parsed.bytes != cached.bytes ||
                                !parsed.version.equals(cached.version)))
                    throw new IOException("Changed release identity");
                // The new manifest is stored only after both guards pass.
                preferences.edit().putString(KEY_MANIFEST,
                        new String(manifest, StandardCharsets.UTF_8)).apply();
                accept(parsed);
                result = parsed.requiresUpdate(installedVersionCode)
                        ? CheckResult.REQUIRED
                        : CheckResult.UP_TO_DATE;
            } catch (Exception failure) {
                // Failures in key reading, fetching or verification all end here; any earlier
                // accept for the cached copy has already been posted.
                result = CheckResult.FAILED;
            }
            CheckResult finalResult = result;
            // The main looper runs posts in order, so accept's posts from this run are applied
            // before checking is cleared and the callback runs.
            main.post(() -> {
                checking = false;
                if (callback != null) callback.onChecked(finalResult);
            });
        });
    }

    public void proceed(Context context) {
        // Ignored without a release or while a download runs; a verified APK is reused instead of
        // being downloaded again.
        if (release == null || phase == Phase.DOWNLOADING) return;
        if (readyApk != null) install(context);
        else download(context);
    }

    public void onResume(Context context) {
        // Acts only after install set permissionPending; if the permission is still missing, the
        // phase becomes PERMISSION_REQUIRED with progress 0.
        if (!permissionPending) return;
        permissionPending = false;
        if (canInstallPackages()) install(context);
        else changed(Phase.PERMISSION_REQUIRED, 0);
    }

    /**
     * Ignores manifests that need no update, are older than the held one, or share its
     * versionCode, so the held release and its readyApk stay. Example: with release 12 held, a
     * parsed 13 replaces it and resets to IDLE, while a parsed 12 is ignored.
     */
    private void accept(ApkUpdateManifest parsed) {
        main.post(() -> {
            if (!parsed.requiresUpdate(installedVersionCode) ||
                    (release != null && release.versionCode > parsed.versionCode)) return;
            if (release != null && release.versionCode == parsed.versionCode) return;
            release = parsed;
            readyApk = null;
            changed(Phase.IDLE, 0);
        });
    }

    private void download(Context context) {
        // Captured so the identity check after verification can tell if accept replaced the
        // release during the download.
        ApkUpdateManifest target = release;
        changed(Phase.DOWNLOADING, 0);
        worker.execute(() -> {
            try {
                int[] reported = { -1 };
                File apk = ApkUpdateDownload.download(directory, target, (done, total) -> {
                    // Example: 512 of 2048 bytes gives 25; a post is made only when the whole
                    // percentage changes.
                    int updated = (int) (done * 100 / total);
                    if (updated == reported[0]) return;
                    reported[0] = updated;
                    // Late progress posts are dropped once the phase has moved past DOWNLOADING.
                    main.post(() -> { if (phase == Phase.DOWNLOADING) changed(Phase.DOWNLOADING, updated); });
                });
                // Package checks run on the worker before the file is recorded as ready.
                verifyPackage(apk, target);
                main.post(() -> {
                    // The release changed mid-download, so this APK is dropped and the new release
                    // waits at IDLE.
                    if (release != target) { changed(Phase.IDLE, 0); return; }
                    readyApk = apk;
                    changed(Phase.READY, 100);
                    install(context);
                });
            } catch (Exception failure) {
                // readyApk stays null here, so the next proceed downloads again.
                main.post(() -> changed(Phase.DOWNLOAD_FAILED, 0));
            }
        });
    }

    private void verifyPackage(File apk, ApkUpdateManifest expected) throws IOException,
            PackageManager.NameNotFoundException {
        // The archive and the installed package are read with the same flags so their signing data
        // can be compared.
        PackageManager packageManager = context.getPackageManager();
        int flags = signatureFlags(Build.VERSION.SDK_INT);
        PackageInfo candidate = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
        // The candidate must have this app's package name, a versionCode (the long form from P on)
        // equal to the manifest's, and the manifest's version name.
        if (candidate == null || !context.getPackageName().equals(candidate.packageName) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? candidate.getLongVersionCode() : candidate.versionCode) != expected.versionCode ||
                !expected.version.equals(candidate.versionName))
            throw new IOException("Wrong APK identity");
        if (!signedLikeInstalled(candidate, installed, Build.VERSION.SDK_INT))
            throw new IOException("Different APK signer");
    }

    // With a single signer on both sides, the candidate's rotation history must include the installed signer.
    static boolean signedLikeInstalled(PackageInfo candidate, PackageInfo installed, int sdk) {
        // Before P, or without signingInfo on either side, the legacy signatures arrays are
        // compared.
        if (sdk < Build.VERSION_CODES.P || candidate.signingInfo == null ||
                installed.signingInfo == null) return sameSigners(candidate.signatures, installed.signatures);
        SigningInfo candidateSigning = candidate.signingInfo;
        SigningInfo installedSigning = installed.signingInfo;
        // With several signers on either side, the content signer sets must match exactly, and
        // rotation history is not consulted.
        if (candidateSigning.hasMultipleSigners() || installedSigning.hasMultipleSigners())
            return sameSigners(candidateSigning.getApkContentsSigners(), installedSigning.getApkContentsSigners());
        // Example: installed signed by A, candidate signed by B after rotating from A; its history
        // [A, B] contains A, so the check passes.
        Signature[] history = candidateSigning.getSigningCertificateHistory();
        Signature[] current = installedSigning.getApkContentsSigners();
        return history != null && current != null && current.length == 1 &&
                Arrays.asList(history).contains(current[0]);
    }

    private static boolean sameSigners(Signature[] candidate, Signature[] installed) {
        // Null, empty or unequal-length arrays fail; otherwise every installed signature must
        // appear in the candidate.
        if (candidate == null || installed == null || candidate.length == 0 ||
                candidate.length != installed.length) return false;
        for (Signature signature : installed)
            if (!Arrays.asList(candidate).contains(signature)) return false;
        return true;
    }

    private void install(Context ui) {
        if (readyApk == null || release == null) return;
        try {
            // Without the permission, the per-app settings screen opens and onResume resumes the
            // install when the user returns.
            if (!canInstallPackages()) {
                permissionPending = true;
                changed(Phase.PERMISSION_REQUIRED, 100);
                start(ui, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())));
                return;
            }
            // The file is exposed through a content URI with a read grant, so the installer can
            // open it without direct file access.
            Uri uri = FileProvider.getUriForFile(
                    context, context.getPackageName() + FILE_PROVIDER_SUFFIX, readyApk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("微信通更新", uri));
            changed(Phase.INSTALLING, 100);
            start(ui, install);
        } catch (RuntimeException failure) {
            // FileProvider or startActivity errors, such as a missing installer activity, end
            // here; clearing the pending flag keeps onResume from retrying.
            permissionPending = false;
            changed(Phase.INSTALL_FAILED, 100);
        }
    }

    private boolean canInstallPackages() {
        // Before O there is no per-app install permission to check, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                context.getPackageManager().canRequestPackageInstalls();
    }

    private static void start(Context ui, Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(ui instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ui.startActivity(intent);
    }

    private void changed(Phase nextPhase, int nextProgress) {
        phase = nextPhase;
        progress = nextProgress;
        if (listener != null) listener.onChanged(state());
    }

    /**
     * From P on, both flags are requested, so signingInfo and the legacy signatures are both
     * filled and signedLikeInstalled can fall back.
     */
    static int signatureFlags(int sdk) {
        return sdk >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
    }

}
