/*
 * Opens the output for one download on the saver's worker thread: it drops any pending output,
 * stores the new output in saver.pending and replies success. When opening throws an I/O or
 * runtime error, it drops partial output, replies open_failed and posts DownloadTask kind 1 to the
 * main handler.
 */
package ai.zenlenix.support;

import app.bridge.DownloadTask;
import app.bridge.NativeDownloads;

import androidx.webkit.JavaScriptReplyProxy;

// Opens the output for one download on the saver's single worker thread and
// replies through the {ok}/{error} envelope.
public final class OpenDownloadTask implements Runnable {
	public final NativeDownloads saver;
	public final String fileName;
	public final String mimeType;
	public final long size;
	public final JavaScriptReplyProxy callback;

	public OpenDownloadTask(final NativeDownloads saver, final String fileName, final String mimeType,
			final long size, final JavaScriptReplyProxy callback) {
		this.saver = saver;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.size = size;
		this.callback = callback;
	}

	@Override
	public void run() {
		// Clears any earlier pending output first, so opening a new output does not leave the
		// previous one in place.
		saver.discardPending();
		try {
			saver.pending = saver.openOutput(fileName, size, mimeType);
			saver.replyResult(callback, true, null);
		} catch (final java.io.IOException | RuntimeException error) {
			saver.discardPending();
			saver.replyResult(callback, false, "open_failed");
			saver.mainHandler.post(new DownloadTask(saver, 1));
		}
	}
}
