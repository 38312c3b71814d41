// Stand-in for AndroidX WebKit's WebMessageCompat (only the members this app calls).
package androidx.webkit;

public class WebMessageCompat {
    public static final int TYPE_STRING = 0;
    public static final int TYPE_ARRAY_BUFFER = 1;

    private final String data;
    private final byte[] arrayBuffer;

    public WebMessageCompat(String data) { this.data = data; this.arrayBuffer = null; }

    public WebMessageCompat(byte[] arrayBuffer) {
        if (arrayBuffer == null) {
            throw new NullPointerException("arrayBuffer must be non-null");
        }
        this.data = null;
        this.arrayBuffer = arrayBuffer;
    }

    public int getType() { return arrayBuffer != null ? TYPE_ARRAY_BUFFER : TYPE_STRING; }

    public String getData() {
        if (arrayBuffer != null) {
            throw new IllegalStateException("getData() called on an array-buffer message");
        }
        return data;
    }

    public byte[] getArrayBuffer() {
        if (arrayBuffer == null) {
            throw new IllegalStateException("getArrayBuffer() called on a string message");
        }
        return arrayBuffer;
    }
}
