package app.bridge;

import android.content.Context;

/**
 * Failure counts of a pick whose files are being saved for recovery; DeferredTask turns them into
 * toasts once the save ends.
 */
public final class PendingQuery {
    public final Context context;
    public final int failedCount;
    public final int tooLargeCount;

    public PendingQuery(Context context, int failedCount, int tooLargeCount) {
        this.context = context;
        this.failedCount = failedCount;
        this.tooLargeCount = tooLargeCount;
    }
}
