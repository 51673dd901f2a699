package xyz.elrolin.huixuntong.media;

import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;
import androidx.media3.ui.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Trims the controls of Media3 player views: the fullscreen button, the previous/next buttons,
 * and the overflow button whenever none of the extra controls it would reveal is visible.
 */
public final class PlayerFullscreenButton {

  private PlayerFullscreenButton() {}

  /**
   * Applies the trimming to every PlayerView under the given view. Returns how many PlayerView
   * instances were found.
   */
  public static int hideUnder(View container) {
    // Recursion stops at a PlayerView, so a PlayerView nested inside another one is neither
    // trimmed nor counted.
    if (container instanceof PlayerView) {
      PlayerView player = (PlayerView) container;
      // Without a listener the controller hides its fullscreen button.
      player.setControllerOnFullScreenModeChangedListener(null);
      player.setShowPreviousButton(false);
      player.setShowNextButton(false);
      View controller = player.findViewById(R.id.exo_controller);
      if (controller != null) {
        guardOverflow(controller);
      }
      return 1;
    }
    int count = 0;
    if (container instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) container;
      for (int i = 0; i < group.getChildCount(); i++) {
        count += hideUnder(group.getChildAt(i));
      }
    }
    return count;
  }

  // Controllers that already carry the layout listener; weak keys let the views be collected.
  private static final Map<View, Boolean> GUARDED = new WeakHashMap<>();

  /**
   * Checks the overflow button now, once more after the pending layout pass, and after every
   * later layout change. The layout listener is added only once per controller.
   */
  static void guardOverflow(View root) {
    dropEmptyOverflow(root);
    // The posted check runs after the controller's pending layout, which may still change the
    // visibility of the extra controls.
    root.post(() -> dropEmptyOverflow(root));
    // put returns the earlier value, and a non-null result means the listener is already attached.
    // The two checks above still run on every call.
    if (GUARDED.put(root, Boolean.TRUE) != null) return;
    root.addOnLayoutChangeListener(
        (v, l, t, r, b, ol, ot, o_r, ob) -> v.post(() -> dropEmptyOverflow(v)));
  }

  /**
   * Hides the visible overflow button when no extra control other than the overflow hide button
   * is visible. Returns whether it was hidden.
   */
  static boolean dropEmptyOverflow(View root) {
    View overflowShow = root.findViewById(R.id.exo_overflow_show);
    View overflowHide = root.findViewById(R.id.exo_overflow_hide);
    View extra = root.findViewById(R.id.exo_extra_controls);
    if (overflowShow == null || overflowShow.getVisibility() != View.VISIBLE) return false;
    // A layout without an extra-controls group leaves the overflow button untouched.
    if (!(extra instanceof ViewGroup)) return false;
    ViewGroup group = (ViewGroup) extra;
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child == overflowHide || child.getVisibility() != View.VISIBLE) continue;
      return false;
    }
    // Nothing in this class makes the button visible again. If an extra control appears later, the
    // controller itself must show the button.
    overflowShow.setVisibility(View.GONE);
    return true;
  }
}
