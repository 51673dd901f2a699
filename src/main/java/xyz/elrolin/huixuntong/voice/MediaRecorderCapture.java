/*
 * Records one mono AAC clip from the microphone into a temp file under a recording subdirectory
 * using Android's MediaRecorder, and moves it into the kept-clips directory on request. Calls run
 * start, then finish, then either keep to move the file out or discard to drop it; discard may
 * come at any point and also releases the recorder. The recorder field doubles as the identity
 * check for listener callbacks, so clearing it first mutes any later notices from that recorder.
 */
package xyz.elrolin.huixuntong.voice;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public final class MediaRecorderCapture implements VoiceRecorder.Capture {
    private final File directory;
    private final File clips;
    private MediaRecorder recorder;
    private File file;
    /**
     * Zero until start succeeds; finish treats zero as a session that never started.
     */
    private long startedAt;
    private long durationMs;
    /**
     * Set by a completed finish and by discard, turning any later finish into a no-op.
     */
    private boolean finished;

    public MediaRecorderCapture(File base, File clips) {
        directory = new File(base, "voice-recordings");
        this.clips = clips;
    }

    /**
     * Removes recorder files left behind in the recording subdirectory. Kept clips live in a
     * separate directory and are not touched here.
     */
    public static void cleanStaleFiles(final File base) {
        final File directory = new File(base, "voice-recordings");
        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            final String name = file.getName();
            // Only names shaped like the createTempFile output from start are removed; a file that
            // cannot be deleted now is queued for deletion at process exit.
            if (file.isFile() && name.startsWith("voice-") && name.endsWith(".m4a") && !file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    @Override
    public void start(final Runnable limit, final Runnable error) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Voice cache unavailable");
        }
        file = File.createTempFile("voice-", ".m4a", directory);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(16000);
        recorder.setAudioEncodingBitRate(32000);
        recorder.setMaxDuration(VoiceRecorder.MAX_DURATION_MS);
        recorder.setMaxFileSize(VoiceRecorder.MAX_BYTES);
        recorder.setOutputFile(file.getAbsolutePath());
        // Both listeners compare source with the current field, so events from a recorder already
        // handed to finish or discard are ignored.
        recorder.setOnInfoListener((source, what, extra) -> {
            if (source != recorder) {
                return;
            }
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                limit.run();
            } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                error.run();
            }
        });
        recorder.setOnErrorListener((source, what, extra) -> {
            if (source == recorder) {
                error.run();
            }
        });
        recorder.prepare();
        recorder.start();
        startedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void finish() throws IOException {
        if (finished) {
            return;
        }
        // startedAt stays zero if start threw before recorder.start, so a half-built session is
        // refused here.
        if (recorder == null || startedAt == 0L) {
            throw new IOException("Recording unavailable");
        }
        // Example: started at 10000 ms of elapsed time and finished at 75000 gives 65000, clamped
        // to 60000.
        durationMs = Math.min(
                VoiceRecorder.MAX_DURATION_MS,
                SystemClock.elapsedRealtime() - startedAt
        );
        // Cleared before stop so the listeners ignore whatever the stopping recorder reports; if
        // stop throws, finished stays false and a retry throws Recording unavailable.
        final MediaRecorder active = recorder;
        recorder = null;
        try {
            active.stop();
        } catch (RuntimeException e) {
            throw new IOException("Recording incomplete", e);
        } finally {
            // The nested finally makes release run even when reset throws.
            try {
                active.reset();
            } finally {
                active.release();
            }
        }
        finished = true;
    }

    @Override
    public long durationMs() {
        return durationMs;
    }

    @Override
    public long size() {
        // Reads 0 after keep or discard, since file is then null.
        return finished && file != null ? file.length() : 0L;
    }

    @Override
    public File keep() throws IOException {
        if (!finished || file == null) {
            throw new IOException("Recording unavailable");
        }
        // file is nulled after the move so a later discard cannot delete the kept clip.
        final File destination = VoiceClips.newClip(clips);
        if (!file.renameTo(destination)) {
            throw new IOException("Recording could not be kept");
        }
        file = null;
        return destination;
    }

    @Override
    public void discard() {
        final MediaRecorder active = recorder;
        recorder = null;
        if (active != null) {
            try {
                active.reset();
            } catch (RuntimeException ignored) {
            }
            try {
                active.release();
            } catch (RuntimeException ignored) {
            }
        }
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
        file = null;
        finished = true;
    }
}
