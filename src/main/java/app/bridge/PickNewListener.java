/*
 * Handles the dialog button that starts a new pick: it records the click, checks that this request
 * is still the live chooser entry, rewrites the delivered-token record through PickRecovery when
 * the stored recovery directory equals this request's key, and then opens the file chooser.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebChromeClient;

public final class PickNewListener implements DialogInterface.OnClickListener {
    public final LauncherActivity activity;
    public final boolean[] clicked;
    public final long requestId;
    public final String recoveryKey;
    public final WebChromeClient.FileChooserParams fileChooserParams;

    public PickNewListener(LauncherActivity activity, boolean[] clicked, long requestId, String recoveryKey, WebChromeClient.FileChooserParams fileChooserParams) {
        this.activity = activity;
        this.clicked = clicked;
        this.requestId = requestId;
        this.recoveryKey = recoveryKey;
        this.fileChooserParams = fileChooserParams;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        // This is set before the claim check, so the click is recorded even when the request is
        // stale.
        clicked[0] = true;
        // claim only checks the entry and consumes nothing, so the pending callback stays in
        // place.
        if (!activity.pickState.claim(requestId)) {
            return;
        }
        // The preference read and rewrite run under PickRecovery.LOCK so they cannot interleave
        // with other holders of that lock.
        synchronized (PickRecovery.LOCK) {
            java.util.Map prefs = activity.getSharedPreferences("zenlenix_pick_recovery", Context.MODE_PRIVATE).getAll();
            if (recoveryKey != null && recoveryKey.equals(PickRecovery.getDirectory(prefs))) {
                java.util.LinkedHashMap deliveredTokens = PickRecovery.parseDelivered(prefs, System.currentTimeMillis());
                PickRecovery.savePrefs(activity, PickRecovery.serializeDelivered(deliveredTokens));
            }
        }
        activity.openFileChooser(requestId, fileChooserParams);
    }
}
