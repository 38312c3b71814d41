package app.bridge;

/**
 * A picker result's state (1 claimed, 2 not claimable, 3 no launched pick) and its pick id.
 */
public final class PickResult {
    public final int status;
    public final long id;
    public PickResult(int status, long id) {
        this.status = status;
        this.id = id;
    }
}
