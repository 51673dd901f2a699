/*
 * Drives one conversation's notifications end to end. It signs in, connects the receiver, queues
 * messages on StandInServer and reads them back through messageNotifications. The order of steps
 * matters: the main activity is paused before messages arrive so they notify, resumed before the
 * tap intent is delivered, and paused again before preferences are turned off. Each test gets its
 * own server, started before and closed after it, so queued messages and installations do not
 * carry over.
 */
package xyz.elrolin.huixuntong.push

import android.app.Notification
import android.app.NotificationManager
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.standin.StandInServer

/** Tapping and dismissing a message notification; preferences off. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationJobTest {
  private lateinit var server: StandInServer

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  @Test
  fun tapOpensTheConversationDismissForgetsAndPreferencesOffUnregister() {
    signIn(server)
    val js = JsSide()
    val main = JsSide.launchMain()
    connectReceiver(server, js)
    // Pausing MainActivity puts the app in the background, which every notification assertion
    // below relies on.
    main.pause()
    val app = RuntimeEnvironment.getApplication()

    // The first message of a conversation alerts; the next one inside the alert gap does not.
    server.push.queueMessage(21, 3, "小红", "第一条")
    JsSide.until { messageNotifications().isNotEmpty() }
    // Masking the flags gives zero, meaning the first post for conversation 21 was allowed to
    // alert.
    assertEquals(0, messageNotifications().single().flags and Notification.FLAG_ONLY_ALERT_ONCE)
    server.push.queueMessage(21, 4, "小红", "第二条")
    // Waiting for number 2 shows the second message updated the same notification instead of
    // adding one, so single() stays valid.
    JsSide.until { messageNotifications().single().number == 2 }
    val first = messageNotifications().single()
    assertEquals(Notification.FLAG_ONLY_ALERT_ONCE, first.flags and Notification.FLAG_ONLY_ALERT_ONCE)

    // The user swipes it away: the delete intent reaches NotificationDismissReceiver.
    app.getSystemService(NotificationManager::class.java)!!.cancelAll()
    app.sendBroadcast(shadowOf(first.deleteIntent).savedIntent)
    server.push.queueMessage(21, 5, "小红", "第三条")
    JsSide.until { messageNotifications().isNotEmpty() }
    val second = messageNotifications().single()
    // After the dismissal the count starts over at 1 instead of 3.
    assertEquals(1, second.number)
    // Only the third message's line remains, as sender, a full-width colon, then the text.
    assertEquals(listOf("小红：第三条"), second.extras.getCharSequenceArray("android.textLines")!!.map { it.toString() })

    // The tap brings MainActivity back with the conversation for JS.
    main.resume()
    // newIntent delivers the saved content intent while the activity is resumed, as a tap would.
    main.newIntent(shadowOf(second.contentIntent).savedIntent)
    JsSide.until { js.events.any { it.first == "HxtPush.launch" } }
    val target = js.call("HxtPush", "takeLaunch") as JavaOnlyMap
    assertEquals("conversation", target.getString("kind"))
    assertEquals(21.0, target.getDouble("conversationId"), 0.0)
    // A second takeLaunch returns null, so each launch target is handed out once.
    assertEquals(null, js.call("HxtPush", "takeLaunch"))

    // Clearing conversation 21 from JS must remove its notification without any tap or swipe.
    js.host.callMethod("HxtPush", "clearConversationNotification", 21)
    JsSide.until { messageNotifications().isEmpty() }

    // Notifications off: they are cancelled and the installation is unregistered.
    main.pause()
    // A message for another conversation, 22, gives turning preferences off a notification to
    // cancel.
    server.push.queueMessage(22, 9, "小红", "第三条")
    JsSide.until { messageNotifications().isNotEmpty() }
    js.host.callMethod("HxtPush", "setNotificationPreferences", false, false)
    // The test waits on the server side until no installation is registered, then checks the
    // notification list.
    JsSide.until { server.push.installations.isEmpty() }
    assertTrue(messageNotifications().isEmpty())
  }
}
