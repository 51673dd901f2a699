/*
 * Unit tests for two rule sets. EndpointRace.decide picks a start-up target line from probe
 * results and elapsed time. AppLinesManifest.verify checks signed line lists and compares them.
 * Key pairs come from the test Signer, and payloads are built as JSON text so each rule can be
 * broken one field at a time.
 */
package xyz.elrolin.huixuntong.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.elrolin.huixuntong.network.EndpointRace.Reason
import xyz.elrolin.huixuntong.network.EndpointRace.Result
import xyz.elrolin.huixuntong.standin.Signer

@RunWith(RobolectricTestRunner::class)
class LineRulesTest {
  /**
   * The built-in lines in their fixed order: primary, backup, wxtong.
   */
  private val lines = AppEndpoints.lines()
  private val primary = lines[0]
  private val backup = lines[1]
  private val wxtong = lines[2]

  /**
   * Fixes the line list and turns optimizing on by default, so each case passes only the startup
   * line, the results and the elapsed ms.
   */
  private fun decide(startup: AppEndpoints.Endpoint, results: Map<AppEndpoints.Endpoint, Result>, elapsed: Long, optimize: Boolean = true) =
    EndpointRace.decide(startup, lines, results, elapsed, optimize)

  @Test
  fun raceDecisions() {
    // Result holds reachability and the measured time in ms.
    val down = Result(false, 4000)
    // The startup line is down and another line answered, so the race moves with reason
    // UNREACHABLE.
    decide(primary, mapOf(primary to down, backup to Result(true, 900)), 900).let {
      assertEquals(backup, it.target()); assertEquals(Reason.UNREACHABLE, it.reason())
    }
    // At 100 ms only the down startup line has answered, so the decision waits.
    assertFalse(decide(primary, mapOf(primary to down), 100).settled())
    // With every line down, the race settles with no target.
    decide(primary, mapOf(primary to down, backup to down, wxtong to down), 4000).let { assertNull(it.target()); assertEquals(true, it.settled()) }
    // 1200 ms is past the fastest line's 400 ms plus the 300 ms margin.
    decide(primary, mapOf(primary to Result(true, 1200), backup to Result(true, 400)), 1200).let {
      assertEquals(backup, it.target()); assertEquals(Reason.FASTER, it.reason())
    }
    // The same timings with optimize off keep the startup line.
    assertNull(decide(primary, mapOf(primary to Result(true, 1200), backup to Result(true, 400)), 1200, optimize = false).target())
    // 650 ms is within 400 + 300 = 700 ms, so the startup line is kept.
    assertNull(decide(primary, mapOf(primary to Result(true, 650), backup to Result(true, 400)), 650).target())
    // Starting on backup, primary is chosen once it answers, with reason PREFERRED, even though
    // backup was faster.
    decide(backup, mapOf(backup to Result(true, 300), primary to Result(true, 500)), 500).let {
      assertEquals(primary, it.target()); assertEquals(Reason.PREFERRED, it.reason())
    }
    // The startup line has not answered. At 600 ms the race waits. At 701 ms, past 400 + 300, it
    // moves to backup.
    assertFalse(decide(primary, mapOf(backup to Result(true, 400)), 600).settled())
    assertEquals(backup, decide(primary, mapOf(backup to Result(true, 400)), 701).target())
  }

  @Test
  fun manifestFieldsKeysAndFreshness() {
    val online = Signer.generate()
    val recovery = Signer.generate()
    // Trust holds the online key id, the online public key and the recovery public key.
    val trust = AppLinesManifest.Trust("online-1", online.publicKey, recovery.publicKey)
    fun payload(sequence: Long, extra: String = "", lines: String = """[{"id":"l1","host":"line-four.example"}]""") =
      """{"schemaVersion":1,"channel":"app-lines","packageName":"xyz.elrolin.huixuntong","sequence":$sequence,"issuedAt":"2026-12-01T10:00:00Z","lines":$lines$extra}"""
    // Signs the exact text passed in, so any edit after signing breaks verification.
    fun verify(keyId: String, text: String, signer: Signer = online) = AppLinesManifest.verify(keyId, text, signer.sign(text), trust)
    fun rejects(keyId: String, text: String, signer: Signer = online) =
      assertThrows(AppLinesManifest.Rejected::class.java) { verify(keyId, text, signer) }

    // Sequence 2 is the stored baseline the freshness checks compare against.
    val stored = verify("online-1", payload(2))
    assertEquals(listOf("l1"), stored.lines().map { it.id() })
    assertEquals(AppLinesManifest.Freshness.NEWER, verify("online-1", payload(3)).freshness(stored))
    assertEquals(AppLinesManifest.Freshness.SAME, verify("online-1", payload(2)).freshness(stored))
    assertEquals(AppLinesManifest.Freshness.OLDER, verify("online-1", payload(1)).freshness(stored))
    // The same sequence with different lines is CONFLICTING rather than SAME.
    assertEquals(AppLinesManifest.Freshness.CONFLICTING, verify("online-1", payload(2, lines = """[{"id":"l2","host":"line-five.example"}]""")).freshness(stored))

    // A new online key is accepted only when the list is verified under the recovery key id and
    // signed by the recovery key.
    val onlineKey = ""","onlineKey":{"id":"online-2","spki":"${Signer.generate().spki()}"}"""
    assertEquals("online-2", verify("recovery-1", payload(4, onlineKey), recovery).onlineKey().id())
    rejects("online-1", payload(4, onlineKey))
    // The rejections cover: an unknown key id, sequence 0, an unknown field, a signature by the
    // wrong key, an id that clashes with a built-in line, a host the manifest does not accept, and
    // an IP address as host.
    rejects("online-9", payload(4))
    rejects("online-1", payload(0))
    rejects("online-1", payload(4, ""","extra":1"""))
    rejects("online-1", payload(4), recovery)
    rejects("online-1", payload(4, lines = """[{"id":"primary","host":"line-four.example"}]"""))
    rejects("online-1", payload(4, lines = """[{"id":"l1","host":"old.retired-domain.example"}]"""))
    rejects("online-1", payload(4, lines = """[{"id":"l1","host":"10.0.0.1"}]"""))
  }
}
