package bridge;

import android.content.Context;

import app.bridge.PushUtils;

// Wraps the previous UncaughtExceptionHandler so a crash report is recorded before the crash is passed on.
public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
	public final Context context;
	public final Thread.UncaughtExceptionHandler defaultHandler;

	public CrashReportHandler(final Context context, final Thread.UncaughtExceptionHandler defaultHandler) {
		this.context = context;
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable error) {
		try {
			// Any failure here is swallowed, so the crash is still handed to the previous handler.
			PushUtils.writeCrashReport(context, "crash", error);
		} catch (final Throwable ignored) {
			// the process is dying; a reporting failure must not replace the crash
		}
		// With no earlier handler, the crash ends here once it has been reported.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, error);
		}
	}
}
