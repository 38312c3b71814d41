package app.bridge;

/**
 * A chooser request id (0 for none) paired with the callback to answer with null.
 */
public final class PendingCallback {
    public final long id;
    public final Object callback;

    public PendingCallback(long id, Object callback) {
        this.id = id;
        this.callback = callback;
    }
}
