/*
 * Exercises the scanner parts JS uses: the HxtScannerView view manager and its events,
 * QrFrameAnalyzer fed a synthetic frame, and the HxtScan module decoding pictures from files.
 * Frame wraps one luminance plane as an ImageProxy, so the analyzer reads a frame without any
 * camera. Native graphics mode lets Bitmap pixels survive PNG encoding and decoding, which the
 * file-based decodes need.
 */
package xyz.elrolin.huixuntong.scan

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import xyz.elrolin.huixuntong.JsSide
import java.io.File
import java.nio.ByteBuffer

/** A camera frame: one Y plane. */
class Frame(private val bytes: ByteArray, private val size: Int) : ImageProxy {
  override fun close() = Unit
  override fun getCropRect() = Rect(0, 0, size, size)
  override fun setCropRect(rect: Rect?) = Unit
  override fun getFormat() = 35
  override fun getHeight() = size
  override fun getWidth() = size
  /**
   * One plane with row stride equal to the width and pixel stride 1, so byte i is pixel (i % size,
   * i / size), the layout qrLuminance produces.
   */
  override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
    override fun getRowStride() = size
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
  })
  /**
   * Any call here fails the test, which shows the analyzer needs only the planes and size.
   */
  override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
  @androidx.camera.core.ExperimentalGetImage
  override fun getImage(): Image? = null
}

/** The scanner view, its frame analyzer, and decoding a picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanJobTest {
  @Test
  fun scannerViewAnalyzerAndPictures() {
    val js = JsSide()
    val activity = JsSide.launchMain().get()
    val app = RuntimeEnvironment.getApplication()

    val manager = js.host.getViewManager("HxtScannerView") as ScannerViewManager
    // Creating the view needs a themed context tied to the running React context and the activity.
    val context = ThemedReactContext(js.host.currentReactContext as ReactApplicationContext, activity, 1)
    val view = manager.createView(77, context)
    activity.setContentView(view)
    // Props go in as a map; with no camera permission granted, setting active yields a state event
    // with code permission.
    manager.updateProperties(view, mapOf("active" to true, "torch" to true))
    JsSide.until { js.events.any { it.first == ScannerView.EVENT_STATE } }
    val state = js.events.first { it.first == ScannerView.EVENT_STATE }.second as JavaOnlyMap
    assertEquals("permission", state.getString("code"))
    // target carries the tag 77 that was passed to createView.
    assertEquals(77, state.getInt("target"))
    assertEquals(mapOf("registrationName" to "onCodeScanned"), manager.exportedCustomDirectEventTypeConstants!![ScannerView.EVENT_CODE])
    // Null props reset active and torch before the view is dropped.
    manager.updateProperties(view, mapOf("active" to null, "torch" to null))
    manager.onDropViewInstance(view)

    // The analyzer decodes a frame's code once, until it is re-armed.
    val codes = mutableListOf<String>()
    val analyzer = QrFrameAnalyzer(object : QrFrameAnalyzer.Listener {
      override fun onCode(value: String) { codes += value }
      override fun onFailure() { codes += "failure" }
    })
    val frame = Frame(qrLuminance("https://links.example/join-group#x"), 300)
    analyzer.analyze(frame)
    // Even a second later, the same frame is not reported again.
    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1))
    analyzer.analyze(frame)
    // Exactly one code was reported, and no failure.
    assertEquals(listOf("https://links.example/join-group#x"), codes)

    // hasCamera is expected to be false on this test device.
    assertEquals(false, (js.host.getNativeModule("HxtScan") as ScanModule).constants!!["hasCamera"])
    val picture = File(app.filesDir, "qr.png").apply { outputStream().use { qrBitmap("hello QR 123").compress(Bitmap.CompressFormat.PNG, 100, it) } }
    // The PNG is read from its file URI and decoded back to the encoded text.
    assertEquals("hello QR 123", js.call("HxtScan", "decodeImage", Uri.fromFile(picture).toString()))
    val blank = File(app.filesDir, "blank.png").apply {
      // eraseColor(-1) fills the bitmap with opaque white, since -1 sets every ARGB bit.
      outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    // A readable picture with no code resolves to null instead of rejecting.
    assertEquals(null, js.call("HxtScan", "decodeImage", Uri.fromFile(blank).toString()))
    // A missing file rejects with the code unreadable.
    assertEquals("unreadable", js.rejection("HxtScan", "decodeImage", Uri.fromFile(File(app.filesDir, "none.png")).toString()))
  }
}
