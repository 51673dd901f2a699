// Stand-in for React Native (stubs/): makes the app's React host.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.runtime.ReactHostImpl

object DefaultReactHost {
  /** A non-null jsBundleFilePath loads the bundle from that file; null, the bundled asset. */
  @JvmStatic
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    jsBundleFilePath: String? = null,
  ): ReactHost = ReactHostImpl(context.applicationContext, packageList, jsBundleFilePath ?: "assets://index.android.bundle")
}
