/*
 * Picks the VideoTranscoder implementation at run time. create loads the Media3 class by name and
 * calls its Context constructor with the application context. If the class is missing, fails to
 * build or is not a VideoTranscoder, it returns UNAVAILABLE, which reports "unsupported" through
 * onError at once and hands back a cancel that does nothing.
 */
package xyz.elrolin.huixuntong.media;

import android.content.Context;
import android.util.Log;

public final class VideoTranscoders {
    private static final String TAG = "HxtMedia";
    static final String MEDIA3 =
            "xyz.elrolin.huixuntong.media.Media3VideoTranscoder";

    static final VideoTranscoder UNAVAILABLE = (request, listener) -> {
        listener.onError("unsupported", null);
        return () -> { };
    };

    private VideoTranscoders() {
    }

    public static VideoTranscoder create(Context context) {
        try {
            Object instance = Class.forName(MEDIA3)
                    .getConstructor(Context.class)
                    .newInstance(context.getApplicationContext());
            if (instance instanceof VideoTranscoder) {
                return (VideoTranscoder) instance;
            }
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Media3 transcoder not linked; videos can only be sent "
                    + "when they need no transcoding");
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "Media3 transcoder unavailable", e);
        }
        return UNAVAILABLE;
    }
}
