package listeners;

import app.bridge.NativePushRegistry;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Receives the FCM token: it is saved as provider "fcm", which queues the sync. A failure saves
 * nothing; onStart and the next tryRegister ask again.
 */
public final class RegistrationCallback implements OnSuccessListener<String>, OnFailureListener {
    public final Context context;

    public RegistrationCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void onSuccess(String token) {
        if (token != null) {
            NativePushRegistry.saveInstallation(this.context, "fcm", token);
        }
    }

    @Override
    public final void onFailure(Exception error) {
    }
}
