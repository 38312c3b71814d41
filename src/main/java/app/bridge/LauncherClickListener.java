/*
 * Click listener whose kind selects the action on LauncherActivity: 0 opens the WebView package's
 * store listing, 1 recreates the activity, and any other kind retries the failed page load.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.R;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

public final class LauncherClickListener implements View.OnClickListener {
    public final int kind;
    public final LauncherActivity activity;

    public LauncherClickListener(LauncherActivity launcherActivity, int kind) {
        this.kind = kind;
        this.activity = launcherActivity;
    }

    @Override
    public final void onClick(View view) {
        LauncherActivity launcherActivity = this.activity;
        switch (this.kind) {
            case 0: {
                // Try the store app first, then the store web page.
                String[] storeUrls = {"market://details?id=com.google.android.webview",
                        "https://play.google.com/store/apps/details?id=com.google.android.webview"};
                // Each URL is tried in order; the first that an activity accepts ends the loop,
                // and if both throw, an error toast is shown.
                for (String storeUrl : storeUrls) {
                    try {
                        launcherActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(storeUrl)));
                        return;
                    } catch (RuntimeException e) {
                        // Fall through to the next store URL.
                    }
                }
                launcherActivity.showToast(R.string.error_no_app);
                return;
            }
            case 1: {
                launcherActivity.recreate();
                return;
            }
            default:
                WebView webView = launcherActivity.webView;
                if (webView != null) {
                    // Retry target: the saved retryUrl, else the WebView's current URL, else the
                    // dashboard URL, each used only if retrySafeUrl accepts it.
                    String url = launcherActivity.retryUrl;
                    if (!PushUtils.retrySafeUrl(url)) {
                        url = webView.getUrl();
                    }
                    String loadUrl = !PushUtils.retrySafeUrl(url) ? launcherActivity.getString(R.string.web_dashboard_url) : url;
                    // Error state is cleared before loading so the error view stays hidden for the
                    // new attempt.
                    launcherActivity.errorShown = false;
                    launcherActivity.retryUrl = null;
                    launcherActivity.hideErrorView();
                    webView.loadUrl(loadUrl);
                    return;
                }
                return;
        }
    }
}
