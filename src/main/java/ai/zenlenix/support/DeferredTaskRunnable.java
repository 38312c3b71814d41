package ai.zenlenix.support;

import ai.zenlenix.app.LauncherActivity;

/**
 * Deferred MediaSaver jobs: kind 0 discards the pending write, any other kind shows the
 * download-failed toast.
 */
public final class DeferredTaskRunnable implements Runnable {
    public final int kind;
    public final MediaSaver owner;

    public DeferredTaskRunnable(MediaSaver owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        MediaSaver owner = this.owner;
        switch (this.kind) {
            case 0:
                // Run on the saver's executor, off the UI thread, when the renderer is gone.
                owner.discardPending();
                return;
            default:
                compat.HostBridge host = owner.host;
                ((LauncherActivity) host.target).showToast(2131427459);
                return;
        }
    }
}
