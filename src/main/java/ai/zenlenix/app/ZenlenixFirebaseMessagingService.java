package ai.zenlenix.app;

import notification.DecorViewWrapper;

import app.bridge.NativePushRegistry;
import app.bridge.PushUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import messaging.NotificationData;
import messaging.RemoteMessage;

public final class ZenlenixFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // When this returns true, the message is fully handled and no notification is shown.
        if (PushUtils.handleSilentMessage(this, message.getData())) return;
        RemoteMessage payload = message;
        // Lazily build the notification part from the message bundle.
        if (payload.notification == null && DecorViewWrapper.isPushPayload(payload.bundle)) {
            payload.notification = new NotificationData(new DecorViewWrapper(payload.bundle));
        }
        NotificationData notification = payload.notification;
        // Title and body are null when the message has no notification part and none can be built.
        PushUtils.showPushNotification(this, notification == null ? null : (String) notification.title,
            notification == null ? null : (String) notification.body, message.getData());
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this whenever the token changes, and it is saved under provider "fcm".
        NativePushRegistry.saveInstallation(this, "fcm", token);
    }
}
