/*
 * Runs one microphone recording at a time, driven through a Handler: prepare checks or requests
 * permission, then start, stop or cancel work a Capture built by the factory. Each start needs a
 * fresh prepare, because every exit path goes through invalidate, which discards the capture and
 * clears prepared. The 60 s limit is enforced both by the capture's own notice and by a Handler
 * timer; after it the finished capture waits up to 20 s for stop or cancel. pause, resume and
 * permissionResult steer the pending permission reply.
 */
package xyz.elrolin.huixuntong.voice;

import android.os.Handler;

import java.io.File;

/** Owns a bounded native recording session and its microphone permission interaction. */
public final class VoiceRecorder {
    static final long MIN_DURATION_MS = 1_000L;
    private static final long DECISION_TIMEOUT_MS = 20_000L;
    public static final int MAX_DURATION_MS = 60_000;
    public static final int MAX_BYTES = 5 * 1024 * 1024;

    public interface Host {
        boolean hasPermission();
        void requestPermission();
    }

    public interface CaptureFactory {
        Capture create();
    }

    /**
     * Used as start, finish, then keep or discard; finish may be called twice, since stop calls it
     * again after reachedLimit already did.
     */
    public interface Capture {
        void start(Runnable maxDuration, Runnable failed) throws Exception;
        void finish() throws Exception;
        long durationMs();
        long size();
        File keep() throws Exception;
        void discard();
    }

    public interface Events {
        void onLimit(int durationMs);
        void onCanceled(String reason);
    }

    public interface Reply<T> {
        void ok(T value);
        void error(String code);
    }

    /**
     * requested tells whether a system prompt was involved; granted is read from the host when the
     * reply is sent.
     */
    public static final class Permission {
        public final boolean granted;
        public final boolean requested;
        Permission(boolean granted, boolean requested) {
            this.granted = granted;
            this.requested = requested;
        }
    }

    public static final class Clip {
        public final File file;
        public final long durationMs;
        public final long bytes;
        public Clip(File file, long durationMs, long bytes) {
            this.file = file;
            this.durationMs = durationMs;
            this.bytes = bytes;
        }
    }

    private final Host host;
    private final Events events;
    private final CaptureFactory factory;
    private final Handler handler;
    /**
     * Kept as fields so removeCallbacks cancels exactly the posted instances.
     */
    private final Runnable durationLimit = this::reachedLimit;
    private final Runnable decisionTimeout = () -> invalidate("timeout");
    private Reply<Permission> pendingPermission;
    private Capture capture;
    private boolean prepared;
    private boolean closed;
    private boolean limitReached;
    /**
     * True while the system permission prompt is up, so pause can ignore the activity pause it
     * causes.
     */
    private boolean permissionPrompt;

    public VoiceRecorder(Host host, Events events, CaptureFactory factory, Handler handler) {
        this.host = host;
        this.events = events;
        this.factory = factory;
        this.handler = handler;
    }

    public void prepare(Reply<Permission> callback) {
        if (closed) {
            callback.error("not_available");
            return;
        }
        // A prepare during a prompt or a live capture is refused instead of replacing it.
        if (permissionPrompt || capture != null) {
            callback.error("busy");
            return;
        }
        // Drops leftover state first; an unanswered earlier permission reply is answered canceled.
        invalidate(null);
        prepared = true;
        if (host.hasPermission()) {
            callback.ok(new Permission(true, false));
            return;
        }
        pendingPermission = callback;
        permissionPrompt = true;
        // If the request throws, state is rolled back so a later prepare is not answered busy.
        try {
            host.requestPermission();
        } catch (RuntimeException e) {
            permissionPrompt = false;
            pendingPermission = null;
            prepared = false;
            callback.error("permission_denied");
        }
    }

