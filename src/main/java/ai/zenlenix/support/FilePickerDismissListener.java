/*
 * Cancels a file chooser request when its dialog closes without a button choice.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;

import android.content.DialogInterface;

public final class FilePickerDismissListener implements DialogInterface.OnDismissListener {
    public final LauncherActivity activity;
    public final boolean[] clicked;
    public final long requestId;

    public FilePickerDismissListener(LauncherActivity activity, boolean[] clicked, long requestId) {
        this.activity = activity;
        this.clicked = clicked;
        this.requestId = requestId;
    }

    @Override
    public final void onDismiss(android.content.DialogInterface dialog) {
        LauncherActivity activity = this.activity;
        // clicked is shared with the dialog's button listeners. While it is still false, the
        // callback stored under requestId is taken out of pendingChoosers and given a null result,
        // so the page's chooser is not left waiting.
        if (!this.clicked[0]) {
            android.webkit.ValueCallback valueCallback = (android.webkit.ValueCallback) activity.pendingChoosers.take(this.requestId);
            LauncherActivity.deliverFileChooserResult(valueCallback, null);
        }
    }
}
