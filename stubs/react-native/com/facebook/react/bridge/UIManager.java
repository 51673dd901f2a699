// Stand-in for React Native (stubs/): finds the native view behind a React tag.
package com.facebook.react.bridge;

import android.view.View;

public interface UIManager {
  /** @throws com.facebook.react.uimanager.IllegalViewOperationException when no view has the tag */
  View resolveView(int reactTag);
}
