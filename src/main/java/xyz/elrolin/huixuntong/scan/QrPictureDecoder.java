package xyz.elrolin.huixuntong.scan;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a QR code out of a picture the user already has — a saved invite image,
 * a screenshot, a download. Decoding happens on this device.
 */
public final class QrPictureDecoder {

    /** Largest edge the QR search tries first. */
    static final int MAX_EDGE = 1600;

    /** Edge of the second, smaller attempt. */
    static final int SMALL_EDGE = 800;

    /**
     * Signals that a file was not an image this build can read, as opposed to a
     * bug in it.
     */
    public static final class UnreadableException extends IOException {
        UnreadableException(String detail) {
            super(detail);
        }
    }

    private QrPictureDecoder() {
    }

    /** The QR text, or null when the picture holds no readable code. */
    public static String decode(ContentResolver resolver, Uri picture)
            throws UnreadableException {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read and no pixels are allocated; the stream is
        // opened again below because this one is consumed.
        openAndDecode(resolver, picture, bounds);
        // BitmapFactory reports a failed bounds read as -1, which this treats as not an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new UnreadableException("Not an image");
        }

        // Sampling keeps a full-resolution photo from costing memory it never needed.
        final BitmapFactory.Options sampled = new BitmapFactory.Options();
        // A 4000x3000 photo gets sample 2 and decodes at 2000x1500; a 3199-pixel longer edge stays
        // at sample 1.
        sampled.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        sampled.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap bitmap = openAndDecode(resolver, picture, sampled);
        if (bitmap == null) {
            throw new UnreadableException("Undecodable image");
        }
        try {
            return decode(bitmap);
        } finally {
            // Recycled in finally, whether or not a code was found.
            bitmap.recycle();
        }
    }

    /** Tries at {@link #MAX_EDGE}, then at {@link #SMALL_EDGE} when the bitmap is larger than that. */
    static String decode(Bitmap bitmap) {
        final String found = decodeAt(bitmap, MAX_EDGE);
        if (found != null) {
            return found;
        }
        // A bitmap already within 800 would give the same pixels as the first try, so it is not
        // retried.
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > SMALL_EDGE) {
            return decodeAt(bitmap, SMALL_EDGE);
        }
        return null;
    }

    /** The largest power-of-two sample that keeps the longer edge at or above {@link #MAX_EDGE}. */
    static int sampleSize(int width, int height) {
        final int largest = Math.max(width, height);
        int sample = 1;
        // A 3200-pixel edge gives 3200 / 2 = 1600, so sample 2; 6400 gives sample 4, leaving 1600.
        while (largest / (sample * 2) >= MAX_EDGE) {
            sample *= 2;
        }
        return sample;
    }

    /** The size that fits within {@code maxEdge}, never upscaled. */
    static int[] scaledSize(int width, int height, int maxEdge) {
        // 2000x1500 at 1600 scales by 0.8 to 1600x1200, and at 800 to 800x600; the max with 1
        // keeps a 5000x1 strip one pixel high.
        final double scale = Math.min(1.0, (double) maxEdge / Math.max(width, height));
        return new int[] {
                Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale)),
        };
    }

    /** Downscales to the budget when needed and reads the pixels. */
    private static String decodeAt(Bitmap bitmap, int maxEdge) {
        final int[] size = scaledSize(bitmap.getWidth(), bitmap.getHeight(), maxEdge);
        final Bitmap scaled;
        // Unchanged size reuses the bitmap; only a scaled copy is recycled below, never the
        // caller's bitmap.
        if (size[0] == bitmap.getWidth() && size[1] == bitmap.getHeight()) {
            scaled = bitmap;
        } else {
            scaled = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        }
        try {
            final int width = scaled.getWidth();
            final int height = scaled.getHeight();
            // One int per pixel: 1600x1200 needs 1,920,000 ints, about 7.7 MB.
            final int[] argb = new int[width * height];
            scaled.getPixels(argb, 0, width, 0, 0, width, height);
            return QrDecoder.decodePixels(argb, width, height);
        } finally {
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
    }

    private static Bitmap openAndDecode(ContentResolver resolver, Uri uri,
                                        BitmapFactory.Options options)
            throws UnreadableException {
        try (InputStream input = resolver.openInputStream(uri)) {
            // A provider may return no stream; that counts as unreadable.
            if (input == null) {
                throw new UnreadableException("No stream");
            }
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | SecurityException | IllegalArgumentException unreadable) {
            // SecurityException too: the shared uri can outlive its grant.
            throw new UnreadableException(unreadable.getClass().getSimpleName());
        } catch (OutOfMemoryError tooBig) {
            // Running out of memory while decoding is reported as an unreadable file rather than
            // propagated.
            throw new UnreadableException("Out of memory");
        }
    }
}
