package app.bridge;

import android.view.Window;

import java.util.Collections;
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
    public String name;

    public WindowHolder(Window window) {
        this.window = window;
    }
}
