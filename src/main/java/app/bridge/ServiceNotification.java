/*
 * Holds the fixed inputs for one service notification: the host, numeric id, owning Service,
 * channel id, title and content PendingIntent.
 */
package app.bridge;

import notification.NotificationHost;

import android.app.PendingIntent;
import android.app.Service;

public final class ServiceNotification {
    /**
     * Named listener, but it holds the NotificationHost passed first to the constructor.
     */
    public final NotificationHost listener;
    public final int notificationId;
    public final Service service;
    public final String channelId;
    public final String title;
    public final PendingIntent contentIntent;

    public ServiceNotification(NotificationHost notificationHost, int notificationId, Service service, String channelId, String title, PendingIntent contentIntent) {
        this.listener = notificationHost;
        this.notificationId = notificationId;
        this.service = service;
        this.channelId = channelId;
        this.title = title;
        this.contentIntent = contentIntent;
    }
}
