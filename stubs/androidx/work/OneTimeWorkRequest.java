// Stand-in for AndroidX Work's OneTimeWorkRequest (only the members this app calls).
package androidx.work;

import java.util.concurrent.TimeUnit;

/** Constraints and backoff criteria are accepted but not acted on (see WorkManager). */
public final class OneTimeWorkRequest {
    final Class<? extends ListenableWorker> workerClass;

    private OneTimeWorkRequest(Class<? extends ListenableWorker> workerClass) { this.workerClass = workerClass; }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;

        public Builder(Class<? extends ListenableWorker> workerClass) { this.workerClass = workerClass; }

        public Builder setConstraints(Constraints constraints) { return this; }

        public Builder setBackoffCriteria(BackoffPolicy policy, long delay, TimeUnit unit) { return this; }

        public OneTimeWorkRequest build() { return new OneTimeWorkRequest(workerClass); }
    }
}
