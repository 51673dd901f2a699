/*
 * Drives HxtAvatarCrop through JsSide with native graphics, so bitmaps are really encoded and
 * decoded. One test has crop write a JPEG from a generated red PNG and then has deleteFile remove
 * it but keep the source. Another checks that a web Uri or a zero-sized crop rejects with
 * "unreadable". The third calls AvatarCropPlan's arithmetic directly with worked values.
 */
package xyz.elrolin.huixuntong.avatar

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import xyz.elrolin.huixuntong.JsSide
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarCropJobTest {
  private val app: Application = RuntimeEnvironment.getApplication()

  private fun js() = JsSide()

  /**
   * Writes a solid red PNG of the given size to filesDir/source.png and returns its file Uri;
   * every call overwrites that same file.
   */
  private fun picture(width: Int, height: Int): Uri {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.RED)
    val file = File(app.filesDir, "source.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
  }

  /**
   * Options shared by both crop tests; the output's edge is checked against "size", 128.
   */
  private val options = JavaOnlyMap.of("size", 128, "quality", 0.8, "maxBytes", 1_000_000, "maxPixels", 40_000_000)

  @Test
  fun cropWritesSquareJpegOfAskedSizeAndDeleteFileRemovesIt() {
    val js = js()
    val result = js.call("HxtAvatarCrop", "crop", picture(400, 300).toString(), 50, 20, 200, options) as JavaOnlyMap
    val output = File(Uri.parse(result.getString("uri")).path!!)
    // inJustDecodeBounds fills only the width, height and mime type, without decoding the pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(output.path, bounds)
    assertEquals(128, bounds.outWidth)
    assertEquals(128, bounds.outHeight)
    assertEquals("image/jpeg", bounds.outMimeType)
    // The reported size is a double in the map and must equal the output file's length exactly.
    assertEquals(output.length().toDouble(), result.getDouble("size"), 0.0)

    assertEquals(true, js.call("HxtAvatarCrop", "deleteFile", result.getString("uri")))
    assertFalse(output.exists())
    // deleteFile answers false for the source picture and leaves it in place, so it does not
    // delete every file Uri passed to it.
    assertEquals(false, js.call("HxtAvatarCrop", "deleteFile", Uri.fromFile(File(app.filesDir, "source.png")).toString()))
    assertTrue(File(app.filesDir, "source.png").exists())
  }

  @Test
  fun badSourceRejectsUnreadable() {
    val js = js()
    assertEquals("unreadable", js.rejection("HxtAvatarCrop", "crop", "https://example.com/a.png", 0, 0, 10, options))
    // A valid picture still rejects with "unreadable" when the asked side is 0.
    assertEquals("unreadable", js.rejection("HxtAvatarCrop", "crop", picture(50, 50).toString(), 0, 0, 0, options))
  }

  @Test
  fun cropPlans() {
    // Rotated 90°: a displayed corner maps onto the stored picture's other axis.
    assertArrayEquals(intArrayOf(200, 2400, 500), AvatarCropPlan.storedSquare(100, 200, 500, 4000, 3000, 6))
    // With orientation 8 the same square maps to x 3300 = 4000 − 200 − 500 and y 100; with 6 above
    // it was x 200 and y 2400 = 3000 − 100 − 500.
    assertArrayEquals(intArrayOf(3300, 100, 500), AvatarCropPlan.storedSquare(100, 200, 500, 4000, 3000, 8))
    // A side of 9999 is cut down to 3000, the shorter stored edge.
    assertEquals(3000, AvatarCropPlan.storedSquare(0, 0, 9999, 4000, 3000, 1)[2])
    // 4000 against a target of 512 gives 4, below the plain ratio of about 7.8.
    assertEquals(4, AvatarCropPlan.sampleSize(4000, 512))
    assertEquals(2, AvatarCropPlan.fullImageSample(8000, 6000, 1))
    // Orientation 6 swaps width and height; 3 keeps them.
    assertTrue(AvatarCropPlan.swapsSides(6))
    assertFalse(AvatarCropPlan.swapsSides(3))
  }
}
