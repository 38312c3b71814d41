package app.bridge;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

/**
 * Page message listener for one bridge, chosen by kind: 1 attribution (AttributionBridge),
 * 2 downloads (NativeDownloads), 3 payments (PaymentBridge), 4 push (CallbackDispatcher) and
 * 5 theme colour (WindowHolder). Only downloads take ArrayBuffer messages; the other bridges
 * ignore them. A released bridge ignores every message.
 */
public final class BridgeMessageListener implements WebViewCompat.WebMessageListener {
    public final int kind;
    public final Object bridge;

    public BridgeMessageListener(int kind, Object bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        if (this.kind == 2) {
            ((NativeDownloads) this.bridge).onMessage(message, replyProxy);
            return;
        }
        if (message.getType() != WebMessageCompat.TYPE_STRING) {
            return;
        }
        String data = message.getData();
        switch (this.kind) {
            case 1: {
                AttributionBridge attribution = (AttributionBridge) this.bridge;
                if (!attribution.released) {
                    attribution.onMessage(data, replyProxy);
                }
                return;
            }
            case 3: {
                ((PaymentBridge) this.bridge).onMessage(data, replyProxy);
                return;
            }
            case 4: {
                CallbackDispatcher push = (CallbackDispatcher) this.bridge;
                if (!push.released) {
                    push.onMessage(data, replyProxy);
                }
                return;
            }
            default:
                ((WindowHolder) this.bridge).onMessage(data);
        }
    }
}
