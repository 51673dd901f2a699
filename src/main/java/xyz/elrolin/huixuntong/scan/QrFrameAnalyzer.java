package xyz.elrolin.huixuntong.scan;

import android.os.SystemClock;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Feeds the Y plane of live camera frames to {@link QrDecoder}.
 *
 * <p>Decodes are throttled to one per {@link #MIN_INTERVAL_MS}, and after a
 * code is found (or a frame fails) the analyzer stays disarmed until
 * {@link #rearm()}, so one code reaches the listener once.
 */
final class QrFrameAnalyzer implements ImageAnalysis.Analyzer {

    interface Listener {
        /** A code was decoded. */
        void onCode(String value);

        /** A frame could not be processed; the analyzer disarms. */
        void onFailure();
    }

    /** Minimum gap between decode attempts. */
    static final long MIN_INTERVAL_MS = 120;

    private final Listener listener;
    private final AtomicBoolean armed = new AtomicBoolean(true);
    /**
     * Starts at zero, so the first frame is never throttled.
     */
    private long lastFrameAt;

    /**
     * Reused from frame to frame without locking, so analyze calls must not overlap.
     */
    private byte[] luminance = new byte[0];
    private byte[] row = new byte[0];

    QrFrameAnalyzer(Listener listener) {
        this.listener = listener;
    }

    /** Re-arm after the previous code's prompt has been dealt with. */
    void rearm() {
        armed.set(true);
    }

    @Override
    public void analyze(ImageProxy frame) {
        // Any runtime failure or OutOfMemoryError, such as from the buffer allocation, disarms and
        // is reported once.
        try {
            // A disarmed analyzer still closes each frame in finally.
            if (!armed.get()) {
                return;
            }
            final long now = SystemClock.elapsedRealtime();
            // At 30 frames a second, about 33 ms apart, roughly every fourth frame is decoded.
            if (now - lastFrameAt < MIN_INTERVAL_MS) {
                return;
            }
            // Stamped before decoding, so a slow or failing decode still counts toward the gap.
            lastFrameAt = now;

            final int width = frame.getWidth();
            final int height = frame.getHeight();
            // Plane 0 is taken as the Y plane.
            final ImageProxy.PlaneProxy y = frame.getPlanes()[0];
            final byte[] pixels = copyLuminance(
                    y.getBuffer(), y.getRowStride(), y.getPixelStride(), width, height);

            final String value = QrDecoder.decodeFrame(pixels, width, height);
            // compareAndSet makes sure the listener fires once until rearmed.
            if (value != null && armed.compareAndSet(true, false)) {
                listener.onCode(value);
            }
        } catch (RuntimeException | OutOfMemoryError broken) {
            // Report only once, and stop analysing until rearmed.
            if (armed.compareAndSet(true, false)) {
                listener.onFailure();
            }
        } finally {
            // CameraX delivers no next frame until this one is closed.
            frame.close();
        }
    }

    /**
     * Reads the Y plane into a tightly packed buffer, allocating only when the
     * frame geometry changes.
     */
    private byte[] copyLuminance(
            ByteBuffer plane, int rowStride, int pixelStride, int width, int height) {
        // A 640x480 frame needs 307,200 bytes; the buffer is reallocated only when that product
        // changes.
        final int needed = width * height;
        if (luminance.length != needed) {
            luminance = new byte[needed];
        }
        // Only grows, so the scratch row fits the widest stride seen.
        if (row.length < rowStride) {
            row = new byte[rowStride];
        }
        return copyPlane(plane, rowStride, pixelStride, width, height, luminance, row);
    }

    /**
     * Packs an interleaved (or row-padded) plane into {@code out[width * height]}.
     * Top-left origin, {@code out[y * width + x]} — the layout
     * {@link com.google.zxing.PlanarYUVLuminanceSource} reads as-is.
     */
    static byte[] copyPlane(ByteBuffer plane, int rowStride, int pixelStride,
                            int width, int height, byte[] out, byte[] rowScratch) {
        ((Buffer) plane).rewind();
        // A tightly packed plane is copied in one bulk read.
        if (pixelStride == 1 && rowStride == width) {
            plane.get(out, 0, width * height);
            return out;
        }
        for (int y = 0; y < height; y++) {
            ((Buffer) plane).position(y * rowStride);
            // The last row may end before a full stride, so the read stops at what the buffer
            // holds.
            final int available = Math.min(rowStride, plane.remaining());
            plane.get(rowScratch, 0, available);
            if (pixelStride == 1) {
                System.arraycopy(rowScratch, 0, out, y * width, Math.min(width, available));
            } else {
                for (int x = 0; x < width; x++) {
                    // With pixelStride 2, pixel 10 sits at byte 20 of the row.
                    final int offset = x * pixelStride;
                    if (offset >= available) {
                        break;
                    }
                    out[y * width + x] = rowScratch[offset];
                }
            }
        }
        return out;
    }
}
