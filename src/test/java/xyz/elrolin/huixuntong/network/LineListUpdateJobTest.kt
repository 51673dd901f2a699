/*
 * Launches the main activity against a StandInServer carrying one extra line and waits until the
 * signed list is fetched and adopted. JS must see the line through a linesChanged event and
 * getLines, after the built-in lines.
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

/** MainActivity fetches the signed line list; JS sees the new line. */
@RunWith(RobolectricTestRunner::class)
class LineListUpdateJobTest {
  private lateinit var server: StandInServer

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  @Test
  fun signedListIsFetchedVerifiedAndAdopted() {
    server.lines.addLine("line-four.example")
    val js = JsSide()
    JsSide.launchMain()
    // Before any fetch, the module's constants name "primary" as the current line.
    assertEquals("primary", (js.host.getNativeModule("HxtLines") as LinesModule).constants["currentId"])
    JsSide.until { AppEndpoints.byId("l1") != null }
    // A listed host becomes an https origin with no path.
    assertEquals("https://line-four.example", AppEndpoints.byId("l1")!!.origin())
    assertTrue(js.events.any { it.first == "HxtLines.linesChanged" })
    val lines = js.call("HxtLines", "getLines") as JavaOnlyMap
    val ids = (lines.toHashMap()["lines"] as List<*>).map { (it as Map<*, *>)["id"] }
    // The built-in lines stay first, in their own order, and fetched lines follow.
    assertEquals(listOf("primary", "backup", "wxtong", "l1"), ids)
  }
}
