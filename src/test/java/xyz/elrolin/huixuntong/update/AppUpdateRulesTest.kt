/*
 * Checks, without network, that ApkUpdateManifest.parseVerified accepts a well-formed policy and
 * refuses each altered one with SignedDataException, and that ContentRange.validate accepts a
 * resumed download's Content-Range only when the start, the full size and the body length agree.
 */
package xyz.elrolin.huixuntong.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.elrolin.huixuntong.security.SignedDataException

@RunWith(RobolectricTestRunner::class)
class AppUpdateRulesTest {
  private val sha = "cd".repeat(32)

  private fun payload(version: String = "1.0.3", code: Long = 103, bytes: Long = 600_000, path: String = "/downloads/huixuntong-android-$version-test.apk", extra: String = "") =
    """{"schemaVersion":1,"channel":"android-apk","packageName":"xyz.elrolin.huixuntong","version":"$version","versionCode":$code,""" +
      """"path":"$path","sha256":"$sha","bytes":$bytes$extra}"""

  @Test
  fun policyFields() {
    val manifest = ApkUpdateManifest.parseVerified(payload().toByteArray())
    assertEquals(103, manifest.versionCode)
    // Each entry alters one field of the accepted payload, so each pins one rule; 2,147,483,648 is
    // one past Int.MAX_VALUE, and even an added notes key or an uppercase hash is enough to refuse
    // it.
    for (bad in listOf(
      payload(version = "1.0"), payload(code = 0), payload(code = 2_147_483_648), payload(bytes = 99_999),
      payload(path = "/downloads/other.apk"), payload(extra = ""","notes":"x""""), payload().replace(sha, sha.uppercase()),
      payload().replace("android-apk", "android-bundle"),
    )) assertThrows(bad, SignedDataException::class.java) { ApkUpdateManifest.parseVerified(bad.toByteArray()) }
  }

  @Test
  fun resumedRanges() {
    // Start 1000 and size 5000 are passed; 1000-4999 spans 4000 bytes, so a body of 4000 passes
    // and the last offset, 4999, is returned.
    assertEquals(4999L, ContentRange.validate("bytes 1000-4999/5000", 4000, 1000, 5000))
    assertEquals(2999L, ContentRange.validate("bytes 1000-2999/5000", 2000, 1000, 5000))
    // A body of 3999 fails that same range, and 4001 comes with an end of 5000, past the last
    // offset 4999.
    for ((range, length) in listOf(
      "bytes 0-4999/5000" to 5000L, "bytes 1000-4999/6000" to 4000L, "bytes 1000-4999/5000" to 3999L,
      "bytes 1000-5000/5000" to 4001L, "bytes */5000" to 0L, null to 4000L, "bytes 1000-4999/5000" to -1L,
    )) assertThrows("$range $length", SignedDataException::class.java) { ContentRange.validate(range, length, 1000, 5000) }
  }
}
