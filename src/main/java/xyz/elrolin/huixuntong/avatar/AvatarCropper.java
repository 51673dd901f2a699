/*
 * Turns a user-chosen square of an image into a fixed-size JPEG file. crop first reads only the
 * bounds and checks the pixel budget. It then reads the EXIF orientation, maps the square into
 * stored coordinates with AvatarCropPlan and decodes just that region. When region decoding fails,
 * it decodes a downsampled whole image and cuts the square out of it. The crop is drawn through an
 * orientation matrix onto a white square, written to a file in the folder, and the file is kept
 * only if its size is within maxBytes. Each step opens its own stream from the resolver, since a
 * stream is used up once read.
 */
package xyz.elrolin.huixuntong.avatar;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes the rectangle selected by the user, draws it into a fixed square, encodes it as JPEG
 * and enforces a hard encoded-size limit before returning anything.
 */
final class AvatarCropper {
  static final class Options {
    final int size;
    final int quality;
    final long maxBytes;
    final long maxPixels;

    Options(int size, double quality, long maxBytes, long maxPixels) {
      this.size = size;
      // Quality is clamped to 0.1–1 and turned into a JPEG percentage: 0.85 gives 85, 0.05 gives
      // 10 and 2 gives 100.
      this.quality = (int) Math.round(Math.max(0.1, Math.min(1, quality)) * 100);
      this.maxBytes = maxBytes;
      this.maxPixels = maxPixels;
    }
  }

  /** Crop failure carrying a machine-readable code. */
  static final class CropException extends IOException {
    final String code;

    CropException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  private final ContentResolver resolver;
  private final File folder;

  AvatarCropper(ContentResolver resolver, File folder) {
    this.resolver = resolver;
    this.folder = folder;
  }

  File crop(Uri uri, int displayX, int displayY, int displaySize, Options options)
    throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    try (InputStream input = open(uri)) {
      BitmapFactory.decodeStream(input, null, bounds);
    }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      throw new CropException("unreadable", "Not an image");
    }
    // The product uses long arithmetic so large dimensions cannot overflow. The limit is checked
    // before any pixels are decoded.
    if ((long) bounds.outWidth * bounds.outHeight > options.maxPixels) {
      throw new CropException("too_large", "Too many pixels");
    }

