package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import app.runner.TaskRunner;

import android.graphics.Color;
import android.view.Window;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Wraps a {@link Window}; ALLOWED_ORIGINS lists the trusted web origin.
 */
public final class WindowHolder {
    /**
     * One exact origin: scheme and host, no path or trailing slash.
     */
    public static final Set ALLOWED_ORIGINS = Collections.singleton("https://app.example");

    public final Window window;
    public String pendingScript;

    public WindowHolder(Window window) {
        this.window = window;
    }

    /**
     * Takes the page's theme-color value (e.g. "#1a2b3c", "#abc" or a colour name) and applies it to
     * the system bars on the main thread. A value Color.parseColor rejects is ignored.
     */
    public final void onMessage(String value) {
        if (value == null) {
            return;
        }
        String color = value.trim().toLowerCase(Locale.US);
        if (color.matches("#[0-9a-f]{3}")) {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
        }
        try {
            LauncherActivity.mainHandler.post(new TaskRunner(this, 11, Integer.valueOf(Color.parseColor(color))));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException ignored) {
        }
    }
}
