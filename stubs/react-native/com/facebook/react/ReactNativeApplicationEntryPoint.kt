// Stand-in for React Native (stubs/): loads React Native's native side; a host may start only after.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var loaded: Boolean = false
    private set

  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    loaded = true
  }
}
