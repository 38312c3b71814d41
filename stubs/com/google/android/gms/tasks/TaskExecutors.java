// Stand-in for Google Play services Tasks' TaskExecutors (only the members this app calls).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;

public final class TaskExecutors {
    /** Posts each runnable to the main Looper. */
    public static final Executor MAIN_THREAD = r -> new Handler(Looper.getMainLooper()).post(r);

    private TaskExecutors() { }
}
