/*
 * When the update dialog is dismissed, schedules UpdateCheckTask type 1 on the UpdateManager's
 * handler after 600 ms. That task reopens the dialog while an update is pending and not dismissed.
 */
package ai.zenlenix.support;

import app.bridge.UpdateManager;

import android.content.DialogInterface;

public final class UpdateDismissListener implements DialogInterface.OnDismissListener {
    public final UpdateManager checker;

    public UpdateDismissListener(final UpdateManager checker) {
        this.checker = checker;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        checker.handler.postDelayed(
                new UpdateCheckTask(checker, 1), 600L
        );
    }
}
