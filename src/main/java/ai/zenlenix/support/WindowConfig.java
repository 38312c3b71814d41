/*
 * Pairs a Window with a mutable redirectUrl, next to a fixed one-entry set of allowed origins; it
 * only holds data.
 */
package ai.zenlenix.support;

import android.view.Window;

import java.util.Collections;
import java.util.Set;

public final class WindowConfig {
    public static final Set ALLOWED_ORIGINS = Collections.singleton("https://app.example");
    public String redirectUrl;
    public final Window window;

    public WindowConfig(final Window window) {
        this.window = window;
    }
}
