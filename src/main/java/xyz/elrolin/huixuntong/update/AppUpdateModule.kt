package xyz.elrolin.huixuntong.update

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap

/**
 * The app-update pipeline, reached through the `HxtAppUpdate` native module. JavaScript reads
 * [getState], asks for [check], calls [proceed] to go ahead with an update, and listens for
 * [EVENT_STATE].
 *
 * The controller is shared through [AppUpdates.get]. Teardown unbinds event delivery and stops the
 * periodic check; it does not reset the controller.
 */
class AppUpdateModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {

  /**
   * Lazy, so the shared controller is looked up on first use rather than while the module is being
   * constructed.
   */
  private val updates: AppUpdates by lazy { AppUpdates.get(reactApplicationContext) }

  // Re-checks every five minutes while the app is in the foreground. The interval lives here, not
  // in JS, so it starts and stops with the host lifecycle.
  private val periodic = object : Runnable {
    override fun run() {
      // Background checks pass false and no callback, unlike the JS-requested check.
      updates.check(false, null)
      // The runnable reposts itself, so a single removeOnUiThread(periodic) in pause, destroy or
      // invalidate ends the whole chain.
      UiThreadUtil.runOnUiThread(this, CHECK_INTERVAL_MS)
    }
  }

  override fun getName() = NAME

  override fun initialize() {
    super.initialize()
    // Re-bind on every React runtime startup, replacing any listener a previous runtime left on
    // the shared controller.
    UiThreadUtil.runOnUiThread {
      updates.setListener { state -> emit(state.toWire()) }
    }
    // The periodic check is started and stopped by host resume and pause.
    reactApplicationContext.addLifecycleEventListener(this)
  }

  /// Detach this runtime from the controller without destroying the controller itself.
  override fun invalidate() {
    reactApplicationContext.removeLifecycleEventListener(this)
    UiThreadUtil.runOnUiThread {
      UiThreadUtil.removeOnUiThread(periodic)
      updates.setListener(null)
    }
    super.invalidate()
  }

  override fun onHostResume() {
    // Guard against stacking checks if we bounce in and out of the foreground.
    UiThreadUtil.removeOnUiThread(periodic)
    // Fall back to the application context when no activity is current.
    updates.onResume(reactApplicationContext.currentActivity ?: reactApplicationContext)
    // Runs the first check immediately; later ones follow every CHECK_INTERVAL_MS.
    periodic.run()
  }

  override fun onHostPause() {
    UiThreadUtil.removeOnUiThread(periodic)
  }

  override fun onHostDestroy() {
    // Only the periodic check stops here; the shared controller is left as it is.
    UiThreadUtil.removeOnUiThread(periodic)
  }

  @ReactMethod
  fun getState(promise: Promise) {
    UiThreadUtil.runOnUiThread { promise.resolve(updates.state().toWire()) }
  }

  @ReactMethod
  fun check(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // Any result other than REQUIRED or UP_TO_DATE resolves "failed"; the promise never rejects.
      updates.check(true) { result ->
        promise.resolve(
          when (result) {
            AppUpdates.CheckResult.REQUIRED -> "required"
            AppUpdates.CheckResult.UP_TO_DATE -> "upToDate"
            else -> "failed"
          },
        )
      }
    }
  }

  @ReactMethod
  fun proceed() {
    UiThreadUtil.runOnUiThread {
      updates.proceed(reactApplicationContext.currentActivity ?: reactApplicationContext)
    }
  }

  private fun AppUpdates.State.toWire(): WritableMap = Arguments.createMap().apply {
    // Version details are present only when the state carries a version.
    version?.let {
      putString("version", it)
      // Sent as doubles because JS numbers are doubles; values above 2^53 would lose precision.
      putDouble("versionCode", versionCode.toDouble())
      putDouble("bytes", bytes.toDouble())
    }
    putString("phase", phase.wire())
    putInt("progress", progress)
  }

  private fun emit(payload: WritableMap) {
    // Events are dropped while no React instance is active.
    if (reactApplicationContext.hasActiveReactInstance()) {
      reactApplicationContext.emitDeviceEvent(EVENT_STATE, payload)
    }
  }

  /**
   * Exhaustive, so a new Phase will not compile until it has a wire name here.
   */
  private fun AppUpdates.Phase.wire(): String = when (this) {
    AppUpdates.Phase.IDLE -> "idle"
    AppUpdates.Phase.DOWNLOADING -> "downloading"
    AppUpdates.Phase.READY -> "ready"
    AppUpdates.Phase.INSTALLING -> "installing"
    AppUpdates.Phase.PERMISSION_REQUIRED -> "permissionRequired"
    AppUpdates.Phase.DOWNLOAD_FAILED -> "downloadFailed"
    AppUpdates.Phase.INSTALL_FAILED -> "installFailed"
  }

  companion object {
    const val NAME = "HxtAppUpdate"
    /// Emitted whenever the shared controller reports a new state.
    const val EVENT_STATE = "$NAME.state"

    // Time between background checks while in the foreground.
    private const val CHECK_INTERVAL_MS = 5 * 60 * 1000L
  }
}
