// Stand-in for AndroidX WebKit's WebViewCompat (only the members this app calls).
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * No page runs here: the host that plays the page calls postMessageFromPage and reads pageReplies
 * and documentStartScripts. Listeners run on the thread calling postMessageFromPage. One lock guards all.
 */
public final class WebViewCompat {
    private static final Object LOCK = new Object();
    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<Script>> SCRIPTS = new WeakHashMap<>();

    private WebViewCompat() { }

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
            WebMessageListener listener) {
        if (jsObjectName == null || jsObjectName.isEmpty() || allowedOriginRules == null
                || allowedOriginRules.isEmpty() || listener == null) {
            throw new IllegalArgumentException("jsObjectName, allowedOriginRules and listener are required");
        }
        synchronized (LOCK) {
            Listener l = LISTENERS.computeIfAbsent(webView, v -> new HashMap<>())
                    .computeIfAbsent(jsObjectName, n -> new Listener());
            l.rules = Set.copyOf(allowedOriginRules);
            l.listener = listener;
        }
    }

    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
            Set<String> allowedOriginRules) {
        if (script == null || allowedOriginRules == null || allowedOriginRules.isEmpty()) {
            throw new IllegalArgumentException("script and allowedOriginRules are required");
        }
        Script entry = new Script(script, Set.copyOf(allowedOriginRules));
        synchronized (LOCK) {
            SCRIPTS.computeIfAbsent(webView, v -> new ArrayList<>()).add(entry);
        }
        return () -> {
            synchronized (LOCK) {
                SCRIPTS.getOrDefault(webView, new ArrayList<>()).remove(entry);
            }
        };
    }

    public static PackageInfo getCurrentWebViewPackage(Context context) {
        return WebView.getCurrentWebViewPackage();
    }

    /** Page side: delivers the message if {@code origin} (scheme://host[:port]) is allowed; false otherwise. */
    public static boolean postMessageFromPage(WebView view, String jsObjectName, String origin,
            WebMessageCompat message) {
        Listener l;
        WebMessageListener target;
        synchronized (LOCK) {
            l = LISTENERS.getOrDefault(view, Map.of()).get(jsObjectName);
            if (l == null || !matches(l.rules, origin)) {
                return false;
            }
            target = l.listener;
        }
        // isMainFrame is always true here; in AndroidX it tells whether the sending frame is the
        // main frame.
        target.onPostMessage(view, message, Uri.parse(origin), true, l.proxy);
        return true;
    }

    /** Page side: the replies (String or byte[]) posted to that page object so far, in order. */
    public static List<Object> pageReplies(WebView view, String jsObjectName) {
        synchronized (LOCK) {
            Listener l = LISTENERS.getOrDefault(view, Map.of()).get(jsObjectName);
            return l == null ? new ArrayList<>() : new ArrayList<>(l.replies);
        }
    }

    /** Page side: the scripts injected at document start into a page at {@code origin}, in order. */
    public static List<String> documentStartScripts(WebView view, String origin) {
        List<String> out = new ArrayList<>();
        synchronized (LOCK) {
            for (Script s : SCRIPTS.getOrDefault(view, List.of())) {
                if (matches(s.rules, origin)) {
                    out.add(s.source);
                }
            }
        }
        return out;
    }

    private static boolean matches(Set<String> rules, String origin) {
        // Only "*" or an exact origin string matches; AndroidX rules also accept subdomain
        // wildcards, which match nothing here.
        return origin != null && (rules.contains("*") || rules.contains(origin));
    }

    private static final class Script {
        final String source;
        final Set<String> rules;

        Script(String source, Set<String> rules) { this.source = source; this.rules = rules; }
    }

    private static final class Listener {
        final List<Object> replies = new ArrayList<>();
        Set<String> rules;
        WebMessageListener listener;
        final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) { record(message); }

            @Override
            public void postMessage(byte[] arrayBuffer) { record(arrayBuffer.clone()); }
        };

        private void record(Object reply) {
            synchronized (LOCK) {
                replies.add(reply);
            }
        }
    }
}
