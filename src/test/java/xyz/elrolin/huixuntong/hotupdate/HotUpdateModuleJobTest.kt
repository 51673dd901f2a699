/*
 * Exercises HxtHotUpdate in the launched app through JsSide. The constants first show the built-in
 * bundle, and the module's check fails because the server does not sign with the app's key. A
 * bundle is then staged by a separate engine into the app's own store, which is reached by
 * reflection on HotUpdateBoot, and getState shows it as pending. Restart then starts
 * EndpointRestartActivity. Finally, three selections without ready produce a launchFailed report,
 * which JS reads and acknowledges by id.
 */
package xyz.elrolin.huixuntong.hotupdate

import com.facebook.react.bridge.JavaOnlyArray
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
import xyz.elrolin.huixuntong.network.EndpointRestartActivity
import xyz.elrolin.huixuntong.standin.Signer
import xyz.elrolin.huixuntong.standin.StandInServer

/** Through HxtHotUpdate: check against the app's own key, state, restart, reports. */
@RunWith(RobolectricTestRunner::class)
class HotUpdateModuleJobTest {
  private lateinit var server: StandInServer

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  @Test
  fun checkStateRestartAndRollbackReports() {
    val zip = Bundles.zip(3000)
    // Published before the app starts, so the module's first check finds it.
    server.hotUpdates.publish(6, "b6", zip.bytes, zip.unpacked, 0, "")
    val js = JsSide()
    val activity = JsSide.launchMain().get()
    val constants = (js.host.getNativeModule("HxtHotUpdate") as HotUpdateModule).constants
    assertEquals(true, constants["enabled"])
    assertEquals("builtIn", constants["runningSource"])
    // The sequence is a double in the constants, as JS numbers are.
    assertEquals(5.0, constants["runningSequence"])

    // The stand-in cannot sign with the app's hot-update key: the check fails at the signature.
    assertEquals("failed", (js.call("HxtHotUpdate", "check") as JavaOnlyMap).getString("outcome"))
    // The failed phase must also arrive as a state event; until drains the looper until one is
    // recorded.
    JsSide.until { js.events.any { it.first == "HxtHotUpdate.state" && (it.second as JavaOnlyMap).getString("phase") == "failed" } }

    // A bundle staged by an engine holding the test's key waits for the restart.
    val store = HotUpdateBoot::class.java.getDeclaredField("store").apply { isAccessible = true }.get(null) as BundleStore
    val key = Signer.generate()
    // From here the server signs with this test key, which only the engine built below verifies.
    server.hotUpdates.signWith(key)
    val engine = Bundles.engine(store, key, Bundles.Environment(), null)
    Bundles.await<HotUpdates.CheckResult> { engine.check(it) }
    assertEquals(HotUpdates.DownloadOutcome.INSTALLED, Bundles.await<HotUpdates.DownloadOutcome> { engine.download(false, it) })
    val state = js.call("HxtHotUpdate", "getState") as JavaOnlyMap
    assertEquals(6.0, (state.toHashMap()["pending"] as Map<*, *>)["sequence"])

    // Called without a promise; its effect is seen only as a started activity.
    js.host.callMethod("HxtHotUpdate", "restart")
    val app = RuntimeEnvironment.getApplication()
    JsSide.until { shadowOf(app).peekNextStartedActivity() != null }
    assertEquals(EndpointRestartActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    assertTrue(activity != null)

    // Three cold starts without ready roll the bundle back; JS reads and acknowledges the report.
    repeat(3) { Bundles.select(store) }
    val reports = js.call("HxtHotUpdate", "getRollbackReports") as JavaOnlyArray
    val report = reports.getMap(0) as JavaOnlyMap
    assertEquals("launchFailed", report.getString("reason"))
    // Acknowledging the report's id removes it, so the next read returns an empty list.
    js.host.callMethod("HxtHotUpdate", "acknowledgeRollbackReports", JavaOnlyArray.of(report.getString("id")))
    assertEquals(0, (js.call("HxtHotUpdate", "getRollbackReports") as JavaOnlyArray).size())
  }
}
