package app.bridge;

import android.content.Context;

/**
 * Failure counts of a pick whose files are being saved for recovery; DeferredTask turns them into
 * toasts once the save ends.
 */
public final class PendingQuery {
    public final Context context;
    public final int count;
    public final int limit;

    public PendingQuery(Context context, int count, int limit) {
        this.context = context;
        this.count = count;
        this.limit = limit;
    }
}
