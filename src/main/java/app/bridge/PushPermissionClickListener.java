/*
 * Dialog button handler for the notification-permission flow in PushPermissionActivity, where the
 * action fixed at construction picks the response and the pressed button index is ignored. Action
 * 0 records in preferences that the permission was asked and then requests POST_NOTIFICATIONS,
 * action 3 opens this app's notification settings for a result, and every other action ends the
 * flow.
 */
package app.bridge;

import ai.zenlenix.app.PushPermissionActivity;

import permissions.PermissionRequester;

public final class PushPermissionClickListener implements android.content.DialogInterface.OnClickListener {
    public final int action;
    public final PushPermissionActivity activity;

    public PushPermissionClickListener(PushPermissionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                NativePushRegistry.getPreferences(activity).edit()
                        .putBoolean("notification_permission_asked", true)
                        .apply();
                PermissionRequester.request(activity,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        4102);
                return;
            case 1:
                activity.finishFlow();
                return;
            case 2:
                // Clears the activity's dialog reference before finishing, which action 1 does not
                // do.
                activity.activeDialog = null;
                activity.finishFlow();
                return;
            case 3:
                activity.startActivityForResult(
                        new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName()),
                        4103);
                return;
            default:
                activity.finishFlow();
                return;
        }
    }
}
