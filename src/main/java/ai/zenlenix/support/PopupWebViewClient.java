/*
 * Catches the first real URL a popup WebView tries to load, opens it outside the app through
 * openExternally, then stops and destroys the popup. Page start and both URL overrides all go
 * through openInBrowserOnce, and both overrides return true so the popup itself never loads the
 * URL.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PopupWebViewClient extends WebViewClient {
    public boolean opened;
    public final LauncherWebChromeClient owner;

    public PopupWebViewClient(LauncherWebChromeClient owner) {
        this.owner = owner;
    }

    public final void openInBrowserOnce(WebView popup, String url) {
        // opened limits the hand-off to one, even though page start and an override can both
        // report the same URL. about:blank is skipped because it is not a real destination.
        if (this.opened || url == null || "about:blank".equals(url)) {
            return;
        }
        this.opened = true;
        LauncherActivity.openExternally(this.owner.activity, url);
        popup.stopLoading();
        popup.destroy();
    }

    @Override
    public final void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        openInBrowserOnce(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        android.net.Uri uri = request.getUrl();
        openInBrowserOnce(view, uri.toString());
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        openInBrowserOnce(view, url);
        return true;
    }
}
