package app.bridge;

import core.ResultCallback;

import java.util.Collections;
import java.util.Set;

public final class CallbackDispatcher2 {
    public static final Set<String> allowedOrigins = Collections.singleton("https://portal.example");
    public boolean enabled;

    /**
     * Results are delivered only while enabled is false. Exceptions from the callback are
     * swallowed, so deliver never throws them.
     */
    public final void deliver(ResultCallback resultCallback, String result) {
        if (!this.enabled) {
            try {
                resultCallback.onResult(result);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
