package xyz.elrolin.huixuntong.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Shrinks photos before they are uploaded.
 *
 * <p>Decoding goes through {@link BitmapFactory} with a sample size chosen from
 * the bounds pass, so the full-resolution bitmap is never built just to be thrown
 * away.
 */
final class ImageCompressor {

  private static final int MAX_DECODE_ATTEMPTS = 3;

  /**
   * Thrown when the original or the compressed output exceeds {@code maxOutputBytes};
   * {@code compressed} tells which.
   */
  static final class TooLargeException extends IOException {
    final boolean compressed;

    TooLargeException(boolean compressed) {
      super(compressed ? "compressed" : "original");
      this.compressed = compressed;
    }
  }

  /** What to do with one image. */
  static final class Options {
    final int maxSide;
    final int quality;
    final long passthroughBytes;
    final long maxPixels;
    final long maxOutputBytes;

    Options(
        int maxSide,
        double quality,
        long passthroughBytes,
        long maxPixels,
        long maxOutputBytes) {
      this.maxSide = maxSide;
      // Quality is clamped to 0.1–1.0 and stored as the percentage Bitmap.compress expects, so
      // 0.85 becomes 85, 0 becomes 10 and 2.0 becomes 100.
      this.quality = (int) Math.round(Math.max(0.1, Math.min(1.0, quality)) * 100.0);
      this.passthroughBytes = passthroughBytes;
      this.maxPixels = maxPixels;
      this.maxOutputBytes = maxOutputBytes;
    }
  }

  /** The staged file and its metadata. */
  static final class Result {
    final File file;
    final String name;
    final String contentType;
    final long size;
    final int width;
    final int height;

    Result(File file, String name, String contentType, long size, int width, int height) {
      this.file = file;
      this.name = name;
      this.contentType = contentType;
      this.size = size;
      this.width = width;
      this.height = height;
    }
  }

  private final ContentResolver resolver;
  private final OutgoingMediaFiles files;

  ImageCompressor(ContentResolver resolver, OutgoingMediaFiles files) {
    this.resolver = resolver;
    this.files = files;
  }

  /**
   * Produces a staged copy of {@code source}.
   *
   * <p>The original is copied as-is for an image with no decodable bounds, one with
   * too many pixels, one the plan says to keep, one that could not be rendered, or
   * when the encoding did not come out smaller than the input. A
   * {@link TooLargeException} is thrown when the chosen output exceeds
   * {@code maxOutputBytes}.
   */
  Result compress(Uri source, String displayName, Options options) throws IOException {
    // This is -1 when the size cannot be read. An unknown size skips the smaller-than-original
    // check below, and the cap is then enforced only while copying.
    long originalSize = sizeOf(source);
    String originalType = typeOf(displayName);

    BitmapFactory.Options probe = new BitmapFactory.Options();
    probe.inJustDecodeBounds = true;
    try (InputStream input = open(source)) {
      BitmapFactory.decodeStream(input, null, probe);
    }
    int width = probe.outWidth;
    int height = probe.outHeight;
    if (width <= 0 || height <= 0) {
      // Not something BitmapFactory understands; it is uploaded as-is rather than refused.
      return keepOriginal(source, displayName, originalType, originalSize, 0, 0, options);
    }

    // Limits apply to the image as displayed, so a 4000x3000 JPEG whose EXIF orientation swaps
    // sides is treated as 3000x4000.
    int orientation = orientationOf(source, originalType);
    boolean rotated = ImagePlan.swapsSides(orientation);
    int displayedWidth = rotated ? height : width;
    int displayedHeight = rotated ? width : height;

    // The product is computed in long to avoid int overflow, since 50000 x 50000 is 2.5 billion,
    // past the int range.
    if ((long) displayedWidth * displayedHeight > options.maxPixels) {
      return keepOriginal(source, displayName, originalType, originalSize, displayedWidth,
          displayedHeight, options);
    }
    if (ImagePlan.keepOriginal(originalSize, displayedWidth, displayedHeight, options.maxSide,
        options.passthroughBytes)) {
      return keepOriginal(source, displayName, originalType, originalSize, displayedWidth,
          displayedHeight, options);
    }

    int[] target = ImagePlan.fitWithin(displayedWidth, displayedHeight, options.maxSide);
    Bitmap bitmap;
    try {
      bitmap = render(source, width, height, target[0], target[1], orientation);
    } catch (IOException | OutOfMemoryError failure) {
      // Rendering the smaller copy failed, so the original goes up instead.
      return keepOriginal(source, displayName, originalType, originalSize, displayedWidth,
          displayedHeight, options);
    }

    File out = null;
    try {
      // JPEG has no alpha channel, so the per-pixel scan is skipped for it. Otherwise, transparent
      // pixels reported by ImagePlan switch the output to PNG so the transparency survives.
      boolean alpha = !"image/jpeg".equals(originalType)
          && ImagePlan.hasTransparentPixels(
              (x, y) -> bitmap.getPixel(x, y) >>> 24,
              bitmap.getWidth(),
              bitmap.getHeight());
      String uploadName = ImagePlan.uploadName(displayName, alpha);
      out = files.newStagedFile(uploadName);
      try (OutputStream stream = new FileOutputStream(out)) {
        Bitmap.CompressFormat format =
            alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        if (!bitmap.compress(format, options.quality, stream)) {
          throw new IOException("Image encoding failed");
        }
      }
      long compressedSize = out.length();
      // A zero-length file counts as a failed encoding. The re-encode is kept only when it is
      // strictly smaller than the original.
      if (compressedSize <= 0 || (originalSize >= 0 && compressedSize >= originalSize)) {
        // Re-encoding did not make it smaller, so the original goes up after all.
        //noinspection ResultOfMethodCallIgnored
        out.delete();
        return keepOriginal(source, displayName, originalType, originalSize, displayedWidth,
            displayedHeight, options);
      }
      // An oversized compressed file throws instead of falling back, because when the original's
      // size is known it is larger still.
      if (compressedSize > options.maxOutputBytes) {
        throw new TooLargeException(true);
      }
      return new Result(
          out,
          uploadName,
          alpha ? "image/png" : "image/jpeg",
          compressedSize,
          bitmap.getWidth(),
          bitmap.getHeight());
    } catch (Throwable failure) {
      if (out != null) {
        //noinspection ResultOfMethodCallIgnored
        out.delete();
      }
      throw failure;
    } finally {
      // This runs on every path, and a returned Result already holds the width and height read
      // before it.
      bitmap.recycle();
    }
  }

