/*
 * Download listener that hands WebView downloads to LauncherActivity by scheme: blob URLs go to a
 * page function through the download bridge, https URLs become DownloadRequest objects started now
 * or after a storage permission request, and anything else shows a failure toast.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.R;
import downloads.DownloadRequest;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import org.json.JSONObject;

public final class WebDownloadListener implements DownloadListener {
    public final LauncherActivity activity;

    public WebDownloadListener(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        String cleanUserAgent;
        LauncherActivity launcherActivity = this.activity;
        WebView webView = launcherActivity.webView;
        // Without a URL or a live WebView the download fails at once.
        if (url == null || webView == null) {
            launcherActivity.showToast(R.string.download_failed);
            return;
        }
        // The file name is guessed from the URL, Content-Disposition and MIME type, then
        // sanitized, before the scheme is checked.
        String fileName = PushUtils.sanitizeFileName(URLUtil.guessFileName(url, contentDisposition, mimeType));
        if (url.startsWith("blob:")) {
            NativeDownloads nativeDownloads = launcherActivity.downloadBridge;
            // The page script is called only when the bridge exists, is enabled and is not
            // released.
            if (nativeDownloads == null || !nativeDownloads.bridgeEnabled || nativeDownloads.released || !url.startsWith("blob:")) {
                launcherActivity.showToast(R.string.download_blob_unavailable);
                return;
            }
            // Blob URLs can only be read inside the page, so the page script performs the download.
            StringBuilder script = new StringBuilder("window.__zenlenixNativeDownload && window.__zenlenixNativeDownload(");
            // JSONObject.quote turns the URL and name into JavaScript string literals; the call is
            // guarded so nothing happens if the page did not define the function.
            script.append(JSONObject.quote(url));
            script.append(',');
            script.append(JSONObject.quote(PushUtils.sanitizeFileName(fileName)));
            script.append(");");
            webView.evaluateJavascript(script.toString(), null);
        } else if (PushUtils.parseHttpsUri(url) != null) {
            String validMimeType = null;
            if (userAgent == null) {
                cleanUserAgent = null;
            } else {
                // Carriage returns and line feeds are removed from the user agent, and a blank
                // result becomes null.
                cleanUserAgent = userAgent.replace("\r", "").replace("\n", "").trim();
            }
            if (cleanUserAgent == null || cleanUserAgent.length() == 0) {
                cleanUserAgent = null;
            }
            // The MIME type is kept only in type/subtype token form, such as application/pdf;
            // anything else is passed as null.
            if (mimeType != null && mimeType.matches("^[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+$")) {
                validMimeType = mimeType;
            }
            DownloadRequest downloadRequest = new DownloadRequest(url, cleanUserAgent, validMimeType, fileName);
            // Without permission the request is parked in pendingDownload while permission is
            // requested.
            if (!launcherActivity.hasStoragePermission()) {
                launcherActivity.pendingDownload = downloadRequest;
                launcherActivity.requestStoragePermission();
                return;
            }
            launcherActivity.startDownload(downloadRequest);
        } else {
            launcherActivity.showToast(R.string.download_failed);
        }
    }
}
