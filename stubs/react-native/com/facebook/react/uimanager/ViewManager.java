// Stand-in for React Native (stubs/): makes the native views of one JS component and applies its
// props through the @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;
import androidx.annotation.Nullable;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Makes the view for a React tag; the tag becomes the view's id. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /** Applies props as JS sets them; a prop JS removed (null) gets the setter's default. */
  public void updateProperties(T view, Map<String, Object> props) {
    for (Map.Entry<String, Object> prop : props.entrySet()) {
      Method setter = setterFor(prop.getKey());
      ReactProp annotation = setter.getAnnotation(ReactProp.class);
      Object value = prop.getValue();
      if (value == null && setter.getParameterTypes()[1] == boolean.class) value = annotation.defaultBoolean();
      try {
        setter.invoke(this, view, value);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e.getCause());
      }
    }
  }

  private Method setterFor(String name) {
    for (Method method : getClass().getMethods()) {
      ReactProp annotation = method.getAnnotation(ReactProp.class);
      if (annotation != null && annotation.name().equals(name)) return method;
    }
    throw new IllegalArgumentException("no @ReactProp for " + name + " in " + getName());
  }

  public void onDropViewInstance(T view) {}

  @Nullable
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}
