// Stand-in for React Native (stubs/): factories for the maps and arrays sent to JS.
package com.facebook.react.bridge;

import java.util.List;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  public static WritableArray fromList(List<?> list) {
    WritableArray array = new JavaOnlyArray();
    for (Object item : list) {
      if (item == null || item instanceof String) array.pushString((String) item);
      else throw new IllegalArgumentException("unsupported list item " + item.getClass());
    }
    return array;
  }
}
