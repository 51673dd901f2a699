/*
 * Runs the picker's line test end to end against a StandInServer with line-three down. The test
 * waits for the per-line results, then checks each answer chooseLine and chooseAutomatic give for
 * a test id. It then removes a line while a test is open and expects "gone". Last, it waits for
 * the picker report posted to the server.
 */
package xyz.elrolin.huixuntong.network

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.standin.StandInServer

/** The picker's line test, its choices, and its report reaching the server. */
@RunWith(RobolectricTestRunner::class)
class PickerLineTestJobTest {
  private lateinit var server: StandInServer

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  /**
   * Starts a line test and returns its id; every test covers the three built-in lines.
   */
  private fun startTest(js: JsSide): Int {
    val test = js.call("HxtLines", "startLineTest") as JavaOnlyMap
    assertEquals(listOf("primary", "backup", "wxtong"), test.toHashMap()["lineIds"])
    return test.getInt("testId")
  }

  @Test
  fun testResultsThenChoices() {
    // line-three is taken down, so wxtong is reported unreachable.
    server.takeDown("line-three.example")
    val js = JsSide()
    val main = JsSide.launchMain()
    val first = startTest(js)
    JsSide.until { js.events.count { it.first == "HxtLines.testResult" } == 3 }
    val results = js.events.filter { it.first == "HxtLines.testResult" }
      .associate { (_, data) -> (data as JavaOnlyMap).getString("lineId") to data.getBoolean("reachable") }
    assertEquals(mapOf("primary" to true, "backup" to true, "wxtong" to false), results)
    // Picking the current line answers "fixed". A test id is used up once a choice is made, so a
    // second choice on it is LINE_TEST_UNKNOWN.
    assertEquals("fixed", js.call("HxtLines", "chooseLine", first, "primary"))
    assertEquals("LINE_TEST_UNKNOWN", js.rejection("HxtLines", "chooseLine", first, "backup"))

    // A different reachable line needs "confirm". An id not in the list is LINE_TEST_UNKNOWN.
    assertEquals("confirm", js.call("HxtLines", "chooseLine", startTest(js), "backup"))
    assertEquals("LINE_TEST_UNKNOWN", js.rejection("HxtLines", "chooseLine", startTest(js), "nowhere"))

    val automatic = js.call("HxtLines", "chooseAutomatic", startTest(js)) as JavaOnlyMap
    assertEquals("keep", automatic.getString("kind"))

    // A line that left the list while the picker was open is gone.
    val added = server.lines.addLine("line-four.example")
    // Moving the clock 11 minutes and restarting makes the main activity fetch the list again,
    // once to add the line and once to drop it.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
    main.stop().restart()
    JsSide.until { AppEndpoints.byId(added) != null }
    val withAdded = js.call("HxtLines", "startLineTest") as JavaOnlyMap
    server.lines.removeLine(added)
    ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
    main.stop().restart()
    JsSide.until { AppEndpoints.byId(added) == null }
    // The test started while the line was listed, so choosing it after its removal answers "gone".
    assertEquals("gone", js.call("HxtLines", "chooseLine", withAdded.getInt("testId"), added))

    // The finished tests' reports are posted to the current line.
    JsSide.until { server.lines.reports.any { it.getString("trigger") == "picker" } }
    val report = server.lines.reports.first { it.getString("trigger") == "picker" }
    assertEquals("primary", report.getString("currentLineId"))
    // The report names the current line and the app version.
    assertEquals("1.0.2", report.getString("appVersion"))
  }
}
