/*
 * Cancel listener for PushPermissionActivity dialogs; every kind ends by calling dismiss on the
 * activity.
 */
package app.bridge;

import ai.zenlenix.app.PushPermissionActivity;

import android.content.DialogInterface;

public final class PushPermissionCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final PushPermissionActivity activity;

    public PushPermissionCancelListener(PushPermissionActivity pushPermissionActivity, int i) {
        this.kind = i;
        this.activity = pushPermissionActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        PushPermissionActivity pushPermissionActivity = this.activity;
        switch (this.kind) {
            case 0: {
                int requestCode = PushPermissionActivity.requestCode;
                pushPermissionActivity.dismiss();
                return;
            }
            case 1:
                // Kind 1 also drops the activity's dialog reference before dismissing, which the
                // other kinds leave untouched.
                pushPermissionActivity.dialog = null;
                pushPermissionActivity.dismiss();
                return;
            default: {
                int requestCode = PushPermissionActivity.requestCode;
                pushPermissionActivity.dismiss();
                return;
            }
        }
    }
}