    public String start() {
        if (closed) {
            return "not_available";
        }
        if (!prepared) {
            return "not_prepared";
        }
        // Checked again because permission may have been revoked since prepare.
        if (!host.hasPermission()) {
            return "permission_denied";
        }
        if (permissionPrompt || pendingPermission != null || capture != null) {
            return "busy";
        }
        try {
            capture = factory.create();
            capture.start(this::reachedLimit, this::recordingFailed);
            // Second trigger alongside the capture's own limit notice; limitReached makes
            // whichever fires later a no-op.
            handler.postDelayed(durationLimit, MAX_DURATION_MS);
            return null;
        } catch (Exception e) {
            // Discards the partly started capture and clears prepared, so the caller must prepare
            // again.
            invalidate(null);
            return "recording_failed";
        }
    }

    public void stop(Reply<Clip> callback) {
        if (closed || !prepared || capture == null) {
            callback.error("not_recording");
            return;
        }
        // After the limit, finish returns at once and the clipped recording can still be kept.
        // Example: 800 ms gives too_short; 1500 ms with 0 bytes gives invalid_audio.
        try {
            capture.finish();
            final long duration = capture.durationMs();
            final long size = capture.size();
            if (duration < MIN_DURATION_MS) {
                callback.error("too_short");
                return;
            }
            if (duration > MAX_DURATION_MS || size <= 0L || size > MAX_BYTES) {
                callback.error("invalid_audio");
                return;
            }
            callback.ok(new Clip(capture.keep(), duration, size));
        } catch (Exception e) {
            callback.error("recording_failed");
        } finally {
            // Runs after the reply, on success too; keep has already moved the file, so discard
            // leaves it in place.
            invalidate(null);
        }
    }

    public void cancel() {
        invalidate(null);
    }

    public void permissionResult() {
        permissionPrompt = false;
        completePermission();
    }

    /** Completes a pending permission request once no prompt is showing. */
    public void resume() {
        if (!permissionPrompt) {
            completePermission();
        }
    }

    public void pause() {
        // A live capture is dropped even while a prompt is marked as showing.
        if (permissionPrompt && capture == null) {
            // The system permission request also pauses the activity; that is not an interruption.
            return;
        }
        invalidate("interrupted");
    }

    public void close() {
        closed = true;
        invalidate(null);
    }

    private void completePermission() {
        final Reply<Permission> callback = pendingPermission;
        if (callback == null) {
            return;
        }
        pendingPermission = null;
        // If the session is no longer prepared, no reply is sent and the state is cleared.
        if (!prepared) {
            invalidate(null);
            return;
        }
        callback.ok(new Permission(host.hasPermission(), true));
    }

    private void reachedLimit() {
        // Both the capture listener and the Handler timer can land here; only the first one acts.
        if (capture == null || limitReached) {
            return;
        }
        try {
            capture.finish();
            limitReached = true;
            // capture stays set so stop can still keep the finished clip.
            handler.removeCallbacks(durationLimit);
            // Leaves a limited time to stop or cancel after the limit before the session is dropped.
            handler.postDelayed(decisionTimeout, DECISION_TIMEOUT_MS);
            events.onLimit(MAX_DURATION_MS);
        } catch (Exception e) {
            recordingFailed();
        }
    }

    private void recordingFailed() {
        invalidate("recording_failed");
    }

    private void invalidate(String reason) {
        // Reply and hadRecording are read before the fields are cleared, because the notifications
        // come last.
        final Reply<Permission> callback = pendingPermission;
        final boolean hadRecording = capture != null;
        handler.removeCallbacks(durationLimit);
        handler.removeCallbacks(decisionTimeout);
        if (capture != null) {
            capture.discard();
        }
        capture = null;
        pendingPermission = null;
        prepared = false;
        limitReached = false;
        // The permission reply gets the given reason, or canceled when none is given.
        if (callback != null) {
            callback.error(reason == null ? "canceled" : reason);
        }
        // onCanceled fires only when a reason is given and a recording existed, so stop, cancel
        // and close stay silent.
        if (reason != null && hadRecording && !closed) {
            events.onCanceled(reason);
        }
    }
}
