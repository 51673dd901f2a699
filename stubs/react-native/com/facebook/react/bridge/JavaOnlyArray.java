// Stand-in for React Native (stubs/): the array both sides use.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds and returns only strings and maps, unlike React Native's, which also takes numbers,
 * booleans, nulls and nested arrays.
 */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  /** An array as JS would pass it. */
  public static JavaOnlyArray of(Object... values) {
    JavaOnlyArray array = new JavaOnlyArray();
    array.values.addAll(Arrays.asList(values));
    return array;
  }

  @Override public int size() { return values.size(); }
  @Override @Nullable public String getString(int index) { return (String) values.get(index); }
  @Override @Nullable public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
  @Override public void pushString(@Nullable String value) { values.add(value); }
  @Override public void pushMap(@Nullable ReadableMap value) { values.add(value); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> copy = new ArrayList<>();
    for (Object v : values) copy.add(v instanceof ReadableMap ? ((ReadableMap) v).toHashMap() : v);
    return copy;
  }
}
