// Stand-in for React Native (stubs/): the context modules live in. It tracks the host activity and
// its lifecycle for the listeners, and hands device and view events to the JS side that listens.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import androidx.annotation.Nullable;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  /** The JS side's ear: device events by name, and view events by name with their target tag. */
  public interface JsListener {
    void onEvent(String eventName, @Nullable Object data);
  }

  private final CopyOnWriteArrayList<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<JsListener> jsListeners = new CopyOnWriteArrayList<>();
  private volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private volatile boolean active;
  private volatile String sourceURL;
  private final EventDispatcher eventDispatcher = event -> event.dispatch(this::deliver);

  public ReactContext(Context base) {
    super(base);
  }

  @Nullable
  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public LifecycleState getLifecycleState() {
    return lifecycleState;
  }

  /** Where the running bundle was loaded from: the file path the host was given. */
  @Nullable
  public String getSourceURL() {
    return sourceURL;
  }

  /** A listener added while the host is resumed hears onHostResume straight away, on the UI thread. */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
    if (lifecycleState == LifecycleState.RESUMED) {
      UiThreadUtil.runOnUiThread(() -> {
        if (lifecycleListeners.contains(listener) && lifecycleState == LifecycleState.RESUMED) {
          listener.onHostResume();
        }
      });
    }
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  /** Sends an event to JS's DeviceEventEmitter; dropped while no instance runs. */
  public void emitDeviceEvent(String eventName, @Nullable Object data) {
    if (active) deliver(eventName, data);
  }

  public void addJsListener(JsListener listener) {
    jsListeners.add(listener);
  }

  private void deliver(String eventName, @Nullable Object data) {
    for (JsListener listener : jsListeners) listener.onEvent(eventName, data);
  }

  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  // Called by the host.

  public void activate(@Nullable String sourceURL) {
    this.sourceURL = sourceURL;
    active = true;
  }

  public void onHostResume(@Nullable Activity activity) {
    currentActivity = new WeakReference<>(activity);
    lifecycleState = LifecycleState.RESUMED;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
    currentActivity = new WeakReference<>(null);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(@Nullable Activity activity, Intent intent) {
    currentActivity = new WeakReference<>(activity);
    for (ActivityEventListener listener : activityListeners) listener.onNewIntent(intent);
  }
}
