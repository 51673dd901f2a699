// Stand-in for React Native (stubs/): the map both sides use; JS numbers are doubles.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  /** A map as JS would pass it: keys and values alternating. */
  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      map.values.put((String) keysAndValues[i], value instanceof Number ? ((Number) value).doubleValue() : value);
    }
    return map;
  }

  private Object value(String name) {
    // Every getter throws NoSuchKeyException on a missing key here; React Native's JavaOnlyMap
    // reads its backing map directly, so getString gives null there.
    if (!values.containsKey(name)) throw new NoSuchKeyException(name);
    return values.get(name);
  }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
  @Override public double getDouble(String name) { return ((Number) value(name)).doubleValue(); }
  @Override public int getInt(String name) { return ((Number) value(name)).intValue(); }
  @Override @Nullable public String getString(String name) { return (String) value(name); }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> copy = new HashMap<>();
    for (Map.Entry<String, Object> e : values.entrySet()) {
      Object v = e.getValue();
      if (v instanceof ReadableMap) v = ((ReadableMap) v).toHashMap();
      if (v instanceof ReadableArray) v = ((ReadableArray) v).toArrayList();
      copy.put(e.getKey(), v);
    }
    return copy;
  }

  @Override public void putNull(String key) { values.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, (double) value); }
  @Override public void putString(String key, @Nullable String value) { values.put(key, value); }
  @Override public void putArray(String key, @Nullable ReadableArray value) { values.put(key, value); }
  @Override public void putMap(String key, @Nullable ReadableMap value) { values.put(key, value); }
}
