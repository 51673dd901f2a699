// Stand-in for React Native (stubs/): an array handed across from JS.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.ArrayList;

public interface ReadableArray {
  int size();

  @Nullable
  String getString(int index);

  @Nullable
  ReadableMap getMap(int index);

  ArrayList<Object> toArrayList();
}
