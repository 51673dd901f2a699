package xyz.elrolin.huixuntong

import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.PromiseImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the JS side of React Native: calls module methods through the host with a promise, waits
 * for it while the main looper runs, and records the events sent to JS.
 */
class JsSide(val host: ReactHost) {
  /** The host of the running app, as MainActivity's creation starts it. */
  constructor() : this((RuntimeEnvironment.getApplication() as ReactApplication).reactHost)

  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  init {
    host.start()
    host.currentReactContext!!.addJsListener { name, data -> events += name to data }
  }

  /** The resolved value; a rejection is thrown as [PromiseImpl.Rejection]. */
  fun call(module: String, method: String, vararg args: Any?): Any? {
    val promise = PromiseImpl()
    host.callMethod(module, method, *args, promise)
    return await(promise)
  }

  fun rejection(module: String, method: String, vararg args: Any?): String =
    try {
      call(module, method, *args)
      throw AssertionError("$module.$method resolved")
    } catch (rejection: PromiseImpl.Rejection) {
      rejection.code
    }

  companion object {
    /** Runs the main looper, its clock going on with real time, until the condition holds. */
    fun until(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
      val deadline = System.currentTimeMillis() + timeoutMillis
      while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met within $timeoutMillis ms")
        Thread.sleep(5)
      }
    }

    /** MainActivity as the launcher starts it. */
    fun launchMain(): ActivityController<MainActivity> {
      val app = RuntimeEnvironment.getApplication()
      val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
      return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }

    fun await(promise: PromiseImpl, timeoutMillis: Long = 20_000): Any? {
      val deadline = System.currentTimeMillis() + timeoutMillis
      while (!promise.isSettled && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        if (!promise.isSettled) Thread.sleep(5)
      }
      return promise.await(0)
    }
  }
}
