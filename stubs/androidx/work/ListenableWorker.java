// Stand-in for AndroidX Work's ListenableWorker (only the members this app calls).
package androidx.work;

import android.content.Context;

/**
 * Work runs through the synchronous runWork below, not through a ListenableFuture from startWork
 * as in AndroidX, and a Result carries no output Data.
 */
public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters params;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
        this.params = workerParams;
    }

    public final Context getApplicationContext() { return appContext; }

    public final int getRunAttemptCount() { return params.runAttemptCount; }

    /** Runs the work synchronously; called by WorkManager. */
    abstract Result runWork();

    public abstract static class Result {
        Result() { }

        public static Result success() { return new Success(); }

        public static Result retry() { return new Retry(); }

        public static Result failure() { return new Failure(); }

        @Override
        public boolean equals(Object o) { return o != null && o.getClass() == getClass(); }

        @Override
        public int hashCode() { return getClass().hashCode(); }

        @Override
        public String toString() { return getClass().getSimpleName(); }

        public static final class Success extends Result { }

        public static final class Retry extends Result { }

        public static final class Failure extends Result { }
    }
}
