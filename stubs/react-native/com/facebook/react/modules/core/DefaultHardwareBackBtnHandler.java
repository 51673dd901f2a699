// Stand-in for React Native (stubs/): what runs when JS does not consume a back press.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
  void invokeDefaultOnBackPressed();
}
