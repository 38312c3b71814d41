// Stand-in for AndroidX WebKit's WebViewFeature (only the members this app calls).
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String WEB_MESSAGE_ARRAY_BUFFER = "WEB_MESSAGE_ARRAY_BUFFER";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    private WebViewFeature() {
    }

    /** True for the features this stand-in implements. */
    public static boolean isFeatureSupported(String feature) {
        return WEB_MESSAGE_LISTENER.equals(feature) || WEB_MESSAGE_ARRAY_BUFFER.equals(feature)
                || DOCUMENT_START_SCRIPT.equals(feature);
    }
}
