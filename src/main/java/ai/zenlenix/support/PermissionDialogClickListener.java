/*
 * Handles button clicks on the push-permission dialogs by switching on the action value fixed at
 * construction: 0 asks for the notification permission, 2 opens the app's notification settings,
 * and 1 or any other value ends pairing on the PushPermissionActivity.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.PushPermissionActivity;
import app.bridge.NativePushRegistry;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final PushPermissionActivity activity;

    public PermissionDialogClickListener(PushPermissionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        PushPermissionActivity pushPermissionActivity = this.activity;
        switch (this.action) {
            case 0: {
                // The asked flag is written before the request is made, and the system delivers
                // the user's answer asynchronously to the activity under request code 4102.
                NativePushRegistry.preferences(pushPermissionActivity).edit().putBoolean("notification_permission_asked", true).apply();
                ActivityCompat.requestPermissions(pushPermissionActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 4102);
                return;
            }
            case 1: {
                pushPermissionActivity.finishPairing();
                return;
            }
            case 2: {
                // Opens the system notification settings page for this app's own package; the
                // activity receives the return under request code 4103.
                pushPermissionActivity.startActivityForResult(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", pushPermissionActivity.getPackageName()), 4103);
                return;
            }
            default: {
                pushPermissionActivity.finishPairing();
                return;
            }
        }
    }
}
