/*
 * Holds one process-wide flag for whether any activity is visible; it is volatile, so a value set
 * on one thread is seen on any other.
 */
package xyz.elrolin.huixuntong.push;

/** Tracks whether any activity is visible. */
public final class AppVisibility {
    private static volatile boolean visible;

    private AppVisibility() {
    }

    public static void setVisible(boolean visible) {
        AppVisibility.visible = visible;
    }

    public static boolean isVisible() {
        return visible;
    }
}
