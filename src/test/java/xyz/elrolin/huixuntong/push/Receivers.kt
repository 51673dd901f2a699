package xyz.elrolin.huixuntong.push

import android.Manifest
import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import xyz.elrolin.huixuntong.standin.StandInServer

/** A signed-in phone: a session cookie the server issued, and notifications allowed. */
fun signIn(server: StandInServer) {
  val session = server.lines.issueSession()
  CookieManager.getInstance().setCookie("https://line-one.example", "__Host-HXT_SESSION=$session; Path=/; Secure")
  shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  onWifi()
}

/** The phone is on Wi-Fi with working internet. */
fun onWifi() {
  val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
  shadowOf(connectivity).setNetworkCapabilities(
    connectivity.activeNetwork,
    ShadowNetworkCapabilities.newInstance().apply {
      shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    },
  )
}

/** Runs the service the app last asked the platform to start, as the platform would. */
fun startRequestedService(): Service? {
  val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return null
  @Suppress("UNCHECKED_CAST")
  val type = Class.forName(intent.component!!.className) as Class<Service>
  return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
}

/** Signs in through HxtPush with previews on, and runs the receiver until it is connected. */
fun connectReceiver(server: StandInServer, js: xyz.elrolin.huixuntong.JsSide) {
  js.host.callMethod("HxtPush", "setNotificationPreferences", true, true)
  js.host.callMethod("HxtPush", "signedIn")
  xyz.elrolin.huixuntong.JsSide.until { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }
  startRequestedService()
  xyz.elrolin.huixuntong.JsSide.until { server.push.connections > 0 }
}

fun messageNotifications() =
  shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)!!)
    .allNotifications.filter { it.channelId == "messages" }
