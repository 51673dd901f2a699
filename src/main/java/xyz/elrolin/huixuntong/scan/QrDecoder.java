package xyz.elrolin.huixuntong.scan;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Turns QR pixels into the string that was encoded, on this device with
 * zxing-core.
 */
public final class QrDecoder {

    /**
     * Built once and unmodifiable, so every decode shares the same maps.
     */
    private static final Map<DecodeHintType, Object> QUICK = hints(false);
    private static final Map<DecodeHintType, Object> THOROUGH = hints(true);

    private QrDecoder() {
    }

    /** Decodes one live camera frame; null when nothing decodable is in it. */
    public static String decodeFrame(byte[] luminance, int width, int height) {
        // The Y plane alone is exactly luminance — no chroma conversion needed.
        return decode(new PlanarYUVLuminanceSource(
                luminance, width, height, 0, 0, width, height, false), false);
    }

    /**
     * Decodes an already-downscaled picture; null when no QR code is found.
     *
     * <p>For an image the person chose there is no frame budget, so this uses
     * the try-harder search and a second, global-histogram pass.
     */
    public static String decodePixels(int[] argb, int width, int height) {
        // RGBLuminanceSource expects argb to hold width * height pixels in row order.
        return decode(new RGBLuminanceSource(width, height, argb), true);
    }

    static String decode(LuminanceSource source, boolean thorough) {
        // A fresh reader per call, so concurrent decodes share no reader state.
        final MultiFormatReader reader = new MultiFormatReader();
        final Map<DecodeHintType, Object> hints = thorough ? THOROUGH : QUICK;
        final String result = attempt(reader, new BinaryBitmap(new HybridBinarizer(source)), hints);
        // Frames get the hybrid pass only; only the thorough path falls back to the
        // global-histogram binarizer.
        if (result != null || !thorough) {
            return result;
        }
        return attempt(reader, new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
    }

    private static String attempt(
            MultiFormatReader reader, BinaryBitmap bitmap, Map<DecodeHintType, Object> hints) {
        try {
            final String text = reader.decode(bitmap, hints).getText();
            // Empty decoded text is reported the same as no code.
            return text == null || text.isEmpty() ? null : text;
        } catch (ReaderException expected) {
            // Routine: most frames have no code in them at all.
            return null;
        } finally {
            // Reset after every attempt, successful or not, so the fallback pass starts with a
            // clean reader.
            reader.reset();
        }
    }

    private static Map<DecodeHintType, Object> hints(boolean tryHarder) {
        final Map<DecodeHintType, Object> map = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are looked for, text is read as UTF-8, and light-on-dark codes are tried
        // as well.
        map.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        map.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        map.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        if (tryHarder) {
            map.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        return Collections.unmodifiableMap(map);
    }
}
