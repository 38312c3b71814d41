package app.bridge;

/**
 * Per-selection / per-session transfer byte accounting. Codes: 1 ok,
 * 2 selection cap exceeded, 3 session cap exceeded.
 */
public final class ProgressTracker {
    /** Byte cap for a single selection. */
    public static final long SELECTION_MAX = 50L * 1024 * 1024;
    /** Byte cap for the running total. */
    public static final long SESSION_MAX = 200L * 1024 * 1024;
    public long totalBytes;
    public long bytes;

    /**
     * Negative sizes return 1 and change nothing. Otherwise bytes are always added, even when a
     * cap is exceeded.
     */
    public final int advance(long count) {
        if (count < 0) {
            return 1;
        }
        totalBytes += count;
        bytes += count;
        // Checked first, so code 2 wins when both limits are exceeded.
        if (bytes > SELECTION_MAX) {
            return 2;
        }
        if (totalBytes > SESSION_MAX) {
            return 3;
        }
        return 1;
    }

    public final void reset() {
        // Removes this session's bytes from the running total.
        totalBytes -= bytes;
        bytes = 0;
    }
}
