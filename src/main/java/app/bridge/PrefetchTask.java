package app.bridge;

import android.content.Context;

import com.huawei.hms.aaid.HmsInstanceId;

// Background jobs selected by kind; each case is one task.
public final class PrefetchTask implements Runnable {
	public final Context context;
	public final int kind;
	public final String appId;

	public PrefetchTask(final Context context, final int kind) {
		this.kind = kind;
		this.context = context;
		this.appId = null;
	}

	/**
	 * Always kind 2, the HMS token registration job for the given AGConnect app id.
	 */
	public PrefetchTask(final Context context, final String appId) {
		this.kind = 2;
		this.context = context;
		this.appId = appId;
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
					PushUtils.uploadCrashReports(context);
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
					final String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
					NativePushRegistry.saveInstallation(context, "hms", token);
				} catch (final Exception ignored) {
					// no token available on this path
				}
				return;
			}
			case 3: {
				// Deletes stale picked uploads (older than a day or with an implausible timestamp).
				final java.io.File uploadsDir = new java.io.File(this.context.getCacheDir(), "picked-uploads");
				final long now = System.currentTimeMillis();
				final java.io.File[] files = uploadsDir.listFiles();
				if (files != null) {
					for (final java.io.File file : files) {
						final String fileName = file.getName();
						final long lastModified = file.lastModified();
						// Keeps this process's session folder; deletes files whose time is zero or unknown,
						// lies in the future, or is more than 86,400,000 ms (24 h) old.
						if (fileName != null
								&& !fileName.equals(UriFileCopier.sessionId)
								&& (lastModified <= 0 || lastModified > now || now - lastModified > 86_400_000L)) {
							UriFileCopier.deleteRecursively(file);
						}
					}
				}
				return;
			}
		}
	}
}