  /**
   * Decodes with a sample size near the target, then draws the exact, oriented result.
   *
   * <p>On {@link OutOfMemoryError} the sample size is doubled and decoding retried.
   */
  private Bitmap render(
      Uri source,
      int width,
      int height,
      int outWidth,
      int outHeight,
      int orientation)
      throws IOException {
    boolean rotated = ImagePlan.swapsSides(orientation);
    // The sample size is chosen against the stored, unrotated bounds, so the target sides are
    // swapped back for rotated images.
    int sampleSize =
        ImagePlan.sampleSize(width, height, rotated ? outHeight : outWidth, rotated ? outWidth : outHeight);
    OutOfMemoryError lastError = null;
    // Each out-of-memory retry doubles the sample size, for example 2, then 4, then 8, trading
    // detail for memory. After the third failure the last error is rethrown.
    for (int attempt = 0; attempt < MAX_DECODE_ATTEMPTS; attempt++) {
      Bitmap decoded = null;
      try {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = open(source)) {
          decoded = BitmapFactory.decodeStream(input, null, decodeOptions);
        }
        if (decoded == null) {
          throw new IOException("Image decoding failed");
        }
        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(
            decoded,
            ImagePlan.transform(
                decoded.getWidth(), decoded.getHeight(), outWidth, outHeight, orientation),
            paint);
        return out;
      } catch (OutOfMemoryError failure) {
        lastError = failure;
        sampleSize *= 2;
      } finally {
        // The sampled decode is only an intermediate, so it is recycled whether drawing succeeded
        // or not.
        if (decoded != null) {
          decoded.recycle();
        }
      }
    }
    throw lastError == null ? new OutOfMemoryError() : lastError;
  }

  private Result keepOriginal(
      Uri source, String name, String contentType, long size, int width, int height,
      Options options)
      throws IOException {
    // A known size over the cap fails before any copying. An unknown size of -1 passes here and is
    // caught by FileCopy's cap, which is reported the same way.
    if (size > options.maxOutputBytes) {
      throw new TooLargeException(false);
    }
    File out = files.newStagedFile(name);
    long copied;
    try {
      copied = FileCopy.copy(resolver, source, out, options.maxOutputBytes, null, null);
    } catch (FileCopy.LimitExceededException tooLarge) {
      //noinspection ResultOfMethodCallIgnored
      out.delete();
      throw new TooLargeException(false);
    } catch (IOException failure) {
      //noinspection ResultOfMethodCallIgnored
      out.delete();
      throw failure;
    }
    return new Result(out, name, contentType, copied, width, height);
  }

  private InputStream open(Uri source) throws IOException {
    InputStream input = resolver.openInputStream(source);
    if (input == null) {
      throw new IOException("Cannot open " + source);
    }
    return input;
  }

  private long sizeOf(Uri source) {
    if ("file".equals(source.getScheme()) && source.getPath() != null) {
      File file = new File(source.getPath());
      return file.isFile() ? file.length() : -1;
    }
    try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(source, "r")) {
      return descriptor == null ? -1 : descriptor.getStatSize();
    } catch (IOException | RuntimeException ignored) {
      return -1;
    }
  }

  /**
   * Unreadable EXIF data falls back to normal orientation rather than failing the upload.
   */
  private int orientationOf(Uri source, String contentType) {
    if (!"image/jpeg".equals(contentType) && !"image/webp".equals(contentType)) {
      // Only JPEG and WebP are checked for EXIF orientation.
      return ExifInterface.ORIENTATION_NORMAL;
    }
    try (InputStream input = open(source)) {
      return new ExifInterface(input)
          .getAttributeInt(
              ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    } catch (IOException | RuntimeException ignored) {
      return ExifInterface.ORIENTATION_NORMAL;
    }
  }

  /**
   * The type is decided by extension only, and anything unrecognised, including a null name, is
   * treated as JPEG.
   */
  static String typeOf(String name) {
    String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
    if (lower.endsWith(".png")) {
      return "image/png";
    }
    if (lower.endsWith(".webp")) {
      return "image/webp";
    }
    return "image/jpeg";
  }
}
