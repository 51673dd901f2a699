package xyz.elrolin.huixuntong.media

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.WindowManager

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Call

import xyz.elrolin.huixuntong.voice.VoiceClips

// Native boundary for outgoing media.
//
// Contract:
//   - `file://` URIs handed to JS point into the app's private dirs.
//   - `content://` URIs are accepted as SOURCES only.
//   - Progress is a normalized 0..1 event keyed by an opaque task id.
@Suppress("UNUSED")
class MediaModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  ActivityEventListener,
  LifecycleEventListener {

  companion object {
    const val NAME = "HxtMedia"
    const val EVENT_PROGRESS = "$NAME.progress"
    private const val PICK_VIDEO_REQUEST = 2406
    private const val STAGING_RESET_WAIT_SECONDS = 5L
    // JVM-wide, not instance-wide: a bridge reload constructs a fresh
    // module, and only the first one may reset. A later instance awaits
    // the original reset.
    private val STAGING_RESET = AtomicBoolean(false)
    private val STAGING_READY = CountDownLatch(1)

    // The gap between "no upload in flight" and "screen may sleep".
    private const val IDLE_GRACE_MS = 3_000L
  }

  private val files = OutgoingMediaFiles.of(context)
  private val images = Executors.newSingleThreadExecutor()
  private val io = Executors.newFixedThreadPool(3)
  private val main = Handler(Looper.getMainLooper())
  // `applyBusy` is the only writer and runs on the UI thread.
  private var busy = false
  private val uploads by lazy { SignedUpload() }
  private val transcoder by lazy { VideoTranscoders.create(reactApplicationContext) }
  // Each entry cancels one in-flight native task when it is invoked.
  private val tasks = ConcurrentHashMap<String, () -> Unit>()
  private var pickPromise: Promise? = null

  override fun getName(): String = NAME

  override fun getConstants(): Map<String, Any> =
    mapOf("apiLevel" to Build.VERSION.SDK_INT)

  override fun initialize() {
    super.initialize()
    reactApplicationContext.addActivityEventListener(this)
    reactApplicationContext.addLifecycleEventListener(this)
    // Reset staging once per process, off the calling thread. Work that
    // stages files waits for this barrier.
    if (!STAGING_RESET.compareAndSet(false, true)) return
    Thread({
      try {
        files.resetStaging()
      } finally {
        // Counted down in finally so waiters are released even when the reset throws.
        STAGING_READY.countDown()
      }
    }, "hxt-staging-reset").start()
  }

  override fun invalidate() {
    reactApplicationContext.removeActivityEventListener(this)
    reactApplicationContext.removeLifecycleEventListener(this)
    // The pending idle release and the busy state must not outlive the
    // module.
    UiThreadUtil.runOnUiThread {
      // Run on the UI thread, where `setBusy` also schedules `becomeIdle`, so no release can be
      // re-posted between these steps.
      main.removeCallbacks(becomeIdle)
      applyBusy(false)
    }
    // In-flight tasks are cancelled before the executors are shut down.
    tasks.values.forEach { it.invoke() }
    tasks.clear()
    // `shutdownNow` interrupts running workers and drops queued jobs.
    images.shutdownNow()
    io.shutdownNow()
    super.invalidate()
  }

  private fun awaitStagingReset() {
    try {
      // Fail open after a bounded wait rather than hang JS forever; the
      // reset itself is best-effort and cleanup must not wedge the app.
      STAGING_READY.await(STAGING_RESET_WAIT_SECONDS, TimeUnit.SECONDS)
    } catch (_: InterruptedException) {
      // Restores the interrupt flag so code further up the worker thread, such as `shutdownNow`,
      // still sees it. The caller then proceeds as if the wait had timed out.
      Thread.currentThread().interrupt()
    }
  }

  @ReactMethod
  fun compressImage(
    sourceUri: String,
    fileName: String,
    options: ReadableMap,
    promise: Promise,
  ) {
    val source = parseSource(sourceUri)
    if (source == null) {
      promise.reject("unreadable", "Bad source")
      return
    }
    // Single-threaded queue: images are compressed one at a time.
    images.execute {
      // This waits inside the single image thread, so queued compressions also wait behind it.
      awaitStagingReset()
      try {
        val result = ImageCompressor(reactApplicationContext.contentResolver, files)
          .compress(
            source,
            fileName,
            ImageCompressor.Options(
              options.getInt("maxSide"),
              options.getDouble("quality"),
              options.getDouble("passthroughBytes").toLong(),
              options.getDouble("maxPixels").toLong(),
              options.getDouble("maxOutputBytes").toLong(),
            ),
          )
        val map = Arguments.createMap()
        map.putString("uri", Uri.fromFile(result.file).toString())
        map.putString("name", result.name)
        map.putString("contentType", result.contentType)
        map.putDouble("size", result.size.toDouble())
        map.putInt("width", result.width)
        map.putInt("height", result.height)
        promise.resolve(map)
      } catch (e: ImageCompressor.TooLargeException) {
        // The message tells whether the limit was exceeded by the compressed output or by the
        // original.
        promise.reject("too_large", if (e.compressed) "compressed" else "original")
      } catch (e: IOException) {
        promise.reject("unreadable", e.message)
      } catch (e: RuntimeException) {
        promise.reject("unreadable", e.message)
      } catch (_: OutOfMemoryError) {
        promise.reject("unreadable", "Out of memory")
      }
    }
  }

  @ReactMethod
  fun importFile(
    taskId: String,
    sourceUri: String,
    fileName: String,
    maxBytes: Double,
    promise: Promise,
  ) {
    // Sources are `content://` URIs or `file://` paths inside the app's
    // private dirs.
    val source = parseSource(sourceUri)
    if (source == null) {
      promise.reject("unreadable", "Bad source")
      return
    }
    val cancelled = AtomicBoolean(false)
    // The flag is registered before the copy is queued, so a cancel that arrives while the job
    // waits in the pool still reaches the copy.
    tasks[taskId] = { cancelled.set(true) }
    io.execute {
      var staged: File? = null
      var succeeded = false
      try {
        awaitStagingReset()
        val file = files.newStagedFile(fileName)
        staged = file
        val size = FileCopy.copy(
          reactApplicationContext.contentResolver,
          source,
          file,
          maxBytes.toLong(),
          cancelled,
          null,
        )
        promise.resolve(localFile(file, fileName, size))
        succeeded = true
      } catch (e: FileCopy.LimitExceededException) {
        promise.reject("too_large", "Larger than allowed")
      } catch (_: FileCopy.CanceledException) {
        promise.reject("canceled", "Canceled")
      } catch (e: IOException) {
        promise.reject("unreadable", e.message)
      } catch (e: RuntimeException) {
        promise.reject("unreadable", e.message)
      } finally {
        // A partial copy is never handed out.
        if (!succeeded) staged?.delete()
        tasks.remove(taskId)
      }
    }
  }

  @ReactMethod
  fun probeVideo(sourceUri: String, promise: Promise) {
    val source = parseSource(sourceUri)
    if (source == null) {
      promise.reject("format", "Bad source")
      return
    }
    io.execute {
      try {
        val metadata = VideoProbe.probe(reactApplicationContext, source)
        val map = Arguments.createMap()
        map.putInt("width", metadata.width)
        map.putInt("height", metadata.height)
        map.putDouble("durationMs", metadata.durationMs.toDouble())
        map.putDouble("sizeBytes", metadata.sizeBytes.toDouble())
        map.putDouble("frameRate", metadata.frameRate)
        map.putString("videoCodec", metadata.videoCodec)
        map.putString("audioCodec", metadata.audioCodec)
        map.putInt("audioChannels", metadata.audioChannels)
        map.putDouble("bitrate", metadata.bitrate.toDouble())
        map.putBoolean("hdr", metadata.hdr)
        promise.resolve(map)
      } catch (e: VideoProbe.FormatException) {
        promise.reject("format", e.message)
      } catch (e: IOException) {
        promise.reject("unreadable", e.message)
      } catch (e: RuntimeException) {
        promise.reject("format", e.message)
      }
    }
  }

  @ReactMethod
  fun transcodeVideo(
    taskId: String,
    sourceUri: String,
    fileName: String,
    plan: ReadableMap,
    promise: Promise,
  ) {
    val source = parseSource(sourceUri)
    if (source == null) {
      promise.reject("format", "Bad source")
      return
    }
    // This waits on the calling thread, for at most `STAGING_RESET_WAIT_SECONDS`, before minting
    // the staged file.
    awaitStagingReset()
    val staged = try {
      files.newStagedFile(fileName)
    } catch (e: IOException) {
      promise.reject("io", e.message)
      return
    }
    val request = VideoTranscoder.Request(
      source,
      staged,
      plan.getInt("width"),
      plan.getInt("height"),
      plan.getInt("bitrate"),
      plan.getDouble("frameRate").toFloat(),
      plan.getInt("audioBitrate"),
      if (plan.hasKey("audioChannels")) plan.getInt("audioChannels") else 2,
      plan.hasKey("hdr") && plan.getBoolean("hdr"),
    )
    // `settled` makes completion, error and cancel mutually exclusive. Whichever runs first
    // settles the promise, and the others return early. From here on it and `task` are read and
    // written only inside UI-thread code: the block below, the listener callbacks, and the cancel
    // closure, which posts to `main`.
    var settled = false
    var task: VideoTranscoder.Running? = null
    // The cancel entry is in place before the transcoder starts, so a cancel that comes first is
    // kept. It posts to the UI thread, so a `cancelTask` call from JS runs behind any callback
    // already queued there. It then finds `settled` already set and does nothing.
    tasks[taskId] = {
      main.post {
        if (!settled) {
          settled = true
          task?.cancel()
          staged.delete()
          tasks.remove(taskId)
          promise.reject("canceled", "Canceled")
        }
      }
    }
    // The transcoder is started, and later cancelled, on the UI thread.
    UiThreadUtil.runOnUiThread {
      if (settled) return@runOnUiThread
      var lastPercent = -1
      task = transcoder.start(request, object : VideoTranscoder.Listener {
        override fun onProgress(ratio: Float) {
          // Progress is throttled to whole-percent changes, so at most 101 events go out. For
          // example, ratios 0.421 and 0.428 both map to 42, and only the first is emitted.
          val percent = (ratio * 100).toInt()
          if (percent == lastPercent) return
          lastPercent = percent
          emitProgress(taskId, ratio.toDouble())
        }

        override fun onCompleted(durationMs: Long, width: Int, height: Int) {
          if (settled) return
          settled = true
          tasks.remove(taskId)
          val map = localFile(staged, fileName, staged.length())
          // A non-positive reported size falls back to the size requested in the plan.
          map.putInt("width", width.takeIf { it > 0 } ?: request.width)
          map.putInt("height", height.takeIf { it > 0 } ?: request.height)
          // A negative duration is clamped to 0.
          map.putDouble("durationMs", maxOf(0L, durationMs).toDouble())
          promise.resolve(map)
        }

        override fun onError(code: String, cause: Throwable?) {
          if (settled) return
          settled = true
          tasks.remove(taskId)
          staged.delete()
          promise.reject(code, cause?.message ?: code, cause)
        }
      })
    }
  }

  @ReactMethod
  fun putSigned(
    taskId: String,
    url: String,
    fileUri: String,
    contentType: String,
    sizeBytes: Double,
    promise: Promise,
  ) {
    // The bytes go out from the private path we minted. JS hands us only
    // the descriptor, so a compromised renderer can never steer this
    // call at an arbitrary `file://` path.
    val file = files.resolveOwned(fileUri)
    if (file == null) {
      promise.reject("file_missing", "Not a prepared file")
      return
    }
    // Any other content type is rejected before a call is built.
    if (contentType != "video/mp4") {
      promise.reject("bad_url", "Only MP4 goes to the bed")
      return
    }
    // A failure while building the call rejects synchronously, and no task entry is created.
    val call = try {
      var lastPercent = -1
      uploads.newCall(url, file, sizeBytes.toLong()) { sent, total ->
        val percent = if (total > 0) (sent * 100 / total).toInt() else 0
        if (percent != lastPercent) {
          lastPercent = percent
          emitProgress(taskId, if (total > 0) sent.toDouble() / total else 0.0)
        }
      }
    } catch (failure: SignedUpload.Failure) {
      promise.reject(failure.code, failure.message)
      return
    }
    // Registered before the call is queued, so a cancel can reach it while it waits for a pool
    // thread.
    tasks[taskId] = { call.cancel() }
    io.execute {
      try {
        SignedUpload.execute(call)
        promise.resolve(null)
      } catch (failure: SignedUpload.Failure) {
        promise.reject(failure.code, failure.message)
      } finally {
        tasks.remove(taskId)
      }
    }
  }

  @ReactMethod
  fun cancelTask(taskId: String) {
    tasks.remove(taskId)?.invoke()
  }

  @ReactMethod
  fun pickVideo(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("no_activity", "No screen")
      return
    }
    UiThreadUtil.runOnUiThread {
      // One picker at a time. The check and the assignment both run on the UI thread, so two calls
      // cannot both pass.
      if (pickPromise != null) {
        promise.reject("busy", "A picker is already open")
        return@runOnUiThread
      }
      val intent = ActivityResultContracts.PickVisualMedia().createIntent(
        activity,
        PickVisualMediaRequest.Builder()
          .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly)
          .build(),
      )
      pickPromise = promise
      try {
        activity.startActivityForResult(intent, PICK_VIDEO_REQUEST)
      } catch (e: RuntimeException) {
        // Cleared on a launch failure so later picks are not rejected as busy.
        pickPromise = null
        promise.reject("no_activity", e.message)
      }
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other request codes, or with no pending promise, are ignored.
    if (requestCode != PICK_VIDEO_REQUEST) return
    val promise = pickPromise ?: return
    // Cleared before settling so a new picker may open at once.
    pickPromise = null
    val uri = data?.data
    // A cancelled pick, or one with no URI, resolves null rather than rejecting.
    if (resultCode != Activity.RESULT_OK || uri == null) {
      promise.resolve(null)
      return
    }
    // Describe the picked video off the UI thread.
    io.execute {
      try {
        promise.resolve(describe(uri))
      } catch (e: RuntimeException) {
        promise.reject("unreadable", e.message)
      }
    }
  }

  override fun onNewIntent(intent: Intent) = Unit

  @ReactMethod
  fun commitFile(uri: String, promise: Promise) {
    io.execute {
      try {
        val file = files.resolveOwned(uri)
          ?: throw IOException("Not a prepared file")
        promise.resolve(Uri.fromFile(files.commit(file)).toString())
      } catch (e: IOException) {
        promise.reject("file_missing", e.message)
      }
    }
  }

  @ReactMethod
  fun statFile(uri: String, promise: Promise) {
    io.execute {
      val file = OutgoingMediaFiles.toFile(uri)
      // A non-private, missing or non-regular file resolves null; it is not a rejection.
      if (file == null || !isPrivate(file) || !file.isFile) promise.resolve(null)
      else promise.resolve(file.length().toDouble())
    }
  }

  @ReactMethod
  fun deleteFile(uri: String, promise: Promise) {
    io.execute { promise.resolve(files.delete(uri)) }
  }

  // Keep the screen on while JS reports work in flight; release only
  // after a grace period.
  private val becomeIdle = Runnable { applyBusy(false) }

  @ReactMethod
  fun setBusy(value: Boolean) {
    // Both edges run on the UI thread, serialized: a release can never
    // overtake a re-assertion queued before it.
    UiThreadUtil.runOnUiThread {
      // Any pending release is dropped first. A `true` therefore cancels a queued idle, and a
      // `false` restarts the full 3 s grace. For example, `false` at 0 s followed by `true` at 1 s
      // means the screen never leaves busy.
      main.removeCallbacks(becomeIdle)
      if (value) applyBusy(true) else main.postDelayed(becomeIdle, IDLE_GRACE_MS)
    }
  }

  private fun applyBusy(value: Boolean) {
    // Set before `applyKeepScreenOn`, which reads it.
    busy = value
    applyKeepScreenOn()
    // The foreground work service follows the same state.
    if (value) MediaWorkService.start(reactApplicationContext) else MediaWorkService.stop()
  }

  private fun applyKeepScreenOn() {
    // With no activity, the flag is not applied now; `onHostResume` re-applies it later.
    val window = reactApplicationContext.currentActivity?.window ?: return
    if (busy) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  // Returning to the foreground re-applies the keep-screen-on state to
  // the current activity.
  override fun onHostResume() {
    applyKeepScreenOn()
  }

  override fun onHostPause() = Unit
  override fun onHostDestroy() = Unit

  @ReactMethod
  fun delay(ms: Double, promise: Promise) {
    // The delay is truncated and clamped: 1.9 becomes 1 ms, a negative value becomes 0, and 90 000
    // becomes 60 000.
    main.postDelayed({ promise.resolve(null) }, ms.toLong().coerceIn(0, 60_000))
  }

  // Rotate the host activity for the watch player.
  @ReactMethod
  fun setVideoLandscape(landscape: Boolean) {
    UiThreadUtil.runOnUiThread {
      val activity = reactApplicationContext.currentActivity ?: return@runOnUiThread
      activity.requestedOrientation = if (landscape) {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      }
    }
  }

  // Hide the player's built-in fullscreen control under the view with
  // the given react tag.
  @ReactMethod
  fun hideVideoFullscreenButton(reactTag: Double) {
    UiThreadUtil.runOnUiThread {
      // A fractional tag is truncated toward zero.
      val tag = reactTag.toInt()
      val view = try {
        // A failed lookup, or a tag with no view, makes this a no-op.
        UIManagerHelper.getUIManagerForReactTag(reactApplicationContext, tag)?.resolveView(tag)
      } catch (_: RuntimeException) {
        null
      } ?: return@runOnUiThread
      PlayerFullscreenButton.hideUnder(view)
    }
  }

  // Use light status bar icons for the view with the given react tag.
  @ReactMethod
  fun setLightStatusBarIcons(reactTag: Double) {
    UiThreadUtil.runOnUiThread {
      val tag = reactTag.toInt()
      val view = try {
        UIManagerHelper.getUIManagerForReactTag(reactApplicationContext, tag)?.resolveView(tag)
      } catch (_: RuntimeException) {
        null
      } ?: return@runOnUiThread
      ModalSystemBars.useLightStatusBarIcons(view)
    }
  }

  @ReactMethod
  fun saveToGallery(path: String, kind: String, name: String, mimeType: String, promise: Promise) {
    // Only our private dirs may be opened: a compromised renderer must
    // not turn the save into a read primitive over arbitrary app files.
    val file = OutgoingMediaFiles.toFile(path)?.takeIf(::isPrivate)
    if (file == null) {
      promise.reject("unreadable", "Not a private file")
      return
    }
    val mediaKind = try {
      GallerySaver.Kind.fromJs(kind)
    } catch (e: IllegalArgumentException) {
      promise.reject("io", e.message)
      return
    }
    io.execute {
      try {
        promise.resolve(
          GallerySaver.save(reactApplicationContext, file, mediaKind, name, mimeType),
        )
      } catch (e: IOException) {
        promise.reject("io", e.message)
      } catch (e: SecurityException) {
        promise.reject("denied", e.message)
      } catch (e: RuntimeException) {
        promise.reject("io", e.message)
      }
    }
  }

  @ReactMethod
  fun purgeOutgoing(promise: Promise) {
    // Every in-flight task is cancelled and forgotten before any files are deleted.
    tasks.values.forEach { it.invoke() }
    tasks.clear()
    io.execute {
      try {
        // Voice clips are purged along with the outgoing media.
        promise.resolve(
          files.purgeAll() + VoiceClips.deleteAll(VoiceClips.directory(reactApplicationContext)),
        )
      } catch (e: RuntimeException) {
        promise.reject("io", e.message)
      }
    }
  }

  @ReactMethod
  fun sweepCommitted(keep: ReadableArray, minAgeMs: Double, promise: Promise) {
    val referenced = buildList {
      // Null entries in `keep` are skipped.
      for (index in 0 until keep.size()) keep.getString(index)?.let { add(it) }
    }
    io.execute {
      // The current time is passed in so that `minAgeMs` is measured from the moment of this call.
      promise.resolve(
        files.sweepCommitted(referenced, minAgeMs.toLong(), System.currentTimeMillis()),
      )
    }
  }

  private fun describe(uri: Uri): WritableMap {
    val resolver = reactApplicationContext.contentResolver
    var name: String? = null
    var size: Long? = null
    // `query` may return null or an empty cursor. In that case name and size stay unset.
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
      ?.use { cursor ->
        if (cursor.moveToFirst()) {
          val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
          if (nameColumn >= 0 && !cursor.isNull(nameColumn)) name = cursor.getString(nameColumn)
          if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn)
        }
      }

    val map = Arguments.createMap()
    map.putString("uri", uri.toString())
    // Falls back to `video.mp4` when the provider gives no display name.
    map.putString("name", name ?: "video.mp4")
    map.putString("type", resolver.getType(uri))
    val byteSize = size
    // An unknown or negative size is sent as null, not 0.
    if (byteSize == null || byteSize < 0) map.putNull("size") else map.putDouble("size", byteSize.toDouble())
    return map
  }

  private fun localFile(file: File, name: String, size: Long): WritableMap {
    val map = Arguments.createMap()
    map.putString("uri", Uri.fromFile(file).toString())
    map.putString("name", name)
    map.putDouble("size", size.toDouble())
    return map
  }

  // A path is private only when its resolved location sits under the
  // app's own storage. `canonicalPath` collapses `..` and symlinks, so
  // an escape like `<cache>/../../user/large.bin` is rejected here.
  // Compared as a parent directory, not a raw prefix, so a sibling
  // `cache_evil` cannot masquerade as `cache`.
  private fun isPrivate(file: File): Boolean {
    val path = try {
      file.canonicalPath
    } catch (_: IOException) {
      return false
    }
    // The trailing separator also means a root itself is not private. Only paths strictly below
    // `filesDir` or `cacheDir` pass.
    return listOf(reactApplicationContext.filesDir, reactApplicationContext.cacheDir).any { root ->
      path.startsWith(root.canonicalPath + File.separator)
    }
  }

  // Sources may be private cache files or system-selected URIs. The
  // `file://` branch requires the same parent-directory boundary as
  // every other private file operation.
  private fun parseSource(value: String): Uri? {
    val uri = Uri.parse(value)
    return when (uri.scheme) {
      ContentResolver.SCHEME_CONTENT -> uri
      // The returned URI is rebuilt from the checked file, not from the string JS passed in.
      ContentResolver.SCHEME_FILE -> OutgoingMediaFiles.toFile(value)?.takeIf(::isPrivate)?.let(Uri::fromFile)
      else -> null
    }
  }

  private fun emitProgress(taskId: String, progress: Double) {
    // With no active React instance, the event is dropped.
    if (!reactApplicationContext.hasActiveReactInstance()) return
    val map = Arguments.createMap()
    map.putString("taskId", taskId)
    // Out-of-range ratios are clamped, so JS always receives 0..1.
    map.putDouble("progress", progress.coerceIn(0.0, 1.0))
    reactApplicationContext
      .emitDeviceEvent(EVENT_PROGRESS, map)
  }
}
