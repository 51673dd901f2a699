package xyz.elrolin.huixuntong.media;

import android.graphics.Matrix;

/**
 * Planning for on-device image preparation: size limits, EXIF orientation handling, the fitting
 * size and the transparency scan. The bitmap is reached through an {@link AlphaSource}.
 */
final class ImagePlan {

  private ImagePlan() {}

  // The EXIF orientation values as plain ints.
  static final int ORIENTATION_NORMAL = 1;
  static final int ORIENTATION_FLIP_HORIZONTAL = 2;
  static final int ORIENTATION_ROTATE_180 = 3;
  static final int ORIENTATION_FLIP_VERTICAL = 4;
  static final int ORIENTATION_TRANSPOSE = 5;
  static final int ORIENTATION_ROTATE_90 = 6;
  static final int ORIENTATION_TRANSVERSE = 7;
  static final int ORIENTATION_ROTATE_270 = 8;

  /** The bitmap-shaped view the transparency scan needs. */
  interface AlphaSource {
    int alphaAt(int x, int y);
  }

  /**
   * Scale (w, h) down to fit within max, keeping the aspect ratio. Never upscales: when the
   * long edge already fits, the dimensions come back unchanged.
   */
  static int[] fitWithin(int width, int height, int max) {
    int longEdge = Math.max(width, height);
    if (longEdge <= max) {
      return new int[] {width, height};
    }
    // The ratio comes from the long edge, so that edge lands exactly on max. For example,
    // 4000×3000 with max 1600 gives a ratio of 0.4 and a result of 1600×1200. Math.max(1, …) stops
    // a very thin side from rounding to zero: 10000×2 with max 1000 gives 1000×1.
    double ratio = (double) max / longEdge;
    return new int[] {
      Math.max(1, (int) Math.round(width * ratio)), Math.max(1, (int) Math.round(height * ratio))
    };
  }

  /**
   * Whether an image may be used untouched: its long edge must already fit and its known size
   * must not exceed maxBytes.
   */
  static boolean keepOriginal(long sizeBytes, int width, int height, int maxEdge, long maxBytes) {
    // A negative sizeBytes means the size is unknown, and such an image is never kept.
    return Math.max(width, height) <= maxEdge && sizeBytes >= 0 && sizeBytes <= maxBytes;
  }

  /**
   * The largest power-of-two decode sample size that keeps both sides at or above the requested
   * size.
   */
  static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
    int size = 1;
    // Doubling stops before either side would drop below the request. For 4000×3000 with a request
    // of 1000×750, sizes 2 and 4 fit, and 8 would give 500 < 1000, so the result is 4. The result
    // is 1 when the request is more than half of either side.
    while (width / (size * 2) >= reqWidth && height / (size * 2) >= reqHeight) {
      size *= 2;
    }
    return size;
  }

  /** EXIF orientations 5–8 exchange width and height. */
  static boolean swapsSides(int orientation) {
    return orientation == ORIENTATION_TRANSPOSE
        || orientation == ORIENTATION_ROTATE_90
        || orientation == ORIENTATION_TRANSVERSE
        || orientation == ORIENTATION_ROTATE_270;
  }

  /**
   * The matrix that maps the stored (latent) bitmap onto display space: the seven non-trivial
   * EXIF orientations rotate, mirror, or both rotate and mirror. {@code latentWidth} /
   * {@code latentHeight} describe the bitmap as stored; the matrix targets the possibly-swapped
   * {@code displayWidth} / {@code displayHeight} box, with the origin at the top-left corner.
   */
  static Matrix transform(int latentWidth, int latentHeight, int displayWidth, int displayHeight, int orientation) {
    // For orientations 5–8 the box is the display box turned on its side. The rotation that
    // follows then turns it back into displayWidth × displayHeight.
    int boxWidth = swapsSides(orientation) ? displayHeight : displayWidth;
    int boxHeight = swapsSides(orientation) ? displayWidth : displayHeight;
    Matrix matrix = new Matrix();
    // Start by squeezing the stored bitmap into the final box, THEN rotate/mirror inside it —
    // otherwise a swap-sided orientation would inherit the stored aspect and come out
    // distorted.
    matrix.postScale((float) boxWidth / latentWidth, (float) boxHeight / latentHeight);
    switch (orientation) {
      case ORIENTATION_FLIP_HORIZONTAL:
        matrix.postScale(-1f, 1f);
        matrix.postTranslate(boxWidth, 0f);
        break;
      case ORIENTATION_ROTATE_180:
        matrix.postRotate(180f);
        matrix.postTranslate(boxWidth, boxHeight);
        break;
      case ORIENTATION_FLIP_VERTICAL:
        matrix.postScale(1f, -1f);
        matrix.postTranslate(0f, boxHeight);
        break;
      case ORIENTATION_TRANSPOSE:
        matrix.postRotate(90f);
        // Rotating by 90 maps (x, y) to (-y, x), and mirroring then gives (y, x). The content is
        // already in the positive quadrant, so this case needs no translation.
        matrix.postScale(-1f, 1f);
        break;
      case ORIENTATION_ROTATE_90:
        matrix.postRotate(90f);
        // After rotating by 90 about the origin, the content spans x from -boxHeight to 0.
        // Shifting by boxHeight brings it back to start at 0.
        matrix.postTranslate(boxHeight, 0f);
        break;
      case ORIENTATION_TRANSVERSE:
        matrix.postRotate(-90f);
        matrix.postScale(-1f, 1f);
        matrix.postTranslate(boxHeight, boxWidth);
        break;
      case ORIENTATION_ROTATE_270:
        matrix.postRotate(-90f);
        matrix.postTranslate(0f, boxWidth);
        break;
      default:
        break;
    }
    return matrix;
  }

  // A sampled pixel with an alpha below this counts as transparent.
  private static final int OPAQUE_ALPHA = 250;

  // Upper bound on the number of pixels the scan samples.
  private static final long ALPHA_SCAN_SAMPLES = 4_096;

  /**
   * Samples pixels spread evenly over the whole bitmap, not just the corners, and reports
   * whether any sampled pixel is transparent.
   */
  static boolean hasTransparentPixels(AlphaSource bitmap, int width, int height) {
    // The product is widened to long so that large bitmaps cannot overflow int.
    long pixels = (long) width * height;
    // For 1000×1000 pixels the step is 1,000,000 / 4096 = 244, which gives about 4099 samples.
    // Below 4096 pixels the step is 1 and every pixel is checked. A zero width or height gives no
    // pixels, so the loop never divides by width.
    long step = Math.max(1, pixels / ALPHA_SCAN_SAMPLES);
    for (long index = 0; index < pixels; index += step) {
      if (bitmap.alphaAt((int) (index % width), (int) (index / width)) < OPAQUE_ALPHA) {
        return true;
      }
    }
    return false;
  }

  /**
   * The base name with the extension matching the encoded format, falling back to "image" when
   * no base name is left.
   */
  static String uploadName(String displayName, boolean png) {
    String base = displayName == null ? "" : displayName;
    // Only the last extension is stripped, and only when it holds no dot or path separator.
    // "a.photo.JPG" becomes "a.photo", and ".jpg" becomes empty and then falls back to "image".
    base = base.replaceAll("\\.[^./\\\\]*$", "").trim();
    if (base.isEmpty()) {
      base = "image";
    }
    return base + (png ? ".png" : ".jpg");
  }
}
