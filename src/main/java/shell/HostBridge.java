package shell;

/**
 * Holds the activity for code that must reach it later, such as the download bridge's toasts.
 * kind tells the holders apart; the activity holder is kind 9.
 */
public final class HostBridge {
    public final int kind;
    public final Object activity;

    public HostBridge(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
