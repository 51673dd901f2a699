package xyz.elrolin.huixuntong.voice

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.PermissionAwareActivity
import xyz.elrolin.huixuntong.R

class VoiceModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context), LifecycleEventListener {
  private var recorder: VoiceRecorder? = null

  override fun getName() = NAME

  // Exposed so the JavaScript side knows the duration and size limits and the clip type.
  override fun getConstants(): Map<String, Any> = mapOf(
      "maxDurationMs" to VoiceRecorder.MAX_DURATION_MS,
      "maxBytes" to VoiceRecorder.MAX_BYTES,
      "mimeType" to MIME_TYPE,
  )

  override fun initialize() {
    super.initialize()
    reactApplicationContext.addLifecycleEventListener(this)
  }

  override fun invalidate() {
    reactApplicationContext.removeLifecycleEventListener(this)
    // Release the recorder on the UI thread, where it is driven.
    UiThreadUtil.runOnUiThread {
      recorder?.close()
      recorder = null
    }
    super.invalidate()
  }

  /**
   * Lifecycle callbacks only forward to an existing recorder and never create one.
   */
  override fun onHostResume() = recorder?.resume() ?: Unit

  override fun onHostPause() = recorder?.pause() ?: Unit

  override fun onHostDestroy() = recorder?.cancel() ?: Unit

  @ReactMethod
  fun prepare(promise: Promise) { UiThreadUtil.runOnUiThread {
    recorder().prepare(
      reply(promise) { permission ->
        Arguments.createMap().apply {
          putString("permission", if (permission.granted) "granted" else "denied")
          putBoolean("permissionRequested", permission.requested)
        }
      },
    )
  } }

  @ReactMethod
  fun start(promise: Promise) { UiThreadUtil.runOnUiThread {
    // start() returns an error code on failure and null on success.
    recorder().start()?.let { reject(promise, it) } ?: promise.resolve(null)
  } }

  @ReactMethod
  fun stop(promise: Promise) { UiThreadUtil.runOnUiThread {
    recorder().stop(
      reply(promise) { clip ->
        Arguments.createMap().apply {
          putString("uri", Uri.fromFile(clip.file).toString())
          putString("fileName", clip.file.name)
          putString("mimeType", MIME_TYPE)
          putDouble("durationMs", clip.durationMs.toDouble())
          putDouble("size", clip.bytes.toDouble())
        }
      },
    )
  } }

  @ReactMethod
  fun cancel() { UiThreadUtil.runOnUiThread { recorder?.cancel() } }

  /**
   * Deletes the clip the URI names from the clip directory and resolves with the result of
   * [VoiceClips.delete].
   */
  @ReactMethod
  fun deleteClip(uri: String, promise: Promise) {
    // Runs on the calling thread, not the UI thread, unlike the recorder methods.
    promise.resolve(VoiceClips.delete(VoiceClips.directory(reactApplicationContext), uri))
  }

  /**
   * Sweeps the clip directory on a background thread, keeping the clips named in [keep] and
   * passing [minAgeMs] on to [VoiceClips.sweep].
   */
  @ReactMethod
  fun sweepClips(keep: ReadableArray, minAgeMs: Double, promise: Promise) {
    val referenced = ArrayList<String>()
    // Null entries in the array are skipped.
    for (index in 0 until keep.size()) keep.getString(index)?.let { referenced.add(it) }
    // Each call starts its own thread, and the promise is resolved from that thread.
    Thread(
      {
        promise.resolve(
          VoiceClips.sweep(
            VoiceClips.directory(reactApplicationContext),
            referenced,
            minAgeMs.toLong(),
            System.currentTimeMillis(),
          ),
        )
      },
      "voice-clips-sweep",
    ).start()
  }

  // Created on first use and kept until the runtime goes.
  private fun recorder(): VoiceRecorder = recorder ?: createRecorder().also { recorder = it }

  private fun createRecorder(): VoiceRecorder {
    // Clear stale capture files from the cache before the first recorder is built.
    MediaRecorderCapture.cleanStaleFiles(reactApplicationContext.cacheDir)
    val directory = VoiceClips.directory(reactApplicationContext)
    return VoiceRecorder(
      object : VoiceRecorder.Host {
        override fun hasPermission() =
          reactApplicationContext.checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        override fun requestPermission() = askForMicrophone()
      },
      object : VoiceRecorder.Events {
        override fun onLimit(durationMs: Int) = emit(EVENT_LIMIT, Arguments.createMap().apply { putInt("durationMs", durationMs) })

        override fun onCanceled(reason: String) = emit(
          EVENT_CANCELED,
          Arguments.createMap().apply {
            putString("code", reason)
            putString("message", message(reason))
          },
        )
      },
      { MediaRecorderCapture(reactApplicationContext.cacheDir, directory) },
      Handler(Looper.getMainLooper()),
    )
  }

  private fun askForMicrophone() {
    val activity = reactApplicationContext.currentActivity as? PermissionAwareActivity
      ?: error("No activity to ask for the microphone")

    if (activity.shouldShowRequestPermissionRationale(RECORD_AUDIO)) {
      Toast.makeText(reactApplicationContext, R.string.voice_permission_rationale, Toast.LENGTH_LONG).show()
    }

    // Only the result of this module's own request is handled here.
    activity.requestPermissions(arrayOf(RECORD_AUDIO), PERMISSION_REQUEST) { requestCode, _, _ ->
      if (requestCode == PERMISSION_REQUEST) {
        // Uses the field, so a result arriving after invalidate() cleared the recorder is ignored.
        recorder?.permissionResult()
        true
      } else {
        false
      }
    }
  }

  /** Adapts a promise to a recorder reply; failures reject with the code and its localized message. */
  private fun <T> reply(promise: Promise, toJs: (T) -> Any?) = object : VoiceRecorder.Reply<T> {
    override fun ok(value: T) = promise.resolve(toJs(value))

    override fun error(code: String) = reject(promise, code)
  }

  fun reject(promise: Promise, code: String) = promise.reject(code, message(code))

  /**
   * Any unrecognized code falls back to the generic recording-failed message.
   */
  private fun message(code: String): String = reactApplicationContext.getString(
    when (code) {
      "permission_denied" -> R.string.voice_permission_denied
      "not_prepared" -> R.string.voice_prepare_again
      "too_short" -> R.string.voice_too_short
      "invalid_audio" -> R.string.voice_invalid_audio
      // These all share the interrupted message.
      "interrupted", "not_recording", "timeout" -> R.string.voice_interrupted
      "canceled" -> R.string.voice_canceled
      else -> R.string.voice_recording_failed
    },
  )

  private fun emit(event: String, payload: Any?) {
    if (reactApplicationContext.hasActiveReactInstance()) {
      reactApplicationContext.emitDeviceEvent(event, payload)
    }
  }

  companion object {
    /**
     * Only needs to differ from other request codes used on the same activity.
     */
    private const val PERMISSION_REQUEST = 2405

    const val NAME = "HxtVoice"
    const val EVENT_LIMIT = "$NAME.limit"
    const val EVENT_CANCELED = "$NAME.canceled"
    // Container type of recorded clips.
    private const val MIME_TYPE = "audio/mp4"
  }
}
