/*
 * Handles WebView download starts. A missing URL or WebView gets a toast. blob: URLs are sent back
 * into the page's own download hook. Other URLs become a ParsedRequest with a sanitized filename,
 * user agent and MIME type. That request starts at once, or waits on the activity while storage
 * permission is requested.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;

import android.webkit.DownloadListener;
import android.webkit.WebView;

public final class DownloadStartListener implements DownloadListener {
    public final LauncherActivity activity;

    public DownloadStartListener(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String disposition, String mimeType, long length) {
        LauncherActivity activity = this.activity;
        WebView webView = activity.webView;
        if (url == null || webView == null) {
            activity.showToast(2131427459);
            return;
        }
        String filename = urls.NameSanitizer.sanitizeFileName(android.webkit.URLUtil.guessFileName(url, disposition, mimeType));
        // A blob: URL only resolves inside the page that made it, so it goes to the injected
        // window.__zenlenixNativeDownload hook. This happens only while the MediaSaver is finished
        // and not cancelled, with JSONObject.quote turning each argument into a quoted JS string.
        if (url.startsWith("blob:")) {
            MediaSaver mediaSaver = activity.mediaSaver;
            if (mediaSaver == null || !mediaSaver.finished || mediaSaver.cancelled || !url.startsWith("blob:")) {
                activity.showToast(2131427457);
                return;
            }
            webView.evaluateJavascript("window.__zenlenixNativeDownload && window.__zenlenixNativeDownload(" + org.json.JSONObject.quote(url) + "," + org.json.JSONObject.quote(urls.NameSanitizer.sanitizeFileName(filename)) + ");", null);
            return;
        }
        if (urls.NameSanitizer.parseDownloadUrl(url) == null) {
            activity.showToast(2131427459);
            return;
        }
        if (userAgent != null) {
            // Stripping CR and LF keeps the agent to one header line; a value that is blank after
            // trimming becomes null.
            userAgent = userAgent.replace("\r", "").replace("\n", "").trim();
        }
        if (userAgent != null && userAgent.isEmpty()) {
            userAgent = null;
        }
        // Only a bare type/subtype token such as "application/pdf" is kept. A value with
        // parameters or spaces, like "text/plain; charset=utf-8", becomes null.
        if (mimeType != null && !mimeType.matches("^[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+$")) {
            mimeType = null;
        }
        download.ParsedRequest request = new download.ParsedRequest(url, userAgent, mimeType, filename);
        if (!activity.hasStoragePermission()) {
            activity.pendingDownload = request;
            activity.requestStoragePermission();
        } else {
            activity.startDownload(request);
        }
    }
}
