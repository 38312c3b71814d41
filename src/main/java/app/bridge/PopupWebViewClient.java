package app.bridge;

import ai.zenlenix.app.LauncherActivity;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This client serves the throwaway popup WebView created in onCreateWindow. It never lets the
 * popup render a page itself.
 */
public final class PopupWebViewClient extends WebViewClient {
    public boolean handled;
    public final LauncherChromeClient owner;

    public PopupWebViewClient(LauncherChromeClient launcherChromeClient) {
        this.owner = launcherChromeClient;
    }

    // Hands the popup's first real URL to the main activity and discards the popup.
    public final void handleUrl(WebView webView, String url) {
        // handled makes this act only once. Null and about:blank are skipped because a new window
        // starts blank before its real navigation.
        if (!this.handled && url != null && !"about:blank".equals(url)) {
            this.handled = true;
            LauncherActivity launcherActivity = this.owner.activity;
            // The push fragment is removed when stripPushPairFragment returns a value. A null result
            // keeps the original URL.
            String stripped = LauncherActivity.stripPushPairFragment(url);
            LauncherActivity.handleNavigation(launcherActivity, stripped != null ? stripped : url);
            webView.stopLoading();
            webView.destroy();
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        handleUrl(webView, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        handleUrl(webView, webResourceRequest.getUrl().toString());
        // Returning true blocks every navigation inside the popup itself.
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        handleUrl(webView, url);
        return true;
    }
}
