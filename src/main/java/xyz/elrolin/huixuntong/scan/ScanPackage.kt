/*
 * Registers the scanner's two native modules and its one view manager with React Native. getModule
 * builds a module only for ScanModule.NAME and InviteLinksModule.NAME and returns null for any
 * other name. The info provider must list those same two names, each with every flag set to false.
 */
package xyz.elrolin.huixuntong.scan

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class ScanPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = when (name) {
        ScanModule.NAME -> ScanModule(reactContext)
        InviteLinksModule.NAME -> InviteLinksModule(reactContext)
        else -> null
    }

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        buildMap {
            for (name in listOf(ScanModule.NAME, InviteLinksModule.NAME)) {
                put(name, ReactModuleInfo(name, name, false, false, false, false))
            }
        }
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(ScannerViewManager())
}
