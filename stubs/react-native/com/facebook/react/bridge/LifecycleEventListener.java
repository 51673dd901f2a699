// Stand-in for React Native (stubs/): told when the host activity resumes, pauses or goes.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
