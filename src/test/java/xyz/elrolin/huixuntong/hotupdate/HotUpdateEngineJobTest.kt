/*
 * Runs one HotUpdates engine against a local server that signs with a key made for this test,
 * through a full update life. A check offers 6, a metered network pauses the download and an
 * unmetered one installs it. A download then resumes from a 1500-byte partial file, and a package
 * with one altered byte fails. Cold-start selection picks 7 and readiness confirms it, and bundle
 * 8, never confirmed, rolls back on the third selection with a LAUNCH_FAILED report. All steps
 * share one store root and run in order, so each step depends on the state left by the steps
 * before it.
 */
package xyz.elrolin.huixuntong.hotupdate

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.elrolin.huixuntong.standin.Signer
import xyz.elrolin.huixuntong.standin.StandInServer
import java.io.File

/** Check, download (whole, resumed, corrupt, paused) and boot selection with rollback. */
@RunWith(RobolectricTestRunner::class)
class HotUpdateEngineJobTest {
  private lateinit var server: StandInServer
  private val key = Signer.generate()

  @Before fun start() {
    server = StandInServer().start()
    // The engine gets this same public key, so the server's signatures verify.
    server.hotUpdates.signWith(key)
  }

  @After fun stop() { server.close() }

  @Test
  fun checkDownloadInstallAndBootSelection() {
    val root = File(RuntimeEnvironment.getApplication().filesDir, "hot")
    val store = Bundles.newStore(root)
    val environment = Bundles.Environment()
    val engine = Bundles.engine(store, key, environment, null)

    val zip6 = Bundles.zip(3000)
    // Arguments: sequence, bundle id, package bytes, unpacked size, mandatory value and notes.
    server.hotUpdates.publish(6, "b6", zip6.bytes, zip6.unpacked, 0, "新版本")
    val offered = Bundles.await<HotUpdates.CheckResult> { engine.check(it) }
    assertEquals(HotUpdates.CheckOutcome.AVAILABLE, offered.outcome)
    assertEquals(6L, offered.offer.sequence)
    assertEquals(zip6.bytes.size.toLong(), offered.offer.bytes)

    environment.network = NetworkKind.METERED
    // With false as the first argument, a metered network pauses the download; after switching
    // back, the same call installs.
    assertEquals(HotUpdates.DownloadOutcome.PAUSED, Bundles.await<HotUpdates.DownloadOutcome> { engine.download(false, it) })
    environment.network = NetworkKind.UNMETERED
    assertEquals(HotUpdates.DownloadOutcome.INSTALLED, Bundles.await<HotUpdates.DownloadOutcome> { engine.download(false, it) })
    assertEquals(6L, engine.snapshot().pending.sequence)
    // Once 6 is pending, another download has nothing to do and answers NONE.
    assertEquals(HotUpdates.DownloadOutcome.NONE, Bundles.await<HotUpdates.DownloadOutcome> { engine.download(false, it) })

    // A resumed download: part of the package is already on disk.
    val zip7 = Bundles.zip(4000)
    val sha7 = server.hotUpdates.publish(7, "b7", zip7.bytes, zip7.unpacked, 7, "")
    // The partial file is named by the package hash inside store.downloads(), so the next download
    // continues from byte 1500, as the Range request asserted below shows.
    File(store.downloads(), "$sha7.partial").writeBytes(zip7.bytes.copyOf(1500))
    assertEquals(HotUpdates.CheckOutcome.AVAILABLE, Bundles.await<HotUpdates.CheckResult> { engine.check(it) }.outcome)
    assertEquals(HotUpdates.DownloadOutcome.INSTALLED, Bundles.await<HotUpdates.DownloadOutcome> { engine.download(true, it) })
    assertEquals("bytes=1500-", server.hotUpdates.ranges.last())
    assertEquals(7L, engine.snapshot().pending.sequence)
    // The mandatory value of 7 published above makes this pending record mandatory.
    assertTrue(engine.snapshot().pending.mandatory)

    // A package whose bytes do not match the signed hash fails.
    val zip8 = Bundles.zip(5000)
    val sha8 = server.hotUpdates.publish(8, "b8", zip8.bytes, zip8.unpacked, 0, "")
    // Changing one byte in the middle makes the served package differ from the hash in the signed
    // manifest.
    server.hotUpdates.replacePackage(sha8, zip8.bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
    Bundles.await<HotUpdates.CheckResult> { engine.check(it) }
    assertEquals(HotUpdates.DownloadOutcome.FAILED, Bundles.await<HotUpdates.DownloadOutcome> { engine.download(true, it) })
    assertEquals(HotUpdates.Phase.FAILED, engine.snapshot().phase)

    // A cold start picks the pending bundle; JS confirms it as ready.
    val seven = Bundles.select(store)!!
    // The corrupt 8 was never installed, so 7, still pending, is what a cold start loads.
    assertEquals(7L, seven.sequence)
    Bundles.engine(store, key, environment, seven).markAppReady(store.bundleFileOf(seven).absolutePath)
    // Confirming readiness also resets the count of launches without ready to 0.
    assertTrue(store.read { it.currentConfirmed && it.launchesWithoutReady == 0 })

    // Bundle 8, never confirmed, is rolled back to 7 on the third cold start, with a report.
    server.hotUpdates.replacePackage(sha8, zip8.bytes)
    val eight = Bundles.engine(store, key, environment, seven)
    Bundles.await<HotUpdates.CheckResult> { eight.check(it) }
    assertEquals(HotUpdates.DownloadOutcome.INSTALLED, Bundles.await<HotUpdates.DownloadOutcome> { eight.download(true, it) })
    // Each selection uses a new store on the same root, so state is read back from disk as on a
    // real cold start; the first two still load 8.
    assertEquals(8L, Bundles.select(Bundles.newStore(root))!!.sequence)
    assertEquals(8L, Bundles.select(Bundles.newStore(root))!!.sequence)
    val third = Bundles.newStore(root)
    // The third cold start of 8 without ready falls back to the confirmed 7.
    assertEquals(7L, Bundles.select(third)!!.sequence)
    val report = Bundles.engine(third, key, environment, null).reports().single()
    assertEquals(HotUpdateState.Reason.LAUNCH_FAILED, report.reason)
    assertEquals(8L, report.fromSequence)
    assertEquals(7L, report.toSequence)
  }
}
