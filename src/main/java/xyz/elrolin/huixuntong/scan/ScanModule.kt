/*
 * Exposes camera availability as a constant and decodes QR codes from pictures for JavaScript.
 * decodeImage checks the URI on the calling thread, then hands the decoding to a single-thread
 * executor, so decodes run one at a time in the order they were submitted. The module's invalidate
 * shuts that executor down. Decoder failures, including running out of memory, are all rejected
 * under the one code unreadable.
 */
package xyz.elrolin.huixuntong.scan

import android.content.pm.PackageManager
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The JS side of the scanner screen: camera availability and picture decoding.
 */
class ScanModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = NAME

    private val pictures = Executors.newSingleThreadExecutor()

    /**
     * hasCamera is true when the device has any camera, front or back.
     */
    override fun getConstants(): Map<String, Any> = mapOf(
        "hasCamera" to reactApplicationContext.packageManager.hasSystemFeature(
            PackageManager.FEATURE_CAMERA_ANY,
        ),
    )

    override fun invalidate() {
        pictures.shutdownNow()
        super.invalidate()
    }

    /**
     * Decodes a code from a `content` or `file` picture off the main thread; other sources are
     * rejected.
     */
    @ReactMethod
    fun decodeImage(uri: String, promise: Promise) {
        val parsed = Uri.parse(uri)
        // The scheme must be exactly content or file. Any other URI is rejected at once, before
        // any work is queued.
        val source = parsed?.takeIf { it.scheme == "content" || it.scheme == "file" }
        if (source == null) {
            promise.reject(ERROR_UNREADABLE, "Unsupported source")
            return
        }
        pictures.execute {
            try {
                promise.resolve(QrPictureDecoder.decode(reactApplicationContext.contentResolver, source))
            } catch (unreadable: QrPictureDecoder.UnreadableException) {
                promise.reject(ERROR_UNREADABLE, unreadable.message)
            } catch (decoder: RuntimeException) {
                promise.reject(ERROR_UNREADABLE, decoder.message)
            } catch (memory: OutOfMemoryError) {
                // Running out of memory while decoding becomes a rejection, so the promise is
                // still settled and the error does not escape the worker thread.
                promise.reject(ERROR_UNREADABLE, "Out of memory")
            }
        }
    }

    companion object {
        const val NAME = "HxtScan"

        const val ERROR_UNREADABLE = "unreadable"
    }
}
