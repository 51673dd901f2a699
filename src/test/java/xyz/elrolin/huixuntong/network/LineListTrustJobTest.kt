/*
 * Runs the app against a StandInServer that first serves line lists with broken signatures. After
 * three fetches only the three built-in lines exist and no payload has been stored. The server
 * then signs correctly and rotates its online key. The clock is moved 11 minutes and the activity
 * restarted, so the list is fetched again. Line l2 appears and the stored key ids show the
 * recovery-signed rotation was taken.
 */
package xyz.elrolin.huixuntong.network

import com.facebook.react.bridge.JavaOnlyArray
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
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.standin.StandInServer

/** A badly signed list is refused; a recovery-signed list rotates the online key. */
@RunWith(RobolectricTestRunner::class)
class LineListTrustJobTest {
  private lateinit var server: StandInServer

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  @Test
  fun badSignatureIsRefusedAndRecoverySignedKeyRotationIsTaken() {
    server.lines.corruptSignatures(true)
    server.lines.addLine("line-four.example")
    val controller = JsSide.launchMain()
    val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppLinesStore.PREFERENCES, 0)
    // Three served fetches with the lines still at three built-ins shows the refusal is repeated,
    // not a lost first request.
    JsSide.until { server.lines.served >= 3 }
    JsSide.until { AppEndpoints.lines().size == 3 }
    assertNull(prefs.getString("payload", null))

    server.lines.corruptSignatures(false)
    server.lines.rotateOnlineKey()
    server.lines.addLine("line-five.example")
    // The clock moves 11 minutes before the restart so that the restarted activity fetches the
    // list again.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
    controller.stop().restart()
    JsSide.until { AppEndpoints.byId("l2") != null }
    assertEquals("online-2", prefs.getString("online_key_id", null))
    // The new online key's id is stored while key_id still names the recovery key that signed the
    // rotation.
    assertEquals("recovery-1", prefs.getString("key_id", null))
  }
}
