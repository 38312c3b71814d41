package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import callback.ResultCallback;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

public final class CallbackDispatcher {
    public static final Set<String> ALLOWED_ORIGINS = Collections.singleton("https://app.example");

    public String pendingId;

    public boolean closed;

    public final Context appContext;

    public CallbackDispatcher(LauncherActivity launcherActivity) {
        // Keeps only the application context, not the activity itself.
        this.appContext = launcherActivity.getApplicationContext();
    }

    /**
     * Once closed is set, results are dropped. A RuntimeException from the callback is swallowed
     * and does not reach the caller.
     */
    public final void dispatch(ResultCallback resultCallback, String result) {
        if (!this.closed) {
            try {
                resultCallback.onResult(result);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
