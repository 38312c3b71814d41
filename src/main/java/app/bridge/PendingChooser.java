package app.bridge;

/**
 * One pending WebView file-chooser callback and its request id.
 */
public final class PendingChooser {
    public final long requestId;
    public final android.webkit.ValueCallback callback;
    /** {@link CallbackRegistry#generation} the entry belongs to; it only
     * matches while that generation is current. */
    public final int generation;
    /**
     * Set by CallbackRegistry.takeCurrent so this callback is handed out only once.
     */
    public boolean consumed;

    public PendingChooser(long requestId, android.webkit.ValueCallback callback,
                        int generation) {
        this.requestId = requestId;
        this.callback = callback;
        this.generation = generation;
    }
}
