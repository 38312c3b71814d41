package app.bridge;

import ai.zenlenix.app.LauncherActivity;
import ai.zenlenix.app.R;

/**
 * Deferred NativeDownloads jobs: kind 0 discards the pending write, any other kind shows the
 * download-failed toast.
 */
public final class DownloadTask implements Runnable {
    public final int kind;
    public final NativeDownloads owner;

    public DownloadTask(NativeDownloads owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Run on the saver's executor, off the UI thread, when the renderer is gone.
                owner.discardPending();
                return;
            default:
                ((LauncherActivity) owner.wrapper.activity).showToast(R.string.download_failed);
                return;
        }
    }
}
