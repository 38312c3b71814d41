/*
 * Ends pairing on the owning PushPermissionActivity whenever the dialog this listener is attached
 * to is cancelled.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.PushPermissionActivity;

import android.content.DialogInterface;

public final class PermissionDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final PushPermissionActivity activity;

    public PermissionDialogCancelListener(PushPermissionActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        PushPermissionActivity pushPermissionActivity = this.activity;
        // Both the 0 branch and every other kind call finishPairing, so the value of kind never
        // changes the outcome.
        switch (this.kind) {
            case 0: {
                pushPermissionActivity.finishPairing();
                return;
            }
            default: {
                pushPermissionActivity.finishPairing();
                return;
            }
        }
    }
}
