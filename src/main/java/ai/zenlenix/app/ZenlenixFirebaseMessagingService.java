/*
 * Handles Firebase messaging callbacks: a data message that PushUtils handles silently ends
 * processing, anything else is shown as a notification, and each new token is stored as an "fcm"
 * installation.
 */
package ai.zenlenix.app;

import app.bridge.NativePushRegistry;
import app.bridge.PushUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class ZenlenixFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A true result means the message was handled and no notification is shown.
        if (PushUtils.handleSilentMessage(this, message.getData())) return;
        RemoteMessage.Notification notification = message.getNotification();
        // Title and body are null when the message has no notification part.
        PushUtils.showPushNotification(this, notification == null ? null : notification.getTitle(),
            notification == null ? null : notification.getBody(), message.getData());
    }

    @Override
    public void onNewToken(String token) {
        NativePushRegistry.saveInstallation(this, "fcm", token);
    }
}
