/*
 * Drives the launcher activity's download handling under Robolectric. Plain https downloads go
 * from the WebView download listener to the system DownloadManager. Blob URLs are handed to a page
 * script, which streams the file back over the ZenlenixNativeDownloads message channel into
 * MediaStore. Each test builds a fresh activity in start. It then either fires the listener
 * through download or replays page messages through page, which waits for the bridge's executor
 * and the main looper after every message so that replies and toasts are in place before the
 * asserts.
 */
package ai.zenlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import downloads.DownloadRequest;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private LauncherActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * The user agent ends in CRLF, and the first test expects it trimmed to Agent/1 in the request
     * header; the title report.pdf comes from this Content-Disposition value.
     */
    private void download(String url, String mime) {
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart(url, "Agent/1\r\n", "attachment; filename=\"report.pdf\"", mime, 3);
    }

    private List<Object> page(String... messages) throws Exception {
        for (String m : messages) {
            // Strings starting with a brace are sent as text, which is how JSON control messages
            // travel; anything else is sent as its UTF-8 bytes, which is how raw file data
            // travels.
            WebMessageCompat msg = m.startsWith("{") ? new WebMessageCompat(m) : new WebMessageCompat(m.getBytes("UTF-8"));
            WebViewCompat.postMessageFromPage(activity.webView, "ZenlenixNativeDownloads", "https://app.example", msg);
            // Blocking on an empty task on the bridge executor lets the message's background work
            // advance before the main looper is idled, so each message is handled before the next
            // one is posted.
            activity.downloadBridge.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns everything the channel has answered so far, not only the replies to this call.
        return WebViewCompat.pageReplies(activity.webView, "ZenlenixNativeDownloads");
    }

    @Test
    public void httpsDownloadIsEnqueuedWithDownloadManager() {
        // The cookie stored for the download URL must reappear as a Cookie header on the enqueued
        // request.
        CookieManager.getInstance().setCookie("https://app.example/files/report.pdf", "session=abc");
        download("https://app.example/files/report.pdf", "application/pdf");
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.toString(), headers.contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(headers.toString(), headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getDestination().toString(), request.getDestination().toString().endsWith("/Download/Example/report.pdf"));
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // After a storage-permission answer the parked request starts; an octet-stream image goes to Pictures.
        activity.pendingDownload = new DownloadRequest("https://app.example/p.jpg", null, "application/octet-stream", "p.jpg");
        // The permission answer carries empty arrays, and the parked request still starts, so
        // starting it does not depend on a grant appearing in the result arrays.
        activity.onRequestPermissionsResult(4202, new String[0], new int[0]);
        assertTrue(shadowOf(manager.getRequest(1)).getDestination().toString().endsWith("/Pictures/Example/p.jpg"));
    }

    @Test
    public void nonHttpsDownloadShowsTheFailureToast() {
        // An http URL is refused before DownloadManager is reached: only the failure toast appears
        // and the request count stays at 0.
        download("http://app.example/files/report.pdf", "application/pdf");
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void blobDownloadIsSavedIntoMediaStore() throws Exception {
        // The script injected at document start for the app origin must contain the array-buffer
        // switch quoted here.
        assertTrue(WebViewCompat.documentStartScripts(activity.webView, "https://app.example").get(0)
                .contains("var useArrayBuffer = true;"));
        download("blob:https://app.example/5f0c", "application/pdf");
        // A blob URL is not enqueued; instead the page is asked to call its download helper, with
        // the URL JSON-escaped (slashes written as \/) and the filename taken from
        // Content-Disposition.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript()
                .contains("__zenlenixNativeDownload(\"blob:https:\\/\\/app.example\\/5f0c\",\"report.pdf\")"));

        // The app's resolver numbers its first MediaStore insert 1.
        ShadowContentResolver resolver = shadowOf(activity.getApplicationContext().getContentResolver());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), out);
        // The 6-byte file arrives in two pieces: hel as a binary message and lo! as a base64 chunk
        // message, so 3 + 3 matches the size of 6 declared in start.
        String chunk = Base64.encodeToString("lo!".getBytes("UTF-8"), Base64.NO_WRAP);
        List<Object> replies = page("{\"type\":\"start\",\"name\":\"report.pdf\",\"mimeType\":\"application/pdf\",\"size\":6}",
                "hel", "{\"type\":\"chunk\",\"data\":\"" + chunk + "\"}", "{\"type\":\"finish\"}");
        // Only start and finish are answered; the binary and chunk messages get no reply when they
        // succeed, hence two replies for four messages.
        assertEquals(List.of("{\"ok\":true}", "{\"ok\":true}"), replies);
        assertEquals("hello!", out.toString("UTF-8"));
        // The first update written back sets IS_PENDING to 0, which publishes the MediaStore entry
        // once finish has been handled.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(activity.getString(R.string.download_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badBlobDownloadsAreAnsweredWithTheirError() throws Exception {
        // Traced: size -1 fails with invalid_size, so the following finish finds no download in
        // progress. The second start of 5 bytes is accepted, but abc adds only 3, so finish
        // reports size_mismatch, and an unknown type is invalid_message. The abc message gets no
        // reply, giving five replies for six messages.
        List<Object> replies = page("{\"type\":\"start\",\"name\":\"a.bin\",\"size\":-1}", "{\"type\":\"finish\"}",
                "{\"type\":\"start\",\"name\":\"a.bin\",\"size\":5}", "abc", "{\"type\":\"finish\"}", "{\"type\":\"nope\"}");
        assertEquals(List.of("{\"ok\":false,\"error\":\"invalid_size\"}", "{\"ok\":false,\"error\":\"download_not_started\"}",
                "{\"ok\":true}", "{\"ok\":false,\"error\":\"size_mismatch\"}", "{\"ok\":false,\"error\":\"invalid_message\"}"), replies);
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }
}
