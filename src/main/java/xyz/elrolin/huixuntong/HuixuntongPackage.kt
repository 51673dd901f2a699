/*
 * Maps JS module names to this app's native modules. getModule builds a new instance for a
 * matching name and returns null for any other name. The info provider advertises the names in
 * MODULES, each as a non-eager, non-Turbo module that cannot override an existing one. Adding a
 * module means adding it to both the when branch and MODULES, or React Native will not find it.
 */
package xyz.elrolin.huixuntong

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import xyz.elrolin.huixuntong.avatar.AvatarCropModule
import xyz.elrolin.huixuntong.media.MediaModule
import xyz.elrolin.huixuntong.network.LinesModule
import xyz.elrolin.huixuntong.push.PushModule
import xyz.elrolin.huixuntong.update.AppUpdateModule
import xyz.elrolin.huixuntong.voice.VoiceModule

/**
 * 注册本应用自己的原生模块；自动链接只收集 npm 包。
 */
class HuixuntongPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    when (name) {
      AppModule.NAME -> AppModule(reactContext)
      AvatarCropModule.NAME -> AvatarCropModule(reactContext)
      PushModule.NAME -> PushModule(reactContext)
      LinesModule.NAME -> LinesModule(reactContext)
      MediaModule.NAME -> MediaModule(reactContext)
      VoiceModule.NAME -> VoiceModule(reactContext)
      AppUpdateModule.NAME -> AppUpdateModule(reactContext)
      else -> null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    MODULES.associateWith { name ->
      ReactModuleInfo(
        /* name = */ name,
        /* className = */ name,
        /* canOverrideExistingModule = */ false,
        /* needsEagerInit = */ false,
        /* isCxxModule = */ false,
        /* isTurboModule = */ false,
      )
    }
  }

  private companion object {
    val MODULES = listOf(
      AppModule.NAME, PushModule.NAME, LinesModule.NAME, AppUpdateModule.NAME,
      VoiceModule.NAME, MediaModule.NAME, AvatarCropModule.NAME,
    )
  }
}
