/*
 * Runnable that performs one of three deferred UI actions chosen by kind, each casting payload to
 * the type that kind expects. Kind 0 shows a long toast on a Context, kind 1 shows a toast through
 * the LauncherActivity held by a NativeDownloads wrapper, and any other kind builds recovery error
 * messages from a PendingQuery and shows them.
 */
package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import shell.HostBridge;

import android.content.Context;
import android.widget.Toast;

import java.util.List;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final int value;

    public DeferredTask(Object payload, int value, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.value = value;
    }

    @Override
    public final void run() {
        // A payload of the wrong type for kind fails at its cast with ClassCastException.
        switch (this.kind) {
            case 0: {
                // value is the text resource id.
                Toast.makeText((Context) this.payload, this.value, Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                HostBridge host = ((NativeDownloads) this.payload).wrapper;
                ((LauncherActivity) host.activity).showToast(this.value);
                return;
            }
            default: {
                PendingQuery pendingQuery = (PendingQuery) this.payload;
                // Here value is the third input to buildRecoveryResults, next to the query's failed
                // and too-large counts.
                List errors = PushUtils.buildRecoveryResults(pendingQuery.failedCount, pendingQuery.tooLargeCount, this.value);
                LauncherActivity.showErrorMessages(pendingQuery.context, errors);
                return;
            }
        }
    }
}
