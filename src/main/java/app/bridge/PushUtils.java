/*
 * Static helpers behind push notifications, crash reporting, URL checks and file naming, sharing
 * only the volatile crashHandlerInstalled flag and the crash-reports directory.
 * showPushNotification checks permission, creates the channel, posts a text notification from
 * buildNotification with a tap intent built by buildAppUri, then queues any https image URL on
 * ImageDecoder's executor with a callback. writeCrashReport stores capped JSON reports in the
 * files directory, and uploadCrashReports later posts them oldest-first through postJson, deleting
 * each one that is accepted or permanently rejected. URL checks go through parseHttpsUri before
 * any host comparison, and detectImageMime sniffs formats from leading bytes.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ai.zenlenix.support.ImageDecoder;
import ai.zenlenix.support.ServiceNotification;
import app.runner.TaskRunner;
import model.PushConfig;

// Push/notification, crash reporting, URL & file utilities.
public abstract class PushUtils {

    /**
     * Volatile, so a change made on one thread is seen at once by every other thread.
     */
    public static volatile boolean crashHandlerInstalled = false;

    /**
     * Compares each byte with the low byte of the matching char, so only ASCII patterns are
     * meaningful. Out-of-range windows return false instead of throwing: "WEBP" at offset 8 needs
     * data.length of at least 12.
     */
    public static boolean matchesAt(byte[] data, int offset, String value) {
        if (offset < 0 || offset + value.length() > data.length) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (data[offset + index] != (byte) value.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops parameters, trims and lowercases: "Image/PNG; charset=x" becomes "image/png". Null
     * input, or a value with nothing before ';', gives null.
     */
    public static String normalizeMimeType(String value) {
        if (value == null) {
            return null;
        }

        int parameterStart = value.indexOf(';');
        String mimeType = parameterStart >= 0 ? value.substring(0, parameterStart) : value;
        mimeType = mimeType.trim().toLowerCase(Locale.US);
        return mimeType.isEmpty() ? null : mimeType;
    }

    /**
     * Reads the 4-byte brand at brandOffset: AVIF brands are tried first, then the HEIC/HEVC
     * family, then the generic mif1/msf1 brands. Returns null for any other brand, or when fewer
     * than 4 bytes remain.
     */
    public static String heifMimeType(byte[] data, int brandOffset) {
        if (matchesAt(data, brandOffset, "avif") || matchesAt(data, brandOffset, "avis")) {
            return "image/avif";
        }
        if (matchesAt(data, brandOffset, "heic") || matchesAt(data, brandOffset, "heix")
                || matchesAt(data, brandOffset, "heim") || matchesAt(data, brandOffset, "heis")
                || matchesAt(data, brandOffset, "hevc") || matchesAt(data, brandOffset, "hevx")) {
            return "image/heic";
        }
        if (matchesAt(data, brandOffset, "mif1") || matchesAt(data, brandOffset, "msf1")) {
            return "image/heif";
        }
        return null;
    }

    // Builds the push notification; with a bitmap it switches to the big-picture style.
    public static NotificationCompat.Builder buildNotification(Service service, String title, String body,
                                                           PendingIntent pendingIntent, Bitmap bitmap) {
        // The channel id comes from the same string resource that createNotificationChannel uses,
        // so posts land in that channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, service.getString(R.string.push_notification_channel_id));
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setColor(0xFF2563eb);
        builder.setContentTitle(title);
        builder.setContentText(body);
        // Lets a long body expand; this style is replaced below when a bitmap is given.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // BigPictureStyle replaces BigTextStyle here, so the body moves into the summary text
        // under the picture.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(body));
        }

        return builder;
    }

    public static void createNotificationChannel(ContextWrapper wrapper) {
        // Notification channels exist only from API 26, so on older versions this method does
        // nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = wrapper.getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            WebViewSettingsHelper.noOp();
            NotificationChannel channel = WebViewSettingsHelper.createChannel(
                    wrapper.getString(R.string.push_notification_channel_id),
                    wrapper.getString(R.string.push_notification_channel_name));
            WebViewSettingsHelper.setChannelDescription(channel);
            WebViewSettingsHelper.enableVibration(channel);
            manager.createNotificationChannel(channel);
        }
    }

    public static void uploadCrashReports(Context context) {
        File dir = new File(context.getFilesDir(), "crash-reports");
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;
        Arrays.sort(files); // chronological (filenames are timestamp-prefixed)
        // Trailing slashes are stripped, so a base URL with or without a final '/' yields exactly
        // one slash before the path.
        String url = context.getString(R.string.push_api_base_url).replaceAll("/+$", "") + "/app/crash-reports";
        // Sequential upload: stop at the first transient failure.
        for (File f : files) {
            try {
                byte[] body;
                try (FileInputStream in = new FileInputStream(f)) {
                    // At most 64 KiB is sent per report: a 70000-byte file uploads only its first
                    // 65536 bytes.
                    int max = (int) Math.min(f.length(), 65536L);
                    body = new byte[max];
                    int read = 0;
                    while (read < max) {
                        int n = in.read(body, read, max - read);
                        // A negative count means end of file came early, for example if the file
                        // shrank; the array is then trimmed to the bytes actually read.
                        if (n < 0) break;
                        read += n;
                    }
                    if (read != body.length) body = Arrays.copyOf(body, read);
                }
                int code = postJson(url, body);
                // 2xx and 4xx responses other than 429 delete the file, so a rejected report is
                // not retried forever. A 429, a 5xx, any other code, or -1 for a non-HTTP reply
                // keeps the file and ends this pass.
                boolean delete = (code >= 200 && code < 300)
                        || (code >= 400 && code < 500 && code != 429);
                if (!delete) return; // transient failure — keep the file for a later attempt
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            } catch (Exception ignored) {
                // Any read or network error also leaves every later file for the next pass.
                return; // stop on this cycle
            }
        }
    }

    /**
     * Traces: totalBytes -1 gives the immutable list [RECOVERY_FAILED]. Otherwise, selected 3,
     * uploaded 1, totalBytes 500 gives [RECOVERED, FAILED_SOME]; selected 2, uploaded 2,
     * totalBytes 0 gives [TOO_LARGE]; selected 0 gives [RECOVERED] or an empty list. Other
     * negative totals count as 0.
     */
    public static java.util.List<PickSource> buildRecoveryResults(int selectedFiles, int uploadedFiles, int totalBytes) {
        if (totalBytes == -1) {
            return Collections.singletonList(PickSource.RECOVERY_FAILED);
        }
        int uploaded = Math.max(0, totalBytes);
        ArrayList<PickSource> results = new ArrayList<>();
        if (uploaded > 0) {
            results.add(PickSource.RECOVERED);
        }
        List<PickSource> tail = selectedFiles > 0
                ? (uploadedFiles == selectedFiles
                ? Collections.singletonList(PickSource.TOO_LARGE)
                : Collections.singletonList(uploaded > 0 ? PickSource.FAILED_SOME : PickSource.FAILED_ALL))
                : Collections.<PickSource>emptyList();
        results.addAll(tail);
        return results;
    }

    /**
     * Best-effort pair-app detection for push opens.
     */
    public static boolean isPushPairUrl(String uri) {
        if (uri == null || uri.isEmpty()) return false;
        String decoded;
        try {
            // Decoding lets an escaped marker such as "%5F" for '_' still match. '+' also becomes
            // a space here.
            decoded = URLDecoder.decode(uri, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            // A malformed escape like "%zz" throws IllegalArgumentException, so the raw value is
            // checked alone.
            decoded = uri;
        }
        // Case-insensitive check on both the decoded and the raw value
        return decoded.toLowerCase(Locale.ROOT).contains("zenlenix_push_pair")
                || uri.toLowerCase(Locale.ROOT).contains("zenlenix_push_pair");
    }

    // kind=silent has no notification body.
    public static boolean handleSilentMessage(Service service, Map data) {
        // Returns true for every silent message, so the caller posts nothing. Registration sync is
        // queued only with an installation id and a pairing code or device secret.
        if (!"silent".equals(data.get("message_kind"))) return false;
        // Silent messages with any other action, or with none, are still swallowed, since the
        // method returns true below.
        if ("sync_registration".equals(data.get("silent_action"))) {
            PushConfig config = NativePushRegistry.loadPushConfig(service);
            if (config.installationId != null && (config.pairingCode != null || config.deviceSecret != null)) {
                NativePushRegistry.enqueueSyncWork(service);
            }
        }
        return true;
    }

    public static boolean canPostNotifications(Context context) {
        // Below API 33 posting needs no runtime permission, so the result is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Keeps an explicit MIME type, else accepts a concrete image/* content type.
    public static String resolveImageMimeType(String detectedMimeType, String contentType) {
        // A sniffed type wins even if the server's content type disagrees.
        if (detectedMimeType != null) {
            return detectedMimeType;
        }
        String mimeType = normalizeMimeType(contentType);
        if (mimeType != null && mimeType.startsWith("image/") && mimeType.length() != 6 && !mimeType.contains("*")) {
            return mimeType;
        }
        return null;
    }

    public static boolean isAppHost(String url) {
        // parseHttpsUri has already required https, no user info, a parsed host and a default or
        // 443 port. The host must then match exactly, so subdomains fail.
        URI uri = parseHttpsUri(url);
        if (uri == null) return false;
        String host = uri.getHost();
        return "app.example".equals(host == null ? null : host.toLowerCase(Locale.US));
    }

    /**
     * Stricter than parseHttpsUri on ports: any explicit port, even 443, is rejected. This works
     * on android.net.Uri rather than java.net.URI.
     */
    public static boolean isAppHttpsUri(Uri uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && "app.example".equalsIgnoreCase(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null;
    }

    public static boolean isAppOrAuthHost(String url) {
        URI uri = parseHttpsUri(url);
        if (uri == null) return false;
        // Exact match against the two hosts after lowercasing; a subdomain of either one is not
        // accepted.
        String host = uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.US);
        return "app.example".equals(host) || "auth.app.example".equals(host);
    }

    /**
     * Whether a failed or lost page may be loaded again: only app and auth URLs, as on every other
     * reload path.
     */
    public static boolean retrySafeUrl(String url) {
        return isAppOrAuthHost(url);
    }

    /**
     * Whether a kept page script may run on this URL: the app host, the scripts' allowed origin.
     */
    public static boolean isAllowedHost(String url) {
        return isAppHost(url);
    }

    /**
     * Whether a blob: URL's scheme-specific part (its creator's URL, e.g.
     * https://app.example/uuid) comes from an app or auth page.
     */
    public static boolean isTrustedBlobOrigin(String schemeSpecificPart) {
        return isAppOrAuthHost(schemeSpecificPart);
    }

    /**
     * Moves legacy-host URLs onto the app host, keeping raw path, query and fragment;
     * anything else is returned unchanged.
     */
    public static String rewriteLegacyUrl(String url) {
        URI uri = parseHttpsUri(url);
        if (uri == null) return url;
        String host = uri.getHost();
        // Only the legacy host is moved. Invalid, non-https or other-host URLs come back
        // unchanged, not null.
        if (!"legacy.example".equals(host == null ? null : host.toLowerCase(Locale.US))) return url;
        // The port is not copied, so an allowed explicit :443 disappears. Raw components keep
        // their percent-encoding: "/a%20b?x=1#f" is carried over byte for byte.
        StringBuilder rewritten = new StringBuilder("https://app.example");
        if (uri.getRawPath() != null) rewritten.append(uri.getRawPath());
        if (uri.getRawQuery() != null) rewritten.append('?').append(uri.getRawQuery());
        if (uri.getRawFragment() != null) rewritten.append('#').append(uri.getRawFragment());
        return rewritten.toString();
    }

    public static URI parseHttpsUri(String value) {
        // Null, empty and over-16384-character values are refused before parsing.
        if (value == null || value.isEmpty() || value.length() > 16_384) {
            return null;
        }
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getRawUserInfo() != null
                    || (uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.US)) == null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return null;
            }
            return uri;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static int postJson(String endpoint, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // Connect and read each time out after 10 seconds; the resulting IOException goes to
            // the caller.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // A fixed length lets the body stream straight out with a Content-Length header
            // instead of being buffered or chunked.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            // Only the status code is read, and the response body is ignored. getResponseCode
            // returns -1 if the reply isn't valid HTTP.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Replaces control, path, reserved and bidi-control characters with '_', strips leading dots
     * and caps the length at 80 while keeping a short extension.
     */
    public static String sanitizeFileName(String fileName) {
        String raw = (fileName == null ? "" : fileName).trim();
        StringBuilder sanitized = new StringBuilder(raw.length());
        for (int index = 0; index < raw.length(); index++) {
            char ch = raw.charAt(index);
            if (ch < 0x20 || ch == 0x7F || ch == '/' || ch == '\\' || ch == ':' || ch == '*'
                    || ch == '?' || ch == '"' || ch == '<' || ch == '>' || ch == '|'
                    || (ch >= 0x202A && ch <= 0x202E)
                    || (ch >= 0x2066 && ch <= 0x2069)) {
                sanitized.append('_');
            } else {
                sanitized.append(ch);
            }
        }
        // Trimmed again because replacements can expose new edge whitespace, e.g. "\t a" becomes
        // "_ a" then stays, while " a " loses both spaces.
        String clean = sanitized.toString().trim();

        // Removes every leading dot, trimming after each one: ". .env" becomes "env", so no hidden
        // file names survive.
        while (clean.startsWith(".")) {
            clean = clean.substring(1).trim();
        }
        // Names made only of dots, underscores and spaces fall back to "app-download": "///"
        // becomes "___" and then the fallback.
        if (clean.replace(".", "").replace("_", "").trim().isEmpty()) {
            clean = "app-download";
        }
        if (clean.length() <= 80) {
            return clean;
        }
        // The extension is kept only if the dot is not first and the extension, dot included, is
        // at most 12 characters. For example, a 100-character name ending ".jpeg" keeps ".jpeg"
        // plus the first 75 base characters, 80 in all.
        int extensionStart = clean.lastIndexOf('.');
        String extension = extensionStart > 0 && clean.length() - extensionStart <= 12
                ? clean.substring(extensionStart)
                : "";
        String base = clean.substring(0, Math.max(1, 80 - extension.length())).trim();
        return base + extension;
    }

    public static void writeCrashReport(Context context, String kind, Throwable thrown)
            throws IOException, JSONException {
        File dir = new File(context.getFilesDir(), "crash-reports");
        if (!dir.exists() && !dir.mkdirs()) return; // can't persist → nothing to do
        File[] existing = dir.listFiles();
        // Once 10 files exist, new crashes are dropped until an upload deletes some.
        if (existing != null && existing.length >= 10) return; // local cap

        String webViewVersion;
        // Catching Throwable here means a failed WebView lookup only omits that field; the report
        // is still written.
        try {
            PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(context);
            webViewVersion = webViewPackage != null ? webViewPackage.versionName : null;
        } catch (Throwable ignored) {
            webViewVersion = null;
        }

        long now = System.currentTimeMillis();
        // Walk to the root cause so the class/message reflect it.
        Throwable rootCause = thrown;
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) rootCause = rootCause.getCause();
        StringWriter sw = new StringWriter();
        // The stack trace comes from the outer throwable, so its "Caused by" sections are kept,
        // while the class and message describe the root cause.
        thrown.printStackTrace(new PrintWriter(sw));
        String stack = sw.toString();
        // The stack is capped at 16000 chars and the message at 1000, bounding each file's size.
        if (stack.length() > 16000) stack = stack.substring(0, 16000);
        JSONObject report = new JSONObject()
                .put("kind", kind)
                .put("channel", "direct_android")
                .put("version_code", 30)
                .put("version_name", "2.0.2")
                .put("exception_class", rootCause.getClass().getName());
        String msg = rootCause.getMessage();
        if (msg != null) report.put("message", msg.length() > 1000 ? msg.substring(0, 1000) : msg);
        report.put("stacktrace", stack)
                .put("device_model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                .put("android_sdk", Build.VERSION.SDK_INT);
        if (webViewVersion != null) report.put("webview_version", webViewVersion);
        report.put("occurred_at_ms", now);

        // The millisecond prefix makes the name sort in write order in uploadCrashReports. It is
        // read again here, so it can differ slightly from occurred_at_ms.
        File out = new File(dir, System.currentTimeMillis() + "-" + kind + ".json");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(report.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * No network until notifications are allowed.
     */
    public static void showPushNotification(Service service, String title, String body, Map data) {
        if (!canPostNotifications(service)) return;
        // Called on every post. Creating a channel that already exists leaves it in place, so this
        // is cheap and keeps the channel present on API 26+.
        createNotificationChannel(service);

        // Fall back to the data payload when the title or body is blank.
        if (title == null || title.trim().isEmpty()) title = (String) data.get("title");
        if (body == null || body.trim().isEmpty()) body = (String) data.get("body");
        // Only the title gets a default; a body still blank after the data fallback posts nothing.
        if (title == null || title.trim().isEmpty()) title = "App";
        // No banner without a body.
        if (body == null || body.trim().isEmpty()) return;

        Uri url = buildAppUri((String) data.get("click_path"));
        // "/dashboard" passes every check in buildAppUri, so url is non-null from here on.
        if (url == null) url = buildAppUri("/dashboard");

        // With CLEAR_TOP and SINGLE_TOP, a running LauncherActivity at the top is reused and gets
        // the intent through onNewIntent instead of a new instance.
        Intent tapIntent = new Intent(service, LauncherActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(url)
                .putExtra("click_path", url.getEncodedPath())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String campaignId = (String) data.get("push_campaign_id");
        // Request code and notification id come from the campaign id when present.
        int tapRequestCode = (campaignId == null ? String.valueOf(System.currentTimeMillis()) : campaignId).hashCode();
        PendingIntent tapPi = PendingIntent.getActivity(
                service, tapRequestCode, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
        // The text version is posted first, so the user sees it without waiting for the image
        // download.
        NotificationCompat.Builder builder = buildNotification(service, title, body, tapPi, null);
        try {
            // A SecurityException, for example when permission is revoked after the check above,
            // is swallowed and the image step still runs.
            notificationManager.notify(tapRequestCode, builder.build());
        } catch (SecurityException ignored) {
        }

        String imageUrl = (String) data.get("image_url");
        // The callback gets the same notification id, title, body and tap intent as the
        // notification just posted.
        ServiceNotification callback = new ServiceNotification(
                notificationManager, tapRequestCode, service, title, body, tapPi);
        // Only URLs passing ImageDecoder.isHttpsUrl start a fetch; the URL is trimmed first.
        if (ImageDecoder.isHttpsUrl(imageUrl)) {
            ImageDecoder.decodeExecutor.execute(new TaskRunner(imageUrl.trim(), 10, callback));
        }
    }

    public static String detectImageMime(byte[] head, int length) {
        // Clamps length to the array and to zero, so every check below reads only bytes that were
        // both supplied and counted.
        int available = Math.max(0, Math.min(length, head.length));
        // JPEG files start with the bytes FF D8 FF.
        if (available >= 3
                && (head[0] & 0xFF) == 0xFF
                && (head[1] & 0xFF) == 0xD8
                && (head[2] & 0xFF) == 0xFF) {
            return "image/jpeg";
        }
        // The PNG signature is 8 bytes: 0x89, "PNG", then CR LF 0x1A LF.
        if (available >= 8
                && (head[0] & 0xFF) == 0x89
                && matchesAt(head, 1, "PNG")
                && (head[4] & 0xFF) == 0x0D
                && (head[5] & 0xFF) == 0x0A
                && (head[6] & 0xFF) == 0x1A
                && (head[7] & 0xFF) == 0x0A) {
            return "image/png";
        }
        if (available >= 6 && (matchesAt(head, 0, "GIF87a") || matchesAt(head, 0, "GIF89a"))) {
            return "image/gif";
        }
        if (available >= 12 && matchesAt(head, 0, "RIFF") && matchesAt(head, 8, "WEBP")) {
            return "image/webp";
        }
        // BMP: "BM", then four reserved header bytes at offsets 6–9 that must be zero.
        if (available >= 14 && matchesAt(head, 0, "BM")
                && (head[6] & 0xFF) == 0
                && (head[7] & 0xFF) == 0
                && (head[8] & 0xFF) == 0
                && (head[9] & 0xFF) == 0) {
            return "image/bmp";
        }
        // ISO base media files: "ftyp" at offset 4, with the major brand at offset 8.
        if (available >= 12 && matchesAt(head, 4, "ftyp")) {
            int brandOffset = 8;
            String primaryMime = heifMimeType(head, brandOffset);
            // An AVIF or HEIC major brand is returned at once. A generic mif1/msf1 brand is only
            // kept as a fallback, since a compatible brand may be more specific.
            if ("image/avif".equals(primaryMime) || "image/heic".equals(primaryMime)) {
                return primaryMime;
            }
            String fallbackMime = primaryMime;
            // Reads the first four bytes as a big-endian box size. A value of 2^31 or more casts
            // negative and is treated like a small size.
            int boxSize = (int) ((((head[0] & 0xFFL) << 24) | ((head[1] & 0xFFL) << 16)
                    | ((head[2] & 0xFFL) << 8) | (head[3] & 0xFFL)));
            // Sizes under 16 can't hold a compatible brand, so the scan then runs to the end of
            // the available bytes. A 24-byte box scans brands at offsets 16 and 20.
            int boxEnd = boxSize >= 16 ? Math.min(available, boxSize) : available;
            // Compatible brands follow the major brand and the minor version.
            for (int compatibleBrandOffset = brandOffset + 8;
                 compatibleBrandOffset + 4 <= boxEnd;
                 compatibleBrandOffset += 4) {
                String compatibleMime = heifMimeType(head, compatibleBrandOffset);
                if ("image/avif".equals(compatibleMime) || "image/heic".equals(compatibleMime)) {
                    return compatibleMime;
                }
                // Only the first generic brand is kept, and only when the major brand gave
                // nothing. Major "mif1" with compatible "heic" returns image/heic.
                if (compatibleMime != null && fallbackMime == null) {
                    fallbackMime = compatibleMime;
                }
            }
            return fallbackMime;
        }
        return null;
    }

    // Sanitized base name (without ".part" or an image extension) plus the given extension, at most 80 chars.
    public static String buildImageFileName(String fileName, String extension) {
        String result = "image";
        String name;
        if (fileName != null && !fileName.trim().isEmpty()) {
            name = sanitizeFileName(fileName);
            // sanitizeFileName returns "app-download" when nothing usable was left. That value
            // becomes "image" unless the caller literally passed "app-download".
            if (!"app-download".equals(name) || "app-download".equals(fileName.trim())) {
                if (name.toLowerCase(Locale.US).endsWith(".part")) {
                    // A download suffix is dropped first, so "photo.jpg.part" continues as
                    // "photo.jpg".
                    name = name.substring(0, name.length() - 5).trim();
                    if (name.isEmpty() || name.replace(".", "").replace("_", "").trim().isEmpty()) {
                        name = "image";
                    }
                }
            } else {
                name = "image";
            }
        } else {
            name = "image";
        }
        int extensionStart = name.lastIndexOf('.');
        if (extensionStart > 0) {
            String mimeType = ExtensionMap.getMimeType(name.substring(extensionStart + 1));
            if (mimeType != null && mimeType.startsWith("image/")
                    || name.substring(extensionStart).equalsIgnoreCase(extension)) {
                name = name.substring(0, extensionStart);
            }
        }
        String base = name.trim();
        if (base.isEmpty()) {
            base = "image";
        }
        int maxBaseLength = 80 - extension.length();
        // The base is cut to fit the 80-character limit. If the cut and trimmed base is empty,
        // result stays "image". For example, a 90-character base with ".jpg" is cut to 76
        // characters.
        if (base.length() <= maxBaseLength || !(base = base.substring(0, maxBaseLength).trim()).isEmpty()) {
            result = base;
        }
        return result.concat(extension);
    }

    public static Uri buildAppUri(String clickPath) {
        String path = clickPath == null || clickPath.trim().isEmpty() ? "/dashboard" : clickPath;
        // The path must start with exactly one '/', so nothing after the fixed host can become a
        // new authority. Backslashes are refused.
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("\\")) return null;
        for (int i = 0; i < path.length(); i++) {
            // Any control character, including CR, LF and tab, rejects the whole path rather than
            // being stripped.
            if (Character.isISOControl(path.charAt(i))) return null;
        }
        Uri uri = Uri.parse("https://app.example" + path);
        return isAppHttpsUri(uri) ? uri : null;
    }
}
