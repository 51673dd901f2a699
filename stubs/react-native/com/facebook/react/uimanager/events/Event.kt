// Stand-in for React Native (stubs/): a view event bound for JS.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>> protected constructor(val surfaceId: Int, val viewTag: Int) {
  abstract fun getEventName(): String

  protected open fun getEventData(): WritableMap? = null

  open fun canCoalesce(): Boolean = true

  /** Hands the event to JS: its name, and its data with the tag of the view it targets. */
  fun dispatch(listener: ReactContext.JsListener) {
    val data = getEventData() ?: Arguments.createMap()
    data.putInt("target", viewTag)
    listener.onEvent(getEventName(), data)
  }
}
