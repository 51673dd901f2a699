/*
 * Runs video probing, transcoding and signed uploads through HxtMedia against a StandInServer that
 * is started before and closed after each test. The media framework is faked through
 * ShadowMediaExtractor: tracks registered for the clip's DataSource are what probeVideo reads,
 * while the file's own bytes are filler. Transcoding can only end in an error here. The upload
 * cases cover success with progress events, then the expired, rejected, bad_url and file_missing
 * outcomes.
 */
package xyz.elrolin.huixuntong.media

import android.media.MediaFormat
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.standin.StandInServer
import java.io.File
import java.time.Instant

/** Probing a video, handing it to the transcoder, and the signed upload. */
@RunWith(RobolectricTestRunner::class)
class MediaVideoJobTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var server: StandInServer

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  @Test
  fun probeTranscodeAndUpload() {
    val js = JsSide()
    JsSide.launchMain()
    // The phone's media framework knows this file: a rotated H.264 track and a stereo AAC track.
    val video = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
    val uri = Uri.fromFile(video)
    // The tracks are keyed by this DataSource, so it has to be built from the same URI that
    // probeVideo is given.
    val source = DataSource.toDataSource(app, uri)
    // A 90° rotation makes probe report the sides swapped (1080 x 1920). The 4_000_000 µs duration
    // is reported as 4000 ms.
    ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply {
      setLong(MediaFormat.KEY_DURATION, 4_000_000); setInteger(MediaFormat.KEY_ROTATION, 90); setInteger(MediaFormat.KEY_FRAME_RATE, 30)
    }, ByteArray(4096))
    ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(512))

    val probe = js.call("HxtMedia", "probeVideo", uri.toString()) as JavaOnlyMap
    assertEquals(1080, probe.getInt("width"))
    assertEquals(1920, probe.getInt("height"))
    assertEquals(4000.0, probe.getDouble("durationMs"), 0.0)
    // sizeBytes comes from the file's length, 200_000, not from the tracks.
    assertEquals(200_000.0, probe.getDouble("sizeBytes"), 0.0)
    assertEquals(2, probe.getInt("audioChannels"))
    // A remote https URI is not probed and is rejected with "format".
    assertEquals("format", js.rejection("HxtMedia", "probeVideo", "https://example.com/x.mp4"))

    // The module's transcoder is Media3's; no codec here can run it, so the request ends in its error.
    assertEquals(Media3VideoTranscoder::class.java, VideoTranscoders.create(app).javaClass)
    val plan = JavaOnlyMap.of("width", 720, "height", 1280, "bitrate", 2_000_000, "frameRate", 30, "audioBitrate", 128_000)
    val stereo = js.rejection("HxtMedia", "transcodeVideo", "t0", uri.toString(), "out.mp4", plan)
    // Which of the three codes appears depends on where the missing codec stops Media3, so any of
    // them is accepted.
    assertTrue(stereo in setOf("failed", "format", "unsupported"))
    // A 5.1 source is mixed down to stereo and ends the same way.
    plan.putInt("audioChannels", 6)
    assertEquals(stereo, js.rejection("HxtMedia", "transcodeVideo", "t2", uri.toString(), "out.mp4", plan))
    // An ftp URI is refused as "format" even with an empty plan.
    assertEquals("format", js.rejection("HxtMedia", "transcodeVideo", "t1", "ftp://x/y.mp4", "out.mp4", JavaOnlyMap.of()))

    // The signed PUT to the video bed.
    val document = File(app.filesDir, "a.mp4").apply { writeBytes(ByteArray(150_000) { (it % 7).toByte() }) }
    // The imported, staged copy is the upload body.
    val staged = (js.call("HxtMedia", "importFile", "i", Uri.fromFile(document).toString(), "a.mp4", 1_000_000) as JavaOnlyMap).getString("uri")
    // expires is in epoch seconds, 600 s ahead.
    val future = Instant.now().epochSecond + 600
    // A successful PUT resolves to null; the server's stored bytes must equal the original
    // document.
    assertEquals(null, js.call("HxtMedia", "putSigned", "u1", "https://video-bed.example/v/a.mp4?expires=$future&sig=x", staged, "video/mp4", 150_000))
    assertTrue(server.videoBed.stored["/v/a.mp4"]!!.contentEquals(document.readBytes()))
    assertTrue(js.events.any { it.first == "HxtMedia.progress" })
    // expires=1 is long past, so the call is refused as "expired".
    assertEquals("expired", js.rejection("HxtMedia", "putSigned", "u2", "https://video-bed.example/v/b.mp4?expires=1&sig=x", staged, "video/mp4", 150_000))
    server.videoBed.rejecting = true
    // With the server refusing uploads, the result is "rejected".
    assertEquals("rejected", js.rejection("HxtMedia", "putSigned", "u3", "https://video-bed.example/v/c.mp4?expires=$future", staged, "video/mp4", 150_000))
    // A host other than the video bed fails the URL check as "bad_url".
    assertEquals("bad_url", js.rejection("HxtMedia", "putSigned", "u4", "https://elsewhere.example/v.mp4", staged, "video/mp4", 150_000))
    // Here the URL carries no expires and the size argument is 1, not the file's 150_000; the
    // rejection is file_missing.
    assertEquals("file_missing", js.rejection("HxtMedia", "putSigned", "u5", "https://video-bed.example/v.mp4", staged, "video/mp4", 1))
  }
}
