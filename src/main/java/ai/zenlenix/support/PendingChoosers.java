package ai.zenlenix.support;

/**
 * Holds the pending file-chooser entry. Its callback is handed out at most
 * once, and a token only matches while the entry's generation equals the
 * current {@link #generation}.
 */
public final class PendingChoosers {
    public ChooserEntry pending;
    public long lastId;
    public long lastTime;
    public int generation;

    /** Consumes and returns an exact-token match, otherwise null. */
    public final Object takeIfMatch(long token) {
        // On a mismatch the pending entry stays in place.
        if (!isMatching(token)) return null;
        return take();
    }

    public final boolean isMatching(long token) {
        // Token 0 never matches, so 0 can mean "no request".
        return token != 0L && pending != null && pending.requestId == token
                    && !pending.consumed && pending.generation == generation;
    }

    /** Clears the pending entry and returns its callback unless it was
     * already consumed. */
    public final Object take() {
        ChooserEntry taken = pending;
        // Cleared even when already consumed, so a consumed entry never lingers.
        pending = null;
        if (taken == null || taken.consumed) {
            return null;
        }
        taken.consumed = true;
        return taken.callback;
    }
}
