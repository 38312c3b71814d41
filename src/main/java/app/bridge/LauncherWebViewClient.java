/*
 * WebView client that keeps LauncherActivity's loading state in step with page loads: each page
 * start arms a 25-second timeout and shows the progress bar, and commit or finish cancels the
 * timeout. Main-frame failures, SSL errors and 5xx responses all go to showErrorPage. When the
 * renderer process dies it writes a crash report, destroys the WebView and picks between deferring
 * the reload, showing an error and one rebuild-and-reload.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.R;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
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

    public LauncherWebViewClient(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onPageCommitVisible(WebView webView, String url) {
        LauncherActivity launcherActivity = this.activity;
        // Visible content means the load got through, so the timeout is cancelled and a pending
        // retry is marked done.
        launcherActivity.cancelLoadTimeout();
        launcherActivity.retryPending = false;
        launcherActivity.setSplashVisible(true);
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        LauncherActivity launcherActivity = this.activity;
        launcherActivity.cancelLoadTimeout();
        ProgressBar progressBar = launcherActivity.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // If an error page was raised during this load, the error view is kept and no scripts run.
        if (!launcherActivity.errorShown) {
            launcherActivity.hideErrorView();
            launcherActivity.setSplashVisible(true);
            // Page scripts are only injected into allowed hosts.
            NativeDownloads nativeDownloads = launcherActivity.downloadBridge;
            if (nativeDownloads != null) {
                String script = nativeDownloads.pendingScript;
                if (script != null && PushUtils.isAllowedHost(webView.getUrl())) {
                    webView.evaluateJavascript(script, null);
                }
            }
            WindowHolder windowHolder = launcherActivity.chromeBridge;
            if (windowHolder != null) {
                String script = windowHolder.pendingScript;
                if (script != null && PushUtils.isAllowedHost(webView.getUrl())) {
                    webView.evaluateJavascript(script, null);
                }
            }
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        LauncherActivity launcherActivity = this.activity;
        launcherActivity.errorShown = false;
        launcherActivity.retryUrl = null;
        launcherActivity.hideErrorView();
        Handler handler = launcherActivity.uiHandler;
        LauncherTask loadTimeoutTask = launcherActivity.loadTimeoutTask;
        // Removing the old task first keeps a single timeout pending, restarted at 25000 ms for
        // each page start.
        handler.removeCallbacks(loadTimeoutTask);
        handler.postDelayed(loadTimeoutTask, 25000L);
        ProgressBar progressBar = launcherActivity.progressBar;
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return LauncherActivity.shouldOverrideUrl(this.activity, url);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Cancelling stops the load, and the error page takes its place.
        sslErrorHandler.cancel();
        // With a null sslError the WebView's current URL is used.
        String url = sslError == null ? webView.getUrl() : sslError.getUrl();
        this.activity.showErrorPage(url);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Subresource failures are ignored; only the main frame triggers the error page.
        if (webResourceRequest.isForMainFrame()) {
            String url = webResourceRequest.getUrl().toString();
            this.activity.showErrorPage(url);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Subframe navigations load in place without going through shouldOverrideUrl.
        if (!webResourceRequest.isForMainFrame()) {
            return false;
        }
        String url = webResourceRequest.getUrl().toString();
        return LauncherActivity.shouldOverrideUrl(this.activity, url);
    }

    /**
     * This older callback carries no frame information, so every error it reports shows the error
     * page.
     */
    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        this.activity.showErrorPage(failingUrl);
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        // Only status 500 and above on the main frame count; a 404 page is shown as the server
        // sent it.
        if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 500) {
            String url = webResourceRequest.getUrl().toString();
            this.activity.showErrorPage(url);
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        // didCrash exists only from API 26, so older devices always report the renderer as killed
        // for memory.
        boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && renderProcessGoneDetail != null && renderProcessGoneDetail.didCrash();
        LauncherActivity launcherActivity = this.activity;
        boolean visible = launcherActivity.started;
        // Any failure writing the report is swallowed so recovery still runs.
        try {
            PushUtils.writeCrashReport(launcherActivity.getApplicationContext(), "renderer_gone",
                    new IllegalStateException((crashed ? "renderer crashed" : "renderer killed for memory")
                            .concat(visible ? " while visible" : " in background")));
        } catch (Throwable ignored) {
        }
        WebView currentWebView = launcherActivity.webView;
        String url;
        if (currentWebView == null) {
            url = null;
        } else {
            url = currentWebView.getUrl();
        }
        // If there is no URL or it fails retrySafeUrl, recovery loads the dashboard URL instead.
        if (!PushUtils.retrySafeUrl(url)) {
            url = launcherActivity.getString(R.string.web_dashboard_url);
        }
        NativeDownloads nativeDownloads = launcherActivity.downloadBridge;
        if (nativeDownloads != null) {
            nativeDownloads.executor.execute(new DownloadTask(nativeDownloads, 0));
        }
        // The dead WebView is destroyed before any branch below builds a new one.
        launcherActivity.destroyWebView();
        // The input to decrementChecked is 2 when the activity is not started, 3 when started with
        // a retry pending, and 1 otherwise.
        int action = GeneralUtils.decrementChecked(!launcherActivity.started ? 2 : launcherActivity.retryPending ? 3 : 1);
        switch (action) {
            case 1:
                // Not visible: reload once the activity comes back.
                launcherActivity.pendingStartUrl = url;
                break;
            case 2:
                // retryPending ends false whether or not the rebuild succeeds, and the error page
                // is shown for url.
                if (!launcherActivity.initWebViewOrFallback()) {
                    launcherActivity.retryPending = false;
                }
                launcherActivity.retryPending = false;
                launcherActivity.showErrorPage(url);
                break;
            default:
                // retryPending stays true until onPageCommitVisible clears it, so a further
                // renderer loss before then takes the started-with-retry input above.
                launcherActivity.retryPending = true;
                if (!launcherActivity.initWebViewOrFallback()) {
                    launcherActivity.retryPending = false;
                }
                WebView newWebView = launcherActivity.webView;
                if (newWebView != null) {
                    newWebView.loadUrl(url);
                }
                launcherActivity.showToast(R.string.retry_connecting);
                break;
        }
        // Returning true tells WebView the app handled the loss, so the app process is not killed.
        return true;
    }
}
