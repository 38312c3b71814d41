package app.bridge;

/**
 * A chooser request id (0 for none) paired with the callback to answer with null.
 */
public final class PendingCallback {
    public final long id;
    public final Object target;

    public PendingCallback(long id, Object target) {
        this.id = id;
        this.target = target;
    }
}
