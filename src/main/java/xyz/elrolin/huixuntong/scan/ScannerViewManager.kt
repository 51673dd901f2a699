/*
 * Registers the scanner view with React Native under NAME, forwards the active and torch props to
 * it and tears it down when the view is dropped. It also maps the three event names to their JS
 * handler props.
 */
package xyz.elrolin.huixuntong.scan

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class ScannerViewManager : SimpleViewManager<ScannerView>() {

  override fun getName(): String = NAME

  override fun createViewInstance(reactContext: ThemedReactContext): ScannerView = ScannerView(reactContext)

  @ReactProp(name = "active", defaultBoolean = false)
  fun setActive(view: ScannerView, active: Boolean) {
    view.setActive(active)
  }

  @ReactProp(name = "torch", defaultBoolean = false)
  fun setTorch(view: ScannerView, torch: Boolean) {
    view.setTorch(torch)
  }

  /**
   * The view's own teardown runs before the base class handling.
   */
  override fun onDropViewInstance(view: ScannerView) {
    view.drop()
    super.onDropViewInstance(view)
  }

  /**
   * Merges with the base-class constants so inherited direct events are kept; registrationName is
   * the JS prop that receives each event.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? {
    val events = super.getExportedCustomDirectEventTypeConstants() ?: emptyMap()
    return events + mapOf(
      ScannerView.EVENT_STATE to mapOf("registrationName" to "onScannerState"),
      ScannerView.EVENT_CODE to mapOf("registrationName" to "onCodeScanned"),
      ScannerView.EVENT_TORCH to mapOf("registrationName" to "onTorchChanged"),
    )
  }

  companion object {
    const val NAME = "HxtScannerView"
  }
}
