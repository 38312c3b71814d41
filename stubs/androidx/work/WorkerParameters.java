// Stand-in for AndroidX Work's WorkerParameters (only the members this app calls).
package androidx.work;

public final class WorkerParameters {
    final int runAttemptCount;

    /** @param runAttemptCount 0 for the first run, one more for each retry */
    public WorkerParameters(int runAttemptCount) { this.runAttemptCount = runAttemptCount; }
}
