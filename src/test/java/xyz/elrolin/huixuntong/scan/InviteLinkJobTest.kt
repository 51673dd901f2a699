/*
 * Checks how invite links enter the app. A link intent must resolve to InviteLinkActivity, which
 * starts MainActivity and holds the parsed invite for JS under HxtInviteLinks. peek reads the held
 * invite without consuming it, and take hands it out once. open checks manifest resolution before
 * creating the activity, while the untrusted case creates the activity directly from its intent.
 */
package xyz.elrolin.huixuntong.scan

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.MainActivity

/** Invite links open the app and wait there for JS. */
@RunWith(RobolectricTestRunner::class)
class InviteLinkJobTest {
  /**
   * A 43-character token; ScanRulesTest shows that one character more is rejected.
   */
  private val token = "A".repeat(43)

  private fun open(link: String) {
    // setPackage limits resolution to this app, so the assert below checks only its own intent
    // filters.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("xyz.elrolin.huixuntong")
    val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!
    assertEquals(InviteLinkActivity::class.java.name, resolved.activityInfo.name)
    Robolectric.buildActivity(InviteLinkActivity::class.java, intent).create()
  }

  @Test
  fun linksOpenTheAppAndWaitForJs() {
    val js = JsSide()
    JsSide.launchMain()
    val app = RuntimeEnvironment.getApplication()

    // The token sits in the fragment, and source=qr is read back as qr true.
    open("https://line-two.example/join-group#group-invite=$token&source=qr")
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    JsSide.until { js.events.any { it.first == "HxtInviteLinks.waiting" } }
    val peeked = js.call("HxtInviteLinks", "peek") as JavaOnlyMap
    assertEquals("group", peeked.getString("kind"))
    assertEquals(true, peeked.getBoolean("qr"))
    // take returns the held invite and clears it, so the next take is null.
    assertEquals(token, (js.call("HxtInviteLinks", "take") as JavaOnlyMap).getString("token"))
    assertEquals(null, js.call("HxtInviteLinks", "take"))

    // A custom-scheme contact link goes through the same activity and the same waiting slot.
    open("weixintong://add-contact?token=$token")
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    assertEquals("contact", (js.call("HxtInviteLinks", "take") as JavaOnlyMap).getString("kind"))

    // A host the app does not trust: nothing opens, and the person is told.
    Robolectric.buildActivity(InviteLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/join-group#group-invite=$token"))).create()
    assertEquals("无法打开这个链接", ShadowToast.getTextOfLatestToast())
    // Both peek being null and no activity starting show that a rejected link leaves nothing
    // waiting.
    assertEquals(null, js.call("HxtInviteLinks", "peek"))
    assertTrue(shadowOf(app).nextStartedActivity == null)
  }
}
