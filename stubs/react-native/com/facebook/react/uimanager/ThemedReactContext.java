// Stand-in for React Native (stubs/): the context of the views of one surface; lifecycle and the
// host activity are the application context's.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.events.EventDispatcher;

public class ThemedReactContext extends ReactContext {
  private final ReactApplicationContext reactApplicationContext;
  private final int surfaceId;

  /**
   * Takes no module name, unlike React Native's constructor, which takes one between the base
   * context and the surface id.
   */
  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base, int surfaceId) {
    super(base);
    this.reactApplicationContext = reactApplicationContext;
    this.surfaceId = surfaceId;
  }

  public int getSurfaceId() {
    return surfaceId;
  }

  @Override @Nullable public Activity getCurrentActivity() { return reactApplicationContext.getCurrentActivity(); }
  @Override public boolean hasActiveReactInstance() { return reactApplicationContext.hasActiveReactInstance(); }
  @Override public LifecycleState getLifecycleState() { return reactApplicationContext.getLifecycleState(); }
  @Override public EventDispatcher getEventDispatcher() { return reactApplicationContext.getEventDispatcher(); }

  @Override
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    reactApplicationContext.addLifecycleEventListener(listener);
  }

  @Override
  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    reactApplicationContext.removeLifecycleEventListener(listener);
  }
}
