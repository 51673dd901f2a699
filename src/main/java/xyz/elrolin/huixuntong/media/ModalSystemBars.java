package xyz.elrolin.huixuntong.media;

import android.os.Build;
import android.view.View;
import android.view.WindowInsetsController;

/** Gives a temporary native window a light status-bar icon set. */
public final class ModalSystemBars {

  private ModalSystemBars() {}

  /** Publishes light status-bar icons on the modal's own decor window. */
  public static void useLightStatusBarIcons(View modalContent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // The controller is null when the view is not attached to a window. In that case the code
      // falls through to the flag path.
      WindowInsetsController controller = modalContent.getWindowInsetsController();
      if (controller != null) {
        // A value of 0 under the LIGHT_STATUS_BARS mask clears that appearance, which gives light
        // icons.
        controller.setSystemBarsAppearance(
            0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        return;
      }
    }

    View decorView = modalContent.getRootView();
    if (decorView == null) {
      return;
    }

    // Fallback through the root view's system UI flags.
    decorView.setSystemUiVisibility(
        decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }
}
