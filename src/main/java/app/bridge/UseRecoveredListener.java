/*
 * Handles the dialog button that accepts recovered picks for a waiting file chooser. It sets the
 * shared clicked flag and takes the chooser callback for requestId. Under PickRecovery.LOCK it
 * checks that the saved recovery directory still equals recoveryKey, keeps the recovered files
 * that filterPresent confirms against pickCandidates, and turns them into content URIs. When URIs
 * result, it records the directory token as delivered. The callback then gets those URIs, or null
 * when nothing could be recovered.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public final class UseRecoveredListener implements DialogInterface.OnClickListener {
    public final LauncherActivity activity;
    public final boolean[] clicked;
    public final long requestId;
    public final String recoveryKey;
    public final ArrayList pickCandidates;
    public final boolean allowMultiple;

    public UseRecoveredListener(LauncherActivity activity, boolean[] clicked, long requestId, String recoveryKey, ArrayList pickCandidates, boolean allowMultiple) {
        this.activity = activity;
        this.clicked = clicked;
        this.requestId = requestId;
        this.recoveryKey = recoveryKey;
        this.pickCandidates = pickCandidates;
        this.allowMultiple = allowMultiple;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        // The one-element array lets the code that built this listener see the click. The flag is
        // set even when no callback is waiting.
        clicked[0] = true;
        android.webkit.ValueCallback valueCallback = (android.webkit.ValueCallback) activity.pickState.takeCallback(requestId);
        // With no callback held for requestId, nothing else happens and the preferences are left
        // untouched.
        if (valueCallback != null) {
            long now = System.currentTimeMillis();
            android.net.Uri[] recoveredUris;
            synchronized (PickRecovery.LOCK) {
                java.util.Map prefs = activity.getSharedPreferences("zenlenix_pick_recovery", Context.MODE_PRIVATE).getAll();
                recoveredUris = null;
                // A null key, or a directory changed since the dialog opened, skips all the work
                // and leaves recoveredUris null.
                if (recoveryKey != null && recoveryKey.equals(PickRecovery.getDirectory(prefs))) {
                    java.util.ArrayList confirmed = PickRecovery.filterPresent(
                        PickRecovery.loadRecoveredFiles(prefs, new java.io.File(activity.getCacheDir(), "recovered-picks"), now),
                        pickCandidates
                    );
                    if (!confirmed.isEmpty()) {
                        // A failed conversion is swallowed, so the page gets null instead of the
                        // activity crashing.
                        try {
                            recoveredUris = PickRecovery.toContentUris(activity, confirmed, allowMultiple);
                        } catch (RuntimeException unused) {
                        }
                    }
                    java.util.LinkedHashMap deliveredToStore;
                    // The current token is stamped as delivered at now only when URIs were
                    // produced and the token passes isValidKey. Otherwise the existing delivered
                    // map is parsed and saved again.
                    if (recoveredUris != null) {
                        java.util.LinkedHashMap deliveredTokens = PickRecovery.parseDelivered(prefs, now);
                        String currentToken = PickRecovery.getDirectory(prefs);
                        if (currentToken != null && PickRecovery.isValidKey(currentToken)) {
                            deliveredTokens.put(currentToken, now);
                        }
                        deliveredToStore = PickRecovery.serializeDelivered(deliveredTokens);
                    } else {
                        deliveredToStore = PickRecovery.serializeDelivered(PickRecovery.parseDelivered(prefs, now));
                    }
                    PickRecovery.savePrefs(activity, deliveredToStore);
                }
            }
            // Delivery runs after the lock is released and always gets a result, null included, so
            // the chooser is not left waiting.
            LauncherActivity.deliverFileChooserResult(valueCallback, recoveredUris);
        }
    }
}
