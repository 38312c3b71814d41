// Stand-in for AndroidX WebKit's ScriptHandler (only the members this app calls).
package androidx.webkit;

public interface ScriptHandler {
    void remove();
}
