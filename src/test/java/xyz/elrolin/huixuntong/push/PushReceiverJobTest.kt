package xyz.elrolin.huixuntong.push

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.standin.StandInServer

/** Sign-in registers and starts the receiver; its messages become notifications. */
@RunWith(RobolectricTestRunner::class)
class PushReceiverJobTest {
  private lateinit var server: StandInServer

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  @Test
  fun signedInRegistersReceivesAndSignedOutUnregisters() {
    signIn(server)
    val js = JsSide()
    val main = JsSide.launchMain()
    connectReceiver(server, js)
    val installation = server.push.installations.keys.single()

    // In the background, a v2 event shows its sender and preview, a v1 event a generic text.
    main.pause()
    server.push.queueMessage(11, 5, "小明", "你好")
    JsSide.until { messageNotifications().isNotEmpty() }
    assertEquals("小明", messageNotifications().single().extras.getString("android.title"))
    assertEquals("你好", messageNotifications().single().extras.getCharSequence("android.text").toString())
    server.push.queueMessage(12, 6, null, null)
    JsSide.until { messageNotifications().size == 2 }
    assertEquals("你收到一条新消息", messageNotifications().first { it.extras.getCharSequence("android.text").toString() != "你好" }.extras.getCharSequence("android.text").toString())

    // A revoked credential leads to a new registration.
    server.push.revoke(installation)
    JsSide.until { server.push.installations.containsKey(installation) }

    js.host.callMethod("HxtPush", "signedOut")
    JsSide.until { server.push.installations.isEmpty() }
    assertTrue(messageNotifications().isEmpty())
  }
}
