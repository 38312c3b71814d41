// Stand-in for AndroidX Work's Worker (only the members this app calls).
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) { super(context, workerParams); }

    public abstract Result doWork();

    @Override
    final Result runWork() { return doWork(); }
}
