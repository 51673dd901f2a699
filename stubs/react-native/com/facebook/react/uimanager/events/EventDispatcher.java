// Stand-in for React Native (stubs/): carries view events to JS.
package com.facebook.react.uimanager.events;

public interface EventDispatcher {
  void dispatchEvent(Event<?> event);
}
