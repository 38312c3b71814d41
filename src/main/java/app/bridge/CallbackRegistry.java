package app.bridge;

/**
 * Holds the pending file-chooser entry. Its callback is handed out at most
 * once, and a token only matches while the entry's generation equals the
 * current {@link #generation}.
 */
public final class CallbackRegistry {
    public PendingChooser pending;
    /** Last id handed out; the only id counter. */
    public long lastId;
    /** Id of the pick whose chooser activity is open, 0 for none. */
    public long launchedId;
    public int generation;

    /** Consumes and returns an exact-token match, otherwise null. */
    public final Object takeCallback(long token) {
        // On a mismatch the pending entry stays in place.
        if (!claim(token)) return null;
        return takeCurrent();
    }

    /** True while the pending entry has this id, is unconsumed and current; consumes nothing. */
    public final boolean claim(long token) {
        // Token 0 never matches, so 0 can mean "no request".
        return token != 0L && pending != null && pending.requestId == token
                    && !pending.consumed && pending.generation == generation;
    }

    /** Clears the pending entry and returns its callback unless it was
     * already consumed. */
    public final Object takeCurrent() {
        PendingChooser taken = pending;
        // Cleared even when already consumed, so a consumed entry never lingers.
        pending = null;
        if (taken == null || taken.consumed) {
            return null;
        }
        taken.consumed = true;
        return taken.callback;
    }
}
