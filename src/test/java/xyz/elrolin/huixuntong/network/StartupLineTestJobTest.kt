package xyz.elrolin.huixuntong.network

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.standin.StandInServer

/** The start-up line test keeps a reachable line and moves off a line that is down or slow. */
@RunWith(RobolectricTestRunner::class)
class StartupLineTestJobTest {
  private lateinit var server: StandInServer

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  @Test
  fun keepsTheReachableLineThenMovesWhenItIsDown() {
    val js = JsSide()
    JsSide.launchMain()
    val keep = js.call("HxtLines", "startupTest") as JavaOnlyMap
    assertEquals("keep", keep.getString("kind"))

    server.takeDown("line-one.example")
    server.takeDown("line-three.example")
    val move = js.call("HxtLines", "startupTest") as JavaOnlyMap
    assertEquals("move", move.getString("kind"))
    assertEquals("unreachable", move.getString("reason"))
    assertEquals("backup", move.getString("lineId"))

    // A slow current line is left for a much faster one.
    server.bringUp("line-one.example")
    server.slowDown("line-one.example", 2_000)
    val faster = js.call("HxtLines", "startupTest") as JavaOnlyMap
    assertEquals("move", faster.getString("kind"))
    assertEquals("faster", faster.getString("reason"))
    assertEquals("backup", faster.getString("lineId"))
  }
}
