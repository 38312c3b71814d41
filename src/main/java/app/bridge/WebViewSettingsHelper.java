/*
 * Static wrappers around platform calls for a WebView, its settings and a notification channel;
 * each method applies one setting to the object passed in and keeps no state.
 */
package app.bridge;

import ai.zenlenix.app.NoZoomWebView;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Static helpers only. These platform calls need API 26 or later.
 */
public abstract class WebViewSettingsHelper {
    /**
     * Bound priority ties the renderer process's priority to that of the hosting app.
     */
    public static void setRendererPriority(NoZoomWebView webView) {
        // false keeps that priority even when the view is not visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, false);
    }

    public static void noOp() {
    }

    /**
     * The channel only takes effect once the caller registers it with NotificationManager.
     */
    public static NotificationChannel createChannel(String channelId, String name) {
        return new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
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
