/*
 * Checks switchLine against a StandInServer. A session cookie set for line-one before launch is
 * copied to line-two on a switch to backup. The manual choice is saved and EndpointRestartActivity
 * is started. Right after a switch, the start-up test is not due. clearOtherLineLogins then clears
 * line-two's copy while line-one keeps its session.
 */
package xyz.elrolin.huixuntong.network

import android.webkit.CookieManager
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.standin.StandInServer

/** Switching lines carries the login over and restarts; other lines' logins clear. */
@RunWith(RobolectricTestRunner::class)
class SwitchLineJobTest {
  private lateinit var server: StandInServer

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  /**
   * Reads the cookies sent to the host's accounts endpoint and returns the __Host-HXT_SESSION
   * pair, or null when the pair is absent or empty.
   */
  private fun sessionOn(host: String): String? =
    CookieManager.getInstance().getCookie("https://$host/api/v1/auth/accounts")
      ?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("__Host-HXT_SESSION=") && it != "__Host-HXT_SESSION=" }

  @Test
  fun switchCopiesTheSessionPersistsAndRestarts() {
    val session = server.lines.issueSession()
    // The session is set on line-one before launch.
    CookieManager.getInstance().setCookie("https://line-one.example", "__Host-HXT_SESSION=$session; Path=/; Secure")
    val js = JsSide()
    val activity = JsSide.launchMain().get()

    // An unknown line id rejects with LINE_SWITCH_FAILED, and nothing is switched.
    assertEquals("LINE_SWITCH_FAILED", js.rejection("HxtLines", "switchLine", "nowhere", true))
    assertNull(js.call("HxtLines", "switchLine", "backup", true))
    // The same session value now exists on line-two, which serves backup.
    assertEquals("__Host-HXT_SESSION=$session", sessionOn("line-two.example"))
    val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_endpoints_v1", 0)
    assertEquals("backup", prefs.getString("selected_endpoint", null))
    // The switch is saved as the selected endpoint and flagged as a manual choice.
    assertTrue(prefs.getBoolean("selection_manual", false))
    JsSide.until { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
    val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    // The restart is started as EndpointRestartActivity, not by relaunching the main activity.
    assertEquals(EndpointRestartActivity::class.java.name, restart.component!!.className)

    // Right after a switch the start-up test is not due.
    assertEquals("notDue", (js.call("HxtLines", "startupTest") as JavaOnlyMap).getString("kind"))

    js.host.callMethod("HxtLines", "clearOtherLineLogins")
    // After clearOtherLineLogins, line-two's session is gone while line-one's is kept.
    JsSide.until { sessionOn("line-two.example") == null }
    assertEquals("__Host-HXT_SESSION=$session", sessionOn("line-one.example"))
    assertTrue(activity != null)
  }
}
