package xyz.elrolin.huixuntong.media

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.provider.OpenableColumns
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.elrolin.huixuntong.JsSide
import android.view.View

/** The system photo picker's provider: it names and sizes what was picked. */
class PickerProvider : ContentProvider() {
  /**
   * Returning true marks the provider as ready for queries.
   */
  override fun onCreate() = true
  /**
   * Every query gets the same single row, whatever the URI or projection: name "trip.mp4" and size
   * 123_456. The module reads its "name" and "size" from that row.
   */
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("trip.mp4", 123_456L)) }
  /**
   * This MIME type becomes the picked video's "type".
   */
  override fun getType(uri: Uri) = "video/mp4"
  /**
   * Writes are not used by the picker flow, so insert, delete and update do nothing.
   */
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The video picker, busy media work, and the watch-screen helpers. */
@RunWith(RobolectricTestRunner::class)
class MediaScreenJobTest {
  @Test
  fun pickerBusyAndWatchScreen() {
    val js = JsSide()
    // launchMain returns a controller; get() gives the activity whose shadow records the
    // result-started intents.
    val activity = JsSide.launchMain().get()
    val app = RuntimeEnvironment.getApplication()

    Robolectric.setupContentProvider(PickerProvider::class.java, "media")
    val picked = PromiseImpl()
    // callMethod with a PromiseImpl is used because the promise settles only after an activity
    // result is delivered.
    js.host.callMethod("HxtMedia", "pickVideo", picked)
    JsSide.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val request = shadowOf(activity).nextStartedActivityForResult
    // The module must open the system photo picker, ACTION_PICK_IMAGES.
    assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/picker/0/1")))
    val video = JsSide.await(picked) as JavaOnlyMap
    assertEquals("content://media/picker/0/1", video.getString("uri"))
    assertEquals("trip.mp4", video.getString("name"))
    assertEquals(123_456.0, video.getDouble("size"), 0.0)
    assertEquals("video/mp4", video.getString("type"))
    val canceled = PromiseImpl()
    js.host.callMethod("HxtMedia", "pickVideo", canceled)
    JsSide.until { shadowOf(activity).peekNextStartedActivityForResult() != null }
    // A canceled pick with no data resolves the promise to null, not to a rejection.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals(null, JsSide.await(canceled))

    // Busy: the work service runs with its notification and the screen stays on; idle after a grace.
    js.host.callMethod("HxtMedia", "setBusy", true)
    JsSide.until { shadowOf(app).peekNextStartedService() != null }
    // The shadow of the returned service exposes the last foreground notification it posted.
    val work = xyz.elrolin.huixuntong.push.startRequestedService()!!
    assertEquals("media_work", shadowOf(work).lastForegroundNotification.channelId)
    // The window flag is tested bitwise, since other flags share the same field.
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    js.host.callMethod("HxtMedia", "setBusy", false)
    JsSide.until { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0 }
    // After setBusy(false), the screen flag clears and the service stops itself.
    JsSide.until { shadowOf(work).isStoppedBySelf }
    // Busy again before the stopping service is destroyed: a new start is sent.
    js.host.callMethod("HxtMedia", "setBusy", true)
    JsSide.until { shadowOf(app).peekNextStartedService() != null }

    js.host.callMethod("HxtMedia", "setVideoLandscape", true)
    // true locks the activity to sensor landscape; false returns it to portrait.
    JsSide.until { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
    js.host.callMethod("HxtMedia", "setVideoLandscape", false)
    JsSide.until { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }

    // A player view under a React tag loses its fullscreen control.
    val player = PlayerView(activity)
    // The id 321 plays the React tag; the module finds the player by that view id.
    val root = FrameLayout(activity).apply { id = 321; addView(player) }
    activity.setContentView(root)
    val fullscreen = player.findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen)!!
    // Setting a click listener makes PlayerView show its fullscreen button, so there is something
    // to hide.
    player.setFullscreenButtonClickListener { }
    assertEquals(View.VISIBLE, fullscreen.visibility)
    js.host.callMethod("HxtMedia", "hideVideoFullscreenButton", 321)
    JsSide.until { fullscreen.visibility == View.GONE }
    js.host.callMethod("HxtMedia", "setLightStatusBarIcons", 321)
    // 999 matches no view; the call is made and nothing is asserted after it.
    js.host.callMethod("HxtMedia", "setLightStatusBarIcons", 999)

    val started = System.currentTimeMillis()
    assertEquals(null, js.call("HxtMedia", "delay", 50))
    // The 10 s bound only catches a delay that hangs; delay(50) itself resolves to null.
    assertFalse(System.currentTimeMillis() - started > 10_000)
  }
}
