// Stand-in for React Native (stubs/): a module the host builds and JS calls.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  void invalidate();
}
