package ai.zenlenix.support;

import android.app.PendingIntent;
import android.app.Service;

import androidx.core.app.NotificationManagerCompat;

/**
 * Holds the values needed to post a foreground notification for a service; all fields are fixed at
 * construction.
 */
public final class ServiceNotification {
    public final NotificationManagerCompat owner;
    public final int notificationId;
    public final Service service;
    public final String tag;
    public final String title;
    public final PendingIntent contentIntent;

    public ServiceNotification(final NotificationManagerCompat owner, final int notificationId, final Service service, final String tag, final String title, final PendingIntent contentIntent) {
        this.owner = owner;
        this.notificationId = notificationId;
        this.service = service;
        this.tag = tag;
        this.title = title;
        this.contentIntent = contentIntent;
    }
}
