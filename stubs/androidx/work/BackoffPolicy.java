// Stand-in for AndroidX Work's BackoffPolicy (only the members this app calls).
package androidx.work;

public enum BackoffPolicy {
    EXPONENTIAL, LINEAR
}
