package xyz.elrolin.huixuntong

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * 应用元信息 native 模块。
 *
 * JS 侧通过 `NativeModules.HxtApp.userAgent` 取出 User-Agent 字符串，
 * 同时可读取 versionName 与 versionCode。
 */
class AppModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = NAME

  /**
   * 作为常量一次性注入，无需逐次桥接。
   */
  override fun getConstants(): Map<String, Any> =
    mapOf(
      "userAgent" to AppUserAgent.value(),
      "versionName" to BuildConfig.VERSION_NAME,
      "versionCode" to BuildConfig.VERSION_CODE,
    )

  companion object {
    // Must match the name the JS side reads from `NativeModules` and the entry in
    // HuixuntongPackage's module list.
    const val NAME = "HxtApp"
  }
}
