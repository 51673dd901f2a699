// Stand-in for React Native (stubs/): posts work to the main Looper.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
  private var handler: Handler? = null

  @Synchronized
  private fun handler(): Handler {
    val current = handler
    // Remade whenever the main Looper changes; React Native's UiThreadUtil makes its handler once
    // and keeps it.
    if (current != null && current.looper == Looper.getMainLooper()) return current
    return Handler(Looper.getMainLooper()).also { handler = it }
  }

  @JvmStatic fun runOnUiThread(runnable: Runnable): Boolean = handler().post(runnable)

  @JvmStatic fun runOnUiThread(runnable: Runnable, delayInMs: Long): Boolean = handler().postDelayed(runnable, delayInMs)

  @JvmStatic fun removeOnUiThread(runnable: Runnable) = handler().removeCallbacks(runnable)
}
