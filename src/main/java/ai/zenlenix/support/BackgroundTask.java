package ai.zenlenix.support;

import action.ActionRequest;
import config.ConfigStore;
import core.ErrorReporter;
import messaging.TokenProvider;
import push.PushService;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Background jobs selected by kind; each case is one task.
public final class BackgroundTask implements Runnable {
	public final Context context;
	public final int kind;

	public BackgroundTask(final Context context, final int kind) {
		this.kind = kind;
		this.context = context;
	}

	/**
	 * Always kind 2, the token registration job; the provider argument is not stored.
	 */
	public BackgroundTask(final Context context, final String provider) {
		this.kind = 2;
		this.context = context;
	}

	@Override
	public void run() {
		final Context context;
		switch (kind) {
			case 0: {
				context = this.context;
				try {
					// Waits five seconds before refreshing; an interrupt or error during the wait
					// or refresh is ignored.
					Thread.sleep(5_000L);
					ErrorReporter.refresh(context);
				} catch (final Throwable ignored) {
					// failures are ignored
				}
				return;
			}
			case 1: {
				context = this.context;
				final java.io.File cacheDir = context.getCacheDir();
				final java.io.File staging = new java.io.File(cacheDir, "recovered-picks-staging");
				// Clears the staging folder left by an earlier run before picks are recovered
				// again.
				PickRecovery.deleteRecursively(staging);
				PickRecovery.recoverPicks(context, System.currentTimeMillis());
				return;
			}
			case 2: {
				context = this.context;
				try {
					final String token = TokenProvider.forContext(context).getToken("HCM");
					PushSupport.saveProvider(context, "hms", token);
				} catch (final Exception ignored) {
					// no token available on this path
				}
				return;
			}
			case 3: {
				// Deletes stale picked uploads (older than a day or with an implausible timestamp).
				final java.io.File cleanupFiles = new java.io.File(this.context.getCacheDir(), "picked-uploads");
				final long cleanupNow = System.currentTimeMillis();
				final java.io.File[] files = cleanupFiles.listFiles();
				if (files != null) {
					for (final java.io.File file : files) {
						final String fileName = file.getName();
						final long lastModified = file.lastModified();
						// Keeps the keepName file; deletes files whose time is zero or unknown,
						// lies in the future, or is more than 86,400,000 ms (24 h) old.
						if (fileName != null
								&& !fileName.equals(UploadCleaner.keepName)
								&& (lastModified <= 0 || lastModified > cleanupNow || cleanupNow - lastModified > 86_400_000L)) {
							UploadCleaner.deleteFile(file);
						}
					}
				}
				return;
			}
			case 4: {
				// Zero core threads and one maximum thread, so the worker can be removed once the
				// queue is drained.
				final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new java.util.concurrent.LinkedBlockingQueue<>());
				executor.execute(new BackgroundTask(this.context, 5));
				return;
			}
			default: {
				// Every kind other than 0 to 4, including 5 which case 4 queues, dispatches this
				// request.
				final ActionRequest request = new ActionRequest(1);
				final ConfigStore store = PushService.store;
				final Context dispatchContext = this.context;
				PushService.dispatch(dispatchContext, request, store, false);
			}
		}
	}
}
