/*
 * Hosts the React root component and forwards Activity lifecycle events to the push, line and
 * visibility helpers. A fresh launch and each new intent are handed to NotificationLaunch. Resume
 * and pause toggle AppVisibility around the push coordinator, and creation and restart notify the
 * line helpers. Back at the task root moves the task to the background instead of finishing it.
 */
package xyz.elrolin.huixuntong

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import xyz.elrolin.huixuntong.network.AppLinesUpdater
import xyz.elrolin.huixuntong.network.LineReports
import xyz.elrolin.huixuntong.push.AppVisibility
import xyz.elrolin.huixuntong.push.NotificationLaunch
import xyz.elrolin.huixuntong.push.PushCoordinator

class MainActivity : ReactActivity() {

  /**
   * 返回 "Huixuntong"，也就是 JS 侧 `AppRegistry.registerComponent(name, …)`
   * 用的那个名字。
   */
  override fun getMainComponentName(): String = "Huixuntong"

  /**
   * 使用默认的 `DefaultReactActivityDelegate`。
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName)

  override fun onCreate(savedInstanceState: Bundle?) {
    // RNScreens 的 fragment 工厂必须在 super.onCreate 之前设好。
    supportFragmentManager.setFragmentFactory(RNScreensFragmentFactory())

    super.onCreate(savedInstanceState)
    // Infix and binds tighter than !=, so this tests the masked recents-launch bit.
    val fromHistory = intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
    if (savedInstanceState == null && !fromHistory) {
      // 重建或从最近任务重新启动时带的是旧 intent，不再捕获。
      NotificationLaunch.capture(intent)
    }
    AppLinesUpdater.onScreenCreated(this)
    LineReports.onScreenCreated(this, AppUserAgent.version())
  }

  // 通知点击命中已存在的实例时进这里，替换当前 intent 后再捕获。
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent keeps getIntent in step with the notification just delivered, so
    // later reads see its extras.
    setIntent(intent)
    NotificationLaunch.capture(intent)
  }

  override fun onRestart() {
    super.onRestart()
    AppLinesUpdater.onScreenRestarted(this)
  }

  override fun onResume() {
    super.onResume()
    AppVisibility.setVisible(true)
    PushCoordinator.get(this).onActivityResumed()
  }

  override fun onPause() {
    // Visibility is cleared before super.onPause, mirroring onResume, where it is set only after
    // super.onResume.
    AppVisibility.setVisible(false)
    super.onPause()
  }

  // 作为任务根时把任务移到后台，而不是结束 Activity。
  override fun invokeDefaultOnBackPressed() {
    if (!isTaskRoot) {
      // 堆栈里还有 Activity，普通的 pop 即可。
      super.invokeDefaultOnBackPressed()
      return
    }
    moveTaskToBack(true)
  }
}
