/*
 * Drives the HxtVoice module through the JS side under Robolectric: the microphone request and its
 * denial, the rejection codes that start, prepare and stop give in the wrong state, a recording
 * cut off by leaving the app or by the one-minute limit, and deleting and age-based sweeping of
 * clip files.
 */
package xyz.elrolin.huixuntong.voice

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.elrolin.huixuntong.JsSide
import java.io.File
import java.time.Duration

/** The recorder's permission, start, stop, cancel and limit paths; clip clean-up. */
@RunWith(RobolectricTestRunner::class)
class VoiceJobTest {
  @Test
  fun permissionAndRecordingPaths() {
    val js = JsSide()
    val main = JsSide.launchMain()
    val activity = main.get()
    val app = RuntimeEnvironment.getApplication()
    assertEquals("not_prepared", js.rejection("HxtVoice", "start"))

    // Without the microphone, prepare asks for it; a denial is reported as such.
    val denied = PromiseImpl()
    js.host.callMethod("HxtVoice", "prepare", denied)
    JsSide.until { shadowOf(activity).lastRequestedPermission != null }
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
    // The denial goes through the activity's permission result, which hands it to the module's
    // listener and settles the pending prepare promise.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals("denied", (JsSide.await(denied) as JavaOnlyMap).getString("permission"))
    assertEquals("permission_denied", js.rejection("HxtVoice", "start"))

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("granted", (js.call("HxtVoice", "prepare") as JavaOnlyMap).getString("permission"))
    assertEquals(null, js.call("HxtVoice", "start"))
    assertEquals("busy", js.rejection("HxtVoice", "prepare"))
    // Stopping right after start is too_short, and the next stop gives not_recording, so a
    // too-short stop still ends the recording.
    assertEquals("too_short", js.rejection("HxtVoice", "stop"))
    assertEquals("not_recording", js.rejection("HxtVoice", "stop"))

    // Leaving the app interrupts a recording.
    js.call("HxtVoice", "prepare")
    js.call("HxtVoice", "start")
    // Pausing the host activity cancels the recording with code interrupted; the activity is
    // resumed before the next recording starts.
    main.pause()
    JsSide.until { js.events.any { it.first == "HxtVoice.canceled" } }
    assertEquals("interrupted", (js.events.first { it.first == "HxtVoice.canceled" }.second as JavaOnlyMap).getString("code"))
    main.resume()

    // A recording reaches the one-minute limit.
    js.call("HxtVoice", "prepare")
    js.call("HxtVoice", "start")
    // Main looper time jumps 61 seconds at once, yet the limit event reports exactly 60000 ms, the
    // cap rather than the time that passed.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    JsSide.until { js.events.any { it.first == "HxtVoice.limit" } }
    assertEquals(60000, (js.events.first { it.first == "HxtVoice.limit" }.second as JavaOnlyMap).getInt("durationMs"))
    js.host.callMethod("HxtVoice", "cancel")
    assertEquals("not_recording", js.rejection("HxtVoice", "stop"))
  }

  @Test
  fun deleteAndSweepClips() {
    val js = JsSide()
    val directory = VoiceClips.directory(RuntimeEnvironment.getApplication())
    // Old clips get a modification time of 1000 ms after the epoch, far beyond the 60,000 ms age
    // later given to sweepClips.
    fun clip(old: Boolean) = VoiceClips.newClip(directory).apply { writeText("m4a"); if (old) setLastModified(1_000) }
    val kept = clip(true)
    val swept = clip(true)
    val young = clip(false)
    val deleted = clip(false)
    val foreign = File(directory, "notes.txt").apply { writeText("x"); setLastModified(1_000) }

    assertEquals(true, js.call("HxtVoice", "deleteClip", Uri.fromFile(deleted).toString()))
    assertEquals(false, js.call("HxtVoice", "deleteClip", Uri.fromFile(foreign).toString()))
    // A path that leaves the directory with .. and comes back in is refused; kept still exists at
    // the end, so nothing was deleted.
    assertEquals(false, js.call("HxtVoice", "deleteClip", "${directory.path}/../voice-clips/${kept.name}"))
    val outside = File(directory.parentFile, kept.name).apply { writeText("x") }
    // A file with a clip's name but in the parent directory is refused as well.
    assertEquals(false, js.call("HxtVoice", "deleteClip", outside.path))
    // kept is listed and spared, deleted is already gone and young is newer than a minute, so only
    // swept, old and unlisted, is removed, giving 1; the old notes.txt is left, as deleteClip also
    // left it.
    assertEquals(1, js.call("HxtVoice", "sweepClips", JavaOnlyArray.of(Uri.fromFile(kept).toString()), 60_000))
    assertFalse(swept.exists() || deleted.exists())
    assertTrue(kept.exists() && young.exists() && foreign.exists())
  }
}