    int orientation = orientationOf(uri);
    int[] square = AvatarCropPlan.storedSquare(
      displayX, displayY, displaySize, bounds.outWidth, bounds.outHeight, orientation
    );
    Bitmap cropped;
    try {
      cropped = decodeSquare(
        uri, square, bounds.outWidth, bounds.outHeight, options.size
      );
    } catch (OutOfMemoryError error) {
      // A decode that runs out of memory surfaces as a coded CropException rather than an Error.
      throw new CropException("unreadable", "Out of memory");
    }
    Bitmap output = null;
    try {
      output = Bitmap.createBitmap(
        options.size, options.size, Bitmap.Config.ARGB_8888
      );
      Canvas canvas = new Canvas(output);
      // The white fill shows through any transparent pixels, because JPEG stores no alpha.
      canvas.drawColor(Color.WHITE);
      canvas.drawBitmap(
        cropped,
        transform(cropped.getWidth(), cropped.getHeight(), options.size, orientation),
        new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG)
      );
      return encode(output, options);
    } finally {
      cropped.recycle();
      if (output != null) {
        output.recycle();
      }
    }
  }

  private Bitmap decodeSquare(Uri uri, int[] square, int width, int height, int outputSize)
    throws IOException {
    // The region is decoded at the largest power-of-two sample that still yields at least
    // outputSize pixels per side.
    int sample = AvatarCropPlan.sampleSize(square[2], outputSize);
    Rect rect = new Rect(
      square[0], square[1], square[0] + square[2], square[1] + square[2]
    );
    BitmapFactory.Options regionOptions = new BitmapFactory.Options();
    regionOptions.inSampleSize = sample;
    regionOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

    try (InputStream regionInput = open(uri)) {
      BitmapRegionDecoder decoder = newRegionDecoder(regionInput);
      if (decoder != null) {
        try {
          Bitmap region = decoder.decodeRegion(rect, regionOptions);
          // A null region falls through to the whole-image path below, as does a decoder that is
          // null or throws.
          if (region != null) {
            return region;
          }
        } finally {
          decoder.recycle();
        }
      }
    } catch (IOException | IllegalArgumentException ignored) {
      // Region decoding is unavailable; fall back to decoding the whole image.
    }

    // Sampling the whole image from the region sample upward bounds memory by FALLBACK_MAX_PIXELS.
    int fullSample = AvatarCropPlan.fullImageSample(width, height, sample);
    BitmapFactory.Options fullOptions = new BitmapFactory.Options();
    fullOptions.inSampleSize = fullSample;
    fullOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap full;
    try (InputStream fallbackInput = open(uri)) {
      full = BitmapFactory.decodeStream(fallbackInput, null, fullOptions);
    }
    if (full == null) {
      throw new CropException("unreadable", "Decoding failed");
    }

    Bitmap fallback = null;
    try {
      // The stored-pixel square is scaled into the sampled bitmap and clamped so the subset stays
      // inside it. The result may be slightly non-square after rounding, and transform stretches
      // it back.
      double scaleX = (double) full.getWidth() / width;
      double scaleY = (double) full.getHeight() / height;
      int left = clamp((int) Math.floor(square[0] * scaleX), 0, full.getWidth() - 1);
      int top = clamp((int) Math.floor(square[1] * scaleY), 0, full.getHeight() - 1);
      int fallbackWidth = clamp(
        (int) Math.round(square[2] * scaleX), 1, full.getWidth() - left
      );
      int fallbackHeight = clamp(
        (int) Math.round(square[2] * scaleY), 1, full.getHeight() - top
      );
      fallback = Bitmap.createBitmap(full, left, top, fallbackWidth, fallbackHeight);
      return fallback;
    } finally {
      // Bitmap.createBitmap can return the source itself when the subset is the whole bitmap. In
      // that case recycling full would destroy the returned bitmap.
      if (fallback != full) {
        full.recycle();
      }
    }
  }

  @SuppressWarnings("deprecation")
  private static BitmapRegionDecoder newRegionDecoder(InputStream input) throws IOException {
    // API S and later use the single-argument overload; older versions need the deprecated
    // two-argument one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return BitmapRegionDecoder.newInstance(input);
    }
    return BitmapRegionDecoder.newInstance(input, false);
  }

  /**
   * First scales the crop to output×output, then applies the EXIF orientation about the origin and
   * translates the result back into range. For ROTATE_90, postRotate(90) maps (x,y) to (-y,x), so
   * x lies in [-output,0] and the translate by output restores [0,output]. TRANSPOSE's rotate and
   * mirror map (x,y) to (y,x), which stays in range, so it needs no translate.
   */
  static Matrix transform(int decodedWidth, int decodedHeight, int output, int orientation) {
    Matrix matrix = new Matrix();
    matrix.postScale((float) output / decodedWidth, (float) output / decodedHeight);
    switch (orientation) {
      case AvatarCropPlan.ORIENTATION_FLIP_HORIZONTAL -> {
        matrix.postScale(-1, 1);
        matrix.postTranslate(output, 0);
      }
      case AvatarCropPlan.ORIENTATION_ROTATE_180 -> {
        matrix.postRotate(180);
        matrix.postTranslate(output, output);
      }
      case AvatarCropPlan.ORIENTATION_FLIP_VERTICAL -> {
        matrix.postScale(1, -1);
        matrix.postTranslate(0, output);
      }
      case AvatarCropPlan.ORIENTATION_TRANSPOSE -> {
        matrix.postRotate(90);
        matrix.postScale(-1, 1);
      }
      case AvatarCropPlan.ORIENTATION_ROTATE_90 -> {
        matrix.postRotate(90);
        matrix.postTranslate(output, 0);
      }
      case AvatarCropPlan.ORIENTATION_TRANSVERSE -> {
        matrix.postRotate(-90);
        matrix.postScale(-1, 1);
        matrix.postTranslate(output, output);
      }
      case AvatarCropPlan.ORIENTATION_ROTATE_270 -> {
        matrix.postRotate(-90);
        matrix.postTranslate(0, output);
      }
      default -> {
        // A normal orientation needs no additional transform.
      }
    }
    return matrix;
  }

  private File encode(Bitmap bitmap, Options options) throws IOException {
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new IOException("No crop folder");
    }
    // The nanoTime suffix keeps repeated crops in the same folder from overwriting one another.
    File file = new File(folder, "avatar-" + System.nanoTime() + ".jpg");
    try {
      try (OutputStream output = new FileOutputStream(file)) {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, output)) {
          throw new IOException("Encoding failed");
        }
      }
      // The size limit can only be checked after encoding. Empty output counts as failure too.
      long size = file.length();
      if (size <= 0 || size > options.maxBytes) {
        throw new CropException("output_too_large", "Encoded avatar too large");
      }
      return file;
    } catch (Throwable error) {
      // Any failure, including the size CropException, deletes the partial file before rethrowing.
      file.delete();
      throw error;
    }
  }

  private int orientationOf(Uri uri) {
    try (InputStream input = open(uri)) {
      // Unreadable or missing EXIF data falls back to normal orientation instead of failing the
      // crop.
      return new ExifInterface(input).getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        AvatarCropPlan.ORIENTATION_NORMAL
      );
    } catch (IOException | RuntimeException ignored) {
      return AvatarCropPlan.ORIENTATION_NORMAL;
    }
  }

  private InputStream open(Uri uri) throws IOException {
    InputStream input = resolver.openInputStream(uri);
    if (input == null) {
      // A resolver that returns no stream is reported as an unreadable image.
      throw new CropException("unreadable", "Cannot open " + uri);
    }
    return input;
  }

  private static int clamp(int value, int minimum, int maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }
}
