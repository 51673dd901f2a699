/*
 * Walks the HxtPush permission and delivery-help calls in one activity run, checking both what JS
 * receives and which platform screens are started. The permission request is a round trip. The
 * module asks the activity, the test grants the permission on the application and feeds the result
 * back through onRequestPermissionsResult, and only then does the promise resolve. The later calls
 * read the granted state, so they must stay after the grant.
 */
package xyz.elrolin.huixuntong.push

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.elrolin.huixuntong.JsSide

/** The notification permission route and result, and the delivery help. */
@RunWith(RobolectricTestRunner::class)
class PushPermissionJobTest {
  @Test
  fun permissionPromptAndDeliveryHelp() {
    val js = JsSide()
    val activity = JsSide.launchMain().get()
    val app = RuntimeEnvironment.getApplication()
    // Before any grant, the answer is not allowed and the route is prompt, meaning a system dialog
    // can still be shown.
    val before = js.call("HxtPush", "getNotificationPermission") as JavaOnlyMap
    assertEquals(false, before.getBoolean("allowed"))
    assertEquals("prompt", before.getString("route"))

    val request = PromiseImpl()
    js.host.callMethod("HxtPush", "requestNotificationPermission", request)
    // The request is made asynchronously, so the test waits for the activity's shadow to record it
    // before reading its request code.
    JsSide.until { shadowOf(activity).lastRequestedPermission != null }
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    // The permission is granted on the application before the callback, so later reads of the
    // permission state agree with the granted result.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    activity.onRequestPermissionsResult(
      shadowOf(activity).lastRequestedPermission.requestCode,
      arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED),
    )
    assertEquals("granted", JsSide.await(request))
    assertEquals(true, (js.call("HxtPush", "getNotificationPermission") as JavaOnlyMap).getBoolean("allowed"))
    assertEquals(true, js.call("HxtPush", "openNotificationSettings"))
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

    val check = js.call("HxtPush", "getDeliveryCheck") as JavaOnlyMap
    assertEquals(true, check.getBoolean("notificationsAllowed"))
    // With the permission granted, the route is none: no prompt or settings step remains.
    assertEquals("none", check.getString("notificationRoute"))
    val delivery = js.call("HxtPush", "getBackgroundDelivery") as JavaOnlyMap
    assertEquals(false, delivery.getBoolean("serviceRunning"))
    assertEquals("opened", js.call("HxtPush", "requestIgnoreBatteryOptimizations"))
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    // For autoStart, the expected answer here is appDetails.
    assertEquals("appDetails", js.call("HxtPush", "openVendorScreen", "autoStart"))
    // takeSetupOffer answers true once and false afterwards, so the first call consumes the offer.
    assertEquals(true, js.call("HxtPush", "takeSetupOffer"))
    assertEquals(false, js.call("HxtPush", "takeSetupOffer"))
    // No sign-in or server is set up in this test, and reconnect is expected to return false.
    assertFalse(js.call("HxtPush", "reconnect") as Boolean)
  }
}
