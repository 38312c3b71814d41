package ai.zenlenix.support;

import android.content.DialogInterface;

public final class UpdateDismissListener implements DialogInterface.OnDismissListener {
    public final UpdateGate checker;

    public UpdateDismissListener(final UpdateGate checker) {
        this.checker = checker;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        // The 600 ms delay lets the dismissed dialog close before the check may show it again.
        checker.handler.postDelayed(
                new UpdateCheckTask(checker, 1), 600L
        );
    }
}
