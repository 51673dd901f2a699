// Stand-in for React Native (stubs/): the React host. At start it builds each package's modules
// from its ReactModuleInfoProvider and checks them as the new architecture's interop does.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.uimanager.ViewManager
import java.lang.reflect.InvocationTargetException

class ReactHostImpl(
  private val context: Context,
  private val packages: List<ReactPackage>,
  private val jsBundleFilePath: String?,
) : ReactHost {
  private val modules = LinkedHashMap<String, NativeModule>()
  private val viewManagers = LinkedHashMap<String, ViewManager<*, *>>()

  @Volatile
  override var currentReactContext: ReactContext? = null
    private set

  override val nativeModules: Collection<NativeModule>
    get() = modules.values

  /**
   * Builds and initializes every listed module on the calling thread before returning; React
   * Native's start is asynchronous, returns a task, and makes most modules only when first used.
   */
  @Synchronized
  override fun start() {
    if (currentReactContext != null) return
    check(ReactNativeApplicationEntryPoint.loaded) { "loadReactNative was not called" }
    val reactContext = ReactApplicationContext(context)
    for (reactPackage in packages) {
      if (reactPackage is BaseReactPackage) {
        for ((name, info) in reactPackage.getReactModuleInfoProvider().getReactModuleInfos()) {
          val module = reactPackage.getModule(name, reactContext)
            ?: throw IllegalStateException("package ${reactPackage.javaClass.name} lists $name but makes no module")
          check(module.name == name) { "module ${module.javaClass.name} is named ${module.name}, listed as $name" }
          check(name !in modules || info.canOverrideExistingModule) { "module $name is registered twice" }
          checkMethods(module)
          modules[name] = module
        }
      }
      for (manager in reactPackage.createViewManagers(reactContext)) viewManagers[manager.name] = manager
    }
    reactContext.activate(jsBundleFilePath)
    currentReactContext = reactContext
    modules.values.forEach { it.initialize() }
  }

  /** An async method returns nothing; only a blocking synchronous one returns a value. */
  private fun checkMethods(module: NativeModule) {
    for (method in module.javaClass.methods) {
      val annotation = method.getAnnotation(ReactMethod::class.java) ?: continue
      val void = method.returnType == Void.TYPE
      check(void != annotation.isBlockingSynchronousMethod) {
        "${module.name}.${method.name}: returnType == void iff the method is synchronous is not met"
      }
    }
  }

  override fun getNativeModule(name: String): NativeModule? = modules[name]

  override fun getViewManager(name: String): ViewManager<*, *>? = viewManagers[name]

  /**
   * React Native's host has no such call; here JS numbers are narrowed to int or double to fit
   * each parameter.
   */
  override fun callMethod(module: String, method: String, vararg args: Any?): Any? {
    val target = modules[module] ?: throw IllegalArgumentException("no module $module")
    val candidate = target.javaClass.methods.single {
      it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
    }
    val converted = candidate.parameterTypes.mapIndexed { i, type ->
      val arg = args[i]
      when {
        arg !is Number -> arg
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> arg.toInt()
        else -> arg.toDouble()
      }
    }
    try {
      return candidate.invoke(target, *converted.toTypedArray())
    } catch (e: InvocationTargetException) {
      throw e.cause ?: e
    }
  }

  override fun onHostResume(activity: Activity?) {
    currentReactContext?.onHostResume(activity)
  }

  override fun onHostPause(activity: Activity?) {
    val reactContext = currentReactContext ?: return
    if (activity == null || reactContext.currentActivity === activity) reactContext.onHostPause()
  }

  override fun onHostDestroy(activity: Activity?) {
    val reactContext = currentReactContext ?: return
    if (activity == null || reactContext.currentActivity === activity) reactContext.onHostDestroy()
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }

  override fun onNewIntent(intent: Intent) {
    val reactContext = currentReactContext ?: return
    reactContext.onNewIntent(reactContext.currentActivity, intent)
  }

  /**
   * JS hears hardwareBackPress; with no JS handler taking it, the default handler runs, as
   * React Native's BackHandler calls it back when nothing in JS consumes the press.
   */
  override fun onBackPressed(): Boolean {
    val reactContext = currentReactContext ?: return false
    reactContext.emitDeviceEvent("hardwareBackPress", null)
    (reactContext.currentActivity as? DefaultHardwareBackBtnHandler)?.invokeDefaultOnBackPressed()
    return true
  }
}
