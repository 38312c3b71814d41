// Stand-in for AndroidX WebKit's JavaScriptReplyProxy (only the members this app calls).
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);

    public abstract void postMessage(byte[] arrayBuffer);
}
