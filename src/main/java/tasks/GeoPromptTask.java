package tasks;

import ai.zenlenix.app.LauncherActivity;
import app.bridge.LauncherChromeClient;
import app.bridge.PushUtils;

import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Geolocation prompt (kind 5), on the UI thread: an origin off the app host is refused; a held
 * location permission is granted at once; otherwise the request waits for code 4204, and an older
 * waiting request is refused so its page is not left waiting.
 */
public final class GeoPromptTask implements Runnable {
    public final LauncherChromeClient client;
    public final String origin;
    public final GeolocationPermissions.Callback callback;
    public final int kind;

    public GeoPromptTask(LauncherChromeClient client, String origin, GeolocationPermissions.Callback callback, int kind) {
        this.client = client;
        this.origin = origin;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        LauncherActivity activity = this.client.activity;
        if (!PushUtils.isAppHost(this.origin)) {
            this.callback.invoke(this.origin, false, false);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            this.callback.invoke(this.origin, true, false);
            return;
        }
        GeolocationPermissions.Callback previous = activity.geoCallback;
        if (previous != null) {
            previous.invoke(activity.pendingGeoOrigin, false, false);
        }
        activity.geoCallback = this.callback;
        activity.pendingGeoOrigin = this.origin;
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"}, 4204);
    }
}
