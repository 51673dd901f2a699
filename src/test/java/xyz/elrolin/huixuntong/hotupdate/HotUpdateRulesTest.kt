/*
 * Checks the hot-update rules without network. These are BundleManifest.parseVerified's field
 * checks, UpdatePolicy's outcomes and mandatory rule, and BundleArchive.extract's exact size,
 * bytecode version and path whitelist. It also checks PackageDownload.rangeMatches against
 * Content-Range values. payload's defaults parse cleanly, so each bad case changes a single field.
 */
package xyz.elrolin.huixuntong.hotupdate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.elrolin.huixuntong.security.SignedDataException
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class HotUpdateRulesTest {
  /**
   * 64 hex characters, the length of a SHA-256 digest written in hex.
   */
  private val sha = "ab".repeat(32)

  /**
   * The path default uses runtime, so changing runtime also moves the path into that runtime's
   * packages folder.
   */
  private fun payload(
    sequence: Long = 6, mandatory: Long = 0, runtime: String = "1", bytes: Long = 2048, unpacked: Long = 4096,
    path: String = "/app-bundles/android/$runtime/packages/$sha.zip", extra: String = "",
  ) = """{"schemaVersion":1,"channel":"android-bundle","packageName":"xyz.elrolin.huixuntong","runtimeVersion":"$runtime",""" +
    """"sequence":$sequence,"bundleId":"b$sequence","createdAt":"2026-12-01T10:00:00Z","mandatorySequence":$mandatory,"notes":"",""" +
    """"package":{"path":"$path","bytes":$bytes,"sha256":"$sha","unpackedBytes":$unpacked}$extra}"""

  @Test
  fun manifestFieldsAndPolicy() {
    val manifest = BundleManifest.parseVerified(payload().toByteArray())
    assertEquals(6L, manifest.sequence)
    // Each is rejected: sequence 0, mandatory 7 above sequence 6, 1023 and 33 MiB bytes where 2048
    // passes, zero unpacked size, a path outside the packages folder, an unknown field, a
    // fractional sequence, and a different channel.
    for (bad in listOf(
      payload(sequence = 0), payload(mandatory = 7), payload(bytes = 1023), payload(bytes = 33L * 1024 * 1024),
      payload(unpacked = 0), payload(path = "/elsewhere/$sha.zip"), payload(extra = ""","more":1"""),
      payload().replace("\"sequence\":6", "\"sequence\":6.0"), payload().replace("android-bundle", "android-apk"),
    )) assertThrows(SignedDataException::class.java) { BundleManifest.parseVerified(bad.toByteArray()) }

    val state = HotUpdateState()
    // With 5 as the running sequence, 6 is available; with 6 it is up to date; a manifest for
    // runtime "2" is incompatible with "1".
    assertEquals(UpdatePolicy.Outcome.AVAILABLE, UpdatePolicy.evaluate(manifest, "1", 5, state))
    assertEquals(UpdatePolicy.Outcome.UP_TO_DATE, UpdatePolicy.evaluate(manifest, "1", 6, state))
    assertEquals(UpdatePolicy.Outcome.INCOMPATIBLE, UpdatePolicy.evaluate(BundleManifest.parseVerified(payload(runtime = "2").toByteArray()), "1", 5, state))
    // Recording 6 as failed turns the same offer into FAILED_BEFORE.
    state.addFailed(BundleRecord(6, "b6", "1", sha, sha, 1, 0, "", BundleRecord.directoryFor(6, sha), 1))
    assertEquals(UpdatePolicy.Outcome.FAILED_BEFORE, UpdatePolicy.evaluate(manifest, "1", 5, state))
    // Here, 5 against 6 is mandatory while 6 against 6 is not.
    assertTrue(UpdatePolicy.mandatoryFor(5, 6))
    assertFalse(UpdatePolicy.mandatoryFor(6, 6))
  }

  @Test
  fun archiveWhitelistAndExactSize() {
    val root = RuntimeEnvironment.getApplication().filesDir
    // Each call extracts into a new folder, with the exact unpacked total and version 96 as
    // defaults.
    fun extract(zip: Bundles.Zip, size: Long = zip.unpacked, version: Int = 96) =
      BundleArchive.extract(zip.bytes.inputStream(), File(root, "x" + System.nanoTime()).apply { mkdirs() }, size, version)

    assertEquals(2, extract(Bundles.zip(3000)).files)
    // An expected version of -1 still extracts and reports the bundle's 3000 bytes.
    assertEquals(3000L, extract(Bundles.zip(3000), version = -1).bundleBytes)
    // 95 does not match the 96 in the header, so extraction fails.
    assertThrows(IOException::class.java) { extract(Bundles.zip(3000), version = 95) }
    val zip = Bundles.zip(3000)
    // The size must match exactly: against 3040, both 3041 and 3039 fail.
    assertThrows(IOException::class.java) { extract(zip, zip.unpacked + 1) }
    assertThrows(IOException::class.java) { extract(zip, zip.unpacked - 1) }
    // Rejected: a parent step, an uppercase letter, a lib folder, a dot in a folder name and
    // drawable without a qualifier; a zip holding any of them fails to extract.
    for (entry in listOf("../evil.png", "drawable-mdpi/Logo.png", "lib/x.so", "raw/a.b/c.txt", "drawable/logo.png")) {
      assertFalse(entry, BundleArchive.allowedPath(entry))
      assertThrows(IOException::class.java) { extract(Bundles.zip(3000, mapOf(entry to ByteArray(3)))) }
    }
    assertTrue(BundleArchive.allowedPath("raw/sound.mp3"))
    assertTrue(BundleArchive.allowedPath("drawable-480dpi/logo.webp"))
  }

  @Test
  fun downloadRanges() {
    // 999 − 100 + 1 = 900 matches the 900 bytes expected from 100 up to the total of 1000; -1
    // below leaves the length unchecked.
    assertTrue(PackageDownload.rangeMatches("bytes 100-999/1000", 900, 100, 1000))
    assertTrue(PackageDownload.rangeMatches("bytes 100-999/1000", -1, 100, 1000))
    // The wrong start (0), the wrong end (998), a total of 1001 and a length of 800 each fail, as
    // do the "*" form and a missing header.
    assertFalse(PackageDownload.rangeMatches("bytes 0-999/1000", 1000, 100, 1000))
    assertFalse(PackageDownload.rangeMatches("bytes 100-998/1000", 899, 100, 1000))
    assertFalse(PackageDownload.rangeMatches("bytes 100-999/1001", 900, 100, 1000))
    assertFalse(PackageDownload.rangeMatches("bytes 100-999/1000", 800, 100, 1000))
    assertFalse(PackageDownload.rangeMatches("bytes */1000", -1, 100, 1000))
    assertFalse(PackageDownload.rangeMatches(null, -1, 100, 1000))
  }
}
