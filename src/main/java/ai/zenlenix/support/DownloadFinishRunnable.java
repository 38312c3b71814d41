/*
 * Completes or cancels the owner's pending download write and answers the page through the reply
 * proxy. Kind 0 cancels: it discards any pending write and reports success. Any other kind
 * finishes the write. It first checks that the bytes written equal the expected size, then flushes
 * and closes the stream, publishes the file, reports success and posts a saved-message task to the
 * main handler. On a mismatch or failure it discards the write, reports an error code and posts a
 * DownloadTask instead.
 */
package ai.zenlenix.support;

import ai.zenlenix.app.R;
import app.bridge.DeferredTask;
import app.bridge.DownloadTask;
import app.bridge.NativeDownloads;

import android.os.Handler;

import androidx.webkit.JavaScriptReplyProxy;

import java.io.IOException;
import java.io.OutputStream;

public final class DownloadFinishRunnable implements Runnable {
    public final int kind;
    public final NativeDownloads owner;
    public final JavaScriptReplyProxy callback;

    public DownloadFinishRunnable(NativeDownloads owner, JavaScriptReplyProxy callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                owner.discardPending();
                owner.replyResult(callback, true, null);
                return;
            default:
                PendingWrite write = owner.pending;
                if (write == null) {
                    owner.replyResult(callback, false, "download_not_started");
                    return;
                }
                OutputStream stream = write.stream;
                long written = write.bytesWritten;
                long size = write.size;
                final Handler handler = owner.mainHandler;
                // A short write, such as 900 of 1000 bytes, counts as a failure and is not
                // published truncated.
                if (written != size) {
                    owner.discardPending();
                    owner.replyResult(callback, false, "size_mismatch");
                    handler.post(new DownloadTask(owner, 1));
                } else {
                    try {
                        stream.flush();
                        stream.close();
                        owner.publishFile(write);
                        // Cleared only after publishFile returns, so if publishing throws, the
                        // catch still finds the write for discardPending.
                        owner.pending = null;
                        owner.replyResult(callback, true, null);
                        String mime = write.mimeType;
                        // The message follows the MIME prefix: "video/mp4" picks
                        // download_saved_media, "audio/ogg" picks download_saved_audio, and
                        // anything else picks download_saved.
                        handler.post(new DeferredTask(owner, mime.startsWith("image/") || mime.startsWith("video/") ? R.string.download_saved_media : mime.startsWith("audio/") ? R.string.download_saved_audio : R.string.download_saved, 1));
                    } catch (IOException | RuntimeException unused) {
                        owner.discardPending();
                        owner.replyResult(callback, false, "finish_failed");
                        handler.post(new DownloadTask(owner, 1));
                    }
                }
                return;
        }
    }
}
