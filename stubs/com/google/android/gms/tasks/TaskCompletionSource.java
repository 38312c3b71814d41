// Stand-in for Google Play services Tasks' TaskCompletionSource (only the members this app calls).
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class TaskCompletionSource<T> {
    private final SourceTask<T> task = new SourceTask<>();

    public Task<T> getTask() { return task; }

    public void setResult(T result) { task.complete(result, null); }

    public void setException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        task.complete(null, e);
    }

    /** Listeners run once, on their executor, whether added before or after completion. */
    private static final class SourceTask<T> extends Task<T> {
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private T result;
        private Exception exception;

        void complete(T value, Exception e) {
            List<Runnable> toRun;
            synchronized (this) {
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                complete = true;
                result = value;
                exception = e;
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            toRun.forEach(Runnable::run);
        }

        private Task<T> whenComplete(Runnable r) {
            synchronized (this) {
                if (!complete) {
                    pending.add(r);
                    return this;
                }
            }
            r.run();
            return this;
        }

        @Override
        public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
            return whenComplete(() -> {
                if (exception == null) {
                    executor.execute(() -> listener.onSuccess(result));
                }
            });
        }

        @Override
        public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
            return whenComplete(() -> {
                if (exception != null) {
                    executor.execute(() -> listener.onFailure(exception));
                }
            });
        }

        @Override
        public synchronized boolean isComplete() { return complete; }

        @Override
        public synchronized boolean isSuccessful() { return complete && exception == null; }

        @Override
        public synchronized T getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // A failed task throws a plain RuntimeException wrapping its exception here,
                // whereas the real Task throws RuntimeExecutionException, a RuntimeException
                // subclass, so a catch for that type never sees this one.
                throw new RuntimeException(exception);
            }
            return result;
        }

        @Override
        public synchronized Exception getException() { return exception; }
    }
}
