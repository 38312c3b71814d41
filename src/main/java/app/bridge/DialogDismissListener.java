package app.bridge;

import ai.zenlenix.app.LauncherActivity;

import android.webkit.ValueCallback;

public final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener {
    public final LauncherActivity activity;
    public final boolean[] flags;
    public final long dismissTime;

    public DialogDismissListener(LauncherActivity activity, boolean[] flags, long dismissTime) {
        this.activity = activity;
        this.flags = flags;
        this.dismissTime = dismissTime;
    }

    /**
     * flags is read at dismissal, so a flag set after construction still applies. When unset, the
     * callback stored under dismissTime gets a null result.
     */
    @Override
    public final void onDismiss(android.content.DialogInterface dialog) {
        if (!flags[0]) {
            LauncherActivity.deliverFileChooserResult((ValueCallback) activity.pickState.takeCallback(dismissTime), null);
        }
    }
}
