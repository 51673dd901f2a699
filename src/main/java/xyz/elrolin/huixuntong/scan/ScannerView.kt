/*
 * A React Native native view that runs a CameraX preview plus QR frame analysis, and reports
 * state, scanned text and torch results to JS as direct events. Three inputs decide whether it
 * should scan: the active prop, window attachment and host resume, and each change goes through
 * update(), which starts or stops the camera. start() gets the camera provider asynchronously, and
 * bind() attaches the preview and analysis use cases to the view's own lifecycle registry, which
 * moves to RESUMED to open the camera and back to CREATED on stop. An attempt counter and the
 * running flag let late callbacks discard themselves, and drop() ends everything for good.
 */
package xyz.elrolin.huixuntong.scan

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The view is its own LifecycleOwner, so the camera binding follows the registry below rather than
 * any activity lifecycle.
 */
class ScannerView(private val reactContext: ThemedReactContext) :
  FrameLayout(reactContext),
  LifecycleOwner,
  LifecycleEventListener {

  private val registry = LifecycleRegistry(this)
  override val lifecycle: Lifecycle
    get() = registry

  private val main = Handler(Looper.getMainLooper())
  private val analysisThread: ExecutorService = Executors.newSingleThreadExecutor()

  private val preview: PreviewView = PreviewView(reactContext).apply {
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    scaleType = PreviewView.ScaleType.FILL_CENTER
  }

  /**
   * Analyzer callbacks arrive on the analysis thread. They are posted to the main thread and
   * checked against running there, so results that land after a stop are ignored.
   */
  private val analyzer = QrFrameAnalyzer(object : QrFrameAnalyzer.Listener {
    override fun onCode(text: String) {
      main.post {
        if (running) {
          emit(EVENT_CODE) { it.putString("text", text) }
        }
      }
    }

    override fun onFailure() {
      main.post {
        if (running) {
          fail(ERROR_ANALYSIS)
        }
      }
    }
  })

  // JS-side intent. The view is scanning only when this is true AND the view is attached AND the
  // host is resumed — so a screen going away, or the app backgrounding, releases the camera.
  private var active = false
  private var torchWanted = false
  /**
   * Seeded from the host state at construction; later changes arrive through onHostResume and
   * onHostPause.
   */
  private var hostResumed = reactContext.lifecycleState == LifecycleState.RESUMED

  // Real hardware state, mirrored from CameraX. `running` is "a start is in progress or bound";
  // `streaming` is "frames are actually flowing".
  private var running = false
  private var streaming = false
  /**
   * One-way flag: once drop sets it, update and emit do nothing.
   */
  private var dropped = false

  // Bumped on every start/stop so an in-flight provider callback can tell it has been superseded
  // (a fast off/on cycle, a permission grant racing a backgrounding) and must not bind stale state.
  private var attempt = 0

  // Strong references so we can unbind exactly what we bound, and read back CameraInfo.
  private var provider: ProcessCameraProvider? = null
  private var camera: Camera? = null
  private var previewUseCase: Preview? = null
  private var analysisUseCase: ImageAnalysis? = null

  private var attached = false

  /**
   * Emits previewing once per session: start and stop reset streaming, so repeated STREAMING
   * notifications within one session are ignored.
   */
  private val streamObserver = Observer<PreviewView.StreamState> { state ->
    if (state == PreviewView.StreamState.STREAMING && running && !streaming) {
      streaming = true
      emitState(STATE_PREVIEWING)
    }
  }

  /**
   * Acts only on critical errors while running, mapping each to an error code and tearing the
   * camera down through fail. For example, an unlisted critical error reports ended if frames had
   * already flowed and failed if they had not.
   */
  private val cameraObserver = Observer<CameraState> { state ->
    val error = state.error ?: return@Observer
    if (error.type != CameraState.ErrorType.CRITICAL || !running) {
      return@Observer
    }
    val code = when (error.code) {
      CameraState.ERROR_MAX_CAMERAS_IN_USE, CameraState.ERROR_CAMERA_IN_USE ->
        ERROR_IN_USE
      CameraState.ERROR_CAMERA_DISABLED ->
        ERROR_DISABLED
      else ->
        if (streaming) ERROR_ENDED else ERROR_FAILED
    }
    fail(code)
  }

  // Measures and lays out the view again at its current size, so its children get laid out.
  private val measureAndLayout = Runnable {
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    layout(left, top, right, bottom)
  }

  init {
    registry.currentState = Lifecycle.State.CREATED
    addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Turning scanning on calls rearm on the analyzer before update can start the camera.
   */
  fun setActive(value: Boolean) {
    if (active == value) return
    active = value
    if (value) {
      analyzer.rearm()
    }
    update()
  }

  /**
   * The wish is stored even with no camera; applyTorch then returns early, and bind applies the
   * wish once a camera is bound.
   */
  fun setTorch(value: Boolean) {
    if (torchWanted == value) return
    torchWanted = value
    applyTorch()
  }

  /**
   * Idempotent teardown reached from both onDropViewInstance and onHostDestroy. It stops without a
   * stopped event, marks the registry DESTROYED and shuts the executor, so this instance cannot
   * scan again.
   */
  fun drop() {
    if (dropped) return
    dropped = true
    reactContext.removeLifecycleEventListener(this)
    stop(emitStopped = false)
    registry.currentState = Lifecycle.State.DESTROYED
    analysisThread.shutdown()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    attached = true
    update()
  }

  override fun onDetachedFromWindow() {
    attached = false
    // Release the camera as soon as the view leaves the window.
    update()
    super.onDetachedFromWindow()
  }

  override fun onHostResume() {
    hostResumed = true
    update()
  }

  override fun onHostPause() {
    hostResumed = false
    update()
  }

  override fun onHostDestroy() {
    drop()
  }

  // Re-measuring and re-laying-out on every request keeps the view's children laid out.
  override fun requestLayout() {
    super.requestLayout()
    // Also called from the FrameLayout constructor, before this property is initialized.
    @Suppress("SENSELESS_COMPARISON")
    if (measureAndLayout != null) {
      // post queues the pass on the view's message queue, so it runs after the current request
      // instead of inside it.
      post(measureAndLayout)
    }
  }

  private fun permitted(): Boolean =
    ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED

  /**
   * Example: active, attached and resumed but not running starts the camera if permission is
   * granted; otherwise it emits an error with the permission code and running stays false, so the
   * next update checks again. Running while no longer wanted stops with a stopped event; other
   * combinations do nothing.
   */
  private fun update() {
    if (dropped) return
    val want = active && attached && hostResumed
    when {
      want && !running ->
        if (permitted()) {
          start()
        } else {
          emitState(STATE_ERROR) { it.putString("code", ERROR_PERMISSION) }
        }
      !want && running ->
        stop(emitStopped = true)
    }
  }

  /**
   * running is set synchronously, so repeated updates cannot start twice while the provider future
   * is pending. The token captures this attempt; since stop increments attempt, a listener from an
   * earlier start returns without binding. Exceptions from get or bind become a failed error.
   */
  private fun start() {
    running = true
    streaming = false
    val token = ++attempt
    emitState(STATE_STARTING)

    val future = ProcessCameraProvider.getInstance(reactContext)
    future.addListener({
      if (token != attempt || !running) return@addListener
      try {
        bind(future.get())
      } catch (e: Exception) {
        fail(ERROR_FAILED)
      }
    }, ContextCompat.getMainExecutor(reactContext))
  }

  private fun bind(cameras: ProcessCameraProvider) {
    provider = cameras

    // Prefers the back camera and falls back to the front one. With neither, it reports no_camera;
    // provider stays set, so stop can still call unbind on it.
    val selector = when {
      cameras.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
        CameraSelector.DEFAULT_BACK_CAMERA
      cameras.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ->
        CameraSelector.DEFAULT_FRONT_CAMERA
      else -> {
        fail(ERROR_NO_CAMERA)
        return
      }
    }

    // Analysis targets 1280x720, taking the closest higher size first and then a lower one; the
    // preview has no selector of its own.
    val resolution = ResolutionSelector.Builder()
      .setResolutionStrategy(
        ResolutionStrategy(
          Size(1280, 720),
          ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
        ),
      )
      .build()

    val previewUseCase = Preview.Builder().build().also {
      it.setSurfaceProvider(preview.surfaceProvider)
    }

    // Keep-only-latest drops frames while the analyzer is busy, so work never queues behind slow
    // decoding.
    val analysisUseCase = ImageAnalysis.Builder()
      .setResolutionSelector(resolution)
      .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
      .build()
      .also { it.setAnalyzer(analysisThread, analyzer) }

    // CameraX runs bound use cases only while their owner is at least started, so the registry is
    // raised before binding.
    registry.currentState = Lifecycle.State.RESUMED

    val bound = cameras.bindToLifecycle(this, selector, previewUseCase, analysisUseCase)

    this.previewUseCase = previewUseCase
    this.analysisUseCase = analysisUseCase
    camera = bound

    // Both observers are tied to this lifecycle and are also removed explicitly in stop.
    preview.previewStreamState.observe(this, streamObserver)
    bound.cameraInfo.cameraState.observe(this, cameraObserver)

    // Applies a torch request made before the camera existed.
    if (torchWanted) {
      applyTorch()
    }
  }

  /**
   * Returns early when nothing is running or bound. Otherwise it clears the flags and bumps
   * attempt so pending provider callbacks give up, and clears camera so pending torch callbacks
   * give up too. It unbinds only this view's use cases, then drops the registry to CREATED,
   * closing the camera while leaving the view able to start again.
   */
  private fun stop(emitStopped: Boolean) {
    if (!running && camera == null) return

    running = false
    streaming = false
    attempt++

    preview.previewStreamState.removeObserver(streamObserver)
    camera?.cameraInfo?.cameraState?.removeObserver(cameraObserver)

    val useCases = listOfNotNull(previewUseCase, analysisUseCase)
    if (useCases.isNotEmpty()) {
      provider?.unbind(*useCases.toTypedArray())
    }
    analysisUseCase?.clearAnalyzer()

    previewUseCase = null
    analysisUseCase = null
    camera = null

    // Only lowers the state; a registry that is already DESTROYED cannot be raised again.
    if (registry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
      registry.currentState = Lifecycle.State.CREATED
    }

    if (emitStopped) {
      emitState(STATE_STOPPED)
    }
  }

  /**
   * stop runs first, so the error event carries torchAvailable false because camera is already
   * cleared.
   */
  private fun fail(code: String) {
    stop(emitStopped = false)
    emitState(STATE_ERROR) { it.putString("code", code) }
  }

  /**
   * Acts only with a bound camera. The completion listener ignores results for a camera that was
   * stopped or replaced in the meantime.
   */
  private fun applyTorch() {
    val cam = camera ?: return
    val hasTorch = cam.cameraInfo.hasFlashUnit()
    val wanted = torchWanted

    if (!hasTorch) {
      // No flash unit: a wanted torch is reported as a failed enable.
      if (wanted) {
        emit(EVENT_TORCH) {
          it.putBoolean("on", false)
          it.putBoolean("failed", true)
        }
      }
      return
    }

    val future = cam.cameraControl.enableTorch(wanted)
    future.addListener({
      if (camera !== cam) return@addListener
      var failed = true
      try {
        future.get()
        failed = false
      } catch (e: Exception) {
        // leaves `failed` set
      }
      emit(EVENT_TORCH) {
        // On success the torch is in the wanted state; on failure it is assumed to have kept
        // the opposite one.
        it.putBoolean("on", if (failed) !wanted else wanted)
        it.putBoolean("failed", failed)
      }
    }, ContextCompat.getMainExecutor(reactContext))
  }

  /**
   * torchAvailable reflects the currently bound camera, so it is false before bind and after stop.
   */
  private fun emitState(state: String, extra: (WritableMap) -> Unit = {}) {
    emit(EVENT_STATE) {
      it.putString("state", state)
      it.putBoolean("torchAvailable", camera?.cameraInfo?.hasFlashUnit() == true)
      extra(it)
    }
  }

  /**
   * Nothing is sent after drop or when no dispatcher exists; each event is addressed by this
   * view's surface id and view id.
   */
  private fun emit(name: String, fill: (WritableMap) -> Unit) {
    if (dropped) return
    val dispatcher = UIManagerHelper.getEventDispatcher(reactContext) ?: return
    val data = Arguments.createMap()
    fill(data)
    dispatcher.dispatchEvent(
      ScannerEvent(UIManagerHelper.getSurfaceId(this), id, name, data),
    )
  }

  private class ScannerEvent(
    surfaceId: Int,
    viewId: Int,
    private val name: String,
    private val data: WritableMap,
  ) : Event<ScannerEvent>(surfaceId, viewId) {
    override fun getEventName(): String = name
    override fun getEventData(): WritableMap = data
    /**
     * Not coalesced, so every state, code and torch event is delivered rather than merged with a
     * later one.
     */
    override fun canCoalesce(): Boolean = false
  }

  companion object {
    const val STATE_STARTING = "starting"
    const val STATE_PREVIEWING = "previewing"
    const val STATE_STOPPED = "stopped"
    const val STATE_ERROR = "error"

    const val ERROR_PERMISSION = "permission"
    const val ERROR_DISABLED = "disabled"
    const val ERROR_NO_CAMERA = "no_camera"
    const val ERROR_IN_USE = "in_use"
    const val ERROR_ENDED = "ended"
    const val ERROR_FAILED = "failed"
    const val ERROR_ANALYSIS = "analysis"

    const val EVENT_STATE = "topScannerState"
    const val EVENT_CODE = "topCodeScanned"
    const val EVENT_TORCH = "topTorchChanged"
  }
}
