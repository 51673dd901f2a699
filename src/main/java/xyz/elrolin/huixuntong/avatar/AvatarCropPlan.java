/*
 * Plans an avatar crop in pure integer arithmetic, with no Android calls. storedSquare turns a
 * square picked on the displayed, EXIF-rotated image into a rectangle in stored-pixel coordinates.
 * sampleSize and fullImageSample pick power-of-two decode samples, and swapsSides reports which
 * orientations swap width and height.
 */
package xyz.elrolin.huixuntong.avatar;

/** Coordinate mapping and memory guardrails for the native square-avatar cropper. */
final class AvatarCropPlan {
  static final int ORIENTATION_NORMAL = 1;
  static final int ORIENTATION_FLIP_HORIZONTAL = 2;
  static final int ORIENTATION_ROTATE_180 = 3;
  static final int ORIENTATION_FLIP_VERTICAL = 4;
  static final int ORIENTATION_TRANSPOSE = 5;
  static final int ORIENTATION_ROTATE_90 = 6;
  static final int ORIENTATION_TRANSVERSE = 7;
  static final int ORIENTATION_ROTATE_270 = 8;
  static final long FALLBACK_MAX_PIXELS = 16_000_000L;

  private AvatarCropPlan() {}

  static int[] storedSquare(
    int centerX,
    int centerY,
    int displaySize,
    int decodedWidth,
    int decodedHeight,
    int orientation
  ) {
    // The side is capped by the shorter decoded dimension and is never below 1. The incoming x and
    // y act as the square's top-left corner in displayed coordinates.
    int side = Math.max(1, Math.min(displaySize, Math.min(decodedWidth, decodedHeight)));
    int x;
    int y;
    switch (orientation) {
      // Example: a stored 4000x3000 image with corner (100,200) and side 1000 gives x=200 and
      // y=3000-100-1000=1900.
      case ORIENTATION_ROTATE_90 -> {
        x = centerY;
        y = decodedHeight - centerX - side;
      }
      case ORIENTATION_ROTATE_180 -> {
        x = decodedWidth - centerX - side;
        y = decodedHeight - centerY - side;
      }
      case ORIENTATION_ROTATE_270 -> {
        x = decodedWidth - centerY - side;
        y = centerX;
      }
      case ORIENTATION_FLIP_HORIZONTAL -> {
        x = decodedWidth - centerX - side;
        y = centerY;
      }
      case ORIENTATION_FLIP_VERTICAL -> {
        x = centerX;
        y = decodedHeight - centerY - side;
      }
      case ORIENTATION_TRANSPOSE -> {
        x = centerY;
        y = centerX;
      }
      case ORIENTATION_TRANSVERSE -> {
        x = decodedWidth - centerY - side;
        y = decodedHeight - centerX - side;
      }
      case ORIENTATION_NORMAL -> {
        x = centerX;
        y = centerY;
      }
      default -> {
        x = centerX;
        y = centerY;
      }
    }
    // The origin is clamped so the square stays inside the stored image; out-of-range picks slide
    // inward.
    return new int[] {
      Math.max(0, Math.min(decodedWidth - side, x)),
      Math.max(0, Math.min(decodedHeight - side, y)),
      side
    };
  }

  static int sampleSize(int cropSidePixels, int outputSidePixels) {
    int sample = 1;
    // Doubles while the sampled side still reaches the output. For a 3000-pixel crop and a 512
    // output, 1500 and 750 both pass but 375 fails, so the sample is 4 and the decoded side is
    // 750.
    while (cropSidePixels / (sample * 2) >= outputSidePixels) {
      sample *= 2;
    }
    return sample;
  }

  static int fullImageSample(int width, int height, int maximumSample) {
    int sample = Math.max(1, maximumSample);
    // Starts no lower than the region sample and doubles until the image fits 16M pixels. For
    // 8000x6000 with sample 1, 48M is too many, so the sample becomes 2, giving 4000x3000 = 12M.
    while ((long) (width / sample) * (height / sample) > FALLBACK_MAX_PIXELS) {
      sample *= 2;
    }
    return sample;
  }

  static boolean swapsSides(int orientation) {
    return orientation == ORIENTATION_TRANSPOSE
      || orientation == ORIENTATION_ROTATE_90
      || orientation == ORIENTATION_TRANSVERSE
      || orientation == ORIENTATION_ROTATE_270;
  }
}
