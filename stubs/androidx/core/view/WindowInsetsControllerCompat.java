// Stand-in for AndroidX Core's WindowInsetsControllerCompat (only the members this app calls).
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/** Delegates to the window's platform WindowInsetsController (API 30+). */
public final class WindowInsetsControllerCompat {
    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = 2;
    private static final int LIGHT_STATUS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    private static final int LIGHT_NAV = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

    private final WindowInsetsController controller;

    /**
     * The view is ignored, and this needs API 30+, while AndroidX falls back to system UI flags on
     * older versions.
     */
    public WindowInsetsControllerCompat(Window window, View view) { controller = window.getInsetsController(); }

    public void hide(int types) { controller.hide(types); }

    public void show(int types) { controller.show(types); }

    public void setSystemBarsBehavior(int behavior) { controller.setSystemBarsBehavior(behavior); }

    public void setAppearanceLightStatusBars(boolean light) {
        controller.setSystemBarsAppearance(light ? LIGHT_STATUS : 0, LIGHT_STATUS);
    }

    public void setAppearanceLightNavigationBars(boolean light) {
        controller.setSystemBarsAppearance(light ? LIGHT_NAV : 0, LIGHT_NAV);
    }

    public boolean isAppearanceLightStatusBars() {
        return (controller.getSystemBarsAppearance() & LIGHT_STATUS) != 0;
    }
}
