// Stand-in for React Native (stubs/): finds views by React tag (React Native sets a view's id to
// its tag) in the host activity, and the event dispatcher of a context.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.view.View;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.events.EventDispatcher;

public final class UIManagerHelper {
  private UIManagerHelper() {}

  @Nullable
  public static UIManager getUIManagerForReactTag(ReactContext context, int reactTag) {
    if (!context.hasActiveReactInstance()) return null;
    return tag -> {
      Activity activity = context.getCurrentActivity();
      View view = activity == null ? null : activity.findViewById(tag);
      if (view == null) throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
      return view;
    };
  }

  @Nullable
  public static EventDispatcher getEventDispatcher(ReactContext context) {
    return context.hasActiveReactInstance() ? context.getEventDispatcher() : null;
  }

  public static int getSurfaceId(View view) {
    return view.getContext() instanceof ThemedReactContext ? ((ThemedReactContext) view.getContext()).getSurfaceId() : -1;
  }
}
