/*
 * Checks the pure media rules without the bridge: ImagePlan's size, sampling, rotation and naming
 * math, OutgoingMediaFiles' naming, sweeping and ownership inside temporary folders, and the
 * SignedUpload.BED_ONLY URL filter.
 */
package xyz.elrolin.huixuntong.media

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
  @get:Rule val folder = TemporaryFolder()

  @Test
  fun imagePlans() {
    // Scaling keeps the aspect ratio. 4000 x 3000 to 1600 is a factor of 0.4. 800 x 600 already
    // fits and is left alone. 10000 x 2 would give a height of 0.2, which is held at 1.
    assertArrayEquals(intArrayOf(1600, 1200), ImagePlan.fitWithin(4000, 3000, 1600))
    assertArrayEquals(intArrayOf(800, 600), ImagePlan.fitWithin(800, 600, 1600))
    assertArrayEquals(intArrayOf(1000, 1), ImagePlan.fitWithin(10000, 2, 1000))
    // The first argument, 1000, is at the last limit of 1000 and passes; 1001 does not, and -1
    // does not either.
    assertTrue(ImagePlan.keepOriginal(1000, 800, 600, 1600, 1000))
    assertFalse(ImagePlan.keepOriginal(-1, 800, 600, 1600, 1000))
    assertFalse(ImagePlan.keepOriginal(1001, 800, 600, 1600, 1000))
    // 4000 x 3000 decoded for 1000 x 750 allows a sample of 4. For 1000 to 600, a sample of 2
    // would give 500, below the target, so the sample stays 1.
    assertEquals(4, ImagePlan.sampleSize(4000, 3000, 1000, 750))
    assertEquals(1, ImagePlan.sampleSize(1000, 1000, 600, 600))
    // EXIF orientation 6 is a 90° rotation and swaps width and height; orientation 3, a 180° turn,
    // does not.
    assertTrue(ImagePlan.swapsSides(6))
    assertFalse(ImagePlan.swapsSides(3))
    // With the flag set, only the last extension is replaced and inner dots stay. A name that is
    // only an extension falls back to "image".
    assertEquals("a.photo.png", ImagePlan.uploadName("a.photo.JPG", true))
    assertEquals("image.jpg", ImagePlan.uploadName(".jpg", false))
  }

  @Test
  fun outgoingFilesNamingAndSweeping() {
    // Two temporary folders stand in for the app's files and cache directories.
    val files = OutgoingMediaFiles(folder.newFolder("files"), folder.newFolder("cache"))
    val staged = files.newStagedFile("Movie.MP4").apply { writeText("x") }
    // Staged names are a 36-character UUID plus the lowercased extension; a name without a dot
    // gets no extension.
    assertTrue(staged.name.matches(Regex("[0-9a-f-]{36}\\.mp4")))
    assertTrue(files.newStagedFile("no extension").name.matches(Regex("[0-9a-f-]{36}")))
    val old = files.commit(staged)
    val kept = files.commit(files.newStagedFile("b.jpg").apply { writeText("y") })
    val young = files.commit(files.newStagedFile("c.jpg").apply { writeText("z") })
    // With now = 100_000 and a maximum age of 50_000, "old" is 99_000 ms old and is swept. "young"
    // is 10_000 ms old and stays. "kept" is as old as "old" but is listed.
    old.setLastModified(1_000); kept.setLastModified(1_000); young.setLastModified(90_000)
    // A file the module did not name sits in the same directory and must survive the sweep.
    File(old.parentFile, "foreign.txt").apply { writeText("not ours"); setLastModified(1_000) }
    assertEquals(1, files.sweepCommitted(listOf(kept.toURI().toString().replace("file:/", "file:///")), 50_000, 100_000))
    assertFalse(old.exists())
    assertTrue(kept.exists() && young.exists() && File(old.parentFile, "foreign.txt").exists())
    // A path that climbs out of the committed directory with ".." resolves to null rather than to
    // a file the module owns.
    assertNull(files.resolveOwned(File(folder.root, "files/outgoing-media/committed/../../elsewhere").path))
    // A file in the image picker's cache folder is not the module's to delete, so delete returns
    // false.
    assertFalse(files.delete(File(folder.root, "cache/rn_image_picker_lib_temp_x/inner.jpg").path))
  }

  @Test
  fun uploadUrls() {
    // Accepted: https on the bed host, host matched without case, and an explicit 443 port.
    for (url in listOf("https://video-bed.example/a?sig=1", "https://VIDEO-BED.example:443/a")) {
      assertTrue(url, SignedUpload.BED_ONLY.allows(url.toHttpUrl()))
    }
    // Refused: plain http, any other port, user info in the URL, and a host that only starts with
    // the bed's name.
    for (url in listOf("http://video-bed.example/a", "https://video-bed.example:8443/a", "https://user:pw@video-bed.example/a", "https://video-bed.example.evil/a")) {
      assertFalse(url, SignedUpload.BED_ONLY.allows(url.toHttpUrl()))
    }
  }
}
