/*
 * Checks that pending events are fetched while the app is fully in the background. Three routes
 * are covered: the periodic WorkManager job push-catch-up, the keep-alive alarm, and a fresh
 * registration after the server revokes the installation. WorkManager is initialized before the
 * server, with a clock read from Robolectric's system time, so idling the main looper moves work
 * schedules forward in step with that clock. fireKeepAlive finds the scheduled alarm by its action
 * and broadcasts the alarm's saved intent, as AlarmManager would when the alarm expires. The test
 * ends by showing that marking the receiver settings screen visible starts
 * SelfHostedMessagingService with no activity in front.
 */
package xyz.elrolin.huixuntong.push

import android.app.AlarmManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import androidx.work.Configuration
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.time.Duration
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.standin.StandInServer

/** With the app in the background, the keep-alive alarm fetches pending events. */
@RunWith(RobolectricTestRunner::class)
class PushRecoveryJobTest {
  private lateinit var server: StandInServer

  @Before fun start() {
    // What the manifest's startup provider does at process start, on the device's clock.
    WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setClock { ShadowSystem.currentTimeMillis() }.build())
    server = StandInServer().start()
  }

  @After fun stop() { server.close() }

  private fun fireKeepAlive() {
    val app = RuntimeEnvironment.getApplication()
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    // first() fails the test if no keep-alive alarm has been scheduled.
    val alarm = alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.action == "xyz.elrolin.huixuntong.action.KEEP_ALIVE" }
    app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
  }

  @Test
  fun keepAliveCatchesUpAndRejectedCredentialReRegisters() {
    signIn(server)
    val js = JsSide()
    val main = JsSide.launchMain()
    // The activity is paused and stopped, so nothing is on screen when push sign-in runs.
    main.pause().stop()
    js.host.callMethod("HxtPush", "setNotificationPreferences", true, true)
    js.host.callMethod("HxtPush", "signedIn")
    JsSide.until { server.push.installations.size == 1 }
    val installation = server.push.installations.keys.single()
    // The test waits until the periodic catch-up is enqueued before reading its schedule.
    JsSide.until { WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("push-catch-up").get().any { it.state == WorkInfo.State.ENQUEUED } }

    // The periodic catch-up comes due and fetches what waits.
    fun catchUp() = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("push-catch-up").get().single()
    // This is the first scheduled run time; a later value afterwards proves the job ran and was
    // scheduled again.
    val due = catchUp().nextScheduleTimeMillis
    server.push.queueMessage(30, 1, "小刚", "早")
    // Advances the device clock by sixteen minutes so the catch-up comes due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
    JsSide.until { messageNotifications().any { it.extras.getCharSequence("android.text").toString() == "早" } }
    JsSide.until { catchUp().nextScheduleTimeMillis > due }

    server.push.queueMessage(31, 2, "小刚", "在吗")
    // The second message is fetched through the alarm broadcast, not through the periodic job.
    fireKeepAlive()
    JsSide.until { messageNotifications().any { it.extras.getCharSequence("android.text").toString() == "在吗" } }

    // The server no longer knows the credential: the catch-up's 401 leads to a new registration.
    server.push.revoke(installation)
    fireKeepAlive()
    // Only a registration made after the 401 makes this key present again.
    JsSide.until { server.push.installations.containsKey(installation) }
    assertTrue(server.push.installations.isNotEmpty())

    // With the receiver settings screen open, the receiver starts even in the background.
    val app = RuntimeEnvironment.getApplication()
    // Drains the record of services started so far, so the check below sees only starts after the
    // visibility change.
    generateSequence { shadowOf(app).nextStartedService }.count()
    js.host.callMethod("HxtPush", "setReceiverSettingsVisible", true)
    JsSide.until {
      // generateSequence pulls each recorded start in turn and stops at the first
      // SelfHostedMessagingService.
      generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == SelfHostedMessagingService::class.java.name }
    }
  }
}
