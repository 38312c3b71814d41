// Stand-in for AndroidX Work's ExistingWorkPolicy (only the members this app calls).
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE, KEEP, APPEND, APPEND_OR_REPLACE
}
