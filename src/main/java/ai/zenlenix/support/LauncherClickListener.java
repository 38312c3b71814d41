/*
 * Handles three buttons on the activity, chosen by action: 0 opens the Android System WebView
 * store listing, 1 recreates the activity, and any other value retries the load after an error.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;

public final class LauncherClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final LauncherActivity activity;

    public LauncherClickListener(LauncherActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        LauncherActivity activity = this.activity;
        switch (this.action) {
            case 0:
                String[] targets = {
                    "market://details?id=com.google.android.webview",
                    "https://play.google.com/store/apps/details?id=com.google.android.webview"
                };
                // The market: URI is tried first, then the web store page. startActivity throws
                // when no app handles the intent, so the loop moves on to the next target, and
                // after both fail it shows a toast.
                for (String target : targets) {
                    try {
                        activity.startActivity(new android.content.Intent("android.intent.action.VIEW", android.net.Uri.parse(target)));
                        return;
                    } catch (RuntimeException unused) {
                    }
                }
                activity.showToast(2131427467);
                return;
            case 1:
                activity.recreate();
                return;
            default:
                android.webkit.WebView webView = activity.webView;
                if (webView != null) {
                    // The retry target is the failed URL if it is a web URL, else the WebView's
                    // current URL, else the string resource. Error state is reset before loadUrl
                    // so the new load does not start behind the error page.
                    String url = activity.failedUrl;
                    if (!urls.NameSanitizer.isWebUrl(url)) {
                        url = webView.getUrl();
                    }
                    String fallback = urls.NameSanitizer.isWebUrl(url) ? url : activity.getString(2131427443);
                    activity.showingError = false;
                    activity.failedUrl = null;
                    activity.hideErrorPage();
                    webView.loadUrl(fallback);
                    return;
                }
                return;
        }
    }
}
