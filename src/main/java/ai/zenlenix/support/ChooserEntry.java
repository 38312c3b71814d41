package ai.zenlenix.support;

/**
 * One pending WebView file-chooser callback and its request id.
 */
public final class ChooserEntry {
    public final long requestId;
    public final android.webkit.ValueCallback callback;
    /** {@link PendingChoosers#generation} the entry belongs to; it only
     * matches while that generation is current. */
    public final int generation;
    /**
     * Set by PendingChoosers.take so this callback is handed out only once.
     */
    public boolean consumed;

    public ChooserEntry(long requestId, android.webkit.ValueCallback callback,
                        int generation) {
        this.requestId = requestId;
        this.callback = callback;
        this.generation = generation;
    }
}
