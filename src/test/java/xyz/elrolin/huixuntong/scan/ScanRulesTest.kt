/*
 * Plain rules behind scanning: InviteLinks parsing against the built-in host list, and QrDecoder
 * on both ARGB pixels and a luminance frame. The rejected links include a foreign host, an
 * explicit port, a trailing path slash, plain http, a contact link in https form, an extra token
 * character, a source on the custom scheme, an extra path segment and an over-long fragment.
 */
package xyz.elrolin.huixuntong.scan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanRulesTest {
  private val token = "b".repeat(43)
  private val hosts = InviteLinks.BUILT_IN_HOSTS

  @Test
  fun inviteLinks() {
    // A query before the fragment is allowed; the token and the source flag are read from the
    // fragment.
    InviteLinks.parse("https://mirror.example/join-group?share=weixintong-20260923#group-invite=$token&source=qr", hosts)!!.let {
      assertEquals(InviteLinks.Kind.GROUP, it.kind); assertEquals(token, it.token); assertTrue(it.fromQr)
    }
    // A trailing slash after the custom-scheme host is accepted.
    assertEquals(InviteLinks.Kind.CONTACT, InviteLinks.parse("weixintong://add-contact/?token=$token", hosts)!!.kind)
    for (bad in listOf(
      "https://evil.example/join-group#group-invite=$token", "https://links.example:443/join-group#group-invite=$token",
      "https://links.example/join-group/#group-invite=$token", "https://links.example/add-contact?share=weixintong-20260923#contact-invite=$token",
      "https://links.example/join-group#group-invite=${token}x", "weixintong://add-contact?token=$token&source=qr",
      "weixintong://join-group/x?token=$token", "http://links.example/join-group#group-invite=$token",
      "https://links.example/join-group#group-invite=$token" + "&x".repeat(120),
    )) assertNull(bad, InviteLinks.parse(bad, hosts))
    // parseOrIncomplete returns INCOMPLETE_GROUP, not null, for a join-group link whose token is
    // too short.
    assertEquals(InviteLinks.INCOMPLETE_GROUP, InviteLinks.parseOrIncomplete("https://links.example/join-group#group-invite=abc", hosts))
    assertTrue(InviteLinks.isPrimaryHostLink("https://links.example/anything"))
    // Host matching is exact, so a longer host that begins with the primary one fails.
    assertFalse(InviteLinks.isPrimaryHostLink("https://links.example.evil/anything"))
  }

  @Test
  fun qrDecoding() {
    val size = 240
    val bitmap = qrBitmap("line-one 42", size)
    // getPixels fills ARGB ints row by row with a stride equal to the width.
    val pixels = IntArray(size * size).also { bitmap.getPixels(it, 0, size, 0, 0, size, size) }
    assertEquals("line-one 42", QrDecoder.decodePixels(pixels, size, size))
    assertEquals("line-one 42", QrDecoder.decodeFrame(qrLuminance("line-one 42", size), size, size))
    // An all-white frame, with every byte -1 (unsigned 255), yields null.
    assertNull(QrDecoder.decodeFrame(ByteArray(size * size) { -1 }, size, size))
  }
}
