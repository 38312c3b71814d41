// Stand-in for AndroidX Work's WorkManager (only the members this app calls).
package androidx.work;

import android.content.Context;
import android.util.Log;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in behaviour: work runs at once, on the thread that enqueues it, in enqueue order. Enqueue
 * queues the request; if no work is running on this WorkManager, that thread drains the queue (work
 * enqueued meanwhile, e.g. by a running worker, only queues and runs after it). Each run gets a new
 * worker from its (Context, WorkerParameters) constructor; retry() runs it again at once with
 * runAttemptCount + 1 (no backoff wait; constraints are not checked), at most 10 runs in all;
 * success(), failure() or an exception (counted as failure) end it. KEEP ignores a request whose name
 * is queued or running; REPLACE drops queued ones of that name (a running one finishes); APPEND and
 * APPEND_OR_REPLACE queue after the existing ones.
 */
public final class WorkManager {
    private static final int MAX_RUNS = 10;
    private static final Map<Context, WorkManager> INSTANCES = new WeakHashMap<>();

    private final Context appContext;
    private final ArrayDeque<Work> queue = new ArrayDeque<>();
    private Work running;

    private WorkManager(Context appContext) { this.appContext = appContext; }

    public static WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(app, WorkManager::new);
        }
    }

    public void enqueueUniqueWork(String uniqueName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        Work work;
        synchronized (this) {
            boolean exists = running != null && running.name.equals(uniqueName)
                    || queue.stream().anyMatch(w -> w.name.equals(uniqueName));
            if (policy == ExistingWorkPolicy.KEEP && exists) {
                return;
            }
            if (policy == ExistingWorkPolicy.REPLACE) {
                queue.removeIf(w -> w.name.equals(uniqueName));
            }
            queue.add(new Work(uniqueName, request));
            if (running != null) {
                return;
            }
            work = next();
        }
        try {
            for (; work != null; work = next()) {
                int runs = 0;
                while (runOnce(work.request.workerClass, runs++) instanceof ListenableWorker.Result.Retry
                        && runs < MAX_RUNS) {
                    // retry at once with runAttemptCount + 1
                }
            }
        } finally {
            synchronized (this) {
                running = null;
            }
        }
    }

    private synchronized Work next() {
        return running = queue.poll();
    }

    private ListenableWorker.Result runOnce(Class<? extends ListenableWorker> type, int attempt) {
        try {
            Constructor<? extends ListenableWorker> ctor = type.getDeclaredConstructor(Context.class,
                    WorkerParameters.class);
            ctor.setAccessible(true);
            ListenableWorker.Result r = ctor.newInstance(appContext, new WorkerParameters(attempt)).runWork();
            return r != null ? r : ListenableWorker.Result.failure();
        } catch (Exception e) {
            Log.w("WorkManager", "Work " + type.getName() + " failed", e);
            return ListenableWorker.Result.failure();
        }
    }

    private static final class Work {
        final String name;
        final OneTimeWorkRequest request;

        Work(String name, OneTimeWorkRequest request) { this.name = name; this.request = request; }
    }
}
