/*
 * Probes a video behind a content Uri. probe opens a MediaExtractor, takes the first video track
 * and the first audio track, and reads size, rotation, duration and HDR transfer from their
 * formats. It then walks the video samples to measure frame rate and bitrate. The file size comes
 * from a content-resolver descriptor, and MediaMetadataRetriever supplies rotation and duration
 * when the format lacks them. Lookup helpers return fallbacks instead of throwing, so only an
 * unreadable source or a missing video track fails the probe, as a FormatException.
 */
package xyz.elrolin.huixuntong.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Reads basic metadata and sample statistics of a video.
 */
public final class VideoProbe {
    /**
     * Wall-clock limit on the sample walk, two seconds measured with System.nanoTime.
     */
    private static final long SAMPLE_SCAN_BUDGET_NANOS = 2_000_000_000L;
    /**
     * Caps the sample walk at 43,200 frames, whichever of this and the time budget ends it first.
     */
    private static final int SAMPLE_SCAN_LIMIT = 12 * 60 * 60;
    private static final int SAMPLE_BUFFER_DEFAULT = 1 << 20;
    /**
     * Largest buffer SampleReader will grow to (16 MiB); at this size a failed read ends the scan.
     */
    static final int SAMPLE_BUFFER_LIMIT = 16 << 20;
    private static final int TRANSFER_ST2084 = 6;
    private static final int TRANSFER_HLG = 7;
    /**
     * Sentinel from SampleReader.read, kept apart from -1 and other sizes so only it stops the
     * scan.
     */
    private static final long UNREADABLE = -2;

    public static final class FormatException extends IOException {
        FormatException(String message) {
            super(message);
        }
    }

    public static final class Stats {
        /**
         * Zero when the descriptor cannot be opened or reports no size.
         */
        public long sizeBytes;
        public String videoCodec;
        /**
         * Width and height are in display orientation, swapped for a 90 or 270 degree rotation.
         */
        public int width;
        public int height;
        /**
         * Bits per second over the scanned samples, zero when no media time is known.
         */
        public long bitrate;
        public long durationMs;
        public double frameRate;
        /**
         * Stays null, with zero channels, when no track has an audio mime type.
         */
        public String audioCodec;
        public int audioChannels;
        public boolean hdr;
    }

    private VideoProbe() {
    }

