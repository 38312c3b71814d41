package app.bridge;

import android.content.DialogInterface;

/**
 * On dismiss, checks again for the pending update after a short delay.
 */
public final class UpdateDismissListener implements DialogInterface.OnDismissListener {

    public final UpdateManager updateChecker;

    public UpdateDismissListener(UpdateManager updateChecker) {
        this.updateChecker = updateChecker;
    }

    @Override
    public final void onDismiss(DialogInterface dlg) {
        // Action 1 waits 600 ms and then skips by itself when nothing is pending or that version
        // was dismissed.
        updateChecker.handler.postDelayed(new UpdateCheckTask(updateChecker, 1), 600L);
    }
}
