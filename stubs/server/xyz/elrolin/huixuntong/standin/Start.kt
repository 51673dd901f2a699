// The start (stubs/): boots the app as a phone would, under Robolectric, with the stand-in server
// running, then plays React Native's part: the host builds every registered module, and this
// prints each module's name and constants. README: mvn -B -q test -Dtest=Start
package xyz.elrolin.huixuntong.standin

import android.content.Intent
import androidx.startup.InitializationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import xyz.elrolin.huixuntong.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    StandInServer().start().use {
      Robolectric.setupContentProvider(InitializationProvider::class.java, "xyz.elrolin.huixuntong.androidx-startup")
      val app = RuntimeEnvironment.getApplication()
      val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
      Robolectric.buildActivity(MainActivity::class.java, launch).setup()
      ShadowLooper.idleMainLooper()
      val host = (app as ReactApplication).reactHost
      println("${app.javaClass.simpleName} started; MainActivity created; ${host.nativeModules.size} modules")
      for (module in host.nativeModules) {
        println("${module.name}: ${(module as? ReactContextBaseJavaModule)?.constants ?: emptyMap<String, Any>()}")
      }
    }
  }
}
