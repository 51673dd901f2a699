/*
 * Runs the app under Robolectric as a phone launch would and checks each startup step in order.
 * First it checks the application class, the current endpoint and the "messages" notification
 * channel. It then shows that a later onCreate's housekeeping thread deletes a planted
 * web-resource-packs-v1 folder. Next it launches MainActivity from a launcher intent, reads the
 * HxtApp constants through JsSide, and delivers a notification tap to the running activity so JS
 * sees HxtPush.launch and takeLaunch returns the conversation. Last, back on the task root moves
 * the task back rather than finishing the activity.
 */
package xyz.elrolin.huixuntong

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import xyz.elrolin.huixuntong.network.AppEndpoints
import xyz.elrolin.huixuntong.push.PushContract
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartJobTest {
  @Test
  fun appAndMainActivityStartAsOnAPhone() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is HuixuntongApplication)
    assertNotNull(AppEndpoints.current())
    val notifications = app.getSystemService(NotificationManager::class.java)!!
    assertNotNull(notifications.getNotificationChannel("messages"))

    // At the next start, the housekeeping thread removes the old resource-pack folder.
    fun housekeeping() = Thread.getAllStackTraces().keys.filter { it.name == "startup-housekeeping" }.forEach { it.join() }
    // Joins any housekeeping thread left from the first onCreate, so the folder planted next
    // cannot be removed by that earlier pass and only the new one can remove it.
    housekeeping()
    val legacy = File(app.noBackupFilesDir, "web-resource-packs-v1/old").apply { parentFile!!.mkdirs(); writeText("x") }
    // Runs onCreate again to start a fresh housekeeping pass; the join after it waits for that
    // pass to end before the check.
    app.onCreate()
    housekeeping()
    // The check is on the parent folder, so the whole web-resource-packs-v1 folder must be gone,
    // not just the file in it.
    assertFalse(legacy.parentFile!!.exists())

    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
    val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val activity = controller.get()
    // The no-argument JsSide takes the application's host, which the activity's creation above has
    // started, and begins recording events from that point on.
    val js = JsSide()
    assertEquals(
      mapOf("userAgent" to AppUserAgent.value(), "versionName" to "1.0.2", "versionCode" to 102),
      (js.host.getNativeModule("HxtApp") as AppModule).constants,
    )

    // A notification tap on the running instance reaches JS.
    controller.newIntent(
      Intent(app, MainActivity::class.java)
        .putExtra(PushContract.EXTRA_CONVERSATION_ID, 42L)
        .putExtra(PushContract.EXTRA_NOTIFICATION_MESSAGE_ID, 7L),
    )
    // Drains the main looper so that work queued by the new intent runs before the recorded events
    // are read.
    ShadowLooper.idleMainLooper()
    assertTrue(js.events.any { it.first == "HxtPush.launch" })
    val target = js.call("HxtPush", "takeLaunch") as com.facebook.react.bridge.ReadableMap
    assertEquals("conversation", target.getString("kind"))
    // Numbers read from a ReadableMap come back as doubles, so the long 42 is compared as 42.0.
    assertEquals(42.0, target.getDouble("conversationId"), 0.0)

    // Back on the task root keeps the activity, in the background.
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }
}
