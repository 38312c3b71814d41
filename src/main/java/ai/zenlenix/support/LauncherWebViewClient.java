/*
 * Connects WebView page events to LauncherActivity's load state. Each page start resets error
 * state and arms a 25-second load timeout, which is cancelled when the page commits or finishes.
 * Main-frame load errors, main-frame responses of 500 and above, and any SSL error bring up the
 * error page. When the renderer dies, the code reports the cause and tears down the WebView. It
 * then defers the reload, shows the error page, or rebuilds and reloads. Main-frame navigations go
 * through handleNavigation.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public final class LauncherWebViewClient extends WebViewClient {
    public final LauncherActivity activity;

    public LauncherWebViewClient(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        LauncherActivity activity = this.activity;
        activity.cancelLoadTimeout();
        // Clearing recoveringRenderer once a page is visible ends the recovery window, so a later
        // renderer loss is handled as a new one.
        activity.recoveringRenderer = false;
        activity.setPageVisible(true);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        LauncherActivity activity = this.activity;
        activity.cancelLoadTimeout();
        ProgressBar bar = activity.progressBar;
        if (bar != null) {
            bar.setVisibility(8);
        }
        // While the error page is showing, the page stays hidden and no scripts are injected.
        if (activity.showingError) {
            return;
        }
        activity.hideErrorPage();
        activity.setPageVisible(true);
        MediaSaver mediaSaver = activity.mediaSaver;
        // Each injected script runs only when the loaded URL passes isTrustedUrl.
        if (mediaSaver != null && mediaSaver.pendingName != null && urls.NameSanitizer.isTrustedUrl(view.getUrl())) {
            view.evaluateJavascript(mediaSaver.pendingName, null);
        }
        WindowConfig config = activity.windowConfig;
        if (config != null && config.redirectUrl != null && urls.NameSanitizer.isTrustedUrl(view.getUrl())) {
            view.evaluateJavascript(config.redirectUrl, null);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        LauncherActivity activity = this.activity;
        activity.showingError = false;
        activity.failedUrl = null;
        activity.hideErrorPage();
        android.os.Handler handler = activity.timeoutHandler;
        app.bridge.LauncherTask runnable = activity.loadTimeout;
        // Removing before posting keeps only one timeout pending across rapid page starts.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 25000L);
        ProgressBar bar = activity.progressBar;
        if (bar != null) {
            bar.setProgress(0);
            activity.progressBar.setVisibility(0);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            android.net.Uri url = request.getUrl();
            this.activity.showErrorPage(url.toString());
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback carries no request to check, so it shows the error page for any
        // failing URL.
        this.activity.showErrorPage(failingUrl);
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Status codes below 500, such as 404, are left for the page to display.
        if (request.isForMainFrame() && response.getStatusCode() >= 500) {
            android.net.Uri url = request.getUrl();
            this.activity.showErrorPage(url.toString());
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The handler is always cancelled, so a certificate error never lets the load continue.
        handler.cancel();
        String url = error == null ? view.getUrl() : error.getUrl();
        this.activity.showErrorPage(url);
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        boolean crashed = Build.VERSION.SDK_INT >= 26 && detail != null && detail.didCrash();
        LauncherActivity activity = this.activity;
        boolean wasForeground = activity.inForeground;
        // Reporting is wrapped so a failure there cannot stop the recovery below.
        try {
            core.ErrorReporter.report(activity.getApplicationContext(), "renderer_gone", new IllegalStateException((crashed ? "renderer crashed" : "renderer killed for memory") + (wasForeground ? " while visible" : " in background")));
        } catch (Throwable unused) {
        }
        WebView webView = activity.webView;
        // The URL is read before destroyWebView; a non-web URL falls back to the string resource.
        String reloadUrl = webView == null ? null : webView.getUrl();
        if (!urls.NameSanitizer.isWebUrl(reloadUrl)) {
            reloadUrl = activity.getString(2131427443);
        }
        MediaSaver mediaSaver = activity.mediaSaver;
        if (mediaSaver != null) {
            mediaSaver.executor.execute(new DeferredTaskRunnable(mediaSaver, 0));
        }
        activity.destroyWebView();
        boolean foreground = activity.inForeground;
        // recoveringRenderer is still true only if no page became visible since the last rebuild,
        // which marks a repeat loss.
        boolean isPending = activity.recoveringRenderer;
        // 1: in background, 2: renderer died again while recovering, otherwise rebuild and reload
        switch (IntUtils.decrement(!foreground ? 2 : isPending ? 3 : 1)) {
            case 1:
                activity.pendingReloadUrl = reloadUrl;
                break;
            case 2:
                if (!activity.recreateWebView()) {
                    activity.recoveringRenderer = false;
                }
                activity.recoveringRenderer = false;
                activity.showErrorPage(reloadUrl);
                break;
            default:
                // Set before recreating, so a loss during this reload takes the error-page case
                // instead of looping.
                activity.recoveringRenderer = true;
                if (!activity.recreateWebView()) {
                    activity.recoveringRenderer = false;
                }
                WebView webView2 = activity.webView;
                if (webView2 != null) {
                    webView2.loadUrl(reloadUrl);
                }
                activity.showToast(2131427478);
                break;
        }
        // Returning true tells WebView the app has handled the renderer loss.
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations return false and load inside the WebView as usual.
        if (request.isForMainFrame()) {
            android.net.Uri url = request.getUrl();
            return LauncherActivity.handleNavigation(this.activity, url.toString());
        }
        return false;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return LauncherActivity.handleNavigation(this.activity, url);
    }
}
