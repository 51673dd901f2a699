// Stand-in for React Native (stubs/): an activity that asks for permissions on a module's behalf.
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

public interface PermissionAwareActivity {
  boolean shouldShowRequestPermissionRationale(String permission);

  void requestPermissions(String[] permissions, int requestCode, @Nullable PermissionListener listener);
}
