// Stand-in for AndroidX Work's NetworkType (only the members this app calls).
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED, CONNECTED, UNMETERED
}
