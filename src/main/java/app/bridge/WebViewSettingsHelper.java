package app.bridge;

import ai.zenlenix.app.NoZoomWebView;

import android.app.NotificationChannel;
import android.webkit.WebSettings;

/**
 * Static helpers only. These platform calls need API 26 or later.
 */
public abstract class WebViewSettingsHelper {
    public static void setRendererPriority(NoZoomWebView webView) {
        // Bound priority; false keeps that priority even when the view is not visible.
        webView.setRendererPriorityPolicy(1, false);
    }

    public static void noOp() {
    }

    public static NotificationChannel createChannel(String channelId, String name) {
        // Importance 4 is high importance.
        return new NotificationChannel(channelId, name, 4);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("اعلان\u200cهای مستقل اپ نمونه");
    }
}
