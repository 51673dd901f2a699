/*
 * Transcodes one video with the Media3 Transformer to H.264 video and AAC audio. start assembles
 * video effects (optional frame dropping plus a resize that is always applied), optional
 * multichannel-to-stereo mixing, and encoder settings with the requested bitrates, then begins the
 * export to request.output. Progress is polled on the main handler and reported as a 0–1 fraction.
 * Completion, error, a failed start and cancellation all set one shared finished flag. The flag
 * stops polling and turns later cancels into no-ops.
 */
package xyz.elrolin.huixuntong.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings

/**
 * 基于 androidx.media3.transformer.Transformer 的转码实现。
 *
 * 进度：Transformer 的 [Transformer.getProgress] 必须从创建 Transformer 的**同一条线程**调用，
 * 所以这里整条链路都钉主线程，进度靠主线程 Handler 轮询推送。
 */
class Media3VideoTranscoder(private val context: Context) : VideoTranscoder {

    /**
     * Drives both the progress polling and the looper the Transformer is built on.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun start(request: VideoTranscoder.Request, listener: VideoTranscoder.Listener):
        VideoTranscoder.Running {
        val videoEffects = mutableListOf<Effect>()
        // A maxFrameRate of zero or below disables frame dropping entirely.
        if (request.maxFrameRate > 0f) {
            videoEffects +=
                FrameDropEffect.createDefaultFrameDropEffect(request.maxFrameRate)
        }
        // Resizing to request.width by request.height is added on every path, after any frame
        // dropping.
        videoEffects +=
            Presentation.createForWidthAndHeight(
                request.width,
                request.height,
                2,
            )

        val audioProcessors = mutableListOf<AudioProcessor>()
        // Mono and stereo pass through unchanged. For example, 6 channels are mixed by a 6-to-2
        // constant-power matrix.
        if (request.audioChannels > 2) {
            // 源是多声道时整轨降到双声道。
            audioProcessors +=
                ChannelMixingAudioProcessor().apply {
                    putChannelMixingMatrix(
                        ChannelMixingMatrix.createForConstantPower(request.audioChannels, 2),
                    )
                }
        }

        val item =
            EditedMediaItem.Builder(MediaItem.fromUri(request.source))
                .setEffects(Effects(audioProcessors, videoEffects))
                .build()
        // The composition holds a single sequence with one edited item.
        val composition =
            Composition.Builder(EditedMediaItemSequence.Builder(item).build())
                .setHdrMode(2)
                .build()

        // Fallback lets the encoder factory adjust requested settings that the device encoder
        // cannot honour instead of failing the export.
        val encoderFactory =
            DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder().setBitrate(request.videoBitrate).build(),
                )
                .setRequestedAudioEncoderSettings(
                    AudioEncoderSettings.Builder().setBitrate(request.audioBitrate).build(),
                )
                .setEnableFallback(true)
                .build()

        // Read and written by poll, the Transformer callbacks, the start-failure path and the
        // cancel handle.
        var finished = false
        val holder = ProgressHolder()
        // lateinit because poll refers to transformer before it is built. poll is first posted
        // only after start succeeds, so it is always initialized when read.
        lateinit var transformer: Transformer
        val poll =
            object : Runnable {
                override fun run() {
                    if (finished) return
                    // holder.progress is a percentage, so 42 becomes 0.42. When progress is not
                    // available the report is skipped but polling continues.
                    if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        listener.onProgress(holder.progress / 100f)
                    }
                    main.postDelayed(this, POLL_MS)
                }
            }
        transformer =
            Transformer.Builder(context)
                .setLooper(Looper.getMainLooper())
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(encoderFactory)
                .setMaxDelayBetweenMuxerSamplesMs(MAX_MUXER_GAP_MS)
                .addListener(
                    object : Transformer.Listener {
                        override fun onCompleted(
                            composition: Composition,
                            exportResult: ExportResult,
                        ) {
                            // Setting finished before removing callbacks also makes any poll still
                            // in flight return early.
                            finished = true
                            main.removeCallbacks(poll)
                            listener.onCompleted(
                                exportResult.durationMs,
                                exportResult.width,
                                exportResult.height,
                            )
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            finished = true
                            main.removeCallbacks(poll)
                            listener.onError(errorCodeOf(exportException), exportException)
                        }
                    },
                )
                .build()
        try {
            // If start throws, no Transformer callback follows, so the error is reported here with
            // the generic "failed" category.
            transformer.start(composition, request.output.absolutePath)
        } catch (e: RuntimeException) {
            finished = true
            listener.onError("failed", e)
            // 异常路径直接给一个空操作：走到这里就从来没开始过，没有任何东西可撤。
            return VideoTranscoder.Running { }
        }

        // The first progress report comes about 250 ms after start, then repeats at that interval
        // until finished.
        main.postDelayed(poll, POLL_MS)

        // 取消只生效一次：停掉轮询并取消 Transformer。
        return VideoTranscoder.Running {
            // Cancelling after completion or error does nothing. The handle does not itself notify
            // the listener.
            if (!finished) {
                finished = true
                main.removeCallbacks(poll)
                transformer.cancel()
            }
        }
    }

    // 把 ExportException 的错误码归成给上层的错误类别。
    private fun errorCodeOf(e: ExportException): String =
        when (e.errorCode) {
            // Any code not listed falls to "failed". The three categories are "format",
            // "unsupported" and "failed", and "failed" is the same string used when start throws.
            2005, 2006, 2008 -> "format"
            3001 -> "unsupported"
            3003 -> "format"
            4001, 4003 -> "unsupported"
            else -> "failed"
        }

    private companion object {
        /**
         * 250 ms gives about four progress updates per second. 120_000 ms allows up to two minutes
         * between muxer samples.
         */
        const val POLL_MS = 250L
        const val MAX_MUXER_GAP_MS = 120_000L
    }
}
