/*
 * Builds the React Native host and starts app-wide services, but only in the main process.
 * onCreate loads React Native, hooks hot-update warm starts, sets up endpoints and push state,
 * then hands cleanup to a background thread. reactHost is lazy, so its package list and hot-update
 * bundle path are resolved on first access, not in onCreate.
 */
package xyz.elrolin.huixuntong

import android.app.Application
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost
import xyz.elrolin.huixuntong.hotupdate.HotUpdateBoot
import xyz.elrolin.huixuntong.hotupdate.HotUpdatePackage
import xyz.elrolin.huixuntong.network.AppEndpoints
import xyz.elrolin.huixuntong.push.PushCoordinator
import xyz.elrolin.huixuntong.scan.ScanPackage
import java.io.File

class HuixuntongApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    // 热更新 bundle 以文件路径的形式接入 ReactHost。
    DefaultReactHost.getDefaultReactHost(
      applicationContext,
      packageList = PackageList(this).packages +
        HuixuntongPackage() + HotUpdatePackage() + ScanPackage(),
      jsBundleFilePath = HotUpdateBoot.bundleFile(this),
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Any process whose name contains a colon skips all of the startup work below.
    if (isSecondaryProcess()) return

    loadReactNative(this)
    HotUpdateBoot.watchWarmStarts(this)

    AppEndpoints.initialize(this)

    PushCoordinator.get(this).initializeFromStoredState()

    // 启动清理放到后台线程执行。
    Thread({ housekeeping() }, "startup-housekeeping").start()
  }

  private fun housekeeping() {
    LegacyShellCleanup.run(this)
  }

  /**
   * 主进程的名字没有冒号；带冒号的是子进程。
   */
  private fun isSecondaryProcess(): Boolean {
    // When the name cannot be read, the process is treated as the main one.
    val name = processName() ?: return false
    return name.contains(':')
  }

  private fun processName(): String? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Application.getProcessName()
    } else {
      try {
        // cmdline holds NUL-separated arguments, and the first one is the process name.
        File("/proc/self/cmdline").readText().substringBefore('\u0000')
      } catch (e: Exception) {
        null
      }
    }
}
