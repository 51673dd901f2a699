/*
 * Describes an asynchronous video transcode. start takes a Request with the source, output file
 * and target video and audio settings, and returns a Running handle whose cancel stops the work.
 * Progress is reported as a fraction, and the job ends by reporting either the output's byte size
 * and dimensions or an error message with an optional cause.
 */
package xyz.elrolin.huixuntong.media;

import android.net.Uri;

import java.io.File;

public interface VideoTranscoder {

    interface Listener {
        void onProgress(float fraction);

        void onCompleted(
                long outputBytes, int outputWidth, int outputHeight);

        void onError(String message, Throwable cause);
    }

    interface Running {
        void cancel();
    }

    final class Request {
        public final Uri source;
        public final File output;
        public final int width;
        public final int height;
        public final int videoBitrate;
        public final float maxFrameRate;
        public final int audioBitrate;
        public final int audioChannels;
        public final boolean hdr;

        public Request(
                Uri source,
                File output,
                int width,
                int height,
                int videoBitrate,
                float maxFrameRate,
                int audioBitrate,
                int audioChannels,
                boolean hdr) {
            this.source = source;
            this.output = output;
            this.width = width;
            this.height = height;
            this.videoBitrate = videoBitrate;
            this.maxFrameRate = maxFrameRate;
            this.audioBitrate = audioBitrate;
            this.audioChannels = audioChannels;
            this.hdr = hdr;
        }
    }

    Running start(Request request, Listener listener);
}