    public static Stats probe(Context context, Uri source) throws IOException {
        Stats stats = new Stats();
        stats.sizeBytes = sizeOf(context, source);
        MediaExtractor extractor = new MediaExtractor();
        try {
            try {
                // Any failure to open the source is rethrown as FormatException, so callers can
                // tell an unusable video from other I/O errors.
                extractor.setDataSource(context, source, null);
            } catch (IOException | RuntimeException e) {
                throw new FormatException("Unreadable video: " + e.getMessage());
            }
            int videoTrack = -1;
            MediaFormat video = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                // Only the first video track and the first audio track are used; later ones of
                // either kind are ignored.
                if (videoTrack < 0 && mime.startsWith("video/")) {
                    videoTrack = i;
                    video = format;
                } else if (stats.audioCodec == null && mime.startsWith("audio/")) {
                    stats.audioCodec = codecName(mime);
                    stats.audioChannels = intOf(format,
                            MediaFormat.KEY_CHANNEL_COUNT, 0);
                }
            }
            if (video == null) {
                throw new FormatException("No video track");
            }
            stats.videoCodec =
                    codecName(video.getString(MediaFormat.KEY_MIME));
            int storedWidth =
                    intOf(video, MediaFormat.KEY_WIDTH, 0);
            int storedHeight =
                    intOf(video, MediaFormat.KEY_HEIGHT, 0);
            boolean quarterTurn =
                    rotationOf(context, source, video) % 180 != 0;
            stats.width = quarterTurn ? storedHeight : storedWidth;
            stats.height = quarterTurn ? storedWidth : storedHeight;
            // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds; a missing
            // key leaves zero.
            stats.durationMs = Math.max(0, longOf(video,
                    MediaFormat.KEY_DURATION, 0) / 1000);
            stats.hdr = isHdr(video);
            // Runs after durationMs is set, because scanSamples falls back to that duration for
            // bitrate when too few samples are seen.
            scanSamples(extractor, videoTrack, stats,
                    intOf(video, MediaFormat.KEY_FRAME_RATE, 0),
                    intOf(video, MediaFormat.KEY_MAX_INPUT_SIZE, 0));
            // The retriever is asked only after the scan, so its duration never feeds the bitrate
            // fallback.
            if (stats.durationMs <= 0) {
                stats.durationMs = durationFromRetriever(context, source);
            }
        } finally {
            extractor.release();
        }
        return stats;
    }

    private static void scanSamples(
            MediaExtractor extractor,
            int videoTrack,
            Stats stats,
            int declaredFrameRate,
            int maximumSampleSize) {
        // Only the video track is selected, so getSampleTime and advance step through video
        // samples alone.
        extractor.selectTrack(videoTrack);
        final SampleReader reader = new SampleReader(maximumSampleSize);
        long deadline = System.nanoTime() + SAMPLE_SCAN_BUDGET_NANOS;
        long firstUs = -1;
        long lastUs = -1;
        long frames = 0;
        long totalBytes = 0;
        while (frames < SAMPLE_SCAN_LIMIT) {
            final long time = extractor.getSampleTime();
            if (time < 0) {
                break;
            }
            final long size;
            // From Android P the extractor reports the sample size directly; older releases copy
            // each sample into a buffer to learn it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                size = extractor.getSampleSize();
            } else {
                size = reader.read(extractor);
            }
            if (size == UNREADABLE) {
                break;
            }
            if (firstUs < 0) {
                firstUs = time;
            }
            lastUs = Math.max(lastUs, time);
            frames++;
            // Non-positive sizes still count as frames but add no bytes.
            if (size > 0) {
                totalBytes += size;
            }
            if (!extractor.advance() || System.nanoTime() > deadline) {
                break;
            }
        }
        double seconds = (lastUs - firstUs) / 1_000_000d;
        stats.frameRate = frameRate(frames, seconds, declaredFrameRate);
        // frames samples span frames - 1 intervals, so the observed span is stretched by one
        // interval. Example: 31 samples from 0 to 1,000,000 us give 1.0 s observed, 1.033 s of
        // media and a frame rate of 30.
        double mediaSeconds = frames > 1 && seconds > 0
                ? seconds * frames / (frames - 1)
                : stats.durationMs / 1000d;
        stats.bitrate = mediaSeconds > 0
                ? Math.round(totalBytes * 8 / mediaSeconds) : 0;
    }

    static double frameRate(
            long frames,
            double observedSeconds,
            int declaredFrameRate) {
        // Needs at least two samples over a positive span; otherwise the declared rate is used,
        // with negatives clamped to 0.
        return frames >= 2 && observedSeconds > 0
                ? (frames - 1) / observedSeconds
                : Math.max(0, declaredFrameRate);
    }

    static String codecName(String mime) {
        if (mime == null) {
            return null;
        }
        // Lowercased with Locale.ROOT so matching does not depend on the device locale; an unknown
        // mime is returned unchanged.
        switch (mime.toLowerCase(Locale.ROOT)) {
            case "video/avc": return "avc";
            case "video/hevc": return "hevc";
            case "video/mp4v-es": return "mpeg4";
            case "video/3gpp": return "h263";
            case "video/x-vnd.on2.vp8": return "vp8";
            case "video/x-vnd.on2.vp9": return "vp9";
            case "video/av01": return "av1";
            case "audio/mp4a-latm": return "aac";
            case "audio/mpeg": return "mp3";
            case "audio/ac3": return "ac3";
            case "audio/amr-wb": return "amr-wb";
            case "audio/3gpp": return "amr-nb";
            case "audio/opus": return "opus";
            case "audio/vorbis": return "vorbis";
            default: return mime;
        }
    }

    /**
     * HDR here means the color transfer is ST 2084 or HLG; a format without the key counts as SDR.
     */
    private static boolean isHdr(MediaFormat video) {
        if (!video.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
            return false;
        }
        int transfer = video.getInteger(MediaFormat.KEY_COLOR_TRANSFER);
        return transfer == TRANSFER_ST2084 || transfer == TRANSFER_HLG;
    }

    private static final class SampleReader {
        private int capacity;
        private ByteBuffer buffer;

        SampleReader(int requested) {
            // The requested size, taken from KEY_MAX_INPUT_SIZE, is capped at SAMPLE_BUFFER_LIMIT;
            // zero or negative falls back to 1 MiB.
            this.capacity = requested > 0
                    ? Math.min(requested, SAMPLE_BUFFER_LIMIT)
                    : SAMPLE_BUFFER_DEFAULT;
        }

        /**
         * Retries the same sample with a doubled buffer each time readSampleData throws
         * IllegalArgumentException, e.g. 1, 2, 4, 8, 16 MiB, and returns UNREADABLE once the limit
         * has failed too.
         */
        long read(MediaExtractor extractor) {
            while (true) {
                if (buffer == null) {
                    buffer = ByteBuffer.allocateDirect(capacity);
                }
                buffer.clear();
                try {
                    return extractor.readSampleData(buffer, 0);
                } catch (IllegalArgumentException e) {
                    if (capacity >= SAMPLE_BUFFER_LIMIT) {
                        return UNREADABLE;
                    }
                    capacity = (int) Math.min(
                            capacity * 2L, SAMPLE_BUFFER_LIMIT);
                    // Clearing the buffer makes the next loop pass allocate one at the new
                    // capacity.
                    buffer = null;
                }
            }
        }
    }

    private static int rotationOf(
            Context context, Uri source, MediaFormat video) {
        // Prefers rotation from the track format; the retriever is consulted only when the key is
        // absent, and any failure there, including an unparsable value, gives 0.
        if (video.containsKey(MediaFormat.KEY_ROTATION)) {
            return normalizeRotation(
                    video.getInteger(MediaFormat.KEY_ROTATION));
        }
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(context, source);
            String value = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return value != null
                    ? normalizeRotation(Integer.parseInt(value.trim())) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            release(metadata);
        }
    }

    /**
     * Wraps into 0..359 and rounds down to a multiple of 90: -90 becomes 270 and 100 becomes 90.
     */
    static int normalizeRotation(int degrees) {
        int normalized = ((degrees % 360) + 360) % 360;
        return normalized - normalized % 90;
    }

    private static long durationFromRetriever(Context context, Uri source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, source);
            String value = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The retriever reports milliseconds; a missing or unparsable value gives 0.
            return value != null ? Long.parseLong(value.trim()) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            release(retriever);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Releasing is best effort.
        }
    }

    static long sizeOf(Context context, Uri source) {
        try (ParcelFileDescriptor descriptor = context.getContentResolver()
                .openFileDescriptor(source, "r")) {
            // A negative stat size from the descriptor is clamped to 0.
            return descriptor == null
                    ? 0 : Math.max(0, descriptor.getStatSize());
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static int intOf(
            MediaFormat video, String key, int fallback) {
        try {
            // Type mismatches and other runtime failures in the format lookup give the fallback
            // instead of aborting the probe.
            return video.containsKey(key)
                    ? video.getInteger(key) : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long longOf(
            MediaFormat video, String key, long fallback) {
        try {
            return video.containsKey(key)
                    ? video.getLong(key) : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
