// Stand-in for React Native (stubs/): runs the app's React instance: builds the modules of its
// packages, follows the host activity, and lets the JS side (a test or the start) call modules.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

interface ReactHost {
  val currentReactContext: ReactContext?
  val nativeModules: Collection<NativeModule>

  fun start()

  fun getNativeModule(name: String): NativeModule?

  fun getViewManager(name: String): ViewManager<*, *>?

  /** Calls a module's @ReactMethod as JS does: numbers arrive as doubles. */
  fun callMethod(module: String, method: String, vararg args: Any?): Any?

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onNewIntent(intent: Intent)

  fun onBackPressed(): Boolean
}
