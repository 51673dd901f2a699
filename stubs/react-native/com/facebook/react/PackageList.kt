// Stand-in for React Native (stubs/): the packages that autolinking collects from node_modules.
// No npm package's native code is part of this stand-in, so the list is empty.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("unused") private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
