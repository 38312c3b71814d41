/*
 * Immutable value object that carries a notification manager together with the id, owning service,
 * texts and tap intent for one notification. Every field is final and set once in the constructor,
 * and the class has no behaviour of its own.
 */
package ai.zenlenix.support;

import android.app.PendingIntent;
import android.app.Service;

import androidx.core.app.NotificationManagerCompat;

public final class ServiceNotification {
    public final NotificationManagerCompat notificationManager;
    public final int notificationId;
    public final Service service;
    public final String title;
    public final String body;
    public final PendingIntent contentIntent;

    public ServiceNotification(final NotificationManagerCompat notificationManager, final int notificationId, final Service service, final String title, final String body, final PendingIntent contentIntent) {
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
        this.service = service;
        this.title = title;
        this.body = body;
        this.contentIntent = contentIntent;
    }
}
