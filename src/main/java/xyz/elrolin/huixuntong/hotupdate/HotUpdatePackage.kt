/*
 * Registers HotUpdateModule with React Native. getModule builds it only for its exact name and
 * returns null otherwise. The info provider declares it a lazily created, non-Turbo, non-C++
 * module that may not replace an existing module of that name.
 */
package xyz.elrolin.huixuntong.hotupdate

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class HotUpdatePackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == HotUpdateModule.NAME) HotUpdateModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(
            HotUpdateModule.NAME to ReactModuleInfo(
                HotUpdateModule.NAME,
                HotUpdateModule.NAME,
                /* canOverrideExistingModule */ false,
                /* needsEagerInit */ false,
                /* isCxxModule */ false,
                /* isTurboModule */ false,
            ),
        )
    }
}
