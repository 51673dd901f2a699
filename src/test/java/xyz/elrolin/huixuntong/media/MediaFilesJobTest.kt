/*
 * Drives the HxtMedia native module through the JsSide bridge under Robolectric with native
 * graphics, so real JPEGs are encoded and decoded. One test runs the steps in order because each
 * step reuses earlier results. Compressed and imported files become staged outgoing files.
 * commitFile moves them. sweepCommitted, deleteFile and purgeOutgoing remove them. A private
 * picture is then written into MediaStore, and the test checks both its bytes and the recorded
 * row.
 */
package xyz.elrolin.huixuntong.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import xyz.elrolin.huixuntong.JsSide
import java.io.File

/** Compressing, importing, the outgoing files' life, and saving to the gallery. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaFilesJobTest {
  /**
   * The Robolectric application; its filesDir holds every source file that the test writes.
   */
  private val app = RuntimeEnvironment.getApplication()

  private fun jpeg(name: String, width: Int, height: Int): Uri {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (x in 0 until width step 8) for (y in 0 until height step 8) bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, 90))
    val file = File(app.filesDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return Uri.fromFile(file)
  }

  /**
   * The limits passed to compressImage. maxSide caps the longer side. The small image's result
   * keeps its source's exact byte count, which shows a source under these limits is not
   * re-encoded.
   */
  private val options = JavaOnlyMap.of("maxSide", 1280, "quality", 0.8, "passthroughBytes", 500_000, "maxPixels", 50_000_000, "maxOutputBytes", 10_000_000)

  @Test
  fun compressImportAndTheOutgoingFilesLife() {
    val js = JsSide()
    JsSide.launchMain()

    // The 3000 x 2000 source is scaled so its longer side is 1280: 2000 x 1280 / 3000 = 853.3,
    // reported as 853.
    val large = js.call("HxtMedia", "compressImage", jpeg("large.jpg", 3000, 2000).toString(), "photo.jpg", options) as JavaOnlyMap
    assertEquals(1280, large.getInt("width"))
    assertEquals(853, large.getInt("height"))
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Reads only the header of the written output, so the file itself is checked and not just the
    // reported width.
    BitmapFactory.decodeFile(Uri.parse(large.getString("uri")).path, bounds)
    assertEquals(1280, bounds.outWidth)
    val smallSource = jpeg("small.jpg", 200, 100)
    val small = js.call("HxtMedia", "compressImage", smallSource.toString(), "small.jpg", options) as JavaOnlyMap
    assertEquals(File(smallSource.path!!).length().toDouble(), small.getDouble("size"), 0.0)
    assertEquals(200, small.getInt("width"))
    // An https URI cannot be opened as local content, so the call is rejected with "unreadable".
    assertEquals("unreadable", js.rejection("HxtMedia", "compressImage", "https://example.com/x.jpg", "x.jpg", options))

    // Import copies within the limit and refuses a larger file.
    val document = File(app.filesDir, "doc.pdf").apply { writeBytes(ByteArray(50_000) { it.toByte() }) }
    // The limit of 100_000 is above the file's 50_000 bytes, so the file is copied. The same file
    // against a limit of 10_000 is refused as too_large.
    val imported = js.call("HxtMedia", "importFile", "t1", Uri.fromFile(document).toString(), "doc.pdf", 100_000) as JavaOnlyMap
    val staged = imported.getString("uri")!!
    assertTrue(File(Uri.parse(staged).path!!).readBytes().contentEquals(document.readBytes()))
    assertEquals("too_large", js.rejection("HxtMedia", "importFile", "t2", Uri.fromFile(document).toString(), "doc.pdf", 10_000))

    // Staged, committed, stat, swept, deleted, purged.
    assertEquals(50_000.0, js.call("HxtMedia", "statFile", staged))
    // Committing moves the file, so it gets a new URI and the staged URI stops resolving.
    val committed = js.call("HxtMedia", "commitFile", staged) as String
    assertNotEquals(staged, committed)
    assertEquals(null, js.call("HxtMedia", "statFile", staged))
    // A file outside the module's own directories cannot be committed; the rejection is
    // file_missing.
    assertEquals("file_missing", js.rejection("HxtMedia", "commitFile", Uri.fromFile(document).toString()))
    val other = js.call("HxtMedia", "commitFile", large.getString("uri")) as String
    // The second argument is a maximum age in ms. Both committed files were just written, so a
    // 60_000 limit removes none. With a limit of 0, every file not in the keep list goes: only the
    // compressed image.
    assertEquals(0, js.call("HxtMedia", "sweepCommitted", JavaOnlyArray.of(), 60_000))
    assertEquals(1, js.call("HxtMedia", "sweepCommitted", JavaOnlyArray.of(committed), 0))
    assertEquals(null, js.call("HxtMedia", "statFile", other))
    // deleteFile returns true for a committed file. It returns false for a file the module does
    // not own and leaves that file on disk.
    assertEquals(true, js.call("HxtMedia", "deleteFile", committed))
    assertEquals(false, js.call("HxtMedia", "deleteFile", Uri.fromFile(document).toString()))
    assertTrue(document.exists())
    js.call("HxtMedia", "importFile", "t3", Uri.fromFile(document).toString(), "again.pdf", 100_000)
    // purgeOutgoing returns how many outgoing files it removed; two are expected at this point.
    assertEquals(2, js.call("HxtMedia", "purgeOutgoing"))

    // A private picture goes to the gallery through MediaStore, bytes and all.
    val saved = js.call("HxtMedia", "saveToGallery", smallSource.path, "Image", "small.jpg", "image/jpeg") as String
    // The URI must lie under the primary external volume's image collection.
    assertTrue(saved.startsWith(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()))
    val stored = app.contentResolver.openInputStream(Uri.parse(saved))!!.use { it.readBytes() }
    assertTrue(stored.contentEquals(File(smallSource.path!!).readBytes()))
    // Robolectric's shadow resolver records each insert; the last one carries the MediaStore row
    // the module wrote.
    val row = shadowOf(app.contentResolver).insertStatements.last().contentValues
    assertEquals("Pictures/微信通", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    assertEquals("small.jpg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    // The kind "Album" is refused with "io", and a system path outside app storage is refused with
    // "unreadable".
    assertEquals("io", js.rejection("HxtMedia", "saveToGallery", smallSource.path, "Album", "small.jpg", "image/jpeg"))
    assertEquals("unreadable", js.rejection("HxtMedia", "saveToGallery", "/etc/hosts", "Image", "hosts", "text/plain"))
    // The committed move took the staged file away, so its old path no longer exists.
    assertFalse(File(Uri.parse(staged).path!!).exists())
  }
}
