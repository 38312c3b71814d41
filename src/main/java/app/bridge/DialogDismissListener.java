package app.bridge;

import ai.zenlenix.app.LauncherActivity;

import android.webkit.ValueCallback;

public final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener {
    public final LauncherActivity activity;
    public final boolean[] clicked;
    public final long requestId;

    public DialogDismissListener(LauncherActivity activity, boolean[] clicked, long requestId) {
        this.activity = activity;
        this.clicked = clicked;
        this.requestId = requestId;
    }

    /**
     * clicked is read at dismissal, so a flag set after construction still applies. When unset, the
     * callback stored under requestId gets a null result.
     */
    @Override
    public final void onDismiss(android.content.DialogInterface dialog) {
        if (!clicked[0]) {
            LauncherActivity.deliverFileChooserResult((ValueCallback) activity.pickState.takeCallback(requestId), null);
        }
    }
}
